/*
 * Enumerates three fixed constants; valueOf accepts only their exact upper-case names.
 */
package nl.allemex.pt.utils.constants;

public enum MonitoringDataType {
    DCA(),
    PAIRS(),
    PENDING();
}
