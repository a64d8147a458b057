/*
 * Posts an exchange API key and a login to a remote endpoint, and tries a second endpoint when the
 * first attempt fails. fetchLicense returns the parsed JSON object from whichever endpoint
 * answers, or a default object when neither does. verify posts the same pair. Unless c.i() is
 * true, it passes the caller's JSON through only when the response's boolean under c.a() is true,
 * and otherwise returns c.h(). TradingAPIClient runs its balance and trade-history results through
 * verify.
 */
package nl.allemex.a;

import com.cf.client.c;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.allemex.pt.client.generic.HTTPClientManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseClient {
	
	private static final Logger LOG = LogManager.getLogger(LicenseClient.class);

	public static JsonObject fetchLicense(String apikey, String login) {
		
		JsonParser parser = new JsonParser();
		// Default answer for when both endpoints fail: c.g() set to false plus a fixed "default"
		// member.
		JsonObject result = new JsonObject();
		result.addProperty(c.g(), false);
		result.addProperty("default", "default");
		try {
			List<NameValuePair> headers = new ArrayList<>();
			
			// This list goes into postHttp's form-parameter slot, so the key and login travel as
			// the URL-encoded body; the empty params list fills the header slot and adds no
			// headers.
			headers.add(new BasicNameValuePair(c.b(), apikey));
			headers.add(new BasicNameValuePair(c.c(), login));
			List<NameValuePair> params = new ArrayList<>();
			String readJSON = HTTPClientManager.postHttp(c.e(), headers, params);
			LOG.debug("value {}", readJSON);
			// A body that is not a JSON object makes parse or getAsJsonObject throw, which counts
			// as a failure and moves on to the second endpoint.
			JsonElement elem = parser.parse(readJSON);
			result = elem.getAsJsonObject();
			return result;
		} catch (Exception e1) {
			// fall back to the backup server
			try {
				LOG.debug("license exception {}", e1);
				List<NameValuePair> headers = new ArrayList<>();
				
				headers.add(new BasicNameValuePair(c.b(), apikey));
				headers.add(new BasicNameValuePair(c.c(), login));
				List<NameValuePair> params = new ArrayList<>();
				String readJSON = HTTPClientManager.postHttp(c.f(), headers, params);
				LOG.debug("backup {}", readJSON);
				JsonElement elem = parser.parse(readJSON);
				result = elem.getAsJsonObject();
				
				return result;
			} catch (Exception e) {
				LOG.debug("license exception {}", e1);
				// Both attempts failed, so the default object built above is returned rather than
				// null.
				return result;

			}
		}
	}

	public static String verify(String json, String apiKey, String login) {
		JsonParser parser = new JsonParser();
		JsonObject result = new JsonObject();
		
		// Preset to false so that, if both endpoints throw IOException, the check below fails and
		// c.h() is returned.
		result.addProperty(c.a(), false);
		
		if(c.i()){
			return json;
		}
		
		// Only IOException is caught here; a response that is not a JSON object throws out of
		// verify to the caller.
		try {
			List<NameValuePair> headers = new ArrayList<>();
			
			headers.add(new BasicNameValuePair(c.b(), apiKey));
			headers.add(new BasicNameValuePair(c.c(), login));
			List<NameValuePair> params = new ArrayList<>();
			String readJSON = HTTPClientManager.postHttp(c.d(), headers, params);
			JsonElement elem = parser.parse(readJSON);
			result = elem.getAsJsonObject();
	
		} catch (IOException e) {
			try {
				List<NameValuePair> headers = new ArrayList<>();
				
				headers.add(new BasicNameValuePair(c.b(), apiKey));
				headers.add(new BasicNameValuePair(c.c(), login));
				List<NameValuePair> params = new ArrayList<>();
				String readJSON = HTTPClientManager.postHttp(c.L(), headers, params);
				JsonElement elem = parser.parse(readJSON);
				result = elem.getAsJsonObject();
			} catch (IOException e1) {
			
			}
		}
		
		if(!c.i()){
			// The response must carry a boolean under c.a(). False swaps the caller's JSON for
			// c.h(); true calls c.a(true) and lets the JSON through.
			if(!result.get(c.a()).getAsBoolean()){
				return c.h();
			}else{
				c.a(true);
			}
		}
		
		return json;
	}
}
