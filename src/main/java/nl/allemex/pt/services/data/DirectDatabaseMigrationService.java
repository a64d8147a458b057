/*
 * Brings the application's SQLite database file up to date and reads a few values from it directly
 * over JDBC. migrate reads MIGRATION_VERSION once from the first GENERAL_DATA_ENTITY row and
 * passes it to each step in ascending version order. A step runs its SQL only when that stored
 * version is below its own number, so a version of 0 or an empty table runs every step. Nothing
 * here writes MIGRATION_VERSION, and most batches tolerate a rerun by skipping duplicate-column
 * errors or using CREATE TABLE IF NOT EXISTS. Every write goes through executeUpdatesWithFlags,
 * which opens a fresh connection per batch, logs most failures and rethrows only those whose
 * message contains CORRUPT.
 */
package nl.allemex.pt.services.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import nl.allemex.pt.utils.types.ConfigKey2;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * All members are static, so callers use them without an instance. Each call opens and closes its
 * own SQLite connection, and calls share nothing but the database file itself.
 */
@Component
public class DirectDatabaseMigrationService {

    private static final Logger LOGGER = LogManager.getLogger(DirectDatabaseMigrationService.class);

    /**
     * Loaded with Class.forName before each connection so that DriverManager can resolve the
     * jdbc:sqlite URL.
     */
    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    /**
     * Resolves data/ptdb.db relative to the process working directory. The query part asks for a
     * shared cache, WAL journaling, a wait of 60000 ms (60 s) on a locked database, and automatic
     * vacuuming.
     */
    private static final String SQLITE_URL = "jdbc:sqlite:file:./data/ptdb.db?cache=shared&journal_mode=WAL&busy_timeout=60000&auto_vacuum=1";
    private static final String SQLITE_USER = "";
    private static final String SQLITE_PASSWORD = "";

    /**
     * Settings for an H2 file database at data/ptdb under the working directory.
     */
    private static final String H2_DRIVER = "org.h2.Driver";
    private static final String H2_URL = "jdbc:h2:retry:./data/ptdb";
    private static final String H2_USER = "sa";
    private static final String H2_PASSWORD = "";

    /**
     * Returns false only when the version query fails, after logging the cause; once that query
     * succeeds the result is true. The cleanup deletes every statsasentity row whose position_id
     * occurs more than once, so all copies go rather than all but one: two rows for position 7
     * both vanish.
     */
    public static boolean isDatabaseHealthy() {
        try {
            queryMigrationVersion("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");
        } catch (Exception ex) {
            // Any failure of the version query marks the database unhealthy. A message containing
            // "corrupt" in any letter case gets the backup hint.
            if (ex.getMessage().toLowerCase().contains("corrupt")) {
                LOGGER.error("Your database is corrupted. Try a backup from data/backup folder");
            } else {
                LOGGER.error(ex.getMessage());
            }
            return false;
        }
        // executeUpdatesStrict logs and swallows ordinary SQL errors. This catch therefore sees
        // only a rethrown CORRUPT error or a driver class that cannot be loaded, and the method
        // still reports healthy in both cases.
        try {
            String[] deleteDuplicateStatsAs = new String[1];
            deleteDuplicateStatsAs[0] = "DELETE FROM statsasentity WHERE position_id IN (SELECT position_id FROM statsasentity group by position_id having count(*) > 1)";
            executeUpdatesStrict(deleteDuplicateStatsAs);
        } catch (Exception ex) {
            if (ex.getMessage().toLowerCase().contains("corrupt")) {
                LOGGER.error("Your database is corrupted. Try a backup from data/backup folder");
            } else {
                LOGGER.error(ex.getMessage());
            }
        }
        return true;
    }

