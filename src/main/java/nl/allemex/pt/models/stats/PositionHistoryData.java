/*
 * Builds a flat, serializable record of a closed or partial position from a PositionHistoryEntity.
 * The constructor copies the entity's fields and turns its dates into epoch seconds read as UTC.
 * It derives totalCost and soldValue through EvmeRoService.calculateValue. On forex exchanges it
 * first writes a ticker conversion factor back into the entity. equals and hashCode cover all
 * eighteen fields, so any setter call changes both equality and hash.
 */
package nl.allemex.pt.models.stats;

import com.evmero.data.dto.generic.Ticker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.util.Objects;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.services.EvmeRoService;

public class PositionHistoryData implements Serializable {
    private int id;
    private String historyType;
    private String currencyPair;
    private String type;
    /**
     * Profit as the entity reports it; profitCurrency below is copied from the entity's BTC
     * profit.
     */
    private double profit;
    private double profitCurrency;
    private double avgPrice;
    private double totalCost;
    private double totalAmount;
    private double tcv;
    /**
     * Epoch seconds in UTC; stays 0 when the entity has no last bought date, and soldDate works
     * the same way.
     */
    private long lastBoughtDate;
    private double soldAmount;
    private long soldDate;
    private double soldValue;
    private boolean shorting;
    private boolean autoLeverage;
    private BigDecimal leverage;
    private BigDecimal conversionFactor;


    /**
     * Mutates the given entity on forex exchanges; ticker may be null, in which case the
     * conversion factor is left as it is.
     */
    public PositionHistoryData(PositionHistoryEntity e, Ticker ticker) {
        //on forex, a conversion factor of 0 or 1 is replaced with the ticker's factor
        if (EvmeRoService.isForexExchange() && (e.getConversionFactor().doubleValue() == 0.0 || e.getConversionFactor().doubleValue() == 1) && ticker != null) {
            // A profit of exactly zero counts as positive. This runs before the copies below,
            // which read the entity's conversion factor.
            if (e.getProfit() >= 0) {
                e.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());
            } else {
                e.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
            }
        }
        this.id = e.getId();
        // Stored as the enum constant's name; a null history type throws a NullPointerException
        // here.
        this.historyType = e.getHistoryType().name();
        this.currencyPair = e.getCurrencyPair();
        this.type = e.getType();
        this.profit = e.getProfit();
        this.profitCurrency = e.getProfitBTC();
        this.avgPrice = e.getAvgPrice();
        // Uses the sold amount, not the total amount, with the average price and zeros for the
        // next two values. It differs from the soldValue call only in passing zero where that call
        // passes the entity's current price.
        this.totalCost = EvmeRoService.calculateValue(e.getCurrencyPair(), BigDecimal.valueOf(e.getSoldAmount()), BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, e.getShorting(), e.getConversionFactor()).doubleValue();
        this.totalAmount = e.getTotalAmount();
        this.leverage = e.getLeverage();
        this.tcv = e.getTCV();
        this.conversionFactor = e.getConversionFactor();
        this.soldAmount = e.getSoldAmount();
        this.soldValue = EvmeRoService.calculateValue(e.getCurrencyPair(), BigDecimal.valueOf(e.getSoldAmount()), BigDecimal.valueOf(e.getAvgPrice()), BigDecimal.valueOf(e.getCurrentPrice()), BigDecimal.ZERO, e.getShorting(), this.conversionFactor).doubleValue();
        this.shorting = e.getShorting();
        this.autoLeverage = e.getAutoLeverage();
        // A null date leaves the field at 0 rather than failing.
        if (e.getLastBoughtDate() != null) {
            this.lastBoughtDate = e.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }
        if (e.getSoldDate() != null) {
            this.soldDate = e.getSoldDate().toEpochSecond(ZoneOffset.UTC);
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionHistoryData that = (PositionHistoryData) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches how the boxed doubles behave in hashCode.
        return id == that.id && Double.compare(that.profit, profit) == 0 && Double.compare(that.profitCurrency, profitCurrency) == 0 && Double.compare(that.avgPrice, avgPrice) == 0 && Double.compare(that.totalCost, totalCost) == 0 && Double.compare(that.totalAmount, totalAmount) == 0 && Double.compare(that.tcv, tcv) == 0 && lastBoughtDate == that.lastBoughtDate && Double.compare(that.soldAmount, soldAmount) == 0 && soldDate == that.soldDate && Double.compare(that.soldValue, soldValue) == 0 && shorting == that.shorting && autoLeverage == that.autoLeverage && Objects.equals(historyType, that.historyType) && Objects.equals(currencyPair, that.currencyPair) && Objects.equals(type, that.type) && Objects.equals(leverage, that.leverage) && Objects.equals(conversionFactor, that.conversionFactor);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects hash alike; changing a field
        // through a setter while the object sits in a hash-based collection makes it unreachable
        // there.
        return Objects.hash(id, historyType, currencyPair, type, profit, profitCurrency, avgPrice, totalCost, totalAmount, tcv, lastBoughtDate, soldAmount, soldDate, soldValue, shorting, autoLeverage, leverage, conversionFactor);
    }

    public int getId() {
        return id;
    }

    public String getHistoryType() {
        return historyType;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public String getType() {
        return type;
    }

    public double getProfit() {
        return profit;
    }

    public double getProfitCurrency() {
        return profitCurrency;
    }

    public double getAvgPrice() {
        return avgPrice;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getTcv() {
        return tcv;
    }

    public long getLastBoughtDate() {
        return lastBoughtDate;
    }

    public double getSoldAmount() {
        return soldAmount;
    }

    public long getSoldDate() {
        return soldDate;
    }

    public double getSoldValue() {
        return soldValue;
    }

    public boolean isShorting() {
        return shorting;
    }

    public boolean isAutoLeverage() {
        return autoLeverage;
    }

    public BigDecimal getLeverage() {
        return leverage;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHistoryType(String historyType) {
        this.historyType = historyType;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public void setProfitCurrency(double profitCurrency) {
        this.profitCurrency = profitCurrency;
    }

    public void setAvgPrice(double avgPrice) {
        this.avgPrice = avgPrice;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTcv(double tcv) {
        this.tcv = tcv;
    }

    /**
     * Expects epoch seconds, in the same unit the constructor derives.
     */
    public void setLastBoughtDate(long lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public void setSoldDate(long soldDate) {
        this.soldDate = soldDate;
    }

    public void setSoldValue(double soldValue) {
        this.soldValue = soldValue;
    }

    public void setShorting(boolean shorting) {
        this.shorting = shorting;
    }

    public void setAutoLeverage(boolean autoLeverage) {
        this.autoLeverage = autoLeverage;
    }

    public void setLeverage(BigDecimal leverage) {
        this.leverage = leverage;
    }

    public void setConversionFactor(BigDecimal conversionFactor) {
        this.conversionFactor = conversionFactor;
    }
}
