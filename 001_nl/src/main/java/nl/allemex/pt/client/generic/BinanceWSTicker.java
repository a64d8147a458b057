/*
 * Websocket listener for the 24-hour ticker stream that stores the latest raw message and
 * refreshes a shared price map on every message.
 */
package nl.allemex.pt.client.generic;

import com.google.gson.JsonArray;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.websocket.BinanceWebSocketAdapter24Ticker;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinanceWSTicker extends BinanceWebSocketAdapter24Ticker {

    public static final String[] result = {""};
    public static final Map<String, BigDecimal> priceMap = new ConcurrentHashMap<>();
    private static BinanceApi binance;

    public BinanceWSTicker(BinanceApi binance) {
        this.binance = binance;
    }

    public void onMessage(JsonArray response) {
        result[0] = response.toString();
        // Prices come from a call on the stored client, not from the message; putAll adds or
        // replaces entries but never removes pairs.
        priceMap.putAll(binance.pricesMap());
    }
}
