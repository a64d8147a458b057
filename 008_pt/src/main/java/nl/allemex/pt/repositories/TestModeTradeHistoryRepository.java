/*
 * Spring Data JPA access to test-mode trade history, with the same queries as the cached trade
 * history, a lower read cap and a delete by order number.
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
	 * Newest first by date for one pair.
	 */
	@Query("from TestModeTradeHistoryEntity tmthe where tmthe.currencyPair = ?1 order by date desc")
	public List<TestModeTradeHistoryEntity> findAllByCurrencyPair(String currencyPair);
	 
	/**
	 * Returns at most 4000 rows holding one of the three marker substrings, in no set order.
	 */
	@Query(nativeQuery = true, value = "select * from test_mode_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%' limit 4000")
	public List<TestModeTradeHistoryEntity> findAllCorruptedLimit4000();

	/**
	 * Removes every row with this order number, across all pairs.
	 */
	@Modifying
	@Query("delete from TestModeTradeHistoryEntity tmthe where tmthe.orderNumber = ?1")
	public void deleteByOrderNumber(String orderNumber);

	@Modifying
	@Query(nativeQuery = true, value = "delete from test_mode_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%'")
	public void deleteAllCorrupted();

	/**
	 * Narrower than deleteAllCorrupted: it matches only the first marker, so rows holding the
	 * other two stay.
	 */
	@Modifying
	@Query(nativeQuery = true, value = "delete from test_mode_trade_history_entity where order_number like '%calculatedcalculated%'")
	public void deleteAllCorruptedCalculated();
	
}
