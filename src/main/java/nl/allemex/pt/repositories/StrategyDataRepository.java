/*
 * Spring Data JPA repository for strategy data. It reads and bulk-deletes rows orphaned before a
 * cutoff, and has an unordered read capped at 10000 rows.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.StrategyDataEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface StrategyDataRepository extends JpaRepository<StrategyDataEntity, Integer> {

	/**
	 * Rows with orphanedDate 0 never match; with cutoff 1000, values 1 to 999 match and 1000 does
	 * not.
	 */
	@Query("from StrategyDataEntity sde where sde.orphanedDate > 0 and sde.orphanedDate < ?1")
	public List<StrategyDataEntity> getOrphanByDate(long date);
	
	@Query(nativeQuery = true, value = "select * from strategy_data_entity sde limit 10000")
	public List<StrategyDataEntity> findAllLimit10000();

	@Modifying
	@Query("delete from StrategyDataEntity sde where sde.orphanedDate > 0 and sde.orphanedDate < ?1")
	public void deleteAllOrphanByDate(long date);
}
