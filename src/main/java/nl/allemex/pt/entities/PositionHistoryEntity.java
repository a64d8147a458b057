/*
 * Stores one buy-history or sell-history record of a trading position as a JPA entity and computes
 * display figures from its stored numbers. The averaged values come either from an
 * AverageCalculator or from another ILogSellPosition. Strategy lists are copied entry by entry
 * into collections this entity owns. Sell-side figures (cost, sold value, base-currency profit) go
 * through EvmeRoService.calculateValue with soldAmount, avgPrice, the shorting flag and a
 * conversion factor chosen by the sign of profit. getCSVHeaders and getCSVString build matching
 * HTML table cells, so their column orders must stay aligned.
 */
package nl.allemex.pt.entities;

import com.evmero.data.core.Exchanges;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.HistoryType;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

@Entity
public class PositionHistoryEntity implements Serializable, ILogBuyPosition, ILogSellPosition {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	/**
	 * Plain epoch-style counter set only through setLastUpdated. It is left out of equals and
	 * hashCode.
	 */
	private long lastUpdated;

	/**
	 * Stored by enum name, so renaming a HistoryType constant breaks reading existing rows.
	 * getTotalCost and the CSV methods branch on this value.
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
	 * Loaded eagerly, and every persistence operation cascades to the strategy rows, so saving or
	 * deleting this record also saves or deletes them.
	 */
	@LazyCollection(LazyCollectionOption.FALSE) //Eager
	@OneToMany(cascade = CascadeType.ALL)
	private List<StrategyDataEntity> buyStrategies = new ArrayList<>();

	@LazyCollection(LazyCollectionOption.FALSE) //Eager
	@OneToMany(cascade = CascadeType.ALL)
	private List<StrategyDataEntity> sellStrategies = new ArrayList<>();

	private double currentPrice;
	private double volume;
	private double percChange;
	private int boughtTimes;
	private boolean becameDust;

	// AVERAGE CALCULATOR VALUES
	@Column(nullable = false)
	private double fee;
	@Column(nullable = false)
	private double avgPrice;
	@Column(nullable = false)
	private double totalCost;
	@Column(nullable = false)
	private double totalAmount;
	/**
	 * Column default of 0 lets rows written before this column existed load without a null.
	 */
	@Column(nullable = false, columnDefinition = "double default 0")
	private double leverage;
	private boolean crossMargin;
	private int pricePrecision;

	@Column(nullable = false)
	private LocalDateTime firstBoughtDate;

	@Column(nullable = false)
	private LocalDateTime lastBoughtDate;

	/**
	 * Trailing-state fields are boxed so that null can mean "not started". The tb-prefixed group
	 * below holds a second, separate set of the same kind.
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
	 * Transient, so it is lost whenever the entity is reloaded from the database.
	 */
	@Transient
	private double trailingValue;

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
	@Transient
	private double tbTrailingValue;

	/**
	 * Takes part in equals and hashCode for unsaved records.
	 */
	private PositionHistoryEntity parentPosition;

	private String soldOrderNumber;
	private double TCV;
	private double oldBalance;
	/**
	 * Quantity actually sold. For sell history it drives getTotalCost, getSoldValue and
	 * getProfitBTC, and a value of 0 makes getProfitBTC return 0.
	 */
	private double soldAmount;
	private LocalDateTime soldDate;

	/**
	 * Boxed so that a missing value stays null; getShorting() then falls back to the global setting.
	 */
	private Boolean shorting;
	/**
	 * Boxed; a null value reads as false through getAutoLeverage, and getCSVString checks it
	 * directly before scaling profit.
	 */
	private Boolean autoLeverage;

	/**
	 * A stored 0 in either factor means "no conversion": getConversionFactor substitutes 1.
	 */
	private double positiveConversionFactor;
	private double negativeConversionFactor;

