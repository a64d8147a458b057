package nl.allemex.pt.entities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BuyMode;

/**
 * A sold position that may be bought back (NORMAL), or the buy-back made for one (REBUY). The
 * current, target and delta values are worked out on every pass and are not stored.
 */
@Entity
public class ReversalPositionEntity implements Serializable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	@Enumerated(EnumType.STRING)
	@Column(nullable = false, columnDefinition = "varchar(25) default 'NORMAL'")
	private BuyMode type = BuyMode.NORMAL;

	private String currencyPair;
	private String currency;
	private String base;

	private double avgPrice;
	private double totalAmount;
	/**
	 * The cost of the original position; a buy-back chain carries it over to the next entry.
	 */
	private double totalCost;
	private double fee;
	@Column(nullable = false, columnDefinition = "double default 0")
	private double leverage;
	private boolean crossMargin;
	private int pricePrecision;
	private int boughtTimes;

	@Column(nullable = false)
	private LocalDateTime firstBoughtDate;
	@Column(nullable = false)
	private LocalDateTime lastBoughtDate;

	private String soldOrderNumber;
	private double soldPrice;
	private double soldProfit;
	private double soldAmount;
	private double soldValue;
	private long soldDateEpoch;

	private double totalLoss;
	private double reversalGainProfit;

	private double positiveConversionFactor;
	private double negativeConversionFactor;

	@Transient
	private double percChange;
	@Transient
	private double currentPrice;
	@Transient
	private double currentProfit;
	@Transient
	private double deltaProfit;
	@Transient
	private double targetPrice;
	@Transient
	private double targetProfit;

	/**
	 * Copies the bought side of a sold position: average, amounts, cost, fee, dates, precision,
	 * leverage, margin mode and conversion factors.
	 */
	public void copyCalculatedData(PositionHistoryEntity history) {
		this.avgPrice = history.getAvgPrice();
		this.totalAmount = history.getTotalAmount();
		this.totalCost = history.getTotalCost();
		this.fee = history.getFee();
		this.firstBoughtDate = history.getFirstBoughtDate();
		this.lastBoughtDate = history.getLastBoughtDate();
		this.pricePrecision = history.getPricePrecision();
		this.leverage = history.getLeverage().doubleValue();
		this.crossMargin = history.isCrossMargin();
		this.boughtTimes = history.getBoughtTimes();
		this.percChange = history.getPercChange();
		this.positiveConversionFactor = history.getPositiveConversionFactor();
		this.negativeConversionFactor = history.getNegativeConversionFactor();
	}

	/**
	 * The factor follows the sign of the sold profit; a stored factor of 0 counts as 1.
	 */
	public BigDecimal getConversionFactor() {
		if (soldProfit > 0) {
			return BigDecimal.valueOf(positiveConversionFactor == 0d ? 1d : positiveConversionFactor);
		}
		return BigDecimal.valueOf(negativeConversionFactor == 0d ? 1d : negativeConversionFactor);
	}

	public int getId() {
		return id;
	}

	public BuyMode getType() {
		return type;
	}

	public void setType(BuyMode type) {
		this.type = type;
	}

	public String getCurrencyPair() {
		return currencyPair;
	}

	/**
	 * Also derives currency and base from the pair; a null pair keeps the previous ones.
	 */
	public void setCurrencyPair(String currencyPair) {
		this.currencyPair = currencyPair;
		if (currencyPair != null) {
			this.currency = Util.getCoinCurrency(currencyPair);
			this.base = Util.getBaseCurrency(currencyPair);
		}
	}

	public String getCurrency() {
		return currency;
	}

	public String getBase() {
		return base;
	}

	public double getAvgPrice() {
		return avgPrice;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public double getTotalCost() {
		return totalCost;
	}

	public void setOriginalTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	public double getFee() {
		return fee;
	}

	public BigDecimal getLeverage() {
		return BigDecimal.valueOf(leverage);
	}

	public boolean isCrossMargin() {
		return crossMargin;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public int getBoughtTimes() {
		return boughtTimes;
	}

	public LocalDateTime getFirstBoughtDate() {
		return firstBoughtDate;
	}

	public LocalDateTime getLastBoughtDate() {
		return lastBoughtDate;
	}

	public String getSoldOrderNumber() {
		return soldOrderNumber;
	}

	public void setSoldOrderNumber(String soldOrderNumber) {
		this.soldOrderNumber = soldOrderNumber;
	}

	public double getSoldPrice() {
		return soldPrice;
	}

	public void setSoldPrice(double soldPrice) {
		this.soldPrice = soldPrice;
	}

	public double getSoldProfit() {
		return soldProfit;
	}

	public void setSoldProfit(double soldProfit) {
		this.soldProfit = soldProfit;
	}

	public double getSoldAmount() {
		return soldAmount;
	}

	public void setSoldAmount(double soldAmount) {
		this.soldAmount = soldAmount;
	}

	public double getSoldValue() {
		return soldValue;
	}

	public void setSoldValue(double soldValue) {
		this.soldValue = soldValue;
	}

	public long getSoldDateEpoch() {
		return soldDateEpoch;
	}

	public void setSoldDateEpoch(long soldDateEpoch) {
		this.soldDateEpoch = soldDateEpoch;
	}

	public double getTotalLoss() {
		return totalLoss;
	}

	public void setTotalLoss(double totalLoss) {
		this.totalLoss = totalLoss;
	}

	public double getReversalGainProfit() {
		return reversalGainProfit;
	}

	public void setReversalGainProfit(double reversalGainProfit) {
		this.reversalGainProfit = reversalGainProfit;
	}

	public double getPercChange() {
		return percChange;
	}

	public double getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(double currentPrice) {
		this.currentPrice = currentPrice;
	}

	public double getCurrentProfit() {
		return currentProfit;
	}

	public void setCurrentProfit(double currentProfit) {
		this.currentProfit = currentProfit;
	}

	public double getDeltaProfit() {
		return deltaProfit;
	}

	public void setDeltaProfit(double deltaProfit) {
		this.deltaProfit = deltaProfit;
	}

	public double getTargetPrice() {
		return targetPrice;
	}

	public void setTargetPrice(double targetPrice) {
		this.targetPrice = targetPrice;
	}

	public double getTargetProfit() {
		return targetProfit;
	}

	public void setTargetProfit(double targetProfit) {
		this.targetProfit = targetProfit;
	}
}
