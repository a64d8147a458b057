/*
 * Runs a dollar-cost-averaging cycle once a second over every pair that holds a non-dust available
 * balance. For each such pair it rebuilds the average entry cost from trade history and computes
 * the profit against the highest bid. It then checks the pair's DCA state and blocks and refreshes
 * the stored position entity. Next it evaluates the sell side and then the buy side on that same
 * entity, and finally persists a backup and the entity. Two static flags are shared across runs
 * and gate the stop loss, the trailing stop and every DCA buy. dcaIsStarted is set once a pair is
 * fully processed. dcaInitialized is set in the run-completion callback, so those gated actions
 * stay off for the whole first run that processes a pair. recordBuyOrder is public and static, so
 * it can record a filled buy for a position without an instance of this runner.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.DustState;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.indicators.num.NumConverter;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.TradeSignal;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.DustMessages;
import nl.allemex.pt.utils.GsonUtil;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.BackupType;
import nl.allemex.pt.utils.enums.ConfigSection;
import nl.allemex.pt.utils.enums.Direction;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.OrderCause;
import nl.allemex.pt.utils.enums.OrderSide;
import nl.allemex.pt.utils.enums.PositionCategory;
import nl.allemex.pt.utils.enums.SignalResult;
import nl.allemex.pt.utils.enums.StrategyType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

/**
 * Registered as a Spring component so the scheduled method below is picked up and its services are
 * injected through the constructor.
 */
@Component
public class DCAStrategyRunner extends AbstractStrategyRunner {

    /**
     * Shared by all instances; used for the trace timing, buy diagnostics and throttled warnings.
     */
    private static final Logger logger = LogManager.getLogger(DCAStrategyRunner.class);

    /**
     * Static, so every instance and the static setter at the end of the class share it. Sell-side
     * stop loss, trailing stop and all DCA buys require it to be true. It only turns true in the
     * completion callback of a run in which dcaIsStarted was already set.
     */
    private static boolean dcaInitialized = false;
    /**
     * Set the first time any pair passes every check in the per-pair callback and gets evaluated
     * and saved. It is never cleared here, only through its static setter.
     */
    private static boolean dcaIsStarted = false;

    private final TelegramService telegramService;
    private final DiscordService discordService;
    private final StrategyCalculations strategyCalculations;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    /**
     * Field-injected rather than passed to the constructor; only used at sell time to add the
     * total current value to the market balance.
     */
    @Autowired
    private Util util;

