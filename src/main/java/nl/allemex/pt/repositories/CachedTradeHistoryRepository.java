/*
 * Reads and prunes cached trade history per currency pair, and finds and deletes rows whose
 * order_number carries one of three marker strings. Each call runs in a transaction that
 * rollbackOn = Exception.class also rolls back on checked exceptions.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface CachedTradeHistoryRepository extends JpaRepository<CachedTradeHistoryEntity, Integer> {

    /**
     * Returns only the 300 newest rows by date_epoch for the pair, so older trades are not seen by
     * callers.
     */
    @Query(nativeQuery = true, value = "select * from cached_trade_history_entity cthe where cthe.currency_pair = ?1 order by cthe.date_epoch desc limit 300")
    List<CachedTradeHistoryEntity> findAllByCurrencyPair(String currencyPair);

    /**
     * Rows are grouped by currency pair, newest first within each pair, with no row cap.
     */
    @Query("from CachedTradeHistoryEntity cthe order by cthe.currencyPair, cthe.dateEpoch desc")
    List<CachedTradeHistoryEntity> findAllOrdered();

    /**
     * A row matches if order_number contains any of the three markers; at most 10000 rows come
     * back per call.
     */
    @Query(nativeQuery = true, value = "select * from cached_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%' limit 10000")
    List<CachedTradeHistoryEntity> findAllCorruptedLimit10000();

    /**
     * Uses the same three-marker filter as findAllCorruptedLimit10000 but has no cap, so a single
     * call removes every match.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from cached_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%'")
    void deleteAllCorrupted();

    /**
     * Narrower than deleteAllCorrupted: rows tagged only with the other two markers are kept.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from cached_trade_history_entity where order_number like '%calculatedcalculated%'")
    void deleteAllCorruptedCalculated();

    /**
     * A bulk JPQL delete, so entities already loaded in the persistence context are not updated by
     * it.
     */
    @Modifying
    @Query("delete from CachedTradeHistoryEntity cthe where cthe.currencyPair = ?1")
    void deleteAllByCurrencyPair(String currencyPair);

    /**
     * The query has no where clause, so any 100 rows may come back.
     */
    @Query(nativeQuery = true, value = "select * from cached_trade_history_entity limit 100")
    List<CachedTradeHistoryEntity> findCalculatedRecordsLimit100();

    /**
     * The subquery picks 1000 date_epoch values, and every row holding one of those values is
     * deleted.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from cached_trade_history_entity where date_epoch in (select date_epoch from cached_trade_history_entity limit 1000)")
    void deleteAllDataLimit1000();
}
