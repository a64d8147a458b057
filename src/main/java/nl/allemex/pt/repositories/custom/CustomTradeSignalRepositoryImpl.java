/*
 * Builds and runs a native SQL search over trade signals that belong to the given exchange or to
 * the '-' exchange. It matches the search text anywhere in the currency pair, client name or
 * label. Ordering, limit and offset go straight into the SQL string.
 */
package nl.allemex.pt.repositories.custom;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.transaction.Transactional;

import nl.allemex.pt.entities.TradeSignalEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public class CustomTradeSignalRepositoryImpl implements CustomTradeSignalRepository {

    @Autowired
    private EntityManager entityManager;

    @Override
    public List<TradeSignalEntity> getAllTradeSignalSearchResults(
        final String exchangeName,
        final String searchString,
        final String orderBy,
        final int limit,
        final int offset
    ) {
        // Prepare native query
        final StringBuilder builder = new StringBuilder("select * from trade_signal_entity tse").append(" ");
        builder.append("where ").append(" ");
        // Rows stored with exchange '-' are returned for every exchange name.
        builder.append("(tse.exchange = '-' or tse.exchange = ?1) ");
        builder.append("and (").append(" ");
        // The single ?2 parameter is reused by all three LIKE tests.
        builder.append("tse.currency_pair like ?2 or ");
        builder.append("tse.client_name like ?2 or ");
        builder.append("tse.label like ?2 ");
        builder.append(")").append(" ");
        builder.append("order by ").append(orderBy).append(" ");
        builder.append("limit ").append(limit).append(" ");
        builder.append("offset ").append(offset).append(" ");

        final Query query = this.entityManager.createNativeQuery(builder.toString(), TradeSignalEntity.class);
        // Values are bound as parameters instead of being concatenated into the SQL
        query.setParameter(1, String.valueOf(exchangeName));
        // Wrapping in % makes a substring match, so "BTC" becomes "%BTC%". An empty search string
        // gives "%%", which matches any non-null value.
        query.setParameter(2, "%" + searchString + "%");
        return query.getResultList();
    }
}
