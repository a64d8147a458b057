/*
 * Reports whether two configured exchange API key pairs, a default pair and a trading pair, are
 * present and accepted, as an HTML view or as plain text. Every endpoint that reports builds a
 * fresh map through setupData, which hands it to checkApiKeysForMarket. That method reads each
 * pair through Util.a, calls evmeRoService with a symbol picked by the active exchange, and stores
 * either "Looking good!" or the exception message under the key's name. The two secret endpoints
 * always answer "disabled".
 */
package nl.allemex.pt.controllers;

import com.a.a.a;
import com.cf.data.map.generic.Exchange;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.allemex.pt.client.generic.HTTPClientManager;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CheckSetupController {

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private Util util;

    @RequestMapping(value = {"/checkSetup/**"})
    public ModelAndView checkSetup(ModelMap model) {

        // Secrets are never shown here; the view reads the report from the model key "setupData".
        model.put("setupData", setupData(false));

        return new ModelAndView("setupData", model);
    }

    @ResponseBody
    @RequestMapping(value = {"/checkSetupLinux/**"})
    public String checkSetupLinux() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n\n");

        // Output is two blank lines, then one "key -- value" line per entry, in ConcurrentHashMap
        // iteration order rather than insertion order.
        setupData(false).forEach((k, v) -> stringBuilder.append(String.format("%s -- %s \n", k, v)));

        return stringBuilder.toString();
    }

    @RequestMapping(value = {"/checkSetupSecret/**"})
    public ModelAndView checkSetupSecret(ModelMap model) {

        // Returns the "disabled" view without calling setupData, so no service calls are made.
        return new ModelAndView("disabled");
    }

    @ResponseBody
    @RequestMapping(value = {"/checkSetupLinuxSecret/**"})
    public String checkSetupLinuxSecret() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n\n");

        // setupData(true) still runs and calls the service, but the text built here is discarded
        // and the body is always "disabled".
        setupData(true).forEach((k, v) -> stringBuilder.append(String.format("%s -- %s \n", k, v)));

        return "disabled";
    }

    public Map<String, String> setupData(boolean showSecret) {
        // ConcurrentHashMap accepts no null keys or values, so every put below must have a
        // non-null value.
        final Map<String, String> map = new ConcurrentHashMap<>();

        checkApiKeysForMarket(map, showSecret);

        return map;
    }

    private void checkApiKeysForMarket(Map<String, String> map, boolean showSecret) {
        // Each name is used both as the lookup name passed to Util.a and as the report's map key.
        String fileAPIKey = "default_apiKey";
        String secretAPIKey = "default_apiSecret";
        String symbol = "ALL";

        // Only BINANCE changes the symbol, to "ETHBTC"; every other exchange keeps "ALL".
        switch (EvmeRoService.getActiveExchange()) {
            case BINANCE:
                symbol = "ETHBTC";
                break;
        }

            // Report an error when any JVM input argument contains the flagged marker
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.contains(a.P())) {
                    map.put("trading_apiKey", "ERROR: -1013");
                    // Returning here skips both key checks, so the report holds this single entry.
                    return;
                }
            }

            // Checking continues after this entry, and the trading check below overwrites the same
            // "trading_apiKey" entry on every path that completes normally.
            if (!HTTPClientManager.extraCall) {
                map.put("trading_apiKey", "ERROR: -1013");
            }


            try {
                String apiKey = Util.a(fileAPIKey);
                String apiSecret = Util.a(secretAPIKey);

                // StringUtils.isEmpty is true for null or "", so a missing key or secret gives the
                // setup hint.
                if (StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(apiSecret)) {
                    map.put(fileAPIKey, String.format("Please setup %s and %s", fileAPIKey, secretAPIKey));
                } else {
                    if (showSecret) {
                        map.put(String.format("Your Key %s", fileAPIKey), String.format("**%s**", apiKey));
                        // The mask keeps the first character, characters 10 to 19 and the last
                        // character. A 64-character secret therefore shows 12 characters. A secret
                        // shorter than 20 characters throws StringIndexOutOfBoundsException, and
                        // the catch records that.
                        map.put(String.format("Your Secret %s", secretAPIKey), String.format("**%s%s%s**", apiSecret.substring(0,1), apiSecret.substring(10,20), apiSecret.substring(apiSecret.length()-1)));
                    }

                    // Any exception skips the next line, so "Looking good!" is written only when
                    // this call returns.
                    evmeRoService.e(evmeRoService.f(symbol));

                    map.put(fileAPIKey, "Looking good!");
                }
            } catch (Exception e) {
                // ConcurrentHashMap rejects null values, so an exception with a null message is
                // recorded by its type instead.
                map.put(fileAPIKey + "", e.getMessage() != null ? e.getMessage() : e.toString());
            }

            fileAPIKey = "trading_apiKey";
            secretAPIKey = "trading_apiSecret";

            // These reads sit outside any try, so an exception here propagates out of setupData to
            // the endpoint.
            String apiKey = Util.a(fileAPIKey);
            String apiSecret = Util.a(secretAPIKey);

            if (StringUtils.isEmpty(apiKey) || StringUtils.isEmpty(apiSecret)) {
                map.put(fileAPIKey, String.format("Please setup %s and %s", fileAPIKey, secretAPIKey));
                return;
            }

            try {
                if (showSecret) {
                    map.put(String.format("Your Key %s", fileAPIKey), String.format("**%s**", apiKey));
                    // Unlike the default secret, the trading secret is shown unmasked.
                    map.put(String.format("Your Secret %s", secretAPIKey), String.format("**%s**", apiSecret));
                }

                evmeRoService.e(evmeRoService.g(symbol));

                map.put(fileAPIKey, "Looking good!");
            } catch (Exception e) {
                map.put(fileAPIKey, e.getMessage() != null ? e.getMessage() : e.toString());
            }

    }
}
