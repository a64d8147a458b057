package nl.allemex.pt.services.data;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.GeneralDataEntity;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.test.context.TestPropertySource;

/**
 * A start on a database of version 55: the schema is upgraded directly, then the data migrations
 * run through the repositories on the upgraded file (./data/ptdb.db, as the application uses).
 */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@TestPropertySource(properties = {
        "spring.datasource.url=jdbc:sqlite:file:./data/ptdb.db",
        "spring.datasource.driver-class-name=org.sqlite.JDBC",
        "spring.jpa.properties.hibernate.dialect=nl.allemex.pt.d.a",
        "spring.jpa.hibernate.ddl-auto=none"})
class DatabaseMigrationServiceTest {

    private static final LocalDateTime TRADE_DATE = LocalDateTime.of(2021, 5, 6, 7, 8, 9);

    @SpringBootConfiguration
    @EntityScan("nl.allemex.pt.entities")
    @EnableJpaRepositories("nl.allemex.pt.repositories")
    @Import({RepositoryService.class, DatabaseMigrationService.class})
    static class JpaOnly {
    }

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private DatabaseMigrationService databaseMigrationService;

    @BeforeAll
    static void databaseOfVersion55() throws Exception {
        FileUtils.deleteDirectory(new File("data"));
        new File("data").mkdirs();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:file:./data/ptdb.db"); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE general_data_entity (id varchar(255) not null, last_version varchar(255), migration_version integer, monitor_password varchar(255), password varchar(255), selected_config varchar(255), primary key (id))");
            stmt.executeUpdate("INSERT INTO general_data_entity (id, last_version, migration_version) VALUES ('EvmeRoData', '2.4.9', 55)");
            stmt.executeUpdate("CREATE TABLE cached_trade_history_entity (order_number varchar(255) not null, amount double not null, currency_pair varchar(255), first_bought_date bigint, last_bought_date bigint, rate double not null, fee double not null, leverage double, liq_price double, mark_price double, pending_sell boolean not null, processed boolean not null, total double not null, type varchar(255), cross_margin boolean, date timestamp, primary key (order_number))");
            stmt.executeUpdate("CREATE TABLE test_mode_trade_history_entity (id integer, amount double not null, currency_pair varchar(255), date timestamp, fee double not null, leverage double, order_number varchar(255), pending_sell boolean default false not null, rate double not null, total double not null, type varchar(255), cross_margin boolean default true, primary key (id))");
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO cached_trade_history_entity VALUES ('42', 2, 'USDT-BTC', 0, 0, 100, 0, 0, 0, 0, 0, 1, 200, 'buy', 0, ?)")) {
                insert.setTimestamp(1, Timestamp.valueOf(TRADE_DATE));
                insert.executeUpdate();
            }
        }
        DirectDatabaseMigrationService.migrate();
    }

    @Test
    void olderDatabaseGetsTradeEpochDatesAndASelectedConfig() {
        GeneralDataEntity generalData = repositoryService.getGeneralData();

        databaseMigrationService.applyMigrations(repositoryService, generalData, 56);
        databaseMigrationService.applyLateMigrations(repositoryService, generalData, 72);
        databaseMigrationService.migrateGeneralData(generalData, 71);

        CachedTradeHistoryEntity trade = repositoryService.getCachedTradeHistory("USDT-BTC").get(0);
        assertThat(trade.getOrderNumber()).isEqualTo("42");
        assertThat(trade.getDateEpoch()).isEqualTo(TRADE_DATE.toEpochSecond(ZoneOffset.UTC));
        assertThat(generalData.getSelectedConfig()).isEqualTo("not-found");
        assertThat(generalData.getMigrationVersion()).isEqualTo(55);
    }
}
