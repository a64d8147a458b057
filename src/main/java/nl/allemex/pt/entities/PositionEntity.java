/*
 * A JPA entity for one trading position, with both persisted columns and transient in-memory state
 * such as the strategy lists, the strategy level data and a category. setCurrencyPair derives
 * currency and base, and setAverageCalculator copies the averaged buy data (price, amount, cost,
 * fee, dates, leverage, margin prices) in one step. getCurrentValue passes amount, average price,
 * current price, leverage and a conversion factor to EvmeRoService. That factor depends on the
 * sign of profit, so the current value and getProfitBTC change when setProfit changes that sign.
 * equals and hashCode cover the mutable fields, so any setter changes them.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;
import nl.allemex.pt.interfaces.ILogStrategies;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.PairCategory;

/**
 * Stored with one row per log type and currency pair. A second row for the same pair and log type
 * breaks the logtype_market constraint.
 */
@Entity
@Table(
        uniqueConstraints={@UniqueConstraint(name = "logtype_market", columnNames={"log_type", "currencyPair"})})
public class PositionEntity implements Serializable, ILogBuyPosition, ILogSellPosition, ILogStrategies {

    // Starts at 0 in a new object; with the IDENTITY strategy the database assigns the value on
    // insert. Because equals compares id, a position no longer equals an unsaved copy of itself
    // after it is saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    // A plain long with no column annotation, mapped by default and compared in equals and
    // hashCode.
    private long lastUpdated;

    // Stored as the enum constant's name, so renaming a BackupType constant leaves existing rows
    // unreadable as that value.
    @Column(name = "log_type")
    @Enumerated(EnumType.STRING)
    private BackupType logType;

    // Transient, so this category is lost when the row is reloaded.
    @Transient
    private PairCategory memoryPositionLogType;

    // Not persisted and not part of equals or hashCode; the class only writes it through
    // setInMemory.
    @Transient
    private boolean inMemory;

    // Part of the logtype_market constraint together with log_type. Setting it through
    // setCurrencyPair also fills currency and base.
    private String currencyPair;
    private String currency;
    private String base;
    private String lastBuyOrderNumber;
    private boolean closed;
    private String type;
    // Holds the unrounded value. getConversionFactor tests its sign, so it feeds into
    // getCurrentValue as well as getProfit.
    private double profit;
    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;

    // Transient, like sellStrategies, so strategy lists are never persisted. CopyOnWriteArrayList
    // lets a reader iterate while entries are added without a ConcurrentModificationException.
    @Transient
    private List<StrategyDataEntity> buyStrategies = new CopyOnWriteArrayList<>();

    @Transient
    private List<StrategyDataEntity> sellStrategies = new CopyOnWriteArrayList<>();

    private double currentPrice;
    // Stored with its fraction; only the getter rounds it.
    private double volume;
    private double percChange;
    private int boughtTimes;
    private boolean becameDust;

    // Boxed, like the other trailing fields below, so the column can hold null, and a new position
    // reads null rather than false or 0.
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

    // A percent: getProfitBTC and getCurrentValueTCV divide it by 100, so 0.25 reduces a value by
    // 0.25 percent.
    @Column(nullable = false)
    private double fee;

    // Set together with totalAmount, totalCost and fee by setAverageCalculator; getProfitBTC
    // treats 0 here as no position and returns 0.
    @Column(nullable = false)
    private double avgPrice;

    @Column(nullable = false)
    private double totalCost;

    @Column(nullable = false)
    private double totalAmount;

    // The column default gives rows written without a value 0 here and in the two min trade size
    // columns.
    @Column(nullable = false, columnDefinition = "double default 0")
    private double leverage;

    @Column(nullable = false, columnDefinition = "double default 0")
    private double bitmexEntryMinTradeSize;

    @Column(nullable = false, columnDefinition = "double default 0")
    private double bitmexExitMinTradeSize;

    private int pricePrecision;

    // Non-null column, so a position must receive a date, through setAverageCalculator or this
    // field's setter, before it is saved.
    @Column(nullable = false)
    private LocalDateTime firstBoughtDate;

    @Column(nullable = false)
    private LocalDateTime lastBoughtDate;

