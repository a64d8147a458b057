/*
 * Receives each all-ticker websocket message and publishes it through static fields that BinanceWS
 * reads: the raw array text, merged copies of the BinanceApi book tickers and prices, and the time
 * of the last message.
 */
package nl.allemex.pt.client.generic;

import com.google.gson.JsonArray;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.datatype.BinanceTicker;
import com.webcerebrium.binance.websocket.BinanceWebSocketAdapter24Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BinanceWSTicker extends BinanceWebSocketAdapter24Ticker {

	private static final Logger LOG = LogManager.getLogger(BinanceWSTicker.class);

	/**
	 * One-element array used as a shared mutable holder; BinanceWS returns element 0.
	 */
	public static final String[] result = new String[] { "" };

	public static final Map<String, BinanceTicker> allTickersMap = new ConcurrentHashMap<>();

	public static final Map<String, BigDecimal> pricesMap = new ConcurrentHashMap<>();

	private BinanceApi binance;

	public static LocalDateTime lastUpdate = LocalDateTime.now();

	public static boolean printRawData = false;

	public BinanceWSTicker(BinanceApi binance) {
		this.binance = binance;
	}

	@Override
	public void onMessage(JsonArray msg) {
		result[0] = msg.toString();
		// putAll overwrites entries per symbol but never removes any, so a symbol missing from
		// later snapshots keeps its last value.
		allTickersMap.putAll(binance.allBookTickersMap());
		pricesMap.putAll(binance.pricesMap());
		lastUpdate = LocalDateTime.now();
		// BinanceWS sets this flag when messages have stopped for two minutes.
		if (printRawData) {
			LOG.info("RAW DATA: " + msg.toString());
		}
	}

}
