/*
 * Serializable holder of the last take-profit access time and a safety flag. It starts disarmed,
 * with the time taken from Util.getDateTime() at construction.
 */
package nl.allemex.pt.models;

import java.io.Serializable;
import java.time.LocalDateTime;

import nl.allemex.pt.utils.Util;

public class TakeProfitSafetyData implements Serializable
{
    private LocalDateTime lastTakeProfitAccess = Util.getDateTime();
    private boolean safetyArmed = false;

    public LocalDateTime getLastTakeProfitAccess() {
        return lastTakeProfitAccess;
    }

    public void setLastTakeProfitAccess(LocalDateTime lastTakeProfitAccess) {
        this.lastTakeProfitAccess = lastTakeProfitAccess;
    }

    public boolean isSafetyArmed() {
        return safetyArmed;
    }

    public void setSafetyArmed(boolean safetyArmed) {
        this.safetyArmed = safetyArmed;
    }
}
