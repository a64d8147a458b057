/*
 * Names three averaging modes as bare enum constants with no fields or methods.
 */
package nl.allemex.pt.utils.strategy;

public enum AveragingMode {
    DOUBLEDOWN,
    MULTIPLIER,
    AVGCOST

}
