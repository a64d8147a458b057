/*
 * Serves the monitoring page and the data endpoints beside it. The page handler fills the model
 * with the markets derived from the known currency pairs, the buy and sell strategy names offered
 * for selection, the available and active configuration names and the base URL, then renders the
 * index view. The other handlers return the status JSON for the caller's session type, the error
 * log and a token from TokenService as plain response bodies.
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
	public String monitoring(ModelMap map, HttpServletRequest request) throws MalformedURLException {
      // Markets are the distinct base currencies of all known pairs; e.g. pairs with base
      // currencies BTC, BTC and ETH give the set {BTC, ETH}.
      Set<String> availableMarkets = new HashSet<>();
      Set<String> currencyPairs = evmeRoService.getAllCurrencyPairs();
      currencyPairs.forEach((pair) -> availableMarkets.add(Util.getBaseCurrency(pair)));
      // Trigger markets are a copy without USDT, so removing USDT here leaves availableMarkets
      // unchanged.
      Set<String> triggerMarkets = new HashSet<>(availableMarkets);
      triggerMarkets.remove("USDT");

      // Starts from every StrategyType except the six filtered out, keeps their declaration order
      // and continues with their names as strings.
      List<String> strategies = Arrays.stream(StrategyType.values())
                                      .filter(strategyType -> !strategyType.equals(StrategyType.PANICSELL))
                                      .filter(strategyType -> !strategyType.equals(StrategyType.FIXED))
                                      .filter(strategyType -> !strategyType.equals(StrategyType.ANDERSON))
                                      .filter(strategyType -> !strategyType.equals(StrategyType.PENDING))
                                      .filter(strategyType -> !strategyType.equals(StrategyType.INCORRECT))
                                      .filter(strategyType -> !strategyType.equals(StrategyType.LASTDCABUY))
                                      .map(strategyType -> strategyType.name())
                                      .collect(Collectors.toList());
      // Buy choices drop GAIN and sell choices drop LOSS, each on its own copy; removing a name
      // that is not in a list leaves it unchanged.
      List<String> buyStrategies = new ArrayList<>(strategies);
      buyStrategies.remove("GAIN");
      List<String> sellStrategies = new ArrayList<>(strategies);
      sellStrategies.remove("LOSS");

      // With a SIGNAL license both lists are replaced: buying offers only SIGNAL, while selling
      // offers GAIN and SIGNAL.
      if (ConfigApi.getLicenseType().equals("SIGNAL")) {
          buyStrategies.clear();
          buyStrategies.add("SIGNAL");

          sellStrategies.clear();
          sellStrategies.add("GAIN");
          sellStrategies.add("SIGNAL");
      }

      map.addAttribute("buyStrategies", buyStrategies);
      map.addAttribute("sellStrategies", sellStrategies);

      map.addAttribute("baseUrl", Util.getBaseUrl(request));
      Set<String> availableConfigNames = ConfigApi.getAvailableConfigs();
      // Config names are sorted, so the view lists them alphabetically whatever the set's
      // iteration order is.
      map.addAttribute("availableConfigs", availableConfigNames.stream().sorted().collect(Collectors.toList()));
      map.addAttribute("activeConfig", ConfigApi.getSelectedConfig());

      map.addAttribute("availableMarkets", availableMarkets);
      map.addAttribute("triggerMarkets", triggerMarkets);

      return "index";
  }

  @CrossOrigin
  @ResponseBody
  @RequestMapping("/data")
  public String monitoringData(@SessionAttribute(required = false) SessionType sessionType) {
      // Passes the session type, null when the session has none, and a day count of 0 to
      // getStatus.
      return dataService.getStatus(sessionType, 0);
  }

  @CrossOrigin
  @ResponseBody
	@RequestMapping("/log")
	public String logData() throws IOException {
      return dataService.getErrorLog();
  }

  @CrossOrigin
  @ResponseBody
  @RequestMapping("token")
  public String token() { return tokenService.getToken();}

}
