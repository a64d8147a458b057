/*
 * JPA entity that records one trade made in test mode, tagged with its currency pair. It can be
 * built from a live TradeHistory or from a CachedTradeHistoryEntity; both copy the same fields and
 * narrow the amounts to doubles. The pendingSell flag can only be set by the TradeHistory
 * constructor and its setter. Leverage is optional and reads as 0.0 when absent.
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
import javax.persistence.Table;

@Entity
@Table(schema = "evmero")
public class TestModeTradeHistoryEntity implements Serializable {

    /**
     * Generated through a table-based sequence. Unsaved entities all have id 0, and equals
     * compares the id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private int id;
    private String currencyPair;
    private LocalDateTime date;
    private double rate;
    private double amount;
    private double total;
    private double fee;
    private String orderNumber;
    private String type;
    /**
     * Nullable, so a trade with no leverage is stored as null rather than 0.
     */
    @Column
    private Double leverage;
    /**
     * The column is non-null, and the database fills in false when no value is given.
     */
    @Column(nullable = false, columnDefinition = "boolean default false")
    private boolean pendingSell;

    public TestModeTradeHistoryEntity() {}

    /**
     * Delegates with pendingSell set to false.
     */
    public TestModeTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory) {
        this(currencyPair, tradeHistory, false);
    }

    /**
     * The rate, amount, total and fee of the source must be non-null, because doubleValue is
     * called on each of them.
     */
    public TestModeTradeHistoryEntity(String currencyPair, TradeHistory tradeHistory, boolean pendingSell) {
        this.currencyPair = currencyPair;
        this.date = tradeHistory.getDate();
        this.rate = tradeHistory.getRate().doubleValue();
        this.amount = tradeHistory.getAmount().doubleValue();
        this.total = tradeHistory.getTotal().doubleValue();
        this.fee = tradeHistory.getFee().doubleValue();
        this.orderNumber = tradeHistory.getOrderNumber();
        this.type = tradeHistory.getType();
        // Leverage is copied only when the source has one, otherwise the field stays null.
        if (tradeHistory.getLeverage() != null) {
            this.leverage = tradeHistory.getLeverage().doubleValue();
        }
        this.pendingSell = pendingSell;
    }

    /**
     * Copies the same fields as the TradeHistory constructor. pendingSell is never set here, so it
     * stays false.
     */
    public TestModeTradeHistoryEntity(String currencyPair, CachedTradeHistoryEntity tradeHistory) {
        this.currencyPair = currencyPair;
        this.date = tradeHistory.getDate();
        this.rate = tradeHistory.getRate().doubleValue();
        this.amount = tradeHistory.getAmount().doubleValue();
        this.total = tradeHistory.getTotal().doubleValue();
        this.fee = tradeHistory.getFee().doubleValue();
        this.orderNumber = tradeHistory.getOrderNumber();
        this.type = tradeHistory.getType();
        if (tradeHistory.getLeverage() != null) {
            this.leverage = tradeHistory.getLeverage().doubleValue();
        }
    }

    /**
     * Callers see 0.0 for both a missing and a zero leverage.
     */
    public Double getLeverage() {
        return leverage == null ? 0.0 : leverage;
    }

    public void setLeverage(Double leverage) {
        this.leverage = leverage;
    }

    /**
     * pendingSell is left out of the comparison. Leverage is compared on the raw field, so a null
     * leverage and a 0.0 leverage are unequal even though both getters return 0.0. Objects.equals
     * on the boxed doubles treats NaN as equal to NaN.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestModeTradeHistoryEntity entity = (TestModeTradeHistoryEntity) o;
        return id == entity.id &&
                Objects.equals(currencyPair, entity.currencyPair) &&
                Objects.equals(date, entity.date) &&
                Objects.equals(rate, entity.rate) &&
                Objects.equals(amount, entity.amount) &&
                Objects.equals(total, entity.total) &&
                Objects.equals(fee, entity.fee) &&
                Objects.equals(orderNumber, entity.orderNumber) &&
                Objects.equals(type, entity.type) &&
                Objects.equals(leverage, entity.leverage);
    }

    /**
     * Hashes the same fields that equals compares, so pendingSell does not affect the hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, currencyPair, date, rate, amount, total, fee, orderNumber, type, leverage);
    }

    public int getId() {
        return id;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public double getRate() {
        return rate;
    }

    public double getAmount() {
        return amount;
    }

    public double getTotal() {
        return total;
    }

    public double getFee() {
        return fee;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getType() {
        return type;
    }

    public boolean isPendingSell() { return pendingSell; }

    public void setId(int id) {
        this.id = id;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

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

    public void setPendingSell(boolean pendingSell) {
        this.pendingSell = pendingSell;
    }
}
