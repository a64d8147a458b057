/*
 * Exposes a POST-only API under /settingsapi for loading, saving, switching, deleting, listing,
 * publishing and unpublishing trading configs, and for temporarily blocking a currency. Every
 * handler first compares a license request parameter, ignoring case, with the license from
 * AppPropertiesUtil and stops on a mismatch. It then delegates to SettingsService, or to
 * StrategyRunnerHelper for blocking. For load and save, a configName of "default" is replaced by
 * the currently selected config from ConfigApi. When the service reports failure, the handler
 * answers with status 304 and no body.
 */
package nl.allemex.pt.controllers;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.services.SettingsService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.enums.ConfigSection;
import nl.allemex.pt.utils.LogHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/settingsapi")
public class SettingsApiController {

    /**
     * Used directly in blockPair; the other handlers log through LogHelper.write.
     */
    private static final Logger log = LogManager.getLogger(SettingsApiController.class);

    @Autowired
    private SettingsService settingsService;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Lets browsers call these handlers from other origins. The license comparison is the only
     * check each handler makes on the caller.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/load", produces = "application/json", method = RequestMethod.POST)
    public String loadSetting(HttpServletResponse response,
                              @RequestParam("fileName") ConfigSection tradingFile,
                              @RequestParam(defaultValue = "default") String configName,
                              @RequestParam String license) {

        // A wrong license yields an empty JSON array with status 200, the same body as a failed
        // load, so the two can only be told apart by status.
        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return "[]";
        }

        LogHelper.write(log, "Settings api loading setting {}", configName);

        // Matched ignoring case here, while the save handlers match "default" exactly.
        if (configName.equalsIgnoreCase("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        // Any exception from the service becomes status 404 with the "[]" body below.
        try {
            return settingsService.loadSetting(tradingFile, configName);
        } catch (Exception e) {
            response.setStatus(404);
        }

        return "[]";
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/block/pair", produces = "application/json", method = RequestMethod.POST)
    public void blockPair(HttpServletResponse response, @RequestParam String currency, @RequestParam int seconds, @RequestParam String license) throws IOException {
        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            response.sendError(304, "Invalid license");
            return;
        }

        StrategyRunnerHelper.addBlockedCurrency(new BlockedCurrency(currency, seconds));
        log.info("Settings api blocked {} for {} seconds", currency, seconds);
    }

    /**
     * Only HOTCONFIG is accepted; PAIRS, DCA and INDICATORS sections are rejected with 304 and
     * must go through saveAll. A wrong license returns silently with status 200.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/save", method = RequestMethod.POST)
    @Deprecated
    public void saveSetting(HttpServletResponse response,
                            @RequestParam("fileName") ConfigSection tradingFile,
                            @RequestParam(defaultValue = "default") String configName,
                            @RequestParam String saveData,
                            @RequestParam String license) throws IOException {

        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return;
        }

        if (!tradingFile.equals(ConfigSection.HOTCONFIG)) {
            response.sendError(304, "Use saveAll for PAIRS,DCA,INDICATORS");
            return;
        }

        LogHelper.write(log, "Settings api saving setting {}", configName);

        if (configName.equals("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        boolean success = settingsService.saveSetting(tradingFile, configName, saveData);
        if (!success) {
            response.setStatus(304);
        }
    }

    /**
     * Shares its Java name with the deprecated handler; Spring tells them apart by path. All three
     * section payloads go to the service in one call, and its boolean result alone decides the
     * 304.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/settings/saveAll", method = RequestMethod.POST)
    public void saveSetting(HttpServletResponse response,
                            @RequestParam(defaultValue = "default") String configName,
                            @RequestParam String pairsData,
                            @RequestParam String dcaData,
                            @RequestParam String indicatorsData,
                            @RequestParam String license) throws IOException {

        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.write(log, "Settings api saving all settings {}", configName);

        if (configName.equals("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        boolean success = settingsService.saveAllSettings(configName, pairsData, dcaData, indicatorsData);
        if (!success) {
            response.setStatus(304);
        }
    }

    /**
     * configName is passed as given, with no "default" substitution. An InterruptedException from
     * the service propagates out of the handler.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/switch", method = RequestMethod.POST)
    public void switchSetting(HttpServletResponse response,
                              @RequestParam String configName,
                              @RequestParam String license) throws InterruptedException {
        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.write(log, "Settings api switching setting {}", configName);
        boolean success = settingsService.switchConfig(configName);
        if (!success) {
            response.setStatus(304);
        }
    }

    /**
     * As with switching, the name goes to the service unchanged, and a false result becomes status
     * 304.
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/delete", method = RequestMethod.POST)
    public void deleteConfig(HttpServletResponse response,
                             @RequestParam String configName,
                             @RequestParam String license) {
        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.write(log, "Settings api deleting setting {}", configName);

        boolean success = settingsService.deleteConfig(configName);
        if (!success) {
            response.setStatus(304);
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/list", method = RequestMethod.POST)
    public String listConfigs(@RequestParam String license) {
        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return "";
        }

        LogHelper.write(log, "Settings api listing settings {}");
        return settingsService.getAvailableConfigs();
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/publish", method = RequestMethod.POST)
    public void publishConfig(HttpServletResponse response,
                              @RequestParam String configName,
                              @RequestParam String license) throws IOException {
        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.write(log, "Settings api publishing setting {}", configName);

        boolean success = settingsService.publishConfig(configName);
        if (!success) {
            response.setStatus(304);
        }
    }

    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/unpublish", method = RequestMethod.POST)
    public void deletePublicConfig(HttpServletResponse response,
                                   @RequestParam String configName,
                                   @RequestParam String license) {
        if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
            return;
        }

        LogHelper.write(log, "Settings api unpublishing setting {}", configName);
        boolean success = settingsService.unpublishConfig(configName);
        if (!success) {
            response.setStatus(304);
        }
    }
}
