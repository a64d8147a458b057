/*
 * Fetches JSON objects from a remote endpoint through c_2, keyed by an API key and an exchange
 * name, and gates result strings on that endpoint's answer. fetchValue and fetchKillSwitch each
 * try the d.e() target, then the d.f() target on any exception, and fall back to a default object
 * whose d.g() member is false. validate skips the request when d.i() holds. Otherwise it asks
 * d.d(), then d.L() on IOException, and returns either the given value or d.h() depending on the
 * d.a() flag in the reply.
 */
package nl.allemex.a;

import com.cf.a.c_2;
import com.cf.a.d;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestHelper {
	
	private static final Logger logger = LogManager.getLogger(RequestHelper.class);
	
	public static JsonObject fetchValue(String apiKey, String exchange) {
	
		JsonParser parser = new JsonParser();
		JsonObject result = new JsonObject();
		// This default is returned only when both attempts throw; getAsJsonObject also throws when
		// the reply parses to a non-object, so that case counts as a failure too.
		result.addProperty(d.g(), false);
		
		try {
			c_2 p = new c_2();
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair(d.b(), apiKey));
			param.add(new BasicNameValuePair(d.c(), exchange));
			 
			// Empty header
			ArrayList<Header> header = new ArrayList<Header>();
			
			String response = p.a(d.e(), param, header);
			logger.trace("value {}", response);
			return parser.parse(response).getAsJsonObject();
		} catch (Exception e) {
			// The second attempt rebuilds the same two parameters and an empty header list,
			// changing only the target from d.e() to d.f().
			try {
				c_2 p = new c_2();
				
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair(d.b(), apiKey));
				param.add(new BasicNameValuePair(d.c(), exchange));
				 
				// Empty header
				ArrayList<Header> header = new ArrayList<Header>();
				
				String response = p.a(d.f(), param, header);
				logger.trace("backup {}", response);
				return parser.parse(response).getAsJsonObject();
			} catch (Exception e1) {
				// Return default
				return result;
			}
		}
	}
	
	public static JsonObject fetchKillSwitch(String apiKey, String exchange) {
		
		JsonParser parser = new JsonParser();
		JsonObject result = new JsonObject();
		result.addProperty(d.g(), false);
		
		// Sends the same d.e() request, with the same d.f() fallback, as fetchValue; only the
		// trace messages differ.
		try {
			c_2 p = new c_2();
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair(d.b(), apiKey));
			param.add(new BasicNameValuePair(d.c(), exchange));
			 
			// Empty header
			ArrayList<Header> header = new ArrayList<Header>();
			
			String response = p.a(d.e(), param, header);
			logger.trace("kill switch {}", response);
			return parser.parse(response).getAsJsonObject();
		} catch (Exception e) {
			try {
				c_2 p = new c_2();
				
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair(d.b(), apiKey));
				param.add(new BasicNameValuePair(d.c(), exchange));
				 
				// Empty header
				ArrayList<Header> header = new ArrayList<Header>();
				
				String response = p.a(d.f(), param, header);
				logger.trace("kill switch backup {}", response);
				return parser.parse(response).getAsJsonObject();
			} catch (Exception e1) {
				// Return default
				return result;
			}
		}
	}
	
	// Returns the value unchanged once the remote check has passed, otherwise the replacement from d.h()
	public static String validate(String value, String apiKey, String exchange) {
		
		JsonParser parser = new JsonParser();
		JsonObject result = new JsonObject();
		result.addProperty(d.a(), false);
	
		// Returns before any network call when d.i() already holds.
		if (d.i()) {
			return value;
		}
		
		try {
			c_2 p = new c_2();
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair(d.b(), apiKey));
			param.add(new BasicNameValuePair(d.c(), exchange));
			 
			// Empty header
			ArrayList<Header> header = new ArrayList<Header>();
			
			String response = p.a(d.d(), param, header);
			result = parser.parse(response).getAsJsonObject();
		} catch (IOException e) {
			try {
				c_2 p = new c_2();
				
				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair(d.b(), apiKey));
				param.add(new BasicNameValuePair(d.c(), exchange));
				 
				// Empty header
				ArrayList<Header> header = new ArrayList<Header>();
				
				String response = p.a(d.L(), param, header);
				result = parser.parse(response).getAsJsonObject();
			} catch (IOException e1) {
				
			}
		}
		
		if (d.i()) {
			return value;
		} else {
			// A reply without a d.a() member makes get return null, so this line throws
			// NullPointerException.
			if (!result.get(d.a()).getAsBoolean()) {
				return d.h();
			} else {
				// Records the passing answer through d.a(true) before returning the value
				// unchanged.
				d.a(true);
				return value;
			}
		}
	}
}
