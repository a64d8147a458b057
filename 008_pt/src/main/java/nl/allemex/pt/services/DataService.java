package nl.allemex.pt.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.map.generic.Exchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.models.StatsHolder;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GsonUtil;
import nl.allemex.pt.utils.LogHelper;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.DcaState;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.SessionType;
import nl.allemex.pt.utils.enums.ConfigSection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * DataService - provides aggregated trading data as JSON for dashboard consumption.
 *
 * <p>This service builds the complete status payload, including balances, prices,
 * sales statistics, chart data, sell-only mode and settings, aggregating data from
 * many sources into a single JSON response.</p>
 */
@Component
public class DataService {

    /**
     * Log4j2 logger for this class.
     */
    private static final Logger logger = LogManager.getLogger(DataService.class);

    // ---- Service Dependencies ----

    /** Provides EvmeRo runtime state: active market, balances, run times. */
    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private DataLogService dataLogService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private ResourceLoader resourceLoader;
    @Autowired
    private Util util;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;
    @Autowired
    private StrategyCalculations strategyCalculations;

    /**
     * This is resolved once when the class loads and is shared by every status response.
     */
    private static final String version = Util.getVersion();

    /** JSON parser reused for turning serialized JSON back into Gson elements. */
    private final JsonParser jsonParser = new JsonParser();

