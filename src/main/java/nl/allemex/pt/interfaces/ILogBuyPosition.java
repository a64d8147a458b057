/*
 * Defines an open buy position that callers read and update: pair, volume, prices, buy count,
 * leverage, margin mode, type, totals and strategy-level data. Default methods cover the optional
 * parts. They return zero or empty collections and ignore writes, so an implementation only has to
 * supply the abstract getters and setters.
 */
package nl.allemex.pt.interfaces;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.allemex.pt.entities.StrategyDataEntity;

public interface ILogBuyPosition {
    String getCurrencyPair();

    void setCurrencyPair(String currencyPair);

    double getVolume();

    void setVolume(double volume);

    /**
     * Returns 0.0 unless overridden, so a zero here may mean the implementation keeps no average
     * at all.
     */
    default double getAvgPrice() {
        return 0.0;
    }

    double getCurrentPrice();

    void setCurrentPrice(double currentPrice);

    int getBoughtTimes();

    void setBoughtTimes(int boughtTimes);

    default List<StrategyDataEntity> getBuyStrategies() {
        return Collections.emptyList();
    }

    BigDecimal getLeverage();

    boolean isCrossMargin();

    /**
     * Does nothing by default, so on such implementations isCrossMargin keeps returning its own
     * value whatever is passed here.
     */
    default void setCrossMargin(boolean isCross) {
    }

    void setType(String type);

    String getType();

    default void setLeverage(double leverage) {
    }

    default int getBuyStrategyLevel() {
        return 0;
    }
    default Map<Integer, Double> getBuyStrategyLevelPriceMap() {
        return Collections.emptyMap();
    }

    double getTotalCost();

    double getTotalAmount();

    default void clearStrategyLevelData(){}
}
