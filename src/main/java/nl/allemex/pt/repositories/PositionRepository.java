/*
 * Stores positions under a BackupType log type, and every query here filters on that type, so a
 * call on one log type leaves rows of other types untouched.
 */
package nl.allemex.pt.repositories;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.utils.types.BackupType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionRepository extends JpaRepository<PositionEntity, Integer> {


    @Modifying
    @Query("delete from PositionEntity ppe where ppe.logType = ?1")
    void deleteByLogType(BackupType logType);

    @Modifying
    @Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2")
    void deleteByLogTypeAndCurrencyPair(BackupType logType, String currencyPair);

    /**
     * The order number is matched against lastBuyOrderNumber, so only the position with that last
     * buy is removed.
     */
    @Modifying
    @Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2 and ppe.lastBuyOrderNumber = ?3")
    void deleteByLogTypeAndCurrencyPairAndOrderNumber(BackupType logType, String currencyPair, String orderNumber);

    /**
     * Keeps only the listed pairs: with list ["A"], rows of pair "A" stay and every other pair of
     * that log type is deleted.
     */
    @Modifying
    @Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair NOT IN ?2")
    void deleteByLogTypeAndCurrencyPairNotInList(BackupType logType, List<String> list);

    /**
     * The comparison is strict, so a row whose lastUpdated equals cutoff is kept; cutoff must use
     * the same unit as lastUpdated.
     */
    @Modifying
    @Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.lastUpdated < ?2")
    void deleteByLastUpdatedBefore(BackupType logType, long cutoff);

    @Query("from PositionEntity ppe where ppe.logType = ?1")
    Set<PositionEntity> getAllPositionsByLogType(BackupType backupType);

    /**
     * Returns a list because one pair can hold several positions, for example with different
     * lastBuyOrderNumber values.
     */
    @Query("from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2")
    List<PositionEntity> getPositionByLogTypeAndCurrencyPair(BackupType backupType, String currencyPair);
}
