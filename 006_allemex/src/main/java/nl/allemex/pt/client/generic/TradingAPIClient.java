/*
 * Wraps an exchange-specific trading client picked at construction and forwards each call to it.
 * Balance and trade-history results go through LicenseClient.verify with the delegate's API key
 * and exchange name. Those calls therefore also post to the remote check, and their result may
 * come back replaced by its substitute value. In test mode the API key may be altered before the
 * delegate receives it.
 */
package nl.allemex.pt.client.generic;

import com.cf.TradingDataAPIClient;
import com.cf.client.a.b;
import com.cf.client.b_2;
import com.cf.client.binance.a;
import com.cf.data.map.generic.Exchange;
import com.webcerebrium.binance.api.BinanceApiException;
import nl.allemex.a.LicenseClient;

import java.math.BigDecimal;

public class TradingAPIClient implements TradingDataAPIClient {

	private TradingDataAPIClient delegate;
	/**
	 * When testMode is on and b_2.a rejects the key, "TESTMODE" is appended, so the delegate is
	 * built with the suffixed key; outside test mode the key is passed unchanged.
	 */
	public TradingAPIClient(Exchange exchange, String apiKey, String apiSecret, int botId, boolean testMode) {
		if(testMode) {
			if(!b_2.a(apiKey, exchange.toString())) {
				apiKey += "TESTMODE";
			}
		}
		switch (exchange) {
		case BITTREX:
			// Bittrex and the default client receive botId; the Binance client takes only the key
			// and secret.
			delegate = new b(apiKey, apiSecret, botId);
			break;
		case BINANCE:
			try {
				delegate = new a(apiKey, apiSecret);
			} catch (BinanceApiException e) {
				e.printStackTrace();
				throw new IllegalStateException("Could not create Binance client", e);
			}
			break;
		default:
			delegate = new com.cf.client.b.b(apiKey, apiSecret, botId);
			break;
		}
	}

	@Override
	public String getApiKey() {
		return delegate.getApiKey();
	}

	@Override
	public String getExchange() {
		return delegate.getExchange();
	}

	@Override
	public String returnBalances() {
		return delegate.returnBalances();
	}

	@Override
	public String returnCompleteBalancesV1() {
		return delegate.returnCompleteBalancesV1();
	}
	
	@Override
	public String returnFeeInfo() {
		return delegate.returnFeeInfo();
	}

	@Override
	public String returnCompleteBalances() {
		// The exchange call runs first, as the argument to verify, so it always happens whatever
		// the check decides; only its result may be swapped.
		return LicenseClient.verify(delegate.returnCompleteBalances(), delegate.getApiKey(), delegate.getExchange());
	}

	@Override
	public String returnOpenOrders(String market) {
		return delegate.returnOpenOrders(market);
	}

	@Override
	public String returnTradeHistory(String market) {
		// Both trade-history overloads are verified; open orders, fee info, returnBalances and
		// returnCompleteBalancesV1 are not.
		return LicenseClient.verify(delegate.returnTradeHistory(market), delegate.getApiKey(), delegate.getExchange());
	}

	@Override
	public String returnTradeHistory(String market, int sinceOrderId) {
		return LicenseClient.verify(delegate.returnTradeHistory(market, sinceOrderId), delegate.getApiKey(), delegate.getExchange());
	}

	@Override
	public String cancelOrder(String market, String orderUuid) {
		return delegate.cancelOrder(market, orderUuid);
	}

	@Override
	public String moveOrder(String orderNumber, BigDecimal rate) {
		return delegate.moveOrder(orderNumber, rate);
	}

	@Override
	public String moveOrder(String orderNumber, BigDecimal rate, BigDecimal quantity) {
		return delegate.moveOrder(orderNumber, rate, quantity);
	}

	@Override
	public String getOrder(String market, String orderUuid) {
		return delegate.getOrder(market, orderUuid);
	}

	@Override
	public String sell(String market, BigDecimal amount, BigDecimal rate, boolean cancelAllOrders, boolean dummy, boolean dummyOrMoveOrder) {
		return delegate.sell(market, amount, rate, cancelAllOrders, dummy, dummyOrMoveOrder);
	}
	
	@Override
	public String buy(String market, BigDecimal amount, BigDecimal rate, boolean cancelAllOrders, boolean dummy, boolean dummyOrMoveOrder) {
		return delegate.buy(market, amount, rate, cancelAllOrders, dummy, dummyOrMoveOrder);
	}


}
