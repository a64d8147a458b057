// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.generic;

/**
 * Side of an order: ASK sells, BID buys, BID_CONDITIONAL is a buy that waits for a stop price.
 */
public enum GenericOrderType {
    ASK, BID, BID_CONDITIONAL
}
