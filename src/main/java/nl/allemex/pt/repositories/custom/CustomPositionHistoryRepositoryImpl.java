/*
 * Builds and runs a native SQL query that returns open position history records of one history
 * type. Currency pair and caller filter conditions are added only when non-blank, while ordering,
 * limit and offset are written straight into the SQL.
 */
package nl.allemex.pt.repositories.custom;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import nl.allemex.pt.entities.PositionHistoryEntity;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public class CustomPositionHistoryRepositoryImpl implements CustomPositionHistoryRepository {

    @Autowired
    private EntityManager entityManager;

    @Override
    public Set<PositionHistoryEntity> getlimitedOpenPositionsByHistoryTypeFilter(
        final String positionHistoryType,
        final String currencyPairName,
        final String filter,
        final String orderBy,
        final int limit,
        final int offset
    ) {
        // Prepare native query
        final StringBuilder builder = new StringBuilder("select * from position_history_entity phe").append(" ");
        builder.append("where ").append(" ");
        builder.append("phe.history_type = ?1").append(" ");
        builder.append("and phe.closed = false").append(" ");

        // Shared by the ?2 placeholder and its binding, so both are added together or not at all.
        final boolean hasCurrencyPair = StringUtils.isNotBlank(currencyPairName);
        if(hasCurrencyPair) {
            builder.append("and phe.currency_pair = ?2").append(" ");
        }

        // The filter is inserted verbatim as one more AND condition.
        if(StringUtils.isNotBlank(filter)) {
            builder.append("and ").append(filter).append(" ");
        }

        builder.append("order by ").append(orderBy).append(" ");
        builder.append("limit ").append(limit).append(" ");
        builder.append("offset ").append(offset).append(" ");

        final Query query = this.entityManager.createNativeQuery(builder.toString(), PositionHistoryEntity.class);
        // Values are bound as parameters instead of being concatenated into the SQL
        query.setParameter(1, String.valueOf(positionHistoryType));
        if(hasCurrencyPair) {
            query.setParameter(2, currencyPairName);
        }
        // The LinkedHashSet keeps the database order and drops entities that are equal.
        return new LinkedHashSet<>(query.getResultList());
    }
}
