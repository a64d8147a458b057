// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.core;

import java.util.Locale;

public enum Exchanges {
    EMPTY, ALRAREN, BINANCE, BINANCEUS, BINANCEFUTURES, BINANCEFUTURESCOIN, BITMEX, BITPANDA, BITTREX, BITTREXUS,
    BYBIT, BYBITFUTURES, COINBASEPRO, FTX, FTXFUTURES, HUOBI, HUOBIUS, KUCOIN, KUCOINFUTURES, OANDA, POLONIEX;

    /**
     * The exchange named by value, ignoring case and surrounding blanks; EMPTY for null or an unknown name.
     */
    public static Exchanges getEnum(String value) {
        if (value != null) {
            for (Exchanges exchange : values()) {
                if (exchange.name().equals(value.trim().toUpperCase(Locale.ROOT))) {
                    return exchange;
                }
            }
        }
        return EMPTY;
    }
}
