/*
 * Counts, lists and pages trade signals keyed by String id, and finds signals that were processed
 * but not yet reported.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.repositories.custom.CustomTradeSignalRepository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TradeSignalRepository extends CustomTradeSignalRepository, JpaRepository<TradeSignalEntity, String> {

    /**
     * Rows whose exchange is the literal '-' are counted for every exchange passed in, along with
     * that exchange's own rows.
     */
    @Query(nativeQuery = true, value = "select count(*) from trade_signal_entity tse where (tse.exchange = '-' or tse.exchange = ?1)")
    int countTradeSignalEntities(String exchange);

    /**
     * The ten newest signals by creation_time, from all exchanges.
     */
    @Query(nativeQuery = true, value = "select * from trade_signal_entity tse order by tse.creation_time desc limit 10")
    List<TradeSignalEntity> findAllTradeSignalEntitiesLimit10();

    /**
     * Both flags must hold: processed is true and serverInformed is still false.
     */
    @Query("from TradeSignalEntity tse where tse.processed = true and tse.serverInformed = false")
    List<TradeSignalEntity> findAllProcessedNotInformed();

    @Override
    List<TradeSignalEntity> getAllTradeSignalSearchResults(String pagedExchange, String pagedCurrencyPair, String sortField, int page, int count);

    /**
     * Deletes up to 1000 rows per call, chosen by the subquery with no ordering, so repeated calls
     * empty the table in batches.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from trade_signal_entity where id in (select id from trade_signal_entity limit 1000)")
    void deleteAllDataLimit1000();
}
