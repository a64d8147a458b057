package nl.allemex.pt.utils;

import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.BracketHolder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.interfaces.ILogSellPosition;
import nl.allemex.pt.models.AvgCalcExpectedData;
import nl.allemex.pt.models.FormattedFormulas;
import nl.allemex.pt.models.FormulaDataHolder;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.models.PriceLostObject;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.models.TrendData;
import nl.allemex.pt.models.VolumeStats;
import nl.allemex.pt.models.configs.VolumeFilter;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.Speed;
import nl.allemex.pt.utils.types.StrategyType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * State shared by the whole program: the setup flags, the licence, the server port and path, the
 * runtime caches of the trading loop and the statistics computed by the stats task.
 */
public final class GlobalState {

    private static final Logger logger = LogManager.getLogger(GlobalState.class);

    private static final Pattern CONTEXT_PATH = Pattern.compile("(/[A-Za-z0-9._~-]+)+");
    /**
     * Formula data of pairs that were not evaluated for this long is dropped.
     */
    private static final long FORMULA_DATA_MAX_AGE_SECONDS = 600;

    // setup
    public static boolean doLicenseSetup;
    public static boolean doExchangeSetup;
    public static boolean doApiKeySetup;
    public static boolean doConfigSetup;
    public static boolean doSystemChange;
    public static boolean invalidAccount;
    public static LicenseInfo licenseInfo;
    public static Exchanges exchange;

    // server
    public static int port;
    public static String contextPath;
    public static boolean forcePort;
    public static boolean serveraddressForceOff;
    public static Speed processSpeed;
    public static String managerToken = "";
    public static String guiVersion;
    public static final List<String> ssoTokenList = new CopyOnWriteArrayList<>();
    public static ImmutablePair<String, LocalDateTime> supportAccessCode = new ImmutablePair<>("", LocalDateTime.MIN);
    public static LocalDateTime timeout = LocalDateTime.MIN;
    public static int failedAttempts;
    public static LocalDateTime idleTimer;
    public static final Map<String, String> timeZones = buildTimeZones();

    // exchange and account
    public static String separator;
    public static String activeMarket;
    public static String accountMarket;
    public static String accountId;
    public static BigDecimal accountLeverage;
    public static double fiatExchangeRate = 1;
    public static double balanceCache;
    public static double totalCurrentValueCache;
    public static double totalCurrentValueEx;
    public static final Map<String, Integer> pairPrecision = new ConcurrentHashMap<>();
    public static final Map<String, BracketHolder> bracketsMap = new ConcurrentHashMap<>();

    // trading
    public static final Map<String, OrderResultData> orderResultDataMap = new ConcurrentHashMap<>();
    public static final Map<String, OrderResultData> pendingOrderResultDataMap = new ConcurrentHashMap<>();
    public static final Map<String, AvgCalcExpectedData> avgCalcExpectedBalance = new ConcurrentHashMap<>();
    public static final Map<String, AvgCalcExpectedData> avgCalcExpectedOrder = new ConcurrentHashMap<>();
    public static final Map<String, PriceLostObject> priceLostQueue = new ConcurrentHashMap<>();
    public static final Map<String, List<Long>> liquidationMap = new ConcurrentHashMap<>();
    public static boolean globalLiquidation;
    public static final Set<Integer> recordsToDelete = ConcurrentHashMap.newKeySet();
    public static int totalPasses;
    public static boolean pendingComplete;
    public static boolean tradingDisabledDueToBalance;
    public static long lastTradingDisabledDueToApi;
    public static long lastTradingDisabledDueToConfigChange;
    public static TrendData currentTrendData;
    public static Map<String, Set<String>> groupsMap = new ConcurrentHashMap<>();
    public static boolean readGroupsAgain;
    /**
     * Strategy names that the sales statistics count (the strategy types), mapped to the name they
     * are shown under.
     */
    public static final Map<String, String> allowedStrategies = new ConcurrentHashMap<>();

    static {
        for (StrategyType type : StrategyType.values()) {
            allowedStrategies.put(type.name(), type.name());
        }
    }

