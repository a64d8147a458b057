/*
 * Runs the DCA strategy for every traded pair that holds a non-dust balance. For each pair it
 * decides whether to sell the whole holding or part of it, or to buy more of it to average down.
 * runDcaStrategies first refreshes state that every pair in the run shares: reversal positions,
 * volume maps, the price trigger, the DCA pair count and the per-level buckets. It then rebuilds
 * each position from trade history and live prices and calls evaluateSell before evaluateBuy on
 * that same PositionEntity. It saves the position only when no order result was already pending
 * for the pair. Both evaluators first run the configured strategies and fold them into a main
 * formula and an optional level formula. They then pass through a chain of refusals before placing
 * an order and storing its OrderResultData in GlobalState.orderResultDataMap under the pair. The
 * static applyBuyResult takes a finished buy's OrderResult and rolls it into the position, its
 * history and the take-profit and stoploss state.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.QuickSaveEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.FormattedFormulas;
import nl.allemex.pt.models.GlobalStrategyBuyResult;
import nl.allemex.pt.models.GlobalStrategySellResult;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.models.SOMTrigger;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.models.WaitUntilData;
import nl.allemex.pt.models.configs.CostConfig;
import nl.allemex.pt.models.configs.VolumeFilter;
import nl.allemex.pt.models.liquidation.LiqEngine;
import nl.allemex.pt.services.ActionService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.Constants;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SellMode;
import nl.allemex.pt.utils.types.StopLossMode;
import nl.allemex.pt.utils.types.StrategyKind;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeSide;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring bean that is run on a schedule. evmeRoService, runnerHelper, trailingHelper and
 * forEachPair are used here without being declared, so they come from AbstractStrategyRunner.
 */
@Component
public class DCAStrategyRunner extends AbstractStrategyRunner {

  private static final Logger logger = LogManager.getLogger(DCAStrategyRunner.class);

  /**
   * Stays false until a run has processed at least one DCA pair and finished. Until then
   * evaluateSell treats dcaSlotAvailable as false and evaluateBuy refuses every buy, so the first run with
   * positions only records state.
   */
  private static boolean dcaInitialized = false;
  /**
   * Set by the per-pair loop once any pair gets through every early return and reaches the end of
   * its pass. The second callback of the same run reads it to switch dcaInitialized on. Both flags
   * are static, so every instance and the public setters share them.
   */
  private static boolean dcaStarted = false;

  private final StrategyCalculations strategyCalculations;
  private final RepositoryService repositoryService;
  private final AppPropertiesUtil appPropertiesUtil;

  private final StrategiesLoopRunner strategiesLoopRunner;
  private final Util util;

  /**
   * Replaced at the start of every run by getVolumeMap(true), which is the minimum map.
   * evaluateBuy hands it to GlobalState.isMinVolumeMet; maxVolumes, filled from
   * getVolumeMap(false), plays the same role for isMaxVolumeMet.
   */
  private Map<String, BigDecimal> minVolumes = new HashMap<>();
  private Map<String, BigDecimal> maxVolumes = new HashMap<>();

  /**
   * Refreshed each run from the strategy reader. A value of 0, NaN or infinity switches off all
   * four sell-only-mode triggers (price rise, price drop, consecutive buys, consecutive stops) in
   * both evaluators.
   */
  private double priceTriggerChange;
  /**
   * Count returned by countDcaTradingPairs for this run. It is passed to refreshDcaEnabledCoins
   * and to every isShutOutOfFullDcaList call, which decide whether a pair still has a DCA slot.
   */
  private int maxDcaLevels;
  private String priceTriggerPair;

  /**
   * Rebuilt at the start of each run, keyed by the reversal type name, a dash and the pair.
   * Lookups in this class build the key as BuyMode.REBUY + "-" + pair, so they only find entries
   * whose type renders as that text.
   */
  private Map<String, ReversalPositionEntity> reversalPositions = new HashMap<>();

  /**
   * Per-pair last trail times that checkStrategyPeriod reads and updates for the buy side;
   * lastSellTrailTimes does the same for the sell side. They are plain HashMaps that only the
   * scheduled method touches.
   */
  Map<String, LocalDateTime> lastBuyTrailTimes = new HashMap<>();
  Map<String, LocalDateTime> lastSellTrailTimes = new HashMap<>();

  /**
   * Wait-until data per strategy key that the strategy loop reads and writes. Every entry for a
   * pair is dropped by prefix whenever its level expires, resets or advances, and whenever an
   * order is recorded.
   */
  Map<String, WaitUntilData> buyWaitUntil = new ConcurrentHashMap<>();
  Map<String, WaitUntilData> sellWaitUntil = new ConcurrentHashMap<>();

  /**
   * All collaborators are injected by Spring; the three passed to super are used through inherited
   * fields.
   */
  @Autowired
  public DCAStrategyRunner(StrategiesLoopRunner strategiesLoopRunner,
                           EvmeRoService evmeRoService,
                           RepositoryService repositoryService,
                           StrategyRunnerHelper strategyRunnerHelper,
                           TrailingHelper trailingHelper, StrategyCalculations strategyCalculations, Util util,
                           AppPropertiesUtil appPropertiesUtil) {

    super(evmeRoService, strategyRunnerHelper, trailingHelper);
    this.strategiesLoopRunner = strategiesLoopRunner;
    this.repositoryService = repositoryService;
    this.strategyCalculations = strategyCalculations;
    this.util = util;
    this.appPropertiesUtil = appPropertiesUtil;
  }

