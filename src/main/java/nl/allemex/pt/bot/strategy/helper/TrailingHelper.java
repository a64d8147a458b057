/*
 * Runs trailing entries and exits. The two check methods decide whether a trail is active and
 * compute the current value: the percent change of the lowest ask for buys, or the profit percent
 * for sells. They hand that value to the matching signal check, which keeps a running extreme per
 * pair and fires once the value turns back past the configured trailing distance. Window data
 * (original value, rebound counter, last signal, trail times) sits in EvmeRoService under a
 * composite key. The running extreme is stored there per pair, and the entry it was seeded from is
 * kept in the static map. After each active check the window state is copied onto the position and
 * its strategies are flagged as trailing.
 */
package nl.allemex.pt.bot.strategy.helper;

import com.evmero.data.dto.generic.Ticker;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Per-pair trailing state for buy and sell. A stored trailing value of exactly 0 counts as unset
 * and makes the next check reseed from the current value. The state is kept per pair, side,
 * section and next level formula, so trailing starts over when the strategy level changes.
 */
@Component
public class TrailingHelper {
    private static final Logger logger = LogManager.getLogger(TrailingHelper.class);

    private static final String incorrectTrailingTypeMessage = "Incorrect trailing type %s. Using DEFAULT instead";
    private static final String incorrectTrailingValueMessage = "Incorrect trailing value for %s." +
            " Value should be between 0 and your exit value. Using DEFAULT instead";
    private static final String trueTrailingMessage = "true trailing...";

    private static final String trailingReboundMessage = "trailing rebound %s...";

    /**
     * Injected by Spring. Every config value used here (distance, rebound count, and the armed,
     * enabled and reset formulas) is read through it for the pair at its bought times.
     */
    @Autowired
    private StrategyReader strategyReader;

    /**
     * Static, so it is shared by all instances. It maps the bare pair (profit side) and tb- plus
     * pair (buy side) to the entry value the stored extreme was seeded against. If that entry no
     * longer matches, the signal checks treat the stored extreme as unset and reseed it.
     */
    private static Map<String, Double> trailingOriginalValueCache = new ConcurrentHashMap<>();

    /**
     * Buy trailing works in percent change from the original lowest ask, with an entry value of 0;
     * with leverage above 0 the change is multiplied by it when leverage is calculated
     * automatically. The state expires two minutes after the last trail.
     */
    public boolean checkBuyTrailing(ConfigSection section, String pair, Ticker lastTick,
                                    ILogBuyPosition position, double leverage, boolean trailingSignal, String nextLevelFormula) {
        String trailingKey = trailingKey(pair, "buy", section, nextLevelFormula);
        int boughtTimes = position.getBoughtTimes();
        OriginalTrailingData originalBuyTrailingData = getOriginalTrailingData(trailingKey);
        boolean useTrailing = isBuyTrailingEnabled(section, pair, boughtTimes);
        // A window is open while the last trail time lies in the future. Each active check below
        // pushes that time two minutes ahead.
        boolean lastTrailIsAfterNow = originalBuyTrailingData.getLastTrailTime().isAfter(Util.getDateTime());

        // Without a fresh signal, a reset formula that holds ends the open window.
        if (!trailingSignal && lastTrailIsAfterNow && strategyReader.isTrailingBuyResetWithStrategies(section, pair, boughtTimes)) {
            // Clearing uses the pair|buy| prefix rather than the full trailingKey; every buy key
            // of this pair starts with that prefix.
            removeBuyTrailingValue(pair);
            EvmeRoService.clearOriginalTrailingTrigger(pair + "|buy|");
            return false;
        }

        // Trailing goes on with a fresh signal or inside an open window, so a signal that flickers
        // off does not end the trail. When trailing is off, or neither condition holds, the
        // incoming signal is returned unchanged.
        if (useTrailing && (trailingSignal || lastTrailIsAfterNow)) {
            double originalValue = originalBuyTrailingData.getOriginalValue();
            // Change is measured only inside an open window with a positive original value;
            // otherwise it is 0. Example: original ask 100 and lowest ask 98 give -2, which
            // becomes -10 with leverage 5 and automatic leverage.
            double changePercent =
                    originalValue > 0 && lastTrailIsAfterNow ?
                            (lastTick.getLowestAsk().doubleValue() - originalValue) / originalValue * 100 : 0;
            if (leverage > 0 && EvmeRoService.isAutoLeverageCalculation()) {
                changePercent *= leverage;
            }

            // A signal that arrives while the window is closed starts a new trail: the current ask
            // becomes the original value and the stored low is cleared so the signal check reseeds
            // it. changePercent is already 0 on this call because the window was closed.
            if (trailingSignal && !lastTrailIsAfterNow) {
                originalBuyTrailingData.setOriginalValue(lastTick.getLowestAsk().doubleValue());
                removeBuyTrailingValue(pair);
            }
            originalBuyTrailingData.setLastTrailTime(Util.getDateTime().plusMinutes(2L));

            // An ask above the original ends the dip. The state is replaced by a fresh object, so
            // the original value and the extended time set above are not kept, and the pair's
            // stored low and buy windows are cleared.
            if (lastTick.getLowestAsk().doubleValue() > originalBuyTrailingData.getOriginalValue()) {
                originalBuyTrailingData = new OriginalTrailingData();
                removeBuyTrailingValue(pair);
                EvmeRoService.clearOriginalTrailingTrigger(pair + "|buy|");
            }

            // Config is read for the pair at its bought times, while the caches are keyed by pair.
            trailingSignal =
                    checkBuyTrailingSignal(section, pair, boughtTimes, changePercent, 0.0, originalBuyTrailingData);

            // Strategies are flagged and the state is saved even when no signal fires, which keeps
            // the window for the next tick.
            markTrailing(position.getBuyStrategies(), originalBuyTrailingData);
            storeTrailingData(position, originalBuyTrailingData, true);
            saveOriginalTrailingData(trailingKey, originalBuyTrailingData);
        }
        return trailingSignal;
    }

