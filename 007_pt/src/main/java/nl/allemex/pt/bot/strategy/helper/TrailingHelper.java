package nl.allemex.pt.bot.strategy.helper;

import com.evmero.data.dto.generic.Ticker;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import nl.allemex.pt.bot.strategy.helper.settings.StrategySetting;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.models.TrailingKey;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.config.TradingFile;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Per-pair trailing state for buy and sell. A stored trailing value of exactly 0 counts as unset
 * and makes the next check reseed from the current value.
 */
@Component
public class TrailingHelper {
    private static final Logger logger = LogManager.getLogger(TrailingHelper.class);

    private static final String incorrectTrailingTypeMessage = "Incorrect trailing type %s. Using DEFAULT instead";
    private static final String incorrectTrailingValueMessage = "Incorrect trailing value for %s." +
            " Value should be between 0 and your exit value. Using DEFAULT instead";
    private static final String trueTrailingMessage = "true trailing...";

    private static final String trailingReboundMessage = "trailing rebound %s...";

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    /**
     * Remembers the entry value each trailing value was seeded from. Profit entries are keyed by
     * pair and buy entries by "tb-" plus pair. If the entry changes, the trailing value is thrown
     * away and reseeded.
     */
    private static Map<String, Double> trailingOriginalValueCache = new ConcurrentHashMap<>();

    /**
     * Buy trailing works in percent change from the original lowest ask, with an entry value of 0.
     * The state expires two minutes after the last trail.
     */
    public boolean checkBuyTrailing(TradingFile tradingFile, String pair, Ticker lastTick,
                                    MonitoringData monitoringData, boolean trailingSignal) {
        TrailingKey trailingKey = new TrailingKey(pair, "buy", tradingFile, monitoringData.getBuyStrategies());
        OriginalTrailingData originalBuyTrailingData = getOriginalTrailingData(trailingKey);
        boolean useTrailing = isBuyTrailingEnabled(tradingFile, monitoringData.getMarket());
        boolean lastTrailIsAfterNow = originalBuyTrailingData.getLastTrailTime().isAfter(Util.getDateTime());

        if (useTrailing && (trailingSignal || lastTrailIsAfterNow)) {
            double originalValue = originalBuyTrailingData.getOriginalValue();
            // This must run before the original value is overwritten below. The first trail of a
            // window always gets 0 here.
            double changePercent =
                    originalValue > 0 && lastTrailIsAfterNow ?
                            runnerHelper.calculateChangePercent(
                                    originalBuyTrailingData.getOriginalValue(),
                                    lastTick.getLowestAsk().doubleValue()) : 0;

            // A window is opened only by a fresh signal. While a window is open, the original ask
            // stays fixed.
            if (trailingSignal && !lastTrailIsAfterNow) {
                originalBuyTrailingData.setOriginalValue(lastTick.getLowestAsk().doubleValue());
            }
            originalBuyTrailingData.setLastTrailTime(Util.getDateTime().plusMinutes(2L));

            // If the ask rises above the original, trailing starts over. The empty state is still
            // saved below, so the window ends.
            if (lastTick.getLowestAsk().doubleValue() > originalBuyTrailingData.getOriginalValue()) {
                originalBuyTrailingData = new OriginalTrailingData();
                removeBuyTrailingValue(pair);
                removeOriginalTrailingData(trailingKey);
            }

            // Config is read by market, while the caches are keyed by pair.
            trailingSignal =
                    checkBuyTrailingSignal(tradingFile, monitoringData.getMarket(), changePercent, 0.0, originalBuyTrailingData);

            for (StrategyData strategyData : monitoringData.getBuyStrategies()) {
                if (originalBuyTrailingData.getReboundCounter() > 0) {
                    strategyData.setPositive(String.format(trailingReboundMessage, originalBuyTrailingData.getReboundCounter()));
                } else {
                    strategyData.setPositive(trueTrailingMessage);
                }
            }
            monitoringData.setOriginalTrailingData(originalBuyTrailingData);
            saveOriginalTrailingData(trailingKey, originalBuyTrailingData);
        }
        return trailingSignal;
    }

