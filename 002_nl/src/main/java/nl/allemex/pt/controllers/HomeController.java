/*
 * Handles the root page and a set of page paths that all send the browser to the monitoring view,
 * plus a shutdown action, the unsupported-browser page and the terms form. Every redirect target
 * comes from util.a, given the request and the path /monitoring. The terms flow takes two calls.
 * The GET shows the form only once the session holds a guiVersion attribute, and the POST records
 * acceptance through AppPropertiesUtil.
 */
package nl.allemex.pt.controllers;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.a.t;
import nl.allemex.pt.utils.g;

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

@Controller
public class HomeController {

    private static final Logger log = LogManager.getLogger(HomeController.class);

    @Autowired
    private Util util;

    @Autowired
    private PermissionsUtil permissionsUtil;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public String home(HttpServletRequest aRequest) {
        return "redirect:" + util.a(aRequest, "/monitoring");
    }

    /**
     * Each listed path, including anything under dashboard/, is a GET that redirects to monitoring
     * and carries over the error and info query parameters.
     */
    @RequestMapping(
            value = {"possible-buys-log", "pairs-log", "dca-log", "pending-log", "buy-log", "api-logs",
                    "sales-log", "misc-log", "config", "active-config", "other-configs", "public-configs", "news",
                    "ptn-settings", "stats", "dca-calculator", "account", "user/account", "hot-config", "change-password",
                    "ptfeeder", "dashboard/**"},
            method = RequestMethod.GET)
    public String pages(HttpServletRequest aRequest) {
        String error = aRequest.getParameter("error");
        String info = aRequest.getParameter("info");
        String redirect = "redirect:" + util.a(aRequest, "/monitoring");
        // Each parameter is added only when it is not blank, and info uses & when error has
        // already opened the query. For error "a b" and info "x" the suffix is ?error=a+b&info=x,
        // because URLEncoder turns a space into a plus sign.
        if (StringUtils.isNotBlank(error)) {
            redirect += "?error=" + encodeParam(error);
        }
        if (StringUtils.isNotBlank(info)) {
            redirect += (StringUtils.isNotBlank(error) ? "&" : "?") + "info=" + encodeParam(info);
        }
        return redirect;
    }

    /**
     * Every JVM must support UTF-8, so the checked exception cannot occur in practice and is
     * rethrown unchecked.
     */
    private static String encodeParam(String aValue) {
        try {
            return URLEncoder.encode(aValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @RequestMapping("stop")
    public String stop(HttpServletRequest aRequest, @SessionAttribute(required = false) t sessionType) {
        // The session value may be null because the attribute is optional. Unless
        // permissionsUtil.b accepts it, the request only redirects and the process keeps running.
        if (!permissionsUtil.b(sessionType)) {
            return "redirect:" + util.a(aRequest, "/monitoring");
        }
        log.info("Shutdown button clicked");
        // Ends the whole JVM with status 0. System.exit does not return normally, so the redirect
        // below only satisfies the method's return type.
        System.exit(0);
        return "redirect:" + util.a(aRequest, "/monitoring");
    }

    @RequestMapping("/browser/unsupported")
    public String unsupportedBrowser(ModelMap aModelMap) {
        // The page gets its guiVersion from g rather than from the session.
        aModelMap.addAttribute("guiVersion", g.guiVersion);
        return "unsupported";
    }

    @GetMapping("/terms")
    public String terms(HttpServletRequest aRequest) {
        if (aRequest.getSession().getAttribute("guiVersion") == null) {
            return "redirect:" + util.a(aRequest, "/monitoring");
        }
        return "terms";
    }

    @PostMapping("/terms")
    public String termsAccept(HttpServletRequest aRequest, ModelMap aModelMap, @RequestParam(required = false) boolean acceptTerms) {
        // A missing checkbox binds to false for this optional primitive parameter, so the form is
        // shown again with an error message.
        if (!acceptTerms) {
            aModelMap.put("error", "You need to accept terms in order to use the software");
            return "terms";
        }
        // Records terms version 1 before calling appPropertiesUtil.b(), then clears doSystemChange
        // on g and redirects.
        appPropertiesUtil.setTermsVersion(1);
        appPropertiesUtil.b();
        g.doSystemChange = false;
        return "redirect:" + util.a(aRequest, "/monitoring");
    }

}
