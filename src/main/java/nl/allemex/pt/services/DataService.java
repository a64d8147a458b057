/*
 * Builds the JSON payloads and downloadable files that a client of the trading bot reads: a header
 * summary of balances, prices and an exchange link pattern; trading statistics grouped by day,
 * month, strategy and pair; client settings keyed to the caller's role; the tail of the bot's and
 * the feeder's log files; and a spreadsheet-style report of buy or sell history. Most values are
 * read live from injected services and from the static GlobalState and ConfigApi holders, so each
 * call reflects state at that moment. getStats filters the shared volume-stats list into sell and
 * buy lists for the active market, and buildDailyStats and buildMonthlyStats then each sort and
 * walk those lists newest first. The zip and report methods write to fixed or timestamped paths
 * under logs/ and data/unaccounted/, relative to the working directory, and return a Spring
 * Resource pointing at the written file.
 */
package nl.allemex.pt.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.Ticker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.models.LicenseType;
import nl.allemex.pt.models.SignalProvider;
import nl.allemex.pt.models.StatsHolder;
import nl.allemex.pt.models.VolumeStats;
import nl.allemex.pt.models.stats.PositionHistoryData;
import nl.allemex.pt.models.stats.ProfitablePairsData;
import nl.allemex.pt.models.stats.ProfitablePairsSummary;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SortField;
import nl.allemex.pt.utils.types.SortOrder;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class DataService {

    /**
     * Used for the throttled exchangeUrl warning and for rows that fail during the history export.
     */
    private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(DataService.class);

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

    @Autowired
    private PermissionsUtil permissionsUtil;

    @Autowired
    private ConfigApi configApi;

    /**
     * Read once when the class loads and sent unchanged in every getMiscData payload.
     */
    private static final String version = Util.getVersion();

    /**
     * Assembles the header summary: balances reserved per config section and for reversal
     * positions, current value per position category or the exchange-reported total, the overall
     * total current value, identity fields, the exchange link pattern, price-trigger data and the
     * timezone offset. Every value is computed on each call; nothing is cached here except the
     * class-level version.
     */
    public JsonObject getMiscData() {

        String market = EvmeRoService.getActiveMarket();
        String sitename = appPropertiesUtil.getSitename();
        double startBalance = appPropertiesUtil.getStartBalance();
        double realBalance = evmeRoService.getBalanceForActiveMarket();

        double pairsBalance = runnerHelper.getAvailableBalance(ConfigSection.PAIRS);
        double dcaBalance = runnerHelper.getAvailableBalance(ConfigSection.DCA);
        // Sums, over reversal positions in NORMAL buy mode only, sold value divided by leverage,
        // with leverage floored at 1 by max so a zero or fractional leverage never inflates the
        // amount; e.g. sold value 300 at leverage 3 adds 100, and at leverage 0.5 adds the full
        // 300.
        double reversalPairsBalance = repositoryService.getAllReversalPositions().stream()
                .filter(reversalPosition -> reversalPosition.getType().equals(BuyMode.NORMAL))
                .mapToDouble(reversalPosition -> reversalPosition.getSoldValue() / reversalPosition
                        .getLeverage().max(BigDecimal.ONE).doubleValue()).sum();

        double totalPairsCurrentValue = util.getTotalPairsAndWatchmodeCurrentValue(true);
        double totalDCACurrentValue = util.getTotalDCACurrentValue(true);
        double totalPendingCurrentValue = util.getTotalPendingCurrentValue();
        double totalDustCurrentValue = util.getTotalDustCurrentValue();
        // Stays 0 unless the branch below runs, so a payload never carries both a non-zero
        // exchange total and non-zero per-category values.
        double totalCurrentValueEx = 0;
        // Outside test mode, once GlobalState holds a non-zero exchange-reported total, the four
        // per-category values are sent as 0 and only totalExchangeCurrentValue is filled in from
        // that total.
        if (!EvmeRoService.isTestMode() && GlobalState.totalCurrentValueEx != 0) {
            totalPairsCurrentValue = 0;
            totalDCACurrentValue = 0;
            totalPendingCurrentValue = 0;
            totalDustCurrentValue = 0;
            totalCurrentValueEx = GlobalState.totalCurrentValueEx;
        }

        // Computed independently of the override above: it always adds the live balance to util's
        // total, which is told whether any category is currently blocked from counting toward TCV.
        double totalCurrentValue = evmeRoService.getBalanceForActiveMarket()
                + util.getTotalCurrentValue(runnerHelper.isAnyBlockedForTCV());

        JsonObject misc = new JsonObject();
        misc.addProperty("pairsBalance", pairsBalance);
        misc.addProperty("DCABalance", dcaBalance);
        misc.addProperty("reversalReservedBalance", reversalPairsBalance);
        misc.addProperty("realBalance", realBalance);
        misc.addProperty("startBalance", startBalance);
        misc.addProperty("totalPairsCurrentValue", totalPairsCurrentValue);
        misc.addProperty("totalDCACurrentValue", totalDCACurrentValue);
        misc.addProperty("totalPendingCurrentValue", totalPendingCurrentValue);
        misc.addProperty("totalDustCurrentValue", totalDustCurrentValue);
        misc.addProperty("totalExchangeCurrentValue", totalCurrentValueEx);
        misc.addProperty("totalCurrentValue", totalCurrentValue);
        misc.addProperty("version", version);
        misc.addProperty("market", market);
        misc.addProperty("sitename", sitename);
        misc.addProperty("accountId", GlobalState.accountId);
        misc.addProperty("exchangeUrl", getExchangeUrl());
        misc.addProperty("exchange", EvmeRoService.getActiveExchange().toString());

        // The whitelabel keys are copied only when the extra data has whitelabelEnabled;
        // whitelabelName is then read without its own has() check, so it must be present whenever
        // whitelabelEnabled is.
        if (ConfigApi.getExtraData().has("whitelabelEnabled")) {
            misc.addProperty("whitelabelEnabled", ConfigApi.getExtraData().get("whitelabelEnabled").getAsBoolean());
            misc.addProperty("whitelabelName", ConfigApi.getExtraData().get("whitelabelName").getAsString());
        }

        // May return early without adding anything, so the priceData keys are optional in this
        // payload.
        addPriceData(misc);

        // The offset in seconds becomes signed HH:MM text, e.g. 19800 becomes 05:30 and -3600
        // becomes -01:00.
        String timeZoneOffset = formatUtcOffset(util.getTimeZoneOffset());
        misc.addProperty("timeZoneOffset", timeZoneOffset);
        misc.addProperty("serverTime", Util.getDateTimeSeconds());

        return misc;
    }

    /**
     * Adds price fields for the pair the strategy reader designates as price trigger; when the
     * ticker map has no entry for that pair the method returns before adding any key, so a client
     * must tolerate every priceData field being absent.
     */
    private void addPriceData(JsonObject misc) {
        // PRICE DATA!!
        String priceTriggerPair = strategyCalculations.getPriceTriggerPair(runnerHelper.getStrategyReader());
        Ticker ticker = evmeRoService.getTickers().get(priceTriggerPair);
        if (ticker == null) {
            return;
        }

        // Default change comes from the ticker itself; the branch below replaces it for one
        // exchange.
        double currentPriceDataPercChange = evmeRoService.getPercentageChange(ticker).doubleValue();
        // On COINBASEPRO the change comes from strategyCalculations instead of the ticker, divided
        // by 100 like priceTriggerChange below.
        if (EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
            currentPriceDataPercChange = strategyCalculations.getPercentageChange(priceTriggerPair, 300, 288) / 100.0;
        }
        misc.addProperty("priceDataPair", priceTriggerPair);
        misc.addProperty("priceDataPrice", ticker.getLast().doubleValue());
        misc.addProperty("priceDataPercChange", currentPriceDataPercChange);
        // Starts at 1 and is overwritten only when a USD ticker exists for the active market;
        // addProperty on an existing key replaces the earlier value, so exactly one
        // priceDataUSDConversionRate is sent.
        misc.addProperty("priceDataUSDConversionRate", 1);
        Ticker usdPrice = evmeRoService.getUsdTicker(EvmeRoService.getActiveMarket());
        if (usdPrice != null) {
            misc.addProperty("priceDataUSDConversionRate", usdPrice.getLast());
        }
        misc.addProperty("priceDataFiatConversionRate", GlobalState.fiatExchangeRate);

        // Read on every call even though it is only sent under the condition below.
        double priceTriggerChange = strategyCalculations.getPriceTriggerChange(runnerHelper.getStrategyReader());
        // Falls back to 288 when the setting is absent, which then suppresses the custom change
        // entirely.
        long somTriggerLength = Util.getConfigIntOrDefault(ConfigSection.INDICATORS, "SOM_trigger_length", "288");
        // The custom change is sent only when the trigger length differs from 288 and the computed
        // change is finite and non-zero; it is divided by 100, e.g. 2.5 becomes 0.025.
        if (somTriggerLength != 288 && !Double.isInfinite(priceTriggerChange) && !Double.isNaN(priceTriggerChange) && priceTriggerChange != 0) {
            misc.addProperty("priceDataCustomPercChange", priceTriggerChange / 100.0);
        }
    }

    /**
     * Combines three sections under basic, extra and currentPositions: period totals copied from
     * GlobalState, the day, month, strategy and pair breakdowns built from history, and the open
     * positions per category.
     */
    public JsonObject getStats() {
        int timeZoneOffset = util.getTimeZoneOffset();
        // The current instant shifted to the configured offset in seconds, so the daily and
        // monthly buckets split at local midnight; e.g. with offset 3600, 23:30 UTC already counts
        // as 00:30 of the next day.
        OffsetDateTime time = LocalDateTime.ofInstant(Calendar.getInstance(TimeZone.getTimeZone("UTC")).toInstant(), ZoneId.of("UTC")).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timeZoneOffset));

        // Sell records for the active market only, duplicates dropped by equals and newest sale
        // first; the buy list below is built the same way on the last-bought date. Both lists are
        // later re-sorted in place with List.sort by the builders they are passed to.
        List<PositionHistoryData> sellHistoryData = appPropertiesUtil.getVolumeStatsArray().stream()
                .filter(s -> s.getHistoryType().equalsIgnoreCase(HistoryType.SELL_HISTORY.name()))
                .filter(s -> Util.getBaseCurrency(s.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()))
                .distinct()
                .sorted(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        List<PositionHistoryData> buyHistoryData = appPropertiesUtil.getVolumeStatsArray().stream()
                .filter(s -> s.getHistoryType().equalsIgnoreCase(HistoryType.BUY_HISTORY.name()))
                .filter(s -> Util.getBaseCurrency(s.getCurrencyPair()).equals(EvmeRoService.getActiveMarket()))
                .distinct()
                .sorted(Comparator.comparing(PositionHistoryData::getLastBoughtDate, Comparator.reverseOrder()))
                .collect(Collectors.toList());
        double startBalance = appPropertiesUtil.getStartBalance();

        JsonObject stats = new JsonObject();
        stats.add("basic", buildVolumeStats());
        // Passed on as the day look-back of the daily series, so a full version keeps 30 days and
        // any other version 7, and the monthly series is restricted in the latter case.
        int maxMonths = 30;
        boolean isRestrictedVersion = false;

        if (!ConfigApi.isFullVersion()) {
            maxMonths = 7;
            isRestrictedVersion = true;
        }
        // The total current amount is the live balance plus util's current value excluding
        // balance; buildDailyStats stores it as the newest TCV point.
        stats.add("extra", buildExtraStats(time, startBalance, evmeRoService.getBalanceForActiveMarket() + util.getTotalCurrentValueExBalance(), maxMonths, isRestrictedVersion, sellHistoryData, buyHistoryData));
        stats.add("currentPositions", buildPositionLogs());

        return stats;
    }

    /**
     * Public entry point that only delegates; role mapping and all fields are built in
     * buildClientConfig.
     */
    public JsonObject getClientConfig(HttpServletRequest request, UserRole role) {
        return buildClientConfig(request, role);
    }

    /**
     * Formats a signed offset in seconds as [-]HH:MM from its absolute value, so -16200 gives
     * -04:30; leftover seconds below a full minute are dropped and hours are not wrapped at 24.
     */
    private String formatUtcOffset(int periodSeconds) {
        String timeString = String.format(
                Locale.US,
                "%02d:%02d",
                TimeUnit.SECONDS.toHours(Math.abs(periodSeconds)),
                TimeUnit.SECONDS.toMinutes(Math.abs(periodSeconds)) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(Math.abs(periodSeconds)))
        );
        return periodSeconds < 0 ? "-" + timeString : timeString;
    }

    /**
     * Returns a link pattern in which %c and %b are left as literal placeholders, not substituted
     * here. A non-blank custom URL is returned when it contains at least one of them; otherwise a
     * throttled message is logged and the per-exchange default below is used. The order of %c and
     * %b differs between exchanges, and some patterns contain only one or none.
     */
    private String getExchangeUrl() {
        String customUrl = appPropertiesUtil.getExchangeUrl();
        if (StringUtils.isNotBlank(customUrl)) {
            if (customUrl.contains("%c") || customUrl.contains("%b")) {
                return customUrl;
            } else {
                // Goes through DisplayThrottle under the key exchangeUrl instead of calling the
                // logger directly.
                DisplayThrottle.tryNotifyLogged(
                        "exchangeUrl",
                        "exchangeUrl must contain %c and %b",
                        15,
                        log
                );
            }
        }
        Exchanges currentExchange = EvmeRoService.getActiveExchange();
        // Where a case checks testnet, that check comes before the SIGNAL license check, so on a
        // testnet the testnet link is returned regardless of license; under a SIGNAL license
        // several cases link to a charting page instead of a trade page.
        switch (currentExchange) {
            case BITTREX:
            case BITTREXUS:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.bittrex.com/Market/Index?MarketName=%b-%c";
                } else  if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BITTREX:%c%b";
                }
                return "https://bittrex.com/Market/Index?MarketName=%b-%c";
            case POLONIEX:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=POLONIEX:%c%b";
                }
                return "https://www.poloniex.com/exchange#%b_%c";
            case BINANCE:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BINANCE:%c%b";
                }
                return "https://www.binance.com/en/trade/pro/%c_%b";
            case BINANCEUS:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BINANCE:%c%b";
                }
                return "https://www.binance.us/en/trade/pro/%c_%b";
            case BINANCEFUTURES:
                return "https://www.binance.com/en/futures/%c%b";
            case BINANCEFUTURESCOIN:
                // Built from the lower-cased active market instead of placeholders, so this
                // pattern is fixed per market; e.g. market BTC yields a path ending in
                // btcusd_perpetual.
                return String.format(Locale.US,"https://www.binance.com/en/delivery/%susd_perpetual", EvmeRoService.getActiveMarket().toLowerCase(Locale.ROOT));
            case ALRAREN:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.binance.org/trade/%c_%b";
                }
                return "https://www.binance.org/trade/%c_%b";
            case KUCOIN:
                return "https://trade.kucoin.com/%c-%b";
            case KUCOINFUTURES:
                // String.format does not re-parse its arguments, so the %c inside the concatenated
                // argument survives into the result; e.g. market USDT yields a path ending in
                // USDT%c, with the market fixed and %c still open.
                return String.format(Locale.US,"https://futures.kucoin.com/trade/%s", EvmeRoService.getActiveMarket() + "%c");
            case HUOBI:
                return "https://www.hbg.com/en-us/exchange/%c_%b/";
            case HUOBIUS:
                return "https://www.huobi.com/markets/?symbols=%c_%b";
            case BITMEX:
                if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                    return "https://www.tradingview.com/chart/?symbol=BITMEX:%c%b";
                }
                return "https://www.bitmex.com/app/trade/%b%c";
            case BITPANDA:
                return "https://exchange.bitpanda.com/%c_%b";
            case BYBIT:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.bybit.com/app/exchange/%b%c";
                }
                return "https://bybit.com/app/exchange/%b%c";
            case BYBITFUTURES:
                if (appPropertiesUtil.isTestNet()) {
                    return "https://testnet.bybit.com/trade/usdt/%c%b";
                }
                return "https://bybit.com/trade/usdt/%c%b";
            case COINBASEPRO:
                return "https://pro.coinbase.com/trade/%c-%b";
            case OANDA:
                return "https://www.oanda.com/us-en/trading/instruments/%c/";
            case FTXFUTURES:
                return "https://ftx.com/trade/%c";
            case FTX:
                return "https://ftx.com/trade/%c/%b";
            // EMPTY and any unlisted exchange give an empty string, never null, so misc always
            // receives a string value.
            case EMPTY:
                return "";
            default:
                return "";
        }
    }

    /**
     * Builds the client settings payload from application properties, the static ConfigApi and
     * GlobalState holders and the caller's role. The role is reduced to a single letter, checked
     * in the order admin, monitor, support with the first match winning, and '-' when none
     * matches.
     */
    private JsonObject buildClientConfig(HttpServletRequest request, UserRole role) {

        JsonObject config = new JsonObject();
        GeneralDataEntity generalData = repositoryService.getGeneralData();

        config.addProperty("sellOnlyMode", appPropertiesUtil.isGlobalSOM());
        config.addProperty("globalTradingEnabled", appPropertiesUtil.isGlobalTradingEnabled());
        String localRole = "-";
        if (permissionsUtil.isAdmin(role)) {
            localRole = "A";
        } else if (permissionsUtil.isMonitor(role)) {
            localRole = "M";
        } else if (permissionsUtil.isSupport(role)) {
            localRole = "S";
        }
        // Both flags are true only for the A and S letters; a monitor role gets neither.
        boolean enableConfig = localRole.equals("A") || localRole.equals("S");
        boolean enableShutdown = localRole.equals("A") || localRole.equals("S");
        config.addProperty("role", localRole);
        config.addProperty("enableConfig", enableConfig);
        config.addProperty("enableShutdown", enableShutdown);
        config.addProperty("passwordSet", permissionsUtil.hasAnyPassword(generalData));
        config.addProperty("language", appPropertiesUtil.getLanguage());
        config.addProperty("currency", appPropertiesUtil.getCurrency());
        config.addProperty("skin", appPropertiesUtil.getSkin());
        config.addProperty("testMode", EvmeRoService.isTestMode());
        config.addProperty("shorting", EvmeRoService.isShorting());
        config.addProperty("margin", appPropertiesUtil.isMarginTrading());
        config.addProperty("testnet", appPropertiesUtil.isTestNet());
        config.addProperty("activeConfig", ConfigApi.getSelectedConfig());
        // These lists are serialized to JSON text with Gson and stored as string properties, so in
        // the payload they are strings holding JSON, not nested arrays. Config names are sorted
        // case-insensitively; provider names below use natural String order.
        config.addProperty("availableConfigs", GsonProvider.getGson().toJson(ConfigApi.getAvailableConfigs().stream()
                .sorted(Comparator.comparing(s -> s.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList())));
        config.addProperty("availableSignalProviders", GsonProvider.getGson().toJson(configApi.getMySignalProviders().stream()
                .map(SignalProvider::getName)
                .sorted()
                .collect(Collectors.toList())));
        config.addProperty("publicConfigs", GsonProvider.getGson().toJson(ConfigApi.getPublicConfigs()));
        config.addProperty("myPublicConfigs", GsonProvider.getGson().toJson(ConfigApi.getMyPublicConfigs()));
        config.addProperty("myProducts", GsonProvider.getGson().toJson(ConfigApi.getMyProducts()));
        config.addProperty("isAllowedToPublish", ConfigApi.isAllowedToPublish());
        config.addProperty("maxConfigsAllowed", ConfigApi.getMaxConfigsAllowed());
        config.addProperty("licenseType", ConfigApi.getLicenseType().name());
        config.addProperty("upTime", evmeRoService.getUpTime().toString());
        config.addProperty("port", appPropertiesUtil.getPort());
        config.addProperty("sslEnabled", appPropertiesUtil.isSslEnabled());
        config.addProperty("displayAdvancedStats", appPropertiesUtil.isDisplayAdvancedStats());
        config.addProperty("displayFullVersion", ConfigApi.isFullVersion());
        config.addProperty("displayButtons", appPropertiesUtil.isDisplayButtons());
        config.addProperty("isMarketOrderSupported", evmeRoService.isMarketOrderSupported());
        config.addProperty("isLeverageExchange", EvmeRoService.isLeverageExchange());
        config.addProperty("hasTestNet", EvmeRoService.hasTestNet(EvmeRoService.getActiveExchange()));
        config.addProperty("hasTestMode", EvmeRoService.hasTestMode(EvmeRoService.getActiveExchange()));
        config.addProperty("isPTFeederEnabled", StringUtils.isNotBlank(appPropertiesUtil.getPTFeederLocation()));
        config.addProperty("isForexExchange", EvmeRoService.isForexExchange());
        config.addProperty("accountLeverage", GlobalState.accountLeverage);
        // Both margin values are boxed with Double.valueOf, so the evmeRo getters return values
        // convertible to double.
        config.addProperty("marginUsed", Double.valueOf(evmeRoService.getMarginUsed()));
        config.addProperty("marginAvailable", Double.valueOf(evmeRoService.getMarginAvailable()));
        config.addProperty("totalPasses", GlobalState.totalPasses);

        config.addProperty("pairSeparator", GlobalState.separator);
        // Any exception while deriving the base URL from the request is swallowed, and baseUrl is
        // then simply absent from the payload.
        try {
            config.addProperty("baseUrl", util.getBaseUrl(request));
        } catch (Exception ex) {}
        // Trend keys are only added when GlobalState already holds trend data, so they may be
        // missing before the first update.
        if(GlobalState.currentTrendData != null) {
            config.addProperty("currentTrend", GlobalState.currentTrendData.getTrend().name());
            config.addProperty("currentTrendValues", GlobalState.currentTrendData.getValues());
        }

        return config;
    }

    /**
     * Builds the extra statistics section: the three daily series from buildDailyStats, the
     * monthly series, the sale count per strategy, profit per pair, a histogram of buys per sale,
     * the statsDD entries and the average trade duration. Both history lists are re-sorted in
     * place by the builders it calls.
     */
    private JsonObject buildExtraStats(OffsetDateTime time, double originalBalance, double totalCurrentAmount, int maxMonths, boolean isRestrictedEnabled, List<PositionHistoryData> sellHistoryData, List<PositionHistoryData> buyHistoryData) {
        JsonObject stats = new JsonObject();
        StatsHolder dailyStats = buildDailyStats(time, originalBalance, totalCurrentAmount, maxMonths, sellHistoryData, buyHistoryData);
        stats.add("dailyStats", dailyStats.getDailyStats());
        stats.add("dailyPNLStats", dailyStats.getDailyPnLStats());
        stats.add("dailyTCVStats", dailyStats.getDailyTCVStats());
        stats.add("monthlyStats", buildMonthlyStats(time, isRestrictedEnabled, sellHistoryData, buyHistoryData));
        JsonArray saleDistributionArray = new JsonArray();

        int otherSaleCount = 0;
        // Each map value is a list whose size is the sale count for that strategy key; keys absent
        // from allowedStrategies are summed into one OTHER entry appended last. E.g. keys a(3),
        // x(2), y(1) with only a allowed give the allowed name of a with 3, then OTHER with 3.
        for (Map.Entry<String, List<Integer>> entry : appPropertiesUtil.getSalesDistributionMap().entrySet()) {
            JsonObject strategyObject = new JsonObject();
            if (GlobalState.allowedStrategies.get(entry.getKey()) == null) {
                otherSaleCount = otherSaleCount + entry.getValue().size();
                continue;
            }
            strategyObject.addProperty("name", GlobalState.allowedStrategies.get(entry.getKey()));
            strategyObject.addProperty("value", entry.getValue().size());
            saleDistributionArray.add(strategyObject);
        }

        if (otherSaleCount > 0) {
            JsonObject otherSaleCountJSON = new JsonObject();
            otherSaleCountJSON.addProperty("name", "OTHER");
            otherSaleCountJSON.addProperty("value", otherSaleCount);
            saleDistributionArray.add(otherSaleCountJSON);
        }

        stats.add("saleDistribution", saleDistributionArray);

        int tradesCount = 0;
        long totalTradeDuration = 0;
        List<ProfitablePairsSummary> profitablePairsArray = new ArrayList<>();
        // TreeMap keyed by the number of buys, so dcaCount comes out in ascending buy count
        // regardless of pair order.
        Map<Integer, Integer> buyCountPerSale = new TreeMap<>();
        // One pass over every pair's sale records feeds three outputs at once: total profit per
        // pair, the buys-per-sale histogram, and the summed duration and count used for the
        // average below.
        for (Map.Entry<String, Set<ProfitablePairsData>> entry : appPropertiesUtil.getProfitablePairsDataMap().entrySet()) {
            double currencyProfit = 0.0D;

            for (ProfitablePairsData profitablePairsData : entry.getValue()) {
                currencyProfit = currencyProfit + profitablePairsData.getProfitCurrency();
                int count = buyCountPerSale.getOrDefault(profitablePairsData.getBoughtTimes(), 0);
                count++;
                buyCountPerSale.put(profitablePairsData.getBoughtTimes(), count);
                totalTradeDuration = totalTradeDuration + profitablePairsData.getTradeDuration();
                tradesCount++;
            }

            // soldTimes is the size of the pair's record set, so records equal under equals count
            // once.
            profitablePairsArray.add(new ProfitablePairsSummary(entry.getKey(), currencyProfit, entry.getValue().size()));
        }

        JsonObject profitPairData = new JsonObject();

        // Sorted by profit descending before insertion; Gson's JsonObject keeps insertion order,
        // so profitablePairs is emitted most profitable first. Pair keys come from a map and so
        // cannot collide.
        profitablePairsArray.sort(Comparator.comparing(ProfitablePairsSummary::getProfitCurrency, Comparator.reverseOrder()));

        for (ProfitablePairsSummary entry : profitablePairsArray) {
            JsonObject pairData = new JsonObject();
            pairData.addProperty("coin", entry.getCurrencyPair());
            pairData.addProperty("profitCurrency", entry.getProfitCurrency());
            pairData.addProperty("soldTimes", entry.getSoldTimes());
            // Average profit per sale, e.g. 12.0 over 4 sales gives 3.0; the division result goes
            // through NumberUtil.finiteOrZero before it is stored.
            pairData.addProperty("avg", NumberUtil.finiteOrZero(entry.getProfitCurrency() / entry.getSoldTimes()));
            profitPairData.add(entry.getCurrencyPair(), pairData);
        }

        stats.add("profitablePairs", profitPairData);

        JsonArray dcaArray = new JsonArray();

        for (Map.Entry<Integer, Integer> entry : buyCountPerSale.entrySet()) {
            JsonObject entryObject = new JsonObject();
            entryObject.addProperty("name", entry.getKey());
            entryObject.addProperty("value", entry.getValue());
            dcaArray.add(entryObject);
        }

        stats.add("dcaCount", dcaArray);

        JsonArray statsDDArray = new JsonArray();

        // Each statsDD map entry becomes its own one-key object holding that entry's array, and
        // these objects are collected into a list rather than one merged object.
        appPropertiesUtil.getStatsDDMap().forEach((s, ddStatsArray) -> {
            JsonObject obj = new JsonObject();
            obj.add(s, ddStatsArray);
            statsDDArray.add(obj);
        });

        // Stays 0 when no records exist, avoiding a division by zero; e.g. total 7200 over 3
        // trades gives 2400, in whatever unit getTradeDuration uses.
        double averageTradeDuration = 0;
        if (tradesCount > 0) {
            averageTradeDuration = (double) totalTradeDuration / tradesCount;
        }

        stats.addProperty("averageTradeDuration", averageTradeDuration);
        stats.add("statsDDData", statsDDArray);

        return stats;
    }

    /**
     * Produces three series in a StatsHolder: per-day sale totals, newest first and cut to
     * maxDays; cumulative profit, oldest first; and TCV per day, ascending with gaps
     * forward-filled and the start balance and current total placed at the ends. The sell list is
     * sorted newest first here, because the grouping walk depends on that order.
     */
    private StatsHolder buildDailyStats(OffsetDateTime time, double originalBalance, double totalCurrentAmount, int maxDays, List<PositionHistoryData> sellHistoryData, List<PositionHistoryData> buyHistoryData) {


        // dailyStats is insertion ordered and filled newest to oldest, an order both the
        // cumulative reversal and the look-back loop rely on; dailyTCVStats is a TreeMap, so it
        // iterates oldest date first whatever order entries are put in.
        Map<LocalDate, JsonObject> dailyStats = new LinkedHashMap<>();
        Map<LocalDate, JsonObject> dailyTCVStats = new TreeMap<>();

        LocalDate currentDate = time.toLocalDate();

        sellHistoryData.sort(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()));

        // Pre-fills a zero entry for every day from today back to, but not including, the oldest
        // sale's day, so days without sales still appear. Real days later replace these with put
        // on the same key, which keeps their position in the LinkedHashMap; e.g. today the 10th
        // and oldest sale on the 7th fill the 10th, 9th and 8th.
        if (sellHistoryData.size() > 0) {
            PositionHistoryData oldestDateObj = sellHistoryData.get(sellHistoryData.size() - 1);

            LocalDate oldestDate = Util.epochSecondsToOffset(time.getOffset(), oldestDateObj.getSoldDate()).toLocalDate();
            LocalDate fillDate = LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth());
            while (fillDate.isAfter(oldestDate)) {
                JsonObject fillObj = new JsonObject();
                fillObj.addProperty("date", fillDate.getDayOfMonth() + "-" + fillDate.getMonthValue() + "-" + fillDate.getYear());
                fillObj.addProperty("dateEpoch", fillDate.toEpochDay());
                fillObj.addProperty("totalSales", 0);
                fillObj.addProperty("totalBuys", 0);
                fillObj.addProperty("totalBoughtCost", 0.0D);
                fillObj.addProperty("totalSoldValue", 0.0D);
                fillObj.addProperty("totalProfitCurrency", 0.0D);
                fillObj.addProperty("avgProfit", 0.0D);
                fillObj.addProperty("avgGrowth", 0.0D);

                dailyStats.put(fillDate, fillObj);

                JsonObject minTcvObj = new JsonObject();
                minTcvObj.addProperty("date", fillDate.getDayOfMonth() + "-" + fillDate.getMonthValue() + "-" + fillDate.getYear());
                minTcvObj.addProperty("dateEpoch", fillDate.toEpochDay());
                minTcvObj.addProperty("minTCV", 0);
                minTcvObj.addProperty("TCV", 0);

                dailyTCVStats.put(fillDate, minTcvObj);

                fillDate = fillDate.minusDays(1);
            }
        }

        int totalSales = 0;
        double realProfit = 0.0D;
        double totalBoughtCost = 0.0D;
        double totalSoldValue = 0.0D;
        double minTCV = 0.0D;
        double maxTCV = 0.0D;

        // Walks sales newest first, accumulating while a sale falls on currentDate; at the first
        // sale of another date the finished day is written, currentDate moves to that sale's date
        // and the totals restart with that sale. If the newest sale is not from today, the first
        // iteration writes an all-zero entry for today before switching.
        for (PositionHistoryData dataObj : sellHistoryData) {
            double singleBuyCost = dataObj.getTotalCost();

            if (EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX)
                    || EvmeRoService.getActiveExchange().equals(Exchanges.BYBIT)) { // recompute cost from sold amount and average price
                singleBuyCost = EvmeRoService.calculateValue(dataObj.getCurrencyPair(), BigDecimal.valueOf(dataObj.getSoldAmount()),
                        BigDecimal.valueOf(dataObj.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, dataObj.isShorting(), dataObj.getConversionFactor()).doubleValue();
            }

            // Each sale's epoch seconds are converted with the same offset as time, so the day
            // compared here matches the local day used for today.
            if (Util.epochSecondsToOffset(time.getOffset(), dataObj.getSoldDate()).toLocalDate().isEqual(currentDate)) {
                totalSales++;
                totalBoughtCost = totalBoughtCost + singleBuyCost;
                totalSoldValue = totalSoldValue + dataObj.getSoldValue();
                realProfit = realProfit + dataObj.getProfitCurrency();
                // Takes the first TCV seen for the day while minTCV is still 0, then only smaller
                // positive values; e.g. TCVs 500, 480, 0 in that order leave 480, since the zero
                // fails the positive test.
                minTCV = (minTCV == 0 || (dataObj.getTcv() > 0 && dataObj.getTcv() < minTCV)) ? dataObj.getTcv() : minTCV;
                // Ends as the TCV of the last positive-TCV sale visited for the day, which is the
                // earliest such sale because the walk runs newest first.
                maxTCV = dataObj.getTcv() > 0 ? dataObj.getTcv() : maxTCV;
            } else {
                JsonObject obj = new JsonObject();
                obj.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
                obj.addProperty("dateEpoch", currentDate.toEpochDay());
                obj.addProperty("totalSales", totalSales);
                obj.addProperty("totalBuys", 0);
                obj.addProperty("totalBoughtCost", totalBoughtCost);
                obj.addProperty("totalSoldValue", totalSoldValue);
                obj.addProperty("totalProfitCurrency", realProfit);
                // Profit as a percent of cost and of TCV; e.g. profit 5 on cost 200 gives 2.5, and
                // a zero cost or TCV gives a non-finite result that passes through
                // NumberUtil.finiteOrZero.
                obj.addProperty("avgProfit", NumberUtil.finiteOrZero(realProfit / totalBoughtCost * 100.0d));
                obj.addProperty("avgGrowth", NumberUtil.finiteOrZero(realProfit / maxTCV * 100.0d));

                dailyStats.put(LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth()), obj);

                //TCV (TotalCurrentValue) has been recorded for this date
                JsonObject newTCVObj = new JsonObject();
                newTCVObj.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
                newTCVObj.addProperty("dateEpoch", currentDate.toEpochDay());
                newTCVObj.addProperty("minTCV", minTCV);
                newTCVObj.addProperty("TCV", minTCV);

                dailyTCVStats.put(currentDate, newTCVObj);

                // The new day comes from the sale itself, so days between two sale dates keep only
                // their pre-filled zero entries.
                currentDate = Util.epochSecondsToOffset(time.getOffset(), dataObj.getSoldDate()).toLocalDate();

                totalSales = 1;
                totalBoughtCost = singleBuyCost;
                totalSoldValue = dataObj.getSoldValue();
                realProfit = dataObj.getProfitCurrency();
                minTCV = dataObj.getTcv();
                maxTCV = minTCV;
            }
        }

        // The last open day never reaches the else branch, so it is written here; with no sales at
        // all this writes a single zero entry for today.
        JsonObject obj = new JsonObject();
        obj.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
        obj.addProperty("dateEpoch", currentDate.toEpochDay());
        obj.addProperty("totalSales", totalSales);
        obj.addProperty("totalBuys", 0);
        obj.addProperty("totalBoughtCost", totalBoughtCost);
        obj.addProperty("totalSoldValue", totalSoldValue);
        obj.addProperty("totalProfitCurrency", realProfit);
        obj.addProperty("avgProfit", NumberUtil.finiteOrZero(realProfit / totalBoughtCost * 100.0d));
        obj.addProperty("avgGrowth", NumberUtil.finiteOrZero(realProfit / maxTCV * 100.0d));

        dailyStats.put(LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth()), obj);

        // Oldest day first for the cumulative profit series
        List<JsonObject> dailyCumData = new ArrayList<>();
        // Prepending each entry reverses the newest-first map into oldest first, so the running
        // sum moves forward in time; e.g. daily profits 1, -2, 4 from oldest give 1, -1, 3.
        dailyStats.forEach((date, statsData) -> dailyCumData.add(0, statsData));

        StatsHolder statsHolder = new StatsHolder();

        JsonArray dailyPnLStats = new JsonArray();

        double previousPnLVal = 0.0;
        
        int order = 0;
        for (JsonObject data : dailyCumData) {
            previousPnLVal += data.get("totalProfitCurrency").getAsDouble();
            JsonObject obj1 = new JsonObject();
            obj1.addProperty("date", data.get("date").getAsString());
            obj1.addProperty("dateEpoch", data.get("dateEpoch").getAsString());
            obj1.addProperty("cumulativeProfitCurrency", previousPnLVal);
            order++;
            // order numbers the cumulative points from 1 upward, oldest first.
            obj1.addProperty("order", order);
            dailyPnLStats.add(obj1);
        }

        statsHolder.setDailyPnLStats(dailyPnLStats);

        //Zero TCV entry for the last processed date, filled from earlier values below
        JsonObject minTcvObj = new JsonObject();
        minTcvObj.addProperty("date", currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate.getYear());
        minTcvObj.addProperty("dateEpoch", currentDate.toEpochDay());
        minTcvObj.addProperty("minTCV", 0);
        minTcvObj.addProperty("TCV", 0);

        dailyTCVStats.put(currentDate, minTcvObj);

        // BUYS START
        Map<LocalDate, Integer> buyCountData = new LinkedHashMap<>();

        // Buy counts per local day of the last purchase, later merged into the daily entries by
        // the same LocalDate key.
        for (PositionHistoryData dataObj : buyHistoryData) {
            LocalDate buyCountDate = Util.epochSecondsToOffset(time.getOffset(), dataObj.getLastBoughtDate()).toLocalDate();
            int buyCountVal = buyCountData.getOrDefault(buyCountDate, 0);
            buyCountVal++;
            buyCountData.put(buyCountDate, buyCountVal);
        }

        JsonArray dailyStatsArray = new JsonArray();

        
        // Days before now minus maxDays are skipped, and order numbers only the kept days from 1,
        // in the map's newest-first order.
        LocalDate maxLookBack = Util.getDateTime().minusDays(maxDays).toLocalDate();
        order = 0;
        for (Map.Entry<LocalDate, JsonObject> entry : dailyStats.entrySet()) {
            if (entry.getKey().isBefore(maxLookBack)) {
                continue;
            }

            if (buyCountData.containsKey(entry.getKey())) {
                entry.getValue().addProperty("totalBuys", buyCountData.get(entry.getKey()));
            }
            order++;
            entry.getValue().addProperty("order", order);
            dailyStatsArray.add(entry.getValue());
        }

        statsHolder.setDailyStats(dailyStatsArray);

        // Only used as a placeholder; both branches below assign summaryDate before it is read.
        LocalDate summaryDate = LocalDate.now();
        double displayTCV = 0;
        double startStats = originalBalance;
        // With a positive start balance the earliest date in the TCV map gets the start balance as
        // both minTCV and TCV, replacing whatever entry sat there, so the series begins at the
        // starting capital.
        if (startStats > 0) {
            summaryDate = dailyTCVStats.keySet().stream().min(LocalDate::compareTo).orElse(Util.getDateTime().toLocalDate());

            displayTCV = startStats;

            //Insert the start balance as the earliest TCV data point
            LocalDate firstDate = summaryDate;
            JsonObject startDataObj = new JsonObject();
            startDataObj.addProperty("date", firstDate.getDayOfMonth() + "-" + firstDate.getMonthValue() + "-" + firstDate.getYear());
            startDataObj.addProperty("dateEpoch", firstDate.toEpochDay());
            startDataObj.addProperty("minTCV", displayTCV);
            startDataObj.addProperty("TCV", displayTCV);

            dailyTCVStats.put(summaryDate, startDataObj);
        }

        // The latest date gets the live total amount, replacing its entry; when the map holds a
        // single date this replaces the start-balance point just written.
        summaryDate = dailyTCVStats.keySet().stream().max(LocalDate::compareTo).orElse(Util.getDateTime().toLocalDate());
        
        //Current Total (TCV)
        JsonObject curDataObj = new JsonObject();
        curDataObj.addProperty("date", summaryDate.getDayOfMonth() + "-" + summaryDate.getMonthValue() + "-" + summaryDate.getYear());
        curDataObj.addProperty("dateEpoch", summaryDate.toEpochDay());
        curDataObj.addProperty("minTCV", totalCurrentAmount);
        curDataObj.addProperty("TCV", totalCurrentAmount);

        dailyTCVStats.put(summaryDate, curDataObj);


        order = 0;
        double lastMinTCV = 0;
        double lastTCV = 0;
        JsonArray dailyTCVStatsArray = new JsonArray();
        // Walking oldest first, any entry whose TCV is 0 takes the last non-zero minTCV and TCV,
        // so gaps are forward-filled; e.g. 1000, 0, 0, 1100 becomes 1000, 1000, 1000, 1100. Zeros
        // before the first non-zero entry stay 0, because the carried values start at 0.
        for (Map.Entry<LocalDate, JsonObject> entry : dailyTCVStats.entrySet()) {
            if (entry.getValue().get("TCV").getAsDouble() == 0) {
                entry.getValue().addProperty("minTCV", lastMinTCV);
                entry.getValue().addProperty("TCV", lastTCV);
            } else {
                lastMinTCV = entry.getValue().get("minTCV").getAsDouble();
                lastTCV = entry.getValue().get("TCV").getAsDouble();
            }
            order++;
            entry.getValue().addProperty("order", order);
            dailyTCVStatsArray.add(entry.getValue());
        }

        statsHolder.setDailyTCVStats(dailyTCVStatsArray);

        return statsHolder;
    }

    /**
     * Same grouping as the daily series but per calendar month, using month-year string keys in a
     * newest-first LinkedHashMap, with no cumulative or TCV series; the sell list is again sorted
     * newest first in place before the walk.
     */
    private JsonArray buildMonthlyStats(OffsetDateTime time, boolean isRestrictedVersion, List<PositionHistoryData> sellHistoryData, List<PositionHistoryData> buyHistoryData) {
        Map<String, JsonObject> monthlyStats = new LinkedHashMap<>();

        LocalDate currentDate = time.toLocalDate();

        sellHistoryData.sort(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()));

        if (sellHistoryData.size() > 0) {
            PositionHistoryData oldestDateObj = sellHistoryData.get(sellHistoryData.size() - 1);

            LocalDate oldestDate = Util.epochSecondsToOffset(time.getOffset(), oldestDateObj.getSoldDate()).toLocalDate();
            LocalDate fillDate = LocalDate.of(currentDate.getYear(), currentDate.getMonth(), currentDate.getDayOfMonth());
            // Steps back one month at a time from the current day while still after the oldest
            // sale's day; keys have no zero padding, so March is 3 followed by a dash and the
            // year, and the same text format must be used everywhere these keys are looked up.
            while (fillDate.isAfter(oldestDate)) {
                JsonObject fillObj = new JsonObject();
                fillObj.addProperty("month", fillDate.getMonthValue() + "-" + fillDate.getYear());
                fillObj.addProperty("totalSales", 0);
                fillObj.addProperty("totalBuys", 0);
                fillObj.addProperty("totalBoughtCost", 0.0D);
                fillObj.addProperty("totalSoldValue", 0.0D);
                fillObj.addProperty("totalProfitCurrency", 0.0D);

                monthlyStats.put(fillDate.getMonthValue() + "-" + fillDate.getYear(), fillObj);
                fillDate = fillDate.minusMonths(1);
            }
        }

        int totalSales = 0;
        double realProfit = 0.0D;
        double totalBoughtCost = 0.0D;
        double totalSoldValue = 0.0D;
        double maxTCV = 0.0D;

        // Sales are grouped by YearMonth of the offset-shifted sold time; a sale from a different
        // month closes the current one and starts a new month with that sale.
        for (PositionHistoryData dataObj : sellHistoryData) {

            if (YearMonth.from(Util.epochSecondsToOffset(time.getOffset(), dataObj.getSoldDate())).equals(YearMonth.from(currentDate))) {
                totalSales++;
                totalBoughtCost = totalBoughtCost + dataObj.getTotalCost();
                totalSoldValue = totalSoldValue + dataObj.getSoldValue();
                realProfit = realProfit + dataObj.getProfitCurrency();
                maxTCV = dataObj.getTcv() > 0 ? dataObj.getTcv() : maxTCV;
            } else {
                JsonObject obj = new JsonObject();
                obj.addProperty("month", currentDate.getMonthValue() + "-" + currentDate.getYear());
                obj.addProperty("totalSales", totalSales);
                obj.addProperty("totalBuys", 0);
                obj.addProperty("totalBoughtCost", totalBoughtCost);
                obj.addProperty("totalSoldValue", totalSoldValue);
                obj.addProperty("totalProfitCurrency", realProfit);
                // A zero cost gives NaN or infinity, which is replaced with 0 here; e.g. profit 3
                // on cost 150 gives 2.0.
                double percProfit = realProfit / totalBoughtCost * 100.0D;
                if (Double.isNaN(percProfit) || Double.isInfinite(percProfit)) {
                    percProfit = 0d;
                }
                obj.addProperty("avgProfit", percProfit);
                // Growth is only computed when a positive TCV was seen in the month, otherwise 0.
                obj.addProperty("avgGrowth", NumberUtil.finiteOrZero(maxTCV > 0 ? realProfit / maxTCV * 100.0D : 0.0d));

                monthlyStats.put(currentDate.getMonthValue() + "-" + currentDate.getYear(), obj);

                currentDate = Util.epochSecondsToOffset(time.getOffset(), dataObj.getSoldDate()).toLocalDate();

                totalSales = 1;
                totalBoughtCost = dataObj.getTotalCost();
                totalSoldValue = dataObj.getSoldValue();
                realProfit = dataObj.getProfitCurrency();
                maxTCV = 0.0D;
            }
        }

        // The final open month is written after the loop, as in the daily builder; an empty sell
        // list yields one zero entry for the current month.
        JsonObject obj = new JsonObject();
        obj.addProperty("month", currentDate.getMonthValue() + "-" + currentDate.getYear());
        obj.addProperty("totalSales", totalSales);
        obj.addProperty("totalBuys", 0);
        obj.addProperty("totalBoughtCost", totalBoughtCost);
        obj.addProperty("totalSoldValue", totalSoldValue);
        obj.addProperty("totalProfitCurrency", realProfit);
        double percProfit = realProfit / totalBoughtCost * 100.0D;
        if (Double.isNaN(percProfit) || Double.isInfinite(percProfit)) {
            percProfit = 0d;
        }
        obj.addProperty("avgProfit", percProfit);
        obj.addProperty("avgGrowth", NumberUtil.finiteOrZero(maxTCV > 0 ? realProfit / maxTCV * 100.0D : 0.0d));

        monthlyStats.put(currentDate.getMonthValue() + "-" + currentDate.getYear(), obj);

        // BUYS START
        Map<String, Integer> buyCountData = new LinkedHashMap<>();

        // Buy counts are keyed with the same month-year text as monthlyStats, so the containsKey
        // lookup below matches them.
        for (PositionHistoryData dataObj : buyHistoryData) {
            LocalDate buyCountDate = Util.epochSecondsToOffset(time.getOffset(), dataObj.getLastBoughtDate()).toLocalDate();
            int buyCountVal = buyCountData.getOrDefault(buyCountDate.getMonthValue() + "-" + buyCountDate.getYear(), 0);
            String key = buyCountDate.getMonthValue() + "-" + buyCountDate.getYear();
            buyCountVal++;
            buyCountData.put(key, buyCountVal);
        }

        JsonArray monthlyStatsArray = new JsonArray();

        int order = 0;
        for (Map.Entry<String, JsonObject> entry : monthlyStats.entrySet()) {
            if (isRestrictedVersion && !(entry.getKey().split("-")[0].equalsIgnoreCase(String.valueOf(Util.getDateTime().getMonth())) ||
                    entry.getKey().split("-")[1].equalsIgnoreCase(String.valueOf(Util.getDateTime().getYear())) ||
                    entry.getKey().split("-")[0].equalsIgnoreCase(String.valueOf(Util.getDateTime().minusMonths(1).getMonth())) ||
                    entry.getKey().split("-")[1].equalsIgnoreCase(String.valueOf(Util.getDateTime().minusMonths(1).getYear())))) {
                continue;
            }
            // Months without buys keep the totalBuys of 0 set when the entry was created.
            if (buyCountData.containsKey(entry.getKey())) {
                entry.getValue().addProperty("totalBuys", buyCountData.get(entry.getKey()));
            }

            order++;
            entry.getValue().addProperty("order", order);
            monthlyStatsArray.add(entry.getValue());
        }

        return monthlyStatsArray;
    }

    /**
     * Copies sale volume, profit, profit percentage and record count for six periods from
     * GlobalState, then the funding profit per period and the combined trade-plus-funding sums.
     * Every referenced GlobalState stats object must be non-null when this runs. The funding
     * percentage fields exist only for total, yesterday, week and today, under the key names as
     * written.
     */
    private JsonObject buildVolumeStats() {
        VolumeStats totalStats = GlobalState.volumeStatsTotal;
        VolumeStats todayStats = GlobalState.volumeStatsToday;
        VolumeStats yesterdayStats = GlobalState.volumeStatsYesterday;
        VolumeStats weekStats = GlobalState.volumeStatsWeek;
        VolumeStats monthStats = GlobalState.volumeStatsThisMonth;
        VolumeStats lastMonthStats = GlobalState.volumeStatsLastMonth;

        JsonObject fundingVolume = new JsonObject();

        fundingVolume.addProperty("totalVolume", totalStats.getVolume());
        fundingVolume.addProperty("totalVolumeYesterday", yesterdayStats.getVolume());
        fundingVolume.addProperty("totalVolumeToday", todayStats.getVolume());
        fundingVolume.addProperty("totalVolumeWeek", weekStats.getVolume());
        fundingVolume.addProperty("totalVolumeThisMonth", monthStats.getVolume());
        fundingVolume.addProperty("totalVolumeLastMonth", lastMonthStats.getVolume());
        fundingVolume.addProperty("totalProfit", totalStats.getProfitMarket());
        fundingVolume.addProperty("totalProfitYesterday", yesterdayStats.getProfitMarket());
        fundingVolume.addProperty("totalProfitToday", todayStats.getProfitMarket());
        fundingVolume.addProperty("totalProfitWeek", weekStats.getProfitMarket());
        fundingVolume.addProperty("totalProfitThisMonth", monthStats.getProfitMarket());
        fundingVolume.addProperty("totalProfitLastMonth", lastMonthStats.getProfitMarket());
        fundingVolume.addProperty("totalProfitPerc", totalStats.getProfitPercentage());
        fundingVolume.addProperty("totalProfitPercYesterday", yesterdayStats.getProfitPercentage());
        fundingVolume.addProperty("totalProfitPercToday", todayStats.getProfitPercentage());
        fundingVolume.addProperty("totalProfitPercWeek", weekStats.getProfitPercentage());
        fundingVolume.addProperty("totalProfitPercThisMonth", monthStats.getProfitPercentage());
        fundingVolume.addProperty("totalProfitPercLastMonth", lastMonthStats.getProfitPercentage());
        fundingVolume.addProperty("totalSales", totalStats.getTotalRecords());
        fundingVolume.addProperty("totalSalesYesterday", yesterdayStats.getTotalRecords());
        fundingVolume.addProperty("totalSalesToday", todayStats.getTotalRecords());
        fundingVolume.addProperty("totalSalesWeek", weekStats.getTotalRecords());
        fundingVolume.addProperty("totalSalesThisMonth", monthStats.getTotalRecords());
        fundingVolume.addProperty("totalSalesLastMonth", lastMonthStats.getTotalRecords());

        fundingVolume.addProperty("totalFunding", GlobalState.fundingVolumeStatsTotal.getProfitMarket());
        fundingVolume.addProperty("totalFundingYesterday", GlobalState.fundingVolumeStatsYesterday.getProfitMarket());
        fundingVolume.addProperty("totalFundingToday", GlobalState.fundingVolumeStatsToday.getProfitMarket());
        fundingVolume.addProperty("totalFundingWeek", GlobalState.fundingVolumeStatsWeek.getProfitMarket());
        fundingVolume.addProperty("totalFundingThisMonth", GlobalState.fundingVolumeStatsThisMonth.getProfitMarket());
        fundingVolume.addProperty("totalFundingLastMonth", GlobalState.fundingVolumeStatsLastMonth.getProfitMarket());
        fundingVolume.addProperty("totalFundingPerc", GlobalState.fundingVolumeStatsTotal.getProfitPercentage());
        fundingVolume.addProperty("totalFundingPercYesterday", GlobalState.fundingVolumeStatsYesterday.getProfitPercentage());
        fundingVolume.addProperty("totalFundingPercWeekPerc", GlobalState.fundingVolumeStatsWeek.getProfitPercentage());
        fundingVolume.addProperty("totalFundingPercTodayPerc", GlobalState.fundingVolumeStatsToday.getProfitPercentage());

        // Combined values add funding to trading profit per period; e.g. trading profit 2.0 and
        // funding -0.5 give 1.5, and percentages are added the same way.
        fundingVolume.addProperty("totalCombined", GlobalState.fundingVolumeStatsTotal.getProfitMarket() + GlobalState.volumeStatsTotal.getProfitMarket());
        fundingVolume.addProperty("totalCombinedYesterday", GlobalState.fundingVolumeStatsYesterday.getProfitMarket() + GlobalState.volumeStatsYesterday.getProfitMarket());
        fundingVolume.addProperty("totalCombinedToday", GlobalState.fundingVolumeStatsToday.getProfitMarket() + GlobalState.volumeStatsToday.getProfitMarket());
        fundingVolume.addProperty("totalCombinedWeek", GlobalState.fundingVolumeStatsWeek.getProfitMarket() + GlobalState.volumeStatsWeek.getProfitMarket());
        fundingVolume.addProperty("totalCombinedThisMonth", GlobalState.fundingVolumeStatsThisMonth.getProfitMarket() + GlobalState.volumeStatsThisMonth.getProfitMarket());
        fundingVolume.addProperty("totalCombinedLastMonth", GlobalState.fundingVolumeStatsLastMonth.getProfitMarket() + GlobalState.volumeStatsLastMonth.getProfitMarket());
        fundingVolume.addProperty("totalCombinedPerc", GlobalState.fundingVolumeStatsTotal.getProfitPercentage() + GlobalState.volumeStatsTotal.getProfitPercentage());
        fundingVolume.addProperty("totalCombinedPercYesterday", GlobalState.fundingVolumeStatsYesterday.getProfitPercentage() + GlobalState.volumeStatsYesterday.getProfitPercentage());
        fundingVolume.addProperty("totalCombinedPercWeek", GlobalState.fundingVolumeStatsWeek.getProfitPercentage() + GlobalState.volumeStatsWeek.getProfitPercentage());
        fundingVolume.addProperty("totalCombinedPercToday", GlobalState.fundingVolumeStatsToday.getProfitPercentage() + GlobalState.volumeStatsToday.getProfitPercentage());

        return fundingVolume;
    }

    /**
     * One key per position category, each filled by dataLogService; PENDING comes from its own
     * method rather than the category lookup.
     */
    private JsonObject buildPositionLogs() {
        JsonObject object = new JsonObject();
        object.add("PAIRS", dataLogService.getPositionsJson(PairCategory.PAIRS));
        object.add("WATCHMODE", dataLogService.getPositionsJson(PairCategory.WATCH_MODE));
        object.add("DCA", dataLogService.getPositionsJson(PairCategory.DCA));
        object.add("RESERVED", dataLogService.getPositionsJson(PairCategory.RESERVED));
        object.add("REVERSAL", dataLogService.getPositionsJson(PairCategory.REVERSAL));
        object.add("PENDING", dataLogService.getPendingPosition());
        object.add("DUST", dataLogService.getPositionsJson(PairCategory.DUST));
        return object;
    }

    /**
     * Reads logs/EvmeRo.log relative to the working directory, streaming it line by line so the
     * whole file is never held in memory, and keeps a sliding window of the last 500 lines, each
     * cut to 1000 characters. Returns them as a JSON array string, or "[]" when the file does not
     * exist.
     */
    public String getErrorLog() throws IOException {
        Resource errorLog = resourceLoader.getResource("file:logs/EvmeRo.log");
        if (errorLog.exists()) {
            List<String> lastLogLines = new ArrayList<>();
            // try-with-resources closes the iterator and its underlying file reader even when
            // reading fails.
            try(LineIterator it = FileUtils.lineIterator(errorLog.getFile(), "UTF-8")) {
                while(it.hasNext()){
                    String line = it.nextLine();
                    if (line.length() > 1000) {
                        line = line.substring(0, 1000);
                    }
                    lastLogLines.add(line);
                    if (lastLogLines.size() > 500) {
                        lastLogLines.remove(0);
                    }
                }
            }
            return GsonProvider.getGson().toJson(lastLogLines);
        } else {
            return "[]";
        }
    }

    /**
     * Each call overwrites logs/EvmeRoLog.zip, and concurrent calls write to the same file.
     * Returns null when there is no log.
     */
    public Resource getErrorLogZipped() throws IOException {
        Resource errorLog = resourceLoader.getResource("file:logs/EvmeRo.log");
        if (errorLog.exists()) {

            // Copies the log in 1 KB chunks into a single zip entry named after the log file; read
            // returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024];
            try (FileOutputStream fos = new FileOutputStream("logs/EvmeRoLog.zip");
                 ZipOutputStream zipOut = new ZipOutputStream(fos)) {
                FileInputStream fis = new FileInputStream(errorLog.getFile());

                ZipEntry ze = new ZipEntry(errorLog.getFile().getName());
                zipOut.putNextEntry(ze);

                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, length);
                }
                zipOut.closeEntry();
                fis.close();
            }


            // The resource refers to the zip file on disk, not to in-memory data, so it is read
            // only when the caller opens it.
            return resourceLoader.getResource("file:logs/EvmeRoLog.zip");
        } else {
            return null;
        }
    }

    /**
     * Finds the feeder's newest log by last-modified time among regular files in the logs folder
     * under the configured feeder location whose names start with PTFEEDER, ignoring case, and
     * returns its tail exactly like getErrorLog. Returns an empty string when no feeder location
     * is set and "[]" when no matching file exists; Files.list throws if that logs directory is
     * missing.
     */
    public String getFeederErrorLog() throws IOException {
        String feederLocation = appPropertiesUtil.getPTFeederLocation();
        if(StringUtils.isBlank(feederLocation)) {
            return "";
        }
        Resource errorLog = null;
        // Files.list holds an open directory handle, so the stream is closed by try-with-resources
        // once the newest file has been picked.
        try (final Stream<Path> stream = Files.list(Paths.get(feederLocation + "/logs"))) {
            Optional<Path> latestLog = stream.filter(p -> !Files.isDirectory(p))
                    .filter(p -> StringUtils.startsWithIgnoreCase(p.getFileName().toString(), "PTFEEDER"))
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified()));
            if(latestLog.isPresent()) {
                errorLog = resourceLoader.getResource("file:" + latestLog.get().toAbsolutePath());
            }
        }
        if (errorLog != null && errorLog.exists()) {
            List<String> lastLogLines = new ArrayList<>();
            try(LineIterator it = FileUtils.lineIterator(errorLog.getFile(), "UTF-8")) {
                while(it.hasNext()){
                    String line = it.nextLine();
                    if (line.length() > 1000) {
                        line = line.substring(0, 1000);
                    }
                    lastLogLines.add(line);
                    if (lastLogLines.size() > 500) {
                        lastLogLines.remove(0);
                    }
                }
            }
            return GsonProvider.getGson().toJson(lastLogLines);
        } else {
            return "[]";
        }
    }

    /**
     * Zips the same newest feeder log that getFeederErrorLog selects, but writes the archive to
     * logs/PTFeederLog.zip under the working directory, not under the feeder location. Returns
     * null both when no location is set and when no matching log exists.
     */
    public Resource getFeederErrorLogZipped() throws IOException {
        String feederLocation = appPropertiesUtil.getPTFeederLocation();
        if(StringUtils.isBlank(feederLocation)) {
            return null;
        }
        Resource errorLog = null;
        try (final Stream<Path> stream = Files.list(Paths.get(feederLocation + "/logs"))) {
            Optional<Path> latestLog = stream.filter(p -> !Files.isDirectory(p))
                    .filter(p -> StringUtils.startsWithIgnoreCase(p.getFileName().toString(), "PTFEEDER"))
                    .max(Comparator.comparingLong(path -> path.toFile().lastModified()));
            if(latestLog.isPresent()) {
                errorLog = resourceLoader.getResource("file:" + latestLog.get().toAbsolutePath());
            }
        }
        if (errorLog != null && errorLog.exists()) {

            byte[] buffer = new byte[1024];
            try (FileOutputStream fos = new FileOutputStream("logs/PTFeederLog.zip");
                 ZipOutputStream zipOut = new ZipOutputStream(fos)) {
                FileInputStream fis = new FileInputStream(errorLog.getFile());

                ZipEntry ze = new ZipEntry(errorLog.getFile().getName());
                zipOut.putNextEntry(ze);

                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, length);
                }
                zipOut.closeEntry();
                fis.close();
            }

            return resourceLoader.getResource("file:logs/PTFeederLog.zip");
        } else {
            return null;
        }
    }

    /**
     * Writes an HTML table marked up with spreadsheet XML namespaces and saved under a .xls name,
     * pulling history rows 100 at a time and joining each with its stats entity from the last 30
     * days by position id. Returns a resource for the written file, which stays on disk
     * afterwards.
     */
    public Resource exportUnaccountedReport(HistoryType historyType, String query) throws IOException {
        int pageSize = 100;
        int currentPage = 1;
        int maxRecordToExport = 10000;
        int exportCounter = 0;

        // Stats from the last 30 days keyed by position id; when two entities share an id, the
        // later one in the list replaces the earlier.
        Map<Integer, StatsASEntity> statsMap = new ConcurrentHashMap<>();
        LocalDateTime fromDate = Util.getDateTime().minusDays(30);
        repositoryService.getStatsASEntitiesSince(fromDate.toEpochSecond(ZoneOffset.UTC))
                .forEach(statsASEntity -> statsMap.put(statsASEntity.getPositionId(), statsASEntity));
        // Name built from the history type without underscores, lower-cased, plus a seconds
        // timestamp, e.g. SELL_HISTORY gives sellhistory-report- followed by the seconds and .xls;
        // the data/unaccounted directory must already exist, since newBufferedWriter does not
        // create parent directories.
        String fileLocation = "data/unaccounted/" + historyType.name().replace("_", "").toLowerCase() + "-report-" + Util.getDateTimeSeconds() + ".xls";
        File file = new File(fileLocation);
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
        writer.write("" +
                "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"" +
                " xmlns:x=\"urn:schemas-microsoft-com:office:excel\"" +
                " xmlns=\"http://www.w3.org/TR/REC-html40\">");
        // The conditional XML block names the worksheet after the history type, and the br style
        // keeps line breaks inside a single cell instead of starting new rows.
        writer.write("" +
                "<head>" +
                "<meta name=ProgId content=Excel.Sheet>" +
                " <meta name=Generator content=\"Microsoft Excel 11\">" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
                "<!--[if gte mso 9]>" +
                "<xml>" +
                "<x:ExcelWorkbook>" +
                "<x:ExcelWorksheets>" +
                "<x:ExcelWorksheet>" +
                "<x:Name>" + historyType.name() + "</x:Name>" +
                "<x:WorksheetOptions>" +
                "<x:DisplayGridlines/>" +
                "</x:WorksheetOptions>" +
                "</x:ExcelWorksheet>" +
                "</x:ExcelWorksheets>" +
                "</x:ExcelWorkbook>" +
                "</xml>" +
                "<![endif]-->" +
                "<style>" +
                "br {mso-data-placement: same-cell;}" +
                "</style>" +
                "</head>");
        writer.write("<body>");
        writer.write("<table>");
        writer.write("<thead>");
        writer.write("<tr>");
        // Header cells come from the entity class for the given history type, so the columns line
        // up with getCSVString below.
        writer.write(PositionHistoryEntity.getCSVHeaders(historyType));
        writer.write("</tr>");
        writer.write("</thead>");
        writer.newLine();
        writer.write("<tbody>");
        Set<PositionHistoryEntity> jsonArray;
        // Pages from page 1 until a page returns fewer than 100 rows or at least 10000 rows have
        // been written; e.g. 250 matching records give pages of 100, 100 and 50, and exactly 200
        // records need a third, empty page before stopping.
        do {
            jsonArray = null;
            if (historyType.equals(HistoryType.BUY_HISTORY)) {
                jsonArray = dataLogService.getBuyHistory(currentPage, pageSize, query, SortField.NONE, SortOrder.DESCENDING);
            } else {
                jsonArray = dataLogService.getSellHistory(currentPage, pageSize, query, SortField.NONE, SortOrder.DESCENDING);
            }

            // A row that throws is logged by message and skipped without counting toward the 10000
            // cap, and the export continues with the next row.
            for (PositionHistoryEntity posiHistData : jsonArray) {
                try {
                    // Null when the position has no stats in the last 30 days; that null is passed
                    // on to getCSVString as is.
                    StatsASEntity statsASEntity = statsMap.get(posiHistData.getId());
                    writer.write("<tr>");
                    writer.write(posiHistData.getCSVString(historyType, statsASEntity));
                    writer.write("</tr>");
                    writer.newLine();
                    exportCounter++;
                } catch (Exception ex) {
                    log.error(ex.getMessage());
                }

            }

            // Advanced after every page, whether or not its rows were written successfully.
            currentPage++;
        } while (jsonArray.size() >= pageSize && exportCounter < maxRecordToExport);
        writer.write("</tbody>");
        writer.write("</table></body></html>");
        writer.flush();
        }

        // Resolved from the absolute path, so the returned resource does not depend on the working
        // directory at read time.
        return resourceLoader.getResource("file:" + file.getAbsolutePath());
    }
}
