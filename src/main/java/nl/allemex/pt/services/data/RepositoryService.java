package nl.allemex.pt.services.data;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.OrderHistoryEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.PositionHistorySearchEntity;
import nl.allemex.pt.entities.QuickSaveEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.entities.TestModeOpenOrderEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.entities.stats.StatsDDEntity;
import nl.allemex.pt.repositories.CacheRepository;
import nl.allemex.pt.repositories.CachedTradeHistoryRepository;
import nl.allemex.pt.repositories.GeneralDataRepository;
import nl.allemex.pt.repositories.OrderHistoryRepository;
import nl.allemex.pt.repositories.PendingOrderHistoryRepository;
import nl.allemex.pt.repositories.PendingPositionRepository;
import nl.allemex.pt.repositories.PositionHistoryRepository;
import nl.allemex.pt.repositories.PositionHistorySearchRepository;
import nl.allemex.pt.repositories.PositionRepository;
import nl.allemex.pt.repositories.ReversalRepository;
import nl.allemex.pt.repositories.SettingsRepository;
import nl.allemex.pt.repositories.StatsASRepository;
import nl.allemex.pt.repositories.StatsDDRepository;
import nl.allemex.pt.repositories.StrategyDataRepository;
import nl.allemex.pt.repositories.TestModeBalanceRepository;
import nl.allemex.pt.repositories.TestModeOpenOrderRepository;
import nl.allemex.pt.repositories.TestModeTradeHistoryRepository;
import nl.allemex.pt.repositories.TradeSignalRepository;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ActionType;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.LogCategory;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SortField;
import nl.allemex.pt.utils.types.SortOrder;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The one door to the database. Positions of the running strategies (per pair category),
 * possible positions, pending positions, reversal positions and drawdown stats are kept in
 * memory; positions reach the database only as backups (per backup type), and pending and
 * reversal positions are written through. Pages take a limit and a 1-based page number.
 */
@Service
public class RepositoryService {

    private static final String GENERAL_DATA_ID = "EvmeRoData";

    @Autowired
    private PositionRepository positionRepository;
    @Autowired
    private PositionHistoryRepository positionHistoryRepository;
    @Autowired
    private PositionHistorySearchRepository positionHistorySearchRepository;
    @Autowired
    private PendingOrderHistoryRepository pendingOrderHistoryRepository;
    @Autowired
    private PendingPositionRepository pendingPositionRepository;
    @Autowired
    private OrderHistoryRepository orderHistoryRepository;
    @Autowired
    private CachedTradeHistoryRepository cachedTradeHistoryRepository;
    @Autowired
    private TestModeTradeHistoryRepository testModeTradeHistoryRepository;
    @Autowired
    private TestModeBalanceRepository testModeBalanceRepository;
    @Autowired
    private TestModeOpenOrderRepository testModeOpenOrderRepository;
    @Autowired
    private GeneralDataRepository generalDataRepository;
    @Autowired
    private SettingsRepository settingsRepository;
    @Autowired
    private CacheRepository cacheRepository;
    @Autowired
    private ReversalRepository reversalRepository;
    @Autowired
    private TradeSignalRepository tradeSignalRepository;
    @Autowired
    private StatsASRepository statsASRepository;
    @Autowired
    private StatsDDRepository statsDDRepository;
    @Autowired
    private StrategyDataRepository strategyDataRepository;

    private final Map<PairCategory, Map<String, PositionEntity>> positions = new ConcurrentHashMap<>();
    private final Map<String, NewPossiblePositionEntity> possiblePositions = new ConcurrentHashMap<>();
    private final Map<String, List<CachedTradeHistoryEntity>> tradeHistoryCache = new ConcurrentHashMap<>();
    private final Map<String, Map<String, CacheEntry>> cacheEntries = new ConcurrentHashMap<>();
    private final Map<String, StatsDDEntity> drawdownStats = new ConcurrentHashMap<>();
    private Map<String, PendingPositionEntity> pendingPositions;
    private Map<Integer, ReversalPositionEntity> reversalPositions;

    private static final class CacheEntry {
        private final Object value;
        private final long expiresAt;

