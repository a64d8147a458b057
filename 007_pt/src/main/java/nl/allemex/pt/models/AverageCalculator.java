/*
 * Works out the average buy price, cost and held amount of one coin. It walks the trade history
 * backwards from the newest trade until the buys it has counted, less the sells, match the
 * available balance. It keeps a per-market stored average in the shared data map. It also folds in
 * an operator-set bought price from the hot config and a cancelled pending buy saved under the
 * market key plus "-cancelled". The calculate methods fill the fields, and the getters scale the
 * price and cost to the ticker's price precision. Pending-order and generate factories build
 * calculators straight from open orders or given numbers without reading history.
 */
package nl.allemex.pt.models;

import com.google.gson.Gson;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.DustState;
import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.JsonUtil;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.config.TradingFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Built only through the static factories, which write the private totals directly. An instance
 * carries no link back to the stored average it was made from.
 */
public class AverageCalculator implements Serializable {

    private static final Logger log = LogManager.getLogger(AverageCalculator.class);

    private BigDecimal totalCost = Util.roundToEightDecimals(BigDecimal.ZERO);
    private BigDecimal totalAmount = Util.roundToEightDecimals(BigDecimal.ZERO);
    /**
     * Sum of the raw buy amounts counted in the history walk, with no fee or sells taken off. It
     * is the divisor for the average price, so sells lower the held amount but leave the average
     * unchanged.
     */
    private BigDecimal totalAmountWithSold = Util.roundToEightDecimals(BigDecimal.ZERO);

    private BigDecimal avgPrice = Util.roundToEightDecimals(BigDecimal.ZERO);

    /**
     * The average price times the amount held. That amount is the available balance when the
     * balance is flagged as dust, and the computed amount otherwise.
     */
    private BigDecimal avgCost = Util.roundToEightDecimals(BigDecimal.ZERO);

    private LocalDateTime firstBoughtDate;
    private LocalDateTime lastBoughtDate;

    /**
     * Stays zero for calculators made by generate, because only the history walk and the pending
     * factories add to it.
     */
    private BigDecimal totalWeightedPrice = Util.roundToEightDecimals(BigDecimal.ZERO);

    private String orderNumber;

    /**
     * A per-exchange percentage-style value picked in the constructor. None of the methods shown
     * use it in any sum, and it is only exposed through its getter and setter.
     */
    private BigDecimal fee = Util.roundToEightDecimals(BigDecimal.ZERO);

    /**
     * Holds the history entries counted by the last walk. Both lists are cleared at the start of
     * every walk, so they never build up across calls.
     */
    private List<TradeHistory> usedBuyHistory = new ArrayList<>();
    private List<TradeHistory> usedSellHistory = new ArrayList<>();

    /**
     * Set from the ticker only when the ticker reports a positive precision. The getters treat
     * zero as 8.
     */
    private int pricePrecision = 8;

    /**
     * Reads the exchange name from config, and Exchange.valueOf throws if the name is not a
     * constant. The fee stays zero when applyExchangeFee is false or the exchange has no case.
     * Test mode and live mode use separate fee tables.
     */
    public AverageCalculator(boolean applyExchangeFee) {
        Exchange exchange = Exchange.valueOf(Util.getConfigValue("trading.exchange"));
        String tradingMode = EvmeRoService.isTestMode() ? "test" : "live";

        if (applyExchangeFee && "test".equals(tradingMode))
            switch (exchange) {
                case POLONIEX: fee = BigDecimal.valueOf(0.40); break;
                case BITTREX: fee = BigDecimal.valueOf(0.50); break;
                case BINANCE: fee = BigDecimal.valueOf(0.20); break;
                case KUCOIN: fee = BigDecimal.valueOf(0.20); break;
                case HUOBI: fee = BigDecimal.valueOf(0.40); break;
                default: break;
            }
        else if (applyExchangeFee)
            switch (exchange) {
                case POLONIEX: fee = BigDecimal.valueOf(0.20); break;
                case BITTREX: fee = BigDecimal.valueOf(0.50); break;
                case BINANCE: fee = BigDecimal.valueOf(0.20); break;
                case KUCOIN: fee = BigDecimal.valueOf(0.10); break;
                case HUOBI: fee = BigDecimal.valueOf(0.20); break;
                default: break;
            }
    }

