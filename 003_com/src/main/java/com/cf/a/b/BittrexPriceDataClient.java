/*
 * Serves Bittrex public market data for the PriceDataAPIClient interface by calling methods on an
 * a_2 instance and returning the string that d() gives on each result. Chart requests pass through
 * a chain of overloads that ends in getChartDataInternal, which forwards only the symbol and the
 * period text.
 */
package com.cf.a.b;

import com.cf.PriceDataAPIClient;
import com.cf.a.a_2;
import com.cf.a.c_2;

public class BittrexPriceDataClient implements PriceDataAPIClient{
		
	private final String baseUrl;
	private final c_2 helper;
	private final a_2 client;
	
	/**
	 * The default constructor fixes the public v1.1 base URL, while the other constructor appends
	 * /public/ to the root it is given.
	 */
	public BittrexPriceDataClient(){
		baseUrl = "https://bittrex.com/api/v1.1/public/";
		helper = new c_2();
		client = new a_2();
	}
	
	public BittrexPriceDataClient(final String baseUrl){
		this.baseUrl = baseUrl + "/public/";
		helper = new c_2();
		client = new a_2();
	}
	
	@Override
	public String returnTicker() {
		return client.a().d();
		
	}

	@Override
	public String returnOrderBook(final String currencyPair) {
		return client.c(currencyPair).d();
	}

	// Returns the full ticker; the currency pair is not used
	@Override
	public String return24hVolume(String currencyPair) {
		return client.a().d();
	}

	@Override
	public String return24hInfo(String market){
		return "";
	}

	@Override
	public String returnTradeHistory(String market, Long start, Long end) {
		return client.d(market).d();
	}
	
	@Override
	public String returnTradeHistory(String market) {
		return client.d(market).d();
	}

	@Override
	public String getUSDBTCChartData(final Long period, final Long start) {
		// Bittrex pairs are written quote-first with a hyphen, such as USDT-BTC.
		return getChartData("USDT-BTC", period, start);
	}
	
	@Override
	public String getUSDETHChartData(final Long period, final Long start) {
		return getChartData("USDT-ETH", period, start);
	}

	@Override
	public String getChartData(final String symbol, final Long period, final Long start){
		return getChartData(symbol, period, start, 9999999999L);
	}
	
	@Override
	public String getChartData(final String symbol, final Long period, final Long start, final Long end) {
		return getChartDataInternal(symbol, start.toString(), end.toString(), period.toString());
	}
	
	private String getChartDataInternal(final String symbol, final String start, final String end, final String period) {
		return client.a(symbol, period).d();
	}
	
	@Override
	public String getExchangeInfo() {
		return "";
	}
}
