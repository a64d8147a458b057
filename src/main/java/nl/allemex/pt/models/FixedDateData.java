/*
 * Tracks a last found date and a next attempt time. nextAttempt starts one minute before the time
 * Util.getDateTime returns at construction, so it is already in the past as soon as the object
 * exists.
 */
package nl.allemex.pt.models;

import java.time.LocalDateTime;

import nl.allemex.pt.utils.Util;

public class FixedDateData {
    private LocalDateTime nextAttempt = Util.getDateTime().minusMinutes(1L);
    private LocalDateTime lastFoundDate;

    public FixedDateData(LocalDateTime lastFoundDate) {
        this.lastFoundDate = lastFoundDate;
    }

    public LocalDateTime getNextAttempt() {
        return this.nextAttempt;
    }

    public LocalDateTime getLastFoundDate() {
        return this.lastFoundDate;
    }

    public void setNextAttempt(LocalDateTime nextAttempt) {
        this.nextAttempt = nextAttempt;
    }

    public void setLastFoundDate(LocalDateTime lastFoundDate) {
        this.lastFoundDate = lastFoundDate;
    }
}
