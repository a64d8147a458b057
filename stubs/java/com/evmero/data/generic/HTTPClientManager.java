// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.generic;

import com.evmero.data.dto.generic.CallCounterData;
import com.evmero.data.generic.exceptions.PTHandledException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The one HTTP client the program shares (Apache httpclient), and a count of the calls made through it and
 * through the exchange client, per address (scheme, host and path) or per exchange call name.
 */
public class HTTPClientManager {

    private static final Map<String, CallCounterData> callsCounter = new ConcurrentHashMap<>();
    private static CloseableHttpClient client;

    /**
     * Replaces the shared client by one with the given timeout (seconds, for connecting, waiting for a
     * connection and reading) that sends from localAddress.
     */
    public static synchronized void resetClients(int timeoutSeconds, InetAddress localAddress) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutSeconds * 1000)
                .setConnectionRequestTimeout(timeoutSeconds * 1000)
                .setSocketTimeout(timeoutSeconds * 1000)
                .setLocalAddress(localAddress)
                .build();
        CloseableHttpClient old = client;
        client = HttpClients.custom()
                .setDefaultRequestConfig(config)
                .useSystemProperties()
                .addInterceptorFirst((HttpRequestInterceptor) (request, context) -> {
                    String path = request.getRequestLine().getUri().split("\\?")[0];
                    HttpHost host = HttpClientContext.adapt(context).getTargetHost();
                    addCall(host == null || path.startsWith("http") ? path : host.toURI() + path);
                })
                .build();
        if (old != null) {
            try {
                old.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized HttpClient getHttpClientInstance() {
        if (client == null) {
            resetClients(30, null);
        }
        return client;
    }

    /**
     * GETs url with the given headers and returns the body; an answer other than 2xx is refused.
     */
    public static String getHttp(String url, List<Header> headers) throws IOException {
        HttpGet get = new HttpGet(url);
        headers.forEach(get::addHeader);
        HttpResponse response = getHttpClientInstance().execute(get);
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            throw new PTHandledException(String.format("%s answered %d: %s", url, status, body));
        }
        return body;
    }

    public static void addCall(String url) {
        callsCounter.computeIfAbsent(url, CallCounterData::new).count(LocalDateTime.now(ZoneOffset.UTC));
    }

    public static List<CallCounterData> getCallsCounter() {
        return new ArrayList<>(callsCounter.values());
    }
}
