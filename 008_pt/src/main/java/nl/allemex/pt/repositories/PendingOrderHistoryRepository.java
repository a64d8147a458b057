/*
 * Spring Data JPA repository for pending order history, with bulk deletes for one order and for
 * the whole table.
 */
package nl.allemex.pt.repositories;

import com.evmero.data.map.generic.Exchange;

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
	 * Removes rows matching all of exchange, pair and order number; no match deletes nothing.
	 */
	@Modifying
	@Query("delete from PendingOrderHistoryEntity pohe where pohe.exchange = ?1 and pohe.currencyPair = ?2 and pohe.orderNumber = ?3")
	public void deleteByExchangeAndCurrencyAndOrderNumber(Exchange exchange, String currencyPair, String orderNumber);
	
	/**
	 * Replaces the inherited deleteAll, which removes entities one by one, with a single bulk
	 * statement that skips entity callbacks and cascades.
	 */
	@Override
	@Modifying
	@Query("delete from PendingOrderHistoryEntity")
	public void deleteAll();

}
