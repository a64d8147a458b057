/*
 * Spring Data JPA repository for positions split by LogType. Every query filters on the log type
 * first, then narrows by pair, last buy order number, pairs outside a list, or age.
 */
package nl.allemex.pt.repositories;

import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.utils.enums.LogType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionRepository extends JpaRepository<PositionEntity, Integer> {

	@Query("from PositionEntity ppe where ppe.logType = ?1")
	public Set<PositionEntity> getAllPositionsByLogType(LogType logType);

	/**
	 * Expects at most one position per log type and pair: none gives null, and several make Spring
	 * Data throw.
	 */
	@Query("from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2")
	public PositionEntity getPositionByLogTypeAndCurrencyPair(LogType logType,String currencyPair);

	@Modifying
	@Query("delete from PositionEntity ppe where ppe.logType = ?1")
	public void deleteByLogType(LogType logType);

	@Modifying
	@Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2")
	public void deleteByLogTypeAndCurrencyPair(LogType logType, String currencyPair);

	/**
	 * Deletes only if the stored lastBuyOrderNumber still equals the given one, so a position
	 * replaced by a newer buy survives.
	 */
	@Modifying
	@Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair = ?2 and ppe.lastBuyOrderNumber = ?3")
	public void deleteByLogTypeAndCurrencyPairAndOrderNumber(LogType logType, String currencyPair, String orderNumber);

	/**
	 * Keeps positions whose pair is in the list and removes every other position of that log type.
	 */
	@Modifying
	@Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.currencyPair NOT IN ?2")
	public void deleteByLogTypeAndCurrencyPairNotInList(LogType logType, List<String> list);

	/**
	 * Strictly older: with olderThan 1000, lastUpdated 999 is deleted and 1000 is kept.
	 */
	@Modifying
	@Query("delete from PositionEntity ppe where ppe.logType = ?1 and ppe.lastUpdated < ?2")
	public void deleteByLastUpdatedBefore(LogType logType, long olderThan);
}
