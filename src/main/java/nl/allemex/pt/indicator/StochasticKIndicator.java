/*
 * Computes Stochastic %K for each bar from an input indicator and from highest and lowest helpers
 * built by the caller. CachedIndicator stores each result, and its calculate hook hands the work
 * to computeK.
 */
package nl.allemex.pt.indicator;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.helpers.HighestValueIndicator;
import org.ta4j.core.indicators.helpers.LowestValueIndicator;
import org.ta4j.core.num.Num;

/**
 * Calculates Stochastic %K
 */
public class StochasticKIndicator extends CachedIndicator<Num> {

    private final Indicator<Num> inputIndicator;
    /**
     * Used only in the toString label. The lookback windows come from the two helpers.
     */
    private final int timeFrame;

    private HighestValueIndicator highestHigh;
    private LowestValueIndicator lowestLow;

    public StochasticKIndicator(Indicator<Num> ind, int timeFrame, HighestValueIndicator highestHigh, LowestValueIndicator lowestLow) {
        // Passing ind to the superclass ties the cache to the input's bar series.
        super(ind);
        this.inputIndicator = ind;
        this.timeFrame = timeFrame;
        this.highestHigh = highestHigh;
        this.lowestLow = lowestLow;
    }

    protected Num computeK(int index) {

        // %K = (close − lowest) / (highest − lowest) × 100, over the windows of the supplied
        // helpers.
        Num hc = highestHigh.getValue(index);
        Num lc = lowestLow.getValue(index);
        Num cc = inputIndicator.getValue(index);

        // Example: high 110, low 100, close 105 gives 5 / 10 × 100 = 50.
        return (cc.minus(lc)).dividedBy(hc.minus(lc)).multipliedBy(numOf(100));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " timeFrame: " + timeFrame;
    }

    @Override
    protected Num calculate(int index) {
        // The superclass caches this value per index, so computeK normally runs once for each bar.
        return computeK(index);
    }

}
