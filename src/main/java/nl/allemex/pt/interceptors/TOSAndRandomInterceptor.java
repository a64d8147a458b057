/*
 * Runs on each request. It refuses Internet Explorer, refreshes session attributes used by the
 * pages, and blocks everything until terms version 1 has been accepted. The browser check comes
 * first, so unsupported browsers never get session attributes or the terms redirect.
 */
package nl.allemex.pt.interceptors;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class TOSAndRandomInterceptor extends HandlerInterceptorAdapter {

    private Util util;
    private final AppPropertiesUtil appPropertiesUtil;

    public TOSAndRandomInterceptor(Util util, AppPropertiesUtil appPropertiesUtil) {
        this.appPropertiesUtil = appPropertiesUtil;
        this.util = util;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object ignoredHandler) throws IOException {
        String userAgent = request.getHeader("User-Agent");
        // Either marker, matched ignoring case, sends the browser to the unsupported page before
        // anything is stored in the session.
        if (StringUtils.containsIgnoreCase(userAgent, "msie") || StringUtils.containsIgnoreCase(userAgent, "Trident/7.0")) {
            response.sendRedirect(util.buildFullUrl(request, "/browser/unsupported"));
            return false;
        }

        // A new 10-character alphanumeric value is generated on every request, replacing the
        // previous one in the session.
        request.getSession().setAttribute("random", RandomStringUtils.randomAlphanumeric(10));
        request.getSession().setAttribute("guiVersion", GlobalState.guiVersion);

        // whitelabelName is read only when the whitelabelEnabled key is present, so extra data
        // that has whitelabelEnabled must also have whitelabelName.
        if (ConfigApi.getExtraData().has("whitelabelEnabled")) {
            request.getSession().setAttribute("whitelabelEnabled", ConfigApi.getExtraData().get("whitelabelEnabled").getAsBoolean());
            request.getSession().setAttribute("whitelabelName", ConfigApi.getExtraData().get("whitelabelName").getAsString());
        }

        Integer acceptedTermsVersion = appPropertiesUtil.getTermsVersion();

        // Only version exactly 1 counts as accepted; null or any other number redirects to /terms.
        // The null check runs first, so unboxing the Integer cannot fail.
        if (acceptedTermsVersion == null || acceptedTermsVersion != 1) {
            response.sendRedirect(util.buildFullUrl(request, "/terms"));
            return false;
        }

        return true;
    }
}
