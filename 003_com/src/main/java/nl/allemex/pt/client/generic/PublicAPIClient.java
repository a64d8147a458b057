/*
 * Forwards every PriceDataAPIClient call unchanged to one delegate, chosen once in the constructor
 * from the Exchange value. BITTREX and any other exchange use the base URL when one is given;
 * BINANCE ignores it and takes the key pair instead.
 */
package nl.allemex.pt.client.generic;

import com.cf.PriceDataAPIClient;
import com.cf.a.b.a;
import com.cf.data.map.generic.Exchange;
import com.webcerebrium.binance.api.BinanceApiException;

public class PublicAPIClient implements PriceDataAPIClient {

	private PriceDataAPIClient delegate;

	public PublicAPIClient(Exchange exchange, String apiKey, String apiSecret) {
		// Passes a null base URL, so the BITTREX and default branches use their no-argument
		// constructors.
		this(exchange, apiKey, apiSecret, null);
	}

	public PublicAPIClient(Exchange exchange, String apiKey, String apiSecret, String baseUrl) {

		// A null exchange makes the switch throw NullPointerException.
		switch (exchange) {
			case BITTREX: {
				// apiKey and apiSecret are not used on this branch or on the default one.
				this.delegate = (baseUrl == null ? new a() : new a(baseUrl));
				break;
			}
			case BINANCE: {
				try {
					this.delegate = new com.cf.a.a.a(apiKey, apiSecret);
				} catch (BinanceApiException e) {
					e.printStackTrace();
				}
				break;
			}
			default: {
				this.delegate = (baseUrl == null ? new com.cf.a.c.a() : new com.cf.a.c.a(baseUrl));
				break;
			}
		}

	}

	@Override
	public String returnTicker() {
		return delegate.returnTicker();
	}

	@Override
	public String returnOrderBook(String market) {
		return delegate.returnOrderBook(market);
	}

	@Override
	public String return24hVolume(String market) {
		return delegate.return24hVolume(market);
	}

	@Override
	public String return24hInfo(String market) {
		return delegate.return24hInfo(market);
	}

	@Override
	public String returnTradeHistory(String market, Long start, Long end) {
		return delegate.returnTradeHistory(market, start, end);
	}

	@Override
	public String returnTradeHistory(String market) {
		return delegate.returnTradeHistory(market);
	}

	@Override
	public String getUSDBTCChartData(Long start, Long end) {
		return delegate.getUSDBTCChartData(start, end);
	}

	@Override
	public String getUSDETHChartData(Long start, Long end) {
		return delegate.getUSDETHChartData(start, end);
	}

	@Override
	public String getChartData(String market, Long start, Long end) {
		return delegate.getChartData(market, start, end);
	}

	@Override
	public String getChartData(String market, Long start, Long end, Long period) {
		return delegate.getChartData(market, start, end, period);
	}

	@Override
	public String getExchangeInfo() {
		return delegate.getExchangeInfo();
	}
}
