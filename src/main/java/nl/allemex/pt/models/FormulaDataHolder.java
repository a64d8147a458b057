/*
 * Gathers in one mutable object the data a formula may draw on: strategy values and triggers, a
 * map of boolean values, current and history buy and sell positions, a StatsDDEntity, a reversal
 * position and a last-updated stamp. The fields are package-private, so classes in the models
 * package can set them directly as well as through the setters. No constructor is declared, so a
 * new instance holds null references and a lastUpdated of 0 until it is filled in.
 */
package nl.allemex.pt.models;

import java.util.Map;

import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.stats.StatsDDEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;

public class FormulaDataHolder {
    /**
     * Values and triggers have the same String-to-Double shape, so swapping the two setters still
     * compiles without error.
     */
    Map<String, Double> strategyValues;
    Map<String, Double> strategyTriggers;
    Map<String, Boolean> valuesMap;
    ILogBuyPosition buyPosition;
    ILogSellPosition sellPosition;
    /**
     * History positions use the same interfaces as the current ones. Which slot an instance lands
     * in depends only on which setter the caller uses.
     */
    ILogBuyPosition buyHistoryPosition;
    ILogSellPosition sellHistoryPosition;
    StatsDDEntity statsDDEntity;
    ReversalPositionEntity reversalPosition;
    /**
     * Starts at 0. Nothing here reads a clock, so its unit is whatever the caller stores.
     */
    long lastUpdated;

    public Map<String, Double> getStrategyValues() {
        return this.strategyValues;
    }

    public Map<String, Double> getStrategyTriggers() {
        return this.strategyTriggers;
    }

    public Map<String, Boolean> getValuesMap() {
        return this.valuesMap;
    }

    public ILogBuyPosition getBuyPosition() {
        return this.buyPosition;
    }

    public ILogSellPosition getSellPosition() {
        return this.sellPosition;
    }

    public ILogBuyPosition getBuyHistoryPosition() {
        return this.buyHistoryPosition;
    }

    public ILogSellPosition getSellHistoryPosition() {
        return this.sellHistoryPosition;
    }

    public StatsDDEntity getStatsDDEntity() {
        return this.statsDDEntity;
    }

    public ReversalPositionEntity getReversalPosition() {
        return this.reversalPosition;
    }

    public long getLastUpdated() {
        return this.lastUpdated;
    }

    public void setStrategyValues(Map<String, Double> strategyValues) {
        this.strategyValues = strategyValues;
    }

    public void setStrategyTriggers(Map<String, Double> strategyTriggers) {
        this.strategyTriggers = strategyTriggers;
    }

    public void setValuesMap(Map<String, Boolean> valuesMap) {
        this.valuesMap = valuesMap;
    }

    public void setBuyPosition(ILogBuyPosition buyPosition) {
        this.buyPosition = buyPosition;
    }

    public void setSellPosition(ILogSellPosition sellPosition) {
        this.sellPosition = sellPosition;
    }

    public void setBuyHistoryPosition(ILogBuyPosition buyHistoryPosition) {
        this.buyHistoryPosition = buyHistoryPosition;
    }

    public void setSellHistoryPosition(ILogSellPosition sellHistoryPosition) {
        this.sellHistoryPosition = sellHistoryPosition;
    }

    public void setStatsDDEntity(StatsDDEntity statsDDEntity) {
        this.statsDDEntity = statsDDEntity;
    }

    public void setReversalPosition(ReversalPositionEntity reversalPosition) {
        this.reversalPosition = reversalPosition;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
