package nl.allemex.pt.models;

import java.math.BigDecimal;

import org.ta4j.core.num.Num;

/**
 * An indicator result: the calculated value and up to four values behind it (for a cross: the
 * fast and slow lines now and one candle before). Unused values are BigDecimal.ZERO.
 */
public class StrategyCalculationData {
    private final Num calculatedValue;
    private final BigDecimal value1;
    private final BigDecimal value2;
    private final BigDecimal value3;
    private final BigDecimal value4;

    public StrategyCalculationData(Num calculatedValue) {
        this(calculatedValue, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public StrategyCalculationData(Num calculatedValue, BigDecimal value1, BigDecimal value2, BigDecimal value3, BigDecimal value4) {
        this.calculatedValue = calculatedValue;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
    }

    public Num getCalculatedValue() {
        return calculatedValue;
    }

    public BigDecimal getValue1() {
        return value1;
    }

    public BigDecimal getValue2() {
        return value2;
    }

    public BigDecimal getValue3() {
        return value3;
    }

    public BigDecimal getValue4() {
        return value4;
    }
}
