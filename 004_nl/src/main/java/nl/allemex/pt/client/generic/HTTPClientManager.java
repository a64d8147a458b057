package nl.allemex.pt.client.generic;

import com.a.a.a;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Holds process-wide HTTP and websocket clients. Each is created lazily on first use and rebuilt
 * after resetClients.
 */
public class HTTPClientManager {

    private static final Logger LOG = LogManager.getLogger(HTTPClientManager.class);
    private static final int TIMEOUT = 10;
    public static final ConcurrentHashMap<String, Integer> callsCounter = new ConcurrentHashMap<>();
    private static HttpClient client;
    private static WebSocketClient websocketClient;
    public static boolean extraCall = false;

    private HTTPClientManager(){ }

    /**
     * Both fields are set to null even if stopping fails. Each client is stopped or closed on its
     * own, so a missing or failing websocket client does not keep the HTTP client open.
     */
    public static void resetClients(){
        try{
            if(websocketClient != null) websocketClient.stop();
        }catch (Exception ignored){}
        try{
            if(client != null) ((CloseableHttpClient) client).close();
        }catch (Exception ignored){}
        websocketClient = null;
        client = null;
    }

    public static synchronized HttpClient getHttpClientInstance() {
        if(client == null) {
            client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        }
        return client;
    }

    public static WebSocketClient getWebsocketClientInstance(){
        if(websocketClient == null){
            SslContextFactory sslContextFactory=new SslContextFactory();
            sslContextFactory.setTrustAll(false);
            websocketClient = new WebSocketClient(sslContextFactory);
            // A 1,000,000 limit on text message size. The all-market ticker arrives as one large
            // text frame.
            websocketClient.getPolicy().setMaxTextMessageSize(1000000);

            websocketClient.getPolicy().setIdleTimeout(15000);
            websocketClient.setConnectTimeout(15000);
            websocketClient.setMaxIdleTimeout(15000);
            websocketClient.setAsyncWriteTimeout(15000);

            try {
                // A start failure is logged. The unstarted client is returned but not cached,
                // so a later call builds a new one.
                websocketClient.start();
            } catch (Exception e) {
                LOG.error("There was a problem starting the websocket client");
                WebSocketClient failed = websocketClient;
                websocketClient = null;
                return failed;
            }
        }
        return websocketClient;
    }

    /**
     * Connect, pool-lease and socket timeouts are each TIMEOUT * 1000 = 10000 ms.
     */
    private static RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(TIMEOUT * 1000)
            .setConnectionRequestTimeout(TIMEOUT * 1000)
            .setSocketTimeout(TIMEOUT * 1000).build();

    /**
     * Returns the body whatever the HTTP status, or null when the response has no entity.
     */
    public static String postHttp(String uri, List<NameValuePair> urlParameters, List<NameValuePair> headers) throws IOException {
        HttpPost httppost = new HttpPost(uri);
        httppost.setEntity(new UrlEncodedFormEntity(urlParameters, Consts.UTF_8));

        //add counter
        String dateStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
        // The key is the second-resolution timestamp plus the first parameter as "name=value", so
        // urlParameters must not be empty. Calls in the same second with the same first parameter
        // add to one count.
        String key = dateStamp + "_" + urlParameters.get(0);
        // The counter is wiped once it holds more than 100 keys, so it only reflects recent calls.
        if(callsCounter.size() > 100){
            callsCounter.clear();
        }
        if(uri.equals(a.verifyUrl())){
            // This flag is set here but never cleared in this class.
            extraCall = true;
        }
        callsCounter.merge(key, 1, (count, increment) -> count + increment);


        if(headers != null) {
            for (NameValuePair h : headers) {
                httppost.addHeader(h.getName(), h.getValue());
            }
        }
        HttpEntity entity = getHttpClientInstance().execute(httppost).getEntity();
        if (entity != null) {
            return EntityUtils.toString(entity);
        }
        return null;
    }

    public static String getHttp(String uri, List<NameValuePair> headers) throws IOException {
        HttpRequestBase httpget = new HttpGet(uri);

        //add counter
        if(callsCounter.size() > 100){
            callsCounter.clear();
        }
        String dateStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
        // GET counts are keyed on the full URI, so different query strings are counted separately.
        String key = dateStamp + "_" + uri;
        callsCounter.merge(key, 1, (count, increment) -> count + increment);

        if(headers != null) {
            for (NameValuePair h : headers) {
                httpget.addHeader(h.getName(), h.getValue());
            }
        }
        HttpEntity entity = getHttpClientInstance().execute(httpget).getEntity();
        if (entity != null) {
            return EntityUtils.toString(entity);
        }
        return null;
    }
}
