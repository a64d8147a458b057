/*
 * JPA entity with one row per currency pair, holding the last bought date as a long, the lowest
 * and highest price, and the lowest and highest percentage. equals and hashCode both use all six
 * fields, not only the key, so instances with the same pair but different figures differ.
 */
package nl.allemex.pt.entities.stats;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class StatsDDEntity implements Serializable {
  /**
   * The currency pair string is the primary key, so the table holds at most one row per pair.
   */
  @Id
  private String currencyPair;
  /**
   * A plain long rather than a date type, so its unit is whatever callers store.
   */
  private long lastBoughtDate;
  private double lowestPrice;
  private double highestPrice;
  private double lowestPerc;
  private double highestPerc;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StatsDDEntity that = (StatsDDEntity) o;
    // Primitive fields are compared first, and the pair last with Objects.equals, which also copes
    // with a null pair on either side.
    return lastBoughtDate == that.lastBoughtDate &&
        Double.compare(that.lowestPrice, lowestPrice) == 0 &&
        Double.compare(that.highestPrice, highestPrice) == 0 &&
        Double.compare(that.lowestPerc, lowestPerc) == 0 &&
        Double.compare(that.highestPerc, highestPerc) == 0 &&
        Objects.equals(currencyPair, that.currencyPair);
  }

  @Override
  public int hashCode() {
    return Objects.hash(currencyPair, lastBoughtDate, lowestPrice, highestPrice, lowestPerc, highestPerc);
  }

  public String getCurrencyPair() {
    return currencyPair;
  }

  public long getLastBoughtDate() {
    return lastBoughtDate;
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

  public void setCurrencyPair(String currencyPair) {
    this.currencyPair = currencyPair;
  }

  public void setLastBoughtDate(long lastBoughtDate) {
    this.lastBoughtDate = lastBoughtDate;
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

}
