/*
 * Reports whether the default and trading API credentials are configured and usable for the active
 * exchange. A status message is stored under each key name. The probe pairs depend on the
 * exchange's pair format.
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

    /**
     * Builds a new map on each call, holding at most two entries: default_api_key and
     * trading_api_key.
     */
    public Map<String, String> getSetupStatus() {
        Map<String, String> map = new ConcurrentHashMap<>();
        checkSetup(map);
        return map;
    }

    private void checkSetup(Map<String, String> map) {
        String defaultApiKey = "default_api_key";
        String defaultApiSecret = "default_api_secret";

        Exchange activeExchange = EvmeRoService.getActiveExchange();
        String testPair = "ALL";
        String buyPair = "ALL";
        // Binance and Huobi use pairs without a separator, and KuCoin uses a slash. Any other
        // exchange leaves both pairs as "ALL".
        switch (activeExchange) {
            case BINANCE:
                testPair = "ETHBTC";
                buyPair = "ETCBTC";
                break;
            case KUCOIN:
                testPair = "ETH/BTC";
                buyPair = "ETC/BTC";
                break;
            case HUOBI:
                testPair = "ETHBTC";
                buyPair = "ETCBTC";
                break;
        }

        // A failure in the default check is caught and recorded, so the trading check still runs.
        try {
            String defaultApiKeyStr = Util.getConfigValue(defaultApiKey);
            String defaultApiSecretStr = Util.getConfigValue(defaultApiSecret);
            if(StringUtils.isEmpty(defaultApiKeyStr) || StringUtils.isEmpty(defaultApiSecretStr)) {
                map.put(defaultApiKey, String.format("Please setup %s and %s", defaultApiKey, defaultApiSecret));
            } else {
                evmeRoService.checkDefaultApi(testPair);
                map.put(defaultApiKey, "Looking good!");
            }
        } catch (Exception e) {
            // Falls back to toString() when the exception carries no message.
            map.put(defaultApiKey + "", e.getMessage() != null ? e.getMessage() : e.toString());
        }

        String buyApiKey = "trading_api_key";
        String buyApiSecret = "trading_api_secret";
        // These lookups sit outside any try block, so an exception here propagates out of
        // getSetupStatus.
        String buyApiKeyStr = Util.getConfigValue(buyApiKey);
        String buyApiSecretStr = Util.getConfigValue(buyApiSecret);
        if(StringUtils.isEmpty(buyApiKeyStr) || StringUtils.isEmpty(buyApiSecretStr)) {
            map.put(buyApiKey, String.format("Please setup %s and %s", buyApiKey, buyApiSecret));
            // Missing trading credentials skip the live trading check entirely.
            return;
        }
        try {
            evmeRoService.checkTradingApi(buyPair);
            map.put(buyApiKey, "Looking good!");
        } catch (Exception e) {
            map.put(buyApiKey, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
