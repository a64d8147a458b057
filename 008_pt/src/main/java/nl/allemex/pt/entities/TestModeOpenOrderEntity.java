/*
 * JPA entity that holds one open order for test mode, keyed by its order number. The constructor
 * copies an OpenOrder and narrows its BigDecimal rate, amount and total to doubles. toString
 * renders the entity as JSON.
 */
package nl.allemex.pt.entities;

import com.google.gson.Gson;
import com.evmero.data.dto.generic.OpenOrder;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "evmero")
public class TestModeOpenOrderEntity implements Serializable {

    /**
     * The key is taken from the source order, not generated, so it must be set before the entity
     * is saved.
     */
    @Id
    private String orderNumber;
    private String currencyPair;
    private String type;
    private double rate;
    private double amount;
    private double total;

    /**
     * Leaves every field null or 0 until the setters or JPA fill it.
     */
    public TestModeOpenOrderEntity() {}

    /**
     * The rate, amount and total must be non-null, because doubleValue is called on each of them.
     */
    public TestModeOpenOrderEntity(String currencyPair, OpenOrder openOrder) {
        this.currencyPair = currencyPair;
        this.orderNumber = openOrder.getOrderNumber();
        this.type = openOrder.getType();
        this.rate = openOrder.getRate().doubleValue();
        this.amount = openOrder.getAmount().doubleValue();
        this.total = openOrder.getTotal().doubleValue();
    }

    /**
     * Builds a new Gson on each call and serializes every field by reflection.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public String getType() {
        return type;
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

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setType(String type) {
        this.type = type;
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
}
