/*
 * Serves the monitoring page and three body-only endpoints. monitoring() fills the model for the
 * "index" view with market names taken from every currency pair EvmeRoService reports, buy and
 * sell lists made from a filtered subset of StrategyType names, and the config choices from
 * ConfigApi. The /data, /log and token handlers pass straight through to DataService and
 * TokenService and carry @CrossOrigin so that pages from other origins may call them.
 */
package nl.allemex.pt.controllers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.services.DataService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.TokenService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.SessionType;
import nl.allemex.pt.utils.enums.StrategyType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
@RequestMapping("/monitoring/**")
public class MonitoringController {
  private static final Logger log = LogManager.getLogger(MonitoringController.class);

  @Autowired
  private EvmeRoService evmeRoService;
  @Autowired
  private DataService dataService;
  @Autowired
  private TokenService tokenService;

  @RequestMapping
  public String monitoring(ModelMap response, HttpServletRequest request) throws MalformedURLException {
    Set<String> availableMarkets = new HashSet<>();
    // Util.getMarket maps each pair to its market, and the Set keeps each market once however many
    // pairs share it.
    evmeRoService.getAllCurrencyPairs().forEach(currencyPair -> availableMarkets.add(Util.getMarket(currencyPair)));
    // A separate copy, so removing USDT from the trigger markets leaves availableMarkets
    // unchanged.
    Set<String> triggerMarkets = new HashSet<>(availableMarkets);
    triggerMarkets.remove("USDT");
    // Six strategy types are excluded from both lists; the rest keep enum declaration order
    // because the stream is ordered and toList preserves it.
    List<String> strategies = Arrays.stream(StrategyType.values())
      .filter(strategy -> !strategy.equals(StrategyType.PANICSELL))
      .filter(strategy -> !strategy.equals(StrategyType.FIXED))
      .filter(strategy -> !strategy.equals(StrategyType.ANDERSON))
      .filter(strategy -> !strategy.equals(StrategyType.PENDING))
      .filter(strategy -> !strategy.equals(StrategyType.INCORRECT))
      .filter(strategy -> !strategy.equals(StrategyType.PDHIGH))
      .map(Enum::name)
      .collect(Collectors.toList());
    // GAIN is dropped only from the buy list and LOSS only from the sell list; remove(Object) does
    // nothing if the name is absent.
    List<String> strategiesWithoutGain = new ArrayList<>(strategies);
    strategiesWithoutGain.remove("GAIN");

    List<String> strategiesWithoutLoss = new ArrayList<>(strategies);
    strategiesWithoutLoss.remove("LOSS");
    response.addAttribute("buyStrategies", strategiesWithoutGain);
    response.addAttribute("sellStrategies", strategiesWithoutLoss);
    response.addAttribute("baseUrl", Util.getBaseUrl(request));
    response.addAttribute("availableConfigs", ConfigApi.getAvailableConfigs());
    response.addAttribute("activeConfig", ConfigApi.getSelectedConfig());
    response.addAttribute("availableMarkets", availableMarkets);
    response.addAttribute("triggerMarkets", triggerMarkets);
    return "index";
  }

  /**
   * Output depends on the session type, which is null when the session has no "sessionType"
   * attribute; DataService decides what each case includes.
   */
  @CrossOrigin
  @ResponseBody
  @RequestMapping("/data")
  public String monitoringData(@SessionAttribute(required = false) SessionType sessionType) {
    String status = dataService.buildStatus(sessionType);
    return status;
  }

  @CrossOrigin
  @ResponseBody
  @RequestMapping("/log")
  public String logData() throws IOException {
    return dataService.getErrorLog();
  }

  /**
   * Returns whatever TokenService.generateToken produces as the raw response body.
   */
  @CrossOrigin
  @ResponseBody
  @RequestMapping("token")
  public String token(){
    return tokenService.generateToken();
  }
}
