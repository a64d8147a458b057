/*
 * JPA entity that stores one indicator reading for an order side: its entry, limit, trigger and
 * current values, a display precision and a text flag. The three-argument constructor picks the
 * decimal count from the StrategyType, and the copy constructor clones the value fields into a new
 * unsaved row. Every double passes through DoubleUtil.normalize in both its setter and its getter.
 * getProcessedName pulls a short label out of a colon-separated name.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import nl.allemex.pt.utils.enums.OrderSide;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.DoubleUtil;

/**
 * Persisted indicator snapshot for one order side, stored in the "evmero" schema. Fields
 * are annotated directly, so JPA reads and writes them without going through the setters.
 */
@Entity
@Table(schema = "evmero")
public class StrategyDataEntity implements Serializable {

    /**
     * Generated through a table-based sequence and 0 until persisted. The copy constructor never
     * copies it, so a copy is saved as a new row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE)
    private int id;
    @Enumerated(EnumType.STRING)
    private OrderSide type;
    private String name;
    private double entryValue;
    private double entryValueLimit;
    private double triggerValue;
    private double currentValue;
    private double currentValuePercentage;
    private int decimals;
    /**
     * Kept as text and starts as the string "false" rather than null.
     */
    private String positive = Boolean.toString(false);
    /**
     * The column is non-null and the database fills in 0 when no value is given, which matches the
     * Java default. It is left out of the copy constructor, equals and hashCode.
     */
    @Column(nullable = false, columnDefinition = "bigint default 0")
    private long orphanedDate;

    /**
     * Not persisted, so an entity loaded from the database has null here and getTradeStrategyName
     * returns an empty string.
     */
    @Transient
    private String tradeStrategyName;

    public StrategyDataEntity() {
    }

    /**
     * With a null strategy, decimals stays 0 and tradeStrategyName stays null. Otherwise the
     * switch sets the precision, for example MACD gives 9, STOCHRSIK gives 5 and any cross, spread
     * or gain family gives 2.
     */
    public StrategyDataEntity(OrderSide type, String name, StrategyType strategy) {
        this.type = type;
        this.name = name;

        if (strategy != null) {
            switch (strategy) {
                case RSI:
                    this.decimals = 0;
                    break;

                case MACD:
                    this.decimals = 9;
                    break;

                case HIGHBB:
                    this.decimals = 1;
                    break;

                case LOWBB:
                    this.decimals = 1;
                    break;

                case BBWIDTH:
                    this.decimals = 1;
                    break;

                case STOCHRSIK:
                    this.decimals = 5;
                    break;

                case STOCHRSID:
                    this.decimals = 5;
                    break;

                case STOCHRSICROSS:
                    this.decimals = 2;
                    break;

                case STOCH:
                    this.decimals = 0;
                    break;

                case EMACROSS:
                case SMACROSS:
                case DEMACROSS:
                case HMACROSS:
                    this.decimals = 2;
                    break;

                case EMASPREAD:
                case SMASPREAD:
                case DEMASPREAD:
                case HMASPREAD:
                    this.decimals = 2;
                    break;

                case EMAGAIN:
                case SMAGAIN:
                case DEMAGAIN:
                case HMAGAIN:
                    this.decimals = 2;
                    break;

                case ANDERSON:
                    this.decimals = 3;
                    break;

                case OBV:
                    this.decimals = 3;
                    break;

                case GAIN:
                    this.decimals = 2;
                    break;

                case LOSS:
                    this.decimals = 2;
                    break;

                // Any StrategyType not listed above gets 8 decimals.
                default:
                    this.decimals = 8;
                    break;
            }

            this.tradeStrategyName = strategy.name();

        }
    }

    /**
     * Passes a null strategy, so decimals is 0 and no strategy name is set.
     */
    public StrategyDataEntity(OrderSide type, String name) {
        this(type, name, null);
    }

