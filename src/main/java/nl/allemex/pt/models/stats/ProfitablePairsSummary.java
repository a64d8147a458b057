/*
 * Holds one aggregated result per currency pair: its total profit and how many times it was sold,
 * all set through the constructor or the setters.
 */
package nl.allemex.pt.models.stats;

import java.io.Serializable;

public class ProfitablePairsSummary implements Serializable {
    /**
     * Package-private rather than private, so other classes in this package can read and write it
     * directly.
     */
    String currencyPair;
    private double profitCurrency;
    private int soldTimes;

    public ProfitablePairsSummary(String currencyPair, double profitCurrency, int soldTimes) {
        this.currencyPair = currencyPair;
        this.profitCurrency = profitCurrency;
        this.soldTimes = soldTimes;
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public double getProfitCurrency() {
        return profitCurrency;
    }

    public int getSoldTimes() {
        return soldTimes;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setProfitCurrency(double profitCurrency) {
        this.profitCurrency = profitCurrency;
    }

    public void setSoldTimes(int soldTimes) {
        this.soldTimes = soldTimes;
    }
}
