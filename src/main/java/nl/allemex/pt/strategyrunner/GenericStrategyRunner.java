/*
 * Runs a scheduled pass over every currency pair quoted in the active market. For each pair it may
 * place a panic sell, record a watch-mode or dust snapshot, snapshot and possibly cancel pending
 * sell orders, and reconcile stored pending-order records whose orders have left the exchange.
 * After the loop it evaluates stored reversal records and may place rebuys. It then removes dust,
 * watch-mode and pending-position rows older than the pass's start time. Across passes,
 * lastSeenTimes remembers when each order number was last seen open, and results of placed orders
 * are passed on through GlobalState.orderResultDataMap.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.ExceptionLogger;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.TradeSide;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.StrategyKind;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.SellMode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * A Spring-managed bean. Its only public method is the scheduled entry point, and every other
 * method runs from inside that pass, so lastSeenTimes lives as long as the bean and carries over
 * between passes.
 */
@Component
public class GenericStrategyRunner {

    private static final Logger logger = LogManager.getLogger(GenericStrategyRunner.class);

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private Util util;
    @Autowired
    private StrategiesLoopRunner strategiesLoopRunner;

    /**
     * Maps an order number to the epoch seconds when it was last seen open, or first seen as a
     * stored pending record. An entry is removed only when processPendingOrders deletes the
     * matching pending record. Order numbers that show up open but never get a pending record stay
     * in the map.
     */
    private Map<String, Long> lastSeenTimes = new ConcurrentHashMap<>();

