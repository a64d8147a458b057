/*
 * Stores the result of one order as a database row, linked one-to-one to a position history row
 * that loads eagerly whenever this record loads. The constructor copies the order number,
 * resulting trades, unfilled amount and error from an OrderResult into the inherited fields. It
 * also stamps the row with the exchange that is active at that moment. This class declares no
 * setters, so its own fields are fixed at construction, except id, which the database assigns on
 * insert.
 */
package nl.allemex.pt.entities;

import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderResult;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;

import nl.allemex.pt.services.EvmeRoService;

/**
 * Persists a pending order together with the position history it belongs to.
 */
@Entity
public class PendingOrderHistoryEntity extends OrderResultEntity implements Serializable {
    /**
     * The database identity column assigns this value on insert, so it stays 0 on an unsaved
     * instance; two unsaved records then compare equal only through their other fields.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    private String type;
    private LocalDateTime date;
    private String currencyPair;

    /**
     * The constant's name is stored, so reordering the enum's constants keeps existing rows
     * readable, but renaming a constant does not.
     */
    @Enumerated(value = EnumType.STRING)
    private Exchanges exchange;

    @OneToOne(fetch = FetchType.EAGER)
    private PositionHistoryEntity positionHistoryEntity;

    /**
     * JPA needs this no-argument constructor to build instances when it reads rows.
     */
    public PendingOrderHistoryEntity() { }

    public PendingOrderHistoryEntity(OrderResult orderResult, PositionHistoryEntity positionHistoryEntity, LocalDateTime date, String type, String currencyPair){
        // A null orderResult, or a null unfilled amount, throws NullPointerException here. The
        // unfilled amount is stored as a double.
        super(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled().doubleValue(), orderResult.getError(), true);
        this.positionHistoryEntity = positionHistoryEntity;
        this.type = type;
        this.date = date;
        this.currencyPair = currencyPair;

        // The exchange is read from the service rather than passed in, so the record reflects
        // whichever exchange is active when it is built.
        this.exchange = EvmeRoService.getActiveExchange();
    }

    /**
     * Both id and the superclass state take part, and id changes on insert, so hashCode changes
     * after saving; an unsaved record held in a hash-based set can no longer be found there once
     * it is persisted.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PendingOrderHistoryEntity entity = (PendingOrderHistoryEntity) o;
        return id == entity.id && Objects.equals(type, entity.type) && Objects.equals(date, entity.date) && Objects.equals(currencyPair, entity.currencyPair) && exchange == entity.exchange && Objects.equals(positionHistoryEntity, entity.positionHistoryEntity);
    }

    @Override public int hashCode() {
        return Objects.hash(super.hashCode(), id, type, date, currencyPair, exchange, positionHistoryEntity);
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

    public PositionHistoryEntity getPositionHistoryEntity() {
        return positionHistoryEntity;
    }
}
