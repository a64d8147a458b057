/*
 * Builds the model for the monitoring page. It passes through error and info notices and splits
 * the public config names into signal and non-signal lists. It then adds the available and
 * selected configs, time zones, profit calculation method and test-mode flag before rendering the
 * index view.
 */
package nl.allemex.pt.controllers;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.models.LicenseType;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/monitoring/**")
public class MonitoringController {
    private static final Logger log = LogManager.getLogger(MonitoringController.class);

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private Util util;

    /**
     * Matches any path under /monitoring, so every sub-path renders the same page.
     */
    @RequestMapping
    public String monitoring(ModelMap modelMap,
                             HttpServletRequest request) throws MalformedURLException {
        // These notices arrive as query parameters, for example from the redirects built in
        // WebPagesController; blank values are left out of the model.
        String error = request.getParameter("error");
        if (StringUtils.isNotBlank(error)) {
            modelMap.addAttribute("error", error);
        }
        String info = request.getParameter("info");
        if (StringUtils.isNotBlank(info)) {
            modelMap.addAttribute("info", info);
        }

        // Signal configs are every config not starting with "public-EvmeRo", plus those
        // that do start with it but contain "signals_template" ignoring case. For example,
        // "public-EvmeRo-SIGNALS_TEMPLATE-x" is kept. Sorting is plain case-sensitive
        // string order.
        List<String> signalPairs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
                .filter(o ->
                        !o.startsWith("public-EvmeRo")
                                || o.toLowerCase(Locale.ROOT).contains("signals_template")
                )
                .sorted(Comparator.comparing(o -> o))
                .collect(Collectors.toList());

        // Public configs stay empty for a SIGNAL license. Otherwise they are the configs not
        // placed in signalPairs, and each membership test scans that list. Both lists use
        // case-sensitive order, so Z-config sorts before a-config.
        List<String> publicPairs = new ArrayList<>();
        if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
            publicPairs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
                    .filter(o -> !signalPairs.contains(o))
                    .sorted(Comparator.comparing(o -> o))
                    .collect(Collectors.toList());
        }

        modelMap.addAttribute("baseUrl", util.getBaseUrl(request));
        // Available configs are sorted by natural String order.
        modelMap.addAttribute("availableConfigs", ConfigApi.getAvailableConfigs().stream().sorted().collect(Collectors.toList()));
        modelMap.addAttribute("publicConfigs", publicPairs);
        modelMap.addAttribute("signalConfigs", signalPairs);
        modelMap.addAttribute("activeConfig", ConfigApi.getSelectedConfig());
        modelMap.addAttribute("timezones", GlobalState.timeZones);

        modelMap.addAttribute("calcMethod", appPropertiesUtil.getProfitCalculationMethod().name());
        // testMode is read statically from the service class rather than from an injected bean.
        modelMap.addAttribute("testMode", EvmeRoService.isTestMode());

        // Returns the view name index, not a redirect.
        return "index";
    }
}
