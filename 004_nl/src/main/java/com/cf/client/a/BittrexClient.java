/*
 * Adapts the TradingDataAPIClient contract to the a_2 object built in the constructor. Each data
 * or trading method forwards to one method of api and returns the String that d() gives on its
 * result, without parsing it. buy and sell share placeOrder, which chooses the time value from the
 * order flags before making its single call. Both moveOrder overloads throw, and returnFeeInfo
 * returns null.
 */
package com.cf.client.a;

import com.cf.TradingDataAPIClient;
import com.cf.client.a_2;

import java.math.BigDecimal;

public class BittrexClient implements TradingDataAPIClient {

    private static final String ACCOUNT_URL = "https://bittrex.com/api/v1.1/account/";

    private final String apiKey;
    private final String apiSecret;
    private final int version;

    /**
     * Built once per instance from the same key, secret and version, and used by every request
     * method; the instance keeps no other state that changes.
     */
    private final a_2 api;

    public BittrexClient(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        // The two-argument form always passes version 17; use the three-argument constructor to
        // pass any other value.
        this.version = 17;

        api = new a_2(this.apiKey, this.apiSecret, this.version);
    }

    public BittrexClient(String apiKey, String apiSecret, int version) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.version = version;

        api = new a_2(this.apiKey, this.apiSecret, this.version);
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
    public String returnBalances() {
    	// Uses the same g() chain as returnCompleteBalances, so both methods take the same path.
    	return api.g().d();
    }
    
    @Override
    public String returnFeeInfo() {
        // Callers get null here rather than an exception, so they must check before parsing.
        return null;
    }    

    @Override
    public String returnCompleteBalances() {
        return api.g().d();
    }

    @Override
    public String returnCompleteBalancesV1() {
        return api.h().d();
    }

    @Override
    public String returnOpenOrders(String market) {
        String s = null;
        // "ALL" in any letter case selects the argument-less e(); any other value is passed on as
        // a market name. A null market throws NullPointerException.
        if (market.equalsIgnoreCase("ALL")){
            s = api.e().d();
        }else {
            s = api.e(market).d();
        }
        return s;
    }

    @Override
    public String returnTradeHistory(String market) {
		String s = null;
		// Same ALL rule as returnOpenOrders: f() for all markets, f(market) for one.
		if (market.equalsIgnoreCase("ALL")){
			s = api.f().d();
		}else {
			s = api.f(market).d();
		}
		return s;
    }

    @Override
    public String returnTradeHistory(String market, int limit) {
		String s = null;
		// Branches on ALL exactly as the single-argument overload above does.
		if (market.equalsIgnoreCase("ALL")){
			s = api.f().d();
		}else {
			s = api.f(market).d();
		}
		return s;
    }

    @Override
    public String cancelOrder(String orderNumber, String market) {
        return api.c(orderNumber,market).d();
    }

    @Override
    public String moveOrder(String orderNumber, BigDecimal rate) {
        // Throws RuntimeException for every input, so callers must not route order moves through
        // this client.
        throw new RuntimeException("Not implemented - Move Order");
    }

    @Override
    public String moveOrder(String orderNumber, BigDecimal rate, BigDecimal amount) {
        throw new RuntimeException("Not implemented - Move Order");
    }

    @Override
    public String getOrder(String orderNumber, String market) {
        return api.b(orderNumber,market).d();
    }

    @Override
    public String sell(String currencyPair, BigDecimal rate, BigDecimal amount, boolean immediateOrCancel, boolean fillOrKill, boolean postOnly) {
        // sell and buy differ only in their first argument; both pass the same o() value as
        // marketOrLimit.
        return placeOrder(com.a.a.a.r(), currencyPair, com.a.a.a.o(), rate, amount, immediateOrCancel, fillOrKill, postOnly);
    }

    @Override
    public String buy(String currencyPair, BigDecimal rate, BigDecimal amount, boolean immediateOrCancel, boolean fillOrKill, boolean postOnly) {
        return placeOrder(com.a.a.a.q(), currencyPair, com.a.a.a.o(), rate, amount, immediateOrCancel, fillOrKill, postOnly);
    }

    private String placeOrder(String buyOrSell, String currencyPair, String marketOrLimit, BigDecimal rate, BigDecimal amount, boolean immediateOrCancel, boolean fillOrKill, boolean postOnly) {
        // The s() value is used when neither flag is set. immediateOrCancel is checked first, so
        // when both flags are true the u() value is chosen and fillOrKill has no effect.
        String timeInEffectType = com.a.a.a.s();
        if (immediateOrCancel)
            timeInEffectType = com.a.a.a.u();
        else if (fillOrKill)
            timeInEffectType = com.a.a.a.t();

        // toPlainString keeps numbers out of exponent form: a BigDecimal written as 1E-8 is sent
        // as "0.00000001" rather than "1E-8". A null rate or amount throws NullPointerException
        // before any request is made.
        return api.a(buyOrSell, currencyPair, marketOrLimit, amount.toPlainString(), rate.toPlainString(), timeInEffectType,com.a.a.a.v(),"0").d();
    }
}
