package nl.allemex.pt.client.generic;

import com.a.a.a;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExchangeCurrency {

    private static final Logger logger = LogManager.getLogger(ExchangeCurrency.class);

    /**
     * Sends the key, currency and market, with the exchange name under a.apiSecretParam(). If the
     * primary URL fails, the same request goes to the backup URL.
     */
    public static JsonObject getBlacklistedCurrencyPairs(String exchange, String market, String currency, String key){
        JsonParser mapper = new JsonParser();
        // This is returned as-is when both requests fail, so callers see a.validKey() as false.
        JsonObject result = new JsonObject();
        result.addProperty(a.validKey(), false);
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(a.apiKeyParam(), key));
            params.add(new BasicNameValuePair(a.currencyParam(), currency));
            params.add(new BasicNameValuePair(a.marketParam(), market));
            params.add(new BasicNameValuePair(a.apiSecretParam(), exchange));
            List<NameValuePair> headers = new ArrayList<>();
            String value = HTTPClientManager.postHttp(a.blacklistUrl(), params, headers);
            logger.debug("value {}", value);
            result = mapper.parse(value).getAsJsonObject();
        } catch (Exception exc){
            try {
                logger.debug("license exception {}", exc);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair(a.apiKeyParam(), key));
                params.add(new BasicNameValuePair(a.currencyParam(), currency));
                params.add(new BasicNameValuePair(a.marketParam(), market));
                params.add(new BasicNameValuePair(a.apiSecretParam(), exchange));
                List<NameValuePair> headers = new ArrayList<>();
                String value = HTTPClientManager.postHttp(a.blacklistBackupUrl(), params, headers);
                logger.debug("value {}", value);
                result = mapper.parse(value).getAsJsonObject();
            } catch (Exception exc2){
                // The exception logged here is the one from the first request.
                logger.debug("license exception {}", exc);
            }
        }

        return result;

    }
}
