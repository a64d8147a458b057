/*
 * Describes a sell-side position record that is mostly read: the pair and its currency and base
 * names, several profit figures, prices, volumes, costs, fees, dates, order numbers, strategy
 * lists, leverage and conversion factors. setCurrencyPair is the only setter. The two
 * strategy-level methods have defaults, level 0 and an empty map, so implementers may leave them
 * out.
 */
package nl.allemex.pt.interfaces;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.allemex.pt.entities.StrategyDataEntity;

public interface ILogSellPosition {
    String getCurrencyPair();

    void setCurrencyPair(String currencyPair);

    double getProfit();

    double getCurrentPrice();

    double getVolume();

    double getProfitBTC();

    int getId();

    String getCurrency();

    String getBase();

    String getLastBuyOrderNumber();

    boolean isClosed();

    String getType();

    double getOrderbookProfit();

    double getBuyProfit();

    double getCombinedProfit();

    List<StrategyDataEntity> getBuyStrategies();

    List<StrategyDataEntity> getSellStrategies();

    double getPercChange();

    int getBoughtTimes();

    boolean isBecameDust();

    double getFee();

    double getAvgPrice();

    double getTotalCost();

    double getTotalAmount();

    int getPricePrecision();

    double getCurrentValue();

    LocalDateTime getFirstBoughtDate();

    LocalDateTime getLastBoughtDate();

    String getSoldOrderNumber();

    double getTCV();

    double getOldBalance();

    double getSoldAmount();

    LocalDateTime getSoldDate();

    BigDecimal getLeverage();

    boolean isCrossMargin();

    double getNegativeConversionFactor();

    double getPositiveConversionFactor();

    /**
     * Level 0 and the empty map below together mean no sell strategy level data is kept.
     */
    default int getSellStrategyLevel(){return 0;}

    default Map<Integer, Double> getSellStrategyLevelPriceMap() {
        return Collections.emptyMap();
    }
}
