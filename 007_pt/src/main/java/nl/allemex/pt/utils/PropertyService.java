/*
 * Spring bean that forwards password, token and license lookups to static Util methods; the API
 * token lookup passes null as its default.
 */
package nl.allemex.pt.utils;

import org.springframework.stereotype.Component;

@Component
public class PropertyService {

    public boolean isPasswordDisabled() {
        return Util.isPasswordDisabled();
    }

    public String getProperty(final String key) {
        return Util.readPasswordFile(key);
    }

    public String getToken() {
        return Util.getApplicationSetting("server.api_token", (String) null);
    }

    public String getLicense() {
        return Util.getApplicationSetting("license");
    }

}