    /**
     * Sell trailing follows profit against the GAIN rule's entry value. The state expires one
     * minute after the last trail.
     */
    public boolean checkSellTrailing(TradingFile tradingFile, String pair, MonitoringData monitoringData,
                                     boolean trailingSignal) {
        TrailingKey trailingKey = new TrailingKey(pair, "sell", tradingFile, monitoringData.getSellStrategies());
        OriginalTrailingData originalSellTrailingData = getOriginalTrailingData(trailingKey);
        boolean useTrailing = isProfitTrailingEnabled(tradingFile, monitoringData.getMarket());
        boolean lastTrailIsAfterNow = originalSellTrailingData.getLastTrailTime().isAfter(Util.getDateTime());

        if (useTrailing && (trailingSignal || lastTrailIsAfterNow)) {
            double orderBookProf = monitoringData.getOrderbookProfit();
            // Orderbook profit is preferred. A value of exactly 0 counts as absent.
            double profit = orderBookProf != 0 ? orderBookProf : monitoringData.getProfit();
            StrategyData gainSellRule = findGainStrategy(monitoringData);

            // Without a GAIN rule there is no entry value, so a sell is never trailed.
            if (gainSellRule == null) {
                return false;
            }

            if (trailingSignal && originalSellTrailingData.getLastTrailTime().isBefore(Util.getDateTime())) {
                originalSellTrailingData.setOriginalValue(gainSellRule.getEntryValue());
            }
            originalSellTrailingData.setLastTrailTime(Util.getDateTime().plusMinutes(1L));

            // If profit falls below the entry value, the trailing state is dropped and no sell is
            // signalled.
            if (profit < gainSellRule.getEntryValue()) {
                removeBuyTrailingValue(pair);
                removeOriginalTrailingData(trailingKey);
                return false;
            } else {
                trailingSignal =
                        checkProfitTrailingSignal(
                                tradingFile, monitoringData.getMarket(), profit, gainSellRule.getEntryValue(), originalSellTrailingData);

                for (StrategyData strategyData : monitoringData.getSellStrategies()) {
                    if (originalSellTrailingData.getReboundCounter() > 0) {
                        strategyData.setPositive(String.format(trailingReboundMessage, originalSellTrailingData.getReboundCounter()));
                    } else {
                        strategyData.setPositive(trueTrailingMessage);
                    }
                }
                gainSellRule.setCurrentValue(getProfitTrailingValue(pair));
                monitoringData.setOriginalTrailingData(originalSellTrailingData);
                saveOriginalTrailingData(trailingKey, originalSellTrailingData);
            }
        }
        return trailingSignal;
    }

    /**
     * A missing or non-numeric setting parses to 0, which disables trailing.
     */
    public boolean isProfitTrailingEnabled(TradingFile tradingFile, String pair) {
        return NumberUtils.toDouble(Util.getPairConfigValueOrDefault(tradingFile, pair,
                StrategySetting.TRAILING_PROFIT.getKey())) > 0;
    }

    public boolean isBuyTrailingEnabled(TradingFile tradingFile, String pair) {
        return NumberUtils.toDouble(Util.getPairConfigValueOrDefault(tradingFile, pair,
                StrategySetting.TRAILING_BUY.getKey())) > 0;
    }

