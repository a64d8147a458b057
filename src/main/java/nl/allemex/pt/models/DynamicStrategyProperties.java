/*
 * Bundles named boolean results, named numeric values and a buy and a sell position into one
 * object to pass around. The constructor and setters store the references as given, with no
 * copying or null checks. The maps therefore stay shared with the caller, and later changes on
 * either side show on both.
 */
package nl.allemex.pt.models;

import java.util.Map;

import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;

public class DynamicStrategyProperties {
    private Map<String, Boolean> strategyResults;
    private Map<String, Double> strategyValues;
    private ILogBuyPosition buyPosition;
    private ILogSellPosition sellPosition;

    public Map<String, Boolean> getStrategyResults() {
        return this.strategyResults;
    }

    public Map<String, Double> getStrategyValues() {
        return this.strategyValues;
    }

    public ILogBuyPosition getBuyPosition() {
        return this.buyPosition;
    }

    public ILogSellPosition getSellPosition() {
        return this.sellPosition;
    }

    public void setStrategyResults(Map<String, Boolean> strategyResults) {
        this.strategyResults = strategyResults;
    }

    public void setStrategyValues(Map<String, Double> strategyValues) {
        this.strategyValues = strategyValues;
    }

    public void setBuyPosition(ILogBuyPosition buyPosition) {
        this.buyPosition = buyPosition;
    }

    public void setSellPosition(ILogSellPosition sellPosition) {
        this.sellPosition = sellPosition;
    }

    /**
     * This is the only constructor, so every instance starts with all four references set,
     * possibly to null.
     */
    public DynamicStrategyProperties(Map<String, Boolean> strategyResults, Map<String, Double> strategyValues, ILogBuyPosition buyPosition, ILogSellPosition sellPosition) {
        this.strategyResults = strategyResults;
        this.strategyValues = strategyValues;
        this.buyPosition = buyPosition;
        this.sellPosition = sellPosition;
    }
}
