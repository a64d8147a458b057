/*
 * Lists the license kinds and turns a text name into one of them, falling back to UNKNOWN.
 */
package nl.allemex.pt.models;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum LicenseType {
    UNKNOWN,
    BASIC,
    PRO,
    SIGNAL,
    ADVANCED,
    PAPER,
    PTEXCHANGE;

    private static final Logger log = LogManager.getLogger(LicenseType.class);

    private LicenseType() {
    }

    public static LicenseType getEnum(String licenseType) {
        try {
            // valueOf needs the exact constant name, so "pro", an empty string or null all log an
            // error and give UNKNOWN.
            return valueOf(licenseType);
        } catch (Exception e) {
            log.error("Invalid license type {}", licenseType);
            return UNKNOWN;
        }
    }
}
