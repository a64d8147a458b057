/*
 * Averages the upward price changes of an indicator: up to the period it returns an MMA of
 * GainIndicator, after that it blends the previous average with the current gain.
 */
package nl.allemex.pt.indicator.smoothing;

import org.ta4j.core.Decimal;
import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.helpers.GainIndicator;

public class AverageGainIndicator extends RecursiveCachedIndicator<Decimal> {

    private final MMAIndicator gainMma;
    private final Indicator<Decimal> priceIndicator;
    private final int period;


    public AverageGainIndicator(Indicator<Decimal> ind, int timeFrame) {
        super(ind);
        priceIndicator = ind;
        gainMma = new MMAIndicator(new GainIndicator(ind), timeFrame);
        period=timeFrame;
    }

    /**
     * Example with period 14: previous average 1.0 and gain 2.8 give (1.0*13 + 2.8)/14 ≈ 1.129.
     * Each step reads getValue(index-1), so earlier indices are computed first.
     */
    protected Decimal computeAverageGain(int index) {
        // past the first period, smooth the previous average with the current gain
        if(index > period)
            return getValue(index-1).multipliedBy(Decimal.valueOf(period-1)).plus(gainAt(index)).dividedBy(Decimal.valueOf(period));
        else
            return gainMma.getValue(index);
    }

    /**
     * Only reached when index > period, so index - 1 is an earlier index; falls and flat moves
     * count as zero.
     */
    private Decimal gainAt(int index) {
        Decimal gain = priceIndicator.getValue(index).minus(priceIndicator.getValue(index - 1));
        return gain.isPositive()?gain:Decimal.ZERO;
    }

    @Override
    protected Decimal calculate(int index) {
        return computeAverageGain(index);
    }
}
