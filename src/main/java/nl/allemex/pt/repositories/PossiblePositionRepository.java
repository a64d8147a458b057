/*
 * Gives Spring Data access to possible positions keyed by currency pair, with removal by pair, by
 * absence from a list or by age, each in a transaction rolled back on any exception.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.NewPossiblePositionEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PossiblePositionRepository extends JpaRepository<NewPossiblePositionEntity, Integer> {

    /**
     * Derived from the method name, so matching entities are loaded and removed one by one, unlike
     * the bulk JPQL deletes below, which bypass loaded-entity state and cascades.
     */
    void deleteByCurrencyPair(String currencyPair);

    @Modifying
    @Query("delete from NewPossiblePositionEntity ppe where ppe.currencyPair NOT IN ?1")
    void deleteByCurrencyPairNotInList(List<String> currencyPairs);

    @Modifying
    @Query("delete from NewPossiblePositionEntity ppe where ppe.lastUpdated < ?1")
    void deleteByLastUpdatedBefore(long lastUpdated);

    @Query("from NewPossiblePositionEntity ppe where ppe.currencyPair = ?1")
    NewPossiblePositionEntity findByCurrencyPair(String currencyPair);
}
