/*
 * Serves Spring Boot's error dispatch for any path under /error, logs selected failures and
 * answers with a short plain-text apology. The error details come from the injected
 * ErrorAttributes, which getErrorAttributes reads again for each value it needs. Which failures
 * are logged, and at what level, depends on the message text and the request path.
 */
package nl.allemex.pt.controllers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.services.EvmeRoService;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.ServletWebRequest;

@Controller
@RequestMapping("/error/**")
public class AppErrorController implements ErrorController {

    private static final Logger log = LogManager.getLogger(AppErrorController.class);

    @Autowired
    private ErrorAttributes errorAttributes;

    @ResponseBody
    @RequestMapping
    public String error(HttpServletRequest request) {
        // While EvmeRoService.isStoppingBot() is true, the handler returns an empty body and logs
        // nothing.
        if (EvmeRoService.isStoppingBot()) {
            return "";
        }
        String message = (String) getErrorAttributes(request).get("message");
        String path = (String) getErrorAttributes(request).get("path");
        // Unauthorized errors on a path containing /api are logged as an invalid token, followed
        // by the path. Unauthorized errors on other paths fall through to the general filter
        // below.
        if (message.equals("Unauthorized") && StringUtils.contains(path, "/api")) {
            log.error("Invalid api_token received - No data returned");
            log.error(path);
        } else {
            // Messages equal to Not Found in any case, or containing the lazy-initialization, lock
            // or Service Unavailable texts, stay out of the general error log. Of those, only lock
            // failures are logged, with their trace at debug level.
            if (!StringUtils.equalsIgnoreCase(message, "Not Found") && !message.contains("failed to lazily initialize") &&
                    !message.contains("CannotAcquireLockException") && !message.contains("Service Unavailable")) {
                log.error(path + "--" + message);
                // A trace entry appears only because getErrorAttributes asks for the stack trace
                // to be included.
                if (getErrorAttributes(request).get("trace") != null) {
                    log.error(getErrorAttributes(request).get("trace"));
                }
            } else if (message.contains("CannotAcquireLockException")) {
                log.error(message);
                if (getErrorAttributes(request).get("trace") != null) {
                    log.debug(getErrorAttributes(request).get("trace"));
                }
            }
        }
        return "Oops something went wrong, please refresh";
    }

    public String getErrorPath() {
        return "/error";
    }

    /**
     * Builds a new ServletWebRequest on each call and passes true so that the stack trace is added
     * to the attribute map.
     */
    private Map<String, Object> getErrorAttributes(HttpServletRequest aRequest) {
        ServletWebRequest swr = new ServletWebRequest(aRequest);
        return errorAttributes.getErrorAttributes(swr, true);
    }
}
