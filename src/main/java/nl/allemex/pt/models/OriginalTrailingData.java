/*
 * Mutable trailing state made of a last signal, a rebound counter, an original value, first and
 * last trail times, and a separate trailing value. reset clears the signal, counter and original
 * value but keeps both times and trailingValue. equals and hashCode ignore trailingValue, so
 * changing it never changes equality or the hash.
 */
package nl.allemex.pt.models;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import nl.allemex.pt.utils.Util;

public class OriginalTrailingData implements Serializable {
  private boolean lastSignal;
  private int reboundCounter;
  private double originalValue;
  private LocalDateTime firstTrailTime;
  private LocalDateTime lastTrailTime;
  private double trailingValue;

  /**
   * Sets firstTrailTime to now and lastTrailTime one minute earlier, so a start at 12:00 gives a
   * last trail time of 11:59.
   */
  public OriginalTrailingData() {
    firstTrailTime = Util.getDateTime();
    lastTrailTime = Util.getDateTime().minusMinutes(1);
  }

  /**
   * trailingValue is not among these parameters and stays 0.0.
   */
  public OriginalTrailingData(boolean lastSignal, int reboundCounter, double originalValue, LocalDateTime firstTrailTime, LocalDateTime lastTrailTime) {
    this.lastSignal = lastSignal;
    this.reboundCounter = reboundCounter;
    this.originalValue = originalValue;
    this.firstTrailTime = firstTrailTime;
    this.lastTrailTime = lastTrailTime;
  }

  public boolean getLastSignal() {
    return lastSignal;
  }


  /**
   * Leaves firstTrailTime, lastTrailTime and trailingValue untouched, so an instance that was
   * reset still differs from a new one when their times differ.
   */
  public void reset() {
    this.lastSignal = false;
    this.reboundCounter = 0;
    this.originalValue = 0;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OriginalTrailingData that = (OriginalTrailingData) o;
    // reboundCounter is an int widened to double here, which gives the same result as comparing
    // the ints with ==.
    return that.lastSignal == lastSignal
        && Double.compare(that.reboundCounter, reboundCounter) == 0 &&
        Double.compare(that.originalValue, originalValue) == 0 &&
        Objects.equals(firstTrailTime, that.firstTrailTime) &&
        Objects.equals(lastTrailTime, that.lastTrailTime);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, which keeps equal objects with equal hashes.
    return Objects.hash(lastSignal, reboundCounter, originalValue, firstTrailTime, lastTrailTime);
  }

  public void setTrailingValue(double trailingValue) {
    this.trailingValue = trailingValue;
  }

  public double getTrailingValue() {
    return trailingValue;
  }

  public int getReboundCounter() {
    return reboundCounter;
  }

  public double getOriginalValue() {
    return originalValue;
  }

  public LocalDateTime getFirstTrailTime() {
    return firstTrailTime;
  }

  public LocalDateTime getLastTrailTime() {
    return lastTrailTime;
  }

  public void setLastSignal(boolean lastSignal) {
    this.lastSignal = lastSignal;
  }

  public void setReboundCounter(int reboundCounter) {
    this.reboundCounter = reboundCounter;
  }

  public void setOriginalValue(double originalValue) {
    this.originalValue = originalValue;
  }

  public void setFirstTrailTime(LocalDateTime firstTrailTime) {
    this.firstTrailTime = firstTrailTime;
  }

  public void setLastTrailTime(LocalDateTime lastTrailTime) {
    this.lastTrailTime = lastTrailTime;
  }
}
