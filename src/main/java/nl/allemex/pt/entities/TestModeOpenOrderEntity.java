/*
 * Stores a simulated open order for test mode. The exchange's OpenOrder is copied into plain
 * fields, with its BigDecimal values turned into doubles, plus the leverage and margin mode given
 * by the caller. Gson renders it as JSON for logging.
 */
package nl.allemex.pt.entities;

import com.google.gson.Gson;
import com.evmero.data.dto.generic.OpenOrder;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class TestModeOpenOrderEntity implements Serializable
{
	/**
	 * The order number is the primary key, so storing an order whose number is already in use
	 * updates that row instead of adding a new one.
	 */
	@Id
	private String	orderNumber;
	private String	currencyPair;
	private String	type;
	private double	rate;
	private double	amount;
	private double	total;
	private double	leverage;
	private boolean	crossMargin;

	public TestModeOpenOrderEntity()
	{

	}

	/**
	 * currencyPair, leverage and crossMargin come from the arguments, not from openOrder. The
	 * other fields are copied from openOrder, and rate, amount and total become doubles.
	 */
	public TestModeOpenOrderEntity(final String currencyPair, final OpenOrder openOrder, final double leverage, final boolean crossMargin)
	{
		this.currencyPair = currencyPair;
		orderNumber = openOrder.getOrderNumber();
		type = openOrder.getType();
		rate = openOrder.getRate().doubleValue();
		amount = openOrder.getAmount().doubleValue();
		total = openOrder.getTotal().doubleValue();
		this.leverage = leverage;
		this.crossMargin = crossMargin;
	}

	/**
	 * Gson serializes the instance fields into a JSON object, so adding a field changes this
	 * output as well.
	 */
	@Override
	public String toString()
	{
		return new Gson().toJson(this);
	}

	public String getOrderNumber()
	{
		return orderNumber;
	}

	public String getCurrencyPair()
	{
		return currencyPair;
	}

	public String getType()
	{
		return type;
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

	public double getLeverage()
	{
		return leverage;
	}

	public boolean isCrossMargin()
	{
		return crossMargin;
	}

	public void setOrderNumber(final String orderNumber)
	{
		this.orderNumber = orderNumber;
	}

	public void setCurrencyPair(final String currencyPair)
	{
		this.currencyPair = currencyPair;
	}

	public void setType(final String type)
	{
		this.type = type;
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

	public void setLeverage(final double leverage)
	{
		this.leverage = leverage;
	}

	public void setCrossMargin(final boolean crossMargin)
	{
		this.crossMargin = crossMargin;
	}
}
