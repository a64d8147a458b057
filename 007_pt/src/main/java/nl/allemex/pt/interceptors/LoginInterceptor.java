/*
 * Spring MVC interceptor that lets a request reach its handler only when a password has been set
 * and the session is logged in. The checks run in this order: a disabled password lets everything
 * through, a missing stored password redirects to /setPassword, and a session without a
 * sessionType attribute redirects to /login.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.utils.PropertyService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.SessionType;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class LoginInterceptor extends HandlerInterceptorAdapter {

    private final PropertyService propertyService;

    public LoginInterceptor(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (propertyService.isPasswordDisabled()) {
            return true;
        }
        // if no password then redirect to set password screen
        if (propertyService.getProperty("ptpw") == null) {
            response.sendRedirect(Util.buildUrl(request, "/setPassword"));
            // Returning false after the redirect stops Spring from calling the handler.
            return false;
        }

        // if no session then redirect to login screen
        SessionType sessionType = (SessionType) request.getSession().getAttribute("sessionType");
        if (sessionType == null) {
            response.sendRedirect(Util.buildUrl(request, "/login"));
            return false;
        }
        return true;
    }

}
