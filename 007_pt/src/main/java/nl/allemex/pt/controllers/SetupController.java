/*
 * Serves the setup page used to choose, copy or import a trading config, either for an admin
 * session or when password protection is disabled; any other request is redirected to /monitoring.
 * GET only fills the model with the saved and public config lists, each headed by a placeholder
 * entry. POST rebuilds the same lists and dispatches on the tab parameter to one of three private
 * helpers. A helper returns the "setup" view, with an "error" model entry, to re-render the form,
 * or returns empty on success. After success, or for an unrecognised tab, the initial-setup flag
 * in EvmeRoService is cleared and the user is redirected to /monitoring.
 */
package nl.allemex.pt.controllers;

import com.evmero.exchange.generic.exceptions.PTHandledException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.SessionType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
@RequestMapping(value = "/setup/**")
public class SetupController {
    private static final Logger log = LogManager.getLogger(SetupController.class);

    /**
     * The placeholder is inserted at index 0 of copies of the ConfigApi lists so it appears first
     * in each dropdown. The submit helpers reject it by exact text, so every copy of that string
     * must stay the same.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String showForm(ModelMap modelMap, HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType) {
        if (Util.isPasswordDisabled() || Util.isAdmin(sessionType)) {
            List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs());
            availableConfigs.add(0, "-Select existing setting-");
            modelMap.put("availableConfigs", availableConfigs);
            List<String> publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs());
            publicConfigs.add(0, "-Select existing setting-");
            modelMap.put("publicConfigs", publicConfigs);
            return "setup";
        } else {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        }
    }

    /**
     * Handles every submit of the setup form. The lists go into the model before dispatch because
     * a failing helper re-renders "setup", which needs them.
     */
    @RequestMapping(method = RequestMethod.POST)
    public String login(HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType, @RequestParam String tab, @RequestParam(required = false) String publicConfig, @RequestParam(required = false) String publicConfigName, @RequestParam(required = false) String existingConfig, @RequestParam(required = false) String configName, ModelMap modelMap) throws IOException {
        if (Util.isPasswordDisabled() || Util.isAdmin(sessionType)) {
            List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs());
            availableConfigs.add(0, "-Select existing setting-");
            modelMap.put("availableConfigs", availableConfigs);
            List<String> publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs());
            publicConfigs.add(0, "-Select existing setting-");
            modelMap.put("publicConfigs", publicConfigs);

            Optional<String> resultString;
            // Names typed by the user are sanitized before the helpers check them for uniqueness,
            // so the check and the file written use the same name. The saved-config choice is not
            // sanitized; it is checked against the existing list instead.
            switch (tab) {
                case "publicConfig":
                    publicConfigName = Util.sanitizeFileName(publicConfigName);
                    resultString = doPublicConfigs(modelMap, publicConfig, publicConfigName);
                    if (resultString.isPresent()) return resultString.get();
                    break;
                case "savedConfig":
                    resultString = doSavedConfigs(modelMap, existingConfig);
                    if (resultString.isPresent()) return resultString.get();
                    break;
                case "importConfig":
                    configName = Util.sanitizeFileName(configName);
                    resultString = doImportConfig(modelMap, configName);
                    if (resultString.isPresent()) return resultString.get();
                    break;
            }

            // Reached after a helper succeeds or when tab matches no case; in the second case this
            // flag is the only thing changed.
            EvmeRoService.setInitialSetup(false);

