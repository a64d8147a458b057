/*
 * Guards API v2 requests in a fixed order. First, every request gets 503 while the bot is stopping
 * or initial setup is running, whatever credentials it carries. Next, the session role is checked:
 * admins pass with any method, and support or monitor sessions pass only with GET. Any other
 * request needs a token parameter or an Authorization header. That request is refused on
 * "assistant" URIs and is otherwise checked against the accepted token forms.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.PropertyService;
import nl.allemex.pt.utils.TokenService;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class ApiV2Interceptor extends HandlerInterceptorAdapter {

    private final PropertyService propertyService;
    private final TokenService tokenService;
    private final PermissionsUtil permissionsUtil;

    public ApiV2Interceptor(PropertyService propertyService, TokenService tokenService, PermissionsUtil permissionsUtil) {
        this.propertyService = propertyService;
        this.tokenService = tokenService;
        this.permissionsUtil = permissionsUtil;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (EvmeRoService.isStoppingBot() || GlobalState.isInitialSetup()) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("application/json");
            return false;
        }

        // The role is read from the same "sessionType" attribute that LoginInterceptor sets.
        UserRole userRole = (UserRole) request.getSession().getAttribute("sessionType");

        String token = StringUtils.trim(request.getParameter("token"));
        String authorization = StringUtils.trim(request.getHeader("Authorization"));

        // Support and monitor sessions are let in with GET requests only
        boolean isAllowedGetOnly = permissionsUtil.isSupport(userRole) || permissionsUtil.isMonitor(userRole);
        if (permissionsUtil.isAdmin(userRole) || (isAllowedGetOnly && "GET".equalsIgnoreCase(request.getMethod()))) {
            return true;
        } else if (StringUtils.isBlank(token) && StringUtils.isBlank(authorization)) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("application/json");
            return false;
        } else if (request.getRequestURI().contains("assistant")) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            response.setContentType("application/json");
            return false;
        } else {
            String apiToken = StringUtils.trim(propertyService.getToken());

            // Four credentials are accepted: the token parameter equal to the configured token or
            // to the manager token, an Authorization header exactly "Bearer " plus the configured
            // token, or a token that tokenService accepts as current. All these comparisons are
            // case-sensitive.
            if (!StringUtils.equals(token, apiToken) && !StringUtils.equals(token, GlobalState.managerToken)
                    && !StringUtils.equals(authorization, "Bearer " + apiToken) && !tokenService.isCurrentToken(token)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                response.setContentType("application/json");
                return false;
            }
        }

        return true;
    }
}
