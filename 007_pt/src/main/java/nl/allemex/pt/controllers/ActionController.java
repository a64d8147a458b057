/*
 * Exposes admin-only POST endpoints for a manual buy, a manual sell and cancelling an open order
 * on one currency pair. Each request checks the session, returns early in demo mode, then picks
 * the DCA or PAIRS trading file from the pair's DCA state. Prices, balances and orders come from
 * EvmeRoService, and StrategyRunnerHelper supplies sizing, checks and post-trade handling. The buy
 * and sell paths hand a filled order to the normal or DCA runner logic, tagged with a MANUAL
 * strategy. Rejections are sent as messages and logged rather than returned, since every handler
 * returns void.
 */
package nl.allemex.pt.controllers;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.exchange.generic.GenericOrderType;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.DCAMonitoringData;
import nl.allemex.pt.models.ExtendedPendingOrderResult;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.SellMonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.strategyrunner.DCAStrategyRunner;
import nl.allemex.pt.strategyrunner.NormalStrategyRunner;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.OrderMode;
import nl.allemex.pt.utils.types.SessionType;
import nl.allemex.pt.utils.types.TradeSide;
import nl.allemex.pt.utils.types.TradingFile;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@RestController
@RequestMapping("/action/**")
public class ActionController {

    private static final Logger log = LogManager.getLogger(ActionController.class);

    /**
     * Source of tickers, balances, pending orders and trade history, and the place that orders are
     * placed and cancelled.
     */
    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private TelegramService telegramService;

    @Autowired
    private DiscordService discordService;

    /**
     * The order is sized from the available balance of the chosen trading file, or for DCA pairs
     * from a percentage of the amount already held. It is placed only after passing the balance,
     * order book depth and dust checks.
     */
    @RequestMapping(value = {"/buy"}, method = RequestMethod.POST)
    public void buy(String currencyPair, @SessionAttribute SessionType sessionType) {

        // A non-admin session only gets a log line; the caller gets no error response.
        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        if (Util.isDemo()) {
            return;
        }

        log.info("Manual buy {}", currencyPair);

        MonitoringData monitoringData = new MonitoringData();
        monitoringData.getBuyStrategies().add(new StrategyData(TradeSide.BUY, "MANUAL"));
        monitoringData.setMarket(currencyPair);

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        // An UNKNOWN DCA state stops the buy silently, because neither trading file can be chosen.
        if (dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }
        TradingFile tradingFile = TradingFile.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            tradingFile = TradingFile.DCA;
        }

        // Bids 0.1% above the lowest ask: an ask of 100 gives a buy price of 100.1.
        BigDecimal buyPrice = ticker.getLowestAsk().multiply(BigDecimal.valueOf(1.001));
        double availableUSDTBalance = runnerHelper.getAvailableBalance(tradingFile);
        double buyValue = runnerHelper.getBuyValue(currencyPair, availableUSDTBalance);
        // Volume is value divided by price: a buy value of 50 at 100.1 gives about 0.4995 units.
        BigDecimal buyVolume = BigDecimal.valueOf(buyValue / buyPrice.doubleValue());

        DCAMonitoringData dcaData = null;
        if (dcaState.equals(DcaState.ENABLED)) {

            StrategyRunnerHelper.waitForPair(currencyPair, 20L);

            // The DCA data is read after the wait call, and its bought count selects which DCA
            // level's percentage applies.
            dcaData = runnerHelper.getDcaData(currencyPair);
            int buyCount = dcaData.getBoughtTimes();

            // buyCount + 1 asks for the percentage of the next DCA buy, so a pair bought twice
            // uses the third level.
            double percentage = runnerHelper.getDcaBuyPercentage(currencyPair, buyCount + 1);

            Util.getMarketCurrency(currencyPair);
            String baseCurrency = Util.getCoinCurrency(currencyPair);

            CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(baseCurrency);
            if (completeBalance == null) {
                return;
            }

            Map<String, List<OpenOrder>> pendingOrders = evmeRoService.getPendingOrders(Util.getMarketCurrency(currencyPair), currencyPair);

            AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair,
                    evmeRoService.getBuyLogItems(currencyPair, "-1", pendingOrders), completeBalance, ticker,
                    evmeRoService.getFee(currencyPair), evmeRoService.getTrades(currencyPair));
            dcaData.setAverageCalculator(averageCalculator);

