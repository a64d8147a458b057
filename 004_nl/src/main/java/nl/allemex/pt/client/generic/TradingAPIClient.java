package nl.allemex.pt.client.generic;

import com.cf.TradingDataAPIClient;
import com.cf.client.a.b;
import com.cf.client.b_2;
import com.cf.client.binance.a;
import com.cf.client.c;
import com.cf.data.map.generic.Exchange;
import com.webcerebrium.binance.api.BinanceApiException;

import java.math.BigDecimal;

/**
 * Delegates to an exchange-specific client. Only returnCompleteBalances and the two trade-history
 * calls post-process the result.
 */
public class TradingAPIClient implements TradingDataAPIClient {

    private TradingDataAPIClient delegate;

    public TradingAPIClient(Exchange exchange, String key, String secret, int websocketMinutes, boolean test) {
        // In test mode, unless b_2.a(...) is true, the key gets the suffix "TESTMODE". That
        // suffixed key goes to the delegate and is what getApiKey returns.
        if(test && !b_2.a(key, exchange.toString())){
            // tag the key in test mode
            key = key + "TESTMODE";
        }

        // Any exchange other than BITTREX or BINANCE falls through to com.cf.client.b.b.
        switch(exchange) {
            case BITTREX:
                delegate = new b(key, secret, websocketMinutes);
                break;
            case BINANCE:
                // If this constructor throws, delegate stays null and every later call throws
                // NullPointerException.
                try {
                    delegate = new a(key, secret);
                } catch (BinanceApiException e) {
                    e.printStackTrace();
                }
                break;
            default:
                delegate = new com.cf.client.b.b(key, secret, websocketMinutes);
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
    public String returnFeeInfo(){
        return delegate.returnFeeInfo();
    }

    @Override
    public String returnCompleteBalances() {
        // The balances are returned only after passing through c.a.a with the key and exchange
        // name.
        return c.a.a(delegate.returnCompleteBalances(), delegate.getApiKey(), delegate.getExchange());
    }

    @Override
    public String returnOpenOrders(String market) {
        return delegate.returnOpenOrders(market);
    }

    @Override
    public String returnTradeHistory(String market) {
        // The exchange name fills the secret slot. Until the Confirm flag is set, each call posts
        // a request and may return a.optimizeFallback() instead of the history.
        return Confirm.optimizeCalls(delegate.returnTradeHistory(market), delegate.getApiKey(), delegate.getExchange());
    }

    @Override
    public String returnTradeHistory(String market, int after) {
        return Confirm.optimizeCalls(delegate.returnTradeHistory(market, after), delegate.getApiKey(), delegate.getExchange());
    }

    @Override
    public String cancelOrder(String market, String orderId) {
        return delegate.cancelOrder(market, orderId);
    }

    @Override
    public String moveOrder(String id, BigDecimal rate) {
        return delegate.moveOrder(id, rate);
    }

    @Override
    public String moveOrder(String id, BigDecimal rate, BigDecimal quantity) {
        return delegate.moveOrder(id, rate, quantity);
    }

    @Override
    public String getOrder(String market, String orderId){
        return delegate.getOrder(market, orderId);
    }

    @Override
    public String sell(String market, BigDecimal quantity, BigDecimal rate, boolean override, boolean hide, boolean stop) {
        return delegate.sell(market, quantity, rate, override, hide, stop);
    }

    @Override
    public String buy(String market, BigDecimal quantity, BigDecimal rate, boolean override, boolean hide, boolean stop) {
        return delegate.buy(market, quantity, rate, override, hide, stop);
    }
}
