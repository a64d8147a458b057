/*
 * Computes each bar's value as the sum of indicator value times bar amount over a trailing window,
 * divided by the summed amounts. CachedIndicator calls calculate once per index and stores the
 * result.
 */
package org.ta4j.core.indicators;

import org.ta4j.core.Indicator;
import org.ta4j.core.num.Num;

/**
 * Volume-weighted average of an indicator over the last barCount bars.
 */
public class VWMAIndicator extends CachedIndicator<Num> {

    private static final long serialVersionUID = 653601631245729998L;
    private final Indicator<Num> indicator;
    private final int barCount;

    public VWMAIndicator(Indicator<Num> indicator, int barCount) {
        super(indicator);
        this.indicator = indicator;
        this.barCount = barCount;
    }

    protected Num volumeWeightedAverage(int index) {
        Num weightedSum = getTimeSeries().numOf(0);
        Num sumVol = getTimeSeries().numOf(0);
        // Clips the window at the start of the series: index 1 with barCount 3 covers bars 0 and 1
        // only.
        int startIndex = Math.max(0, index - barCount + 1);
        for (int i = startIndex; i <= index; i++) {
            // Weights by the bar's amount rather than its volume; values 10 and 20 with amounts 1
            // and 3 give (10 + 60) / 4 = 17.5.
            weightedSum = weightedSum.plus((indicator.getValue(i)).multipliedBy(getTimeSeries().getBar(i).getAmount()));
            sumVol = sumVol.plus(getTimeSeries().getBar(i).getAmount());
        }
        return weightedSum.dividedBy(sumVol);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " barCount: " + barCount;
    }

    @Override
    protected Num calculate(int index) {
        return volumeWeightedAverage(index);
    }
}
