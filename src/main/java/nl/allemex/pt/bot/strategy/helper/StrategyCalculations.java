package nl.allemex.pt.bot.strategy.helper;

import com.google.gson.JsonArray;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.core.Exchanges;
import com.evmero.data.utils.LogUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import nl.allemex.pt.ta.num.NumConverter;
import nl.allemex.pt.indicators.MovingAverageIndicator;
import nl.allemex.pt.indicators.SmoothedRsiIndicator;
import nl.allemex.pt.CustomParabolicSarIndicator;
import nl.allemex.pt.bot.strategy.helper.params.StrategyParams;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.ExpressionResult;
import nl.allemex.pt.models.FormulaDataHolder;
import nl.allemex.pt.models.StrategyCalculationData;
import nl.allemex.pt.models.TrendData;
import nl.allemex.pt.models.WaitUntilData;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.types.BuyDirection;
import nl.allemex.pt.utils.types.CandleType;
import nl.allemex.pt.utils.types.ConfigKey;
import nl.allemex.pt.utils.types.MarketTrend;
import nl.allemex.pt.utils.types.TradeSide;
import nl.allemex.pt.utils.types.ValueKind;
import nl.allemex.pt.utils.types.OrderSource;
import nl.allemex.pt.utils.types.TradeAction;
import nl.allemex.pt.utils.types.ConditionResult;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.DisplayThrottle;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ta4j.core.Indicator;
import org.ta4j.core.Bar;
import org.ta4j.core.BaseTimeSeries;
import org.ta4j.core.TimeSeries;
import org.ta4j.core.indicators.DoubleEMAIndicator;
import org.ta4j.core.indicators.CCIIndicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.EMAIndicator;
import org.ta4j.core.indicators.HMAIndicator;
import org.ta4j.core.indicators.MMAIndicator;
import org.ta4j.core.indicators.MACDIndicator;
import org.ta4j.core.indicators.RSIIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.StochasticOscillatorKIndicator;
import org.ta4j.core.indicators.StochasticRSIIndicator;
import org.ta4j.core.indicators.TripleEMAIndicator;
import org.ta4j.core.indicators.WMAIndicator;
import org.ta4j.core.indicators.VWMAIndicator;
import org.ta4j.core.indicators.adx.ADXIndicator;
import org.ta4j.core.indicators.adx.MinusDIIndicator;
import org.ta4j.core.indicators.adx.PlusDIIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandWidthIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.helpers.ClosePriceIndicator;
import org.ta4j.core.indicators.helpers.AbsoluteIndicator;
import org.ta4j.core.indicators.helpers.DifferenceIndicator;
import org.ta4j.core.indicators.helpers.HighestValueIndicator;
import org.ta4j.core.indicators.helpers.LowestValueIndicator;
import org.ta4j.core.indicators.helpers.MaxPriceIndicator;
import org.ta4j.core.indicators.helpers.MinPriceIndicator;
import org.ta4j.core.indicators.helpers.PreviousValueIndicator;
import org.ta4j.core.indicators.helpers.TypicalPriceIndicator;
import org.ta4j.core.indicators.ichimoku.IchimokuKijunSenIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelLowerIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelMiddleIndicator;
import org.ta4j.core.indicators.keltner.KeltnerChannelUpperIndicator;
import org.ta4j.core.indicators.pivotpoints.DeMarkReversalIndicator;
import org.ta4j.core.indicators.pivotpoints.FibonacciReversalIndicator;
import org.ta4j.core.indicators.pivotpoints.PivotLevel;
import org.ta4j.core.indicators.pivotpoints.TimeLevel;
import org.ta4j.core.indicators.statistics.SimpleLinearRegressionIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.indicators.volume.OnBalanceVolumeIndicator;
import org.ta4j.core.indicators.volume.MVWAPIndicator;
import org.ta4j.core.indicators.volume.VWAPIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

/**
 * Computes indicator values for strategies and turns them into ConditionResult values. Most checks
 * also write the current value, entry value and a positive flag into the given StrategyDataEntity
 * for display.
 */
@Component
public class StrategyCalculations {

    private static final Logger logger = LogManager.getLogger(StrategyCalculations.class);
    /**
     * Supplies the live ticker map (getTickers) and the ticker-based percentage change used by
     * priceChangeCheck; the constructor also hands it to CandleSeriesFactory, whose buildSeries
     * every loadSeries call goes through. Notifications, trade signals and the active exchange and
     * market are read through static EvmeRoService calls instead of this field.
     */
    private final EvmeRoService evmeRoService;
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

    /**
     * Spring injects the service through this constructor; besides storing it, the constructor
     * passes it to the static setter of CandleSeriesFactory, the builder that every loadSeries
     * call in this class uses to get candles.
     */
    @Autowired
    public StrategyCalculations(final EvmeRoService evmeRoService) {
        this.evmeRoService = evmeRoService;
        CandleSeriesFactory.setEvmeRoService(evmeRoService);
    }

    /**
     * The four spread wrappers differ only in the average type. Each reads <label>_candle_period,
     * _slow_length and _fast_length.
     */
    public ConditionResult smaSpread(String strategyLabel,
                                  String currencyPair,
                                  double baseValue,
                                  Double value,
                                  double valueLimit,
                                  boolean reverseLimitOption,
                                  StrategyDataEntity strategyDataEntity) {

        // valueLimit is a primitive double in this wrapper and is boxed for the Double parameter;
        // the three other spread wrappers take a Double directly, which rangeResult later unboxes,
        // so a null there throws.
        return movingAverageSpread("SMA", strategyLabel, currencyPair, baseValue, value, valueLimit, reverseLimitOption, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length");
    }

    public ConditionResult emaSpread(String strategyLabel,
                                  String currencyPair,
                                  double baseValue,
                                  Double value,
                                  Double valueLimit,
                                  boolean reverseLimitOption,
                                  StrategyDataEntity strategyDataEntity) {

        return movingAverageSpread("EMA", strategyLabel, currencyPair, baseValue, value, valueLimit, reverseLimitOption, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length");
    }

    public ConditionResult doubleEmaSpread(String strategyLabel,
                                        String currencyPair,
                                        double baseValue,
                                        Double value,
                                        Double valueLimit,
                                        boolean reverseLimitOption,
                                        StrategyDataEntity strategyDataEntity) {

        return movingAverageSpread("DEMA", strategyLabel, currencyPair, baseValue, value, valueLimit, reverseLimitOption, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length");
    }

    public ConditionResult hullMaSpread(String strategyLabel,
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
    public ConditionResult movingAverageSpread(String movingAverageType,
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

        // All three keys are checked for a non-blank value before any is parsed; the first missing
        // key raises a throttled notice and ends the check with FALSE, so getConfigInt below only
        // sees keys that are present.
        if (!hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue)) {
            return ConditionResult.FALSE;
        }

        // Each key is the label with the suffix appended, e.g. label SMA1 and suffix _slow_length
        // read SMA1_slow_length, so the suffix arguments decide which settings a wrapper uses.
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);

        // Requests slowLength candles through the four-argument loadSeries, which also drops the
        // label's absolute _offset of newest candles; an offset as large as the loaded count
        // yields an empty series and FALSE on the next line.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, slowLength);
        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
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

        // Both averages are read at the last bar of the loaded series, which after an offset cut
        // is offset candles before the newest one, so the spread describes that older candle.
        double slowMa = slowMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fastMa = fastMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        // lowMa is the smaller of the two averages; only the non-reverse branch below uses it,
        // measuring baseValue against whichever average is lower at the moment.
        double lowMa = fastMa < slowMa ? fastMa : slowMa;

        // Both averages must be nonzero; otherwise the signal is FALSE and the entity is left
        // untouched.
        if (slowMa != 0 && fastMa != 0) {
            double spread;
            ConditionResult signalResult;

            // The reverse option measures fast against slow: fast 102 and slow 100 give 2.0.
            // Otherwise baseValue is measured against the lower of the two averages: base 99 and
            // lowMa 100 give -1.0.
            if (reverseLimitOption == true) {
                spread = (fastMa / slowMa - 1) * 100;
                // valueWithinLimits compares the spread with the strict rangeResult rules and
                // itself writes current and entry values; the writes further down repeat them once
                // the NaN test has passed.
                signalResult = valueWithinLimits(NumConverter.toNum(spread), value, valueLimit, strategyDataEntity);
            } else {
                spread = (baseValue / lowMa - 1) * 100;
                signalResult = valueWithinLimits(NumConverter.toNum(spread), value, valueLimit, strategyDataEntity);
            }

            // Both averages are nonzero here, so a NaN spread can only come from a NaN average or
            // a NaN baseValue; it replaces whatever result valueWithinLimits gave with FALSE and
            // skips the final writes.
            if (Double.isNaN(spread)) {
                return ConditionResult.FALSE;
            }

            // The entity ends with the spread computed on whichever branch ran, so the display
            // shows fast-versus-slow on the reverse path and baseValue-versus-lower-average
            // otherwise.
            strategyDataEntity.setCurrentValue(spread);
            strategyDataEntity.setEntryValue(value);
            return signalResult;
        }

        return ConditionResult.FALSE;
    }

    /**
     * crossCandles below 1 gives FALSE, with a notification only when cachedLog lets it through.
     */
    public ConditionResult movingAverageCross(String movingAverageType,
                                           String strategyLabel,
                                           final String pair,
                                           Double value,
                                           Double valueLimit,
                                           StrategyDataEntity strategyDataEntity,
                                           String candlePeriodConfigValue,
                                           String slowLengthConfigValue,
                                           String fastLengthConfigValue,
                                           String crossCandlesConfigValue) {

        if (!hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue, crossCandlesConfigValue)) {
            return ConditionResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + crossCandlesConfigValue);

        // Zero or negative cross candles would give crossedRecently no step to look back on, so
        // the check stops with FALSE instead; the notice key 'crossCandles' is shared by every
        // label and throttled with a window of 15.
        if (crossCandles <= 0) {
            String message = "cross candles should be at least 1";
            if (DisplayThrottle.tryNotifyLogged("crossCandles", message, 15, logger)) {
                EvmeRoService.addNotification(message);
            }

            return ConditionResult.FALSE;
        }

        // Candles are requested only after the cross-candle setting passed, with slowLength
        // candles plus the label's absolute _offset, as in movingAverageSpread.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, slowLength);

        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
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

        // Both averages come from the last bar; crossedRecently later reads earlier bars from
        // these same indicator objects, so the current and past spreads use one calculation.
        double slowMa = slowMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double fastMa = fastMaIndicator.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();

        // A zero average would make the spread below infinite, so it is treated as no signal and
        // the entity is left as it was.
        if (slowMa == 0 || fastMa == 0) {
            return ConditionResult.FALSE;
        }

        // The spread here is always fast against slow: fast 99 and slow 100 give -1.0; unlike
        // movingAverageSpread there is no baseValue and no reverse option.
        double spread = (fastMa / slowMa - 1) * 100;

        // value is unboxed to a double for this call, so a null value throws; its sign picks
        // whether an upward or a downward cross is searched for.
        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), slowMaIndicator, fastMaIndicator);

        // Range test with the strict rangeResult rules; as a side effect it writes the spread and
        // value into the entity, before the cross and range outcomes are combined below.
        ConditionResult signalResult = valueWithinLimits(NumConverter.toNum(spread), value, valueLimit, strategyDataEntity);

        // Combines both tests: a spread that is in range without a recent cross becomes
        // FALSE_CROSS. A recent cross whose spread result is exactly FALSE becomes FALSE_SPREAD;
        // FALSE_SM and FALSE_LE pass through unchanged.
        if (!isCrossActive && signalResult.getBoolean()) {
            signalResult = ConditionResult.FALSE_CROSS;
        }

        if (isCrossActive && signalResult.equals(ConditionResult.FALSE)) {
            signalResult = ConditionResult.FALSE_SPREAD;
        }

