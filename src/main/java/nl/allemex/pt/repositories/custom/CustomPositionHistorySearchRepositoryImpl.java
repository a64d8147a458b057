/*
 * Runs a caller-built WHERE condition against the position history search table and returns the
 * matching ids, ordered and paged. The condition's values are bound in list order to placeholders
 * ?1, ?2 and so on, and the shorter overload binds none.
 */
package nl.allemex.pt.repositories.custom;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public class CustomPositionHistorySearchRepositoryImpl implements CustomPositionHistorySearchRepository {

    @Autowired
    private EntityManager entityManager;

    @Override
    public List<Integer> getAllPositionHistorySearchResults(
        final String subQueryString,
        final String orderBy,
        final int limit,
        final int offset
    ) {
        // With an empty list the loop binds nothing, so the condition must contain no
        // placeholders.
        return getAllPositionHistorySearchResults(subQueryString, Collections.emptyList(), orderBy, limit, offset);
    }

    @Override
    public List<Integer> getAllPositionHistorySearchResults(
        final String subQueryString,
        final List<Object> parameters,
        final String orderBy,
        final int limit,
        final int offset
    ) {
        // Prepare native query
        final StringBuilder builder = new StringBuilder("select phse.id from Position_History_Search_Entity phse").append(" ");
        builder.append("where ").append(subQueryString).append(" ");
        builder.append("order by ").append(orderBy).append(" ");
        builder.append("limit ").append(limit).append(" ");
        builder.append("offset ").append(offset).append(" ");

        // Without a result class the native query returns the selected id column values rather
        // than entities.
        final Query query = this.entityManager.createNativeQuery(builder.toString());
        // JPA positions start at 1, so for parameters ["OPEN", 5], ?1 gets "OPEN" and ?2 gets 5.
        for (int i = 0; i < parameters.size(); i++) {
            query.setParameter(i + 1, parameters.get(i));
        }
        return query.getResultList();
    }
}
