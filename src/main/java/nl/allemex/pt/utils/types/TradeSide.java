/*
 * Two trade sides, BUY and SELL, as enum constants.
 */
package nl.allemex.pt.utils.types;

public enum TradeSide {
    BUY,
    SELL
}