    /**
     * Steps run in ascending version order, and later ones depend on earlier ones: the version-39
     * step creates reversal_position_entity, which the 50, 57, 68 and 73 steps alter. The version
     * is read once, so every step compares against the value from before migration began, and a
     * step that runs does not raise it for the steps after it.
     */
    public static void migrate() {
        try {
            // If this query fails, for example because GENERAL_DATA_ENTITY is missing, every step
            // and the vacuum are skipped.
            int currentVersion = queryMigrationVersion("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");

            createStatsAsEntityTable(currentVersion);
            createStatsDdEntityTable(currentVersion);
            applySchemaUpdates39(currentVersion);
            addTestModeOpenOrderLeverage(currentVersion);
            addPositionScaleoutColumns(currentVersion);
            addCrossMarginColumns42(currentVersion);
            addPositionLiqAndMarkPrice(currentVersion);
            addOrderTypeOrTimeColumn(currentVersion);
            addStrategyFormulaColumns(currentVersion);
            addShortingColumn(currentVersion);
            clearStrategyLinks(currentVersion);
            addAutoLeverageColumn(currentVersion);
            addHeikinAshiColumn(currentVersion);
            addReversalCrossMarginColumn(currentVersion);
            createTradeSignalTable(currentVersion);
            addStrategyExtraInfoColumns(currentVersion);
            rebuildCachedTradeHistoryTable(currentVersion);
            addConversionFactorColumns(currentVersion);
            deleteObsoleteSettings(currentVersion);
            deleteZeroAveragePositions(currentVersion);
            createPositionHistorySearchTable(currentVersion);
            deleteFundingFeeHistory(currentVersion);
            removeDuplicateSellHistory(currentVersion);
            addStrategyOffsetColumn(currentVersion);
            addReversalSoldDateEpoch(currentVersion);
            removeDuplicateFundingFeeHistory(currentVersion);
            addReversalTotalLoss(currentVersion);
            createQuickSaveTable(currentVersion);
            // Runs on every call, whatever the stored version, and rewrites the whole database
            // file.
            vacuumDatabase();
        } catch (Exception e) {
            // Only exceptions rethrown by the steps or by the version query get here. Just a
            // message with upper-case "CORRUPT" stops the process (status 0). Any other failure is
            // logged and the remaining steps are not run.
            if (e.getMessage().contains("CORRUPT")) {
                LOGGER.error("There is something wrong with your Database. Please try a backup");
                System.exit(0);
            }
            LOGGER.error("Database schema migration failed", e);
        }
    }

    /**
     * Every step uses the same guard. Here newVersion is 21, so a stored version of 20 runs the
     * statement and a stored version of 21 or more returns at once.
     */
    public static void createStatsAsEntityTable(int currentVersion) throws Exception {
        int newVersion = 21;

        if (currentVersion >= newVersion) {
            return;
        }

        String[] updateStatements = new String[1];
        // position_id is the primary key, so the table holds at most one row per position.
        updateStatements[0] = "CREATE TABLE IF NOT EXISTS statsasentity (position_id integer not null, current_perc double not null, highest_perc double not null, highest_price double not null, lowest_perc double not null, lowest_price double not null, position_sold_date bigint not null, primary key (position_id))";

        // Strict mode: a failed CREATE is logged but not thrown, unless its message contains
        // CORRUPT.
        executeUpdatesStrict(updateStatements);
    }

    /**
     * Same guard at version 27. currency_pair is the key, so the table holds one row per pair.
     */
    public static void createStatsDdEntityTable(int currentVersion) throws Exception {

        int newVersion = 27;

        if (currentVersion >= newVersion) {
            return;
        }

        String[] updateStatements = new String[1];
        updateStatements[0] = "CREATE TABLE IF NOT EXISTS statsddentity (currency_pair varchar(255) not null, highest_perc double not null, highest_price double not null, last_bought_date bigint not null, lowest_perc double not null, lowest_price double not null, primary key (currency_pair))";

        executeUpdatesStrict(updateStatements);
    }

