/*
 * Checks exchange credentials by building an API client and asking it for open orders on one fixed
 * pair per exchange. Any exception becomes the returned error text, and success returns empty.
 * Each listed exchange gets a symbol in its own naming, and any other exchange uses "ALL".
 */
package nl.allemex.pt.services;

import com.evmero.data.core.Exchanges;
import com.evmero.data.core.TradingAPIClient;

import java.util.Locale;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CheckSetupService
{
    private static final Logger logger = LogManager.getLogger(CheckSetupService.class);

    public Optional<String> validateSetup(Exchanges exchange,
                                          String api,
                                          String secret,
                                          String memo,
                                          String subaccount,
                                          boolean forceCustomExchange,
                                          boolean broker)
    {
        // These two strings are only used to name the settings in the error message below.
        String empty = "default_api_key";
        String key = "default_api_secret";
        String testPair;

        switch (exchange)
        {
            case BINANCE:
                testPair = "ETHBTC";
                break;
            case BINANCEUS:
                testPair = "BTCUSD";
                break;
            case BINANCEFUTURES:
                testPair = "BTCUSDT";
                break;
            case BINANCEFUTURESCOIN:
                testPair = "BTCUSD_PERP";
                break;
            case KUCOIN:
                testPair = "ETH/BTC";
                break;
            case HUOBI:
                testPair = "ETHBTC";
                break;
            case HUOBIUS:
                testPair = "ETHBTC";
                break;
            case BITMEX:
                testPair = "XBTUSD";
                break;
            case BITPANDA:
                testPair = "BTC_EUR";
                break;
            case BYBIT:
                testPair = "BTCUSD";
                break;
            case BYBITFUTURES:
                testPair = "BTCUSDT";
                break;
            case COINBASEPRO:
                testPair = "BTC-USD";
                break;
            case OANDA:
                testPair = "EUR_USD";
                break;
            case KUCOINFUTURES:
                testPair = "XBTUSDM";
                break;
            case FTX:
                testPair = "BTC/USDT";
                break;
            case FTXFUTURES:
                testPair = "BTC-PERP";
                break;
            default:
                testPair = "ALL";
        }

        try
        {
            // A missing key or secret fails early for every exchange except BITPANDA, which goes
            // on to the API call even with empty credentials.
            if ((StringUtils.isEmpty(api) || StringUtils.isEmpty(secret)) && !exchange.equals(Exchanges.BITPANDA))
            {
                return Optional.of(String.format(Locale.US, "Please setup %s and %s", empty, key));
            }

            TradingAPIClient apiClient = new TradingAPIClient(exchange, api, secret, memo, subaccount, broker, forceCustomExchange, true);
            // Only whether this call throws matters; the returned orders are ignored.
            apiClient.returnOpenOrders(testPair);
        }
        catch (Exception e)
        {
            String msg = e.getMessage();

            // An exception with no message still yields a non-empty error text, because an empty
            // Optional would signal success.
            if (e.getMessage() == null)
            {
                msg = "No value was returned.";
            }

            return Optional.of(msg);
        }

        return Optional.empty();
    }
}
