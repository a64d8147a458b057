/*
 * Contract for a logged buy position: pair, volume, current price, number of buys, buy strategies
 * and the trailing data that goes with it.
 */
package nl.allemex.pt.interfaces;

import java.util.Collections;
import java.util.List;

import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.OriginalTrailingData;

public interface ILogBuyPosition {
  /**
   * Implementations without sell strategies inherit this default, which returns an immutable empty
   * list instead of null.
   */
  default List<StrategyDataEntity> getSellStrategies() {
    return Collections.emptyList();
  }

  String getCurrencyPair();

  void setCurrencyPair(String currencyPair);

  double getVolume();

  void setVolume(double volume);

  double getCurrentPrice();

  void setCurrentPrice(double currentPrice);

  int getBoughtTimes();

  void setBoughtTimes(int boughtTimes);

  List<StrategyDataEntity> getBuyStrategies();

  void setOriginalTrailingData(OriginalTrailingData originalTrailingData);
}
