/*
 * Smooths the true range of each bar in a series with a moving average chosen by name, and returns
 * that average's value at each index, cached by the base class.
 */
package nl.allemex.pt.indicators;

import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.helpers.TRIndicator;
import org.ta4j.core.num.Num;

public class MovingAverageIndicator extends CachedIndicator<Num>
{
    private final CachedIndicator<Num> average;

    public MovingAverageIndicator(String type, TimeSeries series, int period)
    {
        super(series);
        // Matching is exact and case-sensitive: "EMA" and "SMA" pick those averages, any other
        // string falls back to MMA, and a null type throws NullPointerException.
        switch (type)
        {
            case "EMA":
                average = new EMAIndicator(new TRIndicator(series), period);
                break;
            case "SMA":
                average = new SMAIndicator(new TRIndicator(series), period);
                break;
            default:
                average = new MMAIndicator(new TRIndicator(series), period);
                break;
        }
    }

    protected Num computeValue(int i) { return average.getValue(i); }

    @Override
    protected Num calculate(int i) { return computeValue(i); }
}
