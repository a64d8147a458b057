/*
 * Runs on a fixed schedule and decides, for each currency pair quoted in the active market that
 * has a usable balance, whether to sell the held position. runGainStrategies filters the pairs and
 * builds each position from the ticker, balance and trade history. It loads the pair's
 * price-trigger settings into two fields, evaluates global buy strategies, then hands the position
 * to processSell. processSell combines sell-strategy results, a main formula and an optional chain
 * of level formulas into a sell signal. A fixed order of overrides (trailing, max profit,
 * reversal, liquidation, stop losses, SOM triggers, take profit) can force a full or scale-out
 * sell, which places an order and records it in GlobalState.orderResultDataMap. reversalPositions
 * is rebuilt on every run, while lastTrailTimes and waitUntilMap keep their contents across runs.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.FormattedFormulas;
import nl.allemex.pt.models.GlobalStrategySellResult;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.models.SOMTrigger;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.models.WaitUntilData;
import nl.allemex.pt.models.liquidation.LiqEngine;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ExceptionLogger;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Constants;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.TradeSide;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.StrategyKind;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.StopLossMode;
import nl.allemex.pt.utils.types.SellMode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class GainStrategyRunner {

    private static final Logger LOG = LogManager.getLogger(GainStrategyRunner.class);
    private final EvmeRoService evmeRoService;
    private final StrategyRunnerHelper runnerHelper;
    private final StrategyCalculations strategyCalculations;
    private final TrailingHelper trailingHelper;
    private final RepositoryService repositoryService;
    private final StrategiesLoopRunner strategiesLoopRunner;
    private final AppPropertiesUtil appProperties;
    private final Util util;
    /**
     * Overwritten for every pair that gets past the balance check in runGainStrategies, and read
     * by processSell for that same pair; between runs it holds the last such pair's value.
     */
    private double priceTriggerChange;
    private String priceTriggerPair;
    /**
     * Keyed as the reversal type's name, a dash, then the currency pair. It is cleared and
     * refilled from the repository at the start of each run; processSell looks up the key built
     * from BuyMode.REBUY for the pair being sold.
     */
    private Map<String, ReversalPositionEntity> reversalPositions = new HashMap<>();
    /**
     * Passed to checkStrategyPeriod on every sell pass and kept across runs, so trail timing can
     * be compared between passes.
     */
    Map<String, LocalDateTime> lastTrailTimes = new HashMap<>();
    /**
     * Passed into sell-strategy evaluation and kept across runs; all entries for a pair are
     * removed whenever its strategy level expires, advances or resets, or a sell order is
     * accepted.
     */
    Map<String, WaitUntilData> waitUntilMap = new ConcurrentHashMap<>();

    @Autowired
    public GainStrategyRunner(EvmeRoService evmeRoService,
                              RepositoryService repositoryService,
                              StrategiesLoopRunner strategiesLoopRunner,
                              StrategyRunnerHelper runnerHelper,
                              TrailingHelper trailingHelper,
                              StrategyCalculations strategyCalculations,
                              Util util,
                              AppPropertiesUtil appPropertiesUtil) {
        this.evmeRoService = evmeRoService;
        this.repositoryService = repositoryService;
        this.strategiesLoopRunner = strategiesLoopRunner;
        this.runnerHelper = runnerHelper;
        this.trailingHelper = trailingHelper;
        this.strategyCalculations = strategyCalculations;
        this.appProperties = appPropertiesUtil;
        this.util = util;
    }

    /**
     * fixedDelay counts from the end of one run to the start of the next, so a slow pass over many
     * pairs never overlaps the following run.
     */
    @Scheduled(initialDelay = 15450, fixedDelay = 2500)
    public void runGainStrategies() {
        // Captured before any pair is saved, so the cleanup at the end of the run can drop PAIRS
        // positions older than this run.
        long startTime = Util.getDateTimeSeconds();
        // Returns before the try block, so nothing is fetched, saved or cleaned up while trading
        // is blocked.
        if (EvmeRoService.isTradingBlocked()) return;

        // One ticker snapshot serves every pair in this run.
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        String activeMarket = EvmeRoService.getActiveMarket();
        try {
            // Returning here also skips removeOlderThan, so stored positions stay untouched while
            // blocked.
            if (runnerHelper.isAnyBlocked()) {
                return;
            }

            // Clearing first keeps reversal entries that were deleted from the repository from
            // surviving into this run.
            reversalPositions.clear();
            repositoryService.getAllReversalPositions().forEach(reversalEntity -> {
                reversalPositions.put(
                    reversalEntity.getType().name() + "-" + reversalEntity.getCurrencyPair(),
                    reversalEntity);
            });

            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                // Called once per pair before any filtering, so skipped pairs still wait for the
                // cooldown.
                evmeRoService.waitForCooldown(LOG);

                if (runnerHelper.getStrategyReader().isDisabledPair(currencyPair)) continue;
                if (!runnerHelper.getStrategyReader().isTradingEnabled(currencyPair)) continue;

                String displayCoin = Util.getBaseCurrency(currencyPair);
                String assetCoin = Util.getCoinCurrency(currencyPair);

                // A pair is kept only when its getBaseCurrency part equals the active market and
                // its getCoinCurrency part does not.
                if (!displayCoin.equalsIgnoreCase(activeMarket)) continue;
                if (assetCoin.equalsIgnoreCase(activeMarket)) continue;

                Ticker ticker = tickers.get(currencyPair);
                // Profit and sell price are both derived from the highest bid, so a missing or
                // non-positive bid or ask skips the pair.
                if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) {
                    //couldn't get good ticker data
                    continue;
                }

                // load right values strategy for PAIRS
                strategiesLoopRunner.registerFormulaStrategyValues(currencyPair, ConfigSection.PAIRS);
                // The pair's formula strategy values are registered on the line above before the
                // price-trigger settings are read for processSell.
                priceTriggerPair = this.strategyCalculations.getPriceTriggerPair(this.runnerHelper.getStrategyReader());
                priceTriggerChange = this.strategyCalculations.getPriceTriggerChange(this.runnerHelper.getStrategyReader());

                CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(assetCoin);
                // The balance is looked up by the asset coin. A missing entry, any dust state
                // other than FALSE, or an available amount of zero or less skips the pair.
                if (completeBalance == null || !completeBalance.getDust().equals(DustState.FALSE) || completeBalance.getAvailable().doubleValue() <= 0) {
                    //no usable balance available
                    continue;
                }

                List orders = evmeRoService.getTradeHistory(currencyPair);

                // Produces the average price, fee and leverage that the profit calculation and the
                // sell order use.
                AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, repositoryService, orders, completeBalance, ticker, evmeRoService.getAmountExchangeInfo(currencyPair), evmeRoService.getMinimumExchangeInfo(currencyPair));

                // Profit is computed from the average price against the highest bid. This
                // bid-based value is stored on the position and later used by the stop-loss and
                // reversal checks.
                double profit = StrategyRunnerHelper.calculateProfitPercent(averageCalculator.getAvgPrice().doubleValue(),
                    ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
                // Any DCA state other than DISABLED skips the pair. Because of the short-circuit,
                // createPendingOrder is only called when smartSwitch is false, and a true result
                // from it also skips the pair.
                boolean smartSwitch = !this.runnerHelper.getDcaState(currencyPair, profit).equals(DcaState.DISABLED);
                // Pause Pair
                if (smartSwitch || this.runnerHelper.createPendingOrder(ConfigSection.PAIRS, currencyPair, ticker, 0, Optional.empty(), Optional.empty())) {
                    continue;
                }
                // Captured before processSell runs, because processSell can add this pair to
                // orderResultDataMap itself. If it does, the position from this run is still
                // saved; only an entry left from an earlier run blocks saving.
                boolean orderResultPending = false;
                if (GlobalState.orderResultDataMap.containsKey(currencyPair)) {
                    orderResultPending = true;
                }

                PositionEntity sellPositionEntity = runnerHelper.getPositionEntity(PairCategory.PAIRS, currencyPair);
                // Profit and both conversion factors are set before processSell, which reads the
                // profit back from the entity.
                sellPositionEntity.setProfit(profit);
                sellPositionEntity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
                sellPositionEntity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());

                runnerHelper.fixBoughtDates(averageCalculator, sellPositionEntity, repositoryService);

                ConcurrentHashMap<String, Double> globalTriggerValues = new ConcurrentHashMap<>();

                // Global buy strategies are evaluated under the "GLOBAL_" prefix only to collect
                // their trigger values. They are stored under the pair, then "PAIRS", then
                // "GLOBAL".
                strategiesLoopRunner.evaluateBuyStrategies(ConfigSection.PAIRS, "GLOBAL_", null, 0, currencyPair, 0, ticker, null, averageCalculator
                    , new HashMap<>(), new HashMap<>(), globalTriggerValues, new HashMap<>(), new ArrayList<>(), repositoryService);
                GlobalState.globalStrategyValues.put(currencyPair + ConfigSection.PAIRS.name() + "GLOBAL", globalTriggerValues);
                processSell(currencyPair, ticker, completeBalance, averageCalculator, sellPositionEntity);
                // While an earlier order result for this pair is still pending, neither the backup
                // nor the position is written.
                if (!orderResultPending) {
                    repositoryService.saveBackupPosition(BackupType.PAIRSBACKUP, currencyPair, sellPositionEntity);
                    repositoryService.savePosition(PairCategory.PAIRS, sellPositionEntity);
                }
            }
            // Removes PAIRS positions older than this run's start, the time taken before the loop.
            repositoryService.removeOlderThan(PairCategory.PAIRS, startTime);
        } catch (Exception e) {
            // Any exception stops the remaining pairs for this run and skips the cleanup above;
            // the next scheduled run starts fresh.
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Builds the sell decision for one position and places the order when a sell is forced. It can
     * return early when a strategy level expires or resets, or when any of the guard checks blocks
     * selling; the caller still saves the position in those cases.
     */
    private void processSell(String currencyPair, Ticker ticker, CompleteBalance completeBalance,
                             AverageCalculator averageCalculator, PositionEntity sellPositionEntity) {
        Map<String, Boolean> strategyMap = new HashMap<>();
        List<StrategyDataEntity> strategyDataEntityList = new ArrayList<>();
        ConcurrentHashMap<String, Double> triggerMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Double> triggerValueMap = new ConcurrentHashMap<>();
        double volume24h = runnerHelper.getVolume24h(currencyPair);

        double sellPrice = ticker.getHighestBid().doubleValue();
        double profit = sellPositionEntity.getProfit();
        // Sell slippage, stored as orderbookDepth, of zero or less leaves the bid price and bid
        // profit in place.
        double orderbookDepth = this.runnerHelper.getStrategyReader().getSellSlippage(ConfigSection.PAIRS, currencyPair,
            0, this.appProperties);
        if ((averageCalculator.getAvgPrice().doubleValue() > 0) && (orderbookDepth > 0)) {
            // The pair holds the depth-adjusted price and profit. The lower of the two profits is
            // kept: a bid profit of 3.0 with a depth profit of 2.4 gives 2.4, while a depth profit
            // of 3.5 gives 3.0.
            Pair<Double, Double> orderBookDepthPair = StrategyRunnerHelper.calculateProfitAndPrice(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(),
                averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue(),
                EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), orderbookDepth);
            sellPositionEntity.setOrderbookProfit(orderBookDepthPair.getValue() > profit ? profit : orderBookDepthPair.getValue());
            profit = sellPositionEntity.getOrderbookProfit();
            sellPrice = orderBookDepthPair.getKey();
        }

        sellPositionEntity.setCurrencyPair(currencyPair);
        sellPositionEntity.setCurrentPrice(sellPrice);
        sellPositionEntity.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
        sellPositionEntity.setAverageCalculator(averageCalculator);
        sellPositionEntity.setSellStrategies(strategyDataEntityList);
        sellPositionEntity.setVolume(volume24h);

        // The stored level is the last one reached; the formulas below are read for the level
        // after it.
        int level = sellPositionEntity.getSellStrategyLevel();
        long sellStrategyLevelValidUntil = sellPositionEntity.getSellStrategyLevelValidUntil();
        long sellStrategyLevelTriggeredAt = sellPositionEntity.getSellStrategyLevelTriggeredAt();
        String formula = this.runnerHelper.getStrategyReader().getSellStrategyFormula(ConfigSection.PAIRS, currencyPair, 0);


        // calculate Level values

        level++;
        // After the increment a stored level of 0 reads the LEVEL1 formula, its timeout and reset
        // formula, and LEVEL2 as the next level.
        String levelFormula = this.runnerHelper.getStrategyReader().getSellStrategyLevelXFormula(ConfigSection.PAIRS, currencyPair, level, 0);
        int levelMinutes = this.runnerHelper.getStrategyReader().getSellStrategyLevelXTimeout(ConfigSection.PAIRS, currencyPair, level, 0);
        String resetLevelFormula = this.runnerHelper.getStrategyReader().getSellStrategyLevelXResetFormula(ConfigSection.PAIRS, currencyPair, level, 0);

        // A blank next-level formula marks the current level as the last one, the only level whose
        // formula can produce a sell.
        String nextLevelFormula = this.runnerHelper.getStrategyReader().getSellStrategyLevelXFormula(ConfigSection.PAIRS, currencyPair, level + 1, 0);
        int nextMinutes = this.runnerHelper.getStrategyReader().getSellStrategyLevelXTimeout(ConfigSection.PAIRS, currencyPair, level + 1, 0);

        // END Load Formulas
        // Calculate Sell Strategies

        GlobalStrategySellResult globalStrategySellResult = this.strategiesLoopRunner.evaluateSellStrategies(ConfigSection.PAIRS, "", levelFormula, currencyPair,
            profit, sellPrice, sellPositionEntity.getBoughtTimes(), ticker, sellPositionEntity,
            averageCalculator, strategyMap, triggerMap, triggerValueMap, waitUntilMap, strategyDataEntityList, reversalPositions, repositoryService);
        List<TradeSignalEntity> tradeSignalsOnSell = globalStrategySellResult.getSignals();

        Boolean isReversalProfitUsed = false;
        double originalProfit = profit;
        // For a REBUY reversal position, a pseudo-strategy under the key "`" is true once profit
        // reaches the reversal gain profit. originalProfit is lowered by that amount: a profit of
        // 5 with a reversal gain profit of 2 sets the flag and leaves originalProfit at 3. That
        // reduced value is what max profit, trailing stop loss and take profit receive.
        if (reversalPositions.containsKey(BuyMode.REBUY + "-" + currencyPair)) {
            ReversalPositionEntity reversalPositionEntity = reversalPositions.get(BuyMode.REBUY + "-" + currencyPair);
            isReversalProfitUsed = profit >= reversalPositionEntity.getReversalGainProfit();
            TradeStrategyHolder reversalGainHolder = new TradeStrategyHolder(StrategyType.REVERSALGAIN);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "RR: " + reversalGainHolder.getStrategyDisplayName(), reversalGainHolder.getStrategy());
            strategyDataEntity.setEntryValue(reversalPositionEntity.getReversalGainProfit());
            strategyDataEntity.setCurrentValue(profit);
            strategyDataEntityList.add(strategyDataEntity);
            strategyMap.put("`", isReversalProfitUsed);
            originalProfit = originalProfit - reversalPositionEntity.getReversalGainProfit();
        }

        sellPositionEntity.setSellStrategies(strategyDataEntityList);

        ReversalPositionEntity reversalPositionEntity = reversalPositions.get(BuyMode.REBUY + "-" + currencyPair);
        // The collected maps and the position are stored before any formula below is evaluated.
        GlobalState.storeStrategyValues(currencyPair, ConfigSection.PAIRS, "SELL", triggerMap, triggerValueMap, strategyMap, null, sellPositionEntity, reversalPositionEntity, repositoryService);

        // Without a formula this is the sell decision: true only when at least one strategy result
        // exists and none is false. An empty map gives false.
        boolean formulaFactor = !strategyMap.isEmpty() && !strategyMap.containsValue(false);
        // decide if any factor is set
        String usedFormula = formula;
        String info = "FORMULA - ";
        String usedLevelFormula = "FORMULA - ";
        if (StringUtils.isNotBlank(levelFormula)) {
            usedFormula = levelFormula;

            // A level expires only when it has a timeout, a valid-until time has been set, and the
            // current time is past it. The level state and wait-until entries are then cleared and
            // the method returns without selling.
            if (levelMinutes > 0 && sellStrategyLevelValidUntil > 0 && Util.getDateTimeSeconds() > sellStrategyLevelValidUntil) {
                // level expired
                sellPositionEntity.setSellStrategyLevel(0);
                sellPositionEntity.setSellStrategyLevelValidUntil(0);
                sellPositionEntity.setSellStrategyLevelTriggeredAt(0);
                sellPositionEntity.getSellStrategyLevelPriceMap().clear();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "STRATEGY LEVEL EXPIRED");
                strategyDataEntity.setError(true);
                sellPositionEntity.getSellStrategies().add(strategyDataEntity);
                Util.removeWaitUntilByPrefix(currencyPair, waitUntilMap);
                return;
            }
            // start log for level factor
            info = "LEVEL" + level + " FORMULA - ";
            // The label shows the minutes left before the level expires, when an expiry is set.
            if (sellStrategyLevelValidUntil > 0) {
                info = "LEVEL" + level + " FORMULA ("
                    + GlobalState.minutesBetween(Util.getDateTimeSeconds(), sellStrategyLevelValidUntil) + "m) - ";
            }
            // The triggered label refers to the level stored on the entity, one below the level
            // being evaluated now.
            if (sellStrategyLevelTriggeredAt > 0) {
                usedLevelFormula = "LEVEL" + (level - 1) + " TRIGGERED ("
                    + GlobalState.minutesBetween(sellStrategyLevelTriggeredAt, Util.getDateTimeSeconds()) + "m ago)";
            }

        }
        // BUILD FORMULA when no manual formula but more than 1 factor enabled.
        if (level <= 1 && StringUtils.isBlank(levelFormula) && StringUtils.isBlank(formula) && strategyMap.size() > 1 && !globalStrategySellResult.isUsingDisabled()) {
            formula = String.join(" && ", strategyMap.keySet());
        }

        // main formula
        boolean globalFormula = false;
        // The main formula replaces the all-true rule. Strategies and registered formula values
        // that appear in it are highlighted for display, then the whole formula is evaluated;
        // globalFormula keeps that result for the level step below.
        if (StringUtils.isNotBlank(formula)) {
            FormattedFormulas formattedFormulas = new FormattedFormulas(formula, formula);
            for (String strategy : strategyMap.keySet()) {
                GlobalState.highlightFormula(String.valueOf(strategy), strategyMap, formattedFormulas);
            }
            for (String formulaValue : GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.PAIRS.name()).keySet()) {
                // Two-character names starting with F are never highlighted.
                if (formulaValue.length() == 2 && formulaValue.startsWith("F")) continue;
                if (StringUtils.containsIgnoreCase(formula, formulaValue)) {
                    GlobalState.highlightStrategyFormula(formulaValue, strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "SELL", formulaValue), formattedFormulas);
                }
            }
            formulaFactor = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "SELL", formula);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, Constants.getFormulaString() + formattedFormulas.getOriginalFormula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            globalFormula = formulaFactor;
        }
        boolean levelFactor = false;
        if (StringUtils.isNotBlank(levelFormula)) {
            // When a level formula exists, only a main formula can supply formulaFactor; the
            // all-true strategy result no longer counts.
            formulaFactor = StringUtils.isNotBlank(formula) && formulaFactor;
            FormattedFormulas formattedFormulas = new FormattedFormulas(usedFormula, usedFormula);
            for (String strategy : strategyMap.keySet()) {
                GlobalState.highlightFormula(String.valueOf(strategy), strategyMap, formattedFormulas);
            }
            for (String formulaValue : GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.PAIRS.name()).keySet()) {
                if (formulaValue.length() == 2 && formulaValue.startsWith("F")) continue;
                if (StringUtils.containsIgnoreCase(usedFormula, formulaValue)) {
                    GlobalState.highlightStrategyFormula(formulaValue, strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "SELL", formulaValue), formattedFormulas);
                }
            }
            levelFactor = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "SELL", usedFormula);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, info + formattedFormulas.getOriginalFormula());
            strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            if (sellStrategyLevelTriggeredAt > 0) {
                strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, usedLevelFormula);
                strategyDataEntity.setFormula(formattedFormulas.getFormulaNice());
                sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            }

            // A true level formula with a false main formula and an existing next level moves the
            // position up one level instead of selling. It records the level, its expiry when the
            // next level has a timeout, the trigger time and the bid for that level, and clears
            // levelFactor.
            if (!globalFormula && levelFactor && StringUtils.isNotBlank(nextLevelFormula)) {
                sellPositionEntity.setSellStrategyLevel(level);
                if (nextMinutes > 0) {
                    sellPositionEntity.setSellStrategyLevelValidUntil(Util.getDateTimeSeconds() + nextMinutes);
                }
                sellPositionEntity.setSellStrategyLevelTriggeredAt(Util.getDateTimeSeconds());
                levelFactor = false;
                Util.removeWaitUntilByPrefix(currencyPair, waitUntilMap);
                sellPositionEntity.getSellStrategyLevelPriceMap().put(level, ticker.getHighestBid().doubleValue());
            }
        }

        // reset level if formula not enabled and reset is
        boolean sellSignal = formulaFactor || levelFactor;
        if (StringUtils.isNotBlank(levelFormula)) {
            boolean resetFormula = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.PAIRS, "SELL", resetLevelFormula);
            // The reset formula only applies when there is no sell signal; it clears all level
            // state and returns without selling.
            if (!sellSignal && resetFormula) {
                sellPositionEntity.setSellStrategyLevel(0);
                sellPositionEntity.setSellStrategyLevelValidUntil(0);
                sellPositionEntity.setSellStrategyLevelTriggeredAt(0);
                sellPositionEntity.getSellStrategyLevelPriceMap().clear();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "STRATEGY LEVEL RESET");
                strategyDataEntity.setError(true);
                sellPositionEntity.getSellStrategies().add(strategyDataEntity);
                Util.removeWaitUntilByPrefix(currencyPair, waitUntilMap);
                return;
            }
        }

        this.runnerHelper.checkSellNotification(currencyPair, ConfigSection.PAIRS, 0);
        // Trailing is checked before the blocking guards, so it runs on every pass that gets this
        // far even when a guard then returns.
        boolean isTrailing = this.trailingHelper.checkSellTrailing(ConfigSection.PAIRS, currencyPair, sellPrice, sellPositionEntity, sellSignal, nextLevelFormula, 0);

        if (runnerHelper.checkBlocked(currencyPair, averageCalculator.isDisplayCoin(), TradeSide.SELL, sellPositionEntity)) {
            return;
        }

        if (this.runnerHelper.checkStartDelay(TradeSide.SELL, sellPositionEntity)) return;

        if (runnerHelper.checkGlobalTradingDisabled(TradeSide.SELL, sellPositionEntity)) {
            return;
        }

        int sellWithinTimePeriod = runnerHelper.getStrategyReader().getSellWithinTimePeriod(ConfigSection.PAIRS, currencyPair);
        // A true result ends the pass without selling.
        boolean trailedUpTooFast = runnerHelper.checkStrategyPeriod(currencyPair, sellWithinTimePeriod,
            isTrailing, TradeSide.SELL, sellPositionEntity.getSellStrategies(), sellPositionEntity.getLastTrailTime(), this.lastTrailTimes);
        if (trailedUpTooFast) return;

        if (this.runnerHelper.checkBoughtPriceError(averageCalculator.getAvgPrice(), TradeSide.SELL, sellPositionEntity)) {
            return;
        }

        // Each forced-sell check below sets isSellAll. Most run only while it is still false, so
        // the first match decides which main strategy entry is shown.
        boolean isSellAll = isTrailing;

        if (!isSellAll) {
            isSellAll = runnerHelper.checkMaxProfit(currencyPair, originalProfit, 0, ConfigSection.PAIRS,
                sellPositionEntity);
        }

        // REVERSAL START
        boolean isSellAllReversal = false;
        // Reversal uses the unadjusted entity profit. Only a reversal sell can switch the order to
        // a market order and start a reversal once the order is placed.
        if (!isSellAll && runnerHelper.checkReversal(currencyPair, sellPositionEntity.getProfit(), ConfigSection.PAIRS, 0)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "REVERSAL START");
            strategyDataEntity.setMainStrategy(true);
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            isSellAll = true;
            isSellAllReversal = true;
        }

        // LIQUIDATION
        if (LiqEngine.isLiquidated(ticker, sellPositionEntity, runnerHelper)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "LIQUIDATION");
            strategyDataEntity.setMainStrategy(true);
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            sellPrice = sellPositionEntity.getLiqPrice();
            isSellAll = true;
        }

        // STOPLOSS
        if (!isSellAll && this.runnerHelper.checkStoploss(currencyPair, sellPositionEntity.getProfit(), ConfigSection.PAIRS, 0,
            sellPositionEntity, false)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "STOPLOSS");
            strategyDataEntity.setMainStrategy(true);
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            isSellAll = true;
        }

        // TRAILING STOPLOSS
        if (!isSellAll && runnerHelper.checkTrailingStoploss(currencyPair, sellPositionEntity.getProfit(), originalProfit, ConfigSection.PAIRS, 0,
            sellPositionEntity, false)) {
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "TRAILING STOPLOSS");
            strategyDataEntity.setMainStrategy(true);
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            isSellAll = true;
        }
        // The full available balance is the default sell amount; a scale-out result can replace it
        // with a partial amount.
        BigDecimal previousBalance = completeBalance.getAvailable();
        BigDecimal sellAmount = completeBalance.getAvailable();
        Pair<Boolean, BigDecimal> stopLossReturn = this.runnerHelper.getScaleOutStopLoss(currencyPair, sellPositionEntity.getProfit(), ConfigSection.PAIRS, isSellAll, 0,
            ticker, sellPositionEntity);
        if (stopLossReturn.getKey()) {
            sellAmount = stopLossReturn.getValue();
            isSellAll = true;
        }
        // priceTriggerChange comes from the field set for this pair. The price and count checks run only
        // when it is finite and nonzero.
        if (priceTriggerChange != Double.POSITIVE_INFINITY && priceTriggerChange != Double.NEGATIVE_INFINITY && !Double.isNaN(priceTriggerChange) && priceTriggerChange != 0) {

            // Each of the four SOM checks only counts when nothing has forced a sell yet and its
            // action is not SOM, so at most one of them adds an entry.
            Pair<Boolean, SOMTrigger> checkPriceRiseReturn = this.runnerHelper.getSomPriceRiseTrigger(ConfigSection.PAIRS, currencyPair, this.priceTriggerPair, priceTriggerChange);
            if (!isSellAll && checkPriceRiseReturn.getKey() && !checkPriceRiseReturn.getValue().getAction().equals(StopLossMode.SOM)) {
                SOMTrigger somTrigger = checkPriceRiseReturn.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "PRICE RISE");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", somTrigger.getEntry(), somTrigger.getExit(), priceTriggerChange, somTrigger.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                sellPositionEntity.getSellStrategies().add(strategyDataEntity);
                isSellAll = true;
            }

            Pair<Boolean, SOMTrigger> checkPriceDropReturn = this.runnerHelper.getSomPriceDropTrigger(ConfigSection.PAIRS, currencyPair, this.priceTriggerPair, priceTriggerChange);
            if (!isSellAll && checkPriceDropReturn.getKey() && !checkPriceDropReturn.getValue().getAction().equals(StopLossMode.SOM)) {
                SOMTrigger somTrigger = checkPriceDropReturn.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "PRICE DROP");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s", somTrigger.getEntry(), somTrigger.getExit(), priceTriggerChange, somTrigger.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                sellPositionEntity.getSellStrategies().add(strategyDataEntity);
                isSellAll = true;
            }

            Pair<Boolean, SOMTrigger> checkBuysReturn = this.runnerHelper.getSomConsecutiveTrigger(ConfigSection.PAIRS, currencyPair);
            if (!isSellAll && checkBuysReturn.getKey() && !checkBuysReturn.getValue().getAction().equals(StopLossMode.SOM)) {
                SOMTrigger somTrigger = checkBuysReturn.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "CONSECUTIVE BUYS");
                // The two count-based triggers print entry and exit as whole numbers and omit the
                // price change.
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) somTrigger.getEntry(), (int) somTrigger.getExit(), somTrigger.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                sellPositionEntity.getSellStrategies().add(strategyDataEntity);
                isSellAll = true;
            }

            Pair<Boolean, SOMTrigger> checkStopsReturn = this.runnerHelper.getSomConsecutiveStopTrigger(ConfigSection.PAIRS);
            if (!isSellAll && checkStopsReturn.getKey() && !checkStopsReturn.getValue().getAction().equals(StopLossMode.SOM)) {
                SOMTrigger somTrigger = checkStopsReturn.getValue();
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "CONSECUTIVE STOPS");
                strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ", (int) somTrigger.getEntry(), (int) somTrigger.getExit(), somTrigger.getAction().name()));
                strategyDataEntity.setMainStrategy(true);
                sellPositionEntity.getSellStrategies().add(strategyDataEntity);
                isSellAll = true;
            }

        }

        // TAKEPROFIT

        if (this.runnerHelper.isTakeProfitTriggered(currencyPair, originalProfit, ConfigSection.PAIRS, isSellAll, 0)) {

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "TAKEPROFIT");
            strategyDataEntity.setMainStrategy(true);
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            isSellAll = true;
        }

        // TAKEPROFIT SAFETY
        if (this.runnerHelper.checkTakeProfitSafety(currencyPair, originalProfit, ConfigSection.PAIRS, isSellAll, 0, sellPositionEntity)) {

            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "TAKEPROFIT SAFETY");
            strategyDataEntity.setMainStrategy(true);
            sellPositionEntity.getSellStrategies().add(strategyDataEntity);
            isSellAll = true;
        }

        // Runs after the stop-loss scale-out, so when both return true the take-profit amount is
        // the one sold.
        Pair<Boolean, BigDecimal> takeProfitReturn = this.runnerHelper.getScaleOutTakeProfit(currencyPair, originalProfit, ConfigSection.PAIRS, isSellAll, 0,
            ticker, sellPositionEntity);
        if (takeProfitReturn.getKey()) {
            sellAmount = takeProfitReturn.getValue();
            isSellAll = true;
        }

        // Drawdown stats are added on every pass that gets past the guards, whether or not an
        // order follows.
        this.runnerHelper.addDrawdownStats(ConfigSection.PAIRS, sellPositionEntity);

        if (isSellAll) {
            PTOrderTypeOrTime ptOrderTypeOrTime = appProperties.getSellOrderTypeOrTime();
            // The configured order type is used unless this is a reversal sell and the exchange
            // supports market orders.
            if (isSellAllReversal && evmeRoService.isMarketOrderSupported()) {
                ptOrderTypeOrTime = PTOrderTypeOrTime.MARKET;
            }
            double balance = evmeRoService.getBalanceForActiveMarket();
            // The total current value is this market balance plus the value returned by
            // getTotalCurrentValueExBalance; both are recorded with the order.
            double tcv = balance + util.getTotalCurrentValueExBalance();
            OrderResult orderResult = evmeRoService.placeSellOrder(sellPositionEntity, averageCalculator.getAvgPrice(),
                BigDecimal.valueOf(sellPrice), sellAmount,
                averageCalculator.isCrossMargin(), averageCalculator.getLeverage(), SellMode.NORMAL, ptOrderTypeOrTime, "");
            // An order number that is blank or "0" means no order result is recorded, so the next
            // run saves the position as usual.
            if (!StringUtils.isBlank(orderResult.getOrderNumber()) && !StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {
                OrderResultData orderResultData = new OrderResultData(StrategyKind.PAIRS);
                orderResultData.setStartReversal(isSellAllReversal);
                tradeSignalsOnSell.forEach(orderResultData::addSignal);
                orderResultData.setSoResult(takeProfitReturn);
                orderResultData.setSoSlResult(stopLossReturn);
                orderResultData.setSoldAmount(sellAmount.doubleValue());
                orderResultData.setPrevBalance(previousBalance.doubleValue());
                orderResultData.setSellPositionEntity(sellPositionEntity);
                orderResultData.setTcv(tcv);
                orderResultData.setBalanceActiveMarket(balance);
                // This entry makes the next runs skip saving this pair's position while the result
                // is pending.
                GlobalState.orderResultDataMap.put(currencyPair, orderResultData);
                Util.removeWaitUntilByPrefix(currencyPair, waitUntilMap);

                // The order data is also stored as JSON under the order number, only if no entry
                // exists for that key yet.
                Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + orderResult.getOrderNumber(),
                    GsonProvider.getGsonFloatingPoint().toJson(orderResultData));
            }
        }
    }
}