    /**
     * Retrieves the complete application status as a JSON string.
     *
     * <p>It performs the following steps:</p>
     * <ol>
     *   <li>Determines the active market (e.g., "BTC") from {@link EvmeRoService}</li>
     *   <li>Loads the site name from the settings or generates a default</li>
     *   <li>Filters sell/buy history to only the current market</li>
     *   <li>Gathers balance data from the exchange and calculates position values</li>
     *   <li>Builds a JSON object with all required fields for the dashboard</li>
     * </ol>
     *
     * @param sessionSection the session used to determine the user's role
     * @param requestType    passed on to the log data builder
     *
     * @return a JSON string containing the complete dashboard status payload
     */
    public String getStatus(SessionType sessionSection, int requestType) {

        // Determine the active market (e.g. "BTC") and site name
        String market = EvmeRoService.getActiveMarket();
        // Without a configured name, the default is "PT" followed by the exchange, a space and the
        // market, for example "PT" + exchange + " BTC".
        String siteName = Util.getApplicationValueOrDefault("server.sitename", "PT" + EvmeRoService.getActiveExchange() + " " + market);

        // Get the configured timezone offset (used for time display on the dashboard)
        int timeZoneOffset = Util.getTimeZoneOffset();

        // Filter sell/buy history to only include the currently selected market (e.g. only BTC pairs, not ETH)
        // Each filtered list must also contain strategy data (null check prevents trades without strategies)
        Set<PositionHistoryEntity> sellHistoryForActiveMarket = repositoryService.getHistory(HistoryType.SELL_HISTORY).stream()
                .filter(h -> Util.getBaseCurrency(h.getCurrencyPair()).equals(market))
                .filter(h -> h.getSellStrategies() != null)
                .collect(Collectors.toSet());

        Set<PositionHistoryEntity> buyHistoryForActiveMarket = repositoryService.getHistory(HistoryType.BUY_HISTORY).stream()
                .filter(h -> Util.getBaseCurrency(h.getCurrencyPair()).equals(market))
                .filter(h -> h.getBuyStrategies() != null)
                .collect(Collectors.toSet());

        // Gather balance data from config and exchange
        double startBalance = Util.getConfigDouble(ConfigSection.PAIRS, "start_balance");
        double realBalance = evmeRoService.getBalanceForActiveMarket();
        double totalForPairs = runnerHelper.getBalance(ConfigSection.PAIRS);
        double totalForDCA = runnerHelper.getBalance(ConfigSection.DCA);

        // Get the current UTC time and convert to the configured timezone offset
        OffsetDateTime currentTime = LocalDateTime.ofInstant(Calendar.getInstance(TimeZone.getTimeZone("UTC")).toInstant(),
                ZoneId.of("UTC")).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset));

        // Gather the current market value of all open positions (for total investment display)
        double currentValue = util.getTotalPairsCurrentValue();
        double currentValueDCA = util.getTotalDCACurrentValue();
        double pendingValue = util.getTotalPendingCurrentValue();
        double dustValue = util.getTotalDustCurrentValue();

        // Start building the JSON response object that will be sent to the dashboard
        JsonObject data = new JsonObject();

        // Add log data
        dataLogService.addLogData(data, requestType);

        // Add balance data (real balance from exchange, total AB, total DCA, start balance)
        data.addProperty("pairsBalance", totalForPairs);
        data.addProperty("DCABalance", totalForDCA);
        data.addProperty("realBalance", realBalance);
        data.addProperty("startBalance", startBalance);
        data.addProperty("totalPairsCurrentValue", currentValue);
        data.addProperty("totalDCACurrentValue", currentValueDCA);
        data.addProperty("totalPendingCurrentValue", pendingValue);
        data.addProperty("totalDustCurrentValue", dustValue);

        // Add version and site info
        data.addProperty("version", version);
        data.addProperty("market", market);
        data.addProperty("sitename", siteName);

        // Add exchange URL (for chart links) and exchange name
        data.addProperty("exchangeUrl", getExchangeUrl());
        data.addProperty("exchange", EvmeRoService.getActiveExchange().toString());

        // Determine ticker market names for the USDT/BTC price display (these vary by exchange)
        String tickerMarket = EvmeRoService.getActiveExchange().equals(Exchange.BITMEX) ? market + "USD" : market;
        String usd = EvmeRoService.getActiveExchange().equals(Exchange.BITMEX) ? "XBT" : "USDT";
        String btc = EvmeRoService.getActiveExchange().equals(Exchange.BITMEX) ? "XBTUSD" : "BTC";
        // The ALRAREN check comes after the BITMEX choice and replaces it, so for that exchange
        // both names come from here.
        String usdt = EvmeRoService.getActiveExchange().equals(Exchange.ALRAREN) ? "USDT.B-A22" : usd;
        String btcTicker = EvmeRoService.getActiveExchange().equals(Exchange.ALRAREN) ? "BNB_USDT.B-A22" : btc;

        // ---- USDT price data and percent change ----
        Ticker usdtTicker = evmeRoService.getTicker(usdt, tickerMarket);
        if (usdtTicker != null && usdtTicker.getLast() != null) {
            data.addProperty(String.format("%sUSDTPrice", market), usdtTicker.getLast().doubleValue());
            data.addProperty(String.format("%sUSDTPercChange", market), evmeRoService.getPercentChange(evmeRoService.getTicker(usdt, tickerMarket)).doubleValue());
            // If a custom SOM trigger length is configured, also provide the custom period percent change
            double customPeriodPercentChange = strategyCalculations.somTriggerValue(Util.formatPair(usdt, tickerMarket));
            // The custom-period field is only added when SOM_trigger_length differs from its
            // default of 288 and the custom value is finite and non-zero.
            if (Util.getConfigIntOrDefault(ConfigSection.INDICATORS, "SOM_trigger_length", "288") != 288 && !Double.isInfinite(customPeriodPercentChange) && customPeriodPercentChange != 0) {
                data.addProperty(String.format("%sUSDTCustomPercChange", market), customPeriodPercentChange);
            }
        }
        if (evmeRoService.getTicker(usdt, btcTicker) != null) {
            data.addProperty("BTCUSDTPrice", evmeRoService.getTicker(usdt, btcTicker).getLast().doubleValue());
            data.addProperty("BTCUSDTPercChange", evmeRoService.getPercentChange(evmeRoService.getTicker(usdt, btcTicker)).doubleValue());
        }

        // Add timezone offset (displayed as a signed HH:MM string on the dashboard)
        data.addProperty("timeZoneOffset", formatOffset(timeZoneOffset));

        // If there is a pending order, show when it was placed
        int lastOrder = runnerHelper.getPendingOrderMinutes(ConfigSection.PAIRS, String.format("%s_XXX", market));
        if (lastOrder > 0) {
            Calendar placed = Calendar.getInstance(TimeZone.getTimeZone(ZoneId.of("UTC")));
            // The placement time is found by subtracting those minutes from UTC now and is then
            // shown in the configured offset.
            placed.add(Calendar.MINUTE, -lastOrder);
            data.addProperty("pendingOrderTime", LocalDateTime.ofInstant(placed.toInstant(), ZoneId.of("UTC")).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset)).format(Util.getDateFormatter()));
        }

        // ---- Add configuration settings, stats, and graph data ----
        data.add("settings", getSettings(market, sessionSection));
        data.add("stats", getSalesSummary(currentTime, new ArrayList<>(sellHistoryForActiveMarket)));
        // The candle chart is only added when the market ticker exists, so "graphData" can be
        // absent from the payload.
        if (usdtTicker != null) {
            data.add("graphData", getActiveMarketCandles(Util.formatPair(usdt, tickerMarket)));
        }

        // Pro/Advanced stats (daily, monthly, strategy distributions) are only
        // calculated for PRO, ADVANCED, and PAPER license types.
        if (ConfigApi.getLicenseType().equals("PRO") || ConfigApi.getLicenseType().equals("ADVANCED") || ConfigApi.getLicenseType().equals("PAPER")) {
            // endBalance is the exchange balance plus the current value of the pairs, DCA, pending
            // and dust positions. Each builder gets its own new list because the builders sort in
            // place and a Set has no order.
            data.add("proStats", getProStats(currentTime, startBalance, realBalance + currentValue + currentValueDCA + pendingValue + dustValue, new ArrayList<>(sellHistoryForActiveMarket), new ArrayList<>(buyHistoryForActiveMarket)));
        } else {
            data.add("proStats", new JsonObject());
        }

        // Serialize notifications (system alerts) and heartbeats
        String notificationsJson = GsonUtil.getGson().toJson(EvmeRoService.getNotifications());
        String heartbeatsJson = GsonUtil.getGson().toJson(EvmeRoService.getHeartbeats());

        // Add notifications and heartbeats
        data.add("notifications", jsonParser.parse(notificationsJson).getAsJsonArray());
        data.add("heartbeats", jsonParser.parse(heartbeatsJson).getAsJsonArray());

        return data.toString();
    }

    /**
     * Formats a timezone offset in seconds as a human-readable {@code "HH:MM"} string.
     *
     * <p>Example: {@code 19800} (5 hours 30 minutes) becomes {@code "05:30"}.
     * Negative offsets produce {@code "-HH:MM"} strings.</p>
     *
     * @param offset the timezone offset in seconds
     * @return formatted offset string
     */
    private String formatOffset(int offset) {
        // Hours and minutes are worked out from the absolute value and the sign is put back
        // afterwards. Example: -12600 seconds gives "-03:30".
        String timeZoneOffset = String.format("%02d:%02d",
                TimeUnit.SECONDS.toHours(Math.abs(offset)),
                TimeUnit.SECONDS.toMinutes(Math.abs(offset)) -
                TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(Math.abs(offset))));
        if (offset < 0) {
            timeZoneOffset = "-" + timeZoneOffset;
        }
        return timeZoneOffset;
    }

    /**
     * Returns the exchange trading URL template for chart links on the dashboard.
     *
     * <p>The URL template contains placeholders: {@code %c} (crypto currency) and
     * {@code %b} (base currency).</p>
     *
     * <p>The URL is determined by: custom override from config, then exchange type,
     * then license/testnet state (e.g., TradingView links for SIGNAL licenses).</p>
     *
     * @return the trading URL template with {@code %c} and {@code %b} placeholders
     */
    private String getExchangeUrl() {
        // Check if a custom exchange URL override is configured
        String exchangeUrl = Util.getApplicationValue("server.exchange_url");

        // An override is used as soon as it contains either placeholder. Otherwise a throttled
        // warning is logged under the key "exchangeUrl" and the default for the exchange is used.
        if (StringUtils.isNotBlank(exchangeUrl)) {
            if (exchangeUrl.contains("%c") || exchangeUrl.contains("%b")) {
                return exchangeUrl;
            } else {
                LogHelper.logThrottled("exchangeUrl", "exchangeUrl must contain %c and %b", 15, logger);
            }
        }

        // Build default exchange URLs based on exchange and mode
        Exchange exchange = EvmeRoService.getActiveExchange();

        // Exchanges not listed here return an empty string. Where both apply, the testnet check
        // comes before the SIGNAL license check. The order and separator of %b and %c differ per
        // exchange.
        switch (exchange) {
            case BITTREX:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.bittrex.com/Market/Index?MarketName=%b-%c";
                }
                if (ConfigApi.getLicenseType().equals("SIGNAL")) {
                    return "https://www.tradingview.com/chart/?symbol=BITTREX:%c%b";
                }
                return "https://bittrex.com/Market/Index?MarketName=%b-%c";
            case POLONIEX:
                if (ConfigApi.getLicenseType().equals("SIGNAL")) {
                    return "https://www.tradingview.com/chart/?symbol=POLONIEX:%c%b";
                }
                return "https://www.poloniex.com/exchange#%b_%c";
            case BINANCE:
                if (ConfigApi.getLicenseType().equals("SIGNAL")) {
                    return "https://www.tradingview.com/chart/?symbol=BINANCE:%c%b";
                }
                return "https://www.binance.com/tradeDetail.html?symbol=%c_%b";
            case ALRAREN:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.binance.org/trade/%c_%b";
                }
                return "https://dex.binance.org/trade/%c_%b";
            case KUCOIN:
                return "https://www.kucoin.com/?gclid=EAIaIQobChMIrJ78wZDy2wIV1i-BCh1yxgXdEAAYASAAEgIQmfD_BwE#/trade.pro/%c-%b";
            case HUOBI:
                return "https://www.hbg.com/en-us/exchange/%c_%b/";
            case HUOBIUS:
                return "https://www.huobi.com/markets/?symbols=%c_%b";
            case BITMEX:
                if (ConfigApi.getLicenseType().equals("SIGNAL")) {
                    return "https://www.tradingview.com/chart/?symbol=BITMEX:%c%b";
                }
                return "https://www.bitmex.com/app/trade/%b%c";
        }
        return "";
    }

    /**
     * Builds the settings sub-object for the dashboard status JSON.
     *
     * <p>Determines what actions the current user can perform based on their
     * role and the server configuration flags.</p>
     *
     * @param market  the active market for checking sell-only status
     * @param section the session used to determine the user's role
     * @return JsonObject containing all settings and user capabilities
     */
    private JsonObject getSettings(String market, SessionType section) {
        // Settings object consisting of options and settings
        JsonObject jsonObject = new JsonObject();

        // Check if sell-only mode is active
        boolean isSellOnlyPair = runnerHelper.getSellOnlyMode(String.format("%s_XXX", market), false).equals(DcaState.ENABLED);
        boolean isSellOnlyDCA = runnerHelper.isDcaSellOnlyMode(String.format("%s_XXX", market));

        GeneralDataEntity generalData = repositoryService.getGeneralData();
        String role = "-";

        // Determine user role: "A" gets full access, "M" gets limited access
        boolean hasAccess = Util.isAdmin(section);
        if (hasAccess){
            role = "A";
        } else if (Util.isMonitor(section)) {
            role = "M";
        }

        // Admin-only buttons are enabled only if the user is admin AND the config button is not disabled
        boolean enableConfigButton = role.equals("A") && !Util.isServerConfigDisabled();
        // The shutdown button requires admin AND server shutdown to be enabled
        boolean enableShutdownButton = role.equals("A") && Util.isServerShutdownEnabled();

        // Add settings to the JSON object for the dashboard to consume
        jsonObject.addProperty("sellOnlyMode", isSellOnlyPair || isSellOnlyDCA);
        jsonObject.addProperty("sellOnlyModeOverride", false);

        if (isSellOnlyPair || isSellOnlyDCA) {
            jsonObject.addProperty("sellOnlyModeTrigger", "Manually set in PAIRS");
        }

        // Check for a manual override or sell-only mode triggered by price rise/drop or consecutive buys
        if(EvmeRoService.getSellOnlyModeOverride() != null) {
            jsonObject.addProperty("sellOnlyMode", EvmeRoService.getSellOnlyModeOverride());
            jsonObject.addProperty("sellOnlyModeOverride", true);
            jsonObject.addProperty("sellOnlyModeTrigger", "Manually override");
        } else if(EvmeRoService.isGlobalSellOnlyModePriceRise()) {
            jsonObject.addProperty("sellOnlyMode", true);
            jsonObject.addProperty("sellOnlyModeTrigger", "Triggered by price rise");
        } else if(EvmeRoService.isGlobalSellOnlyModePriceDrop() ) {
            jsonObject.addProperty("sellOnlyMode", true);
            jsonObject.addProperty("sellOnlyModeTrigger", "Triggered by price drop");
        } else if(EvmeRoService.isGlobalSellOnlyModeConsecutiveBuy()) {
            jsonObject.addProperty("sellOnlyMode", true);
            jsonObject.addProperty("sellOnlyModeTrigger", "Triggered by consecutive buys");
        }

        // User settings for their role on the dashboard
        jsonObject.addProperty("role", role);
        jsonObject.addProperty("enableConfig", enableConfigButton);
        jsonObject.addProperty("enableShutdown", enableShutdownButton);
        jsonObject.addProperty("passwordSet", Util.hasAnyPassword(generalData));

        // UI/server settings
        jsonObject.addProperty("language", appPropertiesUtil.getLanguage());
        jsonObject.addProperty("currency", appPropertiesUtil.getCurrency());
        jsonObject.addProperty("skin", Util.getApplicationValueOrDefault("server.skin", "dark"));
        jsonObject.addProperty("serverSettings", Util.getApplicationValueOrDefault("server.settings", "basic"));
        jsonObject.addProperty("testMode", EvmeRoService.isTestMode());
        jsonObject.addProperty("shorting", EvmeRoService.isShorting());
        jsonObject.addProperty("testnet", appPropertiesUtil.isTestNet());

        // Config menu settings
        jsonObject.addProperty("activeConfig", ConfigApi.getSelectedConfig());
        // These lists are added as JSON-encoded strings, not arrays, so the dashboard has to parse
        // them a second time.
        jsonObject.addProperty("availableConfigs", GsonUtil.getGson().toJson(ConfigApi.getAvailableConfigs().stream().sorted().collect(Collectors.toList())));
        jsonObject.addProperty("publicConfigs", GsonUtil.getGson().toJson(ConfigApi.getPublicConfigs()));
        jsonObject.addProperty("myPublicConfigs", GsonUtil.getGson().toJson(ConfigApi.getMyPublicConfigs()));
        jsonObject.addProperty("myProducts", GsonUtil.getGson().toJson(ConfigApi.getMyProducts()));
        jsonObject.addProperty("isAllowedToPublish", ConfigApi.isAllowedToPublish());
        jsonObject.addProperty("maxConfigsAllowed", ConfigApi.getMaxConfigsAllowed());
        jsonObject.addProperty("licenseType", ConfigApi.getLicenseType());

        // Uptime, server port, SSL status, and feature flags
        jsonObject.addProperty("upTime", evmeRoService.getUpTime().toString());
        jsonObject.addProperty("port", appPropertiesUtil.getPort());
        jsonObject.addProperty("sslEnabled", appPropertiesUtil.isSslEnabled());
        jsonObject.addProperty("displayAdvancedStats", appPropertiesUtil.isDisplayAdvancedStats());
        jsonObject.addProperty("displayProStats", ConfigApi.getLicenseType().equals("PRO") || ConfigApi.getLicenseType().equals("ADVANCED") || ConfigApi.getLicenseType().equals("PAPER") );

        return jsonObject;
    }

    /**
     * Builds the "proStats" sub-object containing daily stats, monthly stats,
     * and strategy sale distribution data.
     *
     * @param currentTime  current time with zone offset
     * @param startBalance the bot's starting balance
     * @param endBalance   the current total balance across all sections
     * @param sellHistory  all sell history entries for the active market
     * @param buyHistory   all buy history entries for the active market
     * @return JsonObject containing dailyStats, dailyTCVStats, monthlyStats, and saleDistribution
     */
    private JsonObject getProStats(OffsetDateTime currentTime, double startBalance, double endBalance, List<PositionHistoryEntity> sellHistory, List<PositionHistoryEntity> buyHistory) {
        JsonObject proStats = new JsonObject();

        // Build daily stats (sales, buys, profit, TCV min/max) for the dashboard charts
        StatsHolder statsHolder = buildDailyStats(currentTime, startBalance, endBalance, sellHistory, buyHistory);
        proStats.add("dailyStats", statsHolder.getDailyStats());
        proStats.add("dailyTCVStats", statsHolder.getDailyTCVStats());

        // Build monthly aggregates
        JsonArray jsonArrayMonthly = getMonthlyStats(currentTime, sellHistory, buyHistory);
        proStats.add("monthlyStats", jsonArrayMonthly);

        // Build strategy sale distribution (number of sells per known sell strategy)
        Map<String, Integer> countMapStrategies = new ConcurrentHashMap<>();
        Map<String, String> namesStrategies = new HashMap<>();
        namesStrategies.put("GAIN", "G");
        namesStrategies.put("MAXPROFIT", "MP");
        namesStrategies.put("TAKEPROFIT", "TP");
        namesStrategies.put("TAKEPROFIT SAFETY", "TPS");
        namesStrategies.put("STOPLOSS", "SL");
        namesStrategies.put("TRAILING STOPLOSS", "TSL");
        namesStrategies.put("MANUAL", "M");

        // Iterate through each sell to count strategy usage
        for (PositionHistoryEntity positionHistoryEntity : sellHistory) {
            for (StrategyDataEntity sellStrategy : positionHistoryEntity.getSellStrategies()) {
                // The null name check must stay before getProcessedName. Strategies that are not
                // in the table are not counted.
                if (sellStrategy.getName() == null || !namesStrategies.keySet().contains(sellStrategy.getProcessedName())) {
                    continue;
                }
                int currentValue = countMapStrategies.getOrDefault(sellStrategy.getProcessedName(), 0) + 1;
                countMapStrategies.put(sellStrategy.getProcessedName(), (int) currentValue);
            }
        }

        // Convert strategy counts to a JsonArray for the dashboard pie chart
        JsonArray jsonArray = new JsonArray();
        for (Map.Entry<String, Integer> strategyData : countMapStrategies.entrySet()) {
            JsonObject strategy = new JsonObject();
            strategy.addProperty("name", namesStrategies.get(strategyData.getKey()));
            strategy.addProperty("value", strategyData.getValue());
            jsonArray.add(strategy);
        }

        proStats.add("saleDistribution", jsonArray);
        return proStats;
    }

    /**
     * Builds daily aggregate statistics from sell and buy history for the chart display.
     *
     * <p>Creates day-by-day entries with: total sales count, total buys count,
     * bought cost, sold value, profit in currency, profit percentage, and
     * total current value (TCV) min/max for each day.</p>
     *
     * @param currentTime  current time with zone offset
     * @param startBalance the bot's starting balance
     * @param endBalance   current total balance
     * @param sellHistory  all sell history for the active market
     * @param buyHistory   all buy history for the active market
     * @return StatsHolder containing daily stats array and daily TCV stats array
     */
    private StatsHolder buildDailyStats(OffsetDateTime currentTime, double startBalance, double endBalance, List<PositionHistoryEntity> sellHistory, List<PositionHistoryEntity> buyHistory) {
        // Use LinkedHashMap for stats to maintain insertion order (newest first)
        Map<LocalDate, JsonObject> statsMap = new LinkedHashMap<>();
        // Use TreeMap for TCV stats since it needs to be sorted by date for chart rendering
        Map<LocalDate, JsonObject> tcvStatsMap = new TreeMap<>();
        // The first day summed is today in the configured offset.
        LocalDate stopDate = currentTime.toLocalDate();

        // Sort sell history by date (newest first)
        sellHistory.sort(Comparator.comparing(PositionHistoryEntity::getSoldDate, Comparator.reverseOrder()));

        // If there are sales, create empty zero-entries for days with no trades
        // (so the chart doesn't skip days)
        if (sellHistory.size() > 0) {
            // get oldest date in sell history so that we can populate the stats with 0 values
            LocalDate previousDate = sellHistory.get(sellHistory.size() - 1).getSoldDateWithOffset(currentTime.getOffset()).toLocalDate();
            LocalDate previousDateIterator = LocalDate.of(stopDate.getYear(), stopDate.getMonth(), stopDate.getDayOfMonth());

            // The zero-fill walks back from today and stops before the oldest sale's day, which
            // the aggregation loop below fills in. Because a LinkedHashMap keeps a key's first
            // insertion position when its value is replaced, these puts fix the output order as
            // newest day first. Example: today is the 10th and the oldest sale is on the 7th, so
            // zero entries go in for the 10th, 9th and 8th, and the 7th is appended later.
            while (previousDateIterator.isAfter(previousDate)) {
                JsonObject item = new JsonObject();
                item.addProperty("date", previousDateIterator.getDayOfMonth() + "-" + previousDateIterator.getMonthValue() + "-" + previousDateIterator.getYear());
                item.addProperty("totalSales", 0);
                item.addProperty("totalBuys", 0);
                item.addProperty("totalBoughtCost", 0.0);
                item.addProperty("totalSoldValue", 0.0);
                item.addProperty("totalProfitCurrency", 0.0);
                statsMap.put(previousDateIterator, item);

                JsonObject itemTCV = new JsonObject();
                itemTCV.addProperty("date", previousDateIterator.getDayOfMonth() + "-" + previousDateIterator.getMonthValue() + "-" + previousDateIterator.getYear());
                itemTCV.addProperty("minTCV", 0);
                itemTCV.addProperty("maxTCV", 0);
                tcvStatsMap.put(previousDateIterator, itemTCV);

                previousDateIterator = previousDateIterator.minusDays(1);
            }
        }
        // Aggregate daily totals - accumulate numbers if trades occurred on the same day
        int totalSales = 0;
        double totalBoughtCost = 0;
        double totalSoldValue = 0;
        double totalProfitBTC = 0;
        double minTCV = 0.0, maxTCV = 0.0;

        for (PositionHistoryEntity s : sellHistory) {
            LocalDate soldDate = s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate();
            // if transactions are on the same day, accumulate them
            if (soldDate.isEqual(stopDate)) {
                totalSales++;
                totalBoughtCost += s.getTotalCost();
                totalSoldValue += s.getSoldValue();
                totalProfitBTC += s.getProfitBTC();

                // A value of 0.0 means no TCV has been seen yet for this day, and a later TCV of 0
                // or less never replaces a set min or max. Example: TCVs 5, 0, 3 in that order
                // give min 3 and max 5.
                minTCV = minTCV == 0.0 ? s.getTCV() : s.getTCV() > 0.0 && s.getTCV() < minTCV ? s.getTCV() : minTCV;
                maxTCV = maxTCV == 0.0 ? s.getTCV() : s.getTCV() > 0.0 && s.getTCV() > maxTCV ? s.getTCV() : maxTCV;

            } else {
                // the day changed, store the aggregate of the previous day
                JsonObject item = new JsonObject();
                item.addProperty("date", stopDate.getDayOfMonth() + "-" + stopDate.getMonthValue() + "-" + stopDate.getYear());
                item.addProperty("totalSales", totalSales);
                item.addProperty("totalBuys", 0);
                item.addProperty("totalBoughtCost", totalBoughtCost);
                item.addProperty("totalSoldValue", totalSoldValue);
                item.addProperty("totalProfitCurrency", totalProfitBTC);

                // If totalBoughtCost is 0, the division gives NaN or Infinity, and both are
                // reported as 0.
                double percentageData = (totalProfitBTC / totalBoughtCost) * 100;
                if (Double.isNaN(percentageData) || Double.isInfinite(percentageData)) {
                    percentageData = 0.0;
                }

                item.addProperty("avgProfit", percentageData);
                statsMap.put(LocalDate.of(stopDate.getYear(), stopDate.getMonth(), stopDate.getDayOfMonth()), item);

                JsonObject itemTCV = new JsonObject();
                itemTCV.addProperty("date", stopDate.getDayOfMonth() + "-" + stopDate.getMonthValue() + "-" + stopDate.getYear());
                itemTCV.addProperty("minTCV", minTCV);
                itemTCV.addProperty("maxTCV", maxTCV);

                tcvStatsMap.put(stopDate, itemTCV);

                // The closing sale opens the next day, so the accumulators restart from its own
                // values rather than from zero. Days between the two dates keep the zero entries
                // made by the pre-fill.
                stopDate = s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate();

                // reset accumulators so we can start summing for the next day
                totalSales = 1;
                totalBoughtCost = s.getTotalCost();
                totalSoldValue = s.getSoldValue();
                totalProfitBTC = s.getProfitBTC();
                minTCV = s.getTCV();
                maxTCV = s.getTCV();
            }
        }

        // Add the final day's aggregated stats
        JsonObject item = new JsonObject();
        item.addProperty("date", stopDate.getDayOfMonth() + "-" + stopDate.getMonthValue() + "-" + stopDate.getYear());
        item.addProperty("totalSales", totalSales);
        item.addProperty("totalBuys", 0);
        item.addProperty("totalBoughtCost", totalBoughtCost);
        item.addProperty("totalSoldValue", totalSoldValue);
        item.addProperty("totalProfitCurrency", totalProfitBTC);

        // Same guard as for closed days, because the final day can have totalBoughtCost 0.
        double percentageData = (totalProfitBTC / totalBoughtCost) * 100;
        if (Double.isNaN(percentageData) || Double.isInfinite(percentageData)) {
            percentageData = 0.0;
        }

        item.addProperty("avgProfit", percentageData);
        statsMap.put(LocalDate.of(stopDate.getYear(), stopDate.getMonth(), stopDate.getDayOfMonth()), item);

        JsonObject itemTCV = new JsonObject();
        itemTCV.addProperty("date", stopDate.getDayOfMonth() + "-" + stopDate.getMonthValue() + "-" + stopDate.getYear());
        itemTCV.addProperty("minTCV", minTCV);
        itemTCV.addProperty("maxTCV", maxTCV);

        tcvStatsMap.put(stopDate, itemTCV);

        // build buy stats by date - create the accumulator map for buy data
        Map<LocalDate, Integer> buyCountMap = new LinkedHashMap<>();
        for (PositionHistoryEntity s : buyHistory) {
            LocalDate date = s.getLastBoughtDateWithOffset(currentTime.getOffset()).toLocalDate();
            // Buy dates use the same offset as sell dates so their LocalDate keys match the keys
            // in statsMap.
            int previousValue = buyCountMap.getOrDefault(date, 0) + 1;
            buyCountMap.put(date, previousValue);
        }

        // build final stats array for buy+sell totals, initialize holder
        StatsHolder holder = new StatsHolder();

        JsonArray dailyStats = new JsonArray();

        // only include the last 30 days
        LocalDate last30Days = Util.getDateTime().minusDays(30).toLocalDate();
        int counter = 0;
        for (Map.Entry<LocalDate, JsonObject> entry : statsMap.entrySet()) {
            // Days more than 30 days before now are skipped. The order counter only counts emitted
            // days, so it starts at 1 for the newest kept day.
            if (entry.getKey().isBefore(last30Days)) {
                continue;
            }

            // if the buy date is in the sell map, add the totals to the sell date data
            if (buyCountMap.containsKey(entry.getKey())) {
                entry.getValue().addProperty("totalBuys", buyCountMap.get(entry.getKey()));
            }

            entry.getValue().addProperty("order", ++counter);
            dailyStats.add(entry.getValue());
        }
        holder.setDailyStats(dailyStats);

        // put graph data into json output
        LocalDate startBalanceDate = LocalDate.now();
        if (startBalance > 0) {
            // add starting balance TCV date entry
            startBalanceDate = tcvStatsMap.keySet().stream().min(LocalDate::compareTo).orElse(Util.getDateTime().toLocalDate());
            JsonObject startBalanceItem = new JsonObject();
            startBalanceItem.addProperty("date", startBalanceDate.getDayOfMonth() + "-" + startBalanceDate.getMonthValue() + "-" + startBalanceDate.getYear());
            startBalanceItem.addProperty("minTCV", startBalance);
            startBalanceItem.addProperty("maxTCV", startBalance);

            tcvStatsMap.put(startBalanceDate, startBalanceItem);
        }

        // add current balance TCV date entry
        LocalDate currentBalanceDate = tcvStatsMap.keySet().stream().max(LocalDate::compareTo).orElse(Util.getDateTime().toLocalDate());
        JsonObject item1 = new JsonObject();
        item1.addProperty("date", currentBalanceDate.getDayOfMonth() + "-" + currentBalanceDate.getMonthValue() + "-" + currentBalanceDate.getYear());
        item1.addProperty("minTCV", endBalance);
        item1.addProperty("maxTCV", endBalance);

        tcvStatsMap.put(currentBalanceDate, item1);

        JsonArray dailyTCVStats = new JsonArray();

        // Only include data from the last 30 days, plus the start and current balance entries
        counter = 0;
        LocalDate last7days = Util.getDateTime().minusDays(7).toLocalDate();
        for (Map.Entry<LocalDate, JsonObject> entry : tcvStatsMap.entrySet()) {
            // Entries older than 30 days are dropped, except for the start-balance and
            // current-balance dates, so the chart can still begin at the start balance.
            if (entry.getKey().isBefore(last30Days) && !entry.getKey().isEqual(startBalanceDate) && !entry.getKey().isEqual(currentBalanceDate))
                continue;

            // Skip days with no TCV data
            if (entry.getValue().get("minTCV").getAsDouble() == 0.0 && entry.getValue().get("maxTCV").getAsDouble() == 0.0) {
                continue;
            }

            entry.getValue().addProperty("order", ++counter);
            dailyTCVStats.add(entry.getValue());
        }
        holder.setDailyTCVStats(dailyTCVStats);

        return holder;
    }

    /**
     * Aggregates sale data by month (month-year) for the monthly stats chart.
     *
     * @param currentTime current time with zone offset
     * @param sellHistory all sell history for the active market
     * @param buyHistory  all buy history for the active market
     * @return JsonArray of monthly aggregated data ready for the dashboard charts
     */
    private JsonArray getMonthlyStats(OffsetDateTime currentTime, List<PositionHistoryEntity> sellHistory, List<PositionHistoryEntity> buyHistory) {
        Map<String, JsonObject> statsMap = new LinkedHashMap<String, JsonObject>();
        LocalDate stopDate = currentTime.toLocalDate();

        // Sort sell history by date (newest first)
        sellHistory.sort(Comparator.comparing(PositionHistoryEntity::getSoldDate, Comparator.reverseOrder()));

        // Create zero-entries for months with no sales
        if (sellHistory.size() > 0) {
            // get oldest date in sell history so that we can populate the stats with 0 values
            LocalDate previousDate = sellHistory.get(sellHistory.size() - 1).getSoldDateWithOffset(currentTime.getOffset()).toLocalDate();
            LocalDate previousDateIterator = LocalDate.of(stopDate.getYear(), stopDate.getMonth(), stopDate.getDayOfMonth());

            while (previousDateIterator.isAfter(previousDate)) {
                JsonObject item = new JsonObject();
                item.addProperty("month", previousDateIterator.getMonthValue() + "-" + previousDateIterator.getYear());
                item.addProperty("totalSales", 0);
                item.addProperty("totalBuys", 0);
                item.addProperty("totalBoughtCost", 0.0);
                item.addProperty("totalSoldValue", 0.0);
                item.addProperty("totalProfitCurrency", 0.0);
                statsMap.put(previousDateIterator.getMonthValue() + "-" + previousDateIterator.getYear(), item);
                // The month keys are "M-YYYY" with no zero padding, and buyCountMap must build
                // keys the same way to match. minusMonths clamps the day, so 31 March steps back
                // to the last day of February. Example: today is 15 May and the oldest sale is 20
                // March, so zero entries are made for 5-YYYY and 4-YYYY. 15 March is not after 20
                // March, so the loop stops, and March comes from the aggregation.
                previousDateIterator = previousDateIterator.minusMonths(1);
            }
        }

        // Aggregate per month
        int totalSales = 0;
        double totalBoughtCost = 0;
        double totalSoldValue = 0;
        double totalProfitBTC = 0;

        // process all sale data
        for (PositionHistoryEntity s : sellHistory) {
            // if transactions are in the same month, combine them
            if (s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate().getMonthValue() == stopDate.getMonthValue() && s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate().getYear() == stopDate.getYear()) {
                totalSales++;
                totalBoughtCost += s.getTotalCost();
                totalSoldValue += s.getSoldValue();
                totalProfitBTC += s.getProfitBTC();
            } else {
                // Month changed - store the aggregated month and start a new one
                JsonObject item = new JsonObject();
                item.addProperty("month", stopDate.getMonthValue() + "-" + stopDate.getYear());
                item.addProperty("totalSales", totalSales);
                item.addProperty("totalBuys", 0);
                item.addProperty("totalBoughtCost", totalBoughtCost);
                item.addProperty("totalSoldValue", totalSoldValue);
                item.addProperty("totalProfitCurrency", totalProfitBTC);

                double percentageData = (totalProfitBTC / totalBoughtCost) * 100;
                if (Double.isNaN(percentageData) || Double.isInfinite(percentageData)) {
                    percentageData = 0.0;
                }

                item.addProperty("avgProfit", percentageData);
                statsMap.put(stopDate.getMonthValue() + "-" + stopDate.getYear(), item);

                stopDate = s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate();

                // start a new accumulator
                totalSales = 1;
                totalBoughtCost = s.getTotalCost();
                totalSoldValue = s.getSoldValue();
                totalProfitBTC = s.getProfitBTC();
            }
        }

        // add the final month
        JsonObject item = new JsonObject();
        item.addProperty("month", stopDate.getMonthValue() + "-" + stopDate.getYear());
        item.addProperty("totalSales", totalSales);
        item.addProperty("totalBuys", 0);
        item.addProperty("totalBoughtCost", totalBoughtCost);
        item.addProperty("totalSoldValue", totalSoldValue);
        item.addProperty("totalProfitCurrency", totalProfitBTC);

        double percentageData = (totalProfitBTC / totalBoughtCost) * 100;
        if (Double.isNaN(percentageData) || Double.isInfinite(percentageData)) {
            percentageData = 0.0;
        }

        item.addProperty("avgProfit", percentageData);
        statsMap.put(stopDate.getMonthValue() + "-" + stopDate.getYear(), item);

        // get buy history
        Map<String, Integer> buyCountMap = new LinkedHashMap<String, Integer>();
        for (PositionHistoryEntity s : buyHistory) {
            // count buys that share the same month
            LocalDate date = s.getLastBoughtDateWithOffset(currentTime.getOffset()).toLocalDate();
            // These keys must match the "M-YYYY" format used in statsMap or the buy counts are
            // never attached.
            int previousValue = buyCountMap.getOrDefault(date.getMonthValue() + "-" + date.getYear(), 0) + 1;
            buyCountMap.put(date.getMonthValue() + "-" + date.getYear(), previousValue);
        }

        // combine both sets together
        JsonArray jsonArray = new JsonArray();
        int counter = 0;
        // Months come out newest first in the order they were inserted, with "order" starting at
        // 1.
        for (Map.Entry<String, JsonObject> entry : statsMap.entrySet()) {
            if (buyCountMap.containsKey(entry.getKey())) {
                entry.getValue().addProperty("totalBuys", buyCountMap.get(entry.getKey()));
            }

            entry.getValue().addProperty("order", ++counter);
            jsonArray.add(entry.getValue());
        }

        return jsonArray;
    }

    /**
     * Builds a sales summary with computed totals for various time periods.
     *
     * <p>Calculates volume (total spent), total profit (with percentage) for:
     * all-time, yesterday, today, and the last 7 days.</p>
     *
     * @param currentTime current time with zone offset for date comparisons
     * @param sales       all sell history entries for the active market
     * @return JsonObject containing volume and profit totals for each time period
     */
    private JsonObject getSalesSummary(OffsetDateTime currentTime, List<PositionHistoryEntity> sales) {
        // Create date boundaries: today, yesterday, last 7 days
        LocalDate today = currentTime.toLocalDate();
        LocalDate yesterday = currentTime.toLocalDate().minusDays(1);
        // Subtracting 8 days and then filtering with isAfter covers today plus the 7 days before
        // it. Example: today is the 10th, so the boundary is the 2nd and sales from the 3rd to the
        // 10th count.
        LocalDate last7Days = currentTime.toLocalDate().minusDays(8);

        sales.sort(Comparator.comparing(PositionHistoryEntity::getSoldDate, Comparator.reverseOrder()));

        // count sales per time period
        int todaySoldCount = sales.stream().filter(s -> s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate().isEqual(today)).collect(Collectors.toList()).size();
        int yesterdaySoldCount = sales.stream().filter(s -> s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate().isEqual(yesterday)).collect(Collectors.toList()).size();
        int last7DaysSoldCount = sales.stream().filter(s -> s.getSoldDateWithOffset(currentTime.getOffset()).toLocalDate().isAfter(last7Days)).collect(Collectors.toList()).size();

        // get volume and profit for this period (volume, profit, profit %)
        Triple<Double, Double, Double> totals = getVolumeAndProfit(null, currentTime.getOffset(), sales, false);
        Triple<Double, Double, Double> totalsToday = getVolumeAndProfit(today, currentTime.getOffset(), sales, false);
        Triple<Double, Double, Double> totalsYesterday = getVolumeAndProfit(yesterday, currentTime.getOffset(), sales, false);
        Triple<Double, Double, Double> totalsLast7Days = getVolumeAndProfit(last7Days, currentTime.getOffset(), sales, true);

        // store summary in a json object
        JsonObject summaryJson = new JsonObject();
        summaryJson.addProperty("totalVolume", totals.getLeft());
        summaryJson.addProperty("totalVolumeYesterday", totalsYesterday.getLeft());
        summaryJson.addProperty("totalVolumeToday", totalsToday.getLeft());
        summaryJson.addProperty("totalVolumeWeek", totalsLast7Days.getLeft());

        summaryJson.addProperty("totalProfit", totals.getMiddle());
        summaryJson.addProperty("totalProfitYesterday", totalsYesterday.getMiddle());
        summaryJson.addProperty("totalProfitToday", totalsToday.getMiddle());
        summaryJson.addProperty("totalProfitWeek", totalsLast7Days.getMiddle());

        summaryJson.addProperty("totalProfitPercYesterday", totalsYesterday.getRight());
        summaryJson.addProperty("totalProfitPercToday", totalsToday.getRight());
        summaryJson.addProperty("totalProfitPercWeek", totalsLast7Days.getRight());

        summaryJson.addProperty("totalSalesYesterday", yesterdaySoldCount);
        summaryJson.addProperty("totalSalesToday", todaySoldCount);
        summaryJson.addProperty("totalSalesWeek", last7DaysSoldCount);

        return summaryJson;
    }

    /**
     * Returns the candle data for the active market for the chart on the dashboard.
     *
     * @param market the formatted market pair string
     * @return JsonObject containing the candle array
     */
    private JsonObject getActiveMarketCandles(String market) {
        JsonObject data = new JsonObject();
        // The chart asks for 288 candles of the formatted market pair.
        data.add("activeMarketCandles", strategyCalculations.candleHistory(market, 288));
        return data;
    }

    /**
     * Calculates volume, profit, and profit percentage for the sales matching a given date.
     *
     * <p>If {@code greaterThanDate} is true, calculates for all sales AFTER the date
     * (excluding the date itself). If false, calculates only for sales ON that date.
     * A null date takes every sale.</p>
     *
     * @param filterDate      the date to compare against
     * @param offset          the timezone offset for date comparison
     * @param sales           the sell history to filter
     * @param greaterThanDate if true, include all sales after filterDate; if false, only same-day sales
     * @return Triple containing (volume, totalProfit, profitPercentage)
     */
    private Triple<Double, Double, Double> getVolumeAndProfit(LocalDate filterDate, ZoneOffset offset, List<PositionHistoryEntity> sales, boolean greaterThanDate) {
        Set<PositionHistoryEntity> filteredSales = new HashSet<>(sales);
        // With a null date every sale counts.
        if (filterDate != null) {
            if(greaterThanDate) {
                // 'greater than date' filter includes all sales AFTER the filter date
                filteredSales = sales.stream().filter(x -> x.getSoldDateWithOffset(offset).toLocalDate().isAfter(filterDate)).collect(Collectors.toSet());
            } else {
                // ...'at date' filter includes only sales ON that specific date
                filteredSales = sales.stream().filter(x -> x.getSoldDateWithOffset(offset).toLocalDate().isEqual(filterDate)).collect(Collectors.toSet());
            }
        }

        double volumeFilled = filteredSales.stream().mapToDouble(s -> s.getTotalCost()).sum();
        double totalProfit = filteredSales.stream().mapToDouble(s -> s.getProfitBTC()).sum();
        // With no matching sales this is 0/0, which gives NaN and is reported as 0. The result is
        // rounded to two decimals.
        double totalProfitPercentage = (totalProfit / volumeFilled) * 100;

        if (Double.isNaN(totalProfitPercentage) || Double.isInfinite(totalProfitPercentage))
            totalProfitPercentage = 0.0;

        return new ImmutableTriple<>(volumeFilled, totalProfit, Util.roundToTwoDecimals(totalProfitPercentage));
    }

    /**
     * Reads the last 500 lines of logs/EvmeRo.log and returns them as a JSON array.
     *
     * <p>Lines are truncated to 1000 characters.</p>
     *
     * @return JSON string containing up to 500 log lines
     * @throws IOException if the log file cannot be read
     */
    public String getErrorLog() throws IOException {
        StringBuilder errorLogBuilder = new StringBuilder();
        Resource resource = resourceLoader.getResource("file:logs/EvmeRo.log");
        if (resource.exists()) {
            List<String> lastLines = new ArrayList<>();
            // Try-with-resources closes the iterator even when reading fails part way.
            try (LineIterator iter = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
                while (iter.hasNext()) {
                    String s = iter.nextLine();
                    if(s.length() > 1000) {
                        s = s.substring(0, 1000);
                    }
                    lastLines.add(s);
                    // Only a sliding window of the last 500 lines is kept while the file is
                    // streamed line by line, so the whole file is never held in memory. Together
                    // with the 1000-character cut, the payload is at most 500 × 1000 characters.
                    if (lastLines.size() > 500) {
                        lastLines.remove(0);
                    }
                }

                errorLogBuilder.append(GsonUtil.getGson().toJson(lastLines));
            }
        } else {
            // A missing log file still produces a valid, empty JSON array.
            errorLogBuilder.append("[]");
        }

        return errorLogBuilder.toString();
    }
}
