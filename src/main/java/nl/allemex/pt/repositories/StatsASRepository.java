/*
 * Spring Data JPA repository for StatsASEntity rows, with a read of rows sold after a given time.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.stats.StatsASEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface StatsASRepository extends JpaRepository<StatsASEntity, Integer> 
{
	/**
	 * Strictly after: a row sold exactly at the given value is excluded.
	 */
	@Query("from StatsASEntity ce where ce.positionSoldDate > ?1")
	public List<StatsASEntity> getAllSoldAfterDate(long positionSoldDate);
}
