/*
 * Direction setting for a buy strategy, parsed leniently from text so that invalid input falls
 * back to DEFAULT after a notice.
 */
package nl.allemex.pt.utils.types;

import java.util.Locale;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.DisplayThrottle;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum BuyDirection {
    DEFAULT, UP, DOWN;

    private static final Logger log = LogManager.getLogger(BuyDirection.class);

    public static BuyDirection parse(String buyDirection) {
        try {
            // Case-insensitive, so "up" gives UP; a null argument throws and is handled below like
            // any bad value.
            return valueOf(buyDirection.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            String reason = StringUtils.isBlank(buyDirection) ? "cannot be blank" : buyDirection + " is not valid";
            String msg = String.format(Locale.US, "buy strategy direction %s, using DEFAULT instead", reason);
            // The user notification is added only when the throttle call, keyed by a fixed id with
            // the value 5, returns true.
            if (DisplayThrottle.tryNotifyLogged("INVALIBUYDIRECTION", msg, 5, log)) {
                EvmeRoService.addNotification(msg);
            }
            return DEFAULT;
        }
    }
}
