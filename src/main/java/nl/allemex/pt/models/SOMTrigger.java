package nl.allemex.pt.models;

import nl.allemex.pt.utils.types.StopLossMode;

/**
 * A sell-only-mode trigger as stored per section and pair. A new instance is the disabled state.
 */
public class SOMTrigger {
    private boolean enabled;
    private double entry;
    private double exit;
    private StopLossMode action;
    private String triggerMarket = "";
    /**
     * Epoch seconds at which the trigger was switched on.
     */
    private long enabledTime;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getEntry() {
        return entry;
    }

    public void setEntry(double entry) {
        this.entry = entry;
    }

    public double getExit() {
        return exit;
    }

    public void setExit(double exit) {
        this.exit = exit;
    }

    public StopLossMode getAction() {
        return action;
    }

    public void setAction(StopLossMode action) {
        this.action = action;
    }

    public String getTriggerMarket() {
        return triggerMarket;
    }

    public void setTriggerMarket(String triggerMarket) {
        this.triggerMarket = triggerMarket;
    }

    public long getEnabledTime() {
        return enabledTime;
    }

    public void setEnabledTime(long enabledTime) {
        this.enabledTime = enabledTime;
    }
}