    /**
     * Copies through the getters, so each double is normalized again and a null strategy name
     * turns into an empty string. The copy has id 0 and orphanedDate 0.
     */
    public StrategyDataEntity(StrategyDataEntity strategyDataEntity) {
        this.type = strategyDataEntity.getType();
        this.name = strategyDataEntity.getName();
        this.tradeStrategyName = strategyDataEntity.getTradeStrategyName();
        this.entryValue = strategyDataEntity.getEntryValue();
        this.entryValueLimit = strategyDataEntity.getEntryValueLimit();
        this.triggerValue = strategyDataEntity.getTriggerValue();
        this.currentValue = strategyDataEntity.getCurrentValue();
        this.currentValuePercentage = strategyDataEntity.getCurrentValuePercentage();
        this.decimals = strategyDataEntity.getDecimals();
        this.positive = strategyDataEntity.getPositive();
    }

    public OrderSide getType() { return type; }

    public void setType(OrderSide type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Normalizing on read as well as on write covers values that JPA put straight into the field.
     */
    public double getEntryValue() {
        return DoubleUtil.normalize(entryValue);
    }

    public void setEntryValue(double entryValue) {
        this.entryValue = DoubleUtil.normalize(entryValue);
    }

    public double getEntryValueLimit() {
        return DoubleUtil.normalize(entryValueLimit);
    }

    public void setEntryValueLimit(double entryValueLimit) {
        this.entryValueLimit = DoubleUtil.normalize(entryValueLimit);
    }

    public double getCurrentValue() {
        return DoubleUtil.normalize(currentValue);
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = DoubleUtil.normalize(currentValue);
    }

    public double getCurrentValuePercentage() {
        return DoubleUtil.normalize(currentValuePercentage);
    }

    public void setCurrentValuePercentage(double currentValuePercentage) {
        this.currentValuePercentage = DoubleUtil.normalize(currentValuePercentage);
    }

    public String getPositive() {
        return positive;
    }

    public void setPositive(String positive) {
        this.positive = positive;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public double getTriggerValue() {
        return DoubleUtil.normalize(triggerValue);
    }

    public void setTriggerValue(double triggerValue) {
        this.triggerValue = DoubleUtil.normalize(triggerValue);
    }

    public int getId() { return id; }

    public long getOrphanedDate() {
        return orphanedDate;
    }

    public void setOrphanedDate(long orphanedDate) {
        this.orphanedDate = orphanedDate;
    }

    /**
     * Returns an empty string instead of null, including for every entity loaded from the
     * database.
     */
    public String getTradeStrategyName() { return this.tradeStrategyName == null ? "" : this.tradeStrategyName; }

    /**
     * Returns the trimmed text after the first colon, otherwise the whole name. For example, "Buy:
     * RSI" gives "RSI" and "a:b:c" gives "b". A name ending in a colon such as "abc:" splits into
     * one part and is returned unchanged.
     */
    public String getProcessedName() {

        if (this.name == null) {
            return "";
        }

        if (this.name.contains(":") && this.name.split(":").length >= 2) {
            return this.name.split(":")[1].trim();
        } else {
            return this.name;
        }
    }

    /**
     * Compares the raw fields, not the normalized getter values, and ignores tradeStrategyName and
     * orphanedDate. Double.compare counts NaN as equal to NaN and counts 0.0 and -0.0 as
     * different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StrategyDataEntity entity = (StrategyDataEntity) o;
        return id == entity.id &&
                Double.compare(entity.entryValue, entryValue) == 0 &&
                Double.compare(entity.entryValueLimit, entryValueLimit) == 0 &&
                Double.compare(entity.triggerValue, triggerValue) == 0 &&
                Double.compare(entity.currentValue, currentValue) == 0 &&
                Double.compare(entity.currentValuePercentage, currentValuePercentage) == 0 &&
                decimals == entity.decimals &&
                type == entity.type &&
                Objects.equals(name, entity.name) &&
                Objects.equals(positive, entity.positive);
    }

    /**
     * Hashes the same fields that equals compares, so equal entities get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, type, name, entryValue, entryValueLimit, triggerValue, currentValue, currentValuePercentage, decimals, positive);
    }
}
