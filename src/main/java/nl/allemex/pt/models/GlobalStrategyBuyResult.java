/*
 * Packages a buy-side list of TradeSignalEntity signals with two flags, usingProfitPercentage and
 * usingDisabled. Each can be set through the constructor or replaced later through setters.
 */
package nl.allemex.pt.models;

import java.util.List;

import nl.allemex.pt.entities.TradeSignalEntity;

public class GlobalStrategyBuyResult {
    private List<TradeSignalEntity> signals;
    private boolean usingProfitPercentage;
    private boolean usingDisabled;

    /**
     * The list is kept by reference, so changes the caller makes to it afterwards show through
     * getSignals.
     */
    public GlobalStrategyBuyResult(List<TradeSignalEntity> signals, boolean usingProfitPercentage, boolean usingDisabled) {
        this.signals = signals;
        this.usingProfitPercentage = usingProfitPercentage;
        this.usingDisabled = usingDisabled;
    }

    public List<TradeSignalEntity> getSignals() {
        return this.signals;
    }

    public boolean isUsingProfitPercentage() {
        return this.usingProfitPercentage;
    }

    public boolean isUsingDisabled() {
        return this.usingDisabled;
    }

    public void setSignals(List<TradeSignalEntity> signals) {
        this.signals = signals;
    }

    public void setUsingProfitPercentage(boolean usingProfitPercentage) {
        this.usingProfitPercentage = usingProfitPercentage;
    }

    public void setUsingDisabled(boolean usingDisabled) {
        this.usingDisabled = usingDisabled;
    }
}
