/*
 * Maps the root path and a list of older page paths to a redirect to /monitoring, and offers a
 * stop path that ends the application for admin sessions outside demo mode.
 */
package nl.allemex.pt.controllers;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.repositories.PositionRepository;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.SessionType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class HomeController {
    @Autowired
    private PositionRepository sellMonitoringDataRepository;

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public String home(HttpServletRequest request) {
        return "redirect:" + Util.buildUrl(request, "/monitoring");
    }

    /**
     * Each listed path, requested with GET, gets the same redirect as the root path.
     */
    @RequestMapping(value = {"possible-buys-log", "pairs-log", "dca-log", "pending-log", "buy-log", "api-logs", "sales-log", "dust-log",
                             "config", "active-config", "other-configs", "news", "stats", "dca-calculator"}, method = RequestMethod.GET)
    public String pages(HttpServletRequest request) {
        return "redirect:" + Util.buildUrl(request, "/monitoring");
    }

    @RequestMapping("stop")
    public String stop(HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType) {
        // A missing session type is passed to isAdmin as null, since the attribute is not
        // required, and callers who are not admins are sent back to monitoring.
        if (!Util.isAdmin(sessionType)) {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        }
        if (Util.isDemo()) {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        }

        // Ends the JVM with status 0, so the redirect after it is normally never sent.
        System.exit(0);
        return "redirect:" + Util.buildUrl(request, "/monitoring");
    }

}
