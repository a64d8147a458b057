/*
 * Runs a scheduled buy scan that decides, pair by pair, whether to open a new position and keeps a
 * table of possible positions showing why each pair did or did not buy. checkBuyStrategy handles
 * global blocks and placeholder rows. It then passes each pair that is not held (dust or zero
 * available balance) to evaluateBuyStrategies. That method scores every configured strategy letter
 * and combines the scores, either by "all true" or by a buy formula. It then runs a fixed chain of
 * gates before trailing, orderbook and sell-wall checks and the order itself. Filled orders go to
 * recordInitialBuy, which sends notifications, writes position history and resets per-pair state.
 * The static initialized flag and lastOrderNumbers map, and the inherited tradingPairsCount, carry
 * state across runs.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.DustState;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.indicators.util.NumConverter;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.TradeSignal;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.DustMessages;
import nl.allemex.pt.utils.GsonUtil;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.ConfigSection;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.Direction;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.OrderSide;
import nl.allemex.pt.utils.enums.PairAge;
import nl.allemex.pt.utils.enums.SignalResult;
import nl.allemex.pt.utils.enums.StrategyType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

/**
 * Spring component; the superclass receives the service, helper and trailing helper, and the code
 * below reaches them as evmeRoService, runnerHelper and trailingHelper.
 */
@Component
public class NormalStrategyRunner extends AbstractStrategyRunner {

    private static final Logger logger = LogManager.getLogger(NormalStrategyRunner.class);
    /**
     * Static and only ever set to true here, so the INITIALIZING placeholder is written at most
     * once per process, even if the repository later becomes empty again.
     */
    private static boolean initialized = false;
    private final StrategyCalculations strategyCalculations;
    private final TelegramService telegramService;
    private final DiscordService discordService;
    /**
     * Last order number already counted for each pair. A repeated order result with the same
     * number is ignored, so tradingPairsCount, the JSON snapshots and the position history are not
     * done twice for one order.
     */
    private static Map<String, String> lastOrderNumbers = new ConcurrentHashMap<>();
    private final RepositoryService repositoryService;

    @Autowired
    public NormalStrategyRunner(EvmeRoService service,
                                StrategyRunnerHelper helper,
                                RepositoryService repositoryService,
                                TrailingHelper trailingHelper,
                                StrategyCalculations strategyCalculations,
                                TelegramService telegramService,
                                DiscordService discordService) {
        super(service,
                helper,
                trailingHelper);
        this.repositoryService = repositoryService;
        this.strategyCalculations = strategyCalculations;
        this.telegramService = telegramService;
        this.discordService = discordService;
    }

