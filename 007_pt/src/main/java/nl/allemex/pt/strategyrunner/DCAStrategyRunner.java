/*
 * Runs the DCA cycle for positions that are already held: on a fixed schedule it walks the pairs
 * and skips any with a dust state other than FALSE or with no available balance. For each
 * remaining pair it builds an average cost and a profit figure from order history, balance and
 * ticker, and refreshes that pair's monitoring object. It then evaluates the sell side before the
 * buy side on that same object and saves it. Every configured strategy letter must agree before a
 * sell or buy goes through, and a chain of override and blocker rows decides what is shown and
 * whether an order is placed. The activeMarkets set is rebuilt at the start of each run and read
 * by the buy side to cap how many markets may receive further DCA buys.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.map.generic.DustState;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.DCAMonitoringData;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.utils.JsonUtil;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.OrderMode;
import nl.allemex.pt.utils.enums.PriceDirection;
import nl.allemex.pt.utils.enums.SignalResult;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.TradeSide;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.ta4j.core.Decimal;

@Component
public class DCAStrategyRunner extends BaseStrategyRunner {
    private static final Logger log = LogManager.getLogger(DCAStrategyRunner.class);
    private final TelegramService telegramService;
    private final DiscordService discordService;

    private final StrategyCalculations strategyCalculations;
    /**
     * Markets allowed to take further DCA buys while the max-DCA-pairs option is on. It is rebuilt
     * by refreshActiveMarkets at the start of every run and read only through
     * isMaxDcaPairsReached. It is empty whenever the option is off.
     */
    private Set<String> activeMarkets = new HashSet<>();

    @Autowired
    public DCAStrategyRunner(
        EvmeRoService evmeRoService,
        StrategyRunnerHelper strategyRunnerHelper,
        TrailingHelper trailingHelper,
        StrategyCalculations strategyCalculations,
        TelegramService telegramService,
        DiscordService discordService
    ) {
        super(evmeRoService, strategyRunnerHelper, trailingHelper);
        this.strategyCalculations = strategyCalculations;
        this.telegramService = telegramService;
        this.discordService = discordService;
    }

    /**
     * With fixedDelay, Spring starts the next run 5000 ms after the previous run has finished, and
     * the first run 500 ms after startup. Runs of this method therefore never overlap one another.
     */
    @Scheduled(fixedDelay = 5000, initialDelay = 500)
    public void checkDCAStrategy()
    {
        // Collects the monitoring objects of every pair fully processed in this run. It is created
        // fresh on each run, so only this run's pairs are in it when it is handed to removeDCAdata
        // in the loop's second callback.
        Set<DCAMonitoringData> dcaData = ConcurrentHashMap.newKeySet();

        // While anything is blocked, the whole run is skipped. No monitoring data is saved, backed
        // up or passed to removeDCAdata for that run.
        if (StrategyRunnerHelper.isAnyBlocked() || EvmeRoService.isTradingBlocked())
        {
            return;
        }

        // Must run before the pair loop so that the max-DCA-pairs check in checkBuyStrategies sees
        // this run's set of allowed markets.
        refreshActiveMarkets();

        // check strategies
        runPairLoop(
            (market, tickerResponse, balance) ->
            {
                // if there is no DUST state then this is a bought pair so we need to do DCA
                if (!balance.getDust().equals(DustState.FALSE))
                {
                    return;
                }
                else if (balance.getAvailable().doubleValue() <= 0)
                {
                    // A zero or negative available balance is skipped as well, so only pairs with
                    // a dust state of exactly FALSE and a positive balance go on to the DCA
                    // checks.
                    return;
                }

                // create DCA data object
                DCAMonitoringData dcaLastData = strategyRunnerHelper.getDcaMonitoringData(market);
                DCAMonitoringData dcaCurrentData;

                // add the dca data
                Map mapData = evmeRoService.getOrderHistory(Util.getCurrency(market), market);
                // The order history fetched above is passed into getPairOrders. AverageCalculator
                // then combines those orders with the balance, the ticker, the pair cost and the
                // pair amount into the average price, fee, total amount and total cost used by
                // both the sell and the buy checks.
                Map<String, Object> orderbookPair = evmeRoService.getPairOrders(market, "-1", mapData);
                AverageCalculator averageCalculator = AverageCalculator.calculate(
                    market,
                    orderbookPair,
                    balance,
                    tickerResponse,
                    evmeRoService.getPairCost(market),
                    evmeRoService.getPairAmount(market)
                );

                // Profit is measured against the highest bid, the price a sell would get, and net
                // of the calculated fee. It is computed before the state check because getDcaState
                // takes it as an input.
                double calculatedProfit = StrategyRunnerHelper.calculateProfit(
                    averageCalculator.getAvgPrice().doubleValue(),
                    tickerResponse.getHighestBid().doubleValue(),
                    averageCalculator.getFee().doubleValue()
                );

                // check if we are enabled
                if (!strategyRunnerHelper.getDcaState(market, calculatedProfit).equals(DcaState.ENABLED))
                {
                    // If the DCA state is anything other than ENABLED, the pair returns early. It
                    // is neither added to dcaData nor saved in this run.
                    return;
                }
                else if (strategyRunnerHelper.isMarketExcluded(TradingFile.DCA, market, tickerResponse))
                {
                    return;
                }

                // update monitoring data
                dcaCurrentData = dcaLastData;
                // dcaCurrentData is the same object that the helper returned, not a copy. The
                // setters below therefore update the stored monitoring object in place, and fields
                // not set here, such as bought times and order number, carry over from earlier
                // runs.
                dcaCurrentData.setMarket(market);
                dcaCurrentData.setCurrentPrice(tickerResponse.getHighestBid().doubleValue());
                dcaCurrentData.setPercChange(evmeRoService.getPercentageChange(tickerResponse).doubleValue());
                dcaCurrentData.setAverageCalculator(averageCalculator);

                dcaCurrentData.setProfit(calculatedProfit);
                dcaCurrentData.setVolume(strategyRunnerHelper.getVolume(market));

                String boughtTimesFromFile = Util.readConfigValue(TradingFile.HOTCONFIG, String.format("%s_DCA_set_buy_times", Util.toConfigName(market)));

                // A hot-config value overrides the bought-times counter. NumberUtils.toInt returns
                // 0 for text that is not a number, so "abc" resets the count to 0. A negative
                // value such as "-1" fails the >= 0 test and leaves the stored count unchanged.
                if (boughtTimesFromFile != null && NumberUtils.toInt(boughtTimesFromFile) >= 0)
                {
                    dcaCurrentData.setBoughtTimes(NumberUtils.toInt(boughtTimesFromFile));
                }

                // The same max cost is used by the stop-loss limit check on the sell side and by
                // the MAX COST REACHED blocker on the buy side.
                double maxCost = strategyRunnerHelper.getMaxCost(market);

                // see if we should sell / buy
                checkSellStrategies(maxCost, market, tickerResponse, balance, averageCalculator, dcaCurrentData);
                // Both checks run on every pass in this order on the same monitoring object. The
                // buy check runs whether or not the sell check placed an order.
                checkBuyStrategies(maxCost, market, tickerResponse, averageCalculator, dcaCurrentData);

                // add buy data to the set
                dcaData.add(dcaCurrentData);

                //save monitoring data
                Util.getEvmeRoData().backupDCAdata(dcaCurrentData);
                // The object is backed up before it is saved, so the backup call always receives
                // the updated state from this pass.
                Util.getEvmeRoData().saveDCAdata(dcaCurrentData);
            },
            () -> Util.getEvmeRoData().removeDCAdata(dcaData));
    }

    @Override
    protected TradingFile getTradingFile() {
        return TradingFile.DCA;
    }

    /**
     * Builds one sell row per configured strategy letter and combines the results with AND. It
     * feeds that result to the sell trailing check, then applies the override chain: start delay,
     * missing GAIN, max profit, stop loss and take profit. If the trailing check or an override
     * fires, it sells the whole available balance at the highest bid, or at the orderbook-derived
     * price when the orderbook check ran. The sell is recorded only when the exchange reports
     * resulting trades.
     */
    @SuppressWarnings("unchecked")
    private void checkSellStrategies(double maxCost, String market, Ticker ticker, CompleteBalance balance, AverageCalculator ac, DCAMonitoringData dcaData)
    {
        // initialize
        BigDecimal currentPrice = ticker.getLowestAsk();
        // This starts as the ticker's highest bid but is replaced by the orderbook-derived price
        // when the orderbook check runs. That derived price is also the price used for the sell
        // order.
        double highestBid = ticker.getHighestBid().doubleValue();
        List<Boolean> results = new ArrayList<>();
        List<StrategyData> strategyDataList = new ArrayList<>();
        boolean gainSpecified = false;

        // These figures describe the next DCA level (bought times + 1) and are used only to decide
        // whether stop loss may apply. Example: total amount 200 with a buy percentage of 50 gives
        // dcaAmount 100. At an ask of 0.5 that is ppc 50, and with a total cost of 120 the
        // resulting tc is 170.
        double dcaTrigger = strategyRunnerHelper.getDcaBuyPercentage(market, dcaData.getBoughtTimes() + 1);
        double dcaAmount = ac.getTotalAmount().doubleValue() * dcaTrigger / 100;
        double bb = strategyRunnerHelper.getAvailableBalance(TradingFile.DCA);
        double ppc = dcaAmount * currentPrice.doubleValue();
        double tc = ac.getTotalCost().doubleValue() + ppc;
        double calculatedProfit = dcaData.getProfit();
        // Without the orderbook check, the GAIN strategy, max profit and take profit all compare
        // against the plain calculated profit.
        double orderbookProfit = calculatedProfit;

        // orderbook related dca stuff
        // ----------------------------------
        // check orderbook if enabled
        if (calculatedProfit > 0 && StrategyRunnerHelper.isOrderbookCheckEnabled(TradingFile.DCA))
        {
            // The orderbook is only consulted while the position is in profit. It reads the buy
            // side, and a missing "buy" entry yields an empty list.
            List<Map> smaOrders = (List<Map>) evmeRoService.getOrderbook(market).getOrDefault("buy", Collections.EMPTY_LIST);

            Pair<Double, Double> pair = StrategyRunnerHelper.calculateOrderbookProfit(
                TradingFile.DCA,
                ac.getAvgPrice().doubleValue(),
                ac.getFee().doubleValue(),
                ac.getTotalAmount().doubleValue(),
                smaOrders
            );

            // The key becomes the sell price. The profit is capped at the calculated profit, so it
            // is the smaller of the two. Example: calculated 2.0 with orderbook 1.4 gives 1.4,
            // while an orderbook value of 2.5 gives 2.0.
            highestBid = pair.getKey();
            orderbookProfit = (pair.getValue() > calculatedProfit) ? calculatedProfit : pair.getValue();

            dcaData.setOrderbookProfit(orderbookProfit);
        }


        // check strategy signals
        for (char strategyLetter : EvmeRoService.strategyLetters) {

            // A letter with no sell strategy, or with a DISABLED one, adds neither a row nor a
            // result. Such letters do not count against the all-true rule.
            if (
                strategyRunnerHelper.getSellStrategy(TradingFile.DCA, market, strategyLetter) == null
                || strategyRunnerHelper.getSellStrategyHolder(TradingFile.DCA, market, strategyLetter).getStrategy() == StrategyType.DISABLED
            ) {
                continue;
            }

            SignalResult sideResult = null;
            boolean result = false;

            // get other variables
            TradeStrategyHolder tradeStrategyHolder = strategyRunnerHelper.getSellStrategyHolder(TradingFile.DCA, market, strategyLetter);
            // Sell values are looked up by the current bought times, whereas the buy side looks
            // them up by bought times + 1.
            double value = strategyRunnerHelper.getSellValue(market, strategyLetter, dcaData.getBoughtTimes());
            double extraValue = strategyRunnerHelper.getSellValueLimit(market, strategyLetter, dcaData.getBoughtTimes());

            // create sell data object
            StrategyData sellStrategyData = new StrategyData(TradeSide.SELL, tradeStrategyHolder.getStrategyDisplayName(), tradeStrategyHolder.getStrategy());
            sellStrategyData.setEntryValue(value);
            sellStrategyData.setEntryValueLimit(extraValue);

            // check specific strategy
            switch (tradeStrategyHolder.getStrategy()) {
                case GAIN:
                    // check strategy
                    result = orderbookProfit >= value;

                    sellStrategyData.setCurrentValue(orderbookProfit);

                    // Records that at least one GAIN letter exists. Without one, the check after
                    // the loop clears all rows and never sells.
                    gainSpecified = true;
                    break;
                case DISABLED:
                    break;
                case LOWBB:
                    // LOWBB on the sell side uses the lowest ask and passes 0 instead of
                    // extraValue as its limit.
                    result = strategyCalculations.checkLowBB(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        Decimal.valueOf(ticker.getLowestAsk()),
                        value,
                        0d,
                        sellStrategyData
                    ).getBoolean();
                    break;
                case HIGHBB:
                    result = strategyCalculations.checkHighBBSell(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        Decimal.valueOf(highestBid),
                        value,
                        extraValue,
                        sellStrategyData
                    );
                    break;
                case PDHIGH:
                    Decimal pdhigh = strategyCalculations.getIndicatorValue(tradeStrategyHolder, market);

                    Decimal spreadEMA = Decimal.NaN;
                    // Percentage distance of the sell price from the indicator. Example: a bid of
                    // 105 against an indicator of 100 gives 5.0. The value stays NaN when the
                    // indicator is NaN or zero, which avoids a division by zero.
                    if (!pdhigh.isNaN() && !pdhigh.isZero()) {
                        spreadEMA = Decimal.valueOf(((highestBid / pdhigh.doubleValue()) - 1) * 100.0d);
                    }
                    result = strategyCalculations.checkSellValue(spreadEMA, value, extraValue);

                    sellStrategyData.setCurrentValue(spreadEMA.doubleValue());
                    break;
                case BBWIDTH:
                case OBV:
                case MACD:
                    Decimal obvDecimal = strategyCalculations.getIndicatorValue(tradeStrategyHolder, market);
                    result = strategyCalculations.checkSellValue(obvDecimal, value, extraValue);

                    sellStrategyData.setCurrentValue(obvDecimal.doubleValue());
                    break;
                case RSI:
                case STOCH:
                case STOCHRSI:
                case STOCHRSIK:
                case STOCHRSID:
                    Decimal rsiDecimal = strategyCalculations.getIndicatorValue(tradeStrategyHolder, market);
                    result = strategyCalculations.checkSellValue(rsiDecimal, value, extraValue);

                    sellStrategyData.setCurrentValue(rsiDecimal.doubleValue());
                    break;
                case SMASPREAD:
                case SMAGAIN:
                    result = strategyCalculations.checkSmaSell(tradeStrategyHolder, market, highestBid, value, extraValue, sellStrategyData);
                    break;
                case EMASPREAD:
                case EMAGAIN:
                    result = strategyCalculations.checkEmaSell(tradeStrategyHolder, market, highestBid, value, extraValue, sellStrategyData);
                    break;
                case SMACROSS:
                    sideResult = strategyCalculations.checkSmaCrossSell(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        value,
                        extraValue,
                        sellStrategyData);
                    // Cross strategies keep their SignalResult in sideResult so that its name can
                    // be shown on the row further down.
                    result = sideResult.getBoolean();
                    break;
                case EMACROSS:
                    sideResult = strategyCalculations.checkEmaCrossSell(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        value,
                        extraValue,
                        sellStrategyData);
                    result = sideResult.getBoolean();
                    break;
                case STOCHRSICROSS:
                    sideResult = strategyCalculations.checkStochRsiCrossSell(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        value,
                        extraValue,
                        sellStrategyData);
                    result = sideResult.getBoolean();
                    break;
                case ANDERSON:
                default:
                    // ANDERSON and any type not listed always yield false on the sell side. A
                    // configured letter of such a type therefore blocks every strategy-based sell.
                    result = false;
                    break;
            }

            // get positive result
            sellStrategyData.setPositive(String.valueOf(result));

            // add to lists
            strategyDataList.add(sellStrategyData);
            results.add(result);

            // override value so it shows as green/red in ui
            if (sideResult != null) {
                // Only cross strategies set sideResult, so only their rows show the lowercase
                // signal name instead of "true" or "false".
                sellStrategyData.setPositive(String.valueOf(sideResult.name().toLowerCase(Locale.ROOT)));
            }
        }

        dcaData.setSellStrategies(strategyDataList);
        // An empty result list gives false, so a pair with no configured sell letters never sells
        // through the strategies alone.
        boolean sell = !results.isEmpty() && !results.contains(false);

        // see if we need to allow this to drop
        boolean tsldrop = trailingHelper.checkSellTrailing(TradingFile.DCA, market, dcaData, sell);

        // The trailing helper has already seen this pass's sell flag before the start-delay
        // return. The return then skips max profit, stop loss, take profit and the order itself.
        if (EvmeRoService.getWaitForDelay() > 0) {
            String message = String.format("START DELAY (%sm)", EvmeRoService.getWaitForDelay());
            StrategyData strategyData = new StrategyData(TradeSide.SELL, message);
            strategyData.setPositive(String.valueOf(false));

            dcaData.getSellStrategies().add(strategyData);
            return;
        }
        else if (!gainSpecified) {
            // Without a GAIN letter, all strategy rows are replaced by a single notice row. The
            // return also skips take profit and any sell.
            dcaData.getSellStrategies().clear();

            String message = "SPECIFY A GAIN";
            StrategyData strategyData = new StrategyData(TradeSide.SELL, message);

            dcaData.getSellStrategies().add(strategyData);
            return;
        }
        else if (!tsldrop) {
            // Max profit forces a sell even when trailing did not fire. Example: with a max profit
            // of 10 and an orderbook profit of 11, tsldrop becomes true.
            if (strategyRunnerHelper.isMaxProfitEnabled(TradingFile.DCA, market) && orderbookProfit >= strategyRunnerHelper.getMaxProfit(TradingFile.DCA, market)) {
                dcaData.getSellStrategies().clear();

                String message = "MAXPROFIT";
                StrategyData strategyData = new StrategyData(TradeSide.SELL, message);

                dcaData.getSellStrategies().add(strategyData);
                tsldrop = true;
            }
            else if (strategyRunnerHelper.isStopLossEnabled(TradingFile.DCA, market))
            {
                // check limits
                boolean stopLoss = calculatedProfit < strategyRunnerHelper.getStopLoss(TradingFile.DCA, market);
                // Stop loss only applies once DCA cannot continue: the unrestricted option is on,
                // max buy times is reached, the next buy's cost would reach max cost, or the
                // balance cannot cover the next buy. Using the earlier example, a balance of 40
                // below ppc 50 counts as not enough money.
                boolean maxCostReached = isMaxCostReached(maxCost, tc);
                boolean notEnoughMoney = isLessThan(bb, ppc);

                if (strategyRunnerHelper.isStopLossUnrestricted() || hasMaxBuyTimes(market, dcaData) || maxCostReached || notEnoughMoney) {
                    // check strategy result
                    if (stopLoss) {
                        String message = "STOPLOSS";

                        // The stop-loss row replaces the whole list instead of clearing and
                        // appending to it.
                        List<StrategyData> strategyData = new ArrayList<>();
                        strategyData.add(new StrategyData(TradeSide.SELL, message));

                        dcaData.setSellStrategies(strategyData);
                        tsldrop = true;
                    }
                } else {
                    // if we are not using all buy limits then set false
                    results.clear();
                    results.add(false);
                }
            }
        }

        // check takeprofit
        if (strategyRunnerHelper.isTakeProfitTriggered(market, orderbookProfit, TradingFile.DCA, tsldrop)) {
            // Take profit is checked last and receives the current tsldrop, so it can still
            // trigger a sell when nothing earlier did.
            dcaData.getSellStrategies().clear();

            String message = "TAKEPROFIT";
            StrategyData strategyData = new StrategyData(TradeSide.SELL, message);

            dcaData.getSellStrategies().add(strategyData);
            tsldrop = true;
        }

        if (tsldrop) {
            // The sell uses highestBid, which may be the orderbook-derived price, together with
            // the full available balance.
            BigDecimal price = BigDecimal.valueOf(highestBid);
            CompleteBalance balanceToUse = balance;

            OrderResult orderResult = evmeRoService.sell(
                dcaData,
                market,
                price,
                balanceToUse.getAvailable(),
                OrderMode.NORMAL
            );

            // When there are no resulting trades, nothing is registered. The pair keeps its state
            // and is evaluated again on the next run.
            if (orderResult.getResultingTrades().size() > 0)
            {
                strategyRunnerHelper.registerSell(dcaData, orderResult, evmeRoService.getBalanceForActiveMarket());
                strategyRunnerHelper.onPairSold(market);
            }
        }
    }

    /**
     * Evaluates every configured buy letter for the next DCA level, applies the candle check and
     * the dip trigger to each, and stores the rows. A chain of blockers then adds one notice row
     * and stops, checked in this order: start delay, max DCA pairs, SOM state, missing trigger,
     * panic sell, timeouts, max buy times, volume, spread, change limits, balance, max cost and
     * dust. Only when no blocker applies and the trailing check fires does it check orderbook
     * depth and sell walls and then place a buy at the lowest ask.
     */
    private void checkBuyStrategies(Double maxCost, String market, Ticker ticker, AverageCalculator ac, DCAMonitoringData dcaData)
    {
        // initialize
        List<Boolean> results = new ArrayList<>();
        List<StrategyData> strategyDataList = new ArrayList<>();
        // Trigger and dip both refer to the next buy level. Dip is the lowest ask measured against
        // the position's average price.
        double triggerValue = strategyRunnerHelper.getDcaTrigger(market, dcaData.getBoughtTimes() + 1);
        double dipPercentage = strategyRunnerHelper.calculateDipPercentage(ac.getAvgPrice().doubleValue(), ticker.getLowestAsk().doubleValue());

        for (char strategyLetter : EvmeRoService.strategyLetters) {

            if (
                strategyRunnerHelper.getBuyStrategy(TradingFile.DCA, market, strategyLetter) == null
                || strategyRunnerHelper.getBuyStrategyHolder(TradingFile.DCA, market, strategyLetter).getStrategy() == StrategyType.DISABLED
            ) {
                continue;
            }

            // init vars
            SignalResult sideResult = null;
            double value;
            double extraValue;

            // get other variables
            TradeStrategyHolder tradeStrategyHolder = strategyRunnerHelper.getBuyStrategyHolder(TradingFile.DCA, market, strategyLetter);
            PriceDirection priceDirection = strategyRunnerHelper.getPriceDirection(TradingFile.DCA, market, strategyLetter);
            value = strategyRunnerHelper.getBuyValue(market, strategyLetter, dcaData.getBoughtTimes() + 1);
            extraValue = strategyRunnerHelper.getBuyValueLimit(market, strategyLetter, dcaData.getBoughtTimes() + 1);

            // save triggerdip
            dcaData.setBuyProfit(dipPercentage);

            // create buy data object
            StrategyData buyStrategyData = new StrategyData(TradeSide.BUY, tradeStrategyHolder.getStrategyDisplayName(), tradeStrategyHolder.getStrategy());

            // Anderson gets no entry value
            if (!tradeStrategyHolder.getStrategy().equals(StrategyType.ANDERSON)) {
                // ANDERSON rows carry only the trigger value and no entry values.
                buyStrategyData.setEntryValue(value);
                buyStrategyData.setEntryValueLimit(extraValue);
            }
            buyStrategyData.setTriggerValue(triggerValue);
            // Each row starts as false, and the strategy checks may then update it.
            buyStrategyData.setPositive(String.valueOf(false));

            // check specific strategy
            switch (tradeStrategyHolder.getStrategy()) {
                case LOWBB:
                    sideResult = strategyCalculations.checkLowBB(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        Decimal.valueOf(ticker.getLowestAsk()),
                        value,
                        extraValue,
                        buyStrategyData);
                    break;
                case HIGHBB:
                    sideResult = strategyCalculations.checkHighBBBuy(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        Decimal.valueOf(ticker.getLowestAsk()),
                        value,
                        extraValue,
                        buyStrategyData);
                    break;
                case PDHIGH:
                    Decimal pdhigh = strategyCalculations.getIndicatorValue(tradeStrategyHolder, market);

                    Decimal spreadEMA = Decimal.NaN;
                    // PDHIGH on the buy side uses the current price stored in the main loop, which
                    // is the highest bid, and not the lowest ask.
                    if (!pdhigh.isNaN() && !pdhigh.isZero()) {
                        spreadEMA = Decimal.valueOf(((dcaData.getCurrentPrice() / pdhigh.doubleValue()) - 1) * 100.0d);
                    }
                    sideResult = strategyCalculations.checkBuyValue(spreadEMA, value, extraValue, buyStrategyData);
                    break;
                case BBWIDTH:
                case RSI:
                case STOCH:
                case STOCHRSI:
                case STOCHRSIK:
                case STOCHRSID:
                    Decimal rsiDecimal = strategyCalculations.getIndicatorValue(tradeStrategyHolder, market);

                    // When the price direction is UP, the normal comparison is used. Any other
                    // direction uses the inverted comparison.
                    if (priceDirection.equals(PriceDirection.UP)) {
                        // used for normal indicators
                        sideResult = strategyCalculations.checkBuyValue(
                            rsiDecimal,
                            value,
                            extraValue,
                            buyStrategyData);
                    } else {
                        // used inversed
                        sideResult = strategyCalculations.checkBuyValueInverted(
                            rsiDecimal,
                            value,
                            extraValue,
                            buyStrategyData);
                    }
                    break;
                case MACD:
                    Decimal macdDecimal = strategyCalculations.getIndicatorValue(tradeStrategyHolder, market);

                    sideResult = strategyCalculations.checkBuyValue(
                        macdDecimal,
                        value,
                        extraValue,
                        buyStrategyData);
                    break;
                case OBV:
                    Decimal obvDecimal = strategyCalculations.getIndicatorValue(tradeStrategyHolder, market);

                    sideResult = strategyCalculations.checkBuyValue(
                        obvDecimal,
                        value,
                        extraValue,
                        buyStrategyData
                    );
                    break;
                case EMASPREAD:
                    sideResult = strategyCalculations.checkEmaBuy(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        ticker.getLowestAsk().doubleValue(),
                        value,
                        extraValue,
                        true,
                        buyStrategyData);
                    break;
                case EMAGAIN:
                    sideResult = strategyCalculations.checkEmaBuy(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        ticker.getLowestAsk().doubleValue(),
                        value,
                        extraValue,
                        false,
                        buyStrategyData);
                    break;
                case SMASPREAD:
                    sideResult = strategyCalculations.checkSmaBuy(tradeStrategyHolder.getStrategyLabel(),
                        market,
                        ticker.getLowestAsk().doubleValue(),
                        value,
                        extraValue,
                        true,
                        buyStrategyData);
                    break;
                case SMAGAIN:
                    sideResult = strategyCalculations.checkSmaBuy(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        ticker.getLowestAsk().doubleValue(),
                        value,
                        extraValue,
                        false,
                        buyStrategyData);
                    break;
                case SMACROSS:
                    sideResult = strategyCalculations.checkSmaCrossBuy(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        value,
                        extraValue,
                        buyStrategyData);
                    break;
                case EMACROSS:
                    sideResult = strategyCalculations.checkEmaCrossBuy(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        value,
                        extraValue,
                        buyStrategyData);
                    break;
                case STOCHRSICROSS:
                    sideResult = strategyCalculations.checkStochRsiCrossBuy(
                        tradeStrategyHolder.getStrategyLabel(),
                        market,
                        value,
                        extraValue,
                        buyStrategyData);
                    break;
                case LOSS:
                    sideResult = strategyCalculations.checkLoss(
                        ticker,
                        value,
                        extraValue,
                        buyStrategyData);
                    break;
                case ANDERSON:
                    boolean result = dipPercentage < triggerValue;

                    sideResult = (result) ? SignalResult.TRUE : SignalResult.FALSE;
                    // ANDERSON first requires the dip to be below the trigger, and only then asks
                    // checkAnderson. Example: with a trigger of -5 and a dip of -6, checkAnderson
                    // decides. With a dip of -4, the result stays FALSE.
                    if (sideResult.getBoolean()) {
                        sideResult = strategyCalculations.checkAnderson(
                            dipPercentage,
                            triggerValue,
                            buyStrategyData,
                            dcaData
                        );
                    }
                    break;
                case DISABLED:
                default:
                    sideResult = SignalResult.FALSE;
                    break;
            }

            // do a candlecheck
            if (strategyRunnerHelper.isCandleCheckEnabled(TradingFile.DCA, market, strategyLetter)) {
                // The candle check runs after the strategy check and can replace its signal for
                // that letter.
                sideResult = strategyRunnerHelper.applyCandleCheck(
                    TradingFile.DCA,
                    market,
                    buyStrategyData,
                    tradeStrategyHolder.getStrategy(),
                    sideResult
                );
            }

            // determine buy or not depending on trigger value
            if (sideResult.equals(SignalResult.TRUE) && !tradeStrategyHolder.getStrategy().equals(StrategyType.ANDERSON))
            {
                // The dip trigger is applied only to signals that are TRUE, so it can turn a TRUE
                // into FALSE but can never turn a FALSE into TRUE. ANDERSON is excluded because it
                // has already compared dip and trigger.
                sideResult = resolveSignal(sideResult, triggerValue, dipPercentage);
            }

            // add to lists
            strategyDataList.add(buyStrategyData);
            // A signal other than TRUE or FALSE contributes whatever getBoolean returns for it.
            results.add(sideResult.getBoolean());
        }
        dcaData.setBuyStrategies(strategyDataList);

        // see if a trigger percentage has been set and/or check if we need skip waiting for this re-buy
        if (EvmeRoService.getWaitForDelay() > 0) {
            String message = String.format("START DELAY (%sm)", EvmeRoService.getWaitForDelay());
            StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
            strategyData.setPositive(String.valueOf(false));

            dcaData.getBuyStrategies().add(strategyData);
        }
        else if (isMaxDcaPairsReached(market))
        {
            // The market is outside the allowed set built by refreshActiveMarkets, so no further
            // DCA buys are made for it.
            String message = "MAX DCA PAIRS";
            StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
            strategyData.setPositive(String.valueOf(false));

            dcaData.getBuyStrategies().add(strategyData);
        }
        else if (strategyRunnerHelper.getSomState(market).equals(DcaState.ENABLED))
        {
            String message = "SOM ENABLED";
            StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
            strategyData.setPositive(String.valueOf(false));

            dcaData.getBuyStrategies().add(strategyData);
        }
        else if (strategyRunnerHelper.getSomState(market).equals(DcaState.UNKNOWN))
        {
            String message = "SOM STATE UNKNOWN";
            StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
            strategyData.setPositive(String.valueOf(false));

            dcaData.getBuyStrategies().add(strategyData);
        }
        // no trigger set for this buy level
        else if (triggerValue == 0 || triggerValue == -999.0)
        {
            // Both 0 and -999.0 are treated as no trigger configured for this buy level.
            String message = "NO DCA BUY TRIGGER";
            StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
            strategyData.setPositive(String.valueOf(false));

            dcaData.getBuyStrategies().add(strategyData);
        }
        else
        {
            // Empty only when no letter had a buy strategy. Processing still continues, but the
            // empty results list later makes the buy flag false.
            if (dcaData.getBuyStrategies().isEmpty()) {
                String message = "NO BUY STRATEGY";
                StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                strategyData.setPositive(String.valueOf(false));

                dcaData.getBuyStrategies().add(strategyData);
            }

            // From here only one blocker row is added, and the first matching condition wins.
            if (strategyRunnerHelper.isPanicSellEnabled(TradingFile.DCA, market)) {
                String message = "PANIC SELL ENABLED";
                StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                strategyData.setPositive(String.valueOf(false));

                dcaData.getBuyStrategies().add(strategyData);
            }
            else if (evmeRoService.isInStopLossTimeout(market)) {
                String message = "STOP LOSS TIMEOUT";
                StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                strategyData.setPositive(String.valueOf(false));

                dcaData.getBuyStrategies().add(strategyData);
            }
            else if (evmeRoService.getRebuyTimeout(market) > 0) {
                String message = String.format("REBUY TIMEOUT (%sm)", evmeRoService.getRebuyTimeout(market));
                StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                strategyData.setPositive(String.valueOf(false));

                dcaData.getBuyStrategies().add(strategyData);
            }
            // max buy times reached
            else if (hasMaxBuyTimes(market, dcaData)) {
                String message = "MAX BUY TIMES";
                StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                strategyData.setPositive(String.valueOf(false));

                dcaData.getBuyStrategies().add(strategyData);
            }
            else if (dcaData.getVolume() < strategyRunnerHelper.getMinBuyVolume(TradingFile.DCA, market)) {
                String message = "MIN BUY VOLUME";
                StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                strategyData.setPositive(String.valueOf(false));

                dcaData.getBuyStrategies().add(strategyData);
            }
            else
            {
                // A max spread of 0 or less turns the spread check off.
                double maxSpread = strategyRunnerHelper.getMaxSpread(TradingFile.DCA, market);

                // check the spread
                if (maxSpread > 0)
                {
                    // The ask-over-bid ratio is taken to 6 significant digits, minus 1, in
                    // percent. Example: an ask of 101 and a bid of 100 give 1.01, which is 1.0.
                    // That value is blocked when the max spread is 0.5.
                    double spread = ticker.getLowestAsk()
                        .divide(ticker.getHighestBid(), new MathContext(6, RoundingMode.HALF_UP))
                        .subtract(BigDecimal.ONE)
                        .multiply(BigDecimal.valueOf(100))
                        .doubleValue();

                    if (spread > maxSpread)
                    {
                        String message = "MAX SPREAD";
                        StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                        strategyData.setPositive(String.valueOf(false));

                        dcaData.getBuyStrategies().add(strategyData);

                        return;
                    }
                }

                // min / max percentage
                if (!strategyRunnerHelper.isWithinChangeLimits(getTradingFile(), market, ticker))
                {
                    // Returns here so the buy trailing check and the order are skipped for this
                    // pass.
                    String message = "MIN/MAX CHANGE PERC";
                    StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                    strategyData.setPositive(String.valueOf(false));

                    dcaData.getBuyStrategies().add(strategyData);
                    return;
                }

                // determine order price and spend amount
                BigDecimal price = ticker.getLowestAsk();
                int currentBuyTimes = dcaData.getBoughtTimes();
                // Same formula as the sell side. Example: total amount 200 at 50 percent gives
                // amount 100, at an ask of 0.5 that is ppc 50, and with a total cost of 120 the tc
                // is 170.
                double dcaTrigger = strategyRunnerHelper.getDcaBuyPercentage(market, currentBuyTimes + 1);
                double bb = strategyRunnerHelper.getAvailableBalance(TradingFile.DCA);
                double amount = ac.getTotalAmount().doubleValue() * dcaTrigger / 100;
                double ppc = amount * price.doubleValue();
                double tc = ac.getTotalCost().doubleValue() + ppc;

                // check if the balance covers the order cost
                if (isLessThan(bb, ppc))
                {
                    // Example: a balance of 40 cannot cover ppc 50, so the pass ends here.
                    String message = "INSUFFICIENT BALANCE";
                    StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                    strategyData.setPositive(String.valueOf(false));

                    dcaData.getBuyStrategies().add(strategyData);

                    return;
                }
                // check if max cost would be hit, if so go to the next pair
                else if (isMaxCostReached(maxCost, tc))
                {
                    // With max cost set to 0 or less this check never blocks. Otherwise a tc of
                    // 170 against a max cost of 150 blocks the buy.
                    String message = "MAX COST REACHED";
                    StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                    strategyData.setPositive(String.valueOf(false));

                    dcaData.getBuyStrategies().add(strategyData);

                    return;
                }

                // check if buy value is below dust
                if (strategyRunnerHelper.isBelowDust(
                    market,
                    BigDecimal.valueOf(amount),
                    price,
                    ticker
                )) {
                    String message = "BUY VALUE BELOW DUST";
                    StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                    strategyData.setPositive(String.valueOf(false));

                    dcaData.getBuyStrategies().add(strategyData);

                    return;
                }

                // determine if we should buy
                boolean buy = !results.isEmpty() && !results.contains(false);
                // The trailing helper is called on every pass that reaches this point, even when
                // buy is false, so it can keep its own trailing state up to date.
                boolean tsldrop = trailingHelper.checkBuyTrailing(
                    TradingFile.DCA,
                    market,
                    ticker,
                    dcaData,
                    buy
                );

                // if the tsl trigger has been hit
                if (tsldrop) {
                    // check if we do orderbook check
                    boolean validOrderBook = strategyRunnerHelper.hasOrderbookDepth(
                        TradingFile.DCA,
                        market,
                        amount,
                        price
                    );

                    // Depth is checked for the full DCA amount at the order price. A shortfall is
                    // logged through a throttled logger keyed per market.
                    if (!validOrderBook) {
                        String message = "ORDERBOOK LOW";
                        StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                        strategyData.setPositive(String.valueOf(false));

                        dcaData.getBuyStrategies().add(strategyData);
                        LogHelper.logThrottled("DCA-orderbook" + market, String.format("There are not enough coins in the orderbook to do a FULL DCA for %s at needed price %.8f", market, price.doubleValue()), 1, log);
                        return;
                    }

                    // check for sell wall
                    boolean sellWallPresent = strategyRunnerHelper.hasSellWall(TradingFile.DCA, market);
                    if (sellWallPresent) {
                        String message = "SELL WALL DETECTED";
                        StrategyData strategyData = new StrategyData(TradeSide.BUY, message);
                        strategyData.setPositive(String.valueOf(false));

                        dcaData.getBuyStrategies().add(strategyData);
                        return;
                    }

                    // place order
                    OrderResult orderResult = evmeRoService.buy(
                        dcaData,
                        market,
                        price,
                        BigDecimal.valueOf(amount)
                    );

                    // record the new buy order
                    if (orderResult.getResultingTrades().size() > 0 && !orderResult.getOrderNumber().equals("0") && !orderResult.getOrderNumber().equals(dcaData.getOrderNumber())) {
                        // A buy is only recorded when it produced trades, has an order number
                        // other than "0", and differs from the last recorded order number, so the
                        // same order is not counted twice.
                        log.info("{}, mc {}, ctc {}, newtotalcost {}, bb {}", market, maxCost, ppc, tc, bb);
                        recordBuyOrder(market, price, dcaData, orderResult, strategyRunnerHelper, telegramService, discordService);

                        // Stored after recordBuyOrder, so the key uses the new order number that
                        // was just recorded.
                        Util.storeValue("BUYLOG" + dcaData.getOrderNumber(), JsonUtil.getGson().toJson(dcaData));
                    }
                }
            }
        }
    }

    /**
     * Updates the monitoring object after a filled DCA buy. It bumps bought times, records the
     * order number and the unfilled amount, sums the filled amounts, and prices them at the order
     * price. It then sends both notifications, registers the order number, replaces the average
     * calculator with one built from this buy alone, sets the current price, and saves the DCA
     * log. It is static and gets all its collaborators as parameters.
     */
    public static void recordBuyOrder(String market, BigDecimal price, DCAMonitoringData dcaData, OrderResult orderResult,
                                          StrategyRunnerHelper strategyRunnerHelper,
                                          TelegramService telegramService, DiscordService discordService)
    {
        // add it to boughttimes
        dcaData.setBoughtTimes(dcaData.getBoughtTimes() + 1);
        dcaData.setOrderNumber(orderResult.getOrderNumber());
        dcaData.setUnfilledAmount(orderResult.getAmountUnfilled().doubleValue());

        // determine total bought amount
        double boughtAmount = orderResult.getResultingTrades().stream().mapToDouble(x -> x.getAmount().doubleValue()).sum();
        // Example: fills of 3 and 2 at an order price of 0.5 give a bought amount of 5 and a total
        // buy price of 2.5, before Util.round is applied.
        double totalBuyPrice = Util.round(boughtAmount * price.doubleValue());
        // This is the highest fill rate, or 0 when there are no trades.
        double maxRate = orderResult.getResultingTrades().stream().mapToDouble(x -> x.getRate().doubleValue()).max().orElse(0D);

        // telegram message
        telegramService.sendDcaBuyMessage(market, totalBuyPrice, price.doubleValue(), dcaData.getBoughtTimes());
        discordService.sendDcaBuyMessage(market, totalBuyPrice, price.doubleValue(), dcaData.getBoughtTimes());

        // add new order number
        Util.getEvmeRoData().addDCABuyOrder(orderResult.getOrderNumber());

        // now add the resulting amount and calculate position data
        dcaData.setAverageCalculator(AverageCalculator.generate(
            price.doubleValue(),
            boughtAmount,
            totalBuyPrice
        ));

        // The current price becomes the highest fill rate, or falls back to the order price when
        // that rate is 0.
        dcaData.setCurrentPrice(maxRate > 0 ? maxRate : price.doubleValue());

        // save DCA log
        strategyRunnerHelper.saveDcaLog(dcaData);
    }

    /**
     * Reports true only when the max-DCA-pairs option is on and the market is outside the allowed
     * set. When the option is off, it always returns false.
     */
    private boolean isMaxDcaPairsReached(String market)
    {
        if (strategyRunnerHelper.isMaxDcaPairsEnabled())
        {
            return !activeMarkets.contains(market);
        }
        else
        {
            return false;
        }
    }

    /**
     * Keeps markets already allowed that are still in the DCA log, then fills up to the limit in
     * log order. Example: with a limit of 3, a log of A, B, C, D and an allowed set of {B, E}, E
     * is dropped, A and C are added, B stays, and the loop stops at D. The result is {A, B, C}.
     */
    private void refreshActiveMarkets()
    {
        if (strategyRunnerHelper.isMaxDcaPairsEnabled())
        {
            List<String> currentMarkets = Util.getEvmeRoData().getDcaLogData().stream().map(MonitoringData::getMarket).collect(Collectors.toList());
            // Drops markets that are no longer in the DCA log before any new ones are added.
            activeMarkets.removeIf(market -> !currentMarkets.contains(market));

            for (String currentMarket : currentMarkets)
            {
                // Adding a market that is already in the set does not grow it, so existing markets
                // do not use up extra slots.
                if (activeMarkets.size() < strategyRunnerHelper.getMaxDcaPairs())
                {
                    activeMarkets.add(currentMarket);
                }
                else
                {
                    break;
                }
            }
        }
        else
        {
            activeMarkets.clear();
        }
    }

    /**
     * True only when a is strictly below b, so a balance exactly equal to the cost is enough.
     */
    private boolean isLessThan(double a, double b)
    {
        if (a < b) {
            return true;
        }

        return false;
    }

    /**
     * Reports true once bought times reaches the maximum. Example: with a maximum of 3, bought
     * times of 3 returns true. A maximum of 0 or less never limits.
     */
    private boolean hasMaxBuyTimes(String market, DCAMonitoringData dcaData)
    {
        int currentBuyTimes = dcaData.getBoughtTimes();
        int maxBuyTimes = strategyRunnerHelper.getMaxBuyTimes(market);

        // if max buy times is set to higher than 0, and current buy times reaches max buys, return true
        if (maxBuyTimes > 0 && currentBuyTimes >= maxBuyTimes)
        {
            return true;
        }
        return false;
    }

    /**
     * Reports true when max cost is above 0 and the total cost reaches it. Equal values count as
     * reached, and a max cost of 0 or less never limits.
     */
    private boolean isMaxCostReached(double maxCost, double totalCost)
    {
        // if maxCost is set to higher than 0 and current total cost reaches max total cost, return true
        if (maxCost > 0 && totalCost >= maxCost)
        {
            return true;
        }
        return false;
    }

    /**
     * With a negative trigger the dip must fall below it: a trigger of -3 with a dip of -4 gives
     * TRUE, and a dip of -2 gives FALSE. With a positive trigger the dip must exceed it: a trigger
     * of 2 with a dip of 3 gives TRUE. A trigger of 0 returns the signal unchanged.
     */
    private SignalResult resolveSignal(SignalResult currentSignal, double triggerValue, double dipPercentage)
    {
        SignalResult signal = currentSignal;
        if (triggerValue < 0)
        {
            boolean result = dipPercentage < triggerValue;
            signal = (result) ? SignalResult.TRUE : SignalResult.FALSE;
        }
        else if (triggerValue > 0) {
            boolean result = dipPercentage > triggerValue;
            signal = (result) ? SignalResult.TRUE : SignalResult.FALSE;
        }
        return signal;
    }
}