        private CacheEntry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    /* ============================== positions in memory ============================== */

    private Map<String, PositionEntity> positionsOf(PairCategory category) {
        return positions.computeIfAbsent(category, c -> new ConcurrentHashMap<>());
    }

    /**
     * A new set on every call, so callers may add to it.
     */
    public Set<PositionEntity> getPositions(PairCategory category) {
        return new HashSet<>(positionsOf(category).values());
    }

    public PositionEntity getPosition(PairCategory category, String currencyPair) {
        return positionsOf(category).get(currencyPair);
    }

    /**
     * Keeps the position itself under its pair and stamps it with the current epoch second, which
     * the remove-older-than calls compare against.
     */
    public void savePosition(PairCategory category, PositionEntity position) {
        position.setMemoryPositionLogType(category);
        position.setLastUpdated(Util.getDateTimeSeconds());
        position.setInMemory(true);
        positionsOf(category).put(position.getCurrencyPair(), position);
    }

    public void removePosition(PairCategory category, String currencyPair) {
        positionsOf(category).remove(currencyPair);
    }

    /**
     * Drops the positions of the category not saved since the given epoch second.
     */
    public void removeOlderThan(PairCategory category, long epochSeconds) {
        positionsOf(category).values().removeIf(p -> p.getLastUpdated() < epochSeconds);
    }

    /* ============================== position backups ============================== */

    /**
     * Stores a snapshot of the position as the one backup of this type for the pair; a null
     * position deletes that backup.
     */
    public void saveBackupPosition(BackupType backupType, String currencyPair, PositionEntity position) {
        if (position == null) {
            positionRepository.deleteByLogTypeAndCurrencyPair(backupType, currencyPair);
            return;
        }
        PositionEntity backup = SerializationUtils.clone(position);
        backup.setCurrencyPair(currencyPair);
        backup.setCurrency(position.getCurrency());
        backup.setBase(position.getBase());
        backup.setLogType(backupType);
        backup.setId(positionRepository.getPositionByLogTypeAndCurrencyPair(backupType, currencyPair).stream()
                .findFirst().map(PositionEntity::getId).orElse(0));
        positionRepository.save(backup);
    }

    /**
     * A copy of the stored backup, or null; changing it does not change the backup.
     */
    public PositionEntity getBackupPosition(BackupType backupType, String currencyPair) {
        return positionRepository.getPositionByLogTypeAndCurrencyPair(backupType, currencyPair).stream()
                .findFirst().map(SerializationUtils::clone).orElse(null);
    }

    public Set<PositionEntity> getBackupPositions(BackupType backupType) {
        return positionRepository.getAllPositionsByLogType(backupType);
    }

    /* ============================== possible positions ============================== */

    public List<NewPossiblePositionEntity> getAllPossiblePositions() {
        return new ArrayList<>(possiblePositions.values());
    }

    public NewPossiblePositionEntity getPossiblePosition(String currencyPair) {
        return possiblePositions.get(currencyPair);
    }

    /**
     * One possible position per pair, stamped with the current epoch second.
     */
    public void savePossiblePosition(NewPossiblePositionEntity position) {
        position.setLastUpdated(Util.getDateTimeSeconds());
        possiblePositions.put(position.getCurrencyPair(), position);
    }

    public void deletePossiblePosition(String currencyPair) {
        possiblePositions.remove(currencyPair);
    }

    public void clearPossiblePositions() {
        possiblePositions.clear();
    }

    public void cleanupPossiblePositions(long epochSeconds) {
        possiblePositions.values().removeIf(p -> p.getLastUpdated() < epochSeconds);
    }

    /* ============================== pending positions ============================== */

    private synchronized Map<String, PendingPositionEntity> pendingPositions() {
        if (pendingPositions == null) {
            pendingPositions = new ConcurrentHashMap<>();
            pendingPositionRepository.findAll().forEach(p -> pendingPositions.put(pendingKey(p), p));
        }
        return pendingPositions;
    }

    private static String pendingKey(PendingPositionEntity position) {
        return position.getCurrencyPair() + "|" + position.getOrderNumber();
    }

