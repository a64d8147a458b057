/*
 * Works on the database files over plain JDBC, outside the repository layer, to check that they
 * open, create stats tables missing for the stored migration version, remove strategy link rows
 * and vacuum the SQLite file. Every helper loads its driver class and opens a fresh connection and
 * statement, which try-with-resources closes on return. executeSqliteUpdates logs and swallows SQL
 * errors, while the query helpers throw them, which is what lets isDatabaseHealthy report a
 * failure. The legacy H2 database is only ever queried.
 */
package nl.allemex.pt.services.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import nl.allemex.pt.utils.DatabaseStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DirectDatabaseMigrationService {
    private static final Logger logger = LogManager.getLogger(DirectDatabaseMigrationService.class);

    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    /**
     * The SQLite URL asks for a shared cache, WAL journaling, waiting up to 60000 ms on a locked
     * database, and auto_vacuum=1, full auto-vacuum.
     */
    private static final String SQLITE_URL = "jdbc:sqlite:file:./data/ptdb.db?cache=shared&journal_mode=WAL&busy_timeout=60000&auto_vacuum=1";
    private static final String SQLITE_USER = "";
    private static final String SQLITE_PASSWORD = "";
    private static final String H2_DRIVER = "org.h2.Driver";
    private static final String H2_URL = "jdbc:h2:retry:./data/ptdb";
    private static final String H2_USER = "sa";
    private static final String H2_PASSWORD = "";

    /**
     * All rows of POSSIBLE_POSITION_ENTITY_BUY_STRATEGIES go, plus buy and sell strategy links of
     * positions whose LOG_TYPE is PAIRS, DCA or WATCH_MODE, in the listed order on one connection.
     */
    public static void deleteOrphanedStrategies() throws ClassNotFoundException {
        executeSqliteUpdates(
                "DELETE FROM POSSIBLE_POSITION_ENTITY_BUY_STRATEGIES",
                "DELETE FROM POSITION_ENTITY_BUY_STRATEGIES WHERE POSITION_ENTITY_ID IN (SELECT ID FROM POSITION_ENTITY WHERE LOG_TYPE='PAIRS')",
                "DELETE FROM POSITION_ENTITY_BUY_STRATEGIES WHERE POSITION_ENTITY_ID IN (SELECT ID FROM POSITION_ENTITY WHERE LOG_TYPE='DCA')",
                "DELETE FROM POSITION_ENTITY_BUY_STRATEGIES WHERE POSITION_ENTITY_ID IN (SELECT ID FROM POSITION_ENTITY WHERE LOG_TYPE='WATCH_MODE')",
                "DELETE FROM POSITION_ENTITY_SELL_STRATEGIES WHERE POSITION_ENTITY_ID IN (SELECT ID FROM POSITION_ENTITY WHERE LOG_TYPE='PAIRS')",
                "DELETE FROM POSITION_ENTITY_SELL_STRATEGIES WHERE POSITION_ENTITY_ID IN (SELECT ID FROM POSITION_ENTITY WHERE LOG_TYPE='DCA')",
                "DELETE FROM POSITION_ENTITY_SELL_STRATEGIES WHERE POSITION_ENTITY_ID IN (SELECT ID FROM POSITION_ENTITY WHERE LOG_TYPE='WATCH_MODE')");
    }

    /**
     * A query that runs counts as healthy even when the table is empty; the legacy path reads the
     * H2 database through the EVMERO schema. An error whose message contains "corrupt" gets the
     * backup hint.
     */
    public static boolean isDatabaseHealthy(boolean legacy) {
        try {
            if (legacy) {
                queryH2MigrationVersion("SELECT * FROM EVMERO.GENERAL_DATA_ENTITY LIMIT 1");
            } else {
                querySqliteMigrationVersion("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");
            }
        } catch (Exception e) {
            if (e.getMessage().contains("corrupt")) {
                logger.error("Your database is corrupted. Try a backup from data/backup folder");
            } else {
                logger.error(e.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Runs only when the new database is loaded. The stored version decides which tables get
     * created: below 21 for statsasentity, below 27 for statsddentity. Any failure is logged and
     * skips the remaining steps.
     */
    public static void migrateLegacySchema() {
        if (DatabaseStatus.isNewDBLoaded()) {
            int migrationVersion = 0;
            try {
                // An empty GENERAL_DATA_ENTITY yields version 0, so both stats tables are created.
                migrationVersion = querySqliteMigrationVersion("SELECT * FROM GENERAL_DATA_ENTITY LIMIT 1");
                createStatsAsEntityTable(migrationVersion);
                createStatsDdEntityTable(migrationVersion);
                vacuumDatabase();
            } catch (Exception e) {
                logger.error("Database schema migration failed", e);
            }
        }
    }

    public static void createStatsAsEntityTable(int migrationVersion) throws ClassNotFoundException {
        // With version 25, statsasentity is skipped because 25 is not below 21, while
        // statsddentity is still created because 25 is below 27.
        if (migrationVersion >= 21) return;

        executeSqliteUpdates("CREATE TABLE IF NOT EXISTS statsasentity (position_id integer not null, current_perc double not null, highest_perc double not null, highest_price double not null, lowest_perc double not null, lowest_price double not null, position_sold_date bigint not null, primary key (position_id))");
    }

    public static void createStatsDdEntityTable(int migrationVersion) throws ClassNotFoundException {
        if (migrationVersion >= 27) return;

        // This statement has no IF NOT EXISTS; if the table is already there, the error is logged
        // inside executeSqliteUpdates and not thrown, so migrateLegacySchema still goes on to
        // vacuum.
        executeSqliteUpdates("CREATE TABLE statsddentity (currency_pair varchar(255) not null, highest_perc double not null, highest_price double not null, last_bought_date bigint not null, lowest_perc double not null, lowest_price double not null, primary key (currency_pair))");
    }

    public static void vacuumDatabase() throws ClassNotFoundException {
        // JDBC connections start in auto-commit mode, which SQLite's VACUUM needs because it
        // cannot run inside a transaction.
        executeSqliteUpdates("vacuum");
    }

    private static void executeSqliteUpdates(String... sqls) throws ClassNotFoundException {
        // Loading the class registers the driver with DriverManager; a driver absent from the
        // classpath surfaces as ClassNotFoundException, the only error this method passes on.
        Class.forName(SQLITE_DRIVER);

        try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
             Statement stmt = conn.createStatement()) {

            // Statements run in the given order, and the first one that fails skips all later
            // ones, since the exception leaves the loop.
            for (String sql : sqls) {
                stmt.executeUpdate(sql);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    private static int queryH2MigrationVersion(String sql) throws ClassNotFoundException, SQLException {
        Class.forName(H2_DRIVER);
        try (Connection conn = DriverManager.getConnection(H2_URL, H2_USER, H2_PASSWORD);
             Statement stmt = conn.createStatement()) {
            ResultSet result = stmt.executeQuery(sql);
            if (result.next()) {
                // Only the first row's MIGRATION_VERSION is read; an SQL NULL there reads as 0
                // under JDBC, as does an empty result.
                return result.getInt("MIGRATION_VERSION");
            }
        }
        return 0;
    }

    private static int querySqliteMigrationVersion(String sql) throws ClassNotFoundException, SQLException {
        Class.forName(SQLITE_DRIVER);
        try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
             Statement stmt = conn.createStatement()) {
            ResultSet result = stmt.executeQuery(sql);
            if (result.next()) {
                return result.getInt("MIGRATION_VERSION");
            }
        }
        return 0;
    }

    /**
     * Runs the query only to learn whether it fails; the result set is not read.
     */
    private static void executeSqliteQuery(String sql) throws ClassNotFoundException, SQLException {
        Class.forName(SQLITE_DRIVER);
        try (Connection conn = DriverManager.getConnection(SQLITE_URL, SQLITE_USER, SQLITE_PASSWORD);
             Statement stmt = conn.createStatement()) {
            stmt.executeQuery(sql);
        }
    }
}
