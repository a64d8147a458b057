/*
 * Redirects browser requests that have no logged-in session. With the password disabled, every
 * request passes. When no password is configured yet (blank or null), the user goes to
 * /setPassword before any session check. Otherwise a session without a "sessionType" attribute is
 * redirected to /login, and both URLs are built from the current request by Util.buildUrl.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.utils.PropertyService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.session.SessionType;

import org.apache.commons.lang3.StringUtils;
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
    if (StringUtils.isBlank(propertyService.getPassword())) {
      response.sendRedirect(Util.buildUrl(request, "/setPassword"));
      return false;
    }
    // The no-argument getSession creates a session when none exists, so a first visit gets an
    // empty session and ends in the /login redirect.
    SessionType sessionType = (SessionType) request.getSession().getAttribute("sessionType");
    if (sessionType == null) {
      response.sendRedirect(Util.buildUrl(request, "/login"));
      return false;
    }
    return true;

  }
}