	/**
	 * Transient cache for getFlatBuyStrategies. It is not cleared when the strategy list changes.
	 */
	@Transient
	private String flatBuyStrategies;

	@Transient
	private String flatSellStrategies;

	@Override
	public String getCurrencyPair()
	{
		return currencyPair;
	}

	@Override
	public void setCurrencyPair(final String currencyPair)
	{
		// Also derives currency and base through Util. A null pair clears currencyPair but leaves
		// the earlier currency and base in place.
		this.currencyPair = currencyPair;
		if (currencyPair != null)
		{
			this.currency = Util.getCoinCurrency(currencyPair);
			this.base = Util.getBaseCurrency(currencyPair);
		}
	}

	@Override
	public double getProfit()
	{
		// Only the getter rounds; the stored profit keeps full precision and getConversionFactor
		// reads the raw field.
		return Util.roundToTwoDecimals(profit);
	}

	@Override
	public double getCurrentPrice()
	{
		return Util.roundToNineDecimals(currentPrice);
	}

	@Override
	public double getVolume()
	{
		// Math.round gives a long, which is widened back to double: 12.5 becomes 13.0.
		return Math.round(volume);
	}

	@Override
	public double getCurrentValue()
	{
		// Uses the raw fields rather than the rounded getters. For example, price 0.5 and amount
		// 200 give 100.0.
		return this.currentPrice * this.totalAmount;
	}

	public boolean getShorting()
	{
		// Falls back to the global setting at call time, so a stored null can give different
		// results as that setting changes.
		return this.shorting == null ? EvmeRoService.isShorting() : this.shorting;
	}

	public boolean getAutoLeverage()
	{
		return this.autoLeverage == null ? false : this.autoLeverage;
	}

	@Override
	public double getTotalCost()
	{
		// historyType must be set, or this call throws. For sell history, cost is rebuilt from the
		// sold part only: avgPrice 2.5 and soldAmount 4 give 10.0 regardless of the stored
		// totalCost.
		if (this.historyType.equals(HistoryType.SELL_HISTORY))
			return this.avgPrice * this.soldAmount;
		return this.totalCost;
	}