    public List<PendingPositionEntity> getAllPendingPositions() {
        return new ArrayList<>(pendingPositions().values());
    }

    /**
     * Replaces the stored row of the same pair and order number, strategies included (stored as
     * new rows).
     */
    public synchronized void savePendingPosition(PendingPositionEntity position) {
        PendingPositionEntity stored = pendingPositionRepository.getPositionByCurrencyPairAndOrderNumber(position.getCurrencyPair(), position.getOrderNumber());
        if (stored != null) {
            pendingPositionRepository.delete(stored);
        }
        position.setId(0);
        position.setSellStrategies(position.getSellStrategies());
        position.setLastUpdated(Util.getDateTimeSeconds());
        pendingPositionRepository.save(position);
        pendingPositions().put(pendingKey(position), position);
    }

    /**
     * Forgets the pending position of a cancelled order.
     */
    public synchronized void removeOrderData(String currencyPair, String orderNumber) {
        PendingPositionEntity stored = pendingPositionRepository.getPositionByCurrencyPairAndOrderNumber(currencyPair, orderNumber);
        if (stored != null) {
            pendingPositionRepository.delete(stored);
        }
        pendingPositions().remove(currencyPair + "|" + orderNumber);
    }

    public synchronized void removePendingPositionsOlderThan(long epochSeconds) {
        List<PendingPositionEntity> outdated = pendingPositions().values().stream()
                .filter(p -> p.getLastUpdated() < epochSeconds)
                .collect(Collectors.toList());
        pendingPositionRepository.deleteAll(outdated);
        outdated.forEach(p -> pendingPositions().remove(pendingKey(p)));
    }

    /* ============================== reversal positions ============================== */

    private synchronized Map<Integer, ReversalPositionEntity> reversalPositions() {
        if (reversalPositions == null) {
            reversalPositions = new ConcurrentHashMap<>();
            reversalRepository.findAll().forEach(r -> reversalPositions.put(r.getId(), r));
        }
        return reversalPositions;
    }

    public List<ReversalPositionEntity> getAllReversalPositions() {
        return new ArrayList<>(reversalPositions().values());
    }

    /**
     * Stores the row and keeps this instance, with its worked-out values, in memory.
     */
    public void saveReversalPosition(ReversalPositionEntity position) {
        ReversalPositionEntity saved = reversalRepository.save(position);
        reversalPositions().put(saved.getId(), position);
    }

    public void deleteReversalPosition(int id) {
        reversalRepository.findById(id).ifPresent(reversalRepository::delete);
        reversalPositions().remove(id);
    }

    /* ============================== position history ============================== */

    /**
     * Strategy values that were never worked out (a manual record's) are stored as 0.
     */
    public PositionHistoryEntity saveHistory(HistoryType historyType, PositionHistoryEntity history) {
        history.setHistoryType(historyType);
        history.getBuyStrategies().forEach(StrategyDataEntity::fixFields);
        history.getSellStrategies().forEach(StrategyDataEntity::fixFields);
        history.setLastUpdated(Util.getDateTimeSeconds());
        return positionHistoryRepository.save(history);
    }

    public void savePositionHistories(List<PositionHistoryEntity> histories) {
        positionHistoryRepository.saveAll(histories);
    }

    private Set<PositionHistoryEntity> findOpenHistory(HistoryType historyType, String currencyPair, String filter, String orderBy, int limit, int offset) {
        return positionHistoryRepository.getlimitedOpenPositionsByHistoryTypeFilter(historyType.name(), currencyPair, filter, orderBy, limit, offset);
    }

    /**
     * Every history of the type that is not marked deleted, newest first.
     */
    public List<PositionHistoryEntity> getHistory(HistoryType historyType) {
        return getHistory(historyType, null);
    }

    public List<PositionHistoryEntity> getHistory(HistoryType historyType, String currencyPair) {
        return new ArrayList<>(findOpenHistory(historyType, currencyPair, null, "phe.id desc", Integer.MAX_VALUE, 0));
    }

