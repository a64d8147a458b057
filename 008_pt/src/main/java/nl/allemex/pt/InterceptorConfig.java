package nl.allemex.pt;

import nl.allemex.pt.interceptors.ApiLicenseInterceptor;
import nl.allemex.pt.interceptors.ApiTokenInterceptor;
import nl.allemex.pt.interceptors.LoginInterceptor;
import nl.allemex.pt.interceptors.SetupInterceptor;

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
    @Order(2)
    SetupInterceptor setupInterceptor;

    /**
     * Interceptors run in the order they are added here. /api and /settingsapi skip the login
     * check and are guarded by their own token or license interceptor instead.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry)
    {
        registry.addInterceptor(loginInterceptor).addPathPatterns("/**").excludePathPatterns("/login/**", "/setPassword/**", "/changePassword/**", "/error/**", "/api/**", "/settingsapi/**", "/css/**", "/js/**", "/images/**", "/fonts");
        registry.addInterceptor(apiTokenInterceptor).addPathPatterns("/api/**");
        registry.addInterceptor(apiLicenseInterceptor).addPathPatterns("/settingsapi/**");
        // /settingsapi is not excluded here, so those requests pass both the license and the setup
        // check. /setup itself still requires login.
        registry.addInterceptor(setupInterceptor).addPathPatterns("/**").excludePathPatterns("/setup/**", "/login/**", "/setPassword/**", "/changePassword/**", "/error/**", "/api/**", "/css/**", "/js/**", "/images/**", "/fonts");
    }
}
