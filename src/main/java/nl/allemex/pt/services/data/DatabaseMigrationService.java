/*
 * Rewrites stored trading data in place during startup upgrades: steps fetch entities through
 * RepositoryService, change or filter them in memory, then save them back or delete them through
 * the same service. The steps share no state besides the GeneralDataEntity passed in, whose
 * migration version decides whether a step runs. Affected data includes cached trade history,
 * position histories, order history, DCA backups and the test-mode trade, order and balance
 * tables. applyLateMigrations and deleteCorruptedHistory share deleteCorruptedTrades, which
 * deletes in fixed-size batches.
 */
package nl.allemex.pt.services.data;

import com.evmero.data.core.Exchanges;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.OrderHistoryEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.entities.TestModeOpenOrderEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.TradeSide;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Data migrations run by Util.upgradeDatabase after DirectDatabaseMigrationService has upgraded
 * the schema. The three entry points compare the version stored before this start (Util stores
 * the new version afterwards) and change nothing on a new database, whose version is still unset.
 * Each older gated step runs at most once: it returns early when the stored migration version
 * already reaches the given version, and otherwise sets that version on the entity it is given.
 * Nothing here saves that entity.
 */
@Component
public class DatabaseMigrationService {
    private static final Logger logger = LogManager.getLogger(DatabaseMigrationService.class);

    /**
     * Stored 40 with a given 45 yields true; stored 45 or 50 yields false, as does an unset
     * version.
     */
    private static boolean isPending(GeneralDataEntity generalDataEntity, int migrationVersion) {
        return generalDataEntity.getMigrationVersion() != null && generalDataEntity.getMigrationVersion() < migrationVersion;
    }

    /**
     * Rows that version 56 copied into the rebuilt cached trade history table carry no epoch date;
     * it is filled from their date.
     */
    public void applyMigrations(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if (!isPending(generalDataEntity, migrationVersion)) {
            return;
        }

        // Only rows whose epoch date is still 0 and that have a date to derive it from are
        // touched; a row with epoch 0 and no date is left as it is.
        List<CachedTradeHistoryEntity> cachedTrades = repositoryService.getAllCachedTradeHistory().stream()
                .filter(t -> t.getDateEpoch() == 0 && t.getDate() != null)
                .collect(Collectors.toList());
        cachedTrades.forEach(CachedTradeHistoryEntity::fixDate);
        repositoryService.saveTradeHistory(cachedTrades, false);
        logger.info("Filled the epoch date of {} trades", cachedTrades.size());
    }

    /**
     * Doubled "calculated" trades are removed on every start; once, for databases older than the
     * given version, the corrupted and dust trades are removed as well.
     */
    public void applyLateMigrations(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        // An unset version returns before even the every-start deletions, so a new database gets
        // none of them.
        if (generalDataEntity.getMigrationVersion() == null) {
            return;
        }
        repositoryService.deleteCorruptedCalculatedTradeHistory();
        repositoryService.deleteCorruptedCalculatedTestModeTradeHistory();
        if (isPending(generalDataEntity, migrationVersion)) {
            deleteCorruptedTrades(repositoryService);
        }
    }

    /**
     * Older versions could leave the selected config blank, which would hide the config setup; it
     * becomes "not-found" (no config chosen yet).
     */
    public void migrateGeneralData(GeneralDataEntity generalDataEntity, int migrationVersion) {
        if (isPending(generalDataEntity, migrationVersion) && StringUtils.isBlank(generalDataEntity.getSelectedConfig())) {
            generalDataEntity.setSelectedConfig("not-found");
        }
    }

