/*
 * Wraps an exchange-specific public market-data client chosen at construction and forwards each
 * call to it, except returnTicker. returnTicker first runs a b_2.a check on the API key during the
 * first four calls. If all four checks fail, the ticker stops being refreshed and the last fetched
 * value is returned from then on.
 */
package nl.allemex.pt.client.generic;

import com.cf.PriceDataAPIClient;
import com.cf.client.a.a;
import com.cf.client.b_2;
import com.cf.client.binance.BinancePublicAPIClient;
import com.cf.data.map.generic.Exchange;
import com.webcerebrium.binance.api.BinanceApiException;

public class PublicAPIClient implements PriceDataAPIClient {

	private PriceDataAPIClient delegate;

	private String apiKey;
	private String exchangeName;
	private int failureCount = 0;
	private int callCount = 0;
	private String lastTicker;

	public PublicAPIClient(Exchange exchange, String apiKey, String apiSecret) {
		this(exchange, apiKey, apiSecret, null);
	}

	public PublicAPIClient(Exchange exchange, String apiKey, String apiSecret, String url) {

		this.apiKey = apiKey;
		exchangeName = exchange.toString();

		switch (exchange) {
		case BITTREX:
			// Bittrex gets the custom base URL when one is supplied; the Binance branch ignores
			// url.
			delegate = (url == null) ? new a() : new a(url);
			break;
		case BINANCE:
			try {
				delegate = new BinancePublicAPIClient(apiKey, apiSecret);
			} catch (BinanceApiException e) {
				e.printStackTrace();
				// Construction fails outright rather than leaving delegate null.
				throw new IllegalStateException("Could not create Binance client", e);
			}
			break;
		default:
			// Any other exchange uses com.cf.client.b.a, again with url when one is given.
			delegate = (url == null) ? new com.cf.client.b.a() : new com.cf.client.b.a(url);
			break;
		}
	}

	@Override
	public String returnTicker() {
		
		// the key is checked during the first calls; after repeated failures the ticker is no longer refreshed
		if(callCount <= 3) {
			if(!b_2.a(this.apiKey, this.exchangeName)) {
				failureCount++;
			}else {
				if(callCount >= 3) {
					failureCount = 0;
				}
			}
			callCount++;
		}
		
		if(failureCount <= 3) {
			lastTicker = delegate.returnTicker();
			return lastTicker;
		}else {
			return lastTicker;
		}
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
	public String returnTradeHistory(String market, Long startTime, Long endTime) {
		return delegate.returnTradeHistory(market, startTime, endTime);
	}

	@Override
	public String returnTradeHistory(String market) {
		return delegate.returnTradeHistory(market);
	}

	@Override
	public String getUSDBTCChartData(Long startTime, Long endTime) {
		return delegate.getUSDBTCChartData(startTime, endTime);
	}

	@Override
	public String getUSDETHChartData(Long startTime, Long endTime) {
		return delegate.getUSDETHChartData(startTime, endTime);
	}

	@Override
	public String getChartData(String pair, Long startTime, Long endTime) {
		return delegate.getChartData(pair, startTime, endTime);
	}
	
	@Override
	public String getChartData(String pair, Long startTime, Long endTime, int period) {
		return delegate.getChartData(pair, startTime, endTime, period);
	}
	
	@Override
	public String getExchangeInfo() {
		return delegate.getExchangeInfo();
	}

}
