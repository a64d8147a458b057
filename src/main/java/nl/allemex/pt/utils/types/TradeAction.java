/*
 * Kind of trade action; UNKNOWN is declared first with ordinal zero.
 */
package nl.allemex.pt.utils.types;

public enum TradeAction {
    UNKNOWN, BUY, NORMALSELL, OPEN, CLOSE
}
