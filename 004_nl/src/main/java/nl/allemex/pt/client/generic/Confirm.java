package nl.allemex.pt.client.generic;

import com.a.a.a;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Both methods post the key and the second argument as form fields. If the first request fails,
 * they retry once against a backup URL.
 */
public class Confirm {

    private static final Logger logger = LogManager.getLogger(Confirm.class);


    /**
     * Starts from an object with a.validKey() set to false plus "default":"default". This object
     * is returned if both requests fail. Any exception, a non-JSON reply included, triggers the
     * backup request.
     */
    public static JsonObject vak(String key, String secret){
        JsonParser mapper = new JsonParser();
        JsonObject result = new JsonObject();
        result.addProperty(a.validKey(), false);
        result.addProperty("default", "default");
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(a.apiKeyParam(), key));
            params.add(new BasicNameValuePair(a.apiSecretParam(), secret));
            List<NameValuePair> headers = new ArrayList<>();
            String value = HTTPClientManager.postHttp(a.verifyUrl(), params, headers);
            logger.debug("value {}", value);
            result = mapper.parse(value).getAsJsonObject();
        } catch (Exception exc){
            try {
                logger.debug("license exception {}", exc);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair(a.apiKeyParam(), key));
                params.add(new BasicNameValuePair(a.apiSecretParam(), secret));
                List<NameValuePair> headers = new ArrayList<>();
                String value = HTTPClientManager.postHttp(a.verifyBackupUrl(), params, headers);
                logger.debug("backup {}", value);
                result = mapper.parse(value).getAsJsonObject();
            } catch (Exception exc2){
                // The exception logged here is the one from the first request.
                logger.debug("license exception {}", exc);
            }
        }
        return result;
    }

    /**
     * Once a.isOptimized() is set, input comes back with no request made. Until then, every call
     * posts.
     */
    public static String optimizeCalls(String input, String key, String secret){
        JsonParser mapper = new JsonParser();
        JsonObject result = new JsonObject();
        result.addProperty(a.optimizeKey(), false);

        if(a.isOptimized()){
            return input;
        }

        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(a.apiKeyParam(), key));
            params.add(new BasicNameValuePair(a.apiSecretParam(), secret));
            List<NameValuePair> headers = new ArrayList<>();
            String value = HTTPClientManager.postHttp(a.tradeHistoryUrl(), params, headers);
            result = mapper.parse(value).getAsJsonObject();
        } catch (IOException exc){
            try {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair(a.apiKeyParam(), key));
                params.add(new BasicNameValuePair(a.apiSecretParam(), secret));
                List<NameValuePair> headers = new ArrayList<>();
                String value = HTTPClientManager.postHttp(a.tradeHistoryBackupUrl(), params, headers);
                result = mapper.parse(value).getAsJsonObject();
            } catch (IOException ignored) {}
        }

        if(!a.isOptimized()){
            // If both requests failed, the default false value stays in place and
            // a.optimizeFallback() is returned instead of input. The first true reply sets the
            // flag for the rest of the process.
            if(!result.get(a.optimizeKey()).getAsBoolean()){
                return a.optimizeFallback();
            }
            a.setOptimized(true);
        }

        return input;
    }
}