    // formulas, keyed by pair (or prefix) and section
    public static final Map<String, Map<String, String>> formulaStrategyValues = new ConcurrentHashMap<>();
    public static final Map<String, Map<String, Double>> globalStrategyValues = new ConcurrentHashMap<>();
    public static final Map<String, StrategyDataEntity> dynamicValuesDataMap = new ConcurrentHashMap<>();
    private static final Map<String, FormulaDataHolder> formulaDataMap = new ConcurrentHashMap<>();

    // statistics
    public static final Map<Integer, StatsASEntity> statsASEntitiesMap = new ConcurrentHashMap<>();
    public static boolean rebuildIndex;
    public static VolumeStats volumeStatsTotal = new VolumeStats(0, 0, 0);
    public static VolumeStats volumeStatsToday = new VolumeStats(0, 0, 0);
    public static VolumeStats volumeStatsYesterday = new VolumeStats(0, 0, 0);
    public static VolumeStats volumeStatsWeek = new VolumeStats(0, 0, 0);
    public static VolumeStats volumeStatsThisMonth = new VolumeStats(0, 0, 0);
    public static VolumeStats volumeStatsLastMonth = new VolumeStats(0, 0, 0);
    public static VolumeStats buyVolumeStatsTotal = new VolumeStats(0, 0, 0);
    public static VolumeStats buyVolumeStatsToday = new VolumeStats(0, 0, 0);
    public static VolumeStats buyVolumeStatsYesterday = new VolumeStats(0, 0, 0);
    public static VolumeStats buyVolumeStatsWeek = new VolumeStats(0, 0, 0);
    public static VolumeStats buyVolumeStatsMonth = new VolumeStats(0, 0, 0);
    public static VolumeStats fundingVolumeStatsTotal = new VolumeStats(0, 0, 0);
    public static VolumeStats fundingVolumeStatsToday = new VolumeStats(0, 0, 0);
    public static VolumeStats fundingVolumeStatsYesterday = new VolumeStats(0, 0, 0);
    public static VolumeStats fundingVolumeStatsWeek = new VolumeStats(0, 0, 0);
    public static VolumeStats fundingVolumeStatsThisMonth = new VolumeStats(0, 0, 0);
    public static VolumeStats fundingVolumeStatsLastMonth = new VolumeStats(0, 0, 0);

    private static String id;

    private GlobalState() {
    }

    /**
     * True while any setup step (licence, exchange, API key or config) is still open.
     */
    public static boolean isInitialSetup() {
        return doLicenseSetup || doExchangeSetup || doApiKeySetup || doConfigSetup;
    }

