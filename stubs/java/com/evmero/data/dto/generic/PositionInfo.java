// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import com.evmero.data.constants.LeverageMarginType;

import java.math.BigDecimal;

/**
 * One open position of a futures or margin account, as the exchange reports it: market, amount of the
 * coin, entry and mark price, liquidation price (0 when the position cannot be liquidated), leverage, margin
 * type, the margin it holds, its unrealised profit in the quote currency and when it was opened (epoch seconds).
 */
public class PositionInfo {

    private final String symbol;
    private final BigDecimal amount;
    private final BigDecimal entryPrice;
    private final BigDecimal markPrice;
    private final BigDecimal liqPrice;
    private final BigDecimal leverage;
    private final LeverageMarginType marginType;
    private final BigDecimal margin;
    private final BigDecimal unrealizedProfit;
    private final long openTime;

    public PositionInfo(String symbol, BigDecimal amount, BigDecimal entryPrice, BigDecimal markPrice, BigDecimal liqPrice,
                        BigDecimal leverage, LeverageMarginType marginType, BigDecimal margin, BigDecimal unrealizedProfit, long openTime) {
        this.symbol = symbol;
        this.amount = amount;
        this.entryPrice = entryPrice;
        this.markPrice = markPrice;
        this.liqPrice = liqPrice;
        this.leverage = leverage;
        this.marginType = marginType;
        this.margin = margin;
        this.unrealizedProfit = unrealizedProfit;
        this.openTime = openTime;
    }

    public String getSymbol() {
        return symbol;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getEntryPrice() {
        return entryPrice;
    }

    public BigDecimal getMarkPrice() {
        return markPrice;
    }

    public BigDecimal getLiqPrice() {
        return liqPrice;
    }

    public BigDecimal getLeverage() {
        return leverage;
    }

    public LeverageMarginType getMarginType() {
        return marginType;
    }

    public BigDecimal getMargin() {
        return margin;
    }

    public BigDecimal getUnrealizedProfit() {
        return unrealizedProfit;
    }

    public long getOpenTime() {
        return openTime;
    }
}
