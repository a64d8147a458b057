/*
 * Exposes POST endpoints under /settingsapi to load and save a trading config's files, and to
 * switch, list, delete, publish and unpublish configs, all delegated to SettingsService. Every
 * handler first compares the license request parameter case-insensitively with the configured
 * license value and, on a mismatch, returns early without setting a response status. The load and
 * save handlers replace the literal name default with the config currently selected in ConfigApi.
 * Every other config name is passed through Util.sanitizeFileName before it reaches the service.
 * Failures show only in the HTTP status: 404 for a failed load, 304 when a service call returns
 * false.
 */
package nl.allemex.pt.controllers;

import static org.springframework.web.bind.annotation.RequestMethod.POST;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.services.SettingsService;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.TradingFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/settingsapi")
public class SettingsApiController {
    private static final Logger log = LogManager.getLogger(SettingsApiController.class);

    @Autowired
    private SettingsService settingsService;


    /**
     * Returns the service's config lines as JSON for the chosen file and config. Spring binds the
     * fileName parameter to a TradingFile. The body is the empty JSON array "[]" both on a license
     * mismatch and on a load failure, so callers can tell these apart only by the status.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/load", produces = MediaType.APPLICATION_JSON_VALUE, method = POST)
    public String loadSetting(HttpServletResponse response, @RequestParam(value = "fileName") TradingFile tradingFile, @RequestParam(defaultValue = "default") String configName, @RequestParam(value = "license") String license) {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return "[]";
        }

        LogHelper.info(log, "Settings api loading setting {}", configName);

        String configToLoad = configName;
        // Matched case-insensitively here, so "Default" also loads the active config; the save
        // handlers below match default case-sensitively and would sanitize "Default" as a real
        // name.
        if (configToLoad.equalsIgnoreCase("default")) {
            configToLoad = ConfigApi.getSelectedConfig();
        } else {
            configToLoad = Util.sanitizeFileName(configToLoad);
        }

        try {
            return settingsService.getConfigLines(tradingFile, configToLoad);
        } catch (Exception ex) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return "[]";
        }
    }

    /**
     * Single-file save: writes saveData into one TradingFile of the resolved config, and sets 304
     * when the service reports it did not save.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/save", method = POST)
    @Deprecated
    public void saveSetting(HttpServletResponse response, @RequestParam(value = "fileName") TradingFile tradingFile, @RequestParam(defaultValue = "default") String configName, @RequestParam(value = "saveData") String saveData, @RequestParam(value = "license") String license) throws IOException {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.info(log, "Settings api saving setting {}", configName);

        String configToSave = configName;

        if (configToSave.equals("default")) {
            configToSave = ConfigApi.getSelectedConfig();
        } else {
            configToSave = Util.sanitizeFileName(configToSave);
        }

        if (!settingsService.saveConfig(tradingFile, configToSave, saveData)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }

    /**
     * This overload of saveSetting is mapped to /settings/saveAll. It hands the pairs, DCA and
     * indicators contents to the service in one call, so all three sections go to the same
     * resolved config.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/saveAll", method = POST)
    public void saveSetting(HttpServletResponse response, @RequestParam(defaultValue = "default") String configName, @RequestParam(value = "pairsData") String pairsData, @RequestParam(value = "dcaData") String dcaData, @RequestParam(value = "indicatorsData") String indicatorsData, @RequestParam(value = "license") String license) throws IOException {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.info(log, "Settings api saving all settings {}", configName);

        String configToSave = configName;

        if (configToSave.equals("default")) {
            configToSave = ConfigApi.getSelectedConfig();
        } else {
            configToSave = Util.sanitizeFileName(configToSave);
        }

        if (!settingsService.saveConfigSections(configToSave, pairsData, dcaData, indicatorsData)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }

    /**
     * Switching has no default shortcut: the name is always sanitized and passed to
     * activateConfig, and a false result is reported as 304.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/switch", method = POST)
    public void switchSetting(HttpServletResponse response, @RequestParam(value = "configName") String configName, @RequestParam(value = "license") String license) throws InterruptedException {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.info(log, "Settings api switching setting {}", configName);

        configName = Util.sanitizeFileName(configName);

        if (!settingsService.activateConfig(configName)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/delete", method = POST)
    public void deleteConfig(HttpServletResponse response, @RequestParam(value = "configName") String configName, @RequestParam(value = "license") String license) {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.info(log, "Settings api deleting setting {}", configName);

        configName = Util.sanitizeFileName(configName);

        if (!settingsService.deleteConfig(configName)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }

    /**
     * On a license mismatch the body is an empty string rather than "[]", and the status is left
     * unchanged, so clients see two different empty shapes across these endpoints.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/list", method = POST)
    public String listConfigs(@RequestParam(value = "license") String license) {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return "";
        }

        LogHelper.info(log, "Settings api listing settings {}");
        return settingsService.getAvailableConfigs();
    }

    /**
     * Delegates the sanitized name to settingsService.deleteConfig and reports a false result as
     * 304.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/publish", method = POST)
    public void publishConfig(HttpServletResponse response, @RequestParam(value = "configName") String configName, @RequestParam(value = "license") String license) throws IOException {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.info(log, "Settings api publishing setting {}", configName);

        configName = Util.sanitizeFileName(configName);

        if (!settingsService.deleteConfig(configName)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }

    /**
     * Delegates the sanitized name to settingsService.renameConfig and reports a false result as
     * 304.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/unpublish", method = POST)
    public void deletePublicConfig(HttpServletResponse response, @RequestParam(value = "configName") String configName, @RequestParam(value = "license") String license) {
        if (!Util.getConfigValue("license").equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.info(log, "Settings api unpublishing setting {}", configName);

        configName = Util.sanitizeFileName(configName);

        if (!settingsService.renameConfig(configName)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }
}
