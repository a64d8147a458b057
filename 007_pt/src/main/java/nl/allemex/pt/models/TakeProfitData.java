/*
 * Serializable holder for take-profit state: two timestamps and the last profit figure, each
 * exposed through plain getters and setters with no checks.
 */
package nl.allemex.pt.models;

import java.io.Serializable;
import java.time.LocalDateTime;

import nl.allemex.pt.utils.Util;

public class TakeProfitData implements Serializable {
    /**
     * Both timestamps are filled from Util.getDateTime() when the object is built, so neither
     * starts out null.
     */
    private LocalDateTime takeProfitTime = Util.getDateTime();
    private LocalDateTime lastTakeProfitAccess = Util.getDateTime();
    /**
     * Starts at zero until a caller stores a profit.
     */
    private double lastProfit = 0.0D;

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
}
