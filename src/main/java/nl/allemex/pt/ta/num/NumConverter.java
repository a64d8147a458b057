package nl.allemex.pt.ta.num;

import org.ta4j.core.num.Num;
import org.ta4j.core.num.PrecisionNum;

/**
 * Builds ta4j numbers of the kind a BaseTimeSeries uses by default (PrecisionNum), so that values
 * made here can be combined with indicator values.
 */
public final class NumConverter {

    private NumConverter() {
    }

    public static Num toNum(Number value) {
        return PrecisionNum.valueOf(value);
    }
}
