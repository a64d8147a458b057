package nl.allemex.pt.bot.strategy.helper;

import com.google.gson.JsonArray;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.exchange.LogUtil;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import nl.allemex.pt.indicators.num.NumConverter;
import nl.allemex.pt.indicators.MovingAverageIndicator;
import nl.allemex.pt.indicators.SmoothedRsiIndicator;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.TradeSignal;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.SignalMode;
import nl.allemex.pt.utils.enums.SignalType;
import nl.allemex.pt.utils.enums.SignalResult;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.ConfigSection;
import nl.allemex.pt.utils.LogHelper;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.DoubleEMAIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.HMAIndicator;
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
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

/**
 * Computes indicator values for strategies and turns them into SignalResult values. Most checks
 * also write the current value, entry value and a positive flag into the given StrategyDataEntity
 * for display.
 */
@Component
public class StrategyCalculations {

    private static final Logger logger = LogManager.getLogger(StrategyCalculations.class);
    private final EvmeRoService evmeRoService;
    private final AppPropertiesUtil appPropertiesUtil;
    /**
     * The caches are static and therefore shared by every instance. The SOM map holds an expiry
     * time and a spread per pair.
     */
    private static Map<String, Pair<LocalDateTime, Double>> somTriggerCache = new ConcurrentHashMap<>();
    /**
     * The candle map holds an expiry time and an array of closes.
     */
    private static Map<String, Pair<LocalDateTime, JsonArray>> candleCache = new ConcurrentHashMap<>();
    /**
     * Per-pair RSI debug flag, set from the hot config and kept until a later non-blank value
     * replaces it.
     */
    private static Map<String, Boolean> debugRsiOverrides = new ConcurrentHashMap<>();

