/*
 * Parses a profit calculation method name ignoring case; unknown or null input falls back to TCV
 * with a throttled log line.
 */
package nl.allemex.pt.utils.types;

import java.util.Locale;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.DisplayThrottle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ProfitCalcMethod {
	MARKUP,
	TCV;

	private static final Logger log=LogManager.getLogger(ProfitCalcMethod.class);

	public static ProfitCalcMethod parseMethod(String method) {
		try {
			return valueOf(method.toUpperCase(Locale.ROOT));
		}
		catch(Exception ex) {
			String logtext = String.format(Locale.US,"profit calculation method %s is not valid, using TCV instead",method);
			// The notification is added only when the throttle call returns true.
			if ((DisplayThrottle.tryNotifyLogged("INVALIDPCMENUM", logtext, 5, log))) {
				EvmeRoService.addNotification(logtext);
			}
			return TCV;
		}
	}
}
