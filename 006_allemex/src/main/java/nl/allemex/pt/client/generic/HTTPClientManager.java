/*
 * Holds one lazily built Apache HTTP client and one Jetty websocket client for the whole process,
 * and sends POST and GET requests that return the response body as text. resetClients stops and
 * discards both, so the next getter call builds new ones. Each request is also tallied in
 * callsCounter under a per-second key, and a POST to c.e() sets extraCall.
 */
package nl.allemex.pt.client.generic;

import com.cf.client.c;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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

public class HTTPClientManager {

	private static final Logger LOG = LogManager.getLogger(HTTPClientManager.class);

	/**
	 * In seconds: HTTP timeouts are TIMEOUT * 1000 = 10000 ms and websocket timeouts TIMEOUT *
	 * 1500 = 15000 ms.
	 */
	private static final int TIMEOUT = 10;

	/**
	 * Calls per key, where the key is a timestamp to the second plus the first form parameter
	 * (POST) or the URL (GET); the whole map is cleared once it holds more than 100 keys.
	 */
	public static final ConcurrentHashMap<String, Integer> callsCounter = new ConcurrentHashMap<String, Integer>();

	private static HttpClient client;
	private static WebSocketClient websocketClient;

	private HTTPClientManager() {
	}

	public static void resetClients() {
		try {
			if (websocketClient != null) {
				websocketClient.stop();
			}
		} catch (Exception e) {
			LOG.warn("There was a problem stopping the websocket client", e);
		}
		try {
			// The cast holds because the only assignment, in getHttpClientInstance, stores what
			// HttpClientBuilder.build returns, which is a CloseableHttpClient.
			if (client != null) {
				((CloseableHttpClient) client).close();
			}
		} catch (Exception e) {
			LOG.warn("There was a problem closing the HTTP client", e);
		}
		// Nulled even when stop or close threw, so the getters rebuild instead of reusing a broken
		// client.
		websocketClient = null;
		client = null;
	}
	
	public static HttpClient getHttpClientInstance() {

		if (client == null) {
			// config is a static field set when the class loads, so it is already initialised
			// before any call can reach here.
			client = HttpClientBuilder.create()
					.setDefaultRequestConfig(config)
					.build();
		}

		return client;
	}

	public static WebSocketClient getWebsocketClientInstance() {

		if (websocketClient == null) {

			SslContextFactory sslContextFactory = new SslContextFactory();
			sslContextFactory.setTrustAll(false);
			websocketClient = new WebSocketClient(sslContextFactory);
			// Allows text frames of up to 1,000,000 characters.
			websocketClient.getPolicy().setMaxTextMessageSize(1000000);
			websocketClient.getPolicy().setIdleTimeout(TIMEOUT * 1500);
			websocketClient.setConnectTimeout(TIMEOUT * 1500);
			websocketClient.setMaxIdleTimeout(TIMEOUT * 1500);
			websocketClient.setAsyncWriteTimeout(TIMEOUT * 1500);

			try {
				// A failed start is logged; the unstarted client is returned to this caller but
				// not cached, so the next call builds a fresh one.
				websocketClient.start();
			} catch (Exception e1) {
				LOG.error("There was a problem starting the websocket client", e1);
				WebSocketClient unstarted = websocketClient;
				websocketClient = null;
				return unstarted;
			}
		}

		return websocketClient;
	}

	private static RequestConfig config = RequestConfig.custom()
	  .setConnectTimeout(TIMEOUT * 1000)
	  .setConnectionRequestTimeout(TIMEOUT * 1000)
	  .setSocketTimeout(TIMEOUT * 1000).build();
	
	/**
	 * formparams becomes a UTF-8 URL-encoded body and must hold at least one entry, because its
	 * first element goes into the counter key; headerData may be null.
	 */
	public static String postHttp(String url, List<NameValuePair> formparams, List<NameValuePair> headerData) throws IOException {

		HttpPost postRequest = new HttpPost(url);
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, Consts.UTF_8);
		postRequest.setEntity(entity);
		String callCount = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-YYYY HH:mm:ss")) + "_" + formparams.get(0); 
		// Clearing before merging caps the map at 101 keys: at 100 keys a merge makes 101, and the
		// next call clears it and starts again at 1.
		if(callsCounter.size() > 100) {
			callsCounter.clear();
		}
		if(url.equals(c.e())) {
			HTTPClientManager.extraCall = true;
		}
		
		// Two calls in the same second with the same first parameter give a count of 2.
		callsCounter.merge(callCount, 1, (oldCount, newCount) -> oldCount + newCount);
		
		if (headerData != null) {
			for (NameValuePair param : headerData) {
				postRequest.addHeader(param.getName(), param.getValue());
			}
		}
		final HttpResponse response = getHttpClientInstance().execute(postRequest);

		final HttpEntity resEntity = response.getEntity();

		if (resEntity != null) {
			String jsonString = EntityUtils.toString(resEntity);
			return jsonString;
		}
		// Callers receive null when the response carries no entity.
		return null;
	}

	/**
	 * Same tallying as postHttp, but keyed on the URL; headerData may be null.
	 */
	public static String getHttp(String url, List<NameValuePair> headerData) throws IOException {

		HttpRequestBase getRequest = new HttpGet(url);
		if(callsCounter.size() > 100) {
			callsCounter.clear();
		}
		String callCount = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-YYYY HH:mm:ss")) + "_" + url;
		
		callsCounter.merge(callCount, 1, (oldCount, newCount) -> oldCount + newCount);
		if (headerData != null) {
			for (NameValuePair param : headerData) {
				getRequest.addHeader(param.getName(), param.getValue());
			}
		}
		final HttpResponse response = getHttpClientInstance().execute(getRequest);

		final HttpEntity resEntity = response.getEntity();

		if (resEntity != null) {
			String jsonString = EntityUtils.toString(resEntity);
			return jsonString;
		}
		return null;
	}

	public static boolean extraCall = false;

}
