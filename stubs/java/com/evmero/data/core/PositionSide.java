// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.core;

public enum PositionSide {
    LONG, SHORT, UNKNOWN
}
