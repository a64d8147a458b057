package nl.allemex.pt.models;

import java.time.LocalDateTime;

/**
 * The stop-loss trigger computed for a pair, kept until lastStoplossAccess passes.
 */
public class StoplossData {
    private double dynamicStoplossTrigger;
    private String stoplossTriggerFormula;
    private boolean validStrategy;
    private LocalDateTime lastStoplossAccess;

    public double getDynamicStoplossTrigger() {
        return dynamicStoplossTrigger;
    }

    public void setDynamicStoplossTrigger(double dynamicStoplossTrigger) {
        this.dynamicStoplossTrigger = dynamicStoplossTrigger;
    }

    public String getStoplossTriggerFormula() {
        return stoplossTriggerFormula;
    }

    public void setStoplossTriggerFormula(String stoplossTriggerFormula) {
        this.stoplossTriggerFormula = stoplossTriggerFormula;
    }

    public boolean isValidStrategy() {
        return validStrategy;
    }

    public void setValidStrategy(boolean validStrategy) {
        this.validStrategy = validStrategy;
    }

    public LocalDateTime getLastStoplossAccess() {
        return lastStoplossAccess;
    }

    public void setLastStoplossAccess(LocalDateTime lastStoplossAccess) {
        this.lastStoplossAccess = lastStoplossAccess;
    }
}
