// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.constants;

import java.util.Locale;

public enum LeverageMarginType {
    CROSSED, ISOLATED, UNKNOWN;

    /**
     * The margin type named by value, ignoring case; UNKNOWN for null or an unknown name.
     */
    public static LeverageMarginType getEnum(String value) {
        if (value != null) {
            for (LeverageMarginType type : values()) {
                if (type.name().equals(value.trim().toUpperCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
