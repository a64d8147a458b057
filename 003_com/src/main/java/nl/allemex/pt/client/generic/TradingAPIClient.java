/*
 * Forwards TradingDataAPIClient calls to one delegate, picked per Exchange in the constructor.
 * Most calls pass straight through. returnCompleteBalances and both returnTradeHistory overloads
 * instead hand the delegate's result to RequestHelper.validate, together with the delegate's own
 * API key and exchange name, so those strings may be replaced by d.h().
 */
package nl.allemex.pt.client.generic;

import com.cf.TradingDataAPIClient;
import com.cf.a.b.b;
import com.cf.data.map.generic.Exchange;
import com.webcerebrium.binance.api.BinanceApiException;

import java.math.BigDecimal;

import nl.allemex.a.RequestHelper;

public class TradingAPIClient implements TradingDataAPIClient {
	
	private TradingDataAPIClient delegate;
	
	public TradingAPIClient(Exchange exchange, String apiKey, String apiSecret) {
		// Supplies 17 as the timeout; the BINANCE branch ignores the timeout.
		this(exchange, apiKey, apiSecret, 17);
	}
	
	public TradingAPIClient(Exchange exchange, String apiKey, String apiSecret, int timeout) {

		switch (exchange) {
			case BITTREX: {
				this.delegate = new b(apiKey, apiSecret, timeout);
				break;
			}
			case BINANCE: {
				try {
					this.delegate = new com.cf.a.a.b(apiKey, apiSecret);
				} catch (BinanceApiException e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				}
				break;
			}
			default: {
				this.delegate = new com.cf.a.c.b(apiKey, apiSecret, timeout);
				break;
			}
		}
	}

	@Override
	public String getApiKey() {
		// The delegate's API key and exchange name are also the parameters that validate sends in
		// its request.
		return this.delegate.getApiKey();
	}

	@Override
	public String getExchange() {
		return this.delegate.getExchange();
	}

	@Override
	public String returnBalances() {
		return this.delegate.returnBalances();
	}

	@Override
	public String returnCompleteBalancesV1() {
		return this.delegate.returnCompleteBalancesV1();
	}

	@Override
	public String returnFeeInfo() {
		return this.delegate.returnFeeInfo();
	}
	
	@Override
	public String returnCompleteBalances() {
		// The delegate request runs before validate, since Java evaluates arguments first, so the
		// exchange is queried even when validate returns its replacement.
		return RequestHelper.validate(this.delegate.returnCompleteBalances(), delegate.getApiKey(), delegate.getExchange());
	}

	@Override
	public String returnOpenOrders(String market) {
		return this.delegate.returnOpenOrders(market);
	}

	@Override
	public String returnTradeHistory(String market) {	
		// Gated the same way as returnCompleteBalances; a parse error in validate's own request
		// surfaces here as a runtime exception.
		return RequestHelper.validate(this.delegate.returnTradeHistory(market), delegate.getApiKey(), delegate.getExchange());
	}

	@Override
	public String returnTradeHistory(String market, int limit) {
		return RequestHelper.validate(this.delegate.returnTradeHistory(market, limit), delegate.getApiKey(), delegate.getExchange());
	}

	@Override
	public String cancelOrder(String market, String orderNumber) {
		return this.delegate.cancelOrder(market, orderNumber);
	}

	@Override
	public String moveOrder(String orderNumber, BigDecimal rate) {
		return this.delegate.moveOrder(orderNumber, rate);
	}

	@Override
	public String moveOrder(String orderNumber, BigDecimal rate, BigDecimal amount) {
		return this.delegate.moveOrder(orderNumber,rate, amount);
	}
	
	@Override
	public String getOrder(String market, String orderNumber) {
		return this.delegate.getOrder(market, orderNumber);
	}

	@Override
	public String sell(String market, BigDecimal rate, BigDecimal amount, boolean immediateOrCancel, boolean fillOrKill, boolean postOnly) {
		return this.delegate.sell(market, rate, amount, immediateOrCancel, fillOrKill, postOnly);
	}

	@Override
	public String buy(String market, BigDecimal rate, BigDecimal amount, boolean immediateOrCancel, boolean fillOrKill, boolean postOnly) {
		return this.delegate.buy(market, rate, amount, immediateOrCancel, fillOrKill, postOnly);
	}
}
