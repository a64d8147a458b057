/*
 * Works out the average entry price, held amount and cost of a position in one currency pair from
 * cached trade history, the current balance and the ticker. calculate first reconciles the history
 * with the balance: a configured bought price or a balance difference against an earlier saved
 * result becomes a synthetic buy or sell record, persisted through RepositoryService and put at
 * the front of a working copy. multiBuysExactHistoryCalculation then walks the records from the
 * front, adding up buys and sells until the balance is accounted for. calculate turns those sums
 * into avgPrice, scales the cost to the real balance and saves the result as a "calculated"
 * record. calculatePending and generate build results for open orders or given figures without
 * reading history, and calculate also touches static lists in EvmeRoService and
 * TradingScheduledTasks.
 */
package nl.allemex.pt.models;

import com.google.gson.Gson;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.map.generic.DustState;
import com.evmero.data.map.generic.Exchange;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.schedules.TradingScheduledTasks;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.Util;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.evmero.data.map.generic.Exchange.BITMEX;
import static com.evmero.data.map.generic.Exchange.HUOBI;
import static com.evmero.exchange.BigDecimalUtil.createBigDecimal;
import static java.lang.String.format;
import static java.math.BigDecimal.ZERO;
import static java.math.BigDecimal.valueOf;
import static java.math.RoundingMode.DOWN;
import static java.math.RoundingMode.HALF_UP;
import static java.util.stream.Collectors.toList;
import static nl.allemex.pt.services.EvmeRoService.getActiveExchange;
import static nl.allemex.pt.services.EvmeRoService.getActiveMarket;
import static nl.allemex.pt.services.EvmeRoService.getMinNotionalValue;
import static nl.allemex.pt.services.EvmeRoService.getNewBuyList;
import static nl.allemex.pt.services.EvmeRoService.isRunningTests;
import static nl.allemex.pt.services.EvmeRoService.isTestMode;
import static nl.allemex.pt.utils.GsonUtil.getGson;
import static nl.allemex.pt.utils.LogHelper.logLimited;
import static nl.allemex.pt.utils.Util.floorToMultiple;
import static nl.allemex.pt.utils.Util.getDateFormatter;
import static nl.allemex.pt.utils.Util.getDateTime;
import static nl.allemex.pt.utils.Util.getQuoteCurrency;
import static nl.allemex.pt.utils.Util.getTimeZoneOffset;
import static nl.allemex.pt.utils.Util.roundToScaleEight;
import static nl.allemex.pt.utils.Util.sanitizeFileName;
import static nl.allemex.pt.utils.Util.saveUnaccountedData;
import static nl.allemex.pt.utils.Util.setScaleOf;
import static nl.allemex.pt.utils.enums.ConfigSection.HOTCONFIG;
import static nl.allemex.pt.utils.enums.HistoryType.BUY_HISTORY;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;

/**
 * Holds one position result. The static factories write the fields directly, and calculate
 * serializes the whole object with Gson when it writes a new-buy snapshot.
 */
public class AverageCalculator implements Serializable {
    private static final Logger log = LogManager.getLogger(AverageCalculator.class);
    /**
     * Cost of the held amount. calculate rescales it from the amount bought to the available
     * balance and divides it by the leverage when one is recorded.
     */
    private BigDecimal totalCost = roundToScaleEight(ZERO);
    /**
     * During the walk this is amount bought minus amount sold. When something was bought,
     * calculate replaces it with the available balance.
     */
    private BigDecimal totalAmount = roundToScaleEight(ZERO);
    private BigDecimal totalAmountWithSold = roundToScaleEight(ZERO); //total amount bought
    /**
     * totalWeightedPrice divided by totalAmountWithSold. It is read through getAvgPrice, which
     * rescales it to pricePrecision.
     */
    private BigDecimal avgPrice = roundToScaleEight(ZERO);
    /**
     * Set only when the history walk stops: firstBoughtDate gets the date of the last buy read and
     * lastBoughtDate that of the first buy read. calculatePending sets lastBoughtDate to the year
     * 9999. A null lastBoughtDate after the walk makes calculate zero all totals.
     */
    private LocalDateTime firstBoughtDate;
    private LocalDateTime lastBoughtDate;
    /**
     * Sum of rate times amount over the buy records used, so dividing by the amount bought gives a
     * volume-weighted price.
     */
    private BigDecimal totalWeightedPrice = roundToScaleEight(ZERO);
    /**
     * Only the calculatePending factories set this, from the open order (the last one visited for
     * a map).
     */
    private String orderNumber;
    /**
     * Fee percentage chosen by exchange in the constructor. For "/XBT" pairs calculate replaces it
     * with the first history record's fee times 100.
     */
    private BigDecimal fee = roundToScaleEight(ZERO);
    /**
     * Records used by the last walk, cleared when it starts. Their sizes decide whether a buy
     * amount of -1 may be resolved from the balance.
     */
    private List<CachedTradeHistoryEntity> usedBuyHistory = new ArrayList<>();
    private List<CachedTradeHistoryEntity> usedSellHistory = new ArrayList<>();
    /**
     * Defaults to 8 and is overwritten by the ticker's price precision when that is positive.
     * getAvgPrice treats 0 as 8.
     */
    private int pricePrecision = 8;
    /**
     * Stays zero unless the first history record carries a positive leverage.
     */
    private BigDecimal leverage = roundToScaleEight(ZERO);
    /**
     * Set to false only when nothing is held and the pair's trade history has been queued for
     * retrieval.
     */
    private boolean displayCoin = true;

