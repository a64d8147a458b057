/*
 * Runs a repeating sell pass over pair positions: checkSellStrategy filters each pair by lock,
 * enable flag, market, ticker, balance and buy-while-selling state, then builds a fresh
 * PositionEntity and hands it to applySellStrategies. That method scores every configured strategy
 * letter, combines the results by AND or by a configured formula, runs trailing, then applies
 * blocking guards and the profit and loss overrides, and places a sell for the whole available
 * balance when the result is positive. The PositionEntity is the shared state: applySellStrategies
 * fills in its fields and strategy entries, and the caller saves it after every return path.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.map.generic.DustState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.indicators.num.NumConverter;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.TradeSignal;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ErrorLogger;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.PositionCategory;
import nl.allemex.pt.utils.enums.OrderCause;
import nl.allemex.pt.utils.enums.SignalResult;
import nl.allemex.pt.utils.enums.OrderSide;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.ConfigSection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

@Component
public class GainStrategyRunner {

    private static final Logger logger = LogManager.getLogger(GainStrategyRunner.class);


    private final EvmeRoService evmeRoService;
    private final StrategyRunnerHelper runnerHelper;
    private final StrategyCalculations strategyCalculations;
    private final TrailingHelper trailingHelper;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;
    /**
     * Field-injected, unlike the constructor-injected helpers; used here only to read the total
     * open-order value just before a sell.
     */
    @Autowired
    private Util util;

    @Autowired
    public GainStrategyRunner(EvmeRoService evmeRoService,
                              RepositoryService repositoryService,
                              StrategyRunnerHelper runnerHelper,
                              TrailingHelper trailingHelper,
                              StrategyCalculations strategyCalculations,
                              AppPropertiesUtil appPropertiesUtil) {
        this.evmeRoService = evmeRoService;
        this.repositoryService = repositoryService;
        this.runnerHelper = runnerHelper;
        this.trailingHelper = trailingHelper;
        this.strategyCalculations = strategyCalculations;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    /**
     * Spring starts the first pass 550 ms after startup and each later pass 1000 ms after the
     * previous one finishes, so passes never overlap.
     */
    @Scheduled(initialDelay = 550, fixedDelay = 1000)
    public void checkSellStrategy() {
        // Read before the blocked checks, but only stored when the loop completes; the early
        // returns below leave the last-update value unchanged.
        long newDataTimestamp = Util.getDateTimeSeconds();

        // This return sits outside the try block, so no pair is checked and nothing is saved for
        // this pass.
        if (EvmeRoService.isTradingBlocked()) {
            return; // Prevent any sell requests if we're not allowed
        }

        Map<String, Ticker> tickers = evmeRoService.getTickers();

        String activeMarket = EvmeRoService.getActiveMarket();
        try {

            // Returning inside the try still skips the last-update write at the end.
            if (runnerHelper.isAnyBlocked()) {
                return;
            }

            List<String> validPairs = evmeRoService.getAllCurrencyPairs();
            // The loop is inside a single try, so an exception from any pair ends the pass for all
            // remaining pairs and the last-update write is skipped.
            for (String currencyPair : validPairs) {
                EvmeRoService.checkState(logger);

                if (runnerHelper.isPairLocked(currencyPair)) {
                    continue;
                }

                if (!runnerHelper.isPairEnabled(currencyPair)) {
                    continue;
                }

                String baseCurrency = Util.getBaseCurrency(currencyPair);
                String quoteCurrency = Util.getQuoteCurrency(currencyPair);

                // Only pairs in the active market whose coin is not the market currency itself
                if (!baseCurrency.equalsIgnoreCase(activeMarket) || quoteCurrency.equalsIgnoreCase(activeMarket)) {
                    continue;
                }

                Ticker ticker = tickers.get(currencyPair);

                // Both bid and ask must be present and positive; the bid drives profit and most
                // strategy values, and the ask is read by the LOWBB strategy.
                if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null || ticker.getLowestAsk().doubleValue() <= 0.0 || ticker.getHighestBid().doubleValue() <= 0.0) {
                    continue;
                }
                // Balances are keyed by the quote currency, the coin held for this pair; its
                // available amount is what a sell order would offer.
                CompleteBalance balance = evmeRoService.getCompleteBalances().get(quoteCurrency);

                if (balance == null || !balance.getDust().equals(DustState.FALSE) || balance.getAvailable().doubleValue() <= 0.0) {
                    continue;
                }

                List currencyPairOrderHistory = evmeRoService.getOrderHistory(currencyPair);
                AverageCalculator calculator = AverageCalculator.calculate(currencyPair,
                        repositoryService,
                        currencyPairOrderHistory,
                        balance,
                        ticker,
                        evmeRoService.getPairFee(currencyPair),
                        evmeRoService.getPairLeverage(currencyPair));


                // Pairs the calculator does not flag are skipped before any position is built, so
                // nothing is saved for them this pass.
                if (!calculator.isDisplayCoin()) {
                    continue;
                }


                double profit = StrategyRunnerHelper.calculateProfit(calculator.getAvgPrice().doubleValue(),
                        ticker.getHighestBid().doubleValue(),
                        calculator.getFee().doubleValue(),
                        calculator.getLeverage().doubleValue());

                DcaState buyWhileSellingState = runnerHelper.getDcaState(currencyPair, profit);
                // Short-circuit order matters: handleBuyWhileSelling is only called when the DCA
                // state is DISABLED, and a true result from it also skips the sell check.
                if (!buyWhileSellingState.equals(DcaState.DISABLED)
                        || runnerHelper.handleBuyWhileSelling(ConfigSection.PAIRS, currencyPair, ticker, 0, Optional.empty())) {
                    continue;
                }

                // A new entity is built on every pass; the profit must be set first because
                // applySellStrategies reads it as its starting profit.
                PositionEntity positionEntity = new PositionEntity();
                positionEntity.setProfit(profit);
                applySellStrategies(currencyPair, ticker, balance, calculator, positionEntity);
                // Reached after every return path in applySellStrategies, so positions stopped by
                // the BLOCKED, START DELAY or SET BOUGHT PRICE guards are still saved with that
                // status entry.
                repositoryService.savePosition(PositionCategory.PAIRS, positionEntity);
            }
            // Timestamp taken just before the checks started
            repositoryService.setLastUpdate(PositionCategory.PAIRS, newDataTimestamp);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void applySellStrategies(String currencyPair, Ticker ticker, CompleteBalance balance,     // NOSONAR
                                     AverageCalculator calculator, PositionEntity positionEntity) {
        // Holds one pass or fail result per evaluated letter; letters with no config or a DISABLED
        // strategy never get an entry. It feeds both the default AND rule and the formula
        // substitution.
        Map<Character, Boolean> strategyMap = new HashMap<>();
        List<StrategyDataEntity> sellStrategies = new ArrayList<>();

        // Overwritten by every SIGNAL letter, so with several SIGNAL letters only the last one is
        // logged and consumed after a sell.
        TradeSignal signal = null;

        double volume = runnerHelper.getVolume(currencyPair);
        double bid = ticker.getHighestBid().doubleValue();
        // Stays at the bid unless the order book branch below replaces it; this price is used by
        // the spread and HIGHBB checks and for the sell order itself.
        double sellingPrice = bid;
        double profit = positionEntity.getProfit();

        // Order book profit is only computed for positions above -0.5 profit and when the option
        // is enabled for pairs.
        if (profit > -0.5 && StrategyRunnerHelper.useOrderbookProfit(ConfigSection.PAIRS)) {
            List entries = evmeRoService.getOrderBook(currencyPair);
            Pair<Double, Double> orderbookValue = StrategyRunnerHelper.calculateOrderbookProfit(ConfigSection.PAIRS,
                    calculator.getAvgPrice().doubleValue(),
                    calculator.getFee().doubleValue(),
                    calculator.getLeverage().doubleValue(),
                    calculator.getTotalAmount().doubleValue(),
                    entries);
            // Keeps the lower of the two profits: with ticker profit 2.0 an order book value of
            // 1.4 gives 1.4, and 2.5 gives 2.0. The selling price is taken from the order book
            // regardless of which profit was kept.
            positionEntity.setOrderbookProfit(orderbookValue.getValue() > profit ? profit : orderbookValue.getValue());
            // From here on, GAIN, max profit, stop loss and the take-profit checks use this
            // possibly lowered value, while the entity's plain profit keeps the ticker value.
            profit = positionEntity.getOrderbookProfit();
            sellingPrice = orderbookValue.getKey();
        }

        positionEntity.setCurrencyPair(currencyPair);
        positionEntity.setCurrentPrice(bid);
        positionEntity.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
        positionEntity.setAverageCalculator(calculator);
        positionEntity.setSellStrategies(sellStrategies);
        positionEntity.setVolume(volume);
        // Every lookup below uses level 0; a letter counts only when it has a config and a
        // strategy other than DISABLED.
        for (char strategyLetter : EvmeRoService.strategyLetters) {
            if (runnerHelper.getStrategyConfig(ConfigSection.PAIRS, currencyPair, strategyLetter, 0) != null &&
                    runnerHelper.getStrategyHolder(ConfigSection.PAIRS, currencyPair, strategyLetter, 0).getStrategy() != StrategyType.DISABLED) {
                SignalResult signalResult = null;
                TradeStrategyHolder strategyHolder = runnerHelper.getStrategyHolder(ConfigSection.PAIRS, currencyPair, strategyLetter, 0);
                double entryValue = runnerHelper.getEntryValue(ConfigSection.PAIRS, currencyPair, strategyLetter, 0);
                double entryValueLimit = runnerHelper.getEntryValueLimit(ConfigSection.PAIRS, currencyPair, strategyLetter);
                // Entry name becomes the letter, a colon and the display name, for example "A: "
                // followed by that name.
                StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, strategyLetter + ": " + strategyHolder.getStrategyDisplayName(), strategyHolder.getStrategy());
                sellStrategyData.setEntryValue(entryValue);
                sellStrategyData.setEntryValueLimit(entryValueLimit);
                boolean isWithinLimit;
                switch (strategyHolder.getStrategy()) {
                    case SIGNAL:
                        signal = strategyCalculations.findSellSignal(strategyHolder.getStrategyLabel(), currencyPair);
                        signalResult = strategyCalculations.sellSignalCheck(signal, ticker, sellStrategyData, strategyHolder);
                        // The signal's client name is appended to the entry name unless the check
                        // reports a label mismatch.
                        if (signal != null && !signalResult.equals(SignalResult.FALSE_LABEL_MISMATCH)) {
                            sellStrategyData.setName(sellStrategyData.getName() + "-" + signal.getClientName());
                        }
                        isWithinLimit = signalResult.getBoolean();
                        break;
                    case SMACROSS:
                        signalResult = strategyCalculations.smaCrossCheck(strategyHolder.getStrategyLabel(), currencyPair, entryValue, entryValueLimit, sellStrategyData);
                        isWithinLimit = signalResult.getBoolean();
                        break;
                    case EMACROSS:
                        signalResult = strategyCalculations.emaCrossCheck(strategyHolder.getStrategyLabel(), currencyPair, entryValue, entryValueLimit, sellStrategyData);
                        isWithinLimit = signalResult.getBoolean();
                        break;
                    case DEMACROSS:
                        signalResult = strategyCalculations.doubleEmaCrossCheck(strategyHolder.getStrategyLabel(), currencyPair, entryValue, entryValueLimit, sellStrategyData);
                        isWithinLimit = signalResult.getBoolean();
                        break;
                    case HMACROSS:
                        signalResult = strategyCalculations.hullMaCrossCheck(strategyHolder.getStrategyLabel(), currencyPair, entryValue, entryValueLimit, sellStrategyData);
                        isWithinLimit = signalResult.getBoolean();
                        break;
                    case STOCHRSICROSS:
                        signalResult = strategyCalculations.stochRsiCrossCheck(strategyHolder.getStrategyLabel(), currencyPair, entryValue, entryValueLimit, sellStrategyData);
                        isWithinLimit = signalResult.getBoolean();
                        break;
                    case GAIN:
                        // With entry 1.5 and limit 3.0, a profit of 2.0 passes, 3.2 fails and 1.0
                        // fails; a limit of 0.0 means there is no upper bound.
                        isWithinLimit = profit >= entryValue;
                        if (isWithinLimit && entryValueLimit != 0.0) {
                            isWithinLimit = profit < entryValueLimit;
                        }
                        sellStrategyData.setCurrentValue(profit);
                        break;
                    case FIXEDPRICE:
                        Num fixedValue = strategyCalculations.strategyValueWithTicker(strategyHolder, currencyPair, ticker);
                        isWithinLimit = strategyCalculations.isValueWithinLimits(fixedValue, entryValue, entryValueLimit);
                        sellStrategyData.setCurrentValue(fixedValue.doubleValue());
                        break;
                    case SMASPREAD:
                    case SMAGAIN:
                        // The SPREAD and GAIN variants of each average share a check and are given
                        // the selling price, not the raw bid.
                        isWithinLimit = strategyCalculations.smaSpreadCheck(strategyHolder, currencyPair, sellingPrice, entryValue, entryValueLimit, sellStrategyData);
                        break;
                    case EMASPREAD:
                    case EMAGAIN:
                        isWithinLimit = strategyCalculations.emaSpreadCheck(strategyHolder, currencyPair, sellingPrice, entryValue, entryValueLimit, sellStrategyData);
                        break;
                    case DEMASPREAD:
                    case DEMAGAIN:
                        isWithinLimit = strategyCalculations.doubleEmaSpreadCheck(strategyHolder, currencyPair, sellingPrice, entryValue, entryValueLimit, sellStrategyData);
                        break;
                    case HMASPREAD:
                    case HMAGAIN:
                        isWithinLimit = strategyCalculations.hullMaSpreadCheck(strategyHolder, currencyPair, sellingPrice, entryValue, entryValueLimit, sellStrategyData);
                        break;
                    case PDLOW:
                    case PDCLOSE:
                    case PDHIGH:
                        Num currentPrice = strategyCalculations.strategyValue(strategyHolder, currencyPair);
                        Num percentage = NaN.NaN;
                        if (!currentPrice.isNaN() && !currentPrice.isZero()) {
                            // Percentage of the bid above the strategy value: a bid of 105 against
                            // a value of 100 gives 5.0. When the value is NaN or zero the
                            // percentage stays NaN and is still passed to the limit check.
                            percentage = NumConverter.fromDouble((bid / currentPrice.doubleValue() - 1) * 100);
                        }
                        isWithinLimit = strategyCalculations.isValueWithinLimits(percentage, entryValue, entryValueLimit);
                        sellStrategyData.setCurrentValue(percentage.doubleValue());
                        break;
                    case HIGHBB:
                        isWithinLimit = strategyCalculations.bollingerPercentAtLeast(strategyHolder.getStrategyLabel(), currencyPair, NumConverter.fromDouble(sellingPrice), entryValue, entryValueLimit, sellStrategyData);
                        break;
                    case LOWBB:
                        // Unlike HIGHBB, which uses the selling price, this band check is fed the
                        // lowest ask.
                        Num askPrice = NumConverter.fromPrice(ticker.getLowestAsk());
                        isWithinLimit = strategyCalculations.bollingerPercentLowerRange(strategyHolder.getStrategyLabel(), currencyPair, askPrice, entryValue, entryValueLimit, sellStrategyData).getBoolean();
                        break;
                    case LOWATRBAND:
                        Num lowAtrPrice = strategyCalculations.strategyValueWithTicker(strategyHolder, currencyPair, ticker);
                        // Same inputs as HIGHATRBAND but through the mode variant of the limit
                        // check, called with true.
                        isWithinLimit = strategyCalculations.isValueWithinLimitsMode(lowAtrPrice, entryValue, entryValueLimit, true);
                        sellStrategyData.setCurrentValue(lowAtrPrice.doubleValue());
                        break;
                    case HIGHATRBAND:
                        Num highAtrPrice = strategyCalculations.strategyValueWithTicker(strategyHolder, currencyPair, ticker);
                        isWithinLimit = strategyCalculations.isValueWithinLimits(highAtrPrice, entryValue, entryValueLimit);
                        sellStrategyData.setCurrentValue(highAtrPrice.doubleValue());
                        break;
                    case MACD:
                    case STOCHRSID:
                    case STOCHRSIK:
                    case STOCH:
                    case RSI:
                    case BBWIDTH:
                    case OBV:
                    case ATRPERCENTAGE:
                        Num currentStrategyValue = strategyCalculations.strategyValue(strategyHolder, currencyPair);
                        isWithinLimit = strategyCalculations.isValueWithinLimits(currentStrategyValue, entryValue, entryValueLimit);
                        sellStrategyData.setCurrentValue(currentStrategyValue.doubleValue());
                        break;
                    default:
                        // Strategy types without a case count as failed, which blocks a sell under
                        // the default AND rule.
                        isWithinLimit = false;
                        break;
                }
                sellStrategyData.setPositive(String.valueOf(isWithinLimit));
                if (signalResult != null) {
                    // For the strategies that return a SignalResult, the "true" or "false" text is
                    // replaced by the lower-case result name; LOWBB converts its result straight
                    // to a boolean, so it keeps the plain text.
                    sellStrategyData.setPositive(signalResult.name().toLowerCase(Locale.ROOT));
                }

                sellStrategies.add(sellStrategyData);
                strategyMap.put(strategyLetter, isWithinLimit);
            }
        }
        positionEntity.setSellStrategies(sellStrategies);

        // This entry only informs the display; it is added after the loop and has no effect on
        // strategyMap or the sell decision.
        if (calculator.getLeverage().doubleValue() > 1.0) {
            StrategyDataEntity leverageEntry = new StrategyDataEntity(OrderSide.SELL, String.format("LEVERAGE (%s)", calculator.getLeverage().doubleValue()));
            positionEntity.getSellStrategies().add(leverageEntry);
        }

        // Default rule: every evaluated letter must pass, and a pair with no evaluated letters
        // never sells by strategy.
        boolean formulaResult = !strategyMap.isEmpty() && !strategyMap.values().contains(false);

        String formulaLabel = runnerHelper.getSellFormula(ConfigSection.PAIRS, currencyPair, 0);
        String formula = formulaLabel;
        // Each letter in the formula is replaced by its result, so "A && B" with A passing and B
        // failing becomes "true && false"; the display label instead wraps each letter in a green
        // or red span.
        if (StringUtils.isNotBlank(formula)) {
            for (char key : strategyMap.keySet()) {
                String keyString = String.valueOf(key);
                formula = formula.replace(keyString, strategyMap.get(key) + "");
                if (strategyMap.get(key)) {
                    formulaLabel = formulaLabel.replace(keyString, String.format("<span class=\"tdgreen\">%s</span>", keyString));
                } else {
                    formulaLabel = formulaLabel.replace(keyString, String.format("<span class=\"red\">%s</span>", keyString));
                }
            }
            // A non-blank formula replaces the default AND result entirely.
            formulaResult = StrategyCalculations.evaluateBooleanFormula(formula);
            StrategyDataEntity formulaEntry = new StrategyDataEntity(OrderSide.SELL, "FORMULA - " + formulaLabel);
            formulaEntry.setPositive("");
            positionEntity.getSellStrategies().add(formulaEntry);
        }
        // Snapshot taken before trailing so the log below can tell when trailing held back a sell
        // that the strategies allowed.
        final boolean formulaResultFinal = formulaResult;
        boolean doSell = formulaResult;

        // Trailing receives the strategy result and may delay or change it.
        doSell = trailingHelper.checkTrailing(
                ConfigSection.PAIRS, currencyPair, ticker, positionEntity, doSell, 0);
        if (appPropertiesUtil.isExtraSignalsLog() && formulaResultFinal && !doSell && signal != null) {
            LogHelper.logThrottled(signal.getCurrencyPair() + "trailing", "Possibly trailing wtih a signal", 5, logger);
        }

        // The three guards below run in order: sell blocked, start delay, then a missing average
        // price. Each adds a "false" entry and returns before updatePosition and the overrides,
        // but the caller still saves the position.
        if (runnerHelper.isSellBlocked(currencyPair)) {
            StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, "BLOCKED");
            sellStrategyData.setPositive("false");
            positionEntity.getSellStrategies().add(sellStrategyData);
            return;
        }
        if (EvmeRoService.getWaitForDelay() > 0) {
            StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, String.format("START DELAY (%sm)", EvmeRoService.getWaitForDelay()));
            sellStrategyData.setPositive("false");
            positionEntity.getSellStrategies().add(sellStrategyData);
            return;
        }
        if (calculator.getAvgPrice().compareTo(BigDecimal.ZERO) <= 0) {
            StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, "SET BOUGHT PRICE");
            sellStrategyData.setPositive("false");
            positionEntity.getSellStrategies().add(sellStrategyData);
            return;
        }


        // With a max profit of 10, a profit of 10.2 forces a sell; all entries except those named
        // with "STATS-" are replaced by a single MAXPROFIT entry.
        if (!doSell && runnerHelper.isMaxProfitEnabled(ConfigSection.PAIRS, currencyPair, 0)) {
            boolean isProfitWithinLimit = profit >= runnerHelper.getMaxProfit(ConfigSection.PAIRS, currencyPair, 0);
            if (isProfitWithinLimit) {
                positionEntity.getSellStrategies().removeIf(s -> !s.getName().startsWith("STATS-"));
                StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, "MAXPROFIT");
                positionEntity.getSellStrategies().add(sellStrategyData);
                doSell = true;
            }
        }

        if (!doSell && runnerHelper.isStopLossEnabled(ConfigSection.PAIRS, currencyPair, 0)) {
            // Strict comparison: with a stop loss of -8, a profit of -8.5 sells and exactly -8
            // does not.
            boolean isLossWithinLimit = profit < runnerHelper.getStopLoss(ConfigSection.PAIRS, currencyPair, 0);
            if (isLossWithinLimit) {
                positionEntity.getSellStrategies().removeIf(s -> !s.getName().startsWith("STATS-"));
                StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, "STOPLOSS");
                positionEntity.getSellStrategies().add(sellStrategyData);
                doSell = true;
            }
        }
        // Always evaluated and given the position, even when a sell is already decided; its result
        // is only acted on when nothing else has triggered a sell.
        boolean isTrailingLossWithinLimit = runnerHelper.isTrailingStopLossTriggered(currencyPair, profit, ConfigSection.PAIRS, 0, positionEntity);

        if (!doSell && isTrailingLossWithinLimit) {
            positionEntity.getSellStrategies().removeIf(s -> !s.getName().startsWith("STATS-"));
            StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, "TRAILING STOPLOSS");
            positionEntity.getSellStrategies().add(sellStrategyData);
            doSell = true;
        }

        // Unlike the checks above, both take-profit checks run even when doSell is already true
        // and are given that flag; when one fires, its entry replaces the others.
        if (runnerHelper.isTakeProfitTriggered(currencyPair, profit, ConfigSection.PAIRS, doSell, 0)) {
            positionEntity.getSellStrategies().removeIf(s -> !s.getName().startsWith("STATS-"));
            StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, "TAKEPROFIT");
            positionEntity.getSellStrategies().add(sellStrategyData);
            doSell = true;
        }

        if (runnerHelper.isTakeProfitSafetyTriggered(currencyPair, profit, ConfigSection.PAIRS, doSell, 0, positionEntity)) {
            positionEntity.getSellStrategies().removeIf(s -> !s.getName().startsWith("STATS-"));
            StrategyDataEntity sellStrategyData = new StrategyDataEntity(OrderSide.SELL, "TAKEPROFIT SAFETY");
            positionEntity.getSellStrategies().add(sellStrategyData);
            doSell = true;
        }

        // The position is updated before any order is placed.
        runnerHelper.updatePosition(positionEntity);

        if (doSell) {
            double before = evmeRoService.getBalanceForActiveMarket();
            double openOrder = util.getTotalCurrentValue();
            // Before is the active-market balance; after adds the value of open orders. Both are
            // passed to registerSell.
            double after = before + openOrder;
            // Offers the whole available balance at the selling price, which is the bid or the
            // order book price.
            OrderResult orderResult = evmeRoService.placeSellOrder(positionEntity,
                    currencyPair,
                    BigDecimal.valueOf(sellingPrice),
                    balance.getAvailable(),
                    OrderCause.NORMAL);
            // A sell is registered only when at least one trade resulted, and the signal is only
            // consumed when nothing was left unfilled.
            if (orderResult.getResultingTrades().size() > 0) {
                runnerHelper.registerSell(positionEntity, orderResult, before, after);
                if (orderResult.getAmountUnfilled().compareTo(BigDecimal.ZERO) == 0) {
                    runnerHelper.consumeSignal(signal);
                }
            }
        }
    }
}
