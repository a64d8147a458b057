/*
 * Gates each request before its handler runs: answers 503 while the bot is stopping, otherwise
 * requires a "token" request parameter that equals the configured token or that the token service
 * accepts as current, and answers 401 on failure.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.PropertyService;
import nl.allemex.pt.utils.TokenService;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class ApiTokenInterceptor extends HandlerInterceptorAdapter {

	private final PropertyService propertyService;

	private final TokenService tokenService;

	public ApiTokenInterceptor(final PropertyService propertyService, final TokenService service) {
		super();
		this.propertyService = propertyService;
		tokenService = service;
	}

	@Override
	public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler)
			throws Exception {
		// Checked before the token, so during shutdown even callers with a valid token get 503.
		if (EvmeRoService.isStoppingBot()) {
			response.sendError(503);
			response.setContentType("application/json");
			return false;
		}

		final String requestToken = request.getParameter("token");
		final String token = propertyService.getToken();

		// The null check comes first, so a request without the parameter gets 401 rather than a
		// NullPointerException from equals.
		if (requestToken == null || !(requestToken.equals(token) || tokenService.isCurrentToken(requestToken))) {
			response.sendError(401);
			response.setContentType("application/json");
			return false;
		}
		return true;
	}

}