    public Set<PositionHistoryEntity> getPositionHistories(HistoryType historyType) {
        return new HashSet<>(getHistory(historyType));
    }

    public List<PositionHistoryEntity> getAllPositionHistories() {
        return positionHistoryRepository.findAll();
    }

    /**
     * The newest histories of the type, newest first.
     */
    public Set<PositionHistoryEntity> getLatestPositionHistories(HistoryType historyType, int count) {
        return findOpenHistory(historyType, null, null, "phe.id desc", count, 0);
    }

    public Set<PositionHistoryEntity> getHistoryPage(HistoryType historyType, int limit, int offset) {
        return findOpenHistory(historyType, null, null, "phe.id desc", limit, offset);
    }

    /**
     * Histories of the type matching a condition that the caller builds from fixed column names
     * and numbers only, in id order.
     */
    public Set<PositionHistoryEntity> findHistoryWhere(HistoryType historyType, String condition, int limit, int offset) {
        return findOpenHistory(historyType, null, condition, "phe.id", limit, offset);
    }

    public PositionHistoryEntity findHistory(HistoryType historyType, int id) {
        return positionHistoryRepository.getAllPositionsByHistoryTypeAndId(historyType, id);
    }

    public PositionHistoryEntity findRecord(int id) {
        return positionHistoryRepository.getPositionsHistoryById(id);
    }

    public PositionHistoryEntity findSellHistory(String soldOrderNumber) {
        return positionHistoryRepository.getPositionBySoldOrderNumber(soldOrderNumber);
    }

    public PositionHistoryEntity findBuyHistory(String buyOrderNumber) {
        return positionHistoryRepository.getPositionByBuyOrderNumber(buyOrderNumber);
    }

    public Integer countHistory(HistoryType historyType) {
        return positionHistoryRepository.countOpenPositionsByHistoryType(historyType.name());
    }

    /**
     * Removes the histories and their search rows.
     */
    public void deleteHistory(List<Integer> ids) {
        if (ids.isEmpty()) {
            return;
        }
        positionHistoryRepository.deleteAll(ids);
        positionHistorySearchRepository.deleteAll(ids);
    }

    /**
     * Marks the history deleted; the row stays but no longer shows up in the history lists.
     */
    public void deleteRecord(int id) {
        positionHistoryRepository.markDeleted(id);
    }

    /**
     * Removes every history of the type. Pending orders point at pending histories, so clearing
     * those removes the pending orders as well.
     */
    public void clearHistory(HistoryType historyType) {
        if (historyType.equals(HistoryType.PENDING_HISTORY)) {
            pendingOrderHistoryRepository.deleteAll();
        }
        positionHistoryRepository.deleteByHistoryType(historyType);
        positionHistorySearchRepository.deleteByHistoryType(historyType);
    }

    /**
     * One page of the history of the type and market through the search index, ordered by the
     * sort field; the filter matches pair, buy type and strategy names.
     */
    public List<PositionHistoryEntity> findHistoryPage(HistoryType historyType, String market, String filter, SortField sortField, SortOrder sortOrder, int limit, int page) {
        List<Object> parameters = new ArrayList<>();
        parameters.add(historyType.name());
        parameters.add(market);
        StringBuilder condition = new StringBuilder("phse.history_type = ?1 and phse.base = ?2");
        if (StringUtils.isNotBlank(filter)) {
            parameters.add("%" + filter.trim() + "%");
            condition.append(" and (phse.currency_pair like ?3 or phse.buy_type like ?3 or phse.buy_strategies like ?3 or phse.sell_strategies like ?3)");
        }
        String orderBy = searchColumn(sortField) + (SortOrder.ASCENDING.equals(sortOrder) ? " asc" : " desc") + ", phse.id desc";
        List<Integer> ids = positionHistorySearchRepository.getAllPositionHistorySearchResults(condition.toString(), parameters, orderBy, limit, Math.max(page - 1, 0) * limit);
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Integer, PositionHistoryEntity> byId = positionHistoryRepository.getAllPositionsHistoriesByIds(ids).stream()
                .collect(Collectors.toMap(PositionHistoryEntity::getId, Function.identity()));
        return ids.stream().map(byId::get).filter(h -> h != null).collect(Collectors.toList());
    }

