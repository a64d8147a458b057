/*
 * Lets a request through only when its "license" query parameter matches the configured license,
 * ignoring case. A matching license is still refused with 503 while the bot is stopping or trading
 * is blocked. A missing or wrong license gets 401 "Invalid license". In every rejection the error
 * is sent and false is returned, so the handler never runs.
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
public class ApiLicenseInterceptor extends HandlerInterceptorAdapter {

    private final PropertyService propertyService;

    public ApiLicenseInterceptor(PropertyService propertyService, TokenService tokenService) {
        this.propertyService = propertyService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String license = request.getParameter("license");
        if (license != null) {
            if (license.equalsIgnoreCase(propertyService.getLicense())) {
                // Even a valid license cannot reach the handler during a stop or a trading block.
                if (EvmeRoService.isStoppingBot() || EvmeRoService.isTradingBlocked()) {
                    response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    response.setContentType("application/json");
                    return false;
                }
                return true;
            } else {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid license");
                response.setContentType("application/json");
                return false;
            }
        }
        // Reached only when the request has no license parameter at all.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid license");
        response.setContentType("application/json");
        return false;
    }
}
