/*
 * Runs the bot's background jobs on Spring's scheduler. These jobs poll tickers and open orders,
 * prune old trade history and stale data files, and refresh configs. They also ping the server for
 * maintenance and update notices, record exchange liquidations and funding fees as history, write
 * a bot details file, and refresh a fiat exchange rate. The jobs share state through static fields
 * on GlobalState and EvmeRoService (initial setup, trading block, records queued for deletion, the
 * index rebuild flag, the idle timer) rather than by calling each other. Most jobs return early
 * while initial setup is active or trading is blocked.
 */
package nl.allemex.pt.schedules;

import com.google.gson.JsonObject;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.HTTPClientManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.TradeSide;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SortOrder;
import nl.allemex.pt.utils.types.SortField;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ExceptionLogger;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Constants;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.system.ApplicationPid;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AllScheduledTasks {

    private static final Logger log = LogManager.getLogger(AllScheduledTasks.class);

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private ConfigApi configApi;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private Util util;

    @Autowired
    private MessagingService messagingService;

    private static List<Integer> pendingRecordIds = new ArrayList<>();
    private static boolean browserOpened;

    /**
     * Runs once 15 s after startup; a fixedDelay of Integer.MAX_VALUE milliseconds, about 24.8
     * days, keeps it from repeating during normal uptime.
     */
    @Scheduled(initialDelay = 15000, fixedDelay = Integer.MAX_VALUE)
    public void openBrowserSchedule() {
        openBrowserIfNeeded();
    }

    /**
     * Prunes old data files every five minutes, starting five minutes after startup, and does
     * nothing during initial setup.
     */
    @Scheduled(initialDelay = 300000, fixedDelay = 300000)
    public void cleanupFiles() {
        if (GlobalState.isInitialSetup()) {
            return;
        }

        // Both directories share one try block, so an IOException from the first directory skips
        // the second until the next run.
        try {
            cleanupDirectory(new File("data/unaccounted"));
            cleanupDirectory(new File("data/ordersettings"));
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }
    }

    /**
     * Keep the local ticker data updated every 3 seconds
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 3000)
    public void fetchApiData() {
        // This polling job and fetchWebSocketData use opposite websocket checks, so for a given
        // exchange only one of them does work: every 3 s here, every 500 ms there.
        if (GlobalState.isInitialSetup()) {
            return;
        }

        if (evmeRoService.isWebsocketExchange()) {
            return;
        }

        // fetchTickers and fetchOrders catch their own exceptions, so a failed ticker fetch still
        // lets orders, DCA validation and the service update run; this outer catch covers only the
        // last two steps.
        try {
            fetchTickers();
            fetchOrders();
            validateDcaConfig();
            evmeRoService.runScheduledUpdate();
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }
    }

    /**
     * Keep the local ticker data updated every 500 milliseconds
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 500)
    public void fetchWebSocketData() {
        if (GlobalState.isInitialSetup()) {
            return;
        }

        // Websocket exchanges take the faster 500 ms cycle with the same four steps as
        // fetchApiData.
        if (!evmeRoService.isWebsocketExchange()) {
            return;
        }

        try {
            fetchTickers();
            fetchOrders();
            validateDcaConfig();
            evmeRoService.runScheduledUpdate();
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }
    }

    @Scheduled(initialDelay = 15000, fixedDelay = 60000)
    public void deleteTradeHistory() {
        try {
            if (GlobalState.isInitialSetup()) {
                return;
            }

            // The number of days of trade history to keep; zero turns pruning off entirely.
            int days = appPropertiesUtil.getTradingLogHistory();

            if (days == 0) {
                return;
            }

            int page = 0;
            // deleteDay is a calendar date. With days = 30 it is the date 30 days ago, and only
            // records dated strictly before that day are deleted, even though the query cutoff
            // below is an exact instant.
            LocalDate deleteDay = Util.getDateTime()
                    .minusDays(days)
                    .toLocalDate();
            // The cutoff is the local date-time minus the retention days, read as UTC and turned
            // into epoch milliseconds (seconds times 1000) to match the stored sold_date.
            String cutoffCondition = "sold_date < " + Util.getDateTime().minusDays(days).toEpochSecond(ZoneOffset.UTC) * 1000;

            // A set, so an id found in both the sell and buy passes is deleted once.
            Set<Integer> recordsToDelete = new HashSet<>();

            do {
                Set<PositionHistoryEntity> section = repositoryService.findHistoryWhere(HistoryType.SELL_HISTORY, cutoffCondition, 100, page);
                recordsToDelete.addAll(section.stream()
                        .filter(p -> p.getSoldDate().toLocalDate().isBefore(deleteDay))
                        .map(PositionHistoryEntity::getId)
                        .collect(Collectors.toList()));
                // A section of fewer than 100 rows is the last one and ends the loop; a full
                // section advances page by 100 and asks again.
                if (section.size() < 100) {
                    break;
                }

                page += 100;
            } while (true);

            // The buy pass restarts paging and filters on last_bought_date instead of sold_date,
            // with the same cutoff and day rule.
            page = 0;
            cutoffCondition = "last_bought_date < " + Util.getDateTime().minusDays(days).toEpochSecond(ZoneOffset.UTC) * 1000;

            do {
                Set<PositionHistoryEntity> section = repositoryService.findHistoryWhere(HistoryType.BUY_HISTORY, cutoffCondition, 100, page);
                recordsToDelete.addAll(section.stream()
                        .filter(p -> p.getLastBoughtDate().toLocalDate().isBefore(deleteDay))
                        .map(PositionHistoryEntity::getId)
                        .collect(Collectors.toList()));
                if (section.size() < 100) {
                    break;
                }

                page += 100;
            } while (true);

            // The delete call is made only when at least one id qualified.
            if (recordsToDelete.size() > 0) {
                repositoryService.deleteHistory(new ArrayList<>(recordsToDelete));
            }
        } catch (Exception e) {
            // Any failure is logged and the whole pruning pass is retried on the next minute's
            // run.
            log.error(e);
        }
    }

    /**
     * Drains ids that other code places in GlobalState.recordsToDelete, every 2 s.
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 2000)
    public void deleteTradeHistoryRecord() {
        boolean changeDetected = false;
        // Iterating a copy lets ids be removed from the shared collection inside the loop without
        // disturbing the iteration.
        for (int recordId : new ArrayList<>(GlobalState.recordsToDelete)) {
            PositionHistoryEntity sellHistory = repositoryService.findHistory(HistoryType.SELL_HISTORY, recordId);

            PositionHistoryEntity buyHistory = repositoryService.findHistory(HistoryType.BUY_HISTORY, recordId);

            // The id is deleted if it exists as either sell or buy history.
            if (sellHistory != null) {
                repositoryService.deleteHistory(Collections.singletonList(recordId));
            } else if (buyHistory != null) {
                repositoryService.deleteHistory(Collections.singletonList(recordId));
            }

            // An id leaves the queue only once its record can no longer be found; otherwise it
            // stays and is tried again on the next run.
            if (repositoryService.findRecord(recordId) == null && repositoryService.findRecord(recordId) == null) {
                changeDetected = true;
                GlobalState.recordsToDelete.remove(recordId);
            }
        }

        if (changeDetected) {
            // Any removal flags the index for a rebuild by whatever code reads
            // GlobalState.rebuildIndex.
            GlobalState.rebuildIndex = true;
        }
    }

    @Scheduled(initialDelay = 15000, fixedDelay = 60000)
    public void cleanupDatabase() {
    }

    /**
     * Deletes each record in its own try block, so one failing id is logged at debug level and the
     * rest are still attempted.
     */
    private void deleteRecords(List<Integer> recordIds) {
        for (int id : recordIds) {
            try {
                repositoryService.deleteRecord(id);
            } catch (Exception e) {
                log.debug(e);
            }
        }
    }

    /**
     * Exceptions are logged here so the caller's later steps still run.
     */
    private void fetchTickers() {
        try {
            evmeRoService.getTickerScheduled();
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }
    }

    /**
     * Requests open orders for all pairs on the active market; failures are logged and swallowed
     * like fetchTickers.
     */
    private void fetchOrders() {
        try {
            evmeRoService.getOpenOrdersScheduled("ALL", EvmeRoService.getActiveMarket());
        } catch (Exception ex) {
            ExceptionLogger.logException(ex);
        }
    }

    /**
     * Refresh the publicly available configs locally
     */
    @Scheduled(initialDelay = 60000, fixedDelay = 600000)
    public void refreshPublicConfigs() {
        // Every ten minutes after a one-minute delay, skipped while trading is blocked.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        configApi.refreshPublicConfigs();
    }

    /**
     * Refresh my configs
     */
    @Scheduled(initialDelay = 60000, fixedDelay = 300000)
    public void refreshMyConfigs() {
        // Every five minutes after a one-minute delay, skipped while trading is blocked.
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        configApi.refreshAvailableConfigs();
    }

    /**
     * Runs every minute with no initial-setup check, so maintenance mode is kept current even
     * during setup; validateDcaConfig reads that flag.
     */
    @Scheduled(initialDelay = 10000, fixedDelay = 60000)
    public void pingServer() {
        JsonObject object = configApi.ping();

        if (object.has("maintenance")) {
            ApiUtil.setMaintenanceMode(object.get("maintenance").getAsBoolean());
        }

        if (object.has("updateRequired")) {
            // waitForStart stays true while the uptime plus 15 minutes still lies after now. Notices
            // therefore go out only after that point, throttled per key.
            boolean waitForStart = evmeRoService.getUpTime().plusMinutes(15).isAfter(Util.getDateTime());

            String message = "Your bot is out of date. You need to update ASAP";

            // The notice is sent to the notification list and all messaging channels only after
            // the grace period, and only when DisplayThrottle allows the "updateRequired" key with
            // its 720 limit.
            if (!waitForStart && DisplayThrottle.tryNotifyLogged("updateRequired", message, 720, log)) {
                EvmeRoService.addNotification(message);
                messagingService.sendNotice(NotificationChannel.ALL, message, true);
            }
        }

        if (object.has("alert")) {
            // Server alerts get the same 15-minute startup grace and are throttled under the
            // single "alert" key.
            boolean waitForStart = evmeRoService.getUpTime().plusMinutes(15).isAfter(Util.getDateTime());

            String message = object.get("alert")
                    .getAsString();

            if (!waitForStart && DisplayThrottle.tryNotifyLogged("alert", message, 720, log)) {
                EvmeRoService.addNotification(message);
                messagingService.sendNotice(NotificationChannel.ALL, message, true);
            }
        }
    }

    private void openBrowserIfNeeded() {
        int port = GlobalState.port;

        boolean sslEnabled = appPropertiesUtil.isSslEnabled();

        // No browser opens when auto-open is off or when a manager token is set.
        if (!appPropertiesUtil.isAutoOpenBrowser() || StringUtils.isNotBlank(GlobalState.managerToken)) {
            return;
        }

        // A version reported as "0.0.0" also skips opening the browser.
        if (Util.getVersion().equalsIgnoreCase("0.0.0")) {
            return;
        }

        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);

        String type = "http";

        if (sslEnabled) {
            type = "https";
        }

        String url = String.format(Locale.US, "%s://localhost:%s", type, port) + util.buildContextPath("/");
        try {

            // Only Windows and macOS are handled; on any other OS nothing is launched, and any
            // launch error is ignored.
            if (os.contains("win")) {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec("open " + url);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Warns about DCA config keys whose names do not contain "DCA_", checked on each polling
     * cycle.
     */
    private void validateDcaConfig() {
        if (ApiUtil.isMaintenanceMode()) {
            return;
        }

        try {
            CaseInsensitiveProperties settings = ApiUtil.getConfigProperties(ConfigApi.getSelectedConfig(), ConfigSection.DCA);

            // No selected config or no DCA section means there is nothing to check.
            if (StringUtils.isBlank(ConfigApi.getSelectedConfig()) || settings == null) {
                return;
            }

            settings.forEach((key, value) -> {
                String configName = (String) key;

                // Keys starting with "comment" are skipped.
                if (configName.startsWith("comment")) {
                    return;
                }

                // The check is case-insensitive: "dca_trigger" passes, while "trigger" produces
                // the notice "trigger should contain _DCA_", throttled per key name with a limit
                // of 30.
                if (!configName.toUpperCase(Locale.ROOT).contains("DCA_")) {
                    String message = String.format(Locale.US, "%s should contain _DCA_", configName);
                    DisplayThrottle.tryNotify(configName, message, 30);
                }
            });
        } catch (IOException e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * A missing or unreadable directory makes listFiles return null, and then nothing happens.
     */
    private void cleanupDirectory(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            List<File> fileList = Arrays.asList(files);
            int maxDays = 7;
            // Files are kept 7 days, but a directory holding more than 2000 entries is cut back to
            // 1 day. With 2500 files, anything last modified over a day ago is removed.
            if (fileList.size() > 2000) {
                maxDays = 1;
            }
            for (File file : fileList) {
                // The last-modified instant is converted to a UTC LocalDateTime so it can be
                // compared with Util.getDateTime().
                LocalDateTime latest = LocalDateTime.ofInstant(Files.getLastModifiedTime(Paths.get(file.toURI()))
                        .toInstant(), ZoneId.of("UTC"));

                if (latest.isAfter(Util.getDateTime()
                        .minusDays(maxDays))) {
                    continue;
                }

                // A failed delete, such as on a non-empty subdirectory, is only logged at trace
                // level and the loop continues.
                if (!file.delete()) {
                    log.trace("cleanup could not delete file: {}", file.toURI());
                }
            }
        }
    }

    /**
     * Every 5 s from just after startup: while the global liquidation flag is set, any non-zero
     * balance for the active market is overwritten with a zero test-mode balance, repeating until
     * it reads zero.
     */
    @Scheduled(initialDelay = 100, fixedDelay = 5000)
    public void resetBalanceLiquidated() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        if (!GlobalState.globalLiquidation) {
            return;
        }

        if (evmeRoService.getBalanceForActiveMarket() != 0) {
            TestModeBalanceEntity balance = new TestModeBalanceEntity(EvmeRoService.getActiveMarket(), new CompleteBalance("", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, null));
            repositoryService.saveTestModeBalance(balance);
        }
    }

    @Scheduled(initialDelay = 15000, fixedDelay = 60000)
    public void stopOnIdle() {
        // The idle shutdown applies only while the system is still in initial setup.
        if (!GlobalState.isInitialSetup()) {
            return;
        }

        // The first run that finds no timer starts the two-hour clock.
        if (GlobalState.idleTimer == null) {
            GlobalState.idleTimer = Util.getDateTime();
        }

        // Checked once a minute, so the process exits within about a minute of the two-hour mark
        // measured from the timer.
        if (GlobalState.idleTimer.plusHours(2)
                .isBefore(Util.getDateTime())) {
            log.info("Shutting down idle system");
            System.exit(0);
        }
    }

    /**
     * Every 165 s after 90 s, turns recent exchange liquidation trades into sell history records.
     * It is skipped while trading is blocked and in test mode.
     */
    @Scheduled(initialDelay = 90000, fixedDelay = 165000)
    public void registerLiquidations() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        if (evmeRoService.isTestMode()) {
            return;
        }

        try {
            // Reads up to 50 sell history entries filtered on "LIQUIDATION", newest sold date
            // first, as the base for the already-recorded check.
            List<PositionHistoryEntity> lastRegisteredLiquidations = repositoryService.findHistoryPage(HistoryType.SELL_HISTORY, EvmeRoService.getActiveMarket(), "LIQUIDATION", SortField.SOLDDATE, SortOrder.DESCENDING, 50, 1);

            // order numbers that we already registered as liquidations
            List<String> registeredLiquidationOrders = repositoryService.resolveHistoryEntities(lastRegisteredLiquidations).stream()
                    .filter(pos -> pos.getSellStrategies().stream().anyMatch(sd -> StringUtils.containsIgnoreCase(sd.getName(), "LIQUIDATION")))
                    .map(PositionHistoryEntity::getSoldOrderNumber)
                    .collect(Collectors.toList());

            // Liquidation trades from the exchange, grouped by currency pair.
            Map<String, List<TradeHistory>> tradeHistories = evmeRoService.getTradeHistory("LIQ", "ALL");

            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                // Only pairs whose base currency is the active market are processed.
                if (!EvmeRoService.getActiveMarket().equals(Util.getBaseCurrency(currencyPair))) {
                    continue;
                }

                // A liquidation closes a short with a buy and a long with a sell, so only trades
                // on the closing side count.
                String orderSide = EvmeRoService.isShorting() ? "buy" : "sell";

                // Trades whose order number is already recorded, or that are on the wrong side,
                // are dropped.
                List<TradeHistory> tradeHistory = tradeHistories.getOrDefault(currencyPair, Collections.emptyList()).stream()
                        .filter(trade -> !registeredLiquidationOrders.contains(trade.getOrderNumber()))
                        .filter(trade -> trade.getType().equals(orderSide))
                        .collect(Collectors.toList());

                if (tradeHistory.size() == 0) {
                    continue;
                }

                // The buy history entry with the latest last-bought date supplies the average
                // price, margin mode and leverage; pairs without buy history are skipped.
                PositionHistoryEntity lastBuyHistoryItem = repositoryService.getHistory(HistoryType.BUY_HISTORY, currencyPair)
                        .stream()
                        .max(Comparator.comparing(PositionHistoryEntity::getLastBoughtDate))
                        .orElse(null);

                if (lastBuyHistoryItem == null) {
                    continue;
                }

                for (TradeHistory entry : tradeHistory) {
                    // Trades more than 6 hours old are ignored.
                    if (entry.getDate().isBefore(Util.getDateTime().minusHours(6))) {
                        continue;
                    }

                    log.info("Liquidation last buy history item {} ({})- avgPrice: {} -- Crossed: {} -- leverage: {}", lastBuyHistoryItem.getCurrencyPair(), lastBuyHistoryItem.getLastBuyOrderNumber(), lastBuyHistoryItem.getAvgPrice(), lastBuyHistoryItem.isCrossMargin(), lastBuyHistoryItem.getLeverage());

                    double purchaseAverage = lastBuyHistoryItem.getAvgPrice();
                    double soldPrice = entry.getLiqPrice().doubleValue();
                    double soldAmount = entry.getAmount().doubleValue();
                    boolean margin = lastBuyHistoryItem.isCrossMargin();
                    BigDecimal leverage = lastBuyHistoryItem.getLeverage();
                    // The cost passed in is average price times amount: an average of 100 and an
                    // amount of 2 give 200. Profit then comes from that average, the liquidation
                    // price, and the calculator's fee and leverage.
                    AverageCalculator calculator = AverageCalculator.generate(purchaseAverage, soldAmount, purchaseAverage * soldAmount, margin, leverage);
                    double profit = StrategyRunnerHelper.calculateProfitPercent(purchaseAverage, soldPrice, calculator.getFee().doubleValue(), calculator.getLeverage().doubleValue());

                    PositionHistoryEntity posHistory = new PositionHistoryEntity();
                    posHistory.setHistoryType(HistoryType.SELL_HISTORY);
                    posHistory.setSoldAmount(entry.getAmount().doubleValue());
                    posHistory.setSoldDate(entry.getDate());
                    posHistory.setCurrencyPair(currencyPair);
                    posHistory.setProfit(profit);
                    posHistory.setOrderbookProfit(0);
                    // The LIQUIDATION strategy name and the order number set below are exactly
                    // what the check at the top of the next run matches, which keeps a trade from
                    // being recorded twice.
                    posHistory.getSellStrategies().add(new StrategyDataEntity(TradeSide.SELL, "LIQUIDATION"));
                    posHistory.setCurrentPrice(soldPrice);
                    posHistory.setAverageCalculator(calculator);
                    posHistory.setSoldOrderNumber(entry.getOrderNumber());
                    posHistory.setOldBalance(0);
                    posHistory.setShorting(evmeRoService.isShorting());
                    posHistory.setTCV(0d);

                    repositoryService.saveHistory(HistoryType.SELL_HISTORY, posHistory);

                    String message = currencyPair + " Liquidation recorded";

                    String hash = "LIQUIDATION" + currencyPair;

                    // At most one notification per pair within the throttle's limit of 5, even
                    // when several trades are recorded.
                    if (DisplayThrottle.tryNotifyLogged(hash, message, 5, log)) {
                        EvmeRoService.addNotification(message);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error registering liquidation", e);
        }
    }

    /**
     * Every 130 s after 350 s, records exchange funding fees as history. It runs only on leverage
     * exchanges outside test mode and while trading is not blocked.
     */
    @Scheduled(initialDelay = 350000, fixedDelay = 130000)
    public void registerFundingFee() {
        if (EvmeRoService.isTradingBlocked()) {
            return;
        }

        if (!evmeRoService.isLeverageExchange()) {
            return;
        }

        if (evmeRoService.isTestMode()) {
            return;
        }

        try {
            // Transaction ids of funding fees already in history, read from a 400-entry page; they
            // are stored in the sold order number field, as set below.
            List<String> recordedFundingFeeTranIds = repositoryService.getHistoryPage(HistoryType.FUNDING_FEE, 400, 0).stream()
                    .map(PositionHistoryEntity::getSoldOrderNumber)
                    .collect(Collectors.toList());
            List<IncomeInfo> fundingFees = evmeRoService.getFundingFees();

            // A null list from the exchange ends the run.
            if (fundingFees == null) {
                return;
            }

            List<IncomeInfo> unrecordedFundingFees = fundingFees.stream()
                    .filter(fee -> !recordedFundingFeeTranIds.contains(fee.getTranId()))
                    .collect(Collectors.toList());

            if (unrecordedFundingFees.size() == 0) {
                return;
            }

            // Positions from the pairs, DCA and watch-mode categories together decide which
            // symbols count as held.
            Set<PositionEntity> known = repositoryService.getPositions(PairCategory.PAIRS);
            known.addAll(repositoryService.getPositions(PairCategory.DCA));
            known.addAll(repositoryService.getPositions(PairCategory.WATCH_MODE));

            for (IncomeInfo feeEntry : unrecordedFundingFees) {
                if (!EvmeRoService.getActiveMarket().equals(Util.getBaseCurrency(feeEntry.getSymbol()))) {
                    continue;
                }

                // Fee times are treated as epoch seconds; fees older than 24 hours are skipped.
                if (feeEntry.getTime() < Util.getDateTime().minusHours(24).toEpochSecond(ZoneOffset.UTC)) {
                    continue;
                }

                if (known.stream().noneMatch(e -> e.getCurrencyPair().equalsIgnoreCase(feeEntry.getSymbol()))) {
                    continue;
                }

                PositionEntity position = known.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(feeEntry.getSymbol()))
                        .findFirst()
                        .orElse(null);

                // position should be known and opened earlier than this funding fee
                if (position == null || position.getFirstBoughtDate() == null) {
                    continue;
                }

                // A fee timed before the position's first buy belongs to an earlier position and
                // is skipped.
                if (position.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC) > feeEntry.getTime()) {
                    continue;
                }

                // On the two futures exchanges, a fee is kept only if its sign fits the funding
                // rate and side. A long with a positive rate keeps only incomes of zero or less, a
                // long with a negative rate only zero or more, and shorts the reverse. A null rate
                // skips this filter.
                if (evmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES) || evmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
                    Ticker ticker = evmeRoService.getTickers().get(position.getCurrencyPair());

                    if (ticker.getFundingRate() != null && EvmeRoService.isShorting() && ticker.getFundingRate().doubleValue() < 0 && feeEntry.getIncome().doubleValue() > 0) {
                        continue;
                    }

                    if (ticker.getFundingRate() != null && EvmeRoService.isShorting() && ticker.getFundingRate().doubleValue() > 0 && feeEntry.getIncome().doubleValue() < 0) {
                        continue;
                    }

                    if (ticker.getFundingRate() != null && !EvmeRoService.isShorting() && ticker.getFundingRate().doubleValue() < 0 && feeEntry.getIncome().doubleValue() < 0) {
                        continue;
                    }

                    if (ticker.getFundingRate() != null && !EvmeRoService.isShorting() && ticker.getFundingRate().doubleValue() > 0 && feeEntry.getIncome().doubleValue() > 0) {
                        continue;
                    }
                }

                // The record stores the fee as both amount and cost, with amount 1, zero price and
                // zero profit, dated at the fee's UTC second.
                double fundingFee = feeEntry.getIncome().doubleValue();

                PositionHistoryEntity posHistory = new PositionHistoryEntity();
                posHistory.setHistoryType(HistoryType.FUNDING_FEE);
                posHistory.setSoldAmount(1);
                posHistory.setSoldDate(LocalDateTime.ofEpochSecond(feeEntry.getTime(), 0, ZoneOffset.UTC));
                posHistory.setCurrencyPair(feeEntry.getSymbol());
                posHistory.setProfit(0d);
                posHistory.setOrderbookProfit(0);
                posHistory.getSellStrategies().add(new StrategyDataEntity(TradeSide.SELL, "FUNDINGFEE"));
                posHistory.setCurrentPrice(0d);
                posHistory.setAverageCalculator(AverageCalculator.generate(0, fundingFee, fundingFee, false, BigDecimal.ZERO));
                posHistory.setSoldOrderNumber(feeEntry.getTranId());
                posHistory.setOldBalance(0);
                posHistory.setShorting(evmeRoService.isShorting());
                posHistory.setTCV(0d);

                repositoryService.saveHistory(HistoryType.FUNDING_FEE, posHistory);

                String message = feeEntry.getSymbol() + " Funding fee recorded";

                String hash = "FUNDING" + feeEntry.getSymbol();

                // The notice is only logged through the throttle and is not added to the
                // notification list.
                DisplayThrottle.tryNotifyLogged(hash, message, 5, log);

                // A 5 s pause follows each saved fee, so ten new fees hold this run for at least
                // 50 s, and fixedDelay postpones the next run until it ends; an interrupt is
                // logged and the loop continues.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    log.error("Funding fee sleep", ex);
                }
            }
        } catch (Exception e) {
            log.error("Error recording funding fee", e);
        }
    }

    /**
     * Every minute, even during initial setup, it overwrites the properties file data/details with
     * the context path, port, process id, last update time in seconds, managed flag, site name,
     * SSL flag and setup state.
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 60000)
    public void updateBotDetails() {
        ApplicationPid pid = new ApplicationPid();

        Properties properties = new Properties();

        properties.put("context", GlobalState.contextPath);
        properties.put("port", GlobalState.port + "");
        properties.put("process", pid.toString());
        properties.put("lastUpdate", "" + Util.getDateTimeSeconds());
        properties.put("managed", "" + StringUtils.isNotBlank(GlobalState.managerToken));
        properties.put("siteName", appPropertiesUtil.getSitename());
        properties.put("sslEnabled", String.valueOf(appPropertiesUtil.isSslEnabled()));
        properties.put("initialSetup", String.valueOf(GlobalState.isInitialSetup()));

        try (OutputStream out = new FileOutputStream("data/details")) {
            properties.store(out, null);
        } catch (IOException e) {
            // A write failure, such as a missing data directory, is only logged and retried next
            // minute.
            log.error(e);
        }
    }

    /**
     * Every 30 s outside initial setup, it refreshes GlobalState.fiatExchangeRate from the tether
     * price in the configured currency.
     */
    @Scheduled(initialDelay = 5000, fixedDelay = 30000)
    public void updateExchangeRate() {
        if (GlobalState.isInitialSetup()) {
            return;
        }

        try {
            String currency = appPropertiesUtil.getCurrency();

            if (StringUtils.isNotBlank(currency)) {
                // The currency is sent as configured, but the response field is looked up
                // lowercased: "EUR" reads tether.eur from the JSON.
                String json = HTTPClientManager.getHttp(Constants.getCoinGeckoPriceUrl() + "ids=TETHER&vs_currencies=" + appPropertiesUtil.getCurrency(), Collections.emptyList());
                JsonObject jsonObject = GsonProvider.getGson().fromJson(json, JsonObject.class);

                GlobalState.fiatExchangeRate =  jsonObject.get("tether").getAsJsonObject().get(currency.toLowerCase(Locale.ROOT)).getAsDouble();
            } else {
                // Without a configured currency the rate is 1, so amounts are left unconverted.
                GlobalState.fiatExchangeRate = 1;
            }
        } catch (Exception e) {
            // Only errors whose message mentions a connection reset are logged; every other
            // failure is silent, and the previous rate stays in place.
            if (StringUtils.containsIgnoreCase(e.getMessage(), "connection reset")) {
                log.error("Error fetching exchangeRate {}", e.getMessage());
            }
        }
    }
}
