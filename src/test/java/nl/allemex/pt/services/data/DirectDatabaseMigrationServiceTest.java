package nl.allemex.pt.services.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import nl.allemex.pt.utils.types.ConfigKey2;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The start reads and upgrades ./data/ptdb.db before Spring starts (surefire runs in target/test-run).
 */
class DirectDatabaseMigrationServiceTest {

	private static final String URL = "jdbc:sqlite:file:./data/ptdb.db";

	@BeforeEach
	void freshDataFolder() throws Exception {
		FileUtils.deleteDirectory(new File("data"));
		new File("data").mkdirs();
	}

	private static void execute(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL); Statement stmt = conn.createStatement()) {
			for (String sql : statements) {
				stmt.executeUpdate(sql);
			}
		}
	}

	@Test
	void databaseWithoutGeneralDataIsUnhealthy() throws Exception {
		execute("CREATE TABLE other (id integer)");
		assertFalse(DirectDatabaseMigrationService.isDatabaseHealthy());
		assertEquals("", DirectDatabaseMigrationService.getBotVersion());
	}

	@Test
	void startReadsVersionAndApplicationSettingsAndUpgradesTheSchema() throws Exception {
		execute("CREATE TABLE general_data_entity (id integer, migration_version integer, last_version varchar(255))",
				"INSERT INTO general_data_entity VALUES (1, 73, '2.5.3')",
				"CREATE TABLE setting_entity (id integer, name varchar(255), value varchar(255), type varchar(255))",
				"INSERT INTO setting_entity VALUES (1, 'PORT', '8090', 'APPLICATION')",
				"INSERT INTO setting_entity VALUES (2, 'NOT_A_KEY', 'x', 'APPLICATION')",
				"INSERT INTO setting_entity VALUES (3, 'CONTEXT_PATH', '/other', 'TRADING')");

		assertTrue(DirectDatabaseMigrationService.isDatabaseHealthy());
		assertEquals("2.5.3", DirectDatabaseMigrationService.getBotVersion());
		Map<ConfigKey2, String> settings = DirectDatabaseMigrationService.getSettingEntities();
		assertEquals(Map.of(ConfigKey2.PORT, "8090"), settings);

		DirectDatabaseMigrationService.migrate();
		try (Connection conn = DriverManager.getConnection(URL); Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT count(*) FROM sqlite_master WHERE name = 'quick_save_entity'");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void theTradeHistoryRebuildKeepsTheRowsOfAnOlderDatabase() throws Exception {
		execute("CREATE TABLE general_data_entity (id integer, migration_version integer, last_version varchar(255))",
				"INSERT INTO general_data_entity VALUES (1, 55, '2.4.0')",
				"CREATE TABLE cached_trade_history_entity (order_number varchar(255) primary key, amount double, currency_pair varchar(255), rate double, fee double,"
						+ " leverage double, liq_price double, mark_price double, pending_sell boolean, total double, type varchar(255), cross_margin boolean, date datetime)",
				"INSERT INTO cached_trade_history_entity VALUES ('1', 2, 'ETHUSDT', 100, 0.001, 1, 0, 0, 0, 200, 'buy', 0, '2024-01-01 00:00:00')");

		DirectDatabaseMigrationService.migrate();
		try (Connection conn = DriverManager.getConnection(URL); Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT count(*) FROM cached_trade_history_entity WHERE order_number = '1'");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			rs = stmt.executeQuery("SELECT count(*) FROM sqlite_master WHERE name = 'TempOldTable'");
			assertTrue(rs.next());
			assertEquals(0, rs.getInt(1));
		}
	}
}