    // Compared and hashed through the parent's own equals and hashCode, so comparing two positions
    // also walks their parent chains.
    private PositionEntity parentPosition;

    private String soldOrderNumber;
    // A stored value, set only through setTCV; getCurrentValueTCV computes its figure separately
    // and does not read this field.
    private double TCV;
    private double oldBalance;
    private double soldAmount;
    private LocalDateTime soldDate;

    private boolean crossMargin;
    private double liqPrice;
    private double markPrice;
    // Used when profit is above 0; a value of 0 is read as a factor of 1 by getConversionFactor.
    private double positiveConversionFactor;
    // Used when profit is 0 or below; 0 is read as 1 in the same way.
    private double negativeConversionFactor;

    // Neither this field nor the three after it takes part in equals or hashCode.
    private int scaleoutTimes;
    private double originalAmount;
    private int slScaleoutTimes;
    private double slOriginalAmount;

    // A second set of trailing fields, with the same boxed types as lastSignal through
    // lastTrailTime and also left out of equals.
    @Column
    private Boolean tbLastSignal;
    @Column
    private Integer tbReboundCounter;
    @Column
    private Double tbOriginalValue;
    @Column
    private LocalDateTime tbFirstTrailTime;
    @Column
    private LocalDateTime tbLastTrailTime;

    // Strategy levels live with the position in memory only; a reloaded backup starts at level 0.
    @Transient
    private int buyStrategyLevel;
    // A long that clearStrategyLevelData resets to 0, as it does the triggered time and the sell
    // counterparts.
    @Transient
    private long buyStrategyLevelValidUntil;
    @Transient
    private long buyStrategyLevelTriggeredAt;
    // ConcurrentHashMap rejects null keys and values, so a put with a null level or price throws a
    // NullPointerException.
    @Transient
    private Map<Integer, Double> buyStrategyLevelPriceMap = new ConcurrentHashMap<>();
    @Transient
    private int sellStrategyLevel;
    @Transient
    private long sellStrategyLevelValidUntil;
    @Transient
    private long sellStrategyLevelTriggeredAt;
    @Transient
    private Map<Integer, Double> sellStrategyLevelPriceMap = new ConcurrentHashMap<>();

    @Override
    public String getCurrencyPair() {
        return currencyPair;
    }

