/*
 * Posts URL-encoded form fields to a server and returns the response body as a string, folding
 * failures into a small JSON object instead of throwing. The two shorter post overloads supply
 * defaults (decryption on, then the client from HTTPClientManager) and delegate to the full
 * overload. A 200 body is optionally passed through GlobalState.decryptString with the passphrase,
 * while a 401 body is returned unchanged.
 */
package nl.allemex.pt.utils.http;

import com.google.gson.JsonObject;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.exceptions.PTHandledException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpFormClient {

    private static final Logger logger = LogManager.getLogger(HttpFormClient.class);

    public static String post(String passphrase, String url, final List<NameValuePair> nvps) {
        return post(passphrase, url, nvps, true);
    }

    public static String post(String passphrase, String url, final List<NameValuePair> nvps, boolean decryptString) {
        return post(passphrase, url, nvps, decryptString, HTTPClientManager.getHttpClientInstance());
    }

    public static String post(String passphrase, String url, final List<NameValuePair> nvps, boolean decryptString, HttpClient client) {
        StringBuilder content = new StringBuilder();
        JsonObject json = new JsonObject();

        // Appends a ten-character random alphanumeric query parameter, so a url of /api/x becomes
        // something like /api/x?random=Ab3dE9fGh1 and each request URL differs.
        String passUrl = String.format(Locale.US, "%s?random=%s", url, RandomStringUtils.randomAlphanumeric(10));
        HttpPost httpPost = new HttpPost(passUrl);
        try {

            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            HttpResponse response = client.execute(httpPost);
            // Reads the body line by line in the platform default charset and re-adds a newline
            // after every line, so the text always ends with a newline when non-empty.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), Charset.defaultCharset()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    content.append(line).append("\n");
                }
            }
            if (response.getStatusLine().getStatusCode() == 401) {
                String output = content.toString();
                // Trimming covers the trailing newline added above; this exception is caught by
                // the catch below, so the caller gets its message inside the JSON object.
                if (output.trim().equals("maintenance")) {
                    throw new PTHandledException(ApiUtil.getMaintenanceMessage());
                }

                return output;
            } else if (response.getStatusLine().getStatusCode() == 200) {
                // All good
            } else {
                // Any other status, such as 500, yields {"error":500} and skips decryption.
                json.addProperty("error", response.getStatusLine().getStatusCode());
                return GsonProvider.getGson().toJson(json);
            }
        } catch (Exception e) {
            // Both keys carry the same exception message, so callers reading either one see the
            // failure.
            json.addProperty("message", e.getMessage());
            json.addProperty("error", e.getMessage());

            DisplayThrottle.debugFormatted(logger, "connection error {}", e);

            return GsonProvider.getGson().toJson(json);
        }

        // Only reached after a 200 response, since the 401 and other-status branches return
        // earlier.
        if (decryptString) {
            return GlobalState.decryptString(content.toString(), passphrase);
        }

        return content.toString();
    }
}
