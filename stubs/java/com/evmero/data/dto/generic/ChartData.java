// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.dto.generic;

/**
 * One candle: date is its start in epoch seconds (UTC); volume in the traded coin, quoteVolume in the quote currency.
 */
public class ChartData {

    public final long date;
    private final double high;
    private final double low;
    private final double open;
    private final double close;
    private final double quoteVolume;
    private final double volume;

    public ChartData(long date, double high, double low, double open, double close, double quoteVolume, double volume) {
        this.date = date;
        this.high = high;
        this.low = low;
        this.open = open;
        this.close = close;
        this.quoteVolume = quoteVolume;
        this.volume = volume;
    }

    public long getDate() {
        return date;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getOpen() {
        return open;
    }

    public double getClose() {
        return close;
    }

    public double getQuoteVolume() {
        return quoteVolume;
    }

    public double getVolume() {
        return volume;
    }
}
