package nl.allemex.pt.services;

import com.cf.PriceDataAPIClient;
import com.cf.TradingDataAPIClient;
import com.cf.data.map.generic.DataConverter;
import com.cf.data.map.generic.DataMapper;
import com.cf.data.map.generic.Exchange;
import com.cf.data.model.generic.CancelOrderResult;
import com.cf.data.model.generic.ChartData;
import com.cf.data.model.generic.CompleteBalance;
import com.cf.data.model.generic.DailyInfo;
import com.cf.data.model.generic.ExchangeInfo;
import com.cf.data.model.generic.OpenOrder;
import com.cf.data.model.generic.OrderBookItem;
import com.cf.data.model.generic.OrderResult;
import com.cf.data.model.generic.Ticker;
import com.cf.data.model.generic.TradeHistory;
import com.cf.data.model.generic.Volume;
import com.cf.ext.binance.api.BinanceRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailerServiceHolder;
import nl.allemex.pt.client.generic.BinanceWSTicker;
import nl.allemex.pt.client.generic.ExchangeCurrency;
import nl.allemex.pt.client.generic.HTTPClientManager;
import nl.allemex.pt.client.generic.PublicAPIClient;
import nl.allemex.pt.client.generic.TradingAPIClient;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.OriginalTrailingData;
import nl.allemex.pt.models.TakeProfitData;
import nl.allemex.pt.models.TrailingKey;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.UtilityRuntimeException;
import nl.allemex.pt.utils.UtilityStateException;
import nl.allemex.pt.utils.enums.SellType;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Component;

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
    public static final String VOLUME_CACHE_KEY = "volumeCache";
    private static ConcurrentHashMap<String, Optional<DailyInfo>> dailyInfoCache = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, String> completeBalancesResponses = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, String> tradeHistoryResponses = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, String> openOrdersResponses = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, String> cachedResponses = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, List<ChartData>> chartDataCache = new ConcurrentHashMap<>();
    public static final String UTC = "UTC";
    private static LocalDateTime lastBalanceRefresh = LocalDateTime.now(ZoneId.of(UTC));
    private static Map<String, LocalDateTime> chartDataExpiry = new HashMap<>();
    private static List<String> currencyPairs = new ArrayList<>();
    private static List<JsonObject> notifications = new ArrayList<>();
    private static List<JsonObject> heartbeats = new ArrayList<>();
    public static final Map<String, LocalDateTime> lastHeartBeatMap = new ConcurrentHashMap<>();
    public static int lastTotal = 0;
    public static boolean weGotBanned = false;

    private static Map<String, String> pendingOrderNumbers = new ConcurrentHashMap<>();
    private static Boolean lastTestMode;
    private Map<String, CompleteBalance> lastCompleteBalances = Collections.emptyMap();

    private String publicUrl = Util.getApplicationSetting("connection.public_url", "");

    private static String tradingExchange = Util.getApplicationSetting("trading.exchange");
    private TradingDataAPIClient defaultTradingClient;
    private TradingDataAPIClient tradingClient;
    private PriceDataAPIClient publicClient;
    private DataMapper dataMapper;
    private RetryPolicy retryPolicy;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private TelegramService telegramService;

    @Autowired
    private DiscordService discordService;

    @Autowired
    private ConfigApi configApi;
    private String lastTickerResponse = "";
    private LocalDateTime lastTickerChange = LocalDateTime.now(ZoneId.of(UTC));
    private String blacklistedCurrencyPairs = "";
    public static String[] strategyLetters = {"A", "B", "C", "D", "E"};
    private static Map<String, TakeProfitData> takeProfitData = new ConcurrentHashMap<>();
    private static boolean initialSetup = true;
    private static LocalDateTime tradingBlockedUntil = LocalDateTime.now();

    public void initClients() {

        String apiEndpoint = configApi.getDefaultApiKey();
        String apiSecret = Util.getApplicationSetting("default_api_secret");

        String tradingApiKey = Util.getApplicationSetting("trading_api_key");
        String tradingApiSecret = Util.getApplicationSetting("trading_api_secret");

        this.defaultTradingClient = new TradingAPIClient(Exchange.valueOf(tradingExchange.toUpperCase()), apiEndpoint, apiSecret);
        this.tradingClient = new TradingAPIClient(Exchange.valueOf(tradingExchange.toUpperCase()), tradingApiKey, tradingApiSecret);

        if (StringUtils.isEmpty(publicUrl)) {
            this.publicClient = new PublicAPIClient(Exchange.valueOf(tradingExchange.toUpperCase()), apiEndpoint, apiSecret);
        } else {
            this.publicClient = new PublicAPIClient(Exchange.valueOf(tradingExchange.toUpperCase()), apiEndpoint, apiSecret, publicUrl);
        }

        this.dataMapper = new DataMapper(Exchange.valueOf(tradingExchange.toUpperCase()), apiEndpoint, apiSecret);

        // Runtime exceptions from checkResponse stop the retries, every other exception may be retried
        this.retryPolicy = new RetryPolicy()
                .abortOn(e -> e instanceof UtilityRuntimeException)
                .retryOn(e -> e instanceof Exception)
                .withDelay(3000, TimeUnit.MILLISECONDS)
                .withMaxRetries(0);

        // The holder is set before the first ticker call, so code that looks up the service
        // through it finds this instance.
        TrailerServiceHolder.setEvmeRoService(this);

        this.publicClient.returnTicker();

        try {
            TimeUnit.SECONDS.sleep(3);
        } catch (InterruptedException e) {
        }
        // A missing or non-numeric start_trading_delay becomes 0, so trading is not blocked beyond
        // initial setup.
        int minutesToTrade = NumberUtils.toInt(Util.getApplicationSetting("server.start_trading_delay"));
        // Uses the system default zone, the same as isTradingBlocked. The two must stay on the
        // same clock.
        tradingBlockedUntil = LocalDateTime.now().plusMinutes(minutesToTrade);

        // Shared ticker and chart state is cleared, so data from before a re-init is not mixed
        // with new data. This method also runs when the ticker freezes.
        BinanceWSTicker.result[0] = "";
        DataConverter.tickers.clear();
        DataConverter.chartDataMap.clear();

        HTTPClientManager.resetClients(NumberUtils.toInt(Util.getApplicationSetting("connection.timeout", "30"))); // Re-initialize clients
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

        String result;

        log.trace("BB ChartData: " + currencyPair + " -- start:" + start + " -- period:" + period);
        try {
            result = Failsafe.with(retryPolicy)
                    .onFailedAttempt(e -> this.logFailedAttempt(e))
                    .get(() -> checkResponse(this.publicClient.getChartData(currencyPair, period, start, limit)));
        } catch (Exception e) {
            return Collections.emptyList();
        }

        log.trace("chartData: " + currencyPair + " -- start:" + start + " -- period:" + period + " -- " + result);
        List<ChartData> chartData;
        try {
            chartData = this.dataMapper.mapChartData(currencyPair, result, period, limit);
        } catch (Exception e) {
            logTradingError("chartData", e, result);
            return Collections.emptyList();
        }
        return chartData;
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

    @Cacheable("ticker")
    public Map<String, Ticker> getTickers() {
        return this.getTickerScheduled();
    }

    @CachePut("ticker")
    public Map<String, Ticker> getTickerScheduled() {
        String result = "";
        Map<String, Ticker> listOfTickers;
        try {
            result = Failsafe.with(retryPolicy)
                    .onFailedAttempt(e -> this.logFailedAttempt(e))
                    .get(() -> checkResponse(this.publicClient.returnTicker()));

            log.trace("ticker: " + result);
            listOfTickers = this.dataMapper.mapTickersForCurrency(result);
            // The heartbeat fires only when the ticker text changes after initial setup. During
            // setup lastTickerResponse is not updated, so the first response after setup counts as
            // a change.
            if (result.hashCode() != lastTickerResponse.hashCode() && !isInitialSetup()) {
                lastTickerResponse = result;
                lastTickerChange = LocalDateTime.now(ZoneId.of(UTC));
                sendHeartbeat("Cache Heartbeat", "Cache Heartbeat");
            }

            LocalDateTime threeMinutesAgo = LocalDateTime.now(ZoneId.of(UTC)).minusMinutes(3);
            // A ticker that has not changed for 3 minutes counts as frozen. The throttle limits
            // the announcements and the client reset to once per 3 minutes.
            if (lastTickerChange.isBefore(threeMinutesAgo)) {
                String tickerErrorMsg = "There is something wrong, is the exchange api having problems?";
                if (throttleNotification("tickerfreeze", tickerErrorMsg, 3, log)) {
                    addNotification("Something's wrong with the bot");
                    telegramService.announce(tickerErrorMsg);
                    discordService.announce(tickerErrorMsg);
                    initClients();
                }
            }
        } catch (Exception e) {
            logTradingError("ticker", e, result);
            // The empty map returned on failure is also what the cache keeps.
            return Collections.emptyMap();
        }
        return listOfTickers;
    }

    public Map<String, List<OrderBookItem>> getOrderBook(String currencyPair) {

        return this.fetchOrderBook(currencyPair);
    }

    public Map<String, Volume> get24hVolume(String currencyPair) {

        // Outside Binance, one "ALL" request returns the volume of every pair and is cached under
        // that key.
        if (!this.getActiveExchange().equals(Exchange.BINANCE)) {
            currencyPair = "ALL";
            Element cachedVolume = cacheManager.getCache("24hVolume").get(currencyPair);
            if (cachedVolume != null) {
                return (Map<String, Volume>)cachedVolume.getObjectValue();
            }
        } else {
            Map<String, Volume> volumeMap = new HashMap<>();
            // On Binance, volume is taken from the ticker map filled by the websocket. The REST
            // call is made only when that pair has no ticker yet.
            Ticker currencyPairTickers = DataConverter.tickers.get(currencyPair);
            if (currencyPairTickers != null) {
                volumeMap.put(currencyPair, new Volume(currencyPairTickers.baseVolume, currencyPairTickers.quoteVolume, ""));
                return volumeMap;
            }
        }
        Map<String, Volume> volumeMap = get24hVolumeScheduled(currencyPair);
        // A failed call is cached as an empty map in the same way.
        cacheManager.getCache("24hVolume").put(new Element(currencyPair, volumeMap));
        return volumeMap;
    }

    @CachePut(value = "24hVolume", key = "#p0")
    public Map<String, Volume> get24hVolumeScheduled(String currencyPair) {
        String result = "";
        try {
            result = Failsafe.with(retryPolicy)
                    .onFailedAttempt(e -> this.logFailedAttempt(e))
                    .get(() -> checkResponse(this.publicClient.return24hVolume(currencyPair)));

            log.trace("24hVolume: " + result);
            return this.dataMapper.map24hVolume(currencyPair, result);
        } catch (Exception e) {
            logTradingError("volume", e, result);
            return Collections.emptyMap();
        }
    }

    private Map<String, List<OrderBookItem>> fetchOrderBook(String currencyPair) {
        String result = "";
        try {
            result = Failsafe.with(retryPolicy)
                    .onFailedAttempt(e -> this.logFailedAttempt(e))
                    .get(() -> checkResponse(this.publicClient.returnOrderBook(currencyPair)));
            log.trace("OrderBook: " + result);
            return this.dataMapper.mapOrderBook(result);
        } catch (Exception e) {
            logTradingError("OB", e, result);
            return Collections.emptyMap();
        }
    }

    /**
     * The methods below use the Spring cache as the store. The getters return their default (0,
     * false or an empty object) only when nothing is cached for the key, and that default is
     * cached too. The update methods store the value passed in.
     */
    @Cacheable(value = "trailingBuy", key = "#p0")
    public double getTrailingBuy(String currencyPair) {
        return 0D;
    }

    @CachePut(value = "trailingBuy", key = "#p0")
    public double updateTrailingBuy(String currencyPair, double trailPrice) {
        return trailPrice;
    }

    @Cacheable(value = "buyOnFirstSignal", key = "#p0")
    public boolean getBuyOnFirstSignal(String currencyPair) {
        return false;
    }

    @CachePut(value = "buyOnFirstSignal", key = "#p0")
    public boolean updateBuyOnFirstSignal(String currencyPair, boolean doBuy) {
        return doBuy;
    }

    public void clearBuyOnFirstSignal(String currencyPair) {
        cacheManager.getCache("buyOnFirstSignal").remove(currencyPair);
    }

    @Cacheable(value = "originalTrailingTrigger", key = "#p0")
    public OriginalTrailingData getOriginalTrailingTrigger(TrailingKey key) {
        return new OriginalTrailingData();
    }

    @CachePut(value = "originalTrailingTrigger", key = "#p0")
    public OriginalTrailingData updateOriginalTrailingTrigger(TrailingKey key, OriginalTrailingData trailPrice) {
        return trailPrice;
    }

    /**
     * Removed with the same key the Spring cache uses, #p0.
     */
    public void clearOriginalTrailingTrigger(TrailingKey key) {
        cacheManager.getCache("originalTrailingTrigger").remove(key);
    }

    public void clearTrailingBuy(String currencyPair) {
        cacheManager.getCache("trailingBuy").remove(currencyPair);
    }

    @Cacheable(value = "trailingProfit", key = "#p0")
    public double getTrailingProfit(String currencyPair) {
        return 0D;
    }

    @CachePut(value = "trailingProfit", key = "#p0")
    public double updateTrailingProfit(String currencyPair, double trailPrice) {
        return trailPrice;
    }

    public Map<String, List<TradeHistory>> getTradeHistory(String label, String currencyPair) {

        if (isTestMode()) {
            return this.fetchTradeHistory(label, currencyPair);
        }

        // Poloniex returns the history of all pairs in one call, so it is cached under "ALL".
        if (tradingExchange.equals("POLONIEX")) {
            currencyPair = "ALL";
        }

        Element cachedHistory = cacheManager.getCache("tradeHistory").get(currencyPair);
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(UTC));

        // The cached history is used only if it was created less than 5 minutes ago. Creation time
        // is in epoch milliseconds.
        if (cachedHistory != null && cachedHistory.getCreationTime() > now.minusMinutes(5).toInstant().toEpochMilli()) {
            return (Map<String, List<TradeHistory>>)cachedHistory.getObjectValue();
        }

        return this.fetchTradeHistory(label, currencyPair);
    }

    public Map<String, List<TradeHistory>> fetchTradeHistory(String label, String currencyPair) {

        if (isTestMode()) {
            return new HashMap<>(Util.getEvmeRoData().getTestModeTradeHistoryMap());
        }
        // If the call fails, the last raw response for this key is mapped and cached again. That
        // gives the cache entry a new creation time.
        String result = tradeHistoryResponses.get(currencyPair);
        try {
            result = Failsafe.with(retryPolicy)
                    .onFailedAttempt(e -> this.logFailedAttempt(e))
                    .get(() -> checkResponse(this.defaultTradingClient.returnTradeHistory(currencyPair, 10_000)));
            tradeHistoryResponses.put(currencyPair, result);
        } catch (Exception e) {
            log.error("Tradehistory - " + e);
        }

        log.trace(label + "-trade history: " + result);

        try {
            Map<String, List<TradeHistory>> tradeHistoryMap = this.dataMapper.mapAllTradeHistory(currencyPair, result);

            cacheManager.getCache("tradeHistory").put(new Element(currencyPair, tradeHistoryMap));

            return tradeHistoryMap;
        } catch (Exception e) {
            logTradingError("TH", e, result);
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
     * With sync, concurrent callers for the same market wait for one fetch instead of each calling
     * the exchange.
     */
    @Cacheable(value = "completeBalances", key = "#p0", sync = true)
    public Map<String, CompleteBalance> getCompleteBalances(String mainCurrency) {
        return this.getCompleteBalancesScheduled(mainCurrency);
    }

    @CachePut(value = "completeBalances", key = "#p0")
    public Map<String, CompleteBalance> getCompleteBalancesScheduled(String mainCurrency) {

        if (isTestMode()) {

            if (Util.getEvmeRoData().getTestModeBalanceMap().size() == 0) {
                BigDecimal startBalance = BigDecimal.valueOf(Util.getDoubleSetting(TradingFile.PAIRS, "start_balance"));
                Util.getEvmeRoData().getTestModeBalanceMap().put(getActiveMarket(), new CompleteBalance(startBalance, startBalance, BigDecimal.ZERO, BigDecimal.ONE));
            }

            List<String> allcurrencyPairs = this.getAllCurrencyPairs();

            for (String currencyPair : allcurrencyPairs) {
                if (this.getActiveMarket().equals(Util.getQuoteCurrency(currencyPair))
                        && Util.getEvmeRoData().getTestModeBalanceMap().get(Util.getBaseCurrency(currencyPair)) == null) {
                    Util.getEvmeRoData().getTestModeBalanceMap().put(Util.getBaseCurrency(currencyPair), new CompleteBalance());
                }
            }
            // Returns a copy, so callers cannot change the test mode balances.
            return new HashMap<>(Util.getEvmeRoData().getTestModeBalanceMap());
        }
        // If the call fails, the last raw response for this market is mapped again. Before any
        // call has succeeded, result is null and the mapping step ends in an empty map.
        String result = completeBalancesResponses.get(mainCurrency);
        try {
            result = Failsafe.with(retryPolicy)
                    .onFailedAttempt(e -> this.logFailedAttempt(e))
                    .get(() -> checkResponse(this.defaultTradingClient.returnCompleteBalances()));
            completeBalancesResponses.put(mainCurrency, result);
        } catch (Exception e) {
            log.error("completeBalances - " + e);
        }

        try {
            Map<String, CompleteBalance> completeBalanceInfo = this.dataMapper.mapCompleteBalances(mainCurrency, result);

            Map<String, ExchangeInfo> exchangeInfoMap = this.getAllExchangeInfo();

            Map<String, Ticker> tickers = getTickers();
            for (Map.Entry<String, Ticker> entry : tickers.entrySet()) {
                // Only pairs quoted in the requested market are adjusted. Pairs with no usable bid
                // or ask keep the balance as mapped.
                if (!Util.getQuoteCurrency(entry.getKey()).equals(mainCurrency)) {
                    continue;
                }
                Ticker ticker = entry.getValue();
                if (ticker == null
                        || ticker.highestBid == null
                        || ticker.lowestAsk == null
                        || ticker.lowestAsk.doubleValue() <= 0d
                        || ticker.highestBid.doubleValue() <= 0d) {
                    continue;
                }
                String key = Util.getBaseCurrency(entry.getKey());

                // On Binance, BNB is not floored when its pair is not enabled for trading, so that
                // balance is kept as it is.
                boolean checkBnbBalance = this.getActiveExchange().equals(Exchange.BINANCE)
                        && !this.runnerHelper.isTradingEnabled(entry.getKey())
                        && key.equals("BNB");

                CompleteBalance adjustedBalance = adjustBalance(exchangeInfoMap.get(entry.getKey()), entry.getValue(), completeBalanceInfo.get(key), checkBnbBalance);
                completeBalanceInfo.put(key, adjustedBalance);
            }

            // A changed available amount since the last snapshot means a trade happened. The trade
            // history cached for that pair is dropped so it is fetched again. The first snapshot
            // has nothing to compare with, so it clears nothing.
            if (!lastCompleteBalances.isEmpty()) {
                for (Map.Entry<String, CompleteBalance> entry : completeBalanceInfo.entrySet()) {
                    CompleteBalance lastInfo = lastCompleteBalances.getOrDefault(entry.getKey(), new CompleteBalance(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                    if (entry.getValue().available.doubleValue() != lastInfo.available.doubleValue()) {
                        clearTradeHistoryCache(this.runnerHelper.formatPairKey(this.getActiveMarket(), entry.getKey()));
                    }
                }
            }
            // The snapshot is kept per instance and used by getBalanceForActiveMarket without any
            // further exchange call.
            lastCompleteBalances = completeBalanceInfo;

            log.trace(mainCurrency + "-complete balances: " + completeBalanceInfo.toString());
            return completeBalanceInfo;
        } catch (Exception e) {
            logTradingError("CB", e, result);
            return Collections.emptyMap();
        }
    }

    public double getBalanceForActiveMarket() {
        String activeMarket = getActiveMarket();
        Map<String, CompleteBalance> activeBalances = lastCompleteBalances;

        // Only calls the exchange when no snapshot has been taken yet.
        if (lastCompleteBalances.size() == 0) {
            activeBalances = getCompleteBalances(activeMarket);
        }

        return activeBalances.getOrDefault(activeMarket, new CompleteBalance()).available.doubleValue();
    }


    /**
     * The Spring key is currencyPair + mainCurrency. The manual ehcache key below is mainCurrency
     * + currencyPair.
     */
    @Cacheable(value = "openOrders", key = "#p0+#p1", sync = true)
    public Map<String, List<OpenOrder>> getOpenOrders(String currencyPair, String mainCurrency) {

        String cacheKey = mainCurrency + currencyPair;
        if (!tradingExchange.equals("BINANCE")) {
            cacheKey = mainCurrency + currencyPair;
            // Outside Binance, the open orders of all pairs are asked for at once.
            currencyPair = "ALL";
        }

        Element cachedOrders = cacheManager.getCache("openOrders").get(cacheKey);
        if (cachedOrders != null) {
            return (Map<String, List<OpenOrder>>)cachedOrders.getObjectValue();
        }
        Map<String, List<OpenOrder>> result = getOpenOrdersScheduled(currencyPair, mainCurrency);

        cacheManager.getCache("openOrders").put(new Element(cacheKey, result));
        return result;
    }

    @CachePut(value = "openOrders", key = "#p0+#p1")
    public Map<String, List<OpenOrder>> getOpenOrdersScheduled(String currencyPair, String mainCurrency) {

        if (isTestMode()) {
            return Collections.emptyMap();
        }

        // The fallback raw response is kept per market, not per pair, so a failed call for one
        // pair may map another pair's last response.
        String result = openOrdersResponses.get(mainCurrency);
        try {
            result = Failsafe.with(retryPolicy)
                    .onFailedAttempt(e -> this.logFailedAttempt(e))
                    .get(() -> checkResponse(this.defaultTradingClient.returnOpenOrders(currencyPair)));
            openOrdersResponses.put(mainCurrency, result);
        } catch (Exception e) {
            log.error("openOrders - " + e);
        }

        log.trace(mainCurrency + "-open orders: " + result);

        try {
            return this.dataMapper.mapAllOpenOrders(result);
        } catch (Exception e) {
            logTradingError("OO", e, result);
            return Collections.emptyMap();
        }
    }

    /**
     * The Spring evictions run after the call has returned.
     */
    @Caching(
            evict = {
                    @CacheEvict(value = "openOrders", allEntries = true),
                    @CacheEvict(value = "completeBalances", allEntries = true)
            }
    )
    public CancelOrderResult cancelOrder(String currencyPair, String orderNumber) {

        log.debug("Canceling an order");
        if (isTestMode()) {
            log.info("Order canceled - We are in test mode!");
            return new CancelOrderResult(1, BigDecimal.ONE, "");
        }

        // A call that fails or aborts is not caught here. The exception reaches the caller, and
        // the cache eviction does not run.
        String result = Failsafe.with(retryPolicy)
                .onFailedAttempt(e -> this.logFailedAttempt(e))
                .get(() -> checkResponse(this.tradingClient.cancelOrder(currencyPair, orderNumber)));
        try {
            CancelOrderResult orderResult = dataMapper.mapCancelOrder(result);
            clearCaches(null);
            return orderResult;
        } catch (Exception e) {
            logTradingError("CO", e, result);
            String message = e.getMessage();
            return new CancelOrderResult(0, BigDecimal.ZERO, message);
        }
    }

    @Caching(
            evict = {
                    @CacheEvict(value = "openOrders", allEntries = true),
                    @CacheEvict(value = "completeBalances", allEntries = true)
            }
    )
    public String moveOrder(String orderNumber, BigDecimal price, BigDecimal amount) {

        log.debug("Canceling an order");
        if (isTestMode()) {
            log.info("Order moved - We are in test mode!");

            // In test mode there is no exchange call, and the caller gets a fixed success body.
            return "{\"success\":\"1\"}";
        }

        String result = Failsafe.with(retryPolicy)
                .onFailedAttempt(e -> this.logFailedAttempt(e))
                .get(() -> checkResponse(this.tradingClient.moveOrder(orderNumber, price, amount)));

        // The raw exchange text is returned unmapped.
        return result;
    }

    @Caching(
            evict = {
                    @CacheEvict(value = "trailingBuy", key = "#p1"),
            }
    )
    public synchronized OrderResult placeBuyOrder(MonitoringData monitoringData, String currencyPair, BigDecimal price, BigDecimal amount) {

        boolean testMode = isTestMode();

        boolean panicSell = runnerHelper.isPanicSellEnabled(currencyPair);
        boolean sellOnly = runnerHelper.isSellOnly(currencyPair);

        TradingFile tradingfile = runnerHelper.shouldDca(currencyPair) ? TradingFile.DCA : TradingFile.PAIRS;

        if (panicSell) {
            String panicMessage = String.format("Cannot buy %s. Panic sell is enabled!", currencyPair);
            throttleNotification(currencyPair + "-panicSell", panicMessage, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, panicMessage);
        }

        if (this.isStopLossTimeout(currencyPair)) {
            String slTimeoutMessage = String.format("Cannot buy %s. Stop loss timeout active!", currencyPair);
            throttleNotification(currencyPair + "-slTimeout", slTimeoutMessage, 1, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, slTimeoutMessage);
        }

        if (this.isRebuyTimeout(currencyPair)) {
            String rebuyMessage = String.format("Cannot buy %s. rebuy timeout active!", currencyPair);
            throttleNotification(currencyPair + "-rebuyTimeout", rebuyMessage, 1, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, rebuyMessage);
        }

        OrderResult orderResult = getBuyOrderProtection(currencyPair);
        if (orderResult != null) {
            return orderResult;
        }

        if (sellOnly) {
            // The reason comes from the first flag that is set, in this order: manual override,
            // consecutive buys, price drop, price rise. If none is set, sell only mode was set per
            // pair in PAIRS.properties.
            String reason = getGlobalSellOnlyModeManualOverride() != null ? "Manual Override" : (isGlobalSellOnlyModeConsecutiveBuy() ? "Consecutive Buys" : (isGlobalSellOnlyModePriceDrop() ? "Price Drop" : (isGlobalSellOnlyModePriceRise() ? "Price Rise" : "Manually set in PAIRS.properties")));
            double triggerPercentage = getGlobalSellOnlyModeManualOverride() != null ? 0D : (isGlobalSellOnlyModeConsecutiveBuy() ? this.runnerHelper.getBuyTriggerConsecutive() : (isGlobalSellOnlyModePriceDrop() ? this.runnerHelper.getPriceTriggerDrop() : (isGlobalSellOnlyModePriceRise() ? this.runnerHelper.getPriceTriggerRise() : 0D)));
            String sellOnlymessage = String.format("SOM is active for %s. -- %s", currencyPair, reason);
            // A trigger of 0 means the reason has no percentage, so nothing is appended. Otherwise
            // "(2.500000)" is appended for a 2.5 trigger.
            if (triggerPercentage != 0) {
                sellOnlymessage = String.format("%s(%f)", sellOnlymessage, triggerPercentage);
            }
            throttleNotification(currencyPair + "-sellOnlyMode", sellOnlymessage, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, sellOnlymessage);
        }

        String result = "";
        try {

            String exchangeInfoResult = this.publicClient.getExchangeInfo();

            ExchangeInfo exchangeInfo = this.dataMapper.mapExchangeInfo(exchangeInfoResult).get(currencyPair);

            if (exchangeInfo != null) {
                amount = Util.roundToMultiple(amount, exchangeInfo.stepSize);
            }

            BigDecimal buyAmount = amount;
            // Cost uses the amount after rounding to the step size. For example, price 0.0001 ×
            // amount 150 gives a cost of 0.015, which is then compared with the minimum order
            // value.
            BigDecimal cost = price.multiply(buyAmount);

            Ticker ticker = this.getTickers().get(currencyPair);
            double minCost = getMinOrderValue(ticker, exchangeInfo);
            if (cost.doubleValue() < minCost) {
                String minVolumeMessage = String.format("Cannot buy %s. Please increase buy amount/percentage to something higher than %s!", currencyPair, minCost);
                throttleNotification(currencyPair + "-dustBuy", minVolumeMessage, 5, log);
                return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, minVolumeMessage);
            }

            if (testMode) {
                Gson gson = new Gson();
                String message = String.format("Test mode: %s bought %f %s price: %.8f, cost: %.8f", gson.toJson(monitoringData.getBuyStrategies().stream().map(e-> e.getName()).collect(Collectors.toList())), amount, currencyPair, price, cost);
                log.info(message);
                List<TradeHistory> trades = new ArrayList<>();
                TradeHistory history = new TradeHistory(0L, "", LocalDateTime.now(ZoneId.of(UTC)), price.toString(), amount.toString(), cost.toString(), "0", RandomStringUtils.randomNumeric(6), "buy", "");
                trades.add(history);
                orderResult = new OrderResult("test-" + RandomStringUtils.randomNumeric(6), trades, BigDecimal.ONE, message);

                List<TradeHistory> testBuyHistory = Util.getEvmeRoData().getTestModeTradeHistoryMap().getOrDefault(currencyPair, new ArrayList<>());
                testBuyHistory.addAll(trades);
                Util.getEvmeRoData().getTestModeTradeHistoryMap().put(currencyPair, testBuyHistory);

                // The balance of the quote currency is debited by the cost and the base currency
                // is credited by the amount. With cost 0.015 and amount 150, the quote drops by
                // 0.015 and the base rises by 150.
                CompleteBalance baseBalance = Util.getEvmeRoData().getTestModeBalanceMap().get(Util.getQuoteCurrency(currencyPair));
                CompleteBalance newBaseBalance = new CompleteBalance(baseBalance.originalAvailable.subtract(cost), baseBalance.available.subtract(cost), BigDecimal.ZERO, BigDecimal.ZERO);
                Util.getEvmeRoData().getTestModeBalanceMap().put(Util.getQuoteCurrency(currencyPair), newBaseBalance);

                CompleteBalance targetBalance = Util.getEvmeRoData().getTestModeBalanceMap().get(Util.getBaseCurrency(currencyPair));
                CompleteBalance newTargetBalance = new CompleteBalance(targetBalance.originalAvailable.add(amount), targetBalance.available.add(amount), BigDecimal.ZERO, BigDecimal.ONE);
                Util.getEvmeRoData().getTestModeBalanceMap().put(Util.getBaseCurrency(currencyPair), newTargetBalance);
            } else {

                // A pair that still has an entry in pendingOrderNumbers gets no new buy. The
                // previous attempt may already have placed an order on the exchange, so only its
                // status is checked again.
                if (pendingOrderNumbers.get(currencyPair) == null) {
                    result = Failsafe.with(retryPolicy)
                            .onFailedAttempt(e -> this.logFailedAttempt(e))
                            .get(() -> checkResponse(this.tradingClient.buy(currencyPair, price, buyAmount, false, true, false)));
                    log.info(String.format("Buy order for %s -- %s", currencyPair, result));
                } else {
                    log.info("Looks like order #{} for {} could not be validated. Let's revalidate it.", pendingOrderNumbers.get(currencyPair), currencyPair);
                }
                orderResult = this.dataMapper.mapTradeOrder(result, testMode);
            }

            // An order number left in pendingOrderNumbers wins over the one just mapped, so a
            // retry for the same pair keeps checking the order that was never confirmed.
            String orderNumber = pendingOrderNumbers.getOrDefault(currencyPair, orderResult.orderNumber);
            // The pending entry is written before the status lookup and removed only after it
            // returns. If getOrder throws, the entry stays, and the next buy call for this pair
            // will not send a second order.
            if (!orderResult.done) {
                StrategyRunnerHelper.blockPair(currencyPair);
                // This runs inside the synchronized method, so the 5 second wait also holds up
                // every other buy and sell on this service.
                TimeUnit.SECONDS.sleep(5);
                pendingOrderNumbers.put(currencyPair, orderNumber);
                orderResult = getOrder(currencyPair, orderResult.orderNumber);
                pendingOrderNumbers.remove(currencyPair);
            }

            // The result is stored even when nothing filled. For doubleBuyProtectionSeconds,
            // getBuyOrderProtection returns it, and any further buy for the pair gets this result
            // instead of a new order.
            protectBuyOrder(currencyPair, orderResult);

            // Only buys with at least one resulting trade count towards lastTotal, start the rebuy
            // timeout and are saved as orders. Test mode buys are not counted in lastTotal.
            if (orderResult.resultingTrades.size() > 0) {
                if (!testMode) {
                    EvmeRoService.lastTotal += 1;
                }

                if (this.runnerHelper.hasRebuyTimeout(tradingfile, currencyPair)) {
                    this.startRebuyTimeout(tradingfile, currencyPair);
                }

                Util.saveOrderSettings(orderResult.orderNumber);
                Util.getEvmeRoData().addOrder(orderResult, "buy");
            }
            clearCaches(currencyPair);
            clearTrailingProfit(currencyPair);
            // This key must be built from the same pair, side, trading file and buy strategies as
            // the one used when the trailing trigger was stored, or the stale trigger stays in the
            // cache.
            TrailingKey trailingKey = new TrailingKey(currencyPair, "buy", tradingfile, monitoringData.getBuyStrategies());
            clearOriginalTrailingTrigger(trailingKey);
            return orderResult;

        } catch (Exception e) {
            logTradingError("buy", e, result);
            String message = e.getMessage();
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, message);
        }
    }

    public synchronized OrderResult getOrder(String currencyPair, String orderNumber) {
        String result = Failsafe.with(retryPolicy)
                .onFailedAttempt(e -> this.logFailedAttempt(e))
                .get(() -> checkResponse(this.tradingClient.getOrder(currencyPair, orderNumber)));
        log.info(String.format("Get order information -- %s", result));

        return this.dataMapper.mapGetOrder(result);
    }

    private void clearCaches(String currencyPair) {
        // Balances are dropped at most once per 5 seconds, however many orders complete in that
        // time.
        if (LocalDateTime.now(ZoneId.of(UTC)).isAfter(lastBalanceRefresh)) {
            lastBalanceRefresh = LocalDateTime.now(ZoneId.of(UTC)).plusSeconds(5);
            cacheManager.getCache("completeBalances").removeAll();
        }
        if (currencyPair != null) {
            String pair = currencyPair;
            String tradePair = currencyPair;
            // Keys must match the ones used when filling these caches: "ALL" for Poloniex trade
            // history, and "ALL" plus the quote currency for open orders outside Binance.
            if (this.getActiveExchange().equals(Exchange.POLONIEX)) {
                tradePair = "ALL";
            }
            if (!this.getActiveExchange().equals(Exchange.BINANCE)) {
                pair = "ALL" + Util.getQuoteCurrency(currencyPair);
            }
            cacheManager.getCache("tradeHistory").remove(tradePair);
            cacheManager.getCache("openOrders").remove(pair);
        }
    }

    private void clearTradeHistoryCache(String currencyPair) {
        if (currencyPair != null) {
            String tradePair = currencyPair;
            if (this.getActiveExchange().equals(Exchange.POLONIEX)) {
                tradePair = "ALL";
            }
            cacheManager.getCache("tradeHistory").remove(tradePair);
        }
    }

    private void clearTrailingProfit(String currencyPair) {
        cacheManager.getCache("trailingProfit").remove(currencyPair);
    }

    @Cacheable(value = "exchangeInfo", key = "#p0")
    public ExchangeInfo getExchangeInfo(String currencyPair) {
        String exchangeInfo = this.publicClient.getExchangeInfo();

        return this.dataMapper.mapExchangeInfo(exchangeInfo).get(currencyPair);
    }

    public Map<String, ExchangeInfo> getAllExchangeInfo() {
        String exchangeInfo = this.publicClient.getExchangeInfo();

        return this.dataMapper.mapExchangeInfo(exchangeInfo);
    }

    /**
     * Synchronized on the same monitor as placeBuyOrder.
     */
    public synchronized OrderResult placeSellOrder(MonitoringData monitoringData, String currencyPair, BigDecimal price, BigDecimal amount, SellType sellType) {
        String result = "";
        boolean testMode = isTestMode();
        String exchangeInfoResult = this.publicClient.getExchangeInfo();

        ExchangeInfo exchangeInfo = this.dataMapper.mapExchangeInfo(exchangeInfoResult).get(currencyPair);
        BigDecimal sellAmount = amount;
        BigDecimal sellPrice = price;

        if (exchangeInfo != null) {
            // Amount and price are floored so the order never asks for more than is held or above
            // the price given. With step size 0.01, an amount of 1.23456 becomes 1.23.
            sellAmount = Util.floorToMultiple(amount, exchangeInfo.stepSize);
            sellPrice = Util.floorToMultiple(price, exchangeInfo.tickSize);
        }

        BigDecimal cost = sellPrice.multiply(sellAmount);

        Ticker ticker = this.getTickers().get(currencyPair);
        double minOrderValue = getMinOrderValue(ticker, exchangeInfo);
        // The dust check uses the floored price and amount.
        if (cost.doubleValue() < minOrderValue) {
            String minVolumeMessage = String.format("Cannot sell %s. You are trying to sell DUST, value should be at leat %s!", currencyPair, minOrderValue);
            throttleNotification(currencyPair + "-dustSell", minVolumeMessage, 5, log);
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, minVolumeMessage);
        }

        // The switch has no default. A sell type not listed leaves result empty for the mapper.
        switch (sellType) {
            case NORMAL:
                result = executeSell(monitoringData, currencyPair, sellPrice, sellAmount);
                break;
            case PENDING:
                result = executePendingSell(currencyPair, sellPrice, sellAmount);
                break;
            case PANIC:
                result = executePanicSell(monitoringData, currencyPair, sellPrice, sellAmount);
                break;
        }

        try {
            OrderResult orderResult = this.dataMapper.mapTradeOrder(result, testMode);
            // An order that is not filled at once is checked again after 5 seconds. Unlike buys,
            // sells keep no pending order number.
            if (!orderResult.done) {
                StrategyRunnerHelper.blockPair(currencyPair);
                TimeUnit.SECONDS.sleep(5);
                orderResult = getOrder(currencyPair, orderResult.orderNumber);
            }

            clearCaches(currencyPair);
            return orderResult;
        } catch (Exception e) {
            logTradingError("sell", e, result);
            String message = e.getMessage();
            return new OrderResult("0", Collections.emptyList(), BigDecimal.ZERO, message);
        }
    }

    private synchronized String executeSell(MonitoringData monitoringData, String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount) {
        if (isTestMode()) {
            Gson gson = new Gson();
            log.info("Test mode: {} sold {}", gson.toJson(monitoringData.getSellStrategies().stream().map(e -> e.getName()).collect(Collectors.toList())), currencyPair);
            BigDecimal total = sellPrice.multiply(sellAmount);
            TradeHistory history = new TradeHistory(0L, "", LocalDateTime.now(ZoneId.of(UTC)), sellPrice.toString(), sellAmount.toString(), total.toString(), "0", RandomStringUtils.randomNumeric(6), "sell", "");
            List<TradeHistory> testSellHistory = Util.getEvmeRoData().getTestModeTradeHistoryMap()
                    .getOrDefault(currencyPair, new ArrayList<>());
            testSellHistory.add(history);
            // In test mode the whole base holding is cleared, whatever amount was sold, and the
            // quote currency is credited with price × amount.
            CompleteBalance baseBalance = Util.getEvmeRoData().getTestModeBalanceMap().get(Util.getQuoteCurrency(currencyPair));
            CompleteBalance newBaseBalance = new CompleteBalance(baseBalance.originalAvailable.add(total), baseBalance.available.add(total), BigDecimal.ZERO, BigDecimal.ONE);
            Util.getEvmeRoData().getTestModeBalanceMap().put(Util.getQuoteCurrency(currencyPair), newBaseBalance);
            Util.getEvmeRoData().getTestModeBalanceMap().put(Util.getBaseCurrency(currencyPair), new CompleteBalance());
            // Simulated reply with one resulting trade and nothing unfilled.
            return String.format("{\"resultingTrades\":[{\"amount\":\"%s\"}],\"amountUnfilled\":\"0.0\"}", sellAmount.toString());
        }
        String result = Failsafe.with(retryPolicy)
                .onFailedAttempt(e -> this.logFailedAttempt(e))
                .get(() -> checkResponse(this.tradingClient.sell(currencyPair, sellPrice, sellAmount, false, true, false)));

        log.info(String.format("Sell order for %s sold amount %f for price %f -- %s", currencyPair, sellAmount, sellPrice, result));

        return result;
    }

    private synchronized String executePanicSell(MonitoringData monitoringData, String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount) {
        return executeSell(monitoringData, currencyPair, sellPrice, sellAmount);
    }

    private synchronized String executePendingSell(String currencyPair, BigDecimal sellPrice, BigDecimal sellAmount) {
        if (isTestMode()) {
            log.info("Test mode: Pending order {}", currencyPair);
            return String.format("{\"resultingTrades\":[{\"amount\":\"%s\"}],\"amountUnfilled\":\"0.0\"}", sellAmount.toString());
        }
        String result = Failsafe.with(retryPolicy)
                .onFailedAttempt(e -> this.logFailedAttempt(e))
                .get(() -> checkResponse(this.tradingClient.sell(currencyPair, sellPrice, sellAmount, false, false, false)));
        log.info(String.format("Pending order for %s -- %s", currencyPair, result));

        return result;
    }

    // Turns error responses of the exchange into exceptions: state exceptions are retried, runtime exceptions abort
    public String checkResponse(String result) {
        if (result == null) {
            throw new UtilityStateException("No value was returned");
        } else if (result.toUpperCase().contains("NONCE")) {
            throw new UtilityStateException("nonce error: " + result);
        } else if (result.toUpperCase().contains("INVALID")) {
            throw new UtilityRuntimeException(result);
        } else if (result.toUpperCase().contains("READ TIMED OUT")) {
            throw new UtilityStateException(result);
        } else if (result.toUpperCase().contains("CONNECTION TIMED OUT")) {
            throw new UtilityStateException(result);
        } else if (result.toUpperCase().contains("EXCEPTION")) {
            log.debug(result);
            throw new UtilityStateException("We got incorrect data, retrying");
        } else if (result.toUpperCase().contains("8 API CALLS")) {
            throw new UtilityRuntimeException(result);
        } else if (this.getActiveExchange().equals(Exchange.BINANCE) && result.toUpperCase().contains("ERROR: -1021")) {
            // Binance error -1021 is a timestamp error. The stored time difference is reset so the
            // next request starts from a fresh offset, and the call is retried.
            BinanceRequest.timeDifference = 0L;
            throw new UtilityStateException(result);
        } else if (this.getActiveExchange().equals(Exchange.BINANCE) && result.toUpperCase().contains("ERROR: -1003")) {
            // Binance error -1003 sets both flags read by waitForCooldown. Callers that wait there
            // pause for 1 and then 5 minutes.
            BinanceRequest.slowDown = true;
            weGotBanned = true;
            throw new UtilityStateException(result);
        } else if (this.getActiveExchange().equals(Exchange.BINANCE) && result.toUpperCase().contains("ERROR: -2013")) {
            log.info("Binance api is having issues serious issues again. We might block some buys.");
            this.addNotification("API issues");
            throw new UtilityStateException(result);
        } else if (this.getActiveExchange().equals(Exchange.BINANCE) && result.toUpperCase().contains("ERROR: -1013") ) {
            throw new UtilityRuntimeException("Please fix your dust levels in configuration.properties");
        } else if (result.toUpperCase().contains("ERROR:") && !result.toUpperCase().contains("LOT_SIZE")) {
            throw new UtilityRuntimeException(result);
        }
        return result;
    }

    private void logFailedAttempt(Throwable e) {
        if (e instanceof UtilityStateException) {
            log.debug(e);
        } else if (e instanceof UtilityRuntimeException) {
            log.debug(e);
        } else if (e instanceof NullPointerException) {
            log.error("Something is really wrong. For more information turn on debugging {}", e.getMessage());
            log.debug("Something is really wrong", e);
        } else if (e instanceof MalformedJsonException) {
            log.error("Seems like the exchange gave us incorrect data. If this continues turn on debugging {}", e.getMessage());
            log.debug("Incorrect JSON {}", e);
        } else if (e instanceof StringIndexOutOfBoundsException) {
            log.debug("String index exception {}", e);
        } else {
            log.error("Handled exception {}", e.getMessage());
        }
    }

    private void logTradingError(String type, Throwable e, String result) {
        boolean continueThrottle = false;
        if (e instanceof UtilityStateException) {
            log.debug(e);
        } else if (e instanceof UtilityRuntimeException) {
            log.debug(e);
        } else if (e instanceof NullPointerException) {
            log.error("Something is really wrong", e.getMessage());
            log.debug("Something is really wrong", e);
        } else if (e instanceof MalformedJsonException) {
            log.error("Seems like the exchange is spitting out invalid data. Let's wait 5 minutes and see {}", e.getMessage());
            log.debug("Incorrect JSON {}", e);
        } else if (e instanceof JsonSyntaxException) {
            continueThrottle = true;
            // Only the first 50 characters of the response are logged, and the throttled notice
            // below is skipped.
            int messageLength = result.length() > 50 ? 50 : result.length();
            log.error("{} - {}", type, result.substring(0, messageLength));
            log.debug("Incorrect JSON {}", e);
        } else if (e.getMessage().contains("String index out of range")) {
            log.debug(e);
        } else {
            log.error("Occured in {}, handled result exception {}", type, e.getMessage());
        }
        if (continueThrottle) {
            return;
        } else if (result != null && result.length() >= 500) {
            throttleNotification("invalidData", "Seems like the exchange is spitting out invalid data. Let's wait 5 minutes and see", 5, log);
        } else {
            log.error("Error occured in {}, message {}, result: {}", type, e.getMessage(), result);
        }
    }

    public String getDefaultOpenOrders(String currencyPair) {
        return Failsafe.with(retryPolicy)
                .onFailedAttempt(e -> this.logFailedAttempt(e))
                .get(() -> checkResponse(this.defaultTradingClient.returnOpenOrders(currencyPair)));
    }

    public String getTradingOpenOrders(String currencyPair) {
        return Failsafe.with(retryPolicy)
                .onFailedAttempt(e -> this.logFailedAttempt(e))
                .get(() -> checkResponse(this.tradingClient.returnOpenOrders(currencyPair)));
    }

    /**
     * Returns an empty balance when the coin is not held or the ticker has no positive bid and
     * ask. A zero available amount is returned unchanged, without a value or an invalid flag.
     */
    private CompleteBalance adjustBalance(ExchangeInfo exchangeInfo, Ticker ticker, CompleteBalance completeBalance, boolean checkBnbBalance) {

        if (completeBalance == null
                || ticker == null
                || ticker.highestBid == null
                || ticker.lowestAsk == null
                || ticker.lowestAsk.doubleValue() <= 0d
                || ticker.highestBid.doubleValue() <= 0d) {
            return new CompleteBalance();
        }

        BigDecimal availableOriginal = completeBalance.available;
        BigDecimal available = completeBalance.available;
        BigDecimal onOrders = completeBalance.onOrders;

        if (available.doubleValue() == 0) {
            return completeBalance;
        }

        boolean hasError = false;

        // The BNB balance that is kept for fees on Binance is left unfloored.
        if (exchangeInfo != null && !checkBnbBalance) {
            // Flooring keeps the amount sellable. With step size 0.01, 1.2345 becomes 1.23.
            available = Util.floorToMultiple(available, exchangeInfo.stepSize);
        }

        if (exchangeInfo != null) {
            hasError = ticker.highestBid.multiply(available).doubleValue() < exchangeInfo.orderSize.doubleValue();
        }

        if (ticker.minTradeSize.doubleValue() > 0d && available.doubleValue() < ticker.minTradeSize.doubleValue()) {
            hasError = true;
        }

        // The value uses the floored amount, also when the balance ends up marked invalid. With
        // 1.23 at a bid of 0.001, the value is 0.00123.
        double valueInMainCurrency = available.multiply(ticker.highestBid).doubleValue();

        boolean invalid = false;

        // A balance that is too small to sell gets its original, unfloored amount back and is
        // marked invalid. With a minimum of 0.002, the 0.00123 example above ends here and 1.2345
        // is kept.
        if (hasError || valueInMainCurrency < getMinOrderValue(ticker, exchangeInfo)) {
            available = availableOriginal;
            invalid = true;
        }

        return new CompleteBalance(availableOriginal, available, onOrders, BigDecimal.valueOf(valueInMainCurrency), invalid);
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

    public static Map<String, LocalDateTime> getLastDisplayedDate() {
        return lastDisplayedDate;
    }

    /**
     * The limit depends on the exchange and the market. Markets not listed use BTC_dust, with a
     * default that depends on the exchange.
     */
    private static double getDustLimit(String marketCurrency) {
        Exchange exchange = Exchange.valueOf(Util.getApplicationSetting("trading.exchange"));
        switch (exchange) {
            case BITTREX:
                switch (marketCurrency) {
                    case "USDT":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "USDT_dust", "3.50");
                    case "ETH":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "ETH_dust", "0.0007");
                    default:
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "BTC_dust", "0.00105");
                }
            case POLONIEX:
                switch (marketCurrency) {
                    case "USDT":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "USDT_dust", "1");
                    case "ETH":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "ETH_dust", "0.0007");
                    case "XMR":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "XMR_dust", "0.0002");
                    default:
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "BTC_dust", "0.000105");
                }
            case BINANCE:
                switch (marketCurrency) {
                    case "USDT":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "USDT_dust", "1");
                    case "ETH":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "ETH_dust", "0.0205");
                    case "BNB":
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "BNB_dust", "0.0105");
                    default:
                        return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "BTC_dust", "0.00205");
                }
            default:
                return Util.getDoubleSettingWithDefault(TradingFile.PAIRS, "BTC_dust", "0.00105");

        }
    }

    /**
     * The minimum is the ticker's minimum trade size at the last price, but never below the dust
     * limit of the market. If exchange info is present, its order size replaces this value
     * entirely, even when it is lower than the dust limit.
     */
    public static double getMinOrderValue(Ticker ticker, ExchangeInfo exchangeInfo) {
        double globalDust = getDustLimit(getActiveMarket());

        double minVolume = globalDust;

        if (ticker != null && ticker.minTradeSize.doubleValue() > 0d) {
            // For example, last 0.0005 × minimum trade size 1 gives 0.0005. That is raised to a
            // BTC dust limit of 0.00105.
            minVolume = ticker.last.multiply(ticker.minTradeSize).doubleValue();
            if (minVolume < globalDust) {
                minVolume = globalDust;
            }
        }

        if (exchangeInfo != null) {
            minVolume = exchangeInfo.orderSize.doubleValue();
        }
        return minVolume;
    }

    public static Map<String, Double> getTrailingOriginalValueCache() {
        return trailingOriginalValueCache;
    }

    public Map<String, List<TradeHistory>> getCachedTradeHistory(String currencyPair) {
        Element cachedHistory = cacheManager.getCache("tradeHistory").get(currencyPair);
        if (cachedHistory != null) {
            return (Map<String, List<TradeHistory>>)cachedHistory.getObjectValue();
        }
        return Collections.emptyMap();
    }

    public boolean isStopLossTimeout(String currencyPair) {
        return cacheManager.getCache("slTimeout").get(currencyPair) != null;
    }

    /**
     * The setting is in minutes and becomes seconds for both time to idle and time to live: 30
     * minutes gives 1800. The pair counts as timed out while the entry exists.
     */
    public void startStopLossTimeout(TradingFile tradingfile, String currencyPair) {
        int timeoutInMinutes = this.runnerHelper.getStoplossTimeout(tradingfile, currencyPair) * 60;
        cacheManager.getCache("slTimeout").put(new Element(currencyPair, "STOPLOSS triggerd", timeoutInMinutes, timeoutInMinutes));
    }

    public boolean isRebuyTimeout(String currencyPair) {
        return cacheManager.getCache("rebuyTimeout").get(currencyPair) != null;
    }

    /**
     * Same conversion as the stop loss timeout: 15 minutes gives 900 seconds.
     */
    public void startRebuyTimeout(TradingFile tradingfile, String currencyPair) {
        int timeoutInMinutes = this.runnerHelper.getRebuyTimeout(tradingfile, currencyPair) * 60;
        cacheManager.getCache("rebuyTimeout").put(new Element(currencyPair, "rebuy timeout", timeoutInMinutes, timeoutInMinutes));
    }

    public OrderResult getBuyOrderProtection(String currencyPair) {
        Element cachedHistory = cacheManager.getCache("buyOrderProtection").get(currencyPair);
        return cachedHistory == null ? null : (OrderResult)cachedHistory.getObjectValue();
    }

    public void protectBuyOrder(String currencyPair, OrderResult orderResult) {
        // Defaults to 60 seconds when the setting is missing.
        int protectionSeconds = NumberUtils.toInt(Util.getApplicationSetting("doubleBuyProtectionSeconds", "60"));
        cacheManager.getCache("buyOrderProtection").put(new Element(currencyPair, orderResult, protectionSeconds, protectionSeconds));
    }

    public static Exchange getActiveExchange() {
        return Exchange.valueOf(tradingExchange);
    }

    public static String getActiveMarket() {
        String market = Util.getSettingWithDefault(TradingFile.PAIRS, "MARKET", "INVALID");
        // A missing MARKET setting gives "INVALID". The notice is only raised after initial setup.
        if (market.equalsIgnoreCase("INVALID") && !EvmeRoService.isInitialSetup()) {
            addNotification("Invalid market!");
            throttleNotification("MARKET", "Invalid market!", 5, log);
        }
        return market;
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

    public static List<JsonObject> getNotifications() {
        // Notifications are still collected while disabled; they are only not returned.
        if (Boolean.parseBoolean(Util.getApplicationSetting("server.disable_notification", "false"))) {
            return Collections.emptyList();
        }

        List<JsonObject> notificationCopy = new ArrayList<>(notifications);

        // Above 100 entries the list is cut to the last 20. Otherwise the live list itself is
        // returned.
        if (notifications.size() > 100) {
            notifications = notificationCopy.stream().collect(Util.lastNCollector(20));
        }
        return notifications;
    }

    public static void addNotification(String message) {
        JsonObject notificationObject = new JsonObject();
        notificationObject.addProperty("date", LocalDateTime.now(ZoneId.of(UTC)).toString());
        notificationObject.addProperty("notification", message);
        notifications.add(notificationObject);
    }

    public static List<JsonObject> getHeartbeats() {
        List<JsonObject> heartbeatCopy = new ArrayList<>(heartbeats);
        // Above 100 entries the list is cut to the last 12.
        if (heartbeats.size() > 100) {
            heartbeats = heartbeatCopy.stream().collect(Util.lastNCollector(12));
        }
        return heartbeats;
    }

    public static void addHeartbeat(String message) {
        JsonObject heartbeatObject = new JsonObject();
        heartbeatObject.addProperty("date", LocalDateTime.now(ZoneId.of(UTC)).toString());
        heartbeatObject.addProperty("heartbeat", message);
        heartbeats.add(heartbeatObject);
    }

    public void sendHeartbeat(String type, String message) {
        Cache ticker = cacheManager.getCache("ticker");
        // Outside Binance, the age of the first ticker cache entry is checked. An entry not
        // updated for 5 minutes triggers an announcement at most once a minute, and the heartbeat
        // is recorded as 5 minutes old.
        if (ticker.getKeys().size() > 0 && !this.getActiveExchange().equals(Exchange.BINANCE)) {
            Element tickerElement = cacheManager.getCache("ticker").get(ticker.getKeys().get(0));
            if (tickerElement == null) {
                return;
            }
            LocalDateTime lastUpdateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(tickerElement.getLastUpdateTime()),
                    ZoneId.of(UTC));
            LocalDateTime fiveMinutesAgo = LocalDateTime.now(ZoneId.of(UTC)).minusMinutes(5);
            if (lastUpdateTime.isBefore(fiveMinutesAgo)) {
                if (throttleNotification(type, message, 1, log)) {
                    telegramService.announce("Ticker update - There is something wrong with your Bot, please restart");
                    discordService.announce("Ticker update - There is something wrong with your Bot, please restart");
                }
                lastHeartBeatMap.put(type, fiveMinutesAgo);
            } else if (lastUpdateTime.isAfter(fiveMinutesAgo)) {
                lastHeartBeatMap.put(type, LocalDateTime.now(ZoneId.of(UTC)));
            }
        }
        if (throttleNotification(type, message, 10, log)) {
            addHeartbeat(type);
        }
        // Cache Heartbeat is only stamped by the freshness check above. Other types are stamped
        // with the current time.
        if (!type.equals("Cache Heartbeat")) {
            lastHeartBeatMap.put(type, LocalDateTime.now(ZoneId.of(UTC)));
        }
        Util.restartIfUnresponsive();
    }

    public Optional<DailyInfo> getDailyInfo(String currencyPair) {
        return dailyInfoCache.getOrDefault(currencyPair, Optional.empty());
    }

    public static void waitForCooldown(final Logger log) {

        // Blocks the calling thread. The flags are cleared only after the full sleep, so an
        // interrupted wait leaves them set for the next call.
        if (BinanceRequest.slowDown) {
            throttleNotification("COOLDOWN", "Cooling down for 1 minute", 1, log);
            try {
                TimeUnit.MINUTES.sleep(1);
                BinanceRequest.slowDown = false;
            } catch (InterruptedException ie) {
            }
        }

        if (weGotBanned) {
            throttleNotification("COOLDOWN-B", "We got temp banned. Waiting 5 minutes", 5, log);
            try {
                TimeUnit.MINUTES.sleep(5);
                weGotBanned = false;
            } catch (InterruptedException ie) {
            }
        }
    }

    public String getBlacklistedCurrencyPairs() {
        return blacklistedCurrencyPairs;
    }

    public void refreshBlacklistedCurrencyPairs() {
        Integer pairMinListedDays = Util.getIntSetting(TradingFile.PAIRS, "pair_min_listed_days");
        // A setting of 0 or less turns the lookup off and keeps the current list.
        if (pairMinListedDays > 0) {
            String activeMarket = EvmeRoService.getActiveMarket();
            String defaultApiKey = Util.getApplicationSetting("default_api_key");

            JsonObject object = ExchangeCurrency.getBlacklistedCurrencyPairs(tradingExchange, activeMarket, pairMinListedDays.toString(), defaultApiKey);

            // Only a validated response with a coin array replaces the list. Any other response
            // keeps the previous list. String entries are kept and others are skipped.
            if (object.has("validated")
                    && object.get("validated").getAsBoolean()
                    && object.has("coins")
                    && object.get("coins") instanceof JsonArray) {

                JsonArray pairs = object.getAsJsonArray("coins");
                List<String> blacklistedPairs = new ArrayList<>();
                for (JsonElement blacklistedObject : pairs) {
                    if (blacklistedObject instanceof JsonPrimitive) {
                        blacklistedPairs.add(blacklistedObject.getAsString());
                    }
                }

                this.blacklistedCurrencyPairs = String.join(",", blacklistedPairs);
                log.trace("Updating blacklistedCurrencyPairs: " + this.blacklistedCurrencyPairs);
            }
        }
    }

    public static TakeProfitData getTakeProfitData(String currencyPair) {
        return takeProfitData.get(currencyPair);
    }

    public static void setTakeProfitData(String currencyPair, TakeProfitData takeProfitData) {
        EvmeRoService.takeProfitData.put(currencyPair, takeProfitData);
    }

    public static boolean isInitialSetup() {
        return initialSetup;
    }

    /**
     * Trading is blocked during the whole initial setup and until the start delay set in
     * initClients has passed.
     */
    public static boolean isTradingBlocked() {
        boolean initBlock = LocalDateTime.now().isBefore(tradingBlockedUntil);
        return initialSetup || initBlock;
    }

    public static void setInitialSetup(boolean initialSetup) {
        EvmeRoService.initialSetup = initialSetup;
    }

    /**
     * Switching from test mode to live is not taken while running. Test mode stays on and a notice
     * is shown until the bot restarts. Switching from live to test mode takes effect at once. The
     * first call only records the setting.
     */
    public static boolean isTestMode() {
        boolean testMode = Boolean.parseBoolean(Util.getApplicationSetting("server.test_mode"));
        if (lastTestMode == null) {
            lastTestMode = testMode;
        }
        // lastTestMode is not updated on this path, so the notice repeats on every call until the
        // restart.
        if (testMode != lastTestMode && lastTestMode) {
            String message = "Restart your bot when switching from test mode to live trading";
            addNotification(message);
            throttleNotification("testmoeswitch", message, 5, log);
            return lastTestMode;
        }
        lastTestMode = testMode;
        return testMode;
    }
}
