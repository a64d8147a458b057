// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * The exact decimal of value's shortest text ("0.1" for 0.1); zero for NaN or infinity.
     */
    public static BigDecimal createBigDecimal(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.valueOf(value);
    }

    /**
     * The decimal written in value; zero for null, blank or text that is no number.
     */
    public static BigDecimal createBigDecimal(String value) {
        if (value == null || value.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * value itself, or zero for null.
     */
    public static BigDecimal createBigDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Equal in value whatever the scale (1.0 equals 1.00); two nulls are equal.
     */
    public static boolean equalBigDecimal(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.compareTo(b) == 0;
    }
}
