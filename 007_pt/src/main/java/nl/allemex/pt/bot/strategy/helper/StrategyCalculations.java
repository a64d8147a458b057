/*
 * Turns candle data for a market into indicator readings and signal verdicts for trading
 * strategies. Each check first asks EvmeRoService whether the label's settings exist, then reads
 * them from the INDICATORS trading file under the signal label plus a suffix. It loads a candle
 * series through CandleSeriesLoader and builds ta4j indicators on the close prices. The reading at
 * the series' last bar is compared with caller-supplied limits by the shared range helpers near
 * the end, and most checks record it in the caller's StrategyData. getStrategyValue instead
 * returns the raw reading for a strategy type.
 */
package nl.allemex.pt.bot.strategy.helper;

import com.evmero.data.dto.generic.Ticker;

import java.util.Locale;

import nl.allemex.pt.indicators.RsiIndicator;
import nl.allemex.pt.models.DCAMonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.SignalResult;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ta4j.core.Decimal;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.MACDIndicator;
import org.ta4j.core.indicators.RSIIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.StochasticOscillatorKIndicator;
import org.ta4j.core.indicators.StochasticRSIIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandWidthIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.indicators.ichimoku.IchimokuKijunSenIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.indicators.volume.OnBalanceVolumeIndicator;

/**
 * Holds no per-call state: every result comes from the arguments, settings read through Util, the
 * loaded candles and the injected service.
 */
@Component
public class StrategyCalculations {
    /**
     * Used only as the target of the LogHelper.logLimited calls for configuration warnings.
     */
    private static final Logger log = LogManager.getLogger(StrategyCalculations.class);
    /**
     * Supplies the settings-presence checks, ticker lookups and the ticker percent change used
     * below.
     */
    private final EvmeRoService evmeRoService;

    @Autowired
    public StrategyCalculations(EvmeRoService evmeRoService) {
        this.evmeRoService = evmeRoService;
    }

    /**
     * Delegates with the SMA type and the shared suffixes. firstValueBased becomes the spread
     * flag: true compares the fast average with the slow one, and false compares the price with
     * the lower of the two.
     */
    public SignalResult checkSma(String signalLabel, String market, double price, Double limit, double limitTo, boolean firstValueBased, StrategyData strategyData) {
        return this.checkMovingAverage("SMA", signalLabel, market, price, limit, limitTo, firstValueBased, strategyData, "_candle_period", "_slow_length", "_fast_length");
    }

    /**
     * Same as checkSma but with exponential averages. Here limitTo is a boxed Double that
     * compareToRange later unboxes, so a null limitTo throws NullPointerException once a reading
     * exists.
     */
    public SignalResult checkEma(String signalLabel, String market, double price, Double limit, Double limitTo, boolean firstValueBased, StrategyData strategyData) {
        return this.checkMovingAverage("EMA", signalLabel, market, price, limit, limitTo, firstValueBased, strategyData, "_candle_period", "_slow_length", "_fast_length");
    }

