/*
 * Keeps two shared Binance websocket sessions, one on the all-ticker stream and one on a combined
 * kline stream, and serves the latest data their listeners stored. Sessions and stream sets are
 * static, so every instance shares them, while each instance opens sockets with its own
 * BinanceApi. returnChartData tears both sessions down every five minutes and collects the
 * requested kline streams. It reopens the chart socket when the stream set has changed and a
 * three-minute fill window has passed, so new subscriptions are batched into one reconnect.
 */
package nl.allemex.pt.client.generic;

import com.cf.data.model.generic.ChartDataCache;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.datatype.BinanceInterval;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;

public class BinanceWS {

	private static final Logger LOG = LogManager.getLogger(BinanceWS.class);

	private BinanceApi binance;

	private static Session session;
	private static Session chartSession;

	private static Set<String> chartStreams = new HashSet<String>();
	private static Set<String> lastChartStreams = new HashSet<String>();

	public static int counter = 0;

	/**
	 * A deadline, not a past time: once now passes it, both sessions are reset and it moves five
	 * minutes ahead.
	 */
	public static LocalDateTime lastReset = LocalDateTime.now();
	/**
	 * End of the window during which newly added streams wait instead of forcing a reconnect.
	 */
	public static LocalDateTime lastFillReset = LocalDateTime.now();

	public BinanceWS(BinanceApi binance) {
		this.binance = binance;
	}

	public String returnTicker() {
		try {
			if (session == null || !session.isOpen()) {
				// Opened lazily, and reopened whenever the previous session has closed.
				session = binance.websocketTicker("!ticker@arr", new BinanceWSTicker(binance));
			}
			BinanceWSTicker.printRawData = false;
			// If no ticker message has arrived for two minutes, raw logging is switched on in the
			// listener so the next messages appear in the log.
			if (BinanceWSTicker.lastUpdate.isBefore(LocalDateTime.now().minusMinutes(2))) {
				BinanceWSTicker.printRawData = true;
			}

			// Empty string until the first ticker message arrives.
			return BinanceWSTicker.result[0];
		} catch (Throwable e) {
			// Any failure is logged and the last ticker data received is returned.
			LOG.error("ticker websocket failed", e);
			return BinanceWSTicker.result[0];
		}
	}

	public String returnChartData(ChartDataCache cache, BinanceInterval interval) {
		if (lastReset.isBefore(LocalDateTime.now())) {
			if (session != null) {
				session.close();
				try {
					session.disconnect();
				} catch (IOException e) {
				}
			}
			if (chartSession != null) {
				chartSession.close();
				try {
					chartSession.disconnect();
				} catch (IOException e) {
				}
			}
			LOG.debug("temp log - resetting websocket sessions");
			lastReset = LocalDateTime.now().plusMinutes(5);
			// Emptying the last-connected set makes it differ from chartStreams, and the closed
			// chartSession forces the reconnect below. chartStreams itself is kept, so the
			// reopened socket covers every stream requested so far.
			lastChartStreams.clear();
			counter = 0;
		}
		try {
			// For example, pair BTCUSDT with period 300 gives "btcusdt@kline_" followed by the
			// FIVE_MIN interval; a period that secondsToInterval does not map appends "null".
			String stream = cache.currencyPair.toLowerCase() + "@kline_" + secondsToInterval(cache.period);
			if (chartStreams.size() == 0) {
				// The first stream starts the three-minute fill window.
				lastFillReset = LocalDateTime.now().plusMinutes(3);
			}
			if (!chartStreams.contains(stream)) {
				chartStreams.add(stream);
			}
			// reconnect when there is no open session, or when the stream set changed and the fill period is over
			if (chartSession == null || !chartSession.isOpen() || (chartStreams.hashCode() != lastChartStreams.hashCode() && !lastFillReset.isAfter(LocalDateTime.now()))) {

				if (chartSession != null && chartSession.isOpen()) {
					chartSession.disconnect();
					chartSession.close();
				}
				String combinedStreams = "";

				for (String subStream : chartStreams) {
					// Each stream is followed by a slash, so {a, b} becomes "a/b/" in the set's
					// iteration order.
					combinedStreams = String.format("%s%s/", combinedStreams, subStream);
				}
				chartSession = binance.websocketKlines(combinedStreams, new BinanceWSChartData());
				chartSession.setIdleTimeout(5000);
				chartSession.getPolicy().setIdleTimeout(5000);
				// A copy, so later additions to chartStreams register as a change.
				lastChartStreams = new HashSet<String>(chartStreams);
				lastFillReset = LocalDateTime.now().plusMinutes(3);
			}

			// The BinanceWSChartData listener fills this map. The key is the pair as given, not
			// lowercased, joined directly to the interval, and "{}" is returned until an entry
			// exists.
			return BinanceWSChartData.result.getOrDefault(cache.currencyPair + interval, "{}");
		} catch (Throwable e) {
			LOG.error("kline websocket failed", e);
			return "{}";
		}
	}

	/**
	 * Maps a period in seconds to a kline interval; only the ten listed values match, and anything
	 * else returns null.
	 */
	private BinanceInterval secondsToInterval(long period) {
		BinanceInterval result = null;
		switch (String.valueOf(period)) {
		case "60":
			result = BinanceInterval.ONE_MIN;
			break;
		case "180":
			result = BinanceInterval.THREE_MIN;
			break;
		case "300":
			result = BinanceInterval.FIVE_MIN;
			break;
		case "900":
			result = BinanceInterval.FIFTEEN_MIN;
			break;
		case "1800":
			result = BinanceInterval.THIRTY_MIN;
			break;
		case "3600":
			result = BinanceInterval.ONE_HOUR;
			break;
		case "7200":
			result = BinanceInterval.TWO_HOURS;
			break;
		case "14400":
			result = BinanceInterval.FOUR_HOURS;
			break;
		case "21600":
			result = BinanceInterval.SIX_HOURS;
			break;
		case "86400":
			result = BinanceInterval.ONE_DAY;
			break;
		}
		return result;
	}

}
