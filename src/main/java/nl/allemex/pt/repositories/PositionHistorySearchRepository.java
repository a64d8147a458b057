/*
 * Keeps the search rows that sit beside position history, with deletes by history type or id that
 * match those in PositionHistoryRepository, and paged search results returned as ids.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.PositionHistorySearchEntity;
import nl.allemex.pt.repositories.custom.CustomPositionHistorySearchRepository;
import nl.allemex.pt.utils.types.HistoryType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface PositionHistorySearchRepository extends CustomPositionHistorySearchRepository, JpaRepository<PositionHistorySearchEntity, Integer> {

    @Modifying
    @Query("delete from PositionHistorySearchEntity phse where phse.historyType = ?1")
    void deleteByHistoryType(HistoryType sellHistory);

    /**
     * A bulk delete by id that takes the same id list used for position history, so search rows
     * can be removed alongside their entries.
     */
    @Modifying
    @Query("delete from PositionHistorySearchEntity phse where phse.id in ?1")
    void deleteAll(List<Integer> ids);

    /**
     * Returns ids rather than entities; the caller turns them into position histories with a
     * separate query such as getAllPositionsHistoriesByIds.
     */
    @Override
    List<Integer> getAllPositionHistorySearchResults(String accountName, String filters, int page, int count);
}
