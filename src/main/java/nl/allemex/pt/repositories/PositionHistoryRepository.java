/*
 * Reads and updates position history by id, history type or order number, and finds ids that still
 * lack a search row. The unindexed-id queries return at most 500 ids per call, so indexing works
 * in batches. The bulk updates and deletes bypass the persistence context, so entities loaded
 * earlier in the same transaction can hold old values.
 */
package nl.allemex.pt.repositories;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.repositories.custom.CustomPositionHistoryRepository;
import nl.allemex.pt.utils.types.HistoryType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionHistoryRepository extends CustomPositionHistoryRepository, JpaRepository<PositionHistoryEntity, Integer> {

    /**
     * Declared by the custom fragment, so Spring Data sends the call to that fragment's
     * implementation instead of deriving a query.
     */
    @Override
    Set<PositionHistoryEntity> getlimitedOpenPositionsByHistoryTypeFilter(String exchange, String currencyPair, String sortField, String order, int page, int count);

    /**
     * Counts rows with closed = false, the same flag that markDeleted sets to true.
     */
    @Query(nativeQuery = true, value = "select count(*) from position_history_entity phe where phe.history_type = ?1 and phe.closed = false")
    int countOpenPositionsByHistoryType(String historyType);

    /**
     * Returns null when nothing matches, and throws if more than one row matches.
     */
    @Query("from PositionHistoryEntity phe where phe.historyType = ?1 and phe.id = ?2")
    PositionHistoryEntity getAllPositionsByHistoryTypeAndId(HistoryType sellHistory, int id);

    @Query("from PositionHistoryEntity phe where phe.id = ?1")
    PositionHistoryEntity getPositionsHistoryById(int id);

    /**
     * Returned as a Set, so an id listed twice yields one entity.
     */
    @Query("from PositionHistoryEntity phe where phe.id in ?1")
    Set<PositionHistoryEntity> getAllPositionsHistoriesByIds(List<Integer> missingIds);

    /**
     * A single-result lookup: null when no position sold under this order number, and an exception
     * if there are several.
     */
    @Query("from PositionHistoryEntity phe where phe.soldOrderNumber = ?1")
    PositionHistoryEntity getPositionBySoldOrderNumber(String orderId);

    @Query("from PositionHistoryEntity phe where phe.lastBuyOrderNumber = ?1")
    PositionHistoryEntity getPositionByBuyOrderNumber(String orderNumber);

    @Modifying
    @Query("delete from PositionHistoryEntity ppe where ppe.historyType = ?1")
    void deleteByHistoryType(HistoryType sellHistory);

    /**
     * Deletes by id, unlike the inherited deleteAll, which takes entities; a List<Integer>
     * argument resolves to this overload.
     */
    @Modifying
    @Query("delete from PositionHistoryEntity phe where phe.id in ?1")
    void deleteAll(List<Integer> ids);

    /**
     * Sets oldBalance to 0 on every SELL_HISTORY row in one statement, whatever its earlier value.
     */
    @Modifying
    @Query("update PositionHistoryEntity phe set phe.oldBalance = 0 where phe.historyType = 'SELL_HISTORY'")
    void fixOldBalanceData();

    /**
     * Only sets closed to true; the row stays in the table, and countOpenPositionsByHistoryType no
     * longer counts it.
     */
    @Modifying
    @Query("update PositionHistoryEntity phe set phe.closed = true where phe.id = ?1")
    void markDeleted(int id);

    @Modifying
    @Query("update PositionHistoryEntity phe set phe.TCV = 0 where phe.historyType = 'SELL_HISTORY'")
    void fixTCVData();

    /**
     * Treats an id as indexed when position_history_search_entity has a row with the same id.
     */
    @Query(nativeQuery = true, value = "select phe.id from position_history_entity phe where phe.id not in (select id from position_history_search_entity) limit 500")
    Set<Integer> getAllPositionHistoriesNotIndexed();

    /**
     * Like getAllPositionHistoriesNotIndexed, but the caller supplies the indexed ids.
     */
    @Query(nativeQuery = true, value = "select phe.id from position_history_entity phe where phe.id not in ?1 limit 500")
    Set<Integer> getAllPositionHistoriesNotInList(List<Integer> indexedIds);
}
