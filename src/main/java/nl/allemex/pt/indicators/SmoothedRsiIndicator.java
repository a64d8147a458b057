/*
 * Computes a relative strength index from the Wilder-style gain and loss averages of an input
 * indicator, on the usual 0 to 100 scale.
 */
package nl.allemex.pt.indicators;

import nl.allemex.pt.indicators.rsi.GainAverageIndicator;
import nl.allemex.pt.indicators.rsi.LossAverageIndicator;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

public class SmoothedRsiIndicator extends CachedIndicator<Num>
{
    private final GainAverageIndicator gainAverage;
    private final LossAverageIndicator  lossAverage;

    private final static Integer WARMUP_PERIOD = 150;

    public SmoothedRsiIndicator(Indicator<Num> indicator, int period)
    {
        super(indicator);
        gainAverage = new GainAverageIndicator(indicator, period);
        lossAverage = new LossAverageIndicator(indicator, period);
    }

    protected Num computeValue(int i)
    {
        // The warm-up constant only triggers a trace message for early indices; the value itself
        // is computed the same way.
        if (i < WARMUP_PERIOD)
            log.trace("Requesting index : {}. Smoothed RSI needs {} ticks before calculated index in data series to get the best results", i, WARMUP_PERIOD);

        Num gain = gainAverage.getValue(i);
        Num loss = lossAverage.getValue(i);

        // When there are no losses, dividing would hit zero, so a rise yields 100 and a flat
        // stretch yields 0.
        if (loss.isZero()) {
            if (gain.isZero()) { return numOf(0); } else { return numOf(100); }
        }

        Num relativeStrength = gain.dividedBy(loss);

        // RSI = 100 - 100 / (1 + gain/loss); for example, gain 2 and loss 1 give 100 - 100/3 ≈
        // 66.67.
        return numOf(100).minus(numOf(100).dividedBy(numOf(1).plus(relativeStrength)));
    }

    protected Num calculate(int i) { return computeValue(i); }
}
