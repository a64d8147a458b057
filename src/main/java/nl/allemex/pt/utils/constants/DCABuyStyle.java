/*
 * Enumerates three fixed constants with no fields; declaration order sets each ordinal.
 */
package nl.allemex.pt.utils.constants;

public enum DCABuyStyle {
    DOUBLEDOWN(),
    MULTIPLIER(),
    AVGCOST();
}
