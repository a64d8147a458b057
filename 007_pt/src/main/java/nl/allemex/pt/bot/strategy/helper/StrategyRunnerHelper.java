/*
 * Answers the trading loop's per-pair questions by reading pair, DCA and hot-config settings
 * through Util and live balances, tickers, order books and trailing caches through EvmeRoService.
 * The sell-only decision runs in checkSellOnlyMode, which can switch the global sell-only flags on
 * or off and announce the change to Telegram and Discord. Trailing buys and sells keep their state
 * in EvmeRoService caches keyed by pair, and the check*Trailing methods keep those caches current
 * between calls. Two static maps, the DCA reset markers and the short per-pair block times, are
 * shared by every instance and every thread.
 */
package nl.allemex.pt.bot.strategy.helper;

import com.cf.data.model.generic.CompleteBalance;
import com.cf.data.model.generic.DailyInfo;
import com.cf.data.model.generic.OrderBookItem;
import com.cf.data.model.generic.OrderResult;
import com.cf.data.model.generic.Ticker;
import com.cf.data.model.generic.TradeHistory;
import com.cf.data.model.generic.Volume;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.settings.SettingKey;
import nl.allemex.pt.models.DCAMonitoringData;
import nl.allemex.pt.models.ExtendedOrderResult;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.models.SellMonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.models.TakeProfitData;
import nl.allemex.pt.models.TrailingKey;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.trading.StrategyIdentifier;
import nl.allemex.pt.utils.trading.TradingFile;
import nl.allemex.pt.utils.RangeUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static nl.allemex.pt.utils.trading.TradingFile.DCA;
import static nl.allemex.pt.utils.trading.TradingFile.PAIRS;

@Component
public class StrategyRunnerHelper {

    /**
     * Used by isPendingOrderDue for the pending-order signal, by findDcaBackupData for swallowed
     * exceptions and by logSell to dump the sold position as JSON.
     */
    private static final Logger log = LogManager.getLogger(StrategyRunnerHelper.class);

    /**
     * Every clock reading in this class uses this zone, so stored times such as trailing windows,
     * block times and take-profit timers must also be UTC for the comparisons to hold.
     */
    public static final String UTC = "UTC";

    /**
     * Used only by logSell to serialise the monitoring data into the sell log line.
     */
    private final Gson gson = new Gson();

    private EvmeRoService evmeRoService;
    private TelegramService telegramService;
    private DiscordService discordService;
    /**
     * Field-injected, unlike the three services set in the constructor; checkSellOnlyMode uses it
     * for the price deviation of the trigger market.
     */
    @Autowired
    private StrategyCalculations strategyCalculations;

    @Autowired
    public StrategyRunnerHelper(final EvmeRoService evmeRoService,
                                final TelegramService telegramService,
                                final DiscordService discordService
    ) {
        this.evmeRoService = evmeRoService;
        this.telegramService = telegramService;
        this.discordService = discordService;
    }

    /**
     * Holds markets whose stored DCA state must be ignored once. copyDcaMonitoringData and
     * findDcaBackupOrNew skip log and backup entries while a market is present, and
     * findDcaBackupOrNew removes the marker, so each put causes one reset.
     */
    private static Map<String, Boolean> resetDcaMap = new ConcurrentHashMap<>();

    /**
     * Maps a pair to the UTC time until which new actions on it are held back; blockPair sets ten
     * seconds ahead and entries are never removed, they simply expire.
     */
    private static Map<String, LocalDateTime> blockedUntil = new ConcurrentHashMap<>();

    /**
     * Yields false when the pair holds no usable base balance, meaning missing, dust or zero
     * available, so a pair with nothing bought never takes the DCA path.
     */
    public boolean shouldDca(String currencyPair) {
        CompleteBalance completeBalance = evmeRoService.getCompleteBalances(Util.getQuoteCurrency(currencyPair)).get(Util.getBaseCurrency(currencyPair));
        if (completeBalance == null || completeBalance.dust || completeBalance.available.doubleValue() == 0.0) {
            return false;
        }
        // The setting can be a boolean or a number. A number turns DCA on as a loss threshold: for
        // "3" or "-3" the trigger is -3, and a position at -4 profit qualifies. A DCA backup entry
        // that has already bought at least once also qualifies, whatever the profit.
        String dcaEnabledString = Util.getMarketSetting(PAIRS, currencyPair, SettingKey.DCA_ENABLED.getKey());
        boolean isDcaEnabled = Boolean.valueOf(dcaEnabledString);

        if (!isDcaEnabled && NumberUtils.isParsable(dcaEnabledString) && NumberUtils.toDouble(dcaEnabledString) != 0.0) {
            double triggerValue = Math.abs(NumberUtils.toDouble(dcaEnabledString)) * -1;

            MonitoringData monitoringData = findMonitoringData(currencyPair);
            DCAMonitoringData dcaBackupData = findDcaBackupData(currencyPair);

            if (monitoringData != null && (monitoringData.getProfit() < triggerValue || (dcaBackupData != null && dcaBackupData.getBoughtTimes() > 0))) {
                isDcaEnabled = true;
            }
        }
        return isDcaEnabled;
    }

    private boolean isSomEnabled(String currencyPair) {
        return Boolean.valueOf(Util.getMarketSetting(PAIRS, currencyPair, SettingKey.SOM_ENABLED.getKey()));
    }

    public boolean isSellOnly(String currencyPair) {
        return checkSellOnlyMode(currencyPair, false);
    }