    /**
     * Empty when the port can be bound on the address; otherwise the reason it cannot.
     */
    public static Optional<String> checkPortInUse(String address, int port) {
        if (port < 1 || port > 65535) {
            return Optional.of(String.format(Locale.US, "Port %d is not a valid port number", port));
        }
        String host = StringUtils.isBlank(address) ? "0.0.0.0" : address.trim();
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
            return Optional.empty();
        } catch (UnknownHostException e) {
            return Optional.of(String.format(Locale.US, "Server address %s is not valid", host));
        } catch (IOException e) {
            return Optional.of(String.format(Locale.US, "Port %d is already in use on %s. Choose another port", port, host));
        }
    }

    /**
     * Empty for "/" and for paths like "/bot" or "/my/bot"; otherwise the reason the path is
     * refused.
     */
    public static Optional<String> validateContextPath(String path) {
        if (StringUtils.isBlank(path)) {
            return Optional.of("Context path cannot be empty. Use / for none");
        }
        if (path.equals("/")) {
            return Optional.empty();
        }
        if (!path.startsWith("/")) {
            return Optional.of(String.format(Locale.US, "Context path %s must start with /", path));
        }
        if (path.endsWith("/")) {
            return Optional.of(String.format(Locale.US, "Context path %s must not end with /", path));
        }
        if (!CONTEXT_PATH.matcher(path).matches()) {
            return Optional.of(String.format(Locale.US, "Context path %s may only hold letters, digits and - . _ ~ between single slashes", path));
        }
        return Optional.empty();
    }

    /**
     * The id of this machine, made from its host name and hardware address; the same on every
     * start of the same machine.
     */
    public static synchronized String getId() {
        if (id == null) {
            id = UUID.nameUUIDFromBytes((gethostName() + "|" + getMacAddress()).getBytes(StandardCharsets.UTF_8)).toString();
        }
        return id;
    }

    public static String gethostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return StringUtils.defaultString(System.getenv("HOSTNAME"), "unknown");
        }
    }

    /**
     * The hardware address of the first non-loopback interface by name, e.g. "02-42-AC-11-00-02";
     * empty when there is none.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> interfaces = new ArrayList<>(Collections.list(NetworkInterface.getNetworkInterfaces()));
            interfaces.sort(Comparator.comparing(NetworkInterface::getName));
            for (NetworkInterface networkInterface : interfaces) {
                byte[] address = networkInterface.getHardwareAddress();
                if (networkInterface.isLoopback() || address == null || address.length == 0) {
                    continue;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    if (mac.length() > 0) {
                        mac.append('-');
                    }
                    mac.append(String.format(Locale.US, "%02X", b));
                }
                return mac.toString();
            }
        } catch (IOException e) {
            logger.debug("No network interfaces: {}", e.getMessage());
        }
        return "";
    }

    /**
     * Password based encryption (jasypt); the result is Base64 text that decryptString reads back
     * with the same password.
     */
    public static String encryptString(String value, String password) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(password);
        return encryptor.encrypt(value);
    }

    /**
     * Throws EncryptionOperationNotPossibleException when the text was not encrypted with this
     * password.
     */
    public static String decryptString(String value, String password) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(password);
        return encryptor.decrypt(value);
    }

    public static long getLastModifiedMillis(File file) throws IOException {
        return Files.getLastModifiedTime(file.toPath()).toMillis();
    }

    public static JsonObject exchangeToJson(Exchanges exchange) {
        JsonObject object = new JsonObject();
        object.addProperty("name", exchange.name());
        return object;
    }

    /**
     * Minutes from one epoch second to another; negative when "to" lies before "from".
     */
    public static double minutesBetween(long from, long to) {
        return (to - from) / 60.0;
    }

    public static long secondsToMinutes(long seconds) {
        return seconds / 60;
    }

    /**
     * Seconds as minutes with two decimals.
     */
    public static double convertSeconds(long seconds) {
        return Math.round(seconds / 60.0 * 100) / 100.0;
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int randomBetween(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /**
     * The after-sale statistics as shown in the sales log; empty without statistics.
     */
    public static String formatAsStats(StatsASEntity stats) {
        if (stats == null) {
            return "";
        }
        return String.format(Locale.US, "PEAK: %.2f -- BOTTOM: %.2f -- CUR: %.2f", stats.getHighestPerc(), stats.getLowestPerc(), stats.getCurrentPerc());
    }

    /**
     * Minimum volume filter. A TOP filter passes the pairs ranked within the first n by volume, a
     * plain filter passes a volume of at least n; 0 passes all.
     */
    public static boolean isMinVolumeMet(String currencyPair, double volume, VolumeFilter filter, Map<String, BigDecimal> volumes) {
        if (filter == null || filter.getValue() <= 0) {
            return true;
        }
        if (filter.isTop()) {
            return volumeRank(currencyPair, volumes, true) < filter.getValue();
        }
        return volume >= filter.getValue();
    }

    /**
     * Maximum volume filter. A LAST filter passes the pairs ranked within the last n by volume, a
     * plain filter passes a volume of at most n; 0 passes all.
     */
    public static boolean isMaxVolumeMet(String currencyPair, double volume, VolumeFilter filter, Map<String, BigDecimal> volumes) {
        if (filter == null || filter.getValue() <= 0) {
            return true;
        }
        if (filter.isTop()) {
            return volumeRank(currencyPair, volumes, false) < filter.getValue();
        }
        return volume <= filter.getValue();
    }

    /**
     * The number of pairs with a higher (or, from the bottom, lower) volume; a pair without a
     * volume ranks last.
     */
    private static int volumeRank(String currencyPair, Map<String, BigDecimal> volumes, boolean fromTop) {
        BigDecimal own = volumes == null ? null : volumes.get(currencyPair);
        if (own == null) {
            return Integer.MAX_VALUE;
        }
        return (int) volumes.values().stream()
                .filter(v -> v != null && (fromTop ? v.compareTo(own) > 0 : v.compareTo(own) < 0))
                .count();
    }

    /**
     * Keeps the values a formula of this pair, section and side is evaluated with: the strategy
     * entry (trigger) values, the current values, the results, the positions, the last buy and
     * sell in the history, the drawdown statistics and the reversal position.
     */
    public static void storeStrategyValues(String currencyPair, ConfigSection section, String side,
                                           Map<String, Double> strategyTriggers, Map<String, Double> strategyValues,
                                           Map<String, Boolean> valuesMap, ILogBuyPosition buyPosition, ILogSellPosition sellPosition,
                                           ReversalPositionEntity reversalPosition, RepositoryService repositoryService) {
        FormulaDataHolder holder = new FormulaDataHolder();
        holder.setStrategyTriggers(strategyTriggers);
        holder.setStrategyValues(strategyValues);
        holder.setValuesMap(valuesMap);
        holder.setBuyPosition(buyPosition);
        holder.setSellPosition(sellPosition);
        holder.setReversalPosition(reversalPosition);
        holder.setBuyHistoryPosition(repositoryService.getHistory(HistoryType.BUY_HISTORY, currencyPair).stream()
                .filter(p -> p.getLastBoughtDate() != null)
                .max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate)).orElse(null));
        holder.setSellHistoryPosition(repositoryService.getHistory(HistoryType.SELL_HISTORY, currencyPair).stream()
                .filter(p -> p.getSoldDate() != null)
                .max(Comparator.comparing(PositionHistoryEntity::getSoldDate)).orElse(null));
        holder.setStatsDDEntity(repositoryService.getDrawdownStats(currencyPair));
        holder.setLastUpdated(Util.getDateTimeSeconds());
        formulaDataMap.put(formulaDataKey(currencyPair, section, side), holder);
    }

    /**
     * The values last stored for this pair, section and side, or null.
     */
    public static FormulaDataHolder getFormulaData(String currencyPair, ConfigSection section, String side) {
        return formulaDataMap.get(formulaDataKey(currencyPair, section, side));
    }

    public static void cleanupFormulaData() {
        long oldest = Util.getDateTimeSeconds() - FORMULA_DATA_MAX_AGE_SECONDS;
        formulaDataMap.values().removeIf(holder -> holder.getLastUpdated() < oldest);
    }

    private static String formulaDataKey(String currencyPair, ConfigSection section, String side) {
        return currencyPair + section + side;
    }

    /**
     * Marks the strategy id in the readable formula with its result, e.g. "A && B" becomes
     * "A✓ && B✗".
     */
    public static void highlightFormula(String id, Map<String, Boolean> results, FormattedFormulas formulas) {
        Boolean result = results.get(id);
        if (result != null) {
            highlightStrategyFormula(id, result, formulas);
        }
    }

    /**
     * Marks every whole-word occurrence of the id (any case) in the readable formula with the
     * result; the original formula is left as it is.
     */
    public static void highlightStrategyFormula(String id, boolean result, FormattedFormulas formulas) {
        if (StringUtils.isBlank(id) || formulas.getFormulaNice() == null) {
            return;
        }
        Pattern pattern = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(id) + "(?![A-Za-z0-9_✓✗])", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(formulas.getFormulaNice());
        formulas.setFormulaNice(matcher.replaceAll("$0" + (result ? "✓" : "✗")));
    }

    /**
     * Time zone ids with their current UTC offset for display, ordered by offset and id.
     */
    private static Map<String, String> buildTimeZones() {
        Instant now = Instant.now();
        Map<String, String> zones = new LinkedHashMap<>();
        ZoneId.getAvailableZoneIds().stream()
                .map(ZoneId::of)
                .sorted(Comparator.comparing((ZoneId zone) -> zone.getRules().getOffset(now)).reversed().thenComparing(ZoneId::getId))
                .forEach(zone -> {
                    ZoneOffset offset = zone.getRules().getOffset(now);
                    zones.put(zone.getId(), String.format(Locale.US, "(UTC%s) %s", offset.getId().equals("Z") ? "+00:00" : offset.getId(), zone.getId()));
                });
        return Collections.unmodifiableMap(zones);
    }
}
