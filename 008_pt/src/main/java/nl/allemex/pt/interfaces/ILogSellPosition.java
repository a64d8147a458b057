/*
 * Read-only view of a sell-side position covering identity (id, pair, currency, base, order
 * numbers), several profit figures, cost and amount totals, buy and sell strategies, trailing
 * data, dates and leverage. The interface declares only getters, so code typed against it can read
 * a position but has no way here to set its values.
 */
package nl.allemex.pt.interfaces;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.OriginalTrailingData;

public interface ILogSellPosition {
  String getCurrencyPair();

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

  OriginalTrailingData getOriginalTrailingData();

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

  /**
   * Leverage is the only BigDecimal here, while every other amount is a double.
   */
  BigDecimal getLeverage();
}
