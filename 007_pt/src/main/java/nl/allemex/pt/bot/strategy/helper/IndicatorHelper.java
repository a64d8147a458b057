/*
 * Builds price indicators and volume totals for a trading pair from bar series fetched through
 * TimeSeriesHelper, with sizes read from the indicators settings file. getBollingerBands feeds a
 * close price indicator into SMA and standard deviation indicators over the same bar count, and
 * returns the lower band with its series. The percent helpers shift or compare values against a
 * reference, and getDailyVolume sums recent bar volumes.
 */
package nl.allemex.pt.bot.strategy.helper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import nl.allemex.pt.models.BBAndTimeSeries;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.TradingFile;

import org.ta4j.core.Decimal;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;

public class IndicatorHelper {

    /**
     * The same BB_length sets both how many bars are fetched and the window of the SMA and
     * deviation, so the series holds one full window.
     */
    public static BBAndTimeSeries getBollingerBands(String pair) {
        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, "BB_candle_period");
        int barCount = Util.getIntSetting(TradingFile.INDICATORS, "BB_length");
        double coef = Util.getDoubleSettingWithDefault(TradingFile.INDICATORS, "BB_std", "2");

        TimeSeries series = TimeSeriesHelper.getTimeSeries(pair, candlePeriod, barCount);

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        BollingerBandsLowerIndicator bbl = createLowerBollingerBand(closePrice, barCount, coef);

        return new BBAndTimeSeries(bbl, series);
    }

    /**
     * Creates a lower Bollinger Band indicator from the SMA and the standard deviation
     * of the close price over barCount bars.
     *
     * @param closePriceIndicator close price indicator of a timeSeries containing the bars.
     * @param barCount            amount of bars.
     * @param coef                coefficient of the standard deviation.
     * @return the lower Bollinger Band indicator.
     */
    private static BollingerBandsLowerIndicator createLowerBollingerBand(ClosePriceIndicator closePriceIndicator, int barCount, double coef) {
        SMAIndicator sma = new SMAIndicator(closePriceIndicator, barCount);
        StandardDeviationIndicator standardDeviation = new StandardDeviationIndicator(closePriceIndicator, barCount);

        BollingerBandsMiddleIndicator bbm = new BollingerBandsMiddleIndicator(sma);
        // ta4j places the lower band at the middle minus coef times the deviation, e.g. SMA 100,
        // deviation 3 and coef 2 give 94.
        return new BollingerBandsLowerIndicator(bbm, standardDeviation, Decimal.valueOf(coef));
    }

    public static Decimal addPercent(Decimal value, Decimal ref, double percent) {
        Decimal amount = Decimal.ZERO;
        if (percent != 0) {
            // The sign of percent only picks the direction, and the amount is taken of ref, not
            // value: value 100, ref 200, percent -5 gives amount 10 and result 90; zero percent
            // leaves value unchanged.
            Decimal percentage = Decimal.valueOf(Math.abs(percent) / 100);
            amount = ref.multipliedBy(percentage);
        }

        if (percent > 0) {
            value = value.plus(amount);
        } else {
            value = value.minus(amount);
        }
        return value;
    }

    public static double percentChange(Decimal start, Decimal ref, Decimal end) {
        // Change is measured relative to ref rather than start: start 100, end 110, ref 200 yields
        // 5.0.
        Decimal result = end.minus(start);
        result = result.dividedBy(ref);
        result = result.multipliedBy(Decimal.HUNDRED);
        return result.doubleValue();
    }

    public static Decimal subtractPercent(Decimal value, Decimal ref, double percent) {
        Decimal amount = Decimal.ZERO;
        if (percent != 0) {
            Decimal percentage = Decimal.valueOf(Math.abs(percent) / 100);
            amount = ref.multipliedBy(percentage);
        }

        // Mirror of addPercent: a positive percent subtracts, zero or negative adds, so percent -5
        // on value 100 with ref 200 gives 110.
        if (percent > 0) {
            value = value.minus(amount);
        } else {
            value = value.plus(amount);
        }
        return value;
    }

    public static Decimal getDailyVolume(String pair) {
        // get 24 hours of 5 minute bars
        int limit = 288; // 12 x 24
        TimeSeries timeSeries = TimeSeriesHelper.getTimeSeries(pair, 300L, limit);
        Decimal volume = Decimal.ZERO;
        LocalDateTime yesterday = LocalDateTime.now(ZoneId.of("UTC")).minusDays(1);
        for (int i = 0; i < timeSeries.getBarCount(); i++) {
            // Only bars ending within the last 24 hours count; comparing epoch seconds keeps the
            // test independent of the zone in the bar times.
            if (timeSeries.getBar(i).getEndTime().toEpochSecond() >= yesterday.toEpochSecond(ZoneOffset.UTC)) {
                volume = volume.plus(timeSeries.getBar(i).getVolume());
            }
        }
        return volume;
    }
}
