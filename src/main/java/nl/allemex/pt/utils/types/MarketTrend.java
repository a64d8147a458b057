/*
 * Six market trend labels, held as plain enum constants.
 */
package nl.allemex.pt.utils.types;

public enum MarketTrend {
    BULL,
    SUPERBULL,
    BEAR,
    SUPERBEAR,
    NORMAL,
    UNKNOWN
}
