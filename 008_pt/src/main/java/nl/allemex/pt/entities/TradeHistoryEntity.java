/*
 * JPA entity for a recorded trade, built from a TradeHistory. The BigDecimal amounts are narrowed
 * to doubles and leverage is optional. Unlike the test-mode trade entity, it has no currency pair
 * or pending-sell flag. equals and hashCode cover the id and every stored field.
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
public class TradeHistoryEntity implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private int id;
    private LocalDateTime date;
    private double rate;
    private double amount;
    private double total;
    private double fee;
    private String orderNumber;
    private String type;
    /**
     * Nullable, so a trade with no leverage is stored as null.
     */
    @Column
    private Double leverage;

    /**
     * Package-private, so code outside this package must use the TradeHistory constructor.
     */
    TradeHistoryEntity() {}

    /**
     * The rate, amount, total and fee must be non-null. Leverage is copied only when present,
     * otherwise it stays null.
     */
    public TradeHistoryEntity(TradeHistory tradeHistory) {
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
     * Reports a missing leverage as 0.0, so callers cannot tell it apart from a real zero.
     */
    public Double getLeverage() {
        return leverage == null ? 0.0 : leverage;
    }

    /**
     * Leverage is compared on the raw field, so null and 0.0 count as different even though both
     * read as 0.0. Two unsaved entities both have id 0 and are compared on their data alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TradeHistoryEntity entity = (TradeHistoryEntity) o;
        return id == entity.id &&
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
     * Hashes exactly the fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, date, rate, amount, total, fee, orderNumber, type, leverage);
    }

    public int getId() {
        return id;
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

    public void setId(int id) {
        this.id = id;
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

    public void setLeverage(Double leverage) {
        this.leverage = leverage;
    }
}
