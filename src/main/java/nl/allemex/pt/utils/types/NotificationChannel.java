/*
 * Enumerates notification channel choices, including one constant covering all.
 */
package nl.allemex.pt.utils.types;

public enum NotificationChannel {
	TELEGRAM, DISCORD, ALL

}
