/*
 * Spring MVC interceptor that redirects each request it handles to /setup and blocks the handler
 * while EvmeRoService's static flag reports initial setup; once the flag is false it passes every
 * request on.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class SetupInterceptor extends HandlerInterceptorAdapter {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!EvmeRoService.isInitialSetup()) {
            return true;
        }
        response.sendRedirect(Util.buildUrl(request, "/setup"));
        return false;
    }

}
