/*
 * Enumerates categories for grouping log entries, in declaration order.
 */
package nl.allemex.pt.utils.types;

public enum LogCategory {
    APPLICATION, NOTIFICATIONS, TRACKER, STORAGE
}
