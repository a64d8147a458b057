package nl.allemex.pt.services;

import com.evmero.data.constants.LeverageMarginType;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.constants.TransferType;
import com.evmero.data.core.DustState;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.CancelOrderResult;
import com.evmero.data.dto.generic.ChartData;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.ExchangeInfoHolder;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderBookItemHolder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.PositionInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.dto.generic.Volume;
import com.evmero.data.generic.GenericOrderType;
import com.evmero.data.utils.LogUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.CandleSeriesFactory;
import nl.allemex.pt.bot.strategy.helper.StrategyReader;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.entities.TestModeOpenOrderEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.models.StoplossData;
import nl.allemex.pt.models.TakeProfitData;
import nl.allemex.pt.models.TakeProfitSafetyData;
import nl.allemex.pt.models.TrailingStoplossData;
import nl.allemex.pt.models.liquidation.LiqEngine;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ActionType;
import nl.allemex.pt.utils.types.ConditionResult;
import nl.allemex.pt.utils.types.ConfigKey;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.DataAgeStatus;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.SellMode;
import nl.allemex.pt.utils.types.StrategyType;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class EvmeRoService {

    private static final Logger log = LogManager.getLogger(nl.allemex.pt.services.EvmeRoService.class);
    private static boolean globalSellOnlyMode = false;
    private static boolean globalSellOnlyModeConsecutiveBuy = false;
    private static Boolean globalSellOnlyModeManualOverride = null;
    private static boolean globalSellOnlyModePriceDrop;
    private static boolean globalSellOnlyModePriceRise;
    private static Map<String, Double> trailingOriginalValueCache = new ConcurrentHashMap<>();
    private static Map<String, LocalDateTime> lastDisplayedDate = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, List<ChartData>> chartDataCache = new ConcurrentHashMap<>();
    public static final String UTC = "UTC";
    private static LocalDateTime lastBalanceRefresh = LocalDateTime.now(ZoneId.of(UTC));
    private static Map<String, LocalDateTime> chartDataExpiry = new ConcurrentHashMap<>();
    private static List<String> currencyPairs = new ArrayList<>();
    private static List<JsonObject> notifications = new ArrayList<>();
    private static List<JsonObject> heartbeats = new ArrayList<>();
    public static final Map<String, LocalDateTime> lastHeartBeatMap = new ConcurrentHashMap<>();
    public static boolean weGotBanned = false;
    private static boolean slowDown = false;

    private static boolean testMode;
    private static boolean marginTrading;
    private static double customExchangeFee;
    private static boolean stoppingBot;
    private static boolean resetData;
    private static boolean balancesProcessed;
    private static boolean initialized;
    private static double balanceAtBalanceError;
    private static final boolean runningTests = ClassUtils.isPresent("org.junit.jupiter.api.Test", null);
    private static final LocalDateTime upTime = LocalDateTime.now(ZoneId.of(UTC));
    private static Map<String, String> availableMarkets = new ConcurrentHashMap<>();
    private static Map<String, String> signalAvailableMarkets = new ConcurrentHashMap<>();
    private static final Map<String, TradeSignalEntity> tradeSignals = new ConcurrentHashMap<>();
    private Map<String, CompleteBalance> lastCompleteBalances = Collections.emptyMap();
    // Test-mode buys by order number: the coins reach the test balance when the order is read.
    private final Map<String, BigDecimal> testModeBuysToSettle = new ConcurrentHashMap<>();

    private TradingAPIClient tradingClient;
    private ExchangeInfoHolder exchangeInfoHolder;
    private boolean restartRequired;

    private final Cache<String, Map<String, Ticker>> tickerCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();
    private final Cache<String, Map<String, CompleteBalance>> balanceCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();
    private final Cache<String, Map<String, List<OpenOrder>>> openOrdersCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();
    private final Cache<String, Map<String, List<TradeHistory>>> tradeHistoryCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
    private final Cache<String, Map<String, Volume>> volumeCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    private final Cache<String, DataAgeStatus> listedDaysCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private StrategyReader strategyReader;

    @Autowired
    private MessagingService messagingService;

    private String lastTickerResponse = "";
    private LocalDateTime lastTickerChange = LocalDateTime.now(ZoneId.of(UTC));
    private String blacklistedCurrencyPairs = "";
    public static char[] strategyLetters = {'A', 'B', 'C', 'D', 'E'};
    private static Map<String, TakeProfitData> takeProfitData = new ConcurrentHashMap<>();
    private static boolean initialSetup = true;
    private static final Map<String, TakeProfitSafetyData> takeProfitSafetyData = new ConcurrentHashMap<>();
    private static final Map<String, TrailingStoplossData> trailingStoplossData = new ConcurrentHashMap<>();
    private static final Map<String, StoplossData> stoplossData = new ConcurrentHashMap<>();
    private static final Map<String, Double> trailingBuy = new ConcurrentHashMap<>();
    private static final Map<String, Double> trailingProfit = new ConcurrentHashMap<>();
    private static final Map<String, OriginalTrailingData> originalTrailingTrigger = new ConcurrentHashMap<>();
    private static final Map<String, ConditionResult> signalStates = new ConcurrentHashMap<>();
    private static final Map<String, LocalDateTime> slTimeout = new ConcurrentHashMap<>();
    private static final Map<String, LocalDateTime> rebuyTimeout = new ConcurrentHashMap<>();
    private static final Map<String, ImmutablePair<OrderResult, LocalDateTime>> buyOrderProtection = new ConcurrentHashMap<>();
    private static LocalDateTime serviceUnavailableUntil = LocalDateTime.MIN;
    private static LocalDateTime tradingBlockedUntil = LocalDateTime.MIN;

    /**
     * Builds the exchange client from the exchange setting and the API key, loads the markets and
     * the trading rules, and clears the shared ticker and chart state. With startUp the start
     * trading delay begins again.
     */
    public synchronized void initialize(boolean startUp) {
        Exchanges exchange = getActiveExchange();
        testMode = appPropertiesUtil.isTestMode();
        marginTrading = appPropertiesUtil.isMarginTrading();
        customExchangeFee = appPropertiesUtil.getExchangeFee();

        this.tradingClient = new TradingAPIClient(exchange, appPropertiesUtil.getApiKey(), appPropertiesUtil.getApiSecret(),
                appPropertiesUtil.getPassphrase(), appPropertiesUtil.getAccount(), false, false, false);
        this.tradingClient.setMarginTrading(marginTrading);

        // The service is set before the first ticker call, so code that looks it up through the
        // series factory finds this instance.
        CandleSeriesFactory.setEvmeRoService(this);

        GlobalState.separator = tradingClient.getPairFormat();
        availableMarkets = new ConcurrentHashMap<>(tradingClient.getAvailableMarkets());
        signalAvailableMarkets = availableMarkets.entrySet().stream()
                .collect(Collectors.toConcurrentMap(e -> e.getKey().replaceAll("[-_/]", ""), Map.Entry::getValue, (a, b) -> a));
        Util.clearCurrencyCaches();
        this.exchangeInfoHolder = tradingClient.getExchangeInfo();
        // An account whose exchange lists one market currency has that as its market; brackets only on leverage exchanges.
        Set<String> marketCurrencies = new HashSet<>(availableMarkets.values());
        GlobalState.accountMarket = marketCurrencies.size() == 1 ? marketCurrencies.iterator().next() : null;
        GlobalState.bracketsMap.clear();
        GlobalState.bracketsMap.putAll(tradingClient.returnLeverageBrackets());

        if (startUp) {
            // A missing or non-numeric start_trading_delay becomes 0, so trading is not delayed.
            int minutesToTrade = appPropertiesUtil.getStartTradingDelay();
            tradingBlockedUntil = Util.getDateTime().plusMinutes(minutesToTrade);
        }

        // Shared ticker and chart state is cleared, so data from before a re-init is not mixed
        // with new data. This method also runs when the ticker freezes.
        currencyPairs = new ArrayList<>();
        chartDataCache.clear();
        clearAllCaches();
        balancesProcessed = false;
        initialized = true;
        getTickerScheduled();
    }

    /**
     * Forgets the client and everything read from the exchange, for a change of exchange or key.
     */
    public synchronized void resetExchange() {
        initialized = false;
        this.tradingClient = null;
        availableMarkets.clear();
        signalAvailableMarkets.clear();
        currencyPairs = new ArrayList<>();
        chartDataCache.clear();
        clearAllCaches();
        Util.clearCurrencyCaches();
    }

    public void setRestartRequired(boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    /**
     * Starts the exchange anew with the saved settings when a setup change asked for it.
     */
    public void restart() {
        if (restartRequired) {
            restartRequired = false;
            initialize(true);
        }
    }

    /**
     * The refresh the scheduler runs after tickers and orders: a pending restart, then the balances.
     */
    public void runScheduledUpdate() {
        restart();
        getCompleteBalancesScheduled();
    }

    public static void setGlobalSellOnlyModePriceDrop(boolean globalSellOnlyModePriceDrop) {
        EvmeRoService.globalSellOnlyModePriceDrop = globalSellOnlyModePriceDrop;
    }

    public static boolean isGlobalSellOnlyModePriceDrop() {
        return globalSellOnlyModePriceDrop;
    }

    public static void setGlobalSellOnlyModePriceRise(boolean globalSellOnlyModePriceRise) {
        EvmeRoService.globalSellOnlyModePriceRise = globalSellOnlyModePriceRise;
    }

    public static boolean isGlobalSellOnlyModePriceRise() {
        return globalSellOnlyModePriceRise;
    }

    public static boolean isGlobalSellOnlyMode() {
        return globalSellOnlyMode;
    }

    public static void setGlobalSellOnlyMode(boolean globalSellOnlyMode) {
        EvmeRoService.globalSellOnlyMode = globalSellOnlyMode;
    }

    public static Boolean getGlobalSellOnlyModeManualOverride() { return globalSellOnlyModeManualOverride; }

    public static void setGlobalSellOnlyModeManualOverride(Boolean globalSellOnlyModeManualOverride) { EvmeRoService.globalSellOnlyModeManualOverride = globalSellOnlyModeManualOverride; }

    public static boolean isGlobalSellOnlyModeConsecutiveBuy() {
        return EvmeRoService.globalSellOnlyModeConsecutiveBuy;
    }

    public static void setGlobalSellOnlyModeConsecutiveBuy(boolean globalSellOnlyModeConsecutiveBuy) { EvmeRoService.globalSellOnlyModeConsecutiveBuy = globalSellOnlyModeConsecutiveBuy; }

    public static Map<String, Double> getTrailingOriginalValueCache() {
        return trailingOriginalValueCache;
    }

    public String getBlacklistedCurrencyPairs() {
        return blacklistedCurrencyPairs;
    }

    public static boolean isInitialSetup() {
        return initialSetup;
    }

    public static void setInitialSetup(boolean initialSetup) {
        EvmeRoService.initialSetup = initialSetup;
    }

    public List<ChartData> getChartData(String currencyPair, long period, long start, int limit) {
        String periodPair = String.format("%s%d", currencyPair, period);
        LocalDateTime yesterday = LocalDateTime.now(ZoneId.of(UTC)).minusSeconds(5);

        // The cache key is pair plus period, for example "BTC-ETH" with 300 gives "BTC-ETH300".
        // start and limit are not part of the key, so within the 5 second window every caller gets
        // the first fetched list, whatever start and limit it asked for.
        List<ChartData> chartData = chartDataCache.get(periodPair);
        if (chartData == null
                || chartDataExpiry.getOrDefault(periodPair, yesterday).isBefore(LocalDateTime.now(ZoneId.of(UTC)))) {
            chartData = this.fetchChartData(currencyPair, period, start, limit);
            // An empty list from a failed fetch is cached for the same 5 seconds.
            chartDataCache.put(String.format("%s%d", currencyPair, period), chartData);
            if (chartDataExpiry.getOrDefault(periodPair, yesterday).isBefore(LocalDateTime.now(ZoneId.of(UTC)))) {
                chartDataExpiry.put(periodPair, LocalDateTime.now(ZoneId.of(UTC)).plusSeconds(5));
            }
        }

        // A copy is returned so callers cannot change the cached list.
        return new ArrayList<>(chartData);
    }

    public List<ChartData> fetchChartData(String currencyPair, long period, long start, int limit) {

        log.trace("BB ChartData: " + currencyPair + " -- start:" + start + " -- period:" + period);
        try {
            return call(() -> this.tradingClient.returnChartData(currencyPair, period, start, limit));
        } catch (Exception e) {
            logTradingError("chartData", e, currencyPair);
            return Collections.emptyList();
        }
    }

    public List<ChartData> filterChartDataSince(String currencyPair, List<ChartData> dataList) {

        long timeStamp;
        // currencyPair holds a timestamp here. Only the whole seconds before the first "." are
        // used, and the bound is inclusive.
        if (currencyPair.indexOf(".") > 0) {
            timeStamp = Long.parseLong(currencyPair.substring(0, currencyPair.indexOf(".")));
        } else {
            timeStamp = Long.parseLong(currencyPair);
        }

        return dataList.stream()
                .filter(c -> c.date >= timeStamp)
                .collect(Collectors.toList());
    }

    public List<String> getAllCurrencyPairs() {
        // The pair list is filled once from the tickers. While a ticker fetch returns nothing, the
        // list stays empty and is tried again on the next call.
        if (currencyPairs.size() == 0) {
            currencyPairs = new ArrayList<>(this.getTickers().keySet());
        }
        return new ArrayList<>(currencyPairs);
    }

    public Map<String, Ticker> getTickers() {
        Map<String, Ticker> tickers = tickerCache.getIfPresent("ticker");
        return tickers != null ? tickers : this.getTickerScheduled();
    }

    public Map<String, Ticker> getTickerScheduled() {
        Map<String, Ticker> listOfTickers;
        try {
            listOfTickers = call(() -> this.tradingClient.returnTicker());
            listOfTickers.forEach((pair, ticker) -> GlobalState.pairPrecision.put(pair, ticker.getPricePrecision()));
            String result = listOfTickers.values().stream().map(t -> String.valueOf(t.getLast())).collect(Collectors.joining(","));

            log.trace("ticker: " + result);
            // The heartbeat fires only when the ticker text changes after initial setup. During
            // setup lastTickerResponse is not updated, so the first response after setup counts as
            // a change.
            if (result.hashCode() != lastTickerResponse.hashCode() && !GlobalState.isInitialSetup()) {
                lastTickerResponse = result;
                lastTickerChange = LocalDateTime.now(ZoneId.of(UTC));
                sendHeartbeat("Cache Heartbeat", "Cache Heartbeat");
            } else if (GlobalState.isInitialSetup()) {
                lastTickerChange = LocalDateTime.now(ZoneId.of(UTC));
            }

            LocalDateTime threeMinutesAgo = LocalDateTime.now(ZoneId.of(UTC)).minusMinutes(3);
            // A ticker that has not changed for 3 minutes counts as frozen. The throttle limits
            // the announcements and the client reset to once per 3 minutes.
            if (lastTickerChange.isBefore(threeMinutesAgo)) {
                String tickerErrorMsg = "There is something wrong, is the exchange api having problems?";
                if (throttleNotification("tickerfreeze", tickerErrorMsg, 3, log)) {
                    addNotification("Something's wrong with the bot");
                    messagingService.sendNotice(NotificationChannel.ALL, tickerErrorMsg, false);
                    initialize(false);
                }
            }
        } catch (Exception e) {
            logTradingError("ticker", e, "");
            // The empty map returned on failure is not cached.
            return Collections.emptyMap();
        }
        tickerCache.put("ticker", listOfTickers);
        return listOfTickers;
    }

    /**
     * The ticker of the market currency against USDT, for example BTCUSDT for the BTC market.
     * Null for a dollar market or when the exchange lists no such pair.
     */
    public Ticker getUsdTicker(String market) {
        return getTickers().get(Util.formatPairName("USDT", market));
    }

    /**
     * The 24 hour change of the ticker as the exchange reports it, a fraction (0.05 is 5 percent).
     */
    public BigDecimal getPercentageChange(Ticker ticker) {
        return ticker.getPercentChange() == null ? BigDecimal.ZERO : ticker.getPercentChange();
    }

    public OrderBookItemHolder getOrderBook(String currencyPair) {

        return this.fetchOrderBook(currencyPair);
    }

    public Map<String, Volume> get24hVolume() {

        // One request returns the volume of every pair and is cached for a minute.
        Map<String, Volume> cachedVolume = volumeCache.getIfPresent("ALL");
        if (cachedVolume != null) {
            return cachedVolume;
        }
        Map<String, Volume> volumeMap = get24hVolumeScheduled();
        // A failed call is not cached, so the next caller asks again.
        if (!volumeMap.isEmpty()) {
            volumeCache.put("ALL", volumeMap);
        }
        return volumeMap;
    }

    public Map<String, Volume> get24hVolumeScheduled() {
        try {
            return call(() -> this.tradingClient.return24hVolume());
        } catch (Exception e) {
            logTradingError("volume", e, "");
            return Collections.emptyMap();
        }
    }

    /**
     * The 24 hour volume of every pair of the active market, highest first when descending,
     * lowest first otherwise.
     */
    public Map<String, BigDecimal> getVolumeMap(boolean descending) {
        Comparator<Map.Entry<String, BigDecimal>> byVolume = Map.Entry.comparingByValue();
        String market = getActiveMarket();
        return get24hVolume().entrySet().stream()
                .filter(e -> Util.getBaseCurrency(e.getKey()).equals(market))
                .map(e -> new ImmutablePair<>(e.getKey(), e.getValue().getBaseVolume()))
                .sorted(descending ? byVolume.reversed() : byVolume)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    private OrderBookItemHolder fetchOrderBook(String currencyPair) {
        try {
            return call(() -> this.tradingClient.returnOrderBook(currencyPair));
        } catch (Exception e) {
            logTradingError("OB", e, currencyPair);
            return new OrderBookItemHolder(Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * The trailing values below are kept per pair. The getters return 0 when nothing is stored;
     * the update methods store the value passed in.
     */
    public static double getTrailingBuy(String currencyPair) {
        return trailingBuy.getOrDefault(currencyPair, 0D);
    }

    public static double updateTrailingBuy(String currencyPair, double trailPrice) {
        trailingBuy.put(currencyPair, trailPrice);
        return trailPrice;
    }

    public static OriginalTrailingData getOriginalTrailingTrigger(String key) {
        return originalTrailingTrigger.getOrDefault(key, new OriginalTrailingData());
    }

    public static OriginalTrailingData updateOriginalTrailingTrigger(String key, OriginalTrailingData trailPrice) {
        originalTrailingTrigger.put(key, trailPrice);
        return trailPrice;
    }

    /**
     * Removes the trailing data of every key that starts with the given prefix.
     */
    public static void clearOriginalTrailingTrigger(String keyPrefix) {
        originalTrailingTrigger.keySet().removeIf(key -> key.startsWith(keyPrefix));
    }

    public static void clearTrailingBuy(String currencyPair) {
        trailingBuy.remove(currencyPair);
    }

    public static double getTrailingProfit(String currencyPair) {
        return trailingProfit.getOrDefault(currencyPair, 0D);
    }

    public static double updateTrailingProfit(String currencyPair, double trailPrice) {
        trailingProfit.put(currencyPair, trailPrice);
        return trailPrice;
    }

    /**
     * The exchange's fills; "ALL" gives every pair in one call. The history is cached for 5
     * minutes per key.
     */
    public Map<String, List<TradeHistory>> getTradeHistory(String label, String currencyPair) {

        // "LIQ" asks for the liquidation fills alone; test mode has none on the exchange.
        if ("LIQ".equals(label)) {
            try {
                return isTestMode() ? Collections.emptyMap() : call(() -> this.tradingClient.returnLiquidations(currencyPair));
            } catch (Exception e) {
                logTradingError("LIQ", e, currencyPair);
                return Collections.emptyMap();
            }
        }

        if (isTestMode()) {
            return this.fetchTradeHistory(label, currencyPair);
        }

        Map<String, List<TradeHistory>> cachedHistory = tradeHistoryCache.getIfPresent(currencyPair);
        if (cachedHistory != null) {
            return cachedHistory;
        }

        return this.fetchTradeHistory(label, currencyPair);
    }

    public Map<String, List<TradeHistory>> fetchTradeHistory(String label, String currencyPair) {

        if (isTestMode()) {
            List<TestModeTradeHistoryEntity> trades = "ALL".equals(currencyPair) ? repositoryService.getAllTestModeTradeHistory() : repositoryService.getTestModeTradeHistory(currencyPair);
            return trades.stream().collect(Collectors.groupingBy(TestModeTradeHistoryEntity::getCurrencyPair,
                    Collectors.mapping(EvmeRoService::toTradeHistory, Collectors.toList())));
        }
        try {
            Map<String, List<TradeHistory>> tradeHistoryMap = call(() -> this.tradingClient.returnTradeHistory(currencyPair, 10_000));
            log.trace(label + "-trade history: " + tradeHistoryMap);

            tradeHistoryCache.put(currencyPair, tradeHistoryMap);

            return tradeHistoryMap;
        } catch (Exception e) {
            logTradingError("TH", e, currencyPair);
            return Collections.emptyMap();
        }
    }

    public List<TradeHistory> filterTradeHistorySince(String currencyPair, String since, Map<String, List<TradeHistory>> tradeHistoryMap) {

        long timeStamp;
        // Only the whole seconds before the first "." are used: "1234.56" becomes 1234. A value
        // that starts with "." is passed whole to parseLong.
        if (since.indexOf(".") > 0) {
            timeStamp = Long.parseLong(since.substring(0, since.indexOf(".")));
        } else {
            timeStamp = Long.parseLong(since);
        }
        List<TradeHistory> tradeHistoryList = tradeHistoryMap.get(currencyPair);
        if (tradeHistoryList == null) {
            tradeHistoryList = Collections.emptyList();
        }

        List<TradeHistory> tradeHistory = tradeHistoryList.stream()
                .filter(c -> c.date.toEpochSecond(ZoneOffset.UTC) >= timeStamp)
                .collect(Collectors.toList());
        tradeHistory.sort(Comparator.comparing((t) -> t.date, Comparator.reverseOrder()));
        return tradeHistory;
    }

    /**
     * Reads the pair's fills ("ALL": every pair) from the exchange and stores them with the cached
     * trade history, which the average calculations read. Without force, fills read in the last
     * 5 minutes are used. Returns the fills stored.
     */
    public List<CachedTradeHistoryEntity> retrieveTradeHistory(String currencyPair, boolean force, boolean logResult) {
        if (isTestMode()) {
            return "ALL".equals(currencyPair) ? Collections.emptyList() : getTradeHistory(currencyPair);
        }
        Map<String, List<TradeHistory>> tradeHistoryMap = force ? fetchTradeHistory("retrieve", currencyPair) : getTradeHistory("retrieve", currencyPair);
        List<CachedTradeHistoryEntity> trades = new ArrayList<>();
        tradeHistoryMap.forEach((pair, list) -> list.forEach(trade -> trades.add(new CachedTradeHistoryEntity(pair, trade))));
        if (!trades.isEmpty()) {
            repositoryService.saveTradeHistory(trades, false);
            tradeHistoryMap.keySet().forEach(repositoryService::evictCache);
        }
        if (logResult) {
            log.info("{} - retrieved {} trades", currencyPair, trades.size());
        }
        return trades;
    }

    /**
     * The stored trades of the pair, newest first, as the average calculations take them.
     */
    public List<CachedTradeHistoryEntity> getTradeHistory(String currencyPair) {
        if (!isTestMode()) {
            return repositoryService.getCachedTradeHistory(currencyPair);
        }
        List<CachedTradeHistoryEntity> trades = repositoryService.getTestModeTradeHistory(currencyPair).stream()
                .sorted(Comparator.comparingLong(TestModeTradeHistoryEntity::getDateEpoch).reversed())
                .map(t -> {
                    CachedTradeHistoryEntity trade = new CachedTradeHistoryEntity(currencyPair, t.getDateEpoch(), t.getRate(), t.getAmount(), t.getTotal(), t.getFee(), t.getOrderNumber(), t.getType());
                    trade.setLeverage(t.getLeverage());
                    trade.setCrossMargin(t.isCrossMargin());
                    trade.setPendingSell(t.isPendingSell());
                    return trade;
                })
                .collect(Collectors.toList());
        // The liquidation price of the test-mode position, from its stored position (nothing off leverage exchanges).
        LiqEngine.calculateLiquidationPrice(currencyPair, repositoryService, this, trades);
        return trades;
    }

    private static TradeHistory toTradeHistory(TestModeTradeHistoryEntity e) {
        return new TradeHistory(LocalDateTime.ofEpochSecond(e.getDateEpoch(), 0, ZoneOffset.UTC), BigDecimal.valueOf(e.getRate()),
                BigDecimal.valueOf(e.getAmount()), BigDecimal.valueOf(e.getTotal()), BigDecimal.valueOf(e.getFee()), e.getOrderNumber(), e.getType());
    }

    public Map<String, CompleteBalance> getCompleteBalances() {
        Map<String, CompleteBalance> balances = balanceCache.getIfPresent(getActiveMarket());
        return balances != null ? balances : this.getCompleteBalancesScheduled();
    }

    public synchronized Map<String, CompleteBalance> getCompleteBalancesScheduled() {
        String mainCurrency = getActiveMarket();

        if (isTestMode()) {
            Map<String, CompleteBalance> testBalances = getTestModeBalances(mainCurrency);
            GlobalState.totalCurrentValueEx = 0;
            balanceCache.put(mainCurrency, testBalances);
            balancesProcessed = true;
            return testBalances;
        }
        // If the call fails, the last balances are kept. Before any call has succeeded that is an
        // empty map.
        Map<String, CompleteBalance> result;
        try {
            result = call(() -> this.tradingClient.returnCompleteBalances());
        } catch (Exception e) {
            log.error("completeBalances - " + e);
            return lastCompleteBalances;
        }

        try {
            Map<String, CompleteBalance> completeBalanceInfo = new HashMap<>(result);

            Map<String, Ticker> tickers = getTickers();
            for (Map.Entry<String, Ticker> entry : tickers.entrySet()) {
                // Only pairs quoted in the requested market are adjusted. Pairs with no usable bid
                // or ask keep the balance as mapped.
                if (!Util.getBaseCurrency(entry.getKey()).equals(mainCurrency)) {
                    continue;
                }
                Ticker ticker = entry.getValue();
                if (ticker == null
                        || ticker.getHighestBid() == null
                        || ticker.getLowestAsk() == null
                        || ticker.getLowestAsk().doubleValue() <= 0d
                        || ticker.getHighestBid().doubleValue() <= 0d) {
                    continue;
                }
                String key = Util.getCoinCurrency(entry.getKey());

                // On Binance, BNB is not floored when its pair is not enabled for trading, so that
                // balance is kept as it is.
                boolean checkBnbBalance = getActiveExchange().equals(Exchanges.BINANCE)
                        && !strategyReader.isTradingEnabled(entry.getKey())
                        && key.equals("BNB");

                CompleteBalance adjustedBalance = adjustBalance(entry.getKey(), getAmountExchangeInfo(entry.getKey()), getMinimumExchangeInfo(entry.getKey()), entry.getValue(), completeBalanceInfo.get(key), checkBnbBalance);
                completeBalanceInfo.put(key, adjustedBalance);
            }

            // A changed available amount since the last snapshot means a trade happened. The trade
            // history cached for that pair is dropped so it is fetched again. The first snapshot
            // has nothing to compare with, so it clears nothing.
            if (!lastCompleteBalances.isEmpty()) {
                for (Map.Entry<String, CompleteBalance> entry : completeBalanceInfo.entrySet()) {
                    CompleteBalance lastInfo = lastCompleteBalances.get(entry.getKey());
                    if (lastInfo == null || entry.getValue().getAvailable().doubleValue() != lastInfo.getAvailable().doubleValue()) {
                        clearTradeHistoryCache(Util.formatPairName(mainCurrency, entry.getKey()));
                    }
                }
            }
            // The snapshot is kept per instance and used by getBalanceForActiveMarket without any
            // further exchange call.
            lastCompleteBalances = completeBalanceInfo;
            balanceCache.put(mainCurrency, completeBalanceInfo);
            balancesProcessed = true;
            // What the exchange reports of the account: its id, its leverage where it has one for the whole
            // account, and on leverage exchanges the value of the positions (margin and profit).
            GlobalState.accountId = tradingClient.getAccountId();
            GlobalState.accountLeverage = tradingClient.getAccountLeverage();
            CompleteBalance marketBalance = completeBalanceInfo.get(mainCurrency);
            GlobalState.balanceCache = marketBalance == null ? 0D : marketBalance.getAvailable().doubleValue();
            GlobalState.totalCurrentValueEx = getMarketPositions().stream()
                    .mapToDouble(p -> p.getMargin().add(p.getUnrealizedProfit()).doubleValue()).sum();
            checkBalanceProtection(completeBalanceInfo);

            log.trace(mainCurrency + "-complete balances: " + completeBalanceInfo.toString());
            return completeBalanceInfo;
        } catch (Exception e) {
            logTradingError("CB", e, "");
            return Collections.emptyMap();
        }
    }

    /**
     * Test mode balances come from the database. The market balance starts at the configured
     * start balance; every coin of the market's pairs is listed, with zero when not held.
     */
    private Map<String, CompleteBalance> getTestModeBalances(String mainCurrency) {
        getTestModeBalance(mainCurrency);
        Map<String, CompleteBalance> balances = new HashMap<>();
        for (TestModeBalanceEntity entity : repositoryService.getAllTestModeBalances()) {
            balances.put(entity.getCurrency(), new CompleteBalance(entity.getCurrencyPair(), entity.getAvailable(), entity.getOnOrders(), entity.getBtcValue(), entity.getDust()));
        }
        Map<String, Ticker> tickers = getTickers();
        for (String currencyPair : this.getAllCurrencyPairs()) {
            if (!mainCurrency.equals(Util.getBaseCurrency(currencyPair))) {
                continue;
            }
            String coin = Util.getCoinCurrency(currencyPair);
            CompleteBalance balance = balances.get(coin);
            BigDecimal available = balance == null ? BigDecimal.ZERO : balance.getAvailable();
            BigDecimal onOrders = balance == null ? BigDecimal.ZERO : balance.getOnOrders();
            Ticker ticker = tickers.get(currencyPair);
            BigDecimal value = ticker == null ? BigDecimal.ZERO : available.add(onOrders).multiply(ticker.getHighestBid());
            boolean dust = ticker == null || value.doubleValue() < getMinOrderValue(ticker, getMinimumExchangeInfo(currencyPair));
            CompleteBalance coinBalance = new CompleteBalance(currencyPair, available, onOrders, value, dust ? DustState.TRUE : DustState.FALSE);
            if (!dust) {
                coinBalance.setPTPositionSide(isShorting() ? PositionSide.SHORT : PositionSide.LONG);
            }
            balances.put(coin, coinBalance);
        }
        return balances;
    }

    private TestModeBalanceEntity getTestModeBalance(String currency) {
        TestModeBalanceEntity balance = repositoryService.getTestModeBalance(currency);
        if (balance == null && currency.equals(getActiveMarket())) {
            BigDecimal startBalance = BigDecimal.valueOf(appPropertiesUtil.getStartBalance());
            balance = new TestModeBalanceEntity(currency, new CompleteBalance("", startBalance, BigDecimal.ZERO, BigDecimal.ZERO, DustState.FALSE));
            repositoryService.saveTestModeBalance(balance);
        }
        return balance;
    }

    private void updateTestModeBalance(String currency, BigDecimal availableChange, BigDecimal onOrdersChange) {
        TestModeBalanceEntity balance = getTestModeBalance(currency);
        BigDecimal available = balance == null ? BigDecimal.ZERO : balance.getAvailable();
        BigDecimal onOrders = balance == null ? BigDecimal.ZERO : balance.getOnOrders();
        repositoryService.saveTestModeBalance(new TestModeBalanceEntity(currency, new CompleteBalance(balance == null ? "" : balance.getCurrencyPair(),
                available.add(availableChange).max(BigDecimal.ZERO), onOrders.add(onOrdersChange).max(BigDecimal.ZERO), BigDecimal.ZERO, null)));
    }

    public double getBalanceForActiveMarket() {
        String activeMarket = getActiveMarket();
        Map<String, CompleteBalance> activeBalances = lastCompleteBalances;

        // Only calls the exchange when no snapshot has been taken yet, and always in test mode,
        // where the balance lives in the database.
        if (lastCompleteBalances.size() == 0 || isTestMode()) {
            activeBalances = getCompleteBalances();
        }

        CompleteBalance balance = activeBalances.get(activeMarket);
        return balance == null ? 0D : balance.getAvailable().doubleValue();
    }


    /**
     * The open orders are cached for 5 seconds under mainCurrency + currencyPair.
     */
    public Map<String, List<OpenOrder>> getOpenOrders(String currencyPair, String mainCurrency) {

        String cacheKey = mainCurrency + currencyPair;

        Map<String, List<OpenOrder>> cachedOrders = openOrdersCache.getIfPresent(cacheKey);
        if (cachedOrders != null) {
            return cachedOrders;
        }
        Map<String, List<OpenOrder>> result = getOpenOrdersScheduled(currencyPair, mainCurrency);

        openOrdersCache.put(cacheKey, result);
        return result;
    }

    public Map<String, List<OpenOrder>> getOpenOrdersScheduled(String currencyPair, String mainCurrency) {

        if (isTestMode()) {
            Map<String, List<OpenOrder>> testOrders = new HashMap<>();
            for (TestModeOpenOrderEntity order : repositoryService.getAllTestModeOpenOrders()) {
                if ("ALL".equals(currencyPair) || StringUtils.isBlank(currencyPair) || order.getCurrencyPair().equals(currencyPair)) {
                    OpenOrder openOrder = new OpenOrder(order.getOrderNumber(), order.getType(), BigDecimal.valueOf(order.getRate()),
                            BigDecimal.valueOf(order.getAmount()), BigDecimal.valueOf(order.getTotal()));
                    testOrders.computeIfAbsent(order.getCurrencyPair(), p -> new ArrayList<>()).add(openOrder);
                }
            }
            return testOrders;
        }

        try {
            Map<String, List<OpenOrder>> result = call(() -> this.tradingClient.returnOpenOrders(StringUtils.isBlank(currencyPair) ? "ALL" : currencyPair));
            log.trace(mainCurrency + "-open orders: " + result);
            openOrdersCache.put(mainCurrency + currencyPair, result);
            return result;
        } catch (Exception e) {
            logTradingError("OO", e, currencyPair);
            return Collections.emptyMap();
        }
    }

    /**
     * The open orders that close a position: sells, or buys when shorting. A blank pair gives
     * those of every pair.
     */
    public Map<String, List<OpenOrder>> getOpenSellOrders(String currencyPair, String mainCurrency) {
        String closingSide = isShorting() ? "buy" : "sell";
        Map<String, List<OpenOrder>> sells = new HashMap<>();
        getOpenOrders(currencyPair, mainCurrency).forEach((pair, orders) -> sells.put(pair, orders.stream()
                .filter(o -> o.getType().equalsIgnoreCase(closingSide))
                .collect(Collectors.toList())));
        return sells;
    }

    public List<OpenOrder> getOpenOrderList(String currencyPair) {
        return getOpenOrders(currencyPair, Util.getBaseCurrency(currencyPair)).getOrDefault(currencyPair, Collections.emptyList());
    }

    /**
     * refresh also drops the cached balances; a failed cancel is announced with notify and logged
     * with logResult. A call that fails is not caught here: the exception reaches the caller.
     */
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber, boolean refresh, GenericOrderType orderType, boolean notify, boolean logResult) {

        log.debug("Canceling an order");
        CancelOrderResult orderResult;
        if (isTestMode()) {
            TestModeOpenOrderEntity order = repositoryService.getAllTestModeOpenOrders().stream()
                    .filter(o -> o.getOrderNumber().equals(orderNumber)).findFirst().orElse(null);
            if (order != null) {
                repositoryService.deleteTestModeOrder(orderNumber);
                BigDecimal amount = BigDecimal.valueOf(order.getAmount());
                updateTestModeBalance(Util.getCoinCurrency(currencyPair), amount, amount.negate());
            }
            orderResult = new CancelOrderResult(order != null ? 1 : 0);
        } else {
            orderResult = call(() -> this.tradingClient.cancelOrder(currencyPair, orderNumber, orderType));
        }
        if (logResult) {
            log.info("Cancel order {} for {} -- success {}", orderNumber, currencyPair, orderResult.getSuccess());
        }
        if (orderResult.getSuccess() != 1 && notify) {
            addNotification(String.format("Cancel order %s for %s failed", orderNumber, currencyPair));
        }
        openOrdersCache.invalidateAll();
        if (refresh) {
            clearCaches(null);
        }
        return orderResult;
    }

    public OrderResult placeBuyOrder(ILogBuyPosition position, String currencyPair, BigDecimal price, BigDecimal amount, int boughtTimes) {
        return placeBuyOrder(position, currencyPair, price, amount, boughtTimes, appPropertiesUtil.getBuyOrderTypeOrTime());
    }

    /**
     * Places the buy, or in test mode fills it at once at the price (MARKET: at the ask). A
     * placed order is recorded as BUYPROCESSING with a backup of the position, for the order
     * processor. Order number "0" means nothing was placed; the error tells why.
     */
    public synchronized OrderResult placeBuyOrder(ILogBuyPosition position, String currencyPair, BigDecimal price, BigDecimal amount, int boughtTimes, PTOrderTypeOrTime orderType) {

        boolean testMode = isTestMode();
        ConfigSection section = position instanceof PositionEntity ? ConfigSection.DCA : ConfigSection.PAIRS;

        // For the protection period after a processed buy, any further buy for the pair is refused.
        if (getBuyOrderProtection(currencyPair) != null) {
            String protectionMessage = String.format("Cannot buy %s. Double buy protection active!", currencyPair);
            throttleNotification(currencyPair + "-buyProtection", protectionMessage, 1, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, protectionMessage);
        }

        OrderResult orderResult;
        try {

            ExchangeInfo exchangeInfo = getAmountExchangeInfo(currencyPair);

            if (exchangeInfo != null) {
                amount = Util.roundToStep(amount, exchangeInfo.getSize());
            }

            BigDecimal buyAmount = amount;
            // Cost uses the amount after rounding to the step size. For example, price 0.0001 ×
            // amount 150 gives a cost of 0.015, which is then compared with the minimum order
            // value.
            BigDecimal cost = price.multiply(buyAmount);

            Ticker ticker = this.getTickers().get(currencyPair);
            double minCost = getMinOrderValue(ticker, getMinimumExchangeInfo(currencyPair));
            if (cost.doubleValue() < minCost) {
                String minVolumeMessage = String.format("Cannot buy %s. Please increase buy amount/percentage to something higher than %s!", currencyPair, minCost);
                throttleNotification(currencyPair + "-dustBuy", minVolumeMessage, 5, log);
                return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, minVolumeMessage);
            }

            if (testMode) {
                BigDecimal fillPrice = orderType.equals(PTOrderTypeOrTime.MARKET) ? ticker.getLowestAsk() : price;
                BigDecimal fillCost = fillPrice.multiply(buyAmount);
                BigDecimal fee = fillCost.multiply(testModeFee());
                // The balance of the market currency is debited by the cost (on leverage the
                // margin) plus the fee; the coin is credited when the order is read (getOrder).
                BigDecimal margin = calculateValue(currencyPair, buyAmount, fillPrice, BigDecimal.ZERO, position.getLeverage(), BigDecimal.ONE);
                TestModeBalanceEntity marketBalance = getTestModeBalance(Util.getBaseCurrency(currencyPair));
                if (marketBalance == null || marketBalance.getAvailable().compareTo(margin.add(fee)) < 0) {
                    return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, "Test mode: insufficient balance to buy " + currencyPair);
                }
                String message = String.format("Test mode: %s bought %s %s price: %.8f, cost: %.8f", position.getBuyStrategies().stream().map(StrategyDataEntity::getName).collect(Collectors.toList()), buyAmount, currencyPair, fillPrice, fillCost);
                log.info(message);
                List<TradeHistory> trades = new ArrayList<>();
                TradeHistory history = new TradeHistory(Util.getDateTime(), fillPrice, buyAmount, fillCost, fee, "test-" + RandomStringUtils.randomNumeric(6), "buy",
                        position.getLeverage(), BigDecimal.ZERO, position.isCrossMargin());
                trades.add(history);
                orderResult = new OrderResult(history.getOrderNumber(), trades, BigDecimal.ZERO, "", true);

                repositoryService.saveTestModeTradeHistory(Collections.singletonList(new TestModeTradeHistoryEntity(currencyPair, history)));

                updateTestModeBalance(Util.getBaseCurrency(currencyPair), margin.add(fee).negate(), BigDecimal.ZERO);
                testModeBuysToSettle.put(history.getOrderNumber(), buyAmount);
            } else if (isLeverageExchange()) {
                LeverageMarginType marginType = !isMarginTypeSelectable() ? null : position.isCrossMargin() ? LeverageMarginType.CROSSED : LeverageMarginType.ISOLATED;
                orderResult = call(() -> leverageOrder(true, currencyPair, price, buyAmount, orderType, position.getLeverage(), marginType));
                log.info(String.format("Buy order for %s -- %s", currencyPair, orderResult));
            } else {
                orderResult = call(() -> this.tradingClient.buy(currencyPair, price, buyAmount, orderType));
                log.info(String.format("Buy order for %s -- %s", currencyPair, orderResult));
            }
        } catch (Exception e) {
            logTradingError("buy", e, currencyPair);
            String message = e.getMessage();
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, message);
        }

        String backupPrefix = position instanceof NewPossiblePositionEntity ? "PROCESSING-INITIAL-" : "PROCESSING-";
        recordProcessing(ActionType.BUYPROCESSING, currencyPair, section.equals(ConfigSection.DCA), orderType, position, backupPrefix + orderResult.getOrderNumber(), orderResult);
        // Only buys with at least one resulting trade start the rebuy timeout.
        if (orderResult.getResultingTrades().size() > 0) {
            startRebuyTimeout(section, currencyPair, boughtTimes);
        }
        clearCaches(currencyPair);
        return orderResult;
    }

    /**
     * Records a placed order for the order processor: the PROCESSING row and a backup of the
     * position. A failure here is logged; the order stays placed.
     */
    private void recordProcessing(ActionType actionType, String currencyPair, boolean dca, PTOrderTypeOrTime orderType, Object position, String backupName, OrderResult orderResult) {
        try {
            repositoryService.saveOrderHistory(orderResult, actionType, currencyPair, dca, orderType);
            Util.saveUnaccountedIfAbsent(backupName, GsonProvider.getGsonFloatingPoint().toJson(position));
        } catch (Exception e) {
            logTradingError(actionType.name(), e, currencyPair);
        }
    }

    /**
     * The state of an order. In test mode it is read from the stored test trades and open orders.
     * A finished order carries no error; a failed request is returned as the error, with
     * refresh dropping the pair's cached data afterwards.
     */
    public OrderResult getOrder(String currencyPair, String orderNumber, GenericOrderType orderType, boolean refresh, boolean logResult, int retries) {
        OrderResult result;
        try {
            result = isTestMode() ? getTestModeOrder(currencyPair, orderNumber) : call(() -> this.tradingClient.getOrder(currencyPair, orderNumber, orderType));
            if (result.isDone()) {
                result = new OrderResult(result.getOrderNumber(), result.getResultingTrades(), result.getAmountUnfilled(), "", true);
            }
        } catch (Exception e) {
            result = new OrderResult(orderNumber, Collections.emptyList(), BigDecimal.ZERO, e.getMessage());
        }
        if (logResult) {
            log.info(String.format("Get order information (retry %d) -- %s", retries, result));
        }
        if (refresh) {
            clearCaches(currencyPair);
        }
        return result;
    }

    private OrderResult getTestModeOrder(String currencyPair, String orderNumber) {
        BigDecimal bought = testModeBuysToSettle.remove(orderNumber);
        if (bought != null) {
            updateTestModeBalance(Util.getCoinCurrency(currencyPair), bought, BigDecimal.ZERO);
        }
        List<TradeHistory> trades = repositoryService.getTestModeTradeHistory(currencyPair).stream()
                .filter(t -> orderNumber.equals(t.getOrderNumber()))
                .map(EvmeRoService::toTradeHistory)
                .collect(Collectors.toList());
        TestModeOpenOrderEntity open = repositoryService.getAllTestModeOpenOrders().stream()
                .filter(o -> o.getOrderNumber().equals(orderNumber)).findFirst().orElse(null);
        BigDecimal unfilled = open == null ? BigDecimal.ZERO : BigDecimal.valueOf(open.getAmount());
        return new OrderResult(orderNumber, trades, unfilled, "", open == null);
    }

    private void clearCaches(String currencyPair) {
        // Balances are dropped at most once per 5 seconds, however many orders complete in that
        // time.
        if (LocalDateTime.now(ZoneId.of(UTC)).isAfter(lastBalanceRefresh)) {
            lastBalanceRefresh = LocalDateTime.now(ZoneId.of(UTC)).plusSeconds(5);
            balanceCache.invalidateAll();
        }
        if (currencyPair != null) {
            clearTradeHistoryCache(currencyPair);
            openOrdersCache.invalidateAll();
        }
    }

    /**
     * Drops the pair's cached balances, open orders and fills, so the next reads ask the exchange.
     */
    public void refreshCurrency(String currencyPair) {
        lastBalanceRefresh = LocalDateTime.now(ZoneId.of(UTC)).minusSeconds(1);
        clearCaches(currencyPair);
    }

    private void clearTradeHistoryCache(String currencyPair) {
        if (currencyPair != null) {
            tradeHistoryCache.invalidate(currencyPair);
            tradeHistoryCache.invalidate("ALL");
        }
    }

    private void clearAllCaches() {
        tickerCache.invalidateAll();
        balanceCache.invalidateAll();
        openOrdersCache.invalidateAll();
        tradeHistoryCache.invalidateAll();
        volumeCache.invalidateAll();
        lastCompleteBalances = Collections.emptyMap();
    }

    public static void clearTrailingProfit(String currencyPair) {
        trailingProfit.remove(currencyPair);
    }

    public ExchangeInfo getExchangeInfo(String currencyPair) {
        return getAmountExchangeInfo(currencyPair);
    }

    /**
     * The amount step of the pair, or null when the exchange gives none.
     */
    public ExchangeInfo getAmountExchangeInfo(String currencyPair) {
        return exchangeInfoHolder == null ? null : exchangeInfoHolder.getAmountInfo().get(currencyPair);
    }

    /**
     * The price tick of the pair, or null when the exchange gives none.
     */
    public ExchangeInfo getPriceExchangeInfo(String currencyPair) {
        return exchangeInfoHolder == null ? null : exchangeInfoHolder.getPriceInfo().get(currencyPair);
    }

    /**
     * The minimum order value of the pair in the market currency, or null when the exchange gives
     * none.
     */
    public ExchangeInfo getMinimumExchangeInfo(String currencyPair) {
        return exchangeInfoHolder == null ? null : exchangeInfoHolder.getMinimumInfo().get(currencyPair);
    }

    /**
     * Sells amount of the position's pair. PENDING orders and STOP_MARKET orders rest on the
     * exchange (in test mode as test open orders); other orders are recorded as SELLPROCESSING
     * with a backup of the position, for the order processor. In test mode a NORMAL or PANIC
     * sell fills at once at the price (MARKET: at the bid). Synchronized on the same monitor as
     * placeBuyOrder.
     */
    public synchronized OrderResult placeSellOrder(ILogSellPosition position, BigDecimal avgPrice, BigDecimal price, BigDecimal amount, boolean crossMargin, BigDecimal leverage, SellMode sellMode, PTOrderTypeOrTime orderType, String blockedBy) {
        String currencyPair = position.getCurrencyPair();
        ExchangeInfo exchangeInfo = getAmountExchangeInfo(currencyPair);
        ExchangeInfo priceInfo = getPriceExchangeInfo(currencyPair);
        BigDecimal sellAmount = amount;
        BigDecimal sellPrice = price;

        if (exchangeInfo != null) {
            // Amount and price are floored so the order never asks for more than is held or above
            // the price given. With step size 0.01, an amount of 1.23456 becomes 1.23.
            sellAmount = Util.roundDownToStep(amount, exchangeInfo.getSize());
        }
        if (priceInfo != null) {
            sellPrice = Util.roundDownToStep(price, priceInfo.getSize());
        }

        BigDecimal cost = sellPrice.multiply(sellAmount);

        Ticker ticker = this.getTickers().get(currencyPair);
        double minOrderValue = getMinOrderValue(ticker, getMinimumExchangeInfo(currencyPair));
        // The dust check uses the floored price and amount.
        if (cost.doubleValue() < minOrderValue) {
            String minVolumeMessage = String.format("Cannot sell %s. You are trying to sell DUST, value should be at leat %s!", currencyPair, minOrderValue);
            throttleNotification(currencyPair + "-dustSell", minVolumeMessage, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, minVolumeMessage);
        }
        boolean resting = sellMode.equals(SellMode.PENDING) || orderType.equals(PTOrderTypeOrTime.STOP_MARKET);

        OrderResult orderResult;
        try {
            switch (sellMode) {
                case PENDING:
                    orderResult = executePendingSell(currencyPair, sellPrice, sellAmount, leverage, crossMargin, orderType);
                    break;
                case PANIC:
                    orderResult = executePanicSell(position, avgPrice, sellPrice, sellAmount, leverage, crossMargin, orderType);
                    break;
                default:
                    // A NORMAL sell rests only as a STOP_MARKET order.
                    orderResult = resting ? executePendingSell(currencyPair, sellPrice, sellAmount, leverage, crossMargin, orderType)
                            : executeSell(position, avgPrice, sellPrice, sellAmount, leverage, orderType);
            }
            if (StringUtils.isNotBlank(blockedBy)) {
                log.info("Sell order for {} placed while blocked by {}", currencyPair, blockedBy);
            }
        } catch (Exception e) {
            logTradingError("sell", e, currencyPair);
            String message = e.getMessage();
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, message);
        }

        if (!resting) {
            recordProcessing(ActionType.SELLPROCESSING, currencyPair, strategyReader.isDcaEnabled(currencyPair), orderType, position, "PROCESSING-" + orderResult.getOrderNumber(), orderResult);
        }
        clearCaches(currencyPair);
        return orderResult;
    }

    private synchronized OrderResult executeSell(ILogSellPosition position, BigDecimal avgPrice, BigDecimal sellPrice, BigDecimal sellAmount, BigDecimal leverage, PTOrderTypeOrTime orderType) {
        String currencyPair = position.getCurrencyPair();
        if (isTestMode()) {
            BigDecimal fillPrice = orderType.equals(PTOrderTypeOrTime.MARKET) ? getTickers().get(currencyPair).getHighestBid() : sellPrice;
            log.info("Test mode: {} sold {}", position.getSellStrategies().stream().map(StrategyDataEntity::getName).collect(Collectors.toList()), currencyPair);
            BigDecimal buyPrice = avgPrice.signum() > 0 ? avgPrice : fillPrice;
            BigDecimal total = calculateValue(currencyPair, sellAmount, buyPrice, fillPrice, leverage, isShorting(), BigDecimal.ONE);
            BigDecimal fee = total.multiply(testModeFee());
            TradeHistory history = new TradeHistory(Util.getDateTime(), fillPrice, sellAmount, total, fee, "test-" + RandomStringUtils.randomNumeric(6), "sell");
            repositoryService.saveTestModeTradeHistory(Collections.singletonList(new TestModeTradeHistoryEntity(currencyPair, history)));
            // The coin is debited by the amount sold and the market currency is credited with the
            // value less the fee.
            updateTestModeBalance(Util.getCoinCurrency(currencyPair), sellAmount.negate(), BigDecimal.ZERO);
            updateTestModeBalance(Util.getBaseCurrency(currencyPair), total.subtract(fee), BigDecimal.ZERO);
            // One resulting trade and nothing unfilled.
            return new OrderResult(history.getOrderNumber(), Collections.singletonList(history), BigDecimal.ZERO, "", true);
        }
        OrderResult result = call(() -> isLeverageExchange() ? leverageOrder(false, currencyPair, sellPrice, sellAmount, orderType, null, null)
                : this.tradingClient.sell(currencyPair, sellPrice, sellAmount, orderType));

        log.info(String.format("Sell order for %s sold amount %f for price %f -- %s", currencyPair, sellAmount, sellPrice, result));

        return result;
    }

    private synchronized OrderResult executePanicSell(ILogSellPosition position, BigDecimal avgPrice, BigDecimal sellPrice, BigDecimal sellAmount, BigDecimal leverage, boolean crossMargin, PTOrderTypeOrTime orderType) {
        if (orderType.equals(PTOrderTypeOrTime.STOP_MARKET)) {
            return executePendingSell(position.getCurrencyPair(), sellPrice, sellAmount, leverage, crossMargin, orderType);
        }
        return executeSell(position, avgPrice, sellPrice, sellAmount, leverage, orderType);
    }

    private synchronized OrderResult executePendingSell(String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount, BigDecimal leverage, boolean crossMargin, PTOrderTypeOrTime orderType) {
        if (isTestMode()) {
            log.info("Test mode: Pending order {}", currencyPair);
            OpenOrder openOrder = new OpenOrder("test-" + RandomStringUtils.randomNumeric(6), isShorting() ? "buy" : "sell", sellPrice, sellAmount, sellPrice.multiply(sellAmount));
            repositoryService.saveTestModeOpenOrder(new TestModeOpenOrderEntity(currencyPair, openOrder, leverage.doubleValue(), crossMargin));
            // The amount moves from available to on orders until the order fills or is cancelled.
            updateTestModeBalance(Util.getCoinCurrency(currencyPair), sellAmount.negate(), sellAmount);
            return new OrderResult(openOrder.getOrderNumber(), Collections.emptyList(), sellAmount, "", false);
        }
        PTOrderTypeOrTime restingType = orderType.equals(PTOrderTypeOrTime.STOP_MARKET) ? orderType : PTOrderTypeOrTime.GTC;
        OrderResult result = call(() -> isLeverageExchange() ? leverageOrder(false, currencyPair, sellPrice, sellAmount, restingType, null, null)
                : this.tradingClient.sell(currencyPair, sellPrice, sellAmount, restingType));
        log.info(String.format("Pending order for %s -- %s", currencyPair, result));

        return result;
    }

    /**
     * An order of the position on the shorting setting's side: a long opens with a buy and closes with a sell,
     * a short the other way round. Leverage and margin type (null: as the exchange has them) apply to the pair.
     */
    private OrderResult leverageOrder(boolean open, String currencyPair, BigDecimal price, BigDecimal amount, PTOrderTypeOrTime orderType,
                                      BigDecimal leverage, LeverageMarginType marginType) {
        PositionSide side = isShorting() ? PositionSide.SHORT : PositionSide.LONG;
        return open == (side == PositionSide.LONG)
                ? this.tradingClient.buy(currencyPair, price, amount, orderType, leverage, marginType, side)
                : this.tradingClient.sell(currencyPair, price, amount, orderType, leverage, marginType, side);
    }

    private BigDecimal testModeFee() {
        return new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), Util.getMc());
    }

    /**
     * Runs one exchange request. A failure is logged, its text checked for the exchange's rate
     * limit and outage answers, and thrown on to the caller.
     */
    private <T> T call(Supplier<T> request) {
        if (tradingClient == null) {
            throw new IllegalStateException("The exchange is not initialized");
        }
        try {
            return request.get();
        } catch (RuntimeException e) {
            logFailedAttempt(e);
            checkResponse(e.getMessage());
            throw e;
        }
    }

    // Reacts to error answers of the exchange: rate limits, outages and a too low balance.
    public void checkResponse(String result) {
        String text = StringUtils.upperCase(result, java.util.Locale.ROOT);
        if (text == null) {
            return;
        }
        if (text.contains("ERROR: -1003") || text.contains("TOO MANY REQUESTS")) {
            // Rate limits set both flags read by waitForCooldown. Callers that wait there pause
            // for 1 and then 5 minutes.
            slowDown = true;
            weGotBanned = true;
        } else if (text.contains("ERROR: -2013") || text.contains("SERVICE UNAVAILABLE")) {
            log.info("The exchange api is having issues. We might block some buys.");
            this.addNotification("API issues");
            serviceUnavailableUntil = Util.getDateTime().plusMinutes(strategyReader.getServiceUnavailableTimeout());
            GlobalState.lastTradingDisabledDueToApi = Util.getDateTimeSeconds() + TimeUnit.MINUTES.toSeconds(appPropertiesUtil.getProtectionServiceUnavailable());
        } else if (text.contains("INSUFFICIENT BALANCE") && appPropertiesUtil.getProtectionBalanceError() > 0) {
            addNotification("Trading disabled: the exchange refused an order for insufficient balance");
            GlobalState.tradingDisabledDueToBalance = true;
            balanceAtBalanceError = getBalanceForActiveMarket();
        }
    }

    /**
     * Trading disabled for a balance error starts again once the market balance has changed.
     */
    private void checkBalanceProtection(Map<String, CompleteBalance> balances) {
        CompleteBalance market = balances.get(getActiveMarket());
        if (GlobalState.tradingDisabledDueToBalance && market != null && market.getAvailable().doubleValue() != balanceAtBalanceError) {
            GlobalState.tradingDisabledDueToBalance = false;
        }
    }

    private void logFailedAttempt(Throwable e) {
        if (e instanceof NullPointerException) {
            log.error("Something is really wrong. For more information turn on debugging {}", e.getMessage());
            log.debug("Something is really wrong", e);
        } else {
            log.debug("Handled exception {}", e.getMessage());
        }
    }

    private void logTradingError(String type, Throwable e, String result) {
        if (e instanceof NullPointerException) {
            log.error("Something is really wrong", e.getMessage());
            log.debug("Something is really wrong", e);
        } else {
            // The same failure is logged once a minute.
            LogUtil.cachedErrorLog(type + result + e.getMessage(), String.format("Occured in %s for %s, handled result exception %s", type, result, e.getMessage()), 1, log);
        }
    }

    /**
     * Returns the balance with available floored to the amount step and a dust state: TRUE when
     * the amount is below the minimum trade size or its value at the bid below the minimum order
     * value; then available keeps its unfloored amount. A zero available amount is returned
     * unchanged; a coin not held, or a ticker without positive bid and ask, gives a zero balance.
     */
    private CompleteBalance adjustBalance(String currencyPair, ExchangeInfo exchangeInfo, ExchangeInfo minimumInfo, Ticker ticker, CompleteBalance completeBalance, boolean checkBnbBalance) {

        if (completeBalance == null
                || ticker == null
                || ticker.getHighestBid() == null
                || ticker.getLowestAsk() == null
                || ticker.getLowestAsk().doubleValue() <= 0d
                || ticker.getHighestBid().doubleValue() <= 0d) {
            return new CompleteBalance(currencyPair, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, DustState.TRUE);
        }

        BigDecimal availableOriginal = completeBalance.getAvailable();
        BigDecimal available = completeBalance.getAvailable();
        BigDecimal onOrders = completeBalance.getOnOrders();

        if (available.doubleValue() == 0) {
            return completeBalance;
        }

        boolean hasError = false;

        // The BNB balance that is kept for fees on Binance is left unfloored.
        if (exchangeInfo != null && !checkBnbBalance) {
            // Flooring keeps the amount sellable. With step size 0.01, 1.2345 becomes 1.23.
            available = Util.roundDownToStep(available, exchangeInfo.getSize());
        }

        if (minimumInfo != null) {
            hasError = ticker.getHighestBid().multiply(available).doubleValue() < minimumInfo.getSize().doubleValue();
        }

        if (ticker.getMinTradeSize().doubleValue() > 0d && available.doubleValue() < ticker.getMinTradeSize().doubleValue()) {
            hasError = true;
        }

        // The value uses the floored amount, also when the balance ends up marked dust. With
        // 1.23 at a bid of 0.001, the value is 0.00123.
        double valueInMainCurrency = available.multiply(ticker.getHighestBid()).doubleValue();

        boolean invalid = false;

        // A balance that is too small to sell gets its original, unfloored amount back and is
        // marked dust. With a minimum of 0.002, the 0.00123 example above ends here and 1.2345
        // is kept.
        if (hasError || valueInMainCurrency < getMinOrderValue(ticker, minimumInfo)) {
            available = availableOriginal;
            invalid = true;
        }

        CompleteBalance adjusted = new CompleteBalance(currencyPair, available, onOrders, BigDecimal.valueOf(valueInMainCurrency), invalid ? DustState.TRUE : DustState.FALSE);
        // A position side is held only by a balance that is not dust.
        if (!invalid) {
            adjusted.setPTPositionSide(completeBalance.getPTPositionSide());
        }
        return adjusted;
    }

    public static Map<String, LocalDateTime> getLastDisplayedDate() {
        return lastDisplayedDate;
    }

    /**
     * The limit depends on the exchange and the market. Markets not listed use BTC_dust, with a
     * default that depends on the exchange.
     */
    private static double getDustLimit(String marketCurrency) {
        Exchanges exchange = getActiveExchange();
        switch (exchange) {
            case BITTREX:
                switch (marketCurrency) {
                    case "USDT":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "USDT_dust", "3.50");
                    case "ETH":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "ETH_dust", "0.0007");
                    default:
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "BTC_dust", "0.00105");
                }
            case POLONIEX:
                switch (marketCurrency) {
                    case "USDT":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "USDT_dust", "1");
                    case "ETH":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "ETH_dust", "0.0007");
                    case "XMR":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "XMR_dust", "0.0002");
                    default:
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "BTC_dust", "0.000105");
                }
            case BINANCE:
                switch (marketCurrency) {
                    case "USDT":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "USDT_dust", "1");
                    case "ETH":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "ETH_dust", "0.0205");
                    case "BNB":
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "BNB_dust", "0.0105");
                    default:
                        return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "BTC_dust", "0.00205");
                }
            default:
                return Util.getConfigDoubleOrDefault(ConfigSection.PAIRS, "BTC_dust", "0.00105");

        }
    }

    /**
     * The minimum is the ticker's minimum trade size at the last price, but never below the dust
     * limit of the market. If exchange info is present, its order size replaces this value
     * entirely, even when it is lower than the dust limit.
     */
    public static double getMinOrderValue(Ticker ticker, ExchangeInfo exchangeInfo) {
        double globalDust = getDustLimit(getActiveMarket());

        double minOrderValue = globalDust;

        if (ticker != null && ticker.getMinTradeSize().doubleValue() > 0d) {
            // For example, last 0.0005 × minimum trade size 1 gives 0.0005. That is raised to a
            // BTC dust limit of 0.00105.
            minOrderValue = ticker.getLast().multiply(ticker.getMinTradeSize()).doubleValue();
            if (minOrderValue < globalDust) {
                minOrderValue = globalDust;
            }
        }

        if (exchangeInfo != null) {
            minOrderValue = exchangeInfo.getSize().doubleValue();
        }
        return minOrderValue;
    }

    /**
     * The minimum order value expressed as an amount of the coin at the last price; 0 without a
     * ticker.
     */
    public static double getPositionNotional(String currencyPair, Ticker ticker, ExchangeInfo minimumInfo) {
        if (ticker == null || ticker.getLast() == null || ticker.getLast().signum() <= 0) {
            return 0D;
        }
        return getMinOrderValue(ticker, minimumInfo) / ticker.getLast().doubleValue();
    }

    /**
     * The coin amount that value buys at price, with leverage when above 0 and divided by the
     * ticker's unit conversion factor.
     */
    public static BigDecimal calculateAmount(String currencyPair, double value, BigDecimal price, BigDecimal leverage, Ticker ticker) {
        if (price == null || price.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = BigDecimal.valueOf(value).divide(price, Util.getMc());
        if (leverage != null && leverage.signum() > 0) {
            amount = amount.multiply(leverage);
        }
        BigDecimal factor = ticker == null ? BigDecimal.ONE : ticker.getPositiveUnitConversionFactor();
        return factor.signum() > 0 ? amount.divide(factor, Util.getMc()) : amount;
    }

    /**
     * Rounds the amount to the amount step (roundDown: down to it), or without a step to the
     * ticker's amount precision.
     */
    public static BigDecimal roundAmount(BigDecimal amount, Ticker ticker, ExchangeInfo exchangeInfo, boolean roundDown) {
        if (exchangeInfo != null) {
            return roundDown ? Util.roundDownToStep(amount, exchangeInfo.getSize()) : Util.roundToStep(amount, exchangeInfo.getSize());
        }
        return Util.roundToExchangeSize(amount, null, ticker == null ? 0 : ticker.getAmountPrecision());
    }

    public static BigDecimal calculateValue(String currencyPair, BigDecimal amount, BigDecimal avgPrice, BigDecimal currentPrice, BigDecimal leverage, BigDecimal conversionFactor) {
        return calculateValue(currencyPair, amount, avgPrice, currentPrice, leverage, isShorting(), conversionFactor);
    }

    /**
     * The value of amount bought at avgPrice: with a current price of 0 its cost, else the cost
     * plus the profit at the current price (a loss when the price moved against the position;
     * shorting reverses the direction). With leverage above 0 the cost is the margin, cost divided
     * by leverage. On contract exchanges an amount of contracts is worth amount / price of the
     * coin. The result is multiplied by the conversion factor (0 counts as 1).
     */
    public static BigDecimal calculateValue(String currencyPair, BigDecimal amount, BigDecimal avgPrice, BigDecimal currentPrice, BigDecimal leverage, boolean shorting, BigDecimal conversionFactor) {
        if (amount == null || avgPrice == null || avgPrice.signum() == 0) {
            return BigDecimal.ZERO;
        }
        boolean contracts = isContractsExchange();
        BigDecimal cost = contracts ? amount.divide(avgPrice, Util.getMc()) : amount.multiply(avgPrice);
        BigDecimal profit = BigDecimal.ZERO;
        if (currentPrice != null && currentPrice.signum() > 0) {
            BigDecimal valueNow = contracts ? amount.divide(currentPrice, Util.getMc()) : amount.multiply(currentPrice);
            // On contract exchanges the coin value of a long falls as the price rises.
            profit = contracts ? cost.subtract(valueNow) : valueNow.subtract(cost);
            if (shorting) {
                profit = profit.negate();
            }
        }
        if (leverage != null && leverage.signum() > 0) {
            cost = cost.divide(leverage, Util.getMc());
        }
        BigDecimal factor = conversionFactor == null || conversionFactor.signum() == 0 ? BigDecimal.ONE : conversionFactor;
        return cost.add(profit).multiply(factor);
    }

    /**
     * Called with the exchange's logger in the pair loops. Blocks the calling thread. The flags
     * are cleared only after the full sleep, so an interrupted wait leaves them set for the next
     * call.
     */
    public static void waitForCooldown(final Logger log) {

        if (slowDown) {
            throttleNotification("COOLDOWN", "Cooling down for 1 minute", 1, log);
            try {
                TimeUnit.MINUTES.sleep(1);
                slowDown = false;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        if (weGotBanned) {
            throttleNotification("COOLDOWN-B", "We got temp banned. Waiting 5 minutes", 5, log);
            try {
                TimeUnit.MINUTES.sleep(5);
                weGotBanned = false;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static TakeProfitData getTakeProfitData(String currencyPair) {
        return takeProfitData.get(currencyPair);
    }

    public static void setTakeProfitData(String currencyPair, TakeProfitData takeProfitData) {
        EvmeRoService.takeProfitData.put(currencyPair, takeProfitData);
    }

    public static void removeTakeProfitData(String currencyPair) {
        takeProfitData.remove(currencyPair);
    }

    public static TakeProfitSafetyData getTakeProfitSafetyData(String currencyPair) {
        return takeProfitSafetyData.get(currencyPair);
    }

    public static void setTakeProfitSafetyData(String currencyPair, TakeProfitSafetyData data) {
        takeProfitSafetyData.put(currencyPair, data);
    }

    public static void removeTakeProfitSafetyData(String currencyPair) {
        takeProfitSafetyData.remove(currencyPair);
    }

    public static TrailingStoplossData getTrailingStoplossData(String currencyPair) {
        return trailingStoplossData.get(currencyPair);
    }

    public static void setTrailingStoplossData(String currencyPair, TrailingStoplossData data) {
        trailingStoplossData.put(currencyPair, data);
    }

    public static void removeTrailingStoplossData(String currencyPair) {
        trailingStoplossData.remove(currencyPair);
    }

    public static StoplossData getStoplossData(String currencyPair) {
        return stoplossData.get(currencyPair);
    }

    public static void setStoplossData(String currencyPair, StoplossData data) {
        stoplossData.put(currencyPair, data);
    }

    public static void removeStoplossData(String currencyPair) {
        stoplossData.remove(currencyPair);
    }

    /**
     * The last state stored for the strategy; FALSE_SM (signal missed) while nothing is stored, so
     * a condition already true when first seen is not taken as a first signal.
     */
    public ConditionResult getSignalState(ConfigSection section, String currencyPair, StrategyType strategyType, StrategyDataEntity strategyDataEntity) {
        return signalStates.getOrDefault(signalKey(section, currencyPair, strategyType, strategyDataEntity), ConditionResult.FALSE_SM);
    }

    public void setSignalState(ConfigSection section, String currencyPair, StrategyType strategyType, StrategyDataEntity strategyDataEntity, ConditionResult result) {
        signalStates.put(signalKey(section, currencyPair, strategyType, strategyDataEntity), result);
    }

    private static String signalKey(ConfigSection section, String currencyPair, StrategyType strategyType, StrategyDataEntity strategyDataEntity) {
        return section + "|" + currencyPair + "|" + strategyType + "|" + strategyDataEntity.getName();
    }

    public boolean isStopLossTimeout(String currencyPair) {
        return getStopLossTimeout(currencyPair) > 0;
    }

    /**
     * The minutes left of the pair's stop loss timeout, rounded up; 0 when none is running.
     */
    public long getStopLossTimeout(String currencyPair) {
        return minutesLeft(slTimeout.get(currencyPair));
    }

    /**
     * The timeout is the configured minutes for the pair at its bought times. The pair counts as
     * timed out until they have passed.
     */
    public void startStopLossTimeout(ConfigSection section, String currencyPair, int boughtTimes) {
        int timeoutInMinutes = strategyReader.getStopLossTimeout(section, currencyPair, boughtTimes);
        slTimeout.put(currencyPair, Util.getDateTime().plusMinutes(timeoutInMinutes));
    }

    public boolean isRebuyTimeout(String currencyPair) {
        return getRebuyTimeout(currencyPair) > 0;
    }

    public long getRebuyTimeout(String currencyPair) {
        return minutesLeft(rebuyTimeout.get(currencyPair));
    }

    /**
     * Started by a filled buy: the pair's buy timeout in minutes, 0 for none.
     */
    public void startRebuyTimeout(ConfigSection section, String currencyPair, int boughtTimes) {
        int timeoutInMinutes = strategyReader.getBuyTimeout(section, currencyPair, boughtTimes);
        if (timeoutInMinutes > 0) {
            rebuyTimeout.put(currencyPair, Util.getDateTime().plusMinutes(timeoutInMinutes));
        }
    }

    /**
     * The minutes left of the buy delay after the exchange reported it was unavailable.
     */
    public long getServiceUnavailableTimeout() {
        return minutesLeft(serviceUnavailableUntil);
    }

    /**
     * The minutes left of the start trading delay.
     */
    public long getWaitForDelay() {
        return minutesLeft(tradingBlockedUntil);
    }

    private static long minutesLeft(LocalDateTime until) {
        long seconds = until == null ? 0 : Duration.between(Util.getDateTime(), until).getSeconds();
        return seconds > 0 ? (seconds + 59) / 60 : 0;
    }

    public OrderResult getBuyOrderProtection(String currencyPair) {
        ImmutablePair<OrderResult, LocalDateTime> protection = buyOrderProtection.get(currencyPair);
        return protection == null || protection.getRight().isBefore(Util.getDateTime()) ? null : protection.getLeft();
    }

    public void protectBuyOrder(String currencyPair, OrderResult orderResult, int protectionSeconds) {
        buyOrderProtection.put(currencyPair, new ImmutablePair<>(orderResult, Util.getDateTime().plusSeconds(protectionSeconds)));
    }

    /**
     * The exchange from the exchange setting, EMPTY while none is chosen. Throws before the
     * settings are loaded.
     */
    public static Exchanges getActiveExchange() {
        if (GlobalState.exchange == null) {
            throw new IllegalStateException("The exchange setting is not loaded");
        }
        return GlobalState.exchange;
    }

    public static String getActiveMarket() {
        String market = Util.getConfigStringOrDefault(ConfigSection.PAIRS, ConfigKey.MARKET.name(), "INVALID");
        // A missing MARKET setting gives "INVALID". The notice is only raised after initial setup.
        if (market.equalsIgnoreCase("INVALID") && !GlobalState.isInitialSetup()) {
            addNotification("Invalid market!");
            throttleNotification("MARKET", "Invalid market!", 5, log);
        }
        GlobalState.activeMarket = market;
        return market;
    }

    /**
     * Market name -> market currency of every market the exchange lists.
     */
    public static Map<String, String> getAvailableMarkets() {
        return availableMarkets;
    }

    /**
     * The same markets named the way signals name them, coin and market without a separator.
     */
    public static Map<String, String> getSignalAvailableMarkets() {
        return signalAvailableMarkets;
    }

    public static Map<String, TradeSignalEntity> getTradeSignals() {
        return tradeSignals;
    }

    /**
     * Returns true and logs at most once per type per window. The map stores the earliest time the
     * next message of that type may be shown.
     */
    public static boolean throttleNotification(String type, String message, int minutes, Logger log) {
        LocalDateTime lastTime = getLastDisplayedDate().get(type);
        if (lastTime == null || lastTime.isBefore(LocalDateTime.now(ZoneId.of(UTC)))) {
            log.info(message);
            getLastDisplayedDate().put(type, LocalDateTime.now(ZoneId.of(UTC)).plusMinutes(minutes));
            return true;
        }
        return false;
    }

    public synchronized List<JsonObject> getNotifications() {
        // Notifications are still collected while the bell is off; they are only not returned.
        if (!appPropertiesUtil.isNotificationBell()) {
            return Collections.emptyList();
        }

        // Above 100 entries the list is cut to the last 20. A copy is returned.
        synchronized (EvmeRoService.class) {
            if (notifications.size() > 100) {
                notifications = new ArrayList<>(notifications.subList(notifications.size() - 20, notifications.size()));
            }
            return new ArrayList<>(notifications);
        }
    }

    public static void addNotification(String message) {
        JsonObject notificationObject = new JsonObject();
        notificationObject.addProperty("date", LocalDateTime.now(ZoneId.of(UTC)).toString());
        notificationObject.addProperty("notification", message);
        synchronized (EvmeRoService.class) {
            notifications.add(notificationObject);
        }
    }

    public static synchronized List<JsonObject> getHeartbeats() {
        // Above 100 entries the list is cut to the last 12.
        if (heartbeats.size() > 100) {
            heartbeats = new ArrayList<>(heartbeats.subList(heartbeats.size() - 12, heartbeats.size()));
        }
        return new ArrayList<>(heartbeats);
    }

    public static synchronized void addHeartbeat(String message) {
        JsonObject heartbeatObject = new JsonObject();
        heartbeatObject.addProperty("date", LocalDateTime.now(ZoneId.of(UTC)).toString());
        heartbeatObject.addProperty("heartbeat", message);
        heartbeats.add(heartbeatObject);
    }

    public void sendHeartbeat(String type, String message) {
        // The age of the last ticker change is checked. A ticker not updated for 5 minutes
        // triggers an announcement at most once a minute, and the heartbeat is recorded as 5
        // minutes old.
        LocalDateTime lastUpdateTime = lastTickerChange;
        LocalDateTime fiveMinutesAgo = LocalDateTime.now(ZoneId.of(UTC)).minusMinutes(5);
        if (lastUpdateTime.isBefore(fiveMinutesAgo)) {
            if (throttleNotification(type, message, 1, log)) {
                messagingService.sendNotice(NotificationChannel.ALL, "Ticker update - There is something wrong with your Bot, please restart", false);
            }
            lastHeartBeatMap.put(type, fiveMinutesAgo);
        } else {
            lastHeartBeatMap.put(type, LocalDateTime.now(ZoneId.of(UTC)));
        }
        if (throttleNotification(type, message, 10, log)) {
            addHeartbeat(type);
        }
    }

    /**
     * BLACKLISTED when the pair has been listed for fewer days than PAIR_MIN_LISTED_DAYS, or for
     * more than PAIR_MAX_LISTED_DAYS; a setting of 0 or less turns the check off. The listing date
     * is the first daily candle the exchange has.
     */
    public DataAgeStatus getListedDaysStatus(String currencyPair, ConfigKey listedDaysKey) {
        int days = NumberUtils.toInt(listedDaysKey.getValueWithoutDefault(ConfigSection.PAIRS, null));
        if (days <= 0) {
            return DataAgeStatus.GOOD;
        }
        DataAgeStatus cached = listedDaysCache.getIfPresent(listedDaysKey + currencyPair);
        if (cached != null) {
            return cached;
        }
        List<ChartData> dailyCandles = fetchChartData(currencyPair, TimeUnit.DAYS.toSeconds(1), 0, 1);
        if (dailyCandles.isEmpty()) {
            return DataAgeStatus.GOOD;
        }
        long listedDays = TimeUnit.SECONDS.toDays(Util.getDateTimeSeconds() - dailyCandles.get(0).getDate());
        boolean blacklisted = listedDaysKey.equals(ConfigKey.PAIR_MIN_LISTED_DAYS) ? listedDays < days : listedDays > days;
        DataAgeStatus status = blacklisted ? DataAgeStatus.BLACKLISTED : DataAgeStatus.GOOD;
        listedDaysCache.put(listedDaysKey + currencyPair, status);
        return status;
    }

    /**
     * Empties the test mode data: open orders (their amounts back to available), trades, and the
     * balances, the market balance back at the start balance.
     */
    public static void resetTestData(RepositoryService repositoryService, AppPropertiesUtil appPropertiesUtil) {
        repositoryService.getAllTestModeOpenOrders().forEach(o -> repositoryService.deleteTestModeOrder(o.getOrderNumber()));
        repositoryService.deleteTestModeTradeHistory(repositoryService.getAllTestModeTradeHistory());
        String market = getActiveMarket();
        for (TestModeBalanceEntity balance : repositoryService.getAllTestModeBalances()) {
            BigDecimal available = balance.getCurrency().equals(market) ? BigDecimal.valueOf(appPropertiesUtil.getStartBalance()) : BigDecimal.ZERO;
            repositoryService.saveTestModeBalance(new TestModeBalanceEntity(balance.getCurrency(), new CompleteBalance("", available, BigDecimal.ZERO, BigDecimal.ZERO, null)));
        }
    }

    public static void setResetData(boolean resetData) {
        EvmeRoService.resetData = resetData;
    }

    public static boolean isStoppingBot() {
        return stoppingBot;
    }

    public static void setStoppingBot(boolean stoppingBot) {
        EvmeRoService.stoppingBot = stoppingBot;
    }

    /**
     * True once balances were read after the exchange was (re)initialized.
     */
    public static boolean getBalancesProcessed() {
        return balancesProcessed;
    }

    public LocalDateTime getUpTime() {
        return upTime;
    }

    /**
     * The account id the exchange reports; empty while it reports none.
     */
    public String getUID() {
        return StringUtils.defaultString(GlobalState.accountId);
    }

    /**
     * Whether the exchange account qualifies for the exchange's partner terms; the exchange reports
     * none here.
     */
    public boolean getUserQualifies() {
        return false;
    }

    /**
     * Trading is blocked during the whole initial setup, during a reset of the test data and
     * while the exchange is not initialized.
     */
    public static boolean isTradingBlocked() {
        return GlobalState.isInitialSetup() || resetData || !initialized;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        EvmeRoService.testMode = testMode;
    }

    /**
     * True while running under the test framework.
     */
    public static boolean isRunningTests() {
        return runningTests;
    }

    public static double getCustomExchangeFee() {
        return customExchangeFee;
    }

    public static void setCustomExchangeFee(double customExchangeFee) {
        EvmeRoService.customExchangeFee = customExchangeFee;
    }

    /**
     * Futures and margin exchanges, and any exchange traded with margin trading on.
     */
    public static boolean isLeverageExchange() {
        switch (getActiveExchange()) {
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case BITMEX:
            case BYBIT:
            case BYBITFUTURES:
            case KUCOINFUTURES:
            case FTXFUTURES:
            case OANDA:
                return true;
            default:
                return marginTrading;
        }
    }

    /**
     * Exchanges that trade whole contracts, each worth a fixed amount of the market currency.
     */
    public static boolean isContractsExchange() {
        switch (getActiveExchange()) {
            case BITMEX:
            case BYBIT:
            case BINANCEFUTURESCOIN:
                return true;
            default:
                return false;
        }
    }

    public static boolean isForexExchange() {
        return getActiveExchange().equals(Exchanges.OANDA);
    }

    public static boolean isMarginTypeSelectable() {
        switch (getActiveExchange()) {
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
            case BYBITFUTURES:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether positions are opened short: the SHORTING setting, on a leverage exchange only.
     */
    public static boolean isShorting() {
        return isLeverageExchange() && Boolean.parseBoolean(ConfigKey.SHORTING.getValue(ConfigSection.PAIRS));
    }

    public static boolean isAutoLeverageCalculation() {
        return isLeverageExchange() && Boolean.parseBoolean(ConfigKey.AUTO_LEVERAGE_CALCULATION.getValue(ConfigSection.PAIRS));
    }

    public static boolean isBotPriceCalculation() {
        return Boolean.parseBoolean(ConfigKey.USE_BOT_PRICE_CALCULATION.getValue(ConfigSection.PAIRS));
    }

    /**
     * Exchanges that take MARKET orders; the others get IOC orders instead.
     */
    public boolean isMarketOrderSupported() {
        switch (getActiveExchange()) {
            case POLONIEX:
            case BITTREX:
            case BITTREXUS:
                return false;
            default:
                return true;
        }
    }

    /**
     * Exchanges whose prices arrive by websocket, read every 500 ms instead of every 3 s.
     */
    public boolean isWebsocketExchange() {
        switch (getActiveExchange()) {
            case BINANCE:
            case BINANCEUS:
            case BINANCEFUTURES:
            case BINANCEFUTURESCOIN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Exchanges with a test network the API key can be set up for.
     */
    public static boolean hasTestNet(Exchanges exchange) {
        switch (exchange) {
            case BITTREX:
            case BITTREXUS:
            case ALRAREN:
            case BYBIT:
            case BYBITFUTURES:
                return true;
            default:
                return false;
        }
    }

    /**
     * Test mode trades against the exchange's prices without orders, so any exchange has it.
     */
    public static boolean hasTestMode(Exchanges exchange) {
        return !exchange.equals(Exchanges.EMPTY);
    }

    /**
     * The funding fees the exchange booked on the account's positions; null when they could not be read.
     */
    public List<IncomeInfo> getFundingFees() {
        try {
            return call(() -> this.tradingClient.returnFundingFees());
        } catch (Exception e) {
            logTradingError("funding", e, "");
            return null;
        }
    }

    public Map<String, List<TradeHistory>> getLiquidations(String currencyPair) {
        return getTradeHistory("LIQ", currencyPair);
    }

    /**
     * The margin the positions of the active market hold; 0 on a spot exchange.
     */
    public double getMarginUsed() {
        return getMarketPositions().stream().mapToDouble(p -> p.getMargin().doubleValue()).sum();
    }

    /**
     * What the market balance leaves for new positions on a leverage exchange; 0 on a spot exchange.
     */
    public double getMarginAvailable() {
        return isLeverageExchange() ? getBalanceForActiveMarket() : 0D;
    }

    /**
     * The live positions of the active market (none on a spot exchange or in test mode, or when they could not
     * be read).
     */
    private List<PositionInfo> getMarketPositions() {
        if (!isLeverageExchange() || isTestMode()) {
            return Collections.emptyList();
        }
        try {
            String market = getActiveMarket();
            return call(() -> this.tradingClient.returnPositions()).stream()
                    .filter(p -> market.equals(Util.getBaseCurrency(p.getSymbol()))).collect(Collectors.toList());
        } catch (Exception e) {
            logTradingError("positions", e, "");
            return Collections.emptyList();
        }
    }

    /**
     * Whether the exchange account holds a long and a short per pair (hedge mode). A refused request throws.
     */
    public boolean getHedgingInfo() {
        return call(() -> this.tradingClient.getDualSidePosition());
    }

    public boolean setHedging(boolean hedging) {
        return call(() -> this.tradingClient.setDualSidePosition(hedging));
    }

    /**
     * Moves amount of symbol between the spot and the futures wallet. A refused transfer throws.
     */
    public boolean transfer(String symbol, BigDecimal amount, TransferType transferType) {
        boolean transferred = call(() -> this.tradingClient.transfer(symbol, amount, transferType));
        refreshCurrency(null);
        return transferred;
    }

    /**
     * What each currency could move from the spot wallet and from the futures wallet, with an error message on
     * the left when the exchange refused.
     */
    public Pair<String, JsonArray> getAvailableFuturesSpotBalances() {
        try {
            Map<String, BigDecimal> spot = call(() -> this.tradingClient.returnTransferableBalances(TransferType.SPOT_TO_FUTURES));
            Map<String, BigDecimal> futures = call(() -> this.tradingClient.returnTransferableBalances(TransferType.FUTURES_TO_SPOT));
            JsonArray balances = new JsonArray();
            spot.forEach((asset, amount) -> {
                JsonObject balance = new JsonObject();
                balance.addProperty("asset", asset);
                balance.addProperty("spot", amount);
                balance.addProperty("futures", futures.getOrDefault(asset, BigDecimal.ZERO));
                balances.add(balance);
            });
            return new ImmutablePair<>("", balances);
        } catch (Exception e) {
            return new ImmutablePair<>(e.getMessage(), new JsonArray());
        }
    }

    /**
     * Reads the exchange's fills, then its positions: the position of each pair of the active market becomes the
     * pair's newest trade record, a "calculated" one as the average calculation keeps, with the amount, entry
     * price, leverage, margin type, liquidation and mark price the exchange reports. The record of a pair
     * without a position any more is removed.
     */
    public void syncExchangePositions() {
        syncExchangePositions("ALL");
    }

    /**
     * The same for one pair ("ALL": every pair of the active market).
     */
    public void syncExchangePositions(String pairs) {
        retrieveTradeHistory(pairs, true, false);
        List<PositionInfo> positions;
        try {
            positions = call(() -> this.tradingClient.returnPositions());
        } catch (Exception e) {
            logTradingError("positions", e, "");
            return;
        }
        String market = getActiveMarket();
        for (String currencyPair : "ALL".equals(pairs) ? getAllCurrencyPairs() : List.of(pairs)) {
            if (!market.equals(Util.getBaseCurrency(currencyPair))) {
                continue;
            }
            String recordNumber = "calculatedPOSITION-" + currencyPair;
            PositionInfo position = positions.stream().filter(p -> p.getSymbol().equals(currencyPair)).findFirst().orElse(null);
            List<CachedTradeHistoryEntity> stored = repositoryService.getCachedTradeHistory(currencyPair);
            if (position == null) {
                stored.stream().filter(t -> t.getOrderNumber().equals(recordNumber)).forEach(t -> repositoryService.deleteTradeHistory(t, false));
            } else {
                // Newer than every fill stored, as the newest record is the one the calculation starts from.
                long newest = stored.stream().filter(t -> !t.getOrderNumber().equals(recordNumber)).mapToLong(CachedTradeHistoryEntity::getDateEpoch).max().orElse(0);
                LocalDateTime date = LocalDateTime.ofEpochSecond(Math.max(Util.getDateTimeSeconds(), newest + 1), 0, ZoneOffset.UTC);
                TradeHistory summary = new TradeHistory(date, position.getEntryPrice(), position.getAmount(),
                        position.getAmount().multiply(position.getEntryPrice()), BigDecimal.ZERO, recordNumber, "buy",
                        position.getLeverage(), position.getLiqPrice(), position.getMarginType() == LeverageMarginType.CROSSED);
                CachedTradeHistoryEntity record = new CachedTradeHistoryEntity(currencyPair, summary);
                record.setLiqPrice(position.getLiqPrice().doubleValue());
                record.setMarkPrice(position.getMarkPrice().doubleValue());
                record.setFirstBoughtDate(position.getOpenTime());
                repositoryService.saveTradeHistory(Collections.singletonList(record), false);
            }
            repositoryService.evictCache(currencyPair);
        }
    }

    /**
     * Every coin with its networks (deposit and withdrawal enabled, withdrawal fee). A refused request throws.
     */
    public JsonArray getCoinInformation() {
        return call(() -> this.tradingClient.returnCoinInformation());
    }

    public JsonObject getDepositAddress(String coin, String network) {
        return call(() -> this.tradingClient.returnDepositAddress(coin, network));
    }
}
