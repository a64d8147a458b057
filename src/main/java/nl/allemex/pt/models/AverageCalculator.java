/*
 * Computes the average entry price, held amount and cost basis for one currency pair by matching
 * cached trade history against the live balance. calculate first may insert a synthetic buy at a
 * bought price taken from hot config or a consumed pending order result. It then reconciles a
 * previously stored summary record (order number starting with "calculated") against the balance
 * and hands the list to multiBuysExactHistoryCalculation. That method walks records from index 0
 * and accepts the first point where the accumulated amounts fit the balance; calculate turns those
 * sums into an average and scaled cost, and with bot price calculation persists a new summary
 * record. When no amount is found it queues the pair for history retrieval and may queue a
 * lost-price notice. Shared state lives in GlobalState maps, TradingScheduledTasks retry counters
 * and the static lastCrossCacheReset map.
 */
package nl.allemex.pt.models;

import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.schedules.TradingScheduledTasks;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Result holder for one calculation. The static factories fill the fields directly: calculate and
 * calculatePending sum trades or orders, and generate copies given numbers.
 */
public class AverageCalculator implements Serializable {

    private static final Logger log;
    static {
        log = LogManager.getLogger(AverageCalculator.class);
    }
    /**
     * Cost basis. In calculate it is first the sum of buy totals in the accepted window, then
     * scaled to the remaining balance and, on leverage exchanges, divided by the leverage.
     */
    private BigDecimal totalCost = Util.roundToDefaultScale(BigDecimal.ZERO);
    /**
     * Holds bought minus sold from the history walk until calculate computes the average, after
     * which it is replaced by the available balance.
     */
    private BigDecimal totalAmount = Util.roundToDefaultScale(BigDecimal.ZERO);
    /**
     * Gross bought amount of the accepted window, before sells are subtracted; calculate divides
     * the cost by it to get cost per unit bought.
     */
    private BigDecimal totalAmountWithSold = Util.roundToDefaultScale(BigDecimal.ZERO);
    /**
     * Unrounded average; getAvgPrice rounds it to pricePrecision on every read.
     */
    private BigDecimal avgPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
    /**
     * Taken from the oldest buy visited before the accepted record.
     */
    private LocalDateTime firstBoughtDate;
    /**
     * Taken from the newest buy visited; calculate treats a null value as "no record matched" and
     * zeroes every total.
     */
    private LocalDateTime lastBoughtDate;
    /**
     * Sum of rate times amount over the visited buys, minus each buy's rate times the amount sold
     * in records newer than it.
     */
    private BigDecimal totalWeightedPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
    /**
     * Order number of the record the walk accepted, or of the last open order in calculatePending.
     */
    private String orderNumber;
    /**
     * Set per exchange by the constructor when feeSet is true; stays zero otherwise.
     */
    private BigDecimal fee = Util.roundToDefaultScale(BigDecimal.ZERO);
    /**
     * Both lists are cleared at the start of each walk; their sizes decide whether a buy amount of
     * -1 may be replaced by the balance remainder.
     */
    private List<CachedTradeHistoryEntity> usedBuyHistory = new ArrayList<>();
    private List<CachedTradeHistoryEntity> usedSellHistory = new ArrayList<>();
    /**
     * Replaced by the ticker's price precision when that is positive; getAvgPrice turns a stored 0
     * back into 16.
     */
    private int pricePrecision = 16;
    /**
     * Stays zero unless a history record or order carries a leverage; getLeverage maps null to
     * zero.
     */
    private BigDecimal leverage = Util.roundToDefaultScale(BigDecimal.ZERO);
    private boolean crossMargin;
    /**
     * Set false by calculate when no amount was found and the retry count is still below 4.
     */
    private boolean displayCoin = true;

    /**
     * Both prices are copied from the first history record with positive leverage and may stay
     * null; their getters return zero instead.
     */
    private BigDecimal liqPrice;
    private BigDecimal markPrice;

    /**
     * Maps a pair to the earliest time its cache may be evicted again; a missing key defaults to
     * one minute ago, so the first call for a pair always evicts. The map is static and shared by
     * all callers.
     */
    private static Map<String, LocalDateTime> lastCrossCacheReset = new HashMap<>();

    /**
     * Chooses the fee from the active exchange, using a test-mode table or a live table; an enum
     * constant not listed hits default and leaves the fee at zero.
     */
    public AverageCalculator(boolean feeSet) {
        Exchanges activeExchange = EvmeRoService.getActiveExchange();
        boolean testMode = EvmeRoService.isTestMode();
        // The test-mode table matches the live one except that the coin-margined futures constant
        // shares the 0.08 value of the other futures constant, and one constant that is 0.15 live
        // is zero here.
        if (feeSet && testMode) {
            switch (activeExchange) {
                case POLONIEX:
                    fee = BigDecimal.valueOf(0.25);
                    break;
                case BITTREX:
                case BITTREXUS:
                    fee = BigDecimal.valueOf(0.5);
                    break;
                case BINANCE:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case BINANCEUS:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case BINANCEFUTURES:
                case BINANCEFUTURESCOIN:
                    fee = BigDecimal.valueOf(0.08);
                    break;
                case ALRAREN:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case KUCOIN:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case KUCOINFUTURES:
                case BYBIT:
                case BYBITFUTURES:
                    fee = BigDecimal.valueOf(.12);
                    break;
                case HUOBI:
                    fee = BigDecimal.valueOf(.4);
                    break;
                case HUOBIUS:
                    // For this constant the fee depends on the active market: 0.4 when it equals
                    // "USD" in any letter case, 0.2 otherwise.
                    if (EvmeRoService.getActiveMarket().equalsIgnoreCase("USD")) {
                        fee = BigDecimal.valueOf(.4);
                    } else {
                        fee = BigDecimal.valueOf(0.2);
                    }
                    break;
                case BITMEX:
                    fee = BigDecimal.ZERO;
                    break;
                case BITPANDA:
                    fee = BigDecimal.valueOf(0.1);
                    break;
                case COINBASEPRO:
                    fee = BigDecimal.valueOf(1.0);
                    break;
                case OANDA:
                    fee = BigDecimal.ZERO;
                    break;
                case FTXFUTURES:
                    fee = BigDecimal.valueOf(.14);
                    break;
                case FTX:
                    fee = BigDecimal.valueOf(.14);
                    break;
                default:
                    break;
            }
        } else if (feeSet) {
            // Live-mode table, used only when feeSet is true and test mode is off.
            switch (activeExchange) {
                case POLONIEX:
                    fee = BigDecimal.valueOf(0.25);
                    break;
                case BITTREX:
                case BITTREXUS:
                    fee = BigDecimal.valueOf(0.5);
                    break;
                case BINANCE:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case BINANCEUS:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case BINANCEFUTURES:
                    fee = BigDecimal.valueOf(0.08);
                    break;
                case BINANCEFUTURESCOIN:
                    fee = BigDecimal.valueOf(0.10);
                    break;
                case ALRAREN:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case KUCOIN:
                    fee = BigDecimal.valueOf(0.20);
                    break;
                case KUCOINFUTURES:
                case BYBIT:
                case BYBITFUTURES:
                    fee = BigDecimal.valueOf(.12);
                    break;
                case HUOBI:
                    fee = BigDecimal.valueOf(.4);
                    break;
                case HUOBIUS:
                    if (EvmeRoService.getActiveMarket().equalsIgnoreCase("USD")) {
                        fee = BigDecimal.valueOf(.4);
                    } else {
                        fee = BigDecimal.valueOf(0.2);
                    }
                    break;
                case BITMEX:
                    fee = BigDecimal.valueOf(0.15);
                    break;
                case BITPANDA:
                    fee = BigDecimal.valueOf(0.1);
                    break;
                case COINBASEPRO:
                    fee = BigDecimal.valueOf(1.0);
                    break;
                case OANDA:
                    fee = BigDecimal.ZERO;
                    break;
                case FTXFUTURES:
                    fee = BigDecimal.valueOf(.14);
                    break;
                case FTX:
                    fee = BigDecimal.valueOf(.14);
                    break;
                default:
                    break;
            }
        }
        // A positive custom exchange fee replaces whatever the tables chose; zero or negative
        // keeps the table value.
        if (feeSet) {
            if (EvmeRoService.getCustomExchangeFee() > 0) {
                fee = BigDecimal.valueOf(EvmeRoService.getCustomExchangeFee());
            }
        }
    }

