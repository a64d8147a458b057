/*
 * Handles requests routed to the error path, logs each according to its kind and answers every one
 * with the same fixed message. The message and path come from Spring Boot's ErrorAttributes with
 * the stack trace included. Unauthorized calls to /api log a single line, not-found and
 * lazy-initialization errors are not logged, lock-acquisition failures log the message with the
 * trace at debug level, and any other error logs path, message and trace as errors.
 */
package nl.allemex.pt.controllers;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.services.EvmeRoService;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ErrorAttributes;
import org.springframework.boot.autoconfigure.web.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
@RequestMapping("/error/**")
public class AppErrorController implements ErrorController {
	private static final Logger log = LogManager.getLogger(AppErrorController.class);

	@Autowired
	private ErrorAttributes errorAttributes;

	@ResponseBody
	@RequestMapping
	public String error(HttpServletRequest request) {
		// While the bot is stopping, an empty body is returned and nothing is logged.
		if (EvmeRoService.isStoppingBot()) {
			return "";
		}

		// Each getErrorAttributes call builds a new attribute map from the request; the message
		// entry serves as the status text compared below.
		String status        = (String) getErrorAttributes(request).get("message");
		String requestedPath = (String) getErrorAttributes(request).get("path");

		if (status.equals("Unauthorized") && StringUtils.contains(requestedPath, "/api")) {
			log.error("Invalid api_token received - No data returned");
		} else if (StringUtils.equalsIgnoreCase(status, "Not Found")
				|| status.contains("failed to lazily initialize")
				|| status.contains("CannotAcquireLockException")) {
			if (status.contains("CannotAcquireLockException")) {
				log.error(status);
				if (getErrorAttributes(request).get("trace") != null) {
					log.debug(getErrorAttributes(request).get("trace"));
				}
			}

		} else {
			log.error(requestedPath + "--" + status);
			if (getErrorAttributes(request).get("trace") != null) {
				log.error(getErrorAttributes(request).get("trace"));
			}
		}

		return "Oops something went wrong, please refresh";
	}

	@Override
	public String getErrorPath() {
		return "/error";
	}

	/**
	 * Wraps the servlet request so ErrorAttributes can read it; the true argument asks for the
	 * trace entry to be included.
	 */
	private Map<String, Object> getErrorAttributes(HttpServletRequest request) {
		RequestAttributes requestAttributes = new ServletRequestAttributes(request);
		return errorAttributes.getErrorAttributes(requestAttributes, true);
	}
}
