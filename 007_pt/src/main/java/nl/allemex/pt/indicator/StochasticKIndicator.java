package nl.allemex.pt.indicator;

import org.ta4j.core.Decimal;
import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.helpers.HighestValueIndicator;
import org.ta4j.core.indicators.helpers.LowestValueIndicator;

/**
 * Calculates Stochastic %K
 */
public class StochasticKIndicator extends CachedIndicator<Decimal> {

    private final Indicator<Decimal> inputIndicator;
    private final int timeFrame;

    private HighestValueIndicator highestHigh;
    private LowestValueIndicator lowestLow;

    public StochasticKIndicator(Indicator<Decimal> ind, int timeFrame, HighestValueIndicator highestHigh, LowestValueIndicator lowestLow) {
        super(ind);
        this.inputIndicator = ind;
        this.timeFrame = timeFrame;
        this.highestHigh = highestHigh;
        this.lowestLow = lowestLow;
    }

    protected Decimal computeK(int index) {

        // %K = (close − lowest) / (highest − lowest) × 100, over the windows of the supplied
        // helpers.
        Decimal hc = highestHigh.getValue(index);
        Decimal lc = lowestLow.getValue(index);
        Decimal cc = inputIndicator.getValue(index);

        // Example: high 110, low 100, close 105 gives 5 / 10 × 100 = 50.
        return (cc.minus(lc)).dividedBy(hc.minus(lc)).multipliedBy(Decimal.HUNDRED);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " timeFrame: " + timeFrame;
    }

    @Override
    protected Decimal calculate(int index) {
        return computeK(index);
    }

}