  /**
   * fixedDelay counts from the end of the previous invocation of this method, so runs never
   * overlap on the scheduler thread. The first run starts 15.5 seconds after startup.
   */
  @Scheduled(initialDelay = 15500, fixedDelay = 2500)
  public void runDcaStrategies() {
    // Taken before any pair is touched and handed to removeOlderThan in the second callback, which
    // prunes DCA positions by this run's start time.
    long startDateTime = Util.getDateTimeSeconds();

    // While trading is blocked the whole run is skipped. Nothing is refreshed, nothing is pruned,
    // and the start flags are left as they are.
    if (EvmeRoService.isTradingBlocked()) {
      return;
    }

    // Maps a bought-times count to the maximum number of DCA pairs allowed at that count.
    // evaluateBuy looks it up with the next buy number.
    Map<Integer, Integer> maxDcaPairs = runnerHelper.getStrategyReader().getLevelXMaxTradingPairs();
    Map<Integer, List<String>> pairsWithBoughtTimes = new ConcurrentHashMap<>();

    // Groups the current DCA positions by bought times. For example, A and B bought twice and C
    // bought three times give {2:[A,B], 3:[C]}. The list is taken with getOrDefault and then put
    // back, because a new default list isn't stored in the map on its own.
    for (PositionEntity pair : repositoryService.getPositions(PairCategory.DCA)) {
      List<String> positions = pairsWithBoughtTimes.getOrDefault(pair.getBoughtTimes(), new ArrayList<>());

      positions.add(pair.getCurrencyPair());
      pairsWithBoughtTimes.put(pair.getBoughtTimes(), positions);
    }

    // The pair and the percentage change that drive the price rise and price drop triggers. Both
    // are stored in fields so that evaluateSell can fetch the triggers again.
    priceTriggerPair = strategyCalculations.getPriceTriggerPair(runnerHelper.getStrategyReader());
    priceTriggerChange = strategyCalculations.getPriceTriggerChange(runnerHelper.getStrategyReader());

    this.minVolumes = evmeRoService.getVolumeMap(true);
    this.maxVolumes = evmeRoService.getVolumeMap(false);

    // Cleared before refilling, so reversals deleted since the last run don't linger. If two
    // entries share a key, the later one wins.
    reversalPositions.clear();
    repositoryService.getAllReversalPositions().forEach(position -> {
      reversalPositions.put(position.getType().name() + "-" + position.getCurrencyPair(), position);
    });

    // Pairs listed here are passed to isShutOutOfFullDcaList so that the max-trading-pairs limit
    // can treat them differently.
    List<String> dcaBlacklistPairs = runnerHelper.getStrategyReader().getMaxTradingPairsIgnoreList(ConfigSection.DCA);
    long startTime = System.currentTimeMillis();

    // Must be computed before refreshDcaEnabledCoins, which receives this count together with the
    // current dcaInitialized flag.
    maxDcaLevels =
            runnerHelper.countDcaTradingPairs(runnerHelper.getStrategyReader().isMaxTradingPairsIgnoreArmed(),
                                                runnerHelper.getStrategyReader().getMaxTradingPairsIgnoreProfit());
    runnerHelper.refreshDcaEnabledCoins(dcaInitialized, maxDcaLevels);

    // First callback: called per pair with its ticker and balance. The second callback after it
    // holds the run's closing steps.
    forEachPair((currencyPair, ticker, completeBalance) -> {
      // Anything not marked as DustState.FALSE (dust or undetermined) is skipped entirely and
      // never saved in this run.
      if (!completeBalance.getDust().equals(DustState.FALSE)) {
        return;
      }

      // Only pairs with a positive available balance are DCA positions; others are left untouched.
      if (completeBalance.getAvailable().doubleValue() > 0) {
        //A pending order result for this pair means the position is not saved at the end of this run
        boolean orderResultPending = false;
        // The flag is captured before either evaluator runs. If evaluateSell or evaluateBuy places
        // an order in this same pass, the position is still saved below; only a result left over
        // from an earlier pass stops the save.
        if (GlobalState.orderResultDataMap.containsKey(currencyPair)) {
          orderResultPending = true;
        }

        // Loads the stored DCA position for the pair. The rest of the pass updates this same
        // object in place.
        PositionEntity position = runnerHelper.getPositionEntity(PairCategory.DCA, currencyPair);
        List<CachedTradeHistoryEntity> tradeHistory = evmeRoService.getTradeHistory(currencyPair);

        // Rebuilds the average price, amount, fee and leverage from the cached trade history, the
        // balance and the exchange's amount and minimum info.
        AverageCalculator averageCalculator =
                AverageCalculator.calculate(currencyPair, repositoryService,
                        tradeHistory, completeBalance, ticker,
                                evmeRoService.getAmountExchangeInfo(currencyPair),
                                evmeRoService.getMinimumExchangeInfo(currencyPair));

        //Provide a percentage based on the last price and average calculated
        double profitPercent =
                StrategyRunnerHelper.calculateProfitPercent(averageCalculator.getAvgPrice().doubleValue(),
                                                        ticker.getHighestBid().doubleValue(),
                                                        averageCalculator.getFee().doubleValue(),
                                                        averageCalculator.getLeverage().doubleValue()
                );

        //Validate if DCA is enabled
        if (!runnerHelper.getDcaState(currencyPair, profitPercent).equals(DcaState.ENABLED)) {
          return;
        } else if (runnerHelper.createPendingOrder(ConfigSection.DCA, currencyPair, ticker, position.getBoughtTimes(),
                Optional.empty(), Optional.empty())) {
          return;
        }

        // CLEAR THE OLD ARRAYS
        strategiesLoopRunner.registerFormulaStrategyValues(currencyPair, ConfigSection.DCA);

        // The position is refreshed with current prices, profit, conversion factors and 24h volume
        // before the evaluators read it. evaluateSell relies on getProfit() from this step for its
        // reversal and stoploss checks.
        runnerHelper.fixBoughtDates(averageCalculator, position, repositoryService);
        position.setCurrencyPair(currencyPair);
        position.setCurrentPrice(ticker.getHighestBid().doubleValue());
        position.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
        position.setAverageCalculator(averageCalculator);
        position.setProfit(profitPercent);
        position.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
        position.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());
        position.setVolume(runnerHelper.getVolume24h(currencyPair));

        // Hot-config key built from the coin currency plus "_DCA_set_buy_times". The value is
        // re-read every pass, so while it is set it overwrites bought times on each run.
        // NumberUtils.toInt yields 0 for text it can't parse.
        String overrideDcaTimes =
                Util.getConfigString(ConfigSection.HOTCONFIG,
                                                      String.format(Locale.US, "%s_DCA_set_buy_times",
                                                                                     Util.getCoinCurrency(currencyPair)));
        if (overrideDcaTimes != null && NumberUtils.toInt(overrideDcaTimes) >= 0) {
          position.setBoughtTimes(NumberUtils.toInt(overrideDcaTimes));
          logger.info("{} - Setting DCA buy times to {}", currencyPair, overrideDcaTimes);

          logger.info("{} - Storing new DCA times Data - bought times {}", currencyPair, overrideDcaTimes);
          // Persists the forced count under "DCATIMES" followed by the pair.
          QuickSaveEntity quickSaveEntity = new QuickSaveEntity();
          quickSaveEntity.setDkey("DCATIMES" + position.getCurrencyPair());
          quickSaveEntity.setValue("" + overrideDcaTimes);
          repositoryService.saveQuickSave(quickSaveEntity);
        }

        // The defaults report "not triggered", so evaluateBuy's four sell-only-mode checks do
        // nothing when the price trigger is disabled.
        Pair<Boolean, SOMTrigger> priceRisePair = new ImmutablePair<>(false, new SOMTrigger());
        Pair<Boolean, SOMTrigger> priceDropPair = new ImmutablePair<>(false, new SOMTrigger());
        Pair<Boolean, SOMTrigger> consecutiveBuysPair = new ImmutablePair<>(false, new SOMTrigger());
        Pair<Boolean, SOMTrigger> consecutiveStopsPair = new ImmutablePair<>(false, new SOMTrigger());

        // Sell-only mode from the DCA config. evaluateBuy refuses with "CONFIG SOM ENABLED" when
        // this is true and no global SOM already blocked the buy.
        boolean showingOverFlowSOMMessage =
                runnerHelper.getStrategyReader().isSellOnlyModeEnabled(ConfigSection.DCA, currencyPair);

        // Same guard as in both evaluators: a zero, NaN or infinite change disables these
        // triggers.
        if (!(Double.isInfinite(priceTriggerChange) || Double.isNaN(priceTriggerChange) || priceTriggerChange == 0)) {
          priceRisePair = runnerHelper.getSomPriceRiseTrigger(ConfigSection.DCA, currencyPair, priceTriggerPair, priceTriggerChange);
          priceDropPair = runnerHelper.getSomPriceDropTrigger(ConfigSection.DCA, currencyPair, priceTriggerPair, priceTriggerChange);
          consecutiveBuysPair = runnerHelper.getSomConsecutiveTrigger(ConfigSection.DCA, currencyPair);
          consecutiveStopsPair = runnerHelper.getSomConsecutiveStopTrigger(ConfigSection.DCA);
        }

        // Cap on total cost for the next buy (bought times + 1), given the DCA balance. Both
        // evaluators compare the holding value plus the next buy against it.
        double availableBalance = runnerHelper.getAvailableBalance(ConfigSection.DCA);
        double maxCost = runnerHelper.getStrategyReader()
                .getMaxCost(currencyPair, position.getBoughtTimes() + 1, availableBalance);

        // Runs the buy strategies once with the "GLOBAL_" prefix and no position, only to collect
        // values. They are stored under pair + "DCA" + "GLOBAL" for other readers.
        ConcurrentHashMap<String, Double> globalValues = new ConcurrentHashMap<>();
        strategiesLoopRunner.evaluateBuyStrategies(ConfigSection.DCA, "GLOBAL_", null, 0, currencyPair, 0,
                        ticker, null, averageCalculator, new HashMap<>(), new HashMap<>(), globalValues,
                        new HashMap<>(), new ArrayList<>(), repositoryService);
        GlobalState.globalStrategyValues.put(currencyPair + ConfigSection.DCA.name() + "GLOBAL", globalValues);

        // Sell is evaluated before buy on the same position object, so every field evaluateSell
        // writes (orderbook profit, current price, strategy levels) is already set when
        // evaluateBuy runs.
        evaluateSell(maxCost, currencyPair, ticker, completeBalance, averageCalculator, position,
                dcaBlacklistPairs);

        evaluateBuy(maxCost, currencyPair, ticker, completeBalance, averageCalculator, position,
                priceRisePair, priceDropPair, consecutiveBuysPair, consecutiveStopsPair, dcaBlacklistPairs, maxDcaPairs, pairsWithBoughtTimes, showingOverFlowSOMMessage);

        // The backup copy is written before the live position.
        if (!orderResultPending) {
          repositoryService.saveBackupPosition(BackupType.DCABACKUP, currencyPair, position);
          repositoryService.savePosition(PairCategory.DCA, position);
        }

        // Only reached by a pair that got through every early return above.
        if (!dcaStarted) {
          dcaStarted = true;
        }
      }
    },() -> {
      // Second callback: prunes DCA positions older than this run's start, then marks DCA as
      // initialized.
      repositoryService.removeOlderThan(PairCategory.DCA, startDateTime);

      // Promotes the flag only after a run in which at least one pair finished its pass. Nothing
      // here ever resets it; only setDcaInitialized can.
      if ((dcaStarted && !dcaInitialized)) {
        dcaInitialized = true;
      }

      // Elapsed milliseconds for the run, measured from the point just before the DCA pair count.
      logger.trace("DCA time taken {}", System.currentTimeMillis() - startTime);
    });

  }

  /**
   * evaluateBuy passes this to isWithinChangeRange so that the change-range check reads the DCA
   * section.
   */
  @Override
  protected ConfigSection getTradingFile() {
    return ConfigSection.DCA;
  }

  /**
   * Decides whether to sell the holding in full, or in part when a scale-out fires. First it works
   * out the profit, adjusting it for order-book depth when that applies, and what the next
   * average-down buy would cost. Next it evaluates the sell strategies and the main and level
   * formulas; a level that expires, advances or resets ends the call without selling. After the
   * blocking checks it tests in turn: trailing, max profit, liquidation, reversal, stoploss,
   * trailing stoploss, scale-out stoploss, the sell-only-mode triggers, take profit, take profit
   * safety and scale-out take profit. When any of them fires it places the sell order.
   */
  private void evaluateSell(
          double maxCost,
          String currencyPair,
          Ticker ticker,
          CompleteBalance completeBalance,
          AverageCalculator averageCalculator,
          PositionEntity position,
          List<String> dcaBlacklistPairs
  ) {

    // The ask prices the hypothetical next buy; the bid is the default sell price.
    BigDecimal askPrice = ticker.getLowestAsk();
    double sellPrice = ticker.getHighestBid().doubleValue();

    // Size of the next average-down buy: the holding times the next buy's percentage divided by
    // 100. For example, 10 units at 50% gives 5 units. This method never buys; the value is only
    // used to tell whether averaging down is still possible.
    final double percentageToDCA =
            runnerHelper.getStrategyReader()
                    .getBuyPercentage(currencyPair, position.getBoughtTimes() + 1);
    double setOrderAmount = averageCalculator.getTotalAmount().doubleValue() * percentageToDCA / 100;

    double availableBalance = runnerHelper.getAvailableBalance(ConfigSection.DCA);

    // Value of the current holding at its average price, plus the value of that hypothetical buy
    // at the ask. The sum is compared with maxCost.
    double totalCurrentValue = EvmeRoService.calculateValue(currencyPair,
            averageCalculator.getTotalAmount(),
            averageCalculator.getAvgPrice(),
            BigDecimal.ZERO,
            averageCalculator.getLeverage(),
            position.getConversionFactor()).doubleValue();

    double totalCurrentValueDCA = EvmeRoService.calculateValue(
            currencyPair,
            BigDecimal.valueOf(setOrderAmount),
            askPrice,
            BigDecimal.ZERO,
            averageCalculator.getLeverage(),
            position.getConversionFactor()
    ).doubleValue();

    double totalCostAfterBuy = totalCurrentValue + totalCurrentValueDCA;

    double profitPercent = position.getProfit();
    // Slippage depth from the DCA config for this pair.
    double orderbookDepth =
            runnerHelper.getStrategyReader().getSellSlippage(ConfigSection.DCA, currencyPair, 0, appPropertiesUtil);
    // The order-book check only runs when profit is above -0.5% and a depth is configured. The
    // lower of the two profits is kept: for example, 2.0 against a depth profit of 1.6 gives 1.6,
    // while a depth profit of 2.5 keeps 2.0. The depth price always becomes the sell price.
    if (profitPercent > -0.5 && orderbookDepth > 0) {
      Pair<Double, Double> depthData =
              StrategyRunnerHelper.calculateProfitAndPrice(averageCalculator.getAvgPrice().doubleValue(),
                              ticker.getHighestBid().doubleValue(),
                              averageCalculator.getFee().doubleValue(),
                              averageCalculator.getLeverage().doubleValue(),
                              EvmeRoService.isShorting(),
                              EvmeRoService.isAutoLeverageCalculation(), orderbookDepth);

      sellPrice = depthData.getKey();
      // From here on the local profitPercent may differ from position.getProfit(). The reversal
      // and stoploss checks below use the unadjusted position value.
      profitPercent = depthData.getValue() > profitPercent ? profitPercent : depthData.getValue();
      position.setOrderbookProfit(profitPercent);
      position.setCurrentPrice(sellPrice);
    }

    // Filled by evaluateSellStrategies: per-strategy results, raw values and formula values, and
    // the display entries.
    Map<String, Boolean> strategyResults = new HashMap<>();
    ConcurrentHashMap<String, Double> data = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, Double> formulaData = new ConcurrentHashMap<>();

    List<StrategyDataEntity> sellStrategies = new ArrayList<>();
    String formula =
            runnerHelper.getStrategyReader().getSellStrategyFormula(ConfigSection.DCA, currencyPair, position.getBoughtTimes());

    // Stored levels start at 0, so a stored 0 means the level-1 formula is the current one and the
    // one after it is level 2.
    int originalBaseLevel = position.getSellStrategyLevel() + 1;
    int level = originalBaseLevel;
    long currentLevelValidUntil = position.getSellStrategyLevelValidUntil();
    long currentLevelTriggeredAt = position.getSellStrategyLevelTriggeredAt();

    // Loads, for the current level, its formula, timeout in seconds and reset formula, plus the
    // next level's formula and timeout. A blank formulaLevel means no levels are configured for
    // this bought-times count.
    String formulaLevel =
            runnerHelper.getStrategyReader().getSellStrategyLevelXFormula(ConfigSection.DCA, currencyPair, level,
                    position.getBoughtTimes());
    int formulaLevelValidSeconds =
            runnerHelper.getStrategyReader().getSellStrategyLevelXTimeout(ConfigSection.DCA, currencyPair, level,
                    position.getBoughtTimes());
    String formulaResetLevel =
            runnerHelper.getStrategyReader().getSellStrategyLevelXResetFormula(ConfigSection.DCA, currencyPair, level,
                    position.getBoughtTimes());
    String nextLevelFormula =
            runnerHelper.getStrategyReader().getSellStrategyLevelXFormula(ConfigSection.DCA, currencyPair, level + 1,
                    position.getBoughtTimes());
    int nextLevelValidSeconds =
            runnerHelper.getStrategyReader().getSellStrategyLevelXTimeout(ConfigSection.DCA, currencyPair, level + 1,
                    position.getBoughtTimes());

    // Strategies are evaluated against the current level formula with the sell waits. The call
    // fills strategyResults, formulaData, data and sellStrategies.
    GlobalStrategySellResult globalStrategySellResult =
            strategiesLoopRunner.evaluateSellStrategies(ConfigSection.DCA, "", formulaLevel, currencyPair,
                                                                   profitPercent, sellPrice, position.getBoughtTimes(),
                                                                   ticker, position,
                                                                   averageCalculator, strategyResults, formulaData,
                                                                   data, sellWaitUntil,
                                                                   sellStrategies, reversalPositions, repositoryService);

    List<TradeSignalEntity> tradeSignals = globalStrategySellResult.getSignals();
    boolean usingDisabled = globalStrategySellResult.isUsingDisabled();

    double netProfitPercent = profitPercent;
    // With a REBUY reversal active, a pseudo-strategy under the key "`" requires profit to reach
    // the reversal's gain. The gain is also taken off the profit: 3.0% with a gain of 1.5 leaves
    // 1.5%. Max profit, trailing stoploss, the scale-outs and take profit all use that net value.
    if (reversalPositions.containsKey(BuyMode.REBUY + "-" + currencyPair)) {
      ReversalPositionEntity reverse = reversalPositions.get(BuyMode.REBUY + "-" + currencyPair);
      boolean signal = profitPercent >= reverse.getReversalGainProfit();

      TradeStrategyHolder tradeStrategyHolder = new TradeStrategyHolder(StrategyType.REVERSALGAIN);
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL,
              "RR: " + tradeStrategyHolder.getStrategyDisplayName(), tradeStrategyHolder.getStrategy());
      strategyDataEntity.setEntryValue(reverse.getReversalGainProfit());
      strategyDataEntity.setCurrentValue(profitPercent);
      sellStrategies.add(strategyDataEntity);
      strategyResults.put("`", signal);

      netProfitPercent = profitPercent - reverse.getReversalGainProfit();
    }

    // Stores the sell-side values with the reversal entity, if any, for display.
    ReversalPositionEntity reversal = reversalPositions.get(BuyMode.REBUY + "-" + currencyPair);
    GlobalState.storeStrategyValues(currencyPair, ConfigSection.DCA, "SELL", formulaData, data,
                             strategyResults, null, position, reversal, repositoryService);

    position.setSellStrategies(sellStrategies);

    // Without any formula, the strategies sell only if there is at least one and none of them is
    // false.
    boolean anySellFormula = !strategyResults.isEmpty() && !strategyResults.containsValue(false);

    String originalFormula = formula;
    String formulaMessage = "FORMULA - ";
    String formulaTriggerPrefix = "FORMULA - ";

    // Level handling applies only when a level formula exists for the current level.
    if (StringUtils.isNotBlank(formulaLevel)) {
      // Expiry needs both a configured timeout and a recorded valid-until; a valid-until of 0
      // never expires.
      boolean expired =
              formulaLevelValidSeconds > 0 && currentLevelValidUntil > 0 &&
                      Util.getDateTimeSeconds() > currentLevelValidUntil;

      // An expired level falls back to level 1, clears its trigger prices and waits, and ends this
      // evaluation without any sell checks.
      if (expired) {
        position.setSellStrategyLevel(0);
        position.setSellStrategyLevelValidUntil(0L);
        position.setSellStrategyLevelTriggeredAt(0L);
        position.getSellStrategyLevelPriceMap().clear();

        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.SELL, "STRATEGY LEVEL EXPIRED");
        strategyData.setError(true);
        position.getSellStrategies().add(strategyData);

        Util.removeWaitUntilByPrefix(currencyPair, sellWaitUntil);
        return;
      }

      // From here the level formula is the one shown and evaluated as the level formula; formula
      // keeps the main one.
      originalFormula = formulaLevel;
      formulaMessage = "LEVEL" + originalBaseLevel + " FORMULA - ";

      // For example, "LEVEL2 FORMULA (12m) - " shows the minutes left until the level expires.
      if (currentLevelValidUntil > 0) {
        formulaMessage = "LEVEL" + originalBaseLevel + " FORMULA ("
                                 + GlobalState.minutesBetween(Util.getDateTimeSeconds(),
                        currentLevelValidUntil) + "m) - ";
      }
      // Names the previous level, the one whose trigger moved the position up, with how long ago
      // it fired.
      if (currentLevelTriggeredAt > 0) {
        formulaTriggerPrefix = "LEVEL" + (originalBaseLevel - 1)
                                       + " TRIGGERED (" + GlobalState.minutesBetween(
                currentLevelTriggeredAt,
                Util.getDateTimeSeconds()) + "m ago)";
      }
    }

    // Implicit formula: on the first level, with no formulas configured, more than one result and
    // no disabled strategies, all results are ANDed. Keys A and B give "A && B"; the order of
    // HashMap keys doesn't matter to an AND.
    if (originalBaseLevel <= 1
                && StringUtils.isBlank(formulaLevel)
                && StringUtils.isBlank(formula)
                && strategyResults.size() > 1
                && !usingDisabled) {
      formula = String.join(" && ", strategyResults.keySet());
    }

    boolean forceSellByMainFormula = false;
    // When a main formula exists, its result replaces the all-true default above, and a true
    // result blocks a level advance further down.
    if (StringUtils.isNotBlank(formula)) {
      FormattedFormulas formulas = new FormattedFormulas(formula, formula);
      // Marks each strategy id in the display formula as passed or failed.
      for (String id : strategyResults.keySet()) {
        GlobalState.highlightFormula(String.valueOf(id), strategyResults, formulas);
      }

      // Two-character ids starting with F are skipped, as are ids that don't occur in the formula
      // (case-insensitive). Each remaining id is evaluated on its own and highlighted.
      for (String id : GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.DCA.name()).keySet()) {
        boolean notAnExtra = id.length() == 2 && id.startsWith("F");
        boolean notInFormula = !StringUtils.containsIgnoreCase(formula, id);

        if (notAnExtra || notInFormula) {
          continue;
        }

        GlobalState.highlightStrategyFormula(id,
                strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "SELL", id), formulas);
      }
      final boolean formulaSellResult =
              strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "SELL", formula);
      forceSellByMainFormula = formulaSellResult;

      StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.SELL,
              Constants.getFormulaString() + formulas.getOriginalFormula());
      strategyData.setFormula(formulas.getFormulaNice());
      position.getSellStrategies().add(strategyData);

      anySellFormula = formulaSellResult;
    }

    boolean forceSellByCurrentLevelFormula = false;
    // The level formula is evaluated even when a main formula exists. Without a main formula, only
    // the level formula can trigger a sell.
    if (StringUtils.isNotBlank(formulaLevel)) {
      if (StringUtils.isBlank(formula)) {
        anySellFormula = false;
      }

      FormattedFormulas formulas = new FormattedFormulas(originalFormula, originalFormula);
      for (String id : strategyResults.keySet()) {
        GlobalState.highlightFormula(String.valueOf(id), strategyResults, formulas);
      }

      for (String id : GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.DCA.name()).keySet()) {
        boolean notAnExtra = id.length() == 2 && id.startsWith("F");
        boolean notInFormulaLevel = !StringUtils.containsIgnoreCase(originalFormula, id);

        if (notAnExtra || notInFormulaLevel) {
          continue;
        }

        GlobalState.highlightStrategyFormula(id,
                strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "SELL", id), formulas);
      }

      final boolean sellByCurrentLevelFormula =
              strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "SELL", originalFormula);
      forceSellByCurrentLevelFormula = sellByCurrentLevelFormula;

      StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.SELL,
              formulaMessage + formulas.getOriginalFormula());
      strategyData.setFormula(formulas.getFormulaNice());
      position.getSellStrategies().add(strategyData);

      // Once a previous level has fired, an extra entry shows that trigger and its age.
      if (currentLevelTriggeredAt > 0) {
        strategyData = new StrategyDataEntity(TradeSide.SELL, formulaTriggerPrefix);
        strategyData.setFormula(formulas.getFormulaNice());

        position.getSellStrategies().add(strategyData);
      }

      // If the level formula passes while the main formula doesn't and a next level exists, the
      // position moves up instead of selling. The stored level becomes originalBaseLevel (stored 0
      // becomes 1, so level 2 is read next run), timing is recorded, waits are cleared and the bid
      // is stored as this level's price.
      if (!forceSellByMainFormula && sellByCurrentLevelFormula && StringUtils.isNotBlank(nextLevelFormula)) {
        position.setSellStrategyLevel(originalBaseLevel);
        if (nextLevelValidSeconds > 0) {
          position.setSellStrategyLevelValidUntil(Util.getDateTimeSeconds() + nextLevelValidSeconds);
        }
        position.setSellStrategyLevelTriggeredAt(Util.getDateTimeSeconds());
        forceSellByCurrentLevelFormula = false;

        Util.removeWaitUntilByPrefix(currencyPair, sellWaitUntil);

        Map<Integer, Double> priceMap = position.getSellStrategyLevelPriceMap();
        priceMap.put(originalBaseLevel, ticker.getHighestBid().doubleValue());
      }
    }

    // A sell is wanted when either the main or implicit result, or a level formula with no further
    // level, is true.
    boolean sellFormula = anySellFormula || forceSellByCurrentLevelFormula;

    // The reset formula is only acted on when no sell is wanted. A reset drops the position back
    // to level 1 and ends the evaluation.
    if (StringUtils.isNotBlank(formulaLevel)) {
      boolean revertToFirstLevel =
              strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "SELL", formulaResetLevel);

      if (!sellFormula && revertToFirstLevel) {
        position.setSellStrategyLevel(0);
        position.setSellStrategyLevelValidUntil(0L);
        position.setSellStrategyLevelTriggeredAt(0L);
        position.getSellStrategyLevelPriceMap().clear();

        StrategyDataEntity strategyData2 = new StrategyDataEntity(TradeSide.SELL, "STRATEGY LEVEL RESET");
        strategyData2.setError(true);
        position.getSellStrategies().add(strategyData2);

        Util.removeWaitUntilByPrefix(currencyPair, sellWaitUntil);
        return;
      }
    }

    runnerHelper.checkSellNotification(currencyPair, ConfigSection.DCA, position.getBoughtTimes());

    // The trailing helper receives the formula result and turns it into the actual trigger. It may
    // hold the sell back while it trails the price.
    boolean sellTriggered =
            this.trailingHelper.checkSellTrailing(ConfigSection.DCA, currencyPair, sellPrice, position, sellFormula,
                    nextLevelFormula, position.getBoughtTimes());
    // Stays false until the first complete run, so reversal, stoploss and trailing stoploss run
    // only when stopInactivePairs is set. The sell-only-mode triggers need a slot in every case.
    boolean dcaSlotAvailable =
            DCAStrategyRunner.dcaInitialized && !runnerHelper.isShutOutOfFullDcaList(currencyPair, dcaBlacklistPairs, maxDcaLevels);

    boolean everythingInOrder = averageCalculator.isDisplayCoin() && !runnerHelper.isAnyBlocked();

    //RETURN ON SETTINGS
    if (runnerHelper.checkBlocked(currencyPair, everythingInOrder, TradeSide.SELL, position)) {
      return;
    } else if (runnerHelper.checkStartDelay(TradeSide.SELL, position)) {
      return;
    } else if (runnerHelper.checkGlobalTradingDisabled(TradeSide.SELL, position)) {
      return;
    }

    //RETURN ON GLOBAL ACTION BLOCKS
    int limit = runnerHelper.getStrategyReader().getSellWithinTimePeriod(ConfigSection.DCA, currencyPair);
    // Limits how often sell signals may act within the configured period, using the sell trail
    // times.
    if (runnerHelper.checkStrategyPeriod(currencyPair, limit, sellTriggered, TradeSide.SELL,
            position.getSellStrategies(), position.getLastTrailTime(), lastSellTrailTimes)) {
      return;
    } else if (runnerHelper.checkBoughtPriceError(averageCalculator.getAvgPrice(), TradeSide.SELL, position)) {
      return;
    }

    // Max profit is only checked when nothing has fired yet, and it works on the net profit after
    // any reversal gain.
    if (!sellTriggered) {
      sellTriggered = runnerHelper.checkMaxProfit(currencyPair, netProfitPercent, position.getBoughtTimes(),
              ConfigSection.DCA, position);
    }

    boolean startReversal = false;
    boolean stopBeforeComplete = runnerHelper.getStrategyReader().isStopBeforeComplete();
    boolean stopInactivePairs = runnerHelper.getStrategyReader().isStopInactivePairs();

    // Both use the hypothetical next buy: once the cap or the balance would be exceeded, averaging
    // down is no longer possible.
    boolean reachedMaxCost = isCostReached(maxCost, totalCostAfterBuy);
    boolean reachedInsufficientBalance = isLessThan(availableBalance, totalCurrentValueDCA);
    // Liquidation marks a sell even if another trigger already fired, and always adds its entry.
    boolean liquidated = LiqEngine.isLiquidated(ticker, position, runnerHelper);
    if (liquidated) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "LIQUIDATION");
      strategyDataEntity.setMainStrategy(true);
      position.getSellStrategies().add(strategyDataEntity);
      sellTriggered = true;
    }

    // A reversal only counts once averaging down is exhausted (max buy times, max cost or balance)
    // or stopBeforeComplete is set; otherwise it is cleared. It stays true even when another
    // trigger already fired, and then it still switches the order to market and is recorded in the
    // order data.
    if (dcaSlotAvailable || stopInactivePairs) {
      startReversal = runnerHelper.checkReversal(currencyPair, position.getProfit(), ConfigSection.DCA,
              position.getBoughtTimes());
      if (!stopBeforeComplete && !hasReachedMaxBuyTimes(currencyPair, position)
              && !reachedMaxCost && !reachedInsufficientBalance) {
        startReversal = false;
      } else {
        if (!sellTriggered && startReversal) {
          StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "REVERSAL START");
          strategyDataEntity.setMainStrategy(true);
          position.getSellStrategies().add(strategyDataEntity);
          sellTriggered = true;
        }
      }
    }

    // The inverse of the exhaustion test above; the stoploss helpers receive it so they know
    // whether the position could still average down.
    boolean canStillAverageDown =
            !stopBeforeComplete && !hasReachedMaxBuyTimes(currencyPair, position) && !reachedMaxCost && !reachedInsufficientBalance;

    if (dcaSlotAvailable || stopInactivePairs) {
      // Uses the unadjusted position profit rather than the depth-adjusted or net value. It only
      // adds its entry when nothing has fired yet.
      boolean stoplossHit = runnerHelper.checkStoploss(currencyPair, position.getProfit(), ConfigSection.DCA,
              position.getBoughtTimes(), position, canStillAverageDown);
      if (!sellTriggered && stoplossHit) {
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "STOPLOSS");
        strategyDataEntity.setMainStrategy(true);
        position.getSellStrategies().add(strategyDataEntity);
        sellTriggered = true;
      }
    }

    if (dcaSlotAvailable || stopInactivePairs) {
      // Gets both the raw profit and the net profit after any reversal gain.
      boolean trailingStoplossHit = runnerHelper.checkTrailingStoploss(currencyPair, position.getProfit(),
              netProfitPercent, ConfigSection.DCA, position.getBoughtTimes(), position, canStillAverageDown);
      if (!sellTriggered && trailingStoplossHit) {
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "TRAILING STOPLOSS");
        strategyDataEntity.setMainStrategy(true);
        position.getSellStrategies().add(strategyDataEntity);
        sellTriggered = true;
      }
    }

    // tta keeps the balance before the sale for the order data. startSellAmount defaults to the
    // full available balance and is only replaced by a scale-out.
    BigDecimal tta = completeBalance.getAvailable();
    BigDecimal startSellAmount = completeBalance.getAvailable();

    Pair<Boolean, BigDecimal> scaleOutStoplossResult = new ImmutablePair<>(false, BigDecimal.ZERO);
    // Scale-out stoploss is tried only when nothing has fired and averaging down is exhausted or
    // stopBeforeComplete is set. On success it sells only the amount it returns.
    if ((dcaSlotAvailable || stopInactivePairs) && (sellTriggered || stopBeforeComplete || hasReachedMaxBuyTimes(currencyPair, position)
            || reachedMaxCost || reachedInsufficientBalance)) {
      if (!sellTriggered) {
        scaleOutStoplossResult =
                runnerHelper.getScaleOutStopLoss(currencyPair, netProfitPercent, ConfigSection.DCA, sellTriggered,
                        position.getBoughtTimes(), ticker, position);
        if (scaleOutStoplossResult.getKey()) {
          startSellAmount = scaleOutStoplossResult.getValue();
          sellTriggered = true;
        }
      }
    }

    // The triggers are fetched again here rather than taken from runDcaStrategies. A trigger sells
    // only when its action is something other than StopLossMode.SOM; SOM-only triggers just block
    // buys in evaluateBuy.
    if (dcaSlotAvailable && !(Double.isInfinite(priceTriggerChange) || Double.isNaN(priceTriggerChange) ||
            priceTriggerChange == 0)) {
      //CHECK IF THE MAIN DRAWBACS/RISE IS TRIGGERED
      Pair<Boolean, SOMTrigger> priceRisePair =
              runnerHelper.getSomPriceRiseTrigger(ConfigSection.DCA, currencyPair, priceTriggerPair, priceTriggerChange);
      if (priceRisePair.getKey()
              && !priceRisePair.getValue().getAction().equals(StopLossMode.SOM)) {
        SOMTrigger somTrigger = priceRisePair.getValue();
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "PRICE RISE");
        // Entry and exit thresholds with the configured change, to two decimals, followed by the
        // action name.
        strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f " +
                        "CP: %.2f A:%s",
                somTrigger.getEntry(),
                somTrigger.getExit(),
                priceTriggerChange,
                somTrigger.getAction().name()));
        strategyDataEntity.setMainStrategy(true);
        position.getSellStrategies().add(strategyDataEntity);
        sellTriggered = true;
      }

      Pair<Boolean, SOMTrigger> priceDropPair =
              runnerHelper.getSomPriceDropTrigger(ConfigSection.DCA, currencyPair, priceTriggerPair, priceTriggerChange);
      if (priceDropPair.getKey()
              && !priceDropPair.getValue().getAction().equals(StopLossMode.SOM)) {
        SOMTrigger somTrigger = priceDropPair.getValue();
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "PRICE DROP");
        strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f " +
                        "CP: %.2f A:%s",
                somTrigger.getEntry(),
                somTrigger.getExit(),
                priceTriggerChange,
                somTrigger.getAction().name()));
        strategyDataEntity.setMainStrategy(true);
        position.getSellStrategies().add(strategyDataEntity);
        sellTriggered = true;
      }

      //CHECK IF CONSECUTIVE BUYS ARE TRIGGERED
      Pair<Boolean, SOMTrigger> consecutiveBuysPair = runnerHelper.getSomConsecutiveTrigger(ConfigSection.DCA, currencyPair);
      if (consecutiveBuysPair.getKey()
              && !consecutiveBuysPair.getValue().getAction().equals(StopLossMode.SOM)) {
        SOMTrigger somTrigger = consecutiveBuysPair.getValue();
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "CONSECUTIVE BUYS");
        // Consecutive-count thresholds are shown as whole numbers.
        strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ",
                ((int) somTrigger.getEntry()),
                ((int) somTrigger.getExit()),
                somTrigger.getAction().name()));
        strategyDataEntity.setMainStrategy(true);
        position.getSellStrategies().add(strategyDataEntity);
        sellTriggered = true;
      }

      //CHECK IF CONSECUTIVE STOPS ARE TRIGGERED
      Pair<Boolean, SOMTrigger> consecutiveStopsPair = runnerHelper.getSomConsecutiveStopTrigger(ConfigSection.DCA);
      if (consecutiveStopsPair.getKey()
              && !consecutiveStopsPair.getValue().getAction().equals(StopLossMode.SOM)) {
        SOMTrigger somTrigger = consecutiveStopsPair.getValue();
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "CONSECUTIVE STOPS");
        strategyDataEntity.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ",
                ((int) somTrigger.getEntry()),
                ((int) somTrigger.getExit()),
                somTrigger.getAction().name()));
        strategyDataEntity.setMainStrategy(true);
        position.getSellStrategies().add(strategyDataEntity);
        sellTriggered = true;
      }
    }

    // Take profit and take profit safety receive the current trigger state, so the helpers can see
    // whether a sell is already under way.
    final boolean doingTakeProfit =
            runnerHelper.isTakeProfitTriggered(currencyPair, netProfitPercent, ConfigSection.DCA,
                    sellTriggered, position.getBoughtTimes());
    if (doingTakeProfit) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "TAKEPROFIT");
      strategyDataEntity.setMainStrategy(true);
      position.getSellStrategies().add(strategyDataEntity);
      sellTriggered = true;
    }

    final boolean safetyTP =
            runnerHelper.checkTakeProfitSafety(currencyPair, netProfitPercent, ConfigSection.DCA,
                    sellTriggered, position.getBoughtTimes(), position);
    if (safetyTP) {
      StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.SELL, "TAKEPROFIT SAFETY");
      strategyDataEntity.setMainStrategy(true);
      position.getSellStrategies().add(strategyDataEntity);
      sellTriggered = true;
    }

    // Checked last, so a scale-out take profit overrides any scale-out stoploss amount set above.
    Pair<Boolean, BigDecimal> scaleOutTakeProfitResult =
            runnerHelper.getScaleOutTakeProfit(currencyPair, netProfitPercent, ConfigSection.DCA,
                    sellTriggered, position.getBoughtTimes(), ticker, position);
    if (scaleOutTakeProfitResult.getKey()) {
      startSellAmount = scaleOutTakeProfitResult.getValue();
      sellTriggered = true;
    }

    // Drawdown stats are recorded on every pass that gets past the blocking checks, whether or not
    // a sell fires.
    runnerHelper.addDrawdownStats(ConfigSection.DCA, position);

    if (sellTriggered) {
      // The signal price is the bid, or the depth-adjusted price when the order-book check ran.
      BigDecimal signalPrice = BigDecimal.valueOf(sellPrice);
      PTOrderTypeOrTime
              sellOrderType = appPropertiesUtil.getSellOrderTypeOrTime();

      // A reversal sells at market when the exchange supports market orders; otherwise the
      // configured order type is used.
      if (startReversal && evmeRoService.isMarketOrderSupported()) {
        sellOrderType = PTOrderTypeOrTime.MARKET;
      }

      // The total current value is captured before the order so that the order data records the
      // portfolio as it was.
      double balanceActiveMarket = evmeRoService.getBalanceForActiveMarket();
      double tcv = balanceActiveMarket + util.getTotalCurrentValueExBalance();

      //Place the sell order
      OrderResult createOrder =
              evmeRoService.placeSellOrder(position,
                      averageCalculator.getAvgPrice(), signalPrice, startSellAmount, averageCalculator.isCrossMargin(),
                      averageCalculator.getLeverage(), SellMode.NORMAL, sellOrderType, "");

      // A blank order number or "0" means no order was placed. The method returns without
      // recording anything, so the next pass evaluates the pair again.
      if (StringUtils.isBlank(createOrder.getOrderNumber()) || StringUtils.equalsIgnoreCase(createOrder.getOrderNumber()
              , "0")) {
        return;
      }

      OrderResultData sellData = new OrderResultData(StrategyKind.DCA);
      sellData.setStartReversal(startReversal);

      tradeSignals.forEach(sellData::addSignal);
      sellData.setSoResult(scaleOutTakeProfitResult);
      sellData.setSoSlResult(scaleOutStoplossResult);
      sellData.setSoldAmount(startSellAmount.doubleValue());
      sellData.setPrevBalance(tta.doubleValue());
      sellData.setTcv(tcv);
      sellData.setBalanceActiveMarket(balanceActiveMarket);
      sellData.setSellPositionEntity(position);

      // Keyed by pair; this is the entry whose presence stops runDcaStrategies from saving the
      // position on later passes.
      GlobalState.orderResultDataMap.put(currencyPair, sellData);

      Util.removeWaitUntilByPrefix(currencyPair, sellWaitUntil);
      // Persists the order data as JSON under the order number, and only if nothing is stored
      // there yet.
      Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + createOrder.getOrderNumber(),
              GsonProvider.getGsonFloatingPoint().toJson(sellData));
    }
  }

  /**
   * Decides whether to average down by buying more of the pair. The formula and level logic mirror
   * evaluateSell but use the buy settings and the ask price. Refusals are then checked in a fixed
   * order: start delay, global trading, service availability, period, bought-price error, DCA
   * slots, level limits, sell-only mode, max buy times, required strategy, timeouts, volume,
   * balance, spread, change range, max cost, dust and leverage. Each refusal adds an error entry
   * to the buy strategies and returns. Only when all pass and the trailing helper agrees is the
   * buy order placed.
   */
  private void evaluateBuy(
          Double maxCost,
          String currencyPair,
          Ticker ticker,
          CompleteBalance completeBalance,
          AverageCalculator averageCalculator,
          PositionEntity position,
          Pair<Boolean, SOMTrigger> priceRiseTrigger,
          Pair<Boolean, SOMTrigger> priceDropTrigger,
          Pair<Boolean, SOMTrigger> consecutiveBuysTrigger,
          Pair<Boolean, SOMTrigger> consecutiveStopsTrigger,
          List<String> dcaBlacklistPairs,
          Map<Integer, Integer> maxDcaPairs,
          Map<Integer, List<String>> pairsWithBoughtTimes,
          boolean showingOverFlowSOMMessage
  ) {

    Map<String, Boolean> formulaResults = new HashMap<>();
    Map<String, Double> formulaData = new ConcurrentHashMap<>();
    Map<String, Double> data = new ConcurrentHashMap<>();

    List<StrategyDataEntity> buyStrategies = new ArrayList<>();

    // Every config read in this method uses the next buy's number: a position bought 2 times reads
    // the settings for buy 3.
    int boughtTimes = position.getBoughtTimes() + 1;
    int originalBaseLevel = position.getBuyStrategyLevel() + 1;
    int level = originalBaseLevel;
    long currentLevelValidUntil = position.getBuyStrategyLevelValidUntil();
    long currentLevelTriggeredAt = position.getBuyStrategyLevelTriggeredAt();
    // Profit against the ask without fees, shown as the buy profit.
    double buyingProfitPercent =
            runnerHelper.calculateProfitPercentSimple(averageCalculator.getAvgPrice().doubleValue(),
                    ticker.getLowestAsk().doubleValue(),
                    averageCalculator.getLeverage().doubleValue());

    String formula = runnerHelper.getStrategyReader().getBuyStrategyFormula(ConfigSection.DCA, currencyPair, boughtTimes);
    String formulaLevel =
            runnerHelper.getStrategyReader().getBuyStrategyLevelXFormula(ConfigSection.DCA, currencyPair, level, boughtTimes);
    int formulaLevelValidSeconds =
            runnerHelper.getStrategyReader().getBuyStrategyLevelXTimeout(ConfigSection.DCA, currencyPair, level,
                    boughtTimes);
    String formulaResetLevel =
            runnerHelper.getStrategyReader().getBuyStrategyLevelXResetFormula(ConfigSection.DCA, currencyPair, level,
                    boughtTimes);
    String nextLevelFormula =
            runnerHelper.getStrategyReader().getBuyStrategyLevelXFormula(ConfigSection.DCA, currencyPair, level + 1,
                    boughtTimes);
    int nextLevelValidSeconds =
            runnerHelper.getStrategyReader().getBuyStrategyLevelXTimeout(ConfigSection.DCA, currencyPair, level + 1,
                    boughtTimes);


    // Evaluated with the current level formula, the level number and the buy waits.
    GlobalStrategyBuyResult globalStrategyBuyResult =
            strategiesLoopRunner.evaluateBuyStrategies(ConfigSection.DCA, "", formulaLevel, level, currencyPair,
                            boughtTimes, ticker, position,
                            averageCalculator, formulaResults, formulaData, data, buyWaitUntil, buyStrategies,
                            repositoryService);

    // Whether a profit-percentage strategy took part. Buying is refused without one.
    boolean usingBuyHighDropPercent = globalStrategyBuyResult.isUsingProfitPercentage();
    List<TradeSignalEntity> tradeSignals = globalStrategyBuyResult.getSignals();

    position.setBuyProfit(buyingProfitPercent);
    position.setBuyStrategies(buyStrategies);

    // cost ends up as the CostConfig of the last signal, or null when there are no signals.
    // getBuyCost receives it.
    CostConfig cost = null;
    for (TradeSignalEntity o : tradeSignals) {
      if (o.getLeverage() > 0) {

      }

      cost = o.getCost();
    }

    // Unlike evaluateSell, the blocked check runs before strategy values are stored, so a blocked
    // pair stores no BUY values on this pass.
    boolean everythingInOrder = averageCalculator.isDisplayCoin() && !runnerHelper.isAnyBlocked();
    //RETURN ON SETTINGS
    if (runnerHelper.checkBlocked(currencyPair, everythingInOrder, TradeSide.BUY, position)) {
      return;
    }

    ReversalPositionEntity reversal = reversalPositions.get(BuyMode.REBUY + "-" + currencyPair);
    GlobalState.storeStrategyValues(currencyPair, ConfigSection.DCA, "BUY", formulaData, data,
            formulaResults, position, null, reversal, repositoryService);

    // The same all-true default as on the sell side.
    boolean anyBuyFormula = !formulaResults.isEmpty() && !formulaResults.containsValue(false);

    String originalFormula = formula;
    String formulaMessage = "FORMULA - ";
    String formulaTriggerPrefix = "FORMULA - ";
    // Expiry, messages, the implicit formula, main and level evaluation, advance and reset below
    // follow evaluateSell step for step, but use buy levels, buy waits and the ask.
    if (StringUtils.isNotBlank(formulaLevel)) {
      boolean expired =
              formulaLevelValidSeconds > 0 && currentLevelValidUntil > 0 &&
                      Util.getDateTimeSeconds() > currentLevelValidUntil;
      if (expired) {
        position.setBuyStrategyLevel(0);
        position.setBuyStrategyLevelValidUntil(0L);
        position.setBuyStrategyLevelTriggeredAt(0L);
        position.getBuyStrategyLevelPriceMap().clear();

        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "STRATEGY LEVEL EXPIRED");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        Util.removeWaitUntilByPrefix(currencyPair, buyWaitUntil);
        return;
      }

      originalFormula = formulaLevel;
      formulaMessage = "LEVEL" + originalBaseLevel + " FORMULA - ";
      if (currentLevelValidUntil > 0) {
        formulaMessage = "LEVEL" + originalBaseLevel + " FORMULA ("
                                 + GlobalState.minutesBetween(Util.getDateTimeSeconds(), currentLevelValidUntil) + "m) - ";

      }
      if (currentLevelTriggeredAt > 0) {
        formulaTriggerPrefix = "LEVEL" + (originalBaseLevel - 1) +
                                       " TRIGGERED (" + GlobalState.minutesBetween(currentLevelTriggeredAt,
                Util.getDateTimeSeconds()) + "m ago)";
      }
    }

    // For example, results A, B and C with no formulas give "A && B && C".
    if (originalBaseLevel <= 1
                && StringUtils.isBlank(formulaLevel)
                && StringUtils.isBlank(formula)
                && formulaResults.size() > 1
                && !globalStrategyBuyResult.isUsingDisabled()) {
      formula = String.join(" && ", formulaResults.keySet());
    }

    boolean forceBuyByMainFormula = false;
    if (StringUtils.isNotBlank(formula)) {
      FormattedFormulas formulas = new FormattedFormulas(formula, formula);
      for (String id : formulaResults.keySet()) {
        GlobalState.highlightFormula(String.valueOf(id), formulaResults, formulas);
      }

      for (String id :
              GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.DCA.name()).keySet()) {
        boolean notAnExtra = id.length() == 2 && id.startsWith("F");
        boolean notInFormula = !StringUtils.containsIgnoreCase(formula, id);

        if (notAnExtra || notInFormula) {
          continue;
        }

        GlobalState.highlightStrategyFormula(id,
                strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "BUY", id), formulas);
      }
      boolean formulaBuyResult = strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "BUY", formula);
      forceBuyByMainFormula = formulaBuyResult;

      StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY,
              formulaMessage + formulas.getOriginalFormula());
      strategyData.setFormula(formulas.getFormulaNice());
      position.getBuyStrategies().add(strategyData);

      anyBuyFormula = formulaBuyResult;
    }

    boolean forceBuyByCurrentLevelFormula = false;
    // Without a main formula, only the level formula can allow a buy.
    if (StringUtils.isNotBlank(formulaLevel)) {
      if (StringUtils.isBlank(formula)) {
        anyBuyFormula = false;
      }

      FormattedFormulas formulas = new FormattedFormulas(originalFormula, originalFormula);
      for (String id : formulaResults.keySet()) {
        GlobalState.highlightFormula(String.valueOf(id), formulaResults, formulas);
      }

      for (String id :
              GlobalState.formulaStrategyValues.get(currencyPair + ConfigSection.DCA.name()).keySet()) {
        boolean notAnExtra = id.length() == 2 && id.startsWith("F");
        boolean notInFormulaLevel = !StringUtils.containsIgnoreCase(originalFormula, id);

        if (notAnExtra || notInFormulaLevel) {
          continue;
        }

        GlobalState.highlightStrategyFormula(id,
                strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "BUY", id), formulas);
      }

      boolean formulaBuyResult =
              strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "BUY", originalFormula);
      forceBuyByCurrentLevelFormula = formulaBuyResult;

      StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY,
              formulaMessage + formulas.getOriginalFormula());
      strategyData.setFormula(formulas.getFormulaNice());
      position.getBuyStrategies().add(strategyData);

      if (currentLevelTriggeredAt > 0) {
        strategyData = new StrategyDataEntity(TradeSide.BUY, formulaTriggerPrefix);
        strategyData.setFormula(formulas.getFormulaNice());

        position.getBuyStrategies().add(strategyData);
      }

      // Moving up a level doesn't buy on this pass; the ask is stored as the price at which this
      // level fired.
      if (!forceBuyByMainFormula && formulaBuyResult && StringUtils.isNotBlank(nextLevelFormula)) {
        position.setBuyStrategyLevel(originalBaseLevel);
        if (nextLevelValidSeconds > 0) {
          position.setBuyStrategyLevelValidUntil(Util.getDateTimeSeconds() + nextLevelValidSeconds);
        }
        position.setBuyStrategyLevelTriggeredAt(Util.getDateTimeSeconds());
        forceBuyByCurrentLevelFormula = false;

        Util.removeWaitUntilByPrefix(currencyPair, buyWaitUntil);

        Map<Integer, Double> priceMap = position.getBuyStrategyLevelPriceMap();
        priceMap.put(originalBaseLevel, ticker.getLowestAsk().doubleValue());
      }
    }

    boolean buyFormula = anyBuyFormula || forceBuyByCurrentLevelFormula;

    // Reset only happens when no buy is wanted, and it ends the evaluation.
    if (StringUtils.isNotBlank(formulaLevel)) {
      boolean revertToFirstLevel =
              strategyCalculations.evaluateFormula(currencyPair, ConfigSection.DCA, "BUY", formulaResetLevel);

      if (!buyFormula && revertToFirstLevel) {
        position.setBuyStrategyLevel(0);
        position.setBuyStrategyLevelValidUntil(0L);
        position.setBuyStrategyLevelTriggeredAt(0L);
        position.getBuyStrategyLevelPriceMap().clear();

        StrategyDataEntity strategyData2 = new StrategyDataEntity(TradeSide.BUY, "STRATEGY LEVEL RESET");
        strategyData2.setError(true);
        position.getBuyStrategies().add(strategyData2);

        Util.removeWaitUntilByPrefix(currencyPair, buyWaitUntil);
        return;
      }
    }
    runnerHelper.checkBuyNotification(currencyPair, ConfigSection.DCA, boughtTimes);

    //RETURN ON GLOBAL ACTION BLOCKS
    if (runnerHelper.checkStartDelay(TradeSide.BUY, position)) {
      return;
    } else if (runnerHelper.checkGlobalTradingDisabled(TradeSide.BUY, position)) {
      return;
    } else if (evmeRoService.getServiceUnavailableTimeout() > 0) {
      StrategyDataEntity errorStrategyData =
              new StrategyDataEntity(TradeSide.BUY, String.format(Locale.US, "SERVICE UNAVAILABLE DELAY (%sm)",
                      evmeRoService.getServiceUnavailableTimeout()));
      errorStrategyData.setError(true);
      position.getBuyStrategies().add(errorStrategyData);
      return;
    }

    int limit = runnerHelper.getStrategyReader().getBuyWithinTimePeriod(ConfigSection.DCA, currencyPair);
    // Unlike the sell side, the period check receives the formula result, because buy trailing is
    // only checked much later.
    if (runnerHelper.checkStrategyPeriod(currencyPair, limit, buyFormula, TradeSide.BUY,
            position.getBuyStrategies(), position.getTbLastTrailTime(), lastBuyTrailTimes)) {
      return;
    } else if (runnerHelper.checkBoughtPriceError(averageCalculator.getAvgPrice(), TradeSide.BUY, position)) {
      return;
    }

    // Refuses every buy until the first complete run, and whenever isShutOutOfFullDcaList says the
    // pair has no DCA slot.
    if (!DCAStrategyRunner.dcaInitialized ||
                runnerHelper.isShutOutOfFullDcaList(currencyPair, dcaBlacklistPairs, maxDcaLevels)) {
      StrategyDataEntity errorStrategyData =
              new StrategyDataEntity(TradeSide.BUY, Constants.getMaxDcaPairs());
      errorStrategyData.setError(true);
      position.getBuyStrategies().add(errorStrategyData);

      runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
      return;
    } else {
      // 9999 means no limit for this level. A positive limit refuses a pair once that many
      // positions already sit at this bought-times count and the pair isn't one of them. For
      // example, a limit of 2 for buy 3 with {3:[A,B]} refuses C. With an empty basket the size
      // test fails first, so the get is never reached.
      int currentMaxDcaLevel = maxDcaPairs.getOrDefault(boughtTimes, 9999);
      if (currentMaxDcaLevel != 9999) {
        List<String> dcaBasket = pairsWithBoughtTimes.getOrDefault(boughtTimes, new ArrayList<>());
        if (currentMaxDcaLevel > 0 && dcaBasket.size() >= currentMaxDcaLevel &&
                    !pairsWithBoughtTimes.get(boughtTimes).contains(currencyPair)) {
          StrategyDataEntity errorStrategyData =
                  new StrategyDataEntity(TradeSide.BUY, Constants.getLevelxMaxDcaPairs()
                          .replaceFirst("X", "" + boughtTimes));
          errorStrategyData.setError(true);
          position.getBuyStrategies().add(errorStrategyData);

          runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
          return;
        }
      }
      //RETURN ON DCA ACTION BLOCKS
      if (runnerHelper.checkGlobalSom(position)) {
        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      } else if (showingOverFlowSOMMessage) {
        StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.BUY, "CONFIG SOM ENABLED");
        strategyDataEntity.setError(true);
        position.getBuyStrategies().add(strategyDataEntity);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      } else if (!(Double.isInfinite(priceTriggerChange) || Double.isNaN(priceTriggerChange) || priceTriggerChange == 0)) {
        //CHECK IF THE MAIN DRAWBACS/RISE IS TRIGGERED
        if (priceRiseTrigger.getKey()) {
          SOMTrigger somTrigger = priceRiseTrigger.getValue();
          StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY, "PRICE RISE");
          errorStrategyData.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s",
                  somTrigger.getEntry(),
                  somTrigger.getExit(),
                  priceTriggerChange,
                  somTrigger.getAction().name()));
          errorStrategyData.setError(true);
          position.getBuyStrategies().add(errorStrategyData);

          runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
          return;
        }
        if (priceDropTrigger.getKey()) {
          SOMTrigger somTrigger = priceDropTrigger.getValue();
          StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY, "PRICE DROP");
          errorStrategyData.setExtraInfo(String.format(Locale.US, "T: %.2f - R: %.2f - CP: %.2f - A: %s",
                  somTrigger.getEntry(),
                  somTrigger.getExit(),
                  priceTriggerChange,
                  somTrigger.getAction().name()));
          errorStrategyData.setError(true);
          position.getBuyStrategies().add(errorStrategyData);

          runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
          return;
        }
        //CHECK IF CONSECUTIVE BUYS ARE TRIGGERED
        if (consecutiveBuysTrigger.getKey()) {
          SOMTrigger somTrigger = consecutiveBuysTrigger.getValue();
          StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY, "CONSECUTIVE BUYS");
          errorStrategyData.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ",
                  ((int) somTrigger.getEntry()),
                  ((int) somTrigger.getExit()),
                  somTrigger.getAction().name()));
          errorStrategyData.setError(true);
          position.getBuyStrategies().add(errorStrategyData);

          runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
          return;
        }
        //CHECK IF CONSECUTIVE STOPS ARE TRIGGERED
        if (consecutiveStopsTrigger.getKey()) {
          SOMTrigger somTrigger = consecutiveStopsTrigger.getValue();
          StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY, "CONSECUTIVE STOPS");
          errorStrategyData.setExtraInfo(String.format(Locale.US, "T: %d - R: %d - A: %s ",
                  ((int) somTrigger.getEntry()),
                  ((int) somTrigger.getExit()),
                  somTrigger.getAction().name()));
          errorStrategyData.setError(true);
          position.getBuyStrategies().add(errorStrategyData);

          runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
          return;
        }
      }
      // Compares the current count, not the next buy number: with a max of 5, a position bought 5
      // times is refused.
      if (hasReachedMaxBuyTimes(currencyPair, position)) {
        StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY, "MAX BUY TIMES");
        errorStrategyData.setError(true);
        position.getBuyStrategies().add(errorStrategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      if (!usingBuyHighDropPercent) {
        StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY,
                "PROFITPERCENTAGE STRATEGY REQUIRED");
        errorStrategyData.setError(true);
        position.getBuyStrategies().add(errorStrategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      // Only an informational entry; processing goes on.
      if (position.getBuyStrategies().isEmpty()) {
        StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY, "NO BUY STRATEGY");
        errorStrategyData.setError(true);
        position.getBuyStrategies().add(errorStrategyData);
      }

      // Returns without adding dynamic values, unlike the other refusals.
      if (runnerHelper.getStrategyReader().isPanicSellEnabled(ConfigSection.DCA, currencyPair)) {
        StrategyDataEntity errorStrategyData = new StrategyDataEntity(TradeSide.BUY, "PANIC SELL ENABLED");
        errorStrategyData.setError(true);
        position.getBuyStrategies().add(errorStrategyData);

        return;
      }

      // Both timeouts are in minutes and come from the service per pair.
      if (evmeRoService.getStopLossTimeout(currencyPair) > 0) {
        StrategyDataEntity errorStrategyData =
                new StrategyDataEntity(TradeSide.BUY, String.format(Locale.US, "STOP LOSS TIMEOUT (%sm)",
                        evmeRoService.getStopLossTimeout(currencyPair)));
        errorStrategyData.setError(true);
        position.getBuyStrategies().add(errorStrategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      if (evmeRoService.getRebuyTimeout(currencyPair) > 0) {
        StrategyDataEntity errorStrategyData =
                new StrategyDataEntity(TradeSide.BUY, String.format(Locale.US, "REBUY TIMEOUT (%sm)",
                        evmeRoService.getRebuyTimeout(currencyPair)));
        errorStrategyData.setError(true);
        position.getBuyStrategies().add(errorStrategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      // Sticky rebuy timeout in minutes for this buy number; 0 or less disables it.
      int stickyRebuyTimeout =
              runnerHelper.getStrategyReader().getBuyTimeout(ConfigSection.DCA, currencyPair, boughtTimes);
      if (stickyRebuyTimeout > 0) {

        // Cached end of the timeout in UTC epoch seconds: the last buy plus the timeout.
        Long lastbuy = (Long) repositoryService.getCacheEntry("stickyrebuytimeout", "lastBuy" + currencyPair);

        long nowRebuy = Util.getDateTime().plusMinutes(stickyRebuyTimeout).toEpochSecond(ZoneOffset.UTC);

        // The entry is rebuilt from buy history when there is none, or when it ends more than a
        // full timeout from now, for example after the timeout was shortened.
        if (lastbuy == null || nowRebuy < lastbuy) {
          List<PositionHistoryEntity> history = repositoryService
                  .getHistory(HistoryType.BUY_HISTORY, currencyPair);

          //Latest buy by date
          PositionHistoryEntity lastHistory =
                  history.stream().max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);

          if (lastHistory != null) {
            // For example, a timeout of 30 with a last buy at 10:00 caches 10:30, with a
            // time-to-live equal to the seconds remaining.
            lastbuy = (lastHistory.getLastBoughtDate().plusMinutes(stickyRebuyTimeout).toEpochSecond(ZoneOffset.UTC));
            double minutesBetween = GlobalState.minutesBetween(Util.getDateTimeSeconds(), lastbuy);
            repositoryService.putCacheEntry("stickyrebuytimeout", "lastBuy" + currencyPair, lastbuy,
                    Math.toIntExact((long) (minutesBetween * 60)));
          }
        }
        if (lastbuy != null) {
          double minutesBetween = GlobalState.minutesBetween(Util.getDateTimeSeconds(), lastbuy);
          // Positive minutes mean the end still lies ahead. At 10:12 in the example above the buy
          // is refused with "BUY TIMEOUT (18m)".
          if (minutesBetween > 0) {
            StrategyDataEntity strategyData =
                    new StrategyDataEntity(TradeSide.BUY, String.format(Locale.US, "BUY TIMEOUT (%sm)",
                            Math.toIntExact((long) minutesBetween)));
            strategyData.setError(true);
            position.getBuyStrategies().add(strategyData);

            runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
            return;
          }
        }
      }

      VolumeFilter volumeFilter =
              runnerHelper.getStrategyReader().getMinBuyVolume(ConfigSection.DCA, currencyPair, boughtTimes);
      // Volume filters for this buy number against the 24h volume set in runDcaStrategies and this
      // run's volume maps.
      if (!GlobalState.isMinVolumeMet(currencyPair, position.getVolume(), volumeFilter, minVolumes)) {
        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "MIN BUY VOLUME");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      volumeFilter =
              runnerHelper.getStrategyReader().getMaxBuyVolume(ConfigSection.DCA, currencyPair, boughtTimes);
      if (!GlobalState.isMaxVolumeMet(currencyPair, position.getVolume(), volumeFilter, maxVolumes)) {
        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "MAX BUY VOLUME");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      BigDecimal askPrice = ticker.getLowestAsk();
      double availableBalance = runnerHelper.getAvailableBalance(ConfigSection.DCA);
      final double percentageToDCA =
              runnerHelper.getStrategyReader().getBuyPercentage(currencyPair, boughtTimes);

      CostConfig buyCostConfig =
              runnerHelper.getStrategyReader().getBuyCostConfig(currencyPair, boughtTimes);
      double buyCost =
              runnerHelper.getStrategyReader().getBuyCost(currencyPair, boughtTimes, availableBalance, cost);

      // Base for the order amount is the current holding. When a buy cost is configured
      // (buyCost non-zero, or a positive cost config), the base is instead the amount that
      // cost buys at the ask. && binds before ||.
      double baseAmount = averageCalculator.getTotalAmount().doubleValue();
      if (buyCost != 0 || buyCostConfig != null && buyCostConfig.getValue() > 0) {
        baseAmount =
                EvmeRoService.calculateAmount(currencyPair, buyCost, ticker.getLowestAsk(),
                        averageCalculator.getLeverage(), ticker).doubleValue();
      }

      // For example, with no buy cost configured, a holding of 10 units and a 50% setting order 5
      // units.
      double setOrderAmount = baseAmount * percentageToDCA / 100;

      // Value of the holding at its average price, plus the new buy at the ask; the sum is checked
      // against the max cost cap.
      double totalCurrentValueExDCA = EvmeRoService.calculateValue(
              currencyPair,
              averageCalculator.getTotalAmount(),
              averageCalculator.getAvgPrice(),
              BigDecimal.ZERO,
              averageCalculator.getLeverage(),
              position.getConversionFactor()).doubleValue();

      double totalCurrentValueDCA = EvmeRoService.calculateValue(
              currencyPair,
              BigDecimal.valueOf(setOrderAmount),
              askPrice,
              BigDecimal.ZERO,
              averageCalculator.getLeverage(),
              position.getConversionFactor()
      ).doubleValue();

      double totalCostAfterBuy = totalCurrentValueExDCA + totalCurrentValueDCA;

      // Strictly less: a balance equal to the buy value is enough.
      if (isLessThan(availableBalance, totalCurrentValueDCA)) {
        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "INSUFFICIENT BALANCE");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      double minSpread = runnerHelper.getStrategyReader().getMinBuySpread(ConfigSection.DCA, currencyPair, boughtTimes);
      if (minSpread > 0) {
        // Spread in percent from ask over bid with 6 significant digits. For example, ask 101 and
        // bid 100 give 1.01 - 1 = 0.01, which is 1.0%, so a minimum of 2 refuses. A non-positive
        // limit disables either check.
        double spreadPercent = askPrice.divide(ticker.getHighestBid(), new MathContext(6, RoundingMode.HALF_UP)).
                             subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100)).doubleValue();

        if (spreadPercent < minSpread) {
          StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "MIN SPREAD");
          strategyData.setError(true);
          position.getBuyStrategies().add(strategyData);

          runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
          return;
        }
      }

      double maxSpread = runnerHelper.getStrategyReader().getMaxBuySpread(ConfigSection.DCA, currencyPair, boughtTimes);
      if (maxSpread > 0) {
        double spreadPercent = askPrice.divide(ticker.getHighestBid(), new MathContext(6, RoundingMode.HALF_UP))
                             .subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100)).doubleValue();

        if (spreadPercent > maxSpread) {
          StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "MAX SPREAD");
          strategyData.setError(true);
          position.getBuyStrategies().add(strategyData);

          runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
          return;
        }
      }

      if (!runnerHelper.getStrategyReader().isWithinChangeRange(getTradingFile(), currencyPair, ticker,
              boughtTimes)) {
        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "MIN/MAX CHANGE PERC");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      // For example, with a cap of 500, a holding worth 400 and a buy worth 150 make 550, which is
      // refused. A cap of 0 or less never refuses.
      if (isCostReached(maxCost, totalCostAfterBuy)) {
        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "MAX COST REACHED");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      // The dust check uses the planned order amount at the ask.
      if (runnerHelper.isBelowDust(ConfigSection.DCA, currencyPair, BigDecimal.valueOf(setOrderAmount), askPrice,
              ticker, boughtTimes)) {
        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, Constants.getBuyValueBelowDust());
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      Pair<Boolean, Double> leverageLimit = runnerHelper.getLeverageLimitInfo(ConfigSection.DCA, currencyPair, boughtTimes);
      if (leverageLimit.getKey()) {
        StrategyDataEntity strategyData =
                new StrategyDataEntity(TradeSide.BUY, "MAX LEVERAGE EXCEEDED (" + leverageLimit.getValue() + ")");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      if (runnerHelper.isAboveLeverageLimit(ConfigSection.DCA, currencyPair, totalCostAfterBuy, boughtTimes)) {
        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "BUY VALUE TOO BIG FOR LEVERAGE");
        strategyData.setError(true);
        position.getBuyStrategies().add(strategyData);

        runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");
        return;
      }

      // Added once here on the path to trailing. Every earlier refusal, except panic sell and the
      // expiry or reset returns, adds the values itself before returning.
      runnerHelper.addDynamicValuesToStrategies(ConfigSection.DCA, position, "BUY");

      //CHECK IF BUYING NEEDS TO BE TRAILED FIRST
      if (trailingHelper.checkBuyTrailing(
              ConfigSection.DCA,
              currencyPair,
              ticker,
              position,
              averageCalculator.getLeverage().doubleValue(),
              buyFormula,
              nextLevelFormula)) {

        // Sell wall detection is checked only after trailing has agreed to buy.
        boolean wallDetected =
                runnerHelper.getStrategyReader().isSellWallDetected(ConfigSection.DCA, currencyPair, boughtTimes);
        if (wallDetected) {
          StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.BUY, "SELL WALL DETECTED");
          strategyData.setError(true);
          position.getBuyStrategies().add(strategyData);
          return;
        }
        //IF PASSED BUY MARKET
        OrderResult result =
                evmeRoService.placeBuyOrder(position, currencyPair, askPrice, BigDecimal.valueOf(setOrderAmount),
                                                             boughtTimes);

        // Here only an order number of "0", compared case-insensitively, counts as no order.
        if (!StringUtils.equalsIgnoreCase(result.getOrderNumber(), "0")) {
          OrderResultData buyData = new OrderResultData(StrategyKind.DCA);
          tradeSignals.forEach(buyData::addSignal);

          // Debug info: pair, buy number, max cost, value before the buy, total after it and
          // available balance.
          buyData.getLongInfos().put("DCAcost", String.format(Locale.US, "%s (%s), mc %s, ctc %s, newtotalcost "
                                                                         + "%s, bb %s", currencyPair, boughtTimes, maxCost, totalCurrentValueExDCA, totalCostAfterBuy,
                  availableBalance));

          buyData.setBuyPositionEntity(position);
          buyData.setPrevBalance(completeBalance.getAvailable().doubleValue());
          // Marks whether a REBUY reversal was active when the buy was placed.
          buyData.setBuyReversalPair(reversalPositions.containsKey(BuyMode.REBUY + "-" + currencyPair));

          // Keyed by pair, as with sells, so runDcaStrategies stops saving the position until the
          // result is handled.
          GlobalState.orderResultDataMap.put(currencyPair, buyData);

          Util.removeWaitUntilByPrefix(currencyPair, buyWaitUntil);
          Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + result.getOrderNumber(),
                  GsonProvider.getGsonFloatingPoint().toJson(buyData));
        }
      }
    }
  }

  /**
   * Rolls a buy's OrderResult into the position. It raises bought times, recomputes the average
   * from the signal price, builds a buy history entry for notification and logging, and may
   * correct bought times from stored DCA history. Finally it raises the rebuy cost and clears
   * take-profit and stoploss state and pending TSL, SL and TPS orders. It expects at least one
   * resulting trade, because the first trade's date is read for logging.
   */
  public static void applyBuyResult(String currencyPair,
                                    BigDecimal signalPrice,
                                    PositionEntity positionEntity,
                                    OrderResult orderResult,
                                    RepositoryService repositoryService,
                                    StrategyRunnerHelper strategyRunnerHelper,
                                    ActionService actionService,
                                    MessagingService messagingService) {

    // The count goes up and the scale-out counters and original amounts return to zero, so
    // scale-outs start over for the larger position.
    positionEntity.setBoughtTimes(positionEntity.getBoughtTimes() + 1);
    positionEntity.setLastBuyOrderNumber(orderResult.getOrderNumber());
    positionEntity.setOriginalAmount(0D);
    positionEntity.setSlOriginalAmount(0D);
    positionEntity.setScaleoutTimes(0);
    positionEntity.setSlScaleoutTimes(0);

    // Filled amount: the sum of every resulting trade's amount.
    double newAmount =
            orderResult.getResultingTrades().stream().mapToDouble(item -> item.getAmount().doubleValue())
                    .sum();

    // Value of the filled amount at the signal price with zero leverage, rounded to nine decimals.
    // It feeds the new average calculator and the rebuy cost.
    double totalCurrentValueExDCA = EvmeRoService.calculateValue(
            currencyPair,
            BigDecimal.valueOf(newAmount),
            signalPrice,
            BigDecimal.ZERO,
            BigDecimal.ZERO,
            positionEntity.getConversionFactor()).doubleValue();
    totalCurrentValueExDCA = Util.roundToNineDecimals(totalCurrentValueExDCA);

    // Highest fill rate, or 0 when there are no fills, in which case the signal price is used
    // below.
    double lastBoughtPrice =
            orderResult.getResultingTrades().stream().mapToDouble(item -> item.getRate().doubleValue())
                    .max().orElse(0);

    // Weighted average of old and new at the signal price, not the fill rates. For example, 10
    // held at 2.0 plus 5 bought at 1.4 gives (7 + 20) / 15 = 1.8.
    AverageCalculator averageCalculator =
            AverageCalculator.generate(
                    ((signalPrice.doubleValue() * newAmount) +
                                 (positionEntity.getAvgPrice() * positionEntity.getTotalAmount())) /
                            (newAmount + positionEntity.getTotalAmount()),
                    newAmount,
                    totalCurrentValueExDCA,
                    positionEntity.isCrossMargin(),
                    positionEntity.getLeverage());

    positionEntity.setAverageCalculator(averageCalculator);

    positionEntity.setCurrentPrice(lastBoughtPrice > 0 ? lastBoughtPrice : signalPrice.doubleValue());

    PositionHistoryEntity history = new PositionHistoryEntity();

    history.setHistoryType(HistoryType.BUY_HISTORY);
    history.setCurrencyPair(positionEntity.getCurrencyPair());
    // Prefers the order-book profit when it is positive, otherwise the plain profit.
    history.setProfit(positionEntity.getOrderbookProfit() > 0 ? positionEntity.getOrderbookProfit() :
                              positionEntity.getProfit());
    history.setOrderbookProfit(positionEntity.getOrderbookProfit());
    history.setBuyStrategies(positionEntity.getBuyStrategies());
    history.setCurrentPrice(positionEntity.getCurrentPrice());
    history.setAverageCalculator(averageCalculator);
    history.setBoughtTimes(positionEntity.getBoughtTimes());
    history.setLastBuyOrderNumber(positionEntity.getLastBuyOrderNumber());
    history.setVolume(positionEntity.getVolume());
    history.setNegativeConversionFactor(positionEntity.getNegativeConversionFactor());
    history.setPositiveConversionFactor(positionEntity.getPositiveConversionFactor());

    messagingService.sendBought(NotificationChannel.ALL, history);

    strategyRunnerHelper.logBuyPosition("DCA", history, orderResult.getResultingTrades().get(0).getDate());

    // This pair's DCA buy history, newest first.
    List<PositionHistoryEntity> history1 = repositoryService
            .getHistory(HistoryType.BUY_HISTORY, currencyPair)
            .stream()
            .filter(item -> StringUtils.equalsIgnoreCase(item.getType(), "DCA"))
            .sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder()))
            .collect(Collectors.toList());

    // Correct the bought times when the latest DCA history entry has a higher count
    if (history1.size() > 0) {
      PositionHistoryEntity latest = history1.get(0);
      LocalDateTime latestIsh = latest.getLastBoughtDate().plusMinutes(1);
      // Adopts the history count when it is higher and this buy's last-bought date falls before
      // the newest history entry plus one minute. For example, history says 4 at 12:00:30, the
      // position says 3 and the average was last bought at 12:01:00, so the count becomes 4 and is
      // saved at once.
      if (latest.getBoughtTimes() > positionEntity.getBoughtTimes() &&
                  averageCalculator.getLastBoughtDate() != null &&
                  latestIsh.isAfter(averageCalculator.getLastBoughtDate())) {
        logger.info("{} - Trying to fix bought times, set to {}", currencyPair, latest.getBoughtTimes());
        positionEntity.setBoughtTimes(latest.getBoughtTimes());

        repositoryService.saveBackupPosition(BackupType.DCABACKUP, currencyPair, positionEntity);
        repositoryService.savePosition(PairCategory.DCA, positionEntity);
      }
    }

    // The rebuy cost grows by the value of this fill.
    actionService.increaseRebuyCost(currencyPair, totalCurrentValueExDCA);

    // After a buy the position's size and average changed, so take profit, stoploss, safety and
    // trailing data are dropped and their pending orders cancelled.
    EvmeRoService.removeTakeProfitData(currencyPair);
    EvmeRoService.removeStoplossData(currencyPair);

    EvmeRoService.removeTakeProfitSafetyData(currencyPair);
    EvmeRoService.removeTrailingStoplossData(currencyPair);

    strategyRunnerHelper.cancelPendingOrders(currencyPair, "TSL", true);
    strategyRunnerHelper.cancelPendingOrders(currencyPair, "SL", true);
    strategyRunnerHelper.cancelPendingOrders(currencyPair, "TPS", true);
  }

  /**
   * Strict comparison: an equal balance is not less.
   */
  private boolean isLessThan(double availableBalance, double buyValue) {
    if (availableBalance < buyValue) {
      return true;
    }
    return false;
  }

  /**
   * A max of 0 or less means unlimited; otherwise the current count is compared, so reaching the
   * max already counts.
   */
  private boolean hasReachedMaxBuyTimes(String currencyPair, PositionEntity p) {
    //Check bought times
    int boughtTimes = p.getBoughtTimes();
    int maxBuyTimes = runnerHelper.getStrategyReader().getMaxBuyTimes(currencyPair);

    return maxBuyTimes > 0 && boughtTimes >= maxBuyTimes;
  }

  /**
   * A cap of 0 or less means no cap; reaching the cap exactly counts as reached.
   */
  private boolean isCostReached(double maxCost, double totalCost) {
    return maxCost > 0 && totalCost >= maxCost;
  }

  /**
   * Static, so it changes the gate for every instance. Setting it false makes evaluateBuy refuse
   * again and evaluateSell treat slots as unavailable until a run promotes it again.
   */
  public static void setDcaInitialized(boolean dcaInitialized) {
    DCAStrategyRunner.dcaInitialized = dcaInitialized;
  }

  /**
   * Static as well; the second callback promotes dcaInitialized only when this is true at the end
   * of a run.
   */
  public static void setDcaIsStarted(boolean dcaIsStarted) {
    DCAStrategyRunner.dcaStarted = dcaIsStarted;
  }
}
