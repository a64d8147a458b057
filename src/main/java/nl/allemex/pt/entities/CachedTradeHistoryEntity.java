/*
 * Persists one trade of a currency pair, keyed by its order number, holding amounts as doubles and
 * giving them back as BigDecimal. Constructors build a row from raw epoch seconds and doubles,
 * from BigDecimals with null and blank input replaced, or from a TradeHistory object. Each
 * constructor sets date and dateEpoch from the same instant read as UTC. fixDate fills dateEpoch
 * for rows that carry only date.
 */
package nl.allemex.pt.entities;

import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.utils.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.apache.commons.lang3.StringUtils;

@Entity
public class CachedTradeHistoryEntity implements Serializable {

    private String currencyPair;

    private LocalDateTime date;

    /**
     * The trade time in UTC epoch seconds; queries order by it. 0 means only date is known.
     */
    @Column(columnDefinition = "long default 0")
    private long dateEpoch;

    private double rate;

    private double amount;

    private double total;

    private double fee;

    /**
     * The order number is the primary key, so there is at most one row per order number.
     */
    @Id
    private String orderNumber;

    private String type;

    /**
     * Nullable Double: null means no leverage was given, and getLeverage then returns zero.
     */
    @Column
    private Double leverage;

    private boolean pendingSell;

    private boolean crossMargin;

    private double liqPrice;

    private double markPrice;

    private long firstBoughtDate;

    private long lastBoughtDate;

    /**
     * Package-private no-argument constructor for JPA to create instances when loading rows.
     */
    CachedTradeHistoryEntity() {
        //No-Arg constructor
    }

    /**
     * Derives date from dateEpoch in UTC, so 0 gives 1970-01-01T00:00; leverage stays null, and
     * pendingSell and crossMargin stay false.
     */
    public CachedTradeHistoryEntity(String currencyPair, long dateEpoch, double rate, double amount, double total, double fee, String orderNumber, String type) {
        this.currencyPair = currencyPair;
        this.dateEpoch = dateEpoch;
        this.date = LocalDateTime.ofEpochSecond(dateEpoch, 0, ZoneOffset.UTC);
        this.rate = rate;
        this.amount = amount;
        this.total = total;
        this.fee = fee;
        this.orderNumber = orderNumber;
        this.type = type;
    }

    /**
     * Each null BigDecimal becomes 0.0, so a missing fee or rate is stored as zero rather than
     * failing.
     */
    public CachedTradeHistoryEntity(String currencyPair, long dateEpoch, BigDecimal rate, BigDecimal amount,
                                    BigDecimal total, BigDecimal fee, String orderNumber, String type) {
        this.currencyPair = currencyPair;
        this.dateEpoch = dateEpoch;
        this.date = LocalDateTime.ofEpochSecond(dateEpoch, 0, ZoneOffset.UTC);
        this.rate = rate == null ? 0.0 : rate.doubleValue();
        this.amount = amount == null ? 0.0 : amount.doubleValue();
        this.total = total == null ? 0.0 : total.doubleValue();
        this.fee = fee == null ? 0.0 : fee.doubleValue();
        // A null, empty or whitespace-only order number becomes NEW, so the primary key is never
        // blank; "  " gives NEW.
        this.orderNumber = StringUtils.isBlank(orderNumber) ? "NEW" : orderNumber;
        this.type = type;
    }

    public CachedTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory) {
        this(currencyPair, tradeHistory, false);
    }

    /**
     * Every getter used here except getLeverage must return non-null, or this constructor throws
     * NullPointerException; leverage is copied only when present and otherwise stays null.
     */
    public CachedTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory, boolean pendingSell) {
        this.currencyPair = currencyPair;
        this.date = tradeHistory.getDate();
        this.dateEpoch = tradeHistory.getDate().toEpochSecond(ZoneOffset.UTC);
        this.rate = tradeHistory.getRate().doubleValue();
        this.amount = tradeHistory.getAmount().doubleValue();
        this.total = tradeHistory.getTotal().doubleValue();
        this.fee = tradeHistory.getFee().doubleValue();
        this.orderNumber = tradeHistory.getOrderNumber();
        this.type = tradeHistory.getType();
        if (tradeHistory.getLeverage() != null) {
            this.leverage = tradeHistory.getLeverage().doubleValue();
        }
        this.crossMargin = tradeHistory.isCrossMargin();
        this.pendingSell = pendingSell;
    }

    /**
     * Fills dateEpoch from date for rows that only carry the date, such as rows copied from an
     * older table.
     */
    public void fixDate() {
        // Only a zero dateEpoch is filled, so a nonzero one is kept even if date differs; with
        // date null it stays 0.
        if (dateEpoch == 0 && date != null) {
            dateEpoch = date.toEpochSecond(ZoneOffset.UTC);
        }
    }

    public BigDecimal getRate() {
        // A zero field gives BigDecimal.ZERO directly; any other value goes through
        // BigDecimalUtil.createBigDecimal. The other amount getters below follow the same pattern.
        return rate == 0.0 ? BigDecimal.ZERO: BigDecimalUtil.createBigDecimal(rate);
    }

    public BigDecimal getAmount() {
        return amount == 0.0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(amount);
    }

    public BigDecimal getTotal() {
        return total == 0.0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(total);
    }

    public BigDecimal getFee() {
        return fee == 0.0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(fee);
    }

    public BigDecimal getLeverage() {
        return leverage == null ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(leverage);
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getType() {
        return type;
    }

    public boolean isPendingSell() {
        return pendingSell;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    /**
     * Changes only date; dateEpoch keeps its value, and fixDate refills it only while it is 0.
     */
    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLeverage(Double leverage) {
        this.leverage = leverage;
    }

    public void setPendingSell(boolean pendingSell) {
        this.pendingSell = pendingSell;
    }

    /**
     * No setter exists; dateEpoch changes only through a constructor or fixDate.
     */
    public long getDateEpoch() {
        return dateEpoch;
    }

    public boolean isCrossMargin() {
        return crossMargin;
    }

    public void setCrossMargin(boolean crossMargin) {
        this.crossMargin = crossMargin;
    }

    public BigDecimal getLiqPrice() {
        return liqPrice == 0.0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(liqPrice);
    }

    public void setLiqPrice(double liqPrice) {
        this.liqPrice = liqPrice;
    }

    public BigDecimal getMarkPrice() {
        return markPrice == 0.0 ? BigDecimal.ZERO : BigDecimalUtil.createBigDecimal(markPrice);
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    /**
     * No constructor sets the bought dates, liqPrice or markPrice; they stay 0 until their setters
     * run.
     */
    public long getFirstBoughtDate() {
        return firstBoughtDate;
    }

    public void setFirstBoughtDate(long firstBoughtDate) {
        this.firstBoughtDate = firstBoughtDate;
    }

    public long getLastBoughtDate() {
        return lastBoughtDate;
    }

    public void setLastBoughtDate(long lastBoughtDate) {
        this.lastBoughtDate = lastBoughtDate;
    }
}
