/*
 * Inclusive range check in which a null or zero bound means no limit: value 5 with min 0 and max 3
 * is false.
 */
package nl.allemex.pt.utils;

import java.math.BigDecimal;

public abstract class RangeUtils {

    public static boolean isWithinRange(final BigDecimal value, final BigDecimal min, final BigDecimal max) {
        return value != null &&
                (min == null || min.signum() == 0 || min.compareTo(value) <= 0) &&
                (max == null || max.signum() == 0 || max.compareTo(value) >= 0);
    }
}
