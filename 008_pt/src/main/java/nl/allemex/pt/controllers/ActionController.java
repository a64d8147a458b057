/*
 * Runs manual trading actions from an admin web session for one currency pair: buy, sell, pending
 * sell orders, order cancellation, trade-history reset and order lookup. The buy and sell
 * endpoints swap their private handlers while EvmeRoService reports shorting, so a request's side
 * is mirrored. The buy, sell, pending and cancel paths all reject non-admin sessions and demo mode
 * first. They then read the pair's DCA state, stop when it is UNKNOWN, and otherwise choose the
 * PAIRS or DCA config section. Orders go through EvmeRoService, and filled results are recorded
 * through StrategyRunnerHelper, the strategy runners and RepositoryService.
 */
package nl.allemex.pt.controllers;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.generic.GenericOrderType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.schedules.TradingScheduledTasks;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.strategyrunner.DCAStrategyRunner;
import nl.allemex.pt.strategyrunner.NormalStrategyRunner;
import nl.allemex.pt.utils.DustMessages;
import nl.allemex.pt.utils.GsonUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.OrderCause;
import nl.allemex.pt.utils.types.OrderSide;
import nl.allemex.pt.utils.types.PositionCategory;
import nl.allemex.pt.utils.types.SessionType;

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
     * Spring injects every collaborator field below; the private handlers use them without null
     * checks.
     */
    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private TelegramService telegramService;

    @Autowired
    private DiscordService discordService;

    @Autowired
    private Util util;

    /**
     * With shorting on, a buy request runs sell, passing bidPrice and currentTry through;
     * otherwise buy runs and ignores both. currentTry defaults to 1, which is the only value on
     * which sell does its blocked-pair check.
     */
    @RequestMapping(value = "/buy", method = RequestMethod.POST)
    public void doBuy(String currencyPair, Optional<BigDecimal> bidPrice, @RequestParam(defaultValue = "1") int currentTry, @SessionAttribute SessionType sessionType) throws InterruptedException {
        if (EvmeRoService.isShorting()) {
            // trigger sell if shorting is enabled
            sell(currencyPair, bidPrice, currentTry, sessionType);
        } else {
            // default to long
            buy(currencyPair, sessionType);
        }
    }

    /**
     * Mirror of doBuy: with shorting on, a sell request opens through buy, which takes no price or
     * attempt count.
     */
    @RequestMapping(value = "/sell", method = RequestMethod.POST)
    public void doSell(String currencyPair, Optional<BigDecimal> bidPrice, @RequestParam(defaultValue = "1") int currentTry, @SessionAttribute SessionType sessionType) throws InterruptedException {
        if (EvmeRoService.isShorting()) {
            // trigger buy if shorting is enabled
            buy(currencyPair, sessionType);
        } else {
            // default to long
            sell(currencyPair, bidPrice, currentTry, sessionType);
        }
    }

    /**
     * No method is set on this mapping, so Spring maps it for every HTTP method; while shorting it
     * only logs and places nothing.
     */
    @RequestMapping("/pending")
    public void doPending(String currencyPair, BigDecimal targetPrice, @SessionAttribute SessionType sessionType) throws InterruptedException {
        if (EvmeRoService.isShorting()) {
            log.info("Not implemented");
        } else {
            pending(currencyPair, targetPrice, sessionType);
        }
    }

    /**
     * Places one manual buy, either opening a new position or, when DCA is enabled, adding to the
     * existing one. The order is placed only after the balance, orderbook and dust checks pass,
     * and a fill is recorded by the DCA or normal runner.
     */
    private void buy(String currencyPair, SessionType sessionType) {
        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }
        if (Util.isDemo()) {
            return;
        }
        log.info("Manual buy {}", currencyPair);
        // The new position carries a single MANUAL buy strategy, which is what the recorders
        // receive for this order.
        NewPossiblePositionEntity newPosition = new NewPossiblePositionEntity();
        newPosition.getBuyStrategies().add(new StrategyDataEntity(OrderSide.BUY, "MANUAL"));
        newPosition.setCurrencyPair(currencyPair);

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        // An UNKNOWN DCA state ends the buy silently, with no user notification.
        if (dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }
        ConfigSection configSection = ConfigSection.PAIRS;
        // The chosen section decides which config the balance, fee, orderbook and dust lookups
        // below read.
        if (dcaState.equals(DcaState.ENABLED)) {
            configSection = ConfigSection.DCA;
        }

        // The price is seeded with the lowest ask raised by 0.1%, e.g. an ask of 100 gives 100.1
        // before runnerHelper adjusts it.
        BigDecimal buyPrice = runnerHelper.getBuyPrice(currencyPair, ticker.getLowestAsk().multiply(BigDecimal.valueOf(1.001)));
        // When shorting, the seed is the ask lowered by 0.1% instead, e.g. 100 gives 99.9.
        if (EvmeRoService.isShorting()) {
            buyPrice = runnerHelper.getBuyPrice(currencyPair, ticker.getLowestAsk().multiply(BigDecimal.valueOf(0.999)));
        }

        // buyLimit is the amount to spend, and buyVolume is derived from it at buyPrice after the
        // buy fee for this section.
        double availableBalance = runnerHelper.getAvailableBalance(configSection);
        double buyLimit = runnerHelper.getBuyLimit(currencyPair, availableBalance);

        BigDecimal buyVolume = EvmeRoService.calculateAmount(currencyPair, buyLimit, buyPrice, runnerHelper.getBuyFee(configSection, currencyPair));

        // handle DCA buy order
        PositionEntity position = null;
        // boughtTimes stays 0 for a fresh position and is handed to the orderbook check as the buy
        // count.
        int boughtTimes = 0;
        // A DCA re-buy is sized as a percentage of the amount already held. With 200 units held
        // and percentToBuy 50, buyVolume becomes 100. buyLimit is then recomputed from that volume
        // with zero fee and the position's leverage, so the balance check compares against the DCA
        // order and not the configured limit.
        if (dcaState.equals(DcaState.ENABLED)) {
            position = runnerHelper.getPosition(currencyPair);
            // newPosition receives the current count, while boughtTimes holds the next count and
            // is used for the percentage lookup.
            newPosition.setBoughtTimes(position.getBoughtTimes());
            boughtTimes = position.getBoughtTimes() + 1;
            double percentToBuy = runnerHelper.getBoughtPercent(currencyPair, boughtTimes);
            String quoteCurrency = Util.getQuoteCurrency(currencyPair);
            CompleteBalance coinBalance = evmeRoService.getCompleteBalances().get(quoteCurrency);
            // Without a balance entry for the currency from Util.getQuoteCurrency, the buy stops
            // silently.
            if (coinBalance == null) {
                return;
            }
            List<OpenOrder> coinOrders = evmeRoService.getCoinOrders(currencyPair);
            AverageCalculator averages = AverageCalculator.calculate(currencyPair, repositoryService, coinOrders, coinBalance, ticker, evmeRoService.getFeeRate(currencyPair), evmeRoService.getLeverage(currencyPair));
            position.setAverageCalculator(averages);
            buyVolume = BigDecimal.valueOf(averages.getTotalAmount().doubleValue() * percentToBuy / 100);
            buyLimit = EvmeRoService.calculateAmount(quoteCurrency, buyVolume, buyPrice, BigDecimal.ZERO, averages.getLeverage()).doubleValue();
        }

        // validate available balance
        if (availableBalance < buyLimit) {
            // The shortfall is pushed to the user and logged, and no order is placed.
            EvmeRoService.notifyUser(String.format("Manual buy %s - INSUFFICIENT BALANCE", currencyPair));
            log.info(String.format("Manual buy %s - INSUFFICIENT BALANCE", currencyPair));
            return;
        }

        // validate orderbook
        Pair<Boolean, BigDecimal> checkOrderbookResult = runnerHelper.checkOrderbook(configSection, currencyPair, EvmeRoService.calculateAmount(currencyPair, buyLimit, buyPrice, runnerHelper.getBuyFee(configSection, currencyPair)).doubleValue(), buyPrice, boughtTimes);
        // The check returns a pass flag and a price; that price (Right), not buyPrice, is used for
        // the dust check and the order itself.
        if (!checkOrderbookResult.getLeft()) {
            EvmeRoService.notifyUser(String.format("Manual buy %s - ORDERBOOK LOW", currencyPair));
            log.info(String.format("Manual buy %s - ORDERBOOK LOW", currencyPair));
            return;
        }

        // validate dust value
        if (runnerHelper.isBelowDust(configSection, currencyPair, EvmeRoService.calculateAmount(currencyPair, buyLimit, checkOrderbookResult.getRight(), runnerHelper.getBuyFee(configSection, currencyPair)), checkOrderbookResult.getRight(), ticker)) {
            // The dust check values the order at the orderbook price returned above.
            EvmeRoService.notifyUser(String.format("Manual buy %s - %s", currencyPair, DustMessages.getBuyValueBelowDust()));
            log.info(String.format("Manual buy %s - %s", currencyPair, DustMessages.getBuyValueBelowDust()));
            return;
        }

        // The stored current price is buyPrice, even though the order is placed at the orderbook
        // price.
        newPosition.setCurrentPrice(buyPrice.doubleValue());
        newPosition.setVolume(runnerHelper.getVolume(currencyPair));

        // The order counts as filled only if at least one resulting trade comes back.
        OrderResult orderResult = evmeRoService.placeBuyOrder(newPosition, currencyPair, checkOrderbookResult.getRight(), buyVolume);
        if (orderResult.getResultingTrades().size() > 0) {
            // avgPrice ends as the largest of buyPrice and the fill rates. For example, buyPrice
            // 100.1 with fills at 100.0 and 100.3 gives 100.3; the zero test only matters when
            // buyPrice itself is 0.
            double avgPrice = buyPrice.doubleValue();
            for (TradeHistory history : orderResult.getResultingTrades()) {
                if (avgPrice == 0 || history.getRate().doubleValue() > avgPrice) {
                    avgPrice = history.getRate().doubleValue();
                }
            }

            if (dcaState.equals(DcaState.ENABLED)) {
                // update position data
                List<StrategyDataEntity> strategies = position.getBuyStrategies();
                // The MANUAL strategy list is swapped in only while recordBuyOrder runs, then the
                // position's own list is restored before saving.
                position.setBuyStrategies(newPosition.getBuyStrategies());
                DCAStrategyRunner.recordBuyOrder(currencyPair, BigDecimal.valueOf(avgPrice), position, orderResult, runnerHelper, telegramService, discordService);
                position.setBuyStrategies(strategies);
                // save position
                repositoryService.savePosition(PositionCategory.DCA, position);
            } else {
                // record trade
                NormalStrategyRunner.recordInitialBuy(currencyPair, BigDecimal.valueOf(avgPrice), newPosition, orderResult, runnerHelper, telegramService, discordService);
                // After the initial buy is recorded, the new-position entry for the pair is
                // finalized in the repository.
                repositoryService.finalizeNewPosition(currencyPair);
            }
        } else {
            // When there are no trades, the user is told the order was not filled and nothing is
            // recorded.
            EvmeRoService.notifyUser(String.format("Manual buy %s - Order was not filled", currencyPair));
            log.info(String.format("Manual buy %s - Order was not filled", currencyPair));
        }
    }

    /**
     * Sells the whole available balance of the pair at the highest bid, a trailing target or the
     * caller's price. It retries by recursion after 100 ms when DCA position data is missing or
     * the sold amount stays below the market balance, and each retry reuses the first attempt's
     * price.
     */
    private void sell(String currencyPair, Optional<BigDecimal> bidPrice, int currentTry, SessionType sessionType) throws InterruptedException {
        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }
        if (Util.isDemo()) {
            return;
        }
        // Attempts are counted from 1, so a call with currentTry 4 returns at once and one request
        // makes at most three attempts.
        if (currentTry > 3) {
            return;
        }
        // Only the first attempt checks the block, so retries go ahead even while the pair is
        // blocked.
        if (runnerHelper.isBlocked(currencyPair) && currentTry == 1) {
            log.info("{} is currently blocked. Another process is taking action on the coin", currencyPair);
            return;
        } else if (currentTry == 1) {
            log.info("Manual sell {}", currencyPair);
        }

        // This fresh entity carries the MANUAL sell strategy into placeSellOrder; outside DCA it
        // is also the position that gets recorded.
        PositionEntity position = new PositionEntity();
        position.getSellStrategies().add(new StrategyDataEntity(OrderSide.SELL, "MANUAL"));

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        if (dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }
        ConfigSection configSection = ConfigSection.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            configSection = ConfigSection.DCA;
        }

        String quoteCurrency = Util.getQuoteCurrency(currencyPair);
        CompleteBalance coinBalance = evmeRoService.getCompleteBalances().get(quoteCurrency);
        if (coinBalance == null) {
            return;
        }
        List<OpenOrder> coinOrders = evmeRoService.getCoinOrders(currencyPair);
        AverageCalculator averages = AverageCalculator.calculate(currencyPair, repositoryService, coinOrders, coinBalance, ticker, evmeRoService.getFeeRate(currencyPair), evmeRoService.getLeverage(currencyPair));
        // Profit compares the position's average price with the highest bid, taking fee and
        // leverage into account.
        double profit = StrategyRunnerHelper.calculateProfit(averages.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averages.getFee().doubleValue(), averages.getLeverage().doubleValue());

        BigDecimal sellPrice = ticker.getHighestBid();

        // In profit with trailing enabled, the trailing key becomes the sell price and profit
        // becomes the lower of the two values, e.g. profit 5 with trailing value 3 gives 3, and
        // trailing value 7 leaves 5.
        if (profit > 0 && StrategyRunnerHelper.isTrailingEnabled(configSection)) {
            List<TradeHistory> tradeHistory = evmeRoService.getTradeHistory(currencyPair);
            Pair<Double, Double> trailingTargets = StrategyRunnerHelper.calculateTrailingTargets(configSection, averages.getAvgPrice().doubleValue(), averages.getFee().doubleValue(), averages.getLeverage().doubleValue(), averages.getTotalAmount().doubleValue(), tradeHistory);
            profit = trailingTargets.getValue() > profit ? profit : trailingTargets.getValue();
            sellPrice = BigDecimal.valueOf(trailingTargets.getKey());
        }
        // use provided price if given
        sellPrice = bidPrice.orElse(sellPrice);

        // Both totals are taken before the order; totalBalance also serves as the threshold for
        // the retry check at the end.
        double totalBalance = evmeRoService.getBalanceForActiveMarket();
        double totalValue = totalBalance + util.getTotalCurrentValue();

        // The full available amount of the balance entry is offered at sellPrice with cause
        // NORMAL.
        OrderResult orderResult = evmeRoService.placeSellOrder(position, currencyPair, sellPrice, coinBalance.getAvailable(), OrderCause.NORMAL);
        // An unfilled order keeps this fresh entity, and its sold amount then drives the retry
        // check below.
        PositionHistoryEntity history = new PositionHistoryEntity();
        if (orderResult.getResultingTrades().size() > 0) {
            if (dcaState.equals(DcaState.ENABLED)) {
                PositionEntity positionData = runnerHelper.getPosition(currencyPair);
                // A loaded position with no currency pair counts as missing. The sale is retried
                // at the same price and this call returns, so it does not also reach the retry at
                // the end.
                if (positionData.getCurrencyPair() == null) {
                    // no position data found; retry after a short wait
                    TimeUnit.MILLISECONDS.sleep(100);
                    sell(currencyPair, Optional.of(sellPrice), currentTry + 1, sessionType);
                    return;
                }
                // update position data
                positionData.setCurrentPrice(sellPrice.doubleValue());
                positionData.setPercChange(evmeRoService.calculatePercChange(ticker).doubleValue());
                positionData.setProfit(profit);
                positionData.setAverageCalculator(averages);
                // The stored sell strategies are replaced by the single MANUAL entry before
                // recording.
                positionData.setSellStrategies(position.getSellStrategies());
                // record trade
                history = runnerHelper.recordSellOrder(positionData, orderResult, totalBalance, totalValue);
                // remove position data if everything was sold
                if (orderResult.getAmountUnfilled().compareTo(BigDecimal.ZERO) == 0) {
                    runnerHelper.clearPosition(currencyPair);
                }
            } else {
                // update position data
                position.setCurrencyPair(currencyPair);
                // Outside DCA nothing is loaded from the repository; the fresh position is filled
                // in place and recorded.
                position.setCurrentPrice(sellPrice.doubleValue());
                position.setPercChange(evmeRoService.calculatePercChange(ticker).doubleValue());
                position.setProfit(profit);
                position.setAverageCalculator(averages);
                // record trade
                history = runnerHelper.recordSellOrder(position, orderResult, totalBalance, totalValue);
            }
        } else {
            EvmeRoService.notifyUser(String.format("Manual sell %s - Order was not filled", currencyPair));
            log.info(String.format("Manual sell %s - Order was not filled", currencyPair));
        }

        // The sold amount is compared with the market balance read before the order, and a
        // shortfall triggers another attempt at the same price. On the third attempt the next call
        // returns at once because of the attempt cap.
        if (history.getSoldAmount() < totalBalance) {
            TimeUnit.MILLISECONDS.sleep(100);
            sell(currencyPair, Optional.of(sellPrice), currentTry + 1, sessionType);
        }
    }

    /**
     * Asks runnerHelper to create a pending sell order for the pair, optionally at a target price,
     * and tells the user whether it worked.
     */
    private void pending(String currencyPair, BigDecimal targetPrice, SessionType sessionType) {
        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }
        if (Util.isDemo()) {
            return;
        }
        // Unlike sell, this runs once, so the block check always applies.
        if (runnerHelper.isBlocked(currencyPair)) {
            log.info("{} is currently blocked. Another process is taking action on the coin", currencyPair);
            return;
        } else {
            log.info("Manual pending sell {}", currencyPair);
        }

        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        if (dcaState.equals(DcaState.UNKNOWN)) {
            return;
        }
        ConfigSection configSection = ConfigSection.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            configSection = ConfigSection.DCA;
        }

        String quoteCurrency = Util.getQuoteCurrency(currencyPair);
        CompleteBalance coinBalance = evmeRoService.getCompleteBalances().get(quoteCurrency);
        // Nothing is created when there is no balance entry or when the available amount is zero
        // or negative.
        if (coinBalance == null || coinBalance.getAvailable().doubleValue() <= 0) {
            return;
        }

        // A null targetPrice becomes an empty Optional, leaving the price to createPendingOrder;
        // its boolean result chooses the message.
        if (runnerHelper.createPendingOrder(configSection, currencyPair, ticker, 0, Optional.ofNullable(targetPrice))) {
            EvmeRoService.notifyUser(String.format("Manual pending order created for %s", currencyPair));
            log.info(String.format("Manual pending order created for %s", currencyPair));
        } else {
            EvmeRoService.notifyUser(String.format("Manual pending order creationh failed for %s", currencyPair));
            log.info(String.format("Manual pending order creationh failed for %s", currencyPair));
        }
    }

    /**
     * Cancels one open order by number. On success it updates runnerHelper's state for the
     * cancelled order, then removes the pending order and its pending-history entries; if the
     * exchange does not report success it sets status 304 and changes nothing locally.
     */
    @RequestMapping(value = "/cancel", method = RequestMethod.POST)
    public void cancel(String currencyPair, String orderNumber, HttpServletResponse response, @SessionAttribute SessionType sessionType) {
        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return;
        }
        if (Util.isDemo()) {
            return;
        }

        // The balance is required because its available amount is passed to updateCancelledOrder
        // after the cancel.
        CompleteBalance coinBalance = evmeRoService.getCompleteBalances().get(Util.getQuoteCurrency(currencyPair));
        if (coinBalance == null) {
            return;
        }
        // Open orders are fetched with the pair's base currency and read from the result map under
        // the pair key.
        List<OpenOrder> coinOrders = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair)).get(currencyPair);
        if (CollectionUtils.isEmpty(coinOrders)) {
            return;
        }
        // Order numbers match case-insensitively, and the first match is used.
        OpenOrder order = coinOrders.stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).findFirst().orElse(null);
        if (order == null) {
            return;
        }

        DcaState dcaState = runnerHelper.getDcaState(currencyPair);
        if (dcaState.equals(DcaState.UNKNOWN)) {
            EvmeRoService.notifyUser(String.format("Cancel order %s - DCA state unknown", orderNumber));
            log.info(String.format("Cancel order %s - DCA state unknown", orderNumber));
            return;
        }
        ConfigSection configSection = ConfigSection.PAIRS;
        if (dcaState.equals(DcaState.ENABLED)) {
            configSection = ConfigSection.DCA;
        }
        // Only a type of "buy" (any case) maps to BID; every other type maps to ASK.
        GenericOrderType orderType = (order.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK);
        // Success must equal exactly 1; any other value leaves local state untouched.
        if (evmeRoService.cancelOrder(currencyPair, orderNumber, orderType, true).getSuccess() != 1) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
            runnerHelper.updateCancelledOrder(configSection, currencyPair, coinBalance.getAvailable(), order);
            repositoryService.removePendingOrder(currencyPair, orderNumber);
            // Pending history is filtered by order number alone, so matching entries for any
            // exchange or pair are removed too.
            List<PendingOrderHistoryEntity> pendingHistory = repositoryService.getAllPendingHistoryData().stream().filter(e -> e.getOrderNumber().equalsIgnoreCase(orderNumber)).collect(Collectors.toList());
            for(PendingOrderHistoryEntity entity : pendingHistory) {
                repositoryService.removePendingOrderHistory(entity.getExchange(), entity.getCurrencyPair(), entity.getOrderNumber());
            }
        }
    }

    /**
     * Deletes the pair's stored position data and position history and returns "OK". Non-admin and
     * demo sessions get the redirect string back instead.
     */
    @RequestMapping(value = "/resetTradeHistory", method = RequestMethod.GET)
    public String resetTradeHistory(String currencyPair, HttpServletRequest request, @SessionAttribute SessionType sessionType) {
        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        } else if (Util.isDemo()) {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        } else {
            // clear data
            repositoryService.deletePositionData(currencyPair);
            repositoryService.deletePositionHistory(currencyPair);
            // clear retrieved orders
            TradingScheduledTasks.removeRetrieved(currencyPair);
            log.info("Resetting trade history for {}", currencyPair);
        }
        return "OK";
    }

    /**
     * Looks the order up with type BID and a true flag in every case, logs it, and returns it as
     * Gson JSON. Non-admin and demo sessions get the redirect string instead.
     */
    @RequestMapping(value = "/getOrderInfo", method = RequestMethod.GET)
    public String getOrderInfo(String currencyPair, String orderNumber, HttpServletRequest request, @SessionAttribute SessionType sessionType) {
        if (!Util.isAdmin(sessionType)) {
            log.info("Please log-in as an admin!");
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        } else if (Util.isDemo()) {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        } else {
            // get order info
            OrderResult orderInfo = evmeRoService.getOrderInfo(currencyPair, orderNumber, GenericOrderType.BID, true);
            log.info("Order retrieved {}", GsonUtil.getInstance().toJson(orderInfo));
            return GsonUtil.getInstance().toJson(orderInfo);
        }
    }

}
