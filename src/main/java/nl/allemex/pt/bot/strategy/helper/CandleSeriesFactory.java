/*
 * Builds a ta4j TimeSeries for one currency pair. It fetches raw candles from a statically held
 * service and converts each one into a Bar, in Heikin-Ashi form if that candle type is chosen. It
 * then trims bars from the end of the list. The service must be set through the static setter
 * before buildSeries runs, and candles are converted in the order they are returned.
 */
package nl.allemex.pt.bot.strategy.helper;

import com.evmero.data.dto.generic.ChartData;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import nl.allemex.pt.ta.num.NumConverter;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.CandleType;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ta4j.core.Bar;
import org.ta4j.core.BaseBar;
import org.ta4j.core.BaseTimeSeries;
import org.ta4j.core.TimeSeries;

/**
 * Builds ta4j bar series from the chart data returned by the shared EvmeRoService.
 */
public class CandleSeriesFactory {

    private static final Logger log = LogManager.getLogger(CandleSeriesFactory.class);
    /**
     * Shared by all callers and used without a null check, so buildSeries fails until the setter
     * has stored a service.
     */
    @Getter
    @Setter
    private static EvmeRoService evmeRoService;

    public static TimeSeries buildSeries(String currencyPair, long candlePeriod, int reserveCandles,
            int dropLastCandleMinSize, int dropLastCandleMaxSize, CandleType candleType, String exchange) {

        // Fetches twice the larger of 250 and reserveCandles; for example, reserve 100 gives 500
        // candles and reserve 400 gives 800.
        int numberOfCandles = Math.max(250, reserveCandles) * 2;

        LocalDateTime candleStartTime = Util.getDateTime().minusSeconds(candlePeriod * numberOfCandles);
        List<ChartData> charData = evmeRoService.getChartData(currencyPair, candlePeriod,
                candleStartTime.toEpochSecond(ZoneOffset.UTC), numberOfCandles);

        Bar prevBar = null;
        List<Bar> bars = new ArrayList<>();

        for (ChartData candle : charData) {
            Bar bar = toBar(candlePeriod, prevBar, candle, candleType);
            bars.add(bar);
            prevBar = bar;
        }

        // Removes exactly dropLastCandleMinSize bars when at least that many exist. The max step
        // then removes its own count only if more bars remain: for example, 500 bars with min 2
        // and max 3 give 498, then 495.
        if (dropLastCandleMinSize > 0 && bars.size() >= dropLastCandleMinSize) {
            for (int i = 1; i <= dropLastCandleMinSize; i++) {
                bars.remove(bars.size() - 1);
            }
        }

        if (dropLastCandleMaxSize > 0 && bars.size() > dropLastCandleMaxSize) {
            for (int i = 1; i <= dropLastCandleMaxSize; i++) {
                bars.remove(bars.size() - 1);
            }
        }
        return new BaseTimeSeries(bars);

    }

    private static Bar toBar(long candlePeriod, Bar prevBar, ChartData candle, CandleType candleType) {
        double openPrice = candle.getOpen();
        double closePrice = candle.getClose();
        double highPrice = candle.getHigh();
        double lowPrice = candle.getLow();

        // The first bar keeps its raw prices. Each later open uses the previous converted bar, so
        // the averages chain. For example, raw O/H/L/C 10/14/8/12 with a prior open of 9 and close
        // of 11 gives close 11, open 10, high 14 and low 8.
        if (prevBar != null && candleType.equals(CandleType.HEIKIN_ASHI)) {
            closePrice = (openPrice + highPrice + lowPrice + closePrice) / 4.0;
            openPrice = (prevBar.getOpenPrice().doubleValue() + prevBar.getClosePrice().doubleValue()) / 2.0;
            highPrice = NumberUtils.max(candle.getHigh(), openPrice, closePrice);
            lowPrice = NumberUtils.min(candle.getLow(), openPrice, closePrice);
        }

        // BaseBar takes an end time, so the period is added to the candle date; for example, 1000
        // + 300 gives 1300.
        return new BaseBar(Duration.ofSeconds(candlePeriod),
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(candle.getDate() + candlePeriod), ZoneId.of("UTC")),
                NumConverter.toNum(openPrice), NumConverter.toNum(highPrice), NumConverter.toNum(lowPrice),
                NumConverter.toNum(closePrice),
                NumConverter.toNum(candle.getVolume()), NumConverter.toNum(candle.getQuoteVolume()));
    }

}
