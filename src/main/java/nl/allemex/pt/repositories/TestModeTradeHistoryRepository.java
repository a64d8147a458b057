/*
 * Reads and cleans test-mode trade history, using the same three order_number markers as the
 * cached trade history queries.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.TestModeTradeHistoryEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TestModeTradeHistoryRepository extends JpaRepository<TestModeTradeHistoryEntity, Integer> {

    /**
     * Newest first, with no row cap, unlike the cached history lookup, which stops at 300.
     */
    @Query("from TestModeTradeHistoryEntity tmthe where tmthe.currencyPair = ?1 order by tmthe.dateEpoch desc")
    List<TestModeTradeHistoryEntity> findAllByCurrencyPair(String currencyPair);

    /**
     * A row matches if order_number contains any of the three markers; at most 4000 rows come
     * back.
     */
    @Query(nativeQuery = true, value = "select * from test_mode_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%' limit 4000")
    List<TestModeTradeHistoryEntity> findAllCorruptedLimit4000();

    /**
     * An exact match, so every row sharing this order number is deleted, not just the first.
     */
    @Modifying
    @Query("delete from TestModeTradeHistoryEntity tmthe where tmthe.orderNumber = ?1")
    void deleteByOrderNumber(String orderNumber);

    /**
     * Uses the same filter as findAllCorruptedLimit4000 without its cap.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from test_mode_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%'")
    void deleteAllCorrupted();

    /**
     * Removes only rows with the calculatedcalculated marker and keeps the other two kinds.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from test_mode_trade_history_entity where order_number like '%calculatedcalculated%'")
    void deleteAllCorruptedCalculated();
}
