/*
 * Keeps a take-profit time, a last-access time, the last profit and a safety flag, each with a
 * plain getter and setter. Both times start at Util.getDateTime() when the object is created,
 * lastProfit starts at 0 and safetyArmed at false.
 */
package nl.allemex.pt.models;

import java.io.Serializable;
import java.time.LocalDateTime;

import nl.allemex.pt.utils.Util;

public class TakeProfitData implements Serializable {

    /**
     * Both fields are filled by separate calls during construction, so the two start times come
     * from two reads rather than one shared value.
     */
    private LocalDateTime takeProfitTime = Util.getDateTime();
    private LocalDateTime lastTakeProfitAccess = Util.getDateTime();
    private double lastProfit = 0;
    private boolean safetyArmed = false;

    public LocalDateTime getTakeProfitTime() {
        return takeProfitTime;
    }

    public void setTakeProfitTime(LocalDateTime takeProfitTime) {
        this.takeProfitTime = takeProfitTime;
    }

    public LocalDateTime getLastTakeProfitAccess() {
        return lastTakeProfitAccess;
    }

    public void setLastTakeProfitAccess(LocalDateTime lastTakeProfitAccess) {
        this.lastTakeProfitAccess = lastTakeProfitAccess;
    }

    public double getLastProfit() {
        return lastProfit;
    }

    public void setLastProfit(double lastProfit) {
        this.lastProfit = lastProfit;
    }

    public boolean isSafetyArmed() {
        return safetyArmed;
    }

    public void setSafetyArmed(boolean safetyArmed) {
        this.safetyArmed = safetyArmed;
    }

}
