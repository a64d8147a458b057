/*
 * Spring Data JPA repository for position history grouped by HistoryType. It reads by type or by
 * type and id, bulk-deletes by type or by id list, and zeroes one column on sell-history rows.
 */
package nl.allemex.pt.repositories;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.utils.enums.HistoryType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionHistoryRepository extends JpaRepository<PositionHistoryEntity, Integer> {

	/**
	 * Returned as a Set, so rows that are equal under the entity's equals collapse into one.
	 */
	@Query("from PositionHistoryEntity phe where phe.historyType = ?1")
	public Set<PositionHistoryEntity> getAllPositionsByHistoryType(HistoryType historyType);

	/**
	 * Null when the id exists but under a different history type.
	 */
	@Query("from PositionHistoryEntity phe where phe.historyType = ?1 and phe.id = ?2")
	public PositionHistoryEntity getAllPositionsByHistoryTypeAndId(HistoryType historyType, int id);

	@Modifying
	@Query("delete from PositionHistoryEntity ppe where ppe.historyType = ?1")
	public void deleteByHistoryType(HistoryType historyType);

	/**
	 * Overloads the inherited deleteAll with one statement over ids; unknown ids are ignored.
	 */
	@Modifying
	@Query("delete from PositionHistoryEntity phe where phe.id in ?1")
	public void deleteAll(List<Integer> ids);

	/**
	 * Sets oldBalance to 0 on every SELL_HISTORY row, whatever it held before.
	 */
	@Modifying
	@Query("update PositionHistoryEntity phe set phe.oldBalance = 0 where phe.historyType = 'SELL_HISTORY'")
	public void fixOldBalanceData();

	@Modifying
	@Query("update PositionHistoryEntity phe set phe.TCV = 0 where phe.historyType = 'SELL_HISTORY'")
	public void fixTCVData();
}
