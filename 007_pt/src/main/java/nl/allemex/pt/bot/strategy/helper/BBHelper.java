/*
 * Builds Bollinger Band indicators over the close prices of a currency pair's time series and
 * converts between band values and trigger levels. The String-based entry points read the window
 * settings from strategy properties, fetch a series through TimeSeriesHelper and hand the close
 * prices to private builders. Every builder uses the same construction: an SMA middle band and a
 * standard deviation over one window, with a multiplier of 2. Results are returned paired with
 * their series in BBAndTimeSeries, so callers can index the indicator against the same ticks. A
 * separate method sums the volume of recent ticks.
 */
package nl.allemex.pt.bot.strategy.helper;

import eu.verdelhan.ta4j.Decimal;
import eu.verdelhan.ta4j.Indicator;
import eu.verdelhan.ta4j.Tick;
import eu.verdelhan.ta4j.TimeSeries;
import eu.verdelhan.ta4j.indicators.simple.ClosePriceIndicator;
import eu.verdelhan.ta4j.indicators.statistics.StandardDeviationIndicator;
import eu.verdelhan.ta4j.indicators.trackers.SMAIndicator;
import eu.verdelhan.ta4j.indicators.trackers.bollinger.BollingerBandsLowerIndicator;
import eu.verdelhan.ta4j.indicators.trackers.bollinger.BollingerBandsMiddleIndicator;
import eu.verdelhan.ta4j.indicators.trackers.bollinger.BollingerBandsUpperIndicator;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import nl.allemex.pt.models.BBAndTimeSeries;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.constants.Strategy;

public class BBHelper {

    public static BBAndTimeSeries createBBLow(String currencyPair) {
        int bbPeriod = Util.getStrategyPropertyInteger(Strategy.INDICATORS, "BB_period");
        int bbTimeFrame = Util.getStrategyPropertyInteger(Strategy.INDICATORS, "BB_sma");
        // Both settings go to the series builder, but only BB_sma is used as the indicator window
        // below.
        TimeSeries timeSeries = TimeSeriesHelper.createTimeSeries(currencyPair, bbPeriod, bbTimeFrame);

        ClosePriceIndicator fiveMinuteClose = new ClosePriceIndicator(timeSeries);
        // The private overload is chosen here because the argument is a ClosePriceIndicator, not a
        // String.
        BollingerBandsLowerIndicator lowBB = createBBLow(fiveMinuteClose, bbTimeFrame);
        return new BBAndTimeSeries(lowBB, timeSeries);
    }

    public static BBAndTimeSeries createBBHigh(String currencyPair) {
        int bbPeriod = Util.getStrategyPropertyInteger(Strategy.INDICATORS, "BB_period");
        int bbTimeFrame = Util.getStrategyPropertyInteger(Strategy.INDICATORS, "BB_sma");
        TimeSeries timeSeries = TimeSeriesHelper.createTimeSeries(currencyPair, bbPeriod, bbTimeFrame);

        ClosePriceIndicator fiveMinuteClose = new ClosePriceIndicator(timeSeries);
        BollingerBandsUpperIndicator highBB = createBBHigh(fiveMinuteClose, bbTimeFrame);
        return new BBAndTimeSeries(highBB, timeSeries);
    }

    public static BBAndTimeSeries createBBWidth(String currencyPair, int index) {
        int bbPeriod = Util.getStrategyPropertyInteger(Strategy.INDICATORS, "BB_period");
        int bbTimeFrame = Util.getStrategyPropertyInteger(Strategy.INDICATORS, "BB_sma");
        TimeSeries timeSeries = TimeSeriesHelper.createTimeSeries(currencyPair, bbPeriod, bbTimeFrame);

        ClosePriceIndicator fiveMinuteClose = new ClosePriceIndicator(timeSeries);
        // The width is evaluated once at the given index on a freshly fetched series, so the index
        // must refer to that series.
        Decimal bbWidth = createBBWidth(fiveMinuteClose, bbTimeFrame, index);
        return new BBAndTimeSeries(bbWidth, timeSeries);
    }

    /**
     * Reuses a caller-supplied series so the width lines up with indicators already built on it;
     * only BB_sma is read.
     */
    public static Decimal createBBWidth(TimeSeries timeSeries, int index) {
        int bbTimeFrame = Util.getStrategyPropertyInteger(Strategy.INDICATORS, "BB_sma");
        ClosePriceIndicator fiveMinuteClose = new ClosePriceIndicator(timeSeries);
        return createBBWidth(fiveMinuteClose, bbTimeFrame, index);
    }

