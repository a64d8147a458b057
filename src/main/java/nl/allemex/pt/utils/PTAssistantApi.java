/*
 * Client for a remote license service. init builds the endpoint URLs from the configured base.
 * Each public call then rejects a blank license, checks through ConfigApi.canConnect that the
 * server host is reachable, posts a form with HttpFormClient and parses the JSON reply with Gson.
 * Replies with a message field go through parseErrorMessage, which turns known codes into
 * user-facing text. fetchLicenseInfo fills a LicenseInfo from the reply, while the key and voucher
 * calls return an optional error where empty means success.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import nl.allemex.pt.models.LicenseType;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.UpgradeReason;
import nl.allemex.pt.utils.http.HttpFormClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@SuppressWarnings("SameParameterValue")
@Component
public class PTAssistantApi {
	private static final Logger log = LogManager.getLogger(PTAssistantApi.class);
	
	/**
	 * The value after the colon is used when the property is not configured.
	 */
	@Value("${server.config_base_url:https://api.evmero.com/api}")
	private String apiBaseUrl;
	
	private String listUrl;
	private String addUrl;
	private String deleteUrl;
	private String redeemUrl;
	private String redeemConfigUrl;
	private String redeemSignalUrl;
	private String licenseUpgradeUrl;
	
	/**
	 * This map is static, so every instance and every caller of getCachedProperties shares it.
	 */
	private static Map<ConfigSection, CaseInsensitiveProperties> cachedProperties = new ConcurrentHashMap<>();

	private final Gson gson = GsonProvider.getGson();
	
	private long timestamp = 0;
	
	@Autowired
	private AppPropertiesUtil appPropertiesUtil;
	
	@SuppressWarnings("ConstantConditions")
	@PostConstruct
	public void init() {
		// The base URL must contain one of two expected host fragments, or the process exits with
		// status 0 before any endpoint URL is built.
		if(!apiBaseUrl.contains("evmero.com") && !apiBaseUrl.contains("azurewebsites.net")){
			log.error("This is not a licensed version!");
			System.exit(0);
		}
		
		// Locale.US keeps the formatting independent of the default locale. Each endpoint is the
		// base followed by a fixed path.
		listUrl = String.format(Locale.US, "%s/assistant/list", apiBaseUrl);
		addUrl = String.format(Locale.US, "%s/assistant/add", apiBaseUrl);
		deleteUrl = String.format(Locale.US, "%s/assistant/delete", apiBaseUrl);
		redeemUrl = String.format(Locale.US, "%s/assistant/redeem", apiBaseUrl);
		redeemConfigUrl = String.format(Locale.US, "%s/assistant/redeem/config", apiBaseUrl);
		redeemSignalUrl = String.format(Locale.US, "%s/assistant/redeem/signal", apiBaseUrl);
		licenseUpgradeUrl = String.format(Locale.US, "%s/assistant/license/upgrade", apiBaseUrl);
	}

	/**
	 * Failures come back in the error field of the returned LicenseInfo rather than as exceptions,
	 * checked in order: blank license, unreachable server, then an error message in the reply.
	 */
	public LicenseInfo fetchLicenseInfo(String license, String passwordHash) {
		LicenseInfo licenseInfo = new LicenseInfo();
		
		if(StringUtils.isBlank(license)) {
			licenseInfo.setError("License cannot be empty");
			return licenseInfo;
		}

		Optional<String> serverError = checkServerReachable();
		
		if(serverError.isPresent()) {
			licenseInfo.setError(serverError.get());
			return licenseInfo;
		}
		
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("license", license));
		params.add(new BasicNameValuePair("passwordHash", passwordHash));
		params.add(new BasicNameValuePair("webApi", "true"));
		
		String result = HttpFormClient.post(license, listUrl, params, false);
		
		JsonObject data = gson.fromJson(result, JsonObject.class);
		
		// parseErrorMessage returns a present value for every message, so any reply carrying a
		// message field ends here as an error.
		if(data.has("message")) {
			Optional<String> parsedError = parseErrorMessage(data);
			if(parsedError.isPresent()) {
				licenseInfo.setError(parsedError.get());
				return licenseInfo;
			}
		}

		if(data.has("exchange")) {
			licenseInfo.setExchange(data.get("exchange").getAsString());
		}
		
		if(data.has("totalApiKeysAllowed")) {
			licenseInfo.setTotalApiKeysAllowed(data.get("totalApiKeysAllowed").getAsInt());
		}
		
		if(data.has("totalExtraSlots")) {
			licenseInfo.setTotalExtraSlots(data.get("totalExtraSlots").getAsInt());
		}
		
		if(data.has("lifetime")) {
			licenseInfo.setLifetime(data.get("lifetime").getAsBoolean());
		}
		
		if(data.has("type")) {
			// LicenseType.valueOf throws IllegalArgumentException when the type string matches no
			// constant.
			licenseInfo.setLicenseType(LicenseType.valueOf(data.get("type").getAsString()));
		}
		
		if(!data.has("status")) {
			log.info(data.toString());
		}
		
		if(data.has("status") && data.get("status").getAsString().equals("0") && data.has("message")) {
			licenseInfo.setMessage(data.get("message").getAsString());
		}
		
		if(data.has("maxConfigsAllowed")) {
			licenseInfo.setTotalConfigs(data.get("maxConfigsAllowed").getAsInt());
			// The used count is taken from the configs ConfigApi knows locally, not from the
			// reply.
			licenseInfo.setTotalConfigsUsed(ConfigApi.getAvailableConfigs().size());
		}
		
		if(data.has("keys")) {
			// The keys field is a JSON string that holds another JSON object, so it is parsed a
			// second time into a name-to-Long map. The number of keys in use is that map's size.
			Type type = new TypeToken<HashMap<String, Long>>(){}.getType();
			HashMap<String, Long> exposedApiKeys = gson.fromJson(data.get("keys").getAsString(), type);
			licenseInfo.setExposedApiKeys(exposedApiKeys);
			licenseInfo.setTotalApiKeysInUse(exposedApiKeys.size());
			licenseInfo.setExposedCurrentApiKey(appPropertiesUtil.getApiKey());
		}
		
		if(data.has("accounts")) {
			licenseInfo.setAccounts(data.getAsJsonArray("accounts"));
		}
		
		return licenseInfo;
	}
	
	public Optional<String> addApiKey(String license, String apiKey) {
		if(StringUtils.isBlank(license)) {
			return Optional.of("License cannot be empty");
		}

		Optional<String> serverError = checkServerReachable();
		
		if(serverError.isPresent()) {
			return serverError;
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("license", license));
		params.add(new BasicNameValuePair("apiKey", apiKey));
		params.add(new BasicNameValuePair("webApi", "true"));
		
		String result = HttpFormClient.post(license, addUrl, params, false);
		
		JsonObject data = gson.fromJson(result, JsonObject.class);
		
		if(data.has("message")) {
			return parseErrorMessage(data);
		}
		
		// A reply without a message but with status 0 is reported as a generic error. Here status
		// is read as an int, whereas fetchLicenseInfo compares it as a string.
		if(data.has("status") && data.get("status").getAsInt() == 0) {
			return Optional.of("Something went wrong");
		}
		
		return Optional.empty();
	}
	
	public Optional<String> deleteApiKey(String license, String apiKey) {
		if(StringUtils.isBlank(license)) {
			return Optional.of("License cannot be empty");
		}

		Optional<String> serverError = checkServerReachable();
		
		if(serverError.isPresent()) {
			return serverError;
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("license", license));
		params.add(new BasicNameValuePair("apiKey", apiKey));
		params.add(new BasicNameValuePair("webApi", "true"));
		
		String result = HttpFormClient.post(license, deleteUrl, params, false);
		
		JsonObject data = gson.fromJson(result, JsonObject.class);
		
		if(data.has("message")) {
			return parseErrorMessage(data);
		}
		
		if(data.has("status") && data.get("status").getAsInt() == 0) {
			return Optional.of("Something went wrong");
		}
		
		return Optional.empty();
	}

	public Optional<String> redeemVoucher(String license, String passwordHash, UpgradeReason upgradeReason, String voucherCode) {
		if(StringUtils.isBlank(license)) {
			return Optional.of("License cannot be empty");
		}
		
		Optional<String> serverError = checkServerReachable();
		
		if(serverError.isPresent()) {
			return serverError;
		}
		
		String urlToUse = "";
		
		// The upgrade reason picks the endpoint. A null reason throws NullPointerException at the
		// switch.
		switch(upgradeReason) {
			case LICENSE_UPGRADE:
				urlToUse = licenseUpgradeUrl;
				break;
			case APISLOT:
				urlToUse = redeemUrl;
				break;
			case SIGNAL:
				urlToUse = redeemSignalUrl;
				break;
			case CONFIG:
				urlToUse = redeemConfigUrl;
				break;
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("license", license));
		params.add(new BasicNameValuePair("voucherCode", voucherCode));
		params.add(new BasicNameValuePair("passwordHash", passwordHash));
		params.add(new BasicNameValuePair("webApi", "true"));
		
		String result = HttpFormClient.post(license, urlToUse, params, false);
		
		JsonObject data = gson.fromJson(result, JsonObject.class);
		
		if(data.has("message")) {
			return parseErrorMessage(data);
		}
		
		if(data.has("status") && data.get("status").getAsInt() == 0) {
			return Optional.of("Something went wrong");
		}
		
		return Optional.empty();
	}
	
	/**
	 * Tries port 443 for https and port 80 otherwise. If that fails, it waits 5 seconds and
	 * retries on 443, each attempt with a 10-second timeout, so the worst case is about 25
	 * seconds. A malformed base URL reports no error.
	 */
	private Optional<String> checkServerReachable() {
		try {
			int port = apiBaseUrl.startsWith("https") ? 443 : 80;
			
			if(!ConfigApi.canConnect(new URL(apiBaseUrl).getHost(), port, 10 * 1000)) {
				//Retry after 5 seconds
				try {
					TimeUnit.SECONDS.sleep(5);
				} catch (InterruptedException ignore) {}
				
				port = 443;
				if(!ConfigApi.canConnect(new URL(apiBaseUrl).getHost(), port, 10 * 1000)) {
					return Optional.of("We can't reach the EvmeRo license server. Check your connection");
				}
			}
		} catch (MalformedURLException ignore) {}
		return Optional.empty();
	}
	
	/**
	 * Turns a reply's message, and optional error field, into text for the user. This method never
	 * returns empty.
	 */
	private Optional<String> parseErrorMessage(JsonObject data) {
		String message = data.get("message").getAsString();
		String error = "";
		
		if(data.has("error")) {
			error = data.get("error").getAsString();
		}
		
		// A message such as "l:true-a:false" splits into two flags. Any first part other than
		// "true" gives the invalid-license text. If the first is true and the second is not, the
		// result asks to activate the key.
		String[] splitted = message.split("-");
		
		String invalidLicenseText = "Your license is not valid. Verify that you have typed it correctly";
		
		if(splitted.length > 1) {
			boolean licenseValid = Boolean.valueOf(splitted[0].trim().replace("l:", ""));
			boolean apiKeyLinked = Boolean.valueOf(splitted[1].trim().replace("a:", ""));
			
			if(!licenseValid) {
				return Optional.of(invalidLicenseText);
			} else if(!apiKeyLinked) {
				String apiKey = appPropertiesUtil.getApiKey();
				// The key is masked to its first and last five characters, which requires at least
				// five characters; a shorter key throws StringIndexOutOfBoundsException.
				return Optional.of(String.format(Locale.US, "Talk to PT Assistant to activate your API key (%s***%s)", apiKey.substring(0, 5), apiKey.substring(apiKey.length()-5)));
			}
		}
		
		// Known codes map to fixed texts, an "unauthorized" error field gives the invalid-license
		// text, and any other message is returned unchanged.
		if(message.equals("expired")) {
			return Optional.of("Your license has been disabled");
		} else if(message.equals("product")) {
			return Optional.of("Your license has expired");
		} else if(message.equals("maintenance")) {
			return Optional.of(ApiUtil.getMaintenanceMessage());
		} else if(message.equals("version_invalid")) {
			return Optional.of("Your license is not valid for this version of EvmeRo");
		} else if(message.equals("version_outdated")) {
			return Optional.of("This version is not current anymore, please update to the latest version");
		} else if(message.equals("invalid_machine")) {
			return Optional.of("You cannot use this license on this machine or software version. Contact support on Discord");
		} else if(message.equals("invalid_account")) {
			return Optional.of("You cannot use this license with this exchange account. Contact support on Discord");
		} else if(message.equals("invalid_beta_user")) {
			return Optional.of("You are not a valid beta user");
		} else if(message.equals("not_verified")) {
			return Optional.of("You need to verify your email address");
		} else if(error.equalsIgnoreCase("unauthorized")) {
			return Optional.of(invalidLicenseText);
		}
		
		return Optional.of(message);
	}

	/**
	 * Only checkServerReachable reads the new base directly. The endpoint URLs built in init keep
	 * the old base unless init runs again.
	 */
	public void setApiBaseUrl(String apiBaseUrl) {
		this.apiBaseUrl = apiBaseUrl;
	}
	
	public static Map<ConfigSection, CaseInsensitiveProperties> getCachedProperties() {
		return cachedProperties;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
