// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;

/**
 * One price level of an order book.
 */
public class OrderBookItem {

    private final BigDecimal rate;
    private final BigDecimal quantity;

    public OrderBookItem(BigDecimal rate, BigDecimal quantity) {
        this.rate = rate;
        this.quantity = quantity;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }
}
