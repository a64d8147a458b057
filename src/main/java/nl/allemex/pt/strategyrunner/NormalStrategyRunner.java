/*
 * Runs a scheduled scan that looks for initial buys on currency pairs where nothing is held. For
 * each such pair it evaluates the configured buy strategies and formulas and stores a
 * possible-position record whose buy-strategy log says either why the buy is held back or what was
 * evaluated. It places a buy order only when every gate passes and trailing gives a signal.
 * checkBuyStrategy filters each pair by price and volume and carries the multi-level formula state
 * over from the stored record before calling processBuyStrategies. processBuyStrategies first runs
 * the level logic and then a fixed chain of guards, where the first failing guard logs an error
 * entry and returns. Volume limits, reversal sell times and the waitUntilDataMap persist across
 * passes, and the static recordInitialBuy turns a filled order into a buy-history entry and a
 * notification.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.core.DustState;
import com.evmero.data.core.PositionSide;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.FormattedFormulas;
import nl.allemex.pt.models.GlobalStrategyBuyResult;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.models.SOMTrigger;
import nl.allemex.pt.models.WaitUntilData;
import nl.allemex.pt.models.configs.CostConfig;
import nl.allemex.pt.models.configs.VolumeFilter;
import nl.allemex.pt.services.ActionService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.Constants;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DataAgeStatus;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.StrategyKind;
import nl.allemex.pt.utils.types.TradeSide;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * A Spring component, so checkBuyStrategy is driven by Spring's scheduler and needs no caller in
 * this code.
 */
@Component
public class NormalStrategyRunner extends AbstractStrategyRunner {

    private static final Logger logger = LogManager.getLogger(NormalStrategyRunner.class);
    /**
     * Static so it is shared across instances. It is set once the INITIALIZING placeholder has
     * been written, so the placeholder is only written again after setInitialized(false) and while
     * the possible-position store is empty.
     */
    private static boolean initialized = false;

    private final StrategyCalculations strategyCalculations;
    private final RepositoryService repositoryService;
    private final ActionService actionService;
    private final StrategiesLoopRunner strategiesLoopRunner;

    /**
     * Minimum-volume limits passed to isMinVolumeMet, both in the pair filter and in the final
     * check before ordering. They are reloaded with getVolumeMap(true) only on some passes and
     * reused on the others.
     */
    Map<String, BigDecimal> volumeLimits = new HashMap<>();
    /**
     * Limits loaded with getVolumeMap(false) and passed to isMaxVolumeMet in the pair filter.
     */
    Map<String, BigDecimal> fallbackVolumeLimits = new HashMap<>();
    /**
     * Maps each pair that has a NORMAL reversal position to its sold epoch. It is rebuilt at the
     * start of every pass, and any pair present in it is blocked with PENDING REVERSAL.
     */
    Map<String, Long> soldDateEpochs = new HashMap<>();
    /**
     * Handed to runnerHelper.checkStrategyPeriod together with the entity's last trail time, and
     * otherwise left to that helper.
     */
    Map<String, LocalDateTime> lastTrailTimes = new HashMap<>();

    /**
     * Concurrent map shared with evaluateBuyStrategies. The entries for a pair are dropped by
     * prefix when its level expires, is reset or advances, and when a buy order is placed.
     */
    Map<String, WaitUntilData> waitUntilDataMap = new ConcurrentHashMap<>();

    /**
     * Refreshed at the start of every pass and read by all pairs in it. The price-rise, price-drop
     * and consecutive triggers are skipped when this value is zero, NaN or infinite.
     */
    private double priceTriggerChange;
    private String priceTriggerPair;
    /**
     * While this time is after now, every pair is logged as BLOCKED. It starts at class-load time,
     * so nothing is blocked until setTotalTradingPairsTimeOut moves it into the future.
     */
    private static LocalDateTime totalTradingPairsTimeOut = Util.getDateTime();

    /**
     * The evmeRoService, runnerHelper and trailingHelper arguments go to the base class, and this
     * class later reads them as inherited fields. The other collaborators are kept here.
     */
    @Autowired
    public NormalStrategyRunner(final StrategiesLoopRunner strategiesLoopRunner, final EvmeRoService evmeRoService, final StrategyRunnerHelper runnerHelper,
                                final RepositoryService repositoryService, TrailingHelper trailingHelper, final StrategyCalculations strategyCalculations, ActionService actionService) {
        super(evmeRoService, runnerHelper, trailingHelper);
        this.strategiesLoopRunner = strategiesLoopRunner;
        this.repositoryService = repositoryService;
        this.strategyCalculations = strategyCalculations;
        this.actionService = actionService;
    }

    /**
     * The first run happens 15.4 s after startup. Because fixedDelay waits 2.5 s after each run
     * finishes, runs never overlap.
     */
    @Scheduled(initialDelay = 15400, fixedDelay = 2500)
    public void checkBuyStrategy() {
        // Captured before the scan so that the cleanup in the completion callback uses the start
        // of the pass as its cutoff.
        long curDateSeconds = Util.getDateTimeSeconds();
        // Exits before any state or the store is touched.
        if (EvmeRoService.isTradingBlocked()) return;

        // Formula data is cleaned up first, and the price-trigger pair and change are computed
        // once for the whole pass.
        GlobalState.cleanupFormulaData();
        priceTriggerPair = strategyCalculations.getPriceTriggerPair(runnerHelper.getStrategyReader());
        priceTriggerChange = strategyCalculations.getPriceTriggerChange(runnerHelper.getStrategyReader());

        // Trading counts as enabled when the DEFAULT section allows it or when at least one single
        // pair does. The loop stops at the first enabled pair.
        boolean tradingEnabled = runnerHelper.getStrategyReader().isTradingEnabled("DEFAULT");
        if (!tradingEnabled) {
            for (String pair : evmeRoService.getAllCurrencyPairs()) {
                if (runnerHelper.getStrategyReader().isTradingEnabled(pair)) {
                    tradingEnabled = true;
                    break;
                }
            }
        }

        // With trading disabled everywhere, all possible positions are replaced by one error
        // placeholder whose orphaned date is 300 seconds ahead. No pair is scanned and no pass is
        // counted.
        if (!tradingEnabled) {
            NewPossiblePositionEntity disabledPosition = new NewPossiblePositionEntity();
            disabledPosition.setCurrencyPair("TRADING DISABLED");
            StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "");
            strategyData.setError(true);
            strategyData.setOrphanedDate(Util.getDateTimeSeconds() + 300);
            disabledPosition.getBuyStrategies().add(strategyData);
            this.repositoryService.clearPossiblePositions();
            this.repositoryService.savePossiblePosition(disabledPosition);
            return;
        }

