/*
 * Exposes Bittrex account and trading operations for the TradingDataAPIClient interface. Each call
 * is delegated to an a_2 built from the key, the secret and an integer, and the string from d() on
 * its result is returned. Queries that take a market treat the word ALL, in any letter case, as a
 * request for every market and call the no-argument form. Buy and sell share placeOrder, which
 * picks a time-in-force value from the order flags and passes everything on as strings.
 */
package com.cf.a.b;

import com.cf.TradingDataAPIClient;
import com.cf.a.a_2;
import com.cf.a.d;

import java.math.BigDecimal;

public class BittrexTradingDataClient implements TradingDataAPIClient{
	
	private static final String ACCOUNT_URL = "https://bittrex.com/api/v1.1/account/";
	
	private final String apiKey;
	private final String secret;
	private final a_2 client;
	/**
	 * The two-argument constructor sets this to 17; it is passed unchanged to the a_2 constructor.
	 */
	private final int extra;
	
	public BittrexTradingDataClient(final String apiKey, final String secret){
		this.apiKey = apiKey;
		this.secret = secret;
		this.extra = 17;
		this.client = new a_2(apiKey, secret, extra);
	}
	
	public BittrexTradingDataClient(final String apiKey, final String secret, final int extra){
		this.apiKey = apiKey;
		this.secret = secret;
		this.extra = extra;
		this.client = new a_2(apiKey, secret, this.extra);
	}

	@Override
	public String getApiKey() {
		return apiKey;
	}

	@Override
	public String getExchange() {
		return "BITTREX";
	}

	@Override
	public String returnBalances(){
		return client.g().d();
	}
	
	@Override
	public String returnFeeInfo(){
		return null;
	}
	
	@Override
	public String returnCompleteBalances(){
		return client.g().d();
	}
	
	@Override
	public String returnCompleteBalancesV1(){
		return client.h().d();
	}

	@Override
	public String returnOpenOrders(String market){
		// A null market throws NullPointerException here, because equalsIgnoreCase is called on
		// it.
		if(market.equalsIgnoreCase("ALL")){
			return client.e().d();
		}else{
			return client.e(market).d();
		}
		
	}
	
	@Override
	public String returnTradeHistory(final String market){
		if(market.equalsIgnoreCase("ALL")){
			return client.f().d();
		}else{
			return client.f(market).d();
		}
	}
	
	@Override
	public String returnTradeHistory(final String market, final int count){
		if(market.equalsIgnoreCase("ALL")){
			return client.f().d();
		}else{
			return client.f(market).d();
		}
	}
	
	@Override
	public String cancelOrder(final String symbol, final String orderId){
		return client.c(symbol, orderId).d();
	}
	
	@Override
	public String moveOrder(final String symbol, final BigDecimal rate){
		throw new RuntimeException("Not implemented - Move Order");
	}
	
	@Override
	public String moveOrder(final String symbol, final BigDecimal quantity, final BigDecimal rate){
		throw new RuntimeException("Not implemented - Move Order");
	}
	
	@Override
	public String getOrder(final String symbol, final String orderId){
		return client.b(symbol, orderId).d();
	}

	@Override
	public String sell(final String market, final BigDecimal rate, final BigDecimal quantity, 
			final boolean marketOrder, final boolean fillOrKill, final boolean immediateOrCancel){
		
		return placeOrder(d.o(), market, d.l(), rate, quantity, 
				marketOrder, fillOrKill, immediateOrCancel);
	}
	
	@Override
	public String buy(final String market, final BigDecimal rate, final BigDecimal quantity, 
			final boolean marketOrder, final boolean fillOrKill, final boolean immediateOrCancel){
		
		return placeOrder(d.n(), market, d.l(), rate, quantity,
				marketOrder, fillOrKill,immediateOrCancel);
	}
	
	private String placeOrder(final String type, final String market, final String orderType, 
			final BigDecimal rate, final BigDecimal quantity,
			final boolean marketOrder, final boolean fillOrKill, final boolean immediateOrCancel){
		String timeEffective = d.p();
		// marketOrder is checked first, so it wins when both flags are set; with neither flag set,
		// the value from d.p() stays.
		if(marketOrder){
			timeEffective = d.r();
		}else if(fillOrKill){
			timeEffective = d.q();
		}
		// Quantity and rate are sent as BigDecimal.toString, which can give exponent notation such
		// as 1E-8 for small values.
		return client.a(type, market, orderType, quantity.toString(), rate.toString(), timeEffective, 
				d.s(), "0").d();
	}
}
