// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import java.util.List;

/**
 * The answer to an order: its number, the fills it made, the amount left unfilled, an error text ("" when
 * none) and whether the order is finished (filled, cancelled or refused) rather than resting on the book.
 */
public class OrderResult {

    public String orderNumber;
    public final List<TradeHistory> resultingTrades;
    private final BigDecimal amountUnfilled;
    private final String error;
    public final boolean done;

    public OrderResult(String orderNumber, List<TradeHistory> resultingTrades, BigDecimal amountUnfilled, String error) {
        this(orderNumber, resultingTrades, amountUnfilled, error, false);
    }

    public OrderResult(String orderNumber, List<TradeHistory> resultingTrades, BigDecimal amountUnfilled, String error, boolean done) {
        this.orderNumber = orderNumber;
        this.resultingTrades = resultingTrades;
        this.amountUnfilled = amountUnfilled;
        this.error = error;
        this.done = done;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public List<TradeHistory> getResultingTrades() {
        return resultingTrades;
    }

    public BigDecimal getAmountUnfilled() {
        return amountUnfilled;
    }

    public String getError() {
        return error;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public String toString() {
        return String.format("#%s trades=%s unfilled=%s done=%s error=%s", orderNumber, resultingTrades, amountUnfilled, done, error);
    }
}
