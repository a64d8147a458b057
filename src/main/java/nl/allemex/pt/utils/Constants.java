/*
 * Holds fixed message texts, name prefixes and CoinGecko addresses, all handed out through static
 * getters with no instance state. Two getters depend on runtime state: the dust message asks
 * EvmeRoService for the active exchange on each call, and the price address reads a system
 * property on each call, so their results can change while the program runs.
 */
package nl.allemex.pt.utils;

import com.evmero.data.core.Exchanges;

import nl.allemex.pt.services.EvmeRoService;

public class Constants {

    private static final String coinGeckoSupportedUrl = "https://api.coingecko.com/api/v3/simple/supported_vs_currencies";
    /**
     * Ends with "?" so callers append the query parameters directly, with no separator. The
     * system property coingecko.price_url points it elsewhere (a stand-in).
     */
    private static final String coinGeckoPriceUrl = "https://api.coingecko.com/api/v3/simple/price?";
    public static final String UTC = "UTC";
    public static final String INVALID_STRATEGY_SIGNAL_LICENSE = "Signal license can only use SIGNAL, PROFITPERCENTAGE and GAIN strategy";
    private static final String buyValueBelowDust = "BUY VALUE BELOW DUST";
    private static final String buyValueNotEnoughForContract ="BUY VALUE NOT ENOUGH FOR 1 CONTRACT";

    private static final String maxDcaPairs = "MAX DCA PAIRS";
    private static final String levelxMaxDcaPairs = "LEVELX MAX DCA PAIRS";

    private static final String defaultPrefix = "DEFAULT_";
    private static final String formulaPrefix = "FORMULA - ";

    public static String getBuyValueBelowDust() {
        // BITMEX, BYBIT and BINANCEFUTURESCOIN get the contract-size message and every other
        // exchange gets the dust message; getActiveExchange is called up to three times per call.
        return EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX) || EvmeRoService.getActiveExchange().equals(Exchanges.BYBIT)
            || EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN) ? buyValueNotEnoughForContract : buyValueBelowDust;
    }

    public static String getMaxDcaPairs() {
        return maxDcaPairs;
    }

    public static String getLevelxMaxDcaPairs() {
        return levelxMaxDcaPairs;
    }



    public static String getUTC() {
        return UTC;
    }

    public static String getInvalidStrategySignalLicense() {
        return INVALID_STRATEGY_SIGNAL_LICENSE;
    }

    public static String getDEFAULT() {
        return defaultPrefix;
    }

    public static String getCoinGeckoSupportedUrl() {
        return coinGeckoSupportedUrl;
    }
    public static String getCoinGeckoPriceUrl() {
        // The property is read on every call, so setting it at runtime takes effect on the next
        // call; the constant is used only while the property is unset.
        return System.getProperty("coingecko.price_url", coinGeckoPriceUrl);
    }

    public static String getFormulaString() {
        return formulaPrefix;
    }
}