    /**
     * Sell trailing follows the profit at price, with the profit at the signal as entry value. The
     * state expires one minute after the last trail.
     */
    public boolean checkSellTrailing(ConfigSection section, String pair, double price, PositionEntity position,
                                     boolean trailingSignal, String nextLevelFormula, int boughtTimes) {
        String trailingKey = trailingKey(pair, "sell", section, nextLevelFormula);
        OriginalTrailingData originalSellTrailingData = getOriginalTrailingData(trailingKey);
        boolean useTrailing = isProfitTrailingEnabled(section, pair, boughtTimes);
        boolean lastTrailIsAfterNow = originalSellTrailingData.getLastTrailTime().isAfter(Util.getDateTime());

        if (useTrailing && (trailingSignal || lastTrailIsAfterNow)) {
            double leverage = position.getLeverage() == null ? 0 : position.getLeverage().doubleValue();
            double profit = StrategyRunnerHelper.calculateProfitPercent(position.getAvgPrice(), price, position.getFee(), leverage);

            // The entry profit is fixed only when a signal arrives after the window has lapsed.
            // Inside an open window it keeps the profit from the signal that opened it, while each
            // active call pushes the window one minute ahead.
            if (trailingSignal && originalSellTrailingData.getLastTrailTime().isBefore(Util.getDateTime())) {
                originalSellTrailingData.setOriginalValue(profit);
            }
            originalSellTrailingData.setLastTrailTime(Util.getDateTime().plusMinutes(1L));
            double entryValue = originalSellTrailingData.getOriginalValue();

            // If profit falls below the entry value, or the signal is gone and the reset formula
            // holds, the trailing state is dropped and no sell is signalled.
            if (profit < entryValue || !trailingSignal && strategyReader.isTrailingProfitResetWithStrategies(section, pair, boughtTimes)) {
                removeProfitTrailingValue(pair);
                EvmeRoService.clearOriginalTrailingTrigger(pair + "|sell|");
                return false;
            } else {
                trailingSignal =
                        checkProfitTrailingSignal(
                                section, pair, boughtTimes, profit, entryValue, originalSellTrailingData);

                markTrailing(position.getSellStrategies(), originalSellTrailingData);
                storeTrailingData(position, originalSellTrailingData, false);
                saveOriginalTrailingData(trailingKey, originalSellTrailingData);
            }
        }
        return trailingSignal;
    }

    /**
     * Trailing is on when the trailing value is above 0 (a formula giving no number counts as 0)
     * and the enabled formula holds.
     */
    public boolean isProfitTrailingEnabled(ConfigSection section, String pair, int boughtTimes) {
        return strategyReader.isTrailingProfitArmed(section, pair, boughtTimes)
                && strategyReader.isTrailingProfitEnabled(section, pair, boughtTimes);
    }

    /**
     * Buy counterpart of isProfitTrailingEnabled: the armed and enabled formulas must both hold.
     */
    public boolean isBuyTrailingEnabled(ConfigSection section, String pair, int boughtTimes) {
        return strategyReader.isTrailingBuyArmed(section, pair, boughtTimes)
                && strategyReader.isTrailingBuyEnabled(section, pair, boughtTimes);
    }

