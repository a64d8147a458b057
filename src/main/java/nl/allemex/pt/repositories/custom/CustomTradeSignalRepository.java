/*
 * Declares a paged text search over trade signals limited to one exchange, with caller-chosen
 * ordering.
 */
package nl.allemex.pt.repositories.custom;

import java.util.List;

import nl.allemex.pt.entities.TradeSignalEntity;

public interface CustomTradeSignalRepository {

    List<TradeSignalEntity> getAllTradeSignalSearchResults(
        final String exchangeName,
        final String searchString,
        final String orderBy,
        final int limit,
        final int offset
    );
}
