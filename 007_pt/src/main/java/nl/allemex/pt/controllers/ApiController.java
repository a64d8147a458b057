/*
 * Serves read-only JSON views of the bot's sell, DCA and pairs logs, the status and the error log,
 * plus two GET endpoints that change sell-only mode. CrossOrigin allows browser calls from other
 * origins. Every endpoint except /health declares a required token parameter, so Spring rejects
 * requests that lack it.
 */
package nl.allemex.pt.controllers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import nl.allemex.pt.services.DataService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.SettingsService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.JsonUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api")
public class ApiController {

    @Autowired
    private DataService dataService;

    @Autowired
    private SettingsService settingsService;

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/sales/log", produces = "application/json")
    public String saleslog(@RequestParam String token) {
        // The log is copied into a new list before Gson serializes it, so the JSON is built from a
        // snapshot.
        ArrayList<Object> sellLogItems = new ArrayList<>(Util.getEvmeRoData().getSellLogData());

        return JsonUtil.getGsonFloatingPoint().toJson(sellLogItems);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/sellOnlyMode", produces = "application/json")
    public void sellOnlyMode(@RequestParam String token, @RequestParam boolean enabled, @RequestParam String type) {

        // Passes the flag and the type string straight to the settings service, which sets
        // sell-only mode for that type.
        settingsService.setSellOnlyMode(enabled, type);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/overrideSellOnlyMode", produces = "application/json")
    public void overrideSellOnlyMode(@RequestParam String token, @RequestParam Optional<Boolean> enabled) {
        // An absent enabled parameter passes null, so one call can set the global override to
        // true, false or null.
        EvmeRoService.setGlobalSellOnlyModeManualOverride(enabled.orElse(null));
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/dca/log", produces = "application/json")
    public String dcalog(@RequestParam String token) {
        ArrayList<Object> dcaLogItems = new ArrayList<>(Util.getEvmeRoData().getDcaLogData());

        return JsonUtil.getGsonFloatingPoint().toJson(dcaLogItems);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/pairs/log", produces = "application/json")
    public String pairslog(@RequestParam String token) {
        ArrayList<Object> pairsLogItems = new ArrayList<>(Util.getEvmeRoData().getGainLogData());

        return JsonUtil.getGsonFloatingPoint().toJson(pairsLogItems);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/data", produces = "application/json")
    public String alllog(@RequestParam String token) {
        // buildStatus is called with null here, and the result is returned as the response body.
        return dataService.buildStatus(null);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/errors/log", produces = "application/json")
    public String logFile(@RequestParam String token) throws IOException {
        return dataService.getErrorLog();
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/health", produces = "application/json")
    public String healthCheck() throws IOException {
        // Always answers the string "true", with no other checks and no token.
        return "true";
    }
}