    @Autowired
    public StrategyCalculations(final EvmeRoService evmeRoService, final AppPropertiesUtil appPropertiesUtil) {
        this.evmeRoService = evmeRoService;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    /**
     * The four spread wrappers differ only in the average type. Each reads <label>_candle_period,
     * _slow_length and _fast_length.
     */
    public SignalResult smaSpread(String strategyLabel,
                                  String currencyPair,
                                  double baseValue,
                                  Double value,
                                  double valueLimit,
                                  boolean reverseLimitOption,
                                  StrategyDataEntity strategyDataEntity) {

        return movingAverageSpread("SMA", strategyLabel, currencyPair, baseValue, value, valueLimit, reverseLimitOption, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length");
    }

    public SignalResult emaSpread(String strategyLabel,
                                  String currencyPair,
                                  double baseValue,
                                  Double value,
                                  Double valueLimit,
                                  boolean reverseLimitOption,
                                  StrategyDataEntity strategyDataEntity) {

        return movingAverageSpread("EMA", strategyLabel, currencyPair, baseValue, value, valueLimit, reverseLimitOption, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length");
    }

    public SignalResult doubleEmaSpread(String strategyLabel,
                                        String currencyPair,
                                        double baseValue,
                                        Double value,
                                        Double valueLimit,
                                        boolean reverseLimitOption,
                                        StrategyDataEntity strategyDataEntity) {

        return movingAverageSpread("DEMA", strategyLabel, currencyPair, baseValue, value, valueLimit, reverseLimitOption, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length");
    }

    public SignalResult hullMaSpread(String strategyLabel,
                                     String currencyPair,
                                     double baseValue,
                                     Double value,
                                     Double valueLimit,
                                     boolean reverseLimitOption,
                                     StrategyDataEntity strategyDataEntity) {

        return movingAverageSpread("HMA", strategyLabel, currencyPair, baseValue, value, valueLimit, reverseLimitOption, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length");
    }

    /**
     * A missing setting, an empty series, a zero average or a NaN spread all give FALSE.
     */
    public SignalResult movingAverageSpread(String movingAverageType,
                                            String strategyLabel,
                                            final String pair,
                                            double baseValue,
                                            Double value,
                                            Double valueLimit,
                                            boolean reverseLimitOption,
                                            StrategyDataEntity strategyDataEntity,
                                            String candlePeriodConfigValue,
                                            String slowLengthConfigValue,
                                            String fastLengthConfigValue) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue)) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, slowLength);
        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        Indicator<Num> slowMaIndicator;
        Indicator<Num> fastMaIndicator;

        switch (movingAverageType) {
            case "SMA":
                slowMaIndicator = new SMAIndicator(closePrice, slowLength);
                fastMaIndicator = new SMAIndicator(closePrice, fastLength);
                break;
            case "EMA":
                slowMaIndicator = new EMAIndicator(closePrice, slowLength);
                fastMaIndicator = new EMAIndicator(closePrice, fastLength);
                break;
            case "DEMA":
                slowMaIndicator = new DoubleEMAIndicator(closePrice, slowLength);
                fastMaIndicator = new DoubleEMAIndicator(closePrice, fastLength);
                break;
            case "HMA":
                slowMaIndicator = new HMAIndicator(closePrice, slowLength);
                fastMaIndicator = new HMAIndicator(closePrice, fastLength);
                break;
            default:
                // Only the exact strings "SMA", "EMA", "DEMA" and "HMA" are accepted. Any other
                // type throws instead of returning FALSE.
                throw new NotImplementedException("This type is not implemented");
        }

        double slowMa = slowMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fastMa = fastMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double lowMa = fastMa < slowMa ? fastMa : slowMa;

        // Both averages must be nonzero; otherwise the signal is FALSE and the entity is left
        // untouched.
        if (slowMa != 0 && fastMa != 0) {
            double spread;
            SignalResult signalResult;

            // The reverse option measures fast against slow: fast 102 and slow 100 give 2.0.
            // Otherwise baseValue is measured against the lower of the two averages: base 99 and
            // lowMa 100 give -1.0.
            if (reverseLimitOption == true) {
                spread = (fastMa / slowMa - 1) * 100;
                signalResult = valueWithinLimits(NumConverter.toNum(spread), value, valueLimit, strategyDataEntity);
            } else {
                spread = (baseValue / lowMa - 1) * 100;
                signalResult = valueWithinLimits(NumConverter.toNum(spread), value, valueLimit, strategyDataEntity);
            }

            if (Double.isNaN(spread)) {
                return SignalResult.FALSE;
            }

            strategyDataEntity.setCurrentValue(spread);
            strategyDataEntity.setEntryValue(value);
            strategyDataEntity.setPositive(String.valueOf(signalResult.getBoolean()));
            return signalResult;
        }

        return SignalResult.FALSE;
    }

    /**
     * crossCandles below 1 gives FALSE, with a notification only when cachedLog lets it through.
     */
    public SignalResult movingAverageCross(String movingAverageType,
                                           String strategyLabel,
                                           final String pair,
                                           Double value,
                                           Double valueLimit,
                                           StrategyDataEntity strategyDataEntity,
                                           String candlePeriodConfigValue,
                                           String slowLengthConfigValue,
                                           String fastLengthConfigValue,
                                           String crossCandlesConfigValue) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue, crossCandlesConfigValue)) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + crossCandlesConfigValue);

        if (crossCandles <= 0) {
            String message = "cross candles should be at least 1";
            if (LogHelper.cachedLog("crossCandles", message, 15, logger)) {
                EvmeRoService.addNotification(message);
            }

            return SignalResult.FALSE;
        }

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, slowLength);

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        Indicator<Num> slowMaIndicator;
        Indicator<Num> fastMaIndicator;

        switch (movingAverageType) {
            case "SMA":
                slowMaIndicator = new SMAIndicator(closePrice, slowLength);
                fastMaIndicator = new SMAIndicator(closePrice, fastLength);
                break;
            case "EMA":
                slowMaIndicator = new EMAIndicator(closePrice, slowLength);
                fastMaIndicator = new EMAIndicator(closePrice, fastLength);
                break;
            case "DEMA":
                slowMaIndicator = new DoubleEMAIndicator(closePrice, slowLength);
                fastMaIndicator = new DoubleEMAIndicator(closePrice, fastLength);
                break;
            case "HMA":
                slowMaIndicator = new HMAIndicator(closePrice, slowLength);
                fastMaIndicator = new HMAIndicator(closePrice, fastLength);
                break;
            default:
                throw new NotImplementedException("This type is not implemented");
        }

        double slowMa = slowMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fastMa = fastMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();

        if (slowMa == 0 || fastMa == 0) {
            return SignalResult.FALSE;
        }

        double spread = (fastMa / slowMa - 1) * 100;

        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), slowMaIndicator, fastMaIndicator);

        SignalResult signalResult = valueWithinLimits(NumConverter.toNum(spread), value, valueLimit, strategyDataEntity);

        // Combines both tests: a spread that is in range without a recent cross becomes
        // FALSE_CROSS. A recent cross whose spread result is exactly FALSE becomes FALSE_SPREAD;
        // FALSE_NOT_IN_RANGE and FALSE_LIMIT_EXCEEDED pass through unchanged.
        if (!isCrossActive && signalResult.getBoolean()) {
            signalResult = SignalResult.FALSE_CROSS;
        }

        if (isCrossActive && signalResult.equals(SignalResult.FALSE)) {
            strategyDataEntity.setPositive(String.valueOf(signalResult.getBoolean()));
            signalResult = SignalResult.FALSE_SPREAD;
        }

        strategyDataEntity.setCurrentValue(spread);
        strategyDataEntity.setEntryValue(value);
        // Stores the lowercased enum name, for example "false_cross" or "true", instead of the
        // plain "true"/"false" that the spread checks store. This line overwrites the value set
        // just above.
        strategyDataEntity.setPositive(signalResult.name().toLowerCase(Locale.ROOT));
        return signalResult;
    }

    /**
     * The four cross wrappers differ only in the average type and add <label>_cross_candles.
     */
    public SignalResult smaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCross("SMA", strategyLabel, currencyPair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length",
                "_fast_length", "_cross_candles");
    }

    public SignalResult emaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCross("EMA", strategyLabel, currencyPair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length",
                "_fast_length", "_cross_candles");
    }

    public SignalResult doubleEmaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCross("DEMA", strategyLabel, currencyPair, value, valueLimit, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length", "_cross_candles");
    }

    public SignalResult hullMaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCross("HMA", strategyLabel, currencyPair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length",
                "_fast_length", "_cross_candles");
    }

    // True when the spread had the opposite sign on one of the last crossCandles candles.
    private boolean crossedRecently(double value, double spread, int crossCandles, TimeSeries timeSeries, Indicator<Num> slowIndicator, Indicator<Num> fastIndicator) {
        // Looks back from the candle before the last one, one candle further each step, for up to
        // crossCandles steps. Both indices are always equal.
        for (int crossCandle = 1; crossCandle <= crossCandles; crossCandle++) {
            int slowIndex = timeSeries.getEndIndex() - crossCandle;
            int fastIndex = timeSeries.getEndIndex() - crossCandle;

            // The index drops by one per step, so stopping at -1 means no index below 0 is ever
            // read. Stopping there also reports "no cross" for a series shorter than the window.
            if (slowIndex == -1) {
                return false;
            }

            double slow = slowIndicator.getValue(slowIndex).doubleValue();
            double fast = fastIndicator.getValue(fastIndex).doubleValue();

            double spread2 = (fast / slow - 1) * 100;

            // The sign of value chooses the direction. value >= 0 looks for an upward cross
            // (spread now >= 0, earlier < 0); value < 0 looks for a downward cross. An earlier
            // spread of exactly 0 never counts. Example: value 0.5, spread 1.2, and a spread of
            // -0.3 two candles back gives true when crossCandles >= 2.
            if (value >= 0 && spread >= 0 && spread2 < 0) {
                return true;
            }

            if (value < 0 && spread < 0 && spread2 > 0) {
                return true;
            }
        }

        return false;
    }

    public SignalResult bollingerRangeCheck(String strategyLabel,
                                            String pair,
                                            Num value,
                                            double valueLimit,
                                            double value2,
                                            StrategyDataEntity strategyDataEntity) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        StandardDeviationIndicator sd = new StandardDeviationIndicator(closePrice, length);
        SMAIndicator sma = new SMAIndicator(closePrice, length);
        BollingerBandsMiddleIndicator bollingerBandsMiddleIndicator = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bollingerBandsLowerIndicator = new BollingerBandsLowerIndicator(bollingerBandsMiddleIndicator, sd,
                NumConverter.toNum(std));
        BollingerBandsUpperIndicator bollingerBandsUpperIndicator = new BollingerBandsUpperIndicator(bollingerBandsMiddleIndicator, sd,
                NumConverter.toNum(std));
        Num bandwidth = bollingerBandsUpperIndicator.getValue(series.getEndIndex())
            .minus(bollingerBandsLowerIndicator.getValue(series.getEndIndex()));

        Num firstBollingerValue = BollingerLevels.fromUpper(bollingerBandsUpperIndicator.getValue(series.getEndIndex()),
            bandwidth, valueLimit);
        Num secondBollingerValue = BollingerLevels.fromUpper(bollingerBandsUpperIndicator.getValue(series.getEndIndex()),
            bandwidth, value2);

        SignalResult signalResult;

        // A zero value2 means a single threshold. Otherwise the range (min, max) is open: above
        // max gives FALSE_LIMIT_EXCEEDED, and at or below min gives FALSE_NOT_IN_RANGE.
        if (value2 != 0) {
            double min = Math.min(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());
            double max = Math.max(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());

            signalResult = (value.doubleValue() > min && value.doubleValue() < max ? SignalResult.TRUE : SignalResult.FALSE_NOT_IN_RANGE);
            if (value.doubleValue() > max) {
                signalResult = SignalResult.FALSE_LIMIT_EXCEEDED;
            }
        } else {
            signalResult = value.isGreaterThan(firstBollingerValue) ? SignalResult.TRUE : SignalResult.FALSE;
        }

        Num bollingerLow = bollingerBandsLowerIndicator.getValue(series.getEndIndex());
        Num bollingerHigh = bollingerBandsUpperIndicator.getValue(series.getEndIndex());

        // Stores 100 minus the price's percent position between the bands, so the lower band maps
        // to 100 and the upper band to 0. Lower 90, upper 110 and value 95 give 100 - 25 = 75.
        strategyDataEntity.setCurrentValue(NumConverter.toNum(100)
            .minus(value.minus(bollingerLow)
                .dividedBy(bollingerHigh.minus(bollingerLow))
                .multipliedBy(NumConverter.toNum(100))).doubleValue());
        strategyDataEntity.setPositive(String.valueOf(signalResult));
        strategyDataEntity.setPositive(Boolean.toString(signalResult.getBoolean()));
        return signalResult;
    }

    public SignalResult buyTimesTrigger(double currentValue, double triggerValue, StrategyDataEntity strategyDataEntity, PositionEntity positionEntity) {
        // The log names the next buy as boughtTimes + 1.
        if (Util.getConfigInt(ConfigSection.DCA, "max_buy_times") == 0 && triggerValue == 0) {
            LogHelper.cachedLog("DCA-BT", String.format("Buy trigger %s not specified", positionEntity.getBoughtTimes() + 1), 5, logger);
            return SignalResult.FALSE;
        }

        // Only a negative trigger can fire, and only when currentValue is strictly below it.
        // Trigger -3 with current -3.5 gives TRUE; a trigger of 0 or above is always FALSE.
        SignalResult signalResult = triggerValue < 0 && currentValue < triggerValue ? SignalResult.TRUE : SignalResult.FALSE;

        strategyDataEntity.setCurrentValue(currentValue);
        strategyDataEntity.setPositive(String.valueOf(signalResult.getBoolean()));
        return signalResult;
    }

    /**
     * Passes a null ticker, so callers must not use this for FIXEDPRICE, LOWATRBAND or
     * HIGHATRBAND, which read prices from the ticker.
     */
    public Num strategyValue(TradeStrategyHolder tradeStrategyHolder, String pair) {
        return strategyValueWithTicker(tradeStrategyHolder, pair, null);
    }

    /**
     * Maps a strategy type to its current indicator value; unknown types give NaN. Both ATR band
     * types are measured at the ticker's lowest ask.
     */
    public Num strategyValueWithTicker(TradeStrategyHolder tradeStrategyHolder, String pair, Ticker ticker) {
        switch (tradeStrategyHolder.getStrategy()) {
            case RSI:
                return rsiValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case STOCHRSIK:
                return stochRsiKValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case STOCHRSID:
                return stochRsiDValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case STOCH:
                return stochValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case MACD:
                return macdHistogramValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case BBWIDTH:
                return bollingerBandWidthValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case OBV:
                return obvChangeValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case PDHIGH:
                return previousDayHighValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case PDCLOSE:
                return previousDayCloseValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case PDLOW:
                return previousDayLowValue(tradeStrategyHolder.getStrategyLabel(), pair);
            case FIXEDPRICE:
                return fixedPriceValue(tradeStrategyHolder.getStrategyLabel(), ticker);
            case LOWATRBAND:
                return atrBandValue(tradeStrategyHolder.getStrategyLabel(), pair,
                    NumConverter.toNum(ticker.getLowestAsk()), tradeStrategyHolder.getStrategy());
            case HIGHATRBAND:
                return atrBandValue(tradeStrategyHolder.getStrategyLabel(), pair,
                    NumConverter.toNum(ticker.getLowestAsk()), tradeStrategyHolder.getStrategy());
            case ATRPERCENTAGE:
                return atrPercentageValue(tradeStrategyHolder.getStrategyLabel(), pair);
            default:
                return NaN.NaN;
        }
    }

    private Num rsiValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");

        // Requests at least 250 candles even for short lengths; length 14 still loads 250.
        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, length));
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        SmoothedRsiIndicator rsi = new SmoothedRsiIndicator(closePrice, length);

        // Reads "<quote currency>_DEBUG_RSI" from the hot config. A non-blank value is parsed with
        // Boolean.valueOf (only "true", in any case, is true) and remembered per pair. A blank
        // value leaves the last remembered flag in effect, and pairs never set default to off.
        String debug = Util.getConfigValue(ConfigSection.HOTCONFIG, String.format("%s_DEBUG_RSI", Util.getQuoteCurrency(pair)));
        if (StringUtils.isNotBlank(debug)) {
            debugRsiOverrides.put(pair, Boolean.valueOf(debug));
        }
        if (debugRsiOverrides.getOrDefault(pair, false)) {
            logger.info("{} - RSIv {} - Length {} - Close {} -- Candles {}",
                pair,
                rsi.getValue(rsi.getTimeSeries().getEndIndex()),
                length,
                closePrice.getValue(rsi.getTimeSeries().getEndIndex()),
                closePrice.getTimeSeries().getEndIndex()
            );
        }

        return rsi.getValue(rsi.getTimeSeries().getEndIndex());
    }

    private Num atrBandValue(String strategyLabel, String pair, Num tickerPrice, StrategyType strategyType) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        String movingAverageType = Util.getConfigValueOrDefault(ConfigSection.INDICATORS, strategyLabel + "_indicator", "EMA");
        double multiplier = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_multiplier", "1");
        int offset = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_offset", "0");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, length));
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        MovingAverageIndicator movingAverageIndicator = new MovingAverageIndicator(movingAverageType, series, length);

        // The sign of offset is ignored, so -2 and 2 both read the bar two before the last.
        int index = series.getEndIndex() - Math.abs(offset);

        // Half-width of the band: the moving-average value at that bar times the multiplier.
        // Defaults are EMA, multiplier 1 and offset 0.
        Num atr = movingAverageIndicator.getValue(index).multipliedBy(NumConverter.toNum(multiplier));

        Num openPrice = series.getBar(index).getOpenPrice();

        Num lowBand = openPrice.minus(atr);
        Num highBand = openPrice.plus(atr);

        Num value = NaN.NaN;

        if (strategyType.equals(StrategyType.LOWATRBAND)) {
            // Position of the price inside the band in percent, with 0 at the low band and 100 at
            // the high band. Example: open 100 and atr 5 give bands 95..105, and an ask of 97
            // gives 20 here; HIGHATRBAND gives 100 - 20 = 80.
            value = tickerPrice.minus(lowBand).dividedBy(highBand.minus(lowBand)).multipliedBy(NumConverter.toNum(100));
        } else if (strategyType.equals(StrategyType.HIGHATRBAND)) {
            value = NumConverter.toNum(100).minus(tickerPrice.minus(lowBand).dividedBy(highBand.minus(lowBand)).multipliedBy(NumConverter.toNum(100)));
        }

        // A NaN result, including one from a strategy type that is neither band, is reported as 0
        // rather than NaN.
        if (value.isNaN()) {
            value = NumConverter.toNum(0);
        }

        return value;
    }

    private Num atrPercentageValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        String movingAverageType = Util.getConfigValueOrDefault(ConfigSection.INDICATORS, strategyLabel + "_indicator", "EMA");
        int offset = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_offset", "0");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, length));
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        MovingAverageIndicator movingAverageIndicator = new MovingAverageIndicator(movingAverageType, series, length);

        // An EMA of length 1 equals the close itself, so currentPrice is the last close. Unlike
        // the ATR value, it is never shifted by offset.
        EMAIndicator ema = new EMAIndicator(new ClosePriceIndicator(series), 1);

        Num atr = movingAverageIndicator.getValue(series.getEndIndex() - Math.abs(offset));

        Num currentPrice = ema.getValue(series.getEndIndex());

        // ATR as a percent of the last close: atr 2 at price 50 gives 4.
        return atr.dividedBy(currentPrice).multipliedBy(NumConverter.toNum(100));
    }

    private Num bollingerBandWidthValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, length));
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        SMAIndicator sma = new SMAIndicator(closePrice, length);
        StandardDeviationIndicator sd = new StandardDeviationIndicator(closePrice, length);

        BollingerBandsMiddleIndicator bollingerBandsMiddleIndicator = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bollingerBandsLowerIndicator = new BollingerBandsLowerIndicator(bollingerBandsMiddleIndicator, sd,
            NumConverter.toNum(std));
        BollingerBandsUpperIndicator bollingerBandsUpperIndicator = new BollingerBandsUpperIndicator(bollingerBandsMiddleIndicator, sd,
            NumConverter.toNum(std));

        // ta4j band width is (upper - lower) / middle * 100; upper 110, lower 90 and middle 100
        // give 20.
        BollingerBandWidthIndicator bandWidth = new BollingerBandWidthIndicator(bollingerBandsUpperIndicator,
            bollingerBandsMiddleIndicator, bollingerBandsLowerIndicator);

        return bandWidth.getValue(bandWidth.getTimeSeries().getEndIndex());
    }

    private Num previousDayHighValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, 2);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        // The value comes from the bar before the last, so a single bar is not enough.
        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }

        return series.getBar(series.getEndIndex() - 1).getMaxPrice();
    }

    private Num previousDayCloseValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, 2);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }

        return series.getBar(series.getEndIndex() - 1).getClosePrice();
    }

    private Num previousDayLowValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, 2);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }

        return series.getBar(series.getEndIndex() - 1).getMinPrice();
    }

    private Num fixedPriceValue(String strategyLabel, Ticker ticker) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_source")) {
            return NaN.NaN;
        }

        String source = Util.getConfigValue(ConfigSection.INDICATORS, strategyLabel + "_source");

        // Source is matched case-insensitively to ASK, BID or LAST. Any other value returns NaN
        // and raises a notification only when cachedLog lets the message through.
        switch (source.toUpperCase(Locale.ROOT)) {
            case "ASK":
                return NumConverter.toNum(ticker.getLowestAsk());
            case "BID":
                return NumConverter.toNum(ticker.getHighestBid());
            case "LAST":
                return NumConverter.toNum(ticker.getLast());
            default:
                String message = strategyLabel + "_source" + " " + source + " is invalid";
                if (LogHelper.cachedLog(strategyLabel + "_source", message, 5, logger)) {
                    EvmeRoService.addNotification(message);
                }

                return NaN.NaN;
        }
    }

    /**
     * Requires all six settings, including _cross_candles.
     */
    public SignalResult stochRsiCrossCheck(String strategyLabel,
                                           String pair,
                                           double value,
                                           double value2,
                                           StrategyDataEntity strategyDataEntity) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_D");
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_cross_candles");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, rsiLength));
        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator stochRsiK = new SMAIndicator(stochRsi, stochK);
        SMAIndicator stochRsiD = new SMAIndicator(stochRsiK, stochD);

        double signal = stochRsiD.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        // Percent by which K is above D; K 0.6 and D 0.5 give 20. When both are 0 the division is
        // 0/0, giving NaN and a FALSE result below.
        double spread = ((stochRsiK.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue() / signal) - 1) * 100;

        if (Double.isNaN(spread)) {
            return SignalResult.FALSE;
        }

        // D is passed as the slow line and K as the fast line, so crossedRecently computes K/D -
        // 1, matching the spread above.
        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), stochRsiD, stochRsiK);

        strategyDataEntity.setCurrentValue(spread);

        // This uses the inclusive isValueWithinLimits, whereas stochRsiRangeCheck uses the strict
        // valueWithinLimits for the same configuration.
        boolean valueWithinLimits = isValueWithinLimits(NumConverter.toNum(spread), value, value2);

        // Outcome table: in range without a cross gives FALSE_CROSS, a cross out of range gives
        // FALSE_SPREAD, both give TRUE, and neither gives FALSE.
        if (!isCrossActive && valueWithinLimits) {
            return SignalResult.FALSE_CROSS;
        } else if (isCrossActive && !valueWithinLimits) {
            return SignalResult.FALSE_SPREAD;
        } else {
            return isCrossActive ? SignalResult.TRUE : SignalResult.FALSE;
        }
    }

    /**
     * Requires the same six settings as stochRsiCrossCheck.
     */
    public SignalResult stochRsiRangeCheck(String strategyLabel,
                                           String pair,
                                           double value,
                                           double value2,
                                           StrategyDataEntity strategyDataEntity) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_D");
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_cross_candles");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, rsiLength));
        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator stochRsiK = new SMAIndicator(stochRsi, stochK);
        SMAIndicator stochRsiD = new SMAIndicator(stochRsiK, stochD);

        double signal = stochRsiD.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double spread = ((stochRsiK.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue() / signal) - 1) * 100;

        if (Double.isNaN(spread)) {
            return SignalResult.FALSE;
        }

        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), stochRsiD, stochRsiK);

        strategyDataEntity.setCurrentValue(spread);

        // This writes current value, entry value and a "true"/"false" positive flag. The branches
        // below overwrite positive with the lowercased enum name only for the two mismatch
        // outcomes.
        SignalResult signalResult = valueWithinLimits(NumConverter.toNum(spread), value, value2, strategyDataEntity);

        if (!isCrossActive && signalResult.getBoolean()) {
            strategyDataEntity.setPositive(SignalResult.FALSE_CROSS.name().toLowerCase(Locale.ROOT));
            return SignalResult.FALSE_CROSS;
        } else if (isCrossActive && !signalResult.getBoolean()) {
            strategyDataEntity.setPositive(SignalResult.FALSE_SPREAD.name().toLowerCase(Locale.ROOT));
            return SignalResult.FALSE_SPREAD;
        } else {
            return isCrossActive ? SignalResult.TRUE : SignalResult.FALSE;
        }
    }

    private Num stochRsiKValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, rsiLength));
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator stochRsiK = new SMAIndicator(stochRsi, stochK);

        // ta4j stochastic RSI lies in 0..1; scaled here to 0..100, so 0.42 becomes 42.
        return stochRsiK.getValue(stochRsiK.getTimeSeries().getEndIndex()).multipliedBy(NumConverter.toNum(100));
    }

    private Num stochRsiDValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K", "_D")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_D");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, Math.max(250, rsiLength));
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator stochRsiK = new SMAIndicator(stochRsi, stochK);
        SMAIndicator stochRsiD = new SMAIndicator(stochRsiK, stochD);

        // Scaled to 0..100 like the K value.
        return stochRsiD.getValue(stochRsiD.getTimeSeries().getEndIndex()).multipliedBy(NumConverter.toNum(100));
    }

    private Num stochRsiWithFallback(String strategyLabel, String pair) {

        int candlePeriod = (Util.getConfigValue(ConfigSection.INDICATORS, strategyLabel + "_candle_period") != null
            ? Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period")
            : Util.getConfigInt(ConfigSection.INDICATORS, "RSI_candle_period"));

        int rsiLength = (Util.getConfigValue(ConfigSection.INDICATORS, strategyLabel + "_rsi_length") != null
            ? Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length")
            : Util.getConfigInt(ConfigSection.INDICATORS, "RSI_length"));

        int stochRsiLength = (Util.getConfigValue(ConfigSection.INDICATORS, strategyLabel + "_stoch_length") != null
            ? Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length")
            : Util.getConfigInt(ConfigSection.INDICATORS, "STOCH_length"));

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, rsiLength);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        SmoothedRsiIndicator rsi = new SmoothedRsiIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochRsiLength);

        Num value = stochRsi.getValue(stochRsi.getTimeSeries().getEndIndex());
        if (value.isZero()) {
            return NaN.NaN;
        }

        return value;
    }

    private Num stochValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        // K defaults to 1, where the SMA returns the raw %K, and D defaults to 3. The returned D
        // line is not rescaled.
        int K = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_K", "1");
        int D = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_D", "3");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        StochasticOscillatorKIndicator stochasticOscillatorK = new StochasticOscillatorKIndicator(closePrice, length,
            new MaxPriceIndicator(series), new MinPriceIndicator(series));
        SMAIndicator stochK = new SMAIndicator(stochasticOscillatorK, K);
        SMAIndicator stochD = new SMAIndicator(stochK, D);

        return stochD.getValue(stochD.getTimeSeries().getEndIndex());
    }

    private Num macdHistogramValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_fast_length", "_slow_length", "_signal")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int fast = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_fast_length");
        int slow = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_slow_length");
        int signal = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_signal", "9");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, slow);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        MACDIndicator macd = new MACDIndicator(closePrice, fast, slow);
        Indicator<Num> macdSignal = new EMAIndicator(macd, signal);

        // MACD histogram: MACD minus its EMA signal line (signal default 9); MACD 0.8 and signal
        // 0.5 give 0.3.
        return macd.getValue(closePrice.getTimeSeries().getEndIndex()).minus(macdSignal.getValue(macd.getTimeSeries().getEndIndex()));
    }

    private Num ichimokuKijunValue(String pair) {

        if (!evmeRoService.hasIndicatorSettings("_KS_candle_period", "_KS_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, "_KS_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, "_KS_length");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        IchimokuKijunSenIndicator ichimokuKijunSenIndicator = new IchimokuKijunSenIndicator(series, length);

        return ichimokuKijunSenIndicator.getValue(0);
    }

    private Num obvChangeValue(String strategyLabel, String pair) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_signal")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        int signal = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_signal", "1");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, length);
        TimeSeries subSeries = series.getSubSeries(series.getEndIndex() - length, series.getEndIndex());

        OnBalanceVolumeIndicator obv = new OnBalanceVolumeIndicator(subSeries);

        // OBV value "signal" bars before the last (signal defaults to 1).
        Num barDMinus1 = obv.getValue(obv.getTimeSeries().getEndIndex() - signal);

        // Relative change divided by the absolute earlier value, so the sign follows the direction
        // even when OBV is negative. Previous -200 and now -100 give 0.5. The result is a
        // fraction, not a percent.
        return obv.getValue(obv.getTimeSeries().getEndIndex()).minus(barDMinus1).dividedBy(barDMinus1.abs());
    }

    /**
     * Returns FALSE for a NaN current value before writing anything. Otherwise it also records the
     * limit actually used.
     */
    public SignalResult valueInLimitRange(Num currentValue, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {
        if (currentValue.isNaN()) {
            return SignalResult.FALSE;
        }

        // A negative limit is replaced by 0, with a notification only when cachedLog lets it
        // through.
        if (valueLimit < 0) {
            valueLimit = 0.0;
            if (LogHelper.cachedLog("invalidrsivalue", "Invalid buy_value_limit using 0 instead", 5, logger)) {
                EvmeRoService.addNotification("Invalid buy_value_limit using 0 instead");
            }
        }

        SignalResult signalResult = SignalResult.FALSE;

        // The direction here is the reverse of rangeResult. With a zero limit, TRUE needs current
        // < value. In a range, falling below min is FALSE_LIMIT_EXCEEDED, and reaching or passing
        // max is FALSE_NOT_IN_RANGE. A negative value leaves the result FALSE.
        if (value >= 0 && valueLimit == 0) {
            signalResult = (currentValue.doubleValue() < value ? SignalResult.TRUE : SignalResult.FALSE);
        } else if (value >= 0 && valueLimit > 0) {
            double min = Math.min(value, valueLimit);
            double max = Math.max(value, valueLimit);

            signalResult = (currentValue.doubleValue() > min && currentValue.doubleValue() < max ? SignalResult.TRUE : SignalResult.FALSE_NOT_IN_RANGE);
            if (currentValue.doubleValue() < min) {
                signalResult = SignalResult.FALSE_LIMIT_EXCEEDED;
            }
        }

        strategyDataEntity.setCurrentValue(currentValue.doubleValue());
        strategyDataEntity.setEntryValue(value);
        strategyDataEntity.setEntryValueLimit(valueLimit);
        strategyDataEntity.setPositive(String.valueOf(signalResult.getBoolean()));
        return signalResult;
    }

    /**
     * value and valueLimit are unboxed by rangeResult, so neither may be null.
     */
    public SignalResult valueWithinLimits(Num currentValue, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {
        return valueWithinLimitsMode(currentValue, value, valueLimit, strategyDataEntity, false);
    }

    /**
     * A NaN current value returns FALSE before any entity field is written, so the entity keeps
     * whatever the previous evaluation left there.
     */
    public SignalResult valueWithinLimitsMode(Num currentValue, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity, boolean modeBear) {
        if (currentValue.isNaN()) {
            return SignalResult.FALSE;
        }

        SignalResult signalResult = rangeResult(currentValue.doubleValue(), value, valueLimit, modeBear);

        strategyDataEntity.setCurrentValue(currentValue.doubleValue());
        strategyDataEntity.setEntryValue(value);
        strategyDataEntity.setPositive(String.valueOf(signalResult.getBoolean()));
        return signalResult;
    }

    /**
     * value and valueLimit are unboxed in the comparisons, so neither may be null.
     */
    public boolean isValueWithinLimits(Num currentValue, Double value, Double valueLimit) {
        return isValueWithinLimitsMode(currentValue, value, valueLimit, false);
    }

    /**
     * Boolean form of rangeResult with inclusive edges. The single threshold is current >= value,
     * and the range is [min, max), so current == min passes here while rangeResult rejects it. In
     * the else branch (zero limit, and bear mode or negative value), current <= value passes; for
     * example value -2 accepts -3 and -2.
     */
    public boolean isValueWithinLimitsMode(Num currentValue, Double value, Double valueLimit, boolean modeBear) {
        if (currentValue.isNaN()) {
            return false;
        }

        boolean result = false;

        if (value >= 0 && valueLimit == 0 && modeBear == false) {
            result = (currentValue.doubleValue() >= value);
        } else if (modeBear == false && !(value < 0) || valueLimit != 0) {
            if (value != 0 && valueLimit != 0) {
                double min = Math.min(value, valueLimit);
                double max = Math.max(value, valueLimit);

                result = (currentValue.doubleValue() >= min && currentValue.doubleValue() < max);
            }
        } else {
            result = (currentValue.doubleValue() <= value);
        }

        return result;
    }

    /**
     * Unlike isValueWithinLimitsMode, every bound here is strict. Example with value 1 and
     * valueLimit 3: current 2 gives TRUE, 3.5 gives FALSE_LIMIT_EXCEEDED, and 0.5 or exactly 3
     * give FALSE_NOT_IN_RANGE. With a zero limit and value < 0 (or modeBear), TRUE needs current <
     * value.
     */
    public SignalResult rangeResult(double currentValue, double value, double valueLimit, boolean modeBear) {
        SignalResult signalResult = SignalResult.FALSE;

        if (value >= 0 && valueLimit == 0 && modeBear == false) {
            signalResult = (currentValue > value ? SignalResult.TRUE : SignalResult.FALSE);
        } else if (modeBear == false && !(value < 0) || valueLimit != 0) {
            if (value != 0 && valueLimit != 0) {
                double min = Math.min(value, valueLimit);
                double max = Math.max(value, valueLimit);

                signalResult = (currentValue > min && currentValue < max ? SignalResult.TRUE : SignalResult.FALSE_NOT_IN_RANGE);
                if (currentValue > max) {
                    signalResult = SignalResult.FALSE_LIMIT_EXCEEDED;
                }
            }
        } else {
            signalResult = (currentValue < value ? SignalResult.TRUE : SignalResult.FALSE);
        }

        return signalResult;
    }

    public SignalResult bollingerPercentLowerRange(String strategyLabel,
                                                   String pair,
                                                   Num currentValue,
                                                   double value,
                                                   double value2,
                                                   StrategyDataEntity strategyDataEntity) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        StandardDeviationIndicator sd = new StandardDeviationIndicator(closePrice, length);
        SMAIndicator sma = new SMAIndicator(closePrice, length);
        BollingerBandsMiddleIndicator bollingerBandsMiddleIndicator = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bollingerBandsLowerIndicator = new BollingerBandsLowerIndicator(bollingerBandsMiddleIndicator, sd,
            NumConverter.toNum(std));
        BollingerBandsUpperIndicator bollingerBandsUpperIndicator = new BollingerBandsUpperIndicator(bollingerBandsMiddleIndicator, sd,
            NumConverter.toNum(std));
        Num bandwidth = bollingerBandsUpperIndicator.getValue(series.getEndIndex())
            .minus(bollingerBandsLowerIndicator.getValue(series.getEndIndex()));

        Num firstBollingerValue = BollingerLevels.fromLower(bollingerBandsLowerIndicator.getValue(series.getEndIndex())
            , bandwidth, value);
        Num secondBollingerValue;
        SignalResult signalResult;

        // Mirror of bollingerRangeCheck, built from the lower band. Below min gives
        // FALSE_LIMIT_EXCEEDED, at or above max gives FALSE_NOT_IN_RANGE, and a single threshold
        // needs current below the level.
        if (value2 != 0) {
            secondBollingerValue = BollingerLevels.fromLower(bollingerBandsLowerIndicator.getValue(series.getEndIndex())
                , bandwidth, value2);
            double min = Math.min(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());
            double max = Math.max(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());

            signalResult = (currentValue.doubleValue() > min && currentValue.doubleValue() < max ? SignalResult.TRUE : SignalResult.FALSE_NOT_IN_RANGE);
            if (currentValue.doubleValue() < min) {
                signalResult = SignalResult.FALSE_LIMIT_EXCEEDED;
            }
        } else {
            signalResult = (currentValue.isLessThan(firstBollingerValue) ? SignalResult.TRUE : SignalResult.FALSE);
        }

        Num bollingerLow = bollingerBandsLowerIndicator.getValue(series.getEndIndex());
        Num bollingerHigh = bollingerBandsUpperIndicator.getValue(series.getEndIndex());

        // Percent position between the bands without inversion: the lower band maps to 0 and the
        // upper band to 100. A NaN result is stored as 0.
        Num newCurrentValue = currentValue.minus(bollingerLow).dividedBy(bollingerHigh.minus(bollingerLow)).multipliedBy(NumConverter.toNum(100));

        if (newCurrentValue.isNaN()) {
            newCurrentValue = NumConverter.toNum(0);
        }

        strategyDataEntity.setCurrentValue(newCurrentValue.doubleValue());
        strategyDataEntity.setPositive(String.valueOf(signalResult.getBoolean()));
        return signalResult;
    }

    /**
     * Inclusive check of the current value against a level derived from the upper band. The entity
     * gets the inverted percent position, as in bollingerRangeCheck, but no positive flag.
     */
    public boolean bollingerPercentAtLeast(String strategyLabel,
                                           String pair,
                                           Num currentValue,
                                           double value,
                                           double value2,
                                           StrategyDataEntity strategyDataEntity) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return false;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return false;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        StandardDeviationIndicator sd = new StandardDeviationIndicator(closePrice, length);
        SMAIndicator sma = new SMAIndicator(closePrice, length);
        BollingerBandsMiddleIndicator bollingerBandsMiddleIndicator = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bollingerBandsLowerIndicator = new BollingerBandsLowerIndicator(bollingerBandsMiddleIndicator, sd,
            NumConverter.toNum(std));
        BollingerBandsUpperIndicator bollingerBandsUpperIndicator = new BollingerBandsUpperIndicator(bollingerBandsMiddleIndicator, sd,
            NumConverter.toNum(std));
        Num bandwidth = bollingerBandsUpperIndicator.getValue(series.getEndIndex()).minus(bollingerBandsLowerIndicator.getValue(series.getEndIndex()));
        boolean result = currentValue.isGreaterThanOrEqual(BollingerLevels.fromUpper(bollingerBandsUpperIndicator.getValue(series.getEndIndex())
            , bandwidth
            , value
        ));

        Num bollingerLow = bollingerBandsLowerIndicator.getValue(series.getEndIndex());
        Num bollingerHigh = bollingerBandsUpperIndicator.getValue(series.getEndIndex());

        strategyDataEntity.setCurrentValue(NumConverter.toNum(100).minus(currentValue.minus(bollingerLow)
            .dividedBy(bollingerHigh.minus(bollingerLow))
            .multipliedBy(NumConverter.toNum(100))).doubleValue());
        return result;
    }

    /**
     * Boolean form of movingAverageSpread using inclusive limits; the entity receives only the
     * spread.
     */
    public boolean movingAverageSpreadCheck(String movingAverageType,
                                            String strategyLabel,
                                            final String pair,
                                            double baseValue,
                                            Double value,
                                            Double valueLimit,
                                            boolean reverseLimitOption,
                                            StrategyDataEntity strategyDataEntity,
                                            String candlePeriodConfigValue,
                                            String slowLengthConfigValue,
                                            String fastLengthConfigValue) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue)) {
            return false;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, slowLength);
        if (series.getBarCount() == 0) {
            return false;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        Indicator<Num> slowMaIndicator;
        Indicator<Num> fastMaIndicator;

        switch (movingAverageType) {
            case "SMA":
                slowMaIndicator = new SMAIndicator(closePrice, slowLength);
                fastMaIndicator = new SMAIndicator(closePrice, fastLength);
                break;
            case "EMA":
                slowMaIndicator = new EMAIndicator(closePrice, slowLength);
                fastMaIndicator = new EMAIndicator(closePrice, fastLength);
                break;
            case "DEMA":
                slowMaIndicator = new DoubleEMAIndicator(closePrice, slowLength);
                fastMaIndicator = new DoubleEMAIndicator(closePrice, fastLength);
                break;
            case "HMA":
                slowMaIndicator = new HMAIndicator(closePrice, slowLength);
                fastMaIndicator = new HMAIndicator(closePrice, fastLength);
                break;
            default:
                throw new NotImplementedException("This type is not implemented");
        }

        double slowMa = slowMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fastMa = fastMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double lowMa = slowMa < fastMa ? slowMa : fastMa;

        double spread;

        if (reverseLimitOption == true) {
            spread = (fastMa / slowMa - 1) * 100;
        } else {
            spread = (baseValue / lowMa - 1) * 100;
        }

        if (Double.isNaN(spread)) {
            return false;
        }

        strategyDataEntity.setCurrentValue(spread);

        return isValueWithinLimits(NumConverter.toNum(spread), value, valueLimit);
    }

    /**
     * In the four spread-check wrappers, reverseLimitOption is true only when the holder's
     * strategy is the matching *SPREAD type. Any other strategy type measures baseValue against
     * the lower average instead.
     */
    public boolean smaSpreadCheck(TradeStrategyHolder tradeStrategyHolder,
                                  String pair,
                                  double baseValue,
                                  Double value,
                                  Double valueLimit,
                                  StrategyDataEntity strategyDataEntity) {

        return movingAverageSpreadCheck("SMA", tradeStrategyHolder.getStrategyLabel(), pair, baseValue, value, valueLimit,
            tradeStrategyHolder.getStrategy() == StrategyType.SMASPREAD, strategyDataEntity, "_candle_period", "_slow_length",
            "_fast_length");
    }

    public boolean emaSpreadCheck(TradeStrategyHolder tradeStrategyHolder, String pair, double baseValue, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageSpreadCheck("EMA", tradeStrategyHolder.getStrategyLabel(), pair, baseValue, value, valueLimit,
            tradeStrategyHolder.getStrategy() == StrategyType.EMASPREAD, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length");
    }

    public boolean doubleEmaSpreadCheck(TradeStrategyHolder tradeStrategyHolder,
                                        String pair,
                                        double baseValue,
                                        double value,
                                        double valueLimit,
                                        StrategyDataEntity strategyDataEntity) {

        return movingAverageSpreadCheck("DEMA", tradeStrategyHolder.getStrategyLabel(), pair, baseValue, value, valueLimit,
            tradeStrategyHolder.getStrategy() == StrategyType.DEMASPREAD, strategyDataEntity, "_candle_period", "_slow_length",
            "_fast_length");
    }

    public boolean hullMaSpreadCheck(TradeStrategyHolder tradeStrategyHolder,
                                     String pair,
                                     double baseValue,
                                     double value,
                                     double valueLimit,
                                     StrategyDataEntity strategyDataEntity) {

        return movingAverageSpreadCheck("HMA", tradeStrategyHolder.getStrategyLabel(), pair, baseValue, value, valueLimit,
            tradeStrategyHolder.getStrategy() == StrategyType.HMASPREAD, strategyDataEntity, "_candle_period", "_slow_length",
            "_fast_length");
    }

    /**
     * Unlike movingAverageCross, the entity receives only the spread, with no positive flag. The
     * outcome table matches stochRsiCrossCheck, using inclusive limits.
     */
    public SignalResult movingAverageCrossByValue(String movingAverageType,
                                                  String strategyLabel,
                                                  final String pair,
                                                  double value,
                                                  double valueLimit,
                                                  StrategyDataEntity strategyDataEntity,
                                                  String candlePeriodConfigValue,
                                                  String slowLengthConfigValue,
                                                  String fastLengthConfigValue,
                                                  String crossCandlesConfigValue) {

        if (!evmeRoService.hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue, crossCandlesConfigValue)) {
            return SignalResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + crossCandlesConfigValue);

        if (crossCandles <= 0) {
            String message = "cross candles should be at least 1";
            if (LogHelper.cachedLog("crossCandles", message, 15, logger)) {
                EvmeRoService.addNotification(message);
            }

            return SignalResult.FALSE;
        }

        TimeSeries series = TimeSeriesLoader.load(pair, candlePeriod, slowLength);

        if (series.getBarCount() == 0) {
            return SignalResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        Indicator<Num> slowMaIndicator;
        Indicator<Num> fastMaIndicator;

        switch (movingAverageType) {
            case "SMA":
                slowMaIndicator = new SMAIndicator(closePrice, slowLength);
                fastMaIndicator = new SMAIndicator(closePrice, fastLength);
                break;
            case "EMA":
                slowMaIndicator = new EMAIndicator(closePrice, slowLength);
                fastMaIndicator = new EMAIndicator(closePrice, fastLength);
                break;
            case "DEMA":
                slowMaIndicator = new DoubleEMAIndicator(closePrice, slowLength);
                fastMaIndicator = new DoubleEMAIndicator(closePrice, fastLength);
                break;
            case "HMA":
                slowMaIndicator = new HMAIndicator(closePrice, slowLength);
                fastMaIndicator = new HMAIndicator(closePrice, fastLength);
                break;
            default:
                throw new NotImplementedException("This type is not implemented");
        }

        double slowMa = slowMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fastMa = fastMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();

        double spread = (fastMa / slowMa - 1) * 100;

        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), slowMaIndicator, fastMaIndicator);

        strategyDataEntity.setCurrentValue(spread);

        boolean valueWithinLimits = isValueWithinLimits(NumConverter.toNum(spread), value, valueLimit);

        if (!isCrossActive && valueWithinLimits) {
            return SignalResult.FALSE_CROSS;
        } else if (isCrossActive && !valueWithinLimits) {
            return SignalResult.FALSE_SPREAD;
        } else {
            return isCrossActive ? SignalResult.TRUE : SignalResult.FALSE;
        }
    }

    /**
     * The four cross-check wrappers differ only in the average type.
     */
    public SignalResult smaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("SMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    public SignalResult emaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("EMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    public SignalResult doubleEmaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("DEMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    public SignalResult hullMaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("HMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    public double somTriggerValue(String pair) {
        Pair<LocalDateTime, Double> cacheItem = somTriggerCache.get(pair);
        // A cached spread is reused while its expiry is still after now.
        if (somTriggerCache.get(pair) != null && cacheItem.getKey().isAfter(Util.getDateTime())) {
            return cacheItem.getValue();
        }

        int somTriggerLength = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, "SOM_trigger_length", "288");
        double value = Double.NaN;

        TimeSeries series = TimeSeriesLoader.load(pair, 300L, 20);

        if (series.getBarCount() == 0) {
            return value;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        Ticker ticker = evmeRoService.getTicker(Util.getBaseCurrency(pair), Util.getQuoteCurrency(pair));
        // A missing ticker or last price returns 0, and an empty series returns NaN. Neither
        // result is cached.
        if (ticker == null || ticker.getLast() == null) {
            return 0;
        }

        double lastPrice = evmeRoService.getTicker(Util.getBaseCurrency(pair), Util.getQuoteCurrency(pair)).getLast();
        double closePriceValue = closePrice.getValue(closePrice.getTimeSeries().getEndIndex() - somTriggerLength).doubleValue();

        // Percent change of the last price against the close somTriggerLength bars back (default
        // 288). Close 200 and last 210 give 5.
        double spread = (lastPrice / closePriceValue - 1) * 100;

        // -100 comes from a last price of 0 and is reported as 0.
        if (spread == -100) {
            spread = 0;
        }

        // Expires 15 seconds after now.
        somTriggerCache.put(pair, new ImmutablePair<>(Util.getDateTime().plusSeconds(15), spread));
        return spread;
    }

    public JsonArray candleHistory(String pair, int candles) {
        Pair<LocalDateTime, JsonArray> cacheItem = candleCache.get(pair);
        if (candleCache.get(pair) != null && cacheItem.getKey().isAfter(Util.getDateTime())) {
            return cacheItem.getValue();
        }

        JsonArray jsonArray = new JsonArray();

        TimeSeries series = TimeSeriesLoader.load(pair, 300L, candles);

        if (series.getBarCount() == 0) {
            return jsonArray;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        // Counts down from candles to 0, so candles + 1 closes are added, oldest first. candles 3
        // yields the closes at endIndex-3 through endIndex.
        for (int x = candles; x >= 0; x--) {
            double closePriceValue = closePrice.getValue(closePrice.getTimeSeries().getEndIndex() - x).doubleValue();

            jsonArray.add(closePriceValue);
        }

        // Stored under the key pair + "candles" with an expiry five minutes ahead.
        candleCache.put(pair + "candles", new ImmutablePair<>(Util.getDateTime().plusMinutes(5), jsonArray));
        return jsonArray;
    }

    public SignalResult priceChangeCheck(Ticker ticker, double value, double value2, StrategyDataEntity strategyDataEntity) {
        double percentChange = evmeRoService.getPercentChange(ticker);
        // The change is scaled by 100, then rounded to two decimals before any comparison.
        percentChange *= 100;
        percentChange = Util.roundToTwoDecimals(percentChange);

        // Both thresholds are forced negative whatever sign they are given, so 3 and -3 both
        // become -3. With value 2 and value2 5 the range is (-5, -2): -3 gives TRUE, -6 gives
        // FALSE_LIMIT_EXCEEDED and -1 gives FALSE_NOT_IN_RANGE.
        double value_ = Math.abs(value) * -1;
        double value2_ = Math.abs(value2) * -1;

        SignalResult signalResult = (percentChange < value_ ? SignalResult.TRUE : SignalResult.FALSE);

        if (value2_ != 0) {
            double min = Math.min(value_, value2_);
            double max = Math.max(value_, value2_);

            signalResult = (percentChange > min && percentChange < max ? SignalResult.TRUE : SignalResult.FALSE_NOT_IN_RANGE);
            if (percentChange < min) {
                signalResult = SignalResult.FALSE_LIMIT_EXCEEDED;
            }
        }

        strategyDataEntity.setEntryValue(value_);
        strategyDataEntity.setEntryValueLimit(value2_);
        strategyDataEntity.setCurrentValue(percentChange);
        strategyDataEntity.setPositive(Boolean.toString(signalResult.getBoolean()));
        return signalResult;
    }

    /**
     * Picks the open buy signal for this pair. The exchange must be null, "-" or the active
     * exchange's name; the label must be null, "-" or a case-insensitive match. The type must be
     * BUY and the mode STRATEGY, the signal unprocessed and validUntil strictly in the future. The
     * latest validUntil wins, and null means none.
     */
    public TradeSignal findBuySignal(String strategyLabel, String currencyPair) {
        return EvmeRoService.getTradeSignals().values().stream()
            .filter(t -> t.getCurrencyPair().equals(currencyPair))
            .filter(t -> t.getExchange() == null
                || t.getExchange().equals("-")
                || t.getExchange().equals(EvmeRoService.getActiveExchange().name()))
            .filter(t -> t.getLabel() == null || t.getLabel().equals("-") || t.getLabel().equalsIgnoreCase(strategyLabel))
            .filter(t -> t.getType().equals(SignalType.BUY))
            .filter(t -> t.getMode().equals(SignalMode.STRATEGY))
            .filter(t -> t.getValidUntil() > Util.getDateTimeSeconds())
            .filter(t -> !t.isProcessed())
            .max(Comparator.comparing(t -> t.getValidUntil()))
            .orElse(null);
    }

    /**
     * Same filters as findBuySignal but for NORMALSELL signals.
     */
    public TradeSignal findSellSignal(String strategyLabel, String currencyPair) {
        return EvmeRoService.getTradeSignals().values().stream()
            .filter(t -> t.getExchange() == null
                || t.getExchange().equals("-")
                || t.getExchange().equals(EvmeRoService.getActiveExchange().name()))
            .filter(t -> t.getLabel() == null || t.getLabel().equals("-") || t.getLabel().equalsIgnoreCase(strategyLabel))
            .filter(t -> t.getCurrencyPair().equals(currencyPair))
            .filter(t -> t.getType().equals(SignalType.NORMALSELL))
            .filter(t -> t.getMode().equals(SignalMode.STRATEGY))
            .filter(t -> t.getValidUntil() > Util.getDateTimeSeconds())
            .filter(t -> !t.isProcessed())
            .max(Comparator.comparing(t -> t.getValidUntil()))
            .orElse(null);
    }

    public SignalResult buySignalCheck(TradeSignal tradeSignal, Ticker ticker, StrategyDataEntity strategyDataEntity, TradeStrategyHolder tradeStrategyHolder) {

        // The entity is reset first, so every early return leaves zeros and "false".
        strategyDataEntity.setCurrentValue(0.0);
        strategyDataEntity.setEntryValue(0.0);
        strategyDataEntity.setPositive("false");

        if (tradeSignal == null) {
            return SignalResult.FALSE;
        }

        if (tradeSignal.getLabel() != null
            && !tradeSignal.getLabel().equals("-")
            && !tradeSignal.getLabel().equalsIgnoreCase(tradeStrategyHolder.getStrategyLabel())) {

            if (appPropertiesUtil.isExtraSignalsLog()) {
                LogHelper.cachedLog(tradeSignal.getId() + "buylabel", tradeSignal.getCurrencyPair() + " -- Signal label does not match", 5, logger);
            }

            return SignalResult.FALSE_LABEL_MISMATCH;
        }

        SignalResult result = SignalResult.TRUE;

        // A price of 0 or less sets no price condition and the result stays TRUE. Otherwise the
        // lowest ask must be strictly below it: price 100 with ask 99.5 gives TRUE.
        if (tradeSignal.getPrice() > 0) {
            result = (ticker.getLowestAsk() < tradeSignal.getPrice() ? SignalResult.TRUE : SignalResult.FALSE);

            if (appPropertiesUtil.isExtraSignalsLog()) {
                LogHelper.cachedLog(tradeSignal.getId() + "buyprice", tradeSignal.getCurrencyPair() + "-- Signal price matches? " + result.getBoolean(), 5, logger);
            }
        }

        strategyDataEntity.setCurrentValue(ticker.getLowestAsk());
        strategyDataEntity.setEntryValue(tradeSignal.getPrice());
        strategyDataEntity.setPositive("true");

        if (appPropertiesUtil.isExtraSignalsLog()) {
            LogHelper.cachedLog(tradeSignal.getId() + "willbuy", tradeSignal.getCurrencyPair() + " -- Signal will try to buy?? " + result.getBoolean(), 5, logger);
        }
        return result;
    }

    public SignalResult sellSignalCheck(TradeSignal tradeSignal, Ticker ticker, StrategyDataEntity strategyDataEntity, TradeStrategyHolder tradeStrategyHolder) {

        strategyDataEntity.setCurrentValue(0.0);
        strategyDataEntity.setEntryValue(0.0);
        strategyDataEntity.setPositive("false");

        if (tradeSignal == null) {
            return SignalResult.FALSE;
        }

        if (tradeSignal.getLabel() != null
            && !tradeSignal.getLabel().equals("-")
            && !tradeSignal.getLabel().equalsIgnoreCase(tradeStrategyHolder.getStrategyLabel())) {

            if (appPropertiesUtil.isExtraSignalsLog()) {
                LogHelper.cachedLog(tradeSignal.getId() + "label", "Signal label does not match", 5, logger);
            }

            return SignalResult.FALSE_LABEL_MISMATCH;
        }

        SignalResult result = SignalResult.TRUE;

        // A price of 0 or less sets no price condition. Otherwise the highest bid must be strictly
        // above the signal price.
        if (tradeSignal.getPrice() > 0) {
            result = (ticker.getHighestBid() > tradeSignal.getPrice() ? SignalResult.TRUE : SignalResult.FALSE);

            if (appPropertiesUtil.isExtraSignalsLog()) {
                LogHelper.cachedLog(tradeSignal.getId() + "price", "Signal price matches? " + result.getBoolean(), 5, logger);
            }
        }

        strategyDataEntity.setCurrentValue(ticker.getHighestBid());
        strategyDataEntity.setEntryValue(tradeSignal.getPrice());
        strategyDataEntity.setPositive("true");

        if (appPropertiesUtil.isExtraSignalsLog()) {
            LogHelper.cachedLog(tradeSignal.getId() + "willsell", "Signal will try to sell?? " + result.getBoolean(), 5, logger);
        }
        return result;
    }

    /**
     * Returns the live static map itself, so changes through it affect later lookups.
     */
    public static Map<String, Pair<LocalDateTime, Double>> getLastSomTriggerValue() {
        return somTriggerCache;
    }

    /**
     * Builds a new JavaScript engine on every call and lowercases the whole formula first, so
     * "TRUE" and "true" evaluate alike. A script error is logged once per distinct formula and
     * yields false. A result that is not a Boolean makes the cast throw, and a null result makes
     * the unboxing throw.
     */
    public static boolean evaluateBooleanFormula(String formula) {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("JavaScript");

        String lowerCaseFormula = formula.toLowerCase();

        try {
            return (boolean) engine.eval(lowerCaseFormula);
        } catch (ScriptException e) {
            LogUtil.cachedErrorLog("InvalidFormula" + formula, "Invalid strategy formula " + formula, 1, logger);
        }

        return false;
    }

    /**
     * Same evaluation path as evaluateBooleanFormula, but the result is cast to double, so the
     * engine must return a Double or the cast throws. A script error is logged and yields 0.
     */
    public static double evaluateFormula(String formula) {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("JavaScript");

        String lowerCaseFormula = formula.toLowerCase();

        try {
            return (double) engine.eval(lowerCaseFormula);
        } catch (ScriptException e) {
            LogUtil.cachedErrorLog("InvalidFormula" + formula, "Invalid strategy formula " + formula, 1, logger);
        }

        return 0;
    }
}