            return "redirect:" + Util.buildUrl(request, "/monitoring");
        } else {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        }
    }

    /**
     * Accepts an existing config by a case-insensitive match against ConfigApi's list. It switches
     * to that config only during initial setup; otherwise success just leads to the redirect.
     */
    private Optional<String> doSavedConfigs(ModelMap modelMap, String existingConfig) {
        //make sure user selected a saved setting and not the default un-selectable option
        if (existingConfig.equalsIgnoreCase("-Select existing setting-")) {
            modelMap.put("error", "Please select a config to continue");
            return Optional.of("setup");
        }

        boolean isConfigExisting = ConfigApi.getAvailableConfigs().stream().anyMatch(e -> e.equalsIgnoreCase(existingConfig));

        if (!isConfigExisting) {
            modelMap.put("error", String.format("Setting %s does not exist", existingConfig));
            return Optional.of("setup");
        }

        if (EvmeRoService.isInitialSetup()) {
            Util.selectConfig(existingConfig);
        }
        return Optional.empty();
    }

    /**
     * Copies a public config under a new local name. The checks run in this order: placeholder
     * chosen, target name blank or already used (case-insensitive), config limit reached, public
     * config not found. The first failing check sets the error and stops.
     */
    private Optional<String> doPublicConfigs(ModelMap modelMap, String publicConfig, String publicConfigName) throws IOException {
        boolean isConfigInUse = ConfigApi.getAvailableConfigs().stream().anyMatch(e -> e.equalsIgnoreCase(publicConfigName));

        //make sure user selected a saved setting and not the default un-selectable option
        if (publicConfig.equalsIgnoreCase("-Select existing setting-")) {
            modelMap.put("error", "Please select a config to continue");
            return Optional.of("setup");
        }

        //force the user to choose a unique name for the new config
        if (StringUtils.isBlank(publicConfigName) || isConfigInUse) {
            modelMap.put("error", "Please choose a unique name for the public config");
            return Optional.of("setup");
        }

        // For example, with a limit of 5 and 5 saved configs, 5 >= 5 blocks the copy; the count is
        // taken before the new config is added.
        if (ConfigApi.getAvailableConfigs().size() >= ConfigApi.getMaxConfigsAllowed()) {
            modelMap.put("error", String.format("You have reached the maximum number (%s) of allowed configurations. Use a saved config", ConfigApi.getMaxConfigsAllowed()));
            return Optional.of("setup");
        }

        boolean isPublicConfigAvailable = ConfigApi.getPublicConfigs().stream().anyMatch(e -> e.equalsIgnoreCase(publicConfig));
        if (!isPublicConfigAvailable) {
            modelMap.put("error", String.format("Setting %s does not exist", publicConfig));
            return Optional.of("setup");
        }

        // A false result from copyConfig is turned into a form error, while an IOException from it
        // propagates out of the POST handler.
        if (Util.copyConfig(publicConfig, publicConfigName)) {
            if (EvmeRoService.isInitialSetup()) {
                Util.selectConfig(publicConfigName);
            }
            return Optional.empty();
        } else {
            modelMap.put("error", String.format("Public setting %s could not be copied", publicConfig));
            return Optional.of("setup");
        }
    }

    /**
     * Builds a new config from three property files in the initialization folder, which is
     * relative to the working directory. It first runs the same blank-name, uniqueness and limit
     * checks as a public copy.
     */
    private Optional<String> doImportConfig(ModelMap modelMap, String configName) {
        boolean isConfigInUse = ConfigApi.getAvailableConfigs().stream().anyMatch(e -> e.equalsIgnoreCase(configName));

        if (StringUtils.isBlank(configName) || isConfigInUse) {
            modelMap.put("error", "Please select or provide a unique settings name");
            return Optional.of("setup");
        }

        if (ConfigApi.getAvailableConfigs().size() >= ConfigApi.getMaxConfigsAllowed()) {
            modelMap.put("error", String.format("You have reached the maximum number (%s) of allowed configurations. Use a saved config", ConfigApi.getMaxConfigsAllowed()));
            return Optional.of("setup");
        }

        String location = "initialization";
        String pairsFileName = "PAIRS.properties";
        String dcaFileName = "DCA.properties";
        String indicatorsFileName = "INDICATORS.properties";

        // Short-circuits, so only the first missing or empty file is reported.
        if (!checkFileExists(location, pairsFileName, modelMap) || !checkFileExists(location, dcaFileName, modelMap) || !checkFileExists(location, indicatorsFileName, modelMap)) {
            return Optional.of("setup");
        }

        if (saveAllData(configName, location, pairsFileName, dcaFileName, indicatorsFileName, modelMap)) {
            if (EvmeRoService.isInitialSetup()) {
                // If switching fails, the imported config is kept and the form is re-rendered with
                // an error.
                if (!Util.selectConfig(configName)) {
                    modelMap.put("error", "Error switching to your chosen config");
                    return Optional.of("setup");
                }
            }
            return Optional.empty();
        }

        // Reached when saveAllData fails; removes the config under this name, which the save may
        // have partly written.
        Util.deleteConfig(configName);
        return Optional.of("setup");
    }

    /**
     * Returns true only for a file that exists and has a nonzero length. Every false result leaves
     * a matching error in the model, including when probing the file throws.
     */
    private boolean checkFileExists(String location, String fileName, ModelMap modelMap) {
        try {
            File file = new File(location + "/" + fileName);
            if (!file.exists()) {
                modelMap.put("error", String.format("File %s/%s not found", location, fileName));
                return false;
            } else if (file.length() == 0) {
                modelMap.put("error", String.format("File %s/%s is empty", location, fileName));
                return false;
            }
            return true;
        } catch (Exception ex) {
            modelMap.put("error", String.format("There was a problem reading %s/%s", location, fileName));
        }

        return false;
    }

    /**
     * All three files are imported before saveConfig runs, and the source files are moved to the
     * old folder only after a successful save, so a failed import leaves them in place for another
     * attempt. PTHandledException shows its own message and is not logged; other failures get a
     * generic message and are logged.
     */
    private boolean saveAllData(String configName, String location, String pairsFileName, String dcaFileName, String indicatorsFileName, ModelMap modelMap) {
        try {
            boolean success = Util.saveConfig(configName, Util.importConfigFile(location, pairsFileName), Util.importConfigFile(location, dcaFileName), Util.importConfigFile(location, indicatorsFileName));
            if (success) {
                // An IOException while moving a file is caught below, so the method then returns
                // false even though the save succeeded, and doImportConfig deletes the config.
                // Files already moved stay in old.
                deleteOldFiles(location, pairsFileName);
                deleteOldFiles(location, dcaFileName);
                deleteOldFiles(location, indicatorsFileName);
            }
            return success;
        } catch (IOException ex) {
            String errorMessage = String.format("There was a problem while saving setting %s", configName);
            modelMap.put("error", errorMessage);
            log.error(errorMessage, ex);
        } catch (PTHandledException ex) {
            modelMap.put("error", ex.getMessage());
        } catch (Exception ex) {
            String errorMessage = String.format("Unknown error occured while saving setting: %s", configName);
            modelMap.put("error", errorMessage);
            log.error(errorMessage, ex);
        }

        return false;
    }

    /**
     * Moves a file into the old folder under the working directory by copying and then deleting
     * it, replacing any earlier copy with the same name. A missing source file is skipped.
     */
    private void deleteOldFiles(String location, String fileName) throws IOException {
        File file = new File(location + "/" + fileName);
        if (file.exists()) {
            File folder = new File("old");
            if (!folder.exists()) {
                folder.mkdir();
            }

            File oldFile = new File(folder, fileName);

            // Creates only one parent level, because mkdir does not create intermediate folders.
            if (fileName.contains("/")) {
                oldFile.getParentFile().mkdir();
            }

            Files.copy(file.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // A failed delete is only logged; the copy already exists in old and the method
            // completes normally.
            try {
                Files.delete(file.toPath());
            } catch (IOException ex) {
                log.error("Error deleting file: {}/{}, reason: {}", location, fileName, ex);
            }
        }
    }
}