    /**
     * Reads the exchange name from the "trading.exchange" setting; Exchange.valueOf throws if the
     * name matches no constant. With calculateFee false, or for an exchange not listed, fee stays
     * zero. Both branches use the same table, so the fee depends on the exchange and, for HUOBIUS,
     * on the active market, never on test mode.
     */
    public AverageCalculator(boolean calculateFee) {
        Exchange exchange = Exchange.valueOf(Util.getApplicationValue("trading.exchange"));
        boolean isTestMode = isTestMode();

        //No fees for bitmex
        if (calculateFee && isTestMode) {
            switch (exchange) {
                case POLONIEX:
                    fee = BigDecimal.valueOf(0.4);
                    break;
                case BITTREX:
                    fee = BigDecimal.valueOf(0.5);
                    break;
                case BINANCE:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case ALRAREN:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case KUCOIN:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case HUOBI:
                    fee = BigDecimal.valueOf(0.4);
                    break;
                case HUOBIUS:
                    // For HUOBIUS the rate is 0.4 when the active market is USD (any case) and 0.2
                    // otherwise.
                    if (getActiveMarket().equalsIgnoreCase("USD")) {
                        fee = BigDecimal.valueOf(0.4);
                    } else {
                        fee = BigDecimal.valueOf(0.2);
                    }
                    break;
                case BITMEX:
                    fee = BigDecimal.valueOf(0L);
                    break;
            }
        } else if (calculateFee) {
            switch (exchange) {
                case POLONIEX:
                    fee = BigDecimal.valueOf(0.4);
                    break;
                case BITTREX:
                    fee = BigDecimal.valueOf(0.5);
                    break;
                case BINANCE:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case ALRAREN:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case KUCOIN:
                    fee = BigDecimal.valueOf(0.2);
                    break;
                case HUOBI:
                    fee = BigDecimal.valueOf(0.4);
                    break;
                case HUOBIUS:
                    if (getActiveMarket().equalsIgnoreCase("USD")) {
                        fee = BigDecimal.valueOf(0.4);
                    } else {
                        fee = BigDecimal.valueOf(0.2);
                    }
                    break;
                case BITMEX:
                    fee = BigDecimal.valueOf(0L);
                    break;
            }
        }
    }

    /**
     * Delegates unchanged to calculate.
     */
    public static AverageCalculator calculateTest(String currencyPair,
                                                  RepositoryService repositoryService,
                                                  List<CachedTradeHistoryEntity> tradeHistory,
                                                  CompleteBalance currentBalance,
                                                  Ticker ticker,
                                                  ExchangeInfo symbolInfo,
                                                  ExchangeInfo notional) {
        return calculate(currencyPair, repositoryService, tradeHistory, currentBalance, ticker, symbolInfo, notional);
    }

    /**
     * Passes null symbol info and notional. The walk then skips step-size rounding, and
     * getMinNotionalValue receives a null notional.
     */
    public static AverageCalculator calculateTest(String currencyPair,
                                                  RepositoryService repositoryService,
                                                  List<CachedTradeHistoryEntity> tradeHistory,
                                                  CompleteBalance currentBalance,
                                                  Ticker ticker) {
        return calculate(currencyPair, repositoryService, tradeHistory, currentBalance, ticker, null, null);
    }

