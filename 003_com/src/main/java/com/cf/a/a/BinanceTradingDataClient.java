/*
 * Reads Binance account data and places orders for the TradingDataAPIClient interface, wrapping
 * one BinanceApi created from the key and secret. Query methods return the library's result either
 * through toString or as JSON from Gson. A BinanceApiException becomes its message string instead
 * of being thrown. Buy and sell both go through placeOrder, which always submits a LIMIT order and
 * picks the time-in-force from the flags.
 */
package com.cf.a.a;

import com.cf.TradingDataAPIClient;
import com.google.gson.Gson;
import com.webcerebrium.binance.api.BinanceApi;
import com.webcerebrium.binance.api.BinanceApiException;
import com.webcerebrium.binance.datatype.BinanceOrderPlacement;
import com.webcerebrium.binance.datatype.BinanceOrderSide;
import com.webcerebrium.binance.datatype.BinanceOrderType;
import com.webcerebrium.binance.datatype.BinanceSymbol;
import com.webcerebrium.binance.datatype.BinanceTimeInForce;

import java.math.BigDecimal;

public class BinanceTradingDataClient implements TradingDataAPIClient {

	/**
	 * Kept so that getApiKey can return it.
	 */
	private final String apiKey;
	private final String apiSecret;

	private final BinanceApi api;

	public BinanceTradingDataClient(final String apiKey, final String secret) {
		this.apiKey = apiKey;
		this.apiSecret = secret;
		this.api = new BinanceApi(apiKey, secret);
	}

	@Override
	public String getApiKey() {
		return apiKey;
	}

	@Override
	public String getExchange() {
		return "BINANCE";
	}

	@Override
	public String returnBalances() {
		String res = "";
		try {
			res = api.balances().toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}
		return res;
	}

	@Override
	public String returnFeeInfo() {
		return null;
	}

	@Override
	public String returnCompleteBalances() {
		String res = "";
		try {
			res = api.balances().toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}

		return res;
	}

	@Override
	public String returnCompleteBalancesV1() {
		return "";
	}

	@Override
	public String returnOpenOrders(String symbol) {
		String res = "";
		try {
			// Gson turns the returned object into JSON text, while the balance methods use
			// toString instead.
			res = new Gson().toJson(api.openOrders(BinanceSymbol.valueOf(symbol)));
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}

		return res;
	}

	@Override
	public String returnTradeHistory(String symbol) {
		String res = "";
		try {
			res = new Gson().toJson(api.myTrades(BinanceSymbol.valueOf(symbol)));
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}

		return res;
	}

	@Override
	public String returnTradeHistory(String symbol, int limit) {
		String res = "";
		try {
			// The middle argument is passed as null, and only the limit comes from the caller.
			res = new Gson().toJson(api.myTrades(BinanceSymbol.valueOf(symbol), null, limit));
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}

		return res;
	}

	@Override
	public String cancelOrder(String symbol, String orderId) {
		String res = "";
		try {
			// Long.valueOf throws NumberFormatException for a non-numeric orderId; that is not a
			// BinanceApiException, so it escapes this method.
			res = new Gson().toJson(api.deleteOrderById(BinanceSymbol.valueOf(symbol), Long.valueOf(orderId)));
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}
		return res;
	}

	@Override
	public String moveOrder(String orderId, BigDecimal newRate) {
		throw new RuntimeException("Not implemented - Move Order");
	}

	@Override
	public String moveOrder(String orderId, BigDecimal newQuantity, BigDecimal newRate) {
		throw new RuntimeException("Not implemented - Move Order");
	}

	@Override
	public String getOrder(String symbol, String orderId) {
		String res = "";
		try {
			res = new Gson().toJson(api.getOrderById(BinanceSymbol.valueOf(symbol), Long.valueOf(orderId)));
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}

		return res;
	}

	@Override
	public String sell(final String symbol, final BigDecimal price, final BigDecimal quantity,
			final boolean marketOrder, final boolean fillOrKill, final boolean immediateOrCancel) {
		return placeOrder(BinanceOrderSide.SELL, symbol, BinanceOrderType.LIMIT, price, quantity, marketOrder,
				fillOrKill);
	}

	@Override
	public String buy(final String symbol, final BigDecimal price, final BigDecimal quantity, final boolean marketOrder,
			final boolean fillOrKill, final boolean immediateOrCancel) {
		return placeOrder(BinanceOrderSide.BUY, symbol, BinanceOrderType.LIMIT, price, quantity, marketOrder,
				fillOrKill);
	}

	private String placeOrder(final BinanceOrderSide side, final String symbol, final BinanceOrderType type,
			final BigDecimal price, final BigDecimal quantity, final boolean marketOrder, final boolean fillOrKill) {
		// Defaults to GOOD_TILL_CANCELLED, so a plain limit order stays open until it fills or is
		// cancelled.
		BinanceTimeInForce timeInForce = BinanceTimeInForce.GOOD_TILL_CANCELLED;;
		String res = "";
		// This check comes first, so marketOrder=true returns NOT_SUPPORTED without a request,
		// even when fillOrKill is also set.
		if (marketOrder) {
			return "NOT_SUPPORTED";
		}
		// fillOrKill switches to IMMEDIATE_OR_CANCEL, so any part that does not fill at once is
		// cancelled instead of left open.
		if (fillOrKill) {
			timeInForce = BinanceTimeInForce.IMMEDIATE_OR_CANCEL;
		}
		try {
			BinanceOrderPlacement order = new BinanceOrderPlacement(BinanceSymbol.valueOf(symbol), side);
			order.setPrice(price);
			order.setType(type);
			order.setQuantity(quantity);
			order.setTimeInForce(timeInForce);
			// The response is returned through toString, not through Gson as in the query methods.
			res = api.createOrder(order).toString();
		} catch (BinanceApiException e) {
			res = e.getMessage();
		}
		return res;
	}
}
