/*
 * Builds a Bollinger lower band over the close prices of one pair's candle series, using period,
 * length and width from the indicators config, and returns the band together with its series.
 * Small ta4j Decimal helpers shift a value by a percent of a total, compute a percent change, and
 * sum the volume of the last day's bars.
 */
package nl.allemex.pt.bot.strategy.helper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import nl.allemex.pt.models.BBAndTimeSeries;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.config.TradingFile;

import org.ta4j.core.Bar;
import org.ta4j.core.Decimal;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;

public class PriceBollingerHelper {
    /**
     * The candle period and band length come from config, with 2 given as the default for BB_std.
     * The same length sets both how many candles the loader is asked for and the window of the
     * indicators.
     */
    public static BBAndTimeSeries loadBollingerBands(final String pair) {
        int timeFrame = Util.getConfigInt(TradingFile.INDICATORS, "BB_candle_period");
        int length = Util.getConfigInt(TradingFile.INDICATORS, "BB_length");
        double k = Util.getConfigDouble(TradingFile.INDICATORS, "BB_std", "2");

        TimeSeries series = CandleSeriesLoader.getTimeSeries(pair, timeFrame, length);
        BollingerBandsLowerIndicator bollingerBandsLowerIndicator = createBollingerLowerBand(new ClosePriceIndicator(series), length, k);
        return new BBAndTimeSeries(bollingerBandsLowerIndicator, series);
    }

    /**
     * The lower band is the SMA minus k times the standard deviation, both taken over the same
     * length of close prices. For example, SMA 100, deviation 3 and k 2 give 94.
     */
    private static BollingerBandsLowerIndicator createBollingerLowerBand(final ClosePriceIndicator closePrice, final int length, double k) {
        SMAIndicator sma = new SMAIndicator(closePrice, length);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(closePrice, length);
        BollingerBandsMiddleIndicator bollingerBandsMiddle = new BollingerBandsMiddleIndicator(sma);

        return new BollingerBandsLowerIndicator(bollingerBandsMiddle, sd, Decimal.valueOf(k));
    }

    /**
     * The sign of percent picks the direction and its magnitude the share of total. With d0 100
     * and total 200, percent 5 gives 110 and percent -5 gives 90; percent 0 returns d0 unchanged.
     */
    public static Decimal addPercent(Decimal d0, Decimal total, double percent) {
        Decimal percentValue = Decimal.ZERO;
        if (percent != 0) {
            Decimal totalCalcPercent = total.multipliedBy(Decimal.valueOf(Math.abs(percent) / 100));
            percentValue = totalCalcPercent;
        }
        return percent > 0 ? d0.plus(percentValue) : d0.minus(percentValue);
    }

    /**
     * Computes (totalDifference - to) / from * 100; with 110, 100 and 50 this gives 20.
     */
    public static double percentChange(Decimal to, Decimal from, Decimal totalDifference) {
        return totalDifference.minus(to).dividedBy(from).multipliedBy(Decimal.HUNDRED).doubleValue();
    }

    /**
     * Mirror of addPercent: with d0 100 and total 200, percent 5 gives 90 and a negative percent
     * adds.
     */
    public static Decimal subtractPercent(Decimal d0, Decimal total, double percent) {
        Decimal percentValue = Decimal.ZERO;
        if (percent != 0) {
            Decimal totalCalcPercent = total.multipliedBy(Decimal.valueOf(Math.abs(percent) / 100));
            percentValue = totalCalcPercent;
        }
        return percent > 0 ? d0.minus(percentValue) : d0.plus(percentValue);
    }

    public static Decimal getDailyVolume(final String pair) {
        // Loads 288 bars at period 300 and sums only the bars whose end time is at or after one
        // day ago. The local time is read as UTC for the comparison.
        TimeSeries series = CandleSeriesLoader.getTimeSeries(pair, 300L, 288);
        Decimal dailyVolume = Decimal.ZERO;
        LocalDateTime yesterday = Util.getDateTime().minusDays(1);
        for (int i = 0; i < series.getBarCount(); i++) {
            final Bar bar = series.getBar(i);
            if (bar.getEndTime().toEpochSecond() >= yesterday.toEpochSecond(ZoneOffset.UTC)) {
                dailyVolume = dailyVolume.plus(bar.getVolume());
            }
        }
        return dailyVolume;
    }
}
