/*
 * Serializable holder of the bot's runtime state: monitoring lists for each trade stage, DCA
 * entries per market, order histories, and simulated balances, open orders and trades for test
 * mode. Every collection starts as a copy-on-write list or a concurrent map or set, so readers can
 * iterate while other threads append, and fixFieldTypes restores those types after collections are
 * replaced. toJson serialises the whole object while holding its own lock, which is the same lock
 * the order-history methods use. The migrate methods convert legacy order numbers and move old
 * files into a data folder.
 */
package nl.allemex.pt.models;

import com.google.gson.Gson;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.allemex.pt.utils.JsonUtil;
import nl.allemex.pt.utils.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EvmeRoData implements Serializable {

    private static final Logger log = LogManager.getLogger(EvmeRoData.class);
    /**
     * Default name reported until a configuration is set; it is serialised along with the
     * collections.
     */
    private String selectedConfig = "not-found";
    private List<SellMonitoringData> sellLogData = new CopyOnWriteArrayList<>();
    private List<MonitoringData> buyLogData = new CopyOnWriteArrayList<>();
    private List<GainMonitoringData> gainLogData = new CopyOnWriteArrayList<>();
    private List<GainMonitoringData> watchModeLogData = new CopyOnWriteArrayList<>();
    private List<GainMonitoringData> pendingLogData = new CopyOnWriteArrayList<>();
    /**
     * When entries are added only through saveDCAdata it holds at most one entry per market,
     * because that method drops the old entry for the same market first.
     */
    private Set<DCAMonitoringData> dcaLogData = ConcurrentHashMap.newKeySet();
    /**
     * Kept to one entry per market by backupDCAdata in the same way.
     */
    private Set<DCAMonitoringData> dcaBackupLogData = ConcurrentHashMap.newKeySet();
    private List<MonitoringData> bbBuyLogData = new CopyOnWriteArrayList<>();
    private List<MonitoringData> gainBuyLogData = new CopyOnWriteArrayList<>();
    /**
     * Legacy order numbers stored as integers; migrate moves them into newDCABuyOrdersHistory as
     * strings.
     */
    private List<Integer> dcaBuyOrdersHistory = new CopyOnWriteArrayList<>();
    /**
     * String order numbers of DCA buys, trimmed to the newest 100 by addDCABuyOrder.
     */
    private List<String> newDCABuyOrdersHistory = new CopyOnWriteArrayList<>();
    /**
     * Trimmed to the newest 100 results by addOrder.
     */
    private List<ExtendedOrderResult> orderHistory = new CopyOnWriteArrayList<>();
    /**
     * No cap; entries leave only through removePendingOrder or resetAllFields.
     */
    private List<ExtendedPendingOrderResult> pendingOrderHistory = new CopyOnWriteArrayList<>();
    /**
     * Order numbers, trimmed to the newest 300 by addPendingOrderTradeHistory.
     */
    private List<String> pendingOrderTradeHistory = new CopyOnWriteArrayList<>();
    private Map<String, StoredAverage> storedAverageMap = new ConcurrentHashMap<>();
    private List<GainMonitoringData> dustLogData = new CopyOnWriteArrayList<>();
    /**
     * Test-mode maps that hold simulated balances, open orders and trade history under string
     * keys.
     */
    private Map<String, CompleteBalance> testModeBalanceMap = new ConcurrentHashMap<>();
    private Map<String, List<OpenOrder>> testModePendingMap = new ConcurrentHashMap<>();
    private Map<String, List<TradeHistory>> testModeTradeHistoryMap = new ConcurrentHashMap<>();

    @Override
    public String toString() {
        // Uses JsonUtil's floating-point Gson setup, so printing or logging the object produces
        // its full JSON.
        return toJson(JsonUtil.getGsonFloatingPoint());
    }

    // retries serialization up to 5 times until the result parses as a json object
    public String toJson(Gson useGson) {
        boolean error = true;
        int tries = 0;
        JsonParser parser = new JsonParser();
        // Stays empty if all five attempts fail, so the caller gets an empty string rather than an
        // exception.
        String json = "";
        do {
            try {
                // Holding the object lock keeps the synchronized methods (addOrder,
                // addPendingOrder, removePendingOrder, resetAllFields and the history getters)
                // from running while Gson walks the fields.
                synchronized (this) {
                    String candidate = useGson.toJson(this);
                    // test that its parsible
                    parser.parse(candidate).getAsJsonObject();
                    json = candidate;
                    if (error) {
                        error = false;
                    }
                }
            } catch (RuntimeException ex) {
                // Any runtime failure counts as a failed attempt, whether Gson throws or the
                // parser rejects output that is not a JSON object. The thread then pauses 200 ms
                // before the next try, and an interrupt during the pause is swallowed.
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException ignored) {
                }
                error = true;
                tries++;
            }
        } while (error && tries < 5);
        return json;
    }

    /**
     * Replaces the backup entry for data's market. Entries for other markets are kept, any entry
     * for the same market is dropped, and then data is added. Markets must be exactly equal,
     * including case, to match.
     */
    public void backupDCAdata(DCAMonitoringData data) {
        List<DCAMonitoringData> newList = dcaBackupLogData.stream().filter(f -> !f.getMarket().equals(data.market)).collect(Collectors.toList());
        dcaBackupLogData.clear();
        dcaBackupLogData.addAll(newList);
        dcaBackupLogData.add(data);
    }

    /**
     * Applies the same replacement as backupDCAdata, but builds a new set and swaps the field
     * reference. A caller still holding the old set from getDcaLogData keeps seeing its earlier
     * contents.
     */
    public void saveDCAdata(DCAMonitoringData data) {
        Set<DCAMonitoringData> newList = dcaLogData.stream().filter(f -> !f.getMarket().equals(data.market)).collect(Collectors.toSet());
        newList.add(data);
        dcaLogData = newList;
    }

    public void removeDCAdata(Set<DCAMonitoringData> data) {
        dcaLogData = dcaLogData.stream().filter(d -> data.stream().anyMatch(f -> f.getMarket().equalsIgnoreCase(d.getMarket()))).collect(Collectors.toSet());
    }

    /**
     * Returns a copy, so callers can iterate or change it without touching the stored history.
     */
    public List<String> getNewDCABuyOrdersHistory() {
        return new CopyOnWriteArrayList<>(newDCABuyOrdersHistory);
    }

    /**
     * Appends, then trims from the front. Example: with 100 stored, a 101st gives size 101, and
     * subList(1, 101) keeps the newest 100 in a new copy-on-write list.
     */
    public void addDCABuyOrder(String orderNumber) {
        newDCABuyOrdersHistory.add(orderNumber);
        if (newDCABuyOrdersHistory.size() > 100) {
            newDCABuyOrdersHistory = new CopyOnWriteArrayList<>(newDCABuyOrdersHistory.subList(newDCABuyOrdersHistory.size() - 100, newDCABuyOrdersHistory.size()));
        }
    }

    public List<String> getPendingOrderTradeHistory() {
        return new CopyOnWriteArrayList<>(pendingOrderTradeHistory);
    }

    /**
     * Trims the same way as addDCABuyOrder but with a limit of 300, keeping the newest 300 order
     * numbers.
     */
    public void addPendingOrderTradeHistory(String orderNumber) {
        pendingOrderTradeHistory.add(orderNumber);
        if (pendingOrderTradeHistory.size() > 300) {
            pendingOrderTradeHistory = pendingOrderTradeHistory.subList(pendingOrderTradeHistory.size() - 300, pendingOrderTradeHistory.size());
        }
    }

    /**
     * Wraps the raw result with the current time, type and pair, appends it, and trims the history
     * to the newest 100. The returned object is the same instance that is stored.
     */
    public synchronized ExtendedOrderResult addOrder(OrderResult orderResult, String type, String currencyPair) {
        ExtendedOrderResult extendedOrderResult = new ExtendedOrderResult(orderResult, Util.getDateTime(), type, currencyPair);
        orderHistory.add(extendedOrderResult);
        if (orderHistory.size() > 100) {
            orderHistory = orderHistory.subList(orderHistory.size() - 100, orderHistory.size());
        }
        return extendedOrderResult;
    }

    /**
     * Returns a copy taken under the lock, so a caller never gets the list while addOrder is
     * replacing it.
     */
    public synchronized List<ExtendedOrderResult> getOrderHistory() {
        return new CopyOnWriteArrayList<>(orderHistory);
    }

    /**
     * Unlike addOrder, it applies no cap. The wrapper also stores the gain monitoring data and the
     * exchange active at this moment.
     */
    public synchronized ExtendedPendingOrderResult addPendingOrder(OrderResult orderResult, GainMonitoringData gainMonitoringData, String type, String currencyPair) {
        ExtendedPendingOrderResult extendedOrderResult = new ExtendedPendingOrderResult(orderResult, gainMonitoringData, Util.getDateTime(), type, currencyPair);
        pendingOrderHistory.add(extendedOrderResult);
        return extendedOrderResult;
    }

    public synchronized List<ExtendedPendingOrderResult> getPendingOrderHistory() {
        return new CopyOnWriteArrayList<>(pendingOrderHistory);
    }

    /**
     * Removes the first element equal to order, as List.remove defines; if none matches, nothing
     * changes.
     */
    public synchronized void removePendingOrder(ExtendedPendingOrderResult order) {
        pendingOrderHistory.remove(order);
    }

    /**
     * Appends the legacy integer order numbers to the string history as text, after any existing
     * entries. It then clears the legacy list, so repeated calls add nothing, and applies no
     * 100-entry cap.
     */
    public void migrate() {
        if (dcaBuyOrdersHistory.size() > 0) {
            dcaBuyOrdersHistory.forEach(o -> newDCABuyOrdersHistory.add(String.valueOf(o)));
            dcaBuyOrdersHistory.clear();
        }
    }

    /**
     * Acts only when the data folder does not exist and mkdirs succeeds, so legacy files are moved
     * at most once. Each listed file or folder found in the working directory moves into data/
     * under the same name. An IOException from one move skips the moves after it and propagates,
     * while the folder stays created, so later calls do nothing.
     */
    public void migrateFiles() throws IOException {
        File dataFolder = new File("data");
        if (!dataFolder.exists()) {
            if (dataFolder.mkdirs()) {
                File ptpw = new File("ptpw");
                if (ptpw.exists()) {
                    // getPath() here is the bare relative name, so the target is data/ptpw.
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
                File evmeRoData = new File("EvmeRoData.json");
                if (evmeRoData.exists()) {
                    Files.move(evmeRoData.toPath(), Paths.get("data/" + evmeRoData.getPath()));
                }
                File evmeRoDataBackup = new File("EvmeRoData.json.backup");
                if (evmeRoDataBackup.exists()) {
                    Files.move(evmeRoDataBackup.toPath(), Paths.get("data/" + evmeRoDataBackup.getPath()));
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
        }
    }

    /**
     * Empties the collections in place while holding the object lock. selectedConfig and
     * pendingOrderTradeHistory are not changed.
     */
    public synchronized void resetAllFields() {
        this.sellLogData.clear();
        this.buyLogData.clear();
        this.gainLogData.clear();
        this.watchModeLogData.clear();
        this.pendingLogData.clear();
        this.dcaLogData.clear();
        this.dcaBackupLogData.clear();
        this.bbBuyLogData.clear();
        this.gainBuyLogData.clear();
        this.dcaBuyOrdersHistory.clear();
        this.newDCABuyOrdersHistory.clear();
        this.orderHistory.clear();
        this.pendingOrderHistory.clear();
        this.storedAverageMap.clear();
        this.dustLogData.clear();
        this.testModeBalanceMap.clear();
        this.testModeTradeHistoryMap.clear();
        this.testModePendingMap.clear();
    }

    /**
     * Copies each collection into a copy-on-write list, a concurrent key set or a
     * ConcurrentHashMap, so collections set through setters regain the concurrent types the fields
     * start with. It throws if a field is null, and the map copies throw on null keys or values.
     */
    public void fixFieldTypes() {
        this.sellLogData = new CopyOnWriteArrayList<>(sellLogData);
        this.buyLogData = new CopyOnWriteArrayList<>(buyLogData);
        this.gainLogData = new CopyOnWriteArrayList<>(gainLogData);
        this.watchModeLogData = new CopyOnWriteArrayList<>(watchModeLogData);
        this.pendingLogData = new CopyOnWriteArrayList<>(pendingLogData);
        Set<DCAMonitoringData> newDcaLogData = ConcurrentHashMap.newKeySet();
        newDcaLogData.addAll(dcaLogData);
        this.dcaLogData = newDcaLogData;
        Set<DCAMonitoringData> newDcaBackupLogData = ConcurrentHashMap.newKeySet();
        newDcaBackupLogData.addAll(dcaBackupLogData);
        this.dcaBackupLogData = newDcaBackupLogData;
        this.bbBuyLogData = new CopyOnWriteArrayList<>(bbBuyLogData);
        this.gainBuyLogData = new CopyOnWriteArrayList<>(gainBuyLogData);
        this.dcaBuyOrdersHistory = new CopyOnWriteArrayList<>(dcaBuyOrdersHistory);
        this.newDCABuyOrdersHistory = new CopyOnWriteArrayList<>(newDCABuyOrdersHistory);
        this.orderHistory = new CopyOnWriteArrayList<>(orderHistory);
        this.pendingOrderHistory = new CopyOnWriteArrayList<>(pendingOrderHistory);
        this.storedAverageMap = new ConcurrentHashMap<>(storedAverageMap);
        this.dustLogData = new CopyOnWriteArrayList<>(dustLogData);
        this.testModeBalanceMap = new ConcurrentHashMap<>(testModeBalanceMap);
        this.testModeTradeHistoryMap = new ConcurrentHashMap<>(testModeTradeHistoryMap);
        this.testModePendingMap = new ConcurrentHashMap<>(testModePendingMap);
    }

    /**
     * The getters from here on return the live collections, so any change a caller makes alters
     * this object's state directly.
     */
    public List<SellMonitoringData> getSellLogData() {
        return sellLogData;
    }

    public List<MonitoringData> getBuyLogData() {
        return buyLogData;
    }

    public List<GainMonitoringData> getGainLogData() {
        return gainLogData;
    }

    public List<GainMonitoringData> getWatchModeLogData() {
        return watchModeLogData;
    }

    public List<GainMonitoringData> getPendingLogData() {
        return pendingLogData;
    }

    public Set<DCAMonitoringData> getDcaLogData() {
        return dcaLogData;
    }

    public Set<DCAMonitoringData> getDcaBackupLogData() {
        return dcaBackupLogData;
    }

    public List<MonitoringData> getBbBuyLogData() {
        return bbBuyLogData;
    }

    public List<MonitoringData> getGainBuyLogData() {
        return gainBuyLogData;
    }

    public List<Integer> getDcaBuyOrdersHistory() {
        return dcaBuyOrdersHistory;
    }

    public Map<String, StoredAverage> getStoredAverageMap() {
        return storedAverageMap;
    }

    public List<GainMonitoringData> getDustLogData() {
        return dustLogData;
    }

    public Map<String, CompleteBalance> getTestModeBalanceMap() {
        return testModeBalanceMap;
    }

    public Map<String, List<OpenOrder>> getTestModePendingMap() {
        return testModePendingMap;
    }

    public Map<String, List<TradeHistory>> getTestModeTradeHistoryMap() {
        return testModeTradeHistoryMap;
    }

    /**
     * The setters store the given collection exactly as passed; fixFieldTypes rewraps the
     * collections into concurrent types.
     */
    public void setSellLogData(List<SellMonitoringData> sellLogData) {
        this.sellLogData = sellLogData;
    }

    public void setBuyLogData(List<MonitoringData> buyLogData) {
        this.buyLogData = buyLogData;
    }

    public void setGainLogData(List<GainMonitoringData> gainLogData) {
        this.gainLogData = gainLogData;
    }

    public void setWatchModeLogData(List<GainMonitoringData> watchModeLogData) {
        this.watchModeLogData = watchModeLogData;
    }

    public void setPendingLogData(List<GainMonitoringData> pendingLogData) {
        this.pendingLogData = pendingLogData;
    }

    public void setDcaLogData(Set<DCAMonitoringData> dcaLogData) {
        this.dcaLogData = dcaLogData;
    }

    public void setDcaBackupLogData(Set<DCAMonitoringData> dcaBackupLogData) {
        this.dcaBackupLogData = dcaBackupLogData;
    }

    public void setBbBuyLogData(List<MonitoringData> bbBuyLogData) {
        this.bbBuyLogData = bbBuyLogData;
    }

    public void setGainBuyLogData(List<MonitoringData> gainBuyLogData) {
        this.gainBuyLogData = gainBuyLogData;
    }

    public void setDcaBuyOrdersHistory(List<Integer> dcaBuyOrdersHistory) {
        this.dcaBuyOrdersHistory = dcaBuyOrdersHistory;
    }

    public void setNewDCABuyOrdersHistory(List<String> newDCABuyOrdersHistory) {
        this.newDCABuyOrdersHistory = newDCABuyOrdersHistory;
    }

    public void setOrderHistory(List<ExtendedOrderResult> orderHistory) {
        this.orderHistory = orderHistory;
    }

    public void setPendingOrderHistory(List<ExtendedPendingOrderResult> pendingOrderHistory) {
        this.pendingOrderHistory = pendingOrderHistory;
    }

    public void setPendingOrderTradeHistory(List<String> pendingOrderTradeHistory) {
        this.pendingOrderTradeHistory = pendingOrderTradeHistory;
    }

    public void setStoredAverageMap(Map<String, StoredAverage> storedAverageMap) {
        this.storedAverageMap = storedAverageMap;
    }

    public void setDustLogData(List<GainMonitoringData> dustLogData) {
        this.dustLogData = dustLogData;
    }

    public void setTestModeBalanceMap(Map<String, CompleteBalance> testModeBalanceMap) {
        this.testModeBalanceMap = testModeBalanceMap;
    }

    public void setTestModePendingMap(Map<String, List<OpenOrder>> testModePendingMap) {
        this.testModePendingMap = testModePendingMap;
    }

    public void setTestModeTradeHistoryMap(Map<String, List<TradeHistory>> testModeTradeHistoryMap) {
        this.testModeTradeHistoryMap = testModeTradeHistoryMap;
    }

    public String getSelectedConfig() {
        return selectedConfig;
    }

    public void setSelectedConfig(String selectedConfig) {
        this.selectedConfig = selectedConfig;
    }

}
