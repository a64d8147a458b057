/*
 * Four upgrade reason labels, held as plain enum constants.
 */
package nl.allemex.pt.utils.types;

public enum UpgradeReason {
    LICENSE_UPGRADE,
    APISLOT,
    CONFIG,
    SIGNAL
}
