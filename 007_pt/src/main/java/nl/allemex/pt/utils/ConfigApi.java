/*
 * Talks to a remote configuration service by HTTP POST to check a license and API key, and to
 * load, save, copy, publish and delete named configurations, each made of per-TradingFile
 * key/value files. validateLicense must succeed first: it fills the static lists of available,
 * public and own public configs and the selected config name that later calls compare against.
 * Fetched files are decrypted with the license, turned into CachedConfig and JSON forms, and kept
 * in the static caches only for the selected config, each expiring five seconds after loading.
 * Each service request carries license, apiKey and exchange, plus local offline data when online
 * config is disabled, and offlineData sent back is saved locally. The changed and unreadChanged
 * flags tell callers that the config set or its content moved.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import nl.allemex.pt.exception.ApiException;
import nl.allemex.pt.application.Application;
import nl.allemex.pt.bot.strategy.helper.settings.StrategySetting;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.config.TradingFile;
import nl.allemex.pt.utils.http.ConfigHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring creates this as a component, but the config lists, the selected name and both caches are
 * static, so every instance and the static getters share them.
 */
@Component
public class ConfigApi {

    //<editor-fold desc="Fields">
    private static final Logger logger = LogManager.getLogger(ConfigApi.class);
    /**
     * Holds "not-found" when the stored selection is empty or unknown to the server; the static
     * setter and selectConfig both write it.
     */
    private static String selectedConfig = null;
    private static boolean allowedToPublish = false;
    /**
     * Stays at 5 until a validateLicense response carries maxConfigsAllowed.
     */
    private static int maxConfigsAllowed = 5;
    /**
     * The getters hand out these same list objects, so callers see them cleared and refilled by
     * validateLicense, publishConfigAs and requestDelete.
     */
    private static List<String> availableConfigs = new ArrayList<>();
    private static List<String> publicConfigs = new ArrayList<>();
    private static List<String> myPublicConfigs = new ArrayList<>();
    /**
     * The endpoint URLs are built from this in init, so setApiBaseUrl only changes them when
     * called before init; the reachability check reads this field directly each time.
     */
    @Value("${server.config_base_url:https://api.sampleworks.example/api}")
    private String apiBaseUrl;
    private String authenticateUrl;
    private String configDataUrl;
    private String updateUrl;
    private String deleteUrl;
    private String publishUrl;
    private String deleteAllUrl;
    private String publicConfigDataUrl;
    private final String apiKey;
    /**
     * Null until validateLicense reads defaultKey from the response.
     */
    private String defaultKey;
    private final String license;
    private final String exchange;
    private final String version;
    /**
     * Set by selectConfig, requestDelete and publishConfigAs, read through authenticate(), and
     * reset only by setChanged.
     */
    private boolean changed = false;
    /**
     * Set after a save has been reloaded, read by isChangedDontRead and reset by
     * setChangedDontRead or a failed single-file save.
     */
    private boolean unreadChanged = false;
    /**
     * Stops endless recursion: a broken save resaves through saveConfigFiles, which calls
     * saveAllConfigFiles again and could hit the same broken result.
     */
    private boolean resaving = false;

    /**
     * Per-instance expiry per file; an entry missing here counts as already expired in getConfig.
     */
    private Map<TradingFile, LocalDateTime> cacheExpiry = new HashMap<>();

    /**
     * Both static caches hold only the selected config; loads of other configs go into throwaway
     * maps.
     */
    private static Map<TradingFile, CachedConfig> cachedProperties = new ConcurrentHashMap<>();
    private static Map<TradingFile, JsonObject> cachedJsonProperties = new ConcurrentHashMap<>();

    private final Gson gson = JsonUtil.createGson();
    /**
     * Zero until the server sends a timestamp during validateLicense.
     */
    private long timestamp = 0L;
    //</editor-fold>

    public ConfigApi() throws ApiException {
        // All four values are read once here and are final, so a changed license or exchange needs
        // a new instance.
        apiKey = Util.getConfigValue("default_api_key");
        license = Util.getConfigValue("license", "-");
        exchange = Util.getConfigValue("trading.exchange");
        version = Util.getVersion();
    }