	public double getSoldValue()
	{
		// Values the sold amount at the average price and the current price, with zero in the
		// fifth argument, using the shorting flag and the profit-sign conversion factor.
		var mc = EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.soldAmount), BigDecimal.valueOf(this.avgPrice),
				BigDecimal.valueOf(this.currentPrice), BigDecimal.ZERO, this.getShorting(), this.getConversionFactor());
		return mc.doubleValue();
	}

	@Override
	public double getProfitBTC()
	{
		// Special case for a record with no average price and a sold amount of exactly 1 whose
		// sell strategies include a name containing FUNDING, compared without regard to case. It
		// returns the stored totalCost field as the profit.
		if (this.avgPrice == 0 && this.soldAmount == 1 && this.sellStrategies.stream().anyMatch(f -> StringUtils.containsIgnoreCase(f.getName(), "FUNDING")))
			return this.totalCost;
		// Without an average price or a sold amount there is nothing to value, so profit is
		// reported as 0 rather than computed.
		if (this.avgPrice == 0)
			return 0d;
		if (this.soldAmount == 0)
			return 0d;

		// Fee is a percentage: a fee of 0.1 multiplies the sold value by 0.999.
		var soldValueWithFeePaid = this.getSoldValue() * (1 - this.fee / 100);
		// Shorting on BitMEX reverses the subtraction (buy value minus sold value). It also forces
		// true for the shorting argument; in the other branch that argument comes from
		// getShorting().
		if (this.getShorting() && EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX))
		{
			// Same call as getSoldValue except that zero takes the place of currentPrice. No fee
			// factor is applied to this side.
			var buyValueWithFeePaid = EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.soldAmount), BigDecimal.valueOf(this.avgPrice),
					BigDecimal.ZERO, BigDecimal.ZERO, true, this.getConversionFactor());
			return buyValueWithFeePaid.doubleValue() - soldValueWithFeePaid;
		}
		else
		{
			var buyValueWithFeePaid = EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.soldAmount), BigDecimal.valueOf(this.avgPrice),
					BigDecimal.ZERO, BigDecimal.ZERO, this.getShorting(), this.getConversionFactor());
			return soldValueWithFeePaid - buyValueWithFeePaid.doubleValue();
		}
	}

	public OffsetDateTime getSoldDateWithOffset(ZoneOffset zoneOffset)
	{
		// Converting to an instant and back with the same offset returns soldDate unchanged.
		// Pinning it to UTC then shifting treats the stored time as UTC: 10:00 with +02:00 becomes
		// 12:00+02:00. soldDate must not be null.
		return LocalDateTime.ofInstant(this.soldDate.toInstant(zoneOffset), zoneOffset).atOffset(ZoneOffset.UTC).withOffsetSameInstant(zoneOffset);
	}

	public OffsetDateTime getLastBoughtDateWithOffset(ZoneOffset zoneOffset)
	{
		// Same conversion as getSoldDateWithOffset, applied to lastBoughtDate.
		return LocalDateTime.ofInstant(this.lastBoughtDate.toInstant(zoneOffset), zoneOffset).atOffset(ZoneOffset.UTC).withOffsetSameInstant(zoneOffset);
	}

	public void setAverageCalculator(final AverageCalculator averageCalculator)
	{
		// A null calculator leaves every averaged field untouched.
		if (averageCalculator == null)
			return;

		this.avgPrice = averageCalculator.getAvgPrice().doubleValue();
		this.totalAmount = averageCalculator.getTotalAmount().doubleValue();
		this.totalCost = averageCalculator.getTotalCost().doubleValue();
		this.fee = averageCalculator.getFee().doubleValue();
		// Keeps the non-nullable date columns filled. The calculator's date wins, then the
		// existing value, then the current time from Util.getDateTime.
		this.firstBoughtDate = averageCalculator.getFirstBoughtDate() == null ? (this.firstBoughtDate == null ? Util.getDateTime() : this.firstBoughtDate)
				: averageCalculator.getFirstBoughtDate();
		this.lastBoughtDate = averageCalculator.getLastBoughtDate() == null ? (this.lastBoughtDate == null ? Util.getDateTime() : this.lastBoughtDate)
				: averageCalculator.getLastBoughtDate();
		this.pricePrecision = averageCalculator.getPricePrecision();
		this.leverage = averageCalculator.getLeverage().doubleValue();
		this.crossMargin = averageCalculator.isCrossMargin();
	}

	/**
	 * Copies the averaged values as they are, with no null fallback for the dates. If the source
	 * is a sell-history PositionHistoryEntity, its getTotalCost returns avgPrice times soldAmount
	 * instead of its stored totalCost.
	 */
	public void copyCalculatedData(final ILogSellPosition positionEntity)
	{
		this.avgPrice = positionEntity.getAvgPrice();
		this.totalAmount = positionEntity.getTotalAmount();
		this.totalCost = positionEntity.getTotalCost();
		this.fee = positionEntity.getFee();
		this.firstBoughtDate = positionEntity.getFirstBoughtDate();
		this.lastBoughtDate = positionEntity.getLastBoughtDate();
		this.pricePrecision = positionEntity.getPricePrecision();
		this.leverage = positionEntity.getLeverage().doubleValue();
		this.crossMargin = positionEntity.isCrossMargin();
	}

	public void setBuyStrategies(final List<StrategyDataEntity> buyStrategies)
	{
		// Appends a new StrategyDataEntity copy of each entry rather than replacing the list, so
		// calling it twice doubles the entries. A null argument throws.
		for (var b : buyStrategies)
		{
			var c = new StrategyDataEntity(b);
			this.buyStrategies.add(c);
		}
	}

	public void setSellStrategies(final List<StrategyDataEntity> sellStrategies)
	{
		// Same append-copy behaviour as setBuyStrategies, for the sell list.
		for (var b : sellStrategies)
		{
			var c = new StrategyDataEntity(b);
			this.sellStrategies.add(c);
		}
	}

	@Override
	public LocalDateTime getFirstBoughtDate()
	{
		return this.firstBoughtDate;
	}

	@Override
	public BigDecimal getLeverage()
	{
		return BigDecimal.valueOf(this.leverage);
	}

	public BigDecimal getConversionFactor()
	{
		// A profit of exactly 0 takes the negative factor. Either factor left at 0 becomes 1, so
		// profit 5 with positiveConversionFactor 0 yields 1.
		if (this.profit > 0)
			return BigDecimal.valueOf(this.positiveConversionFactor == 0d ? 1d : this.positiveConversionFactor);
		else
			return BigDecimal.valueOf(this.negativeConversionFactor == 0d ? 1d : this.negativeConversionFactor);
	}

	public String getFlatBuyStrategies()
	{
		// A blank cache counts as empty, so a record with no buy strategies rebuilds the empty
		// string on every call.
		if (StringUtils.isNotBlank(this.flatBuyStrategies))
			return this.flatBuyStrategies;

		// Joins names with semicolons: strategies A and B give "A;B". A null name appears as
		// "null".
		this.flatBuyStrategies = this.buyStrategies.stream().map(StrategyDataEntity::getName).collect(Collectors.joining(";"));
		return this.flatBuyStrategies;
	}

	public String getFlatSellStrategies()
	{
		if (StringUtils.isNotBlank(this.flatSellStrategies))
			return this.flatSellStrategies;

		// Same caching and joining as getFlatBuyStrategies, over the sell list.
		this.flatSellStrategies = this.sellStrategies.stream().map(StrategyDataEntity::getName).collect(Collectors.joining(";"));
		return this.flatSellStrategies;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		var that = (PositionHistoryEntity) o;
		// Two saved records with the same non-zero id are equal regardless of other fields.
		// Differing ids always fail the full comparison below, which repeats the id check.
		if (this.id != 0 && this.id == that.id)
			return true;

		// For unsaved records, compares the persisted business fields. Strategies, trailing state,
		// shorting, leverage, conversion factors and lastUpdated are not compared.
		return this.id == that.id && this.closed == that.closed && Double.compare(that.profit, this.profit) == 0
				&& Double.compare(that.orderbookProfit, this.orderbookProfit) == 0 && Double.compare(that.buyProfit, this.buyProfit) == 0
				&& Double.compare(that.combinedProfit, this.combinedProfit) == 0 && Double.compare(that.currentPrice, this.currentPrice) == 0
				&& Double.compare(that.volume, this.volume) == 0 && Double.compare(that.percChange, this.percChange) == 0
				&& this.boughtTimes == that.boughtTimes && this.becameDust == that.becameDust && Double.compare(that.fee, this.fee) == 0
				&& Double.compare(that.avgPrice, this.avgPrice) == 0 && Double.compare(that.totalCost, this.totalCost) == 0
				&& Double.compare(that.totalAmount, this.totalAmount) == 0 && this.pricePrecision == that.pricePrecision && Double.compare(that.TCV, this.TCV) == 0
				&& Double.compare(that.oldBalance, this.oldBalance) == 0 && Double.compare(that.soldAmount, this.soldAmount) == 0 && this.historyType == that.historyType
				&& Objects.equals(this.currencyPair, that.currencyPair) && Objects.equals(this.currency, that.currency) && Objects.equals(this.base, that.base)
				&& Objects.equals(this.lastBuyOrderNumber, that.lastBuyOrderNumber) && Objects.equals(this.type, that.type)
				&& Objects.equals(this.firstBoughtDate, that.firstBoughtDate) && Objects.equals(this.lastBoughtDate, that.lastBoughtDate)
				&& Objects.equals(this.parentPosition, that.parentPosition) && Objects.equals(this.soldOrderNumber, that.soldOrderNumber)
				&& Objects.equals(this.soldDate, that.soldDate);
	}

	/**
	 * Saved records (non-zero id) hash by id alone. Unsaved records hash the same fields that the
	 * full comparison in equals uses.
	 */
	@Override
	public int hashCode()
	{
		// Assigning an id changes the hash, so a record placed in a hash-based collection before
		// it is saved is found under its old hash until it is re-inserted.
		if (this.id != 0)
			return Integer.hashCode(this.id);
		return Objects.hash(this.id, this.historyType, this.currencyPair, this.currency, this.base, this.lastBuyOrderNumber, this.closed, this.type, this.profit,
				this.orderbookProfit, this.buyProfit, this.combinedProfit, this.currentPrice, this.volume, this.percChange, this.boughtTimes, this.becameDust,
				this.fee, this.avgPrice, this.totalCost, this.totalAmount, this.pricePrecision, this.firstBoughtDate, this.lastBoughtDate, this.parentPosition,
				this.soldOrderNumber, this.TCV, this.oldBalance, this.soldAmount, this.soldDate);
	}

	public static String getCSVHeaders(final HistoryType type)
	{
		// Returns HTML header cells despite the name. BUY_HISTORY gets 10 columns, and any other
		// type gets the 19 sell columns. The order must match getCSVString.
		if (type.equals(HistoryType.BUY_HISTORY))
			return "<th>Last Bought Date</th><th>Coin</th><th>Buy Type</th><th>Order number</th><th>Bought Price</th><th>Bought Amount</th><th>Bought Cost</th><th>Buy Times</th><th>STATS-TB1</th><th>STATS-TB2</th>";
		else
			return "<th>First Bought Date</th><th>Sold Date</th><th>Coin</th><th>Profit</th><th>Profit Currency</th><th>Bought Price</th><th>Sold Price</th><th>Sold Amount</th><th>Bought Cost</th><th>Sold Value</th><th>Sold Order number</th><th>Buy Times</th><th>STATS-DD</th><th>STATS-AS</th><th>STATS-TSL</th><th>STATS-SL</th><th>STATS-TPS</th><th>STATS-TP1</th><th>STATS-TP2</th>";
	}

	public String getCSVString(final HistoryType type, final StatsASEntity statsASEntity)
	{
		if (type.equals(HistoryType.BUY_HISTORY))
		{
			// Keeps only non-null strategies whose name starts with STATS-, keyed by name. If a
			// name repeats, the last entry wins, and missing keys render as empty cells.
			var strategies = new HashMap<String, String>();
			this.buyStrategies.stream().filter(Objects::nonNull).filter(e -> e.getName() != null).filter(e -> e.getName().startsWith("STATS-"))
					.forEach(e -> strategies.put(e.getName(), e.getExtraInfo()));

			// Null dates render as empty cells, but other null strings such as the pair or order
			// number print as "null" through string concatenation. Bought Cost values totalAmount
			// at currentPrice.
			return "<td>" + (this.lastBoughtDate == null ? "" : this.lastBoughtDate.toString()) + "</td>" + "<td>" + this.currencyPair + "</td>" + "<td>" + this.type
					+ "</td>" + "<td>" + this.lastBuyOrderNumber + "</td>" + "<td>" + this.currentPrice + "</td>" + "<td>" + this.totalAmount + "</td>" + "<td>"
					+ EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.totalAmount), BigDecimal.valueOf(this.currentPrice), BigDecimal.ZERO,
							BigDecimal.ZERO, this.getShorting(), this.getConversionFactor()).doubleValue()
					+ "</td>" + "<td>" + this.boughtTimes + "</td>" + "<td>" + strategies.getOrDefault("STATS-TB1", "") + "</td>" + "<td>"
					+ strategies.getOrDefault("STATS-TB2", "") + "</td>";
		}
		else
		{
			// With autoLeverage on, the shown profit is scaled by leverage and passed through
			// NumberUtil.finiteOrZero. For example, profit 1.5 at leverage 10 shows 15.0.
			var profitLeverage = this.getProfit();
			if (this.autoLeverage != null && this.autoLeverage)
				profitLeverage = NumberUtil.finiteOrZero(this.getProfit() * this.getLeverage().doubleValue());

			var strategies = new HashMap<String, String>();
			this.sellStrategies.stream().filter(Objects::nonNull).filter(e -> e.getName() != null).filter(e -> e.getName().startsWith("STATS-"))
					.forEach(e -> strategies.put(e.getName(), e.getExtraInfo()));

			// Column order follows the sell headers. Bought Cost values soldAmount at avgPrice,
			// and Sold Value comes from getSoldValue.
			return "<td>" + (this.firstBoughtDate == null ? "" : this.firstBoughtDate.toString()) + "</td>" + "<td>"
					+ (this.soldDate == null ? "" : this.soldDate.toString()) + "</td>" + "<td>" + this.currencyPair + "</td>" + "<td>" + profitLeverage + "</td>" + "<td>"
					+ this.getProfitBTC() + "</td>" + "<td>" + this.avgPrice + "</td>" + "<td>" + this.currentPrice + "</td>" + "<td>" + this.soldAmount + "</td>" + "<td>"
					+ EvmeRoService.calculateValue(this.currencyPair, BigDecimal.valueOf(this.soldAmount), BigDecimal.valueOf(this.avgPrice), BigDecimal.ZERO, BigDecimal.ZERO,
							this.getShorting(), this.getConversionFactor()).doubleValue()
					+ "</td>" + "<td>" + this.getSoldValue() + "</td>" + "<td>" + this.soldOrderNumber + "</td>" + "<td>" + this.boughtTimes + "</td>" + "<td>"
					+ strategies.getOrDefault("STATS-DD", "") + "</td>"
					+ "<td>" + GlobalState.formatAsStats(statsASEntity) + "</td>"
					+ "<td>" + strategies.getOrDefault("STATS-TSL", "") + "</td>"
					+ "<td>" + strategies.getOrDefault("STATS-SL", "") + "</td>"
					+ "<td>" + strategies.getOrDefault("STATS-TPS", "") + "</td>"
					+ "<td>" + strategies.getOrDefault("STATS-TP1", "") + "</td>"
					+ "<td>" + strategies.getOrDefault("STATS-TP2", "") + "</td>";
		}
	}

	@Override
	public int getId()
	{
		return this.id;
	}

	public long getLastUpdated()
	{
		return this.lastUpdated;
	}

	public HistoryType getHistoryType()
	{
		return this.historyType;
	}

	@Override
	public String getCurrency()
	{
		return this.currency;
	}

	@Override
	public String getBase()
	{
		return this.base;
	}

	@Override
	public String getLastBuyOrderNumber()
	{
		return this.lastBuyOrderNumber;
	}

	@Override
	public boolean isClosed()
	{
		return this.closed;
	}

	@Override
	public String getType()
	{
		return this.type;
	}

	@Override
	public double getOrderbookProfit()
	{
		return this.orderbookProfit;
	}

	@Override
	public double getBuyProfit()
	{
		return this.buyProfit;
	}

	@Override
	public double getCombinedProfit()
	{
		return this.combinedProfit;
	}

	@Override
	public List<StrategyDataEntity> getBuyStrategies()
	{
		return this.buyStrategies;
	}

	@Override
	public List<StrategyDataEntity> getSellStrategies()
	{
		return this.sellStrategies;
	}

	@Override
	public double getPercChange()
	{
		return this.percChange;
	}

	@Override
	public int getBoughtTimes()
	{
		return this.boughtTimes;
	}

	@Override
	public boolean isBecameDust()
	{
		return this.becameDust;
	}

	@Override
	public double getFee()
	{
		return this.fee;
	}

	@Override
	public double getAvgPrice()
	{
		return this.avgPrice;
	}

	@Override
	public double getTotalAmount()
	{
		return this.totalAmount;
	}

	@Override
	public boolean isCrossMargin()
	{
		return this.crossMargin;
	}

	@Override
	public int getPricePrecision()
	{
		return this.pricePrecision;
	}

	@Override
	public LocalDateTime getLastBoughtDate()
	{
		return this.lastBoughtDate;
	}

	public Boolean getLastSignal()
	{
		return this.lastSignal;
	}

	public Integer getReboundCounter()
	{
		return this.reboundCounter;
	}

	public Double getOriginalValue()
	{
		return this.originalValue;
	}

	public LocalDateTime getFirstTrailTime()
	{
		return this.firstTrailTime;
	}

	public LocalDateTime getLastTrailTime()
	{
		return this.lastTrailTime;
	}

	public double getTrailingValue()
	{
		return this.trailingValue;
	}

	public Boolean getTbLastSignal()
	{
		return this.tbLastSignal;
	}

	public Integer getTbReboundCounter()
	{
		return this.tbReboundCounter;
	}

	public Double getTbOriginalValue()
	{
		return this.tbOriginalValue;
	}

	public LocalDateTime getTbFirstTrailTime()
	{
		return this.tbFirstTrailTime;
	}

	public LocalDateTime getTbLastTrailTime()
	{
		return this.tbLastTrailTime;
	}

	public double getTbTrailingValue()
	{
		return this.tbTrailingValue;
	}

	public PositionHistoryEntity getParentPosition()
	{
		return this.parentPosition;
	}

	@Override
	public String getSoldOrderNumber()
	{
		return this.soldOrderNumber;
	}

	@Override
	public double getTCV()
	{
		return this.TCV;
	}

	@Override
	public double getOldBalance()
	{
		return this.oldBalance;
	}

	@Override
	public double getSoldAmount()
	{
		return this.soldAmount;
	}

	@Override
	public LocalDateTime getSoldDate()
	{
		return this.soldDate;
	}

	@Override
	public double getPositiveConversionFactor()
	{
		return this.positiveConversionFactor;
	}

	@Override
	public double getNegativeConversionFactor()
	{
		return this.negativeConversionFactor;
	}

	/**
	 * Changing the id switches equals and hashCode between id-based and field-based comparison.
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	public void setLastUpdated(long lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	/**
	 * The history type decides which branch getTotalCost and the CSV methods take.
	 */
	public void setHistoryType(HistoryType historyType)
	{
		this.historyType = historyType;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public void setBase(String base)
	{
		this.base = base;
	}

	public void setLastBuyOrderNumber(String lastBuyOrderNumber)
	{
		this.lastBuyOrderNumber = lastBuyOrderNumber;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	@Override
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * The sign of profit also selects the conversion factor used by every calculateValue call in
	 * this class.
	 */
	public void setProfit(double profit)
	{
		this.profit = profit;
	}

	public void setOrderbookProfit(double orderbookProfit)
	{
		this.orderbookProfit = orderbookProfit;
	}

	public void setBuyProfit(double buyProfit)
	{
		this.buyProfit = buyProfit;
	}

	public void setCombinedProfit(double combinedProfit)
	{
		this.combinedProfit = combinedProfit;
	}

	@Override
	public void setCurrentPrice(double currentPrice)
	{
		this.currentPrice = currentPrice;
	}

	@Override
	public void setVolume(double volume)
	{
		this.volume = volume;
	}

	public void setPercChange(double percChange)
	{
		this.percChange = percChange;
	}

	@Override
	public void setBoughtTimes(int boughtTimes)
	{
		this.boughtTimes = boughtTimes;
	}

	public void setBecameDust(boolean becameDust)
	{
		this.becameDust = becameDust;
	}

	public void setFirstBoughtDate(LocalDateTime firstBoughtDate)
	{
		this.firstBoughtDate = firstBoughtDate;
	}

	public void setLastBoughtDate(LocalDateTime lastBoughtDate)
	{
		this.lastBoughtDate = lastBoughtDate;
	}

	public void setLastSignal(Boolean lastSignal)
	{
		this.lastSignal = lastSignal;
	}

	public void setReboundCounter(Integer reboundCounter)
	{
		this.reboundCounter = reboundCounter;
	}

	public void setOriginalValue(Double originalValue)
	{
		this.originalValue = originalValue;
	}

	public void setFirstTrailTime(LocalDateTime firstTrailTime)
	{
		this.firstTrailTime = firstTrailTime;
	}

	public void setLastTrailTime(LocalDateTime lastTrailTime)
	{
		this.lastTrailTime = lastTrailTime;
	}

	public void setTrailingValue(double trailingValue)
	{
		this.trailingValue = trailingValue;
	}

	public void setTbLastSignal(Boolean tbLastSignal)
	{
		this.tbLastSignal = tbLastSignal;
	}

	public void setTbReboundCounter(Integer tbReboundCounter)
	{
		this.tbReboundCounter = tbReboundCounter;
	}

	public void setTbOriginalValue(Double tbOriginalValue)
	{
		this.tbOriginalValue = tbOriginalValue;
	}

	public void setTbFirstTrailTime(LocalDateTime tbFirstTrailTime)
	{
		this.tbFirstTrailTime = tbFirstTrailTime;
	}

	public void setTbLastTrailTime(LocalDateTime tbLastTrailTime)
	{
		this.tbLastTrailTime = tbLastTrailTime;
	}

	public void setTbTrailingValue(double tbTrailingValue)
	{
		this.tbTrailingValue = tbTrailingValue;
	}

	public void setParentPosition(PositionHistoryEntity parentPosition)
	{
		this.parentPosition = parentPosition;
	}

	public void setSoldOrderNumber(String soldOrderNumber)
	{
		this.soldOrderNumber = soldOrderNumber;
	}

	/**
	 * Field name is upper case while the parameter is lower case, so the unqualified assignment
	 * still targets the field.
	 */
	public void setTCV(double tcv)
	{
		TCV = tcv;
	}

	public void setOldBalance(double oldBalance)
	{
		this.oldBalance = oldBalance;
	}

	public void setSoldAmount(double soldAmount)
	{
		this.soldAmount = soldAmount;
	}

	public void setSoldDate(LocalDateTime soldDate)
	{
		this.soldDate = soldDate;
	}

	/**
	 * Setting null makes getShorting follow the global setting again.
	 */
	public void setShorting(Boolean shorting)
	{
		this.shorting = shorting;
	}

	/**
	 * Only an explicit true scales profit in getCSVString; null and false behave the same.
	 */
	public void setAutoLeverage(Boolean autoLeverage)
	{
		this.autoLeverage = autoLeverage;
	}

	public void setPositiveConversionFactor(double positiveConversionFactor)
	{
		this.positiveConversionFactor = positiveConversionFactor;
	}

	public void setNegativeConversionFactor(double negativeConversionFactor)
	{
		this.negativeConversionFactor = negativeConversionFactor;
	}

	/**
	 * A blank value here makes the next getFlatBuyStrategies call rebuild from the list; a
	 * non-blank value is returned as is, even if it no longer matches the list.
	 */
	public void setFlatBuyStrategies(String flatBuyStrategies)
	{
		this.flatBuyStrategies = flatBuyStrategies;
	}

	/**
	 * Same override-or-rebuild rule as setFlatBuyStrategies, for the sell list.
	 */
	public void setFlatSellStrategies(String flatSellStrategies)
	{
		this.flatSellStrategies = flatSellStrategies;
	}
}
