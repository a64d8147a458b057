package nl.allemex.pt.repositories.custom;

import java.util.List;

public interface CustomPositionHistorySearchRepository {

    List<Integer> getAllPositionHistorySearchResults(
        final String subQueryString,
        final String orderBy,
        final int limit,
        final int offset
    );

    /**
     * The same search with the values of the condition bound as positional parameters ?1, ?2, ...
     */
    List<Integer> getAllPositionHistorySearchResults(
        final String subQueryString,
        final List<Object> parameters,
        final String orderBy,
        final int limit,
        final int offset
    );
}
