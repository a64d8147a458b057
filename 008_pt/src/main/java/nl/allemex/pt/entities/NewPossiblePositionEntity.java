package nl.allemex.pt.entities;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.utils.Util;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * The currency pair is the primary key, so there is one row per pair. Saving another position for
 * the same pair overwrites it.
 */
@Entity @Table(schema = "evmero")
public class NewPossiblePositionEntity implements Serializable, ILogBuyPosition {

    private long lastUpdated;
    @Id
    private String currencyPair;
    private String currency;
    private String base;
    private String orderNumber;
    private String type;
    private double profit;

    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;

    /**
     * Strategies are loaded together with the position, so the list is usable after the session
     * closes. Persist, merge and remove cascade to every strategy in it.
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
     * These five trailing fields are nullable wrappers, so a position that never trailed stores
     * nulls. They are filled together by setOriginalTrailingData.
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

    @Override
    public String getCurrencyPair() {
        return currencyPair;
    }

    /**
     * Also derives currency and base from the pair. A null pair leaves the previous currency and
     * base in place, so they can still describe the earlier pair.
     */
    @Override
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
        if(currencyPair != null) {
            this.currency = Util.getQuoteCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    /**
     * Rounding happens only on read, and the stored profit keeps full precision. equals compares
     * the raw field, so two positions showing the same profit can still differ.
     */
    public double getProfit() {
        return Util.roundToTwoDecimals(profit);
    }

    @Override
    public double getCurrentPrice() {
        // Rounded on read only; the stored price is unchanged.
        return Util.roundToEightDecimals(currentPrice);
    }

    /**
     * Returns the whole-number volume as a double, e.g. 1234.5 gives 1235.0 because Math.round
     * rounds halves up.
     */
    @Override
    public double getVolume() {
        return Math.round(volume);
    }

    /**
     * Copies all five trailing values at once. A null argument throws NullPointerException.
     */
    @Override
    public void setOriginalTrailingData(OriginalTrailingData originalTrailingData) {
        this.lastSignal = originalTrailingData.getLastSignal();
        this.reboundCounter = originalTrailingData.getReboundCounter();
        this.originalValue = originalTrailingData.getOriginalValue();
        this.firstTrailTime = originalTrailingData.getFirstTrailTime();
        this.lastTrailTime = originalTrailingData.getLastTrailTime();
    }

    /**
     * The five trailing fields are left out, so positions that differ only in trailing state are
     * equal. Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NewPossiblePositionEntity entity = (NewPossiblePositionEntity) o;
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

    /**
     * Uses the same fields as equals. The strategy list is included, so changing the list changes
     * the hash.
     */
    @Override
    public int hashCode() {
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

    /**
     * Returns the live list, not a copy. Changes made through it are persisted by the cascade.
     */
    @Override
    public List<StrategyDataEntity> getBuyStrategies() {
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

    /**
     * Overrides the currency derived by setCurrencyPair; a later setCurrencyPair with a non-null
     * pair overwrites it again.
     */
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

    /**
     * Replaces the whole list. Orphaned strategies are not removed by the shown mapping.
     */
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
}
