/*
 * Spring component with role tests that each compare a UserRole to one constant, and password
 * checks that treat a null, empty or whitespace-only password as absent.
 */
package nl.allemex.pt.utils;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PermissionsUtil {

    public boolean isMonitor(UserRole role) {
        return role == UserRole.MONITOR;
    }

    public boolean isAdmin(UserRole role) {
        return role == UserRole.ADMIN;
    }

    public boolean isSupport(UserRole role) {
        return role == UserRole.SUPPORT;
    }

    public boolean hasPassword(GeneralDataEntity generalData) {
        // generalData must be non-null, or this throws NullPointerException.
        return StringUtils.isNotBlank(generalData.getPassword());
    }

    public boolean hasMonitorPassword(GeneralDataEntity generalData) {
        return StringUtils.isNotBlank(generalData.getMonitorPassword());
    }

    public boolean hasAnyPassword(GeneralDataEntity generalData) {
        // True when either the login password or the monitor password is set.
        return hasPassword(generalData) || hasMonitorPassword(generalData);
    }

}
