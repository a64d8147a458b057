/*
 * MonitoringData with one extra buyProfit value; equals and hashCode also take in the parent's
 * fields through super.
 */
package nl.allemex.pt.models;

import java.io.Serializable;
import java.util.Objects;

public class DCAMonitoringData extends MonitoringData implements Serializable {
  private double buyProfit;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means this never equals a plain
    // MonitoringData, even when their shared fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    DCAMonitoringData that = (DCAMonitoringData) o;
    // Double.compare counts NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
    return Double.compare(that.buyProfit, buyProfit) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), buyProfit);
  }

  public double getBuyProfit() {
    return buyProfit;
  }

  public void setBuyProfit(double buyProfit) {
    this.buyProfit = buyProfit;
  }
}
