/*
 * Serves JSON endpoints under /api for sales and buy history, DCA and pairs position logs, overall
 * status data and the error log, plus two endpoints that switch sell-only mode. The history
 * endpoints read from RepositoryService, narrow the entries to the active market and optionally to
 * a recent window, and serialize the result with the floating-point Gson from GsonUtil. Every
 * endpoint except the health check declares a required token request parameter, so a request
 * without it is rejected by Spring before the method runs. All endpoints carry @CrossOrigin, so
 * pages served from other origins may call them.
 */
package nl.allemex.pt.controllers;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.services.DataLogService;
import nl.allemex.pt.services.DataService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.SettingsService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.GsonUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.PositionCategory;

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
    private DataLogService dataLogService;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private RepositoryService repositoryService;

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/sales/log", produces = "application/json")
    public String saleslog(@RequestParam String token, @RequestParam(defaultValue = "0") int lastXDays) {
        // Keeps only sell entries whose pair's base currency equals the market EvmeRoService
        // reports as active and that list at least one sell strategy; e.g. with active market BTC,
        // an entry for a pair whose base currency is ETH is dropped.
        Stream<PositionHistoryEntity> stream = repositoryService.getHistory(HistoryType.SELL_HISTORY)
                                                                .stream()
                                                                .filter(posHistory -> Util.getBaseCurrency(posHistory.getCurrencyPair())
                                                                                          .equals(EvmeRoService.getActiveMarket()))
                                                                .filter(posHistory -> posHistory.getSellStrategies()
                                                                                               .size() > 0);
        // A lastXDays of 0, the default, or any negative value skips the time window and returns
        // the whole filtered history.
        if (lastXDays > 0) {
            // The cutoff is now, as given by Util.getDateTime, minus the day count; with 7 it is
            // exactly seven days back, and isAfter also drops an entry sold at that very instant.
            LocalDateTime startDate = Util.getDateTime().minusDays(lastXDays);
            stream = stream.filter(posHistory -> posHistory.getSoldDate().isAfter(startDate));
        }

        // Collecting to a Set merges entries that are equal by their equals method and gives no
        // order guarantee, so any ordering must happen on the client.
        Set<PositionHistoryEntity> logSet = stream.collect(Collectors.toSet());
        return GsonUtil.getGsonFloatingPoint().toJson(logSet);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/buys/log", produces = "application/json")
    public String buylog(@RequestParam String token, @RequestParam(defaultValue = "0") int lastXDays) {
        // Mirrors saleslog against the buy history, requiring at least one buy strategy instead of
        // a sell strategy.
        Stream<PositionHistoryEntity> stream = repositoryService.getHistory(HistoryType.BUY_HISTORY)
                                                                .stream()
                                                                .filter(posHistory -> Util.getBaseCurrency(posHistory.getCurrencyPair())
                                                                                          .equals(EvmeRoService.getActiveMarket()))
                                                                .filter(posHistory -> posHistory.getBuyStrategies()
                                                                                               .size() > 0);
        if (lastXDays > 0) {
            LocalDateTime startDate = Util.getDateTime().minusDays(lastXDays);
            // Here the window is measured on the last bought date rather than the sold date.
            stream = stream.filter(posHistory -> posHistory.getLastBoughtDate().isAfter(startDate));
        }

        Set<PositionHistoryEntity> logSet = stream.collect(Collectors.toSet());
        return GsonUtil.getGsonFloatingPoint().toJson(logSet);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/sellOnlyMode", produces = "application/json")
    public void sellOnlyMode(@RequestParam String token, @RequestParam boolean enabled, @RequestParam String type) {
        // Hands the flag and the type string to SettingsService as received; no check of type
        // happens in this method.
        settingsService.setSellOnlyMode(enabled, type);
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/overrideSellOnlyMode", produces = "application/json")
    public void overrideSellOnlyMode(@RequestParam String token, @RequestParam Optional<Boolean> enabled) {
        // A request without enabled arrives as an empty Optional, so null rather than a boolean is
        // passed to the override setter.
        EvmeRoService.setGlobalSellOnlyModeManualOverride(enabled.orElse(null));
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/dca/log", produces = "application/json")
    public String dcalog(@RequestParam String token) {
        // Builds the log from positions in the DCA category through DataLogService; the pairs
        // endpoint below does the same for the PAIRS category.
        return GsonUtil.getGsonFloatingPoint().toJson(dataLogService.buildPositionsLog(repositoryService.getPositions(PositionCategory.DCA)));
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/pairs/log", produces = "application/json")
    public String pairslog(@RequestParam String token) {
        return GsonUtil.getGsonFloatingPoint().toJson(dataLogService.buildPositionsLog(repositoryService.getPositions(PositionCategory.PAIRS)));
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/data", produces = "application/json")
    public String alllog(@RequestParam String token, @RequestParam(defaultValue = "0") int lastXDays) {
        // Passes a null session type to getStatus, while the monitoring data endpoint passes the
        // caller's session type and a day count of 0.
        return dataService.getStatus(null, lastXDays);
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
        // Answers the string true without calling any service, so it shows only that the web layer
        // is responding.
        return "true";
    }
}
