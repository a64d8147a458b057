/*
 * Declares a lookup of still-open position history records by history type, with optional currency
 * pair and condition, ordering, and paging.
 */
package nl.allemex.pt.repositories.custom;

import java.util.Set;

import nl.allemex.pt.entities.PositionHistoryEntity;

public interface CustomPositionHistoryRepository {

    Set<PositionHistoryEntity> getlimitedOpenPositionsByHistoryTypeFilter(
        final String positionHistoryType,
        final String currencyPairName,
        final String filter,
        final String orderBy,
        final int limit,
        final int offset
    );
}
