/*
 * Enumerates fifteen constants with no fields; values() returns them in declaration order, LOSS
 * through PANICSELL.
 */
package nl.allemex.pt.utils.constants;

public enum TradeStrategy {
    LOSS(),
    GAIN(),
    LOWBB(),
    HIGHBB(),
    FIXED(),
    DISABLED(),
    ANDERSON(),
    SMAGAIN(),
    EMAGAIN(),
    SMASPREAD(),
    EMASPREAD(),
    EMACROSS(),
    SMACROSS(),
    PENDING(),
    PANICSELL();
}