    private static BollingerBandsLowerIndicator createBBLow(ClosePriceIndicator close, int timeFrame) {
        Indicator<Decimal> sma = new SMAIndicator(close, timeFrame);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(close, timeFrame);
        BollingerBandsMiddleIndicator bbMid = new BollingerBandsMiddleIndicator(sma);
        // The lower band is the middle band minus 2 standard deviations over the same window.
        return new BollingerBandsLowerIndicator(bbMid, sd, Decimal.valueOf(2));
    }

    private static BollingerBandsUpperIndicator createBBHigh(ClosePriceIndicator close, int timeFrame) {
        Indicator<Decimal> sma = new SMAIndicator(close, timeFrame);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(close, timeFrame);
        BollingerBandsMiddleIndicator bbMid = new BollingerBandsMiddleIndicator(sma);
        return new BollingerBandsUpperIndicator(bbMid, sd, Decimal.valueOf(2));
    }

    private static Decimal createBBWidth(ClosePriceIndicator close, int timeFrame, int index) {
        Indicator<Decimal> sma = new SMAIndicator(close, timeFrame);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(close, timeFrame);
        BollingerBandsMiddleIndicator bbMid = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bbLow = new BollingerBandsLowerIndicator(bbMid, sd, Decimal.valueOf(2));
        BollingerBandsUpperIndicator bbHigh = new BollingerBandsUpperIndicator(bbMid, sd, Decimal.valueOf(2));

        // Upper minus lower equals 4 standard deviations at the index; for example, a deviation of
        // 0.5 gives a width of 2.0.
        return bbHigh.getValue(index).minus(bbLow.getValue(index));
    }

    // Shifts the band value by the given percentage of the band width
    public static Decimal calculateBBLowTrigger(Decimal bbValue, Decimal bbWidth, double value) {
        // A positive value moves the trigger up from the lower band and a negative one moves it
        // down. For example, band 100, width 10 and value 20 give 102, while value -20 gives 98; a
        // value of 0 returns the band unchanged.
        Decimal diff = Decimal.ZERO;
        if (value != 0.0) {
            diff = bbWidth.multipliedBy(Decimal.valueOf(Math.abs(value) / 100.0));
        }
        if (value > 0.0) {
            return bbValue.plus(diff);
        } else {
            return bbValue.minus(diff);
        }
    }

    /**
     * Inverts calculateBBLowTrigger by returning the signed percentage of the width between the
     * trigger and the band; for example, trigger 102, band 100 and width 10 give 20.0.
     */
    public static double calculateBBLowValue(Decimal bbValue, Decimal bbWidth, Decimal bbTrigger) {
        Decimal diff = bbTrigger.minus(bbValue);
        return diff.dividedBy(bbWidth).multipliedBy(Decimal.HUNDRED).toDouble();
    }

    /**
     * Mirrors the low case, so a positive value moves the trigger down from the upper band; for
     * example, band 110, width 10 and value 20 give 108.
     */
    public static Decimal calculateBBHighTrigger(Decimal bbValue, Decimal bbWidth, double value) {
        Decimal diff = Decimal.ZERO;

        if (value != 0.0) {
            diff = bbWidth.multipliedBy(Decimal.valueOf(Math.abs(value) / 100.0));
        }
        if (value > 0.0) {
            return bbValue.minus(diff);
        } else {
            return bbValue.plus(diff);
        }
    }

    public static Decimal calculate24hVolume(String currencyPair) {
        TimeSeries timeSeries = TimeSeriesHelper.createTimeSeries(currencyPair, 300, 12 * 24);
        Decimal volume = Decimal.ZERO;

        // The cutoff is taken in UTC and converted with the UTC offset below, so both sides of the
        // comparison share one time base.
        LocalDateTime dayAgo = LocalDateTime.now(ZoneId.of("UTC")).minusDays(1);

        for (int tickIndex = 0; tickIndex < timeSeries.getTickCount() ; tickIndex++) {
            Tick tick = timeSeries.getTick(tickIndex);
            // The tick's end time is compared in epoch milliseconds, and the test is inclusive: a
            // tick ending exactly 24 hours ago is counted.
            if (tick.getEndTime().getMillis() >= ( dayAgo.toEpochSecond(ZoneOffset.UTC) * 1000L )   ) {
                volume = volume.plus(timeSeries.getTick(tickIndex).getVolume());
            }
        }
        return volume;
    }
}