    /**
     * Calls fixDate on every entry of the given list first, which changes the caller's entity
     * objects, then runs the normal calculation.
     */
    public static AverageCalculator calculateTest(String currencyPair,
                                                  RepositoryService repositoryService,
                                                  List<CachedTradeHistoryEntity> tradeHistoryList,
                                                  CompleteBalance
                                                          completeBalance,
                                                  Ticker ticker,
                                                  ExchangeInfo exchangeInfo,
                                                  ExchangeInfo exchangeInfoNotional) {
        // Applied before calculate copies the list, so the corrected dates are also visible to the
        // caller.
        tradeHistoryList.forEach(CachedTradeHistoryEntity::fixDate);
        return calculate(currencyPair, repositoryService, tradeHistoryList, completeBalance, ticker, exchangeInfo, exchangeInfoNotional);
    }

    /**
     * Skips fixDate and passes null for both exchange infos, so step-size rounding is skipped and
     * the position notional is computed without exchange info.
     */
    public static AverageCalculator calculateTest(String currencyPair,
                                                  RepositoryService repositoryService,
                                                  List<CachedTradeHistoryEntity> tradeHistoryList,
                                                  CompleteBalance
                                                          completeBalance,
                                                  Ticker ticker) {
        return calculate(currencyPair, repositoryService, tradeHistoryList, completeBalance, ticker, null, null);
    }

