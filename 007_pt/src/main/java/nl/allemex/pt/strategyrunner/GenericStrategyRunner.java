/*
 * Runs a scheduled trading pass over every enabled currency pair that has a GAIN strategy in its
 * DCA or PAIRS trading file and an active-market ticker and balance. The pass first settles
 * simulated fills in test mode. For each pair it then either panic-sells the non-dust balance, or
 * records watch-mode or dust monitoring data, and in both cases reports and may cancel the pair's
 * open orders. Last, it reconciles tracked pending orders that are no longer open. Shared state
 * lives in Util.getEvmeRoData(): pending order history and test-mode maps are read and changed,
 * and the three monitoring log lists are replaced at the end of each pass.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.DustState;
import com.evmero.exchange.generic.GenericOrderType;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.ExtendedPendingOrderResult;
import nl.allemex.pt.models.GainMonitoringData;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.OrderMode;
import nl.allemex.pt.utils.enums.TradeSide;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class GenericStrategyRunner
{
    /**
     * Shared logger; every private step logs its caught exception here instead of rethrowing, so
     * one failing pair does not stop the pass.
     */
    private static final Logger log = LogManager.getLogger(GenericStrategyRunner.class);

    /**
     * Supplies tickers, balances, order books, trade history and order placement or cancellation,
     * plus static trading and test-mode flags.
     */
    @Autowired
    private EvmeRoService evmeRoService;
    /**
     * Supplies per-pair settings such as enable flags, strategy settings, volume and combined-sell
     * trigger, and handles sell logging.
     */
    @Autowired
    private StrategyRunnerHelper runnerHelper;
        
    /**
     * Spring starts this 600 ms after startup and then 5000 ms after each pass finishes, so passes
     * never overlap one another.
     */
    @Scheduled(initialDelay = 600, fixedDelay = 5000)
    public void genericStrategyRunner() {
        // Returning here leaves the previous pending, watch-mode and dust log lists unchanged,
        // because they are only replaced at the end of a full pass.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        List<ExtendedPendingOrderResult> pendingOrders = Util.getEvmeRoData().getPendingOrderHistory();
        // Fresh lists per pass; each pair's helpers append to them, and they are published
        // together once all pairs are done.
        List<GainMonitoringData> pendingOrderData = new ArrayList<>();
        List<GainMonitoringData> watchModeData = new ArrayList<>();
        List<GainMonitoringData> dustModeData = new ArrayList<>();
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        String activeMarket = EvmeRoService.getActiveMarket();
        // Runs before the pair loop and, in test mode, is the only place pending orders get
        // settled, since processPendingOrders returns at once in that mode.
        processTestModePendingOrders(pendingOrders);

        for (String currencyPair : evmeRoService.getAllCurrencyPairs())
        {
            //If currencyPair is disabled, skip
            if(runnerHelper.isDisabled(currencyPair)) continue;

            //Get the tradingfile based on dca state
            TradingFile tf = runnerHelper.getDcaState(currencyPair).equals(DcaState.ENABLED) ? TradingFile.DCA : TradingFile.PAIRS;

            //Check if the pair has a gain strategy, skip if not
            Double gainEntry = null;
            // Every strategy letter is checked without breaking, so if several letters hold a GAIN
            // strategy, the entry value of the last one wins.
            for(char strategy : EvmeRoService.strategyLetters) {
               // The find call returns null for a letter with no setting, which guards the get
               // call on the next line.
               if(runnerHelper.findStrategySetting(tf, currencyPair, strategy) != null) {
                  if (runnerHelper.getStrategySetting(tf, currencyPair, strategy).getStrategy().equals(StrategyType.GAIN)) {
                        gainEntry = runnerHelper.getStrategyEntryValue(tf, currencyPair, strategy);
                  }
                }
            }
            // Pairs with no GAIN strategy are left entirely to other runners and get no monitoring
            // data from this pass.
            if (gainEntry == null) continue;
            String market = Util.getMarket(currencyPair);
            String currency1 = Util.getCurrency(currencyPair);

            EvmeRoService.checkStatus(log);
            
            // Only pairs quoted in the active market are handled; shouldSkip can exclude others
            // per pair.
            if (!market.equalsIgnoreCase(activeMarket) || runnerHelper.shouldSkip(currencyPair)) continue;

            Ticker ticker = tickers.get(currencyPair);
            // The highest bid is used as the sell price and for every profit figure below, so a
            // missing or non-positive bid or ask skips the pair for this pass.
            if (ticker == null || ticker.getHighestBid() == null || ticker.getLowestAsk() == null) continue;
            if (ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0) continue;
            CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(currency1);
            if (completeBalance == null) continue;

            //Check if we have to sell into panicsell
            if (runnerHelper.isSellEnabled(currencyPair) && completeBalance.getDust().equals(DustState.FALSE)) {
                runPanicSell(tf, currencyPair, completeBalance, ticker, gainEntry);
                addFixedSellOrders(tf, currencyPair, completeBalance, ticker, gainEntry, pendingOrderData);
            }

            // This condition is the exact negation of the one above, so for each pair only one
            // branch runs and addFixedSellOrders is called at most once per pass.
            if (!runnerHelper.isSellEnabled(currencyPair) || completeBalance.getDust().equals(DustState.TRUE)) {
                addWatchModeData(currencyPair, completeBalance, ticker, gainEntry, watchModeData, dustModeData);
                addFixedSellOrders(tf, currencyPair, completeBalance, ticker, gainEntry, pendingOrderData);
            }

            //Check potential pending orders for this pair and update averages
            processPendingOrders(pendingOrders, currencyPair);
        }

        // Each list is replaced wholesale, so a pair that was skipped this pass disappears from
        // that log.
        Util.getEvmeRoData().setPendingLogData(pendingOrderData);
        Util.getEvmeRoData().setWatchModeLogData(watchModeData);
        Util.getEvmeRoData().setDustLogData(dustModeData);
    }


    /**
     * No profit threshold is checked here: once panic sell is enabled for the pair, the whole
     * available non-dust balance is offered at the current highest bid. The gain entry value is
     * only recorded on the strategy data for logging.
     */
    private void runPanicSell(TradingFile tf, String pair, CompleteBalance completeBalance, Ticker ticker, double gainEntry)
    {
        // Don't panic sell if it is not enabled for this pair
        if (!runnerHelper.isPanicSellEnabled(tf, pair)) return;

        try {
            // The caller already required a non-dust balance; this repeats the check because the
            // method does its own null test.
            if (completeBalance != null && completeBalance.getDust().equals(DustState.FALSE)) {

                // Don't sell without open coin balances that are non-dust
                if (completeBalance.getAvailable().doubleValue() <= 0) return;

                GainMonitoringData gmd = new GainMonitoringData();
                Map<String, List<BigDecimal>> orderBooks = evmeRoService.getOrderBooks(Util.getMarket(pair), pair);
                // The "-1" argument is passed the same way in every trade-history call in this
                // class; the history feeds the average buy price that the profit is measured
                // against.
                List<TradeHistory> tradeHistoryList = evmeRoService.getTradeHistory(pair, "-1", orderBooks);
                AverageCalculator sellCalculator = AverageCalculator.calculate(pair, tradeHistoryList, completeBalance, ticker, evmeRoService.getCalculationSettings(pair), evmeRoService.getCalculationOffset(pair));
                // Profit is computed from the average price, the highest bid and the fee, for the
                // log entry only.
                double profit = StrategyRunnerHelper.calculateProfit(sellCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), sellCalculator.getFee().doubleValue());

                //Get the volume
                double volume = runnerHelper.getVolume(pair);

                //Get the price for the panicsell
                BigDecimal price = ticker.getHighestBid();

                gmd.setMarket(pair);
                gmd.setCurrentPrice(price.doubleValue());
                gmd.setProfit(profit);
                gmd.setAverageCalculator(sellCalculator);
                List<StrategyData> sellStrategies = new ArrayList<>();
                StrategyData strategyData = new StrategyData(TradeSide.SELL, StrategyType.PANICSELL.name());
                strategyData.setEntryValue(gainEntry);
                sellStrategies.add(strategyData);
                gmd.setSellStrategies(sellStrategies);
                gmd.setVolume(volume);

                // Bought-times count is only taken from DCA data, because PAIRS pairs have no DCA
                // record to read.
                if (tf.equals(TradingFile.DCA)) {
                    gmd.setBoughtTimes(runnerHelper.getDcaData(pair).getBoughtTimes());
                }

                //Make a sellorder for the complete available amount
                OrderResult orderResult = evmeRoService.placeSellOrder(gmd, pair, price, completeBalance.getAvailable(), OrderMode.PANIC);
                // The sale is logged only if the exchange reported at least one resulting trade;
                // an order with no fills produces no log.
                if (orderResult.getResultingTrades().size() > 0) {
                    runnerHelper.logSell(gmd, orderResult, evmeRoService.getBalanceForActiveMarket());
                }
            }
        } catch (Exception e) {
            log.error("An error occured", e);
        }
    }

    /**
     * Adds one pending-order monitoring row per open order on the pair and, if combined selling is
     * on, cancels a sell order once selling the pending amount together with the free balance
     * would beat the trigger. entryNumber is the pair's gain entry and is only recorded.
     */
    private void addFixedSellOrders(TradingFile tf, String pair, CompleteBalance completeBalance, Ticker ticker, double entryNumber, List<GainMonitoringData> pendingOrderData)
    {
        try {

            //Get open orders
            Map<String, List<OpenOrder>> openOrderMap = evmeRoService.getOpenOrders(pair, Util.getMarket(pair));
            List<OpenOrder> openOrders = openOrderMap.get(pair);
            if (openOrders != null) {
                // The copy keeps the loop below working from a fixed list, separate from the list
                // held in the service's map.
                openOrders = new CopyOnWriteArrayList<>(openOrders);
            }

            // An empty or missing open-order list ends the method, so pairs without open orders
            // add nothing to the pending log.
            if (completeBalance == null || CollectionUtils.isEmpty(openOrders)) {
                return;
            }

            for (OpenOrder openOrder : openOrders) {
                GainMonitoringData gmd = new GainMonitoringData();

                //Calculate the amount and price for the pending order
                AverageCalculator pendingSellCalculator = AverageCalculator.calculatePending(openOrder, openOrder.getRate());

                //Calculate the combined average of the pending order and the balance on the exchange
                double combinedProfit = 0.00;
                // Combined profit stays 0 for dust or empty balances, so in the dust branch of the
                // runner no order can be cancelled here.
                if (completeBalance.getAvailable().doubleValue() > 0 && completeBalance.getDust().equals(DustState.FALSE)) {
                    Map<String, List<BigDecimal>> orderBooks = evmeRoService.getOrderBooks(Util.getMarket(pair), pair);
                    List<TradeHistory> tradeHistoryList = evmeRoService.getTradeHistory(pair, "-1", orderBooks);
                    AverageCalculator eventSellCalculator = AverageCalculator.calculate(pair, tradeHistoryList, completeBalance, ticker, evmeRoService.getCalculationSettings(pair), evmeRoService.getCalculationOffset(pair));
                    // Weighted average example: a balance of 2 at average 10 gives 20, a pending 1
                    // at 13 gives 13, and the combined average is 33 / 3 = 11.
                    double workValueBalance = eventSellCalculator.getAvgPrice().doubleValue() * eventSellCalculator.getTotalAmount().doubleValue();
                    double workValuePending = runnerHelper.getOpenOrderPrice(tf, pair, openOrder).doubleValue() * pendingSellCalculator.getTotalAmount().doubleValue();
                    double combinedAverage = (workValueBalance + workValuePending) / (eventSellCalculator.getTotalAmount().doubleValue() + pendingSellCalculator.getTotalAmount().doubleValue());
                    // Only sell orders get a combined profit, so buy orders keep 0 and are never
                    // cancelled by the check below.
                    if (workValueBalance > 0 && workValuePending > 0 && openOrder.getType().equalsIgnoreCase("sell")) {
                        combinedProfit = StrategyRunnerHelper.calculateProfit(combinedAverage, ticker.getHighestBid().doubleValue(), eventSellCalculator.getFee().doubleValue());
                    }
                }

                double profit = StrategyRunnerHelper.calculateProfit(pendingSellCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), pendingSellCalculator.getFee().doubleValue());
                BigDecimal price = ticker.getHighestBid();

                gmd.setMarket(pair);
                gmd.setOrderNumber(openOrder.getOrderNumber());
                gmd.setCurrentPrice(price.doubleValue());
                gmd.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
                gmd.setProfit(profit);
                gmd.setCombinedProfit(combinedProfit);
                gmd.setAverageCalculator(pendingSellCalculator);
                List<StrategyData> sellStrategies = new ArrayList<>();
                StrategyData strategyData = new StrategyData(TradeSide.SELL, StrategyType.FIXED.name());
                // Buy orders are shown under the name FIXED-BUY so that they can be told apart
                // from fixed sell orders in the pending log.
                if(openOrder.getType().equalsIgnoreCase("buy")) {
                    strategyData = new StrategyData(TradeSide.SELL, StrategyType.FIXED.name()+"-BUY");
                }
                strategyData.setCurrentValue(entryNumber);
                sellStrategies.add(strategyData);
                gmd.setSellStrategies(sellStrategies);
                pendingOrderData.add(gmd);

                //Cancel the pending order when the combined profit exceeds the configured trigger
                if (runnerHelper.isSellEnabled(pair) && runnerHelper.isCombinedSellEnabled(pair) && combinedProfit != 0 && combinedProfit > runnerHelper.getCombinedSellTrigger(pair)) {
                    GenericOrderType orderTypeToCancel = openOrder.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK;
                    // The follow-up handling runs only when the exchange reports success as 1; any
                    // other result leaves the order tracked as it was.
                    if (evmeRoService.cancelOrder(pair, openOrder.getOrderNumber(), orderTypeToCancel).getSuccess() == 1) {
                        runnerHelper.handleCancelledOrder(tf, pair, completeBalance.getAvailable(), openOrder);
                    }
                }
            }
        } catch (Exception e) {
            log.error("An error occured", e);
        }
    }

    /**
     * Records a monitoring row with profit against the highest bid for a pair that is not being
     * sold: a dust balance goes to the dust list under the name DUST, and anything else goes to
     * the watch-mode list.
     */
    private void addWatchModeData(String pair, CompleteBalance completeBalance, Ticker ticker, double gainEntry, List<GainMonitoringData> watchModeData, List<GainMonitoringData> dustModeData)
    {
        try {
            // Zero or negative balances get no row in either list.
            if (completeBalance == null || completeBalance.getAvailable().doubleValue() <= 0) return;
            GainMonitoringData gmd = new GainMonitoringData();

            //Calculate the profit based on calculated sellorders
            Map<String, List<BigDecimal>> orderBooks = evmeRoService.getOrderBooks(Util.getMarket(pair), pair);
            List<TradeHistory> sellTradeHistoryOrders = evmeRoService.getTradeHistory(pair, "-1", orderBooks);
            AverageCalculator sellCalculator = AverageCalculator.calculate(pair, sellTradeHistoryOrders, completeBalance, ticker, evmeRoService.getCalculationSettings(pair), evmeRoService.getCalculationOffset(pair));
            double highestBid = ticker.getHighestBid().doubleValue();
            double profit = StrategyRunnerHelper.calculateProfit(sellCalculator.getAvgPrice().doubleValue(), highestBid, sellCalculator.getFee().doubleValue());
            double volume = runnerHelper.getVolume(pair);

            gmd.setMarket(pair);
            gmd.setCurrentPrice(highestBid);
            gmd.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
            gmd.setProfit(profit);
            gmd.setAverageCalculator(sellCalculator);
            List<StrategyData> sellStrategies = new ArrayList<>();
            StrategyData strategyData = new StrategyData(TradeSide.SELL, "WATCHMODE");
            strategyData.setCurrentValue(gainEntry);
            sellStrategies.add(strategyData);
            gmd.setSellStrategies(sellStrategies);

            gmd.setVolume(volume);

            if (completeBalance.getDust().equals(DustState.TRUE)) {
                gmd.getSellStrategies().get(0).setName("DUST");
                dustModeData.add(gmd);

                // Mark the most recent buy log entry for this pair as dust
                List<MonitoringData> monitoringDataList = Util.getEvmeRoData().getBuyLogData();
                // The reversed comparator makes min return the newest buy date. Entries already
                // marked are filtered out, so each pass over a dust pair marks one more entry,
                // moving to older buys on later passes.
                monitoringDataList.stream()
                    .filter(monitoringData -> !monitoringData.isBecameDust())
                    .filter(monitoringData -> monitoringData.getMarket().equalsIgnoreCase(pair))
                    .min(Comparator.comparing(MonitoringData::getBuyDate, Comparator.reverseOrder()))
                    .ifPresent(monitoringData -> monitoringData.setBecameDust(true));
            } else {
                watchModeData.add(gmd);
            }
        } catch (Exception e) {
            log.error("An error occured", e);
        }
    }


    /**
     * In test mode, fills simulated open orders whose rate the highest bid has moved above, and
     * books each fill as a sell. For each fill it frees the on-order amount, credits the quote
     * currency, writes trade history and logs the matching pending order.
     */
    private void processTestModePendingOrders(List<ExtendedPendingOrderResult> pendingOrderHistory)
    {
        if(EvmeRoService.isTestMode()) {
            // Empty pair and market arguments return the full test-mode pending map, keyed by
            // pair.
            Map<String, List<OpenOrder>> testModePendingMap = evmeRoService.getOpenOrders("", "");
            for (String market : testModePendingMap.keySet()) {
                // Iterating a CopyOnWriteArrayList uses a snapshot, so removing the filled order
                // from it further down does not disturb the loop.
                List<OpenOrder> currentOrders = new CopyOnWriteArrayList<>(testModePendingMap.getOrDefault(market, new CopyOnWriteArrayList<>()));
                for (OpenOrder currentOrder : currentOrders) {
                    // Without a ticker the remaining orders of this market are left for a later
                    // pass.
                    if (evmeRoService.getTickers().get(market) == null) {
                        break;
                    }
                    // The fill needs the bid to be strictly above the order rate; an equal bid
                    // does not fill.
                    if (evmeRoService.getTickers().get(market).getHighestBid().compareTo(currentOrder.getRate()) > 0) {
                        //Remove open balance
                        CompleteBalance amountCompleteBalance = Util.getEvmeRoData().getTestModeBalanceMap().get(Util.getCurrency(market));
                        // On-order amount is reduced by the filled amount and clamped at zero so
                        // that it cannot go negative.
                        CompleteBalance updatedAmountBalance = new CompleteBalance(market, amountCompleteBalance.getAvailable(), amountCompleteBalance.getOnOrders().subtract(currentOrder.getAmount()).max(BigDecimal.ZERO));
                        Util.getEvmeRoData().getTestModeBalanceMap().put(Util.getCurrency(market), updatedAmountBalance);
                        currentOrders.remove(currentOrder);
                        // The shortened copy replaces the stored list, which is how the filled
                        // order leaves the test pending map.
                        Util.getEvmeRoData().getTestModePendingMap().put(market, currentOrders);
                        BigDecimal rate = currentOrder.getRate();
                        BigDecimal amount = currentOrder.getAmount();
                        // The fee setting is a percentage, so it is divided by 100. For example,
                        // rate 0.5, amount 10 and fee 0.25 give total 5, fraction 0.0025 and a
                        // credited amount of 4.9875.
                        BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
                        BigDecimal totalPrice = rate.multiply(amount);
                        BigDecimal priceMinFee = totalPrice.multiply(BigDecimal.valueOf(1).subtract(fee));
                        TradeHistory tradeHistory = new TradeHistory(Util.getDateTime(), rate, amount, totalPrice, fee, RandomStringUtils.randomNumeric(6), "sell");
                        // The trade is inserted at index 0, keeping the newest trade first in the
                        // market's history.
                        Util.getEvmeRoData().getTestModeTradeHistoryMap().computeIfAbsent(market, k -> new CopyOnWriteArrayList<>()).add(0, tradeHistory);
                        //Add resulting balance
                        CompleteBalance priceCompleteBalance = Util.getEvmeRoData().getTestModeBalanceMap().get(Util.getMarket(market));
                        CompleteBalance updatedPriceBalance = new CompleteBalance("", priceCompleteBalance.getAvailable().add(priceMinFee), priceCompleteBalance.getOnOrders());
                        Util.getEvmeRoData().getTestModeBalanceMap().put(Util.getMarket(market), updatedPriceBalance);
                        List<TradeHistory> tradeHistoryList = new CopyOnWriteArrayList<>();
                        tradeHistoryList.add(tradeHistory);
                        OrderResult pendingFilledOrderResult = new OrderResult("test-" + RandomStringUtils.randomNumeric(6), tradeHistoryList, BigDecimal.ONE, "");
                        if (pendingFilledOrderResult.getResultingTrades().size() > 0) {
                            LocalDateTime sellOrderDate = pendingFilledOrderResult.getResultingTrades().get(0).getDate();
                            pendingOrderHistory.stream()
                                .filter(pendingOrder -> pendingOrder.getOrderNumber().equalsIgnoreCase(currentOrder.getOrderNumber()))
                                .findFirst()
                                .ifPresent(pendingOrder -> runnerHelper.logPendingSell(pendingOrder.getGainMonitoringData(), pendingFilledOrderResult, evmeRoService.getBalanceForActiveMarket(), sellOrderDate));
                            pendingFilledOrderResult.getResultingTrades().forEach(th -> Util.getEvmeRoData().addPendingOrderTradeHistory(th.getOrderNumber()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Treats each tracked pending order for the pair that is no longer open on the active exchange
     * as finished. It logs the sale from the order's trades, then drops the order from the
     * history.
     */
    private void processPendingOrders(List<ExtendedPendingOrderResult> pendingOrderHistory, String pair)
    {
        if (EvmeRoService.isTestMode()) {
            return;
        }

        List<String> openOrders = evmeRoService.loadOpenOrders(pair, Util.getMarket(pair)).getOrDefault(pair, Collections.emptyList()).stream().map(OpenOrder::getOrderNumber).collect(Collectors.toList());
        // Entries without an exchange are kept, so they match whatever exchange is active. The
        // result is a separate list, so removing entries from the history below does not affect
        // this loop.
        List<ExtendedPendingOrderResult> filledOrders = pendingOrderHistory.stream().filter(o -> o.getExchange() == null || o.getExchange().equals(EvmeRoService.getActiveExchange())).filter(o -> o.getCurrencyPair().equalsIgnoreCase(pair) && !openOrders.contains(o.getOrderNumber())).collect(Collectors.toList());
        for (ExtendedPendingOrderResult filledOrder : filledOrders) {
            // Only the literal type pending_buy maps to ASK; every other type is queried as BID.
            GenericOrderType orderType = filledOrder.getType().equalsIgnoreCase("pending_buy") ? GenericOrderType.ASK : GenericOrderType.BID;
            OrderResult pendingOrderResult = evmeRoService.getOrderResult(pair, filledOrder.getOrderNumber(), orderType, false);
            if (pendingOrderResult.getResultingTrades().size() > 0) {
                LocalDateTime pendingOrderDate = pendingOrderResult.getResultingTrades().get(0).getDate();
                pendingOrderResult.getResultingTrades().forEach(th -> Util.getEvmeRoData().addPendingOrderTradeHistory(th.getOrderNumber()));
                // The traded amounts are summed and priced at the average price stored when the
                // order was made. For example, trades of 0.4 and 0.6 at 2.5 give amount 1.0 and
                // total 2.5.
                double amount = pendingOrderResult.getResultingTrades().stream().mapToDouble(tradeHistory -> tradeHistory.getAmount().doubleValue()).sum();
                double rate = filledOrder.getGainMonitoringData().getAveragePrice();
                AverageCalculator calc = AverageCalculator.generate(rate, amount, rate * amount);
                filledOrder.getGainMonitoringData().setAverageCalculator(calc);
                runnerHelper.logPendingSell(filledOrder.getGainMonitoringData(), pendingOrderResult, evmeRoService.getBalanceForActiveMarket(), pendingOrderDate);
            }
            // An "error" result keeps the entry so that the lookup is retried next pass. Any other
            // result removes it, even one without trades that logged nothing.
            if (pendingOrderResult.getOrderNumber().equalsIgnoreCase("error") && !pendingOrderResult.getOrderNumber().equalsIgnoreCase(filledOrder.getOrderNumber())) {
                continue;
            }
            Util.getEvmeRoData().removePendingOrder(filledOrder);
        }
    }
}