    /**
     * Runs after Spring has injected apiBaseUrl, which the URL building below needs.
     */
    @PostConstruct
    public void init() {
        //<editor-fold desc="Copyright Message">
        String copyright =
                "Copyright 2017-2018, Sampleworks Ltd., All rights reserved." +
                "If you are seeing this code without permission, you are in violation of Copyright laws." +
                "If you modify this code in anyway we WILL take legal action.";
        // The notice is only written when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace(copyright);
        }
        //</editor-fold>

        if (!apiBaseUrl.contains("sampleworks.example") && !apiBaseUrl.contains("azurewebsites.net")) {
            logger.error("This is not a licensed version!");
            System.exit(0);
        }

        // deleteAllUrl and publicConfigDataUrl get the same paths as deleteUrl and configDataUrl;
        // only the three URLs switched below move to /offlineconfiguration, the rest keep
        // /configuration.
        authenticateUrl = String.format("%s/authenticate", apiBaseUrl);
        updateUrl = String.format("%s/configuration/update", apiBaseUrl);
        deleteUrl = String.format("%s/configuration/delete", apiBaseUrl);
        configDataUrl = String.format("%s/configuration/data", apiBaseUrl);
        deleteAllUrl = String.format("%s/configuration/delete", apiBaseUrl);
        publishUrl = String.format("%s/configuration/publish", apiBaseUrl);
        publicConfigDataUrl = String.format("%s/configuration/data", apiBaseUrl);

