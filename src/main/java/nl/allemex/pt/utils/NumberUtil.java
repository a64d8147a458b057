/*
 * Numeric helpers that turn NaN and infinities into zero and render a double as plain decimal
 * text.
 */
package nl.allemex.pt.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtil {

    public static double finiteOrZero(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? 0.0D : value;
    }

    /**
     * A null precision means 8 places. HALF_DOWN rounds ties toward zero, so 0.125 at 2 places
     * gives "0.12". A NaN or infinite value makes BigDecimal.valueOf throw NumberFormatException.
     */
    public static String formatFixed(double value, Integer precision) {
        if (precision == null) {
            precision = 8;
        }

        BigDecimal decimal = BigDecimal.valueOf(value);
        return decimal.setScale(precision, RoundingMode.HALF_DOWN)
                .toPlainString();
    }

}
