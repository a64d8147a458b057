/*
 * An OrderResult rebuilt from an existing result that also carries order type, date and currency
 * pair in public, mutable fields.
 */
package nl.allemex.pt.models;

import com.evmero.data.dto.generic.OrderResult;

import java.io.Serializable;
import java.time.LocalDateTime;

public class ExtendedOrderResult extends OrderResult implements Serializable {
  public String type;
  public LocalDateTime date;
  public String currencyPair;

  public ExtendedOrderResult(OrderResult orderResult, LocalDateTime date, String type, String currencyPair) {
    // Copies the given result's order number, trades, unfilled amount and error into the
    // superclass, so orderResult must not be null.
    super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled(), orderResult.getError(), true);
    this.type = type;
    this.date = date;
    this.currencyPair = currencyPair;
  }
}