        // These writes come after the outcome is combined, so the entity shows the spread and
        // value whether the result is TRUE or one of the FALSE variants.
        strategyDataEntity.setCurrentValue(spread);
        strategyDataEntity.setEntryValue(value);
        // Stores the lowercased enum name, for example "false_cross" or "true", instead of the
        // plain "true"/"false" that the spread checks store. This line overwrites the value set
        // just above.
        return signalResult;
    }

    /**
     * The four cross wrappers differ only in the average type and add <label>_cross_candles.
     */
    public ConditionResult smaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCross("SMA", strategyLabel, currencyPair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length",
                "_fast_length", "_cross_candles");
    }

    public ConditionResult emaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCross("EMA", strategyLabel, currencyPair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length",
                "_fast_length", "_cross_candles");
    }

    public ConditionResult doubleEmaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCross("DEMA", strategyLabel, currencyPair, value, valueLimit, strategyDataEntity,
                "_candle_period", "_slow_length", "_fast_length", "_cross_candles");
    }

    public ConditionResult hullMaCross(String strategyLabel, String currencyPair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {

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

            // Both lines are read at the same earlier bar; the spread there is compared with the
            // current spread only by its sign, never by its size.
            double slow = slowIndicator.getValue(slowIndex).doubleValue();
            double fast = fastIndicator.getValue(fastIndex).doubleValue();

            // A slow value of 0 at that bar gives an infinite spread2, or NaN when fast is also 0;
            // a NaN fails both sign tests below, so the loop simply moves on to the next older
            // bar.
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

        // Reached when no bar in the window had the opposite sign, or when the loop never ran
        // because crossCandles is 0 or less.
        return false;
    }

    /**
     * Tests the price value against levels measured down from the upper Bollinger band in percent
     * of the band width: valueLimit gives the first level and value2 an optional second one. The
     * bands are an SMA of the closes plus and minus std standard deviations, both over length
     * bars.
     */
    public ConditionResult bollingerRangeCheck(String strategyLabel,
                                            String pair,
                                            Num value,
                                            double valueLimit,
                                            double value2,
                                            StrategyDataEntity strategyDataEntity) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return ConditionResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        // Since _std must be non-blank to pass the settings check above, the '2' default does not
        // stand in for a missing _std here.
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        // Only length candles (plus the label's absolute _offset) are requested, so when that many
        // load the SMA and standard deviation cover exactly the loaded closes.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        StandardDeviationIndicator sd = new StandardDeviationIndicator(closePrice, length);
        SMAIndicator sma = new SMAIndicator(closePrice, length);
        BollingerBandsMiddleIndicator bollingerBandsMiddleIndicator = new BollingerBandsMiddleIndicator(sma);
        BollingerBandsLowerIndicator bollingerBandsLowerIndicator = new BollingerBandsLowerIndicator(bollingerBandsMiddleIndicator, sd,
                NumConverter.toNum(std));
        BollingerBandsUpperIndicator bollingerBandsUpperIndicator = new BollingerBandsUpperIndicator(bollingerBandsMiddleIndicator, sd,
                NumConverter.toNum(std));
        // Band width in price units at the last bar, e.g. upper 110 and lower 90 give 20; both
        // levels below are fractions of it.
        Num bandwidth = bollingerBandsUpperIndicator.getValue(series.getEndIndex())
            .minus(bollingerBandsLowerIndicator.getValue(series.getEndIndex()));

        // Example: upper 110, width 20 and valueLimit 25 place the first level at 110 - 20 * 25 /
        // 100 = 105; a valueLimit of 100 would put it on the lower band.
        Num firstBollingerValue = levelFromUpper(bollingerBandsUpperIndicator.getValue(series.getEndIndex()),
            bandwidth, valueLimit);
        Num secondBollingerValue = levelFromUpper(bollingerBandsUpperIndicator.getValue(series.getEndIndex()),
            bandwidth, value2);

        ConditionResult signalResult;

        // A zero value2 means a single threshold. Otherwise the range (min, max) is open: above
        // max gives FALSE_LE, and at or below min gives FALSE_SM.
        if (value2 != 0) {
            double min = Math.min(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());
            double max = Math.max(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());

            // Both ends are strict: with levels 100 and 105, value 102 gives TRUE, 106 FALSE_LE,
            // and 99, exactly 100 or exactly 105 give FALSE_SM.
            signalResult = (value.doubleValue() > min && value.doubleValue() < max ? ConditionResult.TRUE : ConditionResult.FALSE_SM);
            if (value.doubleValue() > max) {
                signalResult = ConditionResult.FALSE_LE;
            }
        } else {
            // Single-level test: the value must be strictly above the level, so with the 105 level
            // a value of exactly 105 gives FALSE.
            signalResult = value.isGreaterThan(firstBollingerValue) ? ConditionResult.TRUE : ConditionResult.FALSE;
        }

        // The bands are read again for the displayed position only; the result above does not
        // depend on these two values.
        Num bollingerLow = bollingerBandsLowerIndicator.getValue(series.getEndIndex());
        Num bollingerHigh = bollingerBandsUpperIndicator.getValue(series.getEndIndex());

        // Stores 100 minus the price's percent position between the bands, so the lower band maps
        // to 100 and the upper band to 0. Lower 90, upper 110 and value 95 give 100 - 25 = 75.
        strategyDataEntity.setCurrentValue(NumConverter.toNum(100)
            .minus(value.minus(bollingerLow)
                .dividedBy(bollingerHigh.minus(bollingerLow))
                .multipliedBy(NumConverter.toNum(100))).doubleValue());
        // Only the current value is written by this check; the entry value stays as the entity
        // already had it.
        return signalResult;
    }

    /**
     * Compares a current value with a DCA buy trigger for a position; positionEntity is read only
     * for its buy count, used in the log message.
     */
    public ConditionResult buyTimesTrigger(double currentValue, double triggerValue, StrategyDataEntity strategyDataEntity, PositionEntity positionEntity) {
        // The log names the next buy as boughtTimes + 1.
        if (Util.getConfigInt(ConfigSection.DCA, "max_buy_times") == 0 && triggerValue == 0) {
            // This notice only goes to the log, with no notification; the throttle key 'DCA-BT' is
            // the same for every position, so one position's message can hold back another's
            // within the window of 5.
            DisplayThrottle.tryNotifyLogged("DCA-BT", String.format("Buy trigger %s not specified", positionEntity.getBoughtTimes() + 1), 5, logger);
            return ConditionResult.FALSE;
        }

        // Only a negative trigger can fire, and only when currentValue is strictly below it.
        // Trigger -3 with current -3.5 gives TRUE; a trigger of 0 or above is always FALSE.
        ConditionResult signalResult = triggerValue < 0 && currentValue < triggerValue ? ConditionResult.TRUE : ConditionResult.FALSE;

        // Only the current value is written, on TRUE and FALSE alike; the trigger is not stored as
        // an entry value.
        strategyDataEntity.setCurrentValue(currentValue);
        return signalResult;
    }

    /**
     * Passes a null ticker, so callers must not use this for FIXEDPRICE, LOWATRBAND or
     * HIGHATRBAND, which read prices from the ticker.
     */
    public Num strategyValue(TradeStrategyHolder tradeStrategyHolder, String pair) {
        // With offset 0 the value methods that load with an explicit offset read from the newest
        // candles; the label's _offset is only added when calculateIndicator supplies it.
        return strategyValueWithTicker(tradeStrategyHolder, pair, null, 0);
    }

    /**
     * Maps a strategy type to its current indicator value; unknown types give NaN. Both ATR band
     * types are measured at the ticker's lowest ask.
     */
    public Num strategyValueWithTicker(TradeStrategyHolder tradeStrategyHolder, String pair, Ticker ticker, int offset) {
        // offset is passed on to every value method that takes one; FIXEDPRICE, CHANGEPERCENTAGE,
        // FUNDINGRATE and BTCDOMINANCE read no candles by offset and ignore it.
        switch (tradeStrategyHolder.getStrategy()) {
            case RSI:
                return rsiValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case STOCHRSIK:
                return stochRsiKValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case STOCHRSID:
                return stochRsiDValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case STOCH:
                return stochValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case MACD:
                return macdHistogramValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case BBWIDTH:
                return bollingerBandWidthValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case OBV:
                return obvChangeValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case PDHIGH:
                return previousDayHighValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case PDCLOSE:
                return previousDayCloseValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case PDLOW:
                return previousDayLowValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case FIXEDPRICE:
                return fixedPriceValue(tradeStrategyHolder.getStrategyLabel(), ticker);
            case LOWATRBAND:
                // LOWATRBAND and HIGHATRBAND share one method; the strategy type passed along
                // decides which end of the band the percentage is counted from.
                return atrBandValue(tradeStrategyHolder.getStrategyLabel(), pair,
                    NumConverter.toNum(ticker.getLowestAsk()), tradeStrategyHolder.getStrategy(), offset);
            case HIGHATRBAND:
                return atrBandValue(tradeStrategyHolder.getStrategyLabel(), pair,
                    NumConverter.toNum(ticker.getLowestAsk()), tradeStrategyHolder.getStrategy(), offset);
            case ATRPERCENTAGE:
                return atrPercentageValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case CHANGEPERCENTAGE:
                return changePercentageValue(pair, ticker);
            case VWAPPERCENTAGE:
                return vwapPercentageValue(tradeStrategyHolder.getStrategyLabel(), pair, false, offset);
            case MVWAPPERCENTAGE:
                return vwapPercentageValue(tradeStrategyHolder.getStrategyLabel(), pair, true, offset);
            case LOWKELTNERCHANNEL:
            case HIGHKELTNERCHANNEL:
                // The low and high channel cases share one method and differ only through the
                // holder's isHighBand, which flips the position inside bandPosition; the Bollinger
                // cases below work the same way.
                return keltnerChannelValue(tradeStrategyHolder.getStrategyLabel(), pair, ticker, tradeStrategyHolder.isHighBand(), offset);
            case LOWBB:
            case HIGHBB:
                return bollingerPositionValue(tradeStrategyHolder.getStrategyLabel(), pair, ticker, tradeStrategyHolder.isHighBand(), offset);
            case FUNDINGRATE:
                // The rate is scaled to percent, so 0.0001 becomes 0.01; a null ticker or a null
                // rate gives NaN instead of throwing.
                return ticker == null || ticker.getFundingRate() == null ? NaN.NaN : NumConverter.toNum(ticker.getFundingRate().doubleValue() * 100);
            case MACDPERCENTAGE:
                return macdPercentageValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case PDOPEN:
                return previousDayOpenValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case CANDLE:
                return candleValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case SMALINE:
            case EMALINE:
            case DEMALINE:
            case HMALINE:
            case TEMALINE:
            case WMALINE:
            case VWMALINE:
            case SMMALINE:
                // movingAverageType strips the trailing LINE, so SMMALINE becomes SMMA and
                // VWMALINE becomes VWMA for the movingAverage switch.
                return movingAverageLineValue(movingAverageType(tradeStrategyHolder.getStrategy()), tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case MFI:
                return moneyFlowValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case ADX:
                return adxValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case CCI:
                return cciValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case KDJ:
                return kdjValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case PARABOLICSAR:
                return parabolicSarValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case PIVOTPOINT:
            case DEMARKREVERSAL:
            case FIBONACCIREVERSAL:
                // The three pivot types share pivotValue, which branches on the strategy type
                // passed along.
                return pivotValue(tradeStrategyHolder.getStrategyLabel(), pair, tradeStrategyHolder.getStrategy(), offset);
            case LINEARREGRESSION:
                return linearRegressionValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case BTCDOMINANCE:
                return btcDominanceValue(tradeStrategyHolder.getStrategyLabel());
            case RANGEFILTER:
                return rangeFilterValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            case CIPHERTWISTER:
                return cipherTwisterValue(tradeStrategyHolder.getStrategyLabel(), pair, offset);
            default:
                // Types without a case here, CROSSOVER and CROSSUNDER among them, give NaN;
                // calculateIndicator handles the two cross types before it ever reaches this
                // switch.
                return NaN.NaN;
        }
    }

    /**
     * RSI of the closes through SmoothedRsiIndicator, read at the last bar of a series already
     * shortened by offset; NaN when settings are missing or no candles load.
     */
    private Num rsiValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");

        // Requests at least 250 candles even for short lengths; length 14 still loads 250.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, length), offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        SmoothedRsiIndicator rsi = new SmoothedRsiIndicator(closePrice, length);

        // Reads "<quote currency>_DEBUG_RSI" from the hot config. A non-blank value is parsed with
        // Boolean.valueOf (only "true", in any case, is true) and remembered per pair. A blank
        // value leaves the last remembered flag in effect, and pairs never set default to off.
        String debug = Util.getConfigString(ConfigSection.HOTCONFIG, String.format("%s_DEBUG_RSI", Util.getCoinCurrency(pair)));
        if (StringUtils.isNotBlank(debug)) {
            debugRsiOverrides.put(pair, Boolean.valueOf(debug));
        }
        // getOrDefault leaves pairs without an entry off without adding them to the map, so the
        // map only grows for pairs whose debug setting was ever non-blank.
        if (debugRsiOverrides.getOrDefault(pair, false)) {
            // The log line shows the RSI value, the length, the last close and the end index
            // (labelled as Candles), which is one less than the number of loaded bars.
            logger.info("{} - RSIv {} - Length {} - Close {} -- Candles {}",
                pair,
                rsi.getValue(rsi.getTimeSeries().getEndIndex()),
                length,
                closePrice.getValue(rsi.getTimeSeries().getEndIndex()),
                closePrice.getTimeSeries().getEndIndex()
            );
        }

        // Read at the same end index the debug line printed, so the logged and returned RSI agree.
        return rsi.getValue(rsi.getTimeSeries().getEndIndex());
    }

    /**
     * Position of a ticker price within a band around a candle's open, whose half-width is the
     * configured moving average times _multiplier; LOWATRBAND counts from the low band and
     * HIGHATRBAND from the high band.
     */
    private Num atrBandValue(String strategyLabel, String pair, Num tickerPrice, StrategyType strategyType, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        String movingAverageType = Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + "_indicator", "EMA");
        double multiplier = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_multiplier", "1");

        // Loads the newest candles with offset 0, so neither the offset argument nor the label's
        // _offset shortens the series; the offset only moves the bar index used below.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, length), 0);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        // MovingAverageIndicator is built from the type name (EMA by default), the whole series
        // and length; its value at the chosen bar becomes the band's half-width before scaling.
        MovingAverageIndicator movingAverageIndicator = new MovingAverageIndicator(movingAverageType, series, length);

        // The sign of offset is ignored, so -2 and 2 both read the bar two before the last.
        int index = series.getEndIndex() - Math.abs(offset);

        // Half-width of the band: the moving-average value at that bar times the multiplier.
        // Defaults are EMA, multiplier 1 and offset 0.
        Num atr = movingAverageIndicator.getValue(index).multipliedBy(NumConverter.toNum(multiplier));

        // The band is centred on the open of the same bar the average was read at, not on that
        // bar's close.
        Num openPrice = series.getBar(index).getOpenPrice();

        // Example: open 100 and a half-width of 5 give bands 95 and 105, ten apart; the position
        // below is measured across that distance.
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

    /**
     * The configured moving average at the offset bar as a percent of the newest close; the series
     * itself is loaded without any offset.
     */
    private Num atrPercentageValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        String movingAverageType = Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + "_indicator", "EMA");

        // Loaded with offset 0 as in atrBandValue; only the average's index is shifted by the
        // absolute offset, while the close stays the newest one.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, length), 0);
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

    /**
     * Bollinger band width of the closes over length bars with _std deviations (a required
     * setting), read at the last bar of the offset-shortened series.
     */
    private Num bollingerBandWidthValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        // At least 250 candles are requested even for a short length, plus the offset that
        // loadSeries cuts off again.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, length), offset);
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

        // Read at the end index of the already shortened series, so an offset of 2 reads the width
        // two candles before the newest one.
        return bandWidth.getValue(bandWidth.getTimeSeries().getEndIndex());
    }

    /**
     * High of the bar before the last in the label's candle period; only with a period of 86400
     * seconds is that bar the previous day.
     */
    private Num previousDayHighValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");

        // Two candles plus the offset are requested; the value comes from the older of the last
        // two bars that remain after the cut.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        // The value comes from the bar before the last, so a single bar is not enough.
        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }

        // getMaxPrice is ta4j's high of that bar.
        return series.getBar(series.getEndIndex() - 1).getMaxPrice();
    }

    /**
     * Close of the bar before the last, with the same loading and bar-count rules as
     * previousDayHighValue.
     */
    private Num previousDayCloseValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");

        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }

        return series.getBar(series.getEndIndex() - 1).getClosePrice();
    }

    /**
     * Low of the bar before the last, loaded and checked the same way as previousDayHighValue.
     */
    private Num previousDayLowValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");

        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }

        return series.getBar(series.getEndIndex() - 1).getMinPrice();
    }

    /**
     * Returns one of three ticker prices chosen by _source; no candles are read, so neither an
     * offset nor the candle settings affect it.
     */
    private Num fixedPriceValue(String strategyLabel, Ticker ticker) {

        if (!hasIndicatorSettings(strategyLabel, "_source")) {
            return NaN.NaN;
        }

        // _source must be non-blank to pass the check above, so toUpperCase below always has a
        // string to work on.
        String source = Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + "_source");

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
                // The throttle key holds the label, so each misconfigured label gets its own
                // notice.
                if (DisplayThrottle.tryNotifyLogged(strategyLabel + "_source", message, 5, logger)) {
                    EvmeRoService.addNotification(message);
                }

                return NaN.NaN;
        }
    }

    /**
     * Requires all six settings, including _cross_candles.
     */
    public ConditionResult stochRsiCrossCheck(String strategyLabel,
                                           String pair,
                                           double value,
                                           double value2,
                                           StrategyDataEntity strategyDataEntity) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles")) {
            return ConditionResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_D");
        // A _cross_candles of 0 or less is not rejected here; crossedRecently then runs no step,
        // reports no cross, and the result can only be FALSE_CROSS or FALSE.
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_cross_candles");

        // At least 250 candles are requested, plus the label's absolute _offset; _stoch_length, _K
        // and _D do not raise the count.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, rsiLength));
        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        // This uses ta4j's RSIIndicator, while rsiValue uses SmoothedRsiIndicator for the plain
        // RSI strategy, so the two RSI readings can differ for the same settings.
        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        // Chain: RSI of the closes, its stochastic over _stoch_length, K as an SMA of that over
        // _K, and D as an SMA of K over _D.
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator stochRsiK = new SMAIndicator(stochRsi, stochK);
        SMAIndicator stochRsiD = new SMAIndicator(stochRsiK, stochD);

        // D at the last bar is the divisor of the spread on the next line.
        double signal = stochRsiD.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        // Percent by which K is above D; K 0.6 and D 0.5 give 20. When both are 0 the division is
        // 0/0, giving NaN and a FALSE result below.
        double spread = ((stochRsiK.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue() / signal) - 1) * 100;

        if (Double.isNaN(spread)) {
            return ConditionResult.FALSE;
        }

        // D is passed as the slow line and K as the fast line, so crossedRecently computes K/D -
        // 1, matching the spread above.
        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), stochRsiD, stochRsiK);

        // Only the spread is written; the entry value is left as the entity had it.
        strategyDataEntity.setCurrentValue(spread);

        // This uses the inclusive isValueWithinLimits, whereas stochRsiRangeCheck uses the strict
        // valueWithinLimits for the same configuration.
        boolean valueWithinLimits = isValueWithinLimits(NumConverter.toNum(spread), value, value2);

        // Outcome table: in range without a cross gives FALSE_CROSS, a cross out of range gives
        // FALSE_SPREAD, both give TRUE, and neither gives FALSE.
        if (!isCrossActive && valueWithinLimits) {
            return ConditionResult.FALSE_CROSS;
        } else if (isCrossActive && !valueWithinLimits) {
            return ConditionResult.FALSE_SPREAD;
        } else {
            return isCrossActive ? ConditionResult.TRUE : ConditionResult.FALSE;
        }
    }

    /**
     * Requires the same six settings as stochRsiCrossCheck.
     */
    public ConditionResult stochRsiRangeCheck(String strategyLabel,
                                           String pair,
                                           double value,
                                           double value2,
                                           StrategyDataEntity strategyDataEntity) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles")) {
            return ConditionResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_D");
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_cross_candles");

        // Loaded the same way as in stochRsiCrossCheck, at least 250 candles plus the label's
        // absolute _offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, rsiLength));
        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        RSIIndicator rsi = new RSIIndicator(closePrice, rsiLength);
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochLength);
        SMAIndicator stochRsiK = new SMAIndicator(stochRsi, stochK);
        SMAIndicator stochRsiD = new SMAIndicator(stochRsiK, stochD);

        double signal = stochRsiD.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue();
        double spread = ((stochRsiK.getValue(closePrice.getTimeSeries().getEndIndex()).doubleValue() / signal) - 1) * 100;

        if (Double.isNaN(spread)) {
            return ConditionResult.FALSE;
        }

        // Same cross search as stochRsiCrossCheck; a _cross_candles of 0 or less again yields no
        // cross, so this check then never returns TRUE.
        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), stochRsiD, stochRsiK);

        strategyDataEntity.setCurrentValue(spread);

        // This writes current value, entry value and a "true"/"false" positive flag. The branches
        // below overwrite positive with the lowercased enum name only for the two mismatch
        // outcomes.
        ConditionResult signalResult = valueWithinLimits(NumConverter.toNum(spread), value, value2, strategyDataEntity);

        // valueWithinLimits used the strict rangeResult rules, so a spread exactly on the lower
        // range end counts as out of range here but in range in stochRsiCrossCheck.
        if (!isCrossActive && signalResult.getBoolean()) {
            return ConditionResult.FALSE_CROSS;
        } else if (isCrossActive && !signalResult.getBoolean()) {
            return ConditionResult.FALSE_SPREAD;
        } else {
            return isCrossActive ? ConditionResult.TRUE : ConditionResult.FALSE;
        }
    }

    /**
     * K line of the stochastic RSI, read at the last bar of the offset-shortened series; _D is not
     * required because only K is computed.
     */
    private Num stochRsiKValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");

        // At least 250 candles, plus the offset argument that loadSeries cuts off again.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, rsiLength), offset);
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

    /**
     * D line of the stochastic RSI, an SMA of K over _D; _K is required as well because K feeds
     * it.
     */
    private Num stochRsiDValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_K", "_D")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_D");

        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, rsiLength), offset);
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

    /**
     * Stochastic RSI with shared fallback settings: each of candle period, RSI length and
     * stochastic length comes from the label when set, otherwise from RSI_candle_period,
     * RSI_length or STOCH_length.
     */
    private Num stochRsiWithFallback(String strategyLabel, String pair) {

        // Presence is tested with != null, so a blank label setting still counts as present and is
        // handed to getConfigInt rather than replaced by the fallback.
        int candlePeriod = (Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + "_candle_period") != null
            ? Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period")
            : Util.getConfigInt(ConfigSection.INDICATORS, "RSI_candle_period"));

        int rsiLength = (Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + "_rsi_length") != null
            ? Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length")
            : Util.getConfigInt(ConfigSection.INDICATORS, "RSI_length"));

        int stochRsiLength = (Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + "_stoch_length") != null
            ? Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length")
            : Util.getConfigInt(ConfigSection.INDICATORS, "STOCH_length"));

        // Requests rsiLength candles with no 250 minimum, unlike the other stochastic RSI methods,
        // and without a settings check first.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, rsiLength);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        SmoothedRsiIndicator rsi = new SmoothedRsiIndicator(closePrice, rsiLength);
        // The stochastic is returned as ta4j computes it, not scaled to 0..100 as stochRsiKValue
        // does.
        StochasticRSIIndicator stochRsi = new StochasticRSIIndicator(rsi, stochRsiLength);

        Num value = stochRsi.getValue(stochRsi.getTimeSeries().getEndIndex());
        // A stochastic of exactly 0 is returned as NaN, the same value an empty series gives.
        if (value.isZero()) {
            return NaN.NaN;
        }

        return value;
    }

    /**
     * Stochastic oscillator of the closes between the high and low of length bars, smoothed twice,
     * K over _K and D over _D; the D line is returned.
     */
    private Num stochValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        // K defaults to 1, where the SMA returns the raw %K, and D defaults to 3. The returned D
        // line is not rescaled.
        int K = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_K", "1");
        // Example: with K 1 and D 3 the result is a three-bar SMA of the raw oscillator.
        int D = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_D", "3");

        // Requests length candles plus the offset; the _K and _D smoothing does not raise the
        // count.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length, offset);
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

    /**
     * MACD histogram of the closes: the fast EMA minus the slow EMA, less an EMA of that
     * difference over _signal.
     */
    private Num macdHistogramValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_fast_length", "_slow_length", "_signal")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int fast = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_fast_length");
        int slow = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_slow_length");
        // _signal is among the required settings above, so the '9' default does not replace a
        // blank value.
        int signal = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_signal", "9");

        // Requests _slow_length candles plus the offset; the signal EMA adds nothing to the count.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, slow, offset);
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

    /**
     * Kijun-sen of the pair, configured through the label-less keys _KS_candle_period and
     * _KS_length.
     */
    private Num ichimokuKijunValue(String pair) {

        if (!hasIndicatorSettings("_KS_candle_period", "_KS_length")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, "_KS_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, "_KS_length");

        // An empty label is not null, so loadSeries still reads the closed-candle, candle-type and
        // offset keys, each with nothing before its suffix.
        TimeSeries series = loadSeries("", pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }

        IchimokuKijunSenIndicator ichimokuKijunSenIndicator = new IchimokuKijunSenIndicator(series, length);

        // Reads index 0, the first bar of the loaded series, not its last.
        return ichimokuKijunSenIndicator.getValue(0);
    }

    /**
     * Relative change of on-balance volume between the newest bar and the bar _signal candles
     * earlier, computed on the newest length + 1 bars.
     */
    private Num obvChangeValue(String strategyLabel, String pair, int offset) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_signal")) {
            return NaN.NaN;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        // _signal is among the required settings above, so the '1' default does not replace a
        // blank value.
        int signal = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + "_signal", "1");

        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length, offset);
        // getSubSeries excludes its end argument, hence the + 1; the window holds the last length
        // + 1 bars, and OBV restarts at its first bar, so only volume inside the window counts.
        TimeSeries subSeries = series.getSubSeries(series.getEndIndex() - length, series.getEndIndex() + 1);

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
    public ConditionResult valueInLimitRange(Num currentValue, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {
        if (currentValue.isNaN()) {
            return ConditionResult.FALSE;
        }

        // A negative limit is replaced by 0, with a notification only when cachedLog lets it
        // through.
        if (valueLimit < 0) {
            valueLimit = 0.0;
            if (DisplayThrottle.tryNotifyLogged("invalidrsivalue", "Invalid buy_value_limit using 0 instead", 5, logger)) {
                EvmeRoService.addNotification("Invalid buy_value_limit using 0 instead");
            }
        }

        ConditionResult signalResult = ConditionResult.FALSE;

        // The direction here is the reverse of rangeResult. With a zero limit, TRUE needs current
        // < value. In a range, falling below min is FALSE_LE, and reaching or passing
        // max is FALSE_SM. A negative value leaves the result FALSE.
        if (value >= 0 && valueLimit == 0) {
            // Example: value 30 with no limit gives TRUE for 25 and FALSE for 30 or 35.
            signalResult = (currentValue.doubleValue() < value ? ConditionResult.TRUE : ConditionResult.FALSE);
        } else if (value >= 0 && valueLimit > 0) {
            // Example: value 20 and limit 40 give TRUE for 30, FALSE_LE for 15 and FALSE_SM for
            // 45; exactly 20 or exactly 40 falls through to FALSE_SM.
            double min = Math.min(value, valueLimit);
            double max = Math.max(value, valueLimit);

            signalResult = (currentValue.doubleValue() > min && currentValue.doubleValue() < max ? ConditionResult.TRUE : ConditionResult.FALSE_SM);
            if (currentValue.doubleValue() < min) {
                signalResult = ConditionResult.FALSE_LE;
            }
        }

        // All three fields are written on every non-NaN path, even when a negative value leaves
        // the result FALSE; the stored limit is the one after any reset to 0.
        strategyDataEntity.setCurrentValue(currentValue.doubleValue());
        strategyDataEntity.setEntryValue(value);
        strategyDataEntity.setEntryValueLimit(valueLimit);
        return signalResult;
    }

    /**
     * value and valueLimit are unboxed by rangeResult, so neither may be null.
     */
    public ConditionResult valueWithinLimits(Num currentValue, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity) {
        return valueWithinLimitsMode(currentValue, value, valueLimit, strategyDataEntity, false);
    }

    /**
     * A NaN current value returns FALSE before any entity field is written, so the entity keeps
     * whatever the previous evaluation left there.
     */
    public ConditionResult valueWithinLimitsMode(Num currentValue, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity, boolean modeBear) {
        if (currentValue.isNaN()) {
            return ConditionResult.FALSE;
        }

        // The result is computed before the entity is touched; both writes then follow for every
        // outcome, so only a NaN input leaves the entity unchanged.
        ConditionResult signalResult = rangeResult(currentValue.doubleValue(), value, valueLimit, modeBear);

        strategyDataEntity.setCurrentValue(currentValue.doubleValue());
        strategyDataEntity.setEntryValue(value);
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

        // Plain single threshold (zero limit, not bear, value 0 or more) is inclusive: current
        // equal to value passes here, while rangeResult needs it strictly above.
        if (value >= 0 && valueLimit == 0 && modeBear == false) {
            result = (currentValue.doubleValue() >= value);
        } else if (modeBear == false && !(value < 0) || valueLimit != 0) {
            // A zero value with a nonzero limit matches no range and leaves the result false, e.g.
            // value 0 and limit 5 reject 3.
            if (value != 0 && valueLimit != 0) {
                double min = Math.min(value, valueLimit);
                double max = Math.max(value, valueLimit);

                // Example: value 1 and limit 3 accept 1 and 2.5 but reject 3 and 0.5.
                result = (currentValue.doubleValue() >= min && currentValue.doubleValue() < max);
            }
        } else {
            // Reached only with a zero limit and either bear mode or a negative value.
            result = (currentValue.doubleValue() <= value);
        }

        return result;
    }

    /**
     * Unlike isValueWithinLimitsMode, every bound here is strict. Example with value 1 and
     * valueLimit 3: current 2 gives TRUE, 3.5 gives FALSE_LE, and 0.5 or exactly 3
     * give FALSE_SM. With a zero limit and value < 0 (or modeBear), TRUE needs current <
     * value.
     */
    public ConditionResult rangeResult(double currentValue, double value, double valueLimit, boolean modeBear) {
        ConditionResult signalResult = ConditionResult.FALSE;

        // Example with value 5 and no limit: 6 gives TRUE, while 5 and 4 give FALSE.
        if (value >= 0 && valueLimit == 0 && modeBear == false) {
            signalResult = (currentValue > value ? ConditionResult.TRUE : ConditionResult.FALSE);
        } else if (modeBear == false && !(value < 0) || valueLimit != 0) {
            // A zero value with a nonzero limit leaves the result FALSE.
            if (value != 0 && valueLimit != 0) {
                double min = Math.min(value, valueLimit);
                double max = Math.max(value, valueLimit);

                signalResult = (currentValue > min && currentValue < max ? ConditionResult.TRUE : ConditionResult.FALSE_SM);
                if (currentValue > max) {
                    signalResult = ConditionResult.FALSE_LE;
                }
            }
        } else {
            // Example: bear mode with value 5 and no limit gives TRUE for 4 and FALSE for 5.
            signalResult = (currentValue < value ? ConditionResult.TRUE : ConditionResult.FALSE);
        }

        return signalResult;
    }

    /**
     * Mirror of bollingerRangeCheck measured up from the lower band: value and value2 are
     * percentages of the band width above the lower band, and the stored position is not inverted.
     */
    public ConditionResult bollingerPercentLowerRange(String strategyLabel,
                                                   String pair,
                                                   Num currentValue,
                                                   double value,
                                                   double value2,
                                                   StrategyDataEntity strategyDataEntity) {

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return ConditionResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length);
        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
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

        // Example: lower 90, width 20 and value 25 give a level of 90 + 5 = 95; a value of 100
        // would put it on the upper band.
        Num firstBollingerValue = levelFromLower(bollingerBandsLowerIndicator.getValue(series.getEndIndex())
            , bandwidth, value);
        Num secondBollingerValue;
        ConditionResult signalResult;

        // Mirror of bollingerRangeCheck, built from the lower band. Below min gives
        // FALSE_LE, at or above max gives FALSE_SM, and a single threshold
        // needs current below the level.
        if (value2 != 0) {
            // The second level is computed only in range mode; with value2 0 it is never needed.
            secondBollingerValue = levelFromLower(bollingerBandsLowerIndicator.getValue(series.getEndIndex())
                , bandwidth, value2);
            double min = Math.min(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());
            double max = Math.max(firstBollingerValue.doubleValue(), secondBollingerValue.doubleValue());

            // Both ends strict: a current value exactly on min or on max gets FALSE_SM.
            signalResult = (currentValue.doubleValue() > min && currentValue.doubleValue() < max ? ConditionResult.TRUE : ConditionResult.FALSE_SM);
            if (currentValue.doubleValue() < min) {
                signalResult = ConditionResult.FALSE_LE;
            }
        } else {
            // Single level: the current value must be strictly below it, so with the 95 level a
            // current value of exactly 95 gives FALSE.
            signalResult = (currentValue.isLessThan(firstBollingerValue) ? ConditionResult.TRUE : ConditionResult.FALSE);
        }

        Num bollingerLow = bollingerBandsLowerIndicator.getValue(series.getEndIndex());
        Num bollingerHigh = bollingerBandsUpperIndicator.getValue(series.getEndIndex());

        // Percent position between the bands without inversion: the lower band maps to 0 and the
        // upper band to 100. A NaN result is stored as 0.
        Num newCurrentValue = currentValue.minus(bollingerLow).dividedBy(bollingerHigh.minus(bollingerLow)).multipliedBy(NumConverter.toNum(100));

        if (newCurrentValue.isNaN()) {
            newCurrentValue = NumConverter.toNum(0);
        }

        // Only the position is written; no entry value is stored by this check.
        strategyDataEntity.setCurrentValue(newCurrentValue.doubleValue());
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

        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_length", "_std")) {
            return false;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_length");
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + "_std", "2");

        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length);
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
        // Band width in price units at the last bar, used to place the level below the upper band.
        Num bandwidth = bollingerBandsUpperIndicator.getValue(series.getEndIndex()).minus(bollingerBandsLowerIndicator.getValue(series.getEndIndex()));
        // Inclusive: a current value exactly on the level passes. Example: upper 110, width 20 and
        // value 25 put the level at 105, and 105 returns true.
        boolean result = currentValue.isGreaterThanOrEqual(levelFromUpper(bollingerBandsUpperIndicator.getValue(series.getEndIndex())
            , bandwidth
            , value
        ));

        Num bollingerLow = bollingerBandsLowerIndicator.getValue(series.getEndIndex());
        Num bollingerHigh = bollingerBandsUpperIndicator.getValue(series.getEndIndex());

        // Written after the test and whatever its outcome, so true and false results both show the
        // inverted position.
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

        if (!hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue)) {
            return false;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);

        // Requests slowLength candles plus the label's absolute _offset, as in
        // movingAverageSpread.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, slowLength);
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
        // Same lower average as in movingAverageSpread; the operands are written the other way
        // round but the chosen value is identical.
        double lowMa = slowMa < fastMa ? slowMa : fastMa;

        double spread;

        // No zero-average test precedes this: a zero divisor gives an infinite spread, which
        // passes the NaN test below; only 0/0 gives NaN.
        if (reverseLimitOption == true) {
            spread = (fastMa / slowMa - 1) * 100;
        } else {
            spread = (baseValue / lowMa - 1) * 100;
        }

        if (Double.isNaN(spread)) {
            return false;
        }

        // The spread is stored before the range test and without an entry value.
        strategyDataEntity.setCurrentValue(spread);

        // Inclusive isValueWithinLimits rules apply here, where movingAverageSpread uses the
        // strict rangeResult ones, so a spread exactly on the lower end passes only here.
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

    /**
     * value and valueLimit are primitive doubles in this and the next two wrappers and are boxed
     * on the call; smaSpreadCheck takes them as Double.
     */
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
    public ConditionResult movingAverageCrossByValue(String movingAverageType,
                                                  String strategyLabel,
                                                  final String pair,
                                                  double value,
                                                  double valueLimit,
                                                  StrategyDataEntity strategyDataEntity,
                                                  String candlePeriodConfigValue,
                                                  String slowLengthConfigValue,
                                                  String fastLengthConfigValue,
                                                  String crossCandlesConfigValue) {

        if (!hasIndicatorSettings(strategyLabel, candlePeriodConfigValue, slowLengthConfigValue, fastLengthConfigValue, crossCandlesConfigValue)) {
            return ConditionResult.FALSE;
        }

        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + candlePeriodConfigValue);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + slowLengthConfigValue);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + fastLengthConfigValue);
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + crossCandlesConfigValue);

        if (crossCandles <= 0) {
            String message = "cross candles should be at least 1";
            if (DisplayThrottle.tryNotifyLogged("crossCandles", message, 15, logger)) {
                EvmeRoService.addNotification(message);
            }

            return ConditionResult.FALSE;
        }

        // Requests slowLength candles plus the label's absolute _offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, slowLength);

        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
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

        // No zero-average test here: a slow average of 0 gives an infinite spread, which is stored
        // and range-tested as it is.
        double spread = (fastMa / slowMa - 1) * 100;

        // value is a primitive double in this method, so unlike movingAverageCross no unboxing can
        // fail when the cross direction is read.
        boolean isCrossActive = crossedRecently(value, spread, crossCandles, closePrice.getTimeSeries(), slowMaIndicator, fastMaIndicator);

        strategyDataEntity.setCurrentValue(spread);

        boolean valueWithinLimits = isValueWithinLimits(NumConverter.toNum(spread), value, valueLimit);

        if (!isCrossActive && valueWithinLimits) {
            return ConditionResult.FALSE_CROSS;
        } else if (isCrossActive && !valueWithinLimits) {
            return ConditionResult.FALSE_SPREAD;
        } else {
            return isCrossActive ? ConditionResult.TRUE : ConditionResult.FALSE;
        }
    }

    /**
     * The four cross-check wrappers differ only in the average type.
     */
    public ConditionResult smaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("SMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    public ConditionResult emaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("EMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    public ConditionResult doubleEmaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("DEMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    public ConditionResult hullMaCrossCheck(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity) {

        return movingAverageCrossByValue("HMA", strategyLabel, pair, value, valueLimit, strategyDataEntity, "_candle_period", "_slow_length", "_fast_length",
            "_cross_candles");
    }

    /**
     * Percent change of the last price against the close somTriggerLength candles of candlePeriod
     * seconds back.
     */
    public double getPercentageChange(String pair, long candlePeriod, int somTriggerLength) {
        // Key example: pair P, period 300 and length 288 give 'P300-288', so each pair, period and
        // length combination is cached on its own.
        String cacheKey = pair + candlePeriod + "-" + somTriggerLength;
        Pair<LocalDateTime, Double> cacheItem = somTriggerCache.get(cacheKey);
        // A cached spread is reused while its expiry is still after now.
        if (cacheItem != null && cacheItem.getKey().isAfter(Util.getDateTime())) {
            return cacheItem.getValue();
        }

        double value = Double.NaN;

        // Requests somTriggerLength candles of candlePeriod with no label, so no offset is cut and
        // no label setting applies.
        TimeSeries series = loadSeries(null, pair, candlePeriod, somTriggerLength);

        if (series.getBarCount() == 0) {
            return value;
        }

        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);

        // The ticker is looked up only after the series loaded; an empty series has already
        // returned NaN before the ticker is checked.
        Ticker ticker = evmeRoService.getTickers().get(pair);
        // A missing ticker or last price returns 0, and an empty series returns NaN. Neither
        // result is cached.
        if (ticker == null || ticker.getLast() == null) {
            return 0;
        }

        double lastPrice = ticker.getLast().doubleValue();
        // The index is clamped to the first bar: with 100 bars (0..99) and length 288 the close of
        // bar 0 is used.
        double closePriceValue = closePrice.getValue(Math.max(series.getBeginIndex(), series.getEndIndex() - somTriggerLength)).doubleValue();

        // Percent change of the last price against the close somTriggerLength bars back (default
        // 288). Close 200 and last 210 give 5.
        double spread = (lastPrice / closePriceValue - 1) * 100;

        // -100 comes from a last price of 0 and is reported as 0.
        if (spread == -100) {
            // Only exactly -100 is mapped; any other value, an infinite one from a zero close
            // included, is cached and returned as computed.
            spread = 0;
        }

        // Expires 15 seconds after now.
        somTriggerCache.put(cacheKey, new ImmutablePair<>(Util.getDateTime().plusSeconds(15), spread));
        return spread;
    }

    /**
     * Closes of five-minute (300-second) candles as a JSON array, oldest first, with no label
     * settings applied; an empty array when no candles load.
     */
    public JsonArray candleHistory(String pair, int candles) {
        Pair<LocalDateTime, JsonArray> cacheItem = candleCache.get(pair);
        if (candleCache.get(pair) != null && cacheItem.getKey().isAfter(Util.getDateTime())) {
            return cacheItem.getValue();
        }

        // Created before loading, so an empty series returns an empty array rather than null.
        JsonArray jsonArray = new JsonArray();

        // Requests candles bars; the loop below then reads candles + 1 closes ending at the last
        // bar.
        TimeSeries series = loadSeries(null, pair, 300L, candles);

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

    /**
     * Tests the ticker's percentage change from the service against one or two thresholds that are
     * always made negative, and stores the negated thresholds for display.
     */
    public ConditionResult priceChangeCheck(Ticker ticker, double value, double value2, StrategyDataEntity strategyDataEntity) {
        // The service's change is multiplied by 100 on the next line, so 0.035 becomes 3.5 before
        // rounding.
        double percentChange = evmeRoService.getPercentageChange(ticker).doubleValue();
        // The change is scaled by 100, then rounded to two decimals before any comparison.
        percentChange *= 100;
        // Rounding comes before every comparison, so -2.004 is compared as -2.0.
        percentChange = Util.roundToTwoDecimals(percentChange);

        // Both thresholds are forced negative whatever sign they are given, so 3 and -3 both
        // become -3. With value 2 and value2 5 the range is (-5, -2): -3 gives TRUE, -6 gives
        // FALSE_LE and -1 gives FALSE_SM.
        double negativeValue = Math.abs(value) * -1;
        double negativeValueLimit = Math.abs(value2) * -1;

        // Single threshold: strictly below the negative value, so with value 3 a change of exactly
        // -3 gives FALSE.
        ConditionResult signalResult = (percentChange < negativeValue ? ConditionResult.TRUE : ConditionResult.FALSE);

        // A value2 of 0 keeps the single-threshold result; any other value2 replaces it with the
        // range result.
        if (negativeValueLimit != 0) {
            double min = Math.min(negativeValue, negativeValueLimit);
            double max = Math.max(negativeValue, negativeValueLimit);

            signalResult = (percentChange > min && percentChange < max ? ConditionResult.TRUE : ConditionResult.FALSE_SM);
            if (percentChange < min) {
                signalResult = ConditionResult.FALSE_LE;
            }
        }

        // The negated thresholds are stored, not the values as configured.
        strategyDataEntity.setEntryValue(negativeValue);
        strategyDataEntity.setEntryValueLimit(negativeValueLimit);
        strategyDataEntity.setCurrentValue(percentChange);
        return signalResult;
    }

    /**
     * Picks the open buy signal for this pair. The exchange must be null, "-" or the active
     * exchange's name; the label must be null, "-" or a case-insensitive match. The type must be
     * BUY and the mode STRATEGY, the signal unprocessed and validUntil strictly in the future. The
     * latest validUntil wins, and null means none.
     */
    public TradeSignalEntity findBuySignal(String strategyLabel, String currencyPair) {
        // The filters run in order on each stored signal; validUntil is compared with the current
        // time in seconds and must be strictly later, so a signal expiring this very second is
        // skipped.
        return EvmeRoService.getTradeSignals().values().stream()
            .filter(t -> t.getCurrencyPair().equals(currencyPair))
            .filter(t -> t.getExchange() == null
                || t.getExchange().equals("-")
                || t.getExchange().equals(EvmeRoService.getActiveExchange().name()))
            .filter(t -> t.getLabel() == null || t.getLabel().equals("-") || t.getLabel().equalsIgnoreCase(strategyLabel))
            .filter(t -> t.getType().equals(TradeAction.BUY))
            .filter(t -> t.getMode().equals(OrderSource.STRATEGY))
            .filter(t -> t.getValidUntil() > Util.getDateTimeSeconds())
            .filter(t -> !t.isProcessed())
            .max(Comparator.comparing(t -> t.getValidUntil()))
            .orElse(null);
    }

    /**
     * Same filters as findBuySignal but for NORMALSELL signals.
     */
    public TradeSignalEntity findSellSignal(String strategyLabel, String currencyPair) {
        // Same filters as findBuySignal in another order; since every filter must pass, the order
        // changes nothing in the result.
        return EvmeRoService.getTradeSignals().values().stream()
            .filter(t -> t.getExchange() == null
                || t.getExchange().equals("-")
                || t.getExchange().equals(EvmeRoService.getActiveExchange().name()))
            .filter(t -> t.getLabel() == null || t.getLabel().equals("-") || t.getLabel().equalsIgnoreCase(strategyLabel))
            .filter(t -> t.getCurrencyPair().equals(currencyPair))
            .filter(t -> t.getType().equals(TradeAction.NORMALSELL))
            .filter(t -> t.getMode().equals(OrderSource.STRATEGY))
            .filter(t -> t.getValidUntil() > Util.getDateTimeSeconds())
            .filter(t -> !t.isProcessed())
            .max(Comparator.comparing(t -> t.getValidUntil()))
            .orElse(null);
    }

    /**
     * Result of a buy signal for this strategy: a label mismatch gives FALSE_LBLM, otherwise a
     * signal price, when set, is tested against the lowest ask.
     */
    public ConditionResult buySignalCheck(TradeSignalEntity tradeSignal, Ticker ticker, StrategyDataEntity strategyDataEntity, TradeStrategyHolder tradeStrategyHolder) {

        // The entity is reset first, so every early return leaves zeros and "false".
        strategyDataEntity.setCurrentValue(0.0);
        strategyDataEntity.setEntryValue(0.0);

        if (tradeSignal == null) {
            return ConditionResult.FALSE;
        }

        // Repeats the label rule of findBuySignal, so a signal passed in from elsewhere is held to
        // it too.
        if (tradeSignal.getLabel() != null
            && !tradeSignal.getLabel().equals("-")
            && !tradeSignal.getLabel().equalsIgnoreCase(tradeStrategyHolder.getStrategyLabel())) {

            // Extra signal logs depend on the DEBUG_SIGNALS setting of the PAIRS section, read
            // afresh on each call.
            if (isExtraSignalsLog()) {
                DisplayThrottle.tryNotifyLogged(tradeSignal.getId() + "buylabel", tradeSignal.getCurrencyPair() + " -- Signal label does not match", 5, logger);
            }

            // The entity keeps the zeros written at the start.
            return ConditionResult.FALSE_LBLM;
        }

        ConditionResult result = ConditionResult.TRUE;

        // A price of 0 or less sets no price condition and the result stays TRUE. Otherwise the
        // lowest ask must be strictly below it: price 100 with ask 99.5 gives TRUE.
        if (tradeSignal.getPrice() > 0) {
            // Strictly below: an ask equal to the signal price gives FALSE.
            result = (ticker.getLowestAsk().doubleValue() < tradeSignal.getPrice() ? ConditionResult.TRUE : ConditionResult.FALSE);

            if (isExtraSignalsLog()) {
                DisplayThrottle.tryNotifyLogged(tradeSignal.getId() + "buyprice", tradeSignal.getCurrencyPair() + "-- Signal price matches? " + result.getBoolean(), 5, logger);
            }
        }

        // Written on both outcomes; the entry value is the signal price, which is 0 or less when
        // the signal set no price.
        strategyDataEntity.setCurrentValue(ticker.getLowestAsk().doubleValue());
        strategyDataEntity.setEntryValue(tradeSignal.getPrice());

        if (isExtraSignalsLog()) {
            DisplayThrottle.tryNotifyLogged(tradeSignal.getId() + "willbuy", tradeSignal.getCurrencyPair() + " -- Signal will try to buy?? " + result.getBoolean(), 5, logger);
        }
        return result;
    }

    /**
     * Sell counterpart of buySignalCheck: it tests the highest bid instead of the lowest ask, and
     * its log lines leave out the pair.
     */
    public ConditionResult sellSignalCheck(TradeSignalEntity tradeSignal, Ticker ticker, StrategyDataEntity strategyDataEntity, TradeStrategyHolder tradeStrategyHolder) {

        strategyDataEntity.setCurrentValue(0.0);
        strategyDataEntity.setEntryValue(0.0);

        if (tradeSignal == null) {
            return ConditionResult.FALSE;
        }

        if (tradeSignal.getLabel() != null
            && !tradeSignal.getLabel().equals("-")
            && !tradeSignal.getLabel().equalsIgnoreCase(tradeStrategyHolder.getStrategyLabel())) {

            if (isExtraSignalsLog()) {
                DisplayThrottle.tryNotifyLogged(tradeSignal.getId() + "label", "Signal label does not match", 5, logger);
            }

            return ConditionResult.FALSE_LBLM;
        }

        ConditionResult result = ConditionResult.TRUE;

        // A price of 0 or less sets no price condition. Otherwise the highest bid must be strictly
        // above the signal price.
        if (tradeSignal.getPrice() > 0) {
            // Strictly above: a bid equal to the signal price gives FALSE.
            result = (ticker.getHighestBid().doubleValue() > tradeSignal.getPrice() ? ConditionResult.TRUE : ConditionResult.FALSE);

            if (isExtraSignalsLog()) {
                DisplayThrottle.tryNotifyLogged(tradeSignal.getId() + "price", "Signal price matches? " + result.getBoolean(), 5, logger);
            }
        }

        strategyDataEntity.setCurrentValue(ticker.getHighestBid().doubleValue());
        strategyDataEntity.setEntryValue(tradeSignal.getPrice());

        if (isExtraSignalsLog()) {
            DisplayThrottle.tryNotifyLogged(tradeSignal.getId() + "willsell", "Signal will try to sell?? " + result.getBoolean(), 5, logger);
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
        // A new manager and engine are created per call, so no script state carries from one
        // formula to the next; evaluateScript instead reuses one engine per thread.
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("JavaScript");

        // Lower-cased with the default locale, unlike evaluateScript, which uses Locale.ROOT.
        String lowerCaseFormula = formula.toLowerCase();

        try {
            return (boolean) engine.eval(lowerCaseFormula);
        } catch (ScriptException e) {
            LogUtil.cachedErrorLog("InvalidFormula" + formula, "Invalid strategy formula " + formula, 1, logger);
        }

        return false;
    }

    /**
     * Same evaluation path as evaluateBooleanFormula, but the result is converted to double, so the
     * engine must return a Number or the cast throws. A script error is logged and yields 0.
     */
    public static double evaluateFormula(String formula) {
        // Built fresh per call, as in evaluateBooleanFormula.
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName("JavaScript");

        String lowerCaseFormula = formula.toLowerCase();

        try {
            return ((Number) engine.eval(lowerCaseFormula)).doubleValue();
        } catch (ScriptException e) {
            LogUtil.cachedErrorLog("InvalidFormula" + formula, "Invalid strategy formula " + formula, 1, logger);
        }

        return 0;
    }

    /**
     * Each thread gets its own engine on first use and keeps it, so no engine is used by two
     * threads at once; evaluations on one thread share that engine's default context.
     */
    private static final ThreadLocal<ScriptEngine> SCRIPT_ENGINES = ThreadLocal.withInitial(() -> new ScriptEngineManager().getEngineByName("JavaScript"));
    /**
     * Characters that make up a name; replaceNames uses them to decide whether a name's start or
     * end needs a boundary check.
     */
    private static final Pattern NAME_CHARS = Pattern.compile("[A-Za-z0-9_]");

    /**
     * Candles of the label's period, read offset candles back. Closed-candle labels drop the candle
     * still forming and Heikin-Ashi labels smooth the candles; a null label reads plain candles.
     */
    private TimeSeries loadSeries(String strategyLabel, String pair, long candlePeriod, int candles, int offset) {
        // A null label skips both config lookups, so it loads plain OHLC candles with no
        // closed-candle drop.
        boolean closedCandles = strategyLabel != null && isOnlyClosedCandles(strategyLabel);
        CandleType candleType = strategyLabel != null && isHeikinAshiCandles(strategyLabel) ? CandleType.HEIKIN_ASHI : CandleType.OHLC;
        // candles + offset are requested so that the requested count remains after the newest
        // offset bars are dropped, e.g. 250 candles and offset 2 request 252.
        TimeSeries series = CandleSeriesFactory.buildSeries(pair, candlePeriod, candles + offset, 0, closedCandles ? 1 : 0, candleType, null);
        // A zero or negative offset returns the series as built, with nothing dropped.
        if (offset <= 0) {
            return series;
        }
        // With no more bars than the offset nothing would remain, so an empty series is returned
        // and every caller's bar-count check treats it as no data.
        if (series.getBarCount() <= offset) {
            return new BaseTimeSeries();
        }
        // getSubSeries excludes its end argument: 252 bars (0..251) with offset 2 keep bars
        // 0..249, 250 bars.
        return series.getSubSeries(series.getBeginIndex(), series.getEndIndex() + 1 - offset);
    }

    private TimeSeries loadSeries(String strategyLabel, String pair, long candlePeriod, int candles) {
        // The label's _offset with its sign dropped is the offset; a null label uses 0 without
        // reading any setting.
        return loadSeries(strategyLabel, pair, candlePeriod, candles, strategyLabel == null ? 0 : getLabelOffset(strategyLabel, true));
    }

    /**
     * False, with a throttled notice, when one of the label's settings is missing from the
     * indicators config.
     */
    private boolean hasIndicatorSettings(String strategyLabel, String... settings) {
        // Settings are checked in the order given and the first blank one stops the loop, so only
        // that one is reported.
        for (String setting : settings) {
            if (StringUtils.isBlank(Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + setting))) {
                String message = String.format(Locale.US, "%s is not present in indicators config", strategyLabel + setting);
                // The throttle key holds label and setting, so each missing key is throttled on
                // its own.
                if (DisplayThrottle.tryNotifyLogged("MISSINGINDICATOR" + strategyLabel + setting, message, 5, logger)) {
                    EvmeRoService.addNotification(message);
                }
                return false;
            }
        }
        return true;
    }

    private boolean isExtraSignalsLog() {
        // Boolean.parseBoolean gives false for null and for anything but 'true' in any case.
        return Boolean.parseBoolean(ConfigKey.DEBUG_SIGNALS.getValue(ConfigSection.PAIRS));
    }

    /**
     * Band level a percentage of the bandwidth below the upper band: 0 is the upper band, 100 the
     * lower one.
     */
    private static Num levelFromUpper(Num upper, Num bandwidth, double percentage) {
        // Example: upper 110, width 20 and 25 percent give 110 - 20 * 25 / 100 = 105.
        return upper.minus(bandwidth.multipliedBy(NumConverter.toNum(percentage)).dividedBy(NumConverter.toNum(100)));
    }

    /**
     * Band level a percentage of the width above the lower band: lower 90, width 20 and 25 give
     * 95; 0 is the lower band and 100 the upper one.
     */
    private static Num levelFromLower(Num lower, Num bandwidth, double percentage) {
        return lower.plus(bandwidth.multipliedBy(NumConverter.toNum(percentage)).dividedBy(NumConverter.toNum(100)));
    }

    public boolean isOnlyClosedCandles(String strategyLabel) {
        return Util.getConfigBoolean(ConfigSection.INDICATORS, strategyLabel + StrategyParams.ONLY_CLOSED_CANDLES);
    }

    public boolean isHeikinAshiCandles(String strategyLabel) {
        String candleType = Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_TYPE);
        // A blank setting gives false without calling CandleType.parse.
        return StringUtils.isNotBlank(candleType) && CandleType.parse(candleType).equals(CandleType.HEIKIN_ASHI);
    }

    /**
     * The label's candle offset (<label>_offset); absolute ignores its sign.
     */
    public int getLabelOffset(String strategyLabel, boolean absolute) {
        int offset = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.OFFSET, "0");
        return absolute ? Math.abs(offset) : offset;
    }

    /**
     * A cross shows its fast indicator's values, so it takes that indicator's decimals.
     */
    public int getDecimals(int decimals, StrategyType strategyType, String strategyLabel) {
        // Any other type keeps the decimals passed in, as does a cross whose fast indicator is
        // unset or itself a cross.
        if (strategyType.equals(StrategyType.CROSSOVER) || strategyType.equals(StrategyType.CROSSUNDER)) {
            TradeStrategyHolder fastIndicator = indicatorHolder(strategyLabel, StrategyParams.FAST_INDICATOR, StrategyParams.FAST_INDICATOR_LABEL);
            if (fastIndicator != null) {
                // A StrategyDataEntity built for the fast indicator's type, with a BUY side and an
                // empty label, supplies the decimals.
                return new StrategyDataEntity(TradeSide.BUY, "", fastIndicator.getStrategy()).getDecimals();
            }
        }
        return decimals;
    }

    /**
     * The method setting of a label (<label>_type), blank when unset.
     */
    public String getStrategyMethod(String strategyLabel) {
        return Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.TYPE, "");
    }

    /**
     * Signals of an excluded label (<label>_exclude) may pass their strategy but are not handed on
     * to be used and consumed by the buy or sell.
     */
    public boolean isSignalExcluded(String strategyLabel) {
        return Util.getConfigBoolean(ConfigSection.INDICATORS, strategyLabel + "_exclude");
    }

    /**
     * The close of the latest candle of the label's closed-candle period (or its candle period)
     * and the time that candle opened (UTC). NaN when there is no candle.
     */
    public Pair<Num, LocalDateTime> getLatestCandleValue(String strategyLabel, String pair, int offset, String requestId) {
        // The closed-candle period wins when set; otherwise the candle period serves as the string
        // default, and without either the period is 0.
        int candlePeriod = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.ONLY_CLOSED_CANDLES_PERIOD,
            Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD, "0"));
        if (candlePeriod <= 0) {
            return new ImmutablePair<>(NaN.NaN, LocalDateTime.MIN);
        }
        // Two candles with the larger of the given and the label's absolute offset; the last bar
        // after the cut is returned.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, Math.max(offset, getLabelOffset(strategyLabel, true)));
        if (series.getBarCount() == 0) {
            return new ImmutablePair<>(NaN.NaN, LocalDateTime.MIN);
        }
        Bar bar = series.getLastBar();
        // The begin time is converted to UTC before the zone is dropped, so the LocalDateTime
        // names the same instant whatever zone the series uses.
        return new ImmutablePair<>(bar.getClosePrice(), bar.getBeginTime().withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    /**
     * The candle wait of WAITXCANDLES: the current candle's open, the moment candles candles later
     * and now, in epoch seconds. Empty without a candle period or candles.
     */
    public Optional<WaitUntilData> getWaitUntilData(String strategyLabel, String pair, long candles, int offset, String requestId) {
        // Only the candle period is read here; the closed-candle period that getLatestCandleValue
        // prefers is not consulted.
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        if (candlePeriod <= 0 || candles <= 0) {
            return Optional.empty();
        }
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, Math.max(offset, getLabelOffset(strategyLabel, true)));
        if (series.getBarCount() == 0) {
            return Optional.empty();
        }
        // The open of the last bar after the offset cut, in epoch seconds.
        long currentOpen = series.getLastBar().getBeginTime().toEpochSecond();
        // Example: open 1000, candles 3 and period 300 give a wait until 1000 + 900 = 1900; the
        // current time is captured alongside.
        return Optional.of(new WaitUntilData(candles, currentOpen + candles * candlePeriod, currentOpen, Util.getDateTimeSeconds(), candlePeriod));
    }

    /**
     * The current value of the strategy's indicator, read offset candles back (or the label's own
     * offset when that is larger). CROSSOVER and CROSSUNDER give 1 on a cross and 0 otherwise,
     * with the values compared in value1 to value4.
     */
    public StrategyCalculationData calculateIndicator(TradeStrategyHolder tradeStrategyHolder, String pair, Ticker ticker, int offset, double entryValue, String requestId) {
        // The offset never drops below the label's own absolute offset: offset 1 with _offset -3
        // uses 3.
        int candleOffset = Math.max(offset, getLabelOffset(tradeStrategyHolder.getStrategyLabel(), true));
        switch (tradeStrategyHolder.getStrategy()) {
            case CROSSOVER:
            case CROSSUNDER:
                return crossData(tradeStrategyHolder, pair, ticker, candleOffset, entryValue, requestId);
            default:
                // Other types use the single value method; StrategyCalculationData then holds only
                // that value.
                return new StrategyCalculationData(strategyValueWithTicker(tradeStrategyHolder, pair, ticker, candleOffset));
        }
    }

    /**
     * The value of the indicator of that strategy type under its own name as label.
     */
    public Num getIndicatorValue(String strategyTypeName, String pair, int offset, String requestId) {
        StrategyType strategyType;
        try {
            // Names are matched case-insensitively against the enum; an unknown name gives NaN
            // instead of an exception.
            strategyType = StrategyType.valueOf(strategyTypeName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NaN.NaN;
        }
        // The ticker is the live one for the pair, null when the map has none; the entry value is
        // 0, so a cross without a slow indicator crosses against 0.
        return calculateIndicator(new TradeStrategyHolder(strategyType), pair, evmeRoService.getTickers().get(pair), offset, 0.0, requestId).getCalculatedValue();
    }

    /**
     * Result 1 or 0 for a cross from one candle to the next between the fast indicator and the
     * slow indicator, or the fixed entry value when no slow one is set; NaN when any of the four
     * readings is NaN.
     */
    private StrategyCalculationData crossData(TradeStrategyHolder tradeStrategyHolder, String pair, Ticker ticker, int offset, double entryValue, String requestId) {
        String strategyLabel = tradeStrategyHolder.getStrategyLabel();
        // No fast indicator, or one that names a cross type, gives NaN, since there is nothing to
        // compare.
        TradeStrategyHolder fastIndicator = indicatorHolder(strategyLabel, StrategyParams.FAST_INDICATOR, StrategyParams.FAST_INDICATOR_LABEL);
        if (fastIndicator == null) {
            return new StrategyCalculationData(NaN.NaN);
        }
        TradeStrategyHolder slowIndicator = indicatorHolder(strategyLabel, StrategyParams.SLOW_INDICATOR, StrategyParams.SLOW_INDICATOR_LABEL);

        // Reads through calculateIndicator; indicatorHolder never returns a cross type, so the
        // call goes only one level deep. offset + 1 is the candle before.
        Num fastNow = calculateIndicator(fastIndicator, pair, ticker, offset, 0.0, requestId).getCalculatedValue();
        Num fastBefore = calculateIndicator(fastIndicator, pair, ticker, offset + 1, 0.0, requestId).getCalculatedValue();
        // Without a slow indicator the fast one is crossed against the entry value.
        Num slowNow = NumConverter.toNum(entryValue);
        // Without a slow indicator both slow readings are the same entry value, so only the fast
        // line moves between candles.
        Num slowBefore = slowNow;
        if (slowIndicator != null) {
            slowNow = calculateIndicator(slowIndicator, pair, ticker, offset, 0.0, requestId).getCalculatedValue();
            slowBefore = calculateIndicator(slowIndicator, pair, ticker, offset + 1, 0.0, requestId).getCalculatedValue();
        }
        // Any NaN reading, including one from a missing setting of the fast or slow label, gives
        // NaN rather than 0.
        if (fastNow.isNaN() || fastBefore.isNaN() || slowNow.isNaN() || slowBefore.isNaN()) {
            return new StrategyCalculationData(NaN.NaN);
        }

        // CROSSOVER needs fast at or below slow one candle back and strictly above it now: 29 vs
        // 30 then 31 vs 30 gives 1, while 30 vs 30 now gives 0. CROSSUNDER is the mirror.
        boolean crossed = tradeStrategyHolder.getStrategy().equals(StrategyType.CROSSOVER)
            ? fastBefore.isLessThanOrEqual(slowBefore) && fastNow.isGreaterThan(slowNow)
            : fastBefore.isGreaterThanOrEqual(slowBefore) && fastNow.isLessThan(slowNow);
        Num result = NumConverter.toNum(crossed ? 1 : 0);
        // Without a slow indicator the fields hold fast now and fast before, followed by two
        // zeros.
        if (slowIndicator == null) {
            return new StrategyCalculationData(result, toBigDecimal(fastNow), toBigDecimal(fastBefore), BigDecimal.ZERO, BigDecimal.ZERO);
        }
        // Field order: fast now, slow now, fast before, slow before.
        return new StrategyCalculationData(result, toBigDecimal(fastNow), toBigDecimal(slowNow), toBigDecimal(fastBefore), toBigDecimal(slowBefore));
    }

    private static BigDecimal toBigDecimal(Num value) {
        // Eight decimals, half up: 0.123456785 becomes 0.12345679. BigDecimal.valueOf throws
        // NumberFormatException for NaN, which crossData rules out before calling.
        return BigDecimal.valueOf(value.doubleValue()).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The indicator a label names under typeSetting (a strategy type) and labelSetting (its label),
     * or null when it names none. A cross cannot name another cross.
     */
    private TradeStrategyHolder indicatorHolder(String strategyLabel, String typeSetting, String labelSetting) {
        String indicator = Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + typeSetting);
        if (StringUtils.isBlank(indicator)) {
            return null;
        }
        StrategyType strategyType = StrategyType.parse(strategyLabel + typeSetting, indicator);
        // A cross may not name another cross, which keeps crossData from calling itself again.
        if (strategyType.equals(StrategyType.CROSSOVER) || strategyType.equals(StrategyType.CROSSUNDER)) {
            return null;
        }
        String indicatorLabel = Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + labelSetting);
        // A blank label setting gives the holder a null label.
        return new TradeStrategyHolder(StringUtils.isBlank(indicatorLabel) ? null : indicatorLabel, strategyType);
    }

    /**
     * The condition a current value meets against value and valueLimit. UP needs current above
     * value, DOWN below it, DEFAULT follows the sign of value (UP from 0). With a limit the value
     * must lie strictly between value and limit; past the far end is FALSE_LE, short of the near end
     * FALSE_SM. The band side is already in the value of a high band strategy.
     */
    public ConditionResult checkTrigger(double currentValue, double value, double valueLimit, BuyDirection buyDirection, boolean highBand) {
        if (Double.isNaN(currentValue)) {
            return ConditionResult.FALSE;
        }
        // DEFAULT counts a value of 0 as UP: value 0 with no limit needs the current value above
        // 0.
        boolean up = buyDirection.equals(BuyDirection.UP) || (buyDirection.equals(BuyDirection.DEFAULT) && value >= 0);
        // Example: UP with value 20 gives TRUE for 21 and FALSE for 20; DOWN with value -20 gives
        // TRUE for -21.
        if (valueLimit == 0) {
            if (up) {
                return currentValue > value ? ConditionResult.TRUE : ConditionResult.FALSE;
            }
            return currentValue < value ? ConditionResult.TRUE : ConditionResult.FALSE;
        }
        // The range ends are strict on both sides, whichever of value and limit is larger.
        double min = Math.min(value, valueLimit);
        double max = Math.max(value, valueLimit);
        if (currentValue > min && currentValue < max) {
            return ConditionResult.TRUE;
        }
        // Example: UP with value 20 and limit 40 gives TRUE for 30, FALSE_LE for 40 or 45, and
        // FALSE_SM for 20 or 10.
        if (up) {
            return currentValue >= max ? ConditionResult.FALSE_LE : ConditionResult.FALSE_SM;
        }
        // Example: DOWN with value -20 and limit -40 gives TRUE for -30, FALSE_LE for -40 or -45,
        // and FALSE_SM for -20 or -10.
        return currentValue <= min ? ConditionResult.FALSE_LE : ConditionResult.FALSE_SM;
    }

    /**
     * checkTrigger for a buy strategy; the current value is shown on the strategy data.
     */
    public ConditionResult evaluateBuyCondition(Num currentValue, double value, double valueLimit, StrategyDataEntity strategyDataEntity, BuyDirection buyDirection, boolean highBand) {
        // The current value is shown even when it is NaN, so the display reflects a failed
        // reading.
        strategyDataEntity.setCurrentValue(currentValue.doubleValue());
        if (currentValue.isNaN()) {
            return ConditionResult.FALSE;
        }
        return checkTrigger(currentValue.doubleValue(), value, valueLimit, buyDirection, highBand);
    }

    public ConditionResult evaluateBuyCondition(double currentValue, double value, double valueLimit, StrategyDataEntity strategyDataEntity, BuyDirection buyDirection, boolean highBand) {
        // Converts and delegates, so NaN is handled the same way as for a Num.
        return evaluateBuyCondition(NumConverter.toNum(currentValue), value, valueLimit, strategyDataEntity, buyDirection, highBand);
    }

    public boolean evaluateSellCondition(Num currentValue, double value, double valueLimit, StrategyType strategyType, BuyDirection buyDirection, boolean highBand) {
        // NaN returns false before checkTrigger runs; every FALSE variant also gives false.
        return !currentValue.isNaN() && checkTrigger(currentValue.doubleValue(), value, valueLimit, buyDirection, highBand).getBoolean();
    }

    public boolean evaluateSellCondition(double currentValue, double value, double valueLimit, StrategyType strategyType, BuyDirection buyDirection, boolean highBand) {
        // checkTrigger itself returns FALSE for NaN, so no separate test is needed here.
        return checkTrigger(currentValue, value, valueLimit, buyDirection, highBand).getBoolean();
    }

    /**
     * The average type in a moving-average strategy's name, e.g. TEMA for TEMAGAIN.
     */
    private static String movingAverageType(StrategyType strategyType) {
        // The pattern is anchored at the end and strips one suffix: EMASPREAD gives EMA and
        // HMACROSS gives HMA, while a name without such a suffix stays as it is.
        return strategyType.name().replaceAll("(GAIN|SPREAD|CROSS|LINE)$", "");
    }

    private static Indicator<Num> movingAverage(String movingAverageType, Indicator<Num> source, int length) {
        // Matched case-insensitively, unlike the switches in the older spread and cross methods;
        // an unknown type throws NotImplementedException.
        switch (movingAverageType.toUpperCase(Locale.ROOT)) {
            case "SMA":
                return new SMAIndicator(source, length);
            case "EMA":
                return new EMAIndicator(source, length);
            case "DEMA":
                return new DoubleEMAIndicator(source, length);
            case "HMA":
                return new HMAIndicator(source, length);
            case "TEMA":
                return new TripleEMAIndicator(source, length);
            case "WMA":
                return new WMAIndicator(source, length);
            case "VWMA":
                return new VWMAIndicator(source, length);
            case "SMMA":
                return new MMAIndicator(source, length);
            default:
                throw new NotImplementedException("This type is not implemented");
        }
    }

    /**
     * GAIN: the last close against the lower of the two averages, in percent. SPREAD: the fast
     * average against the slow one. NaN without settings, candles or with a zero average.
     */
    private Num movingAverageSpreadValue(String slowType, String fastType, boolean spread, String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.SLOW_LENGTH, StrategyParams.FAST_LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.SLOW_LENGTH);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.FAST_LENGTH);
        // The longer of the two lengths is requested, so the history covers both averages
        // whichever is configured as slow.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(slowLength, fastLength), offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        double slowMa = movingAverage(slowType, closePrice, slowLength).getValue(series.getEndIndex()).doubleValue();
        double fastMa = movingAverage(fastType, closePrice, fastLength).getValue(series.getEndIndex()).doubleValue();
        // A zero average would give an infinite percentage, so NaN is returned instead.
        if (slowMa == 0 || fastMa == 0) {
            return NaN.NaN;
        }
        if (spread) {
            // Example: fast 102 and slow 100 give 2.0.
            return NumConverter.toNum((fastMa / slowMa - 1) * 100);
        }
        // Example: last close 103 with averages 100 and 101 gives 3.0 against the lower one.
        return NumConverter.toNum((closePrice.getValue(series.getEndIndex()).doubleValue() / Math.min(slowMa, fastMa) - 1) * 100);
    }

    /**
     * The spread of the fast average against the slow one must have crossed within the label's
     * cross candles and lie within value and valueLimit. In range without a cross gives
     * FALSE_CROSS, a cross out of range FALSE_SPREAD.
     */
    private ConditionResult movingAverageCrossResult(String slowType, String fastType, String strategyLabel, String pair, double value, double valueLimit,
                                                     StrategyDataEntity strategyDataEntity, BuyDirection buyDirection, boolean highBand, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.SLOW_LENGTH, StrategyParams.FAST_LENGTH, StrategyParams.CROSS_CANDLES)) {
            return ConditionResult.FALSE;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int slowLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.SLOW_LENGTH);
        int fastLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.FAST_LENGTH);
        // The longer of the two lengths is requested, plus the offset, so the history covers both
        // averages.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(slowLength, fastLength), offset);
        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
        }
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        return crossResult(movingAverage(slowType, closePrice, slowLength), movingAverage(fastType, closePrice, fastLength), series,
            strategyLabel, value, valueLimit, strategyDataEntity, buyDirection, highBand);
    }

    /**
     * Shared by the average and stochastic RSI crosses: the spread of fast against slow at the
     * last bar must have changed sign within _cross_candles bars and lie in range per
     * checkTrigger.
     */
    private ConditionResult crossResult(Indicator<Num> slowIndicator, Indicator<Num> fastIndicator, TimeSeries series, String strategyLabel, double value,
                                        double valueLimit, StrategyDataEntity strategyDataEntity, BuyDirection buyDirection, boolean highBand) {
        // Read here rather than by the callers, which only checked that the setting is present.
        int crossCandles = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CROSS_CANDLES);
        if (crossCandles <= 0) {
            String message = "cross candles should be at least 1";
            if (DisplayThrottle.tryNotifyLogged("crossCandles", message, 15, logger)) {
                EvmeRoService.addNotification(message);
            }
            return ConditionResult.FALSE;
        }
        double slow = slowIndicator.getValue(series.getEndIndex()).doubleValue();
        double spread = (fastIndicator.getValue(series.getEndIndex()).doubleValue() / slow - 1) * 100;
        // Besides NaN, an infinite spread from a zero slow value is also rejected here.
        if (Double.isNaN(spread) || Double.isInfinite(spread)) {
            return ConditionResult.FALSE;
        }
        // Written before the cross test, so every later outcome shows the spread and value.
        strategyDataEntity.setCurrentValue(spread);
        strategyDataEntity.setEntryValue(value);
        // UP looks for an upward cross, DOWN for a downward one and DEFAULT follows the sign of
        // value, as crossedRecently does.
        double crossDirection = buyDirection.equals(BuyDirection.UP) ? 1 : buyDirection.equals(BuyDirection.DOWN) ? -1 : value;
        // UP passes 1 and DOWN -1, which only crossedRecently's sign tests read; DEFAULT passes
        // value itself.
        boolean isCrossActive = crossedRecently(crossDirection, spread, crossCandles, series, slowIndicator, fastIndicator);
        // The FALSE variants of checkTrigger count as false here; only TRUE means in range.
        boolean inRange = checkTrigger(spread, value, valueLimit, buyDirection, highBand).getBoolean();
        if (!isCrossActive && inRange) {
            return ConditionResult.FALSE_CROSS;
        } else if (isCrossActive && !inRange) {
            return ConditionResult.FALSE_SPREAD;
        }
        return isCrossActive ? ConditionResult.TRUE : ConditionResult.FALSE;
    }

    /**
     * Stochastic RSI version of the cross: D serves as the slow line and K as the fast one.
     */
    private ConditionResult stochRsiCrossResult(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity,
                                                BuyDirection buyDirection, boolean highBand, int offset) {
        if (!hasIndicatorSettings(strategyLabel, "_candle_period", "_rsi_length", "_stoch_length", "_D", "_K", "_cross_candles")) {
            return ConditionResult.FALSE;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_candle_period");
        int rsiLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_rsi_length");
        int stochLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_stoch_length");
        int stochK = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_K");
        int stochD = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + "_D");
        // At least 250 candles, plus the given offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, rsiLength), offset);
        if (series.getBarCount() == 0) {
            return ConditionResult.FALSE;
        }
        // K is an SMA over _K of the stochastic, over _stoch_length, of an RSI over _rsi_length.
        SMAIndicator stochRsiK = new SMAIndicator(new StochasticRSIIndicator(new RSIIndicator(new ClosePriceIndicator(series), rsiLength), stochLength), stochK);
        SMAIndicator stochRsiD = new SMAIndicator(stochRsiK, stochD);
        return crossResult(stochRsiD, stochRsiK, series, strategyLabel, value, valueLimit, strategyDataEntity, buyDirection, highBand);
    }

    /**
     * The average type named under the setting, blank when unset; the callers check with
     * hasIndicatorSettings first.
     */
    private String combiType(String strategyLabel, String setting) {
        return Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + setting, "");
    }

    /**
     * Single-type GAIN or SPREAD value: the strategy name gives the average type, and a SPREAD
     * ending chooses the spread formula over the gain.
     */
    public ConditionResult evaluateBuyMaGain(StrategyType strategyType, String strategyLabel, String pair, Double value, double valueLimit,
                                             StrategyDataEntity strategyDataEntity, BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        String type = movingAverageType(strategyType);
        Num currentValue = movingAverageSpreadValue(type, type, strategyType.name().endsWith("SPREAD"), strategyLabel, pair,
            Math.max(offset, getLabelOffset(strategyLabel, true)));
        return evaluateBuyCondition(currentValue, value, valueLimit, strategyDataEntity, buyDirection, highBand);
    }

    /**
     * Single-type cross: slow and fast use the same average type, taken from the strategy name.
     */
    public ConditionResult evaluateBuyMaCross(StrategyType strategyType, String strategyLabel, String pair, Double value, Double valueLimit,
                                              StrategyDataEntity strategyDataEntity, BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        String type = movingAverageType(strategyType);
        return movingAverageCrossResult(type, type, strategyLabel, pair, value, valueLimit, strategyDataEntity, buyDirection, highBand,
            Math.max(offset, getLabelOffset(strategyLabel, true)));
    }

    /**
     * COMBI strategies pair two average types: <label>_slow_indicator and <label>_fast_indicator.
     */
    public ConditionResult evaluateBuyCombiMaGain(String strategyLabel, String pair, Double value, double valueLimit, boolean spread,
                                                  StrategyDataEntity strategyDataEntity, BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        // Both type settings must be set before the value is computed.
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.SLOW_INDICATOR, StrategyParams.FAST_INDICATOR)) {
            return ConditionResult.FALSE;
        }
        Num currentValue = movingAverageSpreadValue(combiType(strategyLabel, StrategyParams.SLOW_INDICATOR), combiType(strategyLabel, StrategyParams.FAST_INDICATOR),
            spread, strategyLabel, pair, Math.max(offset, getLabelOffset(strategyLabel, true)));
        return evaluateBuyCondition(currentValue, value, valueLimit, strategyDataEntity, buyDirection, highBand);
    }

    public ConditionResult evaluateBuyCombiMaCross(String strategyLabel, String pair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity,
                                                   BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.SLOW_INDICATOR, StrategyParams.FAST_INDICATOR)) {
            return ConditionResult.FALSE;
        }
        return movingAverageCrossResult(combiType(strategyLabel, StrategyParams.SLOW_INDICATOR), combiType(strategyLabel, StrategyParams.FAST_INDICATOR),
            strategyLabel, pair, value, valueLimit, strategyDataEntity, buyDirection, highBand, Math.max(offset, getLabelOffset(strategyLabel, true)));
    }

    public ConditionResult evaluateBuyStochRsiCross(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity,
                                                    BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        // The offset is the larger of the given and the label's absolute one.
        return stochRsiCrossResult(strategyLabel, pair, value, valueLimit, strategyDataEntity, buyDirection, highBand, Math.max(offset, getLabelOffset(strategyLabel, true)));
    }

    /**
     * Sell checks reuse the buy paths with the same direction handling, so the entity is written
     * just as for a buy.
     */
    public boolean evaluateSellMaGain(TradeStrategyHolder tradeStrategyHolder, String pair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity,
                                      StrategyType strategyType, BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        // Every FALSE variant becomes false here.
        return evaluateBuyMaGain(strategyType, tradeStrategyHolder.getStrategyLabel(), pair, value, valueLimit, strategyDataEntity, buyDirection, highBand, offset, requestId)
            .getBoolean();
    }

    public ConditionResult evaluateSellMaCross(StrategyType strategyType, BuyDirection buyDirection, boolean highBand, String strategyLabel, String pair, double value,
                                               double valueLimit, StrategyDataEntity strategyDataEntity, int offset, String requestId) {
        return evaluateBuyMaCross(strategyType, strategyLabel, pair, value, valueLimit, strategyDataEntity, buyDirection, highBand, offset, requestId);
    }

    public boolean evaluateSellCombiMaGain(TradeStrategyHolder tradeStrategyHolder, String pair, Double value, Double valueLimit, StrategyDataEntity strategyDataEntity,
                                           StrategyType strategyType, BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        // Only COMBIMASPREAD selects the spread formula; any other type passed gives the gain.
        return evaluateBuyCombiMaGain(tradeStrategyHolder.getStrategyLabel(), pair, value, valueLimit, strategyType.equals(StrategyType.COMBIMASPREAD),
            strategyDataEntity, buyDirection, highBand, offset, requestId).getBoolean();
    }

    public ConditionResult evaluateSellCombiMaCross(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity,
                                                    StrategyType strategyType, BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        return evaluateBuyCombiMaCross(strategyLabel, pair, value, valueLimit, strategyDataEntity, buyDirection, highBand, offset, requestId);
    }

    public ConditionResult evaluateSellStochRsiCross(String strategyLabel, String pair, double value, double valueLimit, StrategyDataEntity strategyDataEntity,
                                                     StrategyType strategyType, BuyDirection buyDirection, boolean highBand, int offset, String requestId) {
        return evaluateBuyStochRsiCross(strategyLabel, pair, value, valueLimit, strategyDataEntity, buyDirection, highBand, offset, requestId);
    }

    /**
     * The price a band position is measured at: the ticker's lowest ask for the current candle,
     * the close for an earlier one.
     */
    private static Num bandPrice(TimeSeries series, Ticker ticker, int offset) {
        // Only the current candle (offset 0) with a ticker ask uses the ask; otherwise the close
        // of the last bar after the offset cut is used.
        if (offset == 0 && ticker != null && ticker.getLowestAsk() != null) {
            return NumConverter.toNum(ticker.getLowestAsk());
        }
        return series.getLastBar().getClosePrice();
    }

    /**
     * The position of the price between the bands in percent: 0 at the lower band and 100 at the
     * upper one, or for a high band 0 at the upper band and 100 at the lower one.
     */
    private static Num bandPosition(Num price, Num lower, Num upper, boolean highBand) {
        // Example: lower 90, upper 110 and price 95 give 25; a high band gives 100 - 25 = 75.
        Num position = price.minus(lower).dividedBy(upper.minus(lower)).multipliedBy(NumConverter.toNum(100));
        return highBand ? NumConverter.toNum(100).minus(position) : position;
    }

    /**
     * The ticker's 24h change in percent; computed from 288 five-minute candles without a ticker
     * change or on COINBASEPRO, whose tickers carry none.
     */
    private Num changePercentageValue(String pair, Ticker ticker) {
        // The ticker's own change wins when it has one, except on the exchange named in the
        // condition, whose ticker change is not used.
        if (ticker != null && ticker.getPercentChange() != null && !EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
            // Scaled to percent: 0.05 becomes 5.
            return NumConverter.toNum(ticker.getPercentChange().doubleValue() * 100);
        }
        // The fallback compares the last price with the close 288 five-minute candles back and is
        // cached for 15 seconds.
        return NumConverter.toNum(getPercentageChange(pair, 300L, 288));
    }

    /**
     * The last close against the VWAP (or its moving average, MVWAP) in percent.
     */
    private Num vwapPercentageValue(String strategyLabel, String pair, boolean moving, int offset) {
        // _average_length is required only for the moving variant.
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)
            || (moving && !hasIndicatorSettings(strategyLabel, StrategyParams.AVERAGE_LENGTH))) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        // Requests length candles plus the offset; VWAP and its average share this series.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        VWAPIndicator vwap = new VWAPIndicator(series, length);
        Indicator<Num> line = moving
            ? new MVWAPIndicator(vwap, Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.AVERAGE_LENGTH))
            : vwap;
        // The close of the last bar, not the ticker price, is compared with the line at the same
        // bar.
        return percentAgainst(series.getLastBar().getClosePrice(), line.getValue(series.getEndIndex()));
    }

    private static Num percentAgainst(Num price, Num reference) {
        // A zero or NaN reference gives NaN instead of an infinite or NaN percentage. Example:
        // price 105 and reference 100 give 5.
        if (reference.isNaN() || reference.isZero()) {
            return NaN.NaN;
        }
        return price.dividedBy(reference).minus(NumConverter.toNum(1)).multipliedBy(NumConverter.toNum(100));
    }

    /**
     * Position of the price within a Keltner channel, in percent: the middle over _length and a
     * band distance from _atr_length times _multiplier (default 2).
     */
    private Num keltnerChannelValue(String strategyLabel, String pair, Ticker ticker, boolean highBand, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH, StrategyParams.ATR_LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        int atrLength = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.ATR_LENGTH);
        double multiplier = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.MULTIPLIER, "2");
        // At least 250 candles, or the longer of the two lengths, plus the offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, Math.max(length, atrLength)), offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        KeltnerChannelMiddleIndicator middle = new KeltnerChannelMiddleIndicator(series, length);
        Num upper = new KeltnerChannelUpperIndicator(middle, multiplier, atrLength).getValue(series.getEndIndex());
        Num lower = new KeltnerChannelLowerIndicator(middle, multiplier, atrLength).getValue(series.getEndIndex());
        // The ticker ask is used only at offset 0; see bandPrice.
        return bandPosition(bandPrice(series, ticker, offset), lower, upper, highBand);
    }

    /**
     * Position of the price within Bollinger bands, in percent: an SMA over _length plus and minus
     * _std deviations (default 2); _std is optional here, unlike in bollingerRangeCheck.
     */
    private Num bollingerPositionValue(String strategyLabel, String pair, Ticker ticker, boolean highBand, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        double std = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.STD, "2");
        // Only length candles are requested, plus the offset, so both bands use exactly that
        // window when it loads fully.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        BollingerBandsMiddleIndicator middle = new BollingerBandsMiddleIndicator(new SMAIndicator(closePrice, length));
        StandardDeviationIndicator sd = new StandardDeviationIndicator(closePrice, length);
        Num upper = new BollingerBandsUpperIndicator(middle, sd, NumConverter.toNum(std)).getValue(series.getEndIndex());
        Num lower = new BollingerBandsLowerIndicator(middle, sd, NumConverter.toNum(std)).getValue(series.getEndIndex());
        return bandPosition(bandPrice(series, ticker, offset), lower, upper, highBand);
    }

    /**
     * The MACD histogram as a percentage of the last close.
     */
    private Num macdPercentageValue(String strategyLabel, String pair, int offset) {
        // The histogram runs its own settings check; a NaN from it is passed on unchanged.
        Num histogram = macdHistogramValue(strategyLabel, pair, offset);
        if (histogram.isNaN()) {
            return histogram;
        }
        // The candle period is read again for a short load with the same label and offset, so both
        // reads apply the same closed-candle, candle-type and offset settings.
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, offset);
        // A zero close would make the division infinite, so NaN is returned.
        if (series.getBarCount() == 0 || series.getLastBar().getClosePrice().isZero()) {
            return NaN.NaN;
        }
        // Example: histogram 0.5 and close 250 give 0.2.
        return histogram.dividedBy(series.getLastBar().getClosePrice()).multipliedBy(NumConverter.toNum(100));
    }

    /**
     * Open of the bar before the last; unlike the high, close and low versions it folds the empty
     * case into a single bar-count test.
     */
    private Num previousDayOpenValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, offset);
        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }
        return series.getBar(series.getEndIndex() - 1).getOpenPrice();
    }

    /**
     * A price of the latest candle: <label>_calculation_source OPEN, HIGH, LOW or CLOSE (default).
     */
    private Num candleValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        // Two candles plus the offset; only the last bar is read.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 2, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        Bar bar = series.getLastBar();
        // Any value other than OPEN, HIGH or LOW, in any case, falls back to the close.
        switch (Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CALCULATION_SOURCE, "CLOSE").toUpperCase(Locale.ROOT)) {
            case "OPEN":
                return bar.getOpenPrice();
            case "HIGH":
                return bar.getMaxPrice();
            case "LOW":
                return bar.getMinPrice();
            default:
                return bar.getClosePrice();
        }
    }

    /**
     * The last close against the moving average of the label's length, in percent.
     */
    private Num movingAverageLineValue(String movingAverageType, String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        // length candles plus the offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        // Example: close 102 and average 100 give 2; a zero average gives NaN through
        // percentAgainst.
        return percentAgainst(closePrice.getValue(series.getEndIndex()), movingAverage(movingAverageType, closePrice, length).getValue(series.getEndIndex()));
    }

    /**
     * Money flow index over the label's length: 100 - 100 / (1 + rising flow / falling flow) of the
     * typical price times volume.
     */
    private Num moneyFlowValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        // One candle more than length is requested, since each step compares a typical price with
        // the one before it.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length + 1, offset);
        // Too few bars for length comparisons gives NaN.
        if (series.getBarCount() <= length) {
            return NaN.NaN;
        }
        TypicalPriceIndicator typicalPrice = new TypicalPriceIndicator(series);
        double risingFlow = 0;
        double fallingFlow = 0;
        // Covers the last length bars; the first pass reads the bar just before them as its
        // previous price.
        for (int i = series.getEndIndex() - length + 1; i <= series.getEndIndex(); i++) {
            double price = typicalPrice.getValue(i).doubleValue();
            double previousPrice = typicalPrice.getValue(i - 1).doubleValue();
            double flow = price * series.getBar(i).getVolume().doubleValue();
            // A bar with an unchanged typical price adds to neither flow.
            if (price > previousPrice) {
                risingFlow += flow;
            } else if (price < previousPrice) {
                fallingFlow += flow;
            }
        }
        // No falling flow: 100 when money only rose and 50 when there was no flow at all, avoiding
        // a division by zero.
        if (fallingFlow == 0) {
            return NumConverter.toNum(risingFlow == 0 ? 50 : 100);
        }
        // Example: rising 300 and falling 100 give 100 - 100 / 4 = 75.
        return NumConverter.toNum(100 - 100 / (1 + risingFlow / fallingFlow));
    }

    /**
     * ADX over _length with a _di_length that defaults to the same length.
     */
    private Num adxValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        int diLength = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.DI_LENGTH, String.valueOf(length));
        // At least 250 candles, plus the offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, length), offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        return new ADXIndicator(series, diLength, length).getValue(series.getEndIndex());
    }

    /**
     * Commodity channel index over length bars, read at the last bar.
     */
    private Num cciValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        return new CCIIndicator(series, length).getValue(series.getEndIndex());
    }

    /**
     * KDJ: K and D smooth the raw stochastic of the label's length by <label>_k_factor and
     * <label>_d_factor (3 by default), J = 3K - 2D. <label>_return_value picks K, D or J (default).
     */
    private Num kdjValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        // Factors below 1 are raised to 1; a factor of 1 makes K equal the raw value and D equal
        // K.
        int kFactor = Math.max(1, Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.K_FACTOR, "3"));
        int dFactor = Math.max(1, Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.D_FACTOR, "3"));
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, length), offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        // Highest high and lowest low over length bars, read at each bar of the loop.
        HighestValueIndicator highest = new HighestValueIndicator(new MaxPriceIndicator(series), length);
        LowestValueIndicator lowest = new LowestValueIndicator(new MinPriceIndicator(series), length);
        // Both lines start from 50 and are smoothed across every loaded bar, so the result depends
        // on how many bars loaded.
        double k = 50;
        double d = 50;
        for (int i = series.getBeginIndex(); i <= series.getEndIndex(); i++) {
            double high = highest.getValue(i).doubleValue();
            double low = lowest.getValue(i).doubleValue();
            // A flat window, high equal to low, counts as 50 instead of dividing by zero.
            double rsv = high == low ? 50 : (series.getBar(i).getClosePrice().doubleValue() - low) / (high - low) * 100;
            // Example with factors 3: K 50 and RSV 80 give K 60, then D (2 * 50 + 60) / 3 = 53.33,
            // and J 3 * 60 - 2 * 53.33 = 73.33.
            k = ((kFactor - 1) * k + rsv) / kFactor;
            d = ((dFactor - 1) * d + k) / dFactor;
        }
        // Any value other than K or D returns J.
        switch (Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.RETURN_VALUE, "J").toUpperCase(Locale.ROOT)) {
            case "K":
                return NumConverter.toNum(k);
            case "D":
                return NumConverter.toNum(d);
            default:
                return NumConverter.toNum(3 * k - 2 * d);
        }
    }

    /**
     * The parabolic SAR price (<label>_start, _increment and _max, by default 0.02, 0.02, 0.2).
     */
    private Num parabolicSarValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        double start = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.START, "0.02");
        double increment = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.INCREMENT, "0.02");
        double max = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.MAX, "0.2");
        // A fixed 250 candles plus the offset, whatever the parameters.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 250, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        // The series' numOf turns the doubles into its own number type; the constructor takes
        // start, max and increment in that order.
        return new CustomParabolicSarIndicator(series, series.numOf(start), series.numOf(max), series.numOf(increment)).getValue(series.getEndIndex());
    }

    /**
     * The pivot point of the previous <label>_time_level period (DAY by default; WEEK, MONTH, YEAR,
     * or BARBASED for the previous candle), or the level <label>_pivot_level of it: a standard level
     * (RESISTANCE_1 ... SUPPORT_3), a DeMark level (RESISTANCE or SUPPORT) or a Fibonacci level
     * (<label>_fibonacci_reversal_type SUPPORT or RESISTANCE, <label>_fibonacci_factor Factor1 to
     * Factor3).
     */
    private Num pivotValue(String strategyLabel, String pair, StrategyType strategyType, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        // A blank level means the pivot itself; names are upper-cased before the enum lookups
        // below.
        String pivotLevel = Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.PIVOT_LEVEL, "").toUpperCase(Locale.ROOT);
        try {
            // An unknown time level throws IllegalArgumentException, which is caught below and
            // reported.
            TimeLevel timeLevel = TimeLevel.valueOf(Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.TIME_LEVEL, "DAY").toUpperCase(Locale.ROOT));
            // Two whole periods of candles, so the previous period is complete.
            long periodSeconds = timeLevel.equals(TimeLevel.BARBASED) ? candlePeriod : timeLevel.equals(TimeLevel.DAY) ? 86400L
                : timeLevel.equals(TimeLevel.WEEK) ? 604800L : timeLevel.equals(TimeLevel.MONTH) ? 2678400L : 31622400L;
            // Candle count: two periods' worth plus 2, capped at 20000. Example: DAY with
            // 3600-second candles requests 2 * 86400 / 3600 + 2 = 50, and BARBASED always requests
            // 4.
            TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, (int) Math.min(20000, 2 * periodSeconds / Math.max(1, candlePeriod) + 2), offset);
            // An empty list, from fewer than two bars or no earlier period, gives NaN.
            List<Bar> previousPeriod = previousPeriodBars(series, timeLevel);
            if (previousPeriod.isEmpty()) {
                return NaN.NaN;
            }
            // High, low, first open and last close of the previous period; getAsDouble cannot meet
            // an empty stream because the list was checked above.
            double high = previousPeriod.stream().mapToDouble(bar -> bar.getMaxPrice().doubleValue()).max().getAsDouble();
            double low = previousPeriod.stream().mapToDouble(bar -> bar.getMinPrice().doubleValue()).min().getAsDouble();
            double open = previousPeriod.get(0).getOpenPrice().doubleValue();
            double close = previousPeriod.get(previousPeriod.size() - 1).getClosePrice().doubleValue();
            // Classic pivot: (high + low + close) / 3, e.g. 110, 90 and 100 give 100.
            double pivot = (high + low + close) / 3;

            if (strategyType.equals(StrategyType.DEMARKREVERSAL)) {
                // DeMark base: close above open gives x = 2H + L + C, e.g. H 110, L 90, O 95 and C
                // 100 give 410, and the pivot x / 4 = 102.5.
                double x = close < open ? high + 2 * low + close : close > open ? 2 * high + low + close : high + low + 2 * close;
                if (pivotLevel.isEmpty()) {
                    return NumConverter.toNum(x / 4);
                }
                // RESISTANCE is x / 2 - low and SUPPORT x / 2 - high: 115 and 95 in the example
                // above. A standard level name here throws and is reported.
                return NumConverter.toNum(DeMarkReversalIndicator.DeMarkPivotLevel.valueOf(pivotLevel).equals(DeMarkReversalIndicator.DeMarkPivotLevel.RESISTANCE)
                    ? x / 2 - low : x / 2 - high);
            }
            if (strategyType.equals(StrategyType.FIBONACCIREVERSAL)) {
                // The factor name is matched exactly as configured, while the reversal type is
                // upper-cased first.
                double factor = FibonacciReversalIndicator.FibonacciFactor.valueOf(
                    Util.getConfigStringOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.FIBONACCI_FACTOR, "Factor1")).getFactor();
                boolean resistance = FibonacciReversalIndicator.FibReversalTyp.valueOf(Util.getConfigStringOrDefault(ConfigSection.INDICATORS,
                    strategyLabel + StrategyParams.FIBONACCI_REVERSAL_TYPE, "SUPPORT").toUpperCase(Locale.ROOT)).equals(FibonacciReversalIndicator.FibReversalTyp.RESISTANCE);
                // The level lies factor times the range above or below the classic pivot: with
                // pivot 100, range 20 and factor f, resistance is 100 + 20f.
                return NumConverter.toNum(resistance ? pivot + factor * (high - low) : pivot - factor * (high - low));
            }
            if (pivotLevel.isEmpty()) {
                return NumConverter.toNum(pivot);
            }
            // With high 110, low 90 and close 100 (pivot 100): R1 110, R2 120, R3 130, S1 90, S2
            // 80, and the default branch gives S3 70.
            switch (PivotLevel.valueOf(pivotLevel)) {
                case RESISTANCE_3:
                    return NumConverter.toNum(high + 2 * (pivot - low));
                case RESISTANCE_2:
                    return NumConverter.toNum(pivot + (high - low));
                case RESISTANCE_1:
                    return NumConverter.toNum(2 * pivot - low);
                case SUPPORT_1:
                    return NumConverter.toNum(2 * pivot - high);
                case SUPPORT_2:
                    return NumConverter.toNum(pivot - (high - low));
                default:
                    return NumConverter.toNum(low - 2 * (high - pivot));
            }
        } catch (IllegalArgumentException e) {
            // Covers bad time levels, pivot levels, factors and reversal types alike, throttled
            // per label.
            String message = String.format(Locale.US, "%s has an invalid pivot setting: %s", strategyLabel, e.getMessage());
            if (DisplayThrottle.tryNotifyLogged("INVALIDPIVOT" + strategyLabel, message, 5, logger)) {
                EvmeRoService.addNotification(message);
            }
            return NaN.NaN;
        }
    }

    /**
     * The candles of the period (UTC calendar day, week from Monday, month or year) before the one
     * the last candle lies in, oldest first; BARBASED gives the candle before the last.
     */
    private static List<Bar> previousPeriodBars(TimeSeries series, TimeLevel timeLevel) {
        List<Bar> bars = new ArrayList<>();
        // Fewer than two bars have no earlier period or bar to return.
        if (series.getBarCount() < 2) {
            return bars;
        }
        if (timeLevel.equals(TimeLevel.BARBASED)) {
            bars.add(series.getBar(series.getEndIndex() - 1));
            return bars;
        }
        // Maps a bar to the first day of its period in UTC, so bars compare equal when they fall
        // in the same period.
        Function<Bar, LocalDate> periodOf = bar -> {
            LocalDate date = bar.getBeginTime().withZoneSameInstant(ZoneOffset.UTC).toLocalDate();
            switch (timeLevel) {
                case WEEK:
                    // with(DayOfWeek.MONDAY) gives the Monday of the same Monday-to-Sunday week.
                    return date.with(DayOfWeek.MONDAY);
                case MONTH:
                    return date.withDayOfMonth(1);
                case YEAR:
                    return date.withDayOfYear(1);
                default:
                    return date;
            }
        };
        LocalDate currentPeriod = periodOf.apply(series.getLastBar());
        LocalDate previousPeriod = null;
        // Walks back from the newest bar: skips the current period, collects the next older one,
        // and stops at the first bar of a still older period.
        for (int i = series.getEndIndex(); i >= series.getBeginIndex(); i--) {
            LocalDate period = periodOf.apply(series.getBar(i));
            if (period.equals(currentPeriod)) {
                continue;
            }
            if (previousPeriod == null) {
                previousPeriod = period;
            }
            if (!period.equals(previousPeriod)) {
                break;
            }
            // Inserting at 0 keeps the list oldest first while walking backwards; if the loaded
            // bars start inside the previous period, only the loaded part of it is returned.
            bars.add(0, series.getBar(i));
        }
        return bars;
    }

    /**
     * Simple linear regression of the closes over length bars, its value at the last bar.
     */
    private Num linearRegressionValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, length, offset);
        if (series.getBarCount() == 0) {
            return NaN.NaN;
        }
        return new SimpleLinearRegressionIndicator(new ClosePriceIndicator(series), length).getValue(series.getEndIndex());
    }

    /**
     * The share in percent of the BTC pairs in the quote volume of the active market's pairs, or
     * of its <label>_topx pairs by volume when set.
     */
    private Num btcDominanceValue(String strategyLabel) {
        // A _topx of 0 or unset keeps every matching pair.
        int topX = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.TOPX, "0");
        String market = EvmeRoService.getActiveMarket();
        // Pairs with a quote volume whose base currency, as Util.getBaseCurrency reads it, equals
        // the active market, largest volume first.
        List<Map.Entry<String, Ticker>> tickers = evmeRoService.getTickers().entrySet().stream()
            .filter(entry -> entry.getValue().getQuoteVolume() != null && Util.getBaseCurrency(entry.getKey()).equalsIgnoreCase(market))
            .sorted(Comparator.comparing((Map.Entry<String, Ticker> entry) -> entry.getValue().getQuoteVolume()).reversed())
            .limit(topX > 0 ? topX : Long.MAX_VALUE)
            .collect(Collectors.toList());
        double total = tickers.stream().mapToDouble(entry -> entry.getValue().getQuoteVolume().doubleValue()).sum();
        // No volume gives NaN instead of dividing by zero.
        if (total == 0) {
            return NaN.NaN;
        }
        // BTC pairs are found by their coin currency among the pairs kept above.
        double btc = tickers.stream().filter(entry -> Util.getCoinCurrency(entry.getKey()).equalsIgnoreCase("BTC"))
            .mapToDouble(entry -> entry.getValue().getQuoteVolume().doubleValue()).sum();
        // Example: BTC volume 400 of a total of 1000 gives 40.
        return NumConverter.toNum(btc / total * 100);
    }

    /**
     * Range filter: a line that follows the close only by more than the smoothed average candle
     * move (<label>_range_length, times <label>_range_value, 3 by default). 1 while it rises with
     * the close above it, -1 while it falls with the close below it, otherwise 0.
     */
    private Num rangeFilterValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.RANGE_LENGTH)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        // A length below 1 is raised to 1.
        int rangeLength = Math.max(1, Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.RANGE_LENGTH));
        double multiplier = Util.getConfigDoubleOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.RANGE_VALUE, "3");
        // At least 250 candles or twice the length, plus the offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, Math.max(250, rangeLength * 2), offset);
        // The filter needs a first close and at least one step after it.
        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }
        ClosePriceIndicator closePrice = new ClosePriceIndicator(series);
        Indicator<Num> move = new AbsoluteIndicator(new DifferenceIndicator(closePrice, new PreviousValueIndicator(closePrice)));
        // The absolute close-to-close move, smoothed by an EMA over rangeLength and again over 2 *
        // rangeLength - 1, e.g. 20 and then 39.
        Indicator<Num> smoothRange = new EMAIndicator(new EMAIndicator(move, rangeLength), rangeLength * 2 - 1);
        // The filter starts at the first close and then steps bar by bar.
        double filter = closePrice.getValue(series.getBeginIndex()).doubleValue();
        int direction = 0;
        for (int i = series.getBeginIndex() + 1; i <= series.getEndIndex(); i++) {
            double price = closePrice.getValue(i).doubleValue();
            double range = smoothRange.getValue(i).doubleValue() * multiplier;
            double previousFilter = filter;
            // The filter moves only as far as the price leaves the range: previous 100, price 106
            // and range 4 give 102, while price 103 leaves it at 100.
            filter = price > previousFilter ? Math.max(previousFilter, price - range) : Math.min(previousFilter, price + range);
            // An unchanged filter keeps the previous direction.
            if (filter > previousFilter) {
                direction = 1;
            } else if (filter < previousFilter) {
                direction = -1;
            }
        }
        double lastClose = closePrice.getValue(series.getEndIndex()).doubleValue();
        // Direction alone is not enough; the last close must also lie on the matching side of the
        // filter.
        if (direction > 0 && lastClose > filter) {
            return NumConverter.toNum(1);
        }
        if (direction < 0 && lastClose < filter) {
            return NumConverter.toNum(-1);
        }
        return NumConverter.toNum(0);
    }

    /**
     * Wave trend of the typical price (<label>_channel_length 10, <label>_average_length 21 by
     * default). With the SIGNAL method: 1 when it crosses above its 4-candle average, -1 when it
     * crosses below, otherwise 0; without it the wave trend itself.
     */
    private Num cipherTwisterValue(String strategyLabel, String pair, int offset) {
        if (!hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD)) {
            return NaN.NaN;
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        // The defaults 10 and 21 apply when these settings are unset.
        int channelLength = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CHANNEL_LENGTH, "10");
        int averageLength = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.AVERAGE_LENGTH, "21");
        // A fixed 250 candles plus the offset.
        TimeSeries series = loadSeries(strategyLabel, pair, candlePeriod, 250, offset);
        // The SIGNAL method reads the bar before the last, so at least two bars are needed.
        if (series.getBarCount() < 2) {
            return NaN.NaN;
        }
        TypicalPriceIndicator typicalPrice = new TypicalPriceIndicator(series);
        EMAIndicator average = new EMAIndicator(typicalPrice, channelLength);
        EMAIndicator deviation = new EMAIndicator(new AbsoluteIndicator(new DifferenceIndicator(typicalPrice, average)), channelLength);
        // Channel index: (typical price - average) / (0.015 * deviation), 0 where the deviation is
        // 0. Example: distance 3 and deviation 100 give 3 / 1.5 = 2.
        Indicator<Num> channelIndex = new CachedIndicator<Num>(series) {
            @Override
            protected Num calculate(int index) {
                Num scaledDeviation = deviation.getValue(index).multipliedBy(numOf(0.015));
                return scaledDeviation.isZero() ? numOf(0) : typicalPrice.getValue(index).minus(average.getValue(index)).dividedBy(scaledDeviation);
            }
        };
        EMAIndicator waveTrend = new EMAIndicator(channelIndex, averageLength);
        // The method comes from the label's _type setting, compared case-insensitively.
        if (!getStrategyMethod(strategyLabel).equalsIgnoreCase("SIGNAL")) {
            return waveTrend.getValue(series.getEndIndex());
        }
        SMAIndicator signal = new SMAIndicator(waveTrend, 4);
        int end = series.getEndIndex();
        // Crossing up means at or below the signal one bar back and strictly above it now;
        // crossing down is the mirror, and anything else gives 0.
        if (waveTrend.getValue(end - 1).isLessThanOrEqual(signal.getValue(end - 1)) && waveTrend.getValue(end).isGreaterThan(signal.getValue(end))) {
            return NumConverter.toNum(1);
        }
        if (waveTrend.getValue(end - 1).isGreaterThanOrEqual(signal.getValue(end - 1)) && waveTrend.getValue(end).isLessThan(signal.getValue(end))) {
            return NumConverter.toNum(-1);
        }
        return NumConverter.toNum(0);
    }

    /**
     * Levels use the absolute threshold, so its sign is ignored. Example with 2: 5 is SUPERBULL, 3
     * or exactly 4 BULL, 2 NORMAL, -3 BEAR, -5 SUPERBEAR. A threshold of 0 makes any positive
     * value SUPERBULL.
     */
    private static MarketTrend trendOf(double value, double threshold) {
        double limit = Math.abs(threshold);
        if (value > limit * 2) {
            return MarketTrend.SUPERBULL;
        } else if (value > limit) {
            return MarketTrend.BULL;
        } else if (value < -limit * 2) {
            return MarketTrend.SUPERBEAR;
        } else if (value < -limit) {
            return MarketTrend.BEAR;
        }
        return MarketTrend.NORMAL;
    }

    /**
     * The average 24h change of the active market's pairs against the threshold: above it BULL,
     * above twice it SUPERBULL, and the same downwards for BEAR and SUPERBEAR.
     */
    public TrendData calculate24hTrend(String strategyLabel, double threshold, Map<String, Ticker> tickers) {
        String market = EvmeRoService.getActiveMarket();
        // Pairs of the active market that carry a 24h change, scaled to percent.
        double[] changes = tickers.entrySet().stream()
            .filter(entry -> entry.getValue().getPercentChange() != null && Util.getBaseCurrency(entry.getKey()).equalsIgnoreCase(market))
            .mapToDouble(entry -> entry.getValue().getPercentChange().doubleValue() * 100)
            .toArray();
        // No such pair gives UNKNOWN and an empty text.
        if (changes.length == 0) {
            return new TrendData(MarketTrend.UNKNOWN, "");
        }
        double average = Arrays.stream(changes).average().getAsDouble();
        // The text shows the label and the average with two decimals and a dot, e.g. 'label:
        // 1.25'.
        return new TrendData(trendOf(average, threshold), String.format(Locale.US, "%s: %.2f", strategyLabel, average));
    }

    /**
     * ADX of the pair (the label's <label>_currency_pair when none is given): below the threshold
     * NORMAL, otherwise BULL or BEAR by the stronger directional line, SUPER from twice the
     * threshold.
     */
    public TrendData calculateAdxTrend(String strategyLabel, double threshold, String pair) {
        // A given pair wins; otherwise the label's _currency_pair setting is used.
        String trendPair = StringUtils.isNotBlank(pair) ? pair : Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CURRENCY_PAIR);
        if (StringUtils.isBlank(trendPair) || !hasIndicatorSettings(strategyLabel, StrategyParams.CANDLE_PERIOD, StrategyParams.LENGTH)) {
            return new TrendData(MarketTrend.UNKNOWN, "");
        }
        int candlePeriod = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CANDLE_PERIOD);
        int length = Util.getConfigInt(ConfigSection.INDICATORS, strategyLabel + StrategyParams.LENGTH);
        int diLength = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, strategyLabel + StrategyParams.DI_LENGTH, String.valueOf(length));
        // Four-argument load: at least 250 candles plus the label's absolute _offset.
        TimeSeries series = loadSeries(strategyLabel, trendPair, candlePeriod, Math.max(250, length));
        if (series.getBarCount() == 0) {
            return new TrendData(MarketTrend.UNKNOWN, "");
        }
        double adx = new ADXIndicator(series, diLength, length).getValue(series.getEndIndex()).doubleValue();
        double plusDi = new PlusDIIndicator(series, diLength).getValue(series.getEndIndex()).doubleValue();
        double minusDi = new MinusDIIndicator(series, diLength).getValue(series.getEndIndex()).doubleValue();
        // Locale.US keeps the decimal mark a dot in the three values.
        String values = String.format(Locale.US, "ADX: %.2f -- +DI: %.2f -- -DI: %.2f", adx, plusDi, minusDi);
        if (Double.isNaN(adx)) {
            return new TrendData(MarketTrend.UNKNOWN, values);
        }
        // ADX below the absolute threshold counts as no trend; otherwise its sign follows the
        // stronger line, ties counting as bearish. Example with threshold 25: ADX 30, +DI 20 and
        // -DI 15 give BULL; ADX 55 gives SUPERBULL.
        double strength = adx < Math.abs(threshold) ? 0 : plusDi > minusDi ? adx : -adx;
        return new TrendData(trendOf(strength, threshold), values);
    }

    /**
     * The indicator of the holder on the label's <label>_currency_pair against the threshold as in
     * calculate24hTrend; a parabolic SAR is taken as the last price against it in percent.
     */
    public TrendData calculateIndicatorTrend(TradeStrategyHolder tradeStrategyHolder, double threshold) {
        String strategyLabel = tradeStrategyHolder.getStrategyLabel();
        // The pair is required; without it the trend is UNKNOWN.
        String pair = Util.getConfigString(ConfigSection.INDICATORS, strategyLabel + StrategyParams.CURRENCY_PAIR);
        if (StringUtils.isBlank(pair)) {
            return new TrendData(MarketTrend.UNKNOWN, "");
        }
        Ticker ticker = evmeRoService.getTickers().get(pair);
        // The offset is the label's absolute _offset.
        Num value = strategyValueWithTicker(tradeStrategyHolder, pair, ticker, getLabelOffset(strategyLabel, true));
        if (tradeStrategyHolder.getStrategy().equals(StrategyType.PARABOLICSAR)) {
            // Example: last price 105 and SAR 100 give 5, so a price above the SAR reads as a
            // rise.
            value = ticker == null || ticker.getLast() == null ? NaN.NaN : percentAgainst(NumConverter.toNum(ticker.getLast()), value);
        }
        if (value.isNaN()) {
            return new TrendData(MarketTrend.UNKNOWN, "");
        }
        return new TrendData(trendOf(value.doubleValue(), threshold), String.format(Locale.US, "%s: %.2f", strategyLabel, value.doubleValue()));
    }

    /**
     * The pair of the price data and the SOM price triggers: the PRICE_TRIGGER_PAIR setting.
     */
    public String getPriceTriggerPair(StrategyReader strategyReader) {
        return strategyReader.getPriceTriggerPair();
    }

    /**
     * The price data pair's change over SOM_trigger_length five-minute candles (288 by default).
     */
    public double getPriceTriggerChange(StrategyReader strategyReader) {
        String pair = getPriceTriggerPair(strategyReader);
        // A blank pair gives NaN without loading candles.
        if (StringUtils.isBlank(pair)) {
            return Double.NaN;
        }
        // Five-minute candles (300 seconds); the change is cached by getPercentageChange for 15
        // seconds.
        return getPercentageChange(pair, 300L, Util.getConfigIntOrDefault(ConfigSection.INDICATORS, "SOM_trigger_length", "288"));
    }

    /**
     * A formula is true when it evaluates to true.
     */
    public boolean evaluateFormula(String currencyPair, ConfigSection section, String side, String formula) {
        ExpressionResult result = evaluateExpression(currencyPair, section, side, formula);
        // A DOUBLE or NOTHING result counts as false; the cast is reached only for BOOLEAN
        // results.
        return result.getType().equals(ValueKind.BOOLEAN) && (Boolean) result.getResult();
    }

    /**
     * Evaluates a formula of a pair, section and side. Formula labels and F keys of the pair's
     * section stand for their formulas, strategy names for their last results of that side, and
     * GLOBAL_ strategy names for their last values. The result is BOOLEAN, DOUBLE or, for a blank
     * or invalid formula, NOTHING.
     */
    public ExpressionResult evaluateExpression(String currencyPair, ConfigSection section, String side, String formula) {
        if (StringUtils.isBlank(formula)) {
            return new ExpressionResult(ValueKind.NOTHING, "");
        }
        String expression = formula;
        // Formulas of the pair and section, keyed by the pair followed by the section name.
        Map<String, String> formulas = GlobalState.formulaStrategyValues.get(currencyPair + section.name());
        if (formulas != null) {
            // A formula may name other formulas; the depth stops formulas that name each other.
            for (int depth = 0; depth < 5; depth++) {
                // Stops when a pass changes nothing, or after five passes, leaving any names still
                // present to the later steps.
                String expanded = replaceNames(expression, formulas);
                if (expanded.equals(expression)) {
                    break;
                }
                expression = expanded;
            }
        }
        // Next, the last results of the side's strategies replace their names as text.
        FormulaDataHolder formulaData = GlobalState.getFormulaData(currencyPair, section, side);
        if (formulaData != null && formulaData.getValuesMap() != null) {
            Map<String, String> results = new HashMap<>();
            // String.valueOf turns each result into text, e.g. true or 42.0.
            formulaData.getValuesMap().forEach((name, result) -> results.put(name, String.valueOf(result)));
            expression = replaceNames(expression, results);
        }
        // Global values sit under the pair, the section name and GLOBAL joined together.
        Map<String, Double> globalValues = GlobalState.globalStrategyValues.get(currencyPair + section.name() + "GLOBAL");
        if (globalValues != null) {
            Map<String, String> values = new HashMap<>();
            // Non-finite values become 0, and toPlainString avoids exponents: 1.0E-7 is inserted
            // as 0.00000010.
            globalValues.forEach((name, value) -> values.put(name, BigDecimal.valueOf(NumberUtil.finiteOrZero(value)).toPlainString()));
            expression = replaceNames(expression, values);
        }
        // The unexpanded formula goes along for the error log key, so errors are grouped by what
        // was configured.
        return evaluateScript(formula, expression);
    }

    public ExpressionResult evaluateExpression(String setting, String currencyPair, ConfigSection section, String pairSide, String value, List<String> debugDyns) {
        // debugDyns lists setting names to log; the result is returned either way.
        ExpressionResult result = evaluateExpression(currencyPair, section, pairSide, value);
        if (debugDyns.contains(setting)) {
            logger.info("{} - {} {} {}: {} = {}", currencyPair, section, pairSide, setting, value, result.getResult());
        }
        return result;
    }

    /**
     * A setting valid for all pairs: only the GLOBAL_ strategy values of the pair are known.
     */
    public ExpressionResult evaluateGlobalExpression(String currencyPair, String value) {
        // Side GLOBAL in the PAIRS section, so only stores found under those keys take part.
        return evaluateExpression(currencyPair, ConfigSection.PAIRS, "GLOBAL", value);
    }

    /**
     * Replaces whole names, longest first, so GLOBAL_A is replaced before A.
     */
    private static String replaceNames(String expression, Map<String, String> replacements) {
        // Blank names are skipped, and the longest names go first so a name containing a shorter
        // one is replaced whole.
        List<String> names = replacements.keySet().stream()
            .filter(StringUtils::isNotBlank)
            .sorted(Comparator.comparingInt(String::length).reversed())
            .collect(Collectors.toList());
        for (String name : names) {
            // Boundary checks apply only at ends made of name characters: RSI is replaced in (rsi
            // > 30) but not inside rsi2, while a name ending in a symbol gets no check at that
            // end.
            String prefix = NAME_CHARS.matcher(name.substring(0, 1)).matches() ? "(?<![A-Za-z0-9_])" : "";
            String suffix = NAME_CHARS.matcher(name.substring(name.length() - 1)).matches() ? "(?![A-Za-z0-9_])" : "";
            // Case-insensitive, and quoteReplacement keeps a dollar sign or backslash in a
            // replacement value literal.
            expression = Pattern.compile(prefix + Pattern.quote(name) + suffix, Pattern.CASE_INSENSITIVE).matcher(expression)
                .replaceAll(Matcher.quoteReplacement(replacements.get(name)));
        }
        return expression;
    }

    /**
     * Evaluates the expression as lower-case JavaScript, like evaluateBooleanFormula; a script
     * error is logged once per distinct formula.
     */
    private ExpressionResult evaluateScript(String formula, String expression) {
        // The thread's engine is created here on its first use.
        ScriptEngine engine = SCRIPT_ENGINES.get();
        // A runtime without a JavaScript engine yields NOTHING, with the error logged under the
        // key NoScriptEngine.
        if (engine == null) {
            LogUtil.cachedErrorLog("NoScriptEngine", "No JavaScript engine to evaluate formulas", 60, logger);
            return new ExpressionResult(ValueKind.NOTHING, "");
        }
        try {
            // The whole expression is lower-cased with Locale.ROOT, inserted values and names
            // alike.
            Object result = engine.eval(expression.toLowerCase(Locale.ROOT));
            if (result instanceof Boolean) {
                return new ExpressionResult(ValueKind.BOOLEAN, result);
            }
            // Any number is widened to double, e.g. an integer 3 becomes 3.0.
            if (result instanceof Number) {
                return new ExpressionResult(ValueKind.DOUBLE, ((Number) result).doubleValue());
            }
        } catch (ScriptException e) {
            LogUtil.cachedErrorLog("InvalidFormula" + formula, "Invalid strategy formula " + formula, 1, logger);
        }
        // Results that are neither Boolean nor Number, null included, and script errors give
        // NOTHING.
        return new ExpressionResult(ValueKind.NOTHING, "");
    }
}
