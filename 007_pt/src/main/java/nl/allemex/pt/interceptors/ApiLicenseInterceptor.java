/*
 * Rejects a request before it reaches its handler unless its license query parameter matches the
 * configured license. On a mismatch it answers 401 with the message "Invalid license" and stops
 * the handler chain.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.utils.PropertyService;
import nl.allemex.pt.utils.TokenService;

import org.springframework.http.MediaType;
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

        // The parameter and PropertyService.getLicense() are compared ignoring case, so "abc"
        // passes against "ABC". A missing parameter is rejected before the comparison, so no
        // exception is thrown.
        if(license == null || !license.equalsIgnoreCase(propertyService.getLicense())) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid license");
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            // Returning false means Spring does not call the controller method for this request.
            return false;
        }

        return true;
    }
}