    /**
     * Builds the position for one pair. It reconciles the history with the balance, runs the
     * history walk, derives average price and cost from the walk's sums, and handles the case
     * where nothing is accounted for. Most branches write records or files through
     * RepositoryService and Util, so each call can leave persistent side effects.
     */
    public static AverageCalculator calculate(String currencyPair,
                                              RepositoryService repositoryService,
                                              List<CachedTradeHistoryEntity> tradeHistory,
                                              CompleteBalance currentBalance,
                                              Ticker ticker,
                                              ExchangeInfo symbolInfo,
                                              ExchangeInfo notional) {

        AverageCalculator averageCalculator;

        // Working copy, so inserting synthetic records or clearing the list leaves the caller's
        // list alone. The entities themselves are shared, so the amount and total changes made
        // further down reach the caller's objects.
        List<CachedTradeHistoryEntity> mutableTradeHistory = new ArrayList<>(tradeHistory);

        BigDecimal boughtPrice = roundToScaleEight(ZERO);
        // Optional hot-config value keyed by the pair's quote currency. When it is absent,
        // boughtPrice stays zero and this override is skipped.
        String readBoughtPrice = Util.getConfigValue(HOTCONFIG, format("%s_bought_price", getQuoteCurrency(currencyPair)));
        if (readBoughtPrice != null) {
            boughtPrice = createBigDecimal(readBoughtPrice);
        }

        // Order number and date that seed the names and dates of generated records. They default
        // to "NEW" plus pair plus timestamp, and are then overridden by the first history record,
        // a configured bought price or a dust record.
        MutablePair<String, LocalDateTime> initialBought = new MutablePair<>("NEW".concat(currencyPair).concat(Util.getDateFormatterNoSpaceSeconds().format(getDateTime())), Util.getDateTime());
        CachedTradeHistoryEntity calculatedTrade = null;

        if (mutableTradeHistory.size() > 0) {
            initialBought.setLeft(mutableTradeHistory.get(0).getOrderNumber());
            initialBought.setRight(mutableTradeHistory.get(0).getDate());
            // A first record whose order number starts with "calculated" is a result saved earlier
            // by this method. It serves as the baseline the balance is compared against.
            if (mutableTradeHistory.get(0).getOrderNumber().startsWith("calculated")) {
                calculatedTrade = mutableTradeHistory.get(0);
            }
        }

        // A positive configured bought price becomes a buy of available plus reserve balance at
        // that price, saved and put first. For example, price 2, available 10 and reserve 5 give
        // amount 15 and total 30. Adding the pair to the new-buy list makes a snapshot get written
        // at the end.
        if (boughtPrice.compareTo(roundToScaleEight(ZERO)) > 0) {
            initialBought.setLeft(RandomStringUtils.randomAlphanumeric(10) + "-SETBOUGHTPRICE-".concat(Util.getDateFormatterNoSpaceSeconds().format(getDateTime())));
            initialBought.setRight(getDateTime());
            CachedTradeHistoryEntity cachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair, initialBought.getRight(), boughtPrice, currentBalance.getAvailable().add(currentBalance.getReserveBalance()), boughtPrice.multiply(currentBalance.getAvailable().add(currentBalance.getReserveBalance())), BigDecimal.ZERO, initialBought.getLeft(), "buy");
            repositoryService.saveTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), isTestMode());
            repositoryService.updatePositionHistory(currencyPair);
            mutableTradeHistory.add(0, cachedTradeHistoryEntity);
            log.info("{} using bought price {} for total amount {}", getQuoteCurrency(cachedTradeHistoryEntity.getCurrencyPair()), cachedTradeHistoryEntity.getRate(), cachedTradeHistoryEntity.getAmount());
            getNewBuyList().add(currencyPair);
        }

        // Minimum order value for the pair. Half of it decides whether a baseline mismatch is
        // large; a third of it bounds ignorable first-position dust in the walk.
        var notionalValue = createBigDecimal(getMinNotionalValue(currencyPair, ticker, notional));
        averageCalculator = new AverageCalculator(true);
        var dustFixFirstTrade = false;

        // dustAmount is available balance minus the baseline amount, valued at the highest bid. A
        // zero difference leaves the baseline in use and calculatedTrade set.
        if (calculatedTrade != null) {
            var dustAmount = createBigDecimal(currentBalance.getAvailable().subtract(createBigDecimal(calculatedTrade.getAmount())));
            var dustAmountUsdt = createBigDecimal(dustAmount.multiply(ticker.getHighestBid()));
            var sellToPositiveDust = false;

            // The difference counts as large only when its value exceeds half the notional. With a
            // notional of 10, a difference worth 6 (or -6) is large, while one worth 4 is recorded
            // as dust below.
            if (dustAmountUsdt.abs().compareTo(ZERO) > 0) {
                if (dustAmountUsdt.abs().compareTo(notionalValue.divide(BigDecimal.valueOf(2), Util.getMc())) > 0) {
                    sellToPositiveDust = true;
                }
            }

            // On a large difference the list is rebuilt from the original input up to and
            // including the baseline. Since the baseline was the input's first element, the
            // rebuilt list holds only that record. Only a shrunken balance then rewrites its
            // amount and clears calculatedTrade; a large growth keeps the baseline as the sole
            // record.
            if (sellToPositiveDust) {
                mutableTradeHistory.clear();
                String calculatedOrderId = calculatedTrade.getOrderNumber();
                for (CachedTradeHistoryEntity item : tradeHistory) {
                    if (item.getOrderNumber().equalsIgnoreCase(calculatedOrderId)) {
                        mutableTradeHistory.add(item);
                        break;
                    }
                    mutableTradeHistory.add(item);
                }
                if (mutableTradeHistory.size() > 0 && mutableTradeHistory.get(0).getOrderNumber().equalsIgnoreCase(calculatedTrade.getOrderNumber()) && dustAmountUsdt.compareTo(ZERO) < 0) {
                    // Amounts above 1 are floored to the symbol's step size, or else truncated to
                    // the ticker's amount precision; smaller amounts are kept as they are. For
                    // example, 12.345 with a step of 0.01 becomes 12.34.
                    var newAmount = currentBalance.getAvailable().doubleValue();
                    if (newAmount > 1) {
                        if (symbolInfo != null) {
                            newAmount = floorToMultiple(currentBalance.getAvailable(), symbolInfo.getSize()).doubleValue();
                        } else if (ticker.getAmountPrecision() > 0) {
                            newAmount = valueOf(newAmount).setScale(ticker.getAmountPrecision(), DOWN).doubleValue();
                        }
                    }
                    mutableTradeHistory.get(0).setAmount(newAmount);
                    // The total uses the full available balance times the rate, not the rounded
                    // amount.
                    mutableTradeHistory.get(0).setTotal(currentBalance.getAvailable().multiply(mutableTradeHistory.get(0).getRate()).doubleValue());
                    calculatedTrade = null;
                }
            } else if (dustAmount.compareTo(ZERO) > 0) {
                initialBought.setLeft("UNKNOWNDUST-" + Util.getDateFormatterNoSpaceSeconds().format(getDateTime()));
                initialBought.setRight(getDateTime());
                CachedTradeHistoryEntity dustCachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair, initialBought.getRight(), mutableTradeHistory.get(0).getRate(), dustAmount.abs(), mutableTradeHistory.get(0).getRate().multiply(dustAmount.abs()), BigDecimal.ZERO, initialBought.getLeft(), "buy");
                repositoryService.saveTradeHistory(Collections.singletonList(dustCachedTradeHistoryEntity), isTestMode());
                repositoryService.updatePositionHistory(currencyPair);
                mutableTradeHistory.add(0, dustCachedTradeHistoryEntity);
                dustFixFirstTrade = true;
                calculatedTrade = null;
                log.info("{} found new dust {}. Adding buy record with current avg price {}", getQuoteCurrency(dustCachedTradeHistoryEntity.getCurrencyPair()), dustAmount.abs().toPlainString(), dustCachedTradeHistoryEntity.getRate());
            } else if (dustAmount.compareTo(ZERO) < 0) {
                initialBought.setLeft("MISSINGDUST-" + Util.getDateFormatterNoSpaceSeconds().format(getDateTime()));
                initialBought.setRight(getDateTime());
                CachedTradeHistoryEntity dustCachedTradeHistoryEntity = new CachedTradeHistoryEntity(currencyPair, initialBought.getRight(), mutableTradeHistory.get(0).getRate(), dustAmount.abs(), mutableTradeHistory.get(0).getRate().multiply(dustAmount.abs()), BigDecimal.ZERO, initialBought.getLeft(), "sell");
                mutableTradeHistory.add(0, dustCachedTradeHistoryEntity);
                repositoryService.saveTradeHistory(Collections.singletonList(mutableTradeHistory.get(0)), isTestMode());
                repositoryService.updatePositionHistory(currencyPair);
                dustFixFirstTrade = true;
                calculatedTrade = null;
                log.info("{} missing dust {}. Adding sell record with current avg price {}", getQuoteCurrency(dustCachedTradeHistoryEntity.getCurrencyPair()), dustAmount.abs().toPlainString(), dustCachedTradeHistoryEntity.getRate());
            }
        }

        // The boolean tells the walk whether a baseline is still in use, which disables its
        // first-position dust trimming.
        multiBuysExactHistoryCalculation(currencyPair, mutableTradeHistory, currentBalance, ticker, symbolInfo, notionalValue, repositoryService, averageCalculator, (calculatedTrade != null), dustFixFirstTrade);

        // lastBoughtDate is set only when the walk stops on a balanced record. Without it the
        // totals are zeroed, so no average price is derived below.
        if (averageCalculator.getLastBoughtDate() == null) {
            averageCalculator.totalAmount = roundToScaleEight(ZERO);
            averageCalculator.totalAmountWithSold = roundToScaleEight(ZERO);
            averageCalculator.totalWeightedPrice = roundToScaleEight(ZERO);
            averageCalculator.totalCost = roundToScaleEight(ZERO);
        }

        // Average is weighted price over amount bought. For example, buys of 10 at 2 and 5 at 4
        // give 40 / 15 = 2.6667. The held amount is then taken from the available balance, not
        // from the history sums.
        if (averageCalculator.totalAmountWithSold.compareTo(roundToScaleEight(ZERO)) > 0) {
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmountWithSold, Util.getMc());
            averageCalculator.totalAmount = currentBalance.getAvailable();

            // A zero cost is computed by EvmeRoService.calculateTotalCost. Otherwise cost per
            // bought unit is applied to the held amount: a cost of 40 over 15 bought, with 12
            // held, gives 32.
            if (averageCalculator.totalCost.doubleValue() == 0) {
                averageCalculator.totalCost = EvmeRoService.calculateTotalCost(currencyPair, averageCalculator.totalAmount, averageCalculator.avgPrice, BigDecimal.ZERO, averageCalculator.leverage);
            } else {
                averageCalculator.totalCost = averageCalculator.totalCost.divide(averageCalculator.totalAmountWithSold, Util.getMc()).multiply(averageCalculator.totalAmount);
            }

            // Leverage comes from the first record only, and a positive cost is divided by it. For
            // example, a cost of 32 at leverage 2 becomes 16.
            if (mutableTradeHistory.size() > 0 && mutableTradeHistory.get(0).getLeverage() != null && mutableTradeHistory.get(0).getLeverage().compareTo(BigDecimal.ZERO) > 0) {
                averageCalculator.leverage = createBigDecimal(mutableTradeHistory.get(0).getLeverage());
                if (averageCalculator.totalCost.doubleValue() > 0) {
                    averageCalculator.totalCost = averageCalculator.totalCost.divide(averageCalculator.leverage, Util.getMc());
                }
            }

            // For "/XBT" pairs the fee comes from the first record rather than the exchange table.
            if (mutableTradeHistory.size() > 0 && currencyPair.endsWith("/XBT")) {
                averageCalculator.fee = mutableTradeHistory.get(0).getFee().multiply(BigDecimal.valueOf(100));
            }

            // Save the calculated position as a trade record
            if (calculatedTrade == null && !(EvmeRoService.getActiveExchange().equals(BITMEX))) {
                // The record is dated one second after the seed date and named "calculated" plus
                // the seed order number, which is the prefix the baseline check looks for. It is
                // skipped while a baseline is still in use and on BITMEX.
                saveCalculatedData(repositoryService,
                        new CachedTradeHistoryEntity(
                                currencyPair,
                                initialBought.getRight().plusSeconds(1),
                                averageCalculator.getAvgPrice().doubleValue(),
                                averageCalculator.getTotalAmount().doubleValue(),
                                averageCalculator.getTotalCost().doubleValue(),
                                0.0,
                                "calculated".concat(initialBought.getLeft()),
                                "buy"));
            }
        }

        // Nothing held. If the pair's history has not been retrieved yet (and tests are not
        // running), retrieval is queued and the coin is hidden. Otherwise the result shows the
        // available balance with zero price and cost.
        if (averageCalculator.totalAmount.compareTo(roundToScaleEight(ZERO)) <= 0) {
            if (!TradingScheduledTasks.isRetrieved(currencyPair) && !isRunningTests()) {
                TradingScheduledTasks.getTradeHistoryToRetrieve().add(currencyPair);
                averageCalculator.displayCoin = false;
            } else if (calculatedTrade != null) {
                // With a baseline still in use, the baseline is saved again instead of recording
                // the balance as unaccounted.
                repositoryService.saveTradeHistoryEntity(calculatedTrade, isTestMode());
                repositoryService.updatePositionHistory(currencyPair);
                averageCalculator.avgPrice = roundToScaleEight(ZERO);
                averageCalculator.totalCost = roundToScaleEight(ZERO);
                averageCalculator.totalAmount = currentBalance.getAvailable();
            } else {
                averageCalculator.avgPrice = roundToScaleEight(ZERO);
                averageCalculator.totalCost = roundToScaleEight(ZERO);
                averageCalculator.totalAmount = currentBalance.getAvailable();

                // The snapshot uses a balance copy with a zero reserve and leaves out the
                // synthetic "Reserved" records. The snapshot string's hash code serves as the file
                // name and as the reference shown in the log message.
                CompleteBalance currentBalanceCopy = new CompleteBalance(currentBalance.getCurrencyPair(), currentBalance.getAvailable(), currentBalance.getOnOrders(), ZERO, currentBalance.getDust());
                String balanceToSave = "BALANCE:" + getGson().toJson(currentBalanceCopy) + " -- " + getGson().toJson(mutableTradeHistory.stream().filter(item -> !item.getOrderNumber().contains("Reserved")).collect(toList()));

                String baneNotFound = "" + balanceToSave.hashCode();

                // Ask for a bought price unless the balance is dust
                if (!currentBalance.getDust().equals(DustState.TRUE)) {
                    String mess = format("Please set %s_bought_price (%s)", getQuoteCurrency(currencyPair), baneNotFound);
                    logLimited("unaccounted_".concat(currencyPair), mess, 10, log);
                } else {
                    // Dust balances skip the log message and use a name built only from the pair
                    // instead of the content hash.
                    baneNotFound = format("DUST-%s", sanitizeFileName(currencyPair));
                }

                Util.saveUnaccountedData(baneNotFound, balanceToSave);
            }
        }

        // Save calculated position data for new buy
        if (getNewBuyList().contains(currencyPair)) {
            // Written once per entry in the new-buy list, because the pair is removed right after
            // the snapshot is saved.
            Gson gson = getGson();
            String fileName = sanitizeFileName("NEW BUY CALCULATED-" + currencyPair + "-" + getDateTime().toEpochSecond(ZoneOffset.UTC));
            saveUnaccountedData(fileName, gson.toJson(averageCalculator));
            getNewBuyList().remove(currencyPair);
        }

        // A ticker precision of 0 or less keeps the default of 8.
        if (ticker.getPricePrecision() > 0) {
            averageCalculator.pricePrecision = ticker.getPricePrecision();
        }

        return averageCalculator;
    }

    /**
     * Walks the records in list order, skipping pending sells. Buys add to the bought, weighted
     * and cost sums; sells add to the sold sum. After each buy, and after the last non-pending
     * record if it is a sell, it checks whether the remaining balance matches what has been
     * counted. At the first match it copies the sums into averageCalculator and stops. If no
     * record matches, averageCalculator keeps its zero totals and null dates.
     */
    private static void multiBuysExactHistoryCalculation(String currencyPair,
                                                         List<CachedTradeHistoryEntity> mutableTradeHistory,
                                                         CompleteBalance currentBalance,
                                                         Ticker ticker,
                                                         ExchangeInfo symbolInfo,
                                                         BigDecimal notionalValue,
                                                         RepositoryService repositoryService,
                                                         AverageCalculator averageCalculator,
                                                         boolean calculatedTrade,
                                                         boolean dustFixFirstTrade) {
        BigDecimal sumAmountDumpsExcludingFee = roundToScaleEight(ZERO);
        BigDecimal tempTotalAmount = roundToScaleEight(ZERO);
        BigDecimal totalCostWithFee = roundToScaleEight(ZERO);
        BigDecimal totalAmount = roundToScaleEight(ZERO);
        BigDecimal tempTotalAmountStepSize = roundToScaleEight(ZERO);
        BigDecimal tempTotalAmountWithSold = roundToScaleEight(ZERO);
        BigDecimal remainingAsset = currentBalance.getAvailable();
        BigDecimal remainingAssetUsdValue;
        BigDecimal accountedDust;
        BigDecimal closeToAccountedDust;
        BigDecimal fee = ZERO;
        int recordNumber = 0;
        int firstPositionFix = 1;
        LocalDateTime maxBoughtDate = null;
        LocalDateTime minBoughtDate = null;
        String marketCurrency = getActiveMarket();
        averageCalculator.usedBuyHistory.clear();
        averageCalculator.usedSellHistory.clear();

        // No remaining asset
        if (remainingAsset.compareTo(ZERO) == 0) {
            return;
        }

        // Add reserved balance to amount left to sell
        if (currentBalance.getReserveBalance().compareTo(ZERO) > 0) {
            // The reserve becomes a sell at rate 1 placed first, so it counts toward the sold
            // amount like any other sell.
            mutableTradeHistory.add(0, new CachedTradeHistoryEntity(currencyPair, Util.getDateTime(), BigDecimal.ONE, currentBalance.getReserveBalance(),
                    BigDecimal.ONE.multiply(currentBalance.getReserveBalance()), ZERO, "Reserved Balance", "sell"));
        }

        // Used so that a sell only reaches the balance check when it is the last non-pending
        // record; earlier sells only add to the sold sum.
        long nonPendingCount = mutableTradeHistory.stream().filter(item -> !item.isPendingSell()).count();

        for (CachedTradeHistoryEntity tradeHistoryEntity : mutableTradeHistory) {
            if (tradeHistoryEntity.isPendingSell()) {
                continue;
            }

            recordNumber++;

            if (tradeHistoryEntity.getType().equals("buy")) {
                // The fee in coin units is amount times the record's fee rate. For "/XBT" pairs it
                // is never set, so it stays zero.
                if (!currencyPair.endsWith("/XBT")) {
                    fee = roundToScaleEight(tradeHistoryEntity.getAmount().multiply(tradeHistoryEntity.getFee()));
                }

                BigDecimal lineAmount = roundToScaleEight(tradeHistoryEntity.getAmount());
                BigDecimal lineRate = tradeHistoryEntity.getRate();
                BigDecimal lineTotal = tradeHistoryEntity.getTotal();
                boolean isSellHistory = averageCalculator.usedBuyHistory.size() > 0 && averageCalculator.usedSellHistory.size() > 0;
                boolean containsSomeBuyHistory = averageCalculator.usedBuyHistory.size() > 1;

                // A buy amount of -1 is resolved from the balance while fewer than two buys have
                // been used and not both buys and sells have been used. For example, remaining 10
                // with 0 counted gives an amount of 10, with no fee.
                if (!isSellHistory && !containsSomeBuyHistory && lineAmount.compareTo(valueOf(-1)) == 0) {
                    lineAmount = remainingAsset.subtract(tempTotalAmount);
                    lineTotal = lineRate.multiply(lineAmount);
                    fee = ZERO;
                }

                // Four sums are kept: rate times amount for the average, the record totals for
                // cost, the amount net of fee for the balance check, and the gross amount bought.
                tempTotalAmountWithSold = tempTotalAmountWithSold.add(lineRate.multiply(lineAmount));
                totalCostWithFee = totalCostWithFee.add(lineTotal);
                tempTotalAmount = tempTotalAmount.add(lineAmount.subtract(fee));
                totalAmount = totalAmount.add(lineAmount);

                // With symbol info the balance check uses gross amounts, because step-size
                // flooring is applied later; without it the amount net of fee is used.
                if (symbolInfo != null) {
                    sumAmountDumpsExcludingFee = sumAmountDumpsExcludingFee.add(lineAmount);
                } else {
                    sumAmountDumpsExcludingFee = tempTotalAmount;
                }

                maxBoughtDate = tradeHistoryEntity.getDate();

                if (minBoughtDate == null) {
                    minBoughtDate = tradeHistoryEntity.getDate();
                }

                // Ignore small dust left over from the initial buy of the latest position
                if (!calculatedTrade && firstPositionFix != 0) {
                    Optional<PositionHistoryEntity> max = repositoryService.getHistory(BUY_HISTORY).stream()
                            .filter(p -> equalsIgnoreCase(p.getCurrencyPair(), currencyPair))
                            .max(Comparator.comparing(PositionHistoryEntity::getFirstBoughtDate));

                    if (max.isPresent() && max.get().getTotalAmount() == lineAmount.doubleValue()
                            && max.get().getType().equalsIgnoreCase("Initial") && !max.get().isBecameDust()
                            && !tradeHistoryEntity.getOrderNumber().contains("cancelled")
                            && remainingAsset.compareTo(lineAmount) > 0) {
                        BigDecimal dustAmount = remainingAsset.subtract(lineAmount);
                        BigDecimal dustAmountCost = dustAmount.multiply(ticker.getHighestBid());

                        if (dustAmountCost.compareTo(ZERO) > 0 && dustAmountCost.compareTo(notionalValue.divide(BigDecimal.valueOf(3), Util.getMc())) < 0) {
                            remainingAsset = remainingAsset.subtract(remainingAsset.subtract(lineAmount));
                        }
                    }
                    firstPositionFix = 0;
                }
                averageCalculator.usedBuyHistory.add(tradeHistoryEntity);
            } else if (tradeHistoryEntity.getType().equals("sell")) {
                // Sold amounts are summed separately and only enter the balance check through the
                // step-size branch and the value calculation.
                tempTotalAmountStepSize = tempTotalAmountStepSize.add(tradeHistoryEntity.getAmount());
                averageCalculator.usedSellHistory.add(tradeHistoryEntity);

                if (recordNumber < nonPendingCount) {
                    continue;
                }
            }

            // Difference between the balance and the counted amount, at 8 decimals.
            accountedDust = roundToScaleEight(remainingAsset.subtract(sumAmountDumpsExcludingFee)).setScale(8, HALF_UP);

            // With a step size, the difference is recomputed against the net amount floored to the
            // step, plus the amount sold. Anything within one step counts as balanced: remaining
            // 9.99, net 10.004, step 0.01 and nothing sold give -0.01, which becomes zero.
            if ((symbolInfo != null) && accountedDust.abs().compareTo(roundToScaleEight(ZERO)) > 0) {
                BigDecimal dump = symbolInfo.getSize();
                BigDecimal unaccountedDust = tempTotalAmountStepSize;
                accountedDust = remainingAsset.subtract(floorToMultiple(tempTotalAmount, dump)).setScale(8, HALF_UP).add(unaccountedDust);

                if (accountedDust.abs().compareTo(dump) <= 0) {
                    accountedDust = roundToScaleEight(ZERO);
                }
            }

            // Truncates toward zero at the ticker's amount precision. On HUOBI this also happens
            // with precision 0, cutting to whole units.
            if (((ticker.getAmountPrecision() > 0) || getActiveExchange().equals(HUOBI)) && accountedDust.abs().compareTo(roundToScaleEight(ZERO)) > 0) {
                accountedDust = accountedDust.setScale(ticker.getAmountPrecision(), DOWN);
            }

            // Value at the highest bid of balance plus sold minus counted, used to tolerate tiny
            // leftovers.
            remainingAssetUsdValue = roundToScaleEight(remainingAsset.add(tempTotalAmountStepSize).subtract(sumAmountDumpsExcludingFee)).multiply(ticker.getHighestBid());

            // The tolerance is 0.000001 on a BTC market and 0.0001 otherwise.
            if(marketCurrency.equals("BTC")) {
                closeToAccountedDust = BigDecimal.valueOf(0.000001);
            } else {
                closeToAccountedDust = BigDecimal.valueOf(0.0001);
            }

            // Keep reading history until the balance is accounted for
            if ((accountedDust.compareTo(roundToScaleEight(ZERO)) != 0)
                    && (dustFixFirstTrade || (remainingAssetUsdValue.abs().compareTo(closeToAccountedDust) > 0))) {
                // A non-zero difference worth no more than the tolerance counts as balanced unless
                // dustFixFirstTrade is set, which demands an exact match.
                continue;
            }

            // Only here does averageCalculator receive the sums. Test and live mode assign the
            // same values: held amount is bought minus sold, and totalAmountWithSold is the gross
            // amount bought.
            averageCalculator.totalWeightedPrice = tempTotalAmountWithSold;
            averageCalculator.totalCost = totalCostWithFee;

            if (isTestMode()) {
                averageCalculator.totalAmount = totalAmount.subtract(tempTotalAmountStepSize);
                averageCalculator.totalAmountWithSold = totalAmount;
            } else {
                averageCalculator.totalAmount = totalAmount.subtract(tempTotalAmountStepSize);
                averageCalculator.totalAmountWithSold = totalAmount;
            }

            averageCalculator.firstBoughtDate = maxBoughtDate;
            averageCalculator.lastBoughtDate = minBoughtDate;
            // Records after the balancing one are ignored.
            break;
        }
    }

    /**
     * Builds a result for one open order without a fee. Cost is amount times the given average
     * price, while the weighted sum uses the order's own rate. avgPrice is the given price for a
     * positive amount and zero otherwise. The far-future lastBoughtDate keeps the date non-null
     * for pending results.
     */
    public static AverageCalculator calculatePending(OpenOrder openOrder, BigDecimal avgPrice) {
        AverageCalculator averageCalculator = new AverageCalculator(false);
        BigDecimal pendingAmount = openOrder.getAmount();

        averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add(openOrder.getRate().multiply(pendingAmount));
        averageCalculator.totalCost = pendingAmount.multiply(avgPrice);
        averageCalculator.totalAmount = averageCalculator.totalAmount.add(pendingAmount);
        averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
        averageCalculator.setOrderNumber(openOrder.getOrderNumber());

        if (averageCalculator.totalAmount.compareTo(roundToScaleEight(ZERO)) > 0) {
            averageCalculator.avgPrice = avgPrice;
        }

        if (averageCalculator.totalAmount.compareTo(roundToScaleEight(ZERO)) <= 0) {
            averageCalculator.avgPrice = roundToScaleEight(ZERO);
        }

        return averageCalculator;
    }

    /**
     * Combines several open orders, using the price stored per order for both weighted sum and
     * cost. For example, 2 at 3 and 1 at 6 give 12 / 3 = 4. orderNumber ends as the last entry
     * visited in map iteration order. An empty map gives zero price and a null lastBoughtDate.
     */
    public static AverageCalculator calculatePending(Map<OpenOrder, BigDecimal> map) {
        AverageCalculator averageCalculator = new AverageCalculator(false);

        for (Map.Entry<OpenOrder, BigDecimal> entry : map.entrySet()) {
            OpenOrder currentOrder = entry.getKey();
            BigDecimal pendingAmount = entry.getKey().getAmount();
            BigDecimal currentPendingPrice = entry.getValue();

            averageCalculator.totalWeightedPrice = averageCalculator.totalWeightedPrice.add(currentPendingPrice.multiply(pendingAmount));
            averageCalculator.totalCost = averageCalculator.totalCost.add(currentPendingPrice.multiply(pendingAmount));
            averageCalculator.totalAmount = averageCalculator.totalAmount.add(pendingAmount);
            averageCalculator.lastBoughtDate = LocalDateTime.of(9999, 1, 1, 0, 0);
            averageCalculator.setOrderNumber(currentOrder.getOrderNumber());
        }

        if (averageCalculator.totalAmount.compareTo(roundToScaleEight(ZERO)) > 0) {
            averageCalculator.avgPrice = averageCalculator.totalWeightedPrice.divide(averageCalculator.totalAmount, Util.getMc());
        }

        if (averageCalculator.totalAmount.compareTo(roundToScaleEight(ZERO)) <= 0) {
            averageCalculator.avgPrice = roundToScaleEight(ZERO);
        }

        return averageCalculator;
    }

    /**
     * Same as the four-argument form, with the exchange fee applied.
     */
    public static AverageCalculator generate(double currentPrice, double quantity, double totalCost) {
        return generate(currentPrice, quantity, totalCost, true);
    }

    /**
     * Fills amount, cost and price directly from the given doubles through BigDecimal.valueOf,
     * which uses their decimal string form. The weighted price stays zero and the dates stay null.
     */
    public static AverageCalculator generate(double currentPrice, double quantity, double totalCost, boolean determineFee) {
        AverageCalculator averageCalculator = new AverageCalculator(determineFee);
        averageCalculator.totalAmount = valueOf(quantity);
        averageCalculator.totalCost = valueOf(totalCost);
        averageCalculator.avgPrice = valueOf(currentPrice);
        return averageCalculator;
    }

    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * A precision of 0 is reset to 8 in the field before the price is rescaled with setScaleOf.
     */
    public BigDecimal getAvgPrice() {
        if (pricePrecision == 0) {
            pricePrecision = 8;
        }
        return setScaleOf(avgPrice, pricePrecision);
    }

    public void setAvgPrice(BigDecimal avgPrice) {
        this.avgPrice = avgPrice;
    }

    public LocalDateTime getFirstBoughtDate() {
        return firstBoughtDate;
    }

    public LocalDateTime getLastBoughtDate() {
        return lastBoughtDate;
    }

    /**
     * The stored time is read as UTC, shifted by the configured offset in seconds and formatted; a
     * null date gives an empty string.
     */
    public String getFirstBoughtDateFormatted() {
        if (firstBoughtDate == null) {
            return "";
        }
        int timeZoneOffset = getTimeZoneOffset();
        return firstBoughtDate.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset)).format(getDateFormatter());
    }

    /**
     * Same conversion as getFirstBoughtDateFormatted, applied to lastBoughtDate.
     */
    public String getLastBoughtDateFormatted() {
        if (lastBoughtDate == null) {
            return "";
        }
        int timeZoneOffset = getTimeZoneOffset();
        return lastBoughtDate.atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset)).format(getDateFormatter());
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
     * Returns zero in place of a null leverage.
     */
    public BigDecimal getLeverage() {
        return (leverage == null) ? ZERO : leverage;
    }

    public boolean isDisplayCoin() {
        return displayCoin;
    }

    /**
     * Tries the save and position update up to 11 times, sleeping 100 ms after each failure.
     * Exceptions are only logged, so after the last failed attempt the method returns without
     * signalling. An interrupt during the sleep is caught and does not count as an attempt.
     */
    private static void saveCalculatedData(RepositoryService repositoryService, CachedTradeHistoryEntity cachedTradeHistoryEntity) {
        int saved = 0;
        int count = 0;
        while (saved == 0 && count <= 10) {
            try {
                repositoryService.saveTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), isTestMode());
                repositoryService.updatePositionHistory(cachedTradeHistoryEntity.getCurrencyPair());
                saved = 1;
            } catch (Exception ignored) {
                log.info("Saving problem");
                try {
                    Thread.sleep(100);
                    count = count + 1;
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    @Override
    public String toString() {
        // Shows the raw firstBoughtDate but the offset-formatted lastBoughtDate, and the average
        // price is rescaled by getAvgPrice.
        return "AverageCalculator{" +
                ", totalCost=" + getTotalCost() +
                ", totalWeightedPrice=" + getTotalWeightedPrice() +
                ", totalAmount=" + getTotalAmount() +
                ", avgPrice=" + getAvgPrice() +
                ", firstBoughtDate=" + getFirstBoughtDate() +
                ", lastBoughtDate=" + getLastBoughtDateFormatted() +
                ", fee=" + getFee() +
                '}';
    }
}
