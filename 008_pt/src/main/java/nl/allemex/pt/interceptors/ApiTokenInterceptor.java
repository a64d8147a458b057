/*
 * Guards API handlers with a token check. When PropertyService reports the password as disabled,
 * every request passes, even while the bot is stopping. Otherwise a stopping bot gives 503 before
 * the token is looked at. The "token" parameter passes when it equals the configured token or
 * TokenService accepts it; anything else, including no token, gets 401.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.services.EvmeRoService;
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
    if (propertyService.isPasswordDisabled()) {
      return true;
    }
    if (EvmeRoService.isStoppingBot()) {
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      response.setContentType(MediaType.APPLICATION_JSON_VALUE);
      return false;
    }
    String token = request.getParameter("token");
    String token2 = propertyService.getToken();
    // The exact, case-sensitive match against the configured token is tried first, and
    // TokenService is asked only when that fails.
    if (token != null && (token.equals(token2) || tokenService.isValidToken(token))) {
      return true;
    } else {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      response.setContentType(MediaType.APPLICATION_JSON_VALUE);
      return false;
    }
  }
}
