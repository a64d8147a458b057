/*
 * Value key built from a currency pair, a buy/sell string, a TradingFile and a flattened strategy
 * list. Equality and hashing cover all four fields, so it can serve as a map or set key.
 */
package nl.allemex.pt.models;

import java.util.List;
import java.util.stream.Collectors;

import nl.allemex.pt.utils.enums.TradingFile;

public class TrailingKey {
    private String currencyPair;
    private String buyOrSell;
    private TradingFile tradingFile;
    /**
     * Holds the concatenation of each strategy's name and entry value rather than the list itself.
     */
    private String strategies;

    public TrailingKey(String currencyPair, String buyOrSell, TradingFile tradingFile, List<StrategyData> strategies) {
        this.currencyPair = currencyPair;
        this.buyOrSell = buyOrSell;
        this.tradingFile = tradingFile;
        // Joins without a separator and keeps list order. The same strategies in a different order
        // give a different key, and an empty list gives an empty string.
        this.strategies = strategies.stream().map(e -> e.getName() + e.getEntryValue()).collect(Collectors.joining(""));
    }

    public String getCurrencyPair() {
        return currencyPair;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public String getBuyOrSell() {
        return buyOrSell;
    }

    public void setBuyOrSell(String buyOrSell) {
        this.buyOrSell = buyOrSell;
    }

    public TradingFile getTradingFile() {
        return tradingFile;
    }

    public void setTradingFile(TradingFile tradingFile) {
        this.tradingFile = tradingFile;
    }

    public String getStrategies() {
        return strategies;
    }

    public void setStrategies(String strategies) {
        this.strategies = strategies;
    }

    /**
     * String fields are compared null-safely by value. The TradingFile enum is compared by
     * identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrailingKey that = (TrailingKey) o;

        if (currencyPair != null ? !currencyPair.equals(that.currencyPair) : that.currencyPair != null) return false;
        if (buyOrSell != null ? !buyOrSell.equals(that.buyOrSell) : that.buyOrSell != null) return false;
        if (tradingFile != that.tradingFile) return false;
        return strategies != null ? strategies.equals(that.strategies) : that.strategies == null;
    }

    /**
     * Uses the same four fields as equals, so equal keys hash alike. A setter call changes the
     * hash, so a key should not be changed while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = currencyPair != null ? currencyPair.hashCode() : 0;
        result = 31 * result + (buyOrSell != null ? buyOrSell.hashCode() : 0);
        result = 31 * result + (tradingFile != null ? tradingFile.hashCode() : 0);
        result = 31 * result + (strategies != null ? strategies.hashCode() : 0);
        return result;
    }
}
