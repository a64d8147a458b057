/*
 * Origin of an order; UNKNOWN is declared first with ordinal zero.
 */
package nl.allemex.pt.utils.types;

public enum OrderSource {
    UNKNOWN, DIRECT, STRATEGY
}
