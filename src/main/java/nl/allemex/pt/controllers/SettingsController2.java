/*
 * Provides the HTTP endpoints under /settings for managing trading configs and the feeder's
 * settings files. Each handler first checks the session role through permissionsUtil (admin only,
 * or admin or support for load) and, on failure, returns quietly, sends 401 or redirects. Config
 * sections are loaded and saved through settingsService, while copy and zip read three sections
 * through ApiUtil and turn them back into properties text with getPropertiesString. Feeder JSON
 * files are read and written directly on disk under the location from appPropertiesUtil. The
 * config name "default" stands for ConfigApi.getSelectedConfig(), and rejected requests mostly
 * answer with status 304 and a message.
 */
package nl.allemex.pt.controllers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.SettingsService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.UserRole;
import nl.allemex.pt.utils.CaseInsensitiveProperties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
@RequestMapping("/settings/*")
public class SettingsController2 {

    private static final Logger log = LogManager.getLogger(SettingsController2.class);

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private Util util;

    @Autowired
    private PermissionsUtil permissionsUtil;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private ResourceLoader resourceLoader;



    /**
     * Controller for reading a settings file
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping("/load")
    public String loadSetting(HttpServletResponse response, @RequestParam("fileName") ConfigSection tradingFile, @RequestParam(defaultValue = "default") String configName, @SessionAttribute(required = false) UserRole sessionType) throws IOException {
        // Reading also admits support sessions; any other role gets an empty JSON array with a
        // normal status rather than an error.
        if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
            return "[]";
        }

        // For the feeder section configName picks the file instead of a config, so it must be
        // "APP" or "HOST"; the default value "default" falls through to "[]" in getFeederSettings.
        if (tradingFile.equals(ConfigSection.PTFEEDER)) {
            return getFeederSettings(configName);
        }
        try {
            // The comparison ignores case, so "Default" also resolves to the selected config.
            if (configName.equalsIgnoreCase("default")) {
                configName = ConfigApi.getSelectedConfig();
            }
            return settingsService.loadSettings(tradingFile, configName);
        } catch (Exception e) {
            // Any exception from loading becomes 404 with an empty JSON array as the body.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return "[]";
        }
    }

    /**
     * Controller for saving a setting file and returning the content of the file when succeeded,
     * Error messages is raised when failing
     *
     * @return response with data or error
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/save", method = RequestMethod.POST)
    public String saveSetting(HttpServletResponse response, @RequestParam("fileName") ConfigSection tradingFile, @RequestParam String configName, @RequestBody(required = false) String saveData, @SessionAttribute(required = false) UserRole sessionType) throws IOException {
        // Unlike load, saving is admin-only; other sessions get an empty body and nothing is
        // written.
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "";
        }

        if (tradingFile.equals(ConfigSection.PTFEEDER)) {
            // For the feeder section configName picks the file and the body is written as-is; an
            // empty string is returned whether or not a file was written.
            saveFeederSettings(configName, saveData);
            return "";
        }

        // A plain substring check: the text bought_price anywhere in the body, even inside a value
        // or comment, is rejected unless EvmeRoService.isBotPriceCalculation() is true.
        if (saveData != null && saveData.contains("bought_price") && !EvmeRoService.isBotPriceCalculation()) {
            response.sendError(304, "Can't set bought price on futures");
            return "";
        }

        // A blank body is refused only for the currently selected config; a blank body for another
        // config still goes to saveSettings.
        if (StringUtils.equals(ConfigApi.getSelectedConfig(), configName) && StringUtils.isBlank(saveData)) {
            response.sendError(304, "No data was set to be saved");
        } else {
            Optional<String> parseError = settingsService.saveSettings(tradingFile, configName, saveData);

            // The Optional carries either an error message or content: text without a "{" is sent
            // as a 304 error, text containing one becomes the response body, and an empty Optional
            // gives an empty body. For example "bad line" gives 304, while "{...}" is returned as
            // is.
            if (parseError.isPresent() && !parseError.get().contains("{")) {
                response.sendError(304, parseError.get());
            } else if (parseError.isPresent()) {
                return parseError.get();
            }
        }
        return "";
    }

    /**
     * Controller for saving the pairs, DCA and indicators settings of a config,
     * Error messages is raised when failing
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/saveAll", method = RequestMethod.POST)
    public void saveSetting(HttpServletResponse response, @RequestParam String configName, @RequestParam String pairsData, @RequestParam String dcaData, @RequestParam String indicatorsData, @SessionAttribute(required = false) UserRole sessionType) throws IOException {
        // Non-admin sessions return with no body and an unchanged status.
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        // The three sections arrive as request parameters and are handed over together; any
        // message in the result is sent as a 304 error.
        Optional<String> parseError = settingsService.saveAllSettings(configName, pairsData, dcaData, indicatorsData);
        if (parseError.isPresent()) {
            response.sendError(304, parseError.get());
        }
    }

    /**
     * Will copy the pairs, DCA and indicators settings of a config into another config
     */
    @CrossOrigin
    @ResponseBody
    @PostMapping("/config/copy")
    public void copySetting(HttpServletResponse response, @RequestParam String fromConfigName, @RequestParam String toConfigName, @SessionAttribute(required = false) UserRole sessionType) throws Exception {
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        // The source may be a local or a public config, unlike the zip download, which accepts
        // only available configs.
        if (!ConfigApi.getAvailableConfigs().contains(fromConfigName) && !ConfigApi.getPublicConfigs().contains(fromConfigName)) {
            response.sendError(304, "Config does not exist");
            return;
        }

        // The target name is accepted only if sanitizing leaves it unchanged apart from letter
        // case; a name containing any character that sanitizeSymbol alters is refused with 304.
        String sanitizeConfigName = Util.sanitizeSymbol(toConfigName);
        if (!sanitizeConfigName.equalsIgnoreCase(toConfigName)) {
            response.sendError(304, "Illegal Character in config name");
            return;
        }


        // Each section of the source is read as properties and turned back into text, so the
        // target receives rebuilt files rather than copies of the source files.
        CaseInsensitiveProperties selectedPairList = ApiUtil.getConfigProperties(fromConfigName, ConfigSection.PAIRS);
        CaseInsensitiveProperties selectedDCAList = ApiUtil.getConfigProperties(fromConfigName, ConfigSection.DCA);
        CaseInsensitiveProperties selectedIndicatorList = ApiUtil.getConfigProperties(fromConfigName, ConfigSection.INDICATORS);

        StringBuilder savePairsBuilder = getPropertiesString(selectedPairList);
        StringBuilder saveDCABuilder = getPropertiesString(selectedDCAList);
        StringBuilder saveIndicatorsBuilder = getPropertiesString(selectedIndicatorList);
        Optional<String> parseError = settingsService.saveAllSettings(toConfigName, savePairsBuilder.toString(), saveDCABuilder.toString(), saveIndicatorsBuilder.toString());
        if (parseError.isPresent()) {
            response.sendError(304, parseError.get());
        }
    }