    private static String searchColumn(SortField sortField) {
        switch (sortField) {
            case SOLDDATE:
                return "phse.sold_date";
            case COIN:
                return "phse.currency_pair";
            case PROFIT:
                return "phse.profit";
            case PROFITCURRENCY:
                return "phse.profit_currency";
            case BUYTYPE:
                return "phse.buy_type";
            default:
                return "phse.bought_date";
        }
    }

    /**
     * Leaves out the histories marked deleted since the search index was built.
     */
    public List<PositionHistoryEntity> resolveHistoryEntities(List<PositionHistoryEntity> histories) {
        return histories.stream().filter(h -> !h.isClosed()).collect(Collectors.toList());
    }

    public Set<Integer> getAllPositionHistoriesNotIndexed() {
        return positionHistoryRepository.getAllPositionHistoriesNotIndexed();
    }

    public Set<Integer> getPositionHistoryIdsNotIn(List<Integer> ids) {
        return positionHistoryRepository.getAllPositionHistoriesNotInList(ids.isEmpty() ? Collections.singletonList(0) : ids);
    }

    public Set<PositionHistoryEntity> getPositionHistoriesByIds(List<Integer> ids) {
        return positionHistoryRepository.getAllPositionsHistoriesByIds(ids);
    }

    public void savePositionHistorySearchEntities(Set<PositionHistorySearchEntity> searchEntities) {
        positionHistorySearchRepository.saveAll(searchEntities);
    }

    public void clearPositionHistorySearchIndex() {
        positionHistorySearchRepository.deleteAllInBatch();
    }

    /* ============================== pending orders ============================== */

    /**
     * Stores the pending history first, then the pending order that points at it.
     */
    public void savePendingOrder(OrderResult orderResult, PositionHistoryEntity pendingHistory, String type, String currencyPair) {
        PositionHistoryEntity savedHistory = saveHistory(HistoryType.PENDING_HISTORY, pendingHistory);
        pendingOrderHistoryRepository.save(new PendingOrderHistoryEntity(orderResult, savedHistory, Util.getDateTime(), type, currencyPair));
    }

    public List<PendingOrderHistoryEntity> getAllPendingHistoryData() {
        return pendingOrderHistoryRepository.findAll();
    }