    /**
     * Global flags are read once here at entry, so the consecutive-sell and recovery checks below
     * act on the state before this call, not on anything this call switches on. The shouldDca
     * parameter only decides whether the DCA-ignores-SOM shortcut applies; getBuyTriggerAt passes
     * true to skip it.
     */
    public boolean checkSellOnlyMode(String currencyPair, boolean shouldDca) {
        boolean sellOnly = EvmeRoService.isGlobalSellOnlyMode();
        boolean globalConsecBuy = sellOnly && EvmeRoService.isGlobalSellOnlyModeConsecutiveBuy();
        boolean globalPriceDrop = sellOnly && EvmeRoService.isGlobalSellOnlyModePriceDrop();
        boolean globalPriceRise = sellOnly && EvmeRoService.isGlobalSellOnlyModePriceRise();

        // DCA Ignore SOM
        if (shouldDca(currencyPair) && isDcaIgnoreSom(currencyPair) && !shouldDca) {
            // A pair that is taking the DCA path and is set to ignore sell-only mode escapes every
            // global check, including the manual override below.
            return false;
        }

        if (EvmeRoService.getGlobalSellOnlyModeManualOverride() != null
        ) {
            // A manual override returns before any trigger is evaluated, so while it is set the
            // automatic flags are never changed here.
            return EvmeRoService.getGlobalSellOnlyModeManualOverride();
        }

        // Price Change
        final String priceChangePair = formatPairKey("USDT", getPriceTriggerMarket());
        // The deviation is measured for the USDT pair of the trigger market, using the active
        // exchange's pair format; a NaN result turns off every price-based rule below.
        double priceChange = strategyCalculations.calculateSomDeviation(priceChangePair);

        if (!sellOnly && hasPriceTriggerDrop() && !Double.isNaN(priceChange)) {
            // The setting is treated as a magnitude: a drop trigger of 5 becomes -5, and a
            // deviation of -6.2 turns sell-only on, with the drop flag recorded for the recovery
            // check on later calls.
            double priceTrigger = Math.abs(getPriceTriggerDrop()) * -1;
            sellOnly = priceChange <= priceTrigger;

            if (sellOnly && priceChange != 0) {
                EvmeRoService.setGlobalSellOnlyMode(true);
                EvmeRoService.setGlobalSellOnlyModePriceDrop(true);
                telegramService.announce(String.format("BTC Price Drop! Global Sell Only Mode Enabled - %f -- %f", priceChange, priceTrigger));

                discordService.announce(String.format("BTC Price Drop! Global Sell Only Mode Enabled - %f -- %f", priceChange, priceTrigger));
            }
        }

        // Runs only when the drop rule did not already switch sell-only on; a rise trigger of 4
        // with a deviation of 4.5 turns it on and sets the rise flag.
        if (!sellOnly && hasPriceTriggerRise() && !Double.isNaN(priceChange)) {
            double priceTrigger = Math.abs(getPriceTriggerRise());
            sellOnly = priceChange >= priceTrigger;

            if (sellOnly && priceChange != 0) {
                EvmeRoService.setGlobalSellOnlyMode(true);
                EvmeRoService.setGlobalSellOnlyModePriceRise(true);

                telegramService.announce(String.format("BTC Price Rise! Global Sell Only Mode Enabled - %f -- %f", priceChange, priceTrigger));
                discordService.announce(String.format("BTC Price Rise! Global Sell Only Mode Enabled - %f -- %f", priceChange, priceTrigger));
            }
        }

        // Consecutive Buys
        if (!sellOnly && hasBuyConsecutive()) {
            // Walks the order history newest first after sorting the returned list by date in
            // descending order, and stops at the first sell, so only the buys made since the last
            // sell are counted.
            List<ExtendedOrderResult> orders = Util.getEvmeRoData().getOrderHistory();
            orders.sort(Comparator.comparing(u -> u.date, Comparator.reverseOrder()));
            int consecutiveBuys = 0;
            String previousOrderNumber = "";
            for (ExtendedOrderResult order : orders) {
                if (order.type.equals("sell")) {
                    break;
                }
                // Fills of one order appear as adjacent entries with the same number and count
                // once. A skipped DCA buy leaves previousOrderNumber as it was. DCA buys are left
                // out only when the pair ignores sell-only mode.
                if (!order.orderNumber.equals(previousOrderNumber)) {
                    if (isDcaIgnoreSom(currencyPair)
                            && Util.getEvmeRoData().getDCABuyOrdersHistory().contains(NumberUtils.toInt(order.orderNumber))) {
                        continue;
                    }
                    consecutiveBuys++;
                }
                previousOrderNumber = order.orderNumber;
            }

            // With a consecutive-buy trigger of 3, three distinct buys since the last sell switch
            // on global sell-only and mark it as caused by consecutive buys.
            if (consecutiveBuys >= getBuyTriggerConsecutive()) {
                sellOnly = true;
                EvmeRoService.setGlobalSellOnlyMode(true);
                EvmeRoService.setGlobalSellOnlyModeConsecutiveBuy(true);

                telegramService.announce(String.format("Consecutive Buys - Global Sell Only Mode Enabled"));
                discordService.announce(String.format("Consecutive Buys - Global Sell Only Mode Enabled"));
            }
        }

        // Consecutive Sells
        if (globalConsecBuy && hasSellConsecutive()) {
            List<ExtendedOrderResult> orders = Util.getEvmeRoData().getOrderHistory();
            orders.sort(Comparator.comparing(u -> u.date, Comparator.reverseOrder()));
            int consecutiveSells = 0;
            String previousOrderNumber = "";
            for (ExtendedOrderResult order : orders) {
                if (order.type.equals("buy")) {
                    break;
                }
                if (!order.orderNumber.equals(previousOrderNumber)) {
                    consecutiveSells++;
                }
                previousOrderNumber = order.orderNumber;
            }

            if (consecutiveSells >= getSellTriggerConsecutive()) {
                sellOnly = false;
                EvmeRoService.setGlobalSellOnlyMode(false);
                EvmeRoService.setGlobalSellOnlyModeConsecutiveBuy(false);

                telegramService.announce(String.format("Consecutive Sells - Global Sell Only Mode Disabled"));
                discordService.announce(String.format("Consecutive Sells - Global Sell Only Mode Disabled"));
            }
        }

        // Price Rise Recover
        if (globalPriceRise && hasPriceRiseRecoverTrigger() && !Double.isNaN(priceChange)) {
            double priceTrigger = Math.abs(getPriceRiseRecoverTrigger());
            boolean recovered = priceChange <= priceTrigger;

            if (recovered && priceChange != 0) {
                sellOnly = false;
                EvmeRoService.setGlobalSellOnlyMode(false);
                EvmeRoService.setGlobalSellOnlyModePriceRise(false);

                telegramService.announce(String.format("BTC Price Rise Recovered! Global Sell Only Mode Disabled - %f -- %f", priceChange, priceTrigger));
                discordService.announce(String.format("BTC Price Rise Recovered! Global Sell Only Mode Disabled - %f -- %f", priceChange, priceTrigger));
            }
        }

        // The drop recovery uses the negated magnitude: a recover trigger of 1 clears the drop
        // state once the deviation is back at -1 or higher.
        if (globalPriceDrop && hasPriceDropRecoverTrigger() && !Double.isNaN(priceChange)) {
            double priceTrigger = Math.abs(getPriceDropRecoverTrigger()) * -1;
            boolean recovered = priceChange >= priceTrigger;

            if (recovered && priceChange != 0) {
                sellOnly = false;
                EvmeRoService.setGlobalSellOnlyMode(false);
                EvmeRoService.setGlobalSellOnlyModePriceDrop(false);

                telegramService.announce(String.format("BTC Price Drop Recovered! Global Sell Only Mode Disabled  - %f -- %f", priceChange, priceTrigger));
                discordService.announce(String.format("BTC Price Drop Recovered! Global Sell Only Mode Disabled  - %f -- %f", priceChange, priceTrigger));
            }
        }

        // When no global rule holds, the pair's own sell-only setting decides.
        if (!sellOnly) {
            sellOnly = isSomEnabled(currencyPair);
        }

        return sellOnly;
    }

    public boolean hasCancelPendingTrigger(String currencyPair) {
        return getCancelPendingTrigger(currencyPair) != 0;
    }

