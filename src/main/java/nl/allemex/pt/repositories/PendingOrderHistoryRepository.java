/*
 * Removes pending order history, either one order named by exchange, pair and order number, or the
 * whole table.
 */
package nl.allemex.pt.repositories;

import com.evmero.data.core.Exchanges;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.PendingOrderHistoryEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PendingOrderHistoryRepository extends JpaRepository<PendingOrderHistoryEntity, Integer> {


    /**
     * All three values must match; if nothing matches, nothing is deleted and no error is raised.
     */
    @Modifying
    @Query("delete from PendingOrderHistoryEntity pohe where pohe.exchange = ?1 and pohe.currencyPair = ?2 and pohe.orderNumber = ?3")
    void deleteByExchangeAndCurrencyAndOrderNumber(Exchanges exchange, String currencyPair, String orderNumber);

    /**
     * Replaces the inherited deleteAll, which loads and removes each entity, with a single bulk
     * delete that skips entity lifecycle callbacks and cascades.
     */
    @Override
    @Modifying
    @Query("delete from PendingOrderHistoryEntity")
    void deleteAll();
}
