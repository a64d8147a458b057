/*
 * Spring Data JPA repository for OrderHistoryEntity rows that adds a query returning only entries
 * whose dca flag is false.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.OrderHistoryEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface OrderHistoryRepository extends JpaRepository<OrderHistoryEntity, Integer> {

	/**
	 * Rows with dca true are left out; no ordering is applied.
	 */
	@Query("from OrderHistoryEntity ohe where ohe.dca = false")
	public List<OrderHistoryEntity> findAllWithoutDCA();
}
