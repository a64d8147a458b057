/*
 * Parses speed names exactly as written; unknown, lowercase or null input yields NORMAL.
 */
package nl.allemex.pt.utils.types;

public enum Speed {
	SLOW, NORMAL, FAST;

	public static Speed parseSpeed(String speed) {
		try {
			return valueOf(speed);
		}
		catch(Exception ex) {
			return NORMAL;
		}
	}
}
