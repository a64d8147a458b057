/*
 * Tests whether a value lies within inclusive bounds. A null value fails. A null bound, or one
 * that equalBigDecimal matches to zero, is ignored, so bounds 0 and 10 accept 5, while bounds 6
 * and null reject it.
 */
package nl.allemex.pt.utils;

import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;

public abstract class BigDecimalRangeUtil {

	public static boolean isWithinRange(BigDecimal value, BigDecimal rangeLower, BigDecimal rangeUpper) {
		if(value == null) {
			return false;
		}
		
		if(rangeLower != null && !BigDecimalUtil.equalBigDecimal(rangeLower, BigDecimal.ZERO)) {
			if(rangeLower.compareTo(value) > 0) {
				return false;
			}
		}
		
		if(rangeUpper != null && !BigDecimalUtil.equalBigDecimal(rangeUpper, BigDecimal.ZERO)) {
			if(rangeUpper.compareTo(value) < 0) {
				return false;
			}
		}
		
		return true;
	}
}
