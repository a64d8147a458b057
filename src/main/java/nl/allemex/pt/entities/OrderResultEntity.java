/*
 * Persists the result of an order: its order number, unfilled amount, error text, a done flag and
 * the trades it produced. The constructor turns each TradeHistory into a TradeHistoryEntity, and
 * cascading saves those trades with the result. OrderHistoryEntity builds on this class.
 */
package nl.allemex.pt.entities;

import com.evmero.data.dto.generic.TradeHistory;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

@Entity
public class OrderResultEntity implements Serializable {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    private String type;

    private LocalDateTime date;

    private String orderNumber;

    private String error;

    private double amountUnfilled;

    /**
     * Kept as a HashSet, so trades that TradeHistoryEntity's equals treats as the same are stored
     * once.
     */
    @OneToMany(cascade = CascadeType.ALL)
    private Set<TradeHistoryEntity> resultingTrades;

    private boolean done;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OrderResultEntity entity = (OrderResultEntity) o;
        // amountUnfilled is boxed and compared with Double.equals, so 0.0 and -0.0 differ and NaN
        // equals NaN.
        return id == entity.id
                && done == entity.done
                && Objects.equals(type, entity.type)
                && Objects.equals(date, entity.date)
                && Objects.equals(orderNumber, entity.orderNumber)
                && Objects.equals(error, entity.error)
                && Objects.equals(amountUnfilled, entity.amountUnfilled)
                && Objects.equals(resultingTrades, entity.resultingTrades);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, date, orderNumber, error, amountUnfilled, resultingTrades, done);
    }

    /**
     * Package-private no-argument constructor for JPA.
     */
    OrderResultEntity() {
        //No-Arg constructor
    }

    /**
     * resultingTrades must not be null, or the loop throws NullPointerException; an empty list
     * gives an empty set. type and date are not set here.
     */
    public OrderResultEntity(String orderNumber, List<TradeHistory> resultingTrades, double amountUnfilled, String error, boolean done) {
        this.orderNumber = orderNumber;
        this.amountUnfilled = amountUnfilled;
        this.resultingTrades = new HashSet<>();
        for(TradeHistory history: resultingTrades) {
            this.resultingTrades.add(new TradeHistoryEntity(history));
        }
        this.error = error;
        this.done = done;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public double getAmountUnfilled() {
        return amountUnfilled;
    }
}