    /**
     * Rebuilds properties text, one CRLF-terminated line per entry in the iteration order of the
     * given properties. Keys starting with "comment" stand for comment lines and only their value
     * is written; for example key "comment1" with value "# note" gives "# note", and key "foo"
     * with value "1" gives "foo = 1".
     */
    private StringBuilder getPropertiesString(CaseInsensitiveProperties selectedList) {
        StringBuilder builder = new StringBuilder();
        selectedList.forEach((key, value) -> {
            // The cast assumes every key is a String; a key of another type would throw
            // ClassCastException.
            if (((String) key).startsWith("comment")) {
                builder.append(value).append("\r\n");
            } else {
                builder.append(key).append(" = ").append(value).append("\r\n");
            }
        });
        return builder;
    }

    @CrossOrigin
    @GetMapping(value = "/config/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedConfigFile(HttpServletResponse response, @RequestParam String configName, @SessionAttribute(required = false) UserRole sessionType) throws Exception {
        if (!permissionsUtil.isAdmin(sessionType)) {
            // Non-admin sessions get 401 here, and null is returned because the error already
            // fills the response.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        // Only configs in the available list can be downloaded; public configs are refused with
        // 304.
        if (!ConfigApi.getAvailableConfigs().contains(configName)) {
            response.sendError(304, "Config does not exist");
            return null;
        }

        CaseInsensitiveProperties selectedPairList = ApiUtil.getConfigProperties(configName, ConfigSection.PAIRS);
        CaseInsensitiveProperties selectedDCAList = ApiUtil.getConfigProperties(configName, ConfigSection.DCA);
        CaseInsensitiveProperties selectedIndicatorList = ApiUtil.getConfigProperties(configName, ConfigSection.INDICATORS);

        StringBuilder savePairsBuilder = getPropertiesString(selectedPairList);
        StringBuilder saveDCABuilder = getPropertiesString(selectedDCAList);
        StringBuilder saveIndicatorsBuilder = getPropertiesString(selectedIndicatorList);

        // The archive holds one UTF-8 entry per section: PAIRS.properties, DCA.properties and
        // INDICATORS.properties.
        Map<String, byte[]> configFiles = new HashMap<>();
        configFiles.put("PAIRS.properties", savePairsBuilder.toString().getBytes(StandardCharsets.UTF_8));
        configFiles.put("DCA.properties", saveDCABuilder.toString().getBytes(StandardCharsets.UTF_8));
        configFiles.put("INDICATORS.properties", saveIndicatorsBuilder.toString().getBytes(StandardCharsets.UTF_8));
        // The archive goes to a fixed path, so each download overwrites the previous archive
        // before it is served from disk.
        String archiveFileName = "data/backup/lastconfigdownload.zip";
        Util.zipFiles(archiveFileName, configFiles);

        Resource file = resourceLoader.getResource("file:" + archiveFileName);
        // The config name becomes part of the download name, so config "main" is sent as
        // backup-main.zip; Locale.US keeps the formatting independent of the server locale.
        String exportedFilename = String.format(Locale.US, "backup-%s.zip", configName);
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + exportedFilename + "\"")
                .body(file);
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/config/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedFeederConfigFile(HttpServletResponse response, @SessionAttribute(required = false) UserRole sessionType) throws Exception {
        if (!permissionsUtil.isAdmin(sessionType)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }

        Map<String, byte[]> configFiles = new HashMap<>();
        // Each entry is the text from getFeederSettings, so an unset feeder location or a missing
        // file gives an entry containing "[]".
        configFiles.put("appsettings.json", getFeederSettings("APP").getBytes(StandardCharsets.UTF_8));
        configFiles.put("hostsettings.json", getFeederSettings("HOST").getBytes(StandardCharsets.UTF_8));
        // A fixed path separate from the config download, overwritten on each request.
        String archiveFileName = "data/backup/lastfeederconfigdownload.zip";
        Util.zipFiles(archiveFileName, configFiles);

        Resource file = resourceLoader.getResource("file:" + archiveFileName);
        String exportedFilename = "backup-feederConfig.zip";
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + exportedFilename + "\"")
                .body(file);
    }

