/*
 * Builds a new status map on each call showing whether the configured exchange API credentials
 * work. getSetupStatus creates the map and checkSetup fills it. checkSetup first picks two test
 * pairs for the active exchange. It then checks the default key and secret, and checks the trading
 * key and secret only when both trading values are present. Each outcome is stored under that
 * key's setting name.
 */
package nl.allemex.pt.services;

import com.evmero.data.map.generic.Exchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.allemex.pt.utils.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CheckSetupService {

    private static final Logger logger = LogManager.getLogger(CheckSetupService.class);

    @Autowired
    private EvmeRoService evmeRoService;

    public Map<String, String> getSetupStatus() {
        Map<String, String> setupStatusMap = new ConcurrentHashMap<>();
        checkSetup(setupStatusMap);
        return setupStatusMap;
    }

    private void checkSetup(Map<String, String> setupStatusMap) {
        String apiFirstPair = "ALL";
        String apiSecondPair = "ALL";
        final Exchange activeExchange = EvmeRoService.getActiveExchange();
        // Exchanges not listed keep "ALL" for both pairs because there is no default branch. The
        // first pair feeds the default API test and the second feeds the trading test.
        switch (activeExchange) {
            case BINANCE:
                apiFirstPair = "ETHBTC";
                apiSecondPair = "ETCBTC";
                break;
            case BITMEX:
                apiFirstPair = "XBTUSD";
                apiSecondPair = "ADAU18";
                break;
            case KUCOIN:
                apiFirstPair = "ETH/BTC";
                apiSecondPair = "ETC/BTC";
                break;
            case HUOBIUS:
            case HUOBI:
                apiFirstPair = "ETHBTC";
                apiSecondPair = "ETCBTC";
                break;
        }

        String apiKeyName = "default_api_key";
        String apiSecretName = "default_api_secret";
        try {
            String apiKey = Util.getApplicationValue(apiKeyName);
            String apiSecret = Util.getApplicationValue(apiSecretName);
            // Missing default credentials are reported as a message, not an error, and no API call
            // is made.
            if (StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(apiSecret)) {
                setupStatusMap.put(apiKeyName, String.format("Please setup %s and %s", apiKeyName, apiSecretName));
            } else {
                evmeRoService.testDefaultApi(apiFirstPair);
                setupStatusMap.put(apiKeyName, "Looking good!");
            }
        } catch (Exception ex) {
            // Any failure, whether from reading settings or from testDefaultApi, is stored under
            // default_api_key. An exception without a message falls back to toString().
            setupStatusMap.put(apiKeyName + "", ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

        String tradingApiKeyName = "trading_api_key";
        String tradingApiSecretName = "trading_api_secret";
        String tradingApiKey = Util.getApplicationValue(tradingApiKeyName);
        String tradingApiSecret = Util.getApplicationValue(tradingApiSecretName);
        // Unlike the default check, missing trading credentials add no entry at all, so callers
        // see no trading_api_key status.
        if (StringUtils.isEmpty(tradingApiKey) || StringUtils.isEmpty(tradingApiSecret)) {
            return;
        }
        try {
            evmeRoService.testTradingApi(apiSecondPair);
            setupStatusMap.put(tradingApiKeyName, "Looking good!");
        } catch (Exception ex) {
            setupStatusMap.put(tradingApiKeyName, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }
}
