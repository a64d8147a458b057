/*
 * Mirrors the gain average for downward moves. Up to index period it returns an MMA of ta4j's loss
 * values. Afterwards it folds each new drop into the previous average with the same Wilder
 * recursion.
 */
package nl.allemex.pt.indicators.rsi;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.helpers.LossIndicator;
import org.ta4j.core.num.Num;

public class LossAverageIndicator extends RecursiveCachedIndicator<Num>
{
    private final MMAIndicator seed;

    private final Indicator<Num> source;
    private final int             period;

    public LossAverageIndicator(Indicator<Num> source, int period)
    {
        super(source);
        this.source = source;
        seed = new MMAIndicator(new LossIndicator(source), period);
        this.period = period;
    }

    protected Num computeValue(int i)
    {
        // With period 14, a previous average of 0.5 and a drop of 1.5 give (0.5*13 + 1.5)/14 ≈
        // 0.571.
        if (i > period) { return getValue(i - 1).multipliedBy(numOf(period - 1)).plus(negativeChange(i)).dividedBy(numOf(period)); }
        else { return seed.getValue(i); }
    }

    private Num negativeChange(int i)
    {
        Num diffged = source.getValue(i).minus(source.getValue(i - 1));
        // A drop is returned as a positive size, and a rise counts as 0.
        return diffged.isNegative() ? diffged.abs() : numOf(0);
    }

    protected Num calculate(int i) { return computeValue(i); }
}
