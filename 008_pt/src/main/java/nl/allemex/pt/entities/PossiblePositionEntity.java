/*
 * Holds one persisted candidate buy position: the pair with its currency and base, several profit
 * figures, price and volume, the buy strategies behind it, trailing state and sale details.
 * Setting the currency pair also fills currency and base, so calling setCurrency or setBase
 * afterwards overrides those derived values. Trailing state is set either field by field or all at
 * once from an OriginalTrailingData. Equality and hashing cover the raw stored values of nearly
 * all fields, including the generated id, but leave out the five trailing fields.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.utils.Util;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * Persisted in the evmero schema, with at most one row per currency pair because
 * currencyPair is unique. Most getters return the stored value, but profit and current price pass
 * through Util and volume is rounded.
 */
@Entity
@Table(schema = "evmero")
public class PossiblePositionEntity implements Serializable, ILogBuyPosition {
    /**
     * Zero until the persistence provider assigns a generated value on save; because equals and
     * hashCode include it, the entity's equality and hash change once it is saved.
     */
    @Id @GeneratedValue
    private int id;
    private long lastUpdated;
    /**
     * Saving a second row with the same pair breaks the unique constraint, so the insert fails
     * when it is flushed.
     */
    @Column(unique = true)
    private String currencyPair;
    /**
     * Filled from the pair by setCurrencyPair through Util.f; base is filled the same way through
     * Util.e.
     */
    private String currency;
    private String base;
    private String orderNumber;
    private String type;

    /**
     * Kept raw: the getter returns it only after Util.c, while equals and hashCode compare this
     * raw value. Two entities whose getProfit results match may therefore still be unequal.
     */
    private double profit;

    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;

    /**
     * Loaded together with the row rather than on first access, and every persist, merge or remove
     * of this entity cascades to its strategy rows.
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
     * Boxed so the column can hold null; this field and the four trailing fields after it stay
     * null until set, and none of them take part in equals or hashCode.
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
     * A null pair is stored but leaves currency and base as they were; any other value overwrites
     * both from the new pair.
     */
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
        if (currencyPair != null) {
            this.currency = Util.f(currencyPair);
            this.base = Util.e(currencyPair);
        }
    }

    public double getProfit() {
        return Util.c(profit);
    }

    public double getCurrentPrice() {
        return Util.a(currentPrice);
    }

    /**
     * Math.round rounds half up and returns a long, which is widened here to double: 12.5 gives
     * 13.0, and -12.5 gives -12.0.
     */
    public double getVolume() {
        return Math.round(volume);
    }

    @Override
    public void setOriginalTrailingData(OriginalTrailingData originalTrailingData) {
        this.lastSignal = originalTrailingData.getLastSignal();
        this.reboundCounter = originalTrailingData.getReboundCounter();
        this.originalValue = originalTrailingData.getOriginalValue();
        this.firstTrailTime = originalTrailingData.getFirstTrailTime();
        this.lastTrailTime = originalTrailingData.getLastTrailTime();
    }

    /**
     * Double.compare treats NaN as equal to NaN but 0.0 and -0.0 as different, unlike ==. The
     * strategy lists are compared element by element through the list's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PossiblePositionEntity that = (PossiblePositionEntity) o;
        return id == that.id &&
                lastUpdated == that.lastUpdated &&
                Double.compare(that.profit, profit) == 0 &&
                Double.compare(that.orderbookProfit, orderbookProfit) == 0 &&
                Double.compare(that.buyProfit, buyProfit) == 0 &&
                Double.compare(that.combinedProfit, combinedProfit) == 0 &&
                Double.compare(that.currentPrice, currentPrice) == 0 &&
                Double.compare(that.volume, volume) == 0 &&
                Double.compare(that.percChange, percChange) == 0 &&
                boughtTimes == that.boughtTimes &&
                becameDust == that.becameDust &&
                Double.compare(that.TCV, TCV) == 0 &&
                Double.compare(that.oldBalance, oldBalance) == 0 &&
                Double.compare(that.soldAmount, soldAmount) == 0 &&
                Objects.equals(currencyPair, that.currencyPair) &&
                Objects.equals(currency, that.currency) &&
                Objects.equals(base, that.base) &&
                Objects.equals(orderNumber, that.orderNumber) &&
                Objects.equals(type, that.type) &&
                Objects.equals(buyStrategies, that.buyStrategies) &&
                Objects.equals(soldDate, that.soldDate);
    }

    @Override
    public int hashCode() {

        return Objects.hash(id, lastUpdated, currencyPair, currency, base, orderNumber, type, profit, orderbookProfit, buyProfit, combinedProfit, buyStrategies, currentPrice, volume, percChange, boughtTimes, becameDust, TCV, oldBalance, soldAmount, soldDate);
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
     * Replaces the list reference rather than its contents; the entity then holds and cascades
     * exactly the list passed in.
     */
    public void setBuyStrategies(List<StrategyDataEntity> buyStrategies) {
        this.buyStrategies = buyStrategies;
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
