/*
 * Serves Binance market data as strings for the PriceDataAPIClient interface through one
 * BinanceApi built from the key and secret. Ticker, depth and 24-hour calls go through the
 * library's typed methods and return their toString text. Chart data and exchange info build REST
 * URLs on the library's base URL and read raw JSON. Every chart overload ends in
 * getChartDataInternal, which maps a period in seconds to a Binance interval before fetching up to
 * 500 klines. A BinanceApiException is caught and its message is returned in place of data, so
 * callers get a string either way.
 */
package com.cf.a.a;

import com.cf.PriceDataAPIClient;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.api.BinanceApiException;
import com.webcerebrium.binance.api.BinanceRequest;
import com.webcerebrium.binance.datatype.BinanceInterval;
import com.webcerebrium.binance.datatype.BinanceSymbol;

public class BinancePriceDataClient implements PriceDataAPIClient {

	private final BinanceApi api;

	public BinancePriceDataClient(final String apiKey, final String secret) {
		api = new BinanceApi(apiKey, secret);
	}

	@Override
	public String returnTicker() {
		String res = "";
		try {
			res = api.allBookTickers().toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}

		return res;
	}

	@Override
	public String returnOrderBook(String symbol) {
		String res = "";
		try {
			res = api.depth(BinanceSymbol.valueOf(symbol)).toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}

		return res;
	}

	@Override
	public String return24hVolume(String symbol) {
		String res = "";
		try {
			res = api.ticker24hr(BinanceSymbol.valueOf(symbol)).toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}
		return res;
	}

	@Override
	public String return24hInfo(String symbol) {
		String res = "";
		try {
			res = api.ticker24hr(BinanceSymbol.valueOf(symbol)).toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}
		return res;
	}

	@Override
	public String returnTradeHistory(String symbol, Long start, Long end) {
		return "";
	}

	@Override
	public String returnTradeHistory(String symbol) {
		return "";
	}

	@Override
	public String getUSDBTCChartData(Long period, Long start) {
		return getChartData("BTCUSDT", period, start);
	}

	@Override
	public String getUSDETHChartData(Long period, Long start) {
		return getChartData("ETHUSDT", period, start);
	}

	@Override
	public String getChartData(String symbol, Long period, Long start) {
		// Supplies a fixed end value so callers without one share the four-argument path; it is
		// multiplied by 1000 later, like the start.
		return getChartData(symbol, period, start, 9999999999L);
	}

	@Override
	public String getChartData(String symbol, Long period, Long start, Long end) {
		// The numbers become strings here and are parsed back in fetchKlines; a null period, start
		// or end throws NullPointerException at toString before any request.
		return getChartDataInternal(symbol, start.toString(), end.toString(), period.toString());
	}
	
	private String getChartDataInternal(String symbol, String start, String end, String period) {
		String res = "";
		try {
			BinanceInterval interval = null;
			// The period is matched as its decimal text, so 300L becomes "300" and selects
			// FIVE_MIN, while a value such as 600 hits the default and returns a message without
			// any request.
			switch (period) {
			case "60":
				interval = BinanceInterval.ONE_MIN;
				break;
			case "180":
				interval = BinanceInterval.THREE_MIN;
				break;
			case "300":
				interval = BinanceInterval.FIVE_MIN;
				break;
			case "900":
				interval = BinanceInterval.FIFTEEN_MIN;
				break;
			case "1800":
				interval = BinanceInterval.THIRTY_MIN;
				break;
			case "3600":
				interval = BinanceInterval.ONE_HOUR;
				break;
			case "7200":
				interval = BinanceInterval.TWO_HOURS;
				break;
			case "14400":
				interval = BinanceInterval.FOUR_HOURS;
				break;
			case "86400":
				interval = BinanceInterval.ONE_DAY;
				break;
			default:
				return String.format("Binance does not support this period");
			}
			// The limit is fixed at 500 klines per call.
			res = fetchKlines(BinanceSymbol.valueOf(symbol), interval, 500, start, end);
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}
		return res;
	}

	@Override
	public String getExchangeInfo() {
		// Builds the URL on the library's base URL instead of using a typed call, and returns the
		// JSON object as text.
		String url = api.getBaseUrl() + "v1/exchangeInfo";
		String res = "";
		try {
			res = new BinanceRequest(url).read().asJsonObject().toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}
		return res;
	}

	private String fetchKlines(BinanceSymbol symbol, BinanceInterval interval, int limit, String time) {
		String url = api.getBaseUrl() + "v1/klines?symbol=" + symbol.get() + "&interval=" + interval.toString()
				+ "&limit=" + limit;
		return new BinanceRequest(url).read().asJsonArray().toString();
	}

	private String fetchKlines(BinanceSymbol symbol, BinanceInterval interval, int limit, String start, String end) {
		// Seconds are multiplied by 1000 into milliseconds, so a start of 1500000000 is sent as
		// startTime=1500000000000.
		String url = api.getBaseUrl() + "v1/klines?symbol=" + symbol.get() + "&interval=" + interval.toString()
				+ "&limit=" + limit + "&startTime=" + Long.parseLong(start) * 1000L
				+ "&endTime=" + Long.parseLong(end) * 1000L;
		return new BinanceRequest(url).read().asJsonArray().toString();
	}
}