    /**
     * Missing or unparsable settings read as 0, which hasCancelPendingTrigger treats as disabled.
     */
    public double getCancelPendingTrigger(String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(PAIRS, currencyPair, SettingKey.CANCEL_PENDING_TRIGGER_COMBINED.getKey()));
    }

    public boolean hasStoplossTrigger(TradingFile tradingFile, String currencyPair) {
        return getStoplossTrigger(tradingFile, currencyPair) != 0;
    }

    /**
     * Always returns zero or a negative number, so "5" and "-5" both give a stop-loss trigger of
     * -5.
     */
    public double getStoplossTrigger(TradingFile tradingFile, String currencyPair) {
        return Math.abs(NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.STOPLOSS_TRIGGER.getKey()))) * -1;
    }

    public boolean hasMinVolumeOrderbookPercentage(TradingFile tradingFile, String currencyPair) {
        return getMinVolumeOrderbookPercentage(tradingFile, currencyPair) != 0;
    }

    /**
     * Unlike the other getters, a missing or unparsable value defaults to 100, so the depth check
     * stays active unless the setting is an explicit 0.
     */
    public double getMinVolumeOrderbookPercentage(TradingFile tradingFile, String currencyPair) {
        return Math.abs(NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MIN_VOLUME_ORDERBOOK_PERCENTAGE.getKey()), 100.0));
    }

    public boolean hasStoplossTimeout(TradingFile tradingFile, String currencyPair) {
        return getStoplossTimeout(tradingFile, currencyPair) != 0;
    }

    /**
     * The absolute value keeps a negative timeout from being read as disabled; hasStoplossTimeout
     * treats only 0 as off.
     */
    public int getStoplossTimeout(TradingFile tradingFile, String currencyPair) {
        return Math.abs(NumberUtils.toInt(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.STOPLOSS_TIMEOUT.getKey())));
    }

    public boolean hasMaxProfit(TradingFile tradingFile, String currencyPair) {
        return getMaxProfit(tradingFile, currencyPair) != 0;
    }

    public double getMaxProfit(TradingFile tradingFile, String currencyPair) {
        return Math.abs(NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MAX_PROFIT.getKey())));
    }

    public boolean hasRebuyTimeout(TradingFile tradingFile, String currencyPair) {
        return getRebuyTimeout(tradingFile, currencyPair) != 0;
    }

    /**
     * As with the stop-loss timeout, the sign is dropped, and 0 or a missing value means no rebuy
     * timeout.
     */
    public int getRebuyTimeout(TradingFile tradingFile, String currencyPair) {
        return Math.abs(NumberUtils.toInt(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.REBUY_TIMEOUT.getKey())));
    }

    public boolean isPanicSellEnabled(String currencyPair) {
        return Boolean.parseBoolean(Util.getMarketSetting(PAIRS, currencyPair, SettingKey.PANICSELL_ENABLED.getKey()));
    }

    public boolean hasBuyConsecutive() {
        return getBuyTriggerConsecutive() > 0;
    }

    /**
     * A global PAIRS setting, not a per-market one; values of 0 or below disable the
     * consecutive-buy rule in checkSellOnlyMode.
     */
    public int getBuyTriggerConsecutive() {
        return Util.getIntSetting(PAIRS, SettingKey.BUY_TRIGGER_CONSECUTIVE.getKey());
    }

    public boolean hasSellConsecutive() {
        return getSellTriggerConsecutive() > 0;
    }

    public int getSellTriggerConsecutive() {
        return Util.getIntSetting(PAIRS, SettingKey.SELL_TRIGGER_CONSECUTIVE.getKey());
    }

    /**
     * Read as a magnitude by checkSellOnlyMode; only values above zero enable the rise rule.
     */
    public double getPriceTriggerRise() {
        return Util.getDoubleSetting(PAIRS, SettingKey.PRICE_TRIGGER_RISE.getKey());
    }

    public boolean hasPriceTriggerRise() {
        return getPriceTriggerRise() > 0;
    }

    public double getPriceTriggerDrop() {
        return Util.getDoubleSetting(PAIRS, SettingKey.PRICE_TRIGGER_DROP.getKey());
    }

    /**
     * Without an explicit setting the price rules watch the active market's own USDT pair.
     */
    public String getPriceTriggerMarket() {
        String market = Util.getSetting(PAIRS, SettingKey.PRICE_TRIGGER_MARKET.getKey());
        if (market == null) {
            market = EvmeRoService.getActiveMarket();
        }
        return market;
    }

    public boolean hasPriceTriggerDrop() {
        return getPriceTriggerDrop() > 0;
    }

    /**
     * The drop and rise recovery triggers are enabled only by positive settings and are applied as
     * magnitudes in checkSellOnlyMode.
     */
    public double getPriceDropRecoverTrigger() {
        return Util.getDoubleSetting(PAIRS, SettingKey.PRICE_DROP_RECOVER_TRIGGER.getKey());
    }

    public boolean hasPriceDropRecoverTrigger() {
        return getPriceDropRecoverTrigger() > 0;
    }

    public double getPriceRiseRecoverTrigger() {
        return Util.getDoubleSetting(PAIRS, SettingKey.PRICE_RISE_RECOVER_TRIGGER.getKey());
    }

    public boolean hasPriceRiseRecoverTrigger() {
        return getPriceRiseRecoverTrigger() > 0;
    }

    public boolean hasWaitTimePendingOrder(String currencyPair) {
        return getWaitTimePendingOrder(currencyPair) > 0;
    }

    /**
     * A missing key returns -999.0 rather than 0, so callers can tell an absent value apart from
     * an explicit zero; a present but unparsable value still gives 0.
     */
    public double getBuyValueSingle(TradingFile tradingFile, String currencyPair, String strategyName) {
        String buyValue = Util.getMarketSetting(tradingFile, currencyPair, String.format(SettingKey.BUY_VALUE_SINGLE_REPLACEABLE.getKey(), strategyName));
        if (buyValue == null) {
            return -999.0;
        }
        return NumberUtils.toDouble(buyValue);
    }

    /**
     * The value specific to the DCA level index wins, and without it the single per-strategy value
     * from the DCA file is used.
     */
    public double getBuyValueDouble(String currencyPair, String strategyName, int index) {
        String doubleBuyValue = Util.getMarketSetting(DCA, currencyPair, String.format(SettingKey.BUY_VALUE_DOUBLE_REPLACEABLE.getKey(), strategyName, index));
        if (doubleBuyValue == null) {
            return getBuyValueSingle(DCA, currencyPair, strategyName);
        }
        return NumberUtils.toDouble(doubleBuyValue);
    }

    private double getBuyValueLimitSingle(String currencyPair, String strategyName) {
        return NumberUtils.toDouble(Util.getMarketSetting(DCA, currencyPair, String.format(SettingKey.BUY_VALUE_LIMIT_SINGLE_REPLACEABLE.getKey(), strategyName)));
    }

    /**
     * Same fallback as getBuyValueDouble, but for the limit value, which reads as 0 when neither
     * key is set.
     */
    public double getBuyValueLimitDouble(String currencyPair, String strategyName, int index) {
        String doubleBuyValue = Util.getMarketSetting(DCA, currencyPair, String.format(SettingKey.BUY_VALUE_LIMIT_DOUBLE_REPLACEABLE.getKey(), strategyName, index));
        if (doubleBuyValue == null) {
            return getBuyValueLimitSingle(currencyPair, strategyName);
        }
        return NumberUtils.toDouble(doubleBuyValue);
    }

    private double getBuyTrigger(String currencyPair) {
        String buyTriggerValue = Util.getMarketSetting(DCA, currencyPair, SettingKey.BUY_TRIGGER.getKey());
        if (buyTriggerValue == null) {
            return -999.0;
        }
        return NumberUtils.toDouble(buyTriggerValue);
    }

    /**
     * Calling checkSellOnlyMode here can switch global flags and send announcements as a side
     * effect. When sell-only holds, the settings are looked up with "SOM" as the market key, so a
     * sell-only set of DCA triggers replaces the pair's own.
     */
    public double getBuyTriggerAt(String currencyPair, int index) {

        boolean sellOnly = checkSellOnlyMode(currencyPair, true);
        if (sellOnly) {
            currencyPair = "SOM";
        }

        // The trigger for this DCA level index is used when present; otherwise the general buy
        // trigger applies, which is -999.0 when that is missing too.
        String buyTriggerValue = Util.getMarketSetting(DCA, currencyPair, String.format(SettingKey.BUY_TRIGGER_SINGLE_REPLACEABLE.getKey(), index));
        if (buyTriggerValue == null) {
            return getBuyTrigger(currencyPair);
        }
        return NumberUtils.toDouble(buyTriggerValue);
    }

    private double getBuyPercentage(String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(DCA, currencyPair, SettingKey.BUY_PERCENTAGE.getKey()), 100);
    }

    /**
     * Both the level-specific and the general percentage default to 100 when unparsable, and the
     * general one also when missing.
     */
    public double getBuyPercentageAt(String currencyPair, int index) {
        String buyPercentageValue = Util.getMarketSetting(DCA, currencyPair, String.format(SettingKey.BUY_PERCENTAGE_SINGLE_REPLEACABLE.getKey(), index));
        if (buyPercentageValue == null) {
            return getBuyPercentage(currencyPair);
        }
        return NumberUtils.toDouble(buyPercentageValue, 100);
    }

    public double getBuyValueLimitFor(TradingFile tradingFile, final String currencyPair, String buyStrategyValue) {
        return NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, String.format(SettingKey.BUY_VALUE_LIMIT_SINGLE_REPLACEABLE.getKey(), buyStrategyValue)));
    }

    public StrategyIdentifier buildBuyStrategy(TradingFile tradingFile, String currencyPair, String buyStrategyValue) {
        return StrategyIdentifier.of("buy", getBuyStrategyName(tradingFile, currencyPair, buyStrategyValue));
    }

    public String getBuyStrategyName(TradingFile tradingFile, String currencyPair, String buyStrategyValue) {
        return Util.getMarketSetting(tradingFile, currencyPair, String.format(SettingKey.BUY_STRATEGY_SINGLE_REPLACEABLE.getKey(), buyStrategyValue));
    }

    public double getInitialCost(String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(PAIRS, currencyPair, SettingKey.INITIAL_COST.getKey()));
    }

    public double getInitialCostPercentage(String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(PAIRS, currencyPair, SettingKey.INITIAL_COST_PERCENTAGE.getKey()));
    }

    public double getMaxCost(String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(DCA, currencyPair, SettingKey.MAX_COST.getKey()));
    }

    /**
     * A fixed initial cost wins. Only when it is 0 is a percentage of the whole portfolio used:
     * with 2 percent, a base value of 0.5 and holdings worth 1.5, the cost is 2.0 × 2 / 100 =
     * 0.04, rounded to four decimals.
     */
    public double getInitialCostOrPercentage(final String currencyPair, final double currentBaseValue) {
        double initialCost = getInitialCost(currencyPair);
        if (initialCost == 0) {
            double initialCostPercentage = getInitialCostPercentage(currencyPair);
            double totalCurrentValue = Util.getTotalCurrentValue();
            if (initialCostPercentage > 0) {
                initialCost = Util.roundTo4Decimals((currentBaseValue + totalCurrentValue) * initialCostPercentage / 100);
            }
        }
        return initialCost;
    }

    public int getMinimumBuyVolume(TradingFile tradingFile, String currencyPair) {
        return NumberUtils.toInt(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MINIMUM_BUY_VOLUME.getKey()));
    }

    /**
     * Subtracts the reserved balance and clamps at zero, so a reserve larger than the balance
     * gives 0 available, never a negative budget.
     */
    public double getAvailableBalance(TradingFile tradingFile) {
        double active24hrBalance = evmeRoService.getBalanceForActiveMarket();
        double availableBalance = active24hrBalance - getKeepBalance(tradingFile, active24hrBalance);
        return Math.max(availableBalance, 0);
    }

    /**
     * DCA settings carry a "DCA_" key prefix, so the same method reads the right flag from either
     * trading file.
     */
    public static boolean isOrderbookProfitCalculation(TradingFile tradingFile) {
        String prefix = "";
        if (tradingFile.equals(DCA)) {
            prefix += "DCA_";
        }
        return Boolean.valueOf(Util.getSetting(tradingFile, String.format("%sorderbook_profit_calculation", prefix)));
    }

    /**
     * A fixed keep balance wins; otherwise a percentage of balance plus holdings is kept. With 10
     * percent, 0.8 balance and 0.2 holdings, 0.1 is kept, rounded to eight decimals.
     */
    public double getKeepBalance(TradingFile tradingFile, final double active24hrBalance) {
        String prefix = "";
        if (tradingFile.equals(DCA)) {
            prefix += "DCA_";
        }
        double keepBalance = NumberUtils.toDouble(Util.getSetting(tradingFile, String.format("%skeep_balance", prefix)));
        if (keepBalance == 0) {
            double keepBalancePercentage = NumberUtils.toDouble(Util.getSetting(tradingFile, String.format("%skeep_balance_percentage", prefix)));
            if (keepBalancePercentage > 0) {
                double totalCurrentValue = Util.getTotalCurrentValue();
                keepBalance = Util.roundTo8Decimals((active24hrBalance + totalCurrentValue) * keepBalancePercentage / 100);
            }
        }
        return keepBalance;
    }

    /**
     * The file is chosen by shouldDca, so a pair on the DCA path uses the DCA wait time and others
     * use the PAIRS one.
     */
    public int getWaitTimePendingOrder(String currencyPair) {
        return NumberUtils.toInt(Util.getMarketSetting(shouldDca(currencyPair) ? DCA : PAIRS, currencyPair, SettingKey.WAIT_TIME_PENDING_ORDER.getKey()));
    }

    /**
     * With a 15 minute wait and an order bought at 10:00, a check at 10:16 gives an offset time of
     * 10:01, which is after the buy, so the order is due. A null date or a wait of 0 never makes
     * an order due.
     */
    public boolean isPendingOrderDue(String currencyPair, LocalDateTime boughtDate) {

        int minutes = getWaitTimePendingOrder(currencyPair);

        if (minutes > 0 && boughtDate != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of(UTC)));
            calendar.add(Calendar.MINUTE, -minutes);
            LocalDateTime currentTimeOffset = LocalDateTime.ofInstant(calendar.toInstant(), ZoneId.of(UTC));

            boolean needToUpdatePrice = currentTimeOffset.isAfter(boughtDate);
            if (needToUpdatePrice) {
                log.info("Create Pending Order Signal! --> CurrencyPair {} , CurrentTimeOffset {} boughtDate {}", currencyPair, currentTimeOffset, boughtDate);
            }

            return needToUpdatePrice;
        }

        return false;
    }

    public boolean isTradingEnabled(String currencyPair) {

        // A per-coin setting such as "<BASE>_trading_enabled" overrides the default and the pair
        // list completely, in either direction.
        String active = Util.getSetting(PAIRS, String.format("%s_trading_enabled", Util.getBaseCurrency(currencyPair)));
        if (active != null) {
            return Boolean.parseBoolean(active);
        }

        boolean defaultTradingEnabled = Util.getBooleanSetting(PAIRS, "DEFAULT_trading_enabled");

        String enabledPairs = Util.getSetting(PAIRS, "ENABLED_PAIRS");
        // Without an override, trading needs the default enabled and the pair's base listed in
        // ENABLED_PAIRS, or that list set to ALL.
        return defaultTradingEnabled && ("ALL".equalsIgnoreCase(enabledPairs) || isPairListed(enabledPairs, currencyPair));
    }

    /**
     * A listed pair stays visible while trading on it is enabled, so hiding never conceals a pair
     * that can still trade.
     */
    public boolean isHiddenPair(String currencyPair) {

        String hiddenPairs = Util.getSetting(PAIRS, "HIDDEN_PAIRS");

        boolean hidden = "ALL".equalsIgnoreCase(hiddenPairs) || isPairListed(hiddenPairs, currencyPair);

        return hidden && !isTradingEnabled(currencyPair);
    }

    /**
     * Matches on the base currency only, trimmed and ignoring case, so a list "eth, ada" lists
     * every pair whose base is ETH or ADA; a null list lists nothing.
     */
    private boolean isPairListed(String pairList, String currencyPair) {
        if (pairList == null) {
            return false;
        }
        return Arrays.stream(pairList.split(",")).anyMatch(u -> u.trim().equalsIgnoreCase(Util.getBaseCurrency(currencyPair)));
    }

    /**
     * Unlike isPairListed, the blacklist is matched against the whole pair string, not just the
     * base currency.
     */
    public boolean isBlacklisted(String currencyPair) {
        return Arrays.stream(evmeRoService.getBlacklistedCurrencyPairs().split(",")).anyMatch(u -> u.trim().equalsIgnoreCase(currencyPair));
    }

    /**
     * The trailing state is cached per pair, side, file and buy strategy set, and a window is open
     * while its last trail time lies in the future. Each pass extends the window by two minutes.
     * The move is measured as the percent change from the ask stored at the start of trailing to
     * the current lowest ask, and it is judged by checkTrailingBuy with an original change of 0.
     */
    public boolean checkBuyTrailing(TradingFile tradingFile, String currencyPair, Ticker ticker, MonitoringData monitoringData, boolean hasStrategy, boolean hasTriggeredStrategy) {

        TrailingKey trailingKey = new TrailingKey(currencyPair, "buy", tradingFile, monitoringData.getBuyStrategies());

        OriginalTrailingData originalTrailingData = evmeRoService.getOriginalTrailingTrigger(trailingKey);

        boolean hasTrailingBuy = hasTrailingBuy(tradingFile, monitoringData.getMarket());
        boolean isTrailing = originalTrailingData.getLastTrailTime().isAfter(LocalDateTime.now(ZoneId.of(UTC)));
        if (hasTrailingBuy && (hasTriggeredStrategy || isTrailing)) {
            double percentChange = 0;
            if (originalTrailingData.getOriginalValue() > 0) {
                percentChange = calculatePercentChange(
                        originalTrailingData.getOriginalValue(),
                        ticker.lowestAsk.doubleValue()
                );
            }

            // Stop trailing buy process
            if (!hasTriggeredStrategy && originalTrailingData.getLastTrailTime().isBefore(LocalDateTime.now(ZoneId.of(UTC)))) {
                evmeRoService.clearOriginalTrailingTrigger(trailingKey);
                return false;
            } else if (hasTriggeredStrategy && originalTrailingData.getLastTrailTime().isBefore(LocalDateTime.now(ZoneId.of(UTC)))) {
                // Reset original value to the current ask
                originalTrailingData.setOriginalValue(ticker.lowestAsk.doubleValue());
            }
            originalTrailingData.setLastTrailTime(LocalDateTime.now(ZoneId.of(UTC)).plusMinutes(2));
            if (percentChange > originalTrailingData.getOriginalValue()) {
                // Reset trailing state
                originalTrailingData = new OriginalTrailingData();
                evmeRoService.clearTrailingBuy(currencyPair);
                evmeRoService.clearOriginalTrailingTrigger(trailingKey);
            }
            // hasStrategy is passed as startTrailing, which picks the rising or falling trailing
            // mode in checkTrailingBuy.
            hasTriggeredStrategy = checkTrailingBuy(tradingFile, monitoringData.getMarket(), percentChange, 0, hasStrategy);
            for (StrategyData strategyData : monitoringData.getBuyStrategies()) {
                strategyData.setPositive("true trailing...");
            }
            // Only set in cache after trailing has been checked
            monitoringData.setOriginalTrailingData(originalTrailingData);
            evmeRoService.updateOriginalTrailingTrigger(trailingKey, originalTrailingData);
        }

        return hasTriggeredStrategy;
    }

    /**
     * Profit is measured from the average price to the highest bid, minus the fee, and trailing is
     * anchored on the GAIN strategy's entry value; without a GAIN strategy the method returns
     * false and changes nothing. Each pass extends the window by one minute.
     */
    public boolean checkSellTrailing(TradingFile tradingFile, String currencyPair, Ticker ticker, MonitoringData monitoringData, boolean hasTriggeredStrategy) {

        TrailingKey trailingKey = new TrailingKey(currencyPair, "sell", tradingFile, monitoringData.getSellStrategies());

        OriginalTrailingData originalTrailingData = evmeRoService.getOriginalTrailingTrigger(trailingKey);

        boolean hasTrailingSell = hasTrailingProfit(tradingFile, monitoringData.getMarket());
        boolean isTrailing = originalTrailingData.getLastTrailTime().isAfter(LocalDateTime.now(ZoneId.of(UTC)));
        if (hasTrailingSell && (hasTriggeredStrategy || isTrailing)) {
            double profitPercent = calculateProfitPercent(
                    monitoringData.getAveragePrice(),
                    ticker.highestBid.doubleValue(),
                    monitoringData.getAverageCalculator().getFee()
            );

            StrategyData triggeredStrategy = findGainStrategy(monitoringData);
            if (triggeredStrategy == null) {
                return false;
            }
            if (hasTriggeredStrategy && originalTrailingData.getLastTrailTime().isBefore(LocalDateTime.now(ZoneId.of(UTC)))) {
                // Reset original value to the strategy entry value
                originalTrailingData.setOriginalValue(triggeredStrategy.getEntryValue());
            }
            originalTrailingData.setLastTrailTime(LocalDateTime.now(ZoneId.of(UTC)).plusMinutes(1));
            // Falling back below the GAIN entry value ends trailing, zeroes the stored trailing
            // profit and clears the cached window, so a later rise starts over.
            if (profitPercent < triggeredStrategy.getEntryValue()) {
                evmeRoService.updateTrailingProfit(currencyPair, 0);
                evmeRoService.clearOriginalTrailingTrigger(trailingKey);
                return false;
            }
            // With an entry of 2 and a trailing setting of 0.5, a peak of 3.0 followed by 2.4
            // gives a pullback of 0.6, which is above 0.5 while still at or above 2, so the sell
            // fires.
            hasTriggeredStrategy = checkTrailingProfit(tradingFile, monitoringData.getMarket(), profitPercent, triggeredStrategy.getEntryValue());
            for (StrategyData strategyData : monitoringData.getSellStrategies()) {
                strategyData.setPositive("true trailing...");
            }
            // The GAIN strategy shows the stored trailing peak rather than the live profit while
            // trailing.
            triggeredStrategy.setCurrentValue(evmeRoService.getTrailingProfit(currencyPair));
            // Only set in cache after trailing has been checked
            monitoringData.setOriginalTrailingData(originalTrailingData);
            evmeRoService.updateOriginalTrailingTrigger(trailingKey, originalTrailingData);
        }
        return hasTriggeredStrategy;
    }

    /**
     * Pairs with no 24h volume entry read as 0.
     */
    public double getBaseVolume(String currencyPair) {
        Volume volume = evmeRoService.get24hVolume(currencyPair).get(currencyPair);
        if (volume != null) {
            return volume.baseVolume.doubleValue();
        } else {
            return 0;
        }
    }

    /**
     * Picks the first sell strategy named exactly "GAIN", or null, which checkSellTrailing handles
     * by giving up on trailing.
     */
    public StrategyData findGainStrategy(MonitoringData monitoringData) {
        return monitoringData.getSellStrategies()
                .stream()
                .filter(u -> u.getName().equals("GAIN"))
                .findFirst()
                .orElse(null);
    }

    public double getTakeProfitPercentage(TradingFile tradingFile, String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.TAKE_PROFIT_PERCENTAGE.getKey()));
    }

    public boolean hasWaitTimeTakeProfit(TradingFile tradingFile, String currencyPair) {
        return getWaitTimeTakeProfit(tradingFile, currencyPair) > 0;
    }

    public int getWaitTimeTakeProfit(TradingFile tradingFile, String currencyPair) {
        return NumberUtils.toInt(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.WAIT_TIME_TAKE_PROFIT.getKey()));
    }

    public double getTakeProfitResetPercentageMove(TradingFile tradingFile, String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.TAKE_PROFIT_RESET_PERCENTAGE_MOVE.getKey()));
    }

    public boolean hasTrailingProfit(TradingFile tradingFile, String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.TRAILING_PROFIT.getKey())) > 0;
    }

    /**
     * Percentage change from the average price to the current price, minus the fee.
     */
    public static double calculateProfitPercent(double averagePrice, double currentPrice, double fee) {
        if (averagePrice <= 0) {
            return 0;
        }
        return ((currentPrice / averagePrice) - 1) * 100 - fee;
    }

    /**
     * Returns the price reached in the book and the profit percent at that price. With an average
     * of 100, a fee of 0.2, an amount of 2 and levels (101, 1) and (102, 2), the walk stops at 102
     * with 3 filled, for a result of 1.8. If the book runs out first, the last level's price is
     * used. When orderbook profit calculation is off, the rate stays 0 and the change is -100
     * minus the fee.
     */
    public static Pair<Double, Double> calculateOrderbookPrice(TradingFile tradingFile, double averagePrice, double fee, double amount, List<OrderBookItem> sellOrders) {
        double orderbookRate = 0;
        double unitsFilled = 0;
        if (isOrderbookProfitCalculation(tradingFile)) {
            // Walk the orderbook until the filled quantity exceeds the amount
            for (OrderBookItem sellOrder : sellOrders) {
                orderbookRate = sellOrder.Rate.doubleValue();
                unitsFilled += sellOrder.Quantity.doubleValue();
                if (unitsFilled > amount) {
                    break;
                }
            }
        }

        if (averagePrice <= 0) {
            return new ImmutablePair<>(0.0, 0.0);
        }
        double orderbookChange = ((orderbookRate / averagePrice) - 1) * 100 - fee;
        return new ImmutablePair<>(orderbookRate, orderbookChange);
    }

    /**
     * Like calculateProfitPercent but without the fee: 50 to 51 gives 2.0, and an original of 0 or
     * below gives 0.
     */
    public double calculatePercentChange(double originalPrice, double currentPrice) {
        if (originalPrice <= 0) {
            return 0;
        }
        return ((currentPrice / originalPrice) - 1) * 100;
    }

    /**
     * The peak since trailing began is stored per pair, and the original value it was set against
     * is cached too; if that original changes, the peak is discarded and trailing restarts. The
     * branches are checked in order: set the first peak, hold the peak at the original while below
     * it, raise the peak on a new high, and otherwise fire once the pullback from the peak exceeds
     * the trailing setting while still at or above the original.
     */
    public boolean checkTrailingProfit(TradingFile tradingFile, final String currencyPair, double percentChange, double originalPercentChange) {
        boolean isProfitable = false;
        double trailingProfit = NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.TRAILING_PROFIT.getKey()));
        double currentTrailingProfit = evmeRoService.getTrailingProfit(currencyPair);
        Double originalChange = EvmeRoService.getTrailingOriginalValueCache().get(currencyPair);
        if (originalChange == null || originalChange != originalPercentChange) {
            currentTrailingProfit = 0;
        }
        if (currentTrailingProfit <= 0) {
            double newTrailingProfit = percentChange > originalPercentChange ? percentChange : originalPercentChange;
            evmeRoService.updateTrailingProfit(currencyPair, newTrailingProfit);
            EvmeRoService.getTrailingOriginalValueCache().put(currencyPair, originalPercentChange);
        } else if (percentChange < originalPercentChange) {
            evmeRoService.updateTrailingProfit(currencyPair, originalPercentChange);
        } else if (currentTrailingProfit <= percentChange) {
            evmeRoService.updateTrailingProfit(currencyPair, percentChange);
        } else if (currentTrailingProfit - percentChange > trailingProfit && percentChange >= originalPercentChange) {
            isProfitable = true;
        }
        return isProfitable;
    }

    /**
     * Entries are pruned to those dated after the cutoff day, using the optional server timezone
     * offset; with a 30 day history, an entry exactly 30 days old is dropped because the test is
     * strictly after. The sold amount is the sum of the resulting trades' amounts, parsed from
     * text.
     */
    public void logSell(MonitoringData monitoringData, OrderResult result) {
        List<SellMonitoringData> sellLog = Util.getEvmeRoData().getSellLogData();
        if (sellLog.isEmpty()) {
            sellLog = new ArrayList<>();
        }
        int maxDays = NumberUtils.toInt(Util.getApplicationSetting("trading.log_history", "30"));
        String offsetValue = Util.getApplicationSetting("server.timezone_offset");
        OffsetDateTime now = LocalDateTime.now(ZoneId.of(UTC)).atOffset(ZoneOffset.UTC);
        if (offsetValue != null) {
            now = now.withOffsetSameInstant(ZoneOffset.of(offsetValue));
        }
        LocalDate minimumEntryLocalDate = now.minusDays(maxDays).toLocalDate();
        List<SellMonitoringData> clearedEntries = sellLog.stream().filter(u -> u.getDateValue().toLocalDate().isAfter(minimumEntryLocalDate)).collect(Collectors.toList());

        double soldAmount = 0;
        for (TradeHistory tradeHistory : result.resultingTrades) {
            soldAmount += Double.valueOf(tradeHistory.amount);
        }
        TradingFile tradingFile = PAIRS;
        SellMonitoringData sellMonitoringData = new SellMonitoringData();
        sellMonitoringData.setSoldAmount(soldAmount);
        sellMonitoringData.setSoldDate(LocalDateTime.now(ZoneId.of(UTC)));
        sellMonitoringData.setMarket(monitoringData.getMarket());
        sellMonitoringData.setProfit(monitoringData.getProfit());
        sellMonitoringData.setSellStrategies(monitoringData.getSellStrategies());
        sellMonitoringData.setAverageCalculator(monitoringData.getAverageCalculator());
        sellMonitoringData.setCurrentPrice(monitoringData.getCurrentPrice());

        // DCA positions carry their buy count into the log and take their stop-loss timeout from
        // the DCA file; the rebuy timeout below always comes from PAIRS.
        if (monitoringData instanceof DCAMonitoringData) {
            sellMonitoringData.setBoughtTimes(((DCAMonitoringData) monitoringData).getBoughtTimes());
            tradingFile = DCA;
        }
        clearedEntries.add(sellMonitoringData);
        Util.getEvmeRoData().setSellLogData(clearedEntries);
        telegramService.announceSell(sellMonitoringData);
        discordService.announceSell(sellMonitoringData);

        if (hasStoplossTimeout(tradingFile, sellMonitoringData.getMarket())) {
            // The first sell strategy decides whether this was a stop-loss, so the list must not
            // be empty when a stop-loss timeout is configured.
            if (sellMonitoringData.getSellStrategies().get(0).getName().equals("STOPLOSS")) {
                evmeRoService.startStopLossTimeout(tradingFile, sellMonitoringData.getMarket());
            }
        }

        if (hasRebuyTimeout(PAIRS, sellMonitoringData.getMarket())) {
            evmeRoService.startRebuyTimeout(PAIRS, sellMonitoringData.getMarket());
        }

        // Only a sale that covers the whole position is added to the order history as a sell;
        // partial sales are logged but do not count as sells for the consecutive-order rules in
        // checkSellOnlyMode.
        if (soldAmount >= monitoringData.getTotalAmount()) {
            Util.getEvmeRoData().addOrder(result, "sell");
        }

        log.info("SELLLOG: {}", gson.toJson(monitoringData));

        Util.saveOrderSettings(result.orderNumber);

        // Decrements the shared static counter once for each logged sell.
        EvmeRoService.lastTotal--;
    }

    /**
     * Missing or unparsable values default to 999.0 here, in a single step, unlike the null check
     * in getSellValueSingleDca.
     */
    public double getSellValueSingle(TradingFile tradingFile, String currencyPair, String strategyName) {
        return NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, String.format(SettingKey.SELL_VALUE_SINGLE_REPLACEABLE.getKey(), strategyName)), 999.0);
    }

    public String getSellValueDouble(String currencyPair, String strategyName, int index) {
        return Util.getMarketSetting(DCA, currencyPair, String.format(SettingKey.SELL_VALUE_DOUBLE_REPLACEABLE.getKey(), strategyName, index));
    }

    /**
     * 999.0 is returned only for a missing key; a present but unparsable value gives 0.
     */
    private double getSellValueSingleDca(String currencyPair, String strategyName) {
        String sellValue = Util.getMarketSetting(DCA, currencyPair, String.format(SettingKey.SELL_VALUE_SINGLE_REPLACEABLE.getKey(), strategyName));
        if (sellValue == null) {
            return 999.0;
        }
        return NumberUtils.toDouble(sellValue);
    }

    /**
     * The sell value for this DCA level index wins, then the per-strategy value, then 999.0.
     */
    public double getSellValueAt(String currencyPair, String strategyName, int index) {
        String sellValue = getSellValueDouble(currencyPair, strategyName, index);
        if (sellValue == null) {
            return getSellValueSingleDca(currencyPair, strategyName);
        }
        return NumberUtils.toDouble(sellValue);
    }

    public String getSellStrategyName(TradingFile tradingFile, String currencyPair, String sellStrategyName) {
        return Util.getMarketSetting(tradingFile, currencyPair, String.format("%s_sell_strategy", sellStrategyName));
    }

    public StrategyIdentifier buildSellStrategy(TradingFile tradingFile, final String currencyPair, final String sellStrategyName) {
        return StrategyIdentifier.of("sell", getSellStrategyName(tradingFile, currencyPair, sellStrategyName));
    }

    /**
     * Returns a new object holding only the counters and the last order data, with the orderbook
     * profit reset to 0, so changes made by the caller do not touch the stored log entry. The live
     * log entry is used unless the market is marked for reset; otherwise the backup or a blank
     * entry is used.
     */
    public DCAMonitoringData copyDcaMonitoringData(String currencyPair) {
        DCAMonitoringData dcaData = Util.getEvmeRoData().getDcaLogData().stream()
                .filter(u -> u.getMarket().equals(currencyPair) && resetDcaMap.get(currencyPair) == null)
                .findFirst().orElseGet(() -> findDcaBackupOrNew(currencyPair));

        DCAMonitoringData newDcaData = new DCAMonitoringData();

        newDcaData.setMarket(dcaData.getMarket());
        newDcaData.setBoughtTimes(dcaData.getBoughtTimes());
        newDcaData.setLastOrderNumber(dcaData.getLastOrderNumber());
        newDcaData.setUnfilledAmount(dcaData.getUnfilledAmount());
        newDcaData.setPercChange(dcaData.getPercChange());
        newDcaData.setOrderbookProfit(0.0);

        return newDcaData;
    }

    /**
     * The backup set is copied into a list before streaming, so the search runs on a snapshot. Any
     * exception is logged at debug level and reported as null, the same as no match.
     */
    public synchronized DCAMonitoringData findDcaBackupData(String markey) {
        try {
            return new ArrayList<>(Util.getEvmeRoData().getDcaBackupLogData()).stream()
                    .filter(u -> u.getMarket().equals(markey))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            log.debug(e);
        }
        return null;
    }

    /**
     * A DCA position takes priority, and the gain log is searched only when the pair has no DCA
     * entry.
     */
    public MonitoringData findMonitoringData(String currencyPair) {
        MonitoringData data = Util.getEvmeRoData().getDcaLogData().stream().filter(u -> u.getMarket().equals(currencyPair)).findFirst().orElse(null);
        if (data == null) {
            data = findGainMonitoringData(currencyPair);
        }
        return data;
    }

    /**
     * Gain entries without a market are skipped, so they cannot cause a null dereference during
     * the match.
     */
    private synchronized MonitoringData findGainMonitoringData(final String currencyPair) {
        return Util.getEvmeRoData().getGainLogData().stream().filter(u -> u.getMarket() != null && u.getMarket().equals(currencyPair)).findFirst().orElse(null);
    }

    /**
     * Reading a reset marker consumes it: the first call after a reset returns a blank entry and
     * removes the marker, so later calls see the stored backup again.
     */
    private DCAMonitoringData findDcaBackupOrNew(String market) {
        DCAMonitoringData dcaData = Util.getEvmeRoData().getDcaBackupLogData().stream()
                .filter(u -> u.getMarket().equals(market) && resetDcaMap.get(market) == null)
                .findFirst().orElse(new DCAMonitoringData());
        if (resetDcaMap.get(market) != null) {
            resetDcaMap.remove(market);
        }
        return dcaData;
    }

    /**
     * Removes the first entry for the market from both the DCA log and the backup set, so neither
     * copyDcaMonitoringData nor findDcaBackupData finds the old position afterwards.
     */
    public void removeDcaData(String market) {
        List<DCAMonitoringData> dcaLogData = Util.getEvmeRoData().getDcaLogData();
        Set<DCAMonitoringData> backupDcaDataSet = Util.getEvmeRoData().getDcaBackupLogData();

        DCAMonitoringData dcaData = dcaLogData.stream()
                .filter(u -> u.getMarket().equals(market))
                .findFirst().orElse(new DCAMonitoringData());
        dcaLogData.remove(dcaData);
        dcaData = backupDcaDataSet.stream()
                .filter(u -> u.getMarket().equals(market))
                .findFirst().orElse(new DCAMonitoringData());
        backupDcaDataSet.remove(dcaData);
    }

    public boolean hasTrailingBuy(TradingFile tradingFile, String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.TRAILING_BUY.getKey())) > 0;
    }

    /**
     * With startTrailing false, the lowest dip below the original is tracked, and the method fires
     * when the rebound from that low exceeds the trailing value while still at or below the
     * original. With trailing 1 and original 0, a move to -2 sets the low, and -0.5 then rebounds
     * by 1.5, so it fires. With startTrailing true, the rule is mirrored on a peak. The state is
     * cached under "tb-" plus the pair, and a stored value of 0 counts as unset.
     */
    public boolean checkTrailingBuy(TradingFile tradingFile, final String currencyPair, double percentChange, double originalPercentChange, boolean startTrailing) {
        boolean isTriggered = false;
        double trailingValue = NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.TRAILING_BUY.getKey()));
        double currentTrailingBuy = evmeRoService.getTrailingBuy(currencyPair);
        Double originalChange = EvmeRoService.getTrailingOriginalValueCache().get("tb-" + currencyPair);
        if (originalChange == null || originalChange != originalPercentChange) {
            currentTrailingBuy = 0;
        }
        if (!startTrailing && currentTrailingBuy == 0) {
            double newTrailingBuy = percentChange < originalPercentChange ? percentChange : originalPercentChange;
            evmeRoService.updateTrailingBuy(currencyPair, newTrailingBuy);
            EvmeRoService.getTrailingOriginalValueCache().put("tb-" + currencyPair, originalPercentChange);
        } else if (!startTrailing && percentChange <= currentTrailingBuy) {
            evmeRoService.updateTrailingBuy(currencyPair, percentChange);
        } else if (!startTrailing && percentChange > originalPercentChange) {
            evmeRoService.updateTrailingBuy(currencyPair, originalPercentChange);
        } else if (!startTrailing && percentChange - currentTrailingBuy > trailingValue && percentChange <= originalPercentChange) {
            isTriggered = true;
        } else if (startTrailing && currentTrailingBuy == 0) {
            double newTrailingBuy = percentChange > originalPercentChange ? percentChange : originalPercentChange;
            evmeRoService.updateTrailingBuy(currencyPair, newTrailingBuy);
            EvmeRoService.getTrailingOriginalValueCache().put("tb-" + currencyPair, originalPercentChange);
        } else if (startTrailing && percentChange >= currentTrailingBuy) {
            evmeRoService.updateTrailingBuy(currencyPair, percentChange);
        } else if (startTrailing && percentChange < originalPercentChange) {
            evmeRoService.updateTrailingBuy(currencyPair, originalPercentChange);
        } else if (startTrailing && currentTrailingBuy - percentChange > trailingValue && percentChange >= originalPercentChange) {
            isTriggered = true;
        }
        return isTriggered;
    }

    /**
     * The rebound is measured as a relative change, current over the stored low minus 100 percent,
     * so with a low of 50 and a value of 51 the rebound is 2 percent. The state is cached under
     * "tbbb-" plus the pair and restarts when the original rises above the cached one. The method
     * fires only if the value is also at or below both the original and percentFromOpeningTrade.
     */
    public boolean checkTrailingBuyBand(TradingFile tradingFile, final String currencyPair, double percentChange, double originalPercentChange, double percentFromOpeningTrade) {
        boolean isTriggered = false;
        double trailingValue = NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.TRAILING_BUY.getKey()));
        double previousLowest = evmeRoService.getTrailingBuy(currencyPair);
        double previousTrailingChangePercent = percentChange / previousLowest * 100 - 100;
        Double originalChange = EvmeRoService.getTrailingOriginalValueCache().get("tbbb-" + currencyPair);
        if (originalChange == null || originalPercentChange > originalChange) {
            previousLowest = 0;
        }
        if (previousLowest <= 0) {
            double newTrailingBuy = percentChange < originalPercentChange ? percentChange : originalPercentChange;
            evmeRoService.updateTrailingBuy(currencyPair, Util.roundTo8Decimals(newTrailingBuy));
            EvmeRoService.getTrailingOriginalValueCache().put("tbbb-" + currencyPair, originalPercentChange);
        } else if (percentChange <= previousLowest) {
            evmeRoService.updateTrailingBuy(currencyPair, percentChange);
        } else if (percentChange > originalChange) {
            evmeRoService.updateTrailingBuy(currencyPair, originalChange);
        } else if (previousTrailingChangePercent > trailingValue && percentChange <= originalPercentChange && percentChange <= percentFromOpeningTrade) {
            isTriggered = true;
        }
        return isTriggered;
    }

    public double getMinimumBuyPrice(String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(PAIRS, currencyPair, SettingKey.MINIMUM_BUY_PRICE.getKey()));
    }

    /**
     * Read by shouldDca-related logic in checkSellOnlyMode to let DCA buys bypass sell-only and to
     * leave DCA buys out of the consecutive-buy count.
     */
    public boolean isDcaIgnoreSom(String currencyPair) {
        return Boolean.parseBoolean(Util.getMarketSetting(DCA, currencyPair, SettingKey.DCA_IGNORE_SOM.getKey()));
    }

    public int getMaximumPairs() {
        return NumberUtils.toInt(Util.getSetting(PAIRS, SettingKey.MAXIMUM_PAIRS.getKey()));
    }

    public boolean hasMaximumPairs() {
        return getMaximumPairs() > 0;
    }

    /**
     * The lookup key follows the active exchange's pair format, so it returns null for an exchange
     * formatPairKey does not know.
     */
    public Ticker getTicker(String quoteCurrency, String baseCurrency) {
        return evmeRoService.getTickers().get(formatPairKey(quoteCurrency, baseCurrency));
    }

    /**
     * For quote USDT and base ETH, the three known exchanges give "USDT-ETH", "USDT_ETH" and
     * "ETHUSDT"; any other exchange gives an empty string, which matches no ticker.
     */
    public String formatPairKey(String quoteCurrency, String baseCurrency) {
        String pair;
        switch (EvmeRoService.getActiveExchange()) {
            case BITTREX:
                pair = String.format("%s-%s", quoteCurrency, baseCurrency);
                break;
            case POLONIEX:
                pair = String.format("%s_%s", quoteCurrency, baseCurrency);
                break;
            case BINANCE:
                pair = String.format("%s%s", baseCurrency, quoteCurrency);
                break;
            default:
                pair = "";
        }
        return pair;
    }

    /**
     * Sums the ask quantity priced at or below the desired rate and requires it to cover the
     * stated percentage of quoteAmount. With an amount of 10 and the default 100 percent, 8 units
     * available fails the check and 10 passes. An explicit 0 setting skips the check.
     */
    public boolean checkOrderbookDepth(TradingFile tradingFile, String currencyPair, double quoteAmount, BigDecimal desiredRatePrice) {

        if (!hasMinVolumeOrderbookPercentage(tradingFile, currencyPair)) {
            return true;
        }

        // A book without a "sell" side is treated as empty, so the check fails whenever any depth
        // is required.
        List<OrderBookItem> sellOrders = (List<OrderBookItem>) evmeRoService.getOrderBook(currencyPair)
                .getOrDefault("sell", Collections.emptyList());

        double volumeHere = sellOrders.stream()
                .filter(u -> u.Rate.doubleValue() <= desiredRatePrice.doubleValue())
                .mapToDouble(u -> u.Quantity.doubleValue())
                .sum();

        double quantityNeededInOrderbook = quoteAmount * (getMinVolumeOrderbookPercentage(tradingFile, currencyPair) / 100);
        if (quantityNeededInOrderbook > volumeHere) {
            return false;
        }
        return true;
    }

    /**
     * A missing ticker or a zero ticker change falls back to the daily info change, and to 0 when
     * no daily info exists.
     */
    public BigDecimal getPercentChange(String currencyPair, Ticker ticker) {
        BigDecimal percentage = BigDecimal.ZERO;
        if (ticker != null) {
            percentage = ticker.percentChange;
        }
        if (percentage.compareTo(BigDecimal.ZERO) == 0) {
            percentage = evmeRoService.getDailyInfo(currencyPair).orElse(new DailyInfo(BigDecimal.ZERO, BigDecimal.ZERO)).priceChangePercent;
        }
        return percentage;
    }

    /**
     * Read from the hot config file, so it can change between calls; absent means false.
     */
    public static boolean isResetStoredAverage(String currencyPair) {
        String isReset = Util.getSetting(TradingFile.HOTCONFIG, String.format("%s_reset_stored_average", currencyPair));
        if (isReset != null) {
            return Boolean.parseBoolean(isReset);
        }
        return false;
    }

    /**
     * Returns the live static map, not a copy, so markets put here by callers trigger the one-time
     * reset in copyDcaMonitoringData.
     */
    public Map<String, Boolean> getResetDCAMap() {
        return resetDcaMap;
    }

    /**
     * Counts coins held in the active market, leaving out the market currency itself and USDT. A
     * coin counts only if it has a positive available balance and value, is not dust, is not
     * hidden and has a ticker for its pair.
     */
    public int getTotalTradingPairs() {
        String market = EvmeRoService.getActiveMarket();
        Map<String, CompleteBalance> completeBalances = evmeRoService.getCompleteBalances(market);
        Map<String, Ticker> tickers = evmeRoService.getTickers();
        return completeBalances.entrySet().stream()
                .filter(e -> !e.getKey().equals(market))
                .filter(e -> !e.getKey().equals("USDT"))
                .filter(e -> e.getValue().available.doubleValue() > 0)
                .filter(e -> e.getValue().btcValue.doubleValue() > 0)
                .filter(e -> !e.getValue().dust)
                .filter(e -> !isHiddenPair(formatPairKey(market, e.getKey())))
                .filter(e -> tickers.get(formatPairKey(market, e.getKey())) != null)
                .collect(Collectors.toList())
                .size();
    }

    /**
     * A pair never blocked gets a default one minute in the past, so it reads as not blocked
     * without needing a map entry.
     */
    public boolean isBlocked(String currencyPair) {
        return blockedUntil.getOrDefault(currencyPair, LocalDateTime.now(ZoneId.of(UTC)).minusMinutes(1)).isAfter(LocalDateTime.now(ZoneId.of(UTC)));
    }

    public static boolean isAnyBlocked() {
        return blockedUntil.values().stream().anyMatch(u -> u.isAfter(LocalDateTime.now(ZoneId.of(UTC))));
    }

    public static void blockPair(String currencyPair) {
        blockedUntil.put(currencyPair, LocalDateTime.now(ZoneId.of(UTC)).plusSeconds(10));
    }

    /**
     * Every ticker whose key merely contains the quote text is included. For changes of 0.02 and
     * 0.04, the result is 0.03 × 100 = 3.00, rounded half up to two places; with no matching
     * tickers it returns null, not zero.
     */
    public BigDecimal getAveragePercentChange(final Map<String, Ticker> tickers, String quoteCurrency) {
        double averageCoinChange = 0;
        int tickerCount = 0;
        for (Map.Entry<String, Ticker> entry : tickers.entrySet()) {
            String pair = entry.getKey();
            if (pair.contains(quoteCurrency)) {
                averageCoinChange += entry.getValue().percentChange.doubleValue();
                tickerCount++;
            }
        }

        BigDecimal percentChange = null;

        if (tickerCount > 0) {
            percentChange = BigDecimal
                    .valueOf(averageCoinChange / tickerCount * 100)
                    .setScale(2, RoundingMode.HALF_UP);
        }

        return percentChange;
    }

    /**
     * Both bounds come from settings and are passed as null when the setting is missing, because
     * createBigDecimal returns null for null input; how an open bound is handled is left to
     * RangeUtils.
     */
    public boolean isMarketTrendWithin(final TradingFile tradingFile, String currencyPair, final BigDecimal marketTrend) {
        return RangeUtils.isWithinRange(
                marketTrend,
                NumberUtils.createBigDecimal(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MINIMUM_MARKET_TREND_PERCENTAGE.getKey())),
                NumberUtils.createBigDecimal(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MAXIMUM_MARKET_TREND_PERCENTAGE.getKey())));
    }

    public double getMaximumBuySpread(TradingFile tradingFile, String currencyPair) {
        return NumberUtils.toDouble(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MAXIMUM_BUY_SPREAD.getKey()));
    }

    public int getMaximumBuyTimes(String currencyPair) {
        return NumberUtils.toInt(Util.getMarketSetting(DCA, currencyPair, SettingKey.MAXIMUM_BUY_TIMES.getKey()));
    }

    /**
     * The ticker change is multiplied by 100 before the range check, the same scaling
     * getAveragePercentChange applies, so the limits are compared against that scaled value.
     */
    public boolean isBuyChangeWithin(TradingFile tradingFile, String currencyPair, final Ticker ticker) {
        BigDecimal buyMin = NumberUtils.createBigDecimal(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MINIMUM_BUY_CHANGE_PERCENTAGE.getKey()));
        BigDecimal buyMax = NumberUtils.createBigDecimal(Util.getMarketSetting(tradingFile, currencyPair, SettingKey.MAXIMUM_BUY_CHANGE_PERCENTAGE.getKey()));
        return RangeUtils.isWithinRange(
                ticker.percentChange.multiply(BigDecimal.valueOf(100)),
                buyMin,
                buyMax);
    }

    public boolean isFirstSignalBuy(TradingFile tradingFile, String currencyPair, String buyStrategyName) {
        return Boolean.valueOf(Util.getMarketSetting(tradingFile, currencyPair, String.format(SettingKey.FIRST_SIGNAL_BUY_SINGLE_REPLACEABLE.getKey(), buyStrategyName)));
    }

    /**
     * The state is kept per trading file and pair. The first triggered pass goes through and is
     * recorded, later triggered passes are suppressed and labelled, and the first untriggered pass
     * clears the record, so only the first trigger of each uninterrupted run leads to a buy.
     */
    public boolean checkFirstSignal(TradingFile tradingFile, String currencyPair, StrategyData buyStrategy, boolean hasTriggeredStrategy) {
        boolean hasTriggeredBuy = evmeRoService.getBuyOnFirstSignal(tradingFile.name() + currencyPair);
        if (!hasTriggeredBuy && hasTriggeredStrategy) {
            evmeRoService.updateBuyOnFirstSignal(tradingFile.name() + currencyPair, hasTriggeredStrategy);
        } else if (hasTriggeredBuy && hasTriggeredStrategy) {
            hasTriggeredStrategy = false;
            buyStrategy.setPositive("false signal past...");
        } else if (hasTriggeredBuy && !hasTriggeredStrategy) {
            evmeRoService.clearBuyOnFirstSignal(tradingFile.name() + currencyPair);
        }
        return hasTriggeredStrategy;
    }

    /**
     * Above the take-profit level with a wait time set, a timer is started for the configured
     * number of minutes. It fires if profit is still above the level once the timer has run out.
     * With a wait of 10, a level of 1.5 and a profit of 2 at 12:00, a check at 12:11 fires. The
     * timer restarts when no check happened within five minutes, or when profit has risen past the
     * reset move since the timer began; with a reset move of 0, any rise restarts it.
     */
    public boolean checkTakeProfit(String currencyPair, double profitPercent, TradingFile tradingFile, boolean isTriggered) {
        if (!isTriggered) {
            if (hasWaitTimeTakeProfit(tradingFile, currencyPair) && profitPercent > getTakeProfitPercentage(tradingFile, currencyPair)) {
                TakeProfitData takeProfitData = EvmeRoService.getTakeProfitData(currencyPair);
                double resetMovePercentage = getTakeProfitResetPercentageMove(tradingFile, currencyPair);
                double percentChange = takeProfitData != null ? profitPercent - takeProfitData.getLastProfit() : 0;
                boolean profitMoved = percentChange > 0 && (resetMovePercentage == 0 || Math.abs(percentChange) > resetMovePercentage);
                if (takeProfitData == null || takeProfitData.getLastTakeProfitAccess().isBefore(LocalDateTime.now(ZoneId.of(UTC))) || profitMoved) {
                    int waitTimeValue = getWaitTimeTakeProfit(tradingFile, currencyPair);
                    takeProfitData = new TakeProfitData();
                    takeProfitData.setTakeProfitTime(LocalDateTime.now(ZoneId.of(UTC)).plusMinutes(waitTimeValue));
                    takeProfitData.setLastProfit(profitPercent);
                } else if (takeProfitData.getTakeProfitTime().isBefore(LocalDateTime.now(ZoneId.of(UTC)))) {
                    if (profitPercent > getTakeProfitPercentage(tradingFile, currencyPair)) {
                        isTriggered = true;
                    }
                }
                // Each qualifying check pushes the last-access stamp five minutes ahead; a gap
                // longer than that makes the next check start a fresh timer.
                takeProfitData.setLastTakeProfitAccess(LocalDateTime.now(ZoneId.of(UTC)).plusMinutes(5));
                EvmeRoService.setTakeProfitData(currencyPair, takeProfitData);
            }
        }
        return isTriggered;
    }

}
