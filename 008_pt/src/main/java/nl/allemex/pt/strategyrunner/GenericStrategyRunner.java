/*
 * Runs a scheduled pass that simulates fills in test mode, then walks every configured currency
 * pair whose base currency matches the active market and that has a usable ticker and a known
 * balance. For each such pair it either panic-sells the available balance or records a watch-mode
 * or dust position, then evaluates each open order for profit triggers and reconciles stored
 * pending-order records against what the exchange still lists as open. All calculations go through
 * the shared services, the helper and AverageCalculator, and results are persisted through
 * RepositoryService. After the loop, positions not refreshed since the timestamp taken at the
 * start of the pass are cleaned up.
 */
package nl.allemex.pt.strategyrunner;

import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.DustState;
import com.evmero.exchange.BigDecimalUtil;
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
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.ErrorLogger;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.PositionCategory;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.OrderCause;
import nl.allemex.pt.utils.enums.OrderSide;
import nl.allemex.pt.utils.enums.StrategyType;
import nl.allemex.pt.utils.enums.ConfigSection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring creates this as a bean and injects the four collaborators; the scheduled method below is
 * the only public entry point, and every other method here is called from it for one pair at a
 * time.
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

    /**
     * Spring's fixedDelay counts from the end of the previous run, so passes never overlap: the
     * first starts 600 ms after startup, and each later one starts 10 s after the last one
     * finished.
     */
    @Scheduled(initialDelay = 600, fixedDelay = 10000)
    public void genericStrategyRunner() {
        // Returning here skips the whole pass, including the stale-position cleanup at the end, so
        // stored positions stay as they were while trading is blocked.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        // Taken once before any pair is processed and passed to the three removal calls after the
        // loop, so it marks the start of this pass for deciding what counts as stale.
        long q = Util.getDateTimeSeconds();

        try {
            //get all tickers for estimates
            Map<String, Ticker> tickers = evmeRoService.getTickers();

            //get market
            String market = EvmeRoService.getActiveMarket();

            //process test mode orders
            processTestModeOrders();

            //loop through all user currency pairs
            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                //pass if the helper excludes this currency pair
                if (runnerHelper.shouldSkipPair(currencyPair))
                    continue;

                //stop when processing is halted
                if (EvmeRoService.isProcessingHalted()) {
                    // Leaves the pair loop early, but control still falls through to the
                    // stale-position cleanup below.
                    break;
                }

                //section assignment
                ConfigSection section = ConfigSection.PAIRS;
                // The chosen section decides which configuration the panic-sell and pending-order
                // thresholds are read from; DCA is used only when the pair's DCA state is ENABLED,
                // and PAIRS otherwise.
                if (runnerHelper.getDcaState(currencyPair).equals(DcaState.ENABLED))
                    section = ConfigSection.DCA;

                //split pair into base and quote currency
                String base = Util.getBaseCurrency(currencyPair);
                // The base currency is compared with the active market below, while the balance
                // lookup further down is keyed by the quote currency.
                String quote = Util.getQuoteCurrency(currencyPair);

                EvmeRoService.checkStatus(logger);

                //skip if didn't match the current market
                if (!base.equalsIgnoreCase(market))
                    continue;

                //skip blocked pairs
                if (runnerHelper.isPairBlocked(currencyPair))
                    continue;

                //check if ticker has values
                Ticker t = tickers.get(currencyPair);
                // Later code calls doubleValue on the bid and ask without checking them again, and
                // the profit maths needs positive prices, so a missing ticker or a zero or
                // negative price skips the pair.
                if (t == null ||
                        t.getHighestBid() == null ||
                        t.getLowestAsk() == null ||
                        t.getLowestAsk().doubleValue() <= 0 ||
                        t.getHighestBid().doubleValue() <= 0)
                    continue;

                //check if we have a balance yet
                CompleteBalance cb = evmeRoService.getCompleteBalances().get(quote);
                // A pair with no balance entry for its quote currency is skipped entirely, so
                // neither watch mode nor pending-order handling runs for it.
                if (cb == null) {
                    continue;
                }

                //handle panic sell
                if (runnerHelper.isPanicSellEnabled(currencyPair)) {
                    // Panic selling only acts on non-dust balances; a dust balance drops through
                    // to handleWatchMode below, where it is recorded as a DUST position.
                    if (cb.getDust().equals(DustState.FALSE)) {
                        panicSell(section, currencyPair, cb, t);
                    }
                }

                //handle position update or watch mode process
                if (!runnerHelper.isPanicSellEnabled(currencyPair) || cb.getDust().equals(DustState.TRUE)) {
                    // This is the opposite of the panic-sell branch: the position is recorded when
                    // panic sell is off or the balance is dust, so a non-dust pair with panic sell
                    // on is never saved as a watch-mode position.
                    handleWatchMode(currencyPair, cb, t);
                }

                // if there are pending orders for this currency pair
                handlePendingOrders(section, currencyPair, cb, t);
                // Runs after handlePendingOrders for the same pair, so orders cancelled there can
                // already be missing from the exchange's open list when pending records are
                // reconciled.
                syncPendingOrders(currencyPair);
            }

            //remove DUST positions not refreshed in this run
            repositoryService.removeStalePositions(PositionCategory.DUST, q);

            //remove WATCH MODE positions not refreshed in this run
            repositoryService.removeStalePositions(PositionCategory.WATCH_MODE, q);

            //delete stale positions
            repositoryService.removeStaleRunningPositions(q);
        } catch (Exception e) {
            // Any exception ends the current pass after logging, and the remaining pairs and the
            // cleanup are skipped until the next scheduled run.
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds a one-off PANICSELL position from the cached trade history and sells the whole
     * available balance at the current highest bid. Profit is the average buy price set against
     * that bid, after fee and leverage.
     */
    private void panicSell(ConfigSection section, final String currencyPair, final CompleteBalance cb, final Ticker t) {
        //check whether panic selling is allowed for this section
        if (!runnerHelper.isPanicSellAllowed(section, currencyPair)) {
            // The section-level permission is checked in addition to the pair-level flag the
            // caller already tested.
            return;
        }

        try {
            //only with a known balance
            if (cb != null) {

                //check if they have a balance and it is not dust
                if (cb.getDust().equals(DustState.FALSE) && cb.getAvailable().doubleValue() > 0) {
                    // This entity only carries the data for the sell call and processSellResult;
                    // nothing in this method saves it through the repository.
                    PositionEntity currentPositionData = new PositionEntity();

                    //get cached trades
                    List<CachedTradeHistoryEntity> chl = evmeRoService.getCachedTrades(currencyPair);

                    //average calculator
                    AverageCalculator ac = AverageCalculator.calculate(currencyPair, repositoryService, chl, cb, t, evmeRoService.getPairLeverage(currencyPair), evmeRoService.getPairFee(currencyPair));

                    //profit
                    double profit = StrategyRunnerHelper.calculateProfit(ac.getAvgPrice().doubleValue(), t.getHighestBid().doubleValue(), ac.getFee().doubleValue(), ac.getLeverage().doubleValue());

                    //volume
                    double volume = runnerHelper.getVolume(currencyPair);

                    //last price
                    BigDecimal price = t.getHighestBid();

                    //set data
                    currentPositionData.setCurrencyPair(currencyPair);
                    // The sell price and the recorded current price are both the highest bid, the
                    // price a market sell would meet.
                    currentPositionData.setCurrentPrice(price.doubleValue());
                    currentPositionData.setProfit(profit);
                    currentPositionData.setAverageCalculator(ac);
                    List<StrategyDataEntity> sellStrategies = new ArrayList<StrategyDataEntity>();
                    StrategyDataEntity s = new StrategyDataEntity(OrderSide.SELL, StrategyType.PANICSELL.name());
                    // The single PANICSELL strategy entry gets an entry value of 0, since no
                    // threshold caused this sell.
                    s.setEntryValue(0);
                    sellStrategies.add(s);
                    currentPositionData.setSellStrategies(sellStrategies);
                    currentPositionData.setVolume(volume);

                    //set bought times
                    if (section.equals(ConfigSection.DCA)) {
                        // Bought times come from the DCA data only in the DCA section; in PAIRS
                        // the entity keeps its default.
                        currentPositionData.setBoughtTimes(runnerHelper.getDcaData(currencyPair).getBoughtTimes());
                    }

                    //get initial values
                    double preBalance = evmeRoService.getBalanceForActiveMarket();
                    // Both values are read before the order, so processSellResult can compare the
                    // account before and after the sell.
                    double preValue = (preBalance + util.getTotalCurrentValue());

                    //place order
                    OrderResult result = evmeRoService.placeSellOrder(currentPositionData, currencyPair, price, cb.getAvailable(), OrderCause.PANIC);

                    //order success
                    if (result.getResultingTrades().size() > 0) {
                        // An order that produced no trades is not processed; nothing is retried
                        // here, and the next pass will try again if panic sell is still on.
                        runnerHelper.processSellResult(currentPositionData, result, preBalance, preValue);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * For each open order on the pair, computes a single-order profit and, for sell orders, a
     * combined profit over held and pending amounts, then saves a pending position. If panic sell
     * is on and a sell order beats either configured trigger, the order is cancelled and the
     * available balance is sold instead.
     */
    private void handlePendingOrders(ConfigSection section, final String currencyPair, final CompleteBalance cb, final Ticker t) {
        try {
            // get the open orders for this pair
            Map<String, List<OpenOrder>> openOrders = evmeRoService.getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair));
            // A null list means there are no open orders for this pair; the isEmpty check below
            // treats null and empty alike.
            List<OpenOrder> pendingOrders = openOrders.get(currencyPair);

            if (pendingOrders != null) {
                // The loop runs over a copy, so it does not depend on later changes to the list
                // kept in the returned map.
                pendingOrders = new ArrayList<>(openOrders.get(currencyPair));
            }

            if (cb != null && !CollectionUtils.isEmpty(pendingOrders)) {
                for (OpenOrder pendingOrder : pendingOrders) {
                    PendingPositionEntity pendingPositionData = new PendingPositionEntity();

                    //get current pending price
                    double currentPendingPrice = runnerHelper.getPendingPrice(section, currencyPair, pendingOrder).doubleValue();

                    //average calculator
                    AverageCalculator ac = AverageCalculator.calculatePending(pendingOrder, BigDecimalUtil.createBigDecimal(currentPendingPrice));

                    //combined profit
                    double combinedProfit = 0.0;
                    // Order type is compared case-insensitively against "sell" and "buy"; a type
                    // that is neither gets the sell-style profit inputs and never triggers a
                    // cancel.
                    String pendingOrderType = pendingOrder.getType();

                    //use available balance to calculate combined profit
                    if (cb.getAvailable().doubleValue() > 0 && cb.getDust().equals(DustState.FALSE)) {

                        //get cached trades
                        List<CachedTradeHistoryEntity> chl = evmeRoService.getCachedTrades(currencyPair);

                        //build average calculator
                        AverageCalculator acC = AverageCalculator.calculate(currencyPair, repositoryService, chl, cb, t, evmeRoService.getPairLeverage(currencyPair), evmeRoService.getPairFee(currencyPair));

                        //totals
                        double currentTotal = (acC.getAvgPrice().doubleValue() * acC.getTotalAmount().doubleValue());
                        // Example: holding 2 units at an average of 10 gives a current total of
                        // 20, and a pending sell of 1 unit at 13 gives a pending total of 13.
                        double pendingTotal = (currentPendingPrice * ac.getTotalAmount().doubleValue());

                        //calculate new avg price
                        double currentAvgPrice = ((currentTotal + pendingTotal) / (acC.getTotalAmount().doubleValue() + ac.getTotalAmount().doubleValue()));

                        //calculate only if totals are bigger than 0 and order is sell
                        if (currentTotal > 0 && pendingTotal > 0 && pendingOrderType.equalsIgnoreCase("sell")) {
                            // With the example totals the combined average is (20 + 13) / 3 = 11,
                            // and profit is that average set against the highest bid. For buy
                            // orders, or when either total is zero, combinedProfit stays 0.0,
                            // which also turns the combined trigger off below.
                            combinedProfit = StrategyRunnerHelper.calculateProfit(currentAvgPrice, t.getHighestBid().doubleValue(), acC.getFee().doubleValue(), acC.getLeverage().doubleValue());
                        }
                    }

                    //setup profit calc
                    double profitA = currentPendingPrice;
                    // For a sell order the pending price is used as the entry price and the
                    // highest bid as the current price.
                    double profitB = t.getHighestBid().doubleValue();

                    //swap depending on type
                    if (pendingOrderType.equalsIgnoreCase("buy")) {
                        profitA = t.getLowestAsk().doubleValue();
                        // For a buy order the inputs are swapped: the lowest ask becomes the entry
                        // price and the pending buy price becomes the current price.
                        profitB = currentPendingPrice;
                    }

                    //single pending order profit
                    double profit = StrategyRunnerHelper.calculateProfit(profitA, profitB, ac.getFee().doubleValue(), ac.getLeverage().doubleValue());

                    //last price
                    BigDecimal price = t.getHighestBid();

                    //set data
                    pendingPositionData.setCurrencyPair(currencyPair);
                    // The order number is stored with the pending position, linking the saved
                    // record to the exchange order.
                    pendingPositionData.setOrderNumber(pendingOrder.getOrderNumber());
                    pendingPositionData.setCurrentPrice(price.doubleValue());
                    pendingPositionData.setPercChange(evmeRoService.getPercentChange(t).doubleValue());
                    pendingPositionData.setProfit(profit);
                    pendingPositionData.setCombinedProfit(combinedProfit);
                    pendingPositionData.setAverageCalculator(ac);
                    List<StrategyDataEntity> sellStrategies = new ArrayList<StrategyDataEntity>();
                    StrategyDataEntity pendingStrategy = new StrategyDataEntity(OrderSide.SELL, StrategyType.PENDING.name());
                    if (pendingOrderType.equalsIgnoreCase("buy")) {
                        // Buy orders get the strategy name PENDING-BUY so they can be told apart
                        // from pending sells, even though both use the SELL side.
                        pendingStrategy = new StrategyDataEntity(OrderSide.SELL, StrategyType.PENDING.name() + "-BUY");
                    }
                    pendingStrategy.setCurrentValue(0);
                    sellStrategies.add(pendingStrategy);
                    pendingPositionData.setSellStrategies(sellStrategies);
                    // The pending position is saved for every open order, before any trigger is
                    // checked, so the record exists even if the order is cancelled straight after.
                    repositoryService.savePendingPosition(pendingPositionData);

                    //triggers
                    boolean combinedProfitTrigger = false;
                    boolean profitTrigger = false;

                    //check combined profit trigger
                    if (runnerHelper.isCombinedProfitEnabled(section, currencyPair) && combinedProfit != 0.0) {
                        // A combined profit of exactly 0.0 is treated as not computed, and the
                        // check is skipped.
                        if (combinedProfit > runnerHelper.getCombinedProfitTrigger(section, currencyPair)) {
                            combinedProfitTrigger = true;
                        }
                    }

                    //check single order profit trigger
                    if (runnerHelper.getPendingProfitTrigger(section, currencyPair) != 0.0) {
                        // A configured trigger of 0.0 turns the single-order check off; otherwise
                        // profit must be strictly greater than the trigger.
                        if (profit > runnerHelper.getPendingProfitTrigger(section, currencyPair)) {
                            profitTrigger = true;
                        }
                    }

                    //conditions to continue
                    if (runnerHelper.isPanicSellEnabled(currencyPair) && (combinedProfitTrigger || profitTrigger) && pendingOrderType.equalsIgnoreCase("sell")) {
                        //block the pair temporarily
                        StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair, 10));

                        //cancel the pending order and check if call was successful
                        if (evmeRoService.cancelOrder(currencyPair, pendingOrder.getOrderNumber(), GenericOrderType.ASK, true).getSuccess() == 1) {
                            //call sell
                            runnerHelper.sellAvailableBalance(section, currencyPair, cb.getAvailable(), pendingOrder);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged per pair, so a failure here does not stop the sync step or the
            // other pairs.
            ErrorLogger.log(e);
        }
    }

    /**
     * Records the held balance as either a DUST or a WATCH_MODE position, with profit based on the
     * average buy price and the highest bid. A zero or negative available balance records nothing,
     * which lets the stale cleanup after the loop remove any earlier record.
     */
    private void handleWatchMode(final String currencyPair, final CompleteBalance cb, final Ticker t) {
        try {
            //make sure we have a balance in our local account, first
            if (cb != null && cb.getAvailable().doubleValue() > 0) {
                PositionEntity currentPositionData = new PositionEntity();

                //get trades
                List<CachedTradeHistoryEntity> chl = evmeRoService.getCachedTrades(currencyPair);

                //average calculator
                AverageCalculator ac = AverageCalculator.calculate(currencyPair, repositoryService, chl, cb, t, evmeRoService.getPairLeverage(currencyPair), evmeRoService.getPairFee(currencyPair));

                //last price
                double price = t.getHighestBid().doubleValue();

                //profit
                double profit = StrategyRunnerHelper.calculateProfit(ac.getAvgPrice().doubleValue(), price, ac.getFee().doubleValue(), ac.getLeverage().doubleValue());

                //volume
                double volume = runnerHelper.getVolume(currencyPair);

                //set data
                currentPositionData.setCurrencyPair(currencyPair);
                // The current price is the highest bid, the same value used for the profit just
                // computed.
                currentPositionData.setCurrentPrice(price);
                currentPositionData.setPercChange(evmeRoService.getPercentChange(t).doubleValue());
                currentPositionData.setProfit(profit);
                currentPositionData.setAverageCalculator(ac);
                List<StrategyDataEntity> sellStrategies = new ArrayList<StrategyDataEntity>();
                // The strategy name starts as WATCHMODE and is renamed to DUST below when the
                // balance is dust.
                StrategyDataEntity s = new StrategyDataEntity(OrderSide.SELL, "WATCHMODE");
                s.setEntryValue(0);
                sellStrategies.add(s);
                currentPositionData.setSellStrategies(sellStrategies);
                currentPositionData.setVolume(volume);

                // update position
                if (cb.getDust().equals(DustState.TRUE)) {
                    // dust position
                    currentPositionData.getSellStrategies().get(0).setName("DUST");
                    // Besides saving the dust position, flags one buy-history entry for this pair
                    // as having become dust. Reversing the comparator makes min pick the latest
                    // first-bought date among entries not yet flagged; for example, with unflagged
                    // entries bought on day 3 and day 7, the day 7 entry is flagged.
                    repositoryService.savePosition(PositionCategory.DUST, currentPositionData);
                    repositoryService.getHistory(HistoryType.BUY_HISTORY)
                                     .stream()
                                     .filter(d -> !d.isBecameDust())
                                     .filter(d -> StringUtils.equalsIgnoreCase(d.getCurrencyPair(), currencyPair)).min(Comparator.comparing(PositionHistoryEntity::getFirstBoughtDate, Comparator.reverseOrder()))
                                     .ifPresent(positionHistoryEntity -> {
                                         positionHistoryEntity.setBecameDust(true);
                                         repositoryService.saveHistory(HistoryType.BUY_HISTORY, positionHistoryEntity);});
                } else {
                    // Non-dust balances are saved under WATCH_MODE, and the buy history is left
                    // unchanged.
                    repositoryService.savePosition(PositionCategory.WATCH_MODE, currentPositionData);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * In test mode, simulates fills: every stored open order whose rate is below the current
     * highest bid is treated as a filled sell. The method moves the amounts between the test
     * balances, writes a simulated trade, and hands the result to processPendingResult for the
     * matching pending record. Outside test mode it returns at once.
     */
    private void processTestModeOrders() {
        //only if in test mode
        if (!EvmeRoService.isTestMode()) {
            return;
        }

        //process order updates
        List<PendingOrderHistoryEntity> pendingHistory = repositoryService.getAllPendingHistoryData();
        // An empty pair argument with the active market is passed to fetch open orders for every
        // pair in one call.
        Map<String, List<OpenOrder>> openOrders = evmeRoService.getOpenOrders("", EvmeRoService.getActiveMarket());

        //initial values
        double preBalance = evmeRoService.getBalanceForActiveMarket();
        // Captured once before any fill is simulated, so every fill in this pass is processed
        // against the same starting balance and value.
        double preValue = (preBalance + util.getTotalCurrentValue());

        //process currency pair open orders
        for (String currencyPair : openOrders.keySet()) {
            // Each pair's order list is copied before iterating; the default is never used in
            // practice, since the keys come from the map itself.
            List<OpenOrder> currencyPairOrders = new CopyOnWriteArrayList<>(openOrders.getOrDefault(currencyPair, new CopyOnWriteArrayList<>()));

            //process each order
            for (OpenOrder order : currencyPairOrders) {
                Ticker t = evmeRoService.getTickers().get(currencyPair);

                //check if ticker has values
                if (t == null) {
                    // A missing ticker ends processing for this pair's remaining orders but not
                    // for other pairs. The ticker map is fetched again for each order.
                    break;
                }

                //compare price to order price
                if (t.getHighestBid().compareTo(order.getRate()) > 0) {
                    //update quote balance
                    TestModeBalanceEntity quoteModeBalanceEntity = repositoryService.getTestModeBalance(Util.getQuoteCurrency(currencyPair));
                    // The quote balance keeps its available amount, and its on-orders amount drops
                    // by the order amount, floored at zero so it can never go negative.
                    CompleteBalance updatedQuote = new CompleteBalance(currencyPair, quoteModeBalanceEntity.getAvailable(), quoteModeBalanceEntity.getOnOrders().subtract(order.getAmount()).max(BigDecimal.ZERO));
                    repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getQuoteCurrency(currencyPair), updatedQuote));

                    //update open orders
                    repositoryService.deleteTestModeOpenOrder(order.getOrderNumber());

                    //order detail
                    BigDecimal orderRate = order.getRate();
                    BigDecimal orderAmount = order.getAmount();
                    // The fee from a new AverageCalculator is divided by 100 to turn a percentage
                    // into a fraction; for example, 0.25 becomes 0.0025.
                    BigDecimal orderFee = new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
                    BigDecimal orderQuoteTotal = orderRate.multiply(orderAmount);
                    // Example: rate 2 and amount 10 give a total of 20, and with a fee fraction of
                    // 0.0025 the amount credited is 20 × 0.9975 = 19.95.
                    BigDecimal orderBaseTotal = orderQuoteTotal.multiply(BigDecimal.valueOf(1).subtract(orderFee));

                    //build the simulated trade
                    TradeHistory orderResult = new TradeHistory(Util.getDateTime(), orderRate, orderAmount, orderQuoteTotal, orderFee, RandomStringUtils.randomNumeric(6), "sell");

                    //add trades and save
                    List<TestModeTradeHistoryEntity> chl = repositoryService.getTestModeTradeHistory(currencyPair);
                    TestModeTradeHistoryEntity ch = new TestModeTradeHistoryEntity(currencyPair, orderResult);
                    ch.setPendingSell(true);
                    // The simulated trade is inserted at the front of the pair's test trade
                    // history, and the list is saved with it flagged as a pending sell.
                    chl.add(0, ch);
                    repositoryService.saveTestModeTradeHistory(chl);

                    //update base balance
                    TestModeBalanceEntity baseModeBalanceEntity = repositoryService.getTestModeBalance(Util.getBaseCurrency(currencyPair));
                    // The base balance is credited with the fee-reduced total, and its on-orders
                    // amount is set to zero.
                    CompleteBalance updatedBase = new CompleteBalance("", baseModeBalanceEntity.getAvailable().add(orderBaseTotal), BigDecimal.ZERO);
                    repositoryService.saveTestModeBalance(new TestModeBalanceEntity(Util.getBaseCurrency(currencyPair), updatedBase));

                    //build order result
                    List<TradeHistory> orderResultTrades = new CopyOnWriteArrayList<>();
                    orderResultTrades.add(orderResult);
                    // The synthetic result carries a "test-" order number with six random digits,
                    // wrapping the single simulated trade.
                    OrderResult result = new OrderResult(("test-" + RandomStringUtils.randomNumeric(6)), orderResultTrades, BigDecimal.ONE, "", true);

                    //order success
                    if (result.getResultingTrades().size() > 0) {
                        LocalDateTime date = result.getResultingTrades().get(0).getDate();
                        // The pending record is matched by order number, ignoring case. If none
                        // matches, the balances and trade history above have still been changed,
                        // but no position result is processed.
                        pendingHistory.stream().filter(o -> o.getOrderNumber().equalsIgnoreCase(order.getOrderNumber())).findFirst().ifPresent(o -> runnerHelper.processPendingResult(o.getPositionHistoryEntity(), result, preBalance, preValue, date));
                    }

                    //update exchange balance
                    evmeRoService.refreshBalance(currencyPair);
                }
            }
        }
    }

    /**
     * Live mode only. Finds stored pending-order records for this pair on the active exchange, or
     * with no exchange set, whose order number the exchange no longer lists as open. Each such
     * record's order result is fetched; filled trades are cached and turned into a PENDING sell
     * result, and the record is then deleted unless the lookup returned an error.
     */
    private void syncPendingOrders(String currencyPair) {
        if (EvmeRoService.isTestMode())
            return;

        // Only the order numbers are kept; a pair missing from the response yields an empty list,
        // so every stored record for that pair counts as closed.
        List<String> pendingOrderIds = evmeRoService.fetchOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair))
                                                           .getOrDefault(currencyPair, Collections.emptyList())
                                                           .stream()
                                                           .map(OpenOrder::getOrderNumber)
                                                           .collect(Collectors.toList());

        List<PendingOrderHistoryEntity> closedOrders = repositoryService.getAllPendingHistoryData().stream()
                                                                        .filter(pendingOrderHistoryEntity -> pendingOrderHistoryEntity.getExchange() == null || pendingOrderHistoryEntity.getExchange().equals(EvmeRoService.getActiveExchange()))
                                                                        .filter(d -> d.getCurrencyPair().equalsIgnoreCase(currencyPair) && !pendingOrderIds.contains(d.getOrderNumber()))
                                                                        .collect(Collectors.toList());

        //initial values
        double preBalance = evmeRoService.getBalanceForActiveMarket();
        // Read once before the loop, so all closed orders in this pass are processed against the
        // same starting balance and value.
        double preValue = (preBalance + util.getTotalCurrentValue());
        for (PendingOrderHistoryEntity closedOrder : closedOrders) {
            GenericOrderType orderType = closedOrder
                    .getType()
                    .equalsIgnoreCase("pending_buy") ? GenericOrderType.ASK : GenericOrderType.BID;
            OrderResult result = evmeRoService.getOrderResult(
                                                                currencyPair,
                                                                closedOrder.getOrderNumber(),
                                                                orderType,
                                                                false);

            //order success
            if (result.getResultingTrades().size() > 0) {
                // The first trade's date is used as the date for the whole processed result.
                LocalDateTime date = result.getResultingTrades().get(0).getDate();
                //add trades and save
                List<CachedTradeHistoryEntity> cListToSave = new CopyOnWriteArrayList<>();

                //check if an order number is found, and if not, set trades with result order numbers
                result.getResultingTrades().forEach(trade -> {
                    if (StringUtils.isBlank(trade.getOrderNumber())) {
                        // Trades without an order number get the result's order number followed by
                        // three random digits before they are cached.
                        trade.setOrderNumber(result.getOrderNumber() + RandomStringUtils.randomNumeric(3));
                    }
                });

                //create cache
                result.getResultingTrades().forEach(trade -> {
                    // Every resulting trade is cached for this pair with the third constructor
                    // argument set to true, then all of them are saved in one call.
                    cListToSave.add(new CachedTradeHistoryEntity(currencyPair, trade, true));
                });

                //save the cached trade entries at once
                repositoryService.saveCachedTrades(cListToSave, EvmeRoService.isTestMode());

                // recalculate the position from the filled amount, average price and fee
                double amount = result.getResultingTrades().stream().mapToDouble(trade -> trade.getAmount().doubleValue()).sum();
                // The amount is the sum of the filled trade amounts, while the rate comes from the
                // stored position's average price, not from the trade prices. For example, fills
                // of 0.4 and 0.6 give an amount of 1.0 at the position's average price.
                double rate = closedOrder.getPositionHistoryEntity().getAvgPrice();
                BigDecimal leverage = closedOrder.getPositionHistoryEntity().getLeverage();
                double fee = EvmeRoService.calculateFee(currencyPair,
                                  BigDecimal.valueOf(amount),
                                  BigDecimal.valueOf(rate),
                                  BigDecimal.ZERO,
                                  leverage).doubleValue();

                // The rebuilt calculator replaces the position's average data before the result is
                // processed.
                AverageCalculator averageCalculator = AverageCalculator.generate(rate,
                                                                                 amount,
                                                                                 fee);

                closedOrder.getPositionHistoryEntity().setAverageCalculator(averageCalculator);
                StrategyDataEntity s = new StrategyDataEntity(OrderSide.SELL, "PENDING");
                s.setPositive("true");
                closedOrder.getPositionHistoryEntity().getSellStrategies().clear();
                // The existing sell strategies are cleared so the position carries exactly one
                // PENDING strategy, marked positive.
                closedOrder.getPositionHistoryEntity().getSellStrategies().add(s);

                // process the filled order
                runnerHelper.processPendingResult(closedOrder.getPositionHistoryEntity(), result, preBalance, preValue, date);
            }

            // When the lookup returns the order number "error" (and the record's own number is not
            // "error"), the record is kept and checked again on the next pass. In every other
            // case, including a result with no trades, the record is deleted.
            if (result.getOrderNumber().equalsIgnoreCase("error") && !result.getOrderNumber().equalsIgnoreCase(closedOrder.getOrderNumber()))
                continue;

            // remove from pending order list
            repositoryService.deletePendingOrderHistory(closedOrder.getExchange(), closedOrder.getCurrencyPair(), closedOrder.getOrderNumber());
        }
    }
}
