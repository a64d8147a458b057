/*
 * Persists a currency pair watched as a possible buy, keyed by the pair, with its profit figures,
 * market data, buy strategies, trailing state and sale details. It serves the ILogBuyPosition and
 * ILogStrategies interfaces, so callers read and write it through those contracts. Setting the
 * pair also derives its coin and base currency through Util. Strategy-level fields are transient:
 * they live only in memory, start empty on every new or loaded instance and are reset together by
 * clearStrategyLevelData. Several getters round the stored value while equals and hashCode compare
 * the raw fields.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogStrategies;
import nl.allemex.pt.utils.Util;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

@Entity
public class NewPossiblePositionEntity implements Serializable, ILogBuyPosition, ILogStrategies {

    /**
     * lastUpdated is compared in equals and hashCode, so the same position updated at another
     * moment is not equal.
     */
    private long lastUpdated;
    /**
     * The currency pair is the primary key, so there is one row per pair.
     */
    @Id
    private String currencyPair;
    private String currency;
    private String base;
    private String orderNumber;
    private String type;
    /**
     * Raw profit: getProfit rounds it, while equals and getConversionFactor use it unrounded.
     */
    private double profit;

    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;

    /**
     * LazyCollectionOption.FALSE loads the strategies together with the position rather than on
     * first access, and cascade ALL saves and deletes them along with it.
     */
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(cascade = CascadeType.ALL)
    private List<StrategyDataEntity> buyStrategies = new ArrayList<>();

    private double currentPrice;
    private double volume;
    private double percChange;
    private int boughtTimes;
    private boolean becameDust;

    /**
     * Boxed types make these columns nullable, so null means not set, unlike the primitive fields
     * that default to 0 or false.
     */
    @Column
    private Boolean lastSignal;
    @Column
    private Integer reboundCounter;
    @Column
    private Double originalValue;
    @Column
    private LocalDateTime firstTrailTime;
    @Column
    private LocalDateTime lastTrailTime;

    private double TCV;

    private double oldBalance;
    private double soldAmount;
    private LocalDateTime soldDate;

    /**
     * leverage is a primitive, so an unset value is 0 and getLeverage returns it as a BigDecimal
     * of 0.0.
     */
    private double leverage;
    private boolean crossMargin;
    /**
     * Stored factors of 0 are read as 1 by getConversionFactor; the getters here return them
     * unchanged.
     */
    private double positiveConversionFactor;
    private double negativeConversionFactor;

    @Transient
    private int buyStrategyLevel;
    @Transient
    private long buyStrategyLevelValidUntil;
    @Transient
    private long buyStrategyLevelTriggeredAt;
    /**
     * ConcurrentHashMap lets threads read and write the price map without external locking, but
     * rejects null keys and values.
     */
    @Transient
    private Map<Integer, Double> buyStrategyLevelPriceMap = new ConcurrentHashMap<>();

    @Override
    public String getCurrencyPair() {
        return currencyPair;
    }

    @Override
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
        // A null pair is stored but leaves currency and base at their previous values.
        if(currencyPair != null) {
            this.currency = Util.getCoinCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    public double getProfit() {
        // Util.roundToTwoDecimals is applied on each read; the stored field keeps full precision.
        return Util.roundToTwoDecimals(profit);
    }

    @Override
    public double getCurrentPrice() {
        // Rounds on each read through Util.roundToNineDecimals; setCurrentPrice stores the value
        // as given.
        return Util.roundToNineDecimals(currentPrice);
    }

    @Override
    public double getVolume() {
        // Math.round gives the nearest whole number as a long, widened back to double; 1234.5
        // gives 1235.0.
        return Math.round(volume);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NewPossiblePositionEntity entity = (NewPossiblePositionEntity) o;
        // Leverage, crossMargin, the conversion factors, the boxed trailing fields and the
        // transient strategy-level fields are not compared, so positions differing only there are
        // equal.
        return lastUpdated == entity.lastUpdated
                && Double.compare(entity.profit, profit) == 0
                && Double.compare(entity.orderbookProfit, orderbookProfit) == 0
                && Double.compare(entity.buyProfit, buyProfit) == 0
                && Double.compare(entity.combinedProfit, combinedProfit) == 0
                && Double.compare(entity.currentPrice, currentPrice) == 0
                && Double.compare(entity.volume, volume) == 0
                && Double.compare(entity.percChange, percChange) == 0
                && boughtTimes == entity.boughtTimes
                && becameDust == entity.becameDust
                && Double.compare(entity.TCV, TCV) == 0
                && Double.compare(entity.oldBalance, oldBalance) == 0
                && Double.compare(entity.soldAmount, soldAmount) == 0
                && Objects.equals(currencyPair, entity.currencyPair)
                && Objects.equals(currency, entity.currency)
                && Objects.equals(base, entity.base)
                && Objects.equals(orderNumber, entity.orderNumber)
                && Objects.equals(type, entity.type)
                && Objects.equals(buyStrategies, entity.buyStrategies)
                && Objects.equals(soldDate, entity.soldDate);
    }

    @Override
    public int hashCode() {
        // hashCode uses the same fields as equals, keeping the two consistent.
        return Objects.hash(lastUpdated, currencyPair, currency, base, orderNumber, type, profit, orderbookProfit,
                buyProfit, combinedProfit, buyStrategies, currentPrice, volume, percChange,
                boughtTimes, becameDust, TCV, oldBalance, soldAmount, soldDate);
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

    public String getType() {
        return type;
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

    @Override
    public List<StrategyDataEntity> getBuyStrategies() {
        // Returns the stored list itself, so callers that add or remove strategies change this
        // position's list.
        return buyStrategies;
    }

    public double getPercChange() {
        return percChange;
    }

    @Override
    public int getBoughtTimes() {
        return boughtTimes;
    }

    public boolean isBecameDust() {
        return becameDust;
    }

    public Boolean getLastSignal() {
        return lastSignal;
    }

    public Integer getReboundCounter() {
        return reboundCounter;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public LocalDateTime getFirstTrailTime() {
        return firstTrailTime;
    }

    public LocalDateTime getLastTrailTime() {
        return lastTrailTime;
    }

    public double getTCV() {
        return TCV;
    }

    public double getOldBalance() {
        return oldBalance;
    }

    public double getSoldAmount() {
        return soldAmount;
    }

    public LocalDateTime getSoldDate() {
        return soldDate;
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

    public void setType(String type) {
        this.type = type;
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

    public void setBuyStrategies(List<StrategyDataEntity> buyStrategies) {
        this.buyStrategies = buyStrategies;
    }

    @Override
    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;
    }

    @Override
    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setPercChange(double percChange) {
        this.percChange = percChange;
    }

    @Override
    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public void setBecameDust(boolean becameDust) {
        this.becameDust = becameDust;
    }

    public void setLastSignal(Boolean lastSignal) {
        this.lastSignal = lastSignal;
    }

    public void setReboundCounter(Integer reboundCounter) {
        this.reboundCounter = reboundCounter;
    }

    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    public void setFirstTrailTime(LocalDateTime firstTrailTime) {
        this.firstTrailTime = firstTrailTime;
    }

    public void setLastTrailTime(LocalDateTime lastTrailTime) {
        this.lastTrailTime = lastTrailTime;
    }

    public void setTCV(double TCV) {
        this.TCV = TCV;
    }

    public void setOldBalance(double oldBalance) {
        this.oldBalance = oldBalance;
    }

    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public void setSoldDate(LocalDateTime soldDate) {
        this.soldDate = soldDate;
    }

    @Override
    public BigDecimal getLeverage() {
        // BigDecimal.valueOf builds from the double's string form, so 2.5 gives 2.5 rather than a
        // long binary expansion.
        return BigDecimal.valueOf(leverage);
    }

    @Override
    public void setLeverage(double leverage) {
        this.leverage = leverage;
    }

    @Override
    public boolean isCrossMargin() {
        return crossMargin;
    }

    @Override
    public void setCrossMargin(boolean crossMargin) {
        this.crossMargin = crossMargin;
    }

    // Nothing is bought yet, so a possible position holds no amount and no cost.
    @Override
    public double getTotalCost() {
        return 0;
    }

    @Override
    public double getTotalAmount() {
        return 0;
    }

    public double getPositiveConversionFactor() {
        return positiveConversionFactor;
    }

    public void setPositiveConversionFactor(double positiveConversionFactor) {
        this.positiveConversionFactor = positiveConversionFactor;
    }

    public double getNegativeConversionFactor() {
        return negativeConversionFactor;
    }

    public void setNegativeConversionFactor(double negativeConversionFactor) {
        this.negativeConversionFactor = negativeConversionFactor;
    }

    // The factor follows the sign of the profit; a stored factor of 0 counts as 1.
    public BigDecimal getConversionFactor() {
        // The check is strictly greater than 0 on the raw field, so a profit of exactly 0 takes
        // the negative factor; profit 5 with positive factor 0 gives 1, and profit -3 with
        // negative factor 1.2 gives 1.2.
        if (profit > 0) {
            return BigDecimal.valueOf(positiveConversionFactor == 0d ? 1d : positiveConversionFactor);
        }
        return BigDecimal.valueOf(negativeConversionFactor == 0d ? 1d : negativeConversionFactor);
    }

    @Override
    public int getBuyStrategyLevel() {
        return buyStrategyLevel;
    }

    public void setBuyStrategyLevel(int buyStrategyLevel) {
        this.buyStrategyLevel = buyStrategyLevel;
    }

    public long getBuyStrategyLevelValidUntil() {
        return buyStrategyLevelValidUntil;
    }

    public void setBuyStrategyLevelValidUntil(long buyStrategyLevelValidUntil) {
        this.buyStrategyLevelValidUntil = buyStrategyLevelValidUntil;
    }

    public long getBuyStrategyLevelTriggeredAt() {
        return buyStrategyLevelTriggeredAt;
    }

    public void setBuyStrategyLevelTriggeredAt(long buyStrategyLevelTriggeredAt) {
        this.buyStrategyLevelTriggeredAt = buyStrategyLevelTriggeredAt;
    }

    @Override
    public Map<Integer, Double> getBuyStrategyLevelPriceMap() {
        // Returns the live map, not a copy, so changes a caller makes show up in this position.
        return buyStrategyLevelPriceMap;
    }

    // Keeps a copy, so this position and the one it was carried over from do not share one map.
    public void setBuyStrategyLevelPriceMap(Map<Integer, Double> buyStrategyLevelPriceMap) {
        // A null argument, or a null key or value in it, makes the ConcurrentHashMap copy
        // constructor throw NullPointerException.
        this.buyStrategyLevelPriceMap = new ConcurrentHashMap<>(buyStrategyLevelPriceMap);
    }

    @Override
    public void clearStrategyLevelData() {
        // Resets every transient strategy-level field to its initial value; the persisted fields
        // are left untouched.
        buyStrategyLevel = 0;
        buyStrategyLevelValidUntil = 0;
        buyStrategyLevelTriggeredAt = 0;
        // Clears the map in place, so any reference taken earlier from getBuyStrategyLevelPriceMap
        // sees it empty too.
        buyStrategyLevelPriceMap.clear();
    }
}