    public void migratePendingHistory(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        // This file is an H2 store backup next to the data folder's database; a failed delete only
        // logs a hint and the migration goes on.
        File backup = new File("data/ptdb.mv.db.backup");
        if(backup.exists()) {
            boolean deleted = backup.delete();
            if(!deleted) {
                logger.info("Please delete ptdb.mv.db.backup as it no longer is used");
            }
        }

        // Each pending order's position history is passed to saveHistory as PENDING_HISTORY; the
        // pending order rows themselves are not deleted here.
        for(PendingOrderHistoryEntity entity : repositoryService.getAllPendingHistoryData()) {
            PositionHistoryEntity value = entity.getPositionHistoryEntity();
            repositoryService.saveHistory(HistoryType.PENDING_HISTORY, value);
        }

        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void migrateCachedTradeOrderNumbers(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        List<CachedTradeHistoryEntity> list = repositoryService.getAllCachedTradeHistory();
        // Sorting by date ascending means that when two rows end up with the same order number,
        // the later-dated one wins in the map below, since put replaces the earlier value.
        list.sort(Comparator.comparing(CachedTradeHistoryEntity::getDate));
        Map<String, CachedTradeHistoryEntity> map = new HashMap<>();
        for (CachedTradeHistoryEntity cachedTradeHistoryEntity : list) {
            String v = cachedTradeHistoryEntity.getOrderNumber();
            // A number such as "123-SETBOUGHTPRICE-2" becomes its part before the first dash plus
            // "-SETBOUGHTPRICE", giving "123-SETBOUGHTPRICE". The row under its old number is
            // deleted, and the entity is saved again below only if it is still the map's value for
            // the new number.
            if(v.contains("-SETBOUGHTPRICE")) {
                v = cachedTradeHistoryEntity.getOrderNumber().split("-")[0] + "-" + "SETBOUGHTPRICE";
                repositoryService.deleteTradeHistory(cachedTradeHistoryEntity, false);
            }
            cachedTradeHistoryEntity.setOrderNumber(v);
            map.put(v, cachedTradeHistoryEntity);
        }
        for (Map.Entry<String, CachedTradeHistoryEntity> entry : map.entrySet()) {
            entry.getValue().setOrderNumber(entry.getKey());
        }
        // One entity per order number is saved; a row that lost its map slot and was not a
        // SETBOUGHTPRICE row is neither saved nor deleted and keeps its old state.
        repositoryService.saveTradeHistory(new ArrayList<>(map.values()), false);

        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void removeInvalidTestModeTrades(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        List<TestModeTradeHistoryEntity> tradeHistory = repositoryService.getAllTestModeTradeHistory();
        // The two filters pick for deletion every trade without an order number, and every trade
        // whose number lacks "SETBOUGHTPRICE" and is longer than 6 characters: "1234567" is
        // deleted, while "12345" and "9-SETBOUGHTPRICE" remain.
        List<TestModeTradeHistoryEntity> collect = tradeHistory.stream().filter(t -> t.getOrderNumber() == null || !t.getOrderNumber().contains("SETBOUGHTPRICE")).filter(t -> t.getOrderNumber() == null || t.getOrderNumber().length() > 6).collect(Collectors.toList());
        repositoryService.deleteTestModeTradeHistory(collect);

        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void migrateKucoinCurrencyPairs(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        // With another exchange active, the step returns without setting the version, so it is
        // checked again at each start.
        if(!EvmeRoService.getActiveExchange().equals(Exchanges.KUCOIN)) {
            return;
        }

        for (CachedTradeHistoryEntity cachedTradeHistoryEntity : repositoryService.getAllCachedTradeHistory()) {
            // A pair such as "BTC/USDT" becomes "BTC-USDT" and is saved one row at a time, with
            // failures ignored, so one bad row, such as one with a null pair, does not stop the
            // rest.
            try {
                cachedTradeHistoryEntity.setCurrencyPair(cachedTradeHistoryEntity.getCurrencyPair().replace("/", "-"));
                repositoryService.saveTradeHistory(Collections.singletonList(cachedTradeHistoryEntity), false);
            } catch (Exception ignored) {
            }
        }

        // The sell-history set also collects buy and pending histories, so all three kinds are
        // rewritten, and each is saved under its own history type.
        Set<PositionHistoryEntity> allHistory = repositoryService.getPositionHistories(HistoryType.SELL_HISTORY);
        allHistory.addAll(repositoryService.getPositionHistories(HistoryType.BUY_HISTORY));
        allHistory.addAll(repositoryService.getPositionHistories(HistoryType.PENDING_HISTORY));
        for (PositionHistoryEntity positionHistoryEntity : allHistory) {
            try {
                positionHistoryEntity.setCurrencyPair(positionHistoryEntity.getCurrencyPair().replace("/", "-"));
                repositoryService.saveHistory(positionHistoryEntity.getHistoryType(), positionHistoryEntity);
            } catch (Exception ignored) {
            }
        }

        List<OrderHistoryEntity> allOrderHistoryDataNoCache = repositoryService.getAllOrderHistoryDataNoCache();
        for (OrderHistoryEntity orderHistoryEntity : allOrderHistoryDataNoCache) {
            try {
                // Unlike the other tables, order history rows are changed only when their own
                // exchange is Kucoin.
                if(orderHistoryEntity.getExchange().equals(Exchanges.KUCOIN)) {
                    orderHistoryEntity.setCurrencyPair(orderHistoryEntity.getCurrencyPair().replace("/", "-"));
                    repositoryService.saveOrderHistory(orderHistoryEntity);
                }
            } catch (Exception ignored) {
            }
        }

        List<PositionEntity> dcaBackups = new ArrayList<>(repositoryService.getBackupPositions(BackupType.DCABACKUP));
        for (PositionEntity orderHistoryEntity : dcaBackups) {
            try {
                // The old-pair slot is given null before the entity is stored under the renamed
                // pair.
                repositoryService.saveBackupPosition(orderHistoryEntity.getLogType(), orderHistoryEntity.getCurrencyPair(), null);
                orderHistoryEntity.setCurrencyPair(orderHistoryEntity.getCurrencyPair().replace("/", "-"));
                repositoryService.saveBackupPosition(orderHistoryEntity.getLogType(), orderHistoryEntity.getCurrencyPair(), orderHistoryEntity);
            } catch (Exception ignored) {
            }
        }

        List<TestModeTradeHistoryEntity> allTestModeTradeHistory = repositoryService.getAllTestModeTradeHistory();
        for (TestModeTradeHistoryEntity testModeTradeHistoryEntity : allTestModeTradeHistory) {
            try {
                testModeTradeHistoryEntity.setCurrencyPair(testModeTradeHistoryEntity.getCurrencyPair().replace("/", "-"));
                repositoryService.saveTestModeTradeHistory(Collections.singletonList(testModeTradeHistoryEntity));
            } catch (Exception ignored) {
            }
        }

        List<TestModeOpenOrderEntity> allTestModeOpenOrders = repositoryService.getAllTestModeOpenOrders();
        for (TestModeOpenOrderEntity testModeOpenOrderEntity : allTestModeOpenOrders) {
            try {
                testModeOpenOrderEntity.setCurrencyPair(testModeOpenOrderEntity.getCurrencyPair().replace("/", "-"));
                repositoryService.saveTestModeOpenOrder(testModeOpenOrderEntity);
            } catch (Exception ignored) {
            }
        }

        List<TestModeBalanceEntity> allTestModeBalances = repositoryService.getAllTestModeBalances();
        for (TestModeBalanceEntity testModeBalanceEntity : allTestModeBalances) {
            try {
                testModeBalanceEntity.setCurrencyPair(testModeBalanceEntity.getCurrencyPair().replace("/", "-"));
                repositoryService.saveTestModeBalance(testModeBalanceEntity);
            } catch (Exception ignored) {
            }
        }

        // Reached on Kucoin even when some rows failed, since every failure above was ignored;
        // those rows keep their old pair.
        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void assignPendingSellStrategies(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        // Candidates are sell histories with no sell strategy yet and a sold order number to match
        // against.
        Set<PositionHistoryEntity> sellHistory = repositoryService.getPositionHistories(HistoryType.SELL_HISTORY).stream()
                .filter(s -> s.getSellStrategies().size() == 0)
                .filter(s -> StringUtils.isNotBlank(s.getSoldOrderNumber()))
                .collect(Collectors.toSet());
        List<CachedTradeHistoryEntity> allCachedTradeHistory = repositoryService.getAllCachedTradeHistory();
        for (CachedTradeHistoryEntity cachedTradeHistoryEntity : allCachedTradeHistory) {
            // Only pending-sell cached trades are used; each history whose sold order number
            // equals the trade's order number gets a SELL strategy named "PENDING" with extra info
            // "true" and is saved at once.
            if(!cachedTradeHistoryEntity.isPendingSell())continue;
            List<PositionHistoryEntity> collect = sellHistory.stream().filter(h -> StringUtils.equals(h.getSoldOrderNumber(), cachedTradeHistoryEntity.getOrderNumber())).collect(Collectors.toList());
            for (PositionHistoryEntity positionHistoryEntity : collect) {
                StrategyDataEntity sellStrategy = new StrategyDataEntity(TradeSide.SELL, "PENDING");
                sellStrategy.setExtraInfo("true");
                positionHistoryEntity.getSellStrategies().add(sellStrategy);
                repositoryService.saveHistory(HistoryType.SELL_HISTORY, positionHistoryEntity);
            }
        }

        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void clearUnknownSellStrategies(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        // Picked are sell histories with more than one sell strategy, at least one of them named
        // UNKNOWN in any letter case, and a sold order number; a history whose only strategy is
        // UNKNOWN is left alone.
        Set<PositionHistoryEntity> sellHistory = repositoryService.getPositionHistories(HistoryType.SELL_HISTORY).stream()
            .filter(p -> p.getSellStrategies().size() > 1)
            .filter(p -> p.getSellStrategies().stream().anyMatch(s -> s.getName().equalsIgnoreCase(StrategyType.UNKNOWN.name())))
            .filter(p -> StringUtils.isNotBlank(p.getSoldOrderNumber()))
            .collect(Collectors.toSet());

        for (PositionHistoryEntity positionHistoryEntity : sellHistory) {
            // Every sell strategy is cleared, not only the UNKNOWN one, and the whole set is then
            // saved in one call.
            positionHistoryEntity.getSellStrategies().clear();
        }

        repositoryService.savePositionHistories(new ArrayList<>(sellHistory));
        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void removeDuplicateSellHistory(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }
        Set<PositionHistoryEntity> historyEntities = repositoryService.getAllPositionHistories().stream()
                .filter(p -> p.getHistoryType().equals(HistoryType.SELL_HISTORY))
                .collect(Collectors.toSet());

        // ID, last-updated time and both strategy lists are blanked before the rows are compared,
        // so rows differing only in those count as duplicates. The first row met in set order is
        // kept, and later ones are deleted by their original ID.
        Set<PositionHistoryEntity> uniqueHistories = new HashSet<>();
        List<Integer> duplicateIds = new ArrayList<>();
        for (PositionHistoryEntity positionHistoryEntity : historyEntities) {
            int id = positionHistoryEntity.getId();
            positionHistoryEntity.setId(0);
            positionHistoryEntity.setLastUpdated(0L);
            positionHistoryEntity.getSellStrategies().clear();
            positionHistoryEntity.getBuyStrategies().clear();
            // HashSet.add returns false when an equal entity is already present, so what counts as
            // a duplicate follows PositionHistoryEntity's equals and hashCode. The kept rows were
            // also changed in memory, but this method only deletes and never saves them.
            if(!uniqueHistories.add(positionHistoryEntity)) {
                duplicateIds.add(id);
            }
        }

        repositoryService.deleteHistory(duplicateIds);
        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void runRepositoryCleanup(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        // This step only gates RepositoryService.cleanUpRepositories on the version and records
        // the version once it returns.
        repositoryService.cleanUpRepositories();
        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    public void deleteCorruptedHistory(RepositoryService repositoryService, GeneralDataEntity generalDataEntity, int migrationVersion) {
        // These two deletions run on every call, before the version check; only the wider
        // corrupted-trade cleanup is gated.
        repositoryService.deleteCorruptedCalculatedTradeHistory();
        repositoryService.deleteCorruptedCalculatedTestModeTradeHistory();

        if(generalDataEntity.getMigrationVersion() >= migrationVersion) {
            return;
        }

        deleteCorruptedTrades(repositoryService);
        generalDataEntity.setMigrationVersion(migrationVersion);
    }

    private void deleteCorruptedTrades(RepositoryService repositoryService) {
        repositoryService.deleteCorruptedTradeHistory();
        repositoryService.deleteCorruptedTestModeTradeHistory();

        // delete in batches until a batch comes back smaller than the limit
        List<CachedTradeHistoryEntity> allCorruptedCachedTradeHistoryLimit10000;
        // For example, 25000 corrupted cached trades go in batches of 10000, 10000 and 5000; with
        // exactly 10000, a second fetch returns an empty list, deletes nothing, and the loop
        // stops.
        do {
            allCorruptedCachedTradeHistoryLimit10000 = repositoryService.getAllCorruptedCachedTradeHistoryLimit10000();
            repositoryService.deleteCachedTradeHistories(allCorruptedCachedTradeHistoryLimit10000);
        } while(allCorruptedCachedTradeHistoryLimit10000.size() >= 10000);

        List<TestModeTradeHistoryEntity> allCorruptedTestModeTradeHistory;
        do {
            // The test-mode loop works the same way, with 4000 as the full-batch size that
            // triggers one more fetch.
            allCorruptedTestModeTradeHistory = repositoryService.getAllCorruptedTestModeTradeHistoryLimit4000();
            repositoryService.deleteTestModeTradeHistory(allCorruptedTestModeTradeHistory);
        } while(allCorruptedTestModeTradeHistory.size() >= 4000);
    }
}