    /**
     * With fixedDelay the next run starts 5000 ms after the previous one finishes, so scans never
     * overlap; the first starts 400 ms after startup.
     */
    @Scheduled(initialDelay = 400, fixedDelay = 5000)
    public void checkBuyStrategy() {
        // Cycle start time, taken before any pair is processed and passed to
        // removeStalePossiblePositions in the final callback.
        long dt = Util.getDateTimeSeconds();

        NewPossiblePositionEntity entity;
        List<NewPossiblePositionEntity> possiblePositions = new ArrayList<>();
        // A global block skips the whole cycle and leaves the existing possible-position rows as
        // they are.
        if (runnerHelper.isAnyBlocked() || EvmeRoService.isTradingBlocked()) {
            return;
        }
        // trading counts as enabled when the default or any single pair allows it
        boolean isTradingDisabled = !runnerHelper.isTradingEnabled("DEFAULT");
        if (isTradingDisabled) {
            // Only checked when the default section disables trading: one enabled pair is enough
            // to keep the scan running.
            isTradingDisabled = evmeRoService.getAllCurrencyPairs().stream().noneMatch(runnerHelper::isTradingEnabled);
        }
        // With trading disabled everywhere, all rows are replaced by a single TRADING DISABLED row
        // whose orphaned date is 300 seconds ahead, and no pair is evaluated.
        if (isTradingDisabled) {
            entity = new NewPossiblePositionEntity();
            entity.setCurrencyPair("TRADING DISABLED");
            StrategyDataEntity data = new StrategyDataEntity(OrderSide.BUY, "");
            data.setPositive("false");
            data.setOrphanedDate(Util.getDateTimeSeconds() + 300);
            entity.getBuyStrategies().add(data);
            this.repositoryService.clearPossiblePositions();
            this.repositoryService.savePossiblePosition(entity);
            return;
        }
        // Placeholder shown only on an empty table before the first initialization. It is deleted
        // again as soon as any pair saves its own row.
        if (this.repositoryService.getAllPossiblePositions().size() == 0 && !initialized) {
            entity = new NewPossiblePositionEntity();
            entity.setCurrencyPair("INITIALIZING");
            StrategyDataEntity data = new StrategyDataEntity(OrderSide.BUY, "LOADING");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            this.repositoryService.clearPossiblePositions();
            this.repositoryService.savePossiblePosition(entity);
            initialized = true;
        }

        // The first callback gets each pair with its ticker and balance; the second removes stale
        // rows using the cycle start time dt.
        processPairs((currencyPair, ticker, balance) -> {
            // A lowest ask under the configured minimum buy price skips the pair entirely, so no
            // row is saved for it this cycle.
            if (ticker.getLowestAsk().doubleValue() < runnerHelper.getMinBuyPrice(currencyPair)) {
                return;
            }

            // pairNumber holds the configured minimum volume. It is checked here and again after
            // buy trailing, so a pair under it never reaches the order book check.
            int pairNumber = runnerHelper.getMinBuyVolume(ConfigSection.PAIRS, currencyPair, 0);
            double tickerVolume = runnerHelper.getVolume(currencyPair);
            if (tickerVolume < pairNumber) {
                return;
            }
            // Only pairs without a usable holding (dust or zero available) are candidates for an
            // initial buy; held pairs produce no row here.
            if (balance.getDust().equals(DustState.TRUE) || balance.getAvailable().doubleValue() == 0) {
                NewPossiblePositionEntity newPossiblePositionEntity = new NewPossiblePositionEntity();
                newPossiblePositionEntity.setCurrencyPair(currencyPair);
                newPossiblePositionEntity.setCurrentPrice(ticker.getLowestAsk().doubleValue());
                newPossiblePositionEntity.setPercChange(evmeRoService.getPercentChange(ticker).doubleValue());
                newPossiblePositionEntity.setVolume(tickerVolume);

                // Clears per-pair state, trailing and order tracking before evaluation, so nothing
                // left over from an earlier position affects this buy decision.
                EvmeRoService.resetPairState(currencyPair);
                EvmeRoService.resetPairTrailing(currencyPair);
                EvmeRoService.resetPairOrders(currencyPair);


                evaluateBuyStrategies(currencyPair, ticker, pairNumber, newPossiblePositionEntity);

                // The row is saved whether or not a buy happened. It carries the strategy rows
                // plus the blocking reason evaluateBuyStrategies appended, if any.
                this.repositoryService.savePossiblePosition(newPossiblePositionEntity);
                this.repositoryService.deletePossiblePosition("INITIALIZING");

            }
        }, () -> {
            this.repositoryService.removeStalePossiblePositions(dt);
        });
    }

    @Override
    protected ConfigSection getTradingFile() {
        return ConfigSection.PAIRS;
    }