    /**
     * Runs one batch over one connection, in the listed order. A duplicate-column error from
     * re-adding an existing column is skipped and the batch continues. Any other failure ends the
     * batch, so the statements after it are not run and only the logged message remains.
     */
    public static void applySchemaUpdates39(int currentVersion) throws Exception {
        int newVersion = 39;

        if (currentVersion >= newVersion) {
            return;
        }

        // The CREATE of reversal_position_entity comes before the two ALTERs on that table,
        // because they need it to exist.
        executeUpdates(true,
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN ONLY_CLOSED_CANDLES BOOLEAN DEFAULT false",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN SCALEOUT_TIMES INT DEFAULT 0",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN ORIGINAL_AMOUNT INT DEFAULT 0",
            "ALTER TABLE CACHED_TRADE_HISTORY_ENTITY ADD COLUMN CROSS_MARGIN BOOLEAN DEFAULT false",
            "ALTER TABLE CACHED_TRADE_HISTORY_ENTITY ADD COLUMN LIQ_PRICE DOUBLE DEFAULT false",
            "ALTER TABLE CACHED_TRADE_HISTORY_ENTITY ADD COLUMN MARK_PRICE DOUBLE DEFAULT false",

            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'SSL_ENABLED'",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and (name = 'TELEGRAM_CHAT_3' or  name = 'TELEGRAM_CHAT_4' or  name = 'TELEGRAM_CHAT_5')",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and (name = 'TELEGRAM_TOKEN_3' or  name = 'TELEGRAM_TOKEN_4' or  name = 'TELEGRAM_TOKEN_5')",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and (name = 'DISCORD_CHAT_3' or  name = 'DISCORD_CHAT_4' or  name = 'DISCORD_CHAT_5')",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and (name = 'DISCORD_TOKEN_3' or  name = 'DISCORD_TOKEN_4' or  name = 'DISCORD_TOKEN_5')",

            "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_LAST_SIGNAL INT DEFAULT 0",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_REBOUND_COUNTER INT DEFAULT 0",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_ORIGINAL_VALUE INT DEFAULT 0",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_FIRST_TRAIL_TIME INT DEFAULT 0",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_LAST_TRAIL_TIME INT DEFAULT 0",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN TB_TRAILING_VALUE INT DEFAULT 0",

            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_LAST_SIGNAL INT DEFAULT 0",
            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_REBOUND_COUNTER INT DEFAULT 0",
            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_ORIGINAL_VALUE INT DEFAULT 0",
            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_FIRST_TRAIL_TIME INT DEFAULT 0",
            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_LAST_TRAIL_TIME INT DEFAULT 0",
            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN TB_TRAILING_VALUE INT DEFAULT 0",

            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'IMMEDIATE_OR_CANCEL'",

            "CREATE TABLE IF NOT EXISTS reversal_position_entity (id integer, avg_price double not null, base varchar(10), bought_times integer not null, currency varchar(10), currency_pair varchar(10), fee double not null, first_bought_date datetime not null, last_bought_date datetime not null, leverage double default 0 not null, price_precision integer not null, sold_amount double not null, sold_date datetime, sold_order_number varchar(255), sold_price double not null, sold_profit double not null, sold_value double not null, total_amount double not null, total_cost double not null, primary key (id))",
            "ALTER TABLE reversal_position_entity ADD COLUMN TYPE varchar(25) DEFAULT 'NORMAL' not null",
            "ALTER TABLE reversal_position_entity ADD COLUMN REVERSAL_GAIN_PROFIT int DEFAULT 0"
        );
    }

