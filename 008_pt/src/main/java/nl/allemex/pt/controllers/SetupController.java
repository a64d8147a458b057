/*
 * Serves the setup page, where a user can pick an existing saved config, copy a public config
 * under a new name, or save which signal providers are selected. The GET and POST handlers each
 * build the same model lists: available configs sorted behind a placeholder, signal configs, and
 * (except under a "SIGNAL" license) the other public configs. The POST handler dispatches on the
 * tab parameter to one helper. A helper that returns a view name re-renders setup with an error or
 * success message. An empty result clears the initial-setup flag and redirects to monitoring.
 */
package nl.allemex.pt.controllers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.SessionType;
import nl.allemex.pt.utils.enums.SettingKey;
import nl.allemex.pt.utils.enums.SettingCategory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
@RequestMapping({"/setup/**"})
public class SetupController {
    private static final Logger log = LogManager.getLogger(SetupController.class);

    @Autowired
    private ConfigApi configApi;

    @Autowired
    private RepositoryService repositoryService;

    @RequestMapping(method = {RequestMethod.GET})
    public String showForm(ModelMap model, HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType) {
        // Both handlers check access first and send users without access to monitoring, unless
        // password checks are disabled.
        if (!Util.isPasswordDisabled() && !Util.hasAccess(sessionType)) {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        }

        List<String> configs = new ArrayList<>(ConfigApi.getAvailableConfigs())
                .stream()
                .sorted()
                .collect(Collectors.toList());

        // The placeholder is inserted after sorting so it always stays first. doSavedConfigs
        // recognises it by this exact text, so the two strings must match.
        configs.add(0, "-Select existing setting-");

        model.put("availableConfigs", configs);

        // Signal configs are every public config not prefixed "public-EvmeRo", plus
        // prefixed ones whose name contains "signals_template". Locale.ROOT keeps the lowercasing
        // independent of the server locale.
        List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
                .stream()
                .filter(e -> !e.startsWith("public-EvmeRo") || e.toLowerCase(Locale.ROOT).contains("signals_template"))
                .sorted(Comparator.comparing(n -> n))
                .collect(Collectors.toList());

        List<String> publicConfigs = new ArrayList<>();

        // Under a "SIGNAL" license publicConfigs stays empty. Otherwise it holds the public
        // configs not already in signalConfigs, so no name appears in both lists. Example: public
        // configs "a", "public-EvmeRoX" and "public-EvmeRo_Signals_Template" give signalConfigs
        // "a" and "public-EvmeRo_Signals_Template", and publicConfigs "public-EvmeRoX".
        if (!ConfigApi.getLicenseType().equals("SIGNAL")) {
            publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
                    .stream()
                    .filter(e -> !signalConfigs.contains(e))
                    .collect(Collectors.toList());
        }

        // This placeholder text is what doPublicConfigs compares the submitted publicConfig
        // against to detect that nothing was chosen.
        model.put("selectConfig", Collections.singletonList("-Select a default or signal config-"));
        model.put("publicConfigs", publicConfigs);
        model.put("signalConfigs", signalConfigs);
        model.put("mySignalProviders", configApi.getMySignalProviders());

        return "setup";
    }

    @RequestMapping(method = {RequestMethod.POST})
    public String login(HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType, @RequestParam String tab, @RequestParam(required = false) String publicConfig, @RequestParam(required = false) String publicConfigName, @RequestParam(required = false) String existingConfig, @RequestParam Map<String, String> allParams, ModelMap model) throws IOException {
        // A "btn-back" parameter with any value returns to monitoring before anything is saved.
        if ((!Util.isPasswordDisabled() && !Util.hasAccess(sessionType)) || allParams.keySet().contains("btn-back")) {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        }
        // These lists are rebuilt exactly as in showForm so that an error or success re-render of
        // "setup" shows the same choices as the GET page.
        List<String> configs = (new ArrayList<>(ConfigApi.getAvailableConfigs()).stream().sorted()).collect(Collectors.toList());

        configs.add(0, "-Select existing setting-");

        model.put("availableConfigs", configs);

        List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
                .stream()
                .filter(e -> !e.startsWith("public-EvmeRo") || e.toLowerCase(Locale.ROOT).contains("signals_template"))
                .sorted()
                .collect(Collectors.toList());

        List<String> publicConfigs = new ArrayList<>();

        if (!ConfigApi.getLicenseType().equals("SIGNAL")) {
            publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
                    .stream()
                    .filter(e -> !signalConfigs.contains(e))
                    .collect(Collectors.toList());
        }

        model.put("selectConfig", Collections.singletonList("-Select a default or signal config-"));
        model.put("publicConfigs", publicConfigs);
        model.put("signalConfigs", signalConfigs);
        model.put("mySignalProviders", configApi.getMySignalProviders());

        Optional<String> toReturn;

        // A tab value matching no case falls through to clearing the initial-setup flag and
        // redirecting. doAppSettings always returns "setup", so the appSettings tab never reaches
        // that redirect.
        switch (tab) {
            case "appSettings":
                toReturn = doAppSettings(model, allParams);

                // Queried again after doAppSettings has saved, so the re-rendered page is built
                // from a list fetched after the change.
                model.put("mySignalProviders", configApi.getMySignalProviders());

                if(toReturn.isPresent()) {
                    return toReturn.get();
                } else {
                    break;
                }
            case "savedConfig":
                toReturn = doSavedConfigs(model, existingConfig);

                if(toReturn.isPresent()) {
                    return toReturn.get();
                } else {
                    break;
                }
            case "publicConfig":
                // The name is sanitized before the uniqueness check and the copy, so both work on
                // the sanitized form.
                publicConfigName = Util.sanitizeFileName(publicConfigName);

                toReturn = doPublicConfigs(model, publicConfig, publicConfigName);

                if(toReturn.isPresent()) {
                    return toReturn.get();
                } else {
                    break;
                }
        }

        // Reached only when a helper returned empty or the tab matched no case.
        EvmeRoService.setInitialSetup(false);

        return "redirect:" + Util.buildUrl(request, "/monitoring");
    }