    /**
     * Thin wrappers with the same result as calculate. The four-argument form passes no lot-size
     * or notional info, so the walk skips its lot-size rounding.
     */
    public static AverageCalculator calculateTest(String market, List<TradeHistory> tradeHistoryList, CompleteBalance balance, Ticker ticker, ExchangeInfo exchangeInfoMarketLotSize, ExchangeInfo exchangeInfoMarketNotional) {
        return calculate(market, tradeHistoryList, balance, ticker, exchangeInfoMarketLotSize, exchangeInfoMarketNotional);
    }

    public static AverageCalculator calculateTest(String market, List<TradeHistory> tradeHistoryList, CompleteBalance balance, Ticker ticker) {
        return calculate(market, tradeHistoryList, balance, ticker, null, null);
    }

    /**
     * Copies the list so the synthetic entries added or removed below never change the caller's
     * history. The result depends on the order of the steps. First the stored average may be reset
     * or overridden. Then synthetic entries are injected, the history walk runs, and the averages
     * are derived. Last, the stored average is written back to the shared map.
     */
    public static AverageCalculator calculate(String market, List<TradeHistory> tradeHistoryListOrig, CompleteBalance balance, Ticker ticker, ExchangeInfo exchangeInfoMarketLotSize, ExchangeInfo exchangeInfoMarketNotional) {
        List<TradeHistory> tradeHistoryList = new ArrayList<>(tradeHistoryListOrig);
        BigDecimal correctionPrice = Util.roundToEightDecimals(BigDecimal.ZERO);
        boolean cancelledPendingBuy = false;

        // A hot-config value named "<coin>_bought_price" overrides the history. Any positive value
        // here replaces the whole stored average further down.
        String boughtPriceStr = Util.getConfigValue(TradingFile.HOTCONFIG, String.format("%s_bought_price", Util.getCoin(market)));
        if (boughtPriceStr != null) {
            correctionPrice = BigDecimalUtil.createBigDecimal(boughtPriceStr);
        }

        // The "-cancelled" entry holds a buy order that was cancelled while pending. A missing
        // entry gives a fresh StoredAverage, whose pending amount is expected to be zero, so the
        // injection at the cancelled-pending step is skipped.
        StoredAverage storedAverage = Util.getEvmeRoData().getStoredAverageMap().getOrDefault(market, new StoredAverage(market));
        StoredAverage storedAverageCancelledPending = Util.getEvmeRoData().getStoredAverageMap().getOrDefault(market + "-cancelled", new StoredAverage(market));

        // The history list is newest first, so entry 0 gives the order id and date of the most
        // recent trade. With an empty history the order id stays "NEW" and the date comes from the
        // stored average.
        String mostRecentOrderNumber = "NEW";
        LocalDateTime lastBoughtDate = storedAverage.getLastBoughtDate();
        BigDecimal pendingSold = Util.roundToEightDecimals(BigDecimal.ZERO);
        if (tradeHistoryList.size() > 0) {
            mostRecentOrderNumber = tradeHistoryList.get(0).getOrderNumber();
            lastBoughtDate = tradeHistoryList.get(0).getDate();
        }

        // The stored-average shortcut is used only for the one coin code written here, and only
        // when an order id was recorded. For every other coin this flag is false.
        boolean storedAveragePresentForCoin = StringUtils.isNotBlank(storedAverage.getLastOrderId()) && Util.getCoin(market).equals("BNB");

        // When trades exist that are newer than the recorded order, the sells dated after the
        // stored last-bought date are summed. A check below uses that sum to decide whether the
        // stored average still fits the balance.
        if (storedAveragePresentForCoin && tradeHistoryList.size() > 0 && !tradeHistoryList.get(0).getOrderNumber().equals(storedAverage.getLastOrderId())) {
            LocalDateTime localDateTime = storedAverage.getLastBoughtDate();
            List<TradeHistory> filteredTradeHistory = tradeHistoryList.stream()
                    .filter(e -> e.getDate() != null)
                    .filter(e -> e.getDate().isAfter(localDateTime) && e.getType().equals("sell"))
                    .collect(Collectors.toList());

            for (TradeHistory h : filteredTradeHistory) {
                pendingSold = pendingSold.add(h.getAmount());
            }
        }

        // Once the five-minute validity set at save time has passed, the stored average is kept
        // only if the available balance still equals the amount recorded with it.
        if (storedAveragePresentForCoin && storedAverage.getValidUntil().isBefore(Util.getDateTime())) {
            if (storedAverage.getLastRealTotalAmount().compareTo(balance.getAvailable()) != 0) {
                storedAverage = new StoredAverage(market);
            }
        }

        // A reset requested by the strategy helper always applies. Coins with any amount on open
        // orders also drop their stored average, because the recorded amount no longer describes
        // what is free.
        if (StrategyRunnerHelper.shouldResetStoredAverage(market) || storedAveragePresentForCoin && balance.getOnOrders().compareTo(BigDecimal.valueOf(0)) > 0) {
            storedAverage = new StoredAverage(market);
        }

        // Example: recorded amount 10 with pending sells of 4 gives an expected balance of 6. An
        // available balance of 7 means coins came in that are not accounted for, so the stored
        // average is discarded.
        if (storedAveragePresentForCoin && pendingSold.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0 && balance.getAvailable().compareTo(storedAverage.getLastRealTotalAmount().subtract(pendingSold)) > 0) {
            storedAverage = new StoredAverage(market);
        }

        // The full balance, available plus reserve, is booked at the configured price. Setting
        // boughtPriceOrderId makes the next block inject a synthetic buy. Clearing lastOrderId
        // turns off the stored-average shortcut. The market is added to the new-buy list, which
        // makes the result get dumped to a file further down.
        if (correctionPrice.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
            storedAverage.setLastTotalAmount(balance.getAvailable().add(balance.getReserveBalance()));
            storedAverage.setLastRealTotalAmount(balance.getAvailable().add(balance.getReserveBalance()));
            storedAverage.setLastAveragePrice(correctionPrice);
            storedAverage.setBoughtPrice(correctionPrice);
            storedAverage.setBoughtPriceOrderId(mostRecentOrderNumber);
            storedAverage.setLastBoughtDate(Util.getDateTime());
            storedAverage.setLastOrderId("");
            lastBoughtDate = storedAverage.getLastBoughtDate();
            log.info("{} using bought price {} for total amount {}", Util.getCoin(storedAverage.getCurrencyPair()), storedAverage.getBoughtPrice(), storedAverage.getLastTotalAmount());
            EvmeRoService.getNewBuyList().add(market);
        }

        // Checked again because the resets and the override above may have replaced or changed the
        // stored average.
        boolean storedAveragePresentForCoin2 = StringUtils.isNotBlank(storedAverage.getLastOrderId()) && Util.getCoin(market).equals("BNB");
        if (StringUtils.isNotBlank(storedAverage.getBoughtPriceOrderId()) || storedAveragePresentForCoin2) {
            String method = "SETBOUGHTPRICE";
            if (storedAveragePresentForCoin2) {
                method = "SETSTOREDAVG";
            }
            // This synthetic buy can carry an amount of -1, which the save step below writes. The
            // history walk reads -1 as "whatever part of the balance the newer buys don't
            // explain."
            TradeHistory th = new TradeHistory(storedAverage.getLastBoughtDate(), storedAverage.getBoughtPrice(), storedAverage.getLastTotalAmount(), storedAverage.getBoughtPrice().multiply(storedAverage.getLastTotalAmount()), BigDecimal.ZERO, method, "buy");
            tradeHistoryList.add(th);
            // Drops every trade older than the synthetic entry, and any trade on the same date
            // with a different order id. The synthetic entry then stands for all earlier buying,
            // and the walk stops at it.
            tradeHistoryList.removeIf(e -> e.getDate().isBefore(th.getDate()) || ((e.getDate().isEqual(th.getDate())) && !e.getOrderNumber().equalsIgnoreCase(th.getOrderNumber())));
        }

        // A cancelled pending buy is counted only when the balance has grown past the balance
        // saved with it and covers the whole pending amount. It is inserted at the head, as the
        // newest buy, dated now.
        if (storedAverageCancelledPending.getPendingLastAvailableBalance().compareTo(BigDecimal.ZERO) >= 0 && storedAverageCancelledPending.getPendingAmount().compareTo(BigDecimal.ZERO) > 0 &&
                balance.getAvailable().compareTo(storedAverageCancelledPending.getPendingAmount()) >= 0 &&
                balance.getAvailable().compareTo(storedAverageCancelledPending.getPendingLastAvailableBalance()) > 0) {
            tradeHistoryList.add(0, new TradeHistory(Util.getDateTime(), storedAverageCancelledPending.getPendingAvgPrice(), storedAverageCancelledPending.getPendingAmount(), storedAverageCancelledPending.getPendingAvgPrice().multiply(storedAverageCancelledPending.getPendingAmount()), BigDecimal.ZERO, "PENDINGDORDER", "buy"));
            log.info("{} setting pending cancelled order PA: {}, LB {}", Util.getCoin(storedAverageCancelledPending.getCurrencyPair()), storedAverageCancelledPending.getPendingAmount(), storedAverageCancelledPending.getPendingLastAvailableBalance());
            lastBoughtDate = Util.getDateTime();
            storedAverage.setLastBoughtDate(lastBoughtDate);
            Util.getEvmeRoData().getStoredAverageMap().put(storedAverage.getCurrencyPair(), storedAverage);
            cancelledPendingBuy = true;
        }

        // A calculator built with true picks up the exchange fee from the constructor table.
        AverageCalculator averageCalculator = new AverageCalculator(true);

        // A fresh calculator has no first bought date, so this walk always runs here. The min
        // order value is parsed from the string the service returns.
        if (averageCalculator.getFirstBoughtDate() == null) {
            multiBuysExactHistoryCalculation(market, tradeHistoryList, balance, ticker, exchangeInfoMarketLotSize, BigDecimalUtil.createBigDecimal(EvmeRoService.getMinOrderValue(ticker, exchangeInfoMarketNotional)), cancelledPendingBuy, averageCalculator);
        }

        // The walk sets dates only when it found a point where the history matched the balance.
        // Without that point every total is zeroed, and the unaccounted branch below is taken.
        if (averageCalculator.getLastBoughtDate() == null) {
            averageCalculator.totalAmount = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.totalAmountWithSold = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.totalWeightedPrice = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.totalCost = Util.roundToEightDecimals(BigDecimal.ZERO);
        }

        // Example: buys of 1 at 10 and 2 at 13 give a weighted total of 36 over an amount of 3, so
        // the average price is 12. The total cost is then turned into a per-unit cost and
        // multiplied by the available balance, so it follows what is held now.
        if (averageCalculator.totalAmountWithSold.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
            BigDecimal totalAmountForAvg = balance.getDust().equals(DustState.TRUE) ? balance.getAvailable() : averageCalculator.totalAmount;
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmountWithSold, Util.getMc());
            averageCalculator.avgCost = averageCalculator.avgPrice.multiply(totalAmountForAvg);
            averageCalculator.totalAmount = balance.getAvailable();
            averageCalculator.totalCost = averageCalculator.totalCost.divide(averageCalculator.totalAmountWithSold, Util.getMc()).multiply(averageCalculator.totalAmount);

            // The stored average is saved only when nothing is on open orders, or when a cancelled
            // pending buy was folded in. Saving the amount as -1 makes the next synthetic buy take
            // up whatever balance the newer trades leave unexplained. The stored first date only
            // moves earlier, and the last date only moves later.
            if ((Util.roundToEightDecimals(balance.getOnOrders()).compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) == 0) || cancelledPendingBuy) {

                storedAverage.setLastTotalAmount(BigDecimal.valueOf(-1));
                storedAverage.setLastRealTotalAmount(averageCalculator.totalAmount);
                storedAverage.setLastAveragePrice(averageCalculator.avgPrice);
                storedAverage.setBoughtPrice(averageCalculator.avgPrice);
                storedAverage.setLastOrderId(mostRecentOrderNumber);
                if (storedAverage.getFirstBoughtDate() == null || storedAverage.getFirstBoughtDate().isAfter(lastBoughtDate)) {
                    storedAverage.setFirstBoughtDate(lastBoughtDate);
                }
                if (storedAverage.getLastBoughtDate().isBefore(lastBoughtDate)) {
                    storedAverage.setLastBoughtDate(lastBoughtDate);
                }
                storedAverage.setValidUntil(Util.getDateTime().plusMinutes(5));
            }
            // After a cancelled pending buy, the exact amount and the latest order id are recorded
            // instead of -1. The boughtPriceOrderId makes the next call inject a synthetic buy
            // anchored at this trade.
            if (cancelledPendingBuy) {
                storedAverage.setLastTotalAmount(averageCalculator.totalAmount);
                storedAverage.setBoughtPriceOrderId(mostRecentOrderNumber);
            }
        }
        // The cancelled entry is used once. It is removed whether or not the averages above were
        // computed.
        if (cancelledPendingBuy) {
            Util.getEvmeRoData().getStoredAverageMap().remove(market + "-cancelled");
        }

        // Reached when the history never matched the balance, or when nothing is left after sells.
        // The average and cost are zeroed, and the balance and history are saved for inspection.
        // Non-dust coins get a throttled log asking for a bought price, with the file named by the
        // hash of the saved text. Dust coins are saved under a fixed per-market name instead.
        if (averageCalculator.totalAmount.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) <= 0) {
            averageCalculator.avgPrice = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.avgCost = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.totalCost = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.totalAmount = balance.getAvailable();
            String balAndHist = "BALANCE:" + JsonUtil.getGson().toJson(balance) + " -- " + JsonUtil.getGson().toJson(tradeHistoryList);
            String SFileName = "" + balAndHist.hashCode();

            if (!balance.getDust().equals(DustState.TRUE)) {
                String message = String.format("Please set %s_bought_price (%s)", Util.getCoin(storedAverage.getCurrencyPair()), SFileName);
                LogHelper.logThrottled("unaccounted_" + storedAverage.getCurrencyPair(), message, 10, log);
            } else {
                SFileName = String.format("DUST-%s", Util.sanitizeFileName(market));
            }
            Util.saveUnaccounted(SFileName, balAndHist);
        }
        // Markets flagged by the bought-price override get their computed result written out once
        // as JSON, and are then unflagged.
        if (EvmeRoService.getNewBuyList().contains(market)) {
            Gson gson = JsonUtil.getGson();
            String agg = gson.toJson(averageCalculator);
            Util.saveUnaccounted(Util.sanitizeFileName("NEW BUY CALCULATED-" + market + "-" + Util.getDateTime().toEpochSecond(ZoneOffset.UTC)), agg);
            EvmeRoService.getNewBuyList().remove(market);
        }
        // The stored average is always written back, even when it was reset above, so resets
        // persist to the next call.
        Util.getEvmeRoData().getStoredAverageMap().put(storedAverage.getCurrencyPair(), storedAverage);
        if (ticker.getPricePrecision() > 0) {
            averageCalculator.pricePrecision = ticker.getPricePrecision();
        }

        // The earlier of the stored and the walked first-bought dates is kept. A coin held across
        // several saves then keeps its original start date.
        if (storedAverage.getFirstBoughtDate() != null && (averageCalculator.getFirstBoughtDate() == null || storedAverage.getFirstBoughtDate().isBefore(averageCalculator.getFirstBoughtDate()))) {
            averageCalculator.firstBoughtDate = storedAverage.getFirstBoughtDate();
        }

        return averageCalculator;
    }

    /**
     * Walks the history from newest to oldest, adding up buys and sells until the amount they
     * explain matches the available balance. At that point it copies the totals into the
     * calculator and stops. If the walk never matches, the calculator is left untouched. The
     * reserve balance is prepended as a rate-1 sell, so reserved coins are treated as already
     * gone.
     */
    private static void multiBuysExactHistoryCalculation(String market, List<TradeHistory> tradeHistoryList, CompleteBalance balance, Ticker ticker, ExchangeInfo exchangeInfoMarketLotSize, BigDecimal tradingMarketMinVolume, boolean cancelledPendingBuyInFuture, AverageCalculator averageCalculator) {
        boolean allowOlderBuy = true;
        // Order ids in this shared list are skipped entirely. They are not counted toward the
        // processed count either, so the last-entry check on sells can never fire when any are
        // skipped.
        List<String> prevOrders = Util.getEvmeRoData().getPendingOrderTradeHistory();
        BigDecimal sumSellAmount = Util.roundToEightDecimals(BigDecimal.ZERO);
        BigDecimal totalWeightedPrice = Util.roundToEightDecimals(BigDecimal.ZERO);
        BigDecimal totalCost = Util.roundToEightDecimals(BigDecimal.ZERO);
        BigDecimal totalAmount = Util.roundToEightDecimals(BigDecimal.ZERO);
        BigDecimal totalNotRoundedCoinAmount = Util.roundToEightDecimals(BigDecimal.ZERO);
        BigDecimal totalAmountWithSold = Util.roundToEightDecimals(BigDecimal.ZERO);

        BigDecimal totalWeightedPriceAfterSell = Util.roundToEightDecimals(BigDecimal.ZERO);
        BigDecimal totalAmountAfterSell = Util.roundToEightDecimals(BigDecimal.ZERO);

        BigDecimal balanceTotal = balance.getAvailable();
        int processedHistoryCount = 0;
        LocalDateTime firstBoughtDateHistory = null;
        LocalDateTime lastBoughtDateHistory = null;

        String baseMarket = EvmeRoService.getActiveMarket();

        averageCalculator.usedBuyHistory.clear();
        averageCalculator.usedSellHistory.clear();

        if (balance.getReserveBalance().compareTo(BigDecimal.ZERO) > 0) {
            tradeHistoryList.add(0, new TradeHistory(Util.getDateTime(), BigDecimal.ONE, balance.getReserveBalance(), BigDecimal.ONE.multiply(balance.getReserveBalance()), BigDecimal.ZERO, "Reserved Balance", "sell"));
        }

        for (TradeHistory th : tradeHistoryList) {
            if (prevOrders.contains(th.getOrderNumber()))
                continue;

            processedHistoryCount++;

            if (th.getType().equals("buy")) {
                BigDecimal fee = Util.roundToEightDecimals(th.getAmount().multiply(th.getFee()));
                BigDecimal amount = Util.roundToEightDecimals(th.getAmount());
                BigDecimal price = th.getRate();
                BigDecimal total = th.getTotal();

                // An amount of -1 comes from the synthetic stored-average buy. Example: a balance
                // of 5 with 2 already counted from newer buys makes this buy 3, priced at its
                // rate.
                if (amount.compareTo(BigDecimal.valueOf(-1)) == 0) {
                    amount = balanceTotal.subtract(totalNotRoundedCoinAmount);
                    total = price.multiply(amount);
                }
                totalWeightedPrice = totalWeightedPrice.add((price.multiply(amount)));
                totalCost = totalCost.add(total);
                // The fee is the amount times the trade's fee rate. It lowers the net amount held
                // but not the weighted sum, so the average price is taken over gross amounts.
                totalAmount = totalAmount.add(amount.subtract(fee));
                totalAmountWithSold = totalAmountWithSold.add(amount);
                // With lot-size info the matching total is the gross amount. Without it, the
                // matching total is the fee-net amount.
                if (exchangeInfoMarketLotSize != null) {
                    totalNotRoundedCoinAmount = totalNotRoundedCoinAmount.add(amount);
                } else {
                    totalNotRoundedCoinAmount = totalAmount;
                }

                // The history runs from newest to oldest, so the last buy seen is the first one bought.
                firstBoughtDateHistory = th.getDate();

                if (lastBoughtDateHistory == null) {
                    lastBoughtDateHistory = th.getDate();
                }

                // Buys older than a sell are summed separately. The next sell reached clears that
                // separate sum.
                if (sumSellAmount.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
                    totalWeightedPriceAfterSell = totalWeightedPriceAfterSell.add((price.multiply(amount)));
                    totalAmountAfterSell = totalAmountAfterSell.add(amount);
                }

                // Checked only for the newest buy reached, because any non-match turns the check
                // off for the rest of the walk. When the latest buy-log entry for this market is
                // an initial, non-dust buy of exactly this amount, and the leftover balance is
                // worth more than the minimum order at the highest bid, the walk stops here
                // without setting any result.
                if (allowOlderBuy && !cancelledPendingBuyInFuture) {
                    Optional<MonitoringData> bI = Util.getEvmeRoData().getBuyLogData().stream().filter(e -> StringUtils.equalsIgnoreCase(e.getMarket(), market)).min(Comparator.comparing(MonitoringData::getBuyDate, Comparator.reverseOrder()));
                    if (bI.isPresent() && bI.get().getAverageCalculator() != null &&
                            bI.get().getTotalAmount() == amount.doubleValue() &&
                            bI.get().getType().equalsIgnoreCase("Initial") &&
                            !bI.get().isBecameDust() &&
                            balanceTotal.compareTo(amount) > 0 &&
                            balanceTotal.subtract(amount).multiply(ticker.getHighestBid()).compareTo(tradingMarketMinVolume) > 0) {
                        break;
                    } else {
                        allowOlderBuy = false;
                    }
                }
                averageCalculator.usedBuyHistory.add(th);
            } else if (th.getType().equals("sell")) {
                if (totalWeightedPriceAfterSell.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0 && totalAmountAfterSell.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
                    totalWeightedPriceAfterSell = Util.roundToEightDecimals(BigDecimal.ZERO);
                    totalAmountAfterSell = Util.roundToEightDecimals(BigDecimal.ZERO);
                }
                sumSellAmount = sumSellAmount.add(th.getAmount());
                averageCalculator.usedSellHistory.add(th);
                // Sells normally go straight to the next entry. Only a sell that is the last entry
                // reaches the balance check below.
                if (processedHistoryCount < tradeHistoryList.size()) continue;
            }

            //residue, not full sold - dust
            BigDecimal diff = Util.roundToEightDecimals(balanceTotal.subtract(totalNotRoundedCoinAmount)).setScale(8, RoundingMode.HALF_UP);
            // With lot-size info, a mismatch is checked again against the fee-net amount floored
            // to the lot step, with the sells added back. A leftover no bigger than one step
            // counts as a match.
            if (exchangeInfoMarketLotSize != null && diff.abs().compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
                BigDecimal roundedDown = Util.floorToStep(totalAmount, exchangeInfoMarketLotSize.getSize());
                BigDecimal balanceRounded = balanceTotal.subtract(roundedDown);
                diff = balanceRounded.setScale(8, RoundingMode.HALF_UP).add(sumSellAmount);
                if (diff.abs().compareTo(exchangeInfoMarketLotSize.getSize()) <= 0) {
                    diff = Util.roundToEightDecimals(BigDecimal.ZERO);
                }
            }

            // The difference is cut to the ticker's amount precision with rounding mode 1, which
            // rounds toward zero. An exchange-specific case also takes this path when its
            // precision is zero, and then it cuts to whole units.
            if (ticker.getAmountPrecision() > 0 || EvmeRoService.getActiveExchange().equals(Exchange.HUOBI)) {
                if (diff.abs().compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
                    diff = diff.setScale(ticker.getAmountPrecision(), 1);
                }
            }

            // Balance plus sells minus bought amount, valued at the highest bid. A value at or
            // under the dust limit counts as a match even when the difference is not zero. The
            // limit is tighter when the active base market is the one hardcoded here.
            BigDecimal AmountInOpenOrder = Util.roundToEightDecimals(balanceTotal.add(sumSellAmount).subtract(totalNotRoundedCoinAmount));
            BigDecimal diffValue = AmountInOpenOrder.multiply(ticker.getHighestBid());
            BigDecimal dustLimit = baseMarket.equals("BTC") ? BigDecimal.valueOf(0.000001) : BigDecimal.valueOf(0.0001);

            if (diff.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) == 0 || (diffValue.abs().compareTo(dustLimit) <= 0)) {

                averageCalculator.totalWeightedPrice = totalWeightedPrice;
                averageCalculator.totalCost = totalCost;
                // Test mode keeps gross amounts, so fees never shrink the held amount. Live mode
                // uses the fee-net amount for both the held total and the average's divisor.
                if (EvmeRoService.isTestMode()) {
                    averageCalculator.totalAmount = totalAmountWithSold.subtract(sumSellAmount);
                    averageCalculator.totalAmountWithSold = totalAmountWithSold;
                } else {
                    averageCalculator.totalAmount = totalAmount.subtract(sumSellAmount);
                    averageCalculator.totalAmountWithSold = totalAmount;

                }
                averageCalculator.firstBoughtDate = firstBoughtDateHistory;
                averageCalculator.lastBoughtDate = lastBoughtDateHistory;
                break;
            }
        }
    }

    // Used for an order on the exchange.
    public static AverageCalculator calculatePending(OpenOrder openOrder, BigDecimal correctionPrice) {
        AverageCalculator averageCalculator = new AverageCalculator(false);
        BigDecimal amount = openOrder.getAmount();

        averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add((openOrder.getRate().multiply(amount)));
        averageCalculator.totalCost = averageCalculator.totalCost.add(openOrder.getTotal());
        averageCalculator.totalAmount = averageCalculator.totalAmount.add(amount);
        averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
        averageCalculator.setOrderNumber(openOrder.getOrderNumber());

        if (averageCalculator.totalAmount.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
            averageCalculator.avgPrice = correctionPrice;
            averageCalculator.avgCost = averageCalculator.avgPrice.multiply(averageCalculator.totalAmount);
        }

        if (averageCalculator.totalAmount.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) <= 0) {
            averageCalculator.avgPrice = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.avgCost = Util.roundToEightDecimals(BigDecimal.ZERO);
        }

        return averageCalculator;
    }

    /**
     * Weights each order's amount by its mapped execution price, and uses that for both the
     * weighted total and the cost. The order number ends up as the last entry the map iterates. An
     * empty map leaves every total at zero and the order number null.
     */
    public static AverageCalculator calculatePending(Map<OpenOrder, BigDecimal> openOrderExecutionMap) {
        AverageCalculator averageCalculator = new AverageCalculator(false);
        OpenOrder openOrder = null;

        for (Map.Entry<OpenOrder, BigDecimal> entry : openOrderExecutionMap.entrySet()) {
            openOrder = entry.getKey();

            BigDecimal amount = entry.getKey().getAmount();
            BigDecimal execution = entry.getValue();
            averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add(execution.multiply(amount));
            averageCalculator.totalCost = averageCalculator.totalCost.add(execution.multiply(amount));
            averageCalculator.totalAmount = averageCalculator.totalAmount.add(amount);
            averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
            averageCalculator.setOrderNumber(openOrder.getOrderNumber());
        }

        if (averageCalculator.totalAmount.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) > 0) {
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmount, Util.getMc());
            averageCalculator.avgCost = averageCalculator.avgPrice.multiply(averageCalculator.totalAmount);
        }

        if (averageCalculator.totalAmount.compareTo(Util.roundToEightDecimals(BigDecimal.ZERO)) <= 0) {
            averageCalculator.avgPrice = Util.roundToEightDecimals(BigDecimal.ZERO);
            averageCalculator.avgCost = Util.roundToEightDecimals(BigDecimal.ZERO);
        }
        return averageCalculator;
    }

    public static AverageCalculator generate(double currentPrice, double totalAmount, double cost) {
        return generate(currentPrice, totalAmount, cost, true);
    }

    /**
     * Sets the amount, cost and price as given. The average cost is the price times the amount,
     * and the weighted total and both dates stay unset.
     */
    public static AverageCalculator generate(double currentPrice, double totalAmount, double cost, boolean addFee) {
        AverageCalculator averageCalculator = new AverageCalculator(addFee);
        averageCalculator.totalAmount = BigDecimal.valueOf(totalAmount);
        averageCalculator.totalCost = BigDecimal.valueOf(cost);
        averageCalculator.avgPrice = BigDecimal.valueOf(currentPrice);
        averageCalculator.avgCost = averageCalculator.avgPrice.multiply(BigDecimal.valueOf(totalAmount));
        return averageCalculator;
    }

    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Passes the raw average through Util.setScale2 with the ticker precision. A precision of zero
     * is first turned into 8 and stored.
     */
    public BigDecimal getAvgPrice() {
        if (pricePrecision == 0) {
            pricePrecision = 8;
        }
        return Util.setScale2(avgPrice, pricePrecision);
    }

    public void setAvgPrice(BigDecimal avgPrice) {
        this.avgPrice = avgPrice;
    }

    public BigDecimal getAvgCost() {
        if (pricePrecision == 0) {
            pricePrecision = 8;
        }
        return Util.setScale2(avgCost, pricePrecision);
    }

    public void setAvgCost(BigDecimal avgCost) {
        this.avgCost = avgCost;
    }

    public LocalDateTime getFirstBoughtDate() {
        return firstBoughtDate;
    }

    public LocalDateTime getLastBoughtDate() {
        return lastBoughtDate;
    }

    /**
     * Returns an empty string when no date is set. ZoneOffset.of throws if the configured offset
     * string is not a valid offset id.
     */
    public String getFirstBoughtDateFormatted() {
        if (firstBoughtDate == null) return "";
        String browserTimezoneOffset = Util.getTimeZoneOffset();
        // The date is stored in UTC and shown at the browser's offset when one is known.
        OffsetDateTime offset = firstBoughtDate.atOffset(ZoneOffset.UTC);
        if (browserTimezoneOffset != null) {
            offset = offset.withOffsetSameInstant(ZoneOffset.of(browserTimezoneOffset));
        }
        return offset.format(Util.getDateFormatter());
    }

    /**
     * Same conversion as the first-bought date. A pending calculator's far-future date is
     * formatted like any other.
     */
    public String getLastBoughtDateFormatted() {
        if (lastBoughtDate == null) return "";
        String browserTimezoneOffset = Util.getTimeZoneOffset();
        OffsetDateTime offset = lastBoughtDate.atOffset(ZoneOffset.UTC);
        if (browserTimezoneOffset != null) {
            offset = offset.withOffsetSameInstant(ZoneOffset.of(browserTimezoneOffset));
        }
        return offset.format(Util.getDateFormatter());
    }

    // Sum of rate times amount over the counted buys.
    public BigDecimal getTotalWeightedPrice() {
        return totalWeightedPrice;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    @Override
    public String toString() {
        // Prints the first-bought date unformatted and the last-bought date formatted. The price
        // and cost go through their scaling getters.
        return "AverageCalculator{" +
                ", totalCost=" + getTotalCost() +
                ", totalWeightedPrice=" + getTotalWeightedPrice() +
                ", totalAmount=" + getTotalAmount() +
                ", avgPrice=" + getAvgPrice() +
                ", avgCost=" + getAvgCost() +
                ", firstBoughtDate=" + getFirstBoughtDate() +
                ", lastBoughtDate=" + getLastBoughtDateFormatted() +
                ", fee=" + getFee() +
                '}';
    }

}