        // The INITIALIZING placeholder is written only into an empty store and only once per
        // initialized cycle. It is deleted when the first real pair record is saved.
        if (repositoryService.getAllPossiblePositions().size() == 0 && !initialized) {
            NewPossiblePositionEntity possiblePositionEntity = new NewPossiblePositionEntity();
            possiblePositionEntity.setCurrencyPair("INITIALIZING");
            StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "LOADING");
            possiblePositionEntity.getBuyStrategies().add(strategyData);
            this.repositoryService.clearPossiblePositions();
            this.repositoryService.savePossiblePosition(possiblePositionEntity);
            initialized = true;
        }

        // The volume maps are loaded on the first pass (counter 0). With the counter between 1 and
        // 8, the maps from an earlier pass are reused. Above 8, they are loaded on every pass that
        // runs while the counter stays above 8.
        if (GlobalState.totalPasses < 1 || GlobalState.totalPasses > 8) {
            volumeLimits = evmeRoService.getVolumeMap(true);
            fallbackVolumeLimits = evmeRoService.getVolumeMap(false);
        }

        // Clearing first means a reversal that no longer exists stops blocking its pair on the
        // next pass.
        soldDateEpochs.clear();
        for (ReversalPositionEntity position : this.repositoryService.getAllReversalPositions()) {
            if (position.getType().equals(BuyMode.NORMAL)) {
                soldDateEpochs.put(position.getCurrencyPair(), position.getSoldDateEpoch());
            }
        }

        // The first lambda runs per pair with its ticker and balance. The second lambda cleans up
        // possible positions against the start time and increments the pass counter.
        forEachPair((currencyPair, ticker, completeBalance) -> {
            // A pair whose lowest ask is below the configured minimum is skipped without saving,
            // so its stored record stays as it was.
            if (ticker.getLowestAsk().doubleValue() < runnerHelper.getStrategyReader().getMinBuyPrice(currencyPair)) {
                return;
            }

            // Volume filter, leverage and margin type are all read from the PAIRS section at index
            // 0. Leverage may later be overridden by a signal.
            VolumeFilter volumeFilter = runnerHelper.getStrategyReader().getMinBuyVolume(ConfigSection.PAIRS, currencyPair, 0);
            double volume = runnerHelper.getVolume24h(currencyPair);
            BigDecimal leverage = runnerHelper.getStrategyReader().getBuyLeverage(ConfigSection.PAIRS, currencyPair, 0);
            LeverageMarginType marginType = runnerHelper.getStrategyReader().getBuyMarginType(ConfigSection.PAIRS, currencyPair, 0);

            // The minimum and maximum volume filters both return early, leaving the stored record
            // untouched.
            if (!GlobalState.isMinVolumeMet(currencyPair, volume, volumeFilter, volumeLimits)) {
                return;
            }

            if (!GlobalState.isMaxVolumeMet(currencyPair, volume, runnerHelper.getStrategyReader().getMaxBuyVolume(ConfigSection.PAIRS, currencyPair, 0), fallbackVolumeLimits)) {
                return;
            }

            // This runs for every pair that passed the filters, including pairs that are already
            // held and are not evaluated further below.
            strategiesLoopRunner.registerFormulaStrategyValues(currencyPair, ConfigSection.PAIRS);
            // Only pairs with a dust balance or zero available balance are candidates for an
            // initial buy.
            if (completeBalance.getDust().equals(DustState.TRUE) || completeBalance.getAvailable().doubleValue() == 0.0) {
                // A fresh record is built on every pass. Only the level state (level, valid-until,
                // triggered-at and price map) is copied from the stored record, so a partly
                // climbed level survives between passes while everything else is recomputed.
                NewPossiblePositionEntity existingPositionEntity = repositoryService.getPossiblePosition(currencyPair);
                NewPossiblePositionEntity possiblePositionEntity = new NewPossiblePositionEntity();
                possiblePositionEntity.setCurrencyPair(currencyPair);

                if (existingPositionEntity != null) {
                    possiblePositionEntity.setBuyStrategyLevel(existingPositionEntity.getBuyStrategyLevel());
                    possiblePositionEntity.setBuyStrategyLevelValidUntil(existingPositionEntity.getBuyStrategyLevelValidUntil());
                    possiblePositionEntity.setBuyStrategyLevelTriggeredAt(existingPositionEntity.getBuyStrategyLevelTriggeredAt());
                    possiblePositionEntity.setBuyStrategyLevelPriceMap(existingPositionEntity.getBuyStrategyLevelPriceMap());
                }

                // Uses the lowest ask, the same price the buy order is later placed at.
                possiblePositionEntity.setCurrentPrice(ticker.getLowestAsk().doubleValue());
                possiblePositionEntity.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
                possiblePositionEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
                possiblePositionEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());
                possiblePositionEntity.setVolume(volume);
                if (EvmeRoService.isLeverageExchange()) {
                    possiblePositionEntity.setLeverage(leverage.doubleValue());
                    possiblePositionEntity.setCrossMargin(marginType.equals(LeverageMarginType.CROSSED));
                }

                // Since nothing is held, the take-profit, stop-loss, take-profit-safety and
                // trailing stop-loss data for the pair are cleared.
                EvmeRoService.removeTakeProfitData(currencyPair);
                EvmeRoService.removeStoplossData(currencyPair);
                EvmeRoService.removeTakeProfitSafetyData(currencyPair);
                EvmeRoService.removeTrailingStoplossData(currencyPair);
                // On leverage exchanges the leverage position is refreshed first. A null position
                // side then ends this pair's handling without evaluating or saving, so the
                // previously stored record remains.
                if (EvmeRoService.isLeverageExchange()) {
                    repositoryService.updateLeveragePosition(currencyPair);
                    if (completeBalance.getPTPositionSide() == null) return;
                }

                // The rebuy entry is removed unless the pair's "-REV" key is blocked.
                if (!runnerHelper.isCurrencyBlocked(currencyPair + "-REV")) {
                    actionService.removeRebuy(currencyPair);
                }

                // Runs the GLOBAL_-prefixed evaluation with throwaway maps and keeps only the
                // values map. For pair ETHUSDT it is stored under the key "ETHUSDTPAIRSGLOBAL".
                ConcurrentHashMap globalStrategyValuesPair = new ConcurrentHashMap<>();
                strategiesLoopRunner.evaluateBuyStrategies(ConfigSection.PAIRS, "GLOBAL_", null, 0, currencyPair, 0, ticker, null, null, new HashMap<>(), new HashMap<>(), globalStrategyValuesPair, new HashMap<>(), new ArrayList<>(), repositoryService);
                GlobalState.globalStrategyValues.put(currencyPair + ConfigSection.PAIRS.name() + "GLOBAL", globalStrategyValuesPair);

                // The record is saved whether processBuyStrategies returned at a guard or placed
                // an order, so the stored log always shows the latest reason.
                processBuyStrategies(currencyPair, ticker, volumeFilter, possiblePositionEntity, completeBalance.getPTPositionSide(), leverage, completeBalance.getMaxNotional());
                this.repositoryService.savePossiblePosition(possiblePositionEntity);
                // Deleting INITIALIZING after a real record exists keeps the placeholder until at
                // least one pair has been shown.
                this.repositoryService.deletePossiblePosition("INITIALIZING");
            }
        }, () -> {
            this.repositoryService.cleanupPossiblePositions(curDateSeconds);
            GlobalState.totalPasses++;
        });
    }

    /**
     * Supplies the section used by isWithinChangeRange in the change-percentage guard.
     */
    @Override
    protected ConfigSection getTradingFile() {
        return ConfigSection.PAIRS;
    }

    /**
     * Evaluates the level and main formulas, moves the level state forward or resets it, then runs
     * the guards in order. It returns at the first guard that fails, each appending an error
     * entry, and otherwise places the buy order. The position side must not be null, because its
     * equals method is called.
     */
    private void processBuyStrategies(String currencyPair, Ticker ticker, VolumeFilter volumeFilter, NewPossiblePositionEntity possiblePositionEntity, PositionSide currentPTPosition,
                                      BigDecimal leverage, BigDecimal maxNotional) {
        Map<String, Boolean> strategyValues = new HashMap<>();
        ConcurrentHashMap longStrategyValues = new ConcurrentHashMap<>();
        ConcurrentHashMap miscValues = new ConcurrentHashMap<>();
        ArrayList<StrategyDataEntity> strategyLogs = new ArrayList<>();
        String buyFormula;
        // The stored level counts how many levels have already triggered, so the level evaluated
        // now is the stored value plus one. With 0 stored, the level-1 formula is read.
        int buyStrategyLevel = possiblePositionEntity.getBuyStrategyLevel() + 1;

        long buyStrategyLevelValidUntil = possiblePositionEntity.getBuyStrategyLevelValidUntil();
        long buyStrategyLevelTriggeredAt = possiblePositionEntity.getBuyStrategyLevelTriggeredAt();
        String formula = runnerHelper.getStrategyReader().getBuyStrategyFormula(ConfigSection.PAIRS, currencyPair, 0);
        // The formulas and timeouts for both the current level and the next level are read up
        // front. The next level decides whether a true level formula advances the state or allows
        // a buy.
        String buyFormulaLevel = runnerHelper.getStrategyReader().getBuyStrategyLevelXFormula(ConfigSection.PAIRS, currencyPair, buyStrategyLevel, 0);
        int currentBuyFormulaLevelValidTimeoutInMinutes = runnerHelper.getStrategyReader().getBuyStrategyLevelXTimeout(ConfigSection.PAIRS, currencyPair, buyStrategyLevel, 0);
        String resetFormula = runnerHelper.getStrategyReader().getBuyStrategyLevelXResetFormula(ConfigSection.PAIRS, currencyPair, buyStrategyLevel, 0);
        String nextBuyFormulaLevel = runnerHelper.getStrategyReader().getBuyStrategyLevelXFormula(ConfigSection.PAIRS, currencyPair, buyStrategyLevel + 1, 0);
        int nextBuyFormulaLevelValidTimeoutInMinutes = runnerHelper.getStrategyReader().getBuyStrategyLevelXTimeout(ConfigSection.PAIRS, currencyPair, buyStrategyLevel + 1, 0);

        // Fills strategyValues with one boolean per strategy name, plus the long values, misc
        // values and log entries. The waitUntilDataMap is passed so that waits persist across
        // passes.
        GlobalStrategyBuyResult globalStrategyBuyResult = strategiesLoopRunner.evaluateBuyStrategies(ConfigSection.PAIRS, "", buyFormulaLevel, buyStrategyLevel, currencyPair, 0, ticker, null, null, strategyValues, longStrategyValues, miscValues, waitUntilDataMap, strategyLogs, this.repositoryService);
        List<TradeSignalEntity> signals = globalStrategyBuyResult.getSignals();
        CostConfig newCost = null;
        // Any signal with positive leverage overrides the configured leverage, and the last such
        // signal wins. The cost is taken from the last signal, even when it is null.
        for (TradeSignalEntity signal : signals) {
            if (signal.getLeverage() > 0) {
                leverage = BigDecimal.valueOf(signal.getLeverage());
            }
            newCost = signal.getCost();
        }

        GlobalState.storeStrategyValues(currencyPair, ConfigSection.PAIRS, "BUY", longStrategyValues, miscValues, strategyValues, possiblePositionEntity, null, null, this.repositoryService);
        // The freshly evaluated logs replace the entity's list, and every later step appends to
        // this new list.
        possiblePositionEntity.setBuyStrategies(strategyLogs);

        boolean formulaSet = false;
        // The default result is true only when at least one strategy value exists and none is
        // false. For example, {A=true, B=true} gives true, an empty map gives false, and {A=true,
        // B=false} gives false.
        boolean formulaResult = !strategyValues.isEmpty() && !strategyValues.containsValue(false);
        // These are the default labels. Both are replaced only when a level formula is configured.
        String level0FormulaName = "FORMULA - ";
        String triggeredLevelName = "FORMULA - ";

        if (StringUtils.isNotBlank(buyFormulaLevel)) {
            // A level expires only when its timeout is positive, a valid-until time is set and now
            // is past it. The level state then drops back to 0 and the method returns before any
            // guard or order.
            if (currentBuyFormulaLevelValidTimeoutInMinutes > 0 && buyStrategyLevelValidUntil > 0 && Util.getDateTimeSeconds() > buyStrategyLevelValidUntil) {
                possiblePositionEntity.setBuyStrategyLevel(0);
                possiblePositionEntity.setBuyStrategyLevelValidUntil(0);
                possiblePositionEntity.setBuyStrategyLevelTriggeredAt(0L);
                possiblePositionEntity.getBuyStrategyLevelPriceMap().clear();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.BUY, "STRATEGY LEVEL EXPIRED");
                strategyDataEntity.setError(true);
                possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);
                Util.removeWaitUntilByPrefix(currencyPair, waitUntilDataMap);
                return;
            }

            // The log label shows the current level and, when set, the minutes left until expiry,
            // for example "LEVEL2 FORMULA (<minutes>m) - ".
            buyFormula = buyFormulaLevel;
            level0FormulaName = "LEVEL" + buyStrategyLevel + " FORMULA - ";
            if (buyStrategyLevelValidUntil > 0) {
                level0FormulaName = "LEVEL" + buyStrategyLevel + " FORMULA (" + GlobalState.minutesBetween(Util.getDateTimeSeconds(), buyStrategyLevelValidUntil) + "m) - ";
            }
            // The triggered label names the previous level, because the stored level is one below
            // the level being evaluated.
            if (buyStrategyLevelTriggeredAt > 0) {
                triggeredLevelName = "LEVEL" + (buyStrategyLevel - 1) + " TRIGGERED (" + GlobalState.minutesBetween(buyStrategyLevelTriggeredAt, Util.getDateTimeSeconds()) + "m ago)";
            }
        } else {
            buyFormula = formula;
        }

        // When no formula is configured at level 1 or below, more than one strategy exists and
        // disabled strategies are not in use, an implicit formula is built. For example,
        // strategies A and B give "A && B" in HashMap key order, and the block below then
        // evaluates it.
        if (buyStrategyLevel <= 1 && StringUtils.isBlank(buyFormulaLevel) && StringUtils.isBlank(formula) && strategyValues.size() > 1 && !globalStrategyBuyResult.isUsingDisabled()) {
            formula = String.join(" && ", strategyValues.keySet());
        }

        boolean formulaLevelResult = false;
        // With a main formula, its evaluation replaces the default result from the strategy map.
        // formulaSet records whether the main formula alone was true.
        if (StringUtils.isNotBlank(formula)) {
            FormattedFormulas formattedFormulas = new FormattedFormulas(formula, formula);
            for (String strategyName : strategyValues.keySet()) {
                GlobalState.highlightFormula(String.valueOf(strategyName), strategyValues, formattedFormulas);
            }
            for (String name : GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.PAIRS.name()).keySet()) {
                // Two-character names that start with F are never highlighted as sub-formulas.
                if (name.length() == 2 && name.startsWith("F")) continue;
                // The match is a case-insensitive substring test, so a name also matches when it
                // appears inside a longer name in the formula.
                if (StringUtils.containsIgnoreCase(formula, name)) {
                    boolean matched = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "BUY", name);
                    GlobalState.highlightStrategyFormula(name, matched, formattedFormulas);
                }
            }

            formulaResult = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "BUY", formula);

            StrategyDataEntity formulaStrategy = new StrategyDataEntity(TradeSide.BUY, Constants.getFormulaString() + formattedFormulas.getOriginalFormula());
            formulaStrategy.setFormula(formattedFormulas.getFormulaNice());
            possiblePositionEntity.getBuyStrategies().add(formulaStrategy);
            formulaSet = formulaResult;
        }

        if (StringUtils.isNotBlank(buyFormulaLevel)) {
            // Without a main formula, the default result from the strategy map is discarded, so
            // only the level formula can lead to a buy.
            if (StringUtils.isBlank(formula)) {
                formulaResult = false;
            }

            FormattedFormulas buyStrategyLevelFormulas = new FormattedFormulas(buyFormula, buyFormula);
            for (String strategyName : strategyValues.keySet()) {
                GlobalState.highlightFormula(String.valueOf(strategyName), strategyValues, buyStrategyLevelFormulas);
            }
            for (String name : GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.PAIRS.name()).keySet()) {
                if (name.length() == 2 && name.startsWith("F")) continue;
                if (StringUtils.containsIgnoreCase(buyFormula, name)) {
                    boolean matched = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "BUY", name);
                    GlobalState.highlightStrategyFormula(name, matched, buyStrategyLevelFormulas);
                }
            }

            formulaLevelResult = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "BUY", buyFormula);

            StrategyDataEntity buyLevelLog = new StrategyDataEntity(TradeSide.BUY, level0FormulaName + buyStrategyLevelFormulas.getOriginalFormula());
            buyLevelLog.setFormula(buyStrategyLevelFormulas.getFormulaNice());
            possiblePositionEntity.getBuyStrategies().add(buyLevelLog);
            if (buyStrategyLevelTriggeredAt > 0) {
                StrategyDataEntity triggeredLog = new StrategyDataEntity(TradeSide.BUY, triggeredLevelName);
                triggeredLog.setFormula(buyStrategyLevelFormulas.getFormulaNice());
                possiblePositionEntity.getBuyStrategies().add(triggeredLog);
            }

            // The state advances when the main formula is not true, the level formula is true and
            // a next level exists. The current level is stored, triggered-at is set to now and the
            // level result is cleared, so no buy happens this pass. When no next level exists, a
            // true level formula carries on toward the buy.
            if (!formulaSet && formulaLevelResult && StringUtils.isNotBlank(nextBuyFormulaLevel)) {
                possiblePositionEntity.setBuyStrategyLevel(buyStrategyLevel);

                // The valid-until time is taken from the next level's timeout. With a zero timeout
                // it is left as it was.
                if (nextBuyFormulaLevelValidTimeoutInMinutes > 0) {
                    possiblePositionEntity.setBuyStrategyLevelValidUntil(Util.getDateTimeSeconds() + nextBuyFormulaLevelValidTimeoutInMinutes);
                }
                possiblePositionEntity.setBuyStrategyLevelTriggeredAt(Util.getDateTimeSeconds());
                formulaLevelResult = false;
                Util.removeWaitUntilByPrefix(currencyPair, waitUntilDataMap);
            }
        }

        // A reset happens only when a level formula exists, neither the main result nor the level
        // result is true, and the reset formula evaluates true.
        boolean mainOrLevelResult = formulaResult || formulaLevelResult;
        if (StringUtils.isNotBlank(buyFormulaLevel)) {
            boolean resetResult = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "BUY", resetFormula);
            if (!mainOrLevelResult && resetResult) {
                possiblePositionEntity.setBuyStrategyLevel(0);
                possiblePositionEntity.setBuyStrategyLevelValidUntil(0);
                possiblePositionEntity.setBuyStrategyLevelTriggeredAt(0L);
                possiblePositionEntity.getBuyStrategyLevelPriceMap().clear();
                StrategyDataEntity resetLog = new StrategyDataEntity(TradeSide.BUY, "STRATEGY LEVEL RESET");
                resetLog.setError(true);
                possiblePositionEntity.getBuyStrategies().add(resetLog);
                Util.removeWaitUntilByPrefix(currencyPair, waitUntilDataMap);
                return;
            }
        }

        // The notification check runs before the blocking guards, so it is called even when the
        // pair ends up blocked.
        runnerHelper.checkBuyNotification(currencyPair, ConfigSection.PAIRS, 0);
        // Either the helper's global block or a future totalTradingPairsTimeOut stops the buy.
        // This guard adds no dynamic values.
        if (runnerHelper.isAnyBlocked() || totalTradingPairsTimeOut.isAfter(Util.getDateTime())) {
            StrategyDataEntity blockedLog = new StrategyDataEntity(TradeSide.BUY, "BLOCKED");
            blockedLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(blockedLog);
            return;
        }

        // Pair data and the stored DCATIMES key are cleared on every pass that gets past the
        // global block, even when a later guard stops the buy.
        runnerHelper.clearPairData(currencyPair, true);
        this.repositoryService.removeByKey("DCATIMES" + currencyPair);

        if (evmeRoService.getWaitForDelay() > 0) {
            StrategyDataEntity delayLog = new StrategyDataEntity(TradeSide.BUY, String.format(Locale.US, "START DELAY (%sm)", evmeRoService.getWaitForDelay()));
            delayLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(delayLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        if (runnerHelper.checkGlobalTradingDisabled(TradeSide.BUY, possiblePositionEntity)) {
            return;
        }
        if (evmeRoService.getServiceUnavailableTimeout() > 0) {
            StrategyDataEntity timeoutLog = new StrategyDataEntity(TradeSide.BUY, String.format(Locale.US, "SERVICE UNAVAILABLE DELAY (%sm)", evmeRoService.getServiceUnavailableTimeout()));
            timeoutLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(timeoutLog);
            return;
        }

        int buyWithinTimePeriod = runnerHelper.getStrategyReader().getBuyWithinTimePeriod(ConfigSection.PAIRS, currencyPair);
        // The combined main-or-level result is passed along, and a true return means the helper
        // has handled this pair for the pass.
        if (runnerHelper.checkStrategyPeriod(currencyPair, buyWithinTimePeriod, formulaResult || formulaLevelResult, TradeSide.BUY, possiblePositionEntity.getBuyStrategies(), possiblePositionEntity.getLastTrailTime(), lastTrailTimes)) {
            return;
        }

        // The requested side is SHORT in shorting mode and LONG otherwise. The buy is blocked only
        // when a known opposite side is already open.
        PositionSide requested = EvmeRoService.isShorting() ? PositionSide.SHORT : PositionSide.LONG;
        if (!currentPTPosition.equals(PositionSide.UNKNOWN) && !requested.equals(currentPTPosition)) {
            StrategyDataEntity positionLog = new StrategyDataEntity(TradeSide.BUY, "BLOCKED - " + currentPTPosition.name() + " POSITION ALREADY OPEN");
            positionLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(positionLog);
            return;
        }
        // Remaining seconds are the sold epoch plus the timeout in minutes times 60, minus now.
        // Sold at 1000 with a timeout of 5 gives 1300, so at 1100 there are 200 seconds left. The
        // pair stays blocked while it is in the map, even after that time, only without the TO
        // suffix.
        if (soldDateEpochs.containsKey(currencyPair)) {
            int reversalTimeout = runnerHelper.getStrategyReader().getReversalRebuyTimeout(currencyPair);
            long reversalResult = 0L;
            if (reversalTimeout > 0) {
                reversalResult = soldDateEpochs.get(currencyPair) + (reversalTimeout * 60) - Util.getDateTimeSeconds();
            }
            String reason = "PENDING REVERSAL";
            if (reversalResult > 0) {
                reason += " (TO: " + (GlobalState.secondsToMinutes(reversalResult) + 1) + "m)";
            }
            StrategyDataEntity reversalLog = new StrategyDataEntity(TradeSide.BUY, reason);
            reversalLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(reversalLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "REVERSAL");
            return;
        }
        // When the pending orders must count toward the pair limit, buys wait until they have
        // loaded.
        if (runnerHelper.getStrategyReader().isMaxTradingPairsIncludePending() && !GlobalState.pendingComplete) {
            StrategyDataEntity pendingLog = new StrategyDataEntity(TradeSide.BUY, "LOADING PENDING ORDERS");
            pendingLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(pendingLog);
            return;
        }
        List<String> pairs = runnerHelper.getStrategyReader().getMaxTradingPairsIgnoreList(ConfigSection.PAIRS);
        int maxTradingPairs = runnerHelper.getStrategyReader().getMaxTradingPairs(ConfigSection.PAIRS);
        // Applies only with a positive limit, and when the pair's coin is not on the ignore list.
        // With a limit of 5 and 5 pairs already held, a pair not on the list logs MAX PAIRS.
        if (runnerHelper.getStrategyReader().getMaxTradingPairs(ConfigSection.PAIRS) > 0 && totalTradingPairs >= maxTradingPairs && !pairs.contains(Util.getCoinCurrency(currencyPair))) {
            StrategyDataEntity maxPairsLog = new StrategyDataEntity(TradeSide.BUY, "MAX PAIRS");
            maxPairsLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(maxPairsLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        int maxTradingPairsSoftCap = runnerHelper.getStrategyReader().getMaxTradingPairsSoftCap(ConfigSection.PAIRS);
        // The same rule applied to the soft-cap limit and the soft-cap pair count.
        if (runnerHelper.getStrategyReader().getMaxTradingPairsSoftCap(ConfigSection.PAIRS) > 0 && totalTradingPairsSC >= maxTradingPairsSoftCap && !pairs.contains(Util.getCoinCurrency(currencyPair))) {
            StrategyDataEntity maxPairsScLog = new StrategyDataEntity(TradeSide.BUY, "MAX PAIRS SOFT CAP");
            maxPairsScLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(maxPairsScLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        // The helper returns true when it holds the buy back, and only dynamic values are added
        // here.
        if (runnerHelper.checkGlobalSom(possiblePositionEntity)) {
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        if (runnerHelper.getStrategyReader().isSellOnlyModeEnabled(ConfigSection.PAIRS, currencyPair)) {
            StrategyDataEntity configLog = new StrategyDataEntity(TradeSide.BUY, "CONFIG SOM ENABLED");
            configLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(configLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }

        // The four trigger checks below run only with a usable trigger change and in a fixed
        // order: rise, drop, consecutive buys, consecutive stops. The first one that fires blocks
        // the buy.
        if (!Double.isInfinite(this.priceTriggerChange) && !Double.isNaN(this.priceTriggerChange) && this.priceTriggerChange != 0.0) {
            SOMTrigger somTrigger;

            Pair<Boolean, SOMTrigger> priceRise = runnerHelper.getSomPriceRiseTrigger(ConfigSection.PAIRS, currencyPair, this.priceTriggerPair, this.priceTriggerChange);
            if (priceRise.getKey()) {
                somTrigger = priceRise.getValue();
                StrategyDataEntity riseLog = new StrategyDataEntity(TradeSide.BUY, "PRICE RISE");
                // Entry, exit and current change are shown with two decimals, for example "T: 5.00
                // - R: 2.00 - CP: 6.30 - A: <action>".
                riseLog.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", somTrigger.getEntry(), somTrigger.getExit(), this.priceTriggerChange, somTrigger.getAction().name()));
                riseLog.setError(true);
                possiblePositionEntity.getBuyStrategies().add(riseLog);
                runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                return;
            }

            Pair<Boolean, SOMTrigger> priceDrop = runnerHelper.getSomPriceDropTrigger(ConfigSection.PAIRS, currencyPair, this.priceTriggerPair, this.priceTriggerChange);
            if (priceDrop.getKey()) {
                somTrigger = priceDrop.getValue();
                StrategyDataEntity dropLog = new StrategyDataEntity(TradeSide.BUY, "PRICE DROP");
                dropLog.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", somTrigger.getEntry(), somTrigger.getExit(), this.priceTriggerChange, somTrigger.getAction().name()));
                dropLog.setError(true);
                possiblePositionEntity.getBuyStrategies().add(dropLog);
                runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                return;
            }

            Pair<Boolean, SOMTrigger> consecutiveBuysTrigger = runnerHelper.getSomConsecutiveTrigger(ConfigSection.PAIRS, currencyPair);
            if (consecutiveBuysTrigger.getKey()) {
                somTrigger = consecutiveBuysTrigger.getValue();
                StrategyDataEntity consecutiveBuysLog = new StrategyDataEntity(TradeSide.BUY, "CONSECUTIVE BUYS");
                // The entry and exit are truncated to int, so 3.7 is shown as 3.
                consecutiveBuysLog.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) somTrigger.getEntry(), (int) somTrigger.getExit(), somTrigger.getAction().name()));
                consecutiveBuysLog.setError(true);
                possiblePositionEntity.getBuyStrategies().add(consecutiveBuysLog);
                runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                return;
            }

            Pair<Boolean, SOMTrigger> consecutiveStopsTrigger = runnerHelper.getSomConsecutiveStopTrigger(ConfigSection.PAIRS);
            if (consecutiveStopsTrigger.getKey()) {
                somTrigger = consecutiveStopsTrigger.getValue();
                StrategyDataEntity consecutiveStopsLog = new StrategyDataEntity(TradeSide.BUY, "CONSECUTIVE STOPS");
                consecutiveStopsLog.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) somTrigger.getEntry(), (int) somTrigger.getExit(), somTrigger.getAction().name()));
                consecutiveStopsLog.setError(true);
                possiblePositionEntity.getBuyStrategies().add(consecutiveStopsLog);
                runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                return;
            }
        }

        // Fires only when evaluation produced no logs and no formula entries were appended before
        // this point.
        if (possiblePositionEntity.getBuyStrategies().isEmpty()) {
            StrategyDataEntity noBuyLog = new StrategyDataEntity(TradeSide.BUY, "NO BUY STRATEGY");
            noBuyLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(noBuyLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }

        if (runnerHelper.getStrategyReader().isPanicSellEnabled(ConfigSection.PAIRS, currencyPair)) {
            StrategyDataEntity panicLog = new StrategyDataEntity(TradeSide.BUY, "PANIC SELL ENABLED");
            panicLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(panicLog);
            return;
        }
        // In test mode, a balance of zero or less means the test balance still has to be set up.
        if (evmeRoService.getBalanceForActiveMarket() <= 0 && EvmeRoService.isTestMode()) {
            StrategyDataEntity testModeLog = new StrategyDataEntity(TradeSide.BUY, "SET USER SETTINGS - TESTMODE BALANCE");
            testModeLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(testModeLog);
            return;
        }
        // The listed-days minimum, listed-days maximum and expiration statuses must each be GOOD.
        if (!runnerHelper.getListedDaysMinStatus(currencyPair).equals(DataAgeStatus.GOOD)) {
            StrategyDataEntity tooNewLog = new StrategyDataEntity(TradeSide.BUY, "TOO NEW");
            tooNewLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(tooNewLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        if (!runnerHelper.getListedDaysMaxStatus(currencyPair).equals(DataAgeStatus.GOOD)) {
            StrategyDataEntity tooOldLog = new StrategyDataEntity(TradeSide.BUY, "TOO OLD");
            tooOldLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(tooOldLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        if (!runnerHelper.getExpirationStatus(currencyPair).equals(DataAgeStatus.GOOD)) {
            StrategyDataEntity expiringLog = new StrategyDataEntity(TradeSide.BUY, "EXPIRING SOON");
            expiringLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(expiringLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        if (evmeRoService.getStopLossTimeout(currencyPair) > 0) {
            String text = String.format(Locale.US, "STOP LOSS TIMEOUT (%sm)", evmeRoService.getStopLossTimeout(currencyPair));
            StrategyDataEntity toLog = new StrategyDataEntity(TradeSide.BUY, text);
            toLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(toLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        if (evmeRoService.getRebuyTimeout(currencyPair) > 0) {
            String text = String.format(Locale.US, "REBUY TIMEOUT (%sm)", evmeRoService.getRebuyTimeout(currencyPair));
            StrategyDataEntity rToLog = new StrategyDataEntity(TradeSide.BUY, text);
            rToLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(rToLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        // The after-sell timeout expiry is cached under "lastSell" plus the pair. When it is
        // missing, it is rebuilt from the latest sell's date plus the configured minutes and
        // cached for the remaining seconds. With 30 minutes configured and a sale 10 minutes ago,
        // the expiry is 20 minutes ahead.
        int asConfig = runnerHelper.getStrategyReader().getBuyTimeoutAfterSell(ConfigSection.PAIRS, currencyPair, 0);
        if (asConfig > 0) {
            Long asTimeoutEpoch = (Long) this.repositoryService.getCacheEntry("stickyrebuytimeout", "lastSell" + currencyPair);
            if (asTimeoutEpoch == null) {
                PositionHistoryEntity lastSale = this.repositoryService.getHistory(HistoryType.SELL_HISTORY, currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getSoldDate)).orElse(null);
                if (lastSale != null) {
                    asTimeoutEpoch = lastSale.getSoldDate().plusMinutes(asConfig).toEpochSecond(ZoneOffset.UTC);
                    double min = GlobalState.minutesBetween(Util.getDateTimeSeconds(), asTimeoutEpoch);
                    this.repositoryService.putCacheEntry("stickyrebuytimeout", "lastSell" + currencyPair, asTimeoutEpoch, Math.toIntExact((long) (min * 60)));
                }
            }
            // When the configuration has been shortened, the cached expiry is pulled in to now
            // plus the configured minutes. For example, a cached expiry 50 minutes out with 10
            // configured becomes 10 minutes, and the cache is rewritten.
            long asConfigEpoch = Util.getDateTime().plusMinutes(asConfig).toEpochSecond(ZoneOffset.UTC);
            if (asTimeoutEpoch != null && asConfigEpoch < asTimeoutEpoch) {
                asTimeoutEpoch = asConfigEpoch;
                double min = GlobalState.minutesBetween(Util.getDateTimeSeconds(), asTimeoutEpoch);
                this.repositoryService.putCacheEntry("stickyrebuytimeout", "lastSell" + currencyPair, asTimeoutEpoch, Math.toIntExact((long) (min * 60)));
            }
            if (asTimeoutEpoch != null) {
                double min = GlobalState.minutesBetween(Util.getDateTimeSeconds(), asTimeoutEpoch);
                // Only a positive remaining time blocks the buy. The label truncates the minutes
                // to an int.
                if (min > 0) {
                    String text = String.format(Locale.US, "BUY TIMEOUT AS (%sm)", Math.toIntExact((long) (min)));
                    StrategyDataEntity asToLog = new StrategyDataEntity(TradeSide.BUY, text);
                    asToLog.setError(true);
                    possiblePositionEntity.getBuyStrategies().add(asToLog);
                    runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                    return;
                }
            }
        }
        // Follows the same scheme as the after-sell timeout, but under its own cache key. It is
        // seeded only when the latest sell had a negative profit.
        int ansConfig = runnerHelper.getStrategyReader().getBuyTimeoutAfterNegativeSell(ConfigSection.PAIRS, currencyPair, 0);
        if (ansConfig > 0) {
            Long ansTimeoutEpoch = (Long) this.repositoryService.getCacheEntry("stickyrebuytimeout", "lastNegativeSell" + currencyPair);
            if (ansTimeoutEpoch == null) {
                PositionHistoryEntity lastSale = this.repositoryService.getHistory(HistoryType.SELL_HISTORY, currencyPair).stream().max(Comparator.comparing(PositionHistoryEntity::getSoldDate)).orElse(null);
                if (lastSale != null && lastSale.getProfit() < 0) {
                    ansTimeoutEpoch = lastSale.getSoldDate().plusMinutes(ansConfig).toEpochSecond(ZoneOffset.UTC);
                    double minutesBetween = GlobalState.minutesBetween(Util.getDateTimeSeconds(), ansTimeoutEpoch);
                    this.repositoryService.putCacheEntry("stickyrebuytimeout", "lastNegativeSell" + currencyPair, ansTimeoutEpoch, Math.toIntExact((long) (minutesBetween * 60)));
                }
            }
            long ansConfigEpoch = Util.getDateTime().plusMinutes(ansConfig).toEpochSecond(ZoneOffset.UTC);
            if (ansTimeoutEpoch != null && ansConfigEpoch < ansTimeoutEpoch) {
                ansTimeoutEpoch = ansConfigEpoch;
                double min = GlobalState.minutesBetween(Util.getDateTimeSeconds(), ansTimeoutEpoch);
                this.repositoryService.putCacheEntry("stickyrebuytimeout", "lastNegativeSell" + currencyPair, ansTimeoutEpoch, Math.toIntExact((long) (min * 60)));
            }
            if (ansTimeoutEpoch != null) {
                double min = GlobalState.minutesBetween(Util.getDateTimeSeconds(), ansTimeoutEpoch);
                if (min > 0) {
                    String text = String.format(Locale.US, "BUY TIMEOUT ANS (%sm)", Math.toIntExact((long) (min)));
                    StrategyDataEntity ansToLog = new StrategyDataEntity(TradeSide.BUY, text);
                    ansToLog.setError(true);
                    possiblePositionEntity.getBuyStrategies().add(ansToLog);
                    runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                    return;
                }
            }
        }

        // The initial cost is derived from the available balance and the cost of the last signal.
        // A zero balance, or one below that cost, stops the buy.
        double maxBalance = runnerHelper.getAvailableBalance(ConfigSection.PAIRS);
        double maxBuyValue = this.runnerHelper.getStrategyReader().getInitialCost(currencyPair, maxBalance, newCost);
        if (maxBalance == 0 || maxBalance < maxBuyValue) {
            StrategyDataEntity insufficientLog = new StrategyDataEntity(TradeSide.BUY, "INSUFFICIENT BALANCE");
            insufficientLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(insufficientLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }

        double minSpreadUS = this.runnerHelper.getStrategyReader().getMinBuySpread(ConfigSection.PAIRS, currencyPair, 0);
        if (minSpreadUS > 0) {
            BigDecimal lowestAsk = ticker.getLowestAsk();
            BigDecimal highestBid = ticker.getHighestBid();
            // Spread is ask divided by bid (6 significant digits), minus 1, times 100. An ask of
            // 101 with a bid of 100 gives 0.01 × 100 = 1.0 percent.
            double spread = lowestAsk.divide(highestBid, new MathContext(6, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100)).doubleValue();
            if (spread < minSpreadUS) {
                StrategyDataEntity spreadLog = new StrategyDataEntity(TradeSide.BUY, "MIN SPREAD");
                spreadLog.setError(true);
                possiblePositionEntity.getBuyStrategies().add(spreadLog);
                runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                return;
            }
        }
        double maxSpread = runnerHelper.getStrategyReader().getMaxBuySpread(ConfigSection.PAIRS, currencyPair, 0);
        if (maxSpread > 0) {
            BigDecimal lowestAsk = ticker.getLowestAsk();
            BigDecimal highestBid = ticker.getHighestBid();
            double spread = lowestAsk.divide(highestBid, new MathContext(6, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100)).doubleValue();
            if (spread > maxSpread) {
                StrategyDataEntity spreadLog = new StrategyDataEntity(TradeSide.BUY, "MAX SPREAD");
                spreadLog.setError(true);
                possiblePositionEntity.getBuyStrategies().add(spreadLog);
                runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
                return;
            }
        }
        // The percentage change must lie within the configured range, read with the section from
        // getTradingFile.
        if (!runnerHelper.getStrategyReader().isWithinChangeRange(getTradingFile(), currencyPair, ticker, 0)) {
            StrategyDataEntity perc = new StrategyDataEntity(TradeSide.BUY, "MIN/MAX CHANGE PERC");
            perc.setError(true);
            possiblePositionEntity.getBuyStrategies().add(perc);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }

        BigDecimal needToBuyPrice = ticker.getLowestAsk();
        // The quantity is the initial cost at the lowest ask, scaled by leverage. The same
        // arguments are used again when the order is placed.
        BigDecimal newTotalBoughtQuantity = EvmeRoService.calculateAmount(currencyPair, maxBuyValue, needToBuyPrice, leverage, ticker);
        if (runnerHelper.isBelowDust(ConfigSection.PAIRS, currencyPair, newTotalBoughtQuantity, needToBuyPrice, ticker, 0)) {
            StrategyDataEntity belowMinBoughtLog = new StrategyDataEntity(TradeSide.BUY, Constants.getBuyValueBelowDust());
            belowMinBoughtLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(belowMinBoughtLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }

        Pair<Boolean, Double> leverageExceeded = runnerHelper.getLeverageLimitInfo(ConfigSection.PAIRS, currencyPair, 0);
        if (leverageExceeded.getKey()) {
            StrategyDataEntity leverageExceededLog = new StrategyDataEntity(TradeSide.BUY, "MAX LEVERAGE EXCEEDED (" + leverageExceeded.getValue() + ")");
            leverageExceededLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(leverageExceededLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }
        if (runnerHelper.isAboveLeverageLimit(ConfigSection.PAIRS, currencyPair, maxBuyValue, 0)) {
            StrategyDataEntity maxBalanceForLeverageLog = new StrategyDataEntity(TradeSide.BUY, "BUY VALUE TOO BIG FOR LEVERAGE");
            maxBalanceForLeverageLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(maxBalanceForLeverageLog);
            runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
            return;
        }


        // The trailing helper makes the final call, using the combined formula result and the
        // next-level formula. Dynamic values are added whether or not it signals.
        boolean buySignal = this.trailingHelper.checkBuyTrailing(ConfigSection.PAIRS, currencyPair, ticker, possiblePositionEntity, leverage.doubleValue(), formulaResult || formulaLevelResult, nextBuyFormulaLevel);
        double usedVolume = this.runnerHelper.getVolume24h(currencyPair);
        runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");
        // Volume is read fresh and checked once more against the minimum limits before ordering.
        if (!buySignal || !GlobalState.isMinVolumeMet(currencyPair, usedVolume, volumeFilter, volumeLimits)) {
            return;
        }

        if (runnerHelper.getStrategyReader().isSellWallDetected(ConfigSection.PAIRS, currencyPair, 0)) {
            StrategyDataEntity sellWallLog = new StrategyDataEntity(TradeSide.BUY, "SELL WALL DETECTED");
            sellWallLog.setError(true);
            possiblePositionEntity.getBuyStrategies().add(sellWallLog);
            // The throttled notice is sent only when signals exist, keyed per pair so that repeats
            // are limited.
            if (signals.size() > 0) {
                DisplayThrottle.tryNotifyLogged("PBL-sellwall" + currencyPair,
                        String.format(Locale.US, "Sell wall detected while trying to do an initial buy for %s at needed price %.8f", currencyPair, needToBuyPrice.doubleValue()), 1, logger);
            }
            return;
        }

        // The timestamp is set 10 seconds back. The dummy trade record uses it, and the prev-dust
        // record uses it plus 2, so the dummy sorts earlier.
        long newCuDateSeconds = Util.getDateTimeSeconds() - 10;
        OrderResult orderResult = this.evmeRoService.placeBuyOrder(possiblePositionEntity, currencyPair, needToBuyPrice, EvmeRoService.calculateAmount(currencyPair, maxBuyValue, needToBuyPrice, leverage, ticker), 0);
        // An order number of "0" means no order was placed, and nothing further is recorded.
        if (!StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
            OrderResultData orderResultData = new OrderResultData(StrategyKind.PAIRS);
            signals.forEach(orderResultData::addSignal);
            // The info string records the pair, the limit and the count including this buy, for
            // example "Normal Pair - currency pair ETHUSDT, MTP 5, TTP 4".
            orderResultData.getLongInfos().put("Pairscost", String.format(Locale.US, "Normal Pair - currency pair %s, MTP %s, TTP %s", currencyPair, maxTradingPairs, totalTradingPairs + 1));
            orderResultData.setNewBuyPositionEntity(possiblePositionEntity);
            // The result data is kept in memory under the pair and saved as JSON under
            // "ORDERRESULTDATA-" plus the order number, unless that key already exists.
            GlobalState.orderResultDataMap.put(currencyPair, orderResultData);
            Util.removeWaitUntilByPrefix(currencyPair, waitUntilDataMap);
            Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonProvider.getGsonFloatingPoint().toJson(orderResultData));

            CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(Util.getCoinCurrency(currencyPair));
            // In test mode, a leftover available balance is first recorded as an averaged
            // prev-dust trade.
            if (EvmeRoService.isTestMode() && completeBalance.getAvailable().doubleValue() != 0.0) {
                AverageCalculator calculator = AverageCalculator.calculate(currencyPair, this.repositoryService, evmeRoService.getTradeHistory(currencyPair), completeBalance, ticker, evmeRoService.getAmountExchangeInfo(currencyPair), evmeRoService.getMinimumExchangeInfo(currencyPair));
                CachedTradeHistoryEntity cachedData = new CachedTradeHistoryEntity(currencyPair, newCuDateSeconds + 2, calculator.getAvgPrice(), calculator.getTotalAmount(), calculator.getTotalCost(), calculator.getFee(), "prev-dust" + currencyPair + (newCuDateSeconds + 2), "buy");
                this.repositoryService.saveTradeHistory(Collections.singletonList(cachedData), EvmeRoService.isTestMode());
            }

            // && binds tighter than ||, so the dummy trade is saved in test mode, or on a leverage
            // exchange that uses bot price calculation.
            if (EvmeRoService.isLeverageExchange() && EvmeRoService.isBotPriceCalculation() || EvmeRoService.isTestMode()) {
                CachedTradeHistoryEntity cachedData = new CachedTradeHistoryEntity(currencyPair, newCuDateSeconds, 0.0, 0.0, 0.0, 0.0, "dummy-" + currencyPair, "buy");
                this.repositoryService.saveTradeHistory(Collections.singletonList(cachedData), EvmeRoService.isTestMode());
            }

        }
    }

    /**
     * Called after an initial buy order has filled. Quantity is the sum of all resulting trade
     * amounts, and the first trade's date is used for logging, so an empty trade list makes get(0)
     * throw. The order number is set before the history entry copies it.
     */
    public static void recordInitialBuy(String currencyPair, BigDecimal leverage, NewPossiblePositionEntity possiblePositionEntity, OrderResult orderResult, StrategyRunnerHelper runnerHelper, MessagingService messagingService) {
        // The configured leverage and margin type feed the average calculator, separately from the
        // leverage argument used for the value calculation.
        BigDecimal maxLeverage = runnerHelper.getStrategyReader().getBuyLeverage(ConfigSection.PAIRS, currencyPair, 0);
        boolean leverageCrossMargin = runnerHelper.getStrategyReader().getBuyMarginType(ConfigSection.PAIRS, currencyPair, 0).equals(LeverageMarginType.CROSSED);
        double initialQuantity = orderResult.getResultingTrades().stream().mapToDouble(trade -> trade.getAmount().doubleValue()).sum();
        // Computed with calculateValue from the summed quantity and the leverage with two zero
        // arguments, rounded to nine decimals, and passed as the fee to the average calculator.
        double fees = Util.roundToNineDecimals(EvmeRoService.calculateValue(currencyPair, BigDecimal.valueOf(initialQuantity), leverage, BigDecimal.ZERO, BigDecimal.ZERO, possiblePositionEntity.getConversionFactor()).doubleValue());
        possiblePositionEntity.setOrderNumber(orderResult.getOrderNumber());
        runnerHelper.getResetDCAMap().put(currencyPair, true);
        runnerHelper.clearPairData(currencyPair, true);

        AverageCalculator averageCalculator = AverageCalculator.generate(leverage.doubleValue(), initialQuantity, fees, leverageCrossMargin, maxLeverage);
        PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
        positionHistoryEntity.setHistoryType(HistoryType.BUY_HISTORY);
        positionHistoryEntity.setCurrencyPair(possiblePositionEntity.getCurrencyPair());
        // The order-book profit is used when it is positive. Otherwise the plain profit is used.
        positionHistoryEntity.setProfit(possiblePositionEntity.getOrderbookProfit() > 0 ? possiblePositionEntity.getOrderbookProfit() : possiblePositionEntity.getProfit());
        positionHistoryEntity.setOrderbookProfit(possiblePositionEntity.getOrderbookProfit());
        positionHistoryEntity.setBuyStrategies(possiblePositionEntity.getBuyStrategies());
        positionHistoryEntity.setCurrentPrice(possiblePositionEntity.getCurrentPrice());
        positionHistoryEntity.setVolume(possiblePositionEntity.getVolume());
        positionHistoryEntity.setLastBuyOrderNumber(possiblePositionEntity.getOrderNumber());
        positionHistoryEntity.setAverageCalculator(averageCalculator);
        positionHistoryEntity.setNegativeConversionFactor(possiblePositionEntity.getNegativeConversionFactor());
        positionHistoryEntity.setPositiveConversionFactor(possiblePositionEntity.getPositiveConversionFactor());

        runnerHelper.logBuyPosition("Initial", positionHistoryEntity, orderResult.getResultingTrades().get(0).getDate());

        // After a new buy, the take-profit, stop-loss, take-profit-safety and trailing stop-loss
        // data are cleared again before the notification goes out.
        EvmeRoService.removeTakeProfitData(currencyPair);
        EvmeRoService.removeStoplossData(currencyPair);
        EvmeRoService.removeTakeProfitSafetyData(currencyPair);
        EvmeRoService.removeTrailingStoplossData(currencyPair);
        messagingService.sendBought(NotificationChannel.ALL, positionHistoryEntity);
    }

    /**
     * Setting false lets the next pass write the INITIALIZING placeholder again if the store is
     * empty.
     */
    public static void setInitialized(boolean initialized) {
        NormalStrategyRunner.initialized = initialized;
    }

    /**
     * A time in the future makes every pair log BLOCKED until that time passes.
     */
    public static void setTotalTradingPairsTimeOut(LocalDateTime totalTradingPairsTimeOut) {
        NormalStrategyRunner.totalTradingPairsTimeOut = totalTradingPairsTimeOut;
    }
}
