/*
 * Keeps Binance websocket streams open and serves the last message each one pushed, instead of
 * fetching on every call. Each read reopens its session if it is missing or closed, then returns
 * what the listener classes last stored in their static holders.
 */
package nl.allemex.pt.client.generic;

import com.cf.data.model.generic.ChartDataCache;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.datatype.BinanceInterval;
import com.webcerebrium.binance.datatype.BinanceSymbol;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.api.Session;

public class BinanceWS {

    private static BinanceApi binance;
    private static Session session;    //ws-session
    /**
     * Holds one kline session per cache object, matched by the cache's equals and hashCode.
     */
    private static Map<ChartDataCache, Session> chartSessions = new HashMap<>();

    public BinanceWS(BinanceApi binance) {
        this.binance = binance;
    }

    public String returnTicker() {
        try {
            if (session == null || !session.isOpen()) {
                session = binance.websocketTicker(new BinanceWSTicker(binance));
            }
            // No ticker message may have arrived yet right after opening, so this can return the
            // initial empty string.
            return BinanceWSTicker.result[0];
        } catch (Throwable e) {
            throw new IllegalStateException("Unable to read Binance ticker", e);
        }
    }

    public String returnChartData(ChartDataCache chartDataCache, BinanceInterval binanceInterval) {
        try {
            Session session = chartSessions.get(chartDataCache);

            if (session == null || !session.isOpen()) {
                BinanceSymbol symbol = BinanceSymbol.valueOf(chartDataCache.currencyPair);
                Session chartSession = binance.websocketKlines(symbol, binanceInterval, new BinanceWSChartData(chartDataCache.currencyPair));
                chartSessions.put(chartDataCache, chartSession);
            }
            // Until the first kline message for this pair arrives, the default "{}" is returned.
            return BinanceWSChartData.result.getOrDefault(chartDataCache.currencyPair, "{}");
        } catch (Throwable e) {
            throw new IllegalStateException("Unable to read Binance chart data", e);
        }
    }
}
