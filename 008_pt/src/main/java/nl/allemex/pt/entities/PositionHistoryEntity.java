/*
 * Records a trading position as a persistent history row, either while bought or after a sell, as
 * set by historyType. Callers fill it through setCurrencyPair, setAverageCalculator or
 * copyCalculatedData, the strategy setters and setOriginalTrailingData, and the row is then stored
 * with its buy and sell strategy rows cascaded. Read-side getters derive display and profit
 * figures from the raw stored fields: getTotalCost switches on historyType, and getProfitBTC
 * combines soldAmount, avgPrice and fee with values from EvmeRoService. Equality and hashing use
 * the generated id once it is non-zero and fall back to comparing fields before it is assigned.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.HistoryType;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

/**
 * Mapped to a table in the evmero schema, and implements both the buy and the sell position log
 * interfaces, so one class serves both history kinds.
 */
@Entity
@Table(schema = "evmero")
public class PositionHistoryEntity implements Serializable, ILogBuyPosition, ILogSellPosition {
    /**
     * Ids come from a table-based generator; 0 means none has been assigned yet, and equals and
     * hashCode treat only a non-zero id as identity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private int id;
    private long lastUpdated;
    /**
     * Stored as the enum constant's name, so renaming a HistoryType constant means existing rows
     * no longer match it.
     */
    @Enumerated(EnumType.STRING)
    private HistoryType historyType;
    private String currencyPair;
    private String currency;
    private String base;
    private String lastBuyOrderNumber;
    private boolean closed;
    private String type;
    private double profit;
    private double orderbookProfit;
    private double buyProfit;
    private double combinedProfit;

    /**
     * Loaded eagerly together with the history row, and CascadeType.ALL makes persisting, merging
     * or removing this row do the same to its strategy rows.
     */
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(cascade = javax.persistence.CascadeType.ALL)
    private List<StrategyDataEntity> buyStrategies;

    /**
     * Same eager, fully cascaded mapping as buyStrategies, holding the sell-side strategies.
     */
    @LazyCollection(LazyCollectionOption.FALSE)
    @OneToMany(cascade = javax.persistence.CascadeType.ALL)
    private List<StrategyDataEntity> sellStrategies;
    private double currentPrice;
    private double volume;
    private double percChange;
    private int boughtTimes;
    private boolean becameDust;
    /**
     * Held as a percentage; getProfitBTC scales the sold value by 1 - fee/100.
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
     * The column definition gives the database column a default of 0 for rows inserted without a
     * leverage.
     */
    @Column(nullable = false, columnDefinition = "double default 0")
    private double leverage;
    private int pricePrecision;
    /**
     * Both bought dates are non-null columns, which is why setAverageCalculator falls back to the
     * current time when no date is available.
     */
    @Column(nullable = false)
    private LocalDateTime firstBoughtDate;
    @Column(nullable = false)
    private LocalDateTime lastBoughtDate;
    /**
     * These five nullable columns hold trailing state and are read and written together as one
     * OriginalTrailingData by the accessor pair further down.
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
    /**
     * Compared in equals and hashed in hashCode through its own equals and hashCode, so an unsaved
     * parent is compared field by field.
     */
    private PositionHistoryEntity parentPosition;
    private String soldOrderNumber;
    private double TCV;
    private double oldBalance;
    private double soldAmount;
    private LocalDateTime soldDate;

    /**
     * Both strategy lists start empty because the strategy setters append to them instead of
     * replacing them.
     */
    public PositionHistoryEntity() {
        this.buyStrategies = new ArrayList<>();
        this.sellStrategies = new ArrayList<>();
    }

    public String getCurrencyPair() {
        return this.currencyPair;
    }

