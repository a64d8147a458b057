/*
 * Carries license details, API key usage counts, config counts, dates and a Gson JsonArray of
 * accounts in a plain getter/setter holder. Two setters do more than assign: setExposedApiKeys and
 * setExposedCurrentApiKey also build masked copies of the keys they receive, keeping only the
 * first and last five characters. The full keys sit in transient fields, which default Gson and
 * Java serialization skip. The masked apiKeys map and currentApiKey string are ordinary fields, so
 * serialization keeps them.
 */
package nl.allemex.pt.models.PTAssistant;

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.allemex.pt.models.LicenseType;

import org.apache.commons.lang3.StringUtils;

public class LicenseInfo {

    private String license;
    private LicenseType licenseType;
    private String exchange;
    private int totalApiKeysAllowed;
    private int totalApiKeysInUse;
    private int totalExtraSlots;
    /**
     * Holds the very map passed to setExposedApiKeys, not a copy. Later changes to that map show
     * up here but are not mirrored into apiKeys.
     */
    private transient Map<String, Long> exposedApiKeys = new HashMap<>();
    /**
     * Keys are masked forms such as (ABCDE***HIJKL). setExposedApiKeys fills this map, and
     * setApiKeys replaces it wholesale.
     */
    private Map<String, Long> apiKeys = new HashMap<>();;
    private String message;
    private long activationDate;
    private long expirationDate;
    private int totalConfigs;
    private int totalConfigsUsed;
    private boolean lifetime;
    private transient String exposedCurrentApiKey;
    private String currentApiKey;
    private String error;
    private JsonArray accounts;

    /**
     * Adds to apiKeys without clearing it, so masks from an earlier call remain. Two keys that
     * share their first and last five characters collapse into one entry, and whichever comes
     * later in iteration wins. A null map throws NullPointerException.
     */
    public void setExposedApiKeys(Map<String, Long> exposedApiKeys) {
        this.exposedApiKeys = exposedApiKeys;

        for (Map.Entry<String, Long> entry : exposedApiKeys.entrySet()) {
            String key = entry.getKey();
            // Key ABCDEFGHIJKL becomes (ABCDE***HIJKL). Keys of five to nine characters overlap,
            // so ABCDEF becomes (ABCDE***BCDEF), and any key shorter than five throws
            // StringIndexOutOfBoundsException.
            apiKeys.put(String.format(Locale.US, "(%s***%s)", key.substring(0,5), key.substring(key.length() - 5)), entry.getValue());
        }
    }

    public void setExposedCurrentApiKey(String exposedCurrentApiKey) {
        this.exposedCurrentApiKey = exposedCurrentApiKey;

        // Null, empty or whitespace-only input leaves currentApiKey as it was. Otherwise it gets
        // the same five-and-five mask, with the same five-character minimum.
        if (StringUtils.isNotBlank(this.exposedCurrentApiKey)) {
            currentApiKey = String.format(Locale.US, "(%s***%s)", exposedCurrentApiKey.substring(0,5), exposedCurrentApiKey.substring(exposedCurrentApiKey.length() - 5));
        }
    }

    public String getLicense() {
        return license;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getExchange() {
        return exchange;
    }

    public int getTotalApiKeysAllowed() {
        return totalApiKeysAllowed;
    }

    public int getTotalApiKeysInUse() {
        return totalApiKeysInUse;
    }

    public int getTotalExtraSlots() {
        return totalExtraSlots;
    }

    public Map<String, Long> getExposedApiKeys() {
        return exposedApiKeys;
    }

    public Map<String, Long> getApiKeys() {
        return apiKeys;
    }

    public String getMessage() {
        return message;
    }

    public long getActivationDate() {
        return activationDate;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public int getTotalConfigs() {
        return totalConfigs;
    }

    public int getTotalConfigsUsed() {
        return totalConfigsUsed;
    }

    public boolean isLifetime() {
        return lifetime;
    }

    public String getExposedCurrentApiKey() {
        return exposedCurrentApiKey;
    }

    public String getCurrentApiKey() {
        return currentApiKey;
    }

    public String getError() {
        return error;
    }

    public JsonArray getAccounts() {
        return accounts;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setTotalApiKeysAllowed(int totalApiKeysAllowed) {
        this.totalApiKeysAllowed = totalApiKeysAllowed;
    }

    public void setTotalApiKeysInUse(int totalApiKeysInUse) {
        this.totalApiKeysInUse = totalApiKeysInUse;
    }

    public void setTotalExtraSlots(int totalExtraSlots) {
        this.totalExtraSlots = totalExtraSlots;
    }

    public void setApiKeys(Map<String, Long> apiKeys) {
        this.apiKeys = apiKeys;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setActivationDate(long activationDate) {
        this.activationDate = activationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setTotalConfigs(int totalConfigs) {
        this.totalConfigs = totalConfigs;
    }

    public void setTotalConfigsUsed(int totalConfigsUsed) {
        this.totalConfigsUsed = totalConfigsUsed;
    }

    public void setLifetime(boolean lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Sets the masked form directly, without touching exposedCurrentApiKey.
     */
    public void setCurrentApiKey(String currentApiKey) {
        this.currentApiKey = currentApiKey;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setAccounts(JsonArray accounts) {
        this.accounts = accounts;
    }
}