    /**
     * Controller for switching the selected config
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/switch", method = RequestMethod.POST)
    public void switchSetting(HttpServletResponse response, @RequestParam String configName, @SessionAttribute(required = false) UserRole sessionType) throws InterruptedException {
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        // A failed switch answers 304 with an empty body; success leaves the default status.
        boolean switched = settingsService.switchConfig(configName);
        if (!switched) {
            response.setStatus(304);
        }
    }

    /**
     * Controller for deleting a config from the system
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/delete", method = RequestMethod.POST)
    public void deleteConfig(@RequestParam String configName, @SessionAttribute(required = false) UserRole sessionType, HttpServletResponse response) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        // As with switch, a false result from the service is reported only as status 304.
        boolean deleted = settingsService.deleteConfig(configName);
        if (!deleted) {
            response.setStatus(304);
        }
    }

    /**
     * Controller for renaming a config from the system
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/rename", method = RequestMethod.POST)
    public void renameConfig(@RequestParam String configName, @RequestParam String newName, @SessionAttribute(required = false) UserRole sessionType, HttpServletResponse response) throws IOException {
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        // Only a plus sign is rejected here, unlike copy, which checks the new name through
        // sanitizeSymbol.
        if (newName.contains("+")) {
            response.sendError(304, "Illegal Character in config name");
            return;
        }

        boolean renamed = settingsService.renameConfig(configName, newName);
        if (!renamed) {
            response.setStatus(304);
        }
    }

    /**
     * Controller for publishing a config
     */
    @CrossOrigin
    @ResponseBody
    @RequestMapping(value = "/config/publish", method = RequestMethod.POST)
    public void publishConfig(HttpServletResponse response, @RequestParam(defaultValue = "default") String configName, @SessionAttribute(required = false) UserRole sessionType) throws IOException {
        if (!permissionsUtil.isAdmin(sessionType)) {
            return;
        }

        // As in load, "default" in any letter case resolves to the currently selected config.
        if (configName.equalsIgnoreCase("default")) {
            configName = ConfigApi.getSelectedConfig();
        }

        // A false result is reported as 304 with no message.
        boolean published = settingsService.publishConfig(configName);
        if (!published) {
            response.setStatus(304);
        }
    }


