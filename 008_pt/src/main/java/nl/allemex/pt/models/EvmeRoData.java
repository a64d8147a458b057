/*
 * Holds trading logs, order histories, test-mode exchange state, stored averages and processed
 * signals in memory, and turns them into JSON. It also carries the one-off steps that move this
 * data into the repository. migrateFiles moves legacy working-directory entries under data/.
 * migrateToDB writes the sell, buy and DCA backup logs plus a general-data record at migration
 * version 0. migrateVersion1 writes pending orders, test-mode state, order results and stored
 * averages, and migrateVersion13 backfills sold dates on stored sell rows. toJson and
 * addProcessedSignal lock the same monitor, and every collection is a concurrent type, so
 * iterating one while another thread adds to it does not throw.
 */
package nl.allemex.pt.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OpenOrder;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StoredAverageEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.entities.TestModeOpenOrderEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.GsonUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.HistoryType;
import nl.allemex.pt.utils.enums.LogType;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EvmeRoData implements Serializable {

    private static final Logger log = LogManager.getLogger(EvmeRoData.class);

    /**
     * Default value; migrateToDB writes the same not-found text when the supplied JSON has no
     * selectedConfig key.
     */
    private String selectedConfig = "not-found";

    /**
     * The log lists are CopyOnWriteArrayList, so Gson and the migration loops iterate a snapshot
     * while other threads append entries.
     */
    private List<SellMonitoringData> sellLogData = new CopyOnWriteArrayList<>();
    private List<MonitoringData> buyLogData = new CopyOnWriteArrayList<>();
    private List<GainMonitoringData> gainLogData = new CopyOnWriteArrayList<>();
    private List<GainMonitoringData> watchModeLogData = new CopyOnWriteArrayList<>();
    private List<GainMonitoringData> pendingLogData = new CopyOnWriteArrayList<>();
    private List<MonitoringData> bbBuyLogData = new CopyOnWriteArrayList<>();
    private List<GainMonitoringData> dustLogData = new CopyOnWriteArrayList<>();
    /**
     * The DCA logs are ConcurrentHashMap key sets, so entries equal by DCAMonitoringData's equals
     * and hashCode collapse into one and iteration order is not defined.
     */
    private Set<DCAMonitoringData> dcaLogData = ConcurrentHashMap.newKeySet();
    private Set<DCAMonitoringData> dcaBackupLogData = ConcurrentHashMap.newKeySet();

    private List<String> pendingOrderTradeHistory = new CopyOnWriteArrayList<>();

    private List<MonitoringData> gainBuyLogData = new CopyOnWriteArrayList<>();

    /**
     * migrateVersion1 saves each of these again and flags an order as a new DCA order when its
     * number also appears in newDCABuyOrdersHistory.
     */
    private List<ExtendedOrderResult> orderHistory = new CopyOnWriteArrayList<>();
    private List<ExtendedPendingOrderResult> pendingOrderHistory = new CopyOnWriteArrayList<>();
    private List<String> newDCABuyOrdersHistory = new CopyOnWriteArrayList<>();

    /**
     * Test-mode state is keyed by String; migrateVersion1 passes each key unchanged into the
     * matching entity constructor along with the value.
     */
    private Map<String, CompleteBalance> testModeBalanceMap = new ConcurrentHashMap<>();
    private Map<String, List<TradeHistory>> testModeTradeHistoryMap = new ConcurrentHashMap<>();
    private Map<String, List<OpenOrder>> testModePendingMap = new ConcurrentHashMap<>();
    /**
     * migrateVersion1 appends a suffix to each entry's bought price order ID before saving it.
     */
    private Map<String, StoredAverage> storedAverageMap = new ConcurrentHashMap<>();

    private List<TradeSignal> processedSignals = new CopyOnWriteArrayList<>();

    /**
     * Gives the same result as toJson with GsonUtil's floating-point Gson, so it returns an empty
     * string when every attempt fails.
     */
    @Override
    public String toString() {
        return this.toJson(GsonUtil.getGsonFloatingPoint());
    }

    /**
     * Serializes while holding this object's lock and retries when Gson or the parse check throws
     * a RuntimeException. It makes at most five attempts, 200 ms apart. The result is the first
     * string that parses as a JSON object, or an empty string if all five attempts failed.
     */
    public String toJson(Gson gson) {
        String jsonStringTrimmed = "";
        boolean exception = false;
        int iterator = 0;
        JsonParser parser = new JsonParser();
        do {
            try {
                // Holding the monitor keeps addProcessedSignal, which locks the same object, from
                // running during serialization.
                synchronized (this) {
                    String jsonString = gson.toJson(this);
                    // parse once to make sure the serialized output is valid JSON
                    parser.parse(jsonString).getAsJsonObject();
                    // Only reached after the parse check passed, so a string that failed to parse
                    // never becomes the result.
                    jsonStringTrimmed = jsonString;
                    // Clearing the flag after a successful retry ends the loop. Without it, a
                    // success after a failure would keep looping, because only failures raise the
                    // attempt count.
                    if (exception) {
                        exception = false;
                    }
                }
            } catch (RuntimeException re) {
                try {
                    // Pauses 200 ms before the next attempt.
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    // Restores the interrupt status rather than dropping it; the loop still goes
                    // on to the next attempt.
                    Thread.currentThread().interrupt();
                }
                exception = true;
                iterator++;
            }
        } while ((exception != false) && iterator < 5);
        return jsonStringTrimmed;
    }

    /**
     * Locks the same monitor as toJson, so an add waits while a serialization is running.
     */
    public synchronized void addProcessedSignal(TradeSignal signal) {
        this.processedSignals.add(signal);
    }

    /**
     * Runs only when the data directory did not exist and mkdirs created it; if it already exists
     * or cannot be created, nothing moves. Each legacy entry found in the working directory moves
     * under data, for example ptpw to data/ptpw. A failing Files.move throws IOException, and the
     * entries after it stay where they are.
     */
    public void migrateFiles() throws IOException {
        File dir = new File("data");
        if (dir.exists() || !dir.mkdirs()) {
            return;
        }

        File ptpw = new File("ptpw");
        if (ptpw.exists()) {
            Files.move(ptpw.toPath(), Paths.get("data/" + ptpw.getPath()));
        }
        File ptpwMonitor = new File("ptpw-monitor");
        if (ptpwMonitor.exists()) {
            Files.move(ptpwMonitor.toPath(), Paths.get("data/" + ptpwMonitor.getPath()));
        }
        File offlineData = new File("offlineData");
        if (offlineData.exists()) {
            Files.move(offlineData.toPath(), Paths.get("data/" + offlineData.getPath()));
        }
        File ptData = new File("EvmeRoData.json");
        if (ptData.exists()) {
            Files.move(ptData.toPath(), Paths.get("data/" + ptData.getPath()));
        }
        File ptDataBackup = new File("EvmeRoData.json.backup");
        if (ptDataBackup.exists()) {
            Files.move(ptDataBackup.toPath(), Paths.get("data/" + ptDataBackup.getPath()));
        }
        File backup = new File("backup");
        if (backup.exists()) {
            Files.move(backup.toPath(), Paths.get("data/" + backup.getPath()));
        }
        File orderSettings = new File("ordersettings");
        if (orderSettings.exists()) {
            Files.move(orderSettings.toPath(), Paths.get("data/" + orderSettings.getPath()));
        }
    }

    /**
     * Copies the in-memory logs into the repository, one entity per entry. Sell log entries go to
     * SELL_HISTORY and buy log entries to BUY_HISTORY. DCA backup entries become PositionEntity
     * rows saved through saveLog under DCABACKUP. Each entity gets fresh StrategyDataEntity copies
     * of its strategy lists. Last, it saves the general-data record holding both passwords, the
     * current version and migration version 0.
     */
    public void migrateToDB(RepositoryService repositoryService, String password, String monitorPassword, final JsonObject evmeRoJson) {
        for (SellMonitoringData sellData : sellLogData) {
            final PositionHistoryEntity positionHistory = new PositionHistoryEntity();
            positionHistory.setSoldAmount(sellData.getSoldAmount());
            positionHistory.setSoldDate(sellData.getDateValue());
            positionHistory.setCurrencyPair(sellData.getMarket());
            // Uses the order book profit when it is positive, otherwise the plain profit. Example:
            // orderbookProfit 2.0 saves 2.0, while orderbookProfit 0 or -1.0 with profit 1.5 saves
            // 1.5. migrateVersion13 repeats this rule when matching rows.
            positionHistory.setProfit(sellData.getOrderbookProfit() > 0 ? sellData.getOrderbookProfit() : sellData.getProfit());
            positionHistory.setOrderbookProfit(sellData.getOrderbookProfit());
            positionHistory.setAverageCalculator(sellData.getAverageCalculator());
            positionHistory.setCurrentPrice(sellData.getCurrentPrice());
            positionHistory.setOldBalance(sellData.getOldBalance());
            positionHistory.setTCV(sellData.getTCV());
            positionHistory.setAverageCalculator(sellData.getAverageCalculator());
            positionHistory.setBoughtTimes(sellData.getBoughtTimes());

            // Every strategy value is copied into a new entity, which is added to this row's sell
            // strategy list before saveHistory is called.
            for (StrategyData sellData2 : sellData.getSellStrategies()) {
                final StrategyDataEntity strategyData = new StrategyDataEntity();
                strategyData.setType(sellData2.getType());
                strategyData.setName(sellData2.getName());
                strategyData.setEntryValue(sellData2.getEntryValue());
                strategyData.setEntryValueLimit(sellData2.getEntryValueLimit());
                strategyData.setTriggerValue(sellData2.getTriggerValue());
                strategyData.setCurrentValue(sellData2.getCurrentValue());
                strategyData.setCurrentValuePercentage(sellData2.getCurrentValuePercentage());
                strategyData.setDecimals(sellData2.getDecimals());
                strategyData.setPositive(sellData2.getPositive());
                positionHistory.getSellStrategies().add(strategyData);
            }
            repositoryService.saveHistory(HistoryType.SELL_HISTORY, positionHistory);
        }

        for (MonitoringData buyData : buyLogData) {
            final PositionHistoryEntity positionHistory = new PositionHistoryEntity();
            // A buy log entry has only one buy date, so it fills both the first and the last
            // bought date.
            positionHistory.setFirstBoughtDate(buyData.getBuyDate());
            positionHistory.setLastBoughtDate(buyData.getBuyDate());
            positionHistory.setLastBuyOrderNumber(buyData.getOrderNumber());
            positionHistory.setType(buyData.getType());
            positionHistory.setVolume(buyData.getVolume());
            positionHistory.setCurrencyPair(buyData.getMarket());
            positionHistory.setProfit(buyData.getOrderbookProfit() > 0 ? buyData.getOrderbookProfit() : buyData.getProfit());
            positionHistory.setOrderbookProfit(buyData.getOrderbookProfit());
            positionHistory.setAverageCalculator(buyData.getAverageCalculator());
            positionHistory.setCurrentPrice(buyData.getCurrentPrice());
            positionHistory.setBoughtTimes(buyData.getBoughtTimes());

            for (StrategyData buyData2 : buyData.getBuyStrategies()) {
                final StrategyDataEntity strategyData = new StrategyDataEntity();
                strategyData.setType(buyData2.getType());
                strategyData.setName(buyData2.getName());
                strategyData.setEntryValue(buyData2.getEntryValue());
                strategyData.setEntryValueLimit(buyData2.getEntryValueLimit());
                strategyData.setTriggerValue(buyData2.getTriggerValue());
                strategyData.setCurrentValue(buyData2.getCurrentValue());
                strategyData.setCurrentValuePercentage(buyData2.getCurrentValuePercentage());
                strategyData.setDecimals(buyData2.getDecimals());
                strategyData.setPositive(buyData2.getPositive());
                positionHistory.getBuyStrategies().add(strategyData);
            }
            repositoryService.saveHistory(HistoryType.BUY_HISTORY, positionHistory);
        }

        // Only the backup DCA set is read here. Its entries become PositionEntity rows that also
        // carry the buy profit.
        for (DCAMonitoringData dcaData : dcaBackupLogData) {
            final PositionEntity positionHistory = new PositionEntity();
            positionHistory.setFirstBoughtDate(dcaData.getBuyDate());
            positionHistory.setLastBoughtDate(dcaData.getBuyDate());
            positionHistory.setLastBuyOrderNumber(dcaData.getOrderNumber());
            positionHistory.setType(dcaData.getType());
            positionHistory.setVolume(dcaData.getVolume());
            positionHistory.setCurrencyPair(dcaData.getMarket());
            positionHistory.setProfit(dcaData.getOrderbookProfit() > 0 ? dcaData.getOrderbookProfit() : dcaData.getProfit());
            positionHistory.setOrderbookProfit(dcaData.getOrderbookProfit());
            positionHistory.setAverageCalculator(dcaData.getAverageCalculator());
            positionHistory.setCurrentPrice(dcaData.getCurrentPrice());
            positionHistory.setBoughtTimes(dcaData.getBoughtTimes());
            positionHistory.setBuyProfit(dcaData.getBuyProfit());

            // DCA entries carry both buy and sell strategy lists; each one is copied into the
            // matching list on the entity.
            for (StrategyData sellData2 : dcaData.getBuyStrategies()) {
                final StrategyDataEntity strategyData = new StrategyDataEntity();
                strategyData.setType(sellData2.getType());
                strategyData.setName(sellData2.getName());
                strategyData.setEntryValue(sellData2.getEntryValue());
                strategyData.setEntryValueLimit(sellData2.getEntryValueLimit());
                strategyData.setTriggerValue(sellData2.getTriggerValue());
                strategyData.setCurrentValue(sellData2.getCurrentValue());
                strategyData.setCurrentValuePercentage(sellData2.getCurrentValuePercentage());
                strategyData.setDecimals(sellData2.getDecimals());
                strategyData.setPositive(sellData2.getPositive());
                positionHistory.getBuyStrategies().add(strategyData);
            }

            for (StrategyData sellData2 : dcaData.getSellStrategies()) {
                final StrategyDataEntity strategyData = new StrategyDataEntity();
                strategyData.setType(sellData2.getType());
                strategyData.setName(sellData2.getName());
                strategyData.setEntryValue(sellData2.getEntryValue());
                strategyData.setEntryValueLimit(sellData2.getEntryValueLimit());
                strategyData.setTriggerValue(sellData2.getTriggerValue());
                strategyData.setCurrentValue(sellData2.getCurrentValue());
                strategyData.setCurrentValuePercentage(sellData2.getCurrentValuePercentage());
                strategyData.setDecimals(sellData2.getDecimals());
                strategyData.setPositive(sellData2.getPositive());
                positionHistory.getSellStrategies().add(strategyData);
            }
            repositoryService.saveLog(LogType.DCABACKUP, positionHistory);
        }

        // The general-data record always uses the fixed id EvmeRoData.
        final GeneralDataEntity positionHistory = new GeneralDataEntity();
        positionHistory.setId("EvmeRoData");
        positionHistory.setLastVersion(Util.getVersion());
        // Falls back to not-found when no JSON is passed or the JSON has no selectedConfig key; a
        // key that is present is read as a string.
        positionHistory.setSelectedConfig("not-found");
        if (evmeRoJson != null) {
            if (evmeRoJson.has("selectedConfig")) {
                positionHistory.setSelectedConfig(evmeRoJson.get("selectedConfig").getAsString());
            }
        }
        positionHistory.setPassword(password);
        positionHistory.setMonitorPassword(monitorPassword);
        positionHistory.setMigrationVersion(0);
        repositoryService.saveGeneralData(positionHistory);
    }

    /**
     * Second migration step. Each pending order is first saved as a PENDING_HISTORY row, and the
     * entity returned by saveHistory is passed to saveOrderResult along with the order's result.
     * Test-mode balances are saved one per map entry. Trade histories and open orders are gathered
     * into one list per key and saved as a batch.
     */
    public void migrateVersion1(RepositoryService repositoryService) {
        for (final ExtendedPendingOrderResult pendingOrder : pendingOrderHistory) {
            final GainMonitoringData pendingData = pendingOrder.getGainMonitoringData();

            final PositionHistoryEntity positionHistory = new PositionHistoryEntity();
            positionHistory.setFirstBoughtDate(pendingData.getBuyDate());
            positionHistory.setLastBoughtDate(pendingData.getBuyDate());
            positionHistory.setLastBuyOrderNumber(pendingData.getOrderNumber());
            positionHistory.setType(pendingData.getType());
            positionHistory.setVolume(pendingData.getVolume());
            positionHistory.setCurrencyPair(pendingData.getMarket());
            positionHistory.setProfit(pendingData.getOrderbookProfit() > 0 ? pendingData.getOrderbookProfit() : pendingData.getProfit());
            positionHistory.setOrderbookProfit(pendingData.getOrderbookProfit());
            positionHistory.setAverageCalculator(pendingData.getAverageCalculator());
            positionHistory.setCurrentPrice(pendingData.getCurrentPrice());
            positionHistory.setBoughtTimes(pendingData.getBoughtTimes());

            for (StrategyData strategyData : pendingData.getBuyStrategies()) {
                final StrategyDataEntity entity = new StrategyDataEntity();
                entity.setType(strategyData.getType());
                entity.setName(strategyData.getName());
                entity.setEntryValue(strategyData.getEntryValue());
                entity.setEntryValueLimit(strategyData.getEntryValueLimit());
                entity.setTriggerValue(strategyData.getTriggerValue());
                entity.setCurrentValue(strategyData.getCurrentValue());
                entity.setCurrentValuePercentage(strategyData.getCurrentValuePercentage());
                entity.setDecimals(strategyData.getDecimals());
                entity.setPositive(strategyData.getPositive());
                positionHistory.getBuyStrategies().add(entity);
            }

            final PositionHistoryEntity savedHistory = repositoryService.saveHistory(HistoryType.PENDING_HISTORY, positionHistory);

            // Narrows the extended result to a plain OrderResult with the same order number,
            // trades, unfilled amount, error and done flag.
            final OrderResult newOrderResult = new OrderResult(pendingOrder.getOrderNumber(), pendingOrder.getResultingTrades(), pendingOrder.getAmountUnfilled(), pendingOrder.getError(), pendingOrder.isDone());
            repositoryService.saveOrderResult(newOrderResult, savedHistory, pendingOrder.getType(), pendingOrder.getCurrencyPair());
        }

        for (Map.Entry<String, CompleteBalance> balanceEntry : testModeBalanceMap.entrySet()) {
            final TestModeBalanceEntity testModeBalanceEntity = new TestModeBalanceEntity(balanceEntry.getKey(), balanceEntry.getValue());
            repositoryService.saveTestModeBalance(testModeBalanceEntity);
        }

        for (Map.Entry<String, List<TradeHistory>> tradeHistoryEntry : testModeTradeHistoryMap.entrySet()) {
            final List<TestModeTradeHistoryEntity> tradeHistoryEntities = new ArrayList<>();
            for (TradeHistory tradeHistory : tradeHistoryEntry.getValue()) {
                final TestModeTradeHistoryEntity entity = new TestModeTradeHistoryEntity(tradeHistoryEntry.getKey(), tradeHistory);
                tradeHistoryEntities.add(entity);
            }
            repositoryService.saveTradeHistory(tradeHistoryEntities);
        }

        for (Map.Entry<String, List<OpenOrder>> pendingOrderEntry : testModePendingMap.entrySet()) {
            final List<TestModeOpenOrderEntity> testModeOpenOrders = new ArrayList<>();
            for (OpenOrder pendingOrder : pendingOrderEntry.getValue()) {
                final TestModeOpenOrderEntity entity = new TestModeOpenOrderEntity(pendingOrderEntry.getKey(), pendingOrder);
                testModeOpenOrders.add(entity);
            }
            repositoryService.savePendingOrders(testModeOpenOrders);
        }

        for (final ExtendedOrderResult orderResult : orderHistory) {
            final OrderResult newOrderResult = new OrderResult(orderResult.getOrderNumber(), orderResult.getResultingTrades(), orderResult.getAmountUnfilled(), orderResult.getError(), orderResult.isDone());
            // contains scans the list, so this loop costs the number of orders times the number of
            // recorded new DCA order numbers.
            final boolean isNewOrderForDca = newDCABuyOrdersHistory.contains(orderResult.getOrderNumber());
            repositoryService.saveOrderResultForDca(newOrderResult, orderResult.type, orderResult.currencyPair, isNewOrderForDca);
        }

        for (Map.Entry<String, StoredAverage> storedAverageEntry : storedAverageMap.entrySet()) {
            // Appends -SETBOUGHTPRICE to the stored order ID, so 123 becomes 123-SETBOUGHTPRICE.
            // The StoredAverage inside the map is changed as well, not only the saved entity.
            storedAverageEntry.getValue().setBoughtPriceOrderId(storedAverageEntry.getValue().getBoughtPriceOrderId() + "-SETBOUGHTPRICE");
            repositoryService.saveStoredAverage(new StoredAverageEntity(storedAverageEntry.getKey(), storedAverageEntry.getValue()));
        }

    }

    /**
     * Backfills sold dates on stored sell history rows, and returns at once when the given
     * entity's migration version is already at or above newVersion. SELL_HISTORY is loaded once.
     * For each sell log entry, it picks the first stored row with the same market whose TCV, sold
     * amount and profit are equal after Util.roundToEightDecimals. Profit follows the same order
     * book rule as migrateToDB, so it compares against the value that method saved. A row with no
     * match stays untouched.
     */
    public void migrateVersion13(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int newVersion) {
        if (generalDataEntity.getMigrationVersion() >= newVersion) {
            return;
        }

        final Set<PositionHistoryEntity> sellHistoryEntities = repositoryService.getHistory(HistoryType.SELL_HISTORY);
        for (final SellMonitoringData sellData : sellLogData) {
            try {
                Optional<PositionHistoryEntity> historyEntity = sellHistoryEntities.stream()
                        .filter(he -> StringUtils.equals(he.getCurrencyPair(), sellData.getMarket()))
                        .filter(he -> Util.roundToEightDecimals(he.getTCV()).equals(Util.roundToEightDecimals(sellData.getTCV())))
                        .filter(he -> Util.roundToEightDecimals(he.getSoldAmount()).equals(Util.roundToEightDecimals(sellData.getSoldAmount())))
                        .filter(he -> Util.roundToEightDecimals(he.getProfit()).equals(Util.roundToEightDecimals(sellData.getOrderbookProfit() > 0 ? sellData.getOrderbookProfit() : sellData.getProfit())))
                        .findFirst();

                if (historyEntity.isPresent()) {
                    final PositionHistoryEntity positionHistoryEntity = historyEntity.get();
                    positionHistoryEntity.setSoldDate(sellData.getDateValue());
                    repositoryService.saveHistory(HistoryType.SELL_HISTORY, positionHistoryEntity);
                }
            } catch (Exception ex) {
                // NO-OP
            }
        }

        // Only sets the version on the given entity; this method does not save it.
        generalDataEntity.setMigrationVersion(newVersion);
    }

    /**
     * Returns the live list, so callers see later additions and can change the stored signals.
     */
    public List<TradeSignal> getProcessedSignals() {
        return processedSignals;
    }

    /**
     * Replaces the list reference; later addProcessedSignal calls add to the new list.
     */
    public void setProcessedSignals(List<TradeSignal> processedSignals) {
        this.processedSignals = processedSignals;
    }

}
