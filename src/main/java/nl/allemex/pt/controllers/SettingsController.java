/*
 * Exposes a POST-only HTTP API under /settingsapi for loading, saving, switching, deleting,
 * renaming, listing, publishing and unpublishing trading configurations, and for temporarily
 * blocking a currency pair. Every handler first compares the supplied license with the configured
 * one, ignoring case, and returns early on a mismatch. All config work is delegated to
 * SettingsService, and the handlers only turn its results into a response body or status. For load
 * and saveAll, the name "default" is swapped for the currently selected config from ConfigApi
 * before the service is called.
 */
package nl.allemex.pt.controllers;

import static nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper.blockCurrency;
import static nl.allemex.pt.utils.DisplayThrottle.debugFormatted;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.services.SettingsService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.types.ConfigSection;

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
@RequestMapping(path = "/settingsapi")
public class SettingsController {
	private static final Logger log = LogManager.getLogger(SettingsController.class);

	/**
	 * Does the config file work; the handlers here only map its return values to HTTP responses.
	 */
	@Autowired
	private SettingsService settingsService;

	/**
	 * Supplies the license that each request's license parameter must match.
	 */
	@Autowired
	private AppPropertiesUtil appPropertiesUtil;

	/**
	 * Spring converts the fileName parameter into a ConfigSection, so only values that name a
	 * ConfigSection constant reach the method body.
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/settings/load", produces = "application/json", method = RequestMethod.POST)
	public String loadSetting(HttpServletResponse response, @RequestParam(value = "fileName") ConfigSection tradingFile, @RequestParam(defaultValue = "default") String configName, @RequestParam String license) {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			// A license mismatch returns an empty JSON array and leaves the status unchanged, so
			// the caller cannot tell it apart from an empty result.
			return "[]";
		}

		debugFormatted(log, "Settings api loading setting {}", configName);
		// The match ignores case, so "Default" or "DEFAULT" also resolves to the selected config;
		// saveSetting below matches only the exact lowercase "default".
		if (configName.equalsIgnoreCase("default")) {
			configName = ConfigApi.getSelectedConfig();
		}
		try {
			return settingsService.loadSettings(tradingFile, configName);
		} catch (Exception ignored) {
			// Any exception from the service becomes a 404 with an empty array, and the exception
			// itself is discarded.
			response.setStatus(404);
			return "[]";
		}
	}


	/**
	 * Unlike the other handlers, a license mismatch here sends an error with a message rather than
	 * returning silently.
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/block/pair", produces = "application/json", method = RequestMethod.POST)
	public void blockPair(HttpServletResponse response, @RequestParam String currency, @RequestParam int seconds, @RequestParam String license) throws IOException {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			response.sendError(304, "Invalid license");
			return;
		}

		// Block the pair
		blockCurrency(new BlockedCurrency(currency, seconds));
		// For currency "ABC" and seconds 600, this logs "blocked ABC for 600 seconds".
		log.info("Settings api blocked {} for {} seconds", currency, seconds);
	}

	/**
	 * The pairs, DCA and indicators payloads are passed to the service unchanged, in that order.
	 */
	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/settings/saveAll", method = RequestMethod.POST)
	public void saveSetting(HttpServletResponse response, @RequestParam(defaultValue = "default") String configName, @RequestParam String pairsData, @RequestParam String dcaData, @RequestParam String indicatorsData, @RequestParam String license) throws IOException {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			return;
		}

		debugFormatted(log, "Settings api saving all settings {}", configName);
		if (configName.equals("default")) {
			configName = ConfigApi.getSelectedConfig();
		}

		Optional<String> message = settingsService.saveAllSettings(configName, pairsData, dcaData, indicatorsData);
		// A present message means the save failed, and its text becomes the error message; an
		// empty Optional leaves the default status.
		if (message.isPresent()) {
			response.sendError(304, message.get());
		}
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/config/switch", method = RequestMethod.POST)
	public void switchSetting(HttpServletResponse response, @RequestParam String configName, @RequestParam String license) throws InterruptedException {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			return;
		}

		debugFormatted(log, "Settings api switching setting {}", configName);
		// The service reports failure as false, which becomes a 304 with an empty body.
		if (!settingsService.switchConfig(configName)) {
			response.setStatus(304);
		}
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/config/delete", method = RequestMethod.POST)
	public void deleteConfig(HttpServletResponse response, @RequestParam String configName, @RequestParam String license) {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			return;
		}

		debugFormatted(log, "Settings api deleting setting {}", configName);
		// A false result from the service becomes status 304.
		if (!settingsService.deleteConfig(configName)) {
			response.setStatus(304);
		}
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/config/rename", method = RequestMethod.POST)
	public void renameConfig(HttpServletResponse response, @RequestParam String configName, @RequestParam String newName, @RequestParam String license) {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			return;
		}

		debugFormatted(log, "Settings api renaming setting {}", configName);
		// The service receives both the old and the new name; a false result sets status 304.
		if (!settingsService.renameConfig(configName, newName)) {
			response.setStatus(304);
		}
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/config/list", method = RequestMethod.POST)
	public String listConfigs(@RequestParam String license) {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			return "";
		}

		debugFormatted(log, "Settings api listing settings {}");
		// The service's string is returned directly as the response body.
		return settingsService.getAvailableConfigs();
	}


	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/config/publish", method = RequestMethod.POST)
	public void publishConfig(HttpServletResponse response, @RequestParam String configName, @RequestParam String license) throws IOException {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			return;
		}

		debugFormatted(log, "Settings api publishing setting {}", configName);
		// A false result sets status 304.
		if (!settingsService.publishConfig(configName)) {
			response.setStatus(304);
		}
	}

	@CrossOrigin
	@ResponseBody
	@RequestMapping(value = "/config/unpublish", method = RequestMethod.POST)
	public void deletePublicConfig(HttpServletResponse response, @RequestParam String configName, @RequestParam String license) {
		// Check license
		if (!appPropertiesUtil.getLicense().equalsIgnoreCase(license)) {
			return;
		}

		debugFormatted(log, "Settings api unpublishing setting {}", configName);
		// A false result sets status 304, the same signal the publish handler uses.
		if (!settingsService.unpublishConfig(configName)) {
			response.setStatus(304);
		}
	}
}
