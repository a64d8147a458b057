/*
 * Persists a placed order as an order result plus the order's type, date, currency pair, exchange
 * and whether it was a DCA order. The constructor copies the order number, resulting trades,
 * unfilled amount and error from an OrderResult into the parent, always marking it done. It also
 * records the exchange that EvmeRoService reports as active at that moment.
 */
package nl.allemex.pt.entities;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderResult;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import nl.allemex.pt.services.EvmeRoService;

@Entity
public class OrderHistoryEntity extends OrderResultEntity implements Serializable {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    private String type;

    private LocalDateTime date;

    private String currencyPair;

    /**
     * Stored as the constant's name, so reordering Exchanges constants does not change saved rows,
     * but renaming one does.
     */
    @Enumerated(value = EnumType.STRING)
    private Exchanges exchange;

    /**
     * The column is non-null with a database default of false, so inserts that omit it store
     * false.
     */
    @Column(nullable = false, columnDefinition = "boolean default false")
    private boolean dca;

    @Enumerated(value = EnumType.STRING)
    private PTOrderTypeOrTime orderTypeOrTime;

    /**
     * Package-private no-argument constructor for JPA to create instances when loading rows.
     */
    OrderHistoryEntity() {
        //No-Arg constructor
    }

    public OrderHistoryEntity(OrderResult orderResult, LocalDateTime date, String type, String currencyPair, boolean dca) {
        // getAmountUnfilled must not return null, since doubleValue is called on it;
        // orderTypeOrTime is not set here and stays null until setOrderTypeOrTime.
        super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled().doubleValue(), orderResult.getError(), true);
        this.type = type;
        this.date = date;
        this.currencyPair = currencyPair;
        this.exchange = EvmeRoService.getActiveExchange();
        this.dca = dca;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The parent's equals runs first and compares its own fields; dca and orderTypeOrTime are
        // not compared here.
        if (!super.equals(o)) {
            return false;
        }
        OrderHistoryEntity entity = (OrderHistoryEntity) o;
        return id == entity.id
                && Objects.equals(type, entity.type)
                && Objects.equals(date, entity.date)
                && Objects.equals(currencyPair, entity.currencyPair)
                && exchange == entity.exchange;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), id, type, date, currencyPair, exchange);
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public Exchanges getExchange() {
        return exchange;
    }

    public boolean isDca() {
        return dca;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public PTOrderTypeOrTime getOrderTypeOrTime() {
        return orderTypeOrTime;
    }

    public void setOrderTypeOrTime(PTOrderTypeOrTime orderTypeOrTime) {
        this.orderTypeOrTime = orderTypeOrTime;
    }
}