            // For DCA the volume becomes a percentage of the total held: 2.0 units at 50% gives
            // 1.0 unit, and at 100.1 that is a buy value of 100.1. The checks below therefore use
            // this recomputed value.
            buyVolume = BigDecimal.valueOf((averageCalculator.getTotalAmount().doubleValue() * percentage) / 100);
            buyValue = buyVolume.multiply(buyPrice).doubleValue();
        }

        // The balance compared here is the one read for the chosen trading file before any DCA
        // resizing.
        if (availableUSDTBalance < buyValue) {
            EvmeRoService.sendMessage(String.format("Manual buy %s - INSUFFICIENT BALANCE", currencyPair));
            log.info(String.format("Manual buy %s - INSUFFICIENT BALANCE", currencyPair));

            return;
        }

        if (!runnerHelper.hasEnoughOrderbookVolume(tradingFile, currencyPair, buyValue / buyPrice.doubleValue(), buyPrice)) {
            EvmeRoService.sendMessage(String.format("Manual buy %s - ORDERBOOK LOW", currencyPair));
            log.info(String.format("Manual buy %s - ORDERBOOK LOW", currencyPair));

            return;
        }

        if (runnerHelper.isBelowDust(currencyPair, BigDecimal.valueOf(buyValue / buyPrice.doubleValue()), buyPrice, ticker)) {
            EvmeRoService.sendMessage(String.format("Manual buy %s - BUY VALUE BELOW DUST", currencyPair));
            log.info(String.format("Manual buy %s - BUY VALUE BELOW DUST", currencyPair));

            return;
        }

        monitoringData.setCurrentPrice(buyPrice.doubleValue());
        monitoringData.setVolume(runnerHelper.getVolume(currencyPair));

        // Current price and volume are set on the monitoring data first, so the order placement
        // sees them.
        OrderResult result = evmeRoService.placeBuyOrder(monitoringData, currencyPair, buyPrice, buyVolume);

        // The order counts as filled only when it produced at least one resulting trade.
        if (result.getResultingTrades().size() > 0) {

            if (dcaState.equals(DcaState.ENABLED) && dcaData != null) {

                // The pair's stored buy strategies are swapped for the MANUAL one only while
                // processBuy runs, then restored, so the saved DCA data keeps its own strategies.
                List<StrategyData> buyStrategies = dcaData.getBuyStrategies();
                dcaData.setBuyStrategies(monitoringData.getBuyStrategies());

                DCAStrategyRunner.processBuy(currencyPair, buyPrice, dcaData, result, runnerHelper, telegramService, discordService);

                dcaData.setBuyStrategies(buyStrategies);

                // A backup is written before the DCA data is saved.
                Util.getEvmeRoData().backupDCAdata(dcaData);
                Util.getEvmeRoData().saveDCAdata(dcaData);
            } else {
                NormalStrategyRunner.processBuy(currencyPair, buyPrice, monitoringData, result, runnerHelper, telegramService, discordService);

                // After a normal buy, the pair's entries are removed from the BB buy log, matching
                // market names case-insensitively.
                Util.getEvmeRoData().getBbBuyLogData().removeIf(x -> x.getMarket().equalsIgnoreCase(currencyPair));
            }
        } else {
            EvmeRoService.sendMessage(String.format("Manual buy %s - Order was not filled", currencyPair));
            log.info(String.format("Manual buy %s - Order was not filled", currencyPair));
        }
    }

    /**
     * Sells the whole available balance of the coin, at the highest bid or at a combined-sell
     * price. The call repeats itself while less than that amount was sold. currentTry counts the
     * attempts, and bidPrice carries the first attempt's price into the retries.
     */
    @RequestMapping(value = {"/sell"}, method = RequestMethod.POST)
    public void sell(String currencyPair, Optional<BigDecimal> bidPrice, @RequestParam(defaultValue = "1") int currentTry,
                     @SessionAttribute SessionType sessionType) {

        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        if (Util.isDemo()) {
            return;
        }

        // The guard lets at most three attempts run: calls 1, 2 and 3 proceed, and the fourth
        // returns at once.
        if (currentTry > 3) {
            return;
        }

        // The manual sell is logged only on the first attempt, so retries do not repeat it.
        if (currentTry == 1) {
            log.info("Manual sell {}", currencyPair);
        }

        MonitoringData monitoringData = new MonitoringData();
        monitoringData.getSellStrategies().add(new StrategyData(TradeSide.SELL, "MANUAL"));

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);

        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        if (dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }
        TradingFile tradingFile = TradingFile.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            tradingFile = TradingFile.DCA;
        }

        Util.getMarketCurrency(currencyPair);
        String baseCurrency = Util.getCoinCurrency(currencyPair);

        CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(baseCurrency);
        if (completeBalance == null) {
            return;
        }

        Map<String, List<OpenOrder>> pendingOrders = evmeRoService.getPendingOrders(Util.getMarketCurrency(currencyPair), currencyPair);

        // The average buy price and fee come from buy log items, balance, ticker and trade
        // history. calculateProfit then compares them against the highest bid.
        AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair,
                evmeRoService.getBuyLogItems(currencyPair, "-1", pendingOrders), completeBalance, ticker,
                evmeRoService.getFee(currencyPair), evmeRoService.getTrades(currencyPair));
        double profit = StrategyRunnerHelper.calculateProfit(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(),
                averageCalculator.getFee().doubleValue());

        BigDecimal priceToSell = ticker.getHighestBid();
        // A combined sell is considered only when the position is already in profit and the
        // trading file has it enabled.
        if ((profit > 0) && StrategyRunnerHelper.isCombinedSellEnabled(tradingFile)) {
            List<OpenOrder> limitSells = evmeRoService.getOrdersByType(currencyPair).getOrDefault("sell", Collections.emptyList());
            Pair<Double, Double> combine = StrategyRunnerHelper.calculateCombinedSell(tradingFile, averageCalculator.getAvgPrice().doubleValue(),
                    averageCalculator.getFee().doubleValue(), averageCalculator.getTotalAmount().doubleValue(), limitSells);
            // The smaller profit is kept: an own profit of 3 and a combined profit of 2 gives 2.
            // The combined price (the pair's key) becomes the sell price.
            profit = (combine.getValue() > profit) ? profit : combine.getValue();
            priceToSell = BigDecimal.valueOf(combine.getKey());
        }

        // A price passed in by a retry overrides the price just computed, so every retry sells at
        // the first attempt's price.
        priceToSell = bidPrice.orElse(priceToSell);
        // The available amount is captured before the sell, so the retry check compares the sold
        // amount with what was on hand at the start.
        double availableAmount = completeBalance.getAvailable().doubleValue();
        OrderResult result = evmeRoService.placeSellOrder(monitoringData, currencyPair, priceToSell, completeBalance.getAvailable(),
                OrderMode.NORMAL);

        SellMonitoringData sellData = new SellMonitoringData();

        if (result.getResultingTrades().size() > 0) {

            if (dcaState.equals(DcaState.ENABLED)) {
                DCAMonitoringData dcaData = runnerHelper.getDcaData(currencyPair);
                dcaData.setCurrentPrice(ticker.getHighestBid().doubleValue());
                dcaData.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
                dcaData.setProfit(profit);
                dcaData.setAverageCalculator(averageCalculator);

                List<StrategyData> sellStrategies = dcaData.getSellStrategies();
                // As in the buy path, the sell strategies are swapped for the MANUAL one only
                // around handleSell and then restored.
                dcaData.setSellStrategies(monitoringData.getSellStrategies());

                sellData = runnerHelper.handleSell(dcaData, result, evmeRoService.getBalanceForActiveMarket());

                dcaData.setSellStrategies(sellStrategies);

                // After a DCA sell the pair's DCA data is reset, and its BB buy log entries are
                // dropped.
                runnerHelper.resetDcaData(currencyPair);

                Util.getEvmeRoData().getBbBuyLogData().removeIf(x -> x.getMarket().equalsIgnoreCase(currencyPair));
            } else {
                // Only the non-DCA path sets the market on the fresh monitoring data; the DCA path
                // uses the stored DCA data, which already belongs to the pair.
                monitoringData.setMarket(currencyPair);
                monitoringData.setCurrentPrice(ticker.getHighestBid().doubleValue());
                monitoringData.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
                monitoringData.setProfit(profit);
                monitoringData.setAverageCalculator(averageCalculator);

                sellData = runnerHelper.handleSell(monitoringData, result, evmeRoService.getBalanceForActiveMarket());
            }
        } else {
            EvmeRoService.sendMessage(String.format("Manual sell %s - Order was not filled", currencyPair));
            log.info(String.format("Manual sell %s - Order was not filled", currencyPair));
        }

        // Retry with the same price while not everything has been sold
        if (sellData.getSoldAmount() < availableAmount) {
            // A 100 ms pause before the next attempt; an interruption is ignored and the retry
            // still runs.
            try {
                TimeUnit.MILLISECONDS.sleep(100L);
            } catch (InterruptedException ignored) {
            }

            this.sell(currencyPair, Optional.of(priceToSell), currentTry + 1, sessionType);
        }
    }

    /**
     * Cancels one open order, found by pair and order number. On success it updates the bot's
     * records for that order; if the exchange does not report success, it answers 304 Not
     * Modified.
     */
    @RequestMapping(value = {"/cancel"}, method = RequestMethod.POST)
    public void cancel(String currencyPair, String orderNumber, HttpServletResponse httpServletResponse,
                       @SessionAttribute SessionType sessionType) {

        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }

        if (Util.isDemo()) {
            return;
        }

        String baseCurrency = Util.getCoinCurrency(currencyPair);

        CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(baseCurrency);
        if (completeBalance == null) {
            return;
        }

        Map<String, List<OpenOrder>> pendingOrders = evmeRoService.getOpenOrders(currencyPair, Util.getMarketCurrency(currencyPair));
        List<OpenOrder> orders = pendingOrders.get(currencyPair);
        if (CollectionUtils.isEmpty(orders)) {
            return;
        }

        // Order numbers are matched case-insensitively, and only the first match is used.
        OpenOrder order = orders.stream().filter(x -> x.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);
        if (order == null) {
            return;
        }

        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        if (dcaState.equals(DcaState.UNKNOWN)) {
            EvmeRoService.sendMessage(String.format("Cancel order %s - DCA state unknown", orderNumber));
            log.info(String.format("Cancel order %s - DCA state unknown", orderNumber));

            return;
        }
        TradingFile tradingFile = TradingFile.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            tradingFile = TradingFile.DCA;
        }

        // Any order type other than "buy" (case-insensitive) is treated as an ask.
        GenericOrderType orderType = order.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK;

        OrderResult cancelOrderResult = evmeRoService.cancelOrder(currencyPair, orderNumber,
                orderType);

        // Only a success value of exactly 1 counts as cancelled; any other value leaves the bot's
        // records untouched.
        if (cancelOrderResult.getSuccess() != 1) {
            httpServletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
            // The balance passed in was read before the cancel.
            runnerHelper.handleCancelledOrder(tradingFile, currencyPair, completeBalance.getAvailable(), order);

            // Pending log entries are removed only where both the market and the order number
            // match.
            Util.getEvmeRoData().getPendingLogData().removeIf(x -> x.getMarket().equalsIgnoreCase(currencyPair) &&
                    x.getOrderNumber().equalsIgnoreCase(orderNumber));

            // Matching history entries are collected into a separate list first, so
            // removePendingOrder is called from a loop over that copy rather than from inside the
            // stream.
            List<ExtendedPendingOrderResult> pendingOrderResults = Util.getEvmeRoData().getPendingOrderHistory()
                    .stream()
                    .filter(x -> x.getOrderNumber().equalsIgnoreCase(orderNumber))
                    .collect(Collectors.toList());

            for (ExtendedPendingOrderResult pendingOrderResult : pendingOrderResults) {
                Util.getEvmeRoData().removePendingOrder(pendingOrderResult);
            }
        }
    }
}
