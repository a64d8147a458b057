/*
 * Sell-side counterpart of GlobalStrategyBuyResult: a TradeSignalEntity list and a usingDisabled
 * flag, with no profit-percentage flag. The list is kept by reference, so later changes by the
 * caller are visible through getSignals.
 */
package nl.allemex.pt.models;

import java.util.List;

import nl.allemex.pt.entities.TradeSignalEntity;

public class GlobalStrategySellResult {
    private List<TradeSignalEntity> signals;
    private boolean usingDisabled;

    public GlobalStrategySellResult(List<TradeSignalEntity> signals, boolean usingDisabled) {
        this.signals = signals;
        this.usingDisabled = usingDisabled;
    }

    public List<TradeSignalEntity> getSignals() {
        return this.signals;
    }

    public boolean isUsingDisabled() {
        return this.usingDisabled;
    }

    public void setSignals(List<TradeSignalEntity> signals) {
        this.signals = signals;
    }

    public void setUsingDisabled(boolean usingDisabled) {
        this.usingDisabled = usingDisabled;
    }
}