    /**
     * With fixedDelay, the next pass starts 5000 ms after the previous one returns, so passes of
     * this method never overlap. The first pass starts 15600 ms after startup.
     */
    @Scheduled(initialDelay = 15600, fixedDelay = 5000)
    public void genericStrategyRunner() {
        // A global trading block skips the whole pass, cleanup included, so rows from earlier
        // passes stay until a pass runs again.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }
        // Any block reported by runnerHelper also skips the entire pass, not just the affected
        // pair.
        if (runnerHelper.isAnyBlocked()) {
            return;
        }

        // Taken before any work. The removeOlderThan calls at the end use it, so only rows older
        // than the start of this pass are candidates for removal.
        long seconds = Util.getDateTimeSeconds();
        try {
            // Tickers are fetched once and shared by every pair in the loop.
            // processTestModePending and processReversals fetch their own.
            Map<String, Ticker> tickers = evmeRoService.getTickers();
            String market = EvmeRoService.getActiveMarket();

            // Read once per pass. While buying is globally blocked, no pair gets a panic sell.
            // placePendingSells and processReversals read this flag again themselves.
            boolean blockedBuy = runnerHelper.checkGlobalTradingDisabled(TradeSide.BUY, null);

            //Check test mode pending orders
            processTestModePending();

            // The steps for each pair run in a fixed order: panic sell, watch-mode or dust
            // snapshot, pending-order snapshots, then reconciling stored pending records.
            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                if (runnerHelper.isCurrencyBlocked(currencyPair)) {
                    continue;
                }
                // This is a break, not a continue: a stop request ends the pair loop, but the
                // reversal pass and the cleanup below still run.
                if (EvmeRoService.isStoppingBot()) {
                    break;
                }

                // The base currency decides whether the pair belongs to the active market. The
                // coin currency is the key into the balances map.
                String targetMarket = Util.getBaseCurrency(currencyPair);
                String targetCoin = Util.getCoinCurrency(currencyPair);

                // The cooldown wait runs before the market check, so pairs of other markets still
                // cost one wait each.
                evmeRoService.waitForCooldown(logger);

                if (!targetMarket.equalsIgnoreCase(market)) {
                    continue;
                }

                // DCA settings apply when the pair's DCA state is ENABLED, and PAIRS settings
                // apply otherwise. The chosen section drives the panic-sell and pending-cancel
                // setting lookups below.
                ConfigSection configSection = ConfigSection.PAIRS;
                if (runnerHelper.getDcaState(currencyPair).equals(DcaState.ENABLED)) {
                    configSection = ConfigSection.DCA;
                }

                // Disabled pairs get no snapshot, no pending handling and no reconciliation in
                // this pass.
                if (runnerHelper.getStrategyReader().isDisabledPair(currencyPair)) {
                    continue;
                }

                Ticker ticker = tickers.get(currencyPair);
                // A pair needs a ticker with a strictly positive bid and ask, because every later
                // step prices against them. Otherwise the whole pair is skipped, including
                // pending-record reconciliation.
                if (ticker == null
                        || ticker.getHighestBid() == null
                        || ticker.getLowestAsk() == null
                        || ticker.getLowestAsk().doubleValue() <= 0.0
                        || ticker.getHighestBid().doubleValue() <= 0.0) {
                    continue;
                }

                // With no balance entry for the coin, the pair's pending orders are also left
                // unprocessed for this pass.
                CompleteBalance balance = evmeRoService.getCompleteBalances().get(targetCoin);
                if (balance == null) {
                    continue;
                }

                //Panic sell
                if (!blockedBuy
                        && runnerHelper.getStrategyReader().isTradingEnabled(currencyPair)
                        && balance.getDust().equals(DustState.FALSE)) {
                    // A panic sell needs no global buy block, trading enabled for the pair and a
                    // non-dust balance. placePanicSell also checks the per-section panic-sell
                    // setting.
                    placePanicSell(configSection, currencyPair, balance, ticker);
                }

                //Dust or Watch Mode
                if (!runnerHelper.getStrategyReader().isTradingEnabled(currencyPair) || balance.getDust().equals(DustState.TRUE)) {
                    // Runs for pairs with trading disabled or a dust balance. Its condition and
                    // the panic-sell condition exclude each other: panic needs trading enabled and
                    // dust FALSE, and this needs the opposite of at least one. At most one of the
                    // two runs for a pair.
                    recordWatchMode(currencyPair, balance, ticker);
                }

                //Pending orders
                placePendingSells(configSection, currencyPair, balance, ticker);

                //Process current data of pending orders left on exchange
                processPendingOrders(currencyPair);
            }

            // Runs after the pair loop, even when the loop ended early on a stop request.
            processReversals();

            //Remove
            repositoryService.removeOlderThan(PairCategory.DUST, seconds);
            // The dust and watch-mode categories are pruned separately. A pair whose snapshot was
            // not saved again this pass keeps an older row, and so is removed here.
            repositoryService.removeOlderThan(PairCategory.WATCH_MODE, seconds);
            // Pending-position snapshots from placePendingSells are pruned the same way, against
            // the pass start time.
            repositoryService.removePendingPositionsOlderThan(seconds);

            // Set only when the whole pass finishes without an exception. It is never reset in
            // this class.
            GlobalState.pendingComplete = true;
        } catch (Exception e) {
            // Any exception ends the pass at that point, skipping the remaining pairs, the
            // reversals and the cleanup. The next scheduled pass starts over.
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Sells the pair's whole available balance at market, or immediate-or-cancel, when panic sell
     * is enabled for the section. When the order gets a real order number, it stores an
     * OrderResultData describing the closed position in GlobalState under the pair, and as
     * unaccounted JSON under the order number.
     */
    private void placePanicSell(ConfigSection configSection, String currencyPair, CompleteBalance balance, Ticker ticker) {
        if (!runnerHelper.getStrategyReader().isPanicSellEnabled(configSection, currencyPair)) {
            return;
        }

        try {
            // Dust is checked again here, and the available amount must be positive. A zero
            // balance places no order.
            if (balance != null
                    && balance.getDust().equals(DustState.FALSE)
                    && balance.getAvailable().doubleValue() > 0) {

                PositionEntity entity = new PositionEntity();

                List closedBuyOrders = evmeRoService.getTradeHistory(currencyPair);
                // Builds the position's average price, fee, leverage and cross-margin flag from
                // the pair's trade history, the balance, the ticker and the exchange's amount and
                // minimum info. These drive both the profit figure and the sell order.
                AverageCalculator average = AverageCalculator.calculate(
                        currencyPair,
                        repositoryService,
                        closedBuyOrders,
                        balance,
                        ticker,
                        evmeRoService.getAmountExchangeInfo(currencyPair),
                        evmeRoService.getMinimumExchangeInfo(currencyPair)
                );

                // Profit is measured against the highest bid, the price a sell receives.
                double currentProfit = StrategyRunnerHelper.calculateProfitPercent(average.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), average.getFee().doubleValue(), average.getLeverage().doubleValue());
                double volume = runnerHelper.getVolume24h(currencyPair);
                BigDecimal currentPrice = ticker.getHighestBid();

                entity.setCurrencyPair(currencyPair);
                entity.setCurrentPrice(currentPrice.doubleValue());
                entity.setProfit(currentProfit);
                entity.setAverageCalculator(average);

                List<StrategyDataEntity> strategyData = new ArrayList<>();
                StrategyDataEntity strategy = new StrategyDataEntity(TradeSide.SELL, StrategyType.PANICSELL.name());
                // A single PANICSELL sell-strategy entry with entry value 0 labels why the
                // position closed.
                strategy.setEntryValue(0);
                strategyData.add(strategy);
                entity.setSellStrategies(strategyData);

                entity.setVolume(volume);

                //Bought times
                if (configSection.equals(ConfigSection.DCA)) {
                    // DCA positions copy the bought-times count from the stored DCA position
                    // entity. If that entity is null this throws, the catch below logs it, and no
                    // order is placed.
                    entity.setBoughtTimes(runnerHelper.getPositionEntity(PairCategory.DCA, currencyPair).getBoughtTimes());
                }

                //Balance
                double oldBalance = evmeRoService.getBalanceForActiveMarket();
                // TCV is the active-market balance plus the current value of holdings excluding
                // that balance. For example, 500 plus 1500 gives 2000. Both numbers are captured
                // before the sell.
                double tcv = oldBalance + util.getTotalCurrentValueExBalance();

                entity.setTCV(tcv);
                entity.setOldBalance(oldBalance);

                // A market order is used where the exchange supports it, otherwise
                // immediate-or-cancel. Either way the panic sell does not rest on the book.
                PTOrderTypeOrTime orderType = PTOrderTypeOrTime.MARKET;
                if (!evmeRoService.isMarketOrderSupported()) {
                    orderType = PTOrderTypeOrTime.IOC;
                }

                // The quantity is balance.getAvailable() and the reference price is the highest
                // bid. The position's average price, cross-margin flag and leverage are passed
                // along for the exchange service to use.
                OrderResult orderResult = evmeRoService.placeSellOrder(entity, average.getAvgPrice(), currentPrice, balance.getAvailable(), average.isCrossMargin(), average.getLeverage(), SellMode.PANIC, orderType, "");

                // A blank order number or "0" counts as not placed, and then nothing is recorded.
                if (!StringUtils.isBlank(orderResult.getOrderNumber())
                        && !StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {

                    // The strategy kind follows the config section: DCA for the DCA section, PAIRS
                    // otherwise.
                    OrderResultData orderResultData = new OrderResultData(configSection.equals(ConfigSection.DCA) ? StrategyKind.DCA : StrategyKind.PAIRS);
                    orderResultData.setSellPositionEntity(entity);
                    orderResultData.setTcv(tcv);
                    orderResultData.setBalanceActiveMarket(oldBalance);
                    orderResultData.setBoughtTimes(entity.getBoughtTimes());

                    // The map is keyed by pair, so a later result for the same pair replaces this
                    // one. The unaccounted copy is keyed by order number and written only if
                    // absent.
                    GlobalState.orderResultDataMap.put(currencyPair, orderResultData);
                    Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + orderResult.getOrderNumber(), GsonProvider.getGsonFloatingPoint().toJson(orderResultData));
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Records a pending-position snapshot for each open, non-conditional order on the pair, with
     * current, target and combined profit and the matching cancel-trigger state. When buying is
     * not globally blocked and a pending sell crosses a cancel trigger while preventMerge holds,
     * it clears the pair's take-profit, stop-loss and trailing data, cancels that order and stops.
     */
    private void placePendingSells(ConfigSection configSection, String currencyPair, CompleteBalance balance, Ticker ticker) {
        try {
            // The open-sell lookup returns orders keyed by pair, so the pair's list is read from
            // the map.
            Map<String, List<OpenOrder>> onExchangeOrders = evmeRoService.getOpenSellOrders(currencyPair, Util.getBaseCurrency(currencyPair));
            List<OpenOrder> currentOnExchangeOrders = onExchangeOrders.get(currencyPair);
            if (currentOnExchangeOrders != null) {
                // The list is copied so the sort below does not reorder the list held in the
                // returned map.
                currentOnExchangeOrders = new ArrayList<>(onExchangeOrders.get(currencyPair));
            }

            // A null balance, or no open orders for the pair, means no snapshots.
            if (balance == null
                    || CollectionUtils.isEmpty(currentOnExchangeOrders)) {
                return;
            }

            //Sort by pending price
            currentOnExchangeOrders.sort(Comparator.comparing(order -> runnerHelper.getCancelledOrderAvgPrice(currencyPair, order).doubleValue()));

            // The orders are sorted ascending by the price from getCancelledOrderAvgPrice. The
            // cancel branch below always leaves the method, so at most one order is cancelled per
            // call, and orders after it are not snapshotted in this pass.
            for (OpenOrder currentOnExchangeOrder : currentOnExchangeOrders) {
                //Skip stop and take-profit orders
                if (StringUtils.equalsIgnoreCase(currentOnExchangeOrder.getExchangeType(), "STOP_MARKET")
                        || StringUtils.equalsIgnoreCase(currentOnExchangeOrder.getExchangeType(), "STOP")
                        || StringUtils.equalsIgnoreCase(currentOnExchangeOrder.getExchangeType(), "TAKE_PROFIT")
                        || StringUtils.equalsIgnoreCase(currentOnExchangeOrder.getExchangeType(), "TAKE_PROFIT_MARKET")) {
                    // Only these four exchange types, matched ignoring case, are treated as
                    // conditional and skipped. They get no snapshot and are never cancelled here.
                    continue;
                }

                PendingPositionEntity entity = new PendingPositionEntity();

                // This price is the cost basis used for every profit figure of this order.
                // pendingAvg pairs the order's amount with it.
                double currentPendingPrice = runnerHelper.getCancelledOrderAvgPrice(currencyPair, currentOnExchangeOrder).doubleValue();
                AverageCalculator pendingAvg = AverageCalculator.calculatePending(currentOnExchangeOrder, BigDecimalUtil.createBigDecimal(currentPendingPrice));

                // Leverage stays zero on non-leverage exchanges, or when no stored pending_sell
                // record exists. The lookup is by pair, not by order number, so every order of the
                // pair gets the same leverage.
                BigDecimal leverage = BigDecimal.ZERO;
                if (EvmeRoService.isLeverageExchange()) {
                    PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getPendingOrder(currencyPair, "pending_sell");
                    if (pendingOrderHistoryEntity != null) {
                        PositionHistoryEntity pendingOrderPosition = pendingOrderHistoryEntity.getPositionHistoryEntity();
                        leverage = pendingOrderPosition.getLeverage();
                    }
                }

                //Combined profit
                double combinedProfit = 0;

                // The order's side string is "buy" or "sell", compared ignoring case. It picks the
                // profit formula, the strategy label and whether cancelling is possible.
                String exchangeType = currentOnExchangeOrder.getType();
                // A combined figure is only computed when there is a live, non-dust balance whose
                // position can be merged with the pending order.
                if (balance.getAvailable().doubleValue() > 0
                        && balance.getDust().equals(DustState.FALSE)) {

                    List closedBuyOrders = evmeRoService.getTradeHistory(currencyPair);
                    AverageCalculator average = AverageCalculator.calculate(
                            currencyPair,
                            repositoryService,
                            closedBuyOrders,
                            balance,
                            ticker,
                            evmeRoService.getAmountExchangeInfo(currencyPair),
                            evmeRoService.getMinimumExchangeInfo(currencyPair)
                    );

                    // The combined average weights both costs by amount. For example, 2 held coins
                    // at 10 and 1 pending coin at 13 give (20 + 13) / 3 = 11.
                    double totalCoinCostRemaining = average.getAvgPrice().doubleValue() * average.getTotalAmount().doubleValue();
                    double totalCoinCostPreviouslyBought = currentPendingPrice * pendingAvg.getTotalAmount().doubleValue();
                    double combinedAverage = (totalCoinCostRemaining + totalCoinCostPreviouslyBought) / (average.getTotalAmount().doubleValue() + pendingAvg.getTotalAmount().doubleValue());

                    // Only sell orders with both costs positive get a combined profit. In every
                    // other case it stays 0, and the combined trigger below treats 0 as not set.
                    if (totalCoinCostRemaining > 0
                            && totalCoinCostPreviouslyBought > 0
                            && exchangeType.equalsIgnoreCase("sell")) {
                        combinedProfit = StrategyRunnerHelper.calculateProfitPercent(combinedAverage, ticker.getHighestBid().doubleValue(), average.getFee().doubleValue(), average.getLeverage().doubleValue());
                    }
                }

                //Profit
                double newAvg = currentPendingPrice;
                // For a sell, with pending price 100, bid 105 and rate 110, current profit goes
                // from 100 to the bid and target profit from 100 to the rate. For a buy the roles
                // flip: current compares the lowest ask against the pending price, and target
                // compares the order rate against the pending price.
                double currentPrice = ticker.getHighestBid().doubleValue();
                double avg = currentPendingPrice;
                double targetPrice = currentOnExchangeOrder.getRate().doubleValue();
                if (exchangeType.equalsIgnoreCase("buy")) {
                    newAvg = ticker.getLowestAsk().doubleValue();
                    currentPrice = currentPendingPrice;
                    avg = targetPrice;
                    targetPrice = currentPendingPrice;
                }
                // Both figures use the pending order's fee and the leverage found above, so a
                // non-leverage exchange always passes 0.
                double currentProfit = StrategyRunnerHelper.calculateProfitPercent(newAvg, currentPrice, pendingAvg.getFee().doubleValue(), leverage.doubleValue(), false);
                double targetProfit = StrategyRunnerHelper.calculateProfitPercent(avg, targetPrice, pendingAvg.getFee().doubleValue(), leverage.doubleValue(), false);

                //Price
                BigDecimal highestBid = ticker.getHighestBid();

                entity.setCurrencyPair(currencyPair);
                entity.setOrderNumber(currentOnExchangeOrder.getOrderNumber());
                entity.setCurrentPrice(highestBid.doubleValue());
                // The target price is the order's own rate, whatever its side.
                entity.setTargetPrice(currentOnExchangeOrder.getRate().doubleValue());
                entity.setTargetProfit(targetProfit);
                // The percentage change comes from the ticker through the exchange service and is
                // only displayed.
                entity.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
                entity.setProfit(currentProfit);
                entity.setCombinedProfit(combinedProfit);
                entity.setAverageCalculator(pendingAvg);

                //Strategies
                List<StrategyDataEntity> strategyData = new ArrayList<>();
                // Buy-side orders are labelled PENDING-BUY so the snapshot shows which side is
                // pending. Both use the SELL trade side.
                StrategyDataEntity strategy = new StrategyDataEntity(TradeSide.SELL, StrategyType.PENDING.name());
                if (exchangeType.equalsIgnoreCase("buy")) {
                    strategy = new StrategyDataEntity(TradeSide.SELL, StrategyType.PENDING.name() + "-BUY");
                }
                strategy.setCurrentValue(0);
                strategyData.add(strategy);

                //Prevent Merge
                boolean preventMerge = !runnerHelper.getStrategyReader().isCancelPendingPreventBalanceMerge(configSection, currencyPair)
                        || balance.getAvailable().doubleValue() == 0.0
                        || balance.getDust().equals(DustState.TRUE);
                // preventMerge holds when the cancel-pending-prevent-balance-merge setting is off,
                // or the available balance is zero, or it is dust. The combined trigger needs a
                // non-zero setting and a computed combined profit above it. For example, with
                // setting 2 and combined profit 2.5, it is crossed.
                boolean combinedCrossing = (runnerHelper.getStrategyReader().getCombinedCancelPending(configSection, currencyPair) != 0.0
                        && combinedProfit != 0.0
                        && combinedProfit > runnerHelper.getStrategyReader().getCombinedCancelPending(configSection, currencyPair));
                // The current trigger works the same way on the order's own profit. For example,
                // with a trigger of 3 and a current profit of 3.2, it is crossed. A setting of 0
                // disables it.
                boolean currentCrossing = (runnerHelper.getStrategyReader().getCancelPendingTrigger(configSection, currencyPair) != 0.0
                        && currentProfit > runnerHelper.getStrategyReader().getCancelPendingTrigger(configSection, currencyPair));
                // A cancel is allowed only when a trigger is crossed and preventMerge holds.
                boolean pendingCloseRemaining = (combinedCrossing || currentCrossing)
                        && preventMerge;

                // When a trigger is crossed but preventMerge is false, the snapshot shows an
                // error-flagged PREVENT MERGE entry instead of a cancel.
                if (!preventMerge && (combinedCrossing || currentCrossing)) {
                    StrategyDataEntity strategy2 = new StrategyDataEntity(TradeSide.SELL, "PREVENT MERGE");
                    strategy2.setError(true);
                    strategyData.add(strategy2);
                }

                entity.setSellStrategies(strategyData);

                // The snapshot is saved before the buy-block check, so it is recorded even when no
                // cancel can follow. While buying is globally blocked, the next line's continue
                // skips only cancelling.
                repositoryService.savePendingPosition(entity);

                //Only sells
                if (runnerHelper.checkGlobalTradingDisabled(TradeSide.BUY, null)) {
                    continue;
                }

                //Cancel pending sells
                if (runnerHelper.getStrategyReader().isTradingEnabled(currencyPair)
                        && pendingCloseRemaining
                        && exchangeType.equalsIgnoreCase("sell")) {

                    //Blocked
                    StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair, 10L));

                    // The pair has already been blocked at this point, and its take-profit,
                    // stop-loss, safety, trailing-stop, trailing-buy and trailing-profit data plus
                    // the helper's pair data are cleared next. All of this happens before the
                    // cancel is sent, so it stays cleared even if the cancel fails.
                    EvmeRoService.removeTakeProfitData(currencyPair);
                    EvmeRoService.removeStoplossData(currencyPair);
                    EvmeRoService.removeTakeProfitSafetyData(currencyPair);
                    EvmeRoService.removeTrailingStoplossData(currencyPair);
                    EvmeRoService.clearTrailingBuy(currencyPair);
                    EvmeRoService.clearTrailingProfit(currencyPair);

                    runnerHelper.clearPairData(currencyPair, false);

                    //Cancel order
                    if (evmeRoService.cancelOrder(currencyPair, currentOnExchangeOrder.getOrderNumber(), true, GenericOrderType.ASK, true, true).getSuccess() == 1) {
                        // A success value of 1 counts as cancelled. The order history is updated,
                        // and then the stored pending record with the same order number, matched
                        // ignoring case, is looked up for deletion.
                        runnerHelper.cancelOrderHistory(currencyPair, currentOnExchangeOrder);

                        //Remove
                        PendingOrderHistoryEntity pendingHistory = repositoryService.getAllPendingHistoryData().stream()
                                .filter(p -> p.getOrderNumber().equalsIgnoreCase(currentOnExchangeOrder.getOrderNumber()))
                                .findFirst()
                                .orElse(null);

                        if (pendingHistory != null) {
                            logger.info("1. Deleting pending stored data {} - {} - {} - {}", currencyPair, pendingHistory.getOrderNumber(), pendingHistory.getAmountUnfilled(), pendingHistory.getPositionHistoryEntity().getTotalAmount());
                            repositoryService.deletePendingOrder(pendingHistory.getExchange(), pendingHistory.getCurrencyPair(), pendingHistory.getOrderNumber());
                            // return ends the method after the stored record is deleted. Without a
                            // matching record, the break below ends the loop instead, which has
                            // the same effect on the remaining orders.
                            return;
                        }
                    }

                    break;
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Saves a position snapshot for a pair that is not traded or holds only dust. It holds profit
     * against the highest bid, 24h volume, percentage change, the average data and the ticker's
     * conversion factors, under a single sell-strategy label: WATCHMODE, or DUST for dust.
     */
    private void recordWatchMode(String currencyPair, CompleteBalance balance, Ticker ticker) {
        try {

            // A zero or negative available balance saves nothing, so any older row for the pair is
            // left to the end-of-pass pruning.
            if (balance == null
                    || balance.getAvailable().doubleValue() <= 0.0) {
                return;
            }

            PositionEntity entity = new PositionEntity();

            List closedBuyOrders = evmeRoService.getTradeHistory(currencyPair);
            // The average comes from the same calculation the panic sell uses, so both views show
            // the same average price and fee.
            AverageCalculator average = AverageCalculator.calculate(
                    currencyPair,
                    repositoryService,
                    closedBuyOrders,
                    balance,
                    ticker,
                    evmeRoService.getAmountExchangeInfo(currencyPair),
                    evmeRoService.getMinimumExchangeInfo(currencyPair)
            );

            double currentPrice = ticker.getHighestBid().doubleValue();
            double currentProfit = StrategyRunnerHelper.calculateProfitPercent(average.getAvgPrice().doubleValue(), currentPrice, average.getFee().doubleValue(), average.getLeverage().doubleValue());
            double volume = runnerHelper.getVolume24h(currencyPair);

            entity.setCurrencyPair(currencyPair);
            entity.setCurrentPrice(currentPrice);
            entity.setPercChange(evmeRoService.getPercentageChange(ticker).doubleValue());
            entity.setProfit(currentProfit);
            entity.setAverageCalculator(average);
            // The conversion factors are read straight from the ticker. A null factor throws here,
            // the catch logs it, and no snapshot is saved.
            entity.setNegativeConversionFactor(ticker.getNegativeUnitConversionFactor().doubleValue());
            entity.setPositiveConversionFactor(ticker.getPositiveUnitConversionFactor().doubleValue());

            List<StrategyDataEntity> currentSignals = new ArrayList<>();
            StrategyDataEntity currentSignal = new StrategyDataEntity(TradeSide.SELL, "WATCHMODE");
            currentSignal.setEntryValue(0);
            currentSignals.add(currentSignal);

            entity.setSellStrategies(currentSignals);
            entity.setVolume(volume);

            // Dust and watch-mode rows go to separate categories, each pruned by its own call at
            // the end of the pass. The label is renamed on the first and only entry.
            if (balance.getDust().equals(DustState.TRUE)) {
                entity.getSellStrategies().get(0).setName("DUST");
                repositoryService.savePosition(PairCategory.DUST, entity);
            } else {
                repositoryService.savePosition(PairCategory.WATCH_MODE, entity);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Runs only in test mode and simulates fills of open pending sells. When the bid moves past an
     * order's rate (above it, or below it when shorting), the order's value net of fee moves into
     * the base currency balance. A fake trade is prepended to the test trade history, the sale is
     * logged against the stored pending record, and that record is deleted.
     */
    private void processTestModePending() {
        if (!EvmeRoService.isTestMode()) {
            return;
        }

        // Loaded once. Open orders with no matching record are not simulated.
        List<PendingOrderHistoryEntity> pendingHistory = repositoryService.getAllPendingHistoryData();
        Map<String, List<OpenOrder>> openSells = evmeRoService.getOpenSellOrders("", EvmeRoService.getActiveMarket());
        // Balance and TCV are taken once, before any simulated fill, so every fill in this call
        // logs the same pre-fill values.
        double currentBalance = evmeRoService.getBalanceForActiveMarket();
        double currentTCV = currentBalance + util.getTotalCurrentValueExBalance();

        for (String currencyPair : openSells.keySet()) {
            // Iterates over a copy of the pair's order list, so deleting test orders during the
            // loop does not change what is iterated.
            for (OpenOrder order : new CopyOnWriteArrayList<>(openSells.getOrDefault(currencyPair, new CopyOnWriteArrayList<>()))) {

                // No ticker for the pair means a break, which skips only this pair's remaining
                // orders.
                if (evmeRoService.getTickers().get(currencyPair) == null) {
                    break;
                }

                PendingOrderHistoryEntity pendingOrderData = pendingHistory.stream()
                        .filter(p -> p.getOrderNumber().equalsIgnoreCase(order.getOrderNumber()))
                        .findFirst()
                        .orElse(null);

                if (pendingOrderData == null) {
                    continue;
                }

                Ticker ticker = evmeRoService.getTickers().get(currencyPair);
                // The cost basis is the stored position's average price, not the order rate.
                BigDecimal buyPrice = BigDecimal.valueOf(pendingOrderData.getPositionHistoryEntity().getAvgPrice());
                BigDecimal sellPrice = ticker.getHighestBid();

                // The comparisons are strict. With rate 110, a bid of 111 fills a long order and a
                // bid of exactly 110 does not. When shorting, the bid must be below the rate.
                boolean crossed = sellPrice.compareTo(order.getRate()) > 0;

                if (EvmeRoService.isShorting()) {
                    crossed = sellPrice.compareTo(order.getRate()) < 0;
                }

                if (crossed) {

                    //Balance
                    TestModeBalanceEntity balance = repositoryService.getTestModeBalance(Util.getCoinCurrency(currencyPair));
                    // On the coin balance, the amount on orders drops by the order amount, floored
                    // at zero. The available amount is unchanged.
                    CompleteBalance completeBalance = new CompleteBalance(
                            currencyPair,
                            balance.getAvailable(),
                            balance.getOnOrders().subtract(order.getAmount()).max(BigDecimal.ZERO),
                            BigDecimal.ZERO,
                            null
                    );
                    repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getCoinCurrency(currencyPair), completeBalance));
                    // The order is removed from the test order store right after the balance
                    // update.
                    repositoryService.deleteTestModeOrder(order.getOrderNumber());

                    //Order result
                    BigDecimal rate = order.getRate();
                    BigDecimal amount = order.getAmount();
                    // The default fee of a new AverageCalculator is a percentage, turned into a
                    // fraction here. For example, 0.1 becomes 0.001.
                    BigDecimal fee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());

                    // The value comes from the amount, the buy price, the order rate, leverage and
                    // the positive conversion factor. The base balance is credited with value
                    // times (1 - fee). For example, 1000 at fee 0.001 credits 999.
                    BigDecimal usdt = EvmeRoService.calculateValue(currencyPair, amount, buyPrice, order.getRate(), order.getLeverage(), ticker.getPositiveUnitConversionFactor());
                    BigDecimal balanceUsdt = usdt.multiply(BigDecimal.ONE.subtract(fee));

                    // The trade gets a random 6-digit id, the current time and side "sell". The
                    // gross value is stored as the total.
                    TradeHistory tradeHistory = new TradeHistory(Util.getDateTime(), rate, amount, usdt, fee, RandomStringUtils.randomNumeric(6), "sell");

                    //Trade history
                    List<TestModeTradeHistoryEntity> tradeHistories = repositoryService.getTestModeTradeHistory(currencyPair);

                    TestModeTradeHistoryEntity testModeTradeHistoryEntity = new TestModeTradeHistoryEntity(currencyPair, tradeHistory);
                    testModeTradeHistoryEntity.setPendingSell(true);
                    // Inserted at index 0, so the test trade history stays newest first.
                    tradeHistories.add(0, testModeTradeHistoryEntity);

                    repositoryService.saveTestModeTradeHistory(tradeHistories);
                    // The base currency gets available plus the net value, and its on-orders and
                    // other amounts are set to zero.
                    TestModeBalanceEntity newBalance = repositoryService.getTestModeBalance(Util.getBaseCurrency(currencyPair));
                    completeBalance = new CompleteBalance(
                            "",
                            newBalance.getAvailable().add(balanceUsdt),
                            BigDecimal.ZERO,
                            BigDecimal.ZERO,
                            null
                    );
                    repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getBaseCurrency(currencyPair), completeBalance));

                    CopyOnWriteArrayList<TradeHistory> completedOrders = new CopyOnWriteArrayList<>();
                    completedOrders.add(tradeHistory);
                    // A synthetic order number prefixed "test-" wraps the single simulated trade,
                    // and is passed to logSellPosition.
                    OrderResult orderResult = new OrderResult("test-" + RandomStringUtils.randomNumeric(6), completedOrders, BigDecimal.ONE, "", true);

                    if (orderResult.getResultingTrades().size() > 0) {
                        LocalDateTime tradeDate = orderResult.getResultingTrades().get(0).getDate();
                        // The sale is logged under the PAIRS section, with the pre-fill balance
                        // and TCV taken above.
                        runnerHelper.logSellPosition(pendingOrderData.getPositionHistoryEntity(), ConfigSection.PAIRS, orderResult, currentBalance, currentTCV, tradeDate);

                        logger.info("2. Deleting pending stored data - {} - {} - {}", pendingOrderData.getOrderNumber(), pendingOrderData.getAmountUnfilled(), pendingOrderData.getPositionHistoryEntity().getTotalAmount());
                        repositoryService.deletePendingOrder(pendingOrderData.getExchange(), pendingOrderData.getCurrencyPair(), pendingOrderData.getOrderNumber());
                    }

                    // Refreshes the pair's cached data after the simulated fill.
                    evmeRoService.refreshCurrency(currencyPair);
                }
            }
        }
    }

    /**
     * Reconciles stored pending-order records of one pair with the exchange. A record whose order
     * has been gone for more than 180 seconds is fetched by order number. Any fills are cached and
     * logged as a sold position, keeping bought times and strategies from a PENDINGUPDATE
     * snapshot. The record is then deleted, unless the fetch returned an error order number.
     */
    private void processPendingOrders(String pair) {
        // Test mode has its own path in processTestModePending. A block also skips reconciliation
        // for every pair.
        if (EvmeRoService.isTestMode()
                || runnerHelper.isAnyBlocked()) {
            return;
        }
        // Every order currently open for the pair is stamped with now. An order that stays open is
        // never older than one pass, and is also excluded by the open-number check below.
        List<String> openOrderNumbers = evmeRoService.getOpenOrders(pair, Util.getBaseCurrency(pair)).getOrDefault(pair, Collections.emptyList()).stream()
                .map(OpenOrder::getOrderNumber)
                .collect(Collectors.toList());
        openOrderNumbers.forEach(orderNumber -> {
            lastSeenTimes.put(orderNumber, Util.getDateTimeSeconds());
        });

        // A record qualifies when its exchange is null or the active one, it has not been seen
        // open for more than 180 seconds, it belongs to this pair, and it is not open now. A
        // record first met at t = 1000 is stamped then, and qualifies only in a pass after t =
        // 1180.
        List<PendingOrderHistoryEntity> processed = repositoryService.getAllPendingHistoryData().stream()
                .filter(pending -> (pending.getExchange() == null || pending.getExchange().equals(EvmeRoService.getActiveExchange())))
                .filter(pending -> {
                    // Seeding the stamp here starts the 180-second grace period for records whose
                    // order was never seen open.
                    Long lastSeen = lastSeenTimes.get(pending.getOrderNumber());
                    if (lastSeen == null) {
                        lastSeen = Util.getDateTimeSeconds();
                        lastSeenTimes.put(pending.getOrderNumber(), lastSeen);
                    }
                    return (Util.getDateTimeSeconds() - lastSeen > 180);
                })
                .filter(pending -> pending.getCurrencyPair().equalsIgnoreCase(pair)
                        && (!openOrderNumbers.contains(pending.getOrderNumber()))
                )
                .collect(Collectors.toList());

        // Balance and TCV are read once, only when something needs logging, and are shared by all
        // records in the loop.
        if (processed.size() > 0) {
            double currentBalance = evmeRoService.getBalanceForActiveMarket();
            double currentTCV = currentBalance + util.getTotalCurrentValueExBalance();

            for (PendingOrderHistoryEntity pendingOrder : processed) {
                PositionHistoryEntity position = pendingOrder.getPositionHistoryEntity();
                // Order type mapping: pending_buy becomes ASK, SL, TSL and TPS become
                // BID_CONDITIONAL, and anything else stays BID. All comparisons ignore case.
                GenericOrderType genericOrderType = GenericOrderType.BID;
                if (pendingOrder.getType().equalsIgnoreCase("pending_buy")) {
                    genericOrderType = GenericOrderType.ASK;
                }
                if (pendingOrder.getType().equalsIgnoreCase("SL")
                        || pendingOrder.getType().equalsIgnoreCase("TSL")
                        || pendingOrder.getType().equalsIgnoreCase("TPS")) {
                    genericOrderType = GenericOrderType.BID_CONDITIONAL;
                }

                OrderResult orderResult = evmeRoService.getOrder(pair, pendingOrder.getOrderNumber(), genericOrderType, false, false, 0);

                // In debug mode, results of conditional lookups are dumped as JSON.
                if (genericOrderType.equals(GenericOrderType.BID_CONDITIONAL)
                    && runnerHelper.getStrategyReader().isDebugOrders()) {
                    logger.info("DEBUG --  OrderResult -- {}", GsonProvider.getGsonFloatingPoint().toJson(orderResult));
                }


                // An error containing P12 defers the record. The first time, the current time is
                // saved under MISSINGORDER plus the order number and the record is skipped. Later
                // passes skip it until 4 hours (14400 s) have passed since then. A blank stored
                // value falls straight through.
                if (StringUtils.containsIgnoreCase(orderResult.getError(), "P12")) {
                    //Check if saved
                    String orderData = Util.readUnaccountedData("MISSINGORDER-" + pendingOrder.getOrderNumber());
                    if (orderData == null) {
                        Util.saveUnaccountedIfAbsent("MISSINGORDER-" + pendingOrder.getOrderNumber(), Util.getDateTimeSeconds() + "");
                        continue;
                    } else if (StringUtils.isNotBlank(orderData)) {
                        orderData = Util.parseStoredValue(orderData);
                        long delay = Long.parseLong(orderData);
                        if (Util.getDateTimeSeconds() - delay < TimeUnit.HOURS.toSeconds(4)) {
                            continue;
                        }
                    }
                }

                // With any resulting trades, the position's current price becomes the
                // amount-weighted fill price. For example, 2 at 10 and 1 at 13 give 11, rounded by
                // roundPrice.
                if (orderResult.getResultingTrades().size() > 0) {
                    LocalDateTime tradeDate = orderResult.getResultingTrades().get(0).getDate();

                    double totalAmount = 0;
                    double totalPendingBuyBalance = 0;
                    for (TradeHistory tradeHistory : orderResult.getResultingTrades()) {
                        totalAmount += tradeHistory.getAmount().doubleValue();
                        totalPendingBuyBalance += tradeHistory.getAmount().multiply(tradeHistory.getRate()).doubleValue();
                    }

                    // Guards the division, so fills with zero amount or value keep the stored
                    // current price.
                    if (totalPendingBuyBalance > 0 && totalAmount > 0) {
                        BigDecimal newAveragePrice = BigDecimal.valueOf(totalPendingBuyBalance / totalAmount);
                        position.setCurrentPrice(runnerHelper.roundPrice(pair, newAveragePrice).doubleValue());
                    }

                    //Save completed orders
                    CopyOnWriteArrayList<CachedTradeHistoryEntity> completedOrders = new CopyOnWriteArrayList<>();
                    // Trades without an order number get the order's number plus 3 random digits,
                    // so each cached entry has one.
                    orderResult.getResultingTrades().forEach(o -> {
                        if (StringUtils.isBlank(o.getOrderNumber())) {
                            o.setOrderNumber(orderResult.getOrderNumber() + RandomStringUtils.randomNumeric(3));
                        }
                    });
                    orderResult.getResultingTrades().forEach(i -> completedOrders.add(new CachedTradeHistoryEntity(pair, i, true)));
                    // Test mode returns early from this method, so the flag passed here is always
                    // false.
                    repositoryService.saveTradeHistory(completedOrders, EvmeRoService.isTestMode());

                    // The sold amount is the sum of the fill amounts, the same total as above.
                    double soldAmount = orderResult.getResultingTrades().stream()
                            .mapToDouble(o -> o.getAmount().doubleValue())
                            .sum();
                    double avgPrice = position.getAvgPrice();
                    BigDecimal leverage = position.getLeverage();
                    // The average data is rebuilt from the stored average price and the sold
                    // amount. Its value comes from calculateValue with a zero rate, the position's
                    // leverage and its conversion factor.
                    AverageCalculator average = AverageCalculator.generate(
                            avgPrice,
                            soldAmount,
                            EvmeRoService.calculateValue(pair, BigDecimal.valueOf(soldAmount), BigDecimal.valueOf(avgPrice), BigDecimal.ZERO, leverage, position.getConversionFactor()).doubleValue(),
                            position.isCrossMargin(),
                            position.getLeverage()
                    );

                    //Profit
                    double profitPercentage = StrategyRunnerHelper.calculateProfitAndPrice(
                            position.getAvgPrice(),
                            position.getCurrentPrice(),
                            position.getFee(),
                            position.getLeverage().doubleValue(),
                            position.getShorting(),
                            EvmeRoService.isAutoLeverageCalculation(),
                            0.0
                    ).getValue();

                    // The profit percentage was computed just above from the stored average price
                    // to the new fill price, with the position's fee, leverage, short flag and the
                    // auto-leverage setting.
                    position.setAutoLeverage(EvmeRoService.isAutoLeverageCalculation());
                    position.setAverageCalculator(average);
                    position.setProfit(profitPercentage);

                    // A position with no sell strategies gets a single PENDING entry, so the
                    // logged sale always carries a label.
                    if (position.getSellStrategies().size() == 0) {
                        StrategyDataEntity strategyData = new StrategyDataEntity(TradeSide.SELL, "PENDING");
                        position.getSellStrategies().clear();
                        position.getSellStrategies().add(strategyData);
                    }


                    //Check if existing
                    String json = Util.readUnaccountedData("PENDINGUPDATE-" + pendingOrder.getCurrencyPair());
                    PositionEntity oldData = null;
                    // An unaccounted PENDINGUPDATE snapshot for the pair, if present and
                    // parseable, supplies the bought-times count. Copies of its sell strategies
                    // are appended after the existing ones. A parse failure is logged, and the
                    // sale is logged without that data.
                    if (StringUtils.isNotBlank(json)) {
                        try {
                            oldData = GsonProvider.getGsonFloatingPoint().fromJson(json, PositionEntity.class);
                        } catch (Exception e) {
                            logger.error("Error converting stored data:" + e.getMessage());
                        }

                        if (oldData != null) {
                            //Keep old data (dca)
                            position.setBoughtTimes(oldData.getBoughtTimes());

                            //Keep old data (strategy data)
                            for (StrategyDataEntity strategyDataEntity : oldData.getSellStrategies()) {
                                StrategyDataEntity strategyDataEntity1 = new StrategyDataEntity(strategyDataEntity);
                                position.getSellStrategies().add(strategyDataEntity1);
                            }
                        }
                    }

                    //Log
                    runnerHelper.logSellPosition(position, ConfigSection.PAIRS, orderResult, currentBalance, currentTCV, tradeDate);
                }

                // The record is kept for a retry only when the fetched order number is "error" and
                // differs from the record's number. Every other outcome, including no fills and no
                // error, deletes the record.
                if (orderResult.getOrderNumber()
                        .equalsIgnoreCase("error")
                        && !orderResult.getOrderNumber().equalsIgnoreCase(pendingOrder.getOrderNumber())) {
                    continue;
                }

                logger.info("3. Deleting pending stored data {} - {} - {} - {}", pair, pendingOrder.getOrderNumber(), pendingOrder.getAmountUnfilled(), position.getTotalAmount());
                if (runnerHelper.getStrategyReader().isDebugOrders()) {
                    logger.info("DEBUG --  Deleting pending stored data 2 -- {}", GsonProvider.getGsonFloatingPoint().toJson(openOrderNumbers));
                    logger.info("DEBUG --  Deleting pending stored data 3 -- {} - {} - {} - {}", pendingOrder.getType(), pendingOrder.getDate(), pendingOrder.getCurrencyPair(), GsonProvider.getGsonFloatingPoint().toJson(pendingOrder.getPositionHistoryEntity()));
                }
                // The record and its last-seen stamp are removed together, so the map does not
                // keep entries for processed orders.
                repositoryService.deletePendingOrder(pendingOrder.getExchange(), pendingOrder.getCurrencyPair(), pendingOrder.getOrderNumber());
                lastSeenTimes.remove(pendingOrder.getOrderNumber());
            }
        }
    }

    /**
     * For each stored NORMAL reversal record, this evaluates and stores buy-strategy values and
     * works out how much the sold value buys back at the ask. It updates the record's profit,
     * target price and target profit, and deletes it once expired. After the rebuy timeout, it
     * places a market or immediate-or-cancel rebuy when the drop or rise trigger is met.
     */
    private void processReversals() {
        try {
            // Read again here. A global buy block disables expiration, the timeout wait and
            // rebuys, but records are still updated and saved.
            boolean blockedBuy = runnerHelper.checkGlobalTradingDisabled(TradeSide.BUY, null);

            for (ReversalPositionEntity reversalPosition : repositoryService.getAllReversalPositions()) {
                // Only reversal records of BuyMode.NORMAL are processed here.
                if (!reversalPosition.getType().equals(BuyMode.NORMAL)) {
                    continue;
                }

                String currencyPair = reversalPosition.getCurrencyPair();
                Ticker ticker = evmeRoService.getTickers().get(currencyPair);
                // As in the pair loop, a reversal needs a ticker with a strictly positive bid and
                // ask.
                if (ticker == null
                        || ticker.getHighestBid() == null
                        || ticker.getLowestAsk() == null
                        || ticker.getLowestAsk().doubleValue() <= 0.0
                        || ticker.getHighestBid().doubleValue() <= 0.0) {
                    continue;
                }

                //Reversal data
                strategiesLoopRunner.registerFormulaStrategyValues(currencyPair, ConfigSection.PAIRS);
                // These maps are filled by evaluateBuyStrategies and stored under the REVERSAL
                // label together with the reversal record.
                HashMap<String, Boolean> formulaValues = new HashMap<>();
                ConcurrentHashMap<String, Double> stratValues = new ConcurrentHashMap<>();
                ConcurrentHashMap<String, Double> stratConditions = new ConcurrentHashMap<>();
                strategiesLoopRunner.evaluateBuyStrategies(
                        ConfigSection.PAIRS,
                        "",
                        null,
                        0,
                        currencyPair,
                        0,
                        ticker,
                        null,
                        null,
                        formulaValues,
                        stratValues,
                        stratConditions,
                        new HashMap<>(),
                        new ArrayList<>(),
                        repositoryService);
                GlobalState.storeStrategyValues(currencyPair, ConfigSection.PAIRS, "REVERSAL", stratValues, stratConditions, formulaValues, null, null, reversalPosition, repositoryService);

                //Global data
                ConcurrentHashMap<String, Double> globalValues = new ConcurrentHashMap<>();
                // A second evaluation with the GLOBAL_ prefix collects only condition values. For
                // pair P they are stored under the key P + "PAIRS" + "GLOBAL".
                strategiesLoopRunner.evaluateBuyStrategies(
                        ConfigSection.PAIRS,
                        "GLOBAL_",
                        null,
                        0,
                        currencyPair,
                        0,
                        ticker,
                        null,
                        null,
                        new HashMap<>(),
                        new HashMap<>(),
                        globalValues,
                        new HashMap<>(),
                        new ArrayList<>(),
                        repositoryService
                );
                GlobalState.globalStrategyValues.put(currencyPair + ConfigSection.PAIRS.name() + "GLOBAL", globalValues);

                BigDecimal ask = ticker.getLowestAsk();
                // The sold value is divided by leverage, taken as at least 1, before sizing. For
                // example, a sold value of 1000 at leverage 5 sizes the rebuy from 200 at the ask.
                BigDecimal amountToBuy = EvmeRoService.calculateAmount(
                        currencyPair,
                        reversalPosition.getSoldValue() / reversalPosition.getLeverage().max(BigDecimal.ONE).doubleValue(),
                        ask,
                        reversalPosition.getLeverage(),
                        ticker
                );
                // The quote value of the rebuy at the current ask is compared with the minimum
                // order value below.
                BigDecimal usdtToBuy = ask.multiply(amountToBuy);

                //Minimum order size on non-leverage exchanges
                double minSellSize = EvmeRoService.getMinOrderValue(ticker, evmeRoService.getMinimumExchangeInfo(currencyPair));
                // Only non-leverage exchanges enforce the minimum. A smaller rebuy gets amount
                // zero, which blocks buying while still updating the record.
                if (!EvmeRoService.isLeverageExchange()) {
                    if (usdtToBuy.doubleValue() < minSellSize) {
                        amountToBuy = BigDecimal.ZERO;
                    }
                }

                //Profit
                double profit = StrategyRunnerHelper.calculateProfitPercent(reversalPosition.getAvgPrice(), ticker.getLowestAsk().doubleValue(), reversalPosition.getFee(), reversalPosition.getLeverage().doubleValue());
                // Profit is measured from the record's average price to the current ask, and the
                // reversal profit from that price to the sold price. Their difference is stored as
                // delta profit.
                double reversalProfit = StrategyRunnerHelper.calculateProfitPercent(reversalPosition.getAvgPrice(), reversalPosition.getSoldPrice(), reversalPosition.getFee(), reversalPosition.getLeverage().doubleValue());


                //Spread
                BigDecimal spread = ask.divide(ticker.getHighestBid(), new MathContext(6, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100));

                //Settings
                double buyThreshold = runnerHelper.getStrategyReader().getReversalRebuyDropTrigger(currencyPair, "REVERSAL");
                // The rise trigger and the expiration are per-pair settings. The drop trigger
                // above was read for the REVERSAL label.
                double buyThresholdRebuy = runnerHelper.getStrategyReader().getReversalRebuyRiseTrigger(currencyPair);
                double delay = runnerHelper.getStrategyReader().getReversalRebuyExpiration(currencyPair);

                //Expiration
                if (delay > 0
                        && !blockedBuy
                        && Util.getDateTimeSeconds() - reversalPosition.getSoldDateEpoch() > delay * 60) {
                    //Update
                    repositoryService.deleteReversalPosition(reversalPosition.getId());
                    // Expiration is given in minutes. For example, 30 deletes the record once more
                    // than 1800 s have passed since the sale. A delay of 0 disables it.
                    logger.info("Reversal expiration({}) reached, deleting reversal record {} - {}", delay, reversalPosition.getCurrencyPair(), reversalPosition.getId());
                    continue;
                }

                //Cooldown
                delay = runnerHelper.getStrategyReader().getReversalRebuyTimeout(currencyPair);
                // The delay variable is reused for the rebuy timeout, also in minutes. Until it
                // has passed since the sale, the record is neither updated nor bought.
                if (delay > 0
                        && !blockedBuy
                        && Util.getDateTimeSeconds() - reversalPosition.getSoldDateEpoch() < delay * 60) {
                    continue;
                }

                //Price
                double targetValue = buyThreshold - spread.doubleValue();
                // The target subtracts the spread from the drop trigger and scales it by leverage.
                // For example, trigger -3 and spread 0.2 give -3.2, and leverage 2 gives 1.6%, so
                // an average of 50 yields 49.2. When shorting, the price is above the average
                // instead, 50.8 here.
                double targetPrice = reversalPosition.getAvgPrice() * (1 - (Math.abs(targetValue) / reversalPosition.getLeverage().max(BigDecimal.ONE).doubleValue()) / 100);
                if (EvmeRoService.isShorting()) {
                    targetPrice = reversalPosition.getAvgPrice() * (1 + (Math.abs(targetValue) / reversalPosition.getLeverage().max(BigDecimal.ONE).doubleValue()) / 100);
                }

                //Update
                reversalPosition.setCurrentProfit(profit);
                reversalPosition.setDeltaProfit(reversalProfit - profit);
                reversalPosition.setCurrentPrice(ticker.getLowestAsk().doubleValue());
                reversalPosition.setTargetPrice(targetPrice);
                reversalPosition.setTargetProfit(targetValue);
                // The record is saved on every pass that reaches this point, whether or not a buy
                // follows.
                repositoryService.saveReversalPosition(reversalPosition);

                //Buy
                boolean thresholdHit = buyThreshold < 0.0 && profit - spread.doubleValue() < buyThreshold;
                // Both triggers only count when negative. With a drop trigger of -3, profit -3.5
                // and spread 0.2, -3.7 is below -3, so the drop is hit. With a rise trigger of -1
                // and profit -0.5, -0.7 is above -1, so the rise is hit.
                boolean rebuyReached = buyThresholdRebuy < 0.0 && profit - spread.doubleValue() > buyThresholdRebuy;

                // A rebuy needs no global buy block and a positive amount. A minimum-size failure
                // above has already made the amount zero.
                if (!blockedBuy
                        && amountToBuy.doubleValue() > 0
                        && (thresholdHit || rebuyReached)) {
                    // The candidate uses the record's current price, which was set to the ask just
                    // above, its leverage and cross-margin flag, and type REVERSAL.
                    NewPossiblePositionEntity possiblePositionEntity = new NewPossiblePositionEntity();
                    possiblePositionEntity.setCurrencyPair(currencyPair);
                    possiblePositionEntity.setCurrentPrice(reversalPosition.getCurrentPrice());
                    possiblePositionEntity.setLeverage(reversalPosition.getLeverage().doubleValue());
                    possiblePositionEntity.setCrossMargin(reversalPosition.isCrossMargin());
                    possiblePositionEntity.setType("REVERSAL");

                    String signalName = "REVERSAL DROP REBUY";
                    // When both triggers hold, the drop name wins, because it is checked first.
                    if (!thresholdHit) {
                        signalName = "REVERSAL RISE REBUY";
                    }

                    StrategyDataEntity strategyDataEntity = new StrategyDataEntity(TradeSide.BUY, signalName);
                    possiblePositionEntity.getBuyStrategies().add(strategyDataEntity);

                    // Dynamic values are added for both the BUY and the REVERSAL labels before the
                    // order is placed.
                    runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "BUY");

                    runnerHelper.addDynamicValuesToStrategies(ConfigSection.PAIRS, possiblePositionEntity, "REVERSAL");

                    //Base Order Type
                    PTOrderTypeOrTime orderTypesOrTime = PTOrderTypeOrTime.MARKET;
                    // As with the panic sell, a market order is used where supported, otherwise
                    // immediate-or-cancel.
                    if (!evmeRoService.isMarketOrderSupported()) {
                        orderTypesOrTime = PTOrderTypeOrTime.IOC;
                    }

                    OrderResult orderResult = evmeRoService.placeBuyOrder(possiblePositionEntity, currencyPair, ask, amountToBuy, 0, orderTypesOrTime);

                    // Here only "0" counts as not placed. The result is stored in GlobalState
                    // under the pair, and no unaccounted copy is written.
                    if (!StringUtils.equalsIgnoreCase(orderResult.getOrderNumber(), "0")) {

                        OrderResultData orderResultData = new OrderResultData(StrategyKind.REVERSALREBUY);
                        orderResultData.setNewBuyPositionEntity(possiblePositionEntity);
                        orderResultData.setReversalPositionEntity(reversalPosition);
                        // The bid, ask, spread, profit and signal name at placement time travel
                        // with the result, so the code that handles it can log the rebuy.
                        orderResultData.setBid(ticker.getHighestBid());
                        orderResultData.setAsk(ask);
                        orderResultData.setSpread(spread);
                        orderResultData.setProfitPercentage(BigDecimal.valueOf(profit));
                        orderResultData.setMessage(signalName);

                        GlobalState.orderResultDataMap.put(currencyPair, orderResultData);
                    }
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }
}