    /**
     * Main entry point: prepares the history list, reconciles dust against a stored summary, runs
     * the history walk, then derives average, cost, leverage and fee and persists a new summary.
     * Side effects include repository saves and deletes, cache eviction, clearing take-profit and
     * stoploss data, and queueing retries or lost-price notices.
     */
    public static AverageCalculator calculate(String currencyPair,
                                              RepositoryService repositoryService,
                                              List<CachedTradeHistoryEntity> tradeHistoryList,
                                              CompleteBalance completeBalance,
                                              Ticker ticker,
                                              ExchangeInfo exchangeInfo,
                                              ExchangeInfo exchangeInfoNotional) {
        // Works on a copy so the clears and inserts below leave the caller's list alone; the
        // entities themselves are shared, so setAmount and setTotal on index 0 still reach the
        // caller.
        List<CachedTradeHistoryEntity> filteredTradeHistoryList = new ArrayList<>(tradeHistoryList);
        BigDecimal botBoughtPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
        boolean isPendingSet = false;
        String coinCurrency = Util.getCoinCurrency(currencyPair);
        // Reads the hot config key "<coin>_bought_price"; a parsed value greater than zero later
        // produces a synthetic buy record when bot price calculation is on.
        String hotConfigString = Util.getConfigString(ConfigSection.HOTCONFIG, String.format("%s_bought_price", coinCurrency));
        if (hotConfigString != null) {
            botBoughtPrice = BigDecimalUtil.createBigDecimal(hotConfigString);
        }
        // A pending order result is consumed only once the available balance has fallen below the
        // balance it recorded; until then it stays in the map and is checked again on later calls.
        OrderResultData orderResultData = GlobalState.pendingOrderResultDataMap.get(currencyPair);
        if (orderResultData != null) {
            if (completeBalance.getAvailable().doubleValue() < orderResultData.getPrevBalance()) {
                botBoughtPrice = orderResultData.getPendingAvgPrice();
                isPendingSet = true;
                GlobalState.pendingOrderResultDataMap.remove(currencyPair);
            }
        }

        //设置orderNumber 时间
        MutablePair<String, LocalDateTime> pairOrderData = new MutablePair<>("NEW" + currencyPair + Util.getDateFormatterNoSpaceSeconds().format(Util.getDateTime()), Util.getDateTime());
        // Becomes the stored summary record when the newest history entry is one; it stays
        // non-null until the reconciliation step resolves it.
        CachedTradeHistoryEntity unknownDust = null;
        //判断是否存在交易历史
        if (filteredTradeHistoryList.size() > 0) {
            // The pair defaults to a "NEW" order number at the current time; with history present
            // it takes the newest record's order number and its epoch seconds read as UTC.
            pairOrderData.setLeft(filteredTradeHistoryList.get(0).getOrderNumber());
            pairOrderData.setRight(LocalDateTime.ofEpochSecond(filteredTradeHistoryList.get(0).getDateEpoch(), 0, ZoneOffset.UTC));
            // A newest record whose order number starts with "calculated" is the summary written
            // by an earlier run and is treated as possibly stale dust.
            if (filteredTradeHistoryList.get(0).getOrderNumber().startsWith("calculated")) {
                unknownDust = filteredTradeHistoryList.get(0);
            }
        }
        if (EvmeRoService.isBotPriceCalculation()) {
            AvgCalcExpectedData avgCalcExpectedData = GlobalState.avgCalcExpectedBalance.getOrDefault(currencyPair, new AvgCalcExpectedData());
            // Without a summary and while the expected-balance entry has not expired, a balance
            // below the expected amount empties the list, so this call finds no amount and falls
            // into the retry path.
            if (unknownDust == null &&
                    avgCalcExpectedData.getExpire().isAfter(Util.getDateTime()) &&
                    completeBalance.getAvailable().doubleValue() < avgCalcExpectedData.getBalance()) {
                String messageString = currencyPair + "-- Balance is less than expected, waiting";
                DisplayThrottle.tryNotifyLogged("BalanceIncomplete", messageString, 1, log);
                filteredTradeHistoryList.clear();
            }
        }
        if (EvmeRoService.isTestMode()) {
            AvgCalcExpectedData avgCalcExpectedData = GlobalState.avgCalcExpectedOrder.getOrDefault(currencyPair, new AvgCalcExpectedData());
            // In test mode the newest order number must contain the expected one, ignoring case;
            // until then, or until the expectation expires, the list is emptied as well.
            if (unknownDust == null &&
                    avgCalcExpectedData.getExpire().isAfter(Util.getDateTime()) &&
                    !StringUtils.containsIgnoreCase(pairOrderData.getLeft(), avgCalcExpectedData.getOrderNumber())) {
                String messageString = String.format("%s -- Order is not as expected, waiting, Found: %s Expected: %s", currencyPair, pairOrderData.getLeft(), avgCalcExpectedData.getOrderNumber());
                DisplayThrottle.tryNotifyLogged("OrderIncomplete", messageString, 1, log);
                filteredTradeHistoryList.clear();
            }
        }
        // Creates a buy at the configured or pending price for the whole available balance, so the
        // walk starts from a record that matches the balance exactly.
        if (botBoughtPrice.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) > 0 && EvmeRoService.isBotPriceCalculation()) {
            LocalDateTime potentialDate = Util.getDateTime();
            // If the newest record lies in the future, the synthetic record is placed 2 seconds
            // after it so it stays the newest.
            if (pairOrderData.getValue().isAfter(potentialDate)) {
                potentialDate = pairOrderData.getValue().plusSeconds(2);
            }
            String preOrderId = "SETBOUGHTPRICE";
            if (isPendingSet) {
                preOrderId += "PENDING";
            }
            // The order number is 10 random alphanumerics, "-SETBOUGHTPRICE", "PENDING" when it
            // came from a pending result, and a timestamp, so repeated calls do not produce the
            // same id.
            pairOrderData.setLeft(RandomStringUtils.randomAlphanumeric(10) + "-" + preOrderId + "-" + Util.getDateFormatterNoSpaceSeconds().format(potentialDate));
            pairOrderData.setRight(potentialDate);
            CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair, pairOrderData.getValue().toEpochSecond(ZoneOffset.UTC), botBoughtPrice, completeBalance.getAvailable(), botBoughtPrice.multiply(completeBalance.getAvailable()), BigDecimal.ZERO, pairOrderData.getKey(), "buy");
            repositoryService.saveTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), EvmeRoService.isTestMode());
            repositoryService.evictCache(currencyPair);
            // Index 0 is where the walk begins, so this record is the first one considered.
            filteredTradeHistoryList.add(0, cachedTradeHistoryEntity);
            if (!isPendingSet) {
                log.info("{} using bought price {} for total amount {}", Util.getCoinCurrency(cachedTradeHistoryEntity.getCurrencyPair()), cachedTradeHistoryEntity.getRate(), cachedTradeHistoryEntity.getAmount());
            }
            // Dropping the summary skips dust reconciliation; the take-profit, stoploss and
            // trailing data are cleared next because they were based on the old entry.
            unknownDust = null;
            EvmeRoService.removeTakeProfitData(currencyPair);
            EvmeRoService.removeStoplossData(currencyPair);
            EvmeRoService.removeTrailingStoplossData(currencyPair);
            EvmeRoService.removeTakeProfitSafetyData(currencyPair);
            EvmeRoService.clearTrailingBuy(currencyPair);
            EvmeRoService.clearTrailingProfit(currencyPair);
        }
        // Position notional; half of it decides a recalculation below, and a third of it is the
        // tolerance used throughout the history walk.
        BigDecimal maxPositionSize = BigDecimalUtil.createBigDecimal(EvmeRoService.getPositionNotional(currencyPair, ticker, exchangeInfoNotional));
        // feeSet is true, so the result's fee comes from the exchange tables or the custom fee.
        AverageCalculator averageCalculator = new AverageCalculator(true);
        boolean dustCreated = false;
        if (unknownDust != null) {
            //获取真正的剩余币数
            BigDecimal difference = BigDecimalUtil.createBigDecimal(completeBalance.getAvailable().subtract(BigDecimalUtil.createBigDecimal(unknownDust.getAmount())));
            // difference is available minus the summary's amount, and amountDifference is that
            // difference valued at the highest bid.
            BigDecimal amountDifference = BigDecimalUtil.createBigDecimal(difference.multiply(ticker.getHighestBid()));
            // While the retry count is below 5 both differences are forced to zero, so the summary
            // is used as stored and no dust record is written yet.
            if (TradingScheduledTasks.getRetryCount(currencyPair) < 5) {
                difference = BigDecimal.ZERO;
                amountDifference = BigDecimal.ZERO;
            }
            //如果剩余比例大于0 并且大于一半投入的现金
            boolean tryAgain = false;
            // A recalculation is needed when the valued difference exceeds half the notional; for
            // example with a notional of 100 and a surplus of 0.5 coins at a bid of 120, 60
            // exceeds 50.
            if (amountDifference.abs().compareTo(BigDecimal.ZERO) > 0 && amountDifference.abs().compareTo(maxPositionSize.divide(BigDecimal.valueOf(2), Util.getMc())) > 0) {
                tryAgain = true;
            }

            if (tryAgain) {
                // Balance below the summary: the summary itself, which is still index 0, is shrunk
                // to the balance instead of re-walking the history.
                if (filteredTradeHistoryList.size() > 0 && filteredTradeHistoryList.get(0).getOrderNumber().equalsIgnoreCase(unknownDust.getOrderNumber()) && amountDifference.compareTo(BigDecimal.ZERO) < 0) {
                    double sellableAmount = completeBalance.getAvailable().doubleValue();
                    // The balance is rounded down to the exchange step size, or else to the
                    // ticker's amount precision, but only when it is above 1.
                    if (sellableAmount > 1) {
                            if (exchangeInfo != null) {
                                sellableAmount = Util.roundDownToStep(completeBalance.getAvailable(), exchangeInfo.getSize()).doubleValue();
                            }else if (ticker.getAmountPrecision() > 0) {
                                sellableAmount = BigDecimal.valueOf(sellableAmount).setScale(ticker.getAmountPrecision(), RoundingMode.DOWN).doubleValue();
                            }
                    }

                    filteredTradeHistoryList.get(0).setAmount(sellableAmount);
                    // The total uses the unrounded balance times the summary's rate, while the
                    // amount holds the rounded value.
                    filteredTradeHistoryList.get(0).setTotal(completeBalance.getAvailable().multiply(filteredTradeHistoryList.get(0).getRate()).doubleValue());
                    unknownDust = null;
                } else {
                    // Balance above the summary: the summary is saved as JSON under
                    // "<order>-Removed" and deleted only if no file with that key existed yet, so
                    // the next walk sees the full history.
                    String cachedTradeHistoryEntityJson = GsonProvider.getGson().toJson(unknownDust);
                    if (Util.saveUnaccountedIfAbsent(unknownDust.getOrderNumber() + "-Removed", cachedTradeHistoryEntityJson)) {
                        repositoryService.deleteTradeHistory(unknownDust, EvmeRoService.isTestMode());
                        repositoryService.evictCache(unknownDust.getCurrencyPair());
                        log.info("Removed calculated data to recalculate");
                        // unknownDust stays set here; because the valued surplus exceeded half the
                        // notional, the one-third check in multiBuysExactHistoryCalculation
                        // normally returns before walking, so this call finds no amount.
                        filteredTradeHistoryList.remove(0);
                    }
                }
            } else if (difference.compareTo(BigDecimal.ZERO) > 0 ) {
                //如果有未记录的dust 增加交易记录
                pairOrderData.setLeft("UNKNOWNDUST-" + Util.getDateFormatterNoSpaceSeconds().format(Util.getDateTime()));
                pairOrderData.setRight(Util.getDateTime());
                // A smaller surplus becomes an "UNKNOWNDUST-" buy at the summary's rate, for
                // example 0.02 coins at rate 50 with total 1.0, and dustCreated makes the walk
                // skip records that do not match exactly.
                CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair, pairOrderData.getValue().toEpochSecond(ZoneOffset.UTC), filteredTradeHistoryList.get(0).getRate(), difference.abs(), filteredTradeHistoryList.get(0).getRate().multiply(difference.abs()), BigDecimal.ZERO, pairOrderData.getKey(), "buy");
                repositoryService.saveTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), EvmeRoService.isTestMode());
                repositoryService.evictCache(currencyPair);
                filteredTradeHistoryList.add(0, cachedTradeHistoryEntity);
                dustCreated = true;
                unknownDust = null;
                log.info("{} found new dust {}. Adding buy record with current avg price {}", Util.getCoinCurrency(cachedTradeHistoryEntity.getCurrencyPair()), difference.abs().toPlainString(), cachedTradeHistoryEntity.getRate());
            } else if (difference.compareTo(BigDecimal.ZERO) < 0) {
                pairOrderData.setLeft("MISSINGDUST-" + Util.getDateFormatterNoSpaceSeconds().format(Util.getDateTime()));
                pairOrderData.setRight(Util.getDateTime());
                // A smaller shortfall becomes a "MISSINGDUST-" sell record at the summary's rate,
                // built the same way as the surplus case.
                CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair, pairOrderData.getValue().toEpochSecond(ZoneOffset.UTC), filteredTradeHistoryList.get(0).getRate(), difference.abs(), filteredTradeHistoryList.get(0).getRate().multiply(difference.abs()), BigDecimal.ZERO, pairOrderData.getKey(), "sell");
                filteredTradeHistoryList.add(0, cachedTradeHistoryEntity);
                repositoryService.saveTradeHistory(Collections.singletonList(filteredTradeHistoryList.get(0)), EvmeRoService.isTestMode());
                repositoryService.evictCache(currencyPair);
                dustCreated = true;
                unknownDust = null;
                log.info("{} missing dust {}. Adding sell record with current avg price {}", Util.getCoinCurrency(cachedTradeHistoryEntity.getCurrencyPair()), difference.abs().toPlainString(), cachedTradeHistoryEntity.getRate());
            }
        }
        // Fills averageCalculator in place; if no record is accepted, its fields keep their zero
        // values and lastBoughtDate stays null.
        multiBuysExactHistoryCalculation(currencyPair, filteredTradeHistoryList, completeBalance, ticker, exchangeInfo, maxPositionSize, repositoryService, averageCalculator, unknownDust, dustCreated);

        // A null lastBoughtDate means no buy was accepted, so any partial values are discarded and
        // the block below is skipped.
        if (averageCalculator.getLastBoughtDate() == null) {
            averageCalculator.totalAmount = Util.roundToDefaultScale(BigDecimal.ZERO);
            averageCalculator.totalAmountWithSold = Util.roundToDefaultScale(BigDecimal.ZERO);
            averageCalculator.totalWeightedPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
            averageCalculator.totalCost = Util.roundToDefaultScale(BigDecimal.ZERO);
        }
        if (averageCalculator.totalAmountWithSold.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) > 0 && averageCalculator.totalAmount.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) > 0) {
            // avgPrice is the net weighted price over the net amount; for example, a buy of 2 at
            // 100 followed by a newer sell of 0.5 gives 200 minus 50 over 1.5, which is 100.
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmount, 16, RoundingMode.HALF_UP);
            // From here on the amount is the available balance; on leverage exchanges this
            // excludes the on-order part that the walk counted.
            averageCalculator.totalAmount = completeBalance.getAvailable();
            if (averageCalculator.totalCost.doubleValue() == 0) {
                averageCalculator.totalCost = EvmeRoService.calculateValue(currencyPair, averageCalculator.totalAmount, averageCalculator.avgPrice, BigDecimal.ZERO, averageCalculator.leverage, ticker.getPositiveUnitConversionFactor());
            } else {
                // Cost is scaled by the share still held: a total cost of 200 for 2 bought with
                // 1.5 available gives 200 / 2 * 1.5 = 150.
                averageCalculator.totalCost = (averageCalculator.totalCost.divide(averageCalculator.totalAmountWithSold, Util.getMc())).multiply(averageCalculator.totalAmount);
            }
            if (EvmeRoService.isLeverageExchange() && filteredTradeHistoryList.size() > 0) {
                // The first record with a positive leverage supplies leverage, margin mode,
                // liquidation price and mark price.
                CachedTradeHistoryEntity leveragedEntry = filteredTradeHistoryList.stream().filter(historyEntity -> historyEntity.getLeverage() != null && historyEntity.getLeverage().doubleValue() > 0).findFirst().orElse(null);
                if (leveragedEntry != null && leveragedEntry.getLeverage().compareTo(BigDecimal.ZERO) > 0) {
                    averageCalculator.leverage = BigDecimalUtil.createBigDecimal(leveragedEntry.getLeverage());//杠杆
                    averageCalculator.crossMargin = leveragedEntry.isCrossMargin();

                    if (averageCalculator.totalCost.doubleValue() > 0) {
                        // Cost becomes margin: for example 150 at leverage 5 becomes 30.
                        averageCalculator.totalCost = averageCalculator.totalCost.divide(averageCalculator.leverage, Util.getMc());//杠杆
                    }
                    averageCalculator.liqPrice = leveragedEntry.getLiqPrice();
                    averageCalculator.markPrice = leveragedEntry.getMarkPrice();
                }
            }



            if (filteredTradeHistoryList.size() > 0) {
                if (currencyPair.endsWith("/XBT")) {
                    // For pairs ending in "/XBT" the fee is the newest record's fee times 100
                    // instead of the table value.
                    averageCalculator.fee = filteredTradeHistoryList.get(0).getFee().multiply(BigDecimal.valueOf(100));
                }
            }
            // A new summary is written only when no stale summary is pending and the pair has no
            // order result data, and only with bot price calculation on.
            if (unknownDust == null && !GlobalState.orderResultDataMap.containsKey(currencyPair)) {
                if (EvmeRoService.isBotPriceCalculation()) {
                    // The summary is timestamped one second after the record the pair last pointed
                    // to, so it becomes the newest entry; the order number is "calculated" plus
                    // the key with any earlier "calculated" removed, which keeps the prefix from
                    // stacking.
                    CachedTradeHistoryEntity cachedTradeHistoryEntityCalculated = new CachedTradeHistoryEntity(currencyPair, pairOrderData.getValue().plusSeconds(1).toEpochSecond(ZoneOffset.UTC), averageCalculator.getAvgPrice().doubleValue(), averageCalculator.getTotalAmount().doubleValue(), averageCalculator.getTotalCost().doubleValue(), 0, "calculated" + pairOrderData.getKey().replace("calculated", ""), "buy");
                    cachedTradeHistoryEntityCalculated.setFirstBoughtDate(averageCalculator.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC));
                    cachedTradeHistoryEntityCalculated.setLastBoughtDate(averageCalculator.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC));
                    saveCalculatedData(repositoryService, cachedTradeHistoryEntityCalculated);
                }
            }
            TradingScheduledTasks.removeTradeHistory(currencyPair);
        }
        // No amount was found, because there was no balance, no accepted record, or a positive
        // total was never reached.
        if (averageCalculator.totalAmount.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) <= 0) {
            if (TradingScheduledTasks.getRetryCount(currencyPair) < 7 && !EvmeRoService.isRunningTests()) {
                if (!completeBalance.getDust().equals(DustState.TRUE)) {
                    // The pair is queued for history retrieval only below 7 retries, outside test
                    // runs, and when the balance is not dust; below 4 retries the coin is also
                    // hidden.
                    TradingScheduledTasks.getTradeHistoryToRetrieve().add(currencyPair);
                    if (TradingScheduledTasks.getRetryCount(currencyPair) < 4) {
                        averageCalculator.displayCoin = false;
                    }
                }
            }
            averageCalculator.avgPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
            averageCalculator.totalCost = Util.roundToDefaultScale(BigDecimal.ZERO);
            // Average and cost become zero while the amount still shows the real balance.
            averageCalculator.totalAmount = completeBalance.getAvailable();
            PriceLostObject priceLostObject = new PriceLostObject(unknownDust);
            boolean allowedToSend = false;
            // A lost-price notice is allowed after 5 retries, but one exchange instead needs more
            // than 14.
            if (TradingScheduledTasks.getRetryCount(currencyPair) > 5) {
                allowedToSend = true;
            }
            if (EvmeRoService.getActiveExchange().equals(Exchanges.KUCOIN)) {
                allowedToSend = TradingScheduledTasks.getRetryCount(currencyPair) > 14;
            }
            // For one exchange, after 3 retries the stored summary records are deleted from the
            // repository, stopping at the first record whose order number contains "dummy".
            if (TradingScheduledTasks.getRetryCount(currencyPair) > 3 && EvmeRoService.getActiveExchange().equals(Exchanges.OANDA)) {
                for (CachedTradeHistoryEntity position : filteredTradeHistoryList) {
                    if (position.getOrderNumber().contains("dummy")) break;
                    if (position.getOrderNumber().startsWith("calculated")) {
                        repositoryService.deleteTradeHistory(position, EvmeRoService.isTestMode());
                    }
                }
            }
            // A notice is prepared only without order result data for the pair, and on leverage
            // exchanges only with bot price calculation on.
            if (allowedToSend && !GlobalState.orderResultDataMap.containsKey(currencyPair) && (!EvmeRoService.isLeverageExchange() || EvmeRoService.isBotPriceCalculation())) {
                CompleteBalance balanceToProcess = new CompleteBalance(completeBalance.getCurrencyPair(), completeBalance.getAvailable(), completeBalance.getOnOrders(), BigDecimal.ZERO, completeBalance.getDust(), completeBalance.getPortfolio(), completeBalance.getMaxNotional().toPlainString());
                // Mark prices on the shared entities are zeroed, so the serialized text and the
                // hash built from it do not change with mark price.
                filteredTradeHistoryList.forEach(t -> t.setMarkPrice(0));
                String balanceString = "BALANCE:" + GsonProvider.getGson().toJson(balanceToProcess) + " -- " + GsonProvider.getGsonFloatingPoint().toJson(filteredTradeHistoryList.stream().filter(historyEntity -> !historyEntity.getOrderNumber().contains("Reserved")).collect(Collectors.toList()));
                // The key combines the hash of the serialized balance and history, which leaves
                // out "Reserved" records, with the hash of all order numbers joined, including the
                // reserved ones.
                String randomString = "" + balanceString.hashCode() + filteredTradeHistoryList.stream().map(CachedTradeHistoryEntity::getOrderNumber).collect(Collectors.joining()).hashCode();
                String messageString = String.format("Please set %s_bought_price (%s)", Util.getCoinCurrency(currencyPair), randomString);
                if (!completeBalance.getDust().equals(DustState.TRUE)) {
                    DisplayThrottle.tryNotifyLogged("unaccounted_" + currencyPair, messageString, 10, log);
                    priceLostObject.setSendMessage(true);
                } else {
                    // For dust balances no notice is logged, and the key becomes "DUST-<sanitized
                    // pair>", so each pair is saved at most once.
                    randomString = String.format(Locale.US, "DUST-%s", Util.sanitizeFileName(currencyPair));
                }
                // The price-lost entry is queued only when this key had not been saved before, so
                // an unchanged state is not queued twice.
                if (Util.saveUnaccountedIfAbsent(randomString, balanceString)) {
                    priceLostObject.setMessage(messageString);
                    GlobalState.priceLostQueue.put(currencyPair, priceLostObject);
                }
            }
        }
        // A ticker precision of 0 or less keeps the default 16.
        if (ticker.getPricePrecision() > 0) {
            averageCalculator.pricePrecision = ticker.getPricePrecision();
        }
        // On leverage exchanges other than the two futures constants, and without bot price
        // calculation, the pair's cache is evicted at most once every 15 seconds.
        if (EvmeRoService.isLeverageExchange() && !EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES) && !EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
            if (!EvmeRoService.isBotPriceCalculation()) {
                // For example, an eviction at time t stores t+15s, so calls before then skip the
                // eviction.
                if (lastCrossCacheReset.getOrDefault(currencyPair, Util.getDateTime().minusMinutes(1)).isBefore(Util.getDateTime())) {
                    repositoryService.evictCache(currencyPair);
                    lastCrossCacheReset.put(currencyPair, Util.getDateTime().plusSeconds(15));
                }
            }
        }
        return averageCalculator;
    }

    /**
     * Walks records from index 0, adding up buys and sells, and after each buy and after the final
     * record checks whether the running amounts fit the balance. The walk stops at the first
     * record it accepts, a "dummy" record, or just after the first "calculated" summary. Accepting
     * a record writes the totals and dates into averageCalculator.
     */
    private static void multiBuysExactHistoryCalculation(String currencyPair,
                                                         List<CachedTradeHistoryEntity> tradeHistoryList,
                                                         CompleteBalance completeBalance,
                                                         Ticker ticker,
                                                         ExchangeInfo exchangeInfo,
                                                         BigDecimal maxPositionSize,
                                                         RepositoryService repositoryService,
                                                         AverageCalculator averageCalculator,
                                                         CachedTradeHistoryEntity unknownDust,
                                                         boolean dustCreated) {
        BigDecimal totalSoldAmount = Util.roundToDefaultScale(BigDecimal.ZERO);
        BigDecimal currentTotalSoldForCalc = Util.roundToDefaultScale(BigDecimal.ZERO);
        BigDecimal totalWeightedPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
        BigDecimal totalSoldWeighted = Util.roundToDefaultScale(BigDecimal.ZERO);
        BigDecimal globalTotalCost = Util.roundToDefaultScale(BigDecimal.ZERO);
        BigDecimal totalBoughtAmount = Util.roundToDefaultScale(BigDecimal.ZERO);
        // Bought amounts minus the per-buy fee; when exchangeInfo is null this also serves as
        // totalBoughtAmount.
        BigDecimal feeLessTotalAmount = Util.roundToDefaultScale(BigDecimal.ZERO);
        // Gross bought amounts without fee deduction; these become totalAmountWithSold and the
        // base for totalAmount.
        BigDecimal totalAmountWithFee = Util.roundToDefaultScale(BigDecimal.ZERO);
        BigDecimal totalFee = BigDecimal.ZERO;
        BigDecimal calculatedFee = BigDecimal.ZERO;
        int positionCount = 0;
        int remainingPositions = 0;
        long firstBuy = 0;
        long lastBuy = 0;
        String market = EvmeRoService.getActiveMarket();
        averageCalculator.usedBuyHistory.clear();
        averageCalculator.usedSellHistory.clear();
        BigDecimal available = completeBalance.getAvailable();
        // Leverage exchanges count amounts on open orders as held.
        if (EvmeRoService.isLeverageExchange()) {
            available = available.add(completeBalance.getOnOrders());
        }
        // A zero balance leaves every field untouched, so calculate zeroes the totals.
        if (available.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // A stale summary whose valued surplus exceeds a third of the notional stops the walk, so
        // nothing is computed this time.
        if (unknownDust != null) {
            BigDecimal difference = available.subtract(unknownDust.getAmount());
            BigDecimal amountDifference = difference.multiply(ticker.getHighestBid());
            //如果剩余价值大于仓位的三分之一，不用处理了
            if (amountDifference.compareTo(BigDecimal.ZERO) > 0 && amountDifference.compareTo(maxPositionSize.divide(BigDecimal.valueOf(3), Util.getMc())) > 0) {
                return;
            }
        }
        // Pending sells are neither summed nor counted, so the "last record" test for sells below
        // uses this count.
        long nonPendingCount = tradeHistoryList.stream().filter(p -> !p.isPendingSell()).count();
        //遍历所有买卖交易记录
        for (CachedTradeHistoryEntity position : tradeHistoryList) {
            if (position.isPendingSell()) {
                continue;
            }
            // Set by the summary record on the previous pass, so the summary is the oldest record
            // ever walked and older history is ignored.
            if (remainingPositions != 0) {
                break;
            }
            if (position.getOrderNumber().contains("dummy")) {
                String messageString = currencyPair + "-dummy reached";
                DisplayThrottle.tryNotifyLogged(currencyPair + "dummyprint", messageString, 60, log);
                break;
            }
            // The summary is treated like a normal buy or sell record on this pass.
            if (position.getOrderNumber().startsWith("calculated")) {
                remainingPositions = 1;
            }
            //累计交易记录条目
            positionCount++;
            if (position.getType().equals("buy")) {
                if (!currencyPair.endsWith("/XBT")) {
                    // Per-buy fee is amount times the record's fee; for "/XBT" pairs it is never
                    // assigned and stays zero.
                    calculatedFee = Util.roundToDefaultScale(position.getAmount().multiply(position.getFee()));
                }

                BigDecimal positionAmount = Util.roundToDefaultScale(position.getAmount());
                BigDecimal rate = position.getRate();
                BigDecimal total = position.getTotal();
                //如果buy 和 sell 的记录数量大于0 并且 buy的数量大于1
                boolean sellsAndBuys = averageCalculator.usedBuyHistory.size() > 0 && averageCalculator.usedSellHistory.size() > 0;
                boolean moreThanOneBuy = averageCalculator.usedBuyHistory.size() > 1;
                // An amount of -1 means "whatever is left": only while no buy has been used, or
                // exactly one with no sell, it becomes the balance minus the fee-less buys so far,
                // for example 3 - 1 = 2, with no fee.
                if (!sellsAndBuys && !moreThanOneBuy && positionAmount.compareTo(BigDecimal.valueOf(-1)) == 0) {
                    positionAmount = available.subtract(feeLessTotalAmount);
                    total = rate.multiply(positionAmount);
                    calculatedFee = BigDecimal.ZERO;
                }
                //累计总价
                totalWeightedPrice = totalWeightedPrice.add(rate.multiply(positionAmount));
                // Sells seen since the previous buy are valued at this buy's rate and later
                // subtracted, so selling does not move the average.
                totalSoldWeighted = totalSoldWeighted.add(rate.multiply(currentTotalSoldForCalc));
                globalTotalCost = globalTotalCost.add(total);
                feeLessTotalAmount = feeLessTotalAmount.add(positionAmount.subtract(calculatedFee));
                totalFee = totalFee.add(calculatedFee);
                totalAmountWithFee = totalAmountWithFee.add(positionAmount);
                // With exchange info, matching uses gross amounts; without it, fee-less amounts.
                if (exchangeInfo != null) {
                    totalBoughtAmount = totalBoughtAmount.add(positionAmount);
                } else {
                    totalBoughtAmount = feeLessTotalAmount;
                }

                // The first buy visited supplies the last-bought time, preferring its stored
                // lastBoughtDate over its own epoch.
                if(lastBuy==0 && position.getLastBoughtDate() > 0){
                    lastBuy = position.getLastBoughtDate();
                }
                if(lastBuy==0 ) {
                    lastBuy = position.getDateEpoch();
                }
                // Overwritten by every buy, so it ends at the oldest buy visited, preferring the
                // stored firstBoughtDate.
                if(position.getFirstBoughtDate() > 0){
                    firstBuy = position.getFirstBoughtDate();
                }else{
                    firstBuy =position.getDateEpoch();
                }

                averageCalculator.usedBuyHistory.add(position);
                // The sold amount applies only to the next older buy.
                currentTotalSoldForCalc = BigDecimal.ZERO;
            } else if (position.getType().equals("sell")) {
                totalSoldAmount = totalSoldAmount.add(position.getAmount());
                currentTotalSoldForCalc = currentTotalSoldForCalc.add(position.getAmount());
                averageCalculator.usedSellHistory.add(position);
                // A sell is checked against the balance only when it is the last non-pending
                // record, so a walk ending on sells can still accept.
                if (positionCount < nonPendingCount) {
                    continue;
                }
            }

            // Balance minus bought amount, rounded to 8 decimals; zero means the bought total
            // exactly fits the balance.
            BigDecimal amountDifference = Util.roundToDefaultScale(available.subtract(totalBoughtAmount)).setScale(8, RoundingMode.HALF_UP);

            if (exchangeInfo != null) {
                if (amountDifference.abs().compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) > 0) {
                    // The step-size comparison rounds the fee-less total down to the step and adds
                    // back sold amounts.
                    amountDifference = available.subtract(Util.roundDownToStep(feeLessTotalAmount, exchangeInfo.getSize())).setScale(8, RoundingMode.HALF_UP).add(totalSoldAmount);
                    // Off leverage exchanges a gap of at most one step counts as a match, for
                    // example 0.004 with a step of 0.01.
                    if (amountDifference.abs().compareTo(exchangeInfo.getSize()) <= 0 && !EvmeRoService.isLeverageExchange()) {
                        amountDifference = Util.roundToDefaultScale(BigDecimal.ZERO);
                    }
                }
            }
            // Counts sells as already gone: balance plus sold minus bought.
            BigDecimal amountDifferenceWithSold = Util.roundToDefaultScale(available.add(totalSoldAmount).subtract(totalBoughtAmount));
            // Both gaps are truncated to the ticker's amount precision, or to the given scale for
            // one exchange even when that precision is 0.
            if (ticker.getAmountPrecision() > 0 || EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI)) {
                if (amountDifference.abs().compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) > 0) {
                    amountDifference = amountDifference.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
                    amountDifferenceWithSold = amountDifferenceWithSold.setScale(ticker.getAmountPrecision(), RoundingMode.DOWN);
                }
            }
            // A true shouldStop does not end the walk: it rejects this record whenever the gap is
            // nonzero, and the loop moves on to older records.
            boolean shouldStop = false;
            if (calculatedFee.doubleValue() > 0 && amountDifferenceWithSold.doubleValue() > 0) {
                // With a positive per-buy fee, a gap above a third of that fee rejects the record;
                // for example a fee of 0.003 rejects any gap above 0.001.
                shouldStop = amountDifferenceWithSold.compareTo(calculatedFee.divide(BigDecimal.valueOf(3), Util.getMc())) > 0;
                BigDecimal differenceWithBought = Util.roundToDefaultScale(available.subtract(totalAmountWithFee)).setScale(8, RoundingMode.HALF_UP);
                // For this exchange a balance equal to the gross bought total still counts as a
                // match.
                if (EvmeRoService.getActiveExchange().equals(Exchanges.FTX)) {
                    if (shouldStop && differenceWithBought.doubleValue() == 0) {
                        shouldStop = false;
                    }
                }
            } else if (position.getOrderNumber().contains("calculated") && amountDifference.doubleValue() == 0 && amountDifferenceWithSold.doubleValue() > 0) {
                // A summary that fits the bought amount but leaves a sold-adjusted surplus above a
                // third of the notional is rejected; forcing amountDifference to 1 makes the skip
                // below apply.
                shouldStop = amountDifferenceWithSold.compareTo(maxPositionSize.divide(BigDecimal.valueOf(3), Util.getMc())) > 0;
                if (shouldStop) {
                    amountDifference = BigDecimal.ONE;
                }
            } else if (EvmeRoService.isContractsExchange() && amountDifferenceWithSold.doubleValue() > 0) {
                // On contracts exchanges any positive sold-adjusted gap rejects the record.
                shouldStop = true;
            } else if (EvmeRoService.getActiveExchange().equals(Exchanges.POLONIEX)) {
                // For this exchange the gap plus fees is valued at the bid and compared with a
                // third of the notional.
                BigDecimal stringDifference = amountDifferenceWithSold.add(totalFee).abs().multiply(ticker.getHighestBid());
                if (stringDifference.compareTo(BigDecimal.ZERO) > 0) {
                    shouldStop = stringDifference.compareTo(maxPositionSize.divide(BigDecimal.valueOf(3), Util.getMc())) > 0;
                }
            } else if (EvmeRoService.getActiveExchange().equals(Exchanges.FTX)) {
                // Without a per-buy fee this branch compares with a third of zero, so any positive
                // gap rejects unless the balance equals the gross bought total.
                shouldStop = amountDifferenceWithSold.compareTo(calculatedFee.divide(BigDecimal.valueOf(3), Util.getMc())) > 0;
                BigDecimal differenceWithBought = Util.roundToDefaultScale(available.subtract(totalAmountWithFee)).setScale(8, RoundingMode.HALF_UP);
                if (shouldStop && differenceWithBought.doubleValue() == 0) {
                    shouldStop = false;
                }
            } else {
                BigDecimal difference;
                // Default case: a valued gap below 0.0001, or 0.000001 in a "BTC" market, is
                // ignored.
                difference = amountDifferenceWithSold.multiply(ticker.getHighestBid());

                BigDecimal minimum = BigDecimal.valueOf(0.0001);
                if (market.equals("BTC")) {
                    minimum = BigDecimal.valueOf(0.000001);
                }
                if (difference.abs().compareTo(minimum) > 0) {
                    // Above that minimum the gap plus fees is valued; for example 0.5 coins at a
                    // bid of 80 is 40, which exceeds a third of a 90 notional (30) and rejects the
                    // record.
                    difference = amountDifferenceWithSold.add(totalFee).abs().multiply(ticker.getHighestBid());
                    shouldStop = difference.compareTo(BigDecimal.ZERO) > 0
                            && difference.compareTo(maxPositionSize.divide(BigDecimal.valueOf(3), Util.getMc())) > 0;
                }
            }

            // For this one coin off leverage exchanges, a valued gap below a third of the notional
            // is allowed again.
            if (shouldStop && !EvmeRoService.isLeverageExchange() && Util.getCoinCurrency(currencyPair).equalsIgnoreCase("BNB")) {
                BigDecimal minSize = amountDifferenceWithSold.add(totalFee).abs().multiply(ticker.getHighestBid());
                if (minSize.compareTo(BigDecimal.ZERO) > 0 && minSize.compareTo(maxPositionSize.divide(BigDecimal.valueOf(3), Util.getMc())) < 0) {
                    shouldStop = false;
                }
            }

            // A record is accepted when the gap is zero, or when it is nonzero and neither a dust
            // record was just created nor shouldStop is set.
            if (amountDifference.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) != 0) {
                if (dustCreated || shouldStop) {
                    continue;
                }
            }

            averageCalculator.orderNumber = position.getOrderNumber();
            // Net weighted price, which calculate divides by the net amount.
            averageCalculator.totalWeightedPrice = totalWeightedPrice.subtract(totalSoldWeighted);
            averageCalculator.totalCost = globalTotalCost;
            if (EvmeRoService.isTestMode()) {
                // Net amount is gross bought minus sold, while totalAmountWithSold keeps the gross
                // figure.
                averageCalculator.totalAmount = totalAmountWithFee.subtract(totalSoldAmount);
                averageCalculator.totalAmountWithSold = totalAmountWithFee;
            } else {
                averageCalculator.totalAmount = totalAmountWithFee.subtract(totalSoldAmount);
                averageCalculator.totalAmountWithSold = totalAmountWithFee;
            }
            // Epoch seconds are converted as UTC; a zero epoch leaves the date null.
            if(firstBuy > 0){
                averageCalculator.firstBoughtDate = LocalDateTime.ofInstant(Instant.ofEpochSecond(firstBuy), ZoneId.of("UTC"));
            }
            if(lastBuy > 0){
                averageCalculator.lastBoughtDate = LocalDateTime.ofInstant(Instant.ofEpochSecond(lastBuy), ZoneId.of("UTC"));
            }
            // Only the first accepted record counts; if the loop runs out instead, no field is
            // written.
            break;
        }
    }

    /**
     * Builds a result from one open order and a given average price; feeSet is false, so the fee
     * stays zero.
     */
    public static AverageCalculator calculatePending(OpenOrder order, BigDecimal avgPrice) {
        AverageCalculator averageCalculator = new AverageCalculator(false);
        BigDecimal amount = order.getAmount();
        // The weighted price uses the order's own rate, while the average returned is the given
        // avgPrice.
        averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add(order.getRate().multiply(amount));
        averageCalculator.totalCost = amount.multiply(avgPrice);
        // A positive order total replaces amount times avgPrice as the cost.
        if (order.getTotal().doubleValue() > 0) {
            averageCalculator.totalCost = order.getTotal();
        }
        averageCalculator.totalAmount = averageCalculator.totalAmount.add(amount);
        // A fixed far-future date marks the result as coming from an open order and keeps the
        // null-date reset in calculate from applying.
        averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
        averageCalculator.setOrderNumber(order.getOrderNumber());
        // The given average is kept only for a positive amount; otherwise it is zero.
        if (averageCalculator.totalAmount.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) > 0) {
            averageCalculator.avgPrice = avgPrice;
        }
        if (averageCalculator.totalAmount.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) <= 0) {
            averageCalculator.avgPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
        }
        // Copied as given and may be null; getLeverage returns zero in that case.
        averageCalculator.leverage = order.getLeverage();//杠杆
        return averageCalculator;
    }

    /**
     * Sums several open orders, each with its own average price, into one result; an empty map
     * yields zero amount, zero average and a null lastBoughtDate.
     */
    public static AverageCalculator calculatePending(Map<OpenOrder, BigDecimal> pendingCandidates) {
        AverageCalculator averageCalculator = new AverageCalculator(false);
        for (Map.Entry<OpenOrder, BigDecimal> entry : pendingCandidates.entrySet()) {
            OpenOrder order = entry.getKey();
            BigDecimal amount = entry.getKey().getAmount();
            BigDecimal avgPrice = entry.getValue();
            // Weights by the map's average price, not the order rate; for example 2 at 10 and 3 at
            // 20 give 80 over 5, an average of 16.
            averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add(avgPrice.multiply(amount));
            if (order.getTotal().doubleValue() > 0) {
                averageCalculator.totalCost = averageCalculator.totalCost.add(order.getTotal());
            } else {
                averageCalculator.totalCost = averageCalculator.totalCost.add(avgPrice.multiply(amount));
            }
            averageCalculator.totalAmount = averageCalculator.totalAmount.add(amount);
            averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
            // Each entry overwrites the order number, so the result keeps the order from the last
            // entry in the map's iteration order.
            averageCalculator.setOrderNumber(order.getOrderNumber());
        }
        if (averageCalculator.totalAmount.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) > 0) {
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmount, Util.getMc());
        }
        if (averageCalculator.totalAmount.compareTo(Util.roundToDefaultScale(BigDecimal.ZERO)) <= 0) {
            averageCalculator.avgPrice = Util.roundToDefaultScale(BigDecimal.ZERO);
        }
        return averageCalculator;
    }

    /**
     * Keeps the fee-table lookup on and passes the margin mode and leverage through.
     */
    public static AverageCalculator generate(double avgPrice, double totalAmount, double totalCost, boolean crossMargin, BigDecimal leverage) {
        return generate(avgPrice, totalAmount, totalCost, true, crossMargin, leverage);
    }

    /**
     * Fee-table lookup on, no cross margin, zero leverage.
     */
    public static AverageCalculator generate(double avgPrice, double totalAmount, double totalCost) {
        return generate(avgPrice, totalAmount, totalCost, true, false, BigDecimal.ZERO);
    }

    /**
     * Copies the given numbers with BigDecimal.valueOf; dates, weighted price and order number
     * stay unset.
     */
    public static AverageCalculator generate(double avgPrice, double totalAmount, double totalCost, boolean feeIncluded, boolean crossMargin, BigDecimal leverage) {
        AverageCalculator averageCalculator = new AverageCalculator(feeIncluded);

        averageCalculator.totalAmount = BigDecimal.valueOf(totalAmount);
        averageCalculator.totalCost = BigDecimal.valueOf(totalCost);
        averageCalculator.avgPrice = BigDecimal.valueOf(avgPrice);
        averageCalculator.crossMargin = crossMargin;//杠杆
        averageCalculator.leverage = leverage;
        return averageCalculator;
    }

    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public BigDecimal getAvgPrice() {
        // A stored precision of 0 is replaced by 16 in the field itself before rounding.
        if (pricePrecision == 0) {
            pricePrecision = 16;
        }
        return Util.roundToScale(avgPrice, pricePrecision);
    }

    public void setAvgPrice(BigDecimal bigDecimal) {
        avgPrice = bigDecimal;
    }

    public LocalDateTime getFirstBoughtDate() {
        return firstBoughtDate;
    }

    public LocalDateTime getLastBoughtDate() {
        return lastBoughtDate;
    }

    public void setFirstBoughtDate(LocalDateTime dateTime) {
        this.firstBoughtDate = dateTime;
    }

    public void setLastBoughtDate(LocalDateTime dateTime) {
        this.lastBoughtDate = dateTime;
    }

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

    public int getPricePrecision() {
        return pricePrecision;
    }

    /**
     * Null-safe because calculatePending and generate store the leverage as given.
     */
    public BigDecimal getLeverage() {
        return leverage == null ? BigDecimal.ZERO : leverage;
    }

    public boolean isCrossMargin() {
        return crossMargin;
    }

    public BigDecimal getLiqPrice() {
        return liqPrice == null ? BigDecimal.ZERO : liqPrice;
    }

    public BigDecimal getMarkPrice() {
        return markPrice == null ? BigDecimal.ZERO : markPrice;
    }

    /**
     * False hides the coin while the history for it is still being retried.
     */
    public boolean isDisplayCoin() {
        return displayCoin;
    }

    /**
     * Tries up to 11 times, 100 ms apart. An interrupted sleep ends the retries and keeps the
     * interrupt flag set.
     * After the last failure, the record is dropped with only a log line.
     */
    private static void saveCalculatedData(RepositoryService repositoryService, CachedTradeHistoryEntity cachedTradeHistoryEntityCalculated) {
        boolean isSaved = false;
        int attempts = 0;
        while (!isSaved) {
            // The counter rises only after a failed attempt, so at most 11 saves are tried.
            if (attempts > 10) {
                break;
            }
            try {
                repositoryService.saveTradeHistory(Collections.singletonList(cachedTradeHistoryEntityCalculated), EvmeRoService.isTestMode());
                // An exception from evicting the cache is caught the same way, and the save is
                // then tried again.
                repositoryService.evictCache(cachedTradeHistoryEntityCalculated.getCurrencyPair());
                isSaved = true;
            } catch (Exception e) {
                log.info("Saving problem");
                try {
                    Thread.sleep(100);
                    attempts++;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints through the getters, so the average shown is rounded to pricePrecision.
        return "AverageCalculator{, totalCost=" + getTotalCost() + ", totalWeightedPrice=" + getTotalWeightedPrice() + ", totalAmount=" + getTotalAmount() + ", avgPrice=" + getAvgPrice() + ", firstBoughtDate=" + getFirstBoughtDate() + ", fee=" + getFee() + '}';
    }
}