    /**
     * The exchange service, runner helper and trailing helper go to the parent class, which
     * exposes them as the evmeRoService, strategyRunnerHelper and trailingHelper fields used
     * below.
     */
    @Autowired
    public DCAStrategyRunner(EvmeRoService evmeRoService, RepositoryService repositoryService,
                             StrategyRunnerHelper strategyRunnerHelper, TrailingHelper trailingHelper,
                             StrategyCalculations strategyCalculations, TelegramService telegramService,
                             DiscordService discordService, AppPropertiesUtil appPropertiesUtil) {
        super(evmeRoService, strategyRunnerHelper, trailingHelper);
        this.repositoryService = repositoryService;
        this.strategyCalculations = strategyCalculations;
        this.telegramService = telegramService;
        this.discordService = discordService;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    /**
     * fixedDelay waits 1000 ms after the previous run finishes before starting the next one, so
     * runs of this method never overlap. The first run starts 500 ms after startup.
     */
    @Scheduled(initialDelay = 500, fixedDelay = 1000)
    public void checkDCAStrategy() {
        // Taken before the block checks, but only saved as the last run time when the completion
        // callback runs.
        final long timeNowInS = Util.getDateTimeSeconds();
        // Returning here also skips the completion callback, so neither the last run time nor
        // dcaInitialized is updated while anything is blocked.
        if (strategyRunnerHelper.isAnyBlocked()) {
            return;
        }
        // if trading is blocked we do not run the code
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        // Wall-clock start used only for the trace log of how long the whole pass took.
        final long timeStampBeforeRun = System.currentTimeMillis();

        // Receives the flag value left by the previous run, because dcaInitialized only changes in
        // the completion callback further down.
        strategyRunnerHelper.updateDcaState(dcaInitialized);

        // The first lambda runs per pair with its ticker and balance; a return inside it skips
        // only that pair. The second lambda runs once after the pairs.
        forEachPair((pair, ticker, balance) -> {
            // Anything not explicitly DustState.FALSE is treated as dust and left out of DCA
            // handling entirely, including the save.
            if (!balance.getDust().equals(DustState.FALSE)) {
                return;
            }
            // A pair with zero or negative available balance has no position to average down or
            // sell.
            if (balance.getAvailable().doubleValue() > 0) {
                PositionEntity positionEntity = strategyRunnerHelper.getPositionEntity(pair);
                List<TradeHistory> tradeHistoryList = evmeRoService.getTradeList(pair);
                // Builds average price, total amount, total cost, fee and leverage from the pair's
                // trade list and balance. Both evaluations below read this object.
                AverageCalculator calc = AverageCalculator.calculate(pair, repositoryService, tradeHistoryList, balance, ticker,
                        evmeRoService.getFeeRate(pair), evmeRoService.getLeverage(pair));

                // Profit is measured against the highest bid, the price a sell would get. The fee
                // and leverage from the calculator are taken into account.
                double profitInPercentage = StrategyRunnerHelper.calculateProfit(calc.getAvgPrice().doubleValue(),
                        ticker.getHighestBid().doubleValue(), calc.getFee().doubleValue(), calc.getLeverage().doubleValue());

                // The state depends on the current profit. Any state other than ENABLED drops the
                // pair for this run before the entity is touched or saved.
                DcaState somStatus = strategyRunnerHelper.getDcaState(pair, profitInPercentage);
                if (!somStatus.equals(DcaState.ENABLED)) {
                    return;
                }

                // Uses the stored boughtTimes, before any override from the hot config below is
                // applied.
                if (strategyRunnerHelper.checkDcaBlocked(ConfigSection.DCA, pair, ticker, positionEntity.getBoughtTimes(), Optional.empty())) {
                    return;
                }

                // These values are set before both evaluations because they read them. The sell
                // side uses getProfit. The buy side uses getCurrentPrice for the previous-day
                // strategies and getVolume for the minimum volume check.
                positionEntity.setCurrencyPair(pair);
                positionEntity.setCurrentPrice(ticker.getHighestBid().doubleValue());
                positionEntity.setPercChange(evmeRoService.getPercentChange(ticker).doubleValue());
                positionEntity.setAverageCalculator(calc);
                positionEntity.setProfit(profitInPercentage);
                positionEntity.setVolume(strategyRunnerHelper.getVolume(pair));

                // get the last updated boughtTimes value from the hotconfig
                final String setBoughtTimes = Util.getConfigValue(ConfigSection.HOTCONFIG, String.format("%s_DCA_set_buy_times", Util.getQuoteCurrency(pair)));
                // NumberUtils.toInt returns 0 for text that is not a number, so any non-null
                // unparsable value resets boughtTimes to 0. Negative numbers are ignored.
                if (setBoughtTimes != null && NumberUtils.toInt(setBoughtTimes) >= 0) {
                    positionEntity.setBoughtTimes(NumberUtils.toInt(setBoughtTimes));
                }

                // Max cost is looked up for the next buy level (current count + 1), which is the
                // level a new DCA buy would reach.
                double maxCost = strategyRunnerHelper.getMaxCost(pair, positionEntity.getBoughtTimes() + 1);
                // Sell is evaluated before buy, and both write their strategy lists onto the same
                // entity. A sell that fully fills clears the pair's state before the buy side
                // runs.
                evaluateSellStrategies(maxCost, pair, ticker, balance, calc, positionEntity);
                evaluateBuyStrategies(maxCost, pair, ticker, calc, positionEntity);

                // Both saves happen even when an evaluation returned early with a status entry, so
                // the stored entity always shows why nothing was traded.
                repositoryService.saveBackupPosition(BackupType.DCABACKUP, positionEntity);
                repositoryService.saveEntity(PositionCategory.DCA, positionEntity);

                // Reaching this line means at least one pair completed a full evaluation in this
                // run.
                if (!dcaIsStarted) {
                    dcaIsStarted = true;
                }
            }
        }, () -> {
            // Completion callback. It records the run time captured at the start, so a slow run
            // stores the time it began.
            repositoryService.saveLastRunTime(PositionCategory.DCA, timeNowInS);
            // Because dcaIsStarted is set during this same run, the first run that processes a
            // pair turns initialization on at its end. The gated sell and buy actions only start
            // in the following run.
            if (dcaIsStarted && !dcaInitialized) {
                dcaInitialized = true;
            }
            logger.trace("DCA time taken {}", System.currentTimeMillis() - timeStampBeforeRun);
        });
    }

    /**
     * Tells the parent and helper lookups that this runner reads the DCA section of the config.
     * The buy side passes it to the price-change check.
     */
    @Override
    protected ConfigSection getTradingFile() {
        return ConfigSection.DCA;
    }

    // -------------------------------------------------------------- private methods --------------------------------------------------------------

    private void evaluateSellStrategies(double maxCost, String pair, Ticker ticker, CompleteBalance balance, AverageCalculator averageCalculator, PositionEntity positionEntity) {
        // Holds the signal found by a SIGNAL strategy, if any. It is used after the loop for the
        // trailing log and is handed to handleSignal after a fully filled sell.
        TradeSignal tradeSignal = null;
        // The lowest ask is used only to size a hypothetical next DCA buy. The sell order itself
        // goes out at bidPrice.
        BigDecimal sellPrice = ticker.getLowestAsk();
        double bidPrice = ticker.getHighestBid().doubleValue();
        // The next buy level, used to look up the DCA percentage for the hypothetical next buy.
        int boughtTimes = positionEntity.getBoughtTimes() + 1;
        double buyPercentage = strategyRunnerHelper.getDcaPercent(pair, boughtTimes);
        double originalCost = averageCalculator.getTotalAmount().doubleValue();
        // For example, a total amount of 200 with a DCA percentage of 50 gives 200 * 50 / 100 =
        // 100 to invest.
        double amountToInvest = originalCost * buyPercentage / 100.0;
        double balanceBB = strategyRunnerHelper.getAvailableBalance(ConfigSection.DCA);
        // The cost of that next buy plus the current total cost is compared later with max cost
        // and the free balance. This decides whether the stop loss and trailing stop may act,
        // because only a position that cannot be averaged down further is stopped out.
        double calculatedCost = EvmeRoService.calculateQuantity(pair, BigDecimal.valueOf(amountToInvest), sellPrice, BigDecimal.ZERO, averageCalculator.getLeverage()).doubleValue();
        double newTotalCost = averageCalculator.getTotalCost().doubleValue() + calculatedCost;
        // Starts as the ticker-based profit computed in checkDCAStrategy; the orderbook branch
        // below may lower it.
        double profit = positionEntity.getProfit();

        // use the orderbook for calculations when it is enabled and the current profit is above -0.5
        if (profit > -0.5 && StrategyRunnerHelper.isOrderbookEnabled(ConfigSection.DCA)) {
            List orderBookItemList = evmeRoService.getOrderbookList(pair);
            Pair<Double, Double> orderbookPricing = StrategyRunnerHelper.getOrderbookPricing(ConfigSection.DCA, averageCalculator.getAvgPrice().doubleValue(),
                    averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue(), averageCalculator.getTotalAmount().doubleValue(), orderBookItemList);
            // The bid becomes the orderbook price for the whole amount, which is also the price a
            // sell order is placed at.
            bidPrice = orderbookPricing.getKey();
            // For example, a ticker profit of 2.0 with an orderbook profit of 1.4 leaves 1.4. The
            // orderbook profit stored on the entity is only updated inside this branch.
            profit = orderbookPricing.getValue() > profit ? profit : orderbookPricing.getValue(); // always keep the lower profit
            positionEntity.setOrderbookProfit(profit);
        }

        // Keyed by strategy letter. It only holds letters that are configured and not DISABLED,
        // and it feeds both the all-true rule and the formula.
        Map<Character, Boolean> strategyResults = new HashMap<>();
        List<StrategyDataEntity> strategyDataEntities = new ArrayList<>();
        for (char strategyLetter : EvmeRoService.strategyLetters) {
            // A letter with no config or a DISABLED strategy is skipped entirely, so it neither
            // blocks the all-true rule nor appears in the formula.
            if (strategyRunnerHelper.findSellStrategyConfig(ConfigSection.DCA, pair, strategyLetter, positionEntity.getBoughtTimes()) == null
                    || strategyRunnerHelper.getSellStrategyHolder(ConfigSection.DCA, pair, strategyLetter, positionEntity.getBoughtTimes()).getStrategy() == StrategyType.DISABLED) {
                continue;
            }
            SignalResult signalResult = null;
            final TradeStrategyHolder holder = strategyRunnerHelper.getSellStrategyHolder(ConfigSection.DCA, pair, strategyLetter, positionEntity.getBoughtTimes());
            // Both values come from the sell config for the current bought-times level, not the
            // next one.
            double entryValue = strategyRunnerHelper.getEntryValue(ConfigSection.DCA, pair, strategyLetter, positionEntity.getBoughtTimes());
            double entryValueLimit = strategyRunnerHelper.getEntryValueLimit(ConfigSection.DCA, pair, strategyLetter, positionEntity.getBoughtTimes());

            // Display name is the letter plus the strategy name, for example "A: name"; the SIGNAL
            // case may append a client name.
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(OrderSide.SELL, strategyLetter + ": " + holder.getStrategyDisplayName(), holder.getStrategy());
            strategyDataEntity.setEntryValue(entryValue);
            strategyDataEntity.setEntryValueLimit(entryValueLimit);

            boolean tpCondition;
            switch (holder.getStrategy()) {
                case LOWBB:
                    // LOWBB checks the lowest ask, while HIGHBB below checks bidPrice, which may
                    // already be the orderbook price.
                    tpCondition = strategyCalculations.bollingerPercentLowerRange(holder.getStrategyLabel(),
                            pair, NumConverter.toNum(ticker.getLowestAsk()), entryValue, entryValueLimit, strategyDataEntity).getBoolean();
                    break;
                case HIGHBB:
                    tpCondition = strategyCalculations.bollingerPercentAtLeast(holder.getStrategyLabel(), pair, NumConverter.toNum(Double.valueOf(bidPrice)), entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case GAIN:
                    // Worked case: entry 1.5 and limit 3.0. Profit 2.0 passes, profit 3.2 fails
                    // the upper bound, and a limit of 0 means there is no upper bound.
                    tpCondition = profit >= entryValue;
                    strategyDataEntity.setCurrentValue(profit);
                    if (tpCondition && entryValueLimit != 0) {
                        tpCondition = profit < entryValueLimit;
                    }
                    break;
                case FIXEDPRICE:
                    Num price = strategyCalculations.strategyValueWithTicker(holder, pair, ticker);
                    tpCondition = strategyCalculations.isValueWithinLimits(price, entryValue, entryValueLimit);
                    strategyDataEntity.setCurrentValue(price.doubleValue());
                    break;
                case PDHIGH:
                case PDCLOSE:
                case PDLOW:
                    Num prevPrice = strategyCalculations.strategyValue(holder, pair);
                    Num percChange = NaN.NaN;
                    // A missing or zero previous value leaves the change as NaN instead of
                    // dividing by zero. For example, a bid of 105 against a previous value of 100
                    // gives 100 * (1.05 - 1) = 5.0.
                    if (!prevPrice.isNaN() && !prevPrice.isZero()) {
                        percChange = NumConverter.toNum(Double.valueOf(100 * (bidPrice / prevPrice.doubleValue() - 1)));
                    }
                    tpCondition = strategyCalculations.isValueWithinLimits(percChange, entryValue, entryValueLimit);
                    strategyDataEntity.setCurrentValue(percChange.doubleValue());
                    break;
                case SMASPREAD:
                case SMAGAIN:
                    tpCondition = strategyCalculations.smaSpreadCheck(holder, pair, bidPrice, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case BBWIDTH:
                case MACD:
                case OBV:
                case RSI:
                case ATRPERCENTAGE:
                case STOCH:
                case STOCHRSIK:
                case STOCHRSID:
                    // These indicators are compared directly against entry and limit with no price
                    // input.
                    final Num val = strategyCalculations.strategyValue(holder, pair);
                    tpCondition = strategyCalculations.isValueWithinLimits(val, entryValue, entryValueLimit);
                    strategyDataEntity.setCurrentValue(val.doubleValue());
                    break;
                case EMASPREAD:
                case EMAGAIN:
                    tpCondition = strategyCalculations.emaSpreadCheck(holder, pair, bidPrice, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case EMACROSS:
                    // The cross checks return a SignalResult whose name is shown instead of plain
                    // true or false.
                    signalResult = strategyCalculations.emaCrossCheck(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    tpCondition = signalResult.getBoolean();
                    break;
                case SMACROSS:
                    signalResult = strategyCalculations.smaCrossCheck(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    tpCondition = signalResult.getBoolean();
                    break;
                case DEMASPREAD:
                case DEMAGAIN:
                    tpCondition = strategyCalculations.doubleEmaSpreadCheck(holder, pair, bidPrice, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case DEMACROSS:
                    signalResult = strategyCalculations.doubleEmaCrossCheck(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    tpCondition = signalResult.getBoolean();
                    break;
                case HMASPREAD:
                case HMAGAIN:
                    tpCondition = strategyCalculations.hullMaSpreadCheck(holder, pair, bidPrice, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case HMACROSS:
                    signalResult = strategyCalculations.hullMaCrossCheck(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    tpCondition = signalResult.getBoolean();
                    break;
                case STOCHRSICROSS:
                    signalResult = strategyCalculations.stochRsiCrossCheck(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    tpCondition = signalResult.getBoolean();
                    break;
                case SIGNAL:
                    // The signal found here is kept in tradeSignal for use after the loop.
                    tradeSignal = strategyCalculations.findSellSignal(holder.getStrategyLabel(), pair);
                    signalResult = strategyCalculations.sellSignalCheck(tradeSignal, ticker, strategyDataEntity, holder);
                    // The client name is appended only when a signal exists and its label matched
                    // the strategy.
                    if (tradeSignal != null && !signalResult.equals(SignalResult.FALSE_LABEL_MISMATCH)) {
                        strategyDataEntity.setName(strategyDataEntity.getName() + "-" + tradeSignal.getClientName());
                    }
                    tpCondition = signalResult.getBoolean();
                    break;
                case LOWATRBAND:
                    price = strategyCalculations.strategyValueWithTicker(holder, pair, ticker);
                    // Unlike HIGHATRBAND, this uses the mode variant of the range check with its
                    // flag set to true.
                    tpCondition = strategyCalculations.isValueWithinLimitsMode(price, entryValue, entryValueLimit, true);
                    strategyDataEntity.setCurrentValue(price.doubleValue());
                    break;
                case HIGHATRBAND:
                    price = strategyCalculations.strategyValueWithTicker(holder, pair, ticker);
                    tpCondition = strategyCalculations.isValueWithinLimits(price, entryValue, entryValueLimit);
                    strategyDataEntity.setCurrentValue(price.doubleValue());
                    break;
                default:
                    // Unhandled strategy types count as false, so under the all-true rule they
                    // prevent a sell.
                    tpCondition = false;
                    break;
            }

            strategyDataEntity.setPositive(String.valueOf(tpCondition));
            // When a SignalResult was produced, its lowercase name (for example
            // "false_label_mismatch") replaces the plain boolean text.
            if (signalResult != null) {
                strategyDataEntity.setPositive(signalResult.name().toLowerCase(Locale.ROOT));
            }
            strategyDataEntities.add(strategyDataEntity);
            strategyResults.put(strategyLetter, tpCondition);
        }
        positionEntity.setSellStrategies(strategyDataEntities);

        // With no enabled strategies the map is empty and tp starts false. Otherwise every
        // evaluated strategy must be true.
        boolean tp = !strategyResults.isEmpty() && !strategyResults.values().contains(false);
        // The formula string gets each letter replaced by true or false for evaluation. A second
        // copy wraps each letter in a coloured span for display. For example, "A&&B" with A true
        // and B false evaluates "true&&false" to false.
        String formula = strategyRunnerHelper.getSellFormula(ConfigSection.DCA, pair, positionEntity.getBoughtTimes());
        String formulaFormatted = formula;
        if (StringUtils.isNotBlank(formulaFormatted)) {
            for (char strategyLetter : strategyResults.keySet()) {
                String strategyLetterString = String.valueOf(strategyLetter);
                formulaFormatted = formulaFormatted.replace(strategyLetterString, strategyResults.get(strategyLetter) + "");
                if (strategyResults.get(strategyLetter)) {
                    formula = formula.replace(strategyLetterString, String.format("<span class=\"tdgreen\">%s</span>", strategyLetterString));
                } else {
                    formula = formula.replace(strategyLetterString, String.format("<span class=\"red\">%s</span>", strategyLetterString));
                }
            }
            // When a formula is configured, its result replaces the all-true rule.
            tp = StrategyCalculations.evaluateBooleanFormula(formulaFormatted);

            StrategyDataEntity formulaEntity = new StrategyDataEntity(OrderSide.SELL, "FORMULA - " + formula);
            // An empty positive value marks this entry as informational rather than passed or
            // failed.
            formulaEntity.setPositive("");
            positionEntity.getSellStrategies().add(formulaEntity);
        }

        // Keeps the pre-trailing decision, so the log below can tell when trailing held back a
        // sell that a signal triggered.
        final boolean conditionForTp = tp;
        // Trailing can turn a true decision into false while the price is still moving in the
        // position's favour.
        tp = trailingHelper.checkTrailing(ConfigSection.DCA, pair, ticker, positionEntity, tp, positionEntity.getBoughtTimes());
        if (appPropertiesUtil.isExtraSignalsLog()) {
            if (conditionForTp && !tp && tradeSignal != null) {
                LogHelper.logThrottled(tradeSignal.getCurrencyPair() + "trailing", "Possibly trailing wtih a signal", 5, logger);
            }
        }

        // Stop loss and trailing stop only act after DCA initialization and when the pair is not
        // SOM-blocked.
        final boolean dcaOn = (dcaInitialized && !strategyRunnerHelper.isSomBlocked(pair));
        // Coins that are blocked or not marked for display only get a BLOCKED entry and no order.
        if (!strategyRunnerHelper.isPairBlockedForTrading(pair) && averageCalculator.isDisplayCoin()) {
            // During the start delay nothing is sold. The entity is still saved by the caller with
            // this delay entry.
            if (EvmeRoService.getWaitForDelay() > 0) {
                StrategyDataEntity delayEntity = new StrategyDataEntity(OrderSide.SELL, String.format("START DELAY (%sm)", EvmeRoService.getWaitForDelay()));
                delayEntity.setPositive("false");
                positionEntity.getSellStrategies().add(delayEntity);
                return;
            }
            // Without a positive average price, profit is meaningless, so the user is asked to set
            // a bought price.
            if (averageCalculator.getAvgPrice().compareTo(BigDecimal.ZERO) <= 0) {
                StrategyDataEntity priceEntity = new StrategyDataEntity(OrderSide.SELL, "SET BOUGHT PRICE");
                priceEntity.setPositive("false");
                positionEntity.getSellStrategies().add(priceEntity);
                return;
            }
            // MAXPROFIT forces a sell when the strategies did not. The removeIf keeps only entries
            // named with "STATS-", so the display shows just this reason.
            if (!tp && strategyRunnerHelper.isMaxProfitEnabled(ConfigSection.DCA, pair, positionEntity.getBoughtTimes())
                    && (profit >= strategyRunnerHelper.getMaxProfit(ConfigSection.DCA, pair, positionEntity.getBoughtTimes()))) {
                positionEntity.getSellStrategies().removeIf(ss -> !ss.getName().startsWith("STATS-"));
                StrategyDataEntity maxProfitEntity = new StrategyDataEntity(OrderSide.SELL, "MAXPROFIT");
                positionEntity.getSellStrategies().add(maxProfitEntity);
                tp = true;
            }
            // A stop loss fires only when the position cannot be averaged down further: trailing
            // is active, max buy times is reached, max cost would be exceeded, or the balance is
            // too small. For example, with a threshold of -10, a profit of -12 and max buy times
            // reached, the result is STOPLOSS.
            if (dcaOn && !tp && strategyRunnerHelper.isStopLossEnabled(ConfigSection.DCA, pair, positionEntity.getBoughtTimes())) {
                final boolean stop = profit < strategyRunnerHelper.getStopLossThreshold(ConfigSection.DCA, pair, positionEntity.getBoughtTimes());
                final boolean maxCostReached = isMaxCostReached(maxCost, newTotalCost);
                final boolean belowActiveBalance = isBelow(balanceBB, calculatedCost);
                if (strategyRunnerHelper.isTrailingActive() ||
                        hasReachedMaxBuyTimes(pair, positionEntity) ||
                        maxCostReached ||
                        belowActiveBalance) {
                    // The stop condition is only acted on inside this branch; otherwise the
                    // position keeps waiting for more DCA buys.
                    if (stop) {
                        positionEntity.getSellStrategies().removeIf(ss -> !ss.getName().startsWith("STATS-"));
                        final StrategyDataEntity slEntity = new StrategyDataEntity(OrderSide.SELL, "STOPLOSS");
                        positionEntity.getSellStrategies().add(slEntity);
                        tp = true;
                    }
                } else {
                    strategyResults.clear();
                    strategyResults.put('A', false);
                }
            }

            // The trailing stop is considered under the same "cannot average down" conditions, or
            // when a sell is already decided.
            if (dcaOn) {
                final boolean maxCostReached = isMaxCostReached(maxCost, newTotalCost);
                final boolean belowActiveBalance = isBelow(balanceBB, calculatedCost);
                final boolean trailingEnabled = strategyRunnerHelper.isTrailingActive();
                if (tp || trailingEnabled ||
                        hasReachedMaxBuyTimes(pair, positionEntity) ||
                        maxCostReached ||
                        belowActiveBalance) {
                    final boolean trailingStoploss = strategyRunnerHelper.isTrailingStop(pair, profit, ConfigSection.DCA, positionEntity.getBoughtTimes(), positionEntity);
                    // Only labels the sell as a trailing stop when no other reason already decided
                    // it.
                    if (!tp && trailingStoploss) {
                        positionEntity.getSellStrategies().removeIf(ss -> !ss.getName().startsWith("STATS-"));
                        final StrategyDataEntity tslEntity = new StrategyDataEntity(OrderSide.SELL, "TRAILING STOPLOSS");
                        positionEntity.getSellStrategies().add(tslEntity);
                        tp = true;
                    }
                } else {
                    strategyResults.clear();
                    strategyResults.put('A', false);
                }
            }
            // TAKE_PROFIT
            if (strategyRunnerHelper.isTakeProfit(pair, profit, ConfigSection.DCA, tp, positionEntity.getBoughtTimes())) {
                positionEntity.getSellStrategies().removeIf(ss -> !ss.getName().startsWith("STATS-"));
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(OrderSide.SELL, "TAKEPROFIT");
                positionEntity.getSellStrategies().add(strategyDataEntity);
                tp = true;
            }

            // A second safety take-profit check, which also gets the entity.
            if (strategyRunnerHelper.isTakeProfitSafety(pair, profit, ConfigSection.DCA, tp, positionEntity.getBoughtTimes(), positionEntity)) {
                positionEntity.getSellStrategies().removeIf(ss -> !ss.getName().startsWith("STATS-"));
                StrategyDataEntity strategyDataEntity = new StrategyDataEntity(OrderSide.SELL, "TAKEPROFIT SAFETY");
                positionEntity.getSellStrategies().add(strategyDataEntity);
                tp = true;
            }

            // Called after every sell reason has been settled and before any order, including when
            // tp is false.
            strategyRunnerHelper.updateAfterSellEval(positionEntity);

            // SELL
            if (tp) {
                // The order goes out at bidPrice, the orderbook price when that branch ran, and
                // offers the whole available balance.
                final BigDecimal lastPrice = BigDecimal.valueOf(bidPrice);
                // Both balances are read before the order is placed so updateBalances can compare
                // them with the state after the fill.
                final double bbBalance = evmeRoService.getBalanceForActiveMarket();
                final double totalBalance = bbBalance + util.getTotalCurrentValue();
                final OrderResult orderResult = evmeRoService.placeOrder(positionEntity, pair, lastPrice, balance.getAvailable(), OrderCause.NORMAL);
                // Nothing is updated unless the order produced trades. Only a complete fill hands
                // off the signal and clears the pair's state. A partial fill leaves the state so
                // the next run continues from it.
                if (orderResult.getResultingTrades().size() > 0) {
                    strategyRunnerHelper.updateBalances(positionEntity, orderResult, bbBalance, totalBalance);
                    if (orderResult.getAmountUnfilled().compareTo(BigDecimal.ZERO) == 0) {
                        strategyRunnerHelper.handleSignal(tradeSignal);
                        strategyRunnerHelper.clearPairState(pair);
                    }
                }
            }
        } else {
            // Shown when the pair is blocked for trading or the coin is not for display.
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(OrderSide.SELL, "BLOCKED");
            strategyDataEntity.setPositive("false");
            positionEntity.getSellStrategies().add(strategyDataEntity);
        }
    }

    /**
     * Evaluates the configured buy strategies for the next DCA level. It then walks through a
     * fixed list of gates, each of which adds a status entry and returns. Only when every gate
     * passes, the formula or all-true rule holds, the price trigger is met and trailing buy allows
     * it, does it place a buy and record it.
     */
    private void evaluateBuyStrategies(Double maxCost, String pair, Ticker ticker, AverageCalculator averageCalculator, PositionEntity positionEntity) {
        TradeSignal tradeSignal = null;
        Map<Character, Boolean> strategyResult = new HashMap<>();
        List<StrategyDataEntity> strategyDataEntities = new ArrayList<>();
        // Every config lookup here uses the next level (current count + 1), unlike the sell side,
        // which uses the current count.
        int boughtTimes = positionEntity.getBoughtTimes() + 1;
        // A value of -999.0 is treated further down as "no DCA buy trigger configured".
        double buyTriggerVal = strategyRunnerHelper.getBuyTriggerValue(pair, boughtTimes);
        boolean ignoreTrigger = strategyRunnerHelper.isBuyTriggerIgnored(pair, boughtTimes);
        // The price change of the lowest ask against the average price, adjusted for leverage. It
        // is compared against the trigger by ANDERSON and by isImprovingPrice.
        double dropInPrice = strategyRunnerHelper.calculateBuyProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getLowestAsk().doubleValue(), averageCalculator.getLeverage().doubleValue());

        for (char strategyLetter : EvmeRoService.strategyLetters) {
            if (strategyRunnerHelper.findBuyStrategyConfig(ConfigSection.DCA, pair, strategyLetter, boughtTimes) == null
                    || strategyRunnerHelper.getBuyStrategyHolder(ConfigSection.DCA, pair, strategyLetter, boughtTimes).getStrategy() == StrategyType.DISABLED) {
                continue;
            }
            final TradeStrategyHolder holder = strategyRunnerHelper.getBuyStrategyHolder(ConfigSection.DCA, pair, strategyLetter, boughtTimes);
            final Direction direction = strategyRunnerHelper.getStrategyDirection(ConfigSection.DCA, pair, strategyLetter, boughtTimes);
            double entryValue = strategyRunnerHelper.getStrategyEntryValue(pair, strategyLetter, boughtTimes);
            double entryValueLimit = strategyRunnerHelper.getStrategyEntryLimit(pair, strategyLetter, boughtTimes);
            positionEntity.setBuyProfit(dropInPrice);
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(OrderSide.BUY, strategyLetter + ": " + holder.getStrategyDisplayName(), holder.getStrategy());

            // ANDERSON works from the buy trigger rather than entry values, so those fields are
            // left unset for display.
            if (!holder.getStrategy().equals(StrategyType.ANDERSON)) {
                strategyDataEntity.setEntryValue(entryValue);
                strategyDataEntity.setEntryValueLimit(entryValueLimit);
            }
            strategyDataEntity.setTriggerValue(buyTriggerVal);
            // Starts as false; the entity is passed to the check below, which can record its own
            // values on it.
            strategyDataEntity.setPositive(String.valueOf(false));

            SignalResult result;
            switch (holder.getStrategy()) {
                case LOWBB:
                    result = strategyCalculations.bollingerPercentLowerRange(holder.getStrategyLabel(), pair,
                            NumConverter.toNum(ticker.getLowestAsk()), entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case HIGHBB:
                    result = strategyCalculations.bollingerRangeCheck(holder.getStrategyLabel(), pair,
                            NumConverter.toNum(ticker.getLowestAsk()), entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case FIXEDPRICE:
                    Num price = strategyCalculations.strategyValueWithTicker(holder, pair, ticker);
                    result = strategyCalculations.valueInLimitRange(price, entryValue, entryValueLimit, strategyDataEntity);
                    strategyDataEntity.setCurrentValue(price.doubleValue());
                    break;
                case PDHIGH:
                case PDCLOSE:
                case PDLOW:
                    Num prevPrice = strategyCalculations.strategyValue(holder, pair);
                    Num percChange = NaN.NaN;
                    if (!prevPrice.isNaN() && !prevPrice.isZero()) {
                        // Uses the position's current price, which checkDCAStrategy set to the
                        // highest bid.
                        percChange = NumConverter.toNum(Double.valueOf(100 * (positionEntity.getCurrentPrice() / prevPrice.doubleValue() - 1)));
                    }
                    result = strategyCalculations.valueWithinLimits(percChange, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case SMASPREAD:
                    result = strategyCalculations.smaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, true, strategyDataEntity);
                    break;
                case SMAGAIN:
                    result = strategyCalculations.smaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, false, strategyDataEntity);
                    break;
                case BBWIDTH:
                case RSI:
                case ATRPERCENTAGE:
                case STOCH:
                case STOCHRSIK:
                case STOCHRSID:
                    price = strategyCalculations.strategyValue(holder, pair);
                    // The oscillator strategies use the configured direction to choose between the
                    // two range checks.
                    if (direction.equals(Direction.UP)) {
                        result = strategyCalculations.valueWithinLimits(price, entryValue, entryValueLimit, strategyDataEntity);
                    } else {
                        result = strategyCalculations.valueInLimitRange(price, entryValue, entryValueLimit, strategyDataEntity);
                    }
                    break;
                case MACD:
                    price = strategyCalculations.strategyValue(holder, pair);
                    result = strategyCalculations.valueWithinLimits(price, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case OBV:
                    price = strategyCalculations.strategyValue(holder, pair);
                    result = strategyCalculations.valueWithinLimits(price, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case EMASPREAD:
                    result = strategyCalculations.emaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, true, strategyDataEntity);
                    break;
                case EMAGAIN:
                    result = strategyCalculations.emaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, false, strategyDataEntity);
                    break;
                case EMACROSS:
                    result = strategyCalculations.emaCross(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case SMACROSS:
                    result = strategyCalculations.smaCross(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case DEMASPREAD:
                    result = strategyCalculations.doubleEmaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, true, strategyDataEntity);
                    break;
                case DEMAGAIN:
                    result = strategyCalculations.doubleEmaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, false, strategyDataEntity);
                    break;
                case DEMACROSS:
                    result = strategyCalculations.doubleEmaCross(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case HMASPREAD:
                    result = strategyCalculations.hullMaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, true, strategyDataEntity);
                    break;
                case HMAGAIN:
                    result = strategyCalculations.hullMaSpread(holder.getStrategyLabel(), pair, ticker.getLowestAsk().doubleValue(), entryValue, entryValueLimit, false, strategyDataEntity);
                    break;
                case HMACROSS:
                    result = strategyCalculations.hullMaCross(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case STOCHRSICROSS:
                    result = strategyCalculations.stochRsiRangeCheck(holder.getStrategyLabel(), pair, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case SIGNAL:
                    tradeSignal = strategyCalculations.findBuySignal(holder.getStrategyLabel(), pair);
                    result = strategyCalculations.buySignalCheck(tradeSignal, ticker, strategyDataEntity, holder);
                    if (tradeSignal != null && !result.equals(SignalResult.FALSE_LABEL_MISMATCH)) {
                        strategyDataEntity.setName(strategyDataEntity.getName() + "-" + tradeSignal.getClientName());
                    }
                    break;
                case LOWATRBAND:
                    price = strategyCalculations.strategyValueWithTicker(holder, pair, ticker);
                    result = strategyCalculations.valueInLimitRange(price, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case HIGHATRBAND:
                    price = strategyCalculations.strategyValueWithTicker(holder, pair, ticker);
                    result = strategyCalculations.valueWithinLimits(price, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case LOSS:
                    result = strategyCalculations.priceChangeCheck(ticker, entryValue, entryValueLimit, strategyDataEntity);
                    break;
                case ANDERSON:
                    // The drop must already be below the trigger before the bought-times check
                    // runs. For example, a drop of -6 with a trigger of -5 gives TRUE and goes on
                    // to buyTimesTrigger, while a drop of -4 stays FALSE.
                    result = dropInPrice < buyTriggerVal ? SignalResult.TRUE : SignalResult.FALSE;
                    if (result.getBoolean()) {
                        result = strategyCalculations.buyTimesTrigger(dropInPrice, buyTriggerVal, strategyDataEntity, positionEntity);
                    }
                    break;
                case LASTDCABUY:
                    List<PositionHistoryEntity> lastBuyList = Collections.emptyList();
                    // From the second buy on, the pair's DCA buy history is sorted newest first.
                    // Otherwise the list stays empty and the average price is used.
                    if (boughtTimes > 1) {
                        lastBuyList = repositoryService.getHistory(HistoryType.BUY_HISTORY).stream()
                                .filter(p -> StringUtils.equalsIgnoreCase(p.getCurrencyPair(), pair))
                                .filter(p -> p.getType().equalsIgnoreCase("DCA"))
                                .sorted(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate, Comparator.reverseOrder()))
                                .collect(Collectors.toList());
                    }

                    double entryCheckValue = averageCalculator.getAvgPrice().doubleValue();
                    if (lastBuyList.size() > 0) {
                        // recordBuyOrder stores the highest fill rate as currentPrice in history,
                        // so this is the price of the most recent DCA buy. A zero value falls back
                        // to the average price.
                        double lastDcaBuyValue = lastBuyList.get(0).getCurrentPrice();
                        if (lastDcaBuyValue != 0) {
                            entryCheckValue = lastDcaBuyValue;
                        }
                    }
                    // The ask is checked against the last buy price with a limit of 0.0.
                    result = strategyCalculations.valueInLimitRange(NumConverter.toNum(ticker.getLowestAsk()), entryCheckValue, 0.0D, strategyDataEntity);
                    strategyDataEntity.setCurrentValue(ticker.getLowestAsk().doubleValue());
                    strategyDataEntity.setEntryValue(entryCheckValue);
                    break;
                default:
                    result = SignalResult.FALSE;
            }
            // Inversion is applied after the result and can change it; the entity is passed for
            // display updates.
            if (strategyRunnerHelper.isInverted(ConfigSection.DCA, pair, strategyLetter, boughtTimes)) {
                result = strategyRunnerHelper.applyInversion(ConfigSection.DCA, pair, strategyDataEntity, holder.getStrategy(), result);
            }
            // Setting the trigger to 0 makes isImprovingPrice pass and stops the -999 check from
            // matching. This only happens if at least one strategy was evaluated in the loop.
            if (ignoreTrigger) {
                buyTriggerVal = 0;
            }

            strategyDataEntities.add(strategyDataEntity);
            strategyResult.put(strategyLetter, result.getBoolean());
        }
        positionEntity.setBuyStrategies(strategyDataEntities);

        // Informational entry only; it is added after the strategy list is stored and has no
        // effect on the buy decision.
        if (averageCalculator.getLeverage().doubleValue() > 1) {
            StrategyDataEntity leverageEntity = new StrategyDataEntity(OrderSide.BUY, String.format("LEVERAGE (%s)", averageCalculator.getLeverage().doubleValue()));
            positionEntity.getBuyStrategies().add(leverageEntity);
        }

        if (!strategyRunnerHelper.isPairBlockedForTrading(pair) && averageCalculator.isDisplayCoin()) {
            if (EvmeRoService.getWaitForDelay() > 0) {
                StrategyDataEntity delayEntity = new StrategyDataEntity(OrderSide.BUY, String.format("START DELAY (%sm)", EvmeRoService.getWaitForDelay()));
                delayEntity.setPositive("false");
                positionEntity.getBuyStrategies().add(delayEntity);
                return;
            }
            if (averageCalculator.getAvgPrice().compareTo(BigDecimal.ZERO) <= 0) {
                StrategyDataEntity priceEntity = new StrategyDataEntity(OrderSide.BUY, "SET BOUGHT PRICE");
                priceEntity.setPositive("false");
                positionEntity.getBuyStrategies().add(priceEntity);
                return;
            }
            // Buys require DCA initialization from a previous run and no SOM block. Otherwise the
            // max DCA pairs message is shown instead.
            if (dcaInitialized && !strategyRunnerHelper.isSomBlocked(pair)) {
                // ENABLED and UNKNOWN SOM states both stop the buy.
                if (strategyRunnerHelper.getSomState(pair).equals(DcaState.ENABLED)) {
                    final StrategyDataEntity somEntity = new StrategyDataEntity(OrderSide.BUY, "SOM ENABLED");
                    somEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(somEntity);
                    return;
                }
                if (strategyRunnerHelper.getSomState(pair).equals(DcaState.UNKNOWN)) {
                    final StrategyDataEntity somEntity = new StrategyDataEntity(OrderSide.BUY, "SOM STATE UNKNOWN");
                    somEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(somEntity);
                    return;
                }
                if (hasReachedMaxBuyTimes(pair, positionEntity)) {
                    StrategyDataEntity dcaEntity = new StrategyDataEntity(OrderSide.BUY, "MAX BUY TIMES");
                    dcaEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(dcaEntity);
                    return;
                }

                // Reached only when no trigger is configured and the ignore option did not reset
                // the value.
                if (buyTriggerVal == -999.0) {
                    StrategyDataEntity valueEntity = new StrategyDataEntity(OrderSide.BUY, "NO DCA BUY TRIGGER");
                    valueEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(valueEntity);
                    return;
                }

                // This entry is informational: it shows as passed but does not return, so the
                // gates below still apply.
                if (ignoreTrigger) {
                    StrategyDataEntity valueEntity = new StrategyDataEntity(OrderSide.BUY, "IGNORING BUY TRIGGER");
                    valueEntity.setPositive("true");
                    positionEntity.getBuyStrategies().add(valueEntity);
                }

                // The list can only be empty here when no strategy is enabled and leverage is at
                // most 1. The entry is shown but does not return; the all-true rule then fails on
                // the empty map.
                if (positionEntity.getBuyStrategies().isEmpty()) {
                    StrategyDataEntity somEntity = new StrategyDataEntity(OrderSide.BUY, "NO BUY STRATEGY");
                    somEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(somEntity);
                }

                // if Panic sell, do not go further (like ignore buys)

                if (strategyRunnerHelper.isPanicSellEnabled(ConfigSection.DCA, pair)) {
                    StrategyDataEntity panicEntity = new StrategyDataEntity(OrderSide.BUY, "PANIC SELL ENABLED");
                    panicEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(panicEntity);
                    return;
                }

                // Check stoploss timeout
                if (evmeRoService.getStopLossTimeoutMinutes(pair) > 0) {
                    StrategyDataEntity timeoutEntity = new StrategyDataEntity(OrderSide.BUY,
                            String.format("STOP LOSS TIMEOUT (%sm)", evmeRoService.getStopLossTimeoutMinutes(pair)));
                    timeoutEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(timeoutEntity);
                    return;
                }

                // Check rebuy timeout
                if (evmeRoService.getRebuyTimeoutMinutes(pair) > 0) {
                    StrategyDataEntity timeoutEntity = new StrategyDataEntity(OrderSide.BUY,
                            String.format("REBUY TIMEOUT (%sm)", evmeRoService.getRebuyTimeoutMinutes(pair)));
                    timeoutEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(timeoutEntity);
                    return;
                }

                // The volume was stored on the entity in checkDCAStrategy before this method runs.
                double volume = positionEntity.getVolume();
                double MinBuyVolume = strategyRunnerHelper.getMinBuyVolume(ConfigSection.DCA, pair, boughtTimes);
                if (volume < MinBuyVolume) {
                    StrategyDataEntity volumeEntity = new StrategyDataEntity(OrderSide.BUY, "MIN BUY VOLUME");
                    volumeEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(volumeEntity);
                    return;
                }

                double maxSprd = strategyRunnerHelper.getMaxSpread(ConfigSection.DCA, pair, boughtTimes);
                if (maxSprd > 0) {
                    BigDecimal askPrice = ticker.getLowestAsk();
                    BigDecimal bidPrice = ticker.getHighestBid();
                    // Spread is the ask over the bid minus one, in percent, to 6 significant
                    // digits. For example, an ask of 101 and a bid of 100 give 1.00, which exceeds
                    // a max of 0.5 and blocks the buy. A max of 0 or less disables the check.
                    BigDecimal spreadPercentage = askPrice.divide(bidPrice, new MathContext(6, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE)
                            .multiply(BigDecimal.valueOf(100));
                    if (spreadPercentage.doubleValue() > maxSprd) {
                        StrategyDataEntity priceEntity = new StrategyDataEntity(OrderSide.BUY, "MAX SPREAD");
                        priceEntity.setPositive("false");
                        positionEntity.getBuyStrategies().add(priceEntity);
                        return;
                    }
                }

                // Uses getTradingFile, so the DCA section's min and max price change applies at
                // this level.
                boolean isChangeInPercentValid = strategyRunnerHelper.isPriceChangeAllowed(getTradingFile(), pair, ticker, boughtTimes);
                if (!isChangeInPercentValid) {
                    StrategyDataEntity priceEntity = new StrategyDataEntity(OrderSide.BUY, "MIN/MAX CHANGE PERC");
                    priceEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(priceEntity);
                    return;
                }

                BigDecimal bbBuyPrice = ticker.getLowestAsk();

                // Sizes the buy the same way as the sell side does: for example, 200 total amount
                // at 50 percent gives 100. Here the ask is the price used.
                double buyPercentage = strategyRunnerHelper.getDcaPercent(pair, boughtTimes);
                double balanceBB = strategyRunnerHelper.getAvailableBalance(ConfigSection.DCA);

                double originalCost = averageCalculator.getTotalAmount().doubleValue();
                double amountToInvest = originalCost * buyPercentage / 100.0;
                double calculatedCost = EvmeRoService.calculateQuantity(pair, BigDecimal.valueOf(amountToInvest), bbBuyPrice, BigDecimal.ZERO, averageCalculator.getLeverage()).doubleValue();
                double newTotalCost = averageCalculator.getTotalCost().doubleValue() + calculatedCost;

                // A balance exactly equal to the cost still passes, because isBelow uses a strict
                // comparison.
                if (isBelow(balanceBB, calculatedCost)) {
                    StrategyDataEntity balanceEntity = new StrategyDataEntity(OrderSide.BUY, "INSUFFICIENT BALANCE");
                    balanceEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(balanceEntity);
                    return;
                }
                // check if max cost is higher than enabled and then if current total + buy value is less or equal

                if (isMaxCostReached(maxCost, newTotalCost)) {
                    StrategyDataEntity costEntity = new StrategyDataEntity(OrderSide.BUY, "MAX COST REACHED");
                    costEntity.setPositive("false");
                    positionEntity.getBuyStrategies().add(costEntity);
                    return;
                }

                // Rejects buys whose value would fall below the exchange's dust size for this
                // pair.
                if (strategyRunnerHelper.isBelowDust(ConfigSection.DCA, pair, BigDecimal.valueOf(amountToInvest), bbBuyPrice, ticker)) {
                    StrategyDataEntity entity = new StrategyDataEntity(OrderSide.BUY, DustMessages.getBuyValueBelowDust());
                    entity.setPositive("false");
                    positionEntity.getBuyStrategies().add(entity);
                    return;
                }

                // Same scheme as the sell side: all true by default, or the configured formula
                // evaluated with letters replaced by true or false.
                boolean buy = !strategyResult.isEmpty() && !strategyResult.values().contains(false);
                String formula = strategyRunnerHelper.getBuyFormula(ConfigSection.DCA, pair, boughtTimes);
                String formulaFormatted = formula;
                if (StringUtils.isNotBlank(formulaFormatted)) {
                    for (char strategyLetter : strategyResult.keySet()) {
                        String strategyLetterString = String.valueOf(strategyLetter);
                        formulaFormatted = formulaFormatted.replace(strategyLetterString, strategyResult.get(strategyLetter) + "");
                        if (strategyResult.get(strategyLetter)) {
                            formula = formula.replace(strategyLetterString, String.format("<span class=\"tdgreen\">%s</span>", strategyLetterString));
                        } else {
                            formula = formula.replace(strategyLetterString, String.format("<span class=\"red\">%s</span>", strategyLetterString));
                        }
                    }
                    buy = StrategyCalculations.evaluateBooleanFormula(formulaFormatted);

                    StrategyDataEntity entity = new StrategyDataEntity(OrderSide.BUY, "FORMULA - " + formula);
                    entity.setPositive("");
                    positionEntity.getBuyStrategies().add(entity);
                }

                // if trigger is required, check for price difference before buying

                buy = buy && isImprovingPrice(buyTriggerVal, dropInPrice);
                // Trailing buy receives the current decision and returns whether to buy now, which
                // lets it wait for further drops.
                if (trailingHelper.checkTrailingBuy(ConfigSection.DCA, pair, ticker, positionEntity, averageCalculator.getLeverage().doubleValue(), buy)) {
                    // The left value says whether the orderbook holds enough volume for the full
                    // amount. The right value is the price the order is placed at.
                    Pair<Boolean, BigDecimal> bbOrderbookPair = strategyRunnerHelper.getOrderbookPair(ConfigSection.DCA, pair, amountToInvest, bbBuyPrice, boughtTimes);
                    if (!bbOrderbookPair.getLeft()) {
                        StrategyDataEntity entity = new StrategyDataEntity(OrderSide.BUY, "ORDERBOOK LOW");
                        entity.setPositive("false");
                        positionEntity.getBuyStrategies().add(entity);
                        String message = String.format("There are not enough coins in the orderbook to do a FULL DCA for %s at needed price %.8f", pair, bbBuyPrice.doubleValue());
                        // Throttled per pair so this message does not flood the log every second.
                        LogHelper.logThrottled("DCA-orderbook" + pair, message, 1, logger);
                        return;
                    }

                    if (strategyRunnerHelper.isSellWallDetected(ConfigSection.DCA, pair, boughtTimes)) {
                        StrategyDataEntity entity = new StrategyDataEntity(OrderSide.BUY, "SELL WALL DETECTED");
                        entity.setPositive("false");
                        positionEntity.getBuyStrategies().add(entity);
                        return;
                    }

                    // Placed at the orderbook price with the amount computed above.
                    OrderResult orderResult = evmeRoService.placeBuyOrder(positionEntity, pair, bbOrderbookPair.getRight(), BigDecimal.valueOf(amountToInvest));
                    // Order number "0" or a repeat of the last recorded order number is ignored,
                    // so the same order is never counted twice in boughtTimes.
                    if (orderResult.getResultingTrades().size() > 0
                            && !orderResult.getOrderNumber().equals("0")
                            && !orderResult.getOrderNumber().equals(positionEntity.getLastBuyOrderNumber())) {
                        logger.info("{}, mc {}, ctc {}, newtotalcost {}, bb {}", pair, maxCost, calculatedCost, newTotalCost, balanceBB);
                        // The recorded price is the highest of the ask and all fill rates. For
                        // example, an ask of 10.0 with fills at 9.9 and 10.2 gives 10.2.
                        double boughtPrice = bbBuyPrice.doubleValue();
                        for (TradeHistory fill : orderResult.getResultingTrades()) {
                            if (boughtPrice == 0 || fill.getRate().doubleValue() > boughtPrice) {
                                boughtPrice = fill.getRate().doubleValue();
                            }
                        }
                        // The notifications, bought-times increment and history entry all come
                        // from here.
                        recordBuyOrder(pair, BigDecimal.valueOf(boughtPrice), positionEntity, orderResult, strategyRunnerHelper, telegramService, discordService);
                        // Keyed by the order number that recordBuyOrder just stored, with the
                        // entity as JSON.
                        Util.saveUnaccountedData("BUYLOG" + positionEntity.getLastBuyOrderNumber(), GsonUtil.getGson().toJson(positionEntity));

                        // handle if it has been triggered by a strategy with a signal
                        strategyRunnerHelper.handleSignal(tradeSignal);
                    }

                }

            } else {
                // Shown while DCA is not yet initialized or the pair is SOM-blocked.
                StrategyDataEntity somMax = new StrategyDataEntity(OrderSide.BUY, DustMessages.getMaxDcaPairs());
                somMax.setPositive("false");
                positionEntity.getBuyStrategies().add(somMax);
            }
        } else {
            // Mirrors the sell side: blocked or non-display coins never buy.
            StrategyDataEntity strategyDataEntity = new StrategyDataEntity(OrderSide.BUY, "BLOCKED");
            strategyDataEntity.setPositive("false");
            positionEntity.getBuyStrategies().add(strategyDataEntity);
        }
    }

    /**
     * Public and static, so any caller with the services can record a buy. The caller must pass an
     * order that produced trades, since quantity and prices are taken from them.
     */
    public static void recordBuyOrder(String pair, BigDecimal buyPrice, PositionEntity positionEntity, OrderResult orderResult,
            StrategyRunnerHelper strategyRunnerHelper, TelegramService telegramService, DiscordService discordService) {
        // Incremented before notifications and history, so both report the new level, for example
        // 3 after the third buy.
        positionEntity.setBoughtTimes(positionEntity.getBoughtTimes() + 1);
        positionEntity.setLastBuyOrderNumber(orderResult.getOrderNumber());

        // Total filled quantity summed across every resulting trade.
        double quantity = orderResult.getResultingTrades().stream()
                .map(TradeHistory::getAmount)
                .mapToDouble(BigDecimal::doubleValue).sum();
        // Cost of the filled quantity at the recorded buy price with the position's leverage,
        // rounded to eight decimals.
        double cost = Util.roundToEightDecimals(EvmeRoService.calculateQuantity(pair, BigDecimal.valueOf(quantity), buyPrice, BigDecimal.ZERO, positionEntity.getLeverage()).doubleValue());

        // The highest fill rate, or 0.0 when there are no trades, in which case the buy price is
        // used instead below.
        double currentPriceAfterBuy = orderResult.getResultingTrades().stream()
                .map(TradeHistory::getRate)
                .mapToDouble(BigDecimal::doubleValue)
                .max().orElse(0.0);

        telegramService.sendBuyNotification(pair, cost, buyPrice.doubleValue(), positionEntity.getBoughtTimes());
        discordService.sendBuyNotification(pair, cost, buyPrice.doubleValue(), positionEntity.getBoughtTimes());

        // Replaces the position's calculator with one built from this buy alone. checkDCAStrategy
        // rebuilds it from the trade history on the next run.
        AverageCalculator calculator = AverageCalculator.generate(buyPrice.doubleValue(), quantity, cost);
        positionEntity.setAverageCalculator(calculator);
        positionEntity.setCurrentPrice(currentPriceAfterBuy > 0 ? currentPriceAfterBuy : buyPrice.doubleValue());
        PositionHistoryEntity historyEntity = new PositionHistoryEntity();
        historyEntity.setHistoryType(HistoryType.BUY_HISTORY);
        historyEntity.setCurrencyPair(positionEntity.getCurrencyPair());
        // Uses the orderbook profit when it is positive, otherwise the ticker profit.
        historyEntity.setProfit(positionEntity.getOrderbookProfit() > 0 ? positionEntity.getOrderbookProfit() : positionEntity.getProfit());
        historyEntity.setOrderbookProfit(positionEntity.getOrderbookProfit());
        historyEntity.setBuyStrategies(positionEntity.getBuyStrategies());
        historyEntity.setCurrentPrice(positionEntity.getCurrentPrice());
        historyEntity.setAverageCalculator(calculator);
        historyEntity.setBoughtTimes(positionEntity.getBoughtTimes());
        historyEntity.setLastBuyOrderNumber(positionEntity.getLastBuyOrderNumber());
        strategyRunnerHelper.saveHistory("DCA", historyEntity);

        // Clears buy, sell and trailing state for the pair so the next level starts fresh.
        EvmeRoService.resetBuyState(pair);
        EvmeRoService.resetSellState(pair);
        EvmeRoService.resetTrailingState(pair);
    }

    /**
     * True only when the balance is strictly lower than the cost. For example, a balance of 50
     * against a cost of 50 gives false.
     */
    private boolean isBelow(double balance, double calculatedCost) {
        if (balance < calculatedCost) {
            return true;
        }
        return false;
    }

    /**
     * A max of 0 or less means unlimited. For example, a max of 5 with 5 buys gives true.
     */
    private boolean hasReachedMaxBuyTimes(String pair, PositionEntity positionEntity) {
        int currentBoughtTimes = positionEntity.getBoughtTimes();
        int maxBoughtTimes = strategyRunnerHelper.getMaxBuyTimes(pair);
        return (maxBoughtTimes > 0 && currentBoughtTimes >= maxBoughtTimes);
    }

    /**
     * A max cost of 0 or less disables the limit. Reaching it exactly counts as reached: a max of
     * 500 with a new total of 500 gives true.
     */
    private boolean isMaxCostReached(double maxCost, double newTotalCost) {
        if (maxCost > 0) {
            return newTotalCost >= maxCost;
        }
        return false;
    }

    /**
     * A negative trigger needs a deeper drop: with -5, a value of -6 passes and -4 fails. A
     * positive trigger needs a value above it. A trigger of 0 always passes.
     */
    private boolean isImprovingPrice(double buyTriggerVal, double profit) {
        if (buyTriggerVal < 0) {
            return profit < buyTriggerVal;
        } else if (buyTriggerVal > 0) {
            return profit > buyTriggerVal;
        } else {
            return true;
        }
    }

    /**
     * Static setter, so code outside this runner can reset initialization and turn the gated
     * actions off again.
     */
    public static void setDcaInitialized(boolean dcaInitialized) {
        DCAStrategyRunner.dcaInitialized = dcaInitialized;
    }

    /**
     * Static setter for the started flag. Clearing it stops the completion callback from setting
     * initialization until a pair is processed again.
     */
    public static void setDcaIsStarted(boolean dcaIsStarted) {
        DCAStrategyRunner.dcaIsStarted = dcaIsStarted;
    }

}
