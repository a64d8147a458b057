/*
 * Guards requests with a token query parameter. A request passes when PropertyService reports
 * password protection disabled. Otherwise the token must equal the configured token, or
 * TokenService must accept it as current. A failure answers 401 and halts the handler chain.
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
public class ApiTokenInterceptor extends HandlerInterceptorAdapter {

    private final PropertyService propertyService;
    private final TokenService tokenService;

    public ApiTokenInterceptor(PropertyService propertyService, TokenService tokenService) {
        this.propertyService = propertyService;
        this.tokenService = tokenService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // This bypass is checked first, so no token is read or compared when passwords are
        // disabled.
        if (propertyService.isPasswordDisabled()) {
            return true;
        }

        String token = request.getParameter("token");
        String ptToken = propertyService.getToken();

        // A null token is rejected before either check. The configured-token comparison is
        // case-sensitive, unlike the license check. The TokenService check only runs when that
        // comparison fails.
        if (token == null || !(token.equals(ptToken) || tokenService.isCurrentToken(token))) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType(MediaType.APPLICATION_JSON_VALUE);
            return false;
        }

        return true;
    }
}
