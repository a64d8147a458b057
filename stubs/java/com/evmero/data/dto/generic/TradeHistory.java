// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * One fill of an order: date (UTC), rate, amount, total (rate x amount), fee paid in the quote currency,
 * the order's number and its type ("buy" or "sell"). leverage and liqPrice are null on spot markets.
 */
public class TradeHistory {

    public final LocalDateTime date;
    private final BigDecimal rate;
    private final BigDecimal amount;
    private final BigDecimal total;
    private final BigDecimal fee;
    private String orderNumber;
    private final String type;
    private BigDecimal leverage;
    private BigDecimal liqPrice;
    private boolean crossMargin;

    public TradeHistory(LocalDateTime date, BigDecimal rate, BigDecimal amount, BigDecimal total, BigDecimal fee, String orderNumber, String type) {
        this.date = date;
        this.rate = rate;
        this.amount = amount;
        this.total = total;
        this.fee = fee;
        this.orderNumber = orderNumber;
        this.type = type;
    }

    /**
     * A fill of a futures or margin position: the position's leverage and margin type, and its liquidation price
     * after the fill (for a liquidation, the price it was liquidated at).
     */
    public TradeHistory(LocalDateTime date, BigDecimal rate, BigDecimal amount, BigDecimal total, BigDecimal fee, String orderNumber, String type,
                        BigDecimal leverage, BigDecimal liqPrice, boolean crossMargin) {
        this(date, rate, amount, total, fee, orderNumber, type);
        this.leverage = leverage;
        this.liqPrice = liqPrice;
        this.crossMargin = crossMargin;
    }

    public LocalDateTime getDate() {
        return date;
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

    public BigDecimal getFee() {
        return fee;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getLeverage() {
        return leverage;
    }

    public BigDecimal getLiqPrice() {
        return liqPrice;
    }

    public boolean isCrossMargin() {
        return crossMargin;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s at %s total=%s fee=%s #%s", date, type, amount, rate, total, fee, orderNumber);
    }
}