    /**
     * Returns the limit verdict for a percentage spread taken at the last bar of the loaded
     * series. Missing settings, an empty series, a zero average or a NaN spread all give FALSE.
     * Any type other than SMA or EMA throws NotImplementedException.
     */
    public SignalResult checkMovingAverage(String type, String signalLabel, String market, double price, Double limit, Double limitTo, boolean spread, StrategyData strategyData, String candlePeriodLabel, String slowLengthLabel, String fastLengthLabel) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, candlePeriodLabel, slowLengthLabel, fastLengthLabel)) {
            return SignalResult.FALSE;
        }

        // Keys are the label plus the suffix, so label SMA1 with suffix _slow_length reads the
        // setting SMA1_slow_length.
        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + candlePeriodLabel);
        int slowLengthMax = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + slowLengthLabel);
        int fastLengthMax = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + fastLengthLabel);

        // Only the slow length is passed as the loader's length argument; the fast average reads
        // from the same series.
        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, slowLengthMax);

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        Indicator<Decimal> slowAvg;
        Indicator<Decimal> fastAvg;

        // Both averages wrap the same close-price indicator, so they are evaluated on identical
        // bars.
        switch (type) {
            case "SMA":
                slowAvg = new SMAIndicator(closePrice, slowLengthMax);
                fastAvg = new SMAIndicator(closePrice, fastLengthMax);
                break;
            case "EMA":
                slowAvg = new EMAIndicator(closePrice, slowLengthMax);
                fastAvg = new EMAIndicator(closePrice, fastLengthMax);
                break;
            default:
                throw new NotImplementedException("This type is not implemented");
        }

        // Both averages are read at the series' end index, the most recent bar.
        double slow = slowAvg.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fast = fastAvg.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();

        // Holds the lower of the two averages, used only in price mode: with fast 105 and slow 100
        // it is 100.
        double mostExtreme = fast < slow ? fast : slow;

        // A zero average would divide by zero below, which gives infinity or NaN in double
        // arithmetic, so the check ends as FALSE instead.
        if (slow == 0 || fast == 0) {
            return SignalResult.FALSE;
        }

        double value;
        SignalResult returnThis;
        // In spread mode the reading is the fast average's percent distance from the slow one:
        // fast 105 and slow 100 give ((105/100)-1)*100 = 5. Otherwise it is the price's percent
        // distance from the lower average: price 110 with averages 105 and 100 gives 10.
        if (spread) {
            value = ((fast / slow) - 1) * 100;
            // check value against min/max
            returnThis = this.checkValueAgainstLimits(Decimal.valueOf(value), limit, limitTo, strategyData);
        } else {
            value = ((price / mostExtreme) - 1) * 100;
            // check value against min/max
            returnThis = this.checkValueAgainstLimits(Decimal.valueOf(value), limit, limitTo, strategyData);
        }

        // checkValueAgainstLimits also returns early for NaN without writing, and this exit skips
        // the writes below, so a NaN reading leaves strategyData untouched.
        if(Double.isNaN(value)) {
            return SignalResult.FALSE;
        }

        // Records the spread, the lower limit as entry value, and the verdict's boolean as text.
        strategyData.setCurrentValue(value);
        strategyData.setEntryValue(limit);
        strategyData.setPositive(String.valueOf(returnThis.getBoolean()));

        return returnThis;
    }

    /**
     * Combines a limit check on the fast-to-slow spread with a test of whether that spread changed
     * sign within the last cross-candles bars. A limit result whose getBoolean is true but has no
     * cross becomes FALSE_CROSS. A cross with a plain FALSE limit result becomes FALSE_SPREAD. Any
     * other combination returns the limit result as it stands, including FALSE_LIMIT_EXCEEDED.
     */
    public SignalResult checkMovingAverageCross(String type, String signalLabel, String market, Double limit, Double limitTo, StrategyData strategyData, String candlePeriodLabel, String slowLengthLabel, String fastLengthLabel, String crossCandlesLabel) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, candlePeriodLabel, slowLengthLabel, fastLengthLabel, crossCandlesLabel)) {
            return SignalResult.FALSE;
        }

        int linePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + candlePeriodLabel);
        int maxLineLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + slowLengthLabel);
        int minLineLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + fastLengthLabel);
        int candleCount = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + crossCandlesLabel);

        // A cross needs at least one earlier bar to compare, so zero or negative counts end the
        // check as FALSE. A notification is added only when logLimited returns true.
        if (candleCount <= 0) {
            final String logText = "cross candles should be at least 1";
            if (LogHelper.logLimited("crossCandles", logText, 15, log)) {
                EvmeRoService.addNotification(logText);
            }
            return SignalResult.FALSE;
        }

        TimeSeries series = CandleSeriesLoader.loadSeries(market, linePeriod, maxLineLength);

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        Indicator<Decimal> minLine;
        Indicator<Decimal> maxLine;

        // minLine is built with the slow length and maxLine with the fast length. So the value
        // below is the fast line's percent distance from the slow line, as in checkMovingAverage's
        // spread mode.
        switch (type) {
            case "SMA":
                minLine = new SMAIndicator(closePrice, maxLineLength);
                maxLine = new SMAIndicator(closePrice, minLineLength);
                break;
            case "EMA":
                minLine = new EMAIndicator(closePrice, maxLineLength);
                maxLine = new EMAIndicator(closePrice, minLineLength);
                break;
            default:
                throw new NotImplementedException("This type is not implemented");
        }

        double minimumLineValue = minLine.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double maximumLineValue = maxLine.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();

        // Either line at zero would make the ratio below divide by zero, so the check ends as
        // FALSE.
        if (minimumLineValue == 0 || maximumLineValue == 0) {
            return SignalResult.FALSE;
        }

        // Positive when the fast line is above the slow line and negative when it is below;
        // hasCrossed tracks this sign.
        double value = ((maximumLineValue / minimumLineValue) - 1) * 100;

        // limit is passed as hasCrossed's min, so its sign picks the direction. A non-negative
        // limit looks for an earlier negative spread, and a negative limit looks for an earlier
        // positive one.
        boolean crossed = this.hasCrossed(limit, value, candleCount, closePrice.getTimeSeries(), minLine, maxLine);

        // check value against min/max
        SignalResult valueResult = this.checkValueAgainstLimits(Decimal.valueOf(value), limit, limitTo, strategyData);

        if (!crossed && valueResult.getBoolean()) {
            valueResult = SignalResult.FALSE_CROSS;
        }

        // The boolean text of FALSE is passed to setPositive before the result is relabelled
        // FALSE_SPREAD.
        if (crossed && valueResult.equals(SignalResult.FALSE)) {
            strategyData.setPositive(String.valueOf(valueResult.getBoolean()));
            valueResult = SignalResult.FALSE_SPREAD;
        }

        strategyData.setCurrentValue(value);
        strategyData.setEntryValue(limit);
        // Passed to setPositive after the boolean text from checkValueAgainstLimits, so the final
        // call carries the lowercase enum name, for example false_cross or false_spread.
        strategyData.setPositive(String.valueOf(valueResult.name().toLowerCase(Locale.ROOT)));

        return valueResult;
    }

    /**
     * SMA variant with the shared suffixes, including _cross_candles for the look-back count.
     */
    public SignalResult checkSmaCross(String signalLabel, String market, Double limit, Double limitTo, StrategyData strategyData) {
        return this.checkMovingAverageCross("SMA", signalLabel, market, limit, limitTo, strategyData, "_candle_period", "_slow_length", "_fast_length", "_cross_candles");
    }

    /**
     * EMA variant with the same suffixes as checkSmaCross.
     */
    public SignalResult checkEmaCross(String signalLabel, String market, Double limit, Double limitTo, StrategyData strategyData) {
        return this.checkMovingAverageCross("EMA", signalLabel, market, limit, limitTo, strategyData, "_candle_period", "_slow_length", "_fast_length", "_cross_candles");
    }

    /**
     * Walks back from the bar before the last, for up to candleCount bars, and returns true at the
     * first earlier spread whose sign is opposite to the current one in the direction set by min.
     * With min 0.5 and value 1.2, a spread of -0.3 two bars back returns true. With min -0.5 and
     * value -1, an earlier spread of 0.4 returns true. When min and value differ in sign the
     * result is false.
     */
    private boolean hasCrossed(double min, double value, int candleCount, TimeSeries series, Indicator<Decimal> minLine, Indicator<Decimal> maxLine) {
        for (int i = 1; i <= candleCount; i++) {
            // Both lines share one series, so one index serves both. i starts at 1 because the
            // last bar is already captured in value.
            int indexMin = series.getEndIndex() - i;
            int indexMax = series.getEndIndex() - i;

            // Stops once the walk would go before index 0, so a series with fewer earlier bars
            // than candleCount checks only those it has.
            if (indexMin == -1) {
                return false;
            }

            double minimumLineValue = minLine.getValue(indexMin).doubleValue();
            double maximumLineValue = maxLine.getValue(indexMax).doubleValue();
            // Same percent formula as the caller's value, so current and earlier spreads are
            // comparable.
            double previousValue = ((maximumLineValue / minimumLineValue) - 1) * 100;

            // An earlier spread of exactly 0 matches neither branch, so touching zero without
            // passing it is not a cross.
            if (min >= 0 && value >= 0 && previousValue < 0) {
                return true;
            }

            if (min < 0 && value < 0 && previousValue > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the last price against two price levels that PriceBollingerHelper.priceFromUpper
     * derives from the upper band, the band width and each limit. TRUE needs the price above the
     * bbLower level. When bbUpper is non-zero, it also needs the price below the bbUpper level,
     * otherwise the result is FALSE_LIMIT_EXCEEDED.
     */
    public SignalResult checkBollingerBands(String signalLabel, String market, Decimal lastPrice, double bbLower, double bbUpper, StrategyData strategyData) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_length", "_std")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int bbLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_length");
        // Band multiplier in standard deviations; the default text 2 is used when the setting
        // yields none.
        double multiplier = Util.getDoubleSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_std", "2");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, bbLength);

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator indicator = new ClosePriceIndicator(series);

        // The SMA and the standard deviation share bbLength and the close prices, giving ta4j's
        // middle band with upper and lower bands the multiplier times the deviation away.
        StandardDeviationIndicator sd = new StandardDeviationIndicator(indicator, bbLength);
        SMAIndicator sma = new SMAIndicator(indicator, bbLength);
        BollingerBandsMiddleIndicator bolTop = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bolLow = new BollingerBandsLowerIndicator(bolTop, sd, Decimal.valueOf(multiplier));
        BollingerBandsUpperIndicator bolUpp = new BollingerBandsUpperIndicator(bolTop, sd, Decimal.valueOf(multiplier));

        // diff is the band width in price units at the last bar: upper 110 and lower 90 give 20.
        // It is passed to PriceBollingerHelper with each limit.
        Decimal diff = bolUpp.getValue(series.getEndIndex()).minus(bolLow.getValue(series.getEndIndex()));
        Decimal low = PriceBollingerHelper.priceFromUpper(bolUpp.getValue(series.getEndIndex()), diff, bbLower);
        Decimal high = PriceBollingerHelper.priceFromUpper(bolUpp.getValue(series.getEndIndex()), diff, bbUpper);
        // Strictly above the bbLower level; a price equal to it is FALSE.
        SignalResult returnThis = lastPrice.isGreaterThan(low) ? SignalResult.TRUE : SignalResult.FALSE;

        if (returnThis.equals(SignalResult.TRUE) && bbUpper != 0) {
            returnThis = lastPrice.isLessThan(high) ? SignalResult.TRUE : SignalResult.FALSE_LIMIT_EXCEEDED;
        }

        Decimal bbLowerValue = bolLow.getValue(series.getEndIndex());
        Decimal bbUpperValue = bolUpp.getValue(series.getEndIndex());

        // Stores 100 minus the price's percent position between the bands, so the value is 0 at
        // the upper band and 100 at the lower one. For lower 90, upper 110 and price 95:
        // (95-90)/20*100 = 25, stored as 75.
        strategyData.setCurrentValue(Decimal.HUNDRED.minus(lastPrice.minus(bbLowerValue).dividedBy(bbUpperValue.minus(bbLowerValue)).multipliedBy(Decimal.HUNDRED)).doubleValue());
        strategyData.setPositive(String.valueOf(returnThis));
        strategyData.setPositive(Boolean.toString(returnThis.getBoolean()));

        return returnThis;
    }

    /**
     * Returns TRUE only when buyValue is negative and the drop lies below it. With buyValue -5, a
     * drop of -6.2 gives TRUE, while a drop of -4 gives FALSE. Any non-negative buyValue gives
     * FALSE.
     */
    public SignalResult checkDcaTrigger(double traderDropPercent, double buyValue, StrategyData strategyData, DCAMonitoringData dcaMonitoringData) {
        // When max_buy_times is 0 and no buyValue is given, a rate-limited log names the next buy
        // number (bought times plus one) and the check ends without recording anything.
        if (Util.getIntSetting(TradingFile.DCA, "max_buy_times") == 0 && buyValue == 0) {
            LogHelper.logLimited("ANDERSON-BT", String.format("Buy trigger %s not specified", dcaMonitoringData.getBoughtTimes() + 1), 5, log);
            return SignalResult.FALSE;
        }
        SignalResult returnThis = (buyValue < 0 && traderDropPercent < buyValue) ? SignalResult.TRUE : SignalResult.FALSE;

        strategyData.setCurrentValue(traderDropPercent);
        strategyData.setPositive(String.valueOf(returnThis.getBoolean()));

        return returnThis;
    }

    /**
     * Dispatches on the holder's strategy type to the raw-value helpers below, each keyed by the
     * holder's label. Any other type gives NaN, which checkValueRange and checkValueAgainstLimits
     * turn into FALSE.
     */
    public Decimal getStrategyValue(TradeStrategyHolder tradeStrategy, String market) {
        return switch (tradeStrategy.getStrategy()) {
            case RSI -> this.rsiValue(tradeStrategy.getStrategyLabel(), market);
            case STOCHRSIK -> this.stochRsiKValue(tradeStrategy.getStrategyLabel(), market);
            case STOCHRSID -> this.stochRsiDValue(tradeStrategy.getStrategyLabel(), market);
            case STOCHRSI -> this.stochRsiValue(tradeStrategy.getStrategyLabel(), market);
            case STOCH -> this.stochValue(tradeStrategy.getStrategyLabel(), market);
            case MACD -> this.macdHistogramValue(tradeStrategy.getStrategyLabel(), market);
            case BBWIDTH -> this.bollingerWidthValue(tradeStrategy.getStrategyLabel(), market);
            case OBV -> this.obvValue(tradeStrategy.getStrategyLabel(), market);
            case PDHIGH -> this.pdHighValue(tradeStrategy.getStrategyLabel(), market);
            default -> Decimal.NaN;
        };
    }

    /**
     * Asks the loader for max(250, length) bars and returns the project RsiIndicator's value at
     * the last bar. Missing settings or an empty series give NaN.
     */
    private Decimal rsiValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_length")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int rsiLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_length");

        // The 250 floor asks for a longer history than short RSI lengths alone would need.
        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, Math.max(250, rsiLength));

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        RsiIndicator rsi = new RsiIndicator(closePrice, rsiLength);

        return rsi.getValue(rsi.getTimeSeries().getEndIndex());
    }

    /**
     * Returns ta4j's Bollinger band width at the last bar. It uses the same SMA, deviation and
     * multiplier set-up as checkBollingerBands, but asks the loader for max(250, length) bars.
     */
    private Decimal bollingerWidthValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_length", "_std")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int bbLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_length");
        double multiplier = Util.getDoubleSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_std", "2");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, Math.max(250, bbLength));

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        ClosePriceIndicator indicator = new ClosePriceIndicator(series);

        SMAIndicator sma = new SMAIndicator(indicator, bbLength);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(indicator, bbLength);

        BollingerBandsMiddleIndicator bolTop = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bolLow = new BollingerBandsLowerIndicator(bolTop, sd, Decimal.valueOf(multiplier));
        BollingerBandsUpperIndicator bolUpp = new BollingerBandsUpperIndicator(bolTop, sd, Decimal.valueOf(multiplier));

        // The width indicator relates the distance between upper and lower bands to the middle
        // band.
        BollingerBandWidthIndicator bolWidth = new BollingerBandWidthIndicator(bolUpp, bolTop, bolLow);

        return bolWidth.getValue(bolWidth.getTimeSeries().getEndIndex());
    }

    /**
     * Returns the maximum price of the bar before the last one, which is the previous candle's
     * high.
     */
    private Decimal pdHighValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, 2);

        // The previous bar is needed, so fewer than two bars give NaN.
        if (series.getBarCount() == 0 || series.getBarCount() < 2) {
            return Decimal.NaN;
        }

        return series.getBar(series.getEndIndex() - 1).getMaxPrice();
    }

    /**
     * Tests the stochastic-RSI K line against its D line, both as a spread within limits and as a
     * recent sign change of that spread. TRUE needs both. An in-range spread without a cross gives
     * FALSE_CROSS, a cross outside the range gives FALSE_SPREAD, and neither gives FALSE. Only the
     * current value is recorded.
     */
    public SignalResult checkStochRsi(String signalLabel, String market, double percentK, double percentD, StrategyData strategyData) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int rsiLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_rsi_length");
        int stochLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_stoch_length");
        int kAvg = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_K");
        int dAvg = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_D");
        int candleCount = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_cross_candles");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, Math.max(250, rsiLength));

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        // k smooths the stochastic RSI over _K bars and d smooths k over _D bars, giving the K and
        // D lines.
        StochasticRSIIndicator stoch = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator k = new SMAIndicator(stoch, kAvg);
        SMAIndicator d = new SMAIndicator(k, dAvg);

        double behindK = d.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        // value is k's percent distance from d: k 0.6 and d 0.5 give 20. When both are zero the
        // division gives NaN and the check ends as FALSE.
        double value = ((k.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue() / behindK) - 1) * 100;

        if(Double.isNaN(value)) {
            return SignalResult.FALSE;
        }

        // d goes in as the minimum line and k as the maximum, so hasCrossed tracks the same k-to-d
        // spread on earlier bars, in the direction set by percentK's sign.
        boolean crossed = this.hasCrossed(percentK, value, candleCount, closePrice.getTimeSeries(), d, k);

        strategyData.setCurrentValue(value);

        // percentK is the inclusive limit and percentD the exclusive outer bound, as
        // isValueInRange applies them.
        boolean positive = this.isValueInRange(Decimal.valueOf(value), percentK, percentD);

        // _cross_candles is not range-checked here. A count of 0 or less leaves the loop in
        // hasCrossed empty, so only FALSE_CROSS or FALSE can come back.
        if (!crossed && positive) {
            return SignalResult.FALSE_CROSS;
        }

        if (crossed && !positive) {
            return SignalResult.FALSE_SPREAD;
        }

        return crossed ? SignalResult.TRUE : SignalResult.FALSE;
    }

    /**
     * Same K/D spread and cross test as checkStochRsi, but the limits go through
     * checkValueAgainstLimits, which is strict at the lower bound. That call also records the
     * reading, bbLower as entry value and a boolean positive flag.
     */
    public SignalResult checkStochRsiSpread(String signalLabel, String market, double bbLower, double bbUpper, StrategyData strategyData) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int rsiLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_rsi_length");
        int stochLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_stoch_length");
        int kAvg = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_K");
        int dAvg = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_D");
        int candleCount = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_cross_candles");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, Math.max(250, rsiLength));

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stoch = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator k = new SMAIndicator(stoch, kAvg);
        SMAIndicator d = new SMAIndicator(k, dAvg);

        double behindK = d.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double value = ((k.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue() / behindK) - 1) * 100;

        if(Double.isNaN(value)) {
            return SignalResult.FALSE;
        }

        boolean crossed = this.hasCrossed(bbLower, value, candleCount, closePrice.getTimeSeries(), d, k);

        strategyData.setCurrentValue(value);

        SignalResult returnThis = this.checkValueAgainstLimits(Decimal.valueOf(value), bbLower, bbUpper, strategyData);

        // Only the two mixed outcomes call setPositive again, with a lowercase enum name. TRUE and
        // FALSE keep the boolean text written by checkValueAgainstLimits.
        if (!crossed && returnThis.getBoolean()) {
            strategyData.setPositive(SignalResult.FALSE_CROSS.name().toLowerCase(Locale.ROOT));
            return SignalResult.FALSE_CROSS;
        }

        if (crossed && !returnThis.getBoolean()) {
            strategyData.setPositive(SignalResult.FALSE_SPREAD.name().toLowerCase(Locale.ROOT));
            return SignalResult.FALSE_SPREAD;
        }

        return crossed ? SignalResult.TRUE : SignalResult.FALSE;
    }

    /**
     * Returns the K line at the last bar times 100, putting ta4j's 0-to-1 stochastic RSI on a
     * 0-to-100 scale: 0.42 becomes 42.
     */
    private Decimal stochRsiKValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int rsiLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_rsi_length");
        int stochLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_stoch_length");
        int kAvg = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_K");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, Math.max(250, rsiLength));

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stoch = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator k = new SMAIndicator(stoch, kAvg);

        return k.getValue(k.getTimeSeries().getEndIndex()).multipliedBy(100);
    }

    /**
     * Returns the D line, the _D-bar SMA of the K line, at the last bar times 100, on the same
     * 0-to-100 scale as stochRsiKValue.
     */
    private Decimal stochRsiDValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K", "_D")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int rsiLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_rsi_length");
        int stochLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_stoch_length");
        int kAvg = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_K");
        int dAvg = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_D");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, Math.max(250, rsiLength));

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stoch = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator k = new SMAIndicator(stoch, kAvg);
        SMAIndicator d = new SMAIndicator(k, dAvg);

        return d.getValue(d.getTimeSeries().getEndIndex()).multipliedBy(100);
    }

    /**
     * Each setting falls back to a shared key (RSI_candle_period, RSI_length, STOCH_length) when
     * the label-specific one is absent, so there is no hasIndicatorSettings gate. Unlike the K and
     * D helpers, it uses the project RsiIndicator, asks the loader for only rsiLength bars, and
     * returns the unscaled 0-to-1 value.
     */
    private Decimal stochRsiValue(String signalLabel, String market) {
        int candlePeriod;
        int rsiLength;
        int stochLength;

        if (Util.getSetting(TradingFile.INDICATORS, signalLabel + "_candle_period") != null) {
            candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        } else {
            candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, "RSI_candle_period");
        }

        if (Util.getSetting(TradingFile.INDICATORS, signalLabel + "_rsi_length") != null) {
            rsiLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_rsi_length");
        } else {
            rsiLength = Util.getIntSetting(TradingFile.INDICATORS, "RSI_length");
        }

        if (Util.getSetting(TradingFile.INDICATORS, signalLabel + "_stoch_length") != null) {
            stochLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_stoch_length");
        } else {
            stochLength = Util.getIntSetting(TradingFile.INDICATORS, "STOCH_length");
        }

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, rsiLength);

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        RsiIndicator rsi = new RsiIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stochRSI = new StochasticRSIIndicator(rsi, stochLength);
        Decimal value = stochRSI.getValue(stochRSI.getTimeSeries().getEndIndex());

        // An exact zero is returned as NaN, which the range checks then treat as FALSE.
        if (value.isZero()) {
            return Decimal.NaN;
        }

        return value;
    }

    /**
     * Computes the stochastic oscillator %K over stochLength from highs, lows and closes, smoothed
     * by _K (default 1) and then _D (default 3), and returns the D line. With a K of 1 the first
     * SMA equals the raw %K.
     */
    private Decimal stochValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_length")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int stochLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_length");
        int stochKAvg = Util.getIntSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_K", "1");
        int stochDAvg = Util.getIntSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_D", "3");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, stochLength);

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        StochasticOscillatorKIndicator stoch = new StochasticOscillatorKIndicator(closePrice, stochLength, new MaxPriceIndicator(series), new MinPriceIndicator(series));
        SMAIndicator k = new SMAIndicator(stoch, stochKAvg);
        SMAIndicator d = new SMAIndicator(k, stochDAvg);

        return d.getValue(d.getTimeSeries().getEndIndex());
    }

    /**
     * Returns the MACD histogram at the last bar: the short-EMA minus long-EMA difference, less
     * that difference's own EMA over _signal bars (default 9). A MACD of 1.5 with a signal of 1.2
     * gives 0.3. The loader is asked for emaLong bars.
     */
    private Decimal macdHistogramValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_fast_length", "_slow_length", "_signal")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int emaShort = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_fast_length");
        int emaLong = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_slow_length");
        int signalLength = Util.getIntSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_signal", "9");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, emaLong);

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        MACDIndicator macdIndicator = new MACDIndicator(closePrice, emaShort, emaLong);
        EMAIndicator signalIndicator = new EMAIndicator(macdIndicator, signalLength);

        return macdIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).minus(signalIndicator.getValue(macdIndicator.getTimeSeries().getEndIndex()));
    }

    private Decimal kijunSenValue(String market) {
        if (!this.evmeRoService.hasIndicatorSettings("_KS_candle_period", "_KS_length")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, "_KS_candle_period");
        int kijunSenLength = Util.getIntSetting(TradingFile.INDICATORS, "_KS_length");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, kijunSenLength);

        if (series.getBarCount() == 0) {
            return Decimal.NaN;
        }

        IchimokuKijunSenIndicator ichimokuKijunSen = new IchimokuKijunSenIndicator(series, kijunSenLength);

        return ichimokuKijunSen.getValue(0);
    }

    /**
     * Runs on-balance volume only over a sub-series that ends at the last bar and starts obvLength
     * bars earlier. It returns the change from the value obvSignalOffset bars back to the last
     * value, divided by the earlier value's magnitude. Because of that magnitude, the sign follows
     * the direction of change: 1000 to 1500 gives 0.5, and -1000 to -500 also gives 0.5.
     */
    private Decimal obvValue(String signalLabel, String market) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_length", "_signal")) {
            return Decimal.NaN;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int obvLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_length");
        int obvSignalOffset = Util.getIntSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_signal", "1");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, obvLength);

        // use this code for switching back the a certain range of candles in stead of the full history of the market
        TimeSeries subseries = series.getSubSeries(series.getEndIndex() - obvLength, series.getEndIndex());

        OnBalanceVolumeIndicator obv = new OnBalanceVolumeIndicator(subseries);
        // The offset defaults to 1, so by default the change is measured against the bar just
        // before the last.
        Decimal yesterdayValue = obv.getValue(obv.getTimeSeries().getEndIndex() - obvSignalOffset);

        return obv.getValue(obv.getTimeSeries().getEndIndex()).minus(yesterdayValue).dividedBy(yesterdayValue.abs());
    }

    /**
     * Works in the opposite direction to compareToRange. With a non-negative limit the value must
     * be strictly below it, and a positive limitTo adds a strict floor, else FALSE_LIMIT_EXCEEDED.
     * With limit 30 and limitTo 10: 25 gives TRUE, 5 gives FALSE_LIMIT_EXCEEDED and 35 gives
     * FALSE. A negative limit always gives FALSE but is still recorded.
     */
    public SignalResult checkValueRange(Decimal value, Double limit, Double limitTo, StrategyData strategyData) {
        if(value.isNaN()) {
            return SignalResult.FALSE;
        }

        SignalResult returnThis = SignalResult.FALSE;

        if (limit >= 0) {
            returnThis = value.doubleValue() < limit ? SignalResult.TRUE : SignalResult.FALSE;

            if (returnThis.equals(SignalResult.TRUE)) {
                if(limitTo > 0) {
                    returnThis = value.doubleValue() > limitTo ? SignalResult.TRUE : SignalResult.FALSE_LIMIT_EXCEEDED;
                }
            }
        }

        strategyData.setCurrentValue(value.doubleValue());
        strategyData.setEntryValue(limit);
        strategyData.setPositive(String.valueOf(returnThis.getBoolean()));

        return returnThis;
    }

    // limit >=0 always means 'value needs to be larger'
    // limit < 0 always means 'value needs to be smaller'
    // a limitTo of the same sign sets the outer bound
    public SignalResult checkValueAgainstLimits(Decimal value, Double limit, Double limitTo, StrategyData strategyData) {
        // A NaN value returns FALSE before any write, so strategyData keeps its earlier values.
        if(value.isNaN()) {
            return SignalResult.FALSE;
        }

        // compareToRange takes primitives, so a null limit or limitTo throws NullPointerException
        // here.
        SignalResult returnThis = this.compareToRange(value.doubleValue(), limit, limitTo);

        strategyData.setCurrentValue(value.doubleValue());
        strategyData.setEntryValue(limit);
        strategyData.setPositive(String.valueOf(returnThis.getBoolean()));

        return returnThis;
    }

    // limit >=0 always means 'value needs to be larger'
    // limit < 0 always means 'value needs to be smaller'
    // a limitTo of the same sign sets the outer bound
    public boolean isValueInRange(Decimal value, Double limit, Double limitTo) {
        if(value.isNaN()) {
            return false;
        }

        boolean returnThis = false;

        if (limit >= 0) {
            returnThis = value.doubleValue() >= limit;

            if (returnThis && limitTo > 0) {
                returnThis = value.doubleValue() < limitTo;
            }
        }

        if (limit < 0) {
            returnThis = value.doubleValue() <= limit;

            if (returnThis && limitTo < 0) {
                returnThis = value.doubleValue() > limitTo;
            }
        }

        return returnThis;
    }

    // limit >=0 always means 'value needs to be larger'
    // limit < 0 always means 'value needs to be smaller'
    // a limitTo of the same sign sets the outer bound
    public SignalResult compareToRange(double value, double limit, double limitTo) {
        SignalResult returnThis = SignalResult.FALSE;

        if (limit >= 0) {
            returnThis = value > limit ? SignalResult.TRUE : SignalResult.FALSE;

            if (returnThis.equals(SignalResult.TRUE)) {
                if (limitTo > 0) {
                    returnThis = value < limitTo ? SignalResult.TRUE : SignalResult.FALSE_LIMIT_EXCEEDED;
                }
            }
        }

        // The two sign branches exclude each other, so exactly one of them sets the result.
        if (limit < 0) {
            returnThis = value < limit ? SignalResult.TRUE : SignalResult.FALSE;

            if (returnThis.equals(SignalResult.TRUE)) {
                if (limitTo < 0) {
                    returnThis = value > limitTo ? SignalResult.TRUE : SignalResult.FALSE_LIMIT_EXCEEDED;
                }
            }
        }

        return returnThis;
    }

    /**
     * Mirrors checkBollingerBands from the lower band. Both levels come from
     * PriceBollingerHelper.priceFromLower using the lower band, the band width and buyMin or
     * buyMax. TRUE needs the price below the buyMin level. When buyMax is non-zero, it also needs
     * the price above the buyMax level, otherwise the result is FALSE_LIMIT_EXCEEDED.
     */
    public SignalResult checkBollingerLower(String signalLabel, String market, Decimal lastPrice, double buyMin, double buyMax, StrategyData strategyData) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_length", "_std")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int bbLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_length");
        double multiplier = Util.getDoubleSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_std", "2");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, bbLength);

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator indicator = new ClosePriceIndicator(series);

        StandardDeviationIndicator sd = new StandardDeviationIndicator(indicator, bbLength);
        SMAIndicator sma = new SMAIndicator(indicator, bbLength);
        BollingerBandsMiddleIndicator bolTop = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bolLow = new BollingerBandsLowerIndicator(bolTop, sd, Decimal.valueOf(multiplier));
        BollingerBandsUpperIndicator bolUpp = new BollingerBandsUpperIndicator(bolTop, sd, Decimal.valueOf(multiplier));

        Decimal diff = bolUpp.getValue(series.getEndIndex()).minus(bolLow.getValue(series.getEndIndex()));
        Decimal low = PriceBollingerHelper.priceFromLower(bolLow.getValue(series.getEndIndex()), diff, buyMin);
        Decimal high = PriceBollingerHelper.priceFromLower(bolLow.getValue(series.getEndIndex()), diff, buyMax);
        SignalResult returnThis = lastPrice.isLessThan(low) ? SignalResult.TRUE : SignalResult.FALSE;

        if (returnThis.equals(SignalResult.TRUE) && buyMax != 0) {
            returnThis = lastPrice.isGreaterThan(high) ? SignalResult.TRUE : SignalResult.FALSE_LIMIT_EXCEEDED;
        }

        Decimal bbLowerValue = bolLow.getValue(series.getEndIndex());
        Decimal bbUpperValue = bolUpp.getValue(series.getEndIndex());

        // Stores the plain percent position from the lower band: lower 90, upper 110 and price 95
        // give 25. No entry value is written here.
        strategyData.setCurrentValue(lastPrice.minus(bbLowerValue).dividedBy(bbUpperValue.minus(bbLowerValue)).multipliedBy(Decimal.HUNDRED).doubleValue());
        strategyData.setPositive(String.valueOf(returnThis.getBoolean()));

        return returnThis;
    }

    /**
     * Returns whether the last price is at or above the level priceFromUpper derives from the
     * upper band, the band width and buyMin. The stored current value is 100 minus the band
     * position, as in checkBollingerBands. No positive flag is written.
     */
    public boolean isBollingerAboveLower(String signalLabel, String market, Decimal lastPrice, double buyMin, double buyMax, StrategyData strategyData) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, "_candle_period", "_length", "_std")) {
            return false;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_candle_period");
        int bbLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + "_length");
        double multiplier = Util.getDoubleSettingOrDefault(TradingFile.INDICATORS, signalLabel + "_std", "2");

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, bbLength);

        if (series.getBarCount() == 0) {
            return false;
        }

        ClosePriceIndicator indicator = new ClosePriceIndicator(series);

        StandardDeviationIndicator sd = new StandardDeviationIndicator(indicator, bbLength);
        SMAIndicator sma = new SMAIndicator(indicator, bbLength);
        BollingerBandsMiddleIndicator bolTop = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bolLow = new BollingerBandsLowerIndicator(bolTop, sd, Decimal.valueOf(multiplier));
        BollingerBandsUpperIndicator bolUpp = new BollingerBandsUpperIndicator(bolTop, sd, Decimal.valueOf(multiplier));

        Decimal diff = bolUpp.getValue(series.getEndIndex()).minus(bolLow.getValue(series.getEndIndex()));
        Decimal high = PriceBollingerHelper.priceFromUpper(bolUpp.getValue(series.getEndIndex()), diff, buyMin);
        boolean returnThis = lastPrice.isGreaterThanOrEqual(high);

        Decimal bbLowerValue = bolLow.getValue(series.getEndIndex());
        Decimal bbUpperValue = bolUpp.getValue(series.getEndIndex());

        strategyData.setCurrentValue(Decimal.HUNDRED.minus(lastPrice.minus(bbLowerValue).dividedBy(bbUpperValue.minus(bbLowerValue)).multipliedBy(Decimal.HUNDRED)).doubleValue());

        return returnThis;
    }

    /**
     * Boolean form of checkMovingAverage with the same two spread modes. Its range test is
     * isValueInRange, so the limit itself counts as inside, and only the current value is
     * recorded. A NaN spread returns false before anything is recorded.
     */
    public boolean isMovingAverageSpread(String type, String signalLabel, String market, double price, Double min, Double max, boolean firstValueBased, StrategyData strategyData, String candlePeriodLabel, String slowLengthLabel, String fastLabel) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, candlePeriodLabel, slowLengthLabel, fastLabel)) {
            return false;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + candlePeriodLabel);
        int slowLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + slowLengthLabel);
        int fastLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + fastLabel);

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, slowLength);

        if (series.getBarCount() == 0) {
            return false;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        Indicator<Decimal> slowAvg;
        Indicator<Decimal> fastAvg;

        switch (type) {
            case "SMA":
                slowAvg = new SMAIndicator(closePrice, slowLength);
                fastAvg = new SMAIndicator(closePrice, fastLength);
                break;
            case "EMA":
                slowAvg = new EMAIndicator(closePrice, slowLength);
                fastAvg = new EMAIndicator(closePrice, fastLength);
                break;
            default:
                throw new NotImplementedException("This type is not implemented");
        }

        double slow = slowAvg.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fast = fastAvg.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        // Lower of the two averages, the base of price mode: slow 100 and fast 105 give 100.
        double mostExtreme = slow < fast ? slow : fast;

        double value;

        if (firstValueBased) {
            value = ((fast / slow) - 1) * 100;
        } else {
            value = ((price / mostExtreme) - 1) * 100;
        }

        if(Double.isNaN(value)) {
            return false;
        }

        strategyData.setCurrentValue(value);

        return this.isValueInRange(Decimal.valueOf(value), min, max);
    }

    /**
     * The spread mode comes from the holder's type: SMASPREAD compares the fast average with the
     * slow one, and any other type compares the price with the lower average.
     */
    public boolean isSmaSpreadTriggered(TradeStrategyHolder tradeStrategy, String market, double price, Double min, Double max, StrategyData strategyData) {
        return this.isMovingAverageSpread("SMA", tradeStrategy.getStrategyLabel(), market, price, min, max, tradeStrategy.getStrategy() == StrategyType.SMASPREAD, strategyData, "_candle_period", "_slow_length", "_fast_length");
    }

    /**
     * Same as isSmaSpreadTriggered with exponential averages, keyed on EMASPREAD. The primitive
     * min and max are boxed for isMovingAverageSpread.
     */
    public boolean isEmaSpreadTriggered(TradeStrategyHolder tradeStrategy, String market, double price, double min, double max, StrategyData strategyData) {
        return this.isMovingAverageSpread("EMA", tradeStrategy.getStrategyLabel(), market, price, min, max, tradeStrategy.getStrategy() == StrategyType.EMASPREAD, strategyData, "_candle_period", "_slow_length", "_fast_length");
    }

    /**
     * Variant of checkMovingAverageCross that uses isValueInRange, with an inclusive limit, and
     * records only the current value. slowAvg and fastAvg go to hasCrossed as the min and max
     * lines, so it tracks the fast-to-slow spread. TRUE needs both a cross and an in-range value.
     * An in-range value alone gives FALSE_CROSS, a cross alone gives FALSE_SPREAD, and neither
     * gives FALSE.
     */
    public SignalResult checkCrossCandles(String type, String signalLabel, String market, double min, double max, StrategyData strategyData, String candlePeriodLabel, String slowLengthLabel, String fastLengthLabel, String crossCandlesLabel) {
        if (!this.evmeRoService.hasIndicatorSettings(signalLabel, candlePeriodLabel, slowLengthLabel, fastLengthLabel, crossCandlesLabel)) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + candlePeriodLabel);
        int slowLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + slowLengthLabel);
        int fastLength = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + fastLengthLabel);
        int candleCount = Util.getIntSetting(TradingFile.INDICATORS, signalLabel + crossCandlesLabel);

        // A count of zero or less would give the cross loop nothing to inspect, so it is rejected
        // with a rate-limited notification.
        if (candleCount <= 0) {
            final String logText = "cross candles should be at least 1";
            if (LogHelper.logLimited("crossCandles", logText, 15, log)) {
                EvmeRoService.addNotification(logText);
            }
            return SignalResult.FALSE;
        }

        TimeSeries series = CandleSeriesLoader.loadSeries(market, candlePeriod, slowLength);

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        Indicator<Decimal> slowAvg;
        Indicator<Decimal> fastAvg;

        switch (type) {
            case "SMA":
                slowAvg = new SMAIndicator(closePrice, slowLength);
                fastAvg = new SMAIndicator(closePrice, fastLength);
                break;
            case "EMA":
                slowAvg = new EMAIndicator(closePrice, slowLength);
                fastAvg = new EMAIndicator(closePrice, fastLength);
                break;
            default:
                throw new NotImplementedException("This type is not implemented");
        }

        double slow = slowAvg.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fast = fastAvg.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();

        // Positive when the fast average is above the slow one, as in the spread mode of
        // checkMovingAverage.
        double value = ((fast / slow) - 1) * 100;

        boolean crossed = this.hasCrossed(min, value, candleCount, closePrice.getTimeSeries(), slowAvg, fastAvg);

        strategyData.setCurrentValue(value);

        boolean positive = this.isValueInRange(Decimal.valueOf(value), min, max);

        if (!crossed && positive) {
            return SignalResult.FALSE_CROSS;
        }

        if (crossed && !positive) {
            return SignalResult.FALSE_SPREAD;
        }

        return crossed ? SignalResult.TRUE : SignalResult.FALSE;
    }

    /**
     * SMA variant with the shared suffixes, including _cross_candles for the look-back count.
     */
    public SignalResult checkSmaCrossCandles(String signalLabel, String market, double min, double max, StrategyData strategyData) {
        return this.checkCrossCandles("SMA", signalLabel, market, min, max, strategyData, "_candle_period", "_slow_length", "_fast_length", "_cross_candles");
    }

    /**
     * EMA variant with the same suffixes as checkSmaCrossCandles.
     */
    public SignalResult checkEmaCrossCandles(String signalLabel, String market, double min, double max, StrategyData strategyData) {
        return this.checkCrossCandles("EMA", signalLabel, market, min, max, strategyData, "_candle_period", "_slow_length", "_fast_length", "_cross_candles");
    }

    /**
     * Returns the percent change from the close baseLength bars before the last bar (default 288)
     * to the current ticker price: a close of 100 and a last price of 102 give 2. An empty series
     * gives NaN, while a missing ticker or last price gives 0.
     */
    public double somTriggerPercent(String currency) {
        int baseLength = Util.getIntSettingOrDefault(TradingFile.INDICATORS, "SOM_trigger_length", "288");

        double value = Double.NaN;

        // The loader is called with the fixed arguments 300 and 20, not with settings.
        TimeSeries series = CandleSeriesLoader.loadSeries(currency, 300L, 20);

        if (series.getBarCount() == 0) {
            return value;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        Ticker ticker = this.evmeRoService.getTicker(Util.getBaseCurrency(currency), Util.getQuoteCurrency(currency));

        if (ticker == null || ticker.getLast() == null) {
            return 0D;
        }

        // The ticker is fetched a second time here for the last price. The close read is the one
        // baseLength bars before the series' end index.
        value = ((this.evmeRoService.getTicker(Util.getBaseCurrency(currency), Util.getQuoteCurrency(currency)).getLast().doubleValue() / (closePrice.getValue(closePrice.getTimeSeries().getEndIndex() - baseLength)).doubleValue()) - 1) * 100;

        // A result of exactly -100, which a last price of 0 produces, is reported as 0.
        return value == -100 ? 0 : value;
    }

    /**
     * Returns TRUE when the ticker change lies below the max threshold. When the min threshold is
     * non-zero, the change must also stay above it, otherwise the result is FALSE_LIMIT_EXCEEDED.
     * With thresholds 3 and 8: a change of -5 gives TRUE, -9 gives FALSE_LIMIT_EXCEEDED and -2
     * gives FALSE.
     */
    public SignalResult checkTickerChange(Ticker ticker, double maxBuyThreshold, double minBuyThreshold, StrategyData strategyData) {
        // The service's percent change is multiplied by 100 before rounding, so the thresholds are
        // compared in percent units.
        double tickerChange = Util.round(this.evmeRoService.getPercentChange(ticker).doubleValue() * 100);
        // Both thresholds are made negative whatever sign the caller used, so 3 and -3 both mean a
        // drop past -3 percent.
        double localMaxBuyThreshold = Math.abs(maxBuyThreshold) * -1;
        double localMinBuyThreshold = Math.abs(minBuyThreshold) * -1;
        SignalResult returnThis = tickerChange < localMaxBuyThreshold ? SignalResult.TRUE : SignalResult.FALSE;

        if (returnThis.equals(SignalResult.TRUE)) {
            if (localMinBuyThreshold != 0) {
                returnThis = tickerChange > localMinBuyThreshold ? SignalResult.TRUE : SignalResult.FALSE_LIMIT_EXCEEDED;
            }
        }

        // Both negated thresholds are recorded, so the stored entry values match what was actually
        // compared.
        strategyData.setEntryValue(localMaxBuyThreshold);
        strategyData.setEntryValueLimit(localMinBuyThreshold);
        strategyData.setCurrentValue(tickerChange);
        strategyData.setPositive(Boolean.toString(returnThis.getBoolean()));

        return returnThis;
    }
}
