/*
 * Records that a currency pair is blocked until a given time, along with who blocked it.
 */
package nl.allemex.pt.models;

import java.time.LocalDateTime;

import nl.allemex.pt.utils.Util;

public class BlockedCurrency {
  private String currencyPair;
  private LocalDateTime blockedUntil;
  private String blockedBy;

  public BlockedCurrency(String currencyPair, LocalDateTime blockedUntil, String blockedBy) {
    this.currencyPair = currencyPair;
    this.blockedUntil = blockedUntil;
    this.blockedBy = blockedBy;
  }

  /**
   * Relative form: blockedUntil is the current time from Util.getDateTime plus the given seconds,
   * so 300 gives five minutes from now. blockedBy becomes an empty string rather than staying
   * null, and a negative count gives a time already in the past.
   */
  public BlockedCurrency(String currencyPair, long seconds) {
    this.currencyPair = currencyPair;
    this.blockedUntil = Util.getDateTime().plusSeconds(seconds);
    this.blockedBy = "";
  }

  public String getCurrencyPair() {
    return currencyPair;
  }

  public LocalDateTime getBlockedUntil() {
    return blockedUntil;
  }

  public String getBlockedBy() {
    return blockedBy;
  }

  public void setCurrencyPair(String currencyPair) {
    this.currencyPair = currencyPair;
  }

  public void setBlockedUntil(LocalDateTime blockedUntil) {
    this.blockedUntil = blockedUntil;
  }

  public void setBlockedBy(String blockedBy) {
    this.blockedBy = blockedBy;
  }

}
