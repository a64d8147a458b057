/*
 * Per-pair decision helper for the trading strategy loop. It computes profit percentages, builds
 * and logs position and history entities, and evaluates stop loss, trailing stop loss, take
 * profit, take profit safety, scale-out, reversal and stop-on-move triggers. It also places
 * pending and protective exchange orders and tracks blocked pairs and DCA-enabled coins. Per-pair
 * trigger state lives in EvmeRoService's static maps and is dropped when not refreshed within five
 * minutes. Block state lives in a static map here, seeded by the constructor from orders still
 * marked as processing. Config values come from StrategyReader on every call, so changed settings
 * apply on the next pass.
 */
package nl.allemex.pt.bot.strategy.helper;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.BracketHolder;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.OrderHistoryEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.QuickSaveEntity;
import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.entities.stats.StatsDDEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;
import nl.allemex.pt.interfaces.ILogStrategies;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.models.ExpressionResult;
import nl.allemex.pt.models.FixedDateData;
import nl.allemex.pt.models.SOMTrigger;
import nl.allemex.pt.models.StoplossData;
import nl.allemex.pt.models.TakeProfitData;
import nl.allemex.pt.models.TakeProfitSafetyData;
import nl.allemex.pt.models.TrailingStoplossData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.ExceptionLogger;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ActionType;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.BuyDirection;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.ConditionResult;
import nl.allemex.pt.utils.types.ConfigKey;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DataAgeStatus;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.LogCategory;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SellMode;
import nl.allemex.pt.utils.types.StopLossMode;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeSide;
import nl.allemex.pt.utils.types.ValueKind;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StrategyRunnerHelper {

    private static final Logger logger = LogManager.getLogger(StrategyRunnerHelper.class);
    private static final String UTC_ZONE = "UTC";
    private final StrategyReader strategyReader;
    private final EvmeRoService evmeRoService;
    /**
     * Not final, unlike the other collaborators, because setStrategyCalculations can replace it
     * after construction; the formula and trigger checks below read whichever instance is current.
     */
    private StrategyCalculations strategyCalculations;
    private final MessagingService messagingService;
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;
    /**
     * Static, so the "last DCA enabled coins" log line in refreshDcaEnabledCoins is written once
     * per JVM rather than once per instance.
     */
    private static boolean dcaInfoLogged = false;

    /**
     * Maps each DCA-enabled pair to the last time it was seen. isShutOutOfFullDcaList refreshes
     * that time, and refreshDcaEnabledCoins drops entries unseen for two minutes. The key set is
     * persisted as a comma-joined DCA_ENABLED_COINS setting. It is a plain HashMap, while the maps
     * below are concurrent.
     */
    private Map<String, LocalDateTime> dcaEnabledCoins = new HashMap<>();

    /**
     * Per-pair memo for fixBoughtDates, holding the last corrected date and when the next history
     * lookup may run.
     */
    private Map<String, FixedDateData> fixedDateDataMap = new ConcurrentHashMap<>();

    /**
     * Shared reset requests, exposed through getResetDCAMap. An entry for a pair makes the next
     * getDcaBackupPositionOrNew call return a blank entity, and that call then removes the entry,
     * so each request applies once.
     */
    private static Map<String, Boolean> resetDcaMap = new ConcurrentHashMap<>();
    /**
     * Static pair-to-block map shared by all instances. Besides real pairs it holds marker keys
     * such as "HICCUP" and keys containing "-LIQ", "-REV" or "-TCV", which isAnyBlocked ignores
     * and the ForLiq/ForTCV checks read.
     */
    private static Map<String, BlockedCurrency> blockedCurrencyMap = new ConcurrentHashMap<>();

    /**
     * Besides wiring collaborators, the constructor blocks every pair that still has a
     * BUYPROCESSING or SELLPROCESSING order history row, so no new trading starts on those pairs
     * right after startup.
     */
    @Autowired
    public StrategyRunnerHelper(EvmeRoService evmeRoService, StrategyCalculations strategyCalculations, RepositoryService repositoryService, MessagingService messagingService, AppPropertiesUtil appPropertiesUtil, StrategyReader strategyReader) {
        this.evmeRoService = evmeRoService;
        this.messagingService = messagingService;
        this.repositoryService = repositoryService;
        this.strategyCalculations = strategyCalculations;
        this.appPropertiesUtil = appPropertiesUtil;
        this.strategyReader = strategyReader;
        List<OrderHistoryEntity> allOrderHistoryData = repositoryService.findOrderHistoryByType("BUYPROCESSING");
        allOrderHistoryData.addAll(repositoryService.findOrderHistoryByType("SELLPROCESSING"));

        allOrderHistoryData.forEach(orderHistoryEntity -> {
            // Uses the largest int as the block length, in contrast to the 60 used for the hiccup
            // block. In effect the pair stays blocked until its entry is replaced or
            // clearBlockedCurrencies runs.
            blockCurrency(new BlockedCurrency(orderHistoryEntity.getCurrencyPair(), Integer.MAX_VALUE));
        });

    }

    /**
     * With no profit passed, a numeric dca_enabled setting can only be judged against a stored DCA
     * or PAIRS position; without one the result is UNKNOWN.
     */
    public DcaState getDcaState(String currency) {
        return getDcaState(currency, null);
    }

    /**
     * Balance state is checked first: no balance entry or unknown dust gives UNKNOWN, and dust or
     * zero available coin gives DISABLED. Only then is the dca_enabled setting read. "true"
     * enables, and a nonzero number is a profit trigger passed to checkTrigger. For example,
     * "false" and "0" both end DISABLED: the first is not parsable, and the second parses to zero.
     */
    public DcaState getDcaState(String currency, Double profit) {

        CompleteBalance completeBalance = (evmeRoService.getCompleteBalances()).get(Util.getCoinCurrency(currency));
        if (completeBalance == null || completeBalance.getDust().equals(DustState.UNKNOWN)) {
            return DcaState.UNKNOWN;
        } else if (completeBalance.getDust().equals(DustState.TRUE) || completeBalance.getAvailable().doubleValue() == 0) {
            return DcaState.DISABLED;
        } else {
            String dcaEnabledValue = strategyReader.getDcaEnabled(currency);
            boolean enabled = Boolean.parseBoolean(dcaEnabledValue);
            // Reached only for a numeric, nonzero setting that is not the literal "true".
            if (!enabled && NumberUtils.isParsable(dcaEnabledValue) && NumberUtils.toDouble(dcaEnabledValue) != 0) {
                double dcaEnabledValueDouble = NumberUtils.toDouble(dcaEnabledValue);
                PositionEntity positionEntity = getDcaOrPairsPosition(currency);
                if (positionEntity == null && profit == null) {
                    return DcaState.UNKNOWN;
                }
                // A stored position's profit wins over the profit argument; the argument is used
                // only when neither a DCA nor a PAIRS position exists.
                Double activeProfit = positionEntity != null ? positionEntity.getProfit() : profit;

                PositionEntity backupPositionEntity = getDcaBackupPosition(currency);

                boolean profitCondition = strategyCalculations.checkTrigger(activeProfit, dcaEnabledValueDouble, 0, BuyDirection.DEFAULT, false).getBoolean();
                // Once the DCA backup shows at least one DCA buy, the pair stays enabled even
                // after profit moves back across the trigger.
                boolean hasEnteredDca = backupPositionEntity != null && backupPositionEntity.getBoughtTimes() > 0;
                enabled = profitCondition || hasEnteredDca;
            }

            return enabled ? DcaState.ENABLED : DcaState.DISABLED;
        }
    }

    /**
     * Free quote balance is the market balance minus the configured keep balance minus margin held
     * by NORMAL reversal positions, where each reversal counts as sold value divided by leverage
     * (floored at 1). For example, balance 1000, keep 100 and one reversal with sold value 300 at
     * leverage 3 give 1000 - 100 - 100 = 800. The result is floored at zero.
     */
    public double getAvailableBalance(ConfigSection configSectionToUse) {
        double balance = evmeRoService.getBalanceForActiveMarket();
        double keepBalance = strategyReader.getKeepBalance(configSectionToUse, balance);
        double reversalBalance = repositoryService.getAllReversalPositions().stream().filter(reversalPositionEntity -> reversalPositionEntity.getType().equals(BuyMode.NORMAL)).mapToDouble(value -> value.getSoldValue() / value.getLeverage().max(BigDecimal.ONE).doubleValue()).sum();
        return Math.max(balance - keepBalance - reversalBalance, 0);

    }

    /**
     * True once the configured wait, in minutes, has passed since boughtDate. For example, a wait
     * of 60 with a buy at 10:00 gives true at 11:05, because the shifted time 10:05 is after
     * 10:00. The shifted time is built in UTC, so boughtDate must be a UTC LocalDateTime. A wait
     * of 0 or a null date gives false.
     */
    public boolean shouldCreatePendingByTime(ConfigSection configSection, String currencyPair, LocalDateTime boughtDate) {
        int pendingWaitMinutes = strategyReader.getPendingOrderWaitTime(configSection, currencyPair);
        if (pendingWaitMinutes > 0 && boughtDate != null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of(UTC_ZONE)));
            cal.add(Calendar.MINUTE, -pendingWaitMinutes);
            LocalDateTime currentTimeOffset = LocalDateTime.ofInstant(cal.toInstant(), ZoneId.of(UTC_ZONE));
            boolean begin = currentTimeOffset.isAfter(boughtDate);
            // The log line is skipped on leverage exchanges; the returned decision is the same.
            if (begin && !EvmeRoService.isLeverageExchange()) {
                logger.info("Create Pending Order! --> CurrencyPair {} , CurrentTimeOffset {} boughtDate {}", currencyPair, currentTimeOffset, boughtDate);
            }
            return begin;
        }
        return false;
    }

    /**
     * The configured drop is compared directly with the profit percentage, so -5 fires at a profit
     * of -5 or lower, for example -6. A setting of 0 turns the check off.
     */
    public boolean shouldCreatePendingByPriceDrop(ConfigSection configSection, String currencyPair, double actualProfit) {
        double createPendingPriceDrop = strategyReader.getPendingOrderPriceDrop(configSection, currencyPair);
        if (createPendingPriceDrop != 0) {
            boolean begin = actualProfit <= createPendingPriceDrop;
            if (begin && !EvmeRoService.isLeverageExchange()) {
                logger.info("Create Pending Order! --> CurrencyPair {} , profit {} priceDrop {}", currencyPair, actualProfit, createPendingPriceDrop);
            }
            return begin;
        }
        return false;
    }


    public DataAgeStatus getListedDaysMinStatus(String currencyPair) {
        return evmeRoService.getListedDaysStatus(currencyPair, ConfigKey.PAIR_MIN_LISTED_DAYS);
    }

    public DataAgeStatus getListedDaysMaxStatus(String currencyPair) {
        return evmeRoService.getListedDaysStatus(currencyPair, ConfigKey.PAIR_MAX_LISTED_DAYS);
    }

    /**
     * A PAIR_EXPIRES_AFTER_DAYS of 0 turns expiry off. Otherwise the ticker's expiration date, in
     * epoch seconds, must be more than that many days away. For example, with 3 days configured
     * and 2 days left, 172800 is not above 259200, so the pair is BLACKLISTED.
     */
    public DataAgeStatus getExpirationStatus(String currencyPair) {
        int expiresAfter = NumberUtils.toInt(ConfigKey.PAIR_EXPIRES_AFTER_DAYS.getValue(ConfigSection.PAIRS));
        if (expiresAfter == 0) {
            return DataAgeStatus.GOOD;
        }

        // The pair must be present in the ticker map; a missing ticker makes this lookup throw.
        long expirationDate = evmeRoService.getTickers().get(currencyPair).getExpirationDate();

        // For this one futures exchange, an expiration date of zero means the contract has none,
        // so it is treated as GOOD.
        if (EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES) && expirationDate == 0) {
            return DataAgeStatus.GOOD;
        }

        long expirationSeconds = expirationDate - Util.getDateTimeSeconds();

        return expirationSeconds > TimeUnit.DAYS.toSeconds(expiresAfter) ? DataAgeStatus.GOOD : DataAgeStatus.BLACKLISTED;
    }

    public double getVolume24h(String currencyPair) {
        Volume volume = evmeRoService.get24hVolume().get(currencyPair);
        // Pairs without a 24h volume entry report 0.
        return volume != null ? volume.getBaseVolume().doubleValue() : 0;
    }

    /**
     * Uses the global shorting and auto-leverage flags and no spread, and returns only the profit
     * half of calculateProfitAndPrice.
     */
    public static double calculateProfitPercent(double averagePrice, double currentPrice, double fee, double leverage) {
        return calculateProfitAndPrice(averagePrice, currentPrice, fee, leverage, EvmeRoService.isShorting(), EvmeRoService.isAutoLeverageCalculation(), 0).getValue();
    }

    public static double calculateProfitPercent(double averagePrice, double currentPrice, double fee, double leverage, boolean shorting) {
        return calculateProfitAndPrice(averagePrice, currentPrice, fee, leverage, shorting, EvmeRoService.isAutoLeverageCalculation(), 0).getValue();
    }

    /**
     * Returns (adjusted price, profit percent). A non-positive average price yields (0, 0). For
     * example, a long position with average 100, current price 110, fee 0.2 and leverage 2 gives
     * (110/100 - 1) * 100 - 0.2 = 9.8, doubled to 19.6 because auto leverage is off.
     */
    public static Pair<Double, Double> calculateProfitAndPrice(double averagePrice, double currentPrice, double fee, double leverage, boolean shorting, boolean autoLeverage, double spread) {
        if (averagePrice <= 0) {
            return new ImmutablePair<>(0D, 0D);
        }

        // The spread moves the price against the position. A long position with a 1% spread values
        // 110 as 110 * 0.99 = 108.9, and a short one as 110 * 1.01 = 111.1.
        if (spread > 0D) {
            double spreadCalc = 1D;
            if (shorting) {
                spreadCalc += (spread / 100);
            } else {
                spreadCalc -= (spread / 100);
            }
            currentPrice *= spreadCalc;
        }

        double profit;
        if (shorting) {
            // Short profit uses the inverted ratio, so average 100 and price 90 give (100/90 - 1)
            // * 100 = 11.11 before the fee.
            profit = ((averagePrice / currentPrice) - 1) * 100 - fee;
        } else {
            profit = ((currentPrice / averagePrice) - 1) * 100 - fee;
        }
        // Under auto-leverage calculation the leverage is not applied here, so the returned
        // percentage stays unleveraged.
        if (leverage > 0 && !autoLeverage) {
            profit = profit * leverage;
        }
        return new ImmutablePair<>(currentPrice, profit);
    }

    /**
     * Same ratio as calculateProfitAndPrice but without fee or spread, using the global shorting
     * and auto-leverage flags.
     */
    public double calculateProfitPercentSimple(double averagePrice, double currentPrice, double leverage) {
        if (averagePrice <= 0) {
            return 0;
        }
        double profit;
        if (EvmeRoService.isShorting()) {
            profit = (averagePrice / currentPrice - 1) * 100;
        } else {
            profit = (currentPrice / averagePrice - 1) * 100;
        }
        if (leverage > 0 && !EvmeRoService.isAutoLeverageCalculation()) {
            profit = profit * leverage;
        }
        return profit;
    }

    public PositionHistoryEntity logSellPosition(ILogSellPosition position, ConfigSection configSectionToUse, OrderResult orderResult, double oldBalance, double tcv) {
        return logSellPosition(position, configSectionToUse, orderResult, oldBalance, tcv, Util.getDateTime());
    }

    /**
     * Idempotent per sell order number: an existing history row for the order is returned
     * unchanged, so repeated calls for one fill create no second record or notification.
     */
    public PositionHistoryEntity logSellPosition(ILogSellPosition position, ConfigSection configSectionToUse, OrderResult orderResult, double oldBalance, double tcv, LocalDateTime soldDate) {
        PositionHistoryEntity existingHistoryEntity = repositoryService.findSellHistory(orderResult.getOrderNumber());
        if (existingHistoryEntity != null) {
            return existingHistoryEntity;
        }

        double totalAmountReceived = 0;
        double tradePrice = 0;

        // Sums every fill's amount and picks one fill rate as the logged trade price.
        for (TradeHistory tradeHistory : orderResult.getResultingTrades()) {
            totalAmountReceived += tradeHistory.getAmount().doubleValue();

            // A rate replaces the current one when none is set yet, when it is lower, or, while
            // shorting, when it is higher. So for a long position with fills at 10, 9.8 and 9.9
            // the price ends at 9.8. While shorting, any differing rate replaces it, so the last
            // fill's rate is kept.
            if ((tradePrice != 0
                    && !(tradeHistory.getRate().doubleValue() < tradePrice)
                    && (!EvmeRoService.isShorting() || !(tradeHistory.getRate().doubleValue() > tradePrice)))) {
                continue;
            }

            tradePrice = tradeHistory.getRate().doubleValue();
        }

        // With no fills, or only zero rates, the position's current price stands in as the trade
        // price.
        if (tradePrice == 0) {
            tradePrice = position.getCurrentPrice();
        }
        // With advanced stats on and trend data present, a marker naming the active config is put
        // at the head of the sell strategies, so it is saved with the history row.
        if (appPropertiesUtil.isDisplayAdvancedStats() && GlobalState.currentTrendData != null) {
            StrategyDataEntity configActiveEntity = new StrategyDataEntity(TradeSide.SELL, "ACTIVE-CONFIG: " + ConfigApi.getSelectedConfig());
            configActiveEntity.setMainStrategy(true);
            configActiveEntity.setCurrentValue(0);
            position.getSellStrategies().add(0, configActiveEntity);
        }

        // Prefers the orderbook profit when it is nonzero; NaN or infinite values become 0.
        double profit = NumberUtil.finiteOrZero(position.getOrderbookProfit() != 0 ? position.getOrderbookProfit() : position.getProfit());

        double orderbookProfit = NumberUtil.finiteOrZero(position.getOrderbookProfit());
        // Recomputes the profit from the actual trade price, fee and leverage, so it can be
        // checked against the profit the strategy saw.
        double loggedProfit = calculateProfitPercent(position.getAvgPrice(), tradePrice, position.getFee(), position.getLeverage().doubleValue());

        double diff = Math.abs(loggedProfit - profit);
        // Under auto leverage the percentages are unleveraged, so the gap is scaled by leverage
        // before the 0.1 check. For example, a 0.02 gap at leverage 10 becomes 0.2 and counts as a
        // mismatch.
        if (EvmeRoService.isAutoLeverageCalculation()) {
            diff *= position.getLeverage().doubleValue();
        }

        // A gap above 0.1 percentage points, or opposite signs, means the strategy's profit did
        // not match the fill. In that case the fill-based profit is logged and the orderbook
        // profit is zeroed. For example, a strategy profit of 2.0 and a fill profit of 1.85 differ
        // by 0.15, so 1.85 is stored.
        if (diff > 0.1 || loggedProfit < 0 && profit > 0 || loggedProfit > 0 && profit < 0) {
            profit = loggedProfit;
            orderbookProfit = 0;
        }

        PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
        positionHistoryEntity.setHistoryType(HistoryType.SELL_HISTORY);
        positionHistoryEntity.setSoldAmount(totalAmountReceived);
        positionHistoryEntity.setSoldDate(soldDate);
        positionHistoryEntity.setCurrencyPair(position.getCurrencyPair());
        positionHistoryEntity.setProfit(profit);
        positionHistoryEntity.setOrderbookProfit(orderbookProfit);
        positionHistoryEntity.setSellStrategies(position.getSellStrategies());
        positionHistoryEntity.setCurrentPrice(tradePrice);
        positionHistoryEntity.copyCalculatedData(position);
        positionHistoryEntity.setSoldOrderNumber(orderResult.getOrderNumber());
        positionHistoryEntity.setOldBalance(oldBalance);
        positionHistoryEntity.setTCV(tcv);
        positionHistoryEntity.setShorting(EvmeRoService.isShorting());
        positionHistoryEntity.setAutoLeverage(EvmeRoService.isAutoLeverageCalculation());

        double negativeUnitConversionFactor = position.getNegativeConversionFactor();
        double unitPriceConversionFactor = position.getPositiveConversionFactor();
        // Conversion factors come from the position. Only when its negative factor is zero are
        // both read from the ticker, and they stay as they were when no ticker exists.
        if (negativeUnitConversionFactor == 0) {
            Ticker ticker = evmeRoService.getTickers().get(position.getCurrencyPair());
            if (ticker != null) {
                negativeUnitConversionFactor = ticker.getNegativeUnitConversionFactor().doubleValue();
                unitPriceConversionFactor = ticker.getPositiveUnitConversionFactor().doubleValue();
            }
        }
        positionHistoryEntity.setNegativeConversionFactor(negativeUnitConversionFactor);
        positionHistoryEntity.setPositiveConversionFactor(unitPriceConversionFactor);
        positionHistoryEntity.setBoughtTimes(position.getBoughtTimes());
        positionHistoryEntity.setType(configSectionToUse.name());
        // The history row is saved and the sale announced before the strategy lists are cleared
        // further down, so both still carry the strategies.
        repositoryService.saveHistory(HistoryType.SELL_HISTORY, positionHistoryEntity);
        messagingService.sendSold(NotificationChannel.ALL, positionHistoryEntity);

        // Starts the stop loss timeout only when a timeout is configured and one sell strategy is
        // named exactly "STOPLOSS"; a trailing stop loss name does not match this equality.
        if (strategyReader.getStopLossTimeout(configSectionToUse, positionHistoryEntity.getCurrencyPair(), position.getBoughtTimes()) != 0 && positionHistoryEntity.getSellStrategies().size() > 0 && positionHistoryEntity.getSellStrategies().stream().anyMatch(strategy -> strategy.getName().equals("STOPLOSS"))) {
            evmeRoService.startStopLossTimeout(configSectionToUse, positionHistoryEntity.getCurrencyPair(), position.getBoughtTimes());
        }

        boolean sellAll = true;
        try {
            CompleteBalance completeBalance = evmeRoService.getCompleteBalancesScheduled().get(Util.getCoinCurrency(position.getCurrencyPair()));
            if (completeBalance != null && completeBalance.getDust().equals(DustState.FALSE)) {
                sellAll = false;
            }
        } catch (Exception exception) {
            //ignored
        }

        // Order history for the sell is written only when the fills cover the whole position; a
        // partial fill leaves no order history row here.
        if (totalAmountReceived >= position.getTotalAmount()) {
            repositoryService.saveOrderHistory(orderResult, ActionType.SELL, positionHistoryEntity.getCurrencyPair(), configSectionToUse.equals(ConfigSection.DCA), PTOrderTypeOrTime.IOC);
        }
        try {
            // Clearing the lists also empties them on the entity just saved and returned, which
            // keeps them out of the SELLLOG line.
            positionHistoryEntity.getSellStrategies().clear();
            positionHistoryEntity.getBuyStrategies().clear();
            logger.info("SELLLOG: {}", GsonProvider.getGson().toJson(positionHistoryEntity));
        } catch (Exception e) {
            // Runs only when the default Gson serializer throws; the floating-point serializer
            // from GsonProvider is then used for the same entity.
            logger.info("SELLLOG Floating Point: {}", GsonProvider.getGsonFloatingPoint().toJson(positionHistoryEntity));
        }

        // The order is marked processed last, after history, notifications and order history are
        // done.
        Util.markOrderProcessed(orderResult.getOrderNumber());
        return positionHistoryEntity;
    }

    /**
     * Synchronized, and deduplicated by the last buy order number, so concurrent calls for one
     * order save a single BUY_HISTORY row. Both first and last bought dates are set to the same
     * date, and the section name passed in becomes the row type, which fixBoughtDates later
     * filters on ("Initial" or "DCA").
     */
    public synchronized void logBuyPosition(String configSection, PositionHistoryEntity positionHistoryEntity, LocalDateTime date) {
        // check if we haven't logged this yet
        if (repositoryService.findBuyHistory(positionHistoryEntity.getLastBuyOrderNumber()) != null) {
            return;
        }

        positionHistoryEntity.setFirstBoughtDate(date);
        positionHistoryEntity.setLastBoughtDate(date);
        positionHistoryEntity.setType(configSection);
        positionHistoryEntity.setShorting(EvmeRoService.isShorting());
        positionHistoryEntity.setAutoLeverage(EvmeRoService.isAutoLeverageCalculation());

        if (appPropertiesUtil.isDisplayAdvancedStats() && GlobalState.currentTrendData != null) {
            StrategyDataEntity configActiveEntity = new StrategyDataEntity(TradeSide.BUY, "ACTIVE-CONFIG: " + ConfigApi.getSelectedConfig());
            configActiveEntity.setMainStrategy(true);
            configActiveEntity.setCurrentValue(0);
            positionHistoryEntity.getBuyStrategies().add(0, configActiveEntity);
        }
        repositoryService.saveHistory(HistoryType.BUY_HISTORY, positionHistoryEntity);

    }

    /**
     * Returns the live position for the category, or a fallback: a DCA backup (or blank), a PAIRS
     * backup (or blank), a reserved backup (or blank), a processing backup (possibly null), or a
     * blank entity. Reserved and processing entities are returned as they are after tagging. Every
     * other category gets a fresh copy carrying only strategy levels, scale-out counters, dates,
     * the order number, percentage change and conversion factors. Amounts, prices and profit start
     * at their defaults in that copy.
     */
    public PositionEntity getPositionEntity(PairCategory category, String currencyPair) {
        PositionEntity original = repositoryService.getPosition(category, currencyPair);
        if (original == null) {
            if (category.equals(PairCategory.DCA)) {
                original = getDcaBackupPositionOrNew(currencyPair);
            } else if (category.equals(PairCategory.PAIRS)) {
                original = getPairsBackupPosition(currencyPair);
            } else if (category.equals(PairCategory.RESERVED)) {
                original = getReservedPosition(currencyPair);
                // getReservedPosition returns a blank entity rather than null, so this setter is
                // reached with an object.
                original.setInMemory(false);
            } else if (category.equals(PairCategory.BUYPROCESSING)) {
                original = repositoryService.getBackupPosition(BackupType.BUYPROCESSING, currencyPair);
            } else if (category.equals(PairCategory.SELLPROCESSING)) {
                original = repositoryService.getBackupPosition(BackupType.SELLPROCESSING, currencyPair);
            } else {
                original = new PositionEntity();
            }
        }

        if (category.equals(PairCategory.RESERVED) || category.equals(PairCategory.BUYPROCESSING) || category.equals(PairCategory.SELLPROCESSING)) {
            // A processing backup can be missing, in which case null is returned to the caller.
            if (original != null) {
                original.setCurrencyPair(currencyPair);
                // Relies on BackupType having constants named like these three categories, which
                // valueOf needs or it throws.
                original.setLogType(BackupType.valueOf(category.name()));
                original.setMemoryPositionLogType(category);
            }
            return original;
        }

        PositionEntity copy = new PositionEntity();
        copy.setMemoryPositionLogType(category);
        copy.setCurrencyPair(original.getCurrencyPair());
        copy.setBoughtTimes(original.getBoughtTimes());
        copy.setBuyStrategyLevel(original.getBuyStrategyLevel());
        copy.setBuyStrategyLevelValidUntil(original.getBuyStrategyLevelValidUntil());
        copy.setBuyStrategyLevelTriggeredAt(original.getBuyStrategyLevelTriggeredAt());
        copy.setBuyStrategyLevelPriceMap(original.getBuyStrategyLevelPriceMap());
        copy.setSellStrategyLevel(original.getSellStrategyLevel());
        copy.setSellStrategyLevelValidUntil(original.getSellStrategyLevelValidUntil());
        copy.setSellStrategyLevelTriggeredAt(original.getSellStrategyLevelTriggeredAt());
        copy.setSellStrategyLevelPriceMap(original.getSellStrategyLevelPriceMap());
        copy.setScaleoutTimes(original.getScaleoutTimes());
        copy.setSlScaleoutTimes(original.getSlScaleoutTimes());
        copy.setOriginalAmount(original.getOriginalAmount());
        copy.setSlOriginalAmount(original.getSlOriginalAmount());

        // Older entities may lack a first bought date; the last bought date is used in its place.
        if (original.getFirstBoughtDate() == null) {
            copy.setFirstBoughtDate(original.getLastBoughtDate());
        } else {
            copy.setFirstBoughtDate(original.getFirstBoughtDate());
        }

        copy.setLastBuyOrderNumber(original.getLastBuyOrderNumber());
        copy.setPercChange(original.getPercChange());
        // Orderbook profit is reset so a stale value from an earlier pass does not feed
        // logSellPosition's choice of profit.
        copy.setOrderbookProfit(0);
        copy.setPositiveConversionFactor(original.getPositiveConversionFactor());
        copy.setNegativeConversionFactor(original.getNegativeConversionFactor());

        // While no order result is in flight for the pair, the DCA buy count is checked against a
        // quick-save entry under "DCATIMES" plus the pair. A stored count different from memory
        // wins on the copy; with no entry, the current count is stored. For example, stored 3 and
        // memory 2 give a copy with bought times 3. A non-numeric stored value makes parseInt
        // throw.
        if (category.equals(PairCategory.DCA) && !GlobalState.orderResultDataMap.containsKey(currencyPair)) {
            QuickSaveEntity dcaTimesEntity = repositoryService.getQuickSave("DCATIMES" + original.getCurrencyPair());
            if (dcaTimesEntity != null) {
                int dcaBoughtTimes = Integer.parseInt(dcaTimesEntity.getValue());
                if (dcaBoughtTimes != original.getBoughtTimes()) {
                    logger.info("{} - DCA buy times mismatch. Fixing now. Stored {} - Memory {}", currencyPair, dcaBoughtTimes, original.getBoughtTimes());
                    copy.setBoughtTimes(dcaBoughtTimes);
                }
            } else {
                logger.info("{} - Storing new DCA times Data - bought times {}", currencyPair, original.getBoughtTimes());
                QuickSaveEntity newDcaTimesEntity = new QuickSaveEntity();
                newDcaTimesEntity.setDkey("DCATIMES" + original.getCurrencyPair());
                newDcaTimesEntity.setValue("" + original.getBoughtTimes());
                repositoryService.saveQuickSave(newDcaTimesEntity);
            }
        }

        return copy;
    }


    /**
     * May return null; getDcaState relies on that to tell whether DCA buying has happened.
     */
    public PositionEntity getDcaBackupPosition(String currencyPair) {
        return repositoryService.getBackupPosition(BackupType.DCABACKUP, currencyPair);
    }

    /**
     * Looks in DCA first, then PAIRS, and returns null when the pair has neither.
     */
    public PositionEntity getDcaOrPairsPosition(String currencyPair) {
        PositionEntity dcaPositionEntity = repositoryService.getPosition(PairCategory.DCA, currencyPair);
        if (dcaPositionEntity == null) {
            dcaPositionEntity = getPairsPosition(currencyPair);
        }
        return dcaPositionEntity;
    }

    private PositionEntity getPairsPosition(String currencyPair) {
        return repositoryService.getPosition(PairCategory.PAIRS, currencyPair);
    }

    /**
     * Returns a blank entity rather than null, so callers can read fields without a null check.
     */
    public PositionEntity getPairsBackupPosition(String currencyPair) {
        PositionEntity pairsBackupPositionEntity = repositoryService.getBackupPosition(BackupType.PAIRSBACKUP, currencyPair);
        if (pairsBackupPositionEntity == null) {
            pairsBackupPositionEntity = new PositionEntity();
        }
        return pairsBackupPositionEntity;
    }

    // Returns the stored DCA backup, or a new entity when none exists or a reset was requested.
    public PositionEntity getDcaBackupPositionOrNew(String currencyPair) {
        PositionEntity dcaBackupPositionEntity = repositoryService.getBackupPosition(BackupType.DCABACKUP, currencyPair);
        if (dcaBackupPositionEntity == null || resetDcaMap.get(currencyPair) != null) {
            dcaBackupPositionEntity = new PositionEntity();
        }
        // The reset request is consumed here, so it applies to this one call only.
        if (resetDcaMap.get(currencyPair) != null) {
            resetDcaMap.remove(currencyPair);
        }
        return dcaBackupPositionEntity;
    }

    /**
     * Returns a blank entity when nothing is reserved, which getPositionEntity depends on.
     */
    public PositionEntity getReservedPosition(String currencyPair) {
        PositionEntity reservedEntity = repositoryService.getBackupPosition(BackupType.RESERVED, currencyPair);
        if (reservedEntity == null) {
            reservedEntity = new PositionEntity();
        }
        return reservedEntity;
    }

    /**
     * Wipes every stored trace of a pair: DCA and PAIRS positions, their backups (saved as null),
     * pair data, and leverage data when the exchange uses leverage and the bot does not compute
     * prices. It also removes DCA-enabled membership, which persists the new list, and the
     * liquidation entry.
     */
    public void clearPairData(String currencyPair, boolean cancelAll) {
        repositoryService.removePosition(PairCategory.DCA, currencyPair);
        repositoryService.saveBackupPosition(BackupType.DCABACKUP, currencyPair, null);

        repositoryService.removePosition(PairCategory.PAIRS, currencyPair);
        repositoryService.saveBackupPosition(BackupType.PAIRSBACKUP, currencyPair, null);
        repositoryService.removePairData(currencyPair);

        if (EvmeRoService.isLeverageExchange() && !EvmeRoService.isBotPriceCalculation()) {
            repositoryService.removeLeverageData(currencyPair);
        }

        removeDcaEnabledCoin(currencyPair);

        // Exchange-side cancels run only on leverage exchanges when asked. They are not forced, so
        // each stored order is retried at most once per throttle window; stop-market orders found
        // on the exchange are cancelled too.
        if (cancelAll && EvmeRoService.isLeverageExchange()) {
            cancelPendingOrders(currencyPair, "TSL", false);
            cancelPendingOrders(currencyPair, "SL", false);
            cancelPendingOrders(currencyPair, "TPS", false);
            cancelPendingOrders(currencyPair, "pending_sell", false);
            cancelStopMarketOrders(currencyPair);
        }

        GlobalState.liquidationMap.remove(currencyPair);


    }

    /**
     * Cancels every stored pending order of the given type prefix. Without forced, each order is
     * throttled through DisplayThrottle with a window of 30 per pair, prefix and order number. The
     * cancel side is ASK for long positions and BID when shorting.
     */
    public void cancelPendingOrders(String currencyPair, String prefix, boolean forced) {
        List<PendingOrderHistoryEntity> pendingOrders = repositoryService.getPendingOrders(currencyPair, prefix);
        for (PendingOrderHistoryEntity entity : pendingOrders) {
            if (forced || DisplayThrottle.isDisplayDue(currencyPair + prefix + entity.getOrderNumber(), 30)) {
                GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;
                CancelOrderResult orderResult = evmeRoService.cancelOrder(currencyPair, entity.getOrderNumber(), false, orderType, true, false);
                // The stored record is deleted only on a success of 1; a failed cancel keeps it,
                // so a later call tries again.
                if (orderResult.getSuccess() == 1) {
                    repositoryService.deletePendingOrder(entity.getExchange(), entity.getCurrencyPair(), entity.getOrderNumber());
                }
            }
        }
    }

    /**
     * Cancels open exchange orders whose exchange type equals STOP_MARKET, ignoring case; the
     * cancel result is not checked and no stored record is touched.
     */
    private void cancelStopMarketOrders(String currencyPair) {
        String exchangePair = Util.getExchangePair(currencyPair);
        List<OpenOrder> openOrders = evmeRoService.getOpenOrders(currencyPair, exchangePair).get(currencyPair);
        if (openOrders != null) {
            for (OpenOrder openOrder : openOrders) {
                if (StringUtils.equalsIgnoreCase(openOrder.getExchangeType(), "STOP_MARKET")) {
                    GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;
                    evmeRoService.cancelOrder(currencyPair, openOrder.getOrderNumber(), false, orderType, true, false);
                }
            }
        }
    }

    /**
     * Returns the shared static map itself, so putting a pair into it requests a DCA reset.
     */
    public Map<String, Boolean> getResetDCAMap() {
        return resetDcaMap;
    }

    /**
     * Counts coins currently held and tradable, for comparison with the maximum number of trading
     * pairs.
     */
    public int getTotalTradingPairs() {
        // For the futures exchange constant checked here the market name is blanked, so pair names
        // are built without a market part.
        String activeMarket = EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES) ? "" : EvmeRoService.getActiveMarket();
        Map<String, CompleteBalance> allBalanceData = evmeRoService.getCompleteBalances();
        Map<String, Ticker> tickerMap = evmeRoService.getTickers();


        // An empty ticker map stops the count: a hiccup is logged, a 60-unit "HICCUP" block is
        // added (which makes isAnyBlocked true), the service re-initializes, and the fixed count
        // 1000 is returned instead of a real count.
        if (tickerMap.keySet().size() == 0) {
            DisplayThrottle.tryNotifyLogged("hiccup", "Hiccup", 1, logger);
            blockCurrency(new BlockedCurrency("HICCUP", 60));
            evmeRoService.initialize(false);
            return 1000;
        }

        // A balance counts only when it is not the market currency (except on that futures
        // exchange) and not USDT, has positive available amount and value, is not dust, belongs to
        // an enabled pair, and has a ticker.
        int heldCoinCount = (int) allBalanceData.entrySet().stream()
                .filter(map -> !map.getKey().equals(activeMarket) || EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES))
                .filter(map -> !map.getKey().equals("USDT"))
                .filter(map -> map.getValue().getAvailable().doubleValue() > 0)
                .filter(map -> map.getValue().getBtcValue().doubleValue() > 0)
                .filter(map -> !map.getValue().getDust().equals(DustState.TRUE))
                .filter(map -> !strategyReader.isDisabledPair(Util.formatPairName(activeMarket, map.getKey())))
                .filter(map -> tickerMap.get(Util.formatPairName(activeMarket, map.getKey())) != null)
                .count();
        // When pending positions count toward the limit, each distinct pending pair adds one,
        // however many pending rows it has.
        if (strategyReader.isMaxTradingPairsIncludePending()) {
            List<PendingPositionEntity> pendingPositions = repositoryService.getAllPendingPositions();
            heldCoinCount = heldCoinCount + pendingPositions.stream().map(PendingPositionEntity::getCurrencyPair).collect(Collectors.toSet()).size();
        }

        return heldCoinCount;
    }

    /**
     * Counts buyable held coins that are not excluded, plus distinct pending pairs when those
     * count. It returns 0 when maxBuyTimes is 0 or when neither exclusion criterion is set. For
     * example, 5 buyable coins with 2 excluded give 3.
     */
    public int countTradingPairsAfterExclusions(int maxBuyTimes, boolean excludeActiveSafety, double excludePercentage) {
        if (maxBuyTimes == 0 || (!excludeActiveSafety && excludePercentage == 0)) {
            return 0;
        }

        Set<String> exclusionList = new HashSet<>();
        List<PositionEntity> pairsPositionEntityList = new ArrayList<>(repositoryService.getPositions(PairCategory.PAIRS));
        for (PositionEntity positionEntity : pairsPositionEntityList) {
            // A nonzero excludePercentage excludes PAIRS positions whose profit is strictly above
            // it, so 2 excludes a position at 2.1 but not one at 2.0.
            if (excludePercentage != 0) {
                if (positionEntity.getProfit() > excludePercentage) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
            }

            if (excludeActiveSafety) {
                TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(positionEntity.getCurrencyPair());
                if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
                TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(positionEntity.getCurrencyPair());
                // A trailing stop counts as active only when it has an arm trigger and its last
                // access lies in the future, that is, within the five minutes after
                // checkTrailingStoploss last refreshed it.
                if (trailingStoplossData != null && trailingStoplossData.getOriginalArmTrigger() > 0 && trailingStoplossData.getLastTrailingStoplossAccess().isAfter(Util.getDateTime())) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
            }
        }
        // DCA positions go through the same exclusion rules; a pair found in both lists is counted
        // once because the exclusions form a set.
        List<PositionEntity> dcaPositionEntityList = new ArrayList<>(repositoryService.getPositions(PairCategory.DCA));
        for (PositionEntity positionEntity : dcaPositionEntityList) {

            if (excludePercentage != 0) {
                if (positionEntity.getProfit() > excludePercentage) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
            }

            if (excludeActiveSafety) {
                TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(positionEntity.getCurrencyPair());
                if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
                TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(positionEntity.getCurrencyPair());
                if (trailingStoplossData != null && trailingStoplossData.getOriginalArmTrigger() > 0 && trailingStoplossData.getLastTrailingStoplossAccess().isAfter(Util.getDateTime())) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
            }
        }
        String activeMarket = EvmeRoService.getActiveMarket();
        int freeTradingSlots;

        // Buyable entries are counted after removing excluded pairs; pair names use the unblanked
        // market name here, unlike getTotalTradingPairs.
        freeTradingSlots = (int) getBuyableBalanceEntries()
                .filter(map -> !exclusionList.contains(Util.formatPairName(activeMarket, map.getKey())))
                .count();

        if (strategyReader.isMaxTradingPairsIncludePending()) {
            List<PendingPositionEntity> pendingPositions = repositoryService.getAllPendingPositions();
            freeTradingSlots = freeTradingSlots + pendingPositions.stream().map(PendingPositionEntity::getCurrencyPair).collect(Collectors.toSet()).size();
        }

        return freeTradingSlots;
    }

    /**
     * Returns how many DCA-enabled positions meet an exclusion criterion, not how many remain. DCA
     * positions missing from dcaEnabledCoins are skipped, and with no criterion set the result is
     * 0.
     */
    public int countDcaTradingPairs(boolean excludeActiveSafety, double excludePercentage) {
        if (!excludeActiveSafety && excludePercentage == 0) {
            return 0;
        }

        Set<String> exclusionList = new HashSet<>();
        List<PositionEntity> dcaPositionEntityList = new ArrayList<>(repositoryService.getPositions(PairCategory.DCA));
        for (PositionEntity positionEntity : dcaPositionEntityList) {

            if (!dcaEnabledCoins.containsKey(positionEntity.getCurrencyPair())) {
                continue;
            }

            if (excludePercentage != 0) {
                if (positionEntity.getProfit() > excludePercentage) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
            }

            if (excludeActiveSafety) {
                TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(positionEntity.getCurrencyPair());
                if (takeProfitSafetyData != null && takeProfitSafetyData.isSafetyArmed()) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
                TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(positionEntity.getCurrencyPair());
                if (trailingStoplossData != null && trailingStoplossData.getOriginalArmTrigger() > 0 && trailingStoplossData.getLastTrailingStoplossAccess().isAfter(Util.getDateTime())) {
                    exclusionList.add(positionEntity.getCurrencyPair());
                }
            }
        }

        return exclusionList.size();
    }

    /**
     * Same filters as the count in getTotalTradingPairs, returned as a lazy stream, so balances
     * and setting checks are evaluated when the caller runs the terminal operation.
     */
    private Stream<Map.Entry<String, CompleteBalance>> getBuyableBalanceEntries() {
        String activeMarket = EvmeRoService.getActiveMarket();
        Map<String, Ticker> tickerMap = evmeRoService.getTickers();
        return evmeRoService.getCompleteBalances().entrySet().stream()
                .filter(map -> !map.getKey().equals(activeMarket) || EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES))
                .filter(map -> !map.getKey().equals("USDT"))
                .filter(map -> map.getValue().getAvailable().doubleValue() > 0)
                .filter(map -> map.getValue().getBtcValue().doubleValue() > 0)
                .filter(map -> !map.getValue().getDust().equals(DustState.TRUE))
                .filter(map -> !strategyReader.isDisabledPair(Util.formatPairName(activeMarket, map.getKey())))
                .filter(map -> tickerMap.get(Util.formatPairName(activeMarket, map.getKey())) != null);
    }

    /**
     * A block is ignored for its own owner: when the stored blockedBy equals the given owner this
     * returns false. A pair with no entry gets a default expired one minute ago with an empty
     * owner, so passing "" also returns false. Otherwise the pair is blocked while its expiry in
     * epoch seconds is still ahead of now.
     */
    public boolean isCurrencyBlockedBy(String currencyPair, String blockedBy) {
        BlockedCurrency blockedCurrency = blockedCurrencyMap.getOrDefault(currencyPair, new BlockedCurrency(currencyPair, Util.getDateTime().minusMinutes(1), ""));
        if (blockedCurrency.getBlockedBy().equals(blockedBy)) {
            return false;
        }
        return blockedCurrency.getBlockedUntil() > Instant.now().getEpochSecond();
    }

    public boolean isCurrencyBlocked(String currencyPair) {
        return isCurrencyBlockedWithin(currencyPair, 0);
    }

    /**
     * The margin, in seconds, extends an existing block. For example, a block that ended 5 seconds
     * ago checked with margin 10 expires 5 seconds from now, so it still counts as blocked. A pair
     * with no entry defaults to 60 seconds ago and is reported blocked only with a margin above
     * 60.
     */
    public boolean isCurrencyBlockedWithin(String currencyPair, int margin) {
        BlockedCurrency blockedCurrency = blockedCurrencyMap.getOrDefault(currencyPair, new BlockedCurrency(currencyPair, Instant.now().getEpochSecond() - 60,""));

        blockedCurrency = new BlockedCurrency(currencyPair, blockedCurrency.getBlockedUntil() + margin, blockedCurrency.getBlockedBy());
        return blockedCurrency.getBlockedUntil() > Instant.now().getEpochSecond();
    }

    /**
     * Reports a global block while balances are not yet processed, or while any unexpired block
     * exists apart from the liquidation, reversal and TCV marker keys.
     */
    public boolean isAnyBlocked() {
        return !EvmeRoService.getBalancesProcessed() ||
                blockedCurrencyMap.values().stream()
                .filter(entry -> !entry.getCurrencyPair().contains("-LIQ"))
                .filter(entry -> !entry.getCurrencyPair().contains("-REV"))
                .filter(entry -> !entry.getCurrencyPair().contains("-TCV"))
                .anyMatch(entry -> entry.getBlockedUntil() > Util.getDateTimeSeconds());
    }



    public boolean isAnyBlockedForLiq() {
        return blockedCurrencyMap.values().stream().filter(entry -> entry.getCurrencyPair().contains("-LIQ")).anyMatch(entry -> entry.getBlockedUntil() > Util.getDateTimeSeconds());
    }

    public boolean isAnyBlockedForTCV() {
        return blockedCurrencyMap.values().stream().filter(entry -> entry.getCurrencyPair().contains("-TCV")).anyMatch(entry -> entry.getBlockedUntil() > Util.getDateTimeSeconds());
    }

    /**
     * One entry per pair: a new block replaces the previous one, owner included, even when the old
     * one lasted longer.
     */
    public static void blockCurrency(BlockedCurrency currency) {
        blockedCurrencyMap.put(currency.getCurrencyPair(), currency);
    }

    /**
     * Also drops the startup blocks on pairs with processing orders.
     */
    public static void clearBlockedCurrencies() {
        blockedCurrencyMap.clear();
    }

    /**
     * Turns a level-style condition into a one-shot signal using the stored state. A TRUE result
     * fires only when the stored state is FALSE; it then stores TRUE. Later TRUE results are
     * reported as FALSE until a FALSE result resets the stored state. For example, passes
     * evaluating FALSE, TRUE, TRUE, FALSE, TRUE return FALSE, TRUE, FALSE, FALSE, TRUE.
     */
    public ConditionResult updateSignalState(ConfigSection configSectionToUse, String currencyPair, StrategyDataEntity strategyDataEntity, StrategyType strategyType,  ConditionResult previous) {
        ConditionResult oldResultData = evmeRoService.getSignalState(configSectionToUse, currencyPair, strategyType, strategyDataEntity);
        // A stored FALSE_SM means the false edge was missed, so a TRUE is suppressed until a FALSE
        // result is stored first.
        if (oldResultData.equals(ConditionResult.FALSE_SM) && previous.equals(ConditionResult.TRUE)) {
            previous = ConditionResult.FALSE;
            strategyDataEntity.setExtraInfo("false signal missed...");
        } else if (oldResultData.equals(ConditionResult.FALSE) && previous.equals(ConditionResult.TRUE)) {
            strategyDataEntity.setExtraInfo("true first signal!");
            evmeRoService.setSignalState(configSectionToUse, currencyPair, strategyType, strategyDataEntity, ConditionResult.TRUE);
        } else if (oldResultData.equals(ConditionResult.TRUE) && previous.equals(ConditionResult.TRUE)) {
            previous = ConditionResult.FALSE;
            strategyDataEntity.setExtraInfo("false signal past...");
        } else if (oldResultData.equals(ConditionResult.FALSE_LE) && previous.equals(ConditionResult.TRUE)) {
            previous = ConditionResult.FALSE;
            strategyDataEntity.setExtraInfo("false limit exceeded...");
        } else if (previous.equals(ConditionResult.FALSE_LE)) {
            strategyDataEntity.setExtraInfo("false limit exceeded...");
            evmeRoService.setSignalState(configSectionToUse, currencyPair, strategyType, strategyDataEntity, ConditionResult.FALSE_LE);
        } else if (previous.equals(ConditionResult.FALSE)) {
            evmeRoService.setSignalState(configSectionToUse, currencyPair, strategyType, strategyDataEntity, ConditionResult.FALSE);
        }
        return previous;
    }

    /**
     * Delayed take profit: profit must stay above the target for the configured wait before this
     * returns true. Nothing happens when the wait or the target is 0, when a sell was already
     * decided, or when profit is at or below the target.
     */
    public boolean isTakeProfitTriggered(String currencyPair, double profit, ConfigSection configSectionToUse, boolean sellAlreadyDecided, int forcedBuyTimes) {
        boolean takeProfitTriggered = false;
        double tpTriggerPerc = strategyReader.getTakeProfitPercentage(configSectionToUse, currencyPair, forcedBuyTimes);

        if (!sellAlreadyDecided) {
            int tpTimeout = strategyReader.getTakeProfitWaitTime(configSectionToUse, currencyPair, forcedBuyTimes);
            if (tpTimeout != 0 && tpTriggerPerc != 0 && profit > tpTriggerPerc) {
                TakeProfitData takeProfitData = EvmeRoService.getTakeProfitData(currencyPair);

                double resetPercentMove = strategyReader.getTakeProfitResetPercentageMove(configSectionToUse, currencyPair, forcedBuyTimes);
                double profitDifference =  takeProfitData != null ? profit - takeProfitData.getLastProfit() : 0;
                // The timer restarts when profit rose since the timer started: by any amount when
                // the reset move is 0, or by more than the reset move otherwise. lastProfit is set
                // only on restart, so the rise is measured from the restart point.
                boolean resetByPercentMove = profitDifference > 0 && (resetPercentMove == 0 || Math.abs(profitDifference) > resetPercentMove);

                // Example with target 2, wait 10 and reset move 0.5: profit 2.2 at minute 0 sets
                // the timer to minute 10. Profit 2.9 at minute 5 rises 0.7, so the timer moves to
                // minute 15 with base 2.9. Profit 2.5 at minute 16 does not restart it, the timer
                // has passed and 2.5 is above 2, so the result is true.
                if (takeProfitData == null || takeProfitData.getLastTakeProfitAccess().isBefore(Util.getDateTime()) || resetByPercentMove) {
                    int takeProfitWaitTime = strategyReader.getTakeProfitWaitTime(configSectionToUse, currencyPair, forcedBuyTimes);
                    takeProfitData = new TakeProfitData();
                    takeProfitData.setTakeProfitTime(Util.getDateTime().plusMinutes(takeProfitWaitTime));
                    takeProfitData.setLastProfit(profit);
                } else {
                    if (takeProfitData.getTakeProfitTime().isBefore(Util.getDateTime()) && profit > strategyReader.getTakeProfitPercentage(configSectionToUse, currencyPair, forcedBuyTimes)) {
                        takeProfitTriggered = true;
                    }
                }
                // Each evaluation extends validity by five minutes; a pair left unevaluated longer
                // than that starts over with a new timer.
                takeProfitData.setLastTakeProfitAccess(Util.getDateTime().plusMinutes(5));
                EvmeRoService.setTakeProfitData(currencyPair, takeProfitData);
            }
        }
        return takeProfitTriggered;
    }

    /**
     * Returns true when the position should be sold by stop loss now. A numeric trigger is used as
     * a negative percent, so "5" and "-5" both mean -5. Blank, "false" or zero turn stop loss off
     * and cancel any SL exchange order. A formula is evaluated, and only a nonzero double counts.
     * With an exchange-side stop order configured and already stored, this returns false and
     * leaves the sale to that order.
     */
    public boolean checkStoploss(String currencyPair, double actualProfit, ConfigSection configSectionToUse, int forcedBuyTimes, PositionEntity positionEntity, boolean dcaNotComplete) {
        StoplossData stoplossData = EvmeRoService.getStoplossData(currencyPair);
        double slTriggerPerc = 0;
        String triggerFormula = strategyReader.getStopLossTrigger(configSectionToUse, currencyPair, forcedBuyTimes);
        slTriggerPerc = Math.abs(NumberUtils.toDouble(triggerFormula)) * -1;
        boolean isValidStrategy = false;
        boolean setExchangeOrder = strategyReader.isStopLossCreateExchangeOrder(configSectionToUse, currencyPair);

        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getPendingOrder(currencyPair, "SL");

        // Anything non-blank, non-numeric and not "false" is treated as a formula; a boolean
        // result is reported as a configuration error and, like a zero result, leaves the trigger
        // NaN, so the method returns false.
        if (StringUtils.isNotBlank(triggerFormula) && !NumberUtils.isParsable(triggerFormula) && !"false".equalsIgnoreCase(triggerFormula)) {
            slTriggerPerc = Double.NaN;
            ExpressionResult result = strategyCalculations.evaluateExpression(currencyPair, configSectionToUse, "SELL", triggerFormula);
            if (result.getType().equals(ValueKind.DOUBLE) && Math.abs((Double) result.getResult()) > 0) {
                slTriggerPerc = Math.abs((Double) result.getResult()) * -1;
            }
            if (result.getType().equals(ValueKind.BOOLEAN)) {
                if (DisplayThrottle.tryNotifyLogged("SLBOOLERROR", "SL expects a double value and not a boolean value", 1, logger)) {
                    EvmeRoService.addNotification("SL expects a double value and not a boolean value");
                }
            }
            if (Double.isNaN(slTriggerPerc)) {
                return false;
            }
            isValidStrategy = true;
        }

        // Stored stop loss data is rebuilt when missing, expired, or when the trigger differs from
        // the stored one, so a changed formula result takes effect on the next pass.
        if (stoplossData == null || stoplossData.getLastStoplossAccess().isBefore(Util.getDateTime()) || stoplossData.getDynamicStoplossTrigger() != slTriggerPerc) {
            stoplossData = new StoplossData();
            stoplossData.setStoplossTriggerFormula(triggerFormula);
            stoplossData.setDynamicStoplossTrigger(slTriggerPerc);
            stoplossData.setValidStrategy(isValidStrategy);
        }

        stoplossData.setLastStoplossAccess(Util.getDateTime().plusMinutes(5));
        EvmeRoService.setStoplossData(currencyPair, stoplossData);

        // For example, with trigger -5 a profit of -5.2 fires, while exactly -5 does not because
        // the comparison is strict.
        boolean slPriceTriggered = Math.abs(stoplossData.getDynamicStoplossTrigger()) > 0 && actualProfit < stoplossData.getDynamicStoplossTrigger();

        if (Math.abs(stoplossData.getDynamicStoplossTrigger()) == 0) {
            cancelPendingOrders(currencyPair, "SL", true);
        } else if (dcaNotComplete) {
            StrategyDataEntity tslStrategyDataEntity = new StrategyDataEntity();
            tslStrategyDataEntity.setName("STATS-SL-DCA-NOT-COMPLETE");
            positionEntity.getSellStrategies().add(tslStrategyDataEntity);
            return false;
        } else {
            // At most once per 5 seconds per pair, the exchange stop order is replaced when there
            // is none yet, when the position amount changed, or when the stored trigger differs
            // from the rounded trigger by more than 0.04 points. Nothing is placed once the price
            // trigger has already been hit.
            if (DisplayThrottle.tryAcquireSeconds("SLPENDING" + currencyPair, 5)) {
                boolean amountChanged = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
                boolean priceDifferent = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundToTwoDecimals(stoplossData.getDynamicStoplossTrigger()).doubleValue()) > 0.04;
                if (!slPriceTriggered && (pendingOrderHistoryEntity == null || amountChanged || priceDifferent)) {
                    if (strategyReader.isDebugOrders()) {
                        double pendingOrderProfit = pendingOrderHistoryEntity == null ? 0 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                        logger.info("setExchangeOrder {} -- POHE: {} -- POHE%: {} -- SL%: {}", currencyPair, pendingOrderHistoryEntity == null, pendingOrderProfit, Util.roundToTwoDecimals(stoplossData.getDynamicStoplossTrigger()));
                    }
                    placeProtectiveOrder("SL", pendingOrderHistoryEntity, setExchangeOrder, currencyPair, positionEntity, "STOPLOSS", stoplossData.getDynamicStoplossTrigger());
                }
            }

            if (appPropertiesUtil.isDisplayAdvancedStats()) {
                double dynamicStoplossTrigger = stoplossData.getDynamicStoplossTrigger();

                // The shown trigger is multiplied by leverage under auto leverage, matching the
                // leveraged profit the user sees.
                if (EvmeRoService.isAutoLeverageCalculation()) {
                    dynamicStoplossTrigger = dynamicStoplossTrigger * positionEntity.getLeverage().doubleValue();
                }

                String extraInfo = String.format(Locale.US, "T:%.2f", dynamicStoplossTrigger);

                if (stoplossData.isValidStrategy()) {
                    extraInfo = String.format(Locale.US, "%s F:%s", extraInfo, stoplossData.getStoplossTriggerFormula());
                }

                if (pendingOrderHistoryEntity != null) {
                    extraInfo = extraInfo + " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
                }
                StrategyDataEntity tslStrategyDataEntity = new StrategyDataEntity();
                tslStrategyDataEntity.setName("STATS-SL");
                tslStrategyDataEntity.setExtraInfo(extraInfo);
                positionEntity.getSellStrategies().add(tslStrategyDataEntity);
            }

        }
        // True only when the trigger was hit and either exchange orders are off or no stored
        // exchange stop order exists.
        return (!setExchangeOrder || pendingOrderHistoryEntity == null) && slPriceTriggered;
    }

    /**
     * Trailing stop loss: once armed, the trigger trails the highest profit by the configured
     * distance. Example with trigger 1 and arm 2: a raw profit of 2.5 arms it at -1. A profit of 3
     * raises the trigger to 3 - 1 = 2. A later profit of 1.8 falls below 2 and returns true,
     * unless exchange orders are on, in which case the placed stop order handles the sale.
     */
    public boolean checkTrailingStoploss(String currencyPair, double actualProfit, double rawProfitPerc, ConfigSection configSectionToUse, int forcedBuyTimes, PositionEntity positionEntity, boolean dcaNotComplete) {
        boolean retval = false;
        double tslTriggerPerc = 0;
        boolean isFormulaUsed = false;
        String triggerFormula = strategyReader.getTrailingStopLossTrigger(configSectionToUse, currencyPair, forcedBuyTimes);
        tslTriggerPerc = Math.abs(NumberUtils.toDouble(triggerFormula)) * -1;
        boolean setExchangeOrder = strategyReader.isTrailingStopLossCreateExchangeOrder(configSectionToUse, currencyPair);

        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getPendingOrder(currencyPair, "TSL");
        double result = Double.NaN;
        // Trigger parsing follows checkStoploss, except that a formula result of 0 also returns
        // false straight away.
        if (StringUtils.isNotBlank(triggerFormula) && !NumberUtils.isParsable(triggerFormula) && !"false".equalsIgnoreCase(triggerFormula)) {

            ExpressionResult expressionResult = strategyCalculations.evaluateExpression(currencyPair, configSectionToUse, "SELL", triggerFormula);
            if (expressionResult.getType().equals(ValueKind.DOUBLE) && Math.abs((Double) expressionResult.getResult()) > 0) {
                result = Math.abs((Double) expressionResult.getResult()) * -1;
            }
            if (expressionResult.getType().equals(ValueKind.BOOLEAN)) {
                if (DisplayThrottle.tryNotifyLogged("TSLBOOLERROR", "TSL expects a double value and not a boolean value", 1, logger)) {
                    EvmeRoService.addNotification("TSL expects a double value and not a boolean value");
                }
            }
            if (Double.isNaN(result) || result == 0) {
                return false;
            }
            tslTriggerPerc = result;
            isFormulaUsed = true;
        }
        if (Math.abs(tslTriggerPerc) == 0) {
            cancelPendingOrders(currencyPair, "TSL", true);
        } else if (dcaNotComplete) {
            StrategyDataEntity tslStrategyDataEntity = new StrategyDataEntity();
            tslStrategyDataEntity.setName("STATS-TSL-DCA-NOT-COMPLETE");
            positionEntity.getSellStrategies().add(tslStrategyDataEntity);
            return false;
        } else {
            TrailingStoplossData trailingStoplossData = EvmeRoService.getTrailingStoplossData(currencyPair);
            double tslArmPerc = strategyReader.getTrailingStopLossTriggerArm(configSectionToUse, currencyPair, forcedBuyTimes);
            // A NaN or infinite arm value stops the check for this pass without touching stored
            // data.
            if (Double.isInfinite(tslArmPerc) || Double.isNaN(tslArmPerc)) {
                return false;
            }
            if (trailingStoplossData != null) {
                // When the configured distance changes, the current trigger is rebuilt from the
                // new distance plus the highest profit seen, keeping the trailing progress.
                if (trailingStoplossData.getOriginalStoplossTrigger() != tslTriggerPerc) {
                    trailingStoplossData.setOriginalStoplossTrigger(tslTriggerPerc);
                    trailingStoplossData.setStoplossTrigger(tslTriggerPerc + trailingStoplossData.getHighestProfit());
                }

                // Data created while arming was off is discarded once an arm value is configured,
                // so it must arm again.
                if (trailingStoplossData.getOriginalArmTrigger() == 0 && tslArmPerc != 0) {
                    trailingStoplossData = null;
                }
            }

            if (trailingStoplossData != null) {
                if (trailingStoplossData.getLastTrailingStoplossAccess().isBefore(Util.getDateTime())) {
                    trailingStoplossData = null;
                }
            }

            // New trailing data is created only when arming is off or the raw profit has passed
            // the arm value. It starts at the plain distance with a highest profit of 0 and is not
            // checked on the pass that creates it.
            if (trailingStoplossData == null) {
                if (tslArmPerc == 0 || rawProfitPerc > tslArmPerc) {
                    trailingStoplossData = new TrailingStoplossData();
                    trailingStoplossData.setStoplossTriggerFormula(triggerFormula);
                    trailingStoplossData.setOriginalStoplossTrigger(tslTriggerPerc);
                    trailingStoplossData.setStoplossTrigger(tslTriggerPerc);
                    trailingStoplossData.setHighestProfit(0D);
                    trailingStoplossData.setOriginalArmTrigger(tslArmPerc);
                }
            } else {
                // A fall below the current trigger fires only when no exchange order is used;
                // otherwise that order is expected to close the position.
                if (!setExchangeOrder && actualProfit < trailingStoplossData.getStoplossTrigger()) {
                    retval = true;
                } else if (rawProfitPerc > 0 && rawProfitPerc > trailingStoplossData.getHighestProfit()) {
                    trailingStoplossData.setHighestProfit(actualProfit);
                    trailingStoplossData.setStoplossTrigger(trailingStoplossData.getOriginalStoplossTrigger() + actualProfit);
                }
            }

            if (trailingStoplossData != null) {
                trailingStoplossData.setLastTrailingStoplossAccess(Util.getDateTime().plusMinutes(5));
                EvmeRoService.setTrailingStoplossData(currencyPair, trailingStoplossData);
                // With data present, the exchange stop order is refreshed at most every 2 seconds
                // per pair, on the same missing, amount or 0.04-point price conditions as for stop
                // loss, and whether or not the trigger was hit.
                if (DisplayThrottle.tryAcquireSeconds("TSLPENDING" + currencyPair, 2)) {
                    boolean amountChanged = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
                    boolean priceDifferent = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundToTwoDecimals(trailingStoplossData.getStoplossTrigger()).doubleValue()) > 0.04;
                    if (pendingOrderHistoryEntity == null || amountChanged || priceDifferent) {
                        if (strategyReader.isDebugOrders()) {
                            double pendingOrderProfit = pendingOrderHistoryEntity == null ? 0 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                            logger.info("setExchangeOrder {} -- POHE: {} -- POHE%: {} -- TSL%: {}", currencyPair, pendingOrderHistoryEntity == null, pendingOrderProfit, Util.roundToTwoDecimals(trailingStoplossData.getStoplossTrigger()));
                        }
                        placeProtectiveOrder("TSL", pendingOrderHistoryEntity, setExchangeOrder, currencyPair, positionEntity, "TRAILING STOPLOSS", trailingStoplossData.getStoplossTrigger());
                    }
                }

                if (appPropertiesUtil.isDisplayAdvancedStats()) {
                    double originalStoplossTrigger = trailingStoplossData.getOriginalStoplossTrigger();
                    double stoplossTrigger = trailingStoplossData.getStoplossTrigger();
                    double highestProfit = trailingStoplossData.getHighestProfit();

                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        originalStoplossTrigger = originalStoplossTrigger * positionEntity.getLeverage().doubleValue();
                        stoplossTrigger = stoplossTrigger * positionEntity.getLeverage().doubleValue();
                        highestProfit = highestProfit * positionEntity.getLeverage().doubleValue();
                    }

                    String extraInfo = String.format(Locale.US, "OT:%.2f -- CT: %.2f -- HP: %.2f", originalStoplossTrigger, stoplossTrigger, highestProfit);
                    if (pendingOrderHistoryEntity != null) {
                        extraInfo = extraInfo + " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
                    }
                    StrategyDataEntity tslStrategyDataEntity = new StrategyDataEntity();
                    tslStrategyDataEntity.setName("STATS-TSL");
                    tslStrategyDataEntity.setExtraInfo(extraInfo);
                    positionEntity.getSellStrategies().add(tslStrategyDataEntity);
                }
            } else {
                // Before arming, only formula-driven setups show their distance and arm value in
                // the stats.
                if (isFormulaUsed && appPropertiesUtil.isDisplayAdvancedStats()) {
                    double originalStoplossTrigger = tslTriggerPerc;
                    double shownArmPerc = tslArmPerc;
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        originalStoplossTrigger = originalStoplossTrigger * positionEntity.getLeverage().doubleValue();
                        shownArmPerc = shownArmPerc * positionEntity.getLeverage().doubleValue();
                    }
                    String extraInfo = String.format(Locale.US, "OT: %.2f -- ARM: %.2f", originalStoplossTrigger, shownArmPerc);

                    StrategyDataEntity tslStrategyDataEntity = new StrategyDataEntity();
                    tslStrategyDataEntity.setName("STATS-TSL-STRAT");
                    tslStrategyDataEntity.setExtraInfo(extraInfo);
                    positionEntity.getSellStrategies().add(tslStrategyDataEntity);
                }
            }
        }
        return retval;
    }

    /**
     * Places a stop-market sell for the whole position at the price matching triggerPercentage,
     * and stores it as a pending order of the given type. It does nothing unless exchange orders
     * are enabled. An existing pending order is cancelled first; if that cancel fails, no new
     * order is placed, so two stop orders are not kept at once.
     */
    private void placeProtectiveOrder(String type, PendingOrderHistoryEntity pendingOrderHistoryEntity, boolean setExchangeOrder, String currencyPair, PositionEntity positionEntity, String strategyName, double triggerPercentage) {
        if (setExchangeOrder) {
            if (pendingOrderHistoryEntity != null) {
                GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;
                boolean outputOrder = strategyReader.isDebugOrders();
                CancelOrderResult cancelOrderResult = evmeRoService.cancelOrder(currencyPair, pendingOrderHistoryEntity.getOrderNumber(), false, orderType, false, outputOrder);
                if (cancelOrderResult.getSuccess() == 1) {
                    repositoryService.deletePendingOrder(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                } else {
                    return;
                }
            }

            PositionHistoryEntity pendingHistoryEntity = new PositionHistoryEntity();
            pendingHistoryEntity.setHistoryType(HistoryType.PENDING_HISTORY);
            pendingHistoryEntity.setCurrencyPair(currencyPair);
            // The pending row's profit holds the trigger, which the 0.04-point comparisons in the
            // check methods read back.
            pendingHistoryEntity.setProfit(triggerPercentage);
            pendingHistoryEntity.copyCalculatedData(positionEntity);
            List<StrategyDataEntity> strategyDataEntities = new ArrayList<>();
            StrategyDataEntity tsStrategyDataEntity = new StrategyDataEntity(TradeSide.SELL, strategyName);
            tsStrategyDataEntity.setMainStrategy(true);
            strategyDataEntities.add(tsStrategyDataEntity);
            StrategyDataEntity tsStrategyDataEntity2 = new StrategyDataEntity(TradeSide.SELL, StrategyType.PENDING.name());
            tsStrategyDataEntity2.setMainStrategy(true);
            strategyDataEntities.add(tsStrategyDataEntity2);
            pendingHistoryEntity.setSellStrategies(strategyDataEntities);

            double triggerPerc = triggerPercentage;
            double fee = positionEntity.getFee() / 100;
            // With manual leverage above 1, the leveraged trigger is converted back to a price
            // move, so -10 at leverage 5 becomes -2.
            if (positionEntity.getLeverage().doubleValue() > 1 && !EvmeRoService.isAutoLeverageCalculation()) {
                triggerPerc = triggerPercentage / positionEntity.getLeverage().doubleValue();
            }

            // For a long position with average 100, fee 0.1 (0.001 as a fraction) and trigger -5,
            // the multiplier is 1 + 0.001 - 0.05 = 0.951, giving 95.1. While shorting, the signs
            // flip to 1 - 0.001 + 0.05 = 1.049, giving 104.9.
            double multiplier = 1 + fee + triggerPerc / 100;
            if (EvmeRoService.isShorting()) {
                multiplier = 1 - fee - triggerPerc / 100;
            }

            BigDecimal currentPriceTarget = BigDecimal.valueOf(positionEntity.getAvgPrice() * multiplier);
            currentPriceTarget = roundPrice(currencyPair, currentPriceTarget);

            pendingHistoryEntity.setCurrentPrice(currentPriceTarget.doubleValue());

            OrderResult orderResult = evmeRoService.placeSellOrder(pendingHistoryEntity, BigDecimal.ZERO, currentPriceTarget, BigDecimal.valueOf(positionEntity.getTotalAmount()), positionEntity.isCrossMargin(), positionEntity.getLeverage(), SellMode.NORMAL, PTOrderTypeOrTime.STOP_MARKET, "");
            // Only a non-blank order number other than "0" counts as placed and is stored; a
            // failure while storing is logged, and the exchange order stays.
            if (StringUtils.isNotBlank(orderResult.getOrderNumber()) && !orderResult.getOrderNumber().equals("0")) {
                try {
                    repositoryService.savePendingOrder(orderResult, pendingHistoryEntity, type, currencyPair);
                } catch (Exception e) {
                    logger.error("Error creating TSL Order");
                }
            }
        }
    }

    /**
     * True when profit is at or below the reversal start trigger, with 0 meaning off. With numeric
     * settings, start -3 and rebuy drop -6, a profit of -4 returns true. A profit of -7 is already
     * below the rebuy drop, so it returns false with a notice.
     */
    public boolean checkReversal(String currencyPair, double actualProfit, ConfigSection configSectionToUse, int forcedBuyTimes) {
        boolean retval = false;
        double reversalTriggerPerc = strategyReader.getReversalStartTrigger(configSectionToUse, currencyPair, forcedBuyTimes);
        double reversalRebuyTrigger = strategyReader.getReversalRebuyDropTrigger(currencyPair, "REVERSAL");
        boolean nonIntegerValue = strategyReader.hasNonNumericReversalDrop(ConfigSection.PAIRS, currencyPair);

        if (reversalTriggerPerc == 0 || actualProfit > reversalTriggerPerc) {
            retval = false;
        } else {
            if (!nonIntegerValue) {
                if (reversalRebuyTrigger != 0 && actualProfit < reversalRebuyTrigger) {
                    if (DisplayThrottle.tryNotifyLogged(currencyPair + "reversalrebuydrop", currencyPair + " Profit is already lower than reversal drop rebuy. Reversal won't start.", 5, logger)) {
                        logger.info("{} -- RS: {} -- RR:{}", currencyPair, reversalTriggerPerc, reversalRebuyTrigger);
                        EvmeRoService.addNotification(currencyPair + " Profit is already lower than reversal drop rebuy. Reversal won't start.");
                    }
                    return false;
                }

                // A rebuy drop above the start trigger is only reported; the method still returns
                // true.
                if (reversalTriggerPerc < reversalRebuyTrigger) {
                    if (DisplayThrottle.tryNotifyLogged("reversalrebuy", "reversal rebuy drop trigger cannot be bigger than reversal start trigger", 1, logger)) {
                        EvmeRoService.addNotification("reversal rebuy drop trigger cannot be bigger than reversal start trigger");
                    }
                }
            }
            retval = true;
        }
        return retval;
    }

    /**
     * Take profit safety arms above the arm percentage and fires below the fire percentage. With
     * arm 3 and fire 1, a profit of 3.5 arms it and a later 0.8 fires it. Arming and firing are
     * separate branches, so the pass that arms cannot fire. When either value is 0, any TPS
     * exchange order is cancelled and the stored state removed.
     */
    public boolean checkTakeProfitSafety(String currencyPair, double actualProfit, ConfigSection configSectionToUse, boolean sellAlreadyDecided, int forcedBuyTimes, PositionEntity positionEntity) {
        int takeProfitSafetyFired = 0;
        double armPercentage = strategyReader.getTakeProfitSafetyArm(configSectionToUse, currencyPair, forcedBuyTimes);
        double firePercentage = strategyReader.getTakeProfitSafetyFire(configSectionToUse, currencyPair, forcedBuyTimes);
        boolean sellExchange = strategyReader.isTakeProfitSafetyCreateExchangeOrder(configSectionToUse, currencyPair);
        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getPendingOrder(currencyPair, "TPS");

        if (armPercentage != 0 && firePercentage != 0) {
            // Arm must be strictly above fire, because firing means falling back from above the
            // arm level; an equal or lower arm stops the check with a notice.
            if (armPercentage <= firePercentage) {
                if (DisplayThrottle.tryNotifyLogged("tps2", "Take profit safety arm should be bigger than safety fire (arm:" + armPercentage + " -- fire:" + firePercentage + ")", 5, logger)) {
                    EvmeRoService.addNotification("Take profit safety arm should be bigger than safety fire");
                }
                return false;
            }

            TakeProfitSafetyData takeProfitSafetyData = EvmeRoService.getTakeProfitSafetyData(currencyPair);
            // Missing or expired state, unrefreshed for five minutes, starts disarmed.
            if (takeProfitSafetyData == null || takeProfitSafetyData.getLastTakeProfitAccess().isBefore(Util.getDateTime())) {
                takeProfitSafetyData = new TakeProfitSafetyData();
            }

            if (!sellAlreadyDecided && actualProfit > armPercentage && !takeProfitSafetyData.isSafetyArmed()) {
                takeProfitSafetyData.setSafetyArmed(true);
            } else {
                if (!sellAlreadyDecided && takeProfitSafetyData.isSafetyArmed() && actualProfit < firePercentage) {
                    takeProfitSafetyFired = 1;
                }
            }
            // Once armed, the exchange order at the fire percentage is refreshed at most every 5
            // seconds per pair, under the same conditions as for stop loss; placeProtectiveOrder
            // ignores it when exchange orders are off.
            if (DisplayThrottle.tryAcquireSeconds("TPSPENDING" + currencyPair, 5)) {
                boolean amountChanged = pendingOrderHistoryEntity != null && pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount() != positionEntity.getTotalAmount();
                boolean priceDifferent = pendingOrderHistoryEntity != null && Math.abs(pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit() - Util.roundToTwoDecimals(firePercentage).doubleValue()) > 0.04;
                if (takeProfitSafetyData.isSafetyArmed() && (pendingOrderHistoryEntity == null || amountChanged || priceDifferent)) {
                    if (strategyReader.isDebugOrders()) {
                        double pendingOrderProfit = pendingOrderHistoryEntity == null ? 0 : pendingOrderHistoryEntity.getPositionHistoryEntity().getProfit();
                        logger.info("setExchangeOrder {} -- POHE: {} -- POHE%: {} -- TPS%: {}", currencyPair, pendingOrderHistoryEntity == null, pendingOrderProfit, Util.roundToTwoDecimals(firePercentage));
                    }
                    placeProtectiveOrder("TPS", pendingOrderHistoryEntity, sellExchange, currencyPair, positionEntity, "TAKEPROFIT SAFETY", firePercentage);
                }
            }

            if (appPropertiesUtil.isDisplayAdvancedStats() && takeProfitSafetyData.isSafetyArmed()) {
                double arm = armPercentage;
                double fire = firePercentage;
                double profit = actualProfit;
                if (EvmeRoService.isAutoLeverageCalculation()) {
                    arm = arm * positionEntity.getLeverage().doubleValue();
                    fire = fire * positionEntity.getLeverage().doubleValue();
                    profit = profit * positionEntity.getLeverage().doubleValue();
                }

                String extraInfo = String.format(Locale.US, "ARM: %.2f -- FIRE: %.2f -- CP: %.2f", arm, fire, profit);
                if (pendingOrderHistoryEntity != null) {
                    extraInfo = extraInfo + " -- ORDP: " + pendingOrderHistoryEntity.getPositionHistoryEntity().getCurrentPrice();
                }
                StrategyDataEntity tpsStrategyDataEntity = new StrategyDataEntity();
                tpsStrategyDataEntity.setName("STATS-TPS");
                tpsStrategyDataEntity.setExtraInfo(extraInfo);
                positionEntity.getSellStrategies().add(tpsStrategyDataEntity);
            }

            takeProfitSafetyData.setLastTakeProfitAccess(Util.getDateTime().plusMinutes(5));
            EvmeRoService.setTakeProfitSafetyData(currencyPair, takeProfitSafetyData);
        } else {
            cancelPendingOrders(currencyPair, "TPS", true);
            EvmeRoService.removeTakeProfitSafetyData(currencyPair);
            return false;
        }
        // Reports a sale only when exchange orders are off and the safety fired on this pass.
        return sellExchange == false && takeProfitSafetyFired == 1;
    }

    /**
     * With global stop-on-move on, an error entry is added to the buy strategies and true is
     * returned to block buying.
     */
    public boolean checkGlobalSom(ILogBuyPosition positionEntity) {
        if (appPropertiesUtil.isGlobalSOM()) {
            StrategyDataEntity somEntity = new StrategyDataEntity(TradeSide.BUY, "GLOBAL SOM ENABLED");
            somEntity.setError(true);
            positionEntity.getBuyStrategies().add(somEntity);
            return true;
        }
        return false;
    }

    public boolean checkMaxProfit(String currencyPair, double actualProfit, int forcedBuyTimes, ConfigSection configSectionToUse, PositionEntity positionEntity) {
        boolean retval;
        double maxProfit = strategyReader.getMaxProfit(configSectionToUse, currencyPair, forcedBuyTimes);

        // Any nonzero maximum counts, negative ones included: with max -3, a profit of -2 already
        // satisfies profit >= max.
        retval = (Math.abs(maxProfit) > 0 && actualProfit >= maxProfit);
        if (retval) {
            StrategyDataEntity maxEntity = new StrategyDataEntity(TradeSide.SELL, "MAXPROFIT");
            maxEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(maxEntity);
        }

        return retval;
    }

    /**
     * A bought price of zero or below marks the position with an error on the sell or buy list,
     * matching the side, and reports true.
     */
    public boolean checkBoughtPriceError(BigDecimal boughtPrice, TradeSide tradeSide, PositionEntity positionEntity) {
        if (boughtPrice.compareTo(BigDecimal.ZERO) <= 0) {
            List<StrategyDataEntity> strategyDataEntities = positionEntity.getSellStrategies();
            if (tradeSide.equals(TradeSide.BUY)) {
                strategyDataEntities = positionEntity.getBuyStrategies();
            }

            StrategyDataEntity boughtPriceErroEntity = new StrategyDataEntity(tradeSide, "SET BOUGHT PRICE");
            boughtPriceErroEntity.setError(true);
            strategyDataEntities.add(boughtPriceErroEntity);
            return true;
        }
        return false;
    }

    /**
     * While a start delay is pending, an error showing the remaining delay is added to the side's
     * list and true is returned.
     */
    public boolean checkStartDelay(TradeSide tradeSide, PositionEntity positionEntity) {
        if (evmeRoService.getWaitForDelay() > 0) {
            List<StrategyDataEntity> strategyDataEntities = positionEntity.getSellStrategies();
            if (tradeSide.equals(TradeSide.BUY)) {
                strategyDataEntities = positionEntity.getBuyStrategies();
            }

            StrategyDataEntity delayEntity = new StrategyDataEntity(tradeSide, String.format(Locale.US, "START DELAY (%sm)", evmeRoService.getWaitForDelay()));
            delayEntity.setError(true);
            strategyDataEntities.add(delayEntity);
            return true;
        }
        return false;
    }

    /**
     * Uses isCurrencyBlocked, with no margin, so a block held by any owner counts.
     */
    public boolean checkBlocked(String currencyPair, boolean tradingAllowed, TradeSide tradeSide, PositionEntity positionEntity) {
        List<StrategyDataEntity> strategyDataEntities = positionEntity.getSellStrategies();
        if (tradeSide.equals(TradeSide.BUY)) {
            strategyDataEntities = positionEntity.getBuyStrategies();
        }

        if (isCurrencyBlocked(currencyPair) || !tradingAllowed) {
            StrategyDataEntity blockedEntity = new StrategyDataEntity(tradeSide, "BLOCKED");
            blockedEntity.setError(true);
            strategyDataEntities.add(blockedEntity);
            return true;
        }
        return false;
    }

    /**
     * Scale-out take profit for the next level, scaleoutTimes + 1, returning (sell?, amount). The
     * target may be a formula, with "P%" replaced by the profit text, that yields a boolean or a
     * percentage. It may instead be a positive number compared with the profit. Target and portion
     * must both be set, or a notice is raised; with neither set the level is treated as
     * unconfigured.
     */
    public Pair<Boolean, BigDecimal> getScaleOutTakeProfit(String currencyPair, double actualProfit, ConfigSection configSectionToUse, boolean sellAlreadyDecided, int forcedBuyTimes, Ticker ticker, PositionEntity positionEntity) {
        Boolean result = null;
        int scaleOut = positionEntity.getScaleoutTimes() + 1;
        String algorithm = strategyReader.getSoxTakeProfitTarget(configSectionToUse, currencyPair, scaleOut, forcedBuyTimes);
        double percentage = strategyReader.getSoxTakeProfitPortion(configSectionToUse, currencyPair, scaleOut, forcedBuyTimes);

        String infoString = "";
        if (sellAlreadyDecided) {
            return new ImmutablePair(false, BigDecimal.ZERO);
        } else if (!StringUtils.isBlank(algorithm) && !NumberUtils.isParsable(algorithm)) {
            String formula = algorithm;
            if (StringUtils.isNotBlank(formula)) {
                formula = formula.replace("P%", "" + actualProfit);
                ExpressionResult expressionResult = strategyCalculations.evaluateExpression(currencyPair, configSectionToUse, "SELL", formula);
                if (expressionResult.getType().equals(ValueKind.BOOLEAN)) {
                    result = (Boolean) expressionResult.getResult();
                    infoString = String.format(Locale.US, "F: %s", algorithm);
                } else if (expressionResult.getType().equals(ValueKind.DOUBLE)) {
                    double triggerPerc = Util.roundToTwoDecimals((Double) expressionResult.getResult());
                    // A formula percentage rounding to 0 disables this level for the pass.
                    if (triggerPerc == 0) {
                        return new ImmutablePair(false, BigDecimal.ZERO);
                    }
                    result = actualProfit >= triggerPerc;
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        triggerPerc = triggerPerc * positionEntity.getLeverage().doubleValue();
                    }
                    infoString = String.format(Locale.US, "T: %s -- F: %s", Util.roundToTwoDecimals(triggerPerc), algorithm);
                }
            }
        } else {
            // A numeric target of 0 or below leaves the result unset, so a set portion alone then
            // produces the "both must be set" notice.
            if (NumberUtils.toDouble(algorithm) > 0) {
                result = actualProfit >= NumberUtils.toDouble(algorithm);
                infoString = String.format(Locale.US, "T: %s", algorithm);
            }
        }

        if (result == null && percentage == 0) {
            return new ImmutablePair(false, BigDecimal.ZERO);
        } else if (result != null && percentage != 0) {

            StrategyDataEntity tslStrategyDataEntity = new StrategyDataEntity();
            // "X" in the name becomes the level number, giving for example STATS-SO2TPFORMULA.
            tslStrategyDataEntity.setName("STATS-SOXTPFORMULA".replace("X", "" + scaleOut));
            tslStrategyDataEntity.setExtraInfo(infoString);
            positionEntity.getSellStrategies().add(tslStrategyDataEntity);

            if (!result) {
                return new ImmutablePair(false, BigDecimal.ZERO);
            }

            // The first scale-out records the total as the base, so later levels take their
            // portion of the starting amount. For example, with total 10 and portion 30, level 1
            // sells 3 and stores base 10, and level 2 again sells 3 of the remaining 7. The amount
            // is capped at what is held.
            double orgPos = positionEntity.getOriginalAmount() == 0 ? positionEntity.getTotalAmount() : positionEntity.getOriginalAmount();
            double newPos = orgPos / 100 * percentage;
            newPos = Math.min(newPos, positionEntity.getTotalAmount());
            ExchangeInfo exchangeInfo = evmeRoService.getAmountExchangeInfo(currencyPair);
            double soldOut = Util.roundToExchangeSize(BigDecimal.valueOf(newPos), exchangeInfo, ticker.getAmountPrecision()).doubleValue();
            BigDecimal remaining = BigDecimal.valueOf(positionEntity.getTotalAmount() - soldOut);
            // When the part left after this sale would be below the minimum order value, the whole
            // position is sold instead of leaving dust.
            boolean isBelowDustRemain = isBelowDustStoploss(configSectionToUse, currencyPair, remaining, ticker.getHighestBid(), ticker, forcedBuyTimes);
            if (isBelowDustRemain) {
                soldOut = positionEntity.getTotalAmount();
            }

            // A sale amount below the minimum order value is refused with an error entry.
            boolean isBelowDust = isBelowDustStoploss(configSectionToUse, currencyPair, BigDecimal.valueOf(soldOut), ticker.getHighestBid(), ticker, forcedBuyTimes);
            if (isBelowDust) {
                StrategyDataEntity tpsStrategyDataEntity = new StrategyDataEntity(TradeSide.SELL, String.format(Locale.US, "SO%d TAKEPROFIT BELOW DUST", scaleOut));
                tpsStrategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(tpsStrategyDataEntity);
                return new ImmutablePair(false, BigDecimal.ZERO);
            }
            StrategyDataEntity takeProfitStrategyDataEntity = new StrategyDataEntity(TradeSide.SELL, String.format(Locale.US, "SO%d TAKEPROFIT", scaleOut));
            takeProfitStrategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(takeProfitStrategyDataEntity);
            // The base is stored only when a sale is returned, so a refused level keeps the base
            // unset.
            positionEntity.setOriginalAmount(orgPos);
            return new ImmutablePair(true, BigDecimalUtil.createBigDecimal(soldOut));
        } else {
            if (DisplayThrottle.tryNotifyLogged("scaleout", "Both SO take profit target and portion must be set", 5, logger)) {
                EvmeRoService.addNotification("Both SO take profit target and portion must be set");
            }
            return new ImmutablePair(false, BigDecimal.ZERO);
        }
    }

    /**
     * Scale-out stop loss mirrors getScaleOutTakeProfit, with slScaleoutTimes, slOriginalAmount
     * and a negative trigger. "4" and "-4" both mean -4, and the level fires when profit is
     * strictly below it, for example at -4.5.
     */
    public Pair<Boolean, BigDecimal> getScaleOutStopLoss(String currencyPair, double actualProfit, ConfigSection configSectionToUse, boolean sellAlreadyDecided, int forcedBuyTimes, Ticker ticker, PositionEntity positionEntity) {
        Boolean result = null;
        int stoplossScaleOut = positionEntity.getSlScaleoutTimes() + 1;
        String algorithm = strategyReader.getSoxStopLossTrigger(configSectionToUse, currencyPair, stoplossScaleOut, forcedBuyTimes);
        double stoplossPercentage = strategyReader.getSoxStopLossPortion(configSectionToUse, currencyPair, stoplossScaleOut, forcedBuyTimes);

        String infoString = "";
        if (sellAlreadyDecided) {
            return new ImmutablePair(false, BigDecimal.ZERO);
        } else if (!StringUtils.isBlank(algorithm) && !NumberUtils.isParsable(algorithm)) {
            String formula = algorithm;
            if (StringUtils.isNotBlank(formula)) {
                formula = formula.replace("P%", "" + actualProfit);
                ExpressionResult expressionResult = strategyCalculations.evaluateExpression(currencyPair, configSectionToUse, "SELL", formula);
                if (expressionResult.getType().equals(ValueKind.BOOLEAN)) {
                    result = (Boolean) expressionResult.getResult();
                    infoString = String.format(Locale.US, "F: %s", algorithm);
                } else if (expressionResult.getType().equals(ValueKind.DOUBLE)) {
                    // A formula's double result is taken as an absolute value and then negated, so
                    // formulas may return 4 or -4.
                    double triggerPerc = Math.abs(Util.roundToTwoDecimals((Double) expressionResult.getResult()));
                    if (triggerPerc == 0) {
                        return new ImmutablePair(false, BigDecimal.ZERO);
                    }
                    triggerPerc = triggerPerc * -1;
                    result = actualProfit < triggerPerc;
                    if (EvmeRoService.isAutoLeverageCalculation()) {
                        triggerPerc = triggerPerc * positionEntity.getLeverage().doubleValue();
                    }
                    infoString = String.format(Locale.US, "T: %s -- F: %s", Util.roundToTwoDecimals(triggerPerc), algorithm);
                }
            }
        } else {
            if (Math.abs(NumberUtils.toDouble(algorithm)) > 0) {
                result = actualProfit < Math.abs(NumberUtils.toDouble(algorithm)) * -1;
                infoString = String.format(Locale.US, "T: %s", Math.abs(NumberUtils.toDouble(algorithm)) * -1);
            }
        }

        if (result == null && stoplossPercentage == 0) {
            return new ImmutablePair(false, BigDecimal.ZERO);
        } else if (result != null && stoplossPercentage != 0) {

            StrategyDataEntity tslStrategyDataEntity = new StrategyDataEntity();
            tslStrategyDataEntity.setName("STATS-SOXSLFORMULA".replace("X", "" + stoplossScaleOut));
            tslStrategyDataEntity.setExtraInfo(infoString);
            positionEntity.getSellStrategies().add(tslStrategyDataEntity);

            if (!result) {
                return new ImmutablePair(false, BigDecimal.ZERO);
            }

            double orgPos = positionEntity.getSlOriginalAmount() == 0 ? positionEntity.getTotalAmount() : positionEntity.getSlOriginalAmount();
            double newPos = orgPos / 100 * stoplossPercentage;
            newPos = Math.min(newPos, positionEntity.getTotalAmount());
            ExchangeInfo exchangeInfo = evmeRoService.getAmountExchangeInfo(currencyPair);
            double soldOut = Util.roundToExchangeSize(BigDecimal.valueOf(newPos), exchangeInfo, ticker.getAmountPrecision()).doubleValue();
            BigDecimal remaining = BigDecimal.valueOf(positionEntity.getTotalAmount() - soldOut);
            boolean isBelowDustRemain = isBelowDustStoploss(configSectionToUse, currencyPair, remaining, ticker.getHighestBid(), ticker, forcedBuyTimes);
            if (isBelowDustRemain) {
                soldOut = positionEntity.getTotalAmount();
            }

            boolean isBelowDust = isBelowDustStoploss(configSectionToUse, currencyPair, BigDecimal.valueOf(soldOut), ticker.getHighestBid(), ticker, forcedBuyTimes);
            if (isBelowDust) {
                StrategyDataEntity tpsStrategyDataEntity = new StrategyDataEntity(TradeSide.SELL, String.format(Locale.US, "SO%d STOPLOSS BELOW DUST", stoplossScaleOut));
                tpsStrategyDataEntity.setError(true);
                positionEntity.getSellStrategies().add(tpsStrategyDataEntity);
                return new ImmutablePair(false, BigDecimal.ZERO);
            }

            StrategyDataEntity takeProfitStrategyDataEntity = new StrategyDataEntity(TradeSide.SELL, String.format(Locale.US, "SO%d STOPLOSS", stoplossScaleOut));
            takeProfitStrategyDataEntity.setMainStrategy(true);
            positionEntity.getSellStrategies().add(takeProfitStrategyDataEntity);
            positionEntity.setSlOriginalAmount(orgPos);

            return new ImmutablePair(true, BigDecimalUtil.createBigDecimal(soldOut));
        } else {
            if (DisplayThrottle.tryNotifyLogged("slscaleout", "Both SO stop loss trigger and portion must be set", 5, logger)) {
                EvmeRoService.addNotification("Both SO stop loss trigger and portion must be set");
            }
            return new ImmutablePair(false, BigDecimal.ZERO);
        }
    }

    /**
     * Adds drawdown, dynamic values and pending-order snapshots to the sell strategies, only with
     * advanced stats on. Stored drawdown stats are used when the update returns none. On
     * non-leverage exchanges they are shown only when their last-bought epoch second matches the
     * position's, read as UTC, so stats from an earlier position are not shown.
     */
    public void addDrawdownStats(ConfigSection configSectionToUse, PositionEntity positionEntity) {
        if (appPropertiesUtil.isDisplayAdvancedStats()) {
            StatsDDEntity statsDDEntity = repositoryService.updateDrawdownStats(evmeRoService.getTickers().get(positionEntity.getCurrencyPair()), positionEntity, false);
            if (statsDDEntity == null) {
                statsDDEntity = repositoryService.getDrawdownStats(positionEntity.getCurrencyPair());
            }

            boolean addData = EvmeRoService.isLeverageExchange() || statsDDEntity != null && statsDDEntity.getLastBoughtDate() == positionEntity.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);

            if (addData && statsDDEntity != null) {
                // The drawdown is the fall from peak to bottom relative to the peak, capped at 0.
                // For example, peak 10 and bottom -5 give (-5 - 10) / 10 = -1.5. A zero peak gives
                // a non-finite value that is shown as 0.
                double dd = Math.min(0D, (statsDDEntity.getLowestPerc() - statsDDEntity.getHighestPerc()) / statsDDEntity.getHighestPerc());
                String extraInfo = String.format(Locale.US, "PEAK: %.2f -- BOTTOM: %.2f -- DD: %.2f", statsDDEntity.getHighestPerc(), statsDDEntity.getLowestPerc(), NumberUtil.finiteOrZero(dd));
                StrategyDataEntity ddEntity = new StrategyDataEntity();
                ddEntity.setName("STATS-DD");
                ddEntity.setExtraInfo(extraInfo);
                positionEntity.getSellStrategies().add(ddEntity);
            }

            addDynamicValuesToStrategies(configSectionToUse, positionEntity, "SELL");
            updatePendingOrderData(positionEntity);
        }
    }

    /**
     * At most once per second per pair, while any SL, TSL or TPS exchange order is stored, the
     * position is saved as JSON under a "PENDINGUPDATE-" key.
     */
    private void updatePendingOrderData(PositionEntity positionEntity) {
        if (DisplayThrottle.tryAcquireSeconds("PENDINGUPDATE-" + positionEntity.getCurrencyPair(), 1)) {
            PendingOrderHistoryEntity slOrder = repositoryService.getPendingOrder(positionEntity.getCurrencyPair(), "SL");
            PendingOrderHistoryEntity tslOrder = repositoryService.getPendingOrder(positionEntity.getCurrencyPair(), "TSL");
            PendingOrderHistoryEntity tpsOrder = repositoryService.getPendingOrder(positionEntity.getCurrencyPair(), "TPS");
            if (slOrder != null || tslOrder != null || tpsOrder != null) {
                Util.saveUnaccountedData("PENDINGUPDATE-" + positionEntity.getCurrencyPair(), GsonProvider.getGsonFloatingPoint().toJson(positionEntity), true);
            }
        }
    }

    /**
     * Copies dynamic strategy values from GlobalState into the position's lists. A key matches
     * when it starts with the pair, the section's string form and the strategy type, or when it
     * contains "GLOBAL". BUY and REVERSAL fill buy strategies and SELL fills sell strategies,
     * while other types change nothing. An entry with the same name, ignoring case, is replaced
     * rather than duplicated.
     */
    public void addDynamicValuesToStrategies(ConfigSection configSectionToUse, ILogStrategies positionEntity, String strategyType) {
        if (appPropertiesUtil.isDisplayAdvancedStats()) {
            // Iterates over a copy, so changes to the global map during the loop do not affect
            // this pass.
            Map<String, StrategyDataEntity> dataMap = new ConcurrentHashMap<>(GlobalState.dynamicValuesDataMap);

            for (String key : dataMap.keySet()) {
                try {
                    if (key.startsWith(positionEntity.getCurrencyPair() + configSectionToUse + strategyType) || key.contains("GLOBAL")) {
                        switch (strategyType) {
                            case "BUY":
                            case "REVERSAL":
                                positionEntity.getBuyStrategies().removeIf(x -> x.getName().equalsIgnoreCase(dataMap.get(key).getName()));
                                positionEntity.getBuyStrategies().add(dataMap.get(key));
                                break;
                            case "SELL":
                                positionEntity.getSellStrategies().removeIf(x -> x.getName().equalsIgnoreCase(dataMap.get(key).getName()));
                                positionEntity.getSellStrategies().add(dataMap.get(key));
                                break;
                            default:
                                break;

                        }
                    }
                } catch (Exception e) {
                    logger.error("Error adding dynamic data {} -- {}", e.getMessage(), ExceptionUtils.getStackTrace(e));
                    logger.error("Error adding dynamic data key: {} value: {}", key, GsonProvider.getGsonFloatingPoint().toJson(dataMap));
                }
            }
        }
    }


    /**
     * On contract exchanges, an amount below one contract is dust. Otherwise the amount is rounded
     * to the exchange size and valued at the given price, then compared with the exchange minimum
     * divided by the configured leverage. For example, minimum 10 at leverage 5 becomes 2, so a
     * value of 1.5 is dust.
     */
    public boolean isBelowDust(ConfigSection configSectionToUse, String currencyPair, BigDecimal buyAmount, BigDecimal highestPrice, Ticker ticker, int forcedBuyTimes) {
        ExchangeInfo exchangeInfo = evmeRoService.getMinimumExchangeInfo(currencyPair);
        if (EvmeRoService.isContractsExchange()) {
            return buyAmount.compareTo(BigDecimal.ONE) < 0;
        }
        BigDecimal buyTotal = EvmeRoService.calculateValue(currencyPair, EvmeRoService.roundAmount(buyAmount, ticker, evmeRoService.getAmountExchangeInfo(currencyPair), false), highestPrice, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        double minValue = EvmeRoService.getMinOrderValue(ticker, exchangeInfo);
        double leverage = strategyReader.getBuyLeverage(configSectionToUse, currencyPair, forcedBuyTimes).doubleValue();
        if (leverage > 0) {
            minValue = minValue / leverage;
        }
        return buyTotal.doubleValue() < minValue;
    }

    /**
     * Same test without rounding the amount and without dividing the minimum by leverage.
     */
    public boolean isBelowDustSimple(String currencyPair, BigDecimal buyAmount, BigDecimal highestPrice, Ticker ticker) {
        ExchangeInfo exchangeInfo = evmeRoService.getMinimumExchangeInfo(currencyPair);

        if (EvmeRoService.isContractsExchange()) {
            return buyAmount.compareTo(BigDecimal.ONE) < 0;
        }

        BigDecimal buyTotal = EvmeRoService.calculateValue(currencyPair, buyAmount, highestPrice, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        double minValue = EvmeRoService.getMinOrderValue(ticker, exchangeInfo);
        return buyTotal.doubleValue() < minValue;
    }

    /**
     * Like isBelowDust, but rounds with the flag set to true; scale-outs use it to size remainders
     * and sales.
     */
    public boolean isBelowDustStoploss(ConfigSection configSectionToUse, String currencyPair, BigDecimal buyAmount, BigDecimal highestPrice, Ticker ticker, int forcedBuyTimes) {
        ExchangeInfo exchangeInfo = evmeRoService.getAmountExchangeInfo(currencyPair);
        ExchangeInfo exchangeInfoToCheck = evmeRoService.getMinimumExchangeInfo(currencyPair);
        if (EvmeRoService.isContractsExchange()) {
            return buyAmount.compareTo(BigDecimal.ONE) < 0;
        }

        BigDecimal buyTotal = EvmeRoService.calculateValue(currencyPair, EvmeRoService.roundAmount(buyAmount, ticker, exchangeInfo, true), highestPrice, BigDecimal.ZERO, BigDecimal.ZERO, ticker.getPositiveUnitConversionFactor());
        double minValue = EvmeRoService.getMinOrderValue(ticker, exchangeInfoToCheck);
        double leverage = strategyReader.getBuyLeverage(configSectionToUse, currencyPair, forcedBuyTimes).doubleValue();
        if (leverage > 0) {
            minValue = minValue / leverage;
        }
        return buyTotal.doubleValue() < minValue;
    }

    /**
     * Only on leverage exchanges with bracket data: the position is too large when it exceeds the
     * bracket's notional limit at the configured leverage divided by that leverage. For example, a
     * limit of 50000 at leverage 10 allows 5000.
     */
    public boolean isAboveLeverageLimit(ConfigSection configSectionToUse, String currencyPair, double totalPosition, int forcedBuyTimes) {
        BracketHolder holder = GlobalState.bracketsMap.get(currencyPair);
        double leverage = strategyReader.getBuyLeverage(configSectionToUse, currencyPair, forcedBuyTimes).doubleValue();
        if (EvmeRoService.isLeverageExchange() && holder != null) {
            return totalPosition > holder.getMaxNotional(leverage) / leverage;
        }
        return false;
    }

    /**
     * Returns (configured leverage exceeds the bracket maximum, bracket maximum), or (false, 0)
     * when the pair has no bracket data.
     */
    public Pair<Boolean, Double> getLeverageLimitInfo(ConfigSection configSectionToUse, String currencyPair, int forcedBuyTimes) {
        BracketHolder holder = GlobalState.bracketsMap.get(currencyPair);
        if (holder == null) {
            return new ImmutablePair<>(false, 0D);
        }
        boolean isAboveLeverage = strategyReader.getBuyLeverage(configSectionToUse, currencyPair, forcedBuyTimes).doubleValue() > holder.getMaxLeverage();
        return new ImmutablePair<>(isAboveLeverage, holder.getMaxLeverage());
    }

    /**
     * Places a pending sell, either automatically at average price plus the pending gain or at an
     * explicit newPrice with an optional amount. Automatic mode runs only with no start delay and
     * a loss-making position, when the wait-time or price-drop rule has been met. It also needs a
     * pending gain percentage. Every path needs a non-dust balance, and a pair blocked now or
     * within 10 seconds is skipped. It returns true once an order was attempted, even when no
     * order number came back.
     */
    public boolean createPendingOrder(ConfigSection configSectionToUse, String currencyPair, Ticker ticker, int boughtTimes, Optional<BigDecimal> newPrice, Optional<BigDecimal> totalAmount) {
        if (isCurrencyBlockedWithin(currencyPair, 10)) {
            return false;
        }

        boolean hasNewPriceValue = newPrice.isPresent();

        if (!hasNewPriceValue && evmeRoService.getWaitForDelay() > 0) {
            return false;
        }

        double pendingGainPercentage = strategyReader.getPendingGainPercentage(configSectionToUse, currencyPair);

        // With neither a wait time nor a price drop configured, automatic pending orders are off.
        if (!hasNewPriceValue
                && Math.abs(strategyReader.getPendingOrderWaitTime(configSectionToUse, currencyPair)) == 0
                && Math.abs(strategyReader.getPendingOrderPriceDrop(configSectionToUse, currencyPair)) == 0) {
            return false;
        }

        if (!hasNewPriceValue && pendingGainPercentage == 0) {
            if (DisplayThrottle.tryNotifyLogged("createpending", "Please set a pending_gain_percentage", 5, logger)) {
                EvmeRoService.addNotification("Please set a pending_gain_percentage");
            }
            return false;
        }

        try {
            CompleteBalance balanceData = evmeRoService.getCompleteBalances().get(Util.getCoinCurrency(currencyPair));
            if (balanceData == null || !balanceData.getDust().equals(DustState.FALSE) || !(balanceData.getAvailable().doubleValue() > 0)) {
                return false;
            }

            PositionHistoryEntity positionHistoryEntity = new PositionHistoryEntity();
            positionHistoryEntity.setHistoryType(HistoryType.PENDING_HISTORY);

            List<CachedTradeHistoryEntity> tradeHistory = evmeRoService.getTradeHistory(currencyPair);
            boolean combinePendings = strategyReader.isCombinePendingOrders(configSectionToUse, currencyPair);
            AverageCalculator averageCalculator = AverageCalculator.calculate(currencyPair, repositoryService, tradeHistory, balanceData, ticker, evmeRoService.getAmountExchangeInfo(currencyPair), evmeRoService.getMinimumExchangeInfo(currencyPair));
            double highestBid = ticker.getHighestBid().doubleValue();
            double curProfit = calculateProfitPercent(averageCalculator.getAvgPrice().doubleValue(), highestBid, averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());

            // Automatic pending orders apply only to positions currently at a loss, judged at the
            // highest bid.
            if (!hasNewPriceValue && curProfit >= 0) {
                return false;
            }

            boolean createPendingByTime = shouldCreatePendingByTime(configSectionToUse, currencyPair, averageCalculator.getLastBoughtDate());
            boolean createPendingByDrop = shouldCreatePendingByPriceDrop(configSectionToUse, currencyPair, curProfit);

            if (!createPendingByTime && !createPendingByDrop && !hasNewPriceValue) {
                return false;
            }

            // A 20-second block with a random 10-character owner, applied only on non-leverage
            // exchanges, keeps other paths off the pair while the order is built. The same owner
            // string is passed to placeSellOrder.
            BlockedCurrency currency = new BlockedCurrency(currencyPair, Util.getDateTime().plusSeconds(20), RandomStringUtils.randomAlphanumeric(10));

            if (!EvmeRoService.isLeverageExchange()) {
                blockCurrency(currency);
            }
            double pendingGainPercentageAdjusted = pendingGainPercentage;
            double fee = averageCalculator.getFee().doubleValue() / 100;

            // With leverage above 1, both the gain and the fee are divided by leverage to get a
            // price move. For example, gain 2 and fee 0.1 at leverage 2 become 1 and 0.0005.
            if (averageCalculator.getLeverage().doubleValue() > 1) {
                pendingGainPercentageAdjusted = pendingGainPercentage / averageCalculator.getLeverage().doubleValue();
                fee = fee / averageCalculator.getLeverage().doubleValue();
            }

            // For example, average 100, fee 0.1 and gain 2 without leverage give 1 + 0.001 + 0.02
            // = 1.021, a target of 102.1. While shorting it would be 1 - 0.001 - 0.02 = 0.979.
            double multiplier = 1 + fee + pendingGainPercentageAdjusted / 100;

            if (EvmeRoService.isShorting()) {
                multiplier = 1 - fee - pendingGainPercentageAdjusted / 100;
            }

            double newAvgPrice = averageCalculator.getAvgPrice().doubleValue() * multiplier;
            if (newPrice.isPresent()) {
                newAvgPrice = newPrice.get().doubleValue();
            }

            double newAvgPriceCurrentPrice = newAvgPrice;

            double profitPercentFromNewPrice = calculateProfitPercent(averageCalculator.getAvgPrice().doubleValue(), newAvgPrice, averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());
            double profitPercentFromHighest = calculateProfitPercent(averageCalculator.getAvgPrice().doubleValue(), ticker.getHighestBid().doubleValue(), averageCalculator.getFee().doubleValue(), averageCalculator.getLeverage().doubleValue());

            // When the current bid already gives more profit than the target, the stored profit
            // and display price use the bid; the order price stays at the target.
            if (profitPercentFromHighest > profitPercentFromNewPrice) {
                profitPercentFromNewPrice = profitPercentFromHighest;
                newAvgPriceCurrentPrice = ticker.getHighestBid().doubleValue();
            }
            double volume = getVolume24h(currencyPair);
            BigDecimal amount = balanceData.getAvailable();
            // The whole available balance is sold unless an explicit price came with an explicit
            // amount.
            if (hasNewPriceValue && totalAmount.isPresent()) {
                amount = totalAmount.get();
            }

            if (!hasNewPriceValue) {
                Map<String, List<OpenOrder>> exchangeOrders = evmeRoService.getOpenOrdersScheduled(currencyPair, Util.getExchangePair(currencyPair));
                List<OpenOrder> currentPairOpenOrders = new CopyOnWriteArrayList<>(exchangeOrders.getOrDefault(currencyPair, Collections.emptyList()));
                boolean cancelledExternal = false;
                // With combining on, open non-buy orders for the pair are cancelled and their
                // amounts added to this order. Each cancel is recorded as a synthetic buy through
                // cancelOrderHistory, and its stored pending record is deleted, so a single
                // pending order replaces them.
                if (combinePendings) {
                    for (OpenOrder openOrder : currentPairOpenOrders) {
                        if (!openOrder.getType().equalsIgnoreCase("buy")) {
                            GenericOrderType orderType = openOrder.getType().equalsIgnoreCase("buy") ? GenericOrderType.BID : GenericOrderType.ASK;
                            CancelOrderResult cancelOrderResult = evmeRoService.cancelOrder(currencyPair, openOrder.getOrderNumber(), true, orderType, true, true);
                            if (cancelOrderResult.getSuccess() == 1) {
                                amount = amount.add(openOrder.getAmount());
                                cancelledExternal = true;
                                cancelOrderHistory(currencyPair, openOrder);
                                PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getAllPendingHistoryData().stream()
                                        .filter(x -> x.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
                                        .findFirst().orElse(null);
                                if (pendingOrderHistoryEntity != null) {
                                    logger.info("Deleting pending stored data {} - {} - {} - {}", currencyPair, pendingOrderHistoryEntity.getOrderNumber(), pendingOrderHistoryEntity.getAmountUnfilled(), pendingOrderHistoryEntity.getPositionHistoryEntity().getTotalAmount());
                                    repositoryService.deletePendingOrder(pendingOrderHistoryEntity.getExchange(), pendingOrderHistoryEntity.getCurrencyPair(), pendingOrderHistoryEntity.getOrderNumber());
                                }
                            }
                            logger.info("{} - cancel order log - {}", currencyPair, cancelOrderResult);
                        }
                    }
                }
                if (cancelledExternal) {
                    // The combined average weights the held amount at its average with every
                    // non-buy order in the snapshot that has a positive average price. For
                    // example, 5 held at 100 and 5 cancelled at 110 give (500 + 550) / 10 = 105,
                    // and the target becomes 105 * 1.021 = 107.205.
                    LinkedHashMap<OpenOrder, BigDecimal> cancelledAvgMap = new LinkedHashMap<>();
                    currentPairOpenOrders.stream()
                            .filter(x -> !x.getType().equalsIgnoreCase("buy"))
                            .forEach(x -> {
                                BigDecimal avgPrice = BigDecimalUtil.createBigDecimal(getCancelledOrderAvgPrice(currencyPair, x));
                                if (avgPrice.compareTo(BigDecimal.ZERO) > 0) {
                                    cancelledAvgMap.put(x, avgPrice);
                                }
                            });
                    AverageCalculator cancelledCalculator = AverageCalculator.calculatePending(cancelledAvgMap);

                    double existingTotal = averageCalculator.getAvgPrice().doubleValue() * averageCalculator.getTotalAmount().doubleValue();
                    double existingTotalCancelled = cancelledCalculator.getAvgPrice().doubleValue() * cancelledCalculator.getTotalAmount().doubleValue();
                    double lastPaidAmount = averageCalculator.getTotalAmount().doubleValue() + cancelledCalculator.getTotalAmount().doubleValue();
                    double lastAvgPrice = (existingTotal + existingTotalCancelled) / lastPaidAmount;

                    newAvgPrice = lastAvgPrice * multiplier;
                    averageCalculator = AverageCalculator.generate(lastAvgPrice, lastPaidAmount, lastAvgPrice * lastPaidAmount);
                }
            }

            BigDecimal newAvgPriceBD = BigDecimal.valueOf(newAvgPrice);
            newAvgPriceBD = roundPrice(currencyPair, newAvgPriceBD);
            BigDecimal newAvgPriceBDDisplay = BigDecimal.valueOf(newAvgPriceCurrentPrice);
            newAvgPriceBDDisplay = roundPrice(currencyPair, newAvgPriceBDDisplay);

            positionHistoryEntity.setCurrencyPair(currencyPair);
            positionHistoryEntity.setCurrentPrice(newAvgPriceBDDisplay.doubleValue());
            positionHistoryEntity.setProfit(profitPercentFromNewPrice);
            positionHistoryEntity.setAverageCalculator(averageCalculator);
            List<StrategyDataEntity> strategyEntities = new ArrayList<>();
            StrategyDataEntity strategyEntity = new StrategyDataEntity(TradeSide.SELL, StrategyType.PENDING.name());
            strategyEntity.setCurrentValue(pendingGainPercentage);
            strategyEntities.add(strategyEntity);
            positionHistoryEntity.setSellStrategies(strategyEntities);
            positionHistoryEntity.setVolume(volume);

            // On leverage exchanges, a stored pending_sell with the same gain percentage means
            // nothing changed, so no new order is made. A different gain cancels the old order
            // first; its record is deleted only when the cancel succeeds.
            if (EvmeRoService.isLeverageExchange()) {
                PendingOrderHistoryEntity pendingSellOrderData = repositoryService.getPendingOrder(currencyPair, "pending_sell");
                if (pendingSellOrderData != null && pendingSellOrderData.getPositionHistoryEntity().getSellStrategies().get(0).getCurrentValue() == pendingGainPercentage) {
                    return false;
                }
                if (pendingSellOrderData != null && pendingSellOrderData.getPositionHistoryEntity().getSellStrategies().get(0).getCurrentValue() != pendingGainPercentage) {
                    GenericOrderType orderType = EvmeRoService.isShorting() ? GenericOrderType.BID : GenericOrderType.ASK;
                    CancelOrderResult cancelOrderResult = evmeRoService.cancelOrder(currencyPair, pendingSellOrderData.getOrderNumber(), true, orderType, false, false);
                    if (cancelOrderResult.getSuccess() == 1) {
                        repositoryService.deletePendingOrder(pendingSellOrderData.getExchange(), pendingSellOrderData.getCurrencyPair(), pendingSellOrderData.getOrderNumber());
                    }
                }
            }

            logger.info("Creating pending order for {} with price {} and amount {} -- avg price: {}", currencyPair, newAvgPriceBD, amount, positionHistoryEntity.getAvgPrice());

            OrderResult orderResult = evmeRoService.placeSellOrder(positionHistoryEntity, averageCalculator.getAvgPrice(), newAvgPriceBD, amount, averageCalculator.isCrossMargin(), averageCalculator.getLeverage(), SellMode.PENDING, appPropertiesUtil.getSellOrderTypeOrTime(), currency.getBlockedBy());
            logger.debug("{} pending result {}", currencyPair, GsonProvider.getGson().toJson(orderResult));
            // Only a real order number is stored as "pending_sell"; storing it also clears
            // GlobalState.pendingComplete.
            if (StringUtils.isNotBlank(orderResult.getOrderNumber()) && !orderResult.getOrderNumber().equals("0")) {
                repositoryService.savePendingOrder(orderResult, positionHistoryEntity, "pending_sell", currencyPair);
                GlobalState.pendingComplete = false;
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            return false;
        }
        return true;
    }


    /**
     * Rounds by the price step from exchange info when present, otherwise up to the ticker's price
     * precision, otherwise up to 8 decimals. For example, precision 2 turns 95.1234 into 95.13.
     */
    public BigDecimal roundPrice(String currencyPair, BigDecimal newPrice) {
        BigDecimal newAvgPriceBD = newPrice;
        ExchangeInfo exchangeInfo = evmeRoService.getPriceExchangeInfo(currencyPair);
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        if (exchangeInfo != null) {
            newAvgPriceBD = Util.roundToStep(newAvgPriceBD, exchangeInfo.getSize());
        } else if (ticker != null && ticker.getPricePrecision() > 0) {
            newAvgPriceBD = newAvgPriceBD.setScale(ticker.getPricePrecision(), RoundingMode.UP);
        } else {
            newAvgPriceBD = newAvgPriceBD.setScale(8, RoundingMode.UP);
        }
        return newAvgPriceBD;
    }

    /**
     * Records the amount returned by a cancelled sell as a buy at that order's average price, so
     * the position average includes it. On leverage exchanges the trade history is refreshed from
     * the exchange instead. A non-positive average price records nothing.
     */
    public void cancelOrderHistory(String currencyPair, OpenOrder openOrder) {
        if (EvmeRoService.isLeverageExchange()) {
            repositoryService.refreshTradeHistory(currencyPair, true);
            return;
        }
        BigDecimal avgPrice = getCancelledOrderAvgPrice(currencyPair, openOrder);

        if (avgPrice.compareTo(BigDecimal.ZERO) <= 0) {
            logger.info("{} No avg price for cancelled order {}", currencyPair, avgPrice);
            return;
        }

        if (EvmeRoService.isTestMode()) {
            // Test mode keeps the synthetic trade in its own table; the "-cancelled" suffix keeps
            // its id apart from the real order number.
            TradeHistory tradeHistory = new TradeHistory(Util.getDateTime(), avgPrice, openOrder.getAmount(), avgPrice.multiply(openOrder.getAmount()), BigDecimal.ZERO, openOrder.getOrderNumber() + "-cancelled", "buy");
            TestModeTradeHistoryEntity testModeTradeHistoryEntity = new TestModeTradeHistoryEntity(currencyPair, tradeHistory);
            List<TestModeTradeHistoryEntity> buyEntities = Collections.singletonList(testModeTradeHistoryEntity);
            repositoryService.saveTestModeTradeHistory(buyEntities);
        } else {
            CachedTradeHistoryEntity cachedBuyEntity = new CachedTradeHistoryEntity(currencyPair, Util.getDateTimeSeconds(), avgPrice, openOrder.getAmount(), avgPrice.multiply(openOrder.getAmount()), BigDecimal.ZERO, openOrder.getOrderNumber() + "-cancelled", "buy");
            List<CachedTradeHistoryEntity> buyEntities = Collections.singletonList(cachedBuyEntity);
            repositoryService.saveTradeHistory(buyEntities, EvmeRoService.isTestMode());
            repositoryService.refreshTradeHistory(currencyPair, true);
        }
    }

    /**
     * Estimates the price originally paid for an open order. For a non-buy order the default fee
     * is stripped from the rate: rate 102.1 with fee 0.1 gives 102.1 * 100 / 100.1, about 101.998.
     * The newest matching stored pending record, with a blank or equal last-buy number, overrides
     * that with its stored average price.
     */
    public BigDecimal getCancelledOrderAvgPrice(String currencyPair, OpenOrder openOrder) {
        double fee = new AverageCalculator(true).getFee().doubleValue();
        if (openOrder.getType().equalsIgnoreCase("buy")) {
            fee = 0;
        }
        double newPrice = openOrder.getRate().doubleValue() * 100 / (100 + fee);
        PendingOrderHistoryEntity pendingOrderHistoryEntity = repositoryService.getAllPendingHistoryData().stream()
                .sorted(Comparator.comparing(PendingOrderHistoryEntity::getDate, Comparator.reverseOrder()))
                .filter(x -> x.getOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
                .filter(x -> StringUtils.isBlank(x.getPositionHistoryEntity().getLastBuyOrderNumber()) || x.getPositionHistoryEntity().getLastBuyOrderNumber().equalsIgnoreCase(openOrder.getOrderNumber()))
                .findFirst().orElse(null);
        if (pendingOrderHistoryEntity != null) {
            newPrice = pendingOrderHistoryEntity.getPositionHistoryEntity().getAvgPrice();
        }

        BigDecimal avgPrice;
        try {
            // BigDecimal.valueOf rejects NaN and infinite doubles; the error is logged with the
            // pair and rethrown.
            avgPrice = BigDecimal.valueOf(newPrice);
        } catch (Exception e) {
            logger.error("Error getting pending avg price {} - {}", currencyPair, newPrice);
            throw e;
        }
        return avgPrice;
    }

    /**
     * Persists the processed flag, then mirrors it into the in-memory signal map, which must
     * already contain the signal's id.
     */
    public void markSignalProcessed(TradeSignalEntity signalEntity) {
        if (signalEntity != null) {
            signalEntity.setProcessed(true);
            repositoryService.saveTradeSignal(signalEntity);
            logger.info("Signal {} marked processed", signalEntity.getId());
            EvmeRoService.getTradeSignals().get(signalEntity.getId()).setProcessed(true);
        }
    }

    public boolean isShutOutOfFullDcaList(String currencyPair, List<String> delayedCoins, int dcaBoughtTimes) {

        // The list counts as full when it holds at least the DCA maximum plus dcaBoughtTimes
        // coins. For example, with maximum 3 and 1 extra, 4 enabled coins fill it.
        boolean fullDcaList = dcaEnabledCoins.size() >= strategyReader.getMaxTradingPairs(ConfigSection.DCA) + dcaBoughtTimes;

        boolean shutOut = false;
        // A pair is shut out only when a DCA maximum is set, the pair is not yet enabled, the list
        // is full, and its coin is not in delayedCoins.
        if (strategyReader.getMaxTradingPairs(ConfigSection.DCA) > 0) {
            shutOut = !dcaEnabledCoins.containsKey(currencyPair) && fullDcaList && !delayedCoins.contains(Util.getCoinCurrency(currencyPair));
        }

        // Refreshing the seen time of an enabled pair keeps refreshDcaEnabledCoins from dropping
        // it as unseen.
        if (dcaEnabledCoins.containsKey(currencyPair)) {
            dcaEnabledCoins.put(currencyPair, Util.getDateTime());
        }


        return shutOut;
    }

    /**
     * Persists the remaining keys right away so a restart does not bring the removed pair back.
     */
    public void removeDcaEnabledCoin(String currencyPair) {
        if (dcaEnabledCoins.containsKey(currencyPair)) {
            dcaEnabledCoins.remove(currencyPair);
            SettingEntity settingEntity = new SettingEntity();
            settingEntity.setName(ConfigKey2.DCA_ENABLED_COINS);
            settingEntity.setValue(String.join(",", dcaEnabledCoins.keySet()));
            repositoryService.saveSetting(LogCategory.STORAGE, settingEntity);
            logger.debug("Removed {} as a DCA enabled coin as it was sold or is present in PBL", currencyPair);
        }
    }


    /**
     * Does nothing but clear the list when no DCA maximum is set. With refreshFromDb true, it
     * drops coins unseen for two minutes, but only after ten minutes of uptime and more than three
     * passes. It then adds DCA positions at or above the starting buy count until the limit is
     * reached, and saves when anything changed. With false, it merges the saved list into memory,
     * marking each coin as seen now.
     */
    public void refreshDcaEnabledCoins(boolean refreshFromDb, int dcaBuyTimes) {

        if (strategyReader.getMaxTradingPairs(ConfigSection.DCA) > 0) {
            if (refreshFromDb) {
                boolean dcaCoinsChanged = dcaEnabledCoins.entrySet().removeIf(entry -> {
                    boolean remove = evmeRoService.getUpTime().plusMinutes(10).isBefore(Util.getDateTime()) && entry.getValue().isBefore(Util.getDateTime().minusMinutes(2)) && GlobalState.totalPasses > 3;
                    if (remove) {
                        logger.info("Removed {} as a DCA enabled coin as it has not been seen in your DCA list for 2 minutes, passes {}", entry.getKey(), GlobalState.totalPasses);
                    }
                    return remove;
                });
                List<PositionEntity> positionEntityList = new ArrayList<PositionEntity>(repositoryService.getPositions(PairCategory.DCA));
                int initialDcaLevel = strategyReader.getMaxTradingPairsBuyTimesStartCount();
                for (PositionEntity positionEntity : positionEntityList) {
                    // The limit matches isShutOutOfFullDcaList: the DCA maximum plus the extra
                    // buy-times allowance.
                    if (dcaEnabledCoins.size() >= strategyReader.getMaxTradingPairs(ConfigSection.DCA) + dcaBuyTimes) {
                        break;
                    }
                    if (!dcaEnabledCoins.containsKey(positionEntity.getCurrencyPair()) && positionEntity.getBoughtTimes() >= initialDcaLevel) {
                        dcaEnabledCoins.put(positionEntity.getCurrencyPair(), Util.getDateTime());
                        logger.info("Added {} as a DCA enabled coin, all coins now {}", positionEntity.getCurrencyPair(), String.join(";", dcaEnabledCoins.keySet()));
                        dcaCoinsChanged = true;
                    }
                }
                if (dcaCoinsChanged) {
                    SettingEntity settingEntity = new SettingEntity();
                    settingEntity.setName(ConfigKey2.DCA_ENABLED_COINS);
                    settingEntity.setValue(String.join(",", dcaEnabledCoins.keySet()));
                    repositoryService.saveSetting(LogCategory.STORAGE, settingEntity);
                }
            } else {
                SettingEntity settingEntity = repositoryService.getSetting(ConfigKey2.DCA_ENABLED_COINS);
                if (settingEntity != null && StringUtils.isNotBlank(settingEntity.getValue())) {
                    for (String entry : settingEntity.getValue().split(",")) {
                        dcaEnabledCoins.put(entry, Util.getDateTime());
                    }
                }
                if (dcaEnabledCoins.size() > 0 && !dcaInfoLogged) {
                    dcaInfoLogged = true;
                    logger.info("These were your last DCA enabled coins {}", String.join(";", dcaEnabledCoins.keySet()));
                }
            }
        } else {
            dcaEnabledCoins.clear();
        }
    }

    /**
     * Price-rise stop-on-move with hysteresis. triggerPairChange is compared directly with the absolute
     * trigger values, and entry must be at least exit. Example: entry 5, exit 2 turns on at 5 or
     * above and off at 2 or below. State is stored per section and pair and reset when the
     * settings or market change.
     */
    public Pair<Boolean, SOMTrigger> getSomPriceRiseTrigger(ConfigSection configSectionToUse, String currencyPair, String triggerPair, double triggerPairChange) {
        SOMTrigger somTrigger = appPropertiesUtil.getSomPriceRise().getOrDefault(configSectionToUse.name() + currencyPair, new SOMTrigger());

        double somEntryTrigger = Math.abs(strategyReader.getPriceRiseTrigger(configSectionToUse));
        double somExitTrigger = Math.abs(strategyReader.getPriceRiseRecoverTrigger(configSectionToUse));
        StopLossMode somAction = strategyReader.getPriceRiseTriggerAction(configSectionToUse);

        boolean triggerIsValid = false;
        if (somEntryTrigger > 0 || somExitTrigger > 0) {
            triggerIsValid = true;
            if (somEntryTrigger == 0 || somExitTrigger == 0) {
                if (DisplayThrottle.tryNotifyLogged("invalidrisetrigger", "Both price rise and price rise recover trigger needs to be set", 5, logger)) {
                    EvmeRoService.addNotification("Both price rise and price rise recover trigger needs to be set");
                }
                triggerIsValid = false;
            } else if (somEntryTrigger < somExitTrigger) {
                if (DisplayThrottle.tryNotifyLogged("invalidrisetrigger", "Price rise trigger cannot be lower than rise recover trigger", 5, logger)) {
                    EvmeRoService.addNotification("Price rise trigger cannot be lower than rise recover trigger");
                }
                triggerIsValid = false;
            }
        }

        // Stored state survives only while the entry and exit values, trigger market and validity
        // are unchanged; any change resets it and saves the storage settings.
        boolean triggerIsEqual = somTrigger.isEnabled() && somTrigger.getEntry() == somEntryTrigger && somTrigger.getExit() == somExitTrigger && somTrigger.getTriggerMarket().equalsIgnoreCase(triggerPair) && triggerIsValid;
        if (!triggerIsEqual && somTrigger.isEnabled()) {
            appPropertiesUtil.getSomPriceRise().put(configSectionToUse.name() + currencyPair, new SOMTrigger());
            appPropertiesUtil.saveStorageSettings();
            somTrigger = new SOMTrigger();
        }

        // Turns on when the trigger market's change reaches the entry value, and records the
        // values and action it was turned on with.
        if (!somTrigger.isEnabled() && triggerIsValid && !Double.isNaN(triggerPairChange) && triggerPairChange >= somEntryTrigger) {
            somTrigger.setAction(somAction);
            somTrigger.setTriggerMarket(triggerPair);
            somTrigger.setEntry(somEntryTrigger);
            somTrigger.setExit(somExitTrigger);
            somTrigger.setEnabled(true);
            appPropertiesUtil.getSomPriceRise().put(configSectionToUse.name() + currencyPair, somTrigger);
            appPropertiesUtil.saveStorageSettings();
        }

        // Turns off when the change falls to the exit value or below; values between exit and
        // entry keep the current state.
        if (somTrigger.isEnabled() && triggerIsValid && !Double.isNaN(triggerPairChange) && triggerPairChange <= somExitTrigger) {
            appPropertiesUtil.getSomPriceRise().put(configSectionToUse.name() + currencyPair, new SOMTrigger());
            appPropertiesUtil.saveStorageSettings();
            somTrigger = new SOMTrigger();
        }
        return new ImmutablePair<>(somTrigger.isEnabled(), somTrigger);
    }

    /**
     * Mirror of the price-rise trigger for falls, with both values made negative. With drop 5 and
     * recover 2, entry is -5 and exit -2: a change of -5.5 turns it on, and -1.8 turns it off. The
     * entry must be at or below the exit, else the setup is reported invalid.
     */
    public Pair<Boolean, SOMTrigger> getSomPriceDropTrigger(ConfigSection configSectionToUse, String currencyPair, String triggerPair, double triggerPairChange) {
        SOMTrigger somTrigger = appPropertiesUtil.getSomPriceDrop().getOrDefault(configSectionToUse.name() + currencyPair, new SOMTrigger());
        StopLossMode somAction = strategyReader.getPriceDropTriggerAction(configSectionToUse);
        double somEntryTrigger = Math.abs(strategyReader.getPriceDropTrigger(configSectionToUse)) * -1.0D;
        double somExitTrigger = Math.abs(strategyReader.getPriceDropRecoverTrigger(configSectionToUse)) * -1.0D;

        boolean triggerIsValid = false;
        if (Math.abs(somEntryTrigger) > 0 || Math.abs(somExitTrigger) > 0) {
            triggerIsValid = true;
            if (Math.abs(somEntryTrigger) == 0 || Math.abs(somExitTrigger) == 0) {
                if (DisplayThrottle.tryNotifyLogged("invaliddroptrigger", "Both price drop and price drop recover trigger needs to be set", 5, logger)) {
                    EvmeRoService.addNotification("Both price drop and price drop recover trigger needs to be set");
                }
                triggerIsValid = false;
            } else if (somEntryTrigger > somExitTrigger) {
                if (DisplayThrottle.tryNotifyLogged("invaliddroptrigger", "Price drop trigger cannot be higher than drop recover trigger", 5, logger)) {
                    EvmeRoService.addNotification("Price drop trigger cannot be higher than drop recover trigger");
                }
                triggerIsValid = false;
            }
        }

        boolean triggerIsEqual = somTrigger.isEnabled() && somTrigger.getEntry() == somEntryTrigger && somTrigger.getExit() == somExitTrigger && somTrigger.getTriggerMarket().equalsIgnoreCase(triggerPair) && triggerIsValid;
        if (!triggerIsEqual && somTrigger.isEnabled()) {
            appPropertiesUtil.getSomPriceDrop().put(configSectionToUse.name() + currencyPair, new SOMTrigger());
            appPropertiesUtil.saveStorageSettings();
            somTrigger = new SOMTrigger();
        }

        if (!somTrigger.isEnabled() && triggerIsValid && !Double.isNaN(triggerPairChange) && triggerPairChange <= somEntryTrigger) {
            somTrigger.setAction(somAction);
            somTrigger.setTriggerMarket(triggerPair);
            somTrigger.setEntry(somEntryTrigger);
            somTrigger.setExit(somExitTrigger);
            somTrigger.setEnabled(true);
            appPropertiesUtil.getSomPriceDrop().put(configSectionToUse.name() + currencyPair, somTrigger);
            appPropertiesUtil.saveStorageSettings();
        }

        if (somTrigger.isEnabled() && triggerIsValid && !Double.isNaN(triggerPairChange) && triggerPairChange >= somExitTrigger) {
            appPropertiesUtil.getSomPriceDrop().put(configSectionToUse.name() + currencyPair, new SOMTrigger());
            appPropertiesUtil.saveStorageSettings();
            somTrigger = new SOMTrigger();
        }
        return new ImmutablePair<>(somTrigger.isEnabled(), somTrigger);
    }

    /**
     * Turns on after a run of buys and off after a run of sells. Runs are counted across every
     * order history row, newest first, not only this pair's; the state is stored per section and
     * pair. Rows sharing an order number are counted once, so partial fills of one order are not
     * counted twice.
     */
    public Pair<Boolean, SOMTrigger> getSomConsecutiveTrigger(ConfigSection configSectionToUse, String currencyPair) {
        SOMTrigger somTrigger = appPropertiesUtil.getSomConsecutive().getOrDefault(configSectionToUse.name() + currencyPair, new SOMTrigger());
        StopLossMode somAction = strategyReader.getConsecutiveBuyTriggerAction(configSectionToUse);
        double somEntryTrigger = Math.abs(strategyReader.getConsecutiveBuyTrigger(configSectionToUse));
        double somExitTrigger = Math.abs(strategyReader.getConsecutiveSellTrigger(configSectionToUse));

        boolean triggerIsValid = false;
        if (somEntryTrigger > 0 || somExitTrigger > 0) {
            triggerIsValid = true;
            if (somEntryTrigger == 0 || somExitTrigger == 0) {
                if (DisplayThrottle.tryNotifyLogged("invalidconstrigger", "Both consecutive buy and consecutive sell trigger needs to be set", 5, logger)) {
                    EvmeRoService.addNotification("Both consecutive buy and consecutive sell trigger needs to be set");
                }
                triggerIsValid = false;
            } else if (somEntryTrigger < somExitTrigger) {
                if (DisplayThrottle.tryNotifyLogged("invalidconstrigger", "Consecutive buy trigger cannot be lower than consecutive sell trigger", 5, logger)) {
                    EvmeRoService.addNotification("Consecutive buy trigger cannot be lower than consecutive sell trigger");
                }
                triggerIsValid = false;
            }
        }

        boolean triggerIsEqual = somTrigger.isEnabled() && somTrigger.getEntry() == somEntryTrigger && somTrigger.getExit() == somExitTrigger && triggerIsValid;
        if (!triggerIsEqual && somTrigger.isEnabled()) {
            appPropertiesUtil.getSomConsecutive().put(configSectionToUse.name() + currencyPair, new SOMTrigger());
            appPropertiesUtil.saveStorageSettings();
            somTrigger = new SOMTrigger();
        }

        if (triggerIsValid && !somTrigger.isEnabled()) {
            List<OrderHistoryEntity> orderHistoryEntityList = repositoryService.getAllOrderHistoryData();
            orderHistoryEntityList.sort(Comparator.comparing(OrderHistoryEntity::getDate, Comparator.reverseOrder()));
            int consecutiveBuys = 0;
            String lastOrderNumber = "";
            for (OrderHistoryEntity orderHistoryEntity : orderHistoryEntityList) {
                if (orderHistoryEntity.getType().equalsIgnoreCase("sell")) {
                    break;
                }
                if (!orderHistoryEntity.getOrderNumber().equals(lastOrderNumber)) {
                    consecutiveBuys++;
                    lastOrderNumber = orderHistoryEntity.getOrderNumber();
                }
            }
            // Counts are compared with the absolute configured values, so entry 5 needs five
            // distinct buy orders since the latest sell.
            if (consecutiveBuys >= somEntryTrigger) {
                somTrigger.setAction(somAction);
                somTrigger.setEntry(somEntryTrigger);
                somTrigger.setExit(somExitTrigger);
                somTrigger.setEnabled(true);
                appPropertiesUtil.getSomConsecutive().put(configSectionToUse.name() + currencyPair, somTrigger);
                appPropertiesUtil.saveStorageSettings();
            }
        }

        // Runs in the same call after turning on; the newest row is then a buy, so the sell count
        // is 0 and the trigger stays on.
        if (triggerIsValid && somTrigger.isEnabled()) {
            List<OrderHistoryEntity> orderHistoryEntityList = repositoryService.getAllOrderHistoryData();
            orderHistoryEntityList.sort(Comparator.comparing(OrderHistoryEntity::getDate, Comparator.reverseOrder()));
            int consecutiveSells = 0;
            String lastOrderNumber = "";
            for (OrderHistoryEntity orderHistoryEntity : orderHistoryEntityList) {
                if (orderHistoryEntity.getType().equalsIgnoreCase("buy")) {
                    break;
                }
                if (!orderHistoryEntity.getOrderNumber().equals(lastOrderNumber)) {
                    consecutiveSells++;
                    lastOrderNumber = orderHistoryEntity.getOrderNumber();
                }
            }
            if (consecutiveSells >= somExitTrigger) {
                appPropertiesUtil.getSomConsecutive().put(configSectionToUse.name() + currencyPair, new SOMTrigger());
                appPropertiesUtil.saveStorageSettings();
                somTrigger = new SOMTrigger();
            }
        }
        return new ImmutablePair<>(somTrigger.isEnabled(), somTrigger);
    }

    /**
     * Stops trading for a section after a run of stop-loss sales, for a timeout in minutes. For
     * example, with entry 3 and timeout 30, three stop-loss sales in a row turn it on, and 30
     * minutes later it reports off.
     */
    public Pair<Boolean, SOMTrigger> getSomConsecutiveStopTrigger(ConfigSection configSectionToUse) {
        SOMTrigger somTrigger = appPropertiesUtil.getSomConsecutiveStop().getOrDefault(configSectionToUse.name(), new SOMTrigger());
        StopLossMode somAction = strategyReader.getConsecutiveStopLossTriggerAction(configSectionToUse);
        double somEntryTrigger = Math.abs(strategyReader.getConsecutiveStopLossTrigger(configSectionToUse));
        double somExitTrigger = Math.abs(strategyReader.getConsecutiveStopLossTimeout(configSectionToUse));

        boolean triggerIsValid = false;
        if (somEntryTrigger > 0 || somExitTrigger > 0) {
            triggerIsValid = true;
            if (somEntryTrigger == 0 || somExitTrigger == 0) {
                if (DisplayThrottle.tryNotifyLogged("invalidconstrigger", "Both consecutive stop trigger and consecutive stop timeout needs to be set", 5, logger)) {
                    EvmeRoService.addNotification("Both consecutive stop trigger and consecutive stop timeout needs to be set");
                }
                triggerIsValid = false;
            }
        }

        boolean triggerIsEqual = somTrigger.isEnabled() && somTrigger.getEntry() == somEntryTrigger && somTrigger.getExit() == somExitTrigger && triggerIsValid;
        if (!triggerIsEqual && somTrigger.isEnabled()) {
            appPropertiesUtil.getSomConsecutiveStop().put(configSectionToUse.name(), new SOMTrigger());
            appPropertiesUtil.saveStorageSettings();
            somTrigger = new SOMTrigger();
        }

        if (triggerIsValid) {
            List<PositionHistoryEntity> positionHistoryEntities = new ArrayList<>(repositoryService.getHistory(HistoryType.SELL_HISTORY));
            positionHistoryEntities.sort(Comparator.comparing(PositionHistoryEntity::getSoldDate, Comparator.reverseOrder()));
            int consecutiveStops = 0;
            String lastOrderNumber = "";
            for (PositionHistoryEntity positionHistoryEntity : positionHistoryEntities) {
                // The run ends at the first sale whose strategies lack "STOPLOSS", or at a
                // trailing stop loss closed in profit. "TRAILING STOPLOSS" contains "STOPLOSS", so
                // losing trailing stops extend the run.
                if (!positionHistoryEntity.getFlatSellStrategies().contains("STOPLOSS") || positionHistoryEntity.getFlatSellStrategies().contains("TRAILING STOPLOSS") && positionHistoryEntity.getProfit() > 0) {
                    break;
                }
                if (!positionHistoryEntity.getSoldOrderNumber().equals(lastOrderNumber)) {
                    consecutiveStops++;
                    lastOrderNumber = positionHistoryEntity.getSoldOrderNumber();
                }
            }
            if (!somTrigger.isEnabled()) {
                if (consecutiveStops >= somEntryTrigger) {
                    somTrigger.setAction(somAction);
                    somTrigger.setEntry(somEntryTrigger);
                    somTrigger.setExit(somExitTrigger);
                    somTrigger.setEnabled(true);
                    somTrigger.setEnabledTime(Util.getDateTimeSeconds());
                    appPropertiesUtil.getSomConsecutiveStop().put(configSectionToUse.name(), somTrigger);
                    appPropertiesUtil.saveStorageSettings();
                }
            } else {
                // After the timeout this call reports off. The stored state is reset only when the
                // run has fallen below the entry count; otherwise it stays stored and each later
                // call again reports off because the timeout has passed.
                if (Util.getDateTimeSeconds() - somTrigger.getEnabledTime() >= somExitTrigger * 60) {
                    somTrigger = new SOMTrigger();
                    if (consecutiveStops < somEntryTrigger) {
                        appPropertiesUtil.getSomConsecutiveStop().put(configSectionToUse.name(), somTrigger);
                        appPropertiesUtil.saveStorageSettings();
                    }
                }
            }
        }
        return new ImmutablePair<>(somTrigger.isEnabled(), somTrigger);
    }

    /**
     * Limits how long a triggered strategy may act, with timeout in seconds. Year 9999 is a marker
     * meaning "not triggered last pass". Example with timeout 60: false at second 0 stores the
     * marker, true at second 5 opens a window until second 65, and true at second 70 is blocked as
     * PASSED. A true with no earlier false is blocked as MISSED. Returns true when blocked; a
     * bought date in the future always gives false.
     */
    public boolean checkStrategyPeriod(String currencyPair, int timeout, boolean isTriggered, TradeSide tradeSide, List<StrategyDataEntity> strategyDataEntities, LocalDateTime boughtDate, Map<String, LocalDateTime> validUntilData) {

        if (timeout > 0) {
            if (boughtDate != null && boughtDate.isAfter(Util.getDateTime())) {
                return false;
            }

            LocalDateTime validUntil = validUntilData.get(currencyPair);
            // Only the first triggered pass after the marker opens the window; later triggered
            // passes keep the stored end time.
            if (isTriggered && validUntil != null && validUntil.getYear() == 9999) {
                validUntil = Util.getDateTime().plusSeconds(timeout);
                validUntilData.put(currencyPair, validUntil);
            } else if (!isTriggered) {
                validUntil = LocalDateTime.of(9999, 1, 1, 0, 0);
                validUntilData.put(currencyPair, validUntil);
            }
            if (isTriggered) {
                if (validUntil == null) {
                    StrategyDataEntity strategyEntity = new StrategyDataEntity(tradeSide, tradeSide.name() + " STRATEGY PERIOD MISSED");
                    strategyEntity.setError(true);
                    strategyDataEntities.add(strategyEntity);
                    return true;
                } else if (validUntil.isBefore(Util.getDateTime())) {
                    StrategyDataEntity strategyEntity = new StrategyDataEntity(tradeSide, tradeSide.name() + " STRATEGY PERIOD PASSED");
                    strategyEntity.setError(true);
                    strategyDataEntities.add(strategyEntity);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a buy notice when the formula is true, throttled per formula and pair with the
     * configured delay as the window. A formula without a delay is reported as a configuration
     * error and not evaluated.
     */
    public void checkBuyNotification(String currencyPair, ConfigSection strategyToUse, int currentBoughtTimes) {
        String formula = getStrategyReader().getBuyNotificationFormula(strategyToUse, currencyPair, currentBoughtTimes);
        int timeout = getStrategyReader().getBuyNotificationDelay(strategyToUse, currencyPair, currentBoughtTimes);

        if (StringUtils.isNotBlank(formula)) {
            if (timeout == 0) {
                String timeoutMessage = "Buy notification timeout is required";
                if (DisplayThrottle.tryNotifyLogged("buynotificationerror", timeoutMessage, 5, logger)) {
                    EvmeRoService.addNotification(timeoutMessage);
                    messagingService.sendNotice(NotificationChannel.ALL, timeoutMessage, true);
                }
                return;
            }

            boolean isTriggered = strategyCalculations.evaluateFormula(currencyPair, strategyToUse, "BUY", formula);

            if (isTriggered) {
                String message = String.format("%s is ready to buy\nFormula:%s", currencyPair, formula);
                if (DisplayThrottle.tryNotifyLogged(formula + currencyPair + "buynotification", message, timeout, logger)) {
                    EvmeRoService.addNotification(message);
                    messagingService.sendNotice(NotificationChannel.ALL, message, true);
                }
            }

        }
    }

    /**
     * Sell-side twin of checkBuyNotification, evaluating the sell notification formula in the SELL
     * context.
     */
    public void checkSellNotification(String currencyPair, ConfigSection strategyToUse, int currentBoughtTimes) {
        String formula = getStrategyReader().getSellNotificationFormula(strategyToUse, currencyPair, currentBoughtTimes);
        int timeout = getStrategyReader().getSellNotificationDelay(strategyToUse, currencyPair, currentBoughtTimes);

        if (StringUtils.isNotBlank(formula)) {
            if (timeout == 0) {
                String timeoutMessage = "Sell notification timeout is required";
                if (DisplayThrottle.tryNotifyLogged("sellnotificationerror", timeoutMessage, 5, logger)) {
                    EvmeRoService.addNotification(timeoutMessage);
                    messagingService.sendNotice(NotificationChannel.ALL, timeoutMessage, true);
                }
                return;
            }

            boolean isTriggered = strategyCalculations.evaluateFormula(currencyPair, strategyToUse, "SELL", formula);
            if (isTriggered) {
                String message = String.format("%s is ready to sell\nFormula:%s", currencyPair, formula);
                if (DisplayThrottle.tryNotifyLogged(formula + currencyPair + "sellnotification", message, timeout, logger)) {
                    EvmeRoService.addNotification(message);
                    messagingService.sendNotice(NotificationChannel.ALL, message, true);
                }
            }
        }
    }

    public void onTickerUpdate(String currencyPair, Ticker ticker) {
    }

    /**
     * Corrects the calculator's bought dates from logged buy history, at most every 10 seconds per
     * pair; between lookups the last found date is reapplied. It is skipped under bot price
     * calculation or when any needed date or entity is missing. A large mismatch triggers a
     * throttled reload of the pair's trade history.
     */
    public void fixBoughtDates(AverageCalculator averageCalculator, PositionEntity positionEntity, RepositoryService repositoryService) {
        if (EvmeRoService.isBotPriceCalculation()) {
            return;
        }
        if (averageCalculator != null && averageCalculator.getFirstBoughtDate() != null && positionEntity != null && positionEntity.getCurrencyPair() != null && positionEntity.getFirstBoughtDate() != null) {
            FixedDateData fixedDateData = fixedDateDataMap.getOrDefault(positionEntity.getCurrencyPair(), new FixedDateData(averageCalculator.getLastBoughtDate()));
            long diffInSecondsFirst = 0;
            long diffInSecondsLast = 0;
            if (positionEntity.getBoughtTimes() == 0) {
                if (fixedDateData.getNextAttempt().isAfter(Util.getDateTime())) {
                    averageCalculator.setFirstBoughtDate(fixedDateData.getLastFoundDate());
                    averageCalculator.setLastBoughtDate(fixedDateData.getLastFoundDate());
                    return;
                }
                // For a position without DCA buys, the newest "Initial" buy row from the last 12
                // hours is taken. Its first date may be no more than a minute before the
                // calculator's first date, and it sets both first and last dates.
                PositionHistoryEntity state = repositoryService.getHistory(HistoryType.BUY_HISTORY, positionEntity.getCurrencyPair()).stream()
                        .filter(x -> StringUtils.equalsIgnoreCase(x.getType(), "Initial"))
                        .filter(x -> x.getFirstBoughtDate().isAfter(Util.getDateTime().minusHours(12)))
                        .filter(x -> x.getFirstBoughtDate().plusMinutes(1).isAfter(averageCalculator.getFirstBoughtDate()))
                        .max(Comparator.comparing(PositionHistoryEntity::getFirstBoughtDate)).orElse(null);
                if (state != null) {
                    diffInSecondsFirst = ChronoUnit.SECONDS.between(positionEntity.getFirstBoughtDate(), state.getFirstBoughtDate());
                    averageCalculator.setFirstBoughtDate(state.getFirstBoughtDate());
                    averageCalculator.setLastBoughtDate(state.getFirstBoughtDate());
                    fixedDateData.setLastFoundDate(state.getFirstBoughtDate());
                }
                diffInSecondsLast = ChronoUnit.SECONDS.between(averageCalculator.getFirstBoughtDate(), positionEntity.getFirstBoughtDate());
            } else {
                if (fixedDateData.getNextAttempt().isAfter(Util.getDateTime())) {
                    averageCalculator.setLastBoughtDate(fixedDateData.getLastFoundDate());
                    return;
                }

                if (averageCalculator.getLastBoughtDate() != null) {
                    // For DCA positions, the newest "DCA" buy row from the last 12 hours, no more
                    // than a minute before the calculator's last date, sets the last date only.
                    PositionHistoryEntity state = repositoryService.getHistory(HistoryType.BUY_HISTORY, positionEntity.getCurrencyPair()).stream()
                            .filter(x -> StringUtils.equalsIgnoreCase(x.getCurrencyPair(), positionEntity.getCurrencyPair()))
                            .filter(x -> StringUtils.equalsIgnoreCase(x.getType(), "DCA"))
                            .filter(x -> x.getLastBoughtDate().isAfter(Util.getDateTime().minusHours(12)))
                            .filter(x -> x.getLastBoughtDate().plusMinutes(1).isAfter(averageCalculator.getLastBoughtDate()))
                            .max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null);
                    if (state != null) {
                        diffInSecondsFirst = ChronoUnit.SECONDS.between(averageCalculator.getLastBoughtDate(), state.getLastBoughtDate());
                        averageCalculator.setLastBoughtDate(state.getLastBoughtDate());
                        fixedDateData.setLastFoundDate(state.getLastBoughtDate());
                    }
                }
            }

            fixedDateData.setNextAttempt(Util.getDateTime().plusSeconds(10));
            fixedDateDataMap.put(positionEntity.getCurrencyPair(), fixedDateData);

            // A gap of more than 120 seconds on the last date or 600 seconds on the first date
            // triggers the reload, throttled to once per 2 minutes per pair. After the first five
            // minutes of uptime the notice is hidden and the retrieved data is not logged.
            if (Math.abs(diffInSecondsLast) > 120 || Math.abs(diffInSecondsFirst) > 600) {
                String error = "Let's try to fix the date for " + positionEntity.getCurrencyPair();
                boolean hideNotification = evmeRoService.getUpTime().plusMinutes(5).isBefore(Util.getDateTime());
                if (DisplayThrottle.tryNotifyLoggedMinutes("FIXTHEDATE" + positionEntity.getCurrencyPair(), error, 2, logger, hideNotification)) {
                    List fixData = evmeRoService.retrieveTradeHistory(positionEntity.getCurrencyPair(), true, true);
                    evmeRoService.refreshCurrency(positionEntity.getCurrencyPair());
                    if (!hideNotification) {
                        logger.info("Data retrieved: " + GsonProvider.getGson().toJson(fixData));
                    }
                }
            }
        }
    }

    /**
     * Trading counts as disabled when it is globally off, blocked by low balance, or within a
     * pause after API trouble or a config change. Those pauses hold expiry times in epoch seconds.
     * An error entry is added only when an entity is given.
     */
    public boolean checkGlobalTradingDisabled(TradeSide tradeSide, ILogStrategies positionEntity) {
        if (!appPropertiesUtil.isGlobalTradingEnabled() || GlobalState.tradingDisabledDueToBalance || GlobalState.lastTradingDisabledDueToApi > Util.getDateTimeSeconds() || GlobalState.lastTradingDisabledDueToConfigChange > Util.getDateTimeSeconds() ) {
            if (positionEntity != null) {
                List<StrategyDataEntity> strategyDataEntities = positionEntity.getSellStrategies();
                if (tradeSide.equals(TradeSide.BUY)) {
                    strategyDataEntities = positionEntity.getBuyStrategies();
                }
                StrategyDataEntity tdStrategyDataEntity = new StrategyDataEntity(tradeSide, "GLOBAL TRADING DISABLED");
                tdStrategyDataEntity.setError(true);
                strategyDataEntities.add(tdStrategyDataEntity);
            }
            return true;
        }
        return false;
    }

    public StrategyReader getStrategyReader() {
        return strategyReader;
    }

    public StrategyCalculations getStrategyCalculations() {
        return strategyCalculations;
    }

    /**
     * Replacing the calculations object changes how getDcaState, the formula-based triggers and
     * the notifications evaluate from the next call on.
     */
    public void setStrategyCalculations(StrategyCalculations strategyCalculations) {
        this.strategyCalculations = strategyCalculations;
    }

    public AppPropertiesUtil getAppPropertiesUtil() {
        return appPropertiesUtil;
    }
}
