/*
 * Gives Spring Data access to pending positions keyed by currency pair and order number, with bulk
 * removal of unlisted or stale rows. Every method runs in a transaction that rolls back on any
 * exception.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.PendingPositionEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PendingPositionRepository extends JpaRepository<PendingPositionEntity, Integer> {

    @Modifying
    @Query("delete from PendingPositionEntity ppe where ppe.currencyPair = ?1 and ppe.orderNumber = ?2")
    void deleteByCurrencyPairAndOrderNumber(String currencyPair, String orderNumber);

    /**
     * Matches on order number alone, so any row whose order number is not in the list is removed,
     * whatever its pair.
     */
    @Modifying
    @Query(value = "delete from PendingPositionEntity ppe where ppe.orderNumber NOT IN ?1")
    void deleteByCurrencyPairAndOrderNumberNotInList(List<String> orderNumbers);

    /**
     * Removes strictly older rows only; a row whose lastUpdated equals the cutoff stays.
     */
    @Modifying
    @Query(value = "delete from PendingPositionEntity ppe where ppe.lastUpdated < ?1")
    void deleteByLastUpdatedBefore(long lastUpdated);

    /**
     * Returns null when nothing matches, and throws when more than one row does.
     */
    @Query("from PendingPositionEntity ppe where ppe.currencyPair = ?1 and ppe.orderNumber = ?2")
    PendingPositionEntity getPositionByCurrencyPairAndOrderNumber(String currencyPair, String orderNumber);
}