    // Splits the pair into quote and base currency. A null pair clears currencyPair but keeps the
    // previous currency and base.
    @Override
    public void setCurrencyPair(String currencyPair) {
        // The field is assigned before the null check, so a null pair is still stored.
        this.currencyPair = currencyPair;
        if(currencyPair != null) {
            this.currency = Util.getCoinCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    // Rounded to two decimals on read. The field keeps full precision, and equals compares the
    // unrounded value.
    @Override
    public double getProfit() {
        // Rounding here only affects callers; getConversionFactor reads the raw field, so a profit
        // of 0.004 reads as 0.0 here but still picks the positive factor.
        return Util.roundToTwoDecimals(profit);
    }

    // Rounded to nine decimals on read; the field itself is not rounded.
    @Override
    public double getCurrentPrice() {
        return Util.roundToNineDecimals(currentPrice);
    }

    // Math.round returns a long, which is widened back to double, so 12.6 reads as 13.0.
    @Override
    public double getVolume() {
        return Math.round(volume);
    }

    // Returns 0 when avgPrice or soldAmount is 0. Otherwise the current value is reduced by the
    // fee percent, then the cost of the sold amount is subtracted. Example: value 1.0 and fee 0.25
    // give 0.9975; with avgPrice 0.001 and soldAmount 900 the result is 0.9975 - 0.9 = 0.0975.
    @Override
    public double getProfitBTC() {
        if(avgPrice == 0) {
            return 0;
        }
        if(soldAmount == 0) {
            return 0;
        }
        // getCurrentValue is based on totalAmount, while the cost subtracted below uses
        // soldAmount.
        double currentValue = getCurrentValue();
        // This local multiplier hides the fee field, which is why the percent is read through
        // this.fee.
        double fee = 1 - (this.fee / 100);
        currentValue = currentValue * fee;
        return (currentValue - (avgPrice * soldAmount));
    }

    // Converts each value to BigDecimal for the service call and converts the result back to
    // double.
    @Override
    public double getCurrentValue() {
        // The leverage and the conversion factor are passed with the amounts, so a change to
        // leverage, profit or a conversion factor changes the result even if the price is
        // unchanged.
        double currentValue = EvmeRoService.calculateValue(currencyPair, BigDecimal.valueOf(totalAmount), BigDecimal.valueOf(avgPrice), BigDecimal.valueOf(currentPrice), BigDecimal.valueOf(leverage), getConversionFactor()).doubleValue();
        return currentValue;
    }

    // The current value less the position's fee percent, as counted in the total current value.
    public double getCurrentValueTCV() {
        return getCurrentValue() * (1 - (this.fee / 100));
    }

    // The factor follows the sign of the profit; a stored factor of 0 counts as 1.
    public BigDecimal getConversionFactor() {
        // A profit of exactly 0, or NaN, fails this test and takes the negative factor; for
        // example a profit of 0 with a negative factor of 0 returns 1.
        if (profit > 0) {
            return BigDecimal.valueOf(positiveConversionFactor == 0d ? 1d : positiveConversionFactor);
        }
        return BigDecimal.valueOf(negativeConversionFactor == 0d ? 1d : negativeConversionFactor);
    }

    // A null calculator leaves the position unchanged. Every numeric getter on the calculator must
    // be non-null, since doubleValue is called on each one.
    public void setAverageCalculator(AverageCalculator ac) {
        if(ac == null) return;
        // Each call overwrites these four values completely, so the calculator must already hold
        // the totals for all buys, not only the latest one.
        avgPrice = ac.getAvgPrice().doubleValue();
        totalAmount = ac.getTotalAmount().doubleValue();
        totalCost = ac.getTotalCost().doubleValue();
        fee = ac.getFee().doubleValue();
        // firstBoughtDate is set only once and later calls keep it, while lastBoughtDate is
        // replaced on every call. Both fall back to the current time because their columns are
        // non-null.
        if (firstBoughtDate == null) {
            firstBoughtDate = ac.getFirstBoughtDate() == null ? Util.getDateTime() : ac.getFirstBoughtDate();
        }
        lastBoughtDate = ac.getLastBoughtDate() == null ? Util.getDateTime() : ac.getLastBoughtDate();
        // A primitive int from the calculator, copied without a null check or any rounding.
        pricePrecision = ac.getPricePrecision();
        leverage = ac.getLeverage().doubleValue();
        // The leverage, margin and price fields below are also replaced on every call, like the
        // amounts above.
        crossMargin = ac.isCrossMargin();
        liqPrice = ac.getLiqPrice().doubleValue();
        markPrice = ac.getMarkPrice().doubleValue();
    }

    // Stores a new list holding new StrategyDataEntity objects. Adding to or removing from the
    // caller's list afterwards does not reach this position. A null list throws a
    // NullPointerException.
    public void setSellStrategies(List<StrategyDataEntity> sellStrategies) {
        List<StrategyDataEntity> list = new CopyOnWriteArrayList<>();
        for(StrategyDataEntity data : sellStrategies) {
            // Each entry goes through the StrategyDataEntity copy constructor, so changes made
            // later to the caller's entry objects reach this position only as far as that
            // constructor shares their state.
            list.add(new StrategyDataEntity(data));
        }
        this.sellStrategies = list;
    }

    // Same copying as setSellStrategies: a new list of new entries, and a null list throws.
    public void setBuyStrategies(List<StrategyDataEntity> buyStrategies) {
        List<StrategyDataEntity> list = new CopyOnWriteArrayList<>();
        for(StrategyDataEntity data : buyStrategies) {
            list.add(new StrategyDataEntity(data));
        }
        this.buyStrategies = list;
    }

    // BigDecimal.valueOf goes through Double.toString, so 2 comes back as 2.0 and not as 2.
    @Override
    public BigDecimal getLeverage() {
        return BigDecimal.valueOf(leverage);
    }

    // Equality covers nearly every field, id and mutable prices included, so any setter call
    // changes equals and hashCode. Double.compare counts NaN as equal to NaN and 0.0 as different
    // from -0.0. Leverage, the trailing data, the min trade sizes and memoryPositionLogType are
    // left out of the comparison.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionEntity that = (PositionEntity) o;
        return id == that.id &&
                lastUpdated == that.lastUpdated &&
                closed == that.closed &&
                Double.compare(that.profit, profit) == 0 &&
                Double.compare(that.orderbookProfit, orderbookProfit) == 0 &&
                Double.compare(that.buyProfit, buyProfit) == 0 &&
                Double.compare(that.combinedProfit, combinedProfit) == 0 &&
                Double.compare(that.currentPrice, currentPrice) == 0 &&
                Double.compare(that.volume, volume) == 0 &&
                Double.compare(that.percChange, percChange) == 0 &&
                boughtTimes == that.boughtTimes &&
                becameDust == that.becameDust &&
                Double.compare(that.fee, fee) == 0 &&
                Double.compare(that.avgPrice, avgPrice) == 0 &&
                Double.compare(that.totalCost, totalCost) == 0 &&
                Double.compare(that.totalAmount, totalAmount) == 0 &&
                pricePrecision == that.pricePrecision &&
                Double.compare(that.TCV, TCV) == 0 &&
                Double.compare(that.oldBalance, oldBalance) == 0 &&
                Double.compare(that.soldAmount, soldAmount) == 0 &&
                logType == that.logType &&
                Objects.equals(currencyPair, that.currencyPair) &&
                Objects.equals(currency, that.currency) &&
                Objects.equals(base, that.base) &&
                Objects.equals(lastBuyOrderNumber, that.lastBuyOrderNumber) &&
                Objects.equals(type, that.type) &&
                Objects.equals(buyStrategies, that.buyStrategies) &&
                Objects.equals(sellStrategies, that.sellStrategies) &&
                Objects.equals(firstBoughtDate, that.firstBoughtDate) &&
                Objects.equals(lastBoughtDate, that.lastBoughtDate) &&
                Objects.equals(parentPosition, that.parentPosition) &&
                Objects.equals(soldOrderNumber, that.soldOrderNumber) &&
                Objects.equals(soldDate, that.soldDate);
    }

    // Hashes the same 33 fields that equals compares, so equal positions hash alike. A position
    // kept in a HashSet or as a HashMap key cannot be found after a setter changes one of them,
    // and hashing walks every strategy entry and the parent chain.
    @Override
    public int hashCode() {
        return Objects.hash(id, lastUpdated, logType, currencyPair, currency, base, lastBuyOrderNumber, closed, type, profit, orderbookProfit, buyProfit, combinedProfit, buyStrategies, sellStrategies, currentPrice, volume, percChange, boughtTimes, becameDust, fee, avgPrice, totalCost, totalAmount, pricePrecision, firstBoughtDate, lastBoughtDate, parentPosition, soldOrderNumber, TCV, oldBalance, soldAmount, soldDate);
    }

    @Override
    public int getId() {
        return id;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    // Null on a new position until setLogType is called; the unique constraint then pairs this
    // value with the currency pair.
    public BackupType getLogType() {
        return logType;
    }

    public PairCategory getMemoryPositionLogType() {
        return memoryPositionLogType;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getBase() {
        return base;
    }

    @Override
    public String getLastBuyOrderNumber() {
        return lastBuyOrderNumber;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public double getOrderbookProfit() {
        return orderbookProfit;
    }

    @Override
    public double getBuyProfit() {
        return buyProfit;
    }

    @Override
    public double getCombinedProfit() {
        return combinedProfit;
    }

    // Returns the live list, unlike the copying setter, so entries a caller adds here become part
    // of this position and of its equals and hashCode.
    @Override
    public List<StrategyDataEntity> getBuyStrategies() {
        return buyStrategies;
    }

    @Override
    public List<StrategyDataEntity> getSellStrategies() {
        return sellStrategies;
    }

    @Override
    public double getPercChange() {
        return percChange;
    }

    @Override
    public int getBoughtTimes() {
        return boughtTimes;
    }

    @Override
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

    @Override
    public double getFee() {
        return fee;
    }

    @Override
    public double getAvgPrice() {
        return avgPrice;
    }

    @Override
    public double getTotalCost() {
        return totalCost;
    }

    @Override
    public double getTotalAmount() {
        return totalAmount;
    }

    public double getBitmexEntryMinTradeSize() {
        return bitmexEntryMinTradeSize;
    }

    public double getBitmexExitMinTradeSize() {
        return bitmexExitMinTradeSize;
    }

    @Override
    public int getPricePrecision() {
        return pricePrecision;
    }

    @Override
    public LocalDateTime getFirstBoughtDate() {
        return firstBoughtDate;
    }

    @Override
    public LocalDateTime getLastBoughtDate() {
        return lastBoughtDate;
    }

    public PositionEntity getParentPosition() {
        return parentPosition;
    }

    @Override
    public String getSoldOrderNumber() {
        return soldOrderNumber;
    }

    // Returns the stored field, not the value getCurrentValueTCV computes.
    @Override
    public double getTCV() {
        return TCV;
    }

    @Override
    public double getOldBalance() {
        return oldBalance;
    }

    @Override
    public double getSoldAmount() {
        return soldAmount;
    }

    @Override
    public LocalDateTime getSoldDate() {
        return soldDate;
    }

    // Changing the id changes equals and hashCode and, for a managed entity, the primary key JPA
    // uses to match this object to its row.
    public void setId(int id) {
        this.id = id;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLogType(BackupType logType) {
        this.logType = logType;
    }

    public void setMemoryPositionLogType(PairCategory memoryPositionLogType) {
        this.memoryPositionLogType = memoryPositionLogType;
    }

    public void setInMemory(boolean inMemory) {
        this.inMemory = inMemory;
    }

    // Overwrites the value derived by setCurrencyPair; a later setCurrencyPair call with a
    // non-null pair replaces it again.
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    // Same as setCurrency: a later setCurrencyPair call with a non-null pair replaces this.
    public void setBase(String base) {
        this.base = base;
    }

    public void setLastBuyOrderNumber(String lastBuyOrderNumber) {
        this.lastBuyOrderNumber = lastBuyOrderNumber;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Changing the sign of profit also switches the factor getConversionFactor returns, and so
    // changes getCurrentValue and getProfitBTC.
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

    // The stored price feeds getCurrentValue unrounded; only getCurrentPrice rounds it to nine
    // decimals.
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

    public void setBitmexEntryMinTradeSize(double bitmexEntryMinTradeSize) {
        this.bitmexEntryMinTradeSize = bitmexEntryMinTradeSize;
    }

    // A date set here before setAverageCalculator is kept, since that method fills firstBoughtDate
    // only while it is null.
    public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }

    // The parent's equals and hashCode become part of this position's own, so later changes to the
    // parent also change them.
    public void setParentPosition(PositionEntity parentPosition) {
        this.parentPosition = parentPosition;
    }

    public void setSoldOrderNumber(String soldOrderNumber) {
        this.soldOrderNumber = soldOrderNumber;
    }

    // Stores whatever value the caller computes; nothing in this class keeps it in step with
    // getCurrentValueTCV.
    public void setTCV(double TCV) {
        this.TCV = TCV;
    }

    public void setOldBalance(double oldBalance) {
        this.oldBalance = oldBalance;
    }

    // getProfitBTC returns 0 while this is 0, and otherwise subtracts avgPrice times this amount
    // as the cost.
    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public void setSoldDate(LocalDateTime soldDate) {
        this.soldDate = soldDate;
    }

    // Read by getCurrentValue and returned by getLeverage as a BigDecimal built from this double.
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

    public double getLiqPrice() {
        return liqPrice;
    }

    public double getMarkPrice() {
        return markPrice;
    }

    @Override
    public double getPositiveConversionFactor() {
        return positiveConversionFactor;
    }

    // A value of 0 is treated as 1 by getConversionFactor, so 0 does not zero the current value.
    public void setPositiveConversionFactor(double positiveConversionFactor) {
        this.positiveConversionFactor = positiveConversionFactor;
    }

    @Override
    public double getNegativeConversionFactor() {
        return negativeConversionFactor;
    }

    public void setNegativeConversionFactor(double negativeConversionFactor) {
        this.negativeConversionFactor = negativeConversionFactor;
    }

    public int getScaleoutTimes() {
        return scaleoutTimes;
    }

    public void setScaleoutTimes(int scaleoutTimes) {
        this.scaleoutTimes = scaleoutTimes;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public int getSlScaleoutTimes() {
        return slScaleoutTimes;
    }

    public void setSlScaleoutTimes(int slScaleoutTimes) {
        this.slScaleoutTimes = slScaleoutTimes;
    }

    public double getSlOriginalAmount() {
        return slOriginalAmount;
    }

    public void setSlOriginalAmount(double slOriginalAmount) {
        this.slOriginalAmount = slOriginalAmount;
    }

    public Boolean getTbLastSignal() {
        return tbLastSignal;
    }

    public void setTbLastSignal(Boolean tbLastSignal) {
        this.tbLastSignal = tbLastSignal;
    }

    public Integer getTbReboundCounter() {
        return tbReboundCounter;
    }

    public void setTbReboundCounter(Integer tbReboundCounter) {
        this.tbReboundCounter = tbReboundCounter;
    }

    public Double getTbOriginalValue() {
        return tbOriginalValue;
    }

    public void setTbOriginalValue(Double tbOriginalValue) {
        this.tbOriginalValue = tbOriginalValue;
    }

    public LocalDateTime getTbFirstTrailTime() {
        return tbFirstTrailTime;
    }

    public void setTbFirstTrailTime(LocalDateTime tbFirstTrailTime) {
        this.tbFirstTrailTime = tbFirstTrailTime;
    }

    public LocalDateTime getTbLastTrailTime() {
        return tbLastTrailTime;
    }

    public void setTbLastTrailTime(LocalDateTime tbLastTrailTime) {
        this.tbLastTrailTime = tbLastTrailTime;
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

    // Returns the live map, so callers' puts change this position directly, and
    // clearStrategyLevelData empties a map a caller already holds.
    @Override
    public Map<Integer, Double> getBuyStrategyLevelPriceMap() {
        return buyStrategyLevelPriceMap;
    }

    // Keeps a copy, so the copied position and its source do not share one map.
    public void setBuyStrategyLevelPriceMap(Map<Integer, Double> buyStrategyLevelPriceMap) {
        this.buyStrategyLevelPriceMap = new ConcurrentHashMap<>(buyStrategyLevelPriceMap);
    }

    @Override
    public int getSellStrategyLevel() {
        return sellStrategyLevel;
    }

    public void setSellStrategyLevel(int sellStrategyLevel) {
        this.sellStrategyLevel = sellStrategyLevel;
    }

    public long getSellStrategyLevelValidUntil() {
        return sellStrategyLevelValidUntil;
    }

    public void setSellStrategyLevelValidUntil(long sellStrategyLevelValidUntil) {
        this.sellStrategyLevelValidUntil = sellStrategyLevelValidUntil;
    }

    public long getSellStrategyLevelTriggeredAt() {
        return sellStrategyLevelTriggeredAt;
    }

    public void setSellStrategyLevelTriggeredAt(long sellStrategyLevelTriggeredAt) {
        this.sellStrategyLevelTriggeredAt = sellStrategyLevelTriggeredAt;
    }

    @Override
    public Map<Integer, Double> getSellStrategyLevelPriceMap() {
        return sellStrategyLevelPriceMap;
    }

    // Copies the map like the buy setter; with ConcurrentHashMap, a null map or any null key or
    // value in it throws a NullPointerException.
    public void setSellStrategyLevelPriceMap(Map<Integer, Double> sellStrategyLevelPriceMap) {
        this.sellStrategyLevelPriceMap = new ConcurrentHashMap<>(sellStrategyLevelPriceMap);
    }

    // Clears both maps in place instead of replacing them, and leaves the buy and sell strategy
    // lists unchanged.
    @Override
    public void clearStrategyLevelData() {
        buyStrategyLevel = 0;
        buyStrategyLevelValidUntil = 0;
        buyStrategyLevelTriggeredAt = 0;
        buyStrategyLevelPriceMap.clear();
        sellStrategyLevel = 0;
        sellStrategyLevelValidUntil = 0;
        sellStrategyLevelTriggeredAt = 0;
        sellStrategyLevelPriceMap.clear();
    }
}
