// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

import java.time.LocalDateTime;

/**
 * How often one address (or exchange call) was requested, and when last.
 */
public class CallCounterData {

    private final String url;
    private long totalCalls;
    private LocalDateTime lastCallTime;

    public CallCounterData(String url) {
        this.url = url;
    }

    public synchronized void count(LocalDateTime time) {
        totalCalls++;
        lastCallTime = time;
    }

    public String getUrl() {
        return url;
    }

    public synchronized long getTotalCalls() {
        return totalCalls;
    }

    public synchronized LocalDateTime getLastCallTime() {
        return lastCallTime;
    }
}
