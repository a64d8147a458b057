/*
 * Persists one row per caller-chosen string key, holding a currency pair's averaging state: bought
 * dates, order ids, average and bought prices, total amounts, pending figures, a validity deadline
 * and an overridden flag. Instances start either bare from a key and pair or filled from a
 * StoredAverage model, whose BigDecimal values are narrowed to double for storage, and the numeric
 * getters convert back through BigDecimalUtil. Two getters substitute time-based defaults when
 * their column is null.
 */
package nl.allemex.pt.entities;

import com.evmero.exchange.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import nl.allemex.pt.models.StoredAverage;
import nl.allemex.pt.utils.Util;

/**
 * The key has no generator, so the value passed to a constructor or setKey is the row's identity.
 */
@Entity
@Table(schema = "evmero")
public class StoredAverageEntity implements Serializable {
    @Id
    private String key;
    private String currencyPair;
    private LocalDateTime lastBoughtDate;
    private LocalDateTime firstBoughtDate;
    private String lastOrderId;
    private double lastAveragePrice;
    private double boughtPrice;
    private String boughtPriceOrderId;
    private double lastTotalAmount;
    private double lastRealTotalAmount;
    private double pendingAmount;
    private double pendingAvgPrice;
    private double pendingLastAvailableBalance;
    /**
     * Field initializers run before any constructor body, so a new instance's deadline is one
     * minute after creation unless a constructor or setter replaces it.
     */
    private LocalDateTime validUntil = Util.getDateTime().plusMinutes(1L);
    private boolean overridden = false;


    /**
     * Package-private no-argument constructor, also reached through this() from the public ones;
     * it sets both dates to now and the order ids to empty strings, leaving every numeric field at
     * 0.
     */
    StoredAverageEntity() {
        lastBoughtDate = Util.getDateTime();
        firstBoughtDate = Util.getDateTime();
        lastOrderId = "";
        boughtPriceOrderId = "";
    }

    public StoredAverageEntity(String key, String currencyPair) {
        this();

        this.key = key;
        this.currencyPair = currencyPair;
    }

    /**
     * Overwrites every default from the model, including the dates and validUntil. Each BigDecimal
     * is narrowed by doubleValue, so precision beyond a double is lost here.
     */
    public StoredAverageEntity(String key, StoredAverage storedAverage) {
        this();

        this.key = key;
        this.currencyPair = storedAverage.getCurrencyPair();
        this.lastBoughtDate = storedAverage.getLastBoughtDate();
        this.firstBoughtDate = storedAverage.getFirstBoughtDate();
        this.lastOrderId = storedAverage.getLastOrderId();
        this.lastAveragePrice = storedAverage.getLastAveragePrice().doubleValue();
        this.boughtPrice = storedAverage.getBoughtPrice().doubleValue();
        this.boughtPriceOrderId = storedAverage.getBoughtPriceOrderId();
        this.lastTotalAmount = storedAverage.getLastTotalAmount().doubleValue();
        this.lastRealTotalAmount = storedAverage.getLastRealTotalAmount().doubleValue();
        this.pendingAmount = storedAverage.getPendingAmount().doubleValue();
        this.pendingAvgPrice = storedAverage.getPendingAvgPrice().doubleValue();
        this.pendingLastAvailableBalance = storedAverage.getPendingLastAvailableBalance().doubleValue();
        this.validUntil = storedAverage.getValidUntil();
        this.overridden = storedAverage.isOverridden();
    }

    public LocalDateTime getValidUntil() {
        // A null deadline reads as one minute after the moment of the call, so the returned value
        // moves forward with each read.
        return this.validUntil == null ? Util.getDateTime().plusMinutes(1L) : this.validUntil;
    }

    public LocalDateTime getLastBoughtDate() {
        // A null last-bought date reads as one day before now; getFirstBoughtDate has no such
        // fallback and can return null.
        return this.lastBoughtDate == null ? Util.getDateTime().minusDays(1L) : this.lastBoughtDate;
    }

    public LocalDateTime getFirstBoughtDate() {
        return this.firstBoughtDate;
    }

    public BigDecimal getLastAveragePrice() {
        // Each numeric getter converts its stored double through BigDecimalUtil on every call,
        // while the matching setters take plain doubles.
        return BigDecimalUtil.createBigDecimal(this.lastAveragePrice);
    }

    public BigDecimal getBoughtPrice() {
        return BigDecimalUtil.createBigDecimal(this.boughtPrice);
    }

    public BigDecimal getLastTotalAmount() {
        return BigDecimalUtil.createBigDecimal(this.lastTotalAmount);
    }

    public BigDecimal getLastRealTotalAmount() {
        return BigDecimalUtil.createBigDecimal(this.lastRealTotalAmount);
    }

    public BigDecimal getPendingAmount() {
        return BigDecimalUtil.createBigDecimal(this.pendingAmount);
    }

    public BigDecimal getPendingAvgPrice() {
        return BigDecimalUtil.createBigDecimal(this.pendingAvgPrice);
    }

    public BigDecimal getPendingLastAvailableBalance() {
        return BigDecimalUtil.createBigDecimal(this.pendingLastAvailableBalance);
    }

    public String toString() {
        // Prints only the pair, last bought date, last order id, last average price, bought price,
        // last total amount and overridden flag; key, first bought date, pending values and
        // validUntil are left out.
        return "StoredAverage{currencyPair='" + this.currencyPair + '\'' + ", lastBoughtDate=" + this.lastBoughtDate + ", lastOrderId='" + this.lastOrderId + '\'' + ", lastAveragePrice=" + this.lastAveragePrice + ", boughtPrice=" + this.boughtPrice + ", lastTotalAmount=" + this.lastTotalAmount + ", overridden=" + this.overridden + '}';
    }

    public String getKey() {
        return this.key;
    }

    public String getCurrencyPair() {
        return this.currencyPair;
    }

    public String getLastOrderId() {
        return this.lastOrderId;
    }

    public String getBoughtPriceOrderId() {
        return this.boughtPriceOrderId;
    }

    public boolean isOverridden() {
        return this.overridden;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public void setLastOrderId(String lastOrderId) {
        this.lastOrderId = lastOrderId;
    }

    public void setLastAveragePrice(double lastAveragePrice) {
        this.lastAveragePrice = lastAveragePrice;
    }

    public void setBoughtPrice(double boughtPrice) {
        this.boughtPrice = boughtPrice;
    }

    public void setBoughtPriceOrderId(String boughtPriceOrderId) {
        this.boughtPriceOrderId = boughtPriceOrderId;
    }

    public void setLastTotalAmount(double lastTotalAmount) {
        this.lastTotalAmount = lastTotalAmount;
    }

    public void setLastRealTotalAmount(double lastRealTotalAmount) {
        this.lastRealTotalAmount = lastRealTotalAmount;
    }

    public void setPendingAmount(double pendingAmount) {
        this.pendingAmount = pendingAmount;
    }

    public void setPendingAvgPrice(double pendingAvgPrice) {
        this.pendingAvgPrice = pendingAvgPrice;
    }

    public void setPendingLastAvailableBalance(double pendingLastAvailableBalance) {
        this.pendingLastAvailableBalance = pendingLastAvailableBalance;
    }

    public void setValidUntil(LocalDateTime validUntil) {
        // Null is accepted here, and getValidUntil then substitutes one minute after the time of
        // reading.
        this.validUntil = validUntil;
    }

    public void setOverridden(boolean overridden) {
        this.overridden = overridden;
    }
}
