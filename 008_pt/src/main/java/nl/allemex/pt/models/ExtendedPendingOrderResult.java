/*
 * An OrderResult rebuilt from an existing result and enriched with order type, date, currency
 * pair, gain monitoring data and the exchange that is active when it is built.
 */
package nl.allemex.pt.models;

import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.map.generic.Exchange;

import java.io.Serializable;
import java.time.LocalDateTime;

import nl.allemex.pt.services.EvmeRoService;

public class ExtendedPendingOrderResult extends OrderResult implements Serializable {
  private String type;
  private LocalDateTime date;
  private String currencyPair;
  private Exchange exchange;
  private GainMonitoringData gainMonitoringData;

  public ExtendedPendingOrderResult(OrderResult orderResult, GainMonitoringData gainMonitoringData, LocalDateTime date, String type, String currencyPair) {
    // The superclass state is rebuilt from the given result's order number, trades, unfilled
    // amount and error, so orderResult must not be null.
    super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled(), orderResult.getError(), true);
    this.gainMonitoringData = gainMonitoringData;
    this.type = type;
    this.date = date;
    this.currencyPair = currencyPair;
    // The exchange is read once here, so this object keeps it even if the active exchange changes
    // later.
    this.exchange = EvmeRoService.getActiveExchange();
  }

  public String getType() {
    return type;
  }

  public LocalDateTime getDate() {
    return date;
  }

  public String getCurrencyPair() {
    return currencyPair;
  }

  public Exchange getExchange() {
    return exchange;
  }

  public GainMonitoringData getGainMonitoringData() {
    return gainMonitoringData;
  }
}
