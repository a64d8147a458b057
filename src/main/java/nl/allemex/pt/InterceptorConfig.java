package nl.allemex.pt;

import nl.allemex.pt.interceptors.ApiLicenseInterceptor;
import nl.allemex.pt.interceptors.ApiTokenInterceptor;
import nl.allemex.pt.interceptors.ApiV2Interceptor;
import nl.allemex.pt.interceptors.LoginInterceptor;
import nl.allemex.pt.interceptors.SetupInterceptor;
import nl.allemex.pt.interceptors.TOSAndRandomInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class InterceptorConfig extends WebMvcConfigurerAdapter
{
    @Autowired
    @Order(0)
    LoginInterceptor loginInterceptor;

    @Autowired
    @Order(1)
    ApiTokenInterceptor apiTokenInterceptor;

    @Autowired
    @Order(1)
    ApiLicenseInterceptor apiLicenseInterceptor;

    @Autowired
    @Order(1)
    ApiV2Interceptor apiV2Interceptor;

    @Autowired
    @Order(2)
    SetupInterceptor setupInterceptor;

    @Autowired
    @Order(3)
    TOSAndRandomInterceptor tosAndRandomInterceptor;

    /**
     * Interceptors run in the order they are added here. /api, /settingsapi and the /testapi health
     * route skip the login check; /api/v2 is guarded by its own session-or-token interceptor, the
     * rest of /api by the token and /settingsapi by the license.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry)
    {
        registry.addInterceptor(loginInterceptor).addPathPatterns("/**").excludePathPatterns("/login/**", "/setPassword/**", "/changePassword/**", "/error/**", "/api/**", "/settingsapi/**", "/testapi/**", "/css/**", "/js/**", "/images/**", "/fonts/**");
        registry.addInterceptor(apiTokenInterceptor).addPathPatterns("/api/**").excludePathPatterns("/api/v2/**");
        registry.addInterceptor(apiV2Interceptor).addPathPatterns("/api/v2/**");
        registry.addInterceptor(apiLicenseInterceptor).addPathPatterns("/settingsapi/**");
        // /settingsapi is not excluded here, so those requests pass both the license and the setup
        // check. /setup itself still requires login, except while the license is being set up.
        registry.addInterceptor(setupInterceptor).addPathPatterns("/**").excludePathPatterns("/setup/**", "/login/**", "/setPassword/**", "/changePassword/**", "/error/**", "/api/**", "/testapi/**", "/css/**", "/js/**", "/images/**", "/fonts/**");
        // Terms come after setup; the terms page itself, the setup and login pages stay reachable.
        registry.addInterceptor(tosAndRandomInterceptor).addPathPatterns("/**").excludePathPatterns("/terms", "/browser/unsupported", "/setup/**", "/login/**", "/logout/**", "/error/**", "/api/**", "/settingsapi/**", "/testapi/**", "/css/**", "/js/**", "/images/**", "/fonts/**");
    }
}
