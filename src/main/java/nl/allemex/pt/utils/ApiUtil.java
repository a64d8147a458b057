package nl.allemex.pt.utils;

import com.evmero.data.core.Exchanges;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.PostConstruct;

import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Access to the configs of the config server for code that holds no ConfigApi: the selected
 * config's sections, copying and switching configs, the hot config and the server's maintenance
 * state.
 */
@Component
public class ApiUtil {

    private static final Logger logger = LogManager.getLogger(ApiUtil.class);

    private static final String APPLICATION_FILE = "application.properties";
    private static final ConfigSection[] TRADING_SECTIONS = {ConfigSection.PAIRS, ConfigSection.DCA, ConfigSection.INDICATORS};

    private static ConfigApi configApi;
    private static volatile boolean maintenanceMode;

    @Autowired
    private ConfigApi injectedConfigApi;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @PostConstruct
    public void setup() {
        ApiUtil.configApi = injectedConfigApi;
    }

    /**
     * Throws when the stored exchange settings cannot be used to reach an exchange.
     */
    public void checkApi() {
        if (Exchanges.getEnum(appPropertiesUtil.getExchange()) == Exchanges.EMPTY) {
            throw new IllegalStateException("No exchange has been selected");
        }
        if (StringUtils.isBlank(appPropertiesUtil.getApiKey()) || StringUtils.isBlank(appPropertiesUtil.getApiSecret())) {
            throw new IllegalStateException("Your API key and secret are not set");
        }
    }

    public static boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    public static void setMaintenanceMode(boolean maintenanceMode) {
        ApiUtil.maintenanceMode = maintenanceMode;
    }

    public static String getMaintenanceMessage() {
        return "The license server is in maintenance. Please try again later";
    }

    /**
     * One section of the named config. The selected config is read through the shared cache, any
     * other config is fetched without touching it. Null when it cannot be loaded.
     */
    public static CaseInsensitiveProperties getConfigProperties(String configName, ConfigSection section) throws IOException {
        return configApi.getProperties(configName, section, !configName.equalsIgnoreCase(ConfigApi.getSelectedConfig()));
    }

    /**
     * One section of the selected config (APPLICATION: the legacy application.properties file).
     * Null when there is none.
     */
    public static CaseInsensitiveProperties loadProperties(ConfigSection section, boolean forTab) {
        if (section.equals(ConfigSection.APPLICATION)) {
            return loadApplicationProperties();
        }
        if (!Arrays.asList(TRADING_SECTIONS).contains(section)) {
            return null;
        }
        String selectedConfig = ConfigApi.getSelectedConfig();
        if (configApi == null || StringUtils.isBlank(selectedConfig) || selectedConfig.equals("not-found")) {
            return null;
        }
        try {
            return configApi.getProperties(selectedConfig, section, forTab);
        } catch (Exception e) {
            logger.error("Unable to retrieve latest settings: {}", e.getMessage());
            return ConfigApi.getCachedProperties().get(section);
        }
    }

    private static CaseInsensitiveProperties loadApplicationProperties() {
        CaseInsensitiveProperties properties = new CaseInsensitiveProperties();
        File file = new File(APPLICATION_FILE);
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                properties.load(is);
            } catch (IOException e) {
                logger.error("Unable to read {}: {}", APPLICATION_FILE, e.getMessage());
            }
        }
        ConfigApi.getCachedProperties().put(ConfigSection.APPLICATION, properties);
        return properties;
    }

    /**
     * Replaces the hot config with the properties in the text; "" clears it.
     */
    public static void setHotConfig(String hotConfig) {
        CaseInsensitiveProperties properties = new CaseInsensitiveProperties();
        try {
            properties.load(new StringReader(hotConfig));
            ConfigApi.getCachedProperties().put(ConfigSection.HOTCONFIG, properties);
        } catch (IOException e) {
            logger.error("error reading hotconfig");
        }
    }

    /**
     * Adds the properties to the hot config.
     */
    public static void setHotConfig(CaseInsensitiveProperties hotConfig) {
        CaseInsensitiveProperties properties = ConfigApi.getCachedProperties().computeIfAbsent(ConfigSection.HOTCONFIG, s -> new CaseInsensitiveProperties());
        hotConfig.forEach(properties::put);
    }

    /**
     * Copies a public config into a new config of this account; empty when it was saved.
     */
    public static Optional<String> copyPublicConfig(String publicConfigName, String newConfigName) {
        try {
            Optional<String> error = configApi.uploadConfig(publicConfigName, newConfigName);
            if (!error.isPresent()) {
                configApi.refreshAvailableConfigs();
            }
            return error;
        } catch (IOException e) {
            return Optional.of(e.getMessage());
        }
    }

    /**
     * Makes the config the selected one and loads its sections into the shared cache.
     */
    public static void switchConfig(String configName) {
        configApi.selectConfig(configName);
        for (ConfigSection section : TRADING_SECTIONS) {
            ConfigApi.getCachedProperties().remove(section);
        }
        // One load caches every section file of the config.
        configApi.getProperties(configName, ConfigSection.PAIRS, false);
        GlobalState.readGroupsAgain = true;
    }
}
