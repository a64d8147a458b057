/*
 * Runs the buy side of normal pair trading on a schedule. checkBuyStrategy first checks the global
 * blocks and whether trading is enabled anywhere, then runs the base pair loop. For each pair that
 * meets the price and volume minimums and holds only dust or no available balance, evaluatePair
 * evaluates every configured strategy letter into a MonitoringData entry. It then walks a chain of
 * guards, and each guard that fails adds a labelled negative StrategyData and stops. If every
 * guard passes and trailing allows it, a buy order is placed, and onOrderPlaced sends
 * notifications and stores the buy data. The entries collected in a pass replace the shared buy
 * log only when the pass completes.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.map.generic.DustState;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.utils.JsonUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.PairAgeState;
import nl.allemex.pt.utils.enums.PriceDirection;
import nl.allemex.pt.utils.enums.SignalResult;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.TradeSide;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.ta4j.core.Decimal;

@Component
public class NormalStrategyRunner extends BaseStrategyRunner {

    private static final Logger logger2 = LogManager.getLogger(NormalStrategyRunner.class);

    /**
     * Static and only ever set to true here, so the INITIALIZING placeholder is added at most once
     * per process.
     */
    private static boolean initializingLogged = false;
    /**
     * Remembers the last order number handled for each pair, across passes and instances. It keeps
     * one fill result from being counted twice.
     */
    private static Map<String,String> orderNumbersByPair = new ConcurrentHashMap<>();

    private final StrategyCalculations strategyCalculations;
    private final TelegramService telegramService;
    private final DiscordService discordService;

    @Autowired
    public NormalStrategyRunner(EvmeRoService evmeRoService, StrategyRunnerHelper strategyRunnerHelper, TrailingHelper trailingHelper, StrategyCalculations strategyCalculations, TelegramService telegramService, DiscordService discordService) {
        super(evmeRoService, strategyRunnerHelper, trailingHelper);
        this.strategyCalculations = strategyCalculations;
        this.telegramService = telegramService;
        this.discordService = discordService;
    }

    /**
     * fixedDelay counts from the end of the previous run, so runs never overlap. A slow pass, for
     * example one lengthened by throttling, just delays the next one.
     */
    @Scheduled(initialDelay = 400, fixedDelay = 5000)
    public void checkBuyStrategy() {
        if (StrategyRunnerHelper.isAnyBlocked() || EvmeRoService.isTradingBlocked()) {
            return;
        }

        // The DEFAULT setting is checked first. If it is off, trading still counts as enabled when
        // any single pair has it on.
        boolean tradingEnabled = strategyRunnerHelper.isTradingEnabled("DEFAULT");
        if (!tradingEnabled) {
            for (String market : evmeRoService.getAllCurrencyPairs()) {
                if (strategyRunnerHelper.isTradingEnabled(market)) {
                    tradingEnabled = true;
                    break;
                }
            }
        }

        // With trading disabled everywhere, the buy log is reduced to a single placeholder entry.
        if (!tradingEnabled) {
            MonitoringData monitoringData = new MonitoringData();
            monitoringData.setMarket("TRADING DISABLED");
            StrategyData strategyData = new StrategyData(TradeSide.BUY, "");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            Util.getEvmeRoData().getBbBuyLogData().clear();
            Util.getEvmeRoData().getBbBuyLogData().add(monitoringData);
            return;
        }

        // Shows a loading entry only while the log is empty, before the first completed pass has
        // stored real entries.
        if (Util.getEvmeRoData().getBbBuyLogData().size() == 0 && !initializingLogged) {
            MonitoringData monitoringData = new MonitoringData();
            monitoringData.setMarket("INITIALIZING");
            StrategyData strategyData = new StrategyData(TradeSide.BUY, "LOADING");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            Util.getEvmeRoData().getBbBuyLogData().add(monitoringData);
            initializingLogged = true;
        }

        // Entries are collected locally and swapped in by the completion callback. If the pass is
        // blocked or throws, the previous buy log stays in place.
        final List<MonitoringData> buyLog = new ArrayList<>();
        runPairLoop((market, ticker, completeBalance) -> {
            // The minimum price is compared with the lowest ask, the price a buy would pay.
            if (ticker.getLowestAsk().doubleValue() < strategyRunnerHelper.getMinPrice(market)) {
                return;
            }

            // The minimum comes from the PAIRS settings and is passed on so that evaluatePair can
            // check volume again just before ordering.
            int defaultMinVolume = strategyRunnerHelper.getMinVolume(TradingFile.PAIRS, market);
            double minVolume = strategyRunnerHelper.getVolume(market);
            if (minVolume < defaultMinVolume) {
                return;
            }

            // only pairs that are dust or have no available balance are evaluated
            if (completeBalance.getDust().equals(DustState.TRUE) || completeBalance.getAvailable().doubleValue() == 0) {
                final MonitoringData monitoringData = new MonitoringData();
                monitoringData.setMarket(market);
                monitoringData.setCurrentPrice(ticker.getLowestAsk().doubleValue());
                monitoringData.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
                monitoringData.setVolume(minVolume);
                // The dust flag decides whether clearPairState keeps the stored average for this
                // pair.
                evaluatePair(market, ticker, defaultMinVolume, monitoringData, (completeBalance.getDust().equals(DustState.TRUE)));
                // The entry is added whether or not evaluatePair stopped at a guard, so blocked
                // pairs still show their blocking label.
                buyLog.add(monitoringData);
            }
        }, () -> Util.getEvmeRoData().setBbBuyLogData(buyLog));
    }

    @Override
    protected TradingFile getTradingFile() {
        return TradingFile.PAIRS;
    }

    /**
     * Fills monitoringData with one StrategyData per active strategy letter and then with any
     * blocking label. It places an order only when every guard below passes.
     */
    private void evaluatePair(final String market, final Ticker ticker, int defaultMinVolume, final MonitoringData monitoringData, boolean dust) {
        final List<Boolean> strategySuccessList = new ArrayList<>();
        final List<StrategyData> buyStrategies = new ArrayList<>();
        SignalResult result;
        for (char letter : EvmeRoService.strategyLetters) {
            // A letter is skipped when it has no buy strategy or its strategy is DISABLED, so
            // skipped letters add nothing to either list.
            if (strategyRunnerHelper.getBuyStrategy(TradingFile.PAIRS, market, letter) == null || strategyRunnerHelper.getTradeStrategyHolder(TradingFile.PAIRS, market, letter).getStrategy() == StrategyType.DISABLED) {
                continue;
            }
            final TradeStrategyHolder tradeTradeStrategyHolder = strategyRunnerHelper.getTradeStrategyHolder(TradingFile.PAIRS, market, letter);
            final PriceDirection priceDirection = strategyRunnerHelper.getPriceDirection(TradingFile.PAIRS, market, letter);
            final double entryValue = strategyRunnerHelper.getEntryValue(TradingFile.PAIRS, market, letter);
            final double entryValueLimit = strategyRunnerHelper.getEntryValueLimit(TradingFile.PAIRS, market, letter);
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, tradeTradeStrategyHolder.getStrategyDisplayName(), tradeTradeStrategyHolder.getStrategy());
            strategyData.setEntryValue(entryValue);
            strategyData.setEntryValueLimit(entryValueLimit);
            // Each strategy type is routed to its calculation. The price-based ones use the lowest
            // ask, and the SPREAD and GAIN variants call the same SMA or EMA method with the last
            // flag set to true or false.
            switch (tradeTradeStrategyHolder.getStrategy()) {
                case LOWBB:
                    result = strategyCalculations.calculateLowBB(tradeTradeStrategyHolder.getStrategyLabel(), market, Decimal.valueOf(ticker.getLowestAsk()), entryValue, entryValueLimit, strategyData);
                    break;
                case HIGHBB:
                    result = strategyCalculations.calculateHighBB(tradeTradeStrategyHolder.getStrategyLabel(), market, Decimal.valueOf(ticker.getLowestAsk()), entryValue, entryValueLimit, strategyData);
                    break;
                case LOSS:
                    result = strategyCalculations.calculateLoss(ticker, entryValue, entryValueLimit, strategyData);
                    break;
                case SMAGAIN:
                    result = strategyCalculations.calculateSma(tradeTradeStrategyHolder.getStrategyLabel(), market, ticker.getLowestAsk().doubleValue(), Double.valueOf(entryValue), entryValueLimit, false, strategyData);
                    break;
                case EMAGAIN:
                    result = strategyCalculations.calculateEma(tradeTradeStrategyHolder.getStrategyLabel(), market, ticker.getLowestAsk().doubleValue(), Double.valueOf(entryValue), Double.valueOf(entryValueLimit), false, strategyData);
                    break;
                case SMASPREAD:
                    result = strategyCalculations.calculateSma(tradeTradeStrategyHolder.getStrategyLabel(), market, ticker.getLowestAsk().doubleValue(), Double.valueOf(entryValue), entryValueLimit, true, strategyData);
                    break;
                case EMASPREAD:
                    result = strategyCalculations.calculateEma(tradeTradeStrategyHolder.getStrategyLabel(), market, ticker.getLowestAsk().doubleValue(), Double.valueOf(entryValue), Double.valueOf(entryValueLimit), true, strategyData);
                    break;
                case SMACROSS:
                    result = strategyCalculations.calculateSmaCross(tradeTradeStrategyHolder.getStrategyLabel(), market, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyData);
                    break;
                case EMACROSS:
                    result = strategyCalculations.calculateEmaCross(tradeTradeStrategyHolder.getStrategyLabel(), market, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyData);
                    break;
                case STOCHRSICROSS:
                    result = strategyCalculations.calculateStochRsiCross(tradeTradeStrategyHolder.getStrategyLabel(), market, entryValue, entryValueLimit, strategyData);
                    break;
                case RSI:
                case STOCHRSIK:
                case STOCHRSID:
                case STOCHRSI:
                case BBWIDTH:
                case STOCH:
                    // These indicator types compare the indicator value against the entry range,
                    // upward or downward depending on the configured price direction.
                    Decimal value = strategyCalculations.getIndicatorValue(tradeTradeStrategyHolder, market);
                    if (priceDirection.equals(PriceDirection.UP)) {
                        result = strategyCalculations.evaluateUpward(value, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyData);
                    } else {
                        result = strategyCalculations.evaluateDownward(value, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyData);
                    }
                    break;
                // MACD and OBV are always evaluated upward, whatever price direction is
                // configured.
                case MACD:
                    Decimal macdValue = strategyCalculations.getIndicatorValue(tradeTradeStrategyHolder, market);
                    result = strategyCalculations.evaluateUpward(macdValue, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyData);
                    break;
                case OBV:
                    Decimal obvValue = strategyCalculations.getIndicatorValue(tradeTradeStrategyHolder, market);
                    result = strategyCalculations.evaluateUpward(obvValue, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyData);
                    break;
                case PDHIGH:
                    // The change is the percentage of the current ask over the previous close. For
                    // example, an ask of 105 against a close of 100 gives (105 / 100 - 1) * 100 =
                    // 5. A NaN or zero close leaves the change as NaN.
                    Decimal previousClose = strategyCalculations.getIndicatorValue(tradeTradeStrategyHolder, market);
                    Decimal change = Decimal.NaN;
                    if (!previousClose.isNaN() && !previousClose.isZero()) {
                        change = Decimal.valueOf((monitoringData.getCurrentPrice() / previousClose.doubleValue() - 1) * 100);
                    }
                    result = strategyCalculations.evaluateUpward(change, Double.valueOf(entryValue), Double.valueOf(entryValueLimit), strategyData);
                    break;
                default:
                    // Any strategy type not handled above counts as not triggered.
                    result = SignalResult.FALSE;
                    break;
            }

            // A configured modifier may replace the computed result, so the list below holds the
            // modified value.
            if (strategyRunnerHelper.hasStrategyModifier(TradingFile.PAIRS, market, letter)) {
                result = strategyRunnerHelper.applyStrategyModifier(TradingFile.PAIRS, market, strategyData, tradeTradeStrategyHolder.getStrategy(), result);
            }

            buyStrategies.add(strategyData);
            strategySuccessList.add(result.getBoolean());
        }

        monitoringData.setBuyStrategies(buyStrategies);
        // Triggered only if at least one strategy ran and none failed. For example, [true, true]
        // is true, [true, false] is false, and an empty list is false.
        boolean strategiesTriggered = !strategySuccessList.isEmpty() && !strategySuccessList.contains(false);
        // The start-delay check comes before clearPairState, so pair state is not reset while the
        // delay is active.
        if (EvmeRoService.getWaitForDelay() > 0) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, String.format("START DELAY (%sm)", EvmeRoService.getWaitForDelay()));
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        // This runs for every evaluation that gets past the start delay and before the remaining
        // guards, so the reset happens whether or not a buy follows.
        clearPairState(market, dust);

        int maxPairs = strategyRunnerHelper.getMaxTradingPairs();
        // The count includes buys made earlier in this pass. With a maximum of 5 and a count of 4,
        // one buy raises it to 5 and every later pair in the pass stops here.
        if (strategyRunnerHelper.isMaxTradingPairsEnabled() && tradingPairCount >= maxPairs) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "MAX PAIRS");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        if (strategyRunnerHelper.getSomState(market).equals(DcaState.ENABLED)) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "SOM ENABLED");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        if (strategyRunnerHelper.getSomState(market).equals(DcaState.UNKNOWN)) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "SOM STATE UNKNOWN");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        // The earlier guards all return, so an empty list here means no strategy letter was active
        // for this pair.
        if (monitoringData.getBuyStrategies().isEmpty()) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "NO BUY STRATEGY");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        if (strategyRunnerHelper.isPanicSellEnabled(TradingFile.PAIRS, market)) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "PANIC SELL ENABLED");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        if (evmeRoService.getBalanceForActiveMarket() <= 0) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "BALANCE CANNOT BE 0");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        // This guard clears the strategy entries so only its label shows. Most other guards append
        // their label after the strategy results.
        if (!strategyRunnerHelper.getPairAgeState(market).equals(PairAgeState.GOOD)) {
            monitoringData.getBuyStrategies().clear();
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "TOO NEW");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        if (evmeRoService.isStopLossTimeout(market)) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "STOP LOSS TIMEOUT");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        if (evmeRoService.getRebuyTimeout(market) > 0) {
            final String message = String.format("REBUY TIMEOUT (%sm)", evmeRoService.getRebuyTimeout(market));
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        double maxSpread = strategyRunnerHelper.getMaxSpread(TradingFile.PAIRS, market);
        // A maximum spread of zero or less turns the spread check off.
        if (maxSpread > 0) {
            // The spread is ask / bid rounded to 6 significant digits, minus 1, times 100. For
            // example, an ask of 1.02 over a bid of 1.00 gives 2.00 %. The base loop has already
            // made sure the bid is positive.
            BigDecimal spread = ticker.getLowestAsk().divide(ticker.getHighestBid(), new MathContext(6, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));
            if (spread.doubleValue() > maxSpread) {
                final StrategyData strategyData = new StrategyData(TradeSide.BUY, "MAX SPREAD");
                strategyData.setPositive("false");
                monitoringData.getBuyStrategies().clear();
                monitoringData.getBuyStrategies().add(strategyData);
                return;
            }
        }

        if (!strategyRunnerHelper.isWithinChangePercentage(getTradingFile(), market, ticker)) {
            monitoringData.getBuyStrategies().clear();
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "MIN/MAX CHANGE PERC");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        // The buy amount is derived from this balance, and the check below stops a purchase larger
        // than the balance.
        double btcBalance = strategyRunnerHelper.getBuyBalance(TradingFile.PAIRS);
        double amountToPurchase = strategyRunnerHelper.getBuyAmount(market, btcBalance);

        if (btcBalance < amountToPurchase) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "INSUFFICIENT BALANCE");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        BigDecimal askValue = ticker.getLowestAsk();
        // The quantity is the buy amount divided by the ask. For example, 0.01 at an ask of 0.0005
        // is 20 units.
        BigDecimal quantity = BigDecimal.valueOf(amountToPurchase / askValue.doubleValue());
        if (strategyRunnerHelper.isBelowDust(market, quantity, askValue, ticker)) {
            final StrategyData strategyData = new StrategyData(TradeSide.BUY, "BUY VALUE BELOW DUST");
            strategyData.setPositive("false");
            monitoringData.getBuyStrategies().add(strategyData);
            return;
        }

        // The trailing helper receives the combined strategy outcome and the monitoring entry, and
        // its boolean result decides whether an order may follow.
        boolean allowedTrailing = trailingHelper.checkBuyTrailing(TradingFile.PAIRS, market, ticker, monitoringData, strategiesTriggered);
        // Volume is read again here and checked against the minimum before an order is placed.
        double volume = strategyRunnerHelper.getVolume(market);
        if (allowedTrailing && volume >= defaultMinVolume) {
            final double quantityAmount = (amountToPurchase / askValue.doubleValue());
            if (!strategyRunnerHelper.hasOrderbookVolume(TradingFile.PAIRS, market, quantityAmount, askValue)) {
                final StrategyData strategyData = new StrategyData(TradeSide.BUY, "ORDERBOOK LOW");
                strategyData.setPositive("false");
                monitoringData.getBuyStrategies().add(strategyData);
                return;
            }

            if (strategyRunnerHelper.hasSellWall(TradingFile.PAIRS, market)) {
                final StrategyData strategyData = new StrategyData(TradeSide.BUY, "SELL WALL DETECTED");
                strategyData.setPositive("false");
                monitoringData.getBuyStrategies().add(strategyData);
                return;
            }

            // The quantity ordered is the same amount / ask value that was checked against the
            // order book.
            OrderResult orderResult = evmeRoService.placeBuyOrder(monitoringData, market, askValue, BigDecimal.valueOf(amountToPurchase / askValue.doubleValue()));
            // the same order number is not processed twice for a pair
            if (orderResult.getResultingTrades().size() > 0 && !orderNumbersByPair.getOrDefault(market, "").equals(orderResult.getOrderNumber())) {
                // Counts toward the maximum for the rest of this pass. The base loop reloads the
                // count at the start of the next pass.
                tradingPairCount++;
                logger2.info("Normal Pair - currency pair {}, MTP {}, TTP {}", market, maxPairs, tradingPairCount);
                // Stores a snapshot of the monitoring entry and of the active-market balances,
                // each under a key built from the order number.
                Util.saveUnaccounted("BUYLOG" + orderResult.getOrderNumber(), JsonUtil.getGson().toJson(monitoringData));
                Util.saveUnaccounted("BALANCES" + orderResult.getOrderNumber(), JsonUtil.getGsonFloatingPoint().toJson(evmeRoService.getBalances(EvmeRoService.getActiveMarket())));
                // Stored after processing, so a later result carrying the same order number for
                // this pair is skipped by the check above.
                orderNumbersByPair.put(market, orderResult.getOrderNumber());

                onOrderPlaced(market, askValue, monitoringData, orderResult, strategyRunnerHelper, telegramService, discordService);
            }
        }
    }

    /**
     * Resets the pair's helper state. The stored average is removed only for pairs that are not
     * dust, so a dust pair keeps its average.
     */
    private void clearPairState(String market, boolean dust) {
        strategyRunnerHelper.resetPairState(market);
        if (!dust) {
            Util.getEvmeRoData().getStoredAverageMap().remove(market);
        }
    }

    /**
     * Static, and takes its collaborators as parameters, so it can be called without an instance
     * of this runner.
     */
    public static void onOrderPlaced(
            String market,
            BigDecimal askPrice,
            MonitoringData monitoringData,
            OrderResult orderResult,
            StrategyRunnerHelper strategyRunnerHelper,
            TelegramService telegramService,
            DiscordService discordService
    ) {
        // The amount is the sum of all filled trade amounts. The total multiplies it by the ask
        // and rounds to eight decimals. For example, fills of 10 and 5 at 0.002 give 15 * 0.002 =
        // 0.03.
        double amount = orderResult.getResultingTrades().stream()
                .mapToDouble(r -> r.getAmount().doubleValue())
                .sum();

        double total = amount * askPrice.doubleValue();
        total = Util.roundToEightDecimals(total);

        telegramService.sendBuyMessage(
                market,
                total,
                askPrice.doubleValue(),
                0
        );

        discordService.sendBuyMessage(
                market,
                total,
                askPrice.doubleValue(),
                0
        );

        monitoringData.setOrderNumber(orderResult.getOrderNumber());
        // The DCA reset flag is set for this pair before its state is reset.
        strategyRunnerHelper.getResetDCAMap().put(market, true);
        strategyRunnerHelper.resetPairState(market);
        // Built from the ask, the filled amount and the total before storeBuyData, so the stored
        // entry includes both the order number and the average.
        monitoringData.setAverageCalculator(AverageCalculator.generate(
                askPrice.doubleValue(),
                amount,
                total
        ));

        strategyRunnerHelper.storeBuyData(monitoringData);
    }
}