        // Boolean.valueOf is true only for "true" in any letter case, so an unset or other value
        // keeps online mode.
        if (Boolean.valueOf(Util.getConfigValue("server.disable_online_config"))) {
            updateUrl = updateUrl.replace("/configuration", "/offlineconfiguration");
            deleteUrl = deleteUrl.replace("/configuration", "/offlineconfiguration");
            configDataUrl = configDataUrl.replace("/configuration", "/offlineconfiguration");
        }
    }

    /**
     * Returns a user-facing error message, or empty on success; on success it also refreshes the
     * config lists, selected config, publish rights, limits, timestamp, strategy setting keys and
     * defaultKey.
     */
    public Optional<String> validateLicense(final boolean testing) {
        if (StringUtils.isBlank(license)) {
            return Optional.of("Please set your license in application.properties");
        }

        if (StringUtils.isBlank(apiKey)) {
            return Optional.of("Please set your default_api_key in application.properties");
        }

        try {
            URL url = new URL(apiBaseUrl);
            // A TCP connect to port 443 with a 10 s timeout, retried once after 5 s, so an
            // unreachable host costs about 25 s; a malformed base URL skips the check and goes
            // straight to the request.
            if (!isReachable(url.getHost(), 443, 10000)) {
                // wait 5s and retry
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    // do nothing
                }

                if (!isReachable(url.getHost(), 443, 10000)) {
                    return Optional.of("We can't reach the Sampleworks license server. Check your connection");
                }
            }
        } catch (MalformedURLException e) {
            // do nothing
        }

        // apiKey is sent in full; only the log line below shortens it to its first four
        // characters.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", license));
        params.add(new BasicNameValuePair("apiKey", apiKey));
        params.add(new BasicNameValuePair("exchange", exchange));
        params.add(new BasicNameValuePair("version", version));

        if (Boolean.valueOf(Util.getConfigValue("server.disable_online_config"))) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        if (testing) {
            params.add(new BasicNameValuePair("testing", "true"));
        }

        String data = ConfigHttpClient.post(license, authenticateUrl, params);
        // only a prefix of the key is logged
        LogHelper.log(logger, "Key: {} - Exchange {}", StringUtils.left(apiKey, 4) + "...", exchange);
        // Later steps read configs, settingsKeys and defaultKey without has() checks, so the
        // response must contain them once selectedConfig is present.
        JsonObject jsonObject = gson.fromJson(data, JsonObject.class);

        if (jsonObject.has("message")) {
            String msg = jsonObject.get("message").getAsString();
            // Example: "l:true - a:false" splits into "l:true " and " a:false"; trimming and
            // stripping the prefixes gives true and false, so the API key message is returned. A
            // message without "-" skips this and is matched whole below.
            String[] msgArr = msg.split("-");

            if (msgArr.length > 1) {
                boolean l_isValid = Boolean.valueOf(msgArr[0].trim().replace("l:", ""));
                boolean a_isValid = Boolean.valueOf(msgArr[1].trim().replace("a:", ""));

                if (!l_isValid) {
                    return Optional.of("Your license is not valid. Verify that you have typed it correctly");
                }

                if (!a_isValid) {
                    return Optional.of("Your API key is not valid. Make sure you have activated it");
                }
            }

            if (msg.equals("expired")) {
                return Optional.of("Your license has been disabled");
            }

            if (msg.equals("product")) {
                return Optional.of("Your license has expired");
            }
        }

        // The presence of selectedConfig marks success, but the name used below comes from the
        // local store, not from this response.
        if (!jsonObject.has("selectedConfig")) {
            return Optional.of("We were unable to authenticate your license. Try again");
        }

        selectedConfig = Util.getEvmeRoData().getSelectedConfig();
        // Lists are cleared before refilling so names from an earlier validation don't linger.
        availableConfigs.clear();
        publicConfigs.clear();
        myPublicConfigs.clear();

        jsonObject.get("configs").getAsJsonArray()
                .forEach(item -> availableConfigs.add(item.getAsString()));

        if (jsonObject.has("publicConfigs")) {
            jsonObject.get("publicConfigs").getAsJsonArray()
                    .forEach(item -> publicConfigs.add(item.getAsString()));
        }

        if (jsonObject.has("myPublicConfigs")) {
            jsonObject.get("myPublicConfigs").getAsJsonArray()
                    .forEach(item -> myPublicConfigs.add(item.getAsString()));
        }


        // A stored selection the server no longer lists falls back to "not-found".
        if (selectedConfig.isEmpty() || !availableConfigs.contains(selectedConfig)) {
            selectedConfig = "not-found";
        }
        LogHelper.log(logger, "selected config {}", selectedConfig);

        if (jsonObject.has("offlineData")) {
            Util.saveOfflineData(jsonObject.get("offlineData").getAsString());
        }

        if (jsonObject.has("isAllowedToPublish")) {
            allowedToPublish = jsonObject.get("isAllowedToPublish").getAsBoolean();
        }

        if (jsonObject.has("maxConfigsAllowed")) {
            maxConfigsAllowed = jsonObject.get("maxConfigsAllowed").getAsInt();
        }

        if (jsonObject.has("timestamp")) {
            timestamp = jsonObject.get("timestamp").getAsLong();
        }

        // Each key must be the exact name of a StrategySetting constant; Enum.valueOf throws
        // IllegalArgumentException otherwise and the rest are not applied.
        jsonObject.get("settingsKeys").getAsJsonObject().entrySet()
                .forEach(entry -> StrategySetting.valueOf(entry.getKey()).setKey(entry.getValue().getAsString()));

        defaultKey = jsonObject.get("defaultKey").getAsString();

        return Optional.empty();
    }

    /**
     * Turns properties-style lines into a JsonObject; comment and blank lines become keys
     * comment-0, comment-1 and so on in file order, so they survive a JSON round trip in place,
     * since Gson's JsonObject keeps insertion order.
     */
    public JsonObject parseConfigLines(List<String> lines) {
        JsonObject jsonObject = new JsonObject();

        int i = 0;
        for (String line : lines) {
            // Keep comment and blank lines as numbered entries
            if (line.startsWith("#") || line.equalsIgnoreCase("") || line.isEmpty()) {
                jsonObject.addProperty("comment-" + (i++), line.trim());
                continue;
            }

            // Inline comment: keep only the part after #
            if (line.contains("comment") && line.contains("#")) {
                String[] linesPlit = line.split("#");
                String comment = (linesPlit.length == 2) ? linesPlit[1] : "";
                jsonObject.addProperty("comment-" + (i++), "#" + comment);
                continue;
            }

            // Put key/value
            String[] values = line.split("=");
            if (values.length < 2) {
                continue;
            }

            // A repeated key overwrites the earlier value, so the last one wins.
            jsonObject.addProperty(values[0].trim(), values[1].trim());
        }

        return jsonObject;
    }

    public boolean saveConfig(String config, TradingFile file, List<String> lines) throws IOException {
        return saveConfigFile(config, file, parseConfigLines(lines));
    }

    /**
     * Synchronized on this instance, so single-file saves run one at a time; saveAllConfigFiles
     * takes no lock.
     */
    public synchronized boolean saveConfigFile(String config, TradingFile file, JsonObject fileData) throws IOException {
        // Existing config names are used as they are; only new names are sanitized.
        if (!availableConfigs.contains(config)) {
            config = Util.sanitizeFileName(config);
        }

        // The file is encrypted with the license as key before upload, matching what
        // loadConfigFile decrypts.
        String data = Util.encrypt(gson.toJson(fileData), license);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", license));
        params.add(new BasicNameValuePair("apiKey", apiKey));
        params.add(new BasicNameValuePair("exchange", exchange));
        params.add(new BasicNameValuePair("config", config));
        params.add(new BasicNameValuePair("file", file.name()));
        params.add(new BasicNameValuePair("data", data));

        if (Boolean.valueOf(Util.getConfigValue("server.disable_online_config"))) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        String resp = ConfigHttpClient.post(license, updateUrl, params);
        JsonObject jsonObject = gson.fromJson(resp, JsonObject.class);

        // A response without status leaves it 0, skips the error branch, and the method then
        // verifies and reloads but returns false.
        int status = 0;
        if (jsonObject.has("status")) {
            status = jsonObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.addNotification("There was a problem saving your config");

                if (jsonObject.has("message")) {
                    logger.error("Received message from api: {}", jsonObject.get("message").getAsString());
                    EvmeRoService.addNotification(jsonObject.get("message").getAsString());
                }

                return false;
            }

            if (jsonObject.has("offlineData")) {
                Util.saveOfflineData(jsonObject.get("offlineData").getAsString());
            }
            // The plain, unencrypted file JSON is kept locally as the last backup only after the
            // server reported success.
            Util.saveUnaccounted("last_config_backup", fileData.toString());
        }

        LogHelper.log(logger, "saving config status {}", status);

        // Empty config file check
        Optional<JsonObject> config2 = fetchConfig(config);
        if (!config2.isPresent()) {
            return false;
        }

        JsonObject config2Object = config2.get();
        JsonObject files = config2Object.get("files").getAsJsonObject();
        if (files.entrySet().size() < 3) {
            logger.info("This config did not save correctly {}. Resaving the old one", config);
            EvmeRoService.addNotification(String.format("This config did not save correctly %s. Resaving the old one", config));

            // resave the cached copy
            saveConfigFiles(
                    config,
                    cachedJsonProperties.get(TradingFile.PAIRS),
                    cachedJsonProperties.get(TradingFile.DCA),
                    cachedJsonProperties.get(TradingFile.INDICATORS)
            );

            LogHelper.log(logger, "This was the broken config {}", data);
            unreadChanged = false;
            return false;
        }

        // Configs other than the selected one are loaded into throwaway maps, so the check still
        // runs but the shared caches stay untouched.
        Map<TradingFile, CachedConfig> propertyCache = new ConcurrentHashMap<>();
        Map<TradingFile, JsonObject> jsonCache = new ConcurrentHashMap<>();
        if (config.equalsIgnoreCase(selectedConfig)) {
            propertyCache = cachedProperties;
            jsonCache = cachedJsonProperties;
        }

        // Loads every file in the response into the chosen maps, but sets the cache expiry only
        // for this file.
        if (!loadConfigFile(config, file, config2, propertyCache, jsonCache)) {
            return false;
        }

        // Set on any successful reload, even when the save status was not 1.
        unreadChanged = true;
        return status == 1;
    }

    /**
     * Each of the three files is encrypted on its own and the three are sent together, keyed by
     * TradingFile name.
     */
    public boolean saveConfigFiles(String config,
                                   JsonObject pairsObject,
                                   JsonObject dcaObject,
                                   JsonObject indicatorsObject) throws IOException {
        JsonObject fileObjects = new JsonObject();
        fileObjects.addProperty(TradingFile.PAIRS.name(), Util.encrypt(JsonUtil.createGson().toJson(pairsObject), license));
        fileObjects.addProperty(TradingFile.DCA.name(), Util.encrypt(JsonUtil.createGson().toJson(dcaObject), license));
        fileObjects.addProperty(TradingFile.INDICATORS.name(), Util.encrypt(JsonUtil.createGson().toJson(indicatorsObject), license));

        return saveAllConfigFiles(config, fileObjects);
    }

    /**
     * The values in fileObjects must already be encrypted; only the outer object is turned into
     * JSON here.
     */
    public boolean saveAllConfigFiles(String config, JsonObject fileObjects) throws IOException {
        if (!availableConfigs.contains(config)) {
            config = Util.sanitizeFileName(config);
        }

        String data = gson.toJson(fileObjects);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", license));
        params.add(new BasicNameValuePair("apiKey", apiKey));
        params.add(new BasicNameValuePair("exchange", exchange));
        params.add(new BasicNameValuePair("config", config));
        params.add(new BasicNameValuePair("data", data));

        if (Boolean.valueOf(Util.getConfigValue("server.disable_online_config"))) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        // Uses the bulk endpoint under the update URL, so all files are stored in one request.
        String resp = ConfigHttpClient.post(license, updateUrl + "/all", params);
        JsonObject jsonObject = gson.fromJson(resp, JsonObject.class);

        int status = 0;
        if (jsonObject.has("status")) {
            status = jsonObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.addNotification("There was a problem saving your config");

                if (jsonObject.has("message")) {
                    logger.error("Received message from api: " + jsonObject.get("message").getAsString());
                    EvmeRoService.addNotification(jsonObject.get("message").getAsString());
                }

                return false;
            }

            if (jsonObject.has("offlineData")) {
                Util.saveOfflineData(jsonObject.get("offlineData").getAsString());
            }
        }

        LogHelper.log(logger, "saving all config status {}", status);

        // Empty config file check
        Optional<JsonObject> config2 = fetchConfig(config);
        if (!config2.isPresent()) {
            return false;
        }

        JsonObject config2Object = config2.get();
        JsonObject files = config2Object.get("files").getAsJsonObject();
        if (files.entrySet().size() < 3) {
            logger.info("This config did not save correctly {}. Resaving the old one", config);
            EvmeRoService.addNotification(String.format("This config did not save correctly %s. Resaving the old one", config));

            // resave the cached copy once
            if (!resaving) {
                resaving = true;
                try {
                    saveConfigFiles(
                            config,
                            cachedJsonProperties.get(TradingFile.PAIRS),
                            cachedJsonProperties.get(TradingFile.DCA),
                            cachedJsonProperties.get(TradingFile.INDICATORS)
                    );
                } finally {
                    resaving = false;
                }
            }

            LogHelper.log(logger, "This was the broken config {}", data);
            return false;
        }

        Map<TradingFile, CachedConfig> propertyCache = new ConcurrentHashMap<>();
        Map<TradingFile, JsonObject> jsonCache = new ConcurrentHashMap<>();
        if (config.equalsIgnoreCase(selectedConfig)) {
            propertyCache = cachedProperties;
            jsonCache = cachedJsonProperties;
        }

        // Each call loads all files again; the three calls exist so that each of the three files
        // gets its own expiry entry.
        if (!loadConfigFile(config, TradingFile.PAIRS, config2, propertyCache, jsonCache)) {
            return false;
        }

        if (!loadConfigFile(config, TradingFile.DCA, config2, propertyCache, jsonCache)) {
            return false;
        }

        if (!loadConfigFile(config, TradingFile.INDICATORS, config2, propertyCache, jsonCache)) {
            return false;
        }

        unreadChanged = true;
        return status == 1;
    }

    /**
     * A cache hit needs noCache false, an entry for the file and an expiry still after now.
     * Example: loaded at 12:00:00 gives expiry 12:00:05; a call at 12:00:03 returns the cache, one
     * at 12:00:06 fetches again.
     */
    public CachedConfig getConfig(String config, TradingFile file, boolean noCache) throws UnsupportedOperationException {
        Map<TradingFile, CachedConfig> propertyCache = new ConcurrentHashMap<>();
        Map<TradingFile, JsonObject> jsonCache = new ConcurrentHashMap<>();
        if (!noCache) {
            propertyCache = cachedProperties;
            jsonCache = cachedJsonProperties;
        }

        // The default for a missing expiry is the current time, which is not after the second
        // reading of the clock, so it counts as expired.
        if (!noCache &&
                propertyCache.get(file) != null &&
                (cacheExpiry.getOrDefault(file, Util.getDateTime()).isAfter(Util.getDateTime()))
        ) {
            return propertyCache.get(file);
        }

        Optional<JsonObject> data = fetchConfig(config);
        if (!data.isPresent()) {
            // When the fetch fails this returns whatever is cached, which may be stale or null;
            // with noCache the map is new, so it is null.
            return propertyCache.get(file);
        }

        if (!loadConfigFile(config, file, data, propertyCache, jsonCache)) {
            // A failed load yields an empty CachedConfig rather than null.
            return new CachedConfig();
        }

        return propertyCache.get(file);
    }

    /**
     * Decodes every file of a fetched config into the given maps and returns false when the
     * response is absent or has fewer than three files.
     */
    private boolean loadConfigFile(String config,
                                   TradingFile file,
                                   Optional<JsonObject> resp,
                                   Map<TradingFile, CachedConfig> propertyCache,
                                   Map<TradingFile, JsonObject> jsonCache) {
        if (!resp.isPresent()) {
            return false;
        }

        JsonObject respJsonObject = resp.get();
        JsonObject files = respJsonObject.get("files").getAsJsonObject();

        // Empty config file check
        if (files.entrySet().size() < 3) {
            String msg = String.format("This config %s is broken. Please import or select another one", config);
            if (StringUtils.equals(config, selectedConfig)) {
                EvmeRoService.setInitialSetup(true);
                selectConfig("not-found");
            }
            if (LogHelper.logThrottled(config, msg, 5, logger)) {
                EvmeRoService.addNotification(msg);
            }
            return false;
        }

        // Each value is first decrypted with the license and parsed; if that throws, it is read as
        // a plain JSON object instead.
        files.entrySet()
                .forEach(k -> {
                    JsonObject entryObject = null;

                    try {
                        String decryptedData = Util.decrypt(k.getValue().getAsString(), license);
                        entryObject = gson.fromJson(decryptedData, JsonObject.class);
                    } catch (Exception e) {
                        try {
                            entryObject = k.getValue().getAsJsonObject();
                        } catch (Exception ex) {
                            // In offline mode an unreadable file stops the process. Online, the
                            // error is logged and the file is skipped below; its cached entry stays.
                            if (Boolean.valueOf(Util.getConfigValue("server.disable_online_config"))) {
                                logger.info("We are not able to decrypt your offlineData. If you changed your license, please delete the file");
                                System.exit(0);
                            } else {
                                logger.info("We are not able to load your config {}", config);
                            }
                        }
                    }

                    // A file that could not be read leaves its earlier cache entries in place.
                    if (entryObject == null) {
                        return;
                    }

                    // Keys are uppercased in the root locale to match TradingFile names; an
                    // unknown name makes valueOf throw inside forEach and the remaining files are
                    // not loaded.
                    propertyCache.put(TradingFile.valueOf(k.getKey().toUpperCase(Locale.ROOT)), Util.propertiesFromJson(entryObject));
                    jsonCache.put(TradingFile.valueOf(k.getKey().toUpperCase(Locale.ROOT)), entryObject);
                });

        if (respJsonObject.has("offlineData")) {
            Util.saveOfflineData(respJsonObject.get("offlineData").getAsString());
        }

        // 5s cache expiry
        cacheExpiry.put(file, Util.getDateTime().plusSeconds(5));
        return true;
    }

    /**
     * Any name containing "public-" anywhere goes to the public data URL.
     */
    public Optional<JsonObject> fetchConfig(final String config) {
        if (config.contains("public-")) {
            return requestConfig(publicConfigDataUrl, config);
        }
        return requestConfig(configDataUrl, config);
    }

    /**
     * Returns empty only for a "404" under status 0 or under error; other failures are logged and
     * the response is still returned as present.
     */
    private Optional<JsonObject> requestConfig(final String httpUrl, final String config) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", license));
        params.add(new BasicNameValuePair("apiKey", apiKey));
        params.add(new BasicNameValuePair("exchange", exchange));
        params.add(new BasicNameValuePair("config", config));

        if (Boolean.valueOf(Util.getConfigValue("server.disable_online_config"))) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        String resp = ConfigHttpClient.post(license, httpUrl, params);

        JsonObject jsonObject = gson.fromJson(resp, JsonObject.class);

        if (jsonObject.has("status") && jsonObject.get("status").getAsInt() == 0) {
            if (jsonObject.get("message").getAsString().equals("404")) {
                String msg = String.format("We could not find your config %s", config);
                // A selected config that has vanished is reset to "not-found" and the app is sent
                // back to initial setup, and the message asks for a browser refresh.
                if (StringUtils.equals(config, selectedConfig)) {
                    EvmeRoService.setInitialSetup(true);
                    selectConfig("not-found");
                    msg = String.format("%s, please refresh your browser", msg);
                }
                LogHelper.logThrottled(config, msg, 5, logger);
                return Optional.empty();
            }

            logger.error("Config could not be loaded from the rest api. Received message: {}",
                    jsonObject.get("message").getAsString());
        } else if (jsonObject.has("error")) {
            if (jsonObject.get("error").getAsString().equals("404")) {
                String msg = String.format("We could not find your config %s", config);
                if (StringUtils.equals(config, selectedConfig)) {
                    EvmeRoService.setInitialSetup(true);
                    selectConfig("not-found");
                    msg = String.format("%s, please refresh your browser", msg);
                }
                LogHelper.logThrottled(config, msg, 5, logger);
                return Optional.empty();
            }

            logger.error("Config could not be loaded from the rest api. Received message: {}",
                    jsonObject.get("error").getAsString());
        }

        return Optional.of(jsonObject);
    }

    /**
     * Persists the selection through Util.getEvmeRoData as well as the static field and raises
     * changed; the caches are not cleared here.
     */
    public void selectConfig(final String config) {
        Util.getEvmeRoData().setSelectedConfig(config);
        selectedConfig = config;
        changed = true;
    }

    /**
     * Reports only the changed flag; no request is made.
     */
    public boolean authenticate() {
        return changed;
    }

    public boolean isChangedDontRead() {
        return unreadChanged;
    }

    public static String getSelectedConfig() {
        return selectedConfig;
    }

    public String getDefaultApiKey() {
        return defaultKey;
    }

    /**
     * Unlike selectConfig, this only sets the static field: nothing is persisted and changed is
     * not raised.
     */
    public static void setSelectedConfig(String config) {
        selectedConfig = config;
    }

    public boolean deleteConfig(final String config) {
        return requestDelete(deleteUrl, config);
    }

    /**
     * The version comes from the jar manifest of Application's package; getImplementationVersion
     * is null when the manifest has no such entry.
     */
    private boolean requestDelete(final String httpUrl, final String config) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", license));
        params.add(new BasicNameValuePair("apiKey", apiKey));
        params.add(new BasicNameValuePair("exchange", exchange));
        params.add(new BasicNameValuePair("config", config));

        params.add(new BasicNameValuePair("version", Application.class.getPackage().getImplementationVersion()));

        if (Boolean.valueOf(Util.getConfigValue("server.disable_online_config"))) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        String resp = ConfigHttpClient.post(license, httpUrl, params);

        JsonObject jsonObject = gson.fromJson(resp, JsonObject.class);
        LogHelper.log(logger, "Delete returned: " + jsonObject);
        // Only status 0 counts as failure; a response without status is taken as success and the
        // name is removed from the local list.
        if (jsonObject.has("status") && jsonObject.get("status").getAsInt() == 0) {
            logger.error("Config could not be deleted.");
            return false;
        }

        if (jsonObject.has("offlineData")) {
            Util.saveOfflineData(jsonObject.get("offlineData").getAsString());
        }
        availableConfigs.remove(config);
        changed = true;
        return true;
    }

    public boolean publishConfig(final String config) throws IOException {
        return publishConfigAs(config, config);
    }

    /**
     * Re-uploads a copy under a sanitized new name with trading defaults switched off; files are
     * sent as plain JSON, not encrypted.
     */
    public boolean publishConfigAs(final String config, final String newName) throws IOException {
        String newConfigName = Util.sanitizeFileName(newName);

        // Goes through fetchConfig, so a public source config is read from the public URL.
        Optional<JsonObject> response = fetchConfig(config);
        if (!response.isPresent()) {
            return false;
        }

        JsonObject jsonObject = response.get();
        JsonObject files = new JsonObject();

        jsonObject.get("files").getAsJsonObject().entrySet().forEach(k -> {
            JsonObject fileObject;
            try {
                String decryptedData = Util.decrypt(k.getValue().getAsString(), license);

                fileObject = gson.fromJson(decryptedData, JsonObject.class);
            } catch (Exception e) {
                fileObject = k.getValue().getAsJsonObject();
            }

            for (Map.Entry<String, JsonElement> entry : fileObject.entrySet()) {
                // Matching ignores case, so a key like DEFAULT_Trading_Enabled is also set to
                // "false".
                if (entry.getKey().toLowerCase(Locale.ROOT).contains("default_trading_enabled")) {
                    fileObject.addProperty(entry.getKey(), "false");
                }
            }

            // File keys are uppercased to match TradingFile names.
            files.add(k.getKey().toUpperCase(Locale.ROOT), fileObject);
        });

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", license));
        params.add(new BasicNameValuePair("apiKey", apiKey));
        params.add(new BasicNameValuePair("exchange", exchange));
        params.add(new BasicNameValuePair("config", newConfigName));
        params.add(new BasicNameValuePair("data", JsonUtil.createGson().toJson(files)));

        String resp = ConfigHttpClient.post(license, publishUrl, params);
        JsonObject jsonObjectRes = gson.fromJson(resp, JsonObject.class);

        int status = 0;
        if (jsonObjectRes.has("status")) {
            status = jsonObjectRes.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.addNotification("There was a problem publishing your config");
            }
        }

        LogHelper.log(logger, "publish config status {}", status);
        if (jsonObjectRes.has("message")) {
            logger.error("Received message from api: " + jsonObjectRes.get("message").getAsString());
        }

        if (jsonObjectRes.has("offlineData")) {
            Util.saveOfflineData(jsonObjectRes.get("offlineData").getAsString());
        }

        // The public lists are replaced only when the response includes them; otherwise the old
        // lists stay.
        if (jsonObjectRes.has("publicConfigs")) {
            publicConfigs.clear();
            jsonObjectRes.get("publicConfigs").getAsJsonArray().forEach(item -> publicConfigs.add(item.getAsString()));
        }

        if (jsonObjectRes.has("myPublicConfigs")) {
            myPublicConfigs.clear();
            jsonObjectRes.get("myPublicConfigs").getAsJsonArray().forEach(item -> myPublicConfigs.add(item.getAsString()));
        }

        // This local shadows the version field; it only builds the log suffix, e.g. "-V" plus the
        // server version, or just "-V" when none is sent.
        String version = "-V";
        if (jsonObjectRes.has("version")) {
            version += jsonObjectRes.get("version").getAsString();
        }

        if (status == 1) {
            logger.info(String.format("Config published successfully %s%s%s", "public-", newConfigName, version));
        }

        // Raised even when publishing failed.
        changed = true;
        return status == 1;
    }

    /**
     * Each file is decrypted (or read as plain JSON) and encrypted again with the license, so
     * every copied file is stored encrypted whatever its source form.
     */
    public boolean copyConfig(final String config, final String newName) throws IOException {
        Optional<JsonObject> response = fetchConfig(config);
        if (!response.isPresent()) {
            return false;
        }

        JsonObject jsonObject = response.get();
        JsonObject files = new JsonObject();

        jsonObject.get("files").getAsJsonObject()
                .entrySet()
                .forEach(k -> {
                    JsonObject fileObject;
                    try {
                        String decryptedData = Util.decrypt(k.getValue().getAsString(), license);
                        fileObject = gson.fromJson(decryptedData, JsonObject.class);
                    } catch (Exception e) {
                        fileObject = k.getValue().getAsJsonObject();
                    }

                    files.addProperty(k.getKey().toUpperCase(Locale.ROOT), Util.encrypt(JsonUtil.createGson().toJson(fileObject), license));
                });

        // saveAllConfigFiles sanitizes newName when it is not an existing config and runs the same
        // read-back check.
        return saveAllConfigFiles(newName, files);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setChangedDontRead(boolean changed) {
        this.unreadChanged = changed;
    }

    /**
     * Opens and closes a TCP connection; any IOException, including a timeout or unknown host,
     * reports unreachable.
     */
    private static boolean isReachable(String addr, int openPort, int timeOutMillis) {
        try {
            try (Socket soc = new Socket()) {
                soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Passes code as the config name to the same request as deleteConfig.
     */
    public boolean deleteAllConfig(String code) {
        return requestDelete(deleteAllUrl, code);
    }

    public static boolean isAllowedToPublish() {
        return allowedToPublish;
    }

    public static int getMaxConfigsAllowed() {
        return maxConfigsAllowed;
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<String> getAvailableConfigs() {
        return availableConfigs;
    }

    public static List<String> getPublicConfigs() {
        return publicConfigs;
    }

    public static List<String> getMyPublicConfigs() {
        return myPublicConfigs;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /**
     * Returns the live static cache map, so callers see and can change the same entries.
     */
    public static Map<TradingFile, CachedConfig> getCachedProperties() {
        return cachedProperties;
    }

    /**
     * The value the server last sent during validateLicense, or 0.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
