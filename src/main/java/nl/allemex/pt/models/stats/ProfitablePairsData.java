/*
 * Captures, per closed position, the currency pair, its profit taken from the entity's BTC profit,
 * how many times it was bought, and how long the trade lasted in seconds. The duration runs from
 * the first buy to the sale, both read as UTC epoch seconds, and is 0 when either date is missing.
 * Equality compares id, pair and profit, while the hash uses the id alone.
 */
package nl.allemex.pt.models.stats;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.util.Objects;

import nl.allemex.pt.entities.PositionHistoryEntity;

public class ProfitablePairsData implements Serializable {
    private int id;
    private String currencyPair;
    private double profitCurrency;
    private int boughtTimes;
    private long tradeDuration;

    public ProfitablePairsData(PositionHistoryEntity e) {
        this.id = e.getId();
        this.currencyPair = e.getCurrencyPair();
        this.profitCurrency = e.getProfitBTC();
        this.boughtTimes = e.getBoughtTimes();
        if (e.getSoldDate() != null && e.getFirstBoughtDate() != null) {
            // Example: first bought 10:00:00 and sold 10:05:30 on the same day gives 330 seconds.
            this.tradeDuration = e.getSoldDate().toEpochSecond(ZoneOffset.UTC) - e.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC);
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProfitablePairsData that = (ProfitablePairsData) o;
        return id == that.id && Double.compare(that.profitCurrency, profitCurrency) == 0 && Objects.equals(currencyPair, that.currencyPair);
    }

    @Override
    public int hashCode() {
        // Hashing only the id stays consistent with equals, because equal objects must share an
        // id.
        return Objects.hash(id);
    }

    public int getId() {
        return id;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public double getProfitCurrency() {
        return profitCurrency;
    }

    public int getBoughtTimes() {
        return boughtTimes;
    }

    public long getTradeDuration() {
        return tradeDuration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setProfitCurrency(double profitCurrency) {
        this.profitCurrency = profitCurrency;
    }

    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public void setTradeDuration(long tradeDuration) {
        this.tradeDuration = tradeDuration;
    }
}
