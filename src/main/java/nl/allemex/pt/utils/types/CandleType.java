/*
 * Names the two candle kinds and turns configuration text into one, falling back to OHLC with a
 * throttled notification when the text matches neither.
 */
package nl.allemex.pt.utils.types;

import java.util.Locale;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.DisplayThrottle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum CandleType {
    OHLC,
    HEIKIN_ASHI;

    private static final Logger log = LogManager.getLogger(CandleType.class);

    public static CandleType parse(String string) {
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so "heikin_ashi"
            // matches; null text throws here and takes the fallback path.
            return CandleType.valueOf(string.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            String enumNotification = String.format(Locale.US, "Candly Type %s is not valid, using OHLC instead", string);
            // The notification is added only when the throttle allows it; OHLC is returned either
            // way.
            if (DisplayThrottle.tryNotifyLogged("INVALIDENUM", enumNotification, 5, log)) {
                EvmeRoService.addNotification(enumNotification);
            }
            return OHLC;
        }
    }
}