    /**
     * Fills entity with one row per active strategy letter and combines the results into a single
     * buy decision. It appends a reason row and returns at the first gate that fails, otherwise
     * places the buy order and records it.
     */
    private void evaluateBuyStrategies(String currencyPair, Ticker ticker, int pairNumber, NewPossiblePositionEntity entity) {
        StrategyDataEntity data;
        // Declared outside the loop, so after the loop it holds the signal of the last SIGNAL
        // strategy evaluated, or null if there was none. It only affects logging below and is
        // consumed after a buy.
        TradeSignal tradeSignal = null;
        // Letter to pass result; letters that are skipped below never enter the map.
        HashMap<Character, Boolean> formulaMap = new HashMap<>();
        List<StrategyDataEntity> strategies = new ArrayList<>();
        // Letters with no definition or with a DISABLED strategy are skipped. They add no row and
        // count neither for nor against the buy.
        for (char strategyLetter : EvmeRoService.strategyLetters) {
            if (runnerHelper.getStrategyDefinition(ConfigSection.PAIRS, currencyPair, strategyLetter, 0) == null) {
                continue;
            }
            if (runnerHelper.getStrategyHolder(ConfigSection.PAIRS, currencyPair, strategyLetter, 0).getStrategy() == StrategyType.DISABLED) {
                continue;
            }
            TradeStrategyHolder trade = runnerHelper.getStrategyHolder(ConfigSection.PAIRS, currencyPair, strategyLetter, 0);
            Direction dir = runnerHelper.getStrategyDirection(ConfigSection.PAIRS, currencyPair, strategyLetter, 0);
            // Entry range used by every check below; each check compares its value against
            // priceFrom and priceTo.
            double priceFrom = runnerHelper.getEntryValue(ConfigSection.PAIRS, currencyPair, strategyLetter);
            double priceTo = runnerHelper.getEntryValueLimit(ConfigSection.PAIRS, currencyPair, strategyLetter);
            data = new StrategyDataEntity(OrderSide.BUY, strategyLetter + ": " + trade.getStrategyDisplayName(), trade.getStrategy());
            data.setEntryValue(priceFrom);
            data.setEntryValueLimit(priceTo);
            // Starts as FALSE and the switch has no default, so a strategy type not listed below
            // always counts as failed.
            SignalResult passed = SignalResult.FALSE;
            switch (trade.getStrategy()) {
                case SIGNAL:
                    tradeSignal = this.strategyCalculations.getSignal(trade.getStrategyLabel(), currencyPair);
                    passed = this.strategyCalculations.checkSignal(tradeSignal, ticker, data, trade);
                    // The signal's client name is shown only when a signal exists and its label
                    // matched.
                    if (tradeSignal != null && !passed.equals(SignalResult.FALSE_LABEL_MISMATCH)) {
                        data.setName(data.getName() + "-" + tradeSignal.getClientName());
                    }
                    break;
                case FIXEDPRICE:
                    Num fixedPrice = this.strategyCalculations.getPriceValue(trade, currencyPair, ticker);
                    passed = this.strategyCalculations.checkValueBelow(fixedPrice, priceFrom, priceTo, data);
                    // Only this case stores the computed value on the row in this method.
                    data.setCurrentValue(fixedPrice.doubleValue());
                    break;
                case LOWBB:
                    passed = this.strategyCalculations.checkLowBb(trade.getStrategyLabel(), currencyPair, NumConverter.toNum(ticker.getLowestAsk()), priceFrom, priceTo, data);
                    break;
                case HIGHBB:
                    passed = this.strategyCalculations.checkHighBb(trade.getStrategyLabel(), currencyPair, NumConverter.toNum(ticker.getLowestAsk()), priceFrom, priceTo, data);
                    break;
                case LOSS:
                    passed = this.strategyCalculations.checkLoss(ticker, priceFrom, priceTo, data);
                    break;
                case LOWATRBAND:
                    Num minAtrBand = this.strategyCalculations.getPriceValue(trade, currencyPair, ticker);
                    passed = this.strategyCalculations.checkValueBelow(minAtrBand, priceFrom, priceTo, data);
                    break;
                case HIGHATRBAND:
                    Num maxAtrBand = this.strategyCalculations.getPriceValue(trade, currencyPair, ticker);
                    passed = this.strategyCalculations.checkValueAbove(maxAtrBand, priceFrom, priceTo, data);
                    break;
                case SMAGAIN:
                    passed = this.strategyCalculations.checkSma(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            false,
                            data);
                    break;
                case SMASPREAD:
                    passed = this.strategyCalculations.checkSma(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            true,
                            data);
                    break;
                case SMACROSS:
                    passed = this.strategyCalculations.checkSmaCross(trade.getStrategyLabel(), currencyPair, priceFrom, priceTo, data);
                    break;
                case EMAGAIN:
                    passed = this.strategyCalculations.checkEma(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            false,
                            data);
                    break;
                case EMASPREAD:
                    passed = this.strategyCalculations.checkEma(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            true,
                            data);
                    break;
                case EMACROSS:
                    passed = this.strategyCalculations.checkEmaCross(trade.getStrategyLabel(), currencyPair, priceFrom, priceTo, data);
                    break;
                case DEMAGAIN:
                    passed = this.strategyCalculations.checkDema(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            false,
                            data);
                    break;
                case DEMASPREAD:
                    passed = this.strategyCalculations.checkDema(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            true,
                            data);
                    break;
                case DEMACROSS:
                    passed = this.strategyCalculations.checkDemaCross(trade.getStrategyLabel(), currencyPair, priceFrom, priceTo, data);
                    break;
                case HMAGAIN:
                    passed = this.strategyCalculations.checkHma(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            false,
                            data);
                    break;
                case HMASPREAD:
                    passed = this.strategyCalculations.checkHma(trade.getStrategyLabel(),
                            currencyPair,
                            ticker.getLowestAsk().doubleValue(),
                            priceFrom,
                            priceTo,
                            true,
                            data);
                    break;
                case HMACROSS:
                    passed = this.strategyCalculations.checkHmaCross(trade.getStrategyLabel(), currencyPair, priceFrom, priceTo, data);
                    break;
                case ATRPERCENTAGE:
                case RSI:
                case STOCHRSIK:
                case STOCHRSID:
                case BBWIDTH:
                case STOCH:
                    Num value = this.strategyCalculations.getIndicatorValue(trade, currencyPair);
                    // For these indicators the configured direction picks the comparison: UP needs
                    // the value above the range check, any other direction below.
                    if (dir.equals(Direction.UP)) {
                        passed = this.strategyCalculations.checkValueAbove(value, priceFrom, priceTo, data);
                    } else {
                        passed = this.strategyCalculations.checkValueBelow(value, priceFrom, priceTo, data);
                    }
                    break;
                // MACD and OBV always use the above check, whatever direction is configured.
                case MACD:
                case OBV:
                    Num longValue = this.strategyCalculations.getIndicatorValue(trade, currencyPair);
                    passed = this.strategyCalculations.checkValueAbove(longValue, priceFrom, priceTo, data);
                    break;
                case PDHIGH:
                case PDCLOSE:
                case PDLOW:
                    Num previousDay = this.strategyCalculations.getIndicatorValue(trade, currencyPair);
                    // Percentage move from the previous-day value to the lowest ask stored on the
                    // entity. Example: current 105, previous 100 gives (105/100 - 1) * 100 = 5. A
                    // NaN or zero previous value leaves NaN, which avoids dividing by zero.
                    Num percentageChange = NaN.NaN;
                    if (!previousDay.isNaN() && !previousDay.isZero()) {
                        percentageChange = NumConverter.toNum(((entity.getCurrentPrice() / previousDay.doubleValue()) - 1) * 100);
                    }
                    passed = this.strategyCalculations.checkValueAbove(percentageChange, priceFrom, priceTo, data);
                    break;
                case STOCHRSICROSS:
                    passed = this.strategyCalculations.checkStochRsiCross(trade.getStrategyLabel(), currencyPair, priceFrom, priceTo, data);
                    break;
            }
            // Strategy trailing can replace the raw result, so a strategy that passed may still
            // report not passed while it trails.
            if (runnerHelper.hasStrategyTrailing(ConfigSection.PAIRS, currencyPair, strategyLetter, 0)) {
                passed = runnerHelper.applyStrategyTrailing(ConfigSection.PAIRS, currencyPair, data, trade.getStrategy(), passed);
            }
            strategies.add(data);
            formulaMap.put(strategyLetter, passed.getBoolean());
        }
        entity.setBuyStrategies(strategies);
        // Default rule: at least one strategy evaluated and none failed. With no active strategies
        // the result is false.
        boolean result = !formulaMap.isEmpty() && !formulaMap.values().contains(false);

        // the formula replaces the default "all strategies true" rule when configured
        String badge = runnerHelper.getBuyFormula(ConfigSection.PAIRS, currencyPair, 0);
        // asterix becomes the formula with each letter replaced by true or false for evaluation.
        // badge becomes the same formula with each letter wrapped in a green or red span for
        // display. Example: "A&&B" with A passing and B failing gives asterix "true&&false".
        String asterix = badge;
        if (StringUtils.isNotBlank(badge)) {
            for (char letter : formulaMap.keySet()) {
                String strLetter = String.valueOf(letter);
                asterix = asterix.replace(strLetter, "" + formulaMap.get(letter));
                if (formulaMap.get(letter)) {
                    badge = badge.replace(strLetter, String.format("<span class=\"tdgreen\">%s</span>", strLetter));
                } else {
                    badge = badge.replace(strLetter, String.format("<span class=\"red\">%s</span>", strLetter));
                }
            }
            // When a formula is configured its outcome replaces the default result entirely.
            result = StrategyCalculations.evaluateFormula(asterix);
            // Added after the strategy rows with an empty positive flag, so it is displayed as
            // neither passed nor failed.
            data = new StrategyDataEntity(OrderSide.BUY, "FORMULA - " + badge);
            data.setPositive("");
            entity.getBuyStrategies().add(data);
        }
        // From here each gate appends a failing reason row and returns before any order. The order
        // of the gates decides which single reason is shown. These gates run even when result is
        // false, because result is only used by buy trailing.
        if (runnerHelper.isAnyBlocked()) {
            data = new StrategyDataEntity(OrderSide.BUY, "BLOCKED");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        if (EvmeRoService.getWaitForDelay() > 0) {
            data = new StrategyDataEntity(OrderSide.BUY, String.format("START DELAY (%sm)", EvmeRoService.getWaitForDelay()));
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        // The count is refreshed first so the limit compares against the current number of trading
        // pairs.
        runnerHelper.refreshPairCount(currencyPair);
        int maxPairs = runnerHelper.getMaxTradingPairs();
        if (runnerHelper.isMaxTradingPairsEnabled() && tradingPairsCount >= maxPairs) {
            data = new StrategyDataEntity(OrderSide.BUY, "MAX PAIRS");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        // Sell-only mode blocks buying both when enabled and when its state is unknown.
        if (runnerHelper.getSellOnlyModeState(currencyPair).equals(DcaState.ENABLED)) {
            data = new StrategyDataEntity(OrderSide.BUY, "SOM ENABLED");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        if (runnerHelper.getSellOnlyModeState(currencyPair).equals(DcaState.UNKNOWN)) {
            data = new StrategyDataEntity(OrderSide.BUY, "SOM STATE UNKNOWN");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        // Only empty when no strategy letter was active and no formula row was added, because
        // every earlier gate has returned already.
        if (entity.getBuyStrategies().isEmpty()) {
            data = new StrategyDataEntity(OrderSide.BUY, "NO BUY STRATEGY");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        if (runnerHelper.isPanicSellEnabled(ConfigSection.PAIRS, currencyPair)) {
            data = new StrategyDataEntity(OrderSide.BUY, "PANIC SELL ENABLED");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        if (evmeRoService.getBalanceForActiveMarket() <= 0) {
            data = new StrategyDataEntity(OrderSide.BUY, "BALANCE CANNOT BE 0");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        // Clears the strategy rows so the only reason shown is TOO NEW.
        if (!runnerHelper.getPairAge(currencyPair).equals(PairAge.GOOD)) {
            entity.getBuyStrategies().clear();
            data = new StrategyDataEntity(OrderSide.BUY, "TOO NEW");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        // Both timeouts block while their value is above zero; the value is shown in the row text.
        if (evmeRoService.getStopLossTimeout(currencyPair) > 0) {
            String buyMessage = String.format("STOP LOSS TIMEOUT (%sm)", evmeRoService.getStopLossTimeout(currencyPair));
            data = new StrategyDataEntity(OrderSide.BUY, buyMessage);
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        if (evmeRoService.getRebuyTimeout(currencyPair) > 0) {
            String buyMessage = String.format("REBUY TIMEOUT (%sm)", evmeRoService.getRebuyTimeout(currencyPair));
            data = new StrategyDataEntity(OrderSide.BUY, buyMessage);
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        // A maximum of zero or less turns the spread check off.
        double maxSpreadPercentage = runnerHelper.getMaxSpread(ConfigSection.PAIRS, currencyPair, 0);
        if (maxSpreadPercentage > 0) {
            // Spread is ask divided by bid, minus one, times 100, rounded to six significant
            // digits. Example: ask 101 and bid 100 give (1.01000 - 1) * 100 = 1.0, which fails
            // with a maximum of 0.5. A zero highest bid makes BigDecimal.divide throw
            // ArithmeticException.
            double spreadPercentage = ticker.getLowestAsk().divide(ticker.getHighestBid(), new MathContext(6, RoundingMode.HALF_UP))
                    .subtract(BigDecimal.ONE)
                    .multiply(BigDecimal.valueOf(100)).doubleValue();
            if (spreadPercentage > maxSpreadPercentage) {
                data = new StrategyDataEntity(OrderSide.BUY, "MAX SPREAD");
                data.setPositive("false");
                entity.getBuyStrategies().clear();
                entity.getBuyStrategies().add(data);
                return;
            }
        }
        if (!runnerHelper.isWithinChangePercentage(getTradingFile(), currencyPair, ticker, 0)) {
            entity.getBuyStrategies().clear();
            data = new StrategyDataEntity(OrderSide.BUY, "MIN/MAX CHANGE PERC");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }
        // The buy is rejected when the configured initial buy value exceeds the available balance.
        double balance = runnerHelper.getAvailableBalance(ConfigSection.PAIRS);
        double buyValue = runnerHelper.getInitialBuyValue(currencyPair, balance);
        if (balance < buyValue) {
            data = new StrategyDataEntity(OrderSide.BUY, "INSUFFICIENT BALANCE");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }

        BigDecimal perfectPrice = ticker.getLowestAsk();

        // The coin amount is computed from buyValue at the lowest ask with the pair's precision;
        // an amount below dust cannot be ordered.
        if (runnerHelper.isBelowDust(ConfigSection.PAIRS, currencyPair, EvmeRoService.calculateBuyAmount(currencyPair, buyValue, perfectPrice, runnerHelper.getBuyAmountPrecision(ConfigSection.PAIRS, currencyPair)), perfectPrice, ticker)) {
            data = new StrategyDataEntity(OrderSide.BUY, DustMessages.getBuyValueBelowDust());
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            return;
        }

        // Buy trailing receives the combined strategy result and decides whether to go on to the
        // order book. A false return ends the method without adding a reason row here.
        boolean orderbookEnabled = trailingHelper.checkBuyTrailing(ConfigSection.PAIRS,
                currencyPair,
                ticker,
                entity,
                0,
                result);
        // The volume is read again and held to the same minimum before the order book is queried.
        double tickerVolume = runnerHelper.getVolume(currencyPair);
        if (!orderbookEnabled || tickerVolume < pairNumber) {
            return;
        }
        // Left reports whether the book can fill the amount; right is the price used for the
        // order.
        Pair<Boolean, BigDecimal> inOrderbook = runnerHelper.checkOrderbook(
                ConfigSection.PAIRS,
                currencyPair,
                EvmeRoService.calculateBuyAmount(currencyPair, buyValue, perfectPrice, runnerHelper.getBuyAmountPrecision(ConfigSection.PAIRS, currencyPair)).doubleValue(),
                perfectPrice,
                0);
        if (!inOrderbook.getLeft()) {
            data = new StrategyDataEntity(OrderSide.BUY, "ORDERBOOK LOW");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            if (tradeSignal != null) {
                // Logged only when a signal strategy took part, at most once per limit interval
                // for each pair key.
                LogHelper.logLimited("PBL-orderbook" + currencyPair, String.format("There are not enough coins in the orderbook to do an initial buy for %s at needed price %.8f", currencyPair, perfectPrice.doubleValue()), 1, logger);
            }
            return;
        }
        boolean sellWallDetected = runnerHelper.isSellWallDetected(ConfigSection.PAIRS, currencyPair, 0);
        if (sellWallDetected) {
            data = new StrategyDataEntity(OrderSide.BUY, "SELL WALL DETECTED");
            data.setPositive("false");
            entity.getBuyStrategies().add(data);
            if (tradeSignal != null) {
                LogHelper.logLimited("PBL-sellwall" + currencyPair, String.format("Sell wall detected while trying to do an initial buy for %s at needed price %.8f", currencyPair, perfectPrice.doubleValue()), 1, logger);
            }
            return;
        }

        // The amount is recomputed at the order book price rather than the lowest ask, so it
        // matches the price actually sent.
        OrderResult orderResult = evmeRoService.placeBuyOrder(entity,
                currencyPair,
                inOrderbook.getRight(),
                EvmeRoService.calculateBuyAmount(currencyPair, buyValue, inOrderbook.getRight(), runnerHelper.getBuyAmountPrecision(ConfigSection.PAIRS, currencyPair)));
        // Nothing is recorded without fills: no count change, no history, and the signal is not
        // consumed.
        if (orderResult.getResultingTrades().size() > 0) {
            // A result repeating the order number already counted for this pair returns at once,
            // so one order is counted and recorded only once.
            if (!lastOrderNumbers.getOrDefault(currencyPair, "").equals(orderResult.getOrderNumber())) {
                tradingPairsCount++;
                logger.info("Normal Pair - currency pair {}, MTP {}, TTP {}", currencyPair, maxPairs, tradingPairsCount);
                // JSON snapshots of the entity and of the active market balances are stored under
                // the order number.
                Util.storeJson("BUYLOG" + orderResult.getOrderNumber(), GsonUtil.getGsonFloatingPoint().toJson(entity));
                Util.storeJson("BALANCES" + orderResult.getOrderNumber(), GsonUtil.getGsonFloatingPoint().toJson(evmeRoService.getBalances(EvmeRoService.getActiveMarket())));
            } else {
                return;
            }
            lastOrderNumbers.put(currencyPair, orderResult.getOrderNumber());

            // the highest fill rate is used as the buy price
            double largestRate = 0;
            for (TradeHistory trades : orderResult.getResultingTrades()) {
                // largestRate == 0 takes the first fill. Example: fills at 1.02 and 1.05 give
                // 1.05.
                if (largestRate == 0 || trades.getRate().doubleValue() > largestRate) {
                    largestRate = trades.getRate().doubleValue();
                }
            }
            recordInitialBuy(currencyPair, BigDecimal.valueOf(largestRate), entity, orderResult, runnerHelper, telegramService, discordService);
            // The signal is consumed only after the buy has been recorded.
            runnerHelper.consumeSignal(tradeSignal);
        }
    }


    /**
     * Static and public so it can be called without an instance. It turns a filled initial buy
     * into notifications, a reset-DCA flag, a refreshed pair count and a BUY_HISTORY entry stored
     * as "Initial". It then clears the pair's state, trailing and orders.
     */
    public static void recordInitialBuy(String currencyPair, BigDecimal rate, NewPossiblePositionEntity entity,
                                        OrderResult orderResult, StrategyRunnerHelper evmeRoHelper,
                                        TelegramService telegramService, DiscordService discordService) {
        // Bought amount is the sum of all fill amounts. Example: fills of 10 and 5 give 15.
        double boughtCoins = orderResult.getResultingTrades().stream().mapToDouble(value -> value.getAmount().doubleValue()).sum();

        // The sell amount is derived from the bought coins at the recorded rate, with both
        // remaining arguments zero, then rounded.
        double amountToSell = Util.roundAmount(EvmeRoService.calculateSellAmount(currencyPair, BigDecimal.valueOf(boughtCoins), rate, BigDecimal.ZERO, BigDecimal.ZERO).doubleValue());

        telegramService.sendBuyNotification(currencyPair, amountToSell, rate.doubleValue(), 0);
        discordService.sendBuyNotification(currencyPair, amountToSell, rate.doubleValue(), 0);

        // Set before the history entity is built, which copies this order number as the last buy
        // order number.
        entity.setOrderNumber(orderResult.getOrderNumber());

        // Marks the pair so its DCA data is reset for the new position.
        evmeRoHelper.getResetDCAMap().put(currencyPair, true);
        evmeRoHelper.refreshPairCount(currencyPair);
        AverageCalculator averageCalculator = AverageCalculator.generate(rate.doubleValue(), boughtCoins, amountToSell);

        PositionHistoryEntity historyEntity = new PositionHistoryEntity();
        historyEntity.setHistoryType(HistoryType.BUY_HISTORY);
        historyEntity.setCurrencyPair(entity.getCurrencyPair());

        // A positive orderbook profit takes priority; otherwise the plain profit is used. Example:
        // orderbook profit 0 and profit 1.2 give 1.2.
        double positionProfit = entity.getOrderbookProfit() > 0 ? entity.getOrderbookProfit() : entity.getProfit();
        historyEntity.setProfit(positionProfit);
        historyEntity.setOrderbookProfit(entity.getOrderbookProfit());
        historyEntity.setBuyStrategies(entity.getBuyStrategies());
        historyEntity.setCurrentPrice(entity.getCurrentPrice());
        historyEntity.setVolume(entity.getVolume());
        historyEntity.setLastBuyOrderNumber(entity.getOrderNumber());
        historyEntity.setAverageCalculator(averageCalculator);

        evmeRoHelper.addPositionHistory("Initial", historyEntity);

        // The same three resets done before evaluation, now repeated after the buy is recorded.
        EvmeRoService.resetPairState(currencyPair);
        EvmeRoService.resetPairTrailing(currencyPair);
        EvmeRoService.resetPairOrders(currencyPair);
    }


}
