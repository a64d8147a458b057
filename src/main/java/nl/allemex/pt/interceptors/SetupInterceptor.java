/*
 * Sends requests to the current step of initial setup and passes them through once setup is done.
 * The GlobalState flags are checked in priority order: license setup first, then API key or
 * exchange setup, then config setup. During setup the request always stops here. If none of the
 * three flags is set, it stops without any redirect being sent.
 */
package nl.allemex.pt.interceptors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class SetupInterceptor extends HandlerInterceptorAdapter {

    @Autowired
    private Util util;

    @Autowired
    private ConfigApi configApi;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!GlobalState.isInitialSetup()) {
            return true;
        } else {
            if (GlobalState.doLicenseSetup) {
                if (configApi.getApiBaseUrl().contains("admin")) {
                    response.sendRedirect(util.buildFullUrl(request, "/setup/account/create"));
                } else {
                    response.sendRedirect(util.buildFullUrl(request, "/setup/license"));
                }
            } else if (GlobalState.doApiKeySetup || GlobalState.doExchangeSetup) {
                // When the license already lists accounts, the user picks one; otherwise the user
                // starts by configuring an exchange.
                if (GlobalState.licenseInfo.getAccounts() != null && GlobalState.licenseInfo.getAccounts().size() > 0) {
                    response.sendRedirect(util.buildFullUrl(request, "/setup/account/select"));
                } else {
                    response.sendRedirect(util.buildFullUrl(request, "/setup/exchange"));
                }

            } else if (GlobalState.doConfigSetup) {
                response.sendRedirect(util.buildFullUrl(request,"/setup/config"));
            }
        }

        return false;
    }
}
