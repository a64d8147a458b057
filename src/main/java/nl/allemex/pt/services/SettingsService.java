/*
 * Spring service that lets callers read, save, switch, publish and delete trading configs, handing
 * the work to ConfigApi and ApiUtil. Two static markers hold the name of a config being read or
 * written. loadSettings waits while saveAllSettings writes the same name, and switchConfig pauses
 * once while loadSettings reads it. Reads return the config as a JSON array of lines. Save methods
 * return an empty Optional on success and a message otherwise.
 */
package nl.allemex.pt.services;

import com.google.gson.JsonObject;
import com.evmero.data.generic.exceptions.PTHandledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingsService {

    private static final Logger log = LogManager.getLogger(SettingsService.class);
    /**
     * Every section except APPLICATION. For any other section, loadSettings returns an empty JSON
     * array and saveSettings returns a message.
     */
    private List<ConfigSection> configTypes = Arrays.stream(ConfigSection.values()).filter(type -> !type.equals(ConfigSection.APPLICATION)).collect(Collectors.toList());
    /**
     * Static so every instance shares them, and volatile so a thread polling in loadSettings or
     * switchConfig sees another thread's write. Each is reset in a finally block once its
     * operation ends.
     */
    private static volatile String updatingConfig, loadingConfig;
    /**
     * Lets only one saveAllSettings call at a time set updatingConfig and write files.
     */
    private static final Object saveLock = new Object();

    @Autowired
    private ConfigApi configApi;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    public SettingsService() {
    }

    public String loadSettings(ConfigSection tradingFile, String configName) throws InterruptedException {
        if (!configTypes.contains(tradingFile)) {
            return "[]";
        }
        // wait until a running save of this config has finished
        while (StringUtils.equals(configName, updatingConfig)) {
            // The marker is checked again every three seconds until it no longer matches this
            // name.
            TimeUnit.SECONDS.sleep(3);
        }

        // Names match ignoring case. A missing config raises a throttled notification under the
        // key "confignotfound" and then an exception, not an empty array.
        if (ConfigApi.getAvailableConfigs().stream().noneMatch(el -> el.equalsIgnoreCase(configName))) {
            DisplayThrottle.tryNotifyLogged(
                    "confignotfound",
                    "The requested config does not exist",
                    1,
                    log);
            throw new PTHandledException("The requested config does not exist");
        }

        try {
            // Marks the read so switchConfig can pause for it. The finally clears the marker even
            // when the read throws.
            loadingConfig = configName;
            CaseInsensitiveProperties config;
            try {
                config = ApiUtil.getConfigProperties(configName, tradingFile);
            } finally {
                loadingConfig = "";
            }
            if (config == null) {
                throw new PTHandledException("The config does not exit");
            }

            List<String> configLines = new ArrayList<>();
            // Comment entries keep only their value, while other entries become "key = value", and
            // double quotes are removed from both. For example, key "MaxTrades" with value "\"5\""
            // gives "MaxTrades = 5". Lines follow the properties' own iteration order.
            config.forEach((key, value) -> configLines.add(key.toString().startsWith("comment-") ? value.toString().replace("\"", "") : key + " = " + value.toString().replace("\"", "")));
            return GsonProvider.getGson().toJson(configLines);

        } catch (IOException | UnsupportedOperationException e) {
            // A failed read gives the same empty array as an unsupported section. The
            // PTHandledException for a null config is not caught here.
            return "[]";
        }
    }

    /**
     * Empty when saved. Properties the config does not know are returned as a JSON object of
     * messages by key; the config is saved with them all the same.
     */
    public Optional<String> saveSettings(ConfigSection tradingFile, String configName, String configLines) throws IOException {
        if (!configTypes.contains(tradingFile)) {
            return Optional.of(String.format("%s cannot be saved here", tradingFile));
        }
        // Hot config text skips parsing and validation and is passed whole, with null turned into
        // an empty string.
        if (tradingFile.equals(ConfigSection.HOTCONFIG)) {
            ApiUtil.setHotConfig(StringUtils.defaultString(configLines));
            return Optional.empty();
        }
        // Splits on "\n" only. A false flag from parsing means a key appeared twice, and nothing
        // is saved.
        Pair<Boolean, JsonObject> parsed = configApi.parseConfigLines(Arrays.asList(StringUtils.defaultString(configLines).split("\n")));
        if (!parsed.getKey()) {
            return Optional.of("Saving cancelled, a property is duplicated");
        }
        // Validation errors do not stop the save. They are returned only if the save succeeds; a
        // failed save returns its own message instead.
        JsonObject errors = configApi.validateConfig(tradingFile, parsed.getValue());
        if (!configApi.saveConfig(configName, tradingFile, parsed.getValue(), false)) {
            return Optional.of("There was a problem saving your config");
        }
        return errors.size() > 0 ? Optional.of(errors.toString()) : Optional.empty();
    }

    public Optional<String> saveAllSettings(String configName, String objectOne, String objectTwo, String objectThree) throws IOException {
        // Refuses a second save of a name already marked as saving. Calls for other names wait on
        // saveLock below.
        if (StringUtils.equals(configName, updatingConfig)) {
            return Optional.of("This config is being saved already");
        }
        // All three arguments must be non-null, since split is called on each of them directly.
        Pair<Boolean, JsonObject> objOne = configApi.parseConfigLines(Arrays.asList(objectOne.split("\n")));
        Pair<Boolean, JsonObject> objTwo = configApi.parseConfigLines(Arrays.asList(objectTwo.split("\n")));
        Pair<Boolean, JsonObject> objThree = configApi.parseConfigLines(Arrays.asList(objectThree.split("\n")));
        if (!objOne.getKey() || !objTwo.getKey() || !objThree.getKey()) {
            return Optional.of("Saving cancelled, a property is duplicated");
        }
        // Set only after parsing, so loadSettings waits just for the write itself.
        synchronized (saveLock) {
            updatingConfig = configName;
            try {
                return configApi.saveConfigFiles(configName, objOne.getValue(), objTwo.getValue(), objThree.getValue(), true);
            } finally {
                // Cleared even when saving throws, so a loadSettings call polling for this name
                // can go on.
                updatingConfig = "";
            }
        }
    }


    public boolean switchConfig(String configName) throws InterruptedException {
        // Waits once for 3 seconds, unlike the polling loop in loadSettings.
        if (StringUtils.equals(configName, loadingConfig)) {
            TimeUnit.SECONDS.sleep(3);
        }

        // Same existence check as loadSettings, but this one reports failure as false instead of
        // throwing.
        if (ConfigApi.getAvailableConfigs().stream().noneMatch(el -> el.equalsIgnoreCase(configName))) {
            DisplayThrottle.tryNotifyLogged(
                    "confignotfound",
                    "The requested config does not exist",
                    1,
                    log);
            return false;
        }
        ApiUtil.switchConfig(configName);
        return true;
    }

    public boolean deleteConfig(String configName) {
        return configApi.deleteConfig(configName);
    }

    public boolean renameConfig(String configName, String newName) {
        return configApi.renameConfig(configName, newName);
    }

    public boolean publishConfig(String configName) {
        return configApi.publishConfig(configName);
    }

    /**
     * Deletes the published copy and reloads the lists of public configs.
     */
    public boolean unpublishConfig(String configName) {
        boolean deleted = configApi.isConfigDeleteUrlAltCalled(configName);
        if (deleted) {
            // The public lists are only refreshed when the delete reports success.
            configApi.refreshPublicConfigs();
        }
        return deleted;
    }

    public boolean saveHotConfig(CaseInsensitiveProperties properties) {
        ApiUtil.setHotConfig(properties);
        // Returns true in every case; a failure shows only as an exception thrown by setHotConfig.
        return true;
    }

    public String getAvailableConfigs() {
        // Serializes the static list of config names into a JSON array.
        return GsonProvider.getGson().toJson(ConfigApi.getAvailableConfigs());
    }

    /**
     * The global sell-only mode is kept in storage, so it outlasts a restart.
     */
    public void setSellOnlyMode(boolean sellOnlyMode) {
        appPropertiesUtil.setGlobalSOM(sellOnlyMode);
        // The flag is set before storage is saved, so the stored settings include the new mode.
        appPropertiesUtil.saveStorageSettings();
    }
}
