/*
 * Stores a simulated balance for one currency in test mode. The exchange's BigDecimal amounts are
 * kept as doubles and turned back into BigDecimal by the getters, through
 * BigDecimalUtil.createBigDecimal.
 */
package nl.allemex.pt.entities;

import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.utils.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class TestModeBalanceEntity implements Serializable
{
	/**
	 * The currency code is the primary key, so each currency has at most one balance row.
	 */
	@Id
	private String currency;
	private String currencyPair;
	private double available;
	private double onOrders;
	private double btcValue;
	private double reserveBalance;
	private DustState dust = DustState.UNKNOWN;

	public TestModeBalanceEntity()
	{
		currency = "";
		currencyPair = "";
		available = 0;
		onOrders = 0;
		btcValue = 0;
		reserveBalance = 0;
	}

	/**
	 * Converts each BigDecimal amount with doubleValue, so very precise amounts may be rounded.
	 * reserveBalance is not taken from completeBalance and stays 0.
	 */
	public TestModeBalanceEntity(final String currency, final CompleteBalance completeBalance)
	{
		this.currency = currency;
		this.currencyPair = completeBalance.getCurrencyPair();
		this.available = completeBalance.getAvailable().doubleValue();
		this.onOrders = completeBalance.getOnOrders().doubleValue();
		this.btcValue = completeBalance.getBtcValue().doubleValue();
		this.dust = completeBalance.getDust();
	}

	/**
	 * Each getter builds a new BigDecimal from the stored double, so changing the result does not
	 * change the entity.
	 */
	public BigDecimal getAvailable()
	{
		return BigDecimalUtil.createBigDecimal(available);
	}

	public BigDecimal getOnOrders()
	{
		return BigDecimalUtil.createBigDecimal(onOrders);
	}

	public BigDecimal getBtcValue()
	{
		return BigDecimalUtil.createBigDecimal(btcValue);
	}

	public BigDecimal getReserveBalance()
	{
		return BigDecimalUtil.createBigDecimal(reserveBalance);
	}

	public String getCurrency()
	{
		return currency;
	}

	public String getCurrencyPair()
	{
		return currencyPair;
	}

	public DustState getDust()
	{
		return dust;
	}

	public void setCurrencyPair(final String currencyPair)
	{
		this.currencyPair = currencyPair;
	}
}