    public static void addTestModeOpenOrderLeverage(int currentVersion) throws Exception {
        int newVersion = 40;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE test_mode_open_order_entity ADD COLUMN leverage double DEFAULT 0"
        );
    }

    public static void addPositionScaleoutColumns(int currentVersion) throws Exception {
        int newVersion = 41;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE POSITION_ENTITY ADD COLUMN SL_SCALEOUT_TIMES INT DEFAULT 0",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN SL_ORIGINAL_AMOUNT DOUBLE DEFAULT 0"
        );
    }

    /**
     * Adds the same column to three tables. A duplicate error is skipped per statement, so a table
     * that already has the column does not block the other two.
     */
    public static void addCrossMarginColumns42(int currentVersion) throws Exception {
        int newVersion = 42;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE test_mode_trade_history_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true",
            "ALTER TABLE test_mode_open_order_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true",
            "ALTER TABLE position_history_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true"
        );
    }

    public static void addPositionLiqAndMarkPrice(int currentVersion) throws Exception {
        int newVersion = 43;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE position_entity ADD COLUMN cross_margin BOOLEAN DEFAULT true",
            "ALTER TABLE position_entity ADD COLUMN liq_price DOUBE DEFAULT 0",
            "ALTER TABLE position_entity ADD COLUMN mark_price DOUBLE DEFAULT 0"
        );
    }

    public static void addOrderTypeOrTimeColumn(int currentVersion) throws Exception {
        int newVersion = 44;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE order_result_entity ADD COLUMN order_type_or_time VARCHAR(50) DEFAULT IOC"
        );
    }

    public static void addStrategyFormulaColumns(int currentVersion) throws Exception {
        int newVersion = 45;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN formula VARCHAR(200)",
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN strategy BOOLEAN DEFAULT false"
        );
    }

    public static void addShortingColumn(int currentVersion) throws Exception {
        int newVersion = 46;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE position_history_entity ADD COLUMN shorting BOOLEAN DEFAULT false"
        );
    }

    /**
     * Empties both link tables completely. Duplicate errors are not tolerated here, but a missing
     * table is. That error ends the loop, so if the buy table is missing the sell DELETE never
     * runs, and the outer catch drops the error without logging it.
     */
    public static void clearStrategyLinks(int currentVersion) throws Exception {
        int newVersion = 47;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdatesWithFlags(false, true,
            "DELETE FROM POSITION_ENTITY_BUY_STRATEGIES",
            "DELETE FROM POSITION_ENTITY_SELL_STRATEGIES"
        );
    }

    public static void addAutoLeverageColumn(int currentVersion) throws Exception {
        int newVersion = 48;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE position_history_entity ADD COLUMN auto_leverage BOOLEAN DEFAULT false"
        );
    }

    public static void addHeikinAshiColumn(int currentVersion) throws Exception {
        int newVersion = 49;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN HEIKIN_ASHI_CANDLES BOOLEAN DEFAULT false"
        );
    }

    /**
     * Needs reversal_position_entity from the version-39 step. If that table is missing, the error
     * is logged and the step returns normally.
     */
    public static void addReversalCrossMarginColumn(int currentVersion) throws Exception {
        int newVersion = 50;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE reversal_position_entity ADD COLUMN cross_margin BOOLEAN DEFAULT false"
        );
    }

    /**
     * Like the other single-CREATE steps, this runs in strict mode. IF NOT EXISTS keeps a rerun
     * from failing.
     */
    public static void createTradeSignalTable(int currentVersion) throws Exception {
        int newVersion = 51;

        if (currentVersion >= newVersion) {
            return;
        }

        String[] updateStatements = new String[1];
        updateStatements[0] = "CREATE TABLE IF NOT EXISTS trade_signal_entity (id varchar(255) not null, amount double not null, client_name varchar(255), creation_time bigint not null, currency_pair varchar(255), exchange varchar(255), extra_data varchar(255), label varchar(255), mode integer, price double not null, processed boolean not null, server_informed boolean not null, skip_notification boolean not null, type integer, valid_until bigint not null, primary key (id))";

        executeUpdatesStrict(updateStatements);
    }

    /**
     * A stored version of 51 or 52 still runs this step, because only 53 or more skips it.
     */
    public static void addStrategyExtraInfoColumns(int currentVersion) throws Exception {
        int newVersion = 53;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN extra_info VARCHAR(255)",
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN main_strategy BOOLEAN DEFAULT false",
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN strategy_result BOOLEAN DEFAULT false"
        );
    }

    /**
     * Rebuilds cached_trade_history_entity so that it has date_epoch. The two leading ALTERs make
     * sure the old table has first_bought_date and last_bought_date, so the INSERT ... SELECT can
     * name them. A duplicate error from either ALTER is skipped. After that the old table is
     * renamed, a new one is created, the rows are copied and the old table is dropped.
     */
    public static void rebuildCachedTradeHistoryTable(int currentVersion) throws Exception {
        int newVersion = 56;

        if (currentVersion >= newVersion) {
            return;
        }

        // date_epoch is left out of the copy, so every copied row gets its default of 0. If the
        // CREATE or the INSERT fails with a non-duplicate error, the batch stops there: the rows
        // stay in TempOldTable and the DROP is never run.
        executeUpdates(true,
            "alter table cached_trade_history_entity add column first_bought_date long default 0",
            "alter table cached_trade_history_entity add column last_bought_date long default 0",
            "ALTER TABLE cached_trade_history_entity RENAME TO TempOldTable;",
            "CREATE TABLE cached_trade_history_entity (order_number varchar(255) not null, amount double not null, currency_pair varchar(255), date_epoch long default 0, first_bought_date bigint not null, last_bought_date bigint not null, rate double not null, fee double not null, leverage double, liq_price double not null, mark_price double not null, pending_sell boolean not null, total double not null, type varchar(255), cross_margin boolean not null, date datetime, primary key (order_number))",
            "INSERT INTO cached_trade_history_entity (order_number, amount,currency_pair, first_bought_date,last_bought_date, rate, fee,leverage, liq_price, mark_price,pending_sell, total, type, cross_margin, date) SELECT order_number, amount,currency_pair, first_bought_date,last_bought_date, rate, fee,leverage, liq_price, mark_price,pending_sell, total, type, cross_margin, date FROM TempOldTable",
            "DROP TABLE TempOldTable;",
            "alter table test_mode_trade_history_entity add column date_epoch long default 0"
        );
    }

    public static void addConversionFactorColumns(int currentVersion) throws Exception {
        int newVersion = 57;

        if (currentVersion >= newVersion) {
            return;
        }

        // The last four ALTERs add columns that may already exist. On such a database each one
        // raises a duplicate-column error, which is skipped, so nothing is logged for them and
        // they do not stop the batch.
        executeUpdates(true,
            "ALTER TABLE POSITION_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1",
            "ALTER TABLE POSITION_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1",
            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1",
            "ALTER TABLE POSITION_HISTORY_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1",
            "ALTER TABLE REVERSAL_POSITION_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1",
            "ALTER TABLE REVERSAL_POSITION_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1",
            "ALTER TABLE PENDING_POSITION_ENTITY ADD COLUMN negative_conversion_factor DOUBLE DEFAULT 1",
            "ALTER TABLE PENDING_POSITION_ENTITY ADD COLUMN positive_conversion_factor DOUBLE DEFAULT 1",
            "alter table cached_trade_history_entity add column first_bought_date long default 0",
            "alter table cached_trade_history_entity add column last_bought_date long default 0",
            "alter table test_mode_trade_history_entity add column first_bought_date long default 0",
            "alter table test_mode_trade_history_entity add column last_bought_date long default 0"
        );
    }

    /**
     * Deleting a setting that is absent affects zero rows and raises no error, so a rerun changes
     * nothing.
     */
    public static void deleteObsoleteSettings(int currentVersion) throws Exception {
        int newVersion = 58;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'OFFLINE_CONFIG'",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'EXTRA_SIGNALS_LOG'",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'REBOOT_ON_FAILURE_PM2'",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'GUI_BETA_VERSION'",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'DEMO_SERVER'",
            "DELETE FROM SETTING_ENTITY where type = 'APPLICATION' and name = 'DEMO_PASSWORD'"
        );
    }

    /**
     * Removes only history rows that have both avg_price 0 and sold_amount exactly 1. A row with
     * avg_price 0 and sold_amount 2 stays.
     */
    public static void deleteZeroAveragePositions(int currentVersion) throws Exception {
        int newVersion = 59;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "DELETE FROM POSITION_HISTORY_ENTITY where avg_price = 0 and sold_amount = 1"
        );
    }

    /**
     * The DELETE runs before the CREATE in the same batch. If the DELETE fails with a
     * non-duplicate error, the CREATE is skipped as well.
     */
    public static void createPositionHistorySearchTable(int currentVersion) throws Exception {
        int newVersion = 60;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "DELETE FROM POSITION_HISTORY_ENTITY where history_type = 'DIRECT_SIGNAL'",
            "CREATE TABLE IF NOT EXISTS position_history_search_entity (id integer not null, base varchar(255), bought_date bigint not null, buy_strategies varchar(255), currency_pair varchar(255), history_type varchar(255), profit double not null, profit_currency double not null, sell_strategies varchar(255), sold_date bigint not null,  buy_type varchar(255), primary key (id))"
        );
    }

    /**
     * Deletes every history row of type FUNDING_FEE, with no exception per order.
     */
    public static void deleteFundingFeeHistory(int currentVersion) throws Exception {
        int newVersion = 61;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "DELETE FROM POSITION_HISTORY_ENTITY where history_type = 'FUNDING_FEE'"
        );
    }

    /**
     * For each sold_order_number, keeps only the SELL_HISTORY row with the highest id and deletes
     * the rest; rows of other types are untouched. Example: SELL_HISTORY ids 4, 9 and 12 that
     * share one order number leave only 12. SQL grouping puts all NULL order numbers into one
     * group, so only the highest id among them survives.
     */
    public static void removeDuplicateSellHistory(int currentVersion) throws Exception {
        int newVersion = 66;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "delete from POSITION_HISTORY_ENTITY\n" +
                " where history_type = 'SELL_HISTORY' and id not in (\n" +
                "    select max(id)\n" +
                "      from POSITION_HISTORY_ENTITY\n" +
                "      where history_type = 'SELL_HISTORY'" +
                "     group by sold_order_number)"
        );
    }

    public static void addStrategyOffsetColumn(int currentVersion) throws Exception {
        int newVersion = 67;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE STRATEGY_DATA_ENTITY ADD COLUMN OFFSET INTEGER DEFAULT 0"
        );
    }

    public static void addReversalSoldDateEpoch(int currentVersion) throws Exception {
        int newVersion = 68;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE reversal_position_entity ADD COLUMN SOLD_DATE_EPOCH LONG DEFAULT 0"
        );
    }

    /**
     * Applies the same keep-the-highest-id rule as the SELL_HISTORY step, here to FUNDING_FEE rows
     * grouped by sold_order_number.
     */
    public static void removeDuplicateFundingFeeHistory(int currentVersion) throws Exception {
        int newVersion = 71;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "delete from POSITION_HISTORY_ENTITY\n" +
                " where history_type = 'FUNDING_FEE' and id not in (\n" +
                "    select max(id)\n" +
                "      from POSITION_HISTORY_ENTITY\n" +
                "      where history_type = 'FUNDING_FEE'" +
                "     group by sold_order_number)"
        );
    }

    public static void addReversalTotalLoss(int currentVersion) throws Exception {
        int newVersion = 73;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "ALTER TABLE reversal_position_entity ADD COLUMN TOTAL_LOSS double DEFAULT 0"
        );
    }

    /**
     * dkey is the primary key, so the table holds one value per key.
     */
    public static void createQuickSaveTable(int currentVersion) throws Exception {
        int newVersion = 74;

        if (currentVersion >= newVersion) {
            return;
        }

        executeUpdates(true,
            "CREATE TABLE IF NOT EXISTS quick_save_entity (dkey varchar(255) not null, value varchar(255), primary key (dkey))"
        );
    }

    /**
     * Has no version guard. A failure is logged and swallowed unless its message contains CORRUPT.
     */
    public static void vacuumDatabase() throws Exception {
        executeUpdatesStrict("vacuum");
    }

    /**
     * Runs a batch in which a missing table counts as an ordinary error.
     */
    private static void executeUpdates(boolean ignoreDuplicates, String... sqlStatements) throws Exception {
        executeUpdatesWithFlags(ignoreDuplicates, false, sqlStatements);
    }

    /**
     * Opens one connection and one Statement for the whole batch and runs the statements in order.
     * Errors are matched by a case-sensitive substring of the exception message. With
     * ignoreDuplicates, an error containing "duplicate" is skipped and the loop goes on. Any other
     * error leaves the loop, abandons the rest of the batch and reaches the outer catch.
     */
    private static void executeUpdatesWithFlags(boolean ignoreDuplicates, boolean ignoreNoSuchTable, String... sqlStatements) throws Exception {
        // Class.forName sits outside the try, so a missing driver class propagates to the caller
        // instead of being logged here.
        Class.forName(SQLITE_DRIVER);
        try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
             Statement stmt = conn.createStatement()) {

            for (String sql : sqlStatements) {
                try {
                    stmt.executeUpdate(sql);
                } catch (Exception e) {
                    if (!ignoreDuplicates || !e.getMessage().contains("duplicate")) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // The outer catch also receives connection failures. A missing-table error is dropped
            // silently only when ignoreNoSuchTable is set. Every other error is logged, and only a
            // message containing upper-case CORRUPT is rethrown, so callers see most SQL failures
            // as a normal return.
            if (ignoreDuplicates && e.getMessage().contains("duplicate")) {
                // Ignore duplicate errors
            } else if (ignoreNoSuchTable && e.getMessage().contains("no such table")) {
                // Ignore missing table errors (best effort)
            } else {
                LOGGER.error(e.getMessage());
                if (e.getMessage().contains("CORRUPT")) {
                    throw e;
                }
            }
        }
    }

    /**
     * Same as executeUpdates without any error tolerance. Failures are still logged and swallowed
     * unless they mention CORRUPT.
     */
    private static void executeUpdatesStrict(String... sqlStatements) throws Exception {
        executeUpdates(false, sqlStatements);
    }

    /**
     * Reads MIGRATION_VERSION from the first row. A table with no rows yields 0, so every
     * migration step runs, and a SQL NULL also reads as 0 through getInt. Unlike the update
     * helpers, this method rethrows every failure, including a missing table.
     */
    private static int queryMigrationVersion(String sql) throws ClassNotFoundException, SQLException {
        Class.forName(SQLITE_DRIVER);
        try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
             Statement stmt = conn.createStatement()) {
            // The result set is closed together with the statement when the try block ends.
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt("MIGRATION_VERSION");
            }
            return 0;
        }
    }

    /**
     * Returns LAST_VERSION from the first row. It returns an empty string when there is no row or
     * when any step fails, and null when the column holds SQL NULL.
     */
    public static String getBotVersion() {
        try {
            Class.forName(SQLITE_DRIVER);
            try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
                 Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");
                if (rs.next()) {
                    return rs.getString("LAST_VERSION");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not retrieve bot version");
        }
        return "";
    }

    /**
     * Builds a map of APPLICATION settings keyed by ConfigKey2.valueOf of each NAME. A name that
     * valueOf rejects is logged and skipped without stopping the loop. A repeated name keeps the
     * value of the last row read. If the query fails, the entries gathered so far are returned,
     * possibly none.
     */
    public static Map<ConfigKey2, String> getSettingEntities() {
        Map<ConfigKey2, String> entities = new HashMap<>();
        try {
            Class.forName(SQLITE_DRIVER);
            try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
                 Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT * FROM SETTING_ENTITY where type = 'APPLICATION'");
                while (rs.next()) {
                    try {
                        entities.put(ConfigKey2.valueOf(rs.getString("NAME")), rs.getString("VALUE"));
                    } catch (Exception e) {
                        LOGGER.error("Error with setting {}", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not retrieve bot settings");
        }
        return entities;
    }

    /**
     * Runs a query only for its effects or its errors. The rows are discarded and closed together
     * with the statement.
     */
    private static void executeQuery(String sql) throws ClassNotFoundException, SQLException {
        Class.forName(SQLITE_DRIVER);
        try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
             Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
        }
    }
}
