/*
 * Holds one open position as a JPA row: its pair, order number, profit figures, averaged price,
 * amount, cost and fee, and the sell strategy rows saved with it. setCurrencyPair derives currency
 * and base from the pair, and setAverageCalculator copies the averaged totals in one step. These
 * related fields therefore stay consistent only when set through those two methods. Some getters
 * round their stored values, and getCurrentValue passes the raw totals, plus a factor chosen by
 * the sign of the profit, to EvmeRoService.calculateValue.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

@Entity
public class PendingPositionEntity implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    private long lastUpdated;

    private String currencyPair;
    private String currency;
    private String base;

    private String orderNumber;
    private boolean closed;

    private double profit;
    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;

    /**
     * The strategies load together with the position rather than on first access. Saving or
     * deleting the position also saves or deletes its strategy rows.
     */
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(cascade = CascadeType.ALL)
    private List<StrategyDataEntity> sellStrategies = new ArrayList<>();

    private double currentPrice;
    private double volume;
    private double percChange;
    private int boughtTimes;
    private boolean becameDust;

    /**
     * These four columns are filled together by setAverageCalculator; this class has no separate
     * setters for them.
     */
    @Column(nullable = false)
    private double fee;

    @Column(nullable = false)
    private double avgPrice;

    @Column(nullable = false)
    private double totalCost;

    @Column(nullable = false)
    private double totalAmount;

    /**
     * The column default lets the schema add this column to existing rows, which then read 0.
     * Leverage is set only through setAverageCalculator.
     */
    @Column(columnDefinition = "double default 0", nullable = false)
    private double leverage;

    @Column(columnDefinition = "double default 0", nullable = false)
    private double bitmexEntryMinTradeSize;

    private int pricePrecision;

    /**
     * setAverageCalculator always fills this; only setDate(null) can leave it empty, which the
     * not-null column rejects.
     */
    @Column(nullable = false)
    private LocalDateTime date;

    /**
     * This class has no setters for these factors, and a value left at 0 reads as 1 in
     * getConversionFactor.
     */
    private double positiveConversionFactor;
    private double negativeConversionFactor;

    // Recomputed on every pass and kept with the position in memory only.
    @Transient
    private double targetPrice;
    @Transient
    private double targetProfit;

    public PendingPositionEntity() { }

    public String getCurrencyPair() {
        return currencyPair;
    }

    /**
     * A null pair leaves currency and base at their previous values, so they can then disagree
     * with the stored pair.
     */
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
        if (currencyPair != null) {
            this.currency = Util.getCoinCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    public double getProfit() {
        // Rounding happens on read only; the stored profit keeps full precision, and that raw
        // value is what getConversionFactor and equals use.
        return Util.roundToTwoDecimals(profit);
    }

    public double getCurrentPrice() {
        return Util.roundToNineDecimals(currentPrice);
    }

    public double getVolume() {
        // Math.round returns a long, which is widened back to double: 12.5 gives 13.0 and 12.4
        // gives 12.0.
        return Math.round(volume);
    }

    public double getCurrentValue() {
        // Uses the raw stored price rather than the rounded getter. BigDecimal.valueOf goes
        // through the double's decimal string, so 0.1 becomes exactly 0.1.
        return EvmeRoService.calculateValue(currencyPair, BigDecimal.valueOf(totalAmount), BigDecimal.valueOf(avgPrice), BigDecimal.valueOf(currentPrice), BigDecimal.valueOf(leverage), getConversionFactor()).doubleValue();
    }

    // The factor follows the sign of the profit; a stored factor of 0 counts as 1.
    public BigDecimal getConversionFactor() {
        // Only a strictly positive profit takes this branch. For example, a profit of 0 with a
        // negative factor of 0.5 yields 0.5.
        if (profit > 0) {
            return BigDecimal.valueOf(positiveConversionFactor == 0d ? 1d : positiveConversionFactor);
        }
        return BigDecimal.valueOf(negativeConversionFactor == 0d ? 1d : negativeConversionFactor);
    }

    public void setAverageCalculator(AverageCalculator averageCalculator) {
        // Every averaged total passes through doubleValue, so BigDecimal precision beyond double
        // is lost, and a null total throws NullPointerException. The pair, currency and profit
        // fields are left untouched.
        this.avgPrice = averageCalculator.getAvgPrice().doubleValue();
        this.totalAmount = averageCalculator.getTotalAmount().doubleValue();
        this.totalCost = averageCalculator.getTotalCost().doubleValue();
        this.fee = averageCalculator.getFee().doubleValue();
        // Falling back to the current time keeps the not-null date column filled when no first buy
        // date is known.
        this.date = averageCalculator.getFirstBoughtDate() == null ? Util.getDateTime() : averageCalculator.getFirstBoughtDate();
        this.pricePrecision = averageCalculator.getPricePrecision();
        this.leverage = averageCalculator.getLeverage().doubleValue();
    }

    public BigDecimal getLeverage() {
        return BigDecimal.valueOf(leverage);
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Leverage, the
     * minimum trade size, both conversion factors and the two transient targets are left out.
     * Positions differing only in those fields are therefore equal. Most fields are mutable, so
     * changing one with a setter also changes the hash.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PendingPositionEntity candle = (PendingPositionEntity) o;
        return id == candle.id && lastUpdated == candle.lastUpdated && closed == candle.closed && Double.compare(candle.profit, profit) == 0 && Double.compare(candle.orderbookProfit, orderbookProfit) == 0 && Double.compare(candle.buyProfit, buyProfit) == 0 && Double.compare(candle.combinedProfit, combinedProfit) == 0 && Double.compare(candle.currentPrice, currentPrice) == 0 && Double.compare(candle.volume, volume) == 0 && Double.compare(candle.percChange, percChange) == 0 && boughtTimes == candle.boughtTimes && becameDust == candle.becameDust && Double.compare(candle.fee, fee) == 0 && Double.compare(candle.avgPrice, avgPrice) == 0 && Double.compare(candle.totalCost, totalCost) == 0 && Double.compare(candle.totalAmount, totalAmount) == 0 && pricePrecision == candle.pricePrecision && Objects.equals(currencyPair, candle.currencyPair) && Objects.equals(currency, candle.currency) && Objects.equals(base, candle.base) && Objects.equals(orderNumber, candle.orderNumber) && Objects.equals(sellStrategies, candle.sellStrategies) && Objects.equals(date, candle.date);
    }

    @Override public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(id, lastUpdated, currencyPair, currency, base, orderNumber, closed, profit, orderbookProfit, buyProfit, combinedProfit, sellStrategies, currentPrice, volume, percChange, boughtTimes, becameDust, fee, avgPrice, totalCost, totalAmount, pricePrecision, date);
    }

    public int getId() {
        return id;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getCurrency() {
        return currency;
    }

    public String getBase() {
        return base;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public boolean isClosed() {
        return closed;
    }

    public double getOrderbookProfit() {
        return orderbookProfit;
    }

    public double getBuyProfit() {
        return buyProfit;
    }

    public double getCombinedProfit() {
        return combinedProfit;
    }

    public List<StrategyDataEntity> getSellStrategies() {
        return sellStrategies;
    }

    public double getPercChange() {
        return percChange;
    }

    public int getBoughtTimes() {
        return boughtTimes;
    }

    public boolean isBecameDust() {
        return becameDust;
    }

    public double getFee() {
        return fee;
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

    public double getBitmexEntryMinTradeSize() {
        return bitmexEntryMinTradeSize;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public void setOrderbookProfit(double orderbookProfit) {
        this.orderbookProfit = orderbookProfit;
    }

    public void setBuyProfit(double buyProfit) {
        this.buyProfit = buyProfit;
    }

    public void setCombinedProfit(double combinedProfit) {
        this.combinedProfit = combinedProfit;
    }

    // Stores copies, which read unset (NaN) values as 0: SQLite keeps NaN as NULL, which the
    // strategy columns refuse.
    public void setSellStrategies(List<StrategyDataEntity> sellStrategies) {
        // The caller's list is not kept, so later changes to it do not reach this position, while
        // getSellStrategies returns the stored list itself. A null argument throws
        // NullPointerException.
        List<StrategyDataEntity> list = new ArrayList<>();
        for (StrategyDataEntity data : sellStrategies) {
            list.add(new StrategyDataEntity(data));
        }
        this.sellStrategies = list;
    }

    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setPercChange(double percChange) {
        this.percChange = percChange;
    }

    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public void setBecameDust(boolean becameDust) {
        this.becameDust = becameDust;
    }

    public void setBitmexEntryMinTradeSize(double bitmexEntryMinTradeSize) {
        this.bitmexEntryMinTradeSize = bitmexEntryMinTradeSize;
    }

    /**
     * The column is declared not null, so a null date here fails once the position is saved.
     */
    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public double getTargetPrice() {
        return targetPrice;
    }

    /**
     * A position freshly loaded from the database reads 0 here until this is called again.
     */
    public void setTargetPrice(double targetPrice) {
        this.targetPrice = targetPrice;
    }

    public double getTargetProfit() {
        return targetProfit;
    }

    public void setTargetProfit(double targetProfit) {
        this.targetProfit = targetProfit;
    }
}
