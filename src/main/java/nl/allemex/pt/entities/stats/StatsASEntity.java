/*
 * JPA entity with one row per position id, holding the position's sold date as a long, its lowest
 * and highest price, and its lowest, highest and current percentage. equals compares every field,
 * not just the id, so two instances for the same position with different figures are not equal.
 * hashCode uses the same fields, which keeps the two consistent for use in hash-based collections.
 */
package nl.allemex.pt.entities.stats;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class StatsASEntity implements Serializable {
  /**
   * Primary key; as an int field it is 0 until it is set.
   */
  @Id
  private int positionId;
  /**
   * Kept as a plain long rather than a date type, so the unit and epoch are whatever callers
   * store.
   */
  private long positionSoldDate;
  private double lowestPrice;
  private double highestPrice;
  private double lowestPerc;
  private double highestPerc;
  private double currentPerc;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StatsASEntity that = (StatsASEntity) o;
    // Double.compare keeps equals consistent with hashCode, which boxes the doubles, so two NaN
    // values count as equal in both.
    return positionId == that.positionId &&
        positionSoldDate == that.positionSoldDate &&
        Double.compare(that.lowestPrice, lowestPrice) == 0 &&
        Double.compare(that.highestPrice, highestPrice) == 0 &&
        Double.compare(that.lowestPerc, lowestPerc) == 0 &&
        Double.compare(that.highestPerc, highestPerc) == 0 &&
        Double.compare(that.currentPerc, currentPerc) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(positionId, positionSoldDate, lowestPrice, highestPrice, lowestPerc, highestPerc, currentPerc);
  }

  public int getPositionId() {
    return positionId;
  }

  public long getPositionSoldDate() {
    return positionSoldDate;
  }

  public double getLowestPrice() {
    return lowestPrice;
  }

  public double getHighestPrice() {
    return highestPrice;
  }

  public double getLowestPerc() {
    return lowestPerc;
  }

  public double getHighestPerc() {
    return highestPerc;
  }

  public double getCurrentPerc() {
    return currentPerc;
  }

  public void setPositionId(int positionId) {
    this.positionId = positionId;
  }

  public void setPositionSoldDate(long positionSoldDate) {
    this.positionSoldDate = positionSoldDate;
  }

  public void setLowestPrice(double lowestPrice) {
    this.lowestPrice = lowestPrice;
  }

  public void setHighestPrice(double highestPrice) {
    this.highestPrice = highestPrice;
  }

  public void setLowestPerc(double lowestPerc) {
    this.lowestPerc = lowestPerc;
  }

  public void setHighestPerc(double highestPerc) {
    this.highestPerc = highestPerc;
  }

  public void setCurrentPerc(double currentPerc) {
    this.currentPerc = currentPerc;
  }

}