    public boolean checkBuyTrailingSignal(ConfigSection section, String pair, int boughtTimes, double currentValue,
                                          double entryValue, OriginalTrailingData originalTrailingData) {
        boolean trailingSignal = false;
        // A formula that gives no number yields 0, which makes the first qualifying rebound fire.
        int reboundCount = NumberUtils.toInt(strategyReader.getTrailingBuyReboundCount(section, pair, boughtTimes));
        int reboundCounter = originalTrailingData.getReboundCounter();
        double trailingValue = strategyReader.getTrailingBuy(section, pair, boughtTimes);
        double trailingBuyRuleValue = getBuyTrailingValue(pair);
        boolean lastSignal = originalTrailingData.getLastSignal();
        // buy entries share the map with profit entries, told apart by the "tb-" prefix
        Double entryValueOfCachedValue = getTrailingOriginalValueCache().get("tb-" + pair);

        // Comparing a Double with a double unboxes it, so this is a numeric check. A low that was
        // seeded against a different entry value is ignored.
        if (entryValueOfCachedValue == null || entryValueOfCachedValue != entryValue) {
            trailingBuyRuleValue = 0;
        }

        // With a null type, applyTrailingType takes the DEFAULT branch and returns trailingValue
        // unchanged, so circuitValue is the configured distance.
        double circuitValue = applyTrailingType(null, trailingValue, trailingBuyRuleValue, entryValue);

        // First call of a trail: the low is seeded with the smaller of current and entry, and the
        // entry is remembered. No signal fires on this call.
        if (trailingBuyRuleValue == 0) {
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
            // The counter must exceed reboundCount, not just reach it, so that many rebounds pass
            // before one fires.
            if (reboundCount == 0 || originalTrailingData.getReboundCounter() > reboundCount) {
                trailingSignal = true;
            }
        }
        return trailingSignal;
    }

