/*
 * Spring Data JPA access to cached trade history: reads for one pair, newest first, and bulk
 * deletes for one pair. Native queries find or delete rows whose order number contains one of
 * three marker substrings. Each call runs in a transaction that rolls back on checked exceptions
 * too.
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
	 * Newest first by date; an unknown pair yields an empty list.
	 */
	@Query("from CachedTradeHistoryEntity cthe where cthe.currencyPair = ?1 order by date desc")
	public List<CachedTradeHistoryEntity> findAllByCurrencyPair(String currencyPair);

	/**
	 * Bulk delete runs as one statement, so entities already loaded in the persistence context are
	 * not updated.
	 */
	@Modifying
	@Query("delete from CachedTradeHistoryEntity cthe where cthe.currencyPair = ?1")
	public void deleteAllByCurrencyPair(String currencyPair);
		
	@Query("from CachedTradeHistoryEntity cthe order by currencyPair,date desc")
	public List<CachedTradeHistoryEntity> findAllOrdered();

	/**
	 * Caps the result at 10000 rows with no order, so the database decides which rows come back.
	 */
	@Query(nativeQuery = true, value = "select * from cached_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%' limit 10000")
	public List<CachedTradeHistoryEntity> findAllCorruptedLimit10000();
	
	@Modifying
	@Query(nativeQuery = true, value = "delete from cached_trade_history_entity where order_number like '%calculatedcalculated%' or order_number like '%MISSINGDUST%' or order_number like '%UNKNOWNDUST%'")
	public void deleteAllCorrupted();

	@Modifying
	@Query(nativeQuery = true, value = "delete from cached_trade_history_entity where order_number like '%calculatedcalculated%'")
	public void deleteAllCorruptedCalculated();
}
