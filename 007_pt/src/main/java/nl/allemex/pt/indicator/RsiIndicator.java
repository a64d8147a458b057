/*
 * Computes the relative strength index from smoothed average gains and losses of one input over
 * one time frame. Values are cached per index by the base class, and calculate delegates to
 * computeRsi.
 */
package nl.allemex.pt.indicator;

import nl.allemex.pt.indicator.smoothing.AverageGainIndicator;
import nl.allemex.pt.indicator.smoothing.AverageLossIndicator;

import org.ta4j.core.Decimal;
import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;

/**
 * RSI indicator.
 */
public class RsiIndicator extends CachedIndicator<Decimal> {

    private final AverageGainIndicator averageGain;
    private final AverageLossIndicator averageLoss;
	/**
	 * Only triggers a trace message for earlier indices; it never changes the result.
	 */
	private static final Integer warmupTicks = 150;

    /**
     * Constructor.
     *
     * @param ind a decimal indicator
     * @param timeFrame the time frame
     */
    public RsiIndicator(Indicator<Decimal> ind, int timeFrame) {
        super(ind);
        averageGain = new AverageGainIndicator(ind, timeFrame);
        averageLoss = new AverageLossIndicator(ind, timeFrame);
    }

    protected Decimal computeRsi(int index) {
    	if (index < warmupTicks) {
			log.trace("Requesting index : {}. Smoothed RSI needs {} ticks before calculated index in data series to get the best results", index, warmupTicks);
		}

        Decimal avgGain = averageGain.getValue(index);
        Decimal avgLoss = averageLoss.getValue(index);
        // With no losses the ratio is undefined: a flat stretch gives 0, any gain gives 100.
        if (avgLoss.isZero()) {
            if (avgGain.isZero()) {
                return Decimal.ZERO;
            }
            return Decimal.HUNDRED;
        }
        Decimal rs = avgGain.dividedBy(avgLoss);
        // Example: avgGain 2 and avgLoss 1 give rs 2, so 100 - 100/3 ≈ 66.67.
        return Decimal.HUNDRED.minus(Decimal.HUNDRED.dividedBy(Decimal.ONE.plus(rs)));
    }

    @Override
    protected Decimal calculate(int index) {
        return computeRsi(index);
    }
}