    /**
     * The pending orders of the pair whose type starts with the prefix, newest first.
     */
    public List<PendingOrderHistoryEntity> getPendingOrders(String currencyPair, String prefix) {
        return getAllPendingHistoryData().stream()
                .filter(p -> StringUtils.equals(p.getCurrencyPair(), currencyPair))
                .filter(p -> StringUtils.startsWith(p.getType(), prefix))
                .sorted(Comparator.comparing(PendingOrderHistoryEntity::getDate, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
    }

    public PendingOrderHistoryEntity getPendingOrder(String currencyPair, String prefix) {
        return getPendingOrders(currencyPair, prefix).stream().findFirst().orElse(null);
    }

    public void deletePendingOrder(Exchanges exchange, String currencyPair, String orderNumber) {
        pendingOrderHistoryRepository.deleteByExchangeAndCurrencyAndOrderNumber(exchange, currencyPair, orderNumber);
    }

    /* ============================== order history ============================== */

    /**
     * The order type is stored as the action's name, e.g. "BUY" or "SELLPROCESSING".
     */
    public void saveOrderHistory(OrderResult orderResult, ActionType actionType, String currencyPair, boolean dca, PTOrderTypeOrTime orderTypeOrTime) {
        OrderHistoryEntity entity = new OrderHistoryEntity(orderResult, Util.getDateTime(), actionType.name(), currencyPair, dca);
        entity.setOrderTypeOrTime(orderTypeOrTime);
        orderHistoryRepository.save(entity);
    }

    public void saveOrderHistory(OrderHistoryEntity entity) {
        orderHistoryRepository.save(entity);
    }

    public List<OrderHistoryEntity> findOrderHistoryByType(String type) {
        return orderHistoryRepository.findAllProcessing(type);
    }

    /**
     * Every finished order; orders still being processed are left out.
     */
    public List<OrderHistoryEntity> getAllOrderHistoryData() {
        return orderHistoryRepository.findAll();
    }

    public List<OrderHistoryEntity> getAllOrderHistoryDataNoCache() {
        return getAllOrderHistoryData();
    }

    public void deleteOrderHistory(int id) {
        orderHistoryRepository.findById(id).ifPresent(orderHistoryRepository::delete);
    }

    /* ============================== trade history ============================== */

    /**
     * The newest stored trades of the pair, newest first, kept until evictCache for the pair.
     */
    public List<CachedTradeHistoryEntity> getCachedTradeHistory(String currencyPair) {
        return new ArrayList<>(tradeHistoryCache.computeIfAbsent(currencyPair, cachedTradeHistoryRepository::findAllByCurrencyPair));
    }

    public void evictCache(String currencyPair) {
        tradeHistoryCache.remove(currencyPair);
    }

    /**
     * Drops the cached trades of the pair; with reload they are read again at once.
     */
    public void refreshTradeHistory(String currencyPair, boolean reload) {
        evictCache(currencyPair);
        if (reload) {
            getCachedTradeHistory(currencyPair);
        }
    }

    /**
     * In test mode the trades go to the test-mode history, otherwise to the cached history.
     */
    public void saveTradeHistory(List<CachedTradeHistoryEntity> trades, boolean testMode) {
        if (testMode) {
            testModeTradeHistoryRepository.saveAll(trades.stream()
                    .map(t -> new TestModeTradeHistoryEntity(t.getCurrencyPair(), t))
                    .collect(Collectors.toList()));
        } else {
            cachedTradeHistoryRepository.saveAll(trades);
        }
    }

    public void deleteTradeHistory(CachedTradeHistoryEntity trade, boolean testMode) {
        if (testMode) {
            testModeTradeHistoryRepository.deleteByOrderNumber(trade.getOrderNumber());
        } else {
            cachedTradeHistoryRepository.delete(trade);
        }
    }

    public void deleteCachedTradeHistories(List<CachedTradeHistoryEntity> trades) {
        cachedTradeHistoryRepository.deleteAll(trades);
    }

    public List<CachedTradeHistoryEntity> getAllCachedTradeHistory() {
        return cachedTradeHistoryRepository.findAllOrdered();
    }

    /**
     * On leverage exchanges a closed position leaves no trades to average over.
     */
    public void removeLeverageData(String currencyPair) {
        cachedTradeHistoryRepository.deleteAllByCurrencyPair(currencyPair);
        evictCache(currencyPair);
    }

    /**
     * Reads the pair's stored trades afresh for the next average calculation.
     */
    public void updateLeveragePosition(String currencyPair) {
        evictCache(currencyPair);
    }

    public List<CachedTradeHistoryEntity> getAllCorruptedCachedTradeHistoryLimit10000() {
        return cachedTradeHistoryRepository.findAllCorruptedLimit10000();
    }

    public void deleteCorruptedTradeHistory() {
        cachedTradeHistoryRepository.deleteAllCorrupted();
    }

    public void deleteCorruptedCalculatedTradeHistory() {
        cachedTradeHistoryRepository.deleteAllCorruptedCalculated();
    }

    /* ============================== test mode ============================== */

    public List<TestModeTradeHistoryEntity> getTestModeTradeHistory(String currencyPair) {
        return testModeTradeHistoryRepository.findAllByCurrencyPair(currencyPair);
    }

    public List<TestModeTradeHistoryEntity> getAllTestModeTradeHistory() {
        return testModeTradeHistoryRepository.findAll();
    }

    public void saveTestModeTradeHistory(List<TestModeTradeHistoryEntity> trades) {
        testModeTradeHistoryRepository.saveAll(trades);
    }

    public void deleteTestModeTradeHistory(List<TestModeTradeHistoryEntity> trades) {
        testModeTradeHistoryRepository.deleteAll(trades);
    }

    public List<TestModeTradeHistoryEntity> getAllCorruptedTestModeTradeHistoryLimit4000() {
        return testModeTradeHistoryRepository.findAllCorruptedLimit4000();
    }

    public void deleteCorruptedTestModeTradeHistory() {
        testModeTradeHistoryRepository.deleteAllCorrupted();
    }

    public void deleteCorruptedCalculatedTestModeTradeHistory() {
        testModeTradeHistoryRepository.deleteAllCorruptedCalculated();
    }

    public TestModeBalanceEntity getTestModeBalance(String currency) {
        return testModeBalanceRepository.findById(currency).orElse(null);
    }

    public List<TestModeBalanceEntity> getAllTestModeBalances() {
        return testModeBalanceRepository.findAll();
    }

    public void saveTestModeBalance(TestModeBalanceEntity balance) {
        testModeBalanceRepository.save(balance);
    }

    public List<TestModeOpenOrderEntity> getAllTestModeOpenOrders() {
        return testModeOpenOrderRepository.findAll();
    }

    public void saveTestModeOpenOrder(TestModeOpenOrderEntity order) {
        testModeOpenOrderRepository.save(order);
    }

    public void deleteTestModeOrder(String orderNumber) {
        testModeOpenOrderRepository.findById(orderNumber).ifPresent(testModeOpenOrderRepository::delete);
    }

    /**
     * After a switch into or out of test mode nothing held in memory belongs to the new mode.
     */
    public void reloadTestModeData() {
        positions.clear();
        possiblePositions.clear();
        clearCache();
    }

    /* ============================== settings and general data ============================== */

    public SettingEntity getSetting(ConfigKey2 key) {
        return settingsRepository.findById(key.name()).orElse(null);
    }

    public List<SettingEntity> getSettings(LogCategory category) {
        return settingsRepository.findAllByType(category);
    }

    public void saveSetting(LogCategory category, SettingEntity setting) {
        setting.setType(category);
        settingsRepository.save(setting);
    }

    public void saveSettings(List<SettingEntity> settings) {
        settingsRepository.saveAll(settings);
    }

    public GeneralDataEntity getGeneralData() {
        return generalDataRepository.findById(GENERAL_DATA_ID)
                .orElseGet(() -> generalDataRepository.findAll().stream().findFirst().orElse(null));
    }

    public void saveGeneralData(GeneralDataEntity generalData) {
        generalDataRepository.save(generalData);
    }

    /**
     * Data read before or during the migrations is read again from the upgraded database.
     */
    public void finishMigration() {
        synchronized (this) {
            pendingPositions = null;
            reversalPositions = null;
        }
        drawdownStats.clear();
        clearCache();
    }

    /**
     * Removes strategy rows whose orphaned date has passed.
     */
    public void cleanUpRepositories() {
        strategyDataRepository.deleteAllOrphanByDate(Util.getDateTimeSeconds());
    }

    /* ============================== quick save ============================== */

    public QuickSaveEntity getQuickSave(String key) {
        return cacheRepository.findByNameAndKey(key);
    }

    public void saveQuickSave(QuickSaveEntity entity) {
        cacheRepository.save(entity);
    }

    public void removeByKey(String key) {
        cacheRepository.findById(key).ifPresent(cacheRepository::delete);
    }

    /**
     * Removes every quick-save value whose key holds the pair. (The repository's own partial-key
     * delete needs concat(), which SQLite lacks.)
     */
    public void removePairData(String currencyPair) {
        cacheRepository.deleteAll(cacheRepository.findAll().stream()
                .filter(q -> StringUtils.contains(q.getDkey(), currencyPair))
                .collect(Collectors.toList()));
    }

    /* ============================== short-lived values ============================== */

    /**
     * The value stays for the given number of seconds; 0 or less keeps nothing.
     */
    public void putCacheEntry(String cacheName, String key, Object value, int seconds) {
        cacheEntries.computeIfAbsent(cacheName, c -> new ConcurrentHashMap<>())
                .put(key, new CacheEntry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    public Object getCacheEntry(String cacheName, String key) {
        Map<String, CacheEntry> entries = cacheEntries.get(cacheName);
        CacheEntry entry = entries == null ? null : entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt <= System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * Drops the values stored under the request id once the request is done.
     */
    public void finishRequest(String requestId, boolean done) {
        if (done) {
            cacheEntries.remove(requestId);
        }
    }

    public void clearCache() {
        cacheEntries.clear();
        tradeHistoryCache.clear();
    }

    /* ============================== trade signals ============================== */

    public void saveTradeSignal(TradeSignalEntity signal) {
        tradeSignalRepository.save(signal);
    }

    /**
     * Stored signals that were processed but not yet reported to the server.
     */
    public List<TradeSignalEntity> getProcessedSignals() {
        return tradeSignalRepository.findAllProcessedNotInformed();
    }

    public Integer countTradeSignals(String exchange) {
        return tradeSignalRepository.countTradeSignalEntities(exchange);
    }

    /**
     * One page of the signals of the exchange (and of every exchange), newest first.
     */
    public List<TradeSignalEntity> findTradeSignalPage(String exchange, String filter, int limit, int page) {
        return tradeSignalRepository.getAllTradeSignalSearchResults(exchange, StringUtils.defaultString(filter), "tse.creation_time desc", limit, Math.max(page - 1, 0) * limit);
    }

    /* ============================== stats ============================== */

    public List<StatsASEntity> getStatsASEntitiesSince(long epochSeconds) {
        return statsASRepository.getAllSoldAfterDate(epochSeconds);
    }

    public void saveStatsASEntities(Collection<StatsASEntity> stats) {
        statsASRepository.saveAll(new ArrayList<>(stats));
    }

    public StatsDDEntity getDrawdownStats(String currencyPair) {
        StatsDDEntity stats = drawdownStats.get(currencyPair);
        if (stats == null) {
            stats = statsDDRepository.findById(currencyPair).orElse(null);
            if (stats != null) {
                drawdownStats.put(currencyPair, stats);
            }
        }
        return stats;
    }

    /**
     * Tracks the lowest and highest bid and profit of the position since its last buy; a new buy
     * starts the stats again. Returns null without a ticker or buy date.
     */
    public StatsDDEntity updateDrawdownStats(Ticker ticker, PositionEntity position, boolean save) {
        if (ticker == null || ticker.getHighestBid() == null || position.getLastBoughtDate() == null) {
            return null;
        }
        long lastBoughtDate = position.getLastBoughtDate().toEpochSecond(ZoneOffset.UTC);
        double price = ticker.getHighestBid().doubleValue();
        double profit = position.getProfit();
        StatsDDEntity stats = getDrawdownStats(position.getCurrencyPair());
        if (stats == null || stats.getLastBoughtDate() != lastBoughtDate) {
            stats = new StatsDDEntity();
            stats.setCurrencyPair(position.getCurrencyPair());
            stats.setLastBoughtDate(lastBoughtDate);
            stats.setLowestPrice(price);
            stats.setHighestPrice(price);
            stats.setLowestPerc(profit);
            stats.setHighestPerc(profit);
        } else {
            stats.setLowestPrice(Math.min(stats.getLowestPrice(), price));
            stats.setHighestPrice(Math.max(stats.getHighestPrice(), price));
            stats.setLowestPerc(Math.min(stats.getLowestPerc(), profit));
            stats.setHighestPerc(Math.max(stats.getHighestPerc(), profit));
        }
        drawdownStats.put(position.getCurrencyPair(), stats);
        if (save) {
            statsDDRepository.save(stats);
        }
        return stats;
    }

    /**
     * Brings the drawdown stats of the running positions up to the tickers and stores them.
     */
    public void saveTickers(Map<String, Ticker> tickers) {
        for (PairCategory category : new PairCategory[]{PairCategory.PAIRS, PairCategory.DCA}) {
            positionsOf(category).values().forEach(p -> updateDrawdownStats(tickers.get(p.getCurrencyPair()), p, false));
        }
        statsDDRepository.saveAll(new ArrayList<>(drawdownStats.values()));
    }
}
