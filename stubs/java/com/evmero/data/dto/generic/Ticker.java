// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.math.BigDecimal;

/**
 * A market's current prices and 24 hour figures. percentChange is a fraction (0.035 = 3.5 %). The conversion
 * factors turn an amount times a price into a value in the quote currency (1 on spot markets).
 */
public class Ticker {

    private final String currencyPair;
    public BigDecimal last;
    public BigDecimal lowestAsk;
    public BigDecimal highestBid;
    private BigDecimal percentChange;
    public BigDecimal baseVolume;
    public BigDecimal quoteVolume;
    private final BigDecimal minTradeSize;
    private final BigDecimal fundingRate;
    private BigDecimal markPrice;
    private BigDecimal positiveUnitConversionFactor = BigDecimal.ONE;
    private BigDecimal negativeUnitConversionFactor = BigDecimal.ONE;
    private int amountPrecision = 8;
    private int pricePrecision = 8;
    private String base;
    private String currency;

    public Ticker(String currencyPair, BigDecimal last, BigDecimal lowestAsk, BigDecimal highestBid, BigDecimal percentChange,
                  BigDecimal baseVolume, BigDecimal quoteVolume, BigDecimal minTradeSize, BigDecimal fundingRate) {
        this.currencyPair = currencyPair;
        this.last = last;
        this.lowestAsk = lowestAsk;
        this.highestBid = highestBid;
        this.percentChange = percentChange;
        this.baseVolume = baseVolume;
        this.quoteVolume = quoteVolume;
        this.minTradeSize = minTradeSize;
        this.fundingRate = fundingRate;
        this.markPrice = last;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public BigDecimal getLast() {
        return last;
    }

    public BigDecimal getLowestAsk() {
        return lowestAsk;
    }

    public BigDecimal getHighestBid() {
        return highestBid;
    }

    public BigDecimal getPercentChange() {
        return percentChange;
    }

    public void setPercentChange(BigDecimal percentChange) {
        this.percentChange = percentChange;
    }

    public BigDecimal getBaseVolume() {
        return baseVolume;
    }

    public BigDecimal getQuoteVolume() {
        return quoteVolume;
    }

    public BigDecimal getMinTradeSize() {
        return minTradeSize;
    }

    public BigDecimal getFundingRate() {
        return fundingRate;
    }

    public BigDecimal getMarkPrice() {
        return markPrice;
    }

    public BigDecimal getPositiveUnitConversionFactor() {
        return positiveUnitConversionFactor;
    }

    public BigDecimal getNegativeUnitConversionFactor() {
        return negativeUnitConversionFactor;
    }

    public int getAmountPrecision() {
        return amountPrecision;
    }

    public void setAmountPrecision(int amountPrecision) {
        this.amountPrecision = amountPrecision;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Epoch seconds at which a futures contract expires; the simulated markets are spot markets, which never
     * expire, so this is 0.
     */
    public long getExpirationDate() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format("%s last=%s ask=%s bid=%s change=%s volume=%s", currencyPair, last, lowestAsk, highestBid, percentChange, baseVolume);
    }
}
