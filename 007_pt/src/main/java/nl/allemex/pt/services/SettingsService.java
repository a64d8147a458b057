package nl.allemex.pt.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.exchange.generic.exceptions.PTHandledException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.allemex.pt.utils.CachedConfig;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.JsonUtil;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.config.TradingFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SettingsService {

    private static final Logger log = LogManager.getLogger(SettingsService.class);
    /**
     * APPLICATION is left out, so every method that checks this list rejects it.
     */
    private List<TradingFile> configTypes = Arrays.stream(TradingFile.values()).filter(type -> !type.equals(TradingFile.APPLICATION)).collect(Collectors.toList());
    /**
     * Static, so shared by all instances; each holds the name of the config being saved or loaded,
     * and "" when idle.
     */
    private static String updatingConfig, loadingConfig;

    public SettingsService() {
    }

    public String getConfigLines(TradingFile tradingFile, String configName) throws InterruptedException {
        if (!configTypes.contains(tradingFile)) {
            return "[]";
        }
        // wait until a running save of this config has finished
        while (StringUtils.equals(configName, updatingConfig)) {
            TimeUnit.SECONDS.sleep(3);
        }

        if (ConfigApi.getAvailableConfigs().stream().noneMatch(el -> el.equalsIgnoreCase(configName))) {
            LogHelper.handleError(
                    "confignotfound",
                    "The requested config does not exist",
                    1,
                    log);
        }

        try {
            loadingConfig = configName;
            CachedConfig config = Util.loadConfigByName(configName, tradingFile);
            loadingConfig = "";
            if (config == null) {
                throw new PTHandledException("The config does not exit");
            }

            List<String> configLines = new ArrayList<>();
            // Keys starting with "comment-" emit only their value, and other keys emit "key =
            // value"; double quotes are stripped from values. For example, a = "5" becomes a = 5.
            config.forEach((key, value) -> configLines.add(key.toString().startsWith("comment-") ? value.toString().replace("\"", "") : key + " = " + value.toString().replace("\"", "")));
            return JsonUtil.getGson().toJson(configLines);

        } catch (IOException | UnsupportedOperationException e) {
            // A read failure gives the same empty JSON array as an unsupported file type.
            return "[]";
        }
    }

    public boolean saveConfig(TradingFile tradingFile, String configName, String configLines) throws IOException {
        if (Util.isDemo()) {
            return false;
        }
        if (!configTypes.contains(tradingFile)) {
            return false;
        }
        if (tradingFile.equals(TradingFile.HOTCONFIG)) {
            // The hot config takes the raw text unsplit.
            Util.setHotConfig(configLines);
            return true;
        }
        // Splits on "\n" only, so a "\r" from CRLF input stays at the end of each line.
        return Util.saveConfigFile(configName, tradingFile, Arrays.asList(configLines.split("\n")));
    }

    public boolean saveConfigSections(String configName, String objectOne, String objectTwo, String objectThree) throws IOException {
        // A second save of the config being written is refused rather than queued.
        if (Util.isDemo() || StringUtils.equals(configName, updatingConfig)) {
            return false;
        }
        JsonObject objOne = Util.linesToJson(Arrays.asList(objectOne.split("\n")));
        JsonObject objTwo = Util.linesToJson(Arrays.asList(objectTwo.split("\n")));
        JsonObject objThree = Util.linesToJson(Arrays.asList(objectThree.split("\n")));
        // Set only after parsing, so getConfigLines waits just for the write itself.
        updatingConfig = configName;
        boolean result = Util.saveConfig(configName, objOne, objTwo, objThree);
        updatingConfig = "";
        return result;
    }


    public boolean activateConfig(String configName) throws InterruptedException {
        if (Util.isDemo()) {
            return false;
        }
        // Waits once for 3 seconds, unlike the polling loop in getConfigLines.
        if (StringUtils.equals(configName, loadingConfig)) {
            TimeUnit.SECONDS.sleep(3);
        }

        if (ConfigApi.getAvailableConfigs().stream().noneMatch(el -> el.equalsIgnoreCase(configName))) {
            LogHelper.handleError(
                    "confignotfound",
                    "The requested config does not exist",
                    1,
                    log);
        }
        return Util.selectConfig(configName);
    }

    public boolean isHotConfig(String configName) {
        if (Util.isDemo()) {
            return false;
        }
        return Util.deleteConfig(configName);
    }

    public boolean deleteConfig(String configName) throws IOException {
        if (Util.isDemo()) {
            return false;
        }
        return Util.reloadConfig(configName);
    }

    public boolean renameConfig(String configName) {
        if (Util.isDemo()) {
            return false;
        }
        return Util.validateConfig(configName);
    }

    public String getAvailableConfigs() {
        JsonArray response = new JsonArray();
        response.add("Invalid permission");
        // In demo mode the result is the one-element array ["Invalid permission"].
        if (Util.isDemo()) {
            return JsonUtil.getGson().toJson(response);
        }
        return JsonUtil.getGson().toJson(ConfigApi.getAvailableConfigs());
    }

    /**
     * All sub-flags are cleared first, so at most one of rise or drop ends up true. When
     * sellOnlyMode is true, sellOnlyModeType must not be null.
     */
    public void setSellOnlyMode(boolean sellOnlyMode, String sellOnlyModeType) {
        EvmeRoService.setGlobalSellOnlyMode(sellOnlyMode);
        EvmeRoService.setGlobalSellOnlyModePriceRise(false);
        EvmeRoService.setGlobalSellOnlyModePriceDrop(false);
        EvmeRoService.setGlobalSellOnlyModeConsecutiveBuy(false);

        if (sellOnlyMode && (sellOnlyModeType.equals("rise") || sellOnlyModeType.equals("drop"))) {
            EvmeRoService.setGlobalSellOnlyModePriceRise(sellOnlyModeType.equals("rise"));
            EvmeRoService.setGlobalSellOnlyModePriceDrop(sellOnlyModeType.equals("drop"));
            EvmeRoService.setGlobalSellOnlyModeConsecutiveBuy(false);
        }
    }
}