    @CrossOrigin
    @RequestMapping("/test/reset")
    public String resetTestDataSetting(HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/monitoring");
        }

        // When trading is blocked nothing is started, but the caller is still redirected.
        if (!EvmeRoService.isTradingBlocked()) {
            // The reset runs on a named background thread, so the request returns the redirect at
            // once without waiting for the reset.
            new Thread(() -> {
                log.info("Resetting All data");
                // The reset flag stays set for the whole loop and is cleared only after the loop
                // finishes normally.
                EvmeRoService.setResetData(true);
                // The loop window is 15 seconds from the start time given by Util.getDateTime().
                LocalDateTime future = Util.getDateTime().plusSeconds(15);
                try {
                    // TimeUnit.SECONDS.toSeconds(15) returns 15 unchanged, matching the length of
                    // the loop window.
                    StrategyRunnerHelper.blockCurrency(new BlockedCurrency("XXXBTC", TimeUnit.SECONDS.toSeconds(15)));
                    // Reset and balance refresh repeat every two seconds plus their own run time
                    // until the window ends, so the loop runs at most eight times, starting at 0,
                    // 2, 4 and so on up to 14 seconds.
                    while (Util.getDateTime().isBefore(future)) {
                        EvmeRoService.resetTestData(repositoryService, appPropertiesUtil);
                        evmeRoService.getCompleteBalancesScheduled();
                        TimeUnit.SECONDS.sleep(2);
                    }
                    EvmeRoService.setResetData(false);
                    log.info("Reset complete");
                } catch (InterruptedException e) {
                    //ignore
                }
            }, "TestDataReset").start();
        }

        // The redirect is the same whether or not a reset was started.
        return "redirect:" + util.buildFullUrl(request, "/setup/exchange");
    }


    /**
     * Reads one feeder JSON file as text. It returns "[]" when the feeder location is blank, the
     * selector is not "APP" or "HOST" in any letter case, or the file does not exist. Lines are
     * re-joined with "\n" after each one, the last included, so CRLF endings come back as LF.
     */
    public String getFeederSettings(String fileName) throws IOException {
        String ptLocation = appPropertiesUtil.getPTFeederLocation();
        if (StringUtils.isBlank(ptLocation)) {
            return "[]";
        }

        String file;
        if (fileName.equalsIgnoreCase("APP")) {
            file = "appsettings.json";
        } else if (fileName.equalsIgnoreCase("HOST")) {
            file = "hostsettings.json";
        } else {
            return "[]";
        }

        // The file is always looked up in the config folder below the feeder location.
        String fullPath = ptLocation + "/config/" + file;
        Resource resource = resourceLoader.getResource("file:" + fullPath);

        if (resource.exists()) {
            StringBuilder builder = new StringBuilder();

            // The try block closes the iterator and the file it holds even if reading fails.
            try (LineIterator lineIterator = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
                while (lineIterator.hasNext()) {
                    String line = lineIterator.nextLine();
                    builder.append(line).append("\n");
                }
            }

            return builder.toString();
        } else {
            return "[]";
        }
    }

    /**
     * Replaces the selected file with the given text as UTF-8. An unknown selector, or no feeder
     * location being set, writes nothing.
     */
    public void saveFeederSettings(String fileName, String settings) throws IOException {
        String file;
        if (fileName.equalsIgnoreCase("APP")) {
            file = "appsettings.json";
        } else if (fileName.equalsIgnoreCase("HOST")) {
            file = "hostsettings.json";
        } else {
            return;
        }

        // The location is checked after the selector; either one failing returns without writing.
        String ptLocation = appPropertiesUtil.getPTFeederLocation();
        if (StringUtils.isBlank(ptLocation)) {
            return;
        }
        // The path is built the same way as in getFeederSettings, so a save is seen by the next
        // load of the same selector.
        String fullPath = ptLocation + "/config/" + file;

        FileUtils.write(new File(fullPath), settings, "UTF-8");
    }


}
