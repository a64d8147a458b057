/*
 * Stores one executed trade copied from an exchange TradeHistory. The date, amounts, fee, order
 * number, type and an optional leverage are kept, with a generated key. Unlike the test-mode trade
 * entity, it has no currency pair and no epoch copy of the date.
 */
package nl.allemex.pt.entities;

import com.evmero.data.dto.generic.TradeHistory;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class TradeHistoryEntity implements Serializable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	private LocalDateTime date;
	private double rate;
	private double amount;
	private double total;
	private double fee;
	private String orderNumber;
	private String type;
	/**
	 * Boxed so that a trade without leverage is stored as null. getLeverage reports such a trade
	 * as 0.0.
	 */
	@Column
	private Double leverage;

	public TradeHistoryEntity()
	{
	}

	/**
	 * The BigDecimal amounts become doubles. Leverage is copied only when it is not null, so
	 * otherwise the field stays null.
	 */
	public TradeHistoryEntity(final TradeHistory tradeHistory)
	{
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
	}

	/**
	 * Returns 0.0 for a null field. equals compares the raw field, so null and 0.0 differ there.
	 */
	public Double getLeverage()
	{
		return leverage == null
				? 0.0
				: leverage;
	}

	/**
	 * Compares the generated id together with every stored field. Two unsaved copies of the same
	 * trade both have id 0 and so can be equal. The doubles are boxed, so NaN matches NaN, while
	 * 0.0 and -0.0 differ.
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
		final TradeHistoryEntity that = (TradeHistoryEntity)o;
		return id == that.id
			&& Objects.equals(date, that.date)
			&& Objects.equals(rate, that.rate)
			&& Objects.equals(amount, that.amount)
			&& Objects.equals(total, that.total)
			&& Objects.equals(fee, that.fee)
			&& Objects.equals(orderNumber, that.orderNumber)
			&& Objects.equals(type, that.type)
			&& Objects.equals(leverage, that.leverage);
	}

	/**
	 * Hashes the same fields that equals compares, so the two stay consistent.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(id, date, rate, amount, total, fee, orderNumber, type, leverage);
	}

	public int getId()
	{
		return id;
	}

	public LocalDateTime getDate()
	{
		return date;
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

	public void setId(final int id)
	{
		this.id = id;
	}

	public void setDate(final LocalDateTime date)
	{
		this.date = date;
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

	public void setLeverage(final Double leverage)
	{
		this.leverage = leverage;
	}
}
