/*
 * Holds the persisted state of one strategy or indicator line on a trade side: the formula, entry
 * and current values with limits and percentages, how many decimals to show, and candle options.
 * The main constructor picks the decimals from the StrategyType; a few types count as markers and
 * are not treated as strategies. Fields marked transient are rebuilt only in memory, so an entity
 * loaded from the database has no tradeStrategy and no error or trailing flag. Several getters
 * filter values through NumberUtil.finiteOrZero, and the copy constructor reads through those
 * getters.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeSide;

@Entity
public class StrategyDataEntity implements Serializable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int	id;
	@Enumerated(EnumType.STRING)
	private TradeSide type;
	private String name;
	private String formula;
	/**
	 * Starts as NaN so an unset entry value differs from a real zero. getEntryValue passes it
	 * through NumberUtil.finiteOrZero, and fixFields replaces it with 0 in the field itself.
	 */
	private double	entryValue			= Double.NaN;
	private double	entryValueLimit;
	/**
	 * Starts as NaN like entryValue. getRawCurrentValue is the one accessor that returns this
	 * field unfiltered, so a caller can still see that it was never set.
	 */
	private double	currentValue		= Double.NaN;
	private double	currentValuePercentage;
	private int		decimals;
	/**
	 * Kept as text and starts as "false". setExtraInfo overwrites it with the extra info string,
	 * and getDDData falls back to it while extraInfo is null.
	 */
	private String positive = Boolean.toString(false);

	/**
	 * The column is non-null with a database default of 0, so rows written without this value
	 * still load into the primitive long.
	 */
	@Column(nullable = false, columnDefinition = "bigint default 0")
	private long orphanedDate;
	private boolean onlyClosedCandles;
	private boolean heikinAshiCandles;
	private int offset;

	/**
	 * The transient fields are not stored. After a load, tradeStrategy is null,
	 * getTradeStrategyName returns "", and error and trailing are false until they are set again.
	 */
	@Transient
	private StrategyType tradeStrategy;
	@Transient
	private String tradeStrategyName;
	@Transient
	private boolean error;
	@Transient
	private boolean trailing;

	private boolean strategy;
	private boolean strategyResult;

	private String extraInfo;

	private boolean mainStrategy;

	private double triggerValue;

	public StrategyDataEntity()
	{

	}

	/**
	 * When tradeStrategy is null, strategy stays false, decimals stays 0 and tradeStrategyName
	 * stays null. For example, StrategyDataEntity(side, "x", null) behaves like the two-argument
	 * constructor.
	 */
	public StrategyDataEntity(TradeSide type, String name, final StrategyType tradeStrategy)
	{
		this.type = type;
		this.name = name;
		this.tradeStrategy = tradeStrategy;

		if (tradeStrategy != null)
		{
			strategy = true;

			// Chooses how many decimals to show for each type: RSI and the moving-average gains
			// give 2, MACD gives 9 and any type not listed gives 8.
			switch (tradeStrategy)
			{
				case RANGEFILTER:
					decimals = 0;
					break;
				case RSI:
				case HOLDINGTIME:
				case TIMEOFDAY:
				case WAITXCANDLES:
				case STOCH:
				case KDJ:
				case HIGHBB:
				case BBWIDTH:
				case LOWBB:
				case STOCHRSICROSS:
				case PROFITPERCENTAGE:
				case GAIN:
				case CHANGEPERCENTAGE:
				case EMAGAIN:
				case SMAGAIN:
				case DEMAGAIN:
				case HMAGAIN:
				case BTCDOMINANCE:
				case REVERSALGAIN:
				case EMASPREAD:
				case SMASPREAD:
				case DEMASPREAD:
				case HMASPREAD:
				case EMACROSS:
				case SMACROSS:
				case DEMACROSS:
				case HMACROSS:
				case TEMAGAIN:
				case TEMASPREAD:
				case TEMACROSS:
				case WMAGAIN:
				case WMASPREAD:
				case WMACROSS:
				case VWMAGAIN:
				case VWMASPREAD:
				case VWMACROSS:
				case SMMAGAIN:
				case SMMASPREAD:
				case SMMACROSS:
				case MFI:
				case ADX:
				case CCI:
				case SMALINE:
				case EMALINE:
				case DEMALINE:
				case HMALINE:
				case TEMALINE:
				case WMALINE:
				case VWMALINE:
				case SMMALINE:
					decimals = 2;
					break;
				case MACD:
					decimals = 9;
					break;
				case STOCHRSIK:
				case STOCHRSID:
					decimals = 5;
					break;
				case VWAPPERCENTAGE:
				case MVWAPPERCENTAGE:
				case ATRPERCENTAGE:
				case OBV:
					decimals = 3;
					break;
				// These four values mark a strategy that is missing or switched off. They clear
				// the strategy flag set above and leave decimals at 0, but tradeStrategyName is
				// still filled in below.
				case UNKNOWN:
				case NOTSPECIFIED:
				case INCORRECT:
				case DISABLED:
					strategy = false;
					break;
				case MACDPERCENTAGE:
				case FUNDINGRATE:
					decimals = 4;
					break;
				default:
					decimals = 8;
					break;
			}

			tradeStrategyName = tradeStrategy.name();
		}
	}

	public StrategyDataEntity(TradeSide type, String name)
	{
		this(type, name, null);
	}

	/**
	 * The doubles are read through their getters, so the copy gets the values
	 * NumberUtil.finiteOrZero returns rather than the raw fields. positive is read directly. id
	 * and triggerValue are not copied, so the copy's id stays at 0.
	 */
	public StrategyDataEntity(final StrategyDataEntity strategyDataEntity)
	{
		type = strategyDataEntity.getType();
		name = strategyDataEntity.getName();
		tradeStrategy = strategyDataEntity.getTradeStrategy();
		tradeStrategyName = strategyDataEntity.getTradeStrategyName();
		trailing = strategyDataEntity.isTrailing();
		positive = strategyDataEntity.positive;
		entryValue = strategyDataEntity.getEntryValue();
		entryValueLimit = strategyDataEntity.getEntryValueLimit();
		currentValue = strategyDataEntity.getCurrentValue();
		currentValuePercentage = strategyDataEntity.getCurrentValuePercentage();
		decimals = strategyDataEntity.getDecimals();
		onlyClosedCandles = strategyDataEntity.isOnlyClosedCandles();
		heikinAshiCandles = strategyDataEntity.isHeikinAshiCandles();
		strategy = strategyDataEntity.isStrategy();
		error = strategyDataEntity.isError();
		formula = strategyDataEntity.getFormula();
		strategyResult = strategyDataEntity.isStrategyResult();
		extraInfo = strategyDataEntity.getExtraInfo();
		mainStrategy = strategyDataEntity.isMainStrategy();
		orphanedDate = strategyDataEntity.getOrphanedDate();
		offset = strategyDataEntity.getOffset();
	}

	public TradeSide getType()
	{
		return type;
	}

	public void setType(final TradeSide type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public double getEntryValue()
	{
		return NumberUtil.finiteOrZero(entryValue);
	}

	public void setEntryValue(final double entryValue)
	{
		this.entryValue = entryValue;
	}

	public double getEntryValueLimit()
	{
		return NumberUtil.finiteOrZero(entryValueLimit);
	}

	public void setEntryValueLimit(final double entryValueLimit)
	{
		// Unlike setEntryValue and setCurrentValue, this setter filters the value when it is
		// written, not only when it is read.
		this.entryValueLimit = NumberUtil.finiteOrZero(entryValueLimit);
	}

	public double getCurrentValue()
	{
		return NumberUtil.finiteOrZero(currentValue);
	}

	public double getRawCurrentValue()
	{
		return currentValue;
	}

	public void setCurrentValue(final double currentValue)
	{
		this.currentValue = currentValue;
	}

	public double getCurrentValuePercentage()
	{
		return NumberUtil.finiteOrZero(currentValuePercentage);
	}

	public void setCurrentValuePercentage(final double currentValuePercentage)
	{
		this.currentValuePercentage = NumberUtil.finiteOrZero(currentValuePercentage);
	}

	public String getFormula()
	{
		return formula;
	}

	public void setFormula(final String formula)
	{
		this.formula = formula;
	}

	public int getDecimals()
	{
		return decimals;
	}

	public void setDecimals(final int decimals)
	{
		this.decimals = decimals;
	}

	public int getId()
	{
		return id;
	}

	public long getOrphanedDate()
	{
		return orphanedDate;
	}

	public void setOrphanedDate(final long orphanedDate)
	{
		this.orphanedDate = orphanedDate;
	}

	public String getTradeStrategyName()
	{
		return this.tradeStrategyName == null
				? ""
				: this.tradeStrategyName;
	}

	public StrategyType getTradeStrategy()
	{
		return tradeStrategy;
	}

	/**
	 * Returns the text after the first colon, trimmed, when splitting on ":" gives at least two
	 * parts. "RSI: fast" gives "fast" and "a:b:c" gives "b". "abc:" splits into only ["abc"], so
	 * it falls through and returns "abc:". Returns "" for a null name.
	 */
	public String getProcessedName()
	{
		if (name == null)
		{
			return "";
		}

		if (name.contains(":") && name.split(":").length >= 2)
		{
			return name.split(":")[1].trim();
		}

		return name.trim();
	}

	public boolean isOnlyClosedCandles()
	{
		return onlyClosedCandles;
	}

	public void setOnlyClosedCandles(final boolean onlyClosedCandles)
	{
		this.onlyClosedCandles = onlyClosedCandles;
	}

	public boolean isHeikinAshiCandles()
	{
		return heikinAshiCandles;
	}

	public void setHeikinAshiCandles(final boolean heikinAshiCandles)
	{
		this.heikinAshiCandles = heikinAshiCandles;
	}

	public int getOffset()
	{
		return offset;
	}

	/**
	 * The order of calls matters here. With onlyClosedCandles already true, setOffset(2) stores 3.
	 * If setOnlyClosedCandles(true) is called afterwards, the stored offset is not raised.
	 */
	public void setOffset(final int offset)
	{
		this.offset = offset;

		if (onlyClosedCandles)
		{
			this.offset++;
		}
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public String getExtraInfo()
	{
		return extraInfo;
	}

	public String getDDData()
	{
		return extraInfo == null
				? positive
				: extraInfo;
	}

	/**
	 * Also replaces positive, so the "false" default is lost once any extra info has been set,
	 * even null.
	 */
	public void setExtraInfo(final String extraInfo)
	{
		this.extraInfo = extraInfo;
		this.positive = extraInfo;

	}

	/**
	 * The doubles are compared with Double.compare, so two NaN fields count as equal, while 0.0
	 * and -0.0 do not. Transient flags, formula, candle options, offset and the strategy flags are
	 * not compared.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		final StrategyDataEntity that = (StrategyDataEntity)o;
		return id == that.id
			&& Double.compare(that.entryValue, entryValue) == 0
			&& Double.compare(that.entryValueLimit, entryValueLimit) == 0
			&& Double.compare(that.currentValue, currentValue) == 0
			&& Double.compare(that.currentValuePercentage, currentValuePercentage) == 0
			&& decimals == that.decimals
			&& type == that.type
			&& Objects.equals(name, that.name)
			&& Objects.equals(positive, that.positive);
	}

	/**
	 * Hashes the same fields that equals compares, which keeps the two consistent.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(id, type, name, entryValue, entryValueLimit, currentValue, currentValuePercentage, decimals, positive);
	}

	public boolean isStrategyResult()
	{
		return strategyResult;
	}

	public void setStrategyResult(final boolean strategyResult)
	{
		this.strategyResult = strategyResult;
	}

	public boolean isStrategy()
	{
		return strategy;
	}

	public void setStrategy(final boolean strategy)
	{
		this.strategy = strategy;
	}

	public boolean isMainStrategy()
	{
		return mainStrategy;
	}

	public void setMainStrategy(final boolean mainStrategy)
	{
		this.mainStrategy = mainStrategy;
	}

	public boolean isTrailing()
	{
		return trailing;
	}

	public void setTrailing(final boolean trailing)
	{
		this.trailing = trailing;
	}

	/**
	 * Writes 0 over the NaN sentinels in entryValue and currentValue. After this call,
	 * getRawCurrentValue no longer shows that the value was never set.
	 */
	public void fixFields()
	{
		if (Double.isNaN(entryValue))
		{
			entryValue = 0;
		}

		if (Double.isNaN(currentValue))
		{
			currentValue = 0;
		}
	}
}
