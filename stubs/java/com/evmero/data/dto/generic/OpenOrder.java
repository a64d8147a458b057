// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;

/**
 * An order resting on the exchange. type is "buy" or "sell"; exchangeType is how the exchange holds it
 * ("LIMIT" or "STOP_MARKET"); amount is the part not yet filled.
 */
public class OpenOrder {

    private final String orderNumber;
    private final String type;
    private final BigDecimal rate;
    private final BigDecimal amount;
    private final BigDecimal total;
    private String exchangeType = "LIMIT";
    private BigDecimal leverage = BigDecimal.ONE;

    public OpenOrder(String orderNumber, String type, BigDecimal rate, BigDecimal amount, BigDecimal total) {
        this.orderNumber = orderNumber;
        this.type = type;
        this.rate = rate;
        this.amount = amount;
        this.total = total;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public BigDecimal getLeverage() {
        return leverage;
    }
}
