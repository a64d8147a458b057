/*
 * Decides whether a browser request has a logged-in session, and otherwise redirects it. While the
 * license is being set up, everything passes. Otherwise the steps run in order: a pending system
 * change drops the stored role, a valid SSO token grants an admin session, a missing password
 * sends the user to a setup page, and a missing role sends the user to /login.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.PropertyService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class LoginInterceptor extends HandlerInterceptorAdapter {

    private final PropertyService propertyService;
    private final ConfigApi configApi;
    private final Util util;

    public LoginInterceptor(PropertyService propertyService, ConfigApi configApi, Util util) {
        this.propertyService = propertyService;
        this.configApi = configApi;
        this.util = util;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (GlobalState.doLicenseSetup) {
            return true;
        }

        UserRole userRole = (UserRole) request.getSession().getAttribute("sessionType");

        // While doSystemChange is set, every request clears the stored role, so all users end up
        // back at /login.
        if (GlobalState.doSystemChange && userRole != null) {
            request.getSession().removeAttribute("sessionType");
            userRole = null;
        }

        final String sso = StringUtils.trim(request.getParameter("sso"));
        // SSO is honoured only when a manager token exists. A listed token grants ADMIN, redirects
        // to the root and is then removed, so each token works once. contains matches exactly,
        // while the removal ignores case.
        if (StringUtils.isNotBlank(GlobalState.managerToken) && GlobalState.ssoTokenList.contains(sso)) {
            request.getSession(true).setAttribute("sessionType", UserRole.ADMIN);
            response.sendRedirect(util.buildFullUrl(request, "/"));
            GlobalState.ssoTokenList.removeIf(sso::equalsIgnoreCase);
            return false;
        }

        // When no password is configured, an API base URL containing "admin" leads to the account
        // login setup page; any other URL leads to the page for setting a password.
        if (StringUtils.isBlank(propertyService.getPassword())) {
            if (configApi.getApiBaseUrl().contains("admin")) {
                response.sendRedirect(util.buildFullUrl(request, "/setup/account/login"));
                return false;
            } else {
                response.sendRedirect(util.buildFullUrl(request,"/login/setPassword"));
                return false;
            }
        } else if (userRole == null) {
            response.sendRedirect(util.buildFullUrl(request,"/login"));
            return false;
        }

        return true;
    }
}
