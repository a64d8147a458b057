/*
 * Records that a currency pair is blocked until a moment stored as epoch seconds, plus the name of
 * whoever set the block. Callers can give that moment as raw seconds, as a LocalDateTime read as
 * UTC, or as an offset from Util.getDateTimeSeconds().
 */
package nl.allemex.pt.models;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import nl.allemex.pt.utils.Util;

public class BlockedCurrency {
    private String currencyPair;
    private long blockedUntil;
    private String blockedBy;

    public BlockedCurrency(String currencyPair, long blockedUntil, String strategyName) {
        this.currencyPair = currencyPair;
        this.blockedUntil = blockedUntil;
        this.blockedBy = strategyName;
    }

    public BlockedCurrency(String currencyPair, LocalDateTime blockedUntil, String strategyName) {
        this.currencyPair = currencyPair;
        // The LocalDateTime is read as UTC, so a time one minute past the epoch becomes 60. It
        // must be non-null or toEpochSecond throws.
        this.blockedUntil = blockedUntil.toEpochSecond(ZoneOffset.UTC);
        this.blockedBy = strategyName;
    }

    public BlockedCurrency(String currencyPair, long secondsFromNow) {
        this.currencyPair = currencyPair;
        // For example, if Util.getDateTimeSeconds() returns 1000 and secondsFromNow is 300,
        // blockedUntil becomes 1300.
        this.blockedUntil = Util.getDateTimeSeconds() + secondsFromNow;
        // Relative blocks get an empty blocker name instead of null.
        this.blockedBy = "";
    }

    public String getCurrencyPair() {
        return this.currencyPair;
    }

    public long getBlockedUntil() {
        return this.blockedUntil;
    }

    public String getBlockedBy() {
        return this.blockedBy;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setBlockedUntil(long blockedUntil) {
        this.blockedUntil = blockedUntil;
    }

    public void setBlockedBy(String blockedBy) {
        this.blockedBy = blockedBy;
    }
}
