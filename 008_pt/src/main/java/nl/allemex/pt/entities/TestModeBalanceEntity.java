/*
 * JPA entity that keeps one balance snapshot per currency for test mode. The constructor narrows
 * the BigDecimal amounts of a CompleteBalance to doubles for storage, and the getters turn them
 * back into BigDecimal through BigDecimalUtil.createBigDecimal.
 */
package nl.allemex.pt.entities;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.map.generic.DustState;
import com.evmero.exchange.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "evmero")
public class TestModeBalanceEntity implements Serializable {

    /**
     * The currency is the primary key, so there is one row per currency.
     */
    @Id
    private String currency;
    private String currencyPair;
    private double available;
    private double onOrders;
    private double btcValue;
    private double reserveBalance;
    /**
     * Stays UNKNOWN when the no-argument constructor is used.
     */
    private DustState dust = DustState.UNKNOWN;

    /**
     * Uses empty strings and zeros rather than nulls, so the getters never meet a null.
     */
    public TestModeBalanceEntity() {
        this.currency = "";
        this.currencyPair = "";
        this.available = 0.0;
        this.onOrders = 0.0;
        this.btcValue = 0.0;
        this.reserveBalance = 0.0;
    }

    /**
     * Calls doubleValue on each amount, so the balance and all four amounts must be non-null.
     * Precision finer than a double can hold is lost.
     */
    public TestModeBalanceEntity(String currency, CompleteBalance completeBalance) {
        this.currency = currency;
        this.currencyPair = completeBalance.getCurrencyPair();
        this.available = completeBalance.getAvailable().doubleValue();
        this.onOrders = completeBalance.getOnOrders().doubleValue();
        this.btcValue = completeBalance.getBtcValue().doubleValue();
        this.reserveBalance = completeBalance.getReserveBalance().doubleValue();
        this.dust = completeBalance.getDust();
    }

    public BigDecimal getAvailable() {
        return BigDecimalUtil.createBigDecimal(available);
    }

    public BigDecimal getOnOrders() {
        return BigDecimalUtil.createBigDecimal(onOrders);
    }

    public BigDecimal getBtcValue() {
        return BigDecimalUtil.createBigDecimal(btcValue);
    }

    public BigDecimal getReserveBalance() {
        return BigDecimalUtil.createBigDecimal(reserveBalance);
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public DustState getDust() {
        return dust;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }
}
