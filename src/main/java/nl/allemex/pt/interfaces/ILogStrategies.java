/*
 * Minimal contract for anything with a currency pair and buy and sell strategy lists. Both lists
 * default to immutable empty lists, so getCurrencyPair is the only method an implementer must
 * write.
 */
package nl.allemex.pt.interfaces;

import java.util.Collections;
import java.util.List;

import nl.allemex.pt.entities.StrategyDataEntity;

public interface ILogStrategies {
    public String getCurrencyPair();

    public default List<StrategyDataEntity> getBuyStrategies() {
        return Collections.emptyList();
    }

    public default List<StrategyDataEntity> getSellStrategies() {
        return Collections.emptyList();
    }
}