    /**
     * Mirror of the buy check. It tracks the highest profit seen and fires when profit drops from
     * it by more than the trailing value while still at or above entry. With entry 1, trailing 0.3
     * and a high of 2.0, a profit of 1.6 fires.
     */
    public boolean checkProfitTrailingSignal(ConfigSection section, String pair, int boughtTimes, double currentValue,
                                             double entryValue, OriginalTrailingData originalTrailingData) {
        boolean trailingSignal = false;
        int reboundCount = NumberUtils.toInt(strategyReader.getTrailingProfitReboundCount(section, pair, boughtTimes));
        int reboundCounter = originalTrailingData.getReboundCounter();
        double trailingValue = strategyReader.getTrailingProfit(section, pair, boughtTimes);
        double trailingRuleValue = getProfitTrailingValue(pair);
        boolean lastSignal = originalTrailingData.getLastSignal();
        Double entryValueOfCachedValue = getTrailingOriginalValueCache().get(pair);

        if (entryValueOfCachedValue == null || entryValueOfCachedValue != entryValue) {
            trailingRuleValue  = 0;
        }

        // Unlike the buy side, no trailing type is applied here; the distance is used as is.
        double circuitValue = trailingValue;

        // The high is seeded with the larger of current and entry, and no signal fires on this
        // call.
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
     * Adjusts the distance by type only when a stored rule value exists and the distance is
     * positive. SHRINK turns distance 0.5, entry 2 and rule 4 into 0.5*2/4 = 0.25, and GROW gives
     * 0.5/2*4 = 1.0. Both require a distance below entry; otherwise, as with an unknown type, a
     * throttled log and notification are raised and the distance is returned unchanged.
     */
    private double applyTrailingType(String trailingType, double trailingValue, double trailingRuleValue, double entryValue) {
        if (trailingRuleValue != 0 && trailingValue > 0) {
            String logKey = trailingType == null ? "DEFAULT" : trailingType.toUpperCase(Locale.ROOT);

            switch (logKey) {
                case "DEFAULT":
                    break;
                case "SHRINK":
                    if (trailingValue < entryValue) {
                        trailingValue = Math.abs((trailingValue * entryValue) / trailingRuleValue);
                    } else if (DisplayThrottle.tryNotifyLogged("trailingvalue" + logKey, String.format(incorrectTrailingValueMessage, logKey), 5, logger)) {
                        EvmeRoService.addNotification(String.format(incorrectTrailingValueMessage, logKey));
                    }
                    break;
                case "GROW":
                    if (trailingValue < entryValue) {
                        trailingValue = Math.abs((trailingValue / entryValue) * trailingRuleValue);
                    } else if (DisplayThrottle.tryNotifyLogged("trailingvalue" + logKey, String.format(incorrectTrailingValueMessage, logKey), 5, logger)) {
                        EvmeRoService.addNotification(String.format(incorrectTrailingValueMessage, logKey));
                    }
                    break;
                default:
                    if (DisplayThrottle.tryNotifyLogged("trailingvalue" + logKey, String.format(incorrectTrailingTypeMessage, logKey), 5, logger)) {
                        EvmeRoService.addNotification(String.format(incorrectTrailingTypeMessage, logKey));
                    }
            }
        }
        return trailingValue;
    }

    /**
     * Flags every strategy of the side as trailing and sets its extra info to the rebound count,
     * or to a plain trailing note when no rebound has been counted.
     */
    private void markTrailing(Iterable<StrategyDataEntity> strategies, OriginalTrailingData trailingData) {
        for (StrategyDataEntity strategyData : strategies) {
            strategyData.setTrailing(true);
            if (trailingData.getReboundCounter() > 0) {
                strategyData.setExtraInfo(String.format(trailingReboundMessage, trailingData.getReboundCounter()));
            } else {
                strategyData.setExtraInfo(trueTrailingMessage);
            }
        }
    }

    /**
     * Copies the trailing state onto the position, where the runners read the trail times. A DCA
     * position keeps its buy trailing in the tb fields.
     */
    private void storeTrailingData(Object position, OriginalTrailingData data, boolean buy) {
        if (position instanceof NewPossiblePositionEntity) {
            NewPossiblePositionEntity p = (NewPossiblePositionEntity) position;
            p.setLastSignal(data.getLastSignal());
            p.setReboundCounter(data.getReboundCounter());
            p.setOriginalValue(data.getOriginalValue());
            p.setFirstTrailTime(data.getFirstTrailTime());
            p.setLastTrailTime(data.getLastTrailTime());
        } else if (position instanceof PositionEntity && buy) {
            PositionEntity p = (PositionEntity) position;
            p.setTbLastSignal(data.getLastSignal());
            p.setTbReboundCounter(data.getReboundCounter());
            p.setTbOriginalValue(data.getOriginalValue());
            p.setTbFirstTrailTime(data.getFirstTrailTime());
            p.setTbLastTrailTime(data.getLastTrailTime());
        } else if (position instanceof PositionEntity) {
            PositionEntity p = (PositionEntity) position;
            p.setLastSignal(data.getLastSignal());
            p.setReboundCounter(data.getReboundCounter());
            p.setOriginalValue(data.getOriginalValue());
            p.setFirstTrailTime(data.getFirstTrailTime());
            p.setLastTrailTime(data.getLastTrailTime());
        }
    }

    /**
     * Every key for one pair and side starts with pair|side|, the string the clear calls receive.
     * A null section or formula is written as null.
     */
    private static String trailingKey(String pair, String side, ConfigSection section, String nextLevelFormula) {
        return pair + "|" + side + "|" + section + "|" + nextLevelFormula;
    }

    /**
     * If nothing is stored, a fresh object comes back and is not stored. Callers persist changes
     * with saveOriginalTrailingData.
     */
    public OriginalTrailingData getOriginalTrailingData(String trailingKey) {
        return EvmeRoService.getOriginalTrailingTrigger(trailingKey);
    }

    public void saveOriginalTrailingData(String trailingKey, OriginalTrailingData originalTrailingData) {
        EvmeRoService.updateOriginalTrailingTrigger(trailingKey, originalTrailingData);
    }

    /**
     * Drops the pair's trailing windows of both sides.
     */
    public void removeOriginalTrailingData(String pair) {
        EvmeRoService.clearOriginalTrailingTrigger(pair + "|");
    }

    /**
     * Drops the entry values the pair's trailing values were seeded from, so both sides reseed.
     */
    public void resetStrategyTrailing(String pair) {
        getTrailingOriginalValueCache().remove(pair);
        getTrailingOriginalValueCache().remove("tb-" + pair);
    }

    public void removeBuyTrailingValue(String pair) {
        EvmeRoService.clearTrailingBuy(pair);
    }

    /**
     * The stored profit high is keyed by pair only, so every section and formula of the pair
     * shares it.
     */
    public double getProfitTrailingValue(String pair) {
        return EvmeRoService.getTrailingProfit(pair);
    }

    public void saveProfitTrailingValue(String pair, double value) {
        EvmeRoService.updateTrailingProfit(pair, value);
    }

    /**
     * The stored low of the buy percent change, keyed by pair only.
     */
    public double getBuyTrailingValue(String pair) {
        return EvmeRoService.getTrailingBuy(pair);
    }

    public void saveBuyTrailingValue(String pair, double value) {
        EvmeRoService.updateTrailingBuy(pair, value);
    }

    /**
     * Returns the live static map itself, so any change made through it affects every instance.
     */
    public static Map<String, Double> getTrailingOriginalValueCache() {
        return trailingOriginalValueCache;
    }

    public void removeProfitTrailingValue(String pair) {
        EvmeRoService.clearTrailingProfit(pair);
    }
}
