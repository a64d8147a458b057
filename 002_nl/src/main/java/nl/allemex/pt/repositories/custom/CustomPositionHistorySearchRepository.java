package nl.allemex.pt.repositories.custom;

import java.util.List;

public interface CustomPositionHistorySearchRepository {

    List<Integer> getAllPositionHistorySearchResults(
        final String subQueryString,
        final String orderBy,
        final int limit,
        final int offset
    );
}
