// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.core;

/**
 * Whether a balance is too small to trade: TRUE below the market's minimum order value, UNKNOWN when not valued.
 */
public enum DustState {
    TRUE, FALSE, UNKNOWN
}
