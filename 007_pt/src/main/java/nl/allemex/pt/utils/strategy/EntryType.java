/*
 * Names three entry kinds as bare constants; ordinal() follows declaration order.
 */
package nl.allemex.pt.utils.strategy;

public enum EntryType {
    DCA,
    PAIRS,
    PENDING
}