    /**
     * Tracks the lowest value seen and fires when the value rebounds from it by more than the
     * trailing value while still at or below entry. With trailing 0.5, a low of -2 and a current
     * value of -1.4, the rebound is 0.6, so the check fires. With a rebound count of N, N+1
     * rebounds are needed. Each rebound is counted only after a new low or a move above entry has
     * cleared lastSignal.
     */
    public boolean checkBuyTrailingSignal(TradingFile tradingFile, String pair, double currentValue,
                                          double entryValue, OriginalTrailingData originalTrailingData) {
        boolean trailingSignal = false;
        int reboundCount = NumberUtils.toInt(Util.getPairConfigValueOrDefault(tradingFile, pair,
                StrategySetting.TRAILING_BUY.getKey() + "_rebount_count"));
        int reboundCounter = originalTrailingData.getReboundCounter();
        double trailingValue = NumberUtils.toDouble(
                Util.getPairConfigValueOrDefault(tradingFile, pair, StrategySetting.TRAILING_BUY.getKey()));
        double trailingBuyRuleValue = getBuyTrailingValue(pair);
        boolean lastSignal = originalTrailingData.getLastSignal();
        // buy entries share the map with profit entries, told apart by the "tb-" prefix
        Double entryValueOfCachedValue = getTrailingOriginalValueCache().get("tb-" + pair);

        // The Double is unboxed, so this compares values, not references.
        if (entryValueOfCachedValue == null || entryValueOfCachedValue != entryValue) {
            trailingBuyRuleValue = 0;
        }

        // Buy passes no type, so the circuit is always the plain trailing value.
        double circuitValue = applyTrailingType(null, trailingValue, trailingBuyRuleValue, entryValue);

        if (trailingBuyRuleValue == 0) {
            // The seed is capped at entry, so the low never starts above entry.
            saveBuyTrailingValue(pair, currentValue < entryValue ? currentValue : entryValue);
            getTrailingOriginalValueCache().put("tb-" + pair, entryValue);
        } else if (currentValue <= trailingBuyRuleValue) {
            if (lastSignal && reboundCount > 0) {
                originalTrailingData.setLastSignal(false);
            }
            saveBuyTrailingValue(pair, currentValue);
        } else if (currentValue > entryValue) {
            if (lastSignal && reboundCount > 0) {
                originalTrailingData.setLastSignal(false);
            }
            saveBuyTrailingValue(pair, entryValue);
        } else if ((currentValue - trailingBuyRuleValue) > circuitValue && currentValue <= entryValue) {
            if (!lastSignal && reboundCount > 0) {
                originalTrailingData.setLastSignal(true);
                originalTrailingData.setReboundCounter(reboundCounter + 1);
                saveBuyTrailingValue(pair, currentValue);
            }
            if (reboundCount == 0 || originalTrailingData.getReboundCounter() > reboundCount) {
                trailingSignal = true;
            }
        }
        return trailingSignal;
    }

    /**
     * Mirror of the buy check. It tracks the highest profit seen and fires when profit drops from
     * it by more than the circuit while still at or above entry. With entry 1, trailing 0.3 and a
     * high of 2.0, a profit of 1.6 fires.
     */
    public boolean checkProfitTrailingSignal(TradingFile tradingFile, String pair, double currentValue,
                                             double entryValue, OriginalTrailingData originalTrailingData) {
        boolean trailingSignal = false;
        int reboundCount = NumberUtils.toInt(Util.getPairConfigValueOrDefault(tradingFile, pair,
                StrategySetting.TRAILING_PROFIT.getKey() + "_rebount_count"));
        int reboundCounter = originalTrailingData.getReboundCounter();
        double trailingValue = NumberUtils.toDouble(
                Util.getPairConfigValueOrDefault(tradingFile, pair, StrategySetting.TRAILING_PROFIT.getKey()));
        String trailingType = Util.getPairConfigValueOrDefault(tradingFile, pair,
                StrategySetting.TRAILING_PROFIT.getKey() + "_type");
        double trailingRuleValue = getProfitTrailingValue(pair);
        boolean lastSignal = originalTrailingData.getLastSignal();
        Double entryValueOfCachedValue = getTrailingOriginalValueCache().get(pair);

        if (entryValueOfCachedValue == null || entryValueOfCachedValue != entryValue) {
            trailingRuleValue  = 0;
        }

        double circuitValue = applyTrailingType(trailingType, trailingValue, trailingRuleValue, entryValue);

        if (trailingRuleValue == 0) {
            saveProfitTrailingValue(pair, currentValue > entryValue ? currentValue : entryValue);
            getTrailingOriginalValueCache().put(pair, entryValue);
        } else if (currentValue < entryValue) {
            if (lastSignal && reboundCount > 0) {
                originalTrailingData.reset();
            }
            saveProfitTrailingValue(pair, entryValue);
        } else if (trailingRuleValue <= currentValue) {
            if (lastSignal && reboundCount > 0) {
                originalTrailingData.setLastSignal(false);
            }
            saveProfitTrailingValue(pair, currentValue);
        } else if ((trailingRuleValue - currentValue) > circuitValue && currentValue >= entryValue) {
            if (!lastSignal && reboundCount > 0) {
                originalTrailingData.setLastSignal(true);
                originalTrailingData.setReboundCounter(reboundCounter + 1);
                saveProfitTrailingValue(pair, currentValue);
            }
            if (reboundCount == 0 || originalTrailingData.getReboundCounter() > reboundCount) {
                trailingSignal = true;
            }
        }
        return trailingSignal;
    }

