/*
 * Spring MVC interceptor that lets a request reach its handler only when the "license" request
 * parameter matches the license from PropertyService, ignoring letter case. A matching request is
 * still refused with 503 while EvmeRoService reports that the bot is stopping. A missing or
 * different license gets 401 with the message "Invalid license". Returning false keeps the handler
 * from running.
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
public class ApiLicenseInterceptor extends HandlerInterceptorAdapter {
  private final PropertyService propertyService;

  public ApiLicenseInterceptor(PropertyService propertyService, TokenService tokenService) {
    this.propertyService = propertyService;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    String license = request.getParameter("license");
    // A null parameter fails this check, so a request with no license goes to the 401 branch.
    if (license != null && license.equalsIgnoreCase(propertyService.getLicense())) {
      // The stop check runs only after the license passes, so an unlicensed request during a stop
      // still gets 401, not 503.
      if (EvmeRoService.isStoppingBot()) {
        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        return false;
      }
      return true;
    } else {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid license");
      response.setContentType(MediaType.APPLICATION_JSON_VALUE);
      return false;
    }
  }
}
