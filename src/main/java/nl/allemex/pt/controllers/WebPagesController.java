/*
 * Maps the site root and a list of page paths onto redirects to the monitoring page, built by
 * util.buildFullUrl from the current request. It also handles the admin-only stop action that ends
 * the process and the unsupported-browser page. Finally, it shows the terms and records their
 * acceptance.
 */
package nl.allemex.pt.controllers;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttribute;
import org.springframework.web.util.UriUtils;

/**
 * Redirects the web pages to the monitoring page and handles stop and terms pages
 */
@Controller
public class WebPagesController {

    private static final Logger log = LogManager.getLogger(WebPagesController.class);
    @Autowired
    private Util util;

    @Autowired
    private PermissionsUtil permissionsUtil;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @RequestMapping(value = {"/"}, method = RequestMethod.GET)
    public String home(HttpServletRequest request) {
        return "redirect:" + util.buildFullUrl(request, "/monitoring");
    }

    @RequestMapping(value = {"possible-buys-log",
            "pairs-log",
            "dca-log",
            "pending-log",
            "buy-log",
            "api-logs",
            "sales-log",
            "misc-log",
            "config",
            "active-config",
            "other-configs",
            "public-configs",
            "news",
            "ptn-settings",
            "stats",
            "dca-calculator",
            "account",
            "user/account",
            "hot-config",
            "change-password",
            "ptfeeder",
            "dashboard/*"}
            , method = RequestMethod.GET
    )
    public String pages(HttpServletRequest request) {
        String error = request.getParameter("error");
        String info = request.getParameter("info");

        // Notice parameters are carried over so the monitoring page can show them.
        String url = "redirect:" + util.buildFullUrl(request, "/monitoring");

        // Values are UTF-8 encoded, so error "bad pair" becomes ?error=bad%20pair.
        if (StringUtils.isNotBlank(error)) {
            url += "?error=" + UriUtils.encode(error, StandardCharsets.UTF_8);
        }
        if (StringUtils.isNotBlank(info)) {
            // info is joined with & when error was already appended and starts the query with ?
            // otherwise, giving for example ?error=a&info=b.
            url += (StringUtils.isNotBlank(error) ? "&" : "?") + "info=" + UriUtils.encode(info, StandardCharsets.UTF_8);
        }

        return url;
    }

    @RequestMapping("stop")
    public String stop(HttpServletRequest request,
                       @SessionAttribute(required = false) UserRole sessionType) {

        // Only an admin session role may stop the process; sessionType is null when the session
        // attribute is absent and goes to isAdmin unchanged.
        if (!permissionsUtil.isAdmin(sessionType)) return "redirect:" + util.buildFullUrl(request, "/monitoring");

        log.info("Shutdown button clicked");
        // Ends the JVM with status 0. System.exit does not return normally, so the redirect after
        // it exists only because Java requires a return.
        System.exit(0);
        return "redirect:" + util.buildFullUrl(request, "/monitoring");
    }

    @RequestMapping("/browser/unsupported")
    public String unsupportedBrowser(ModelMap modelMap) {
        modelMap.addAttribute("guiVersion", GlobalState.guiVersion);
        return "unsupported";
    }

    @GetMapping("/terms")
    public String terms(HttpServletRequest request) {
        // The terms page is shown only when the session has a guiVersion attribute; otherwise the
        // request goes back to monitoring.
        if (request.getSession().getAttribute("guiVersion") == null) {
            return "redirect:" + util.buildFullUrl(request, "/monitoring");
        }

        return "terms";
    }

    @PostMapping("/terms")
    public String termsAccept(HttpServletRequest request,
                              ModelMap modelMap,
                              @RequestParam(required = false) boolean acceptTerms) {
        // A missing acceptTerms parameter binds to false for this primitive, so the page is shown
        // again with an error.
        if (!acceptTerms) {
            modelMap.put("error", "You need to accept terms in order to use the software");
            return "terms";
        }

        // The terms version is set before saveAll so that the saved properties include it;
        // doSystemChange is cleared afterwards.
        appPropertiesUtil.setTermsVersion(1);
        appPropertiesUtil.saveAll();
        GlobalState.doSystemChange = false;

        return "redirect:" + util.buildFullUrl(request, "/monitoring");
    }
}
