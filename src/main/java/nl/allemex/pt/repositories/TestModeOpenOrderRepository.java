/*
 * Spring Data JPA repository for test-mode open orders keyed by String, adding a read of all open
 * orders for one pair.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.TestModeOpenOrderEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TestModeOpenOrderRepository extends JpaRepository<TestModeOpenOrderEntity, String> {

	/**
	 * Unordered; an unknown pair gives an empty list.
	 */
	@Query("from TestModeOpenOrderEntity tmooe where tmooe.currencyPair = ?1")
	public List<TestModeOpenOrderEntity> findAllByCurrencyPair(String currencyPair);
	
}
