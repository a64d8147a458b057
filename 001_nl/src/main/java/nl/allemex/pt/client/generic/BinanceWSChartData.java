/*
 * Websocket listener for one currency pair's kline stream that keeps only the newest message, as a
 * JSON string.
 */
package nl.allemex.pt.client.generic;

import com.google.gson.JsonObject;
import com.webcerebrium.binance.websocket.BinanceWebSocketAdapterKline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinanceWSChartData extends BinanceWebSocketAdapterKline {

    private final String currencyPair;
    /**
     * Shared by all listeners and keyed by currency pair, so each message overwrites the previous
     * one for that pair.
     */
    public static final Map<String, String> result = new ConcurrentHashMap<>();

    public BinanceWSChartData(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void onMessage(JsonObject response) {
        result.put(currencyPair, response.toString());
    }
}