    // Returns "setup" with an error for the placeholder or for a name not among available configs
    // (matched case-insensitively). Otherwise it returns empty so login redirects, and it
    // activates the config only during initial setup.
    private Optional<String> doSavedConfigs(ModelMap model, String existingConfig) {
        if (existingConfig.equalsIgnoreCase("-Select existing setting-")) {
            model.put("error", "Please select a config to continue");

            return Optional.of("setup");
        }

        boolean configExists = ConfigApi.getAvailableConfigs()
                .stream()
                .anyMatch(e -> e.equalsIgnoreCase(existingConfig));

        if (!configExists) {
            model.put("error", String.format("Setting %s does not exist", existingConfig));

            return Optional.of("setup");
        }

        if (EvmeRoService.isInitialSetup()) {
            ApiUtil.activateConfig(existingConfig);
        }

        return Optional.empty();
    }

    private Optional<String> doPublicConfigs(ModelMap model, String publicConfig, String publicConfigName) throws IOException {
        // Checks run in this order: placeholder selection, blank or already-used target name
        // (case-insensitive against available configs), config limit, source exists among public
        // configs, then the copy. The first failure sets the error and stops.
        boolean publicConfigExists = ConfigApi.getAvailableConfigs()
                .stream()
                .anyMatch(e -> e.equalsIgnoreCase(publicConfigName));

        if (publicConfig.equalsIgnoreCase("-Select a default or signal config-")) {
            model.put("error", "Please select a config to continue");

            return Optional.of("setup");
        }

        if (StringUtils.isBlank(publicConfigName) || publicConfigExists) {
            model.put("error", "Please choose a unique name for the public config");
            return Optional.of("setup");
        }

        // Uses >=, so with a limit of 3 and 3 configs already present, no further copy is allowed.
        if (ConfigApi.getAvailableConfigs().size() >= ConfigApi.getMaxConfigsAllowed()) {
            model.put("error", String.format("You have reached the maximum number (%s) of allowed configurations. Use a saved config", ConfigApi.getMaxConfigsAllowed()));

            return Optional.of("setup");
        }

        boolean pubConfigExists = ConfigApi.getPublicConfigs()
                .stream()
                .anyMatch(e -> e.equalsIgnoreCase(publicConfig));

        if (!pubConfigExists) {
            model.put("error", String.format("Setting %s does not exist", publicConfig));

            return Optional.of("setup");
        }

        // If the copy fails, the page re-renders with an error. If it succeeds, the new name is
        // activated only while initial setup is in progress.
        boolean publicSaved = ApiUtil.copyPublicConfig(publicConfig, publicConfigName);

        if (publicSaved) {
            String configName = publicConfigName;

            if (EvmeRoService.isInitialSetup()) {
                ApiUtil.activateConfig(configName);
            }
        } else {
            model.put("error", String.format("Public setting %s could not be copied", publicConfig));

            return Optional.of("setup");
        }

        return Optional.empty();
    }

    // Rewrites the selected-signal-providers setting from the submitted checkboxes and always
    // re-renders "setup" with a success message. It does this even when the setting does not exist
    // and nothing was saved.
    private Optional<String> doAppSettings(ModelMap model, Map<String, String> allParams) {
        List<String> checkedSP = new ArrayList<>();

        // Selected signal providers arrive as parameters prefixed with "ssp-"
        for (Map.Entry<String, String> entry : allParams.entrySet()) {
            if (!entry.getKey().startsWith("ssp-")) {
                continue;
            }

            // replace removes every occurrence of "ssp-", not only the prefix. For example,
            // "ssp-abc" yields "abc".
            checkedSP.add(entry.getKey().replace("ssp-", ""));
        }

        SettingEntity selectedSignalProviders = repositoryService.getSetting(SettingKey.SELECTED_SIGNAL_PROVIDERS);

        // The value is cleared first, so submitting with no boxes checked stores an empty string.
        // Checked "ssp-a" and "ssp-b" store "a,b", in the map's iteration order.
        if (selectedSignalProviders != null) {
            selectedSignalProviders.setValue("");

            if (checkedSP.size() > 0) {
                selectedSignalProviders.setValue(String.join(",", checkedSP));
            }

            repositoryService.saveSetting(SettingCategory.APPLICATION, selectedSignalProviders);
        }

        model.put("success", "Your changes have been saved!");

        return Optional.of("setup");
    }
}