    /**
     * Besides storing the pair, derives currency from its quote side and base from its base side
     * via Util; a null pair leaves the previous currency and base untouched.
     */
    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
        if (currencyPair != null) {
            this.currency = Util.getQuoteCurrency(currencyPair);
            this.base = Util.getBaseCurrency(currencyPair);
        }
    }

    /**
     * Returns profit rounded to two decimals, while equals still compares the raw stored value.
     */
    public double getProfit() {
        return Util.roundToTwoDecimals(this.profit);
    }

    /**
     * Rounded to eight decimals for display; getCurrentValue, getSoldValue and getProfitBTC use
     * the unrounded field.
     */
    public double getCurrentPrice() {
        return Util.roundToEightDecimals(this.currentPrice);
    }

    public double getVolume() {
        // Math.round returns a long, so the volume comes back as a whole number, e.g. 12.5 becomes
        // 13.0 and 12.4 becomes 12.0.
        return (double)Math.round(this.volume);
    }

    public double getCurrentValue() {
        // Multiplies the raw currentPrice by totalAmount without rounding, e.g. 0.5 × 4.0 = 2.0;
        // soldAmount plays no part, even for sell history.
        return this.currentPrice * this.totalAmount;
    }

    public double getTotalCost() {
        // Sell-history rows report cost for the sold part only, avgPrice times soldAmount (2.0 ×
        // 3.0 = 6.0); every other history type returns the stored totalCost.
        if (this.historyType.equals(HistoryType.SELL_HISTORY)) {
            return this.avgPrice * this.soldAmount;
        } else {
            return totalCost;
        }
    }

    /**
     * Value of the sold amount at currentPrice, from EvmeRoService.calculateValue with
     * avgPrice and a zero last argument.
     */
    public double getSoldValue() {
        return EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.soldAmount), BigDecimal.valueOf(this.avgPrice), BigDecimal.valueOf(this.currentPrice), BigDecimal.ZERO).doubleValue();
    }

    public double getProfitBTC() {
        // Either early return gives 0 when there is no average price or no sold amount, before any
        // call into EvmeRoService.
        if (this.avgPrice == 0.0D) {
            return 0.0D;
        } else if (this.soldAmount == 0.0D) {
            return 0.0D;
        } else {
            double netSoldValue = this.getSoldValue();
            // Takes the fee off as a percentage: with fee 0.25 the sold value is multiplied by
            // 0.9975, so 100.0 becomes 99.75.
            netSoldValue *= 1.0D - this.fee / 100.0D;
            // The cost basis is calculateValue with the same amount and avgPrice but a zero
            // current price; a short position earns cost minus net proceeds and a long one net
            // proceeds minus cost, so cost 90.0 and net 99.75 give 9.75 long or -9.75 short.
            return EvmeRoService.isShorting()
                    ? EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.soldAmount), BigDecimal.valueOf(this.avgPrice), BigDecimal.ZERO, BigDecimal.ZERO).doubleValue() - netSoldValue
                    : netSoldValue - EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.soldAmount), BigDecimal.valueOf(this.avgPrice), BigDecimal.ZERO, BigDecimal.ZERO).doubleValue();
        }
    }

    public OffsetDateTime getSoldDateWithOffset(ZoneOffset zoneOffset) {
        // Treats the stored soldDate as UTC wall-clock time and shifts it to the requested offset,
        // e.g. 12:00 with +02:00 gives 14:00+02:00; the round trip through an Instant leaves the
        // local time itself unchanged.
        return LocalDateTime.ofInstant(this.soldDate.toInstant(ZoneOffset.UTC), ZoneId.of("UTC")).atOffset(ZoneOffset.UTC).withOffsetSameInstant(zoneOffset);
    }

    public OffsetDateTime getLastBoughtDateWithOffset(ZoneOffset zoneOffset) {
        // Same UTC reading and shift as getSoldDateWithOffset, applied to lastBoughtDate.
        return LocalDateTime.ofInstant(this.lastBoughtDate.toInstant(ZoneOffset.UTC), ZoneId.of("UTC")).atOffset(ZoneOffset.UTC).withOffsetSameInstant(zoneOffset);
    }

    public void setAverageCalculator(AverageCalculator averageCalculator) {
        // A null calculator leaves every calculated field as it was.
        if (averageCalculator == null) {
            return;
        }

        this.avgPrice = averageCalculator.getAvgPrice().doubleValue();
        this.totalAmount = averageCalculator.getTotalAmount().doubleValue();
        this.totalCost = averageCalculator.getTotalCost().doubleValue();
        this.fee = averageCalculator.getFee().doubleValue();
        // Each date prefers the calculator's value, then the value already held, and only when
        // both are null the current time, so the non-null date columns get a value.
        this.firstBoughtDate = averageCalculator.getFirstBoughtDate() == null
                ? (this.firstBoughtDate == null ? Util.getDateTime() : this.firstBoughtDate)
                : averageCalculator.getFirstBoughtDate();
        this.lastBoughtDate = averageCalculator.getLastBoughtDate() == null
                ? (this.lastBoughtDate == null ? Util.getDateTime() : this.lastBoughtDate)
                : averageCalculator.getLastBoughtDate();
        this.pricePrecision = averageCalculator.getPricePrecision();
        // Leverage arrives as a BigDecimal and is narrowed to a double for storage.
        this.leverage = averageCalculator.getLeverage().doubleValue();
    }

    /**
     * Copies the same eight fields as setAverageCalculator from another logged position, but takes
     * dates as they are with no fallback. If the source is a sell-history PositionHistoryEntity,
     * its getTotalCost returns avgPrice times soldAmount, so that product becomes this entity's
     * totalCost.
     */
    public void copyCalculatedData(ILogSellPosition positionEntity) {
        this.avgPrice = positionEntity.getAvgPrice();
        this.totalAmount = positionEntity.getTotalAmount();
        this.totalCost = positionEntity.getTotalCost();
        this.fee = positionEntity.getFee();
        this.firstBoughtDate = positionEntity.getFirstBoughtDate();
        this.lastBoughtDate = positionEntity.getLastBoughtDate();
        this.pricePrecision = positionEntity.getPricePrecision();
        this.leverage = positionEntity.getLeverage().doubleValue();
    }

    public void setBuyStrategies(List<StrategyDataEntity> buyStrategies) {

        // Appends a copy of each given strategy rather than replacing the list, so a second call
        // adds to the entries already present; the caller's list object itself is not kept.
        for (StrategyDataEntity buyStrategy : buyStrategies) {
            StrategyDataEntity copy = new StrategyDataEntity(buyStrategy);
            this.buyStrategies.add(copy);
        }
    }

    public void setSellStrategies(List<StrategyDataEntity> sellStrategies) {
        // Same append-a-copy behaviour as setBuyStrategies, for the sell-side list.
        for (StrategyDataEntity sellStrategy : sellStrategies) {
            StrategyDataEntity copy = new StrategyDataEntity(sellStrategy);
            this.sellStrategies.add(copy);
        }
    }

    public LocalDateTime getFirstBoughtDate() {
        return this.firstBoughtDate;
    }

    public OriginalTrailingData getOriginalTrailingData() {
        // Builds a new holder from the five trailing columns on every call;
        // setOriginalTrailingData writes the same five fields back, so the two round-trip.
        return new OriginalTrailingData(this.lastSignal, this.reboundCounter, this.originalValue, this.firstTrailTime, this.lastTrailTime);
    }

    public void setOriginalTrailingData(OriginalTrailingData originalTrailingData) {
        this.lastSignal = originalTrailingData.getLastSignal();
        this.reboundCounter = originalTrailingData.getReboundCounter();
        this.originalValue = originalTrailingData.getOriginalValue();
        this.firstTrailTime = originalTrailingData.getFirstTrailTime();
        this.lastTrailTime = originalTrailingData.getLastTrailTime();
    }

    public BigDecimal getLeverage() {
        // BigDecimal.valueOf uses the double's shortest string form, so a stored 3.0 comes back as
        // 3.0 with scale 1.
        return BigDecimal.valueOf(this.leverage);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            PositionHistoryEntity that = (PositionHistoryEntity)o;
            // Two persisted rows with the same non-zero id are equal whatever their other fields
            // hold; different non-zero ids fail the id check below.
            if (this.id != 0 && this.id == that.id) {
                return true;
            } else {
                // Without a shared non-zero id, equality needs matching ids, which here can only
                // mean both are 0, plus matching values for the listed fields; lastUpdated,
                // leverage, the strategy lists and the trailing fields are not compared. Doubles
                // go through Double.compare, so NaN equals NaN and 0.0 differs from -0.0.
                return this.id == that.id
                        && this.closed == that.closed
                        && Double.compare(that.profit, this.profit) == 0
                        && Double.compare(that.orderbookProfit, this.orderbookProfit) == 0
                        && Double.compare(that.buyProfit, this.buyProfit) == 0
                        && Double.compare(that.combinedProfit, this.combinedProfit) == 0
                        && Double.compare(that.currentPrice, this.currentPrice) == 0
                        && Double.compare(that.volume, this.volume) == 0
                        && Double.compare(that.percChange, this.percChange) == 0
                        && this.boughtTimes == that.boughtTimes
                        && this.becameDust == that.becameDust
                        && Double.compare(that.fee, this.fee) == 0
                        && Double.compare(that.avgPrice, this.avgPrice) == 0
                        && Double.compare(that.totalCost, this.totalCost) == 0
                        && Double.compare(that.totalAmount, this.totalAmount) == 0
                        && this.pricePrecision == that.pricePrecision
                        && Double.compare(that.TCV, this.TCV) == 0
                        && Double.compare(that.oldBalance, this.oldBalance) == 0
                        && Double.compare(that.soldAmount, this.soldAmount) == 0
                        && this.historyType == that.historyType
                        && Objects.equals(this.currencyPair, that.currencyPair)
                        && Objects.equals(this.currency, that.currency)
                        && Objects.equals(this.base, that.base)
                        && Objects.equals(this.lastBuyOrderNumber, that.lastBuyOrderNumber)
                        && Objects.equals(this.type, that.type)
                        && Objects.equals(this.firstBoughtDate, that.firstBoughtDate)
                        && Objects.equals(this.lastBoughtDate, that.lastBoughtDate)
                        && Objects.equals(this.parentPosition, that.parentPosition)
                        && Objects.equals(this.soldOrderNumber, that.soldOrderNumber)
                        && Objects.equals(this.soldDate, that.soldDate);
            }
        } else {
            return false;
        }
    }

    /**
     * A row with a non-zero id hashes by id alone. Otherwise every mutable field feeds the hash, so
     * changing any of them while the entity sits in a hash-based collection changes its bucket.
     */
    public int hashCode() {
        if (this.id != 0) {
            return Integer.hashCode(this.id);
        }
        // Hashes exactly the fields that equals compares, so two unsaved entities that are equal
        // also hash alike.
        return Objects.hash(this.id, this.historyType, this.currencyPair, this.currency, this.base, this.lastBuyOrderNumber, this.closed, this.type, this.profit, this.orderbookProfit, this.buyProfit, this.combinedProfit, this.currentPrice, this.volume, this.percChange, this.boughtTimes, this.becameDust, this.fee, this.avgPrice, this.totalCost, this.totalAmount, this.pricePrecision, this.firstBoughtDate, this.lastBoughtDate, this.parentPosition, this.soldOrderNumber, this.TCV, this.oldBalance, this.soldAmount, this.soldDate);
    }

    public int getId() {
        return this.id;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    public HistoryType getHistoryType() {
        return this.historyType;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getBase() {
        return this.base;
    }

    public String getLastBuyOrderNumber() {
        return this.lastBuyOrderNumber;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public String getType() {
        return this.type;
    }

    public double getOrderbookProfit() {
        return this.orderbookProfit;
    }

    public double getBuyProfit() {
        return this.buyProfit;
    }

    public double getCombinedProfit() {
        return this.combinedProfit;
    }

    public List<StrategyDataEntity> getBuyStrategies() {
        // Returns the entity's own list rather than a copy, so callers that add or remove entries
        // change what is cascaded on save.
        return this.buyStrategies;
    }

    public List<StrategyDataEntity> getSellStrategies() {
        return this.sellStrategies;
    }

    public double getPercChange() {
        return this.percChange;
    }

    public int getBoughtTimes() {
        return this.boughtTimes;
    }

    public boolean isBecameDust() {
        return this.becameDust;
    }

    public double getFee() {
        return this.fee;
    }

    public double getAvgPrice() {
        return this.avgPrice;
    }

    public double getTotalAmount() {
        return this.totalAmount;
    }

    public int getPricePrecision() {
        return this.pricePrecision;
    }

    public LocalDateTime getLastBoughtDate() {
        return this.lastBoughtDate;
    }

    public Boolean getLastSignal() {
        return this.lastSignal;
    }

    public Integer getReboundCounter() {
        return this.reboundCounter;
    }

    public Double getOriginalValue() {
        return this.originalValue;
    }

    public LocalDateTime getFirstTrailTime() {
        return this.firstTrailTime;
    }

    public LocalDateTime getLastTrailTime() {
        return this.lastTrailTime;
    }

    public PositionHistoryEntity getParentPosition() {
        return this.parentPosition;
    }

    public String getSoldOrderNumber() {
        return this.soldOrderNumber;
    }

    public double getTCV() {
        return this.TCV;
    }

    public double getOldBalance() {
        return this.oldBalance;
    }

    public double getSoldAmount() {
        return this.soldAmount;
    }

    public LocalDateTime getSoldDate() {
        return this.soldDate;
    }

    public void setId(int id) {
        // Setting a non-zero id switches equals and hashCode to id-only identity, which moves the
        // entity's hash value.
        this.id = id;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setHistoryType(HistoryType historyType) {
        // Changes what getTotalCost reports: SELL_HISTORY switches it to avgPrice times
        // soldAmount.
        this.historyType = historyType;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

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

    public void setFirstBoughtDate(LocalDateTime firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public void setLastBoughtDate(LocalDateTime lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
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

    public void setParentPosition(PositionHistoryEntity parentPosition) {
        this.parentPosition = parentPosition;
    }

    public void setSoldOrderNumber(String soldOrderNumber) {
        this.soldOrderNumber = soldOrderNumber;
    }

    public void setTCV(double TCV) {
        this.TCV = TCV;
    }

    public void setOldBalance(double oldBalance) {
        this.oldBalance = oldBalance;
    }

    public void setSoldAmount(double soldAmount) {
        // Feeds getTotalCost for sell history as well as getSoldValue and getProfitBTC; a value of
        // 0 makes getProfitBTC return 0.
        this.soldAmount = soldAmount;
    }

    public void setSoldDate(LocalDateTime soldDate) {
        this.soldDate = soldDate;
    }
}
