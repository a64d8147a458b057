/*
 * Stores one simulated trade in test mode. It can be built from an exchange TradeHistory or from a
 * CachedTradeHistoryEntity. The trade time is kept twice, as a LocalDateTime and as UTC epoch
 * seconds in dateEpoch. equals and hashCode use dateEpoch, so whoever changes date must call
 * fixDate to keep the two in step. Leverage is nullable and reads as 0.0 when absent.
 */
package nl.allemex.pt.entities;

import com.evmero.data.dto.generic.TradeHistory;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class TestModeTradeHistoryEntity implements Serializable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int		id;
	private String	currencyPair;
	/**
	 * date and dateEpoch hold the same moment. dateEpoch counts seconds since the epoch in UTC, so
	 * a date one minute after the epoch gives 60.
	 */
	private LocalDateTime date;
	private long dateEpoch;
	private double	rate;
	private double	amount;
	private double	total;
	private double	fee;
	private String	orderNumber;
	private String	type;
	/**
	 * Boxed so that a trade without leverage is stored as null rather than 0.
	 */
	@Column
	private Double leverage;
	private boolean	crossMargin;
	/**
	 * Non-null with a database default of false, so older rows without this column still load.
	 */
	@Column(nullable = false, columnDefinition = "boolean default false")
	private boolean pendingSell;
	private long firstBoughtDate;
	private long lastBoughtDate;

	public TestModeTradeHistoryEntity()
	{
	}

	public TestModeTradeHistoryEntity(final String currencyPair, final TradeHistory tradeHistory)
	{
		this(currencyPair, tradeHistory, false);
	}

	/**
	 * firstBoughtDate and lastBoughtDate are not set here and stay 0. Leverage stays null when
	 * tradeHistory has none.
	 */
	public TestModeTradeHistoryEntity(final String currencyPair, final TradeHistory tradeHistory, final boolean pendingSell)
	{
		this.currencyPair = currencyPair;
		this.dateEpoch = tradeHistory.getDate().toEpochSecond(ZoneOffset.UTC);
		this.date = tradeHistory.getDate();
		this.rate = tradeHistory.getRate().doubleValue();
		this.amount = tradeHistory.getAmount().doubleValue();
		this.total = tradeHistory.getTotal().doubleValue();
		this.fee = tradeHistory.getFee().doubleValue();
		this.orderNumber = tradeHistory.getOrderNumber();
		this.type = tradeHistory.getType();
		if (tradeHistory.getLeverage() != null)
		{
			this.leverage = tradeHistory.getLeverage().doubleValue();
		}
		this.crossMargin = tradeHistory.isCrossMargin();
		this.pendingSell = pendingSell;
	}

	/**
	 * Rebuilds date from the stored epoch seconds with zero nanoseconds, so any fraction of a
	 * second is dropped. pendingSell stays false.
	 */
	public TestModeTradeHistoryEntity(final String currencyPair, final CachedTradeHistoryEntity tradeHistory)
	{
		this.currencyPair = currencyPair;
		this.dateEpoch = tradeHistory.getDateEpoch();
		this.date = LocalDateTime.ofEpochSecond(dateEpoch, 0, ZoneOffset.UTC);
		this.rate = tradeHistory.getRate().doubleValue();
		this.amount = tradeHistory.getAmount().doubleValue();
		this.total = tradeHistory.getTotal().doubleValue();
		this.fee = tradeHistory.getFee().doubleValue();
		this.orderNumber = tradeHistory.getOrderNumber();
		this.type = tradeHistory.getType();
		if (tradeHistory.getLeverage() != null)
		{
			this.leverage = tradeHistory.getLeverage().doubleValue();
		}
		this.crossMargin = tradeHistory.isCrossMargin();
		this.firstBoughtDate = tradeHistory.getFirstBoughtDate();
		this.lastBoughtDate = tradeHistory.getLastBoughtDate();
	}

	/**
	 * Returns 0.0 for a null field. equals still compares the raw field, so a null leverage and a
	 * stored 0.0 are not equal even though both getters return 0.0.
	 */
	public Double getLeverage()
	{
		return leverage == null
				? 0.0
				: leverage;
	}

	public void setLeverage(final Double leverage)
	{
		this.leverage = leverage;
	}

	public long getFirstBoughtDate()
	{
		return firstBoughtDate;
	}

	public void setFirstBoughtDate(long firstBoughtDate)
	{
		this.firstBoughtDate = firstBoughtDate;
	}

	public long getLastBoughtDate()
	{
		return lastBoughtDate;
	}

	public void setLastBoughtDate(long lastBoughtDate)
	{
		this.lastBoughtDate = lastBoughtDate;
	}

	/**
	 * Compares dateEpoch, not date. crossMargin, pendingSell and the bought dates are left out.
	 * The doubles are boxed through Objects.equals, so NaN matches NaN, while 0.0 and -0.0 differ.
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
		final TestModeTradeHistoryEntity entity = (TestModeTradeHistoryEntity)o;
		return id == entity.id
			&& Objects.equals(currencyPair, entity.currencyPair)
			&& Objects.equals(dateEpoch, entity.dateEpoch)
			&& Objects.equals(rate, entity.rate)
			&& Objects.equals(amount, entity.amount)
			&& Objects.equals(total, entity.total)
			&& Objects.equals(fee, entity.fee)
			&& Objects.equals(orderNumber, entity.orderNumber)
			&& Objects.equals(type, entity.type)
			&& Objects.equals(leverage, entity.leverage);
	}

	/**
	 * Hashes the same fields that equals compares.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(id, currencyPair, dateEpoch, rate, amount, total, fee, orderNumber, type, leverage);
	}

	/**
	 * Recomputes dateEpoch from date in UTC. It fails with a NullPointerException on an entity
	 * whose date was never set, such as one made with the no-argument constructor.
	 */
	public void fixDate()
	{
		this.dateEpoch = date.toEpochSecond(ZoneOffset.UTC);
	}

	public int getId()
	{
		return id;
	}

	public String getCurrencyPair()
	{
		return currencyPair;
	}

	public long getDateEpoch()
	{
		return dateEpoch;
	}

	public double getRate()
	{
		return rate;
	}

	public double getAmount()
	{
		return amount;
	}

	public double getTotal()
	{
		return total;
	}

	public double getFee()
	{
		return fee;
	}

	public String getOrderNumber()
	{
		return orderNumber;
	}

	public String getType()
	{
		return type;
	}

	public boolean isCrossMargin()
	{
		return crossMargin;
	}

	public boolean isPendingSell()
	{
		return pendingSell;
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public void setCurrencyPair(final String currencyPair)
	{
		this.currencyPair = currencyPair;
	}

	/**
	 * Only changes dateEpoch. date keeps its old value until it is set again.
	 */
	public void setDateEpoch(final long dateEpoch)
	{
		this.dateEpoch = dateEpoch;
	}

	public void setRate(final double rate)
	{
		this.rate = rate;
	}

	public void setAmount(final double amount)
	{
		this.amount = amount;
	}

	public void setTotal(final double total)
	{
		this.total = total;
	}

	public void setFee(final double fee)
	{
		this.fee = fee;
	}

	public void setOrderNumber(final String orderNumber)
	{
		this.orderNumber = orderNumber;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public void setCrossMargin(final boolean crossMargin)
	{
		this.crossMargin = crossMargin;
	}

	public void setPendingSell(final boolean pendingSell)
	{
		this.pendingSell = pendingSell;
	}

	/**
	 * The accessors for date are private, so outside code can reach the trade time only as
	 * dateEpoch.
	 */
	private LocalDateTime getDate()
	{
		return date;
	}

	private void setDate(final LocalDateTime date)
	{
		this.date = date;
	}
}
