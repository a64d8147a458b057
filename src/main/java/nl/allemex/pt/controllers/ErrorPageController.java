/*
 * Serves Spring Boot's error path. It reads the failed request's error attributes and logs them at
 * a level chosen by the message text. It answers with a fixed apology, or with an empty body while
 * the bot is stopping.
 */
package nl.allemex.pt.controllers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.services.EvmeRoService;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.ServletWebRequest;

@Controller
@RequestMapping(value = "/error/*")
public class ErrorPageController implements ErrorController {

    private static final Logger log = LogManager.getLogger(ErrorPageController.class);

    @Autowired
    private ErrorAttributes errorAttributes;

    @ResponseBody
    @RequestMapping
    public String error(HttpServletRequest request) {
        // During shutdown nothing is logged and the body is empty.
        if (EvmeRoService.isStoppingBot()) {
            return "";
        }

        // Each getErrorAttributes call builds a fresh ServletWebRequest and map. message must be
        // non-null here, since equals is called on it below.
        String message = (String) getErrorAttributes(request).get("message");
        String url = (String) getErrorAttributes(request).get("path");

        // Rejected API tokens are logged together with the path, but not the trace.
        if (message.equals("Unauthorized") && StringUtils.contains(url, "/api")) {
            log.error("Invalid api_token received - No data returned");
            log.error(url);
        } else if (StringUtils.equalsIgnoreCase(message, "Not Found")
                || message.contains("failed to lazily initialize")
                || message.contains("CannotAcquireLockException")
                || message.contains("Service Unavailable")) {
            // Of the four quiet cases, only lock failures are logged, with their trace at debug
            // level. Not Found, lazy-initialisation and Service Unavailable errors produce no log.
            if (message.contains("CannotAcquireLockException")) {
                log.error(message);
                if (getErrorAttributes(request).get("trace") != null) {
                    log.debug(getErrorAttributes(request).get("trace"));
                }
            }
        } else {
            // Any other error logs path--message and, when present, the stack trace at error
            // level.
            log.error(url + "--" + message);
            if (getErrorAttributes(request).get("trace") != null) {
                log.error(getErrorAttributes(request).get("trace"));
            }
        }

        return "Oops something went wrong, please refresh";
    }

    private Map<String, Object> getErrorAttributes(HttpServletRequest request) {
        ServletWebRequest servletWebRequest = new ServletWebRequest(request);
        // Including STACK_TRACE makes the "trace" attribute available, and MESSAGE the "message"
        // attribute that the checks above compare; without them both would be null.
        return errorAttributes.getErrorAttributes(servletWebRequest, ErrorAttributeOptions.of(ErrorAttributeOptions.Include.STACK_TRACE, ErrorAttributeOptions.Include.MESSAGE));
    }

}
