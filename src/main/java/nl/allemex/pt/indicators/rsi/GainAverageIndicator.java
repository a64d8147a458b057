/*
 * Averages the upward moves of an indicator the Wilder way. Up to index period it returns an MMA
 * of ta4j's gain values as a seed. After that it folds each new rise into the previous average.
 */
package nl.allemex.pt.indicators.rsi;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.helpers.GainIndicator;
import org.ta4j.core.num.Num;

public class GainAverageIndicator extends RecursiveCachedIndicator<Num>
{
    private final MMAIndicator seed;

    private final Indicator<Num> source;
    private final int             period;

    public GainAverageIndicator(Indicator<Num> source, int period)
    {
        super(source);
        this.source = source;
        seed = new MMAIndicator(new GainIndicator(source), period);
        this.period = period;
    }

    protected Num computeValue(int i)
    {
        // The previous average comes from the recursive cache, and RecursiveCachedIndicator fills
        // earlier indices first. With period 14, a previous average of 1.0 and a rise of 2 give
        // (1.0*13 + 2)/14 ≈ 1.071.
        if (i > period) { return getValue(i - 1).multipliedBy(numOf(period - 1)).plus(positiveChange(i)).dividedBy(numOf(period)); }
        else { return seed.getValue(i); }
    }

    private Num positiveChange(int i)
    {
        Num diffged = source.getValue(i).minus(source.getValue(i - 1));
        // A fall counts as zero gain.
        return diffged.isPositive() ? diffged : numOf(0);
    }

    protected Num calculate(int i) { return computeValue(i); }
}