    /**
     * Turns the configured trailing value into the distance needed to fire. This applies only once
     * a trailing value exists and the setting is positive; otherwise the setting is returned
     * unchanged. An unknown type, or a value not below entry, keeps the plain value and raises a
     * throttled warning. The notification is sent only when the log call lets the warning through.
     */
    private double applyTrailingType(String trailingType, double trailingValue, double trailingRuleValue, double entryValue) {
        if (trailingRuleValue != 0 && trailingValue > 0) {
            String logKey = trailingType == null ? "DEFAULT" : trailingType.toUpperCase(Locale.ROOT);

            switch (logKey) {
                case "DEFAULT":
                    break;
                case "SHRINK":
                    if (trailingValue < entryValue) {
                        // SHRINK narrows the distance as the high grows. With trailing 0.5, entry
                        // 2 and high 4, the result is 0.5 * 2 / 4 = 0.25. The abs keeps the result
                        // positive when entry or high are negative.
                        trailingValue = Math.abs((trailingValue * entryValue) / trailingRuleValue);
                    } else if (LogHelper.logThrottled("trailingvalue" + logKey, String.format(incorrectTrailingValueMessage, logKey), 5, logger)) {
                        EvmeRoService.addNotification(String.format(incorrectTrailingValueMessage, logKey));
                    }
                    break;
                case "GROW":
                    if (trailingValue < entryValue) {
                        // GROW widens the distance as the high grows. With trailing 0.5, entry 2
                        // and high 4, the result is 0.5 / 2 * 4 = 1.0.
                        trailingValue = Math.abs((trailingValue / entryValue) * trailingRuleValue);
                    } else if (LogHelper.logThrottled("trailingvalue" + logKey, String.format(incorrectTrailingValueMessage, logKey), 5, logger)) {
                        EvmeRoService.addNotification(String.format(incorrectTrailingValueMessage, logKey));
                    }
                    break;
                default:
                    if (LogHelper.logThrottled("trailingvalue" + logKey, String.format(incorrectTrailingTypeMessage, logKey), 5, logger)) {
                        EvmeRoService.addNotification(String.format(incorrectTrailingTypeMessage, logKey));
                    }
            }
        }
        return trailingValue;
    }

    /**
     * If nothing is cached, a fresh object comes back and is not stored. Callers persist changes
     * with saveOriginalTrailingData.
     */
    public OriginalTrailingData getOriginalTrailingData(TrailingKey trailingKey) {
        Element cachedCurrency = cacheManager.getCache("originalTrailingTrigger").get(trailingKey);
        if (cachedCurrency != null) {
            return (OriginalTrailingData) cachedCurrency.getObjectValue();
        }
        return new OriginalTrailingData();
    }

    public void saveOriginalTrailingData(TrailingKey trailingKey, OriginalTrailingData originalTrailingData) {
        cacheManager.getCache("originalTrailingTrigger").put(new Element(trailingKey, originalTrailingData));
    }

    public void removeOriginalTrailingData(TrailingKey trailingKey) {
        cacheManager.getCache("originalTrailingTrigger").remove(trailingKey);
    }

    public void removeBuyTrailingValue(String pair) {
        cacheManager.getCache("trailingBuy").remove(pair);
    }

    /**
     * A missing entry returns 0, the same value that means "unset" in the signal checks.
     */
    public double getProfitTrailingValue(String pair) {
        Element cachedCurrency = cacheManager.getCache("trailingProfit").get(pair);
        if (cachedCurrency != null) {
            return (Double) cachedCurrency.getObjectValue();
        }
        return 0;
    }

    public void saveProfitTrailingValue(String pair, double value) {
        cacheManager.getCache("trailingProfit").put(new Element(pair, value));
    }

    public double getBuyTrailingValue(String pair) {
        Element cachedCurrency = cacheManager.getCache("trailingBuy").get(pair);
        if (cachedCurrency != null) {
            return (Double) cachedCurrency.getObjectValue();
        }
        return 0;
    }

    public void saveBuyTrailingValue(String pair, double value) {
        cacheManager.getCache("trailingBuy").put(new Element(pair, value));
    }

    public static Map<String, Double> getTrailingOriginalValueCache() {
        return trailingOriginalValueCache;
    }

    public void removeProfitTrailingValue(String pair) {
        cacheManager.getCache("trailingProfit").remove(pair);
    }

    /**
     * Returns the first sell strategy named exactly "GAIN", or null if there is none.
     */
    private StrategyData findGainStrategy(MonitoringData monitoringData) {
        return monitoringData.getSellStrategies().stream()
                .filter(s -> s.getName().equals("GAIN")).findFirst().orElse(null);
    }
}
