/*
 * Averages the downward price changes of an indicator: an MMA of LossIndicator through the first
 * period, then the previous average blended with the current loss.
 */
package nl.allemex.pt.indicator.smoothing;

import org.ta4j.core.Decimal;
import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.RecursiveCachedIndicator;
import org.ta4j.core.indicators.helpers.LossIndicator;

public class AverageLossIndicator extends RecursiveCachedIndicator<Decimal> {

    private final MMAIndicator lossMma;
    private final Indicator<Decimal> priceIndicator;
    private final int period;


    public AverageLossIndicator(Indicator<Decimal> ind, int timeFrame) {
        super(ind);
        priceIndicator = ind;
        lossMma = new MMAIndicator(new LossIndicator(ind), timeFrame);
        period=timeFrame;
    }

    /**
     * Example with period 14: previous average 0.5 and loss 1.2 give (0.5*13 + 1.2)/14 = 0.55. The
     * result depends on the cached value at index - 1.
     */
    protected Decimal computeAverageLoss(int index) {
        // past the first period, smooth the previous average with the current loss
        if(index > period)
            return getValue(index-1).multipliedBy(Decimal.valueOf(period-1)).plus(lossAt(index)).dividedBy(Decimal.valueOf(period));
        else
            return lossMma.getValue(index);
    }

    private Decimal lossAt(int index) {
        Decimal loss = priceIndicator.getValue(index).minus(priceIndicator.getValue(index - 1));
        // Returns a drop as a positive amount, so a move from 10 to 9.5 gives 0.5; rises and flat
        // moves give zero.
        return loss.isNegative()?loss.abs():Decimal.ZERO;
    }

    @Override
    protected Decimal calculate(int index) {
        return computeAverageLoss(index);
    }
}
