package nl.allemex.pt.services.data;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.LogCategory;
import nl.allemex.pt.utils.types.PairCategory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * RepositoryService over the real repositories on a new SQLite file that Hibernate creates with
 * the application's dialect.
 */
@DataJpaTest
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
class RepositoryServiceTest {

    private static final Path DATABASE = createDatabaseFile();

    @SpringBootConfiguration
    @EntityScan("nl.allemex.pt.entities")
    @EnableJpaRepositories("nl.allemex.pt.repositories")
    @Import(RepositoryService.class)
    static class JpaOnly {
    }

    @DynamicPropertySource
    static void sqlite(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + DATABASE);
        registry.add("spring.datasource.driver-class-name", () -> "org.sqlite.JDBC");
        registry.add("spring.jpa.properties.hibernate.dialect", () -> "nl.allemex.pt.d.a");
        registry.add("spring.jpa.hibernate.ddl-auto", () -> "create");
    }

    private static Path createDatabaseFile() {
        try {
            Path file = Files.createTempFile("ptdb", ".db");
            file.toFile().deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    private RepositoryService repositoryService;

    @Test
    void positionIsKeptInMemoryAndItsBackupIsReadBackAsACopy() {
        PositionEntity position = new PositionEntity();
        position.setCurrencyPair("USDT-BTC");
        position.setBoughtTimes(2);
        position.setFirstBoughtDate(LocalDateTime.of(2024, 1, 2, 3, 4, 5));
        position.setLastBoughtDate(LocalDateTime.of(2024, 1, 3, 3, 4, 5));
        position.setPositiveConversionFactor(1.5);

        repositoryService.savePosition(PairCategory.DCA, position);
        repositoryService.saveBackupPosition(BackupType.DCABACKUP, "USDT-BTC", position);
        position.setBoughtTimes(3);
        repositoryService.saveBackupPosition(BackupType.DCABACKUP, "USDT-BTC", position);

        assertThat(repositoryService.getPositions(PairCategory.DCA)).containsExactly(position);
        PositionEntity backup = repositoryService.getBackupPosition(BackupType.DCABACKUP, "USDT-BTC");
        assertThat(backup).isNotSameAs(position);
        assertThat(backup.getBoughtTimes()).isEqualTo(3);
        assertThat(backup.getLogType()).isEqualTo(BackupType.DCABACKUP);
        assertThat(backup.getLastBoughtDate()).isEqualTo(LocalDateTime.of(2024, 1, 3, 3, 4, 5));
        assertThat(backup.getPositiveConversionFactor()).isEqualTo(1.5);
        assertThat(repositoryService.getBackupPositions(BackupType.DCABACKUP)).hasSize(1);

        repositoryService.removeOlderThan(PairCategory.DCA, position.getLastUpdated() + 1);
        repositoryService.saveBackupPosition(BackupType.DCABACKUP, "USDT-BTC", null);
        assertThat(repositoryService.getPositions(PairCategory.DCA)).isEmpty();
        assertThat(repositoryService.getBackupPosition(BackupType.DCABACKUP, "USDT-BTC")).isNull();
    }

    @Test
    void settingOfTheSameNameReplacesTheStoredOne() {
        repositoryService.saveSetting(LogCategory.APPLICATION, setting(ConfigKey2.PORT, "8090"));
        repositoryService.saveSetting(LogCategory.APPLICATION, setting(ConfigKey2.PORT, "8091"));

        assertThat(repositoryService.getSetting(ConfigKey2.PORT).getValue()).isEqualTo("8091");
        assertThat(repositoryService.getSettings(LogCategory.APPLICATION)).extracting(SettingEntity::getName).containsExactly("PORT");
        assertThat(repositoryService.getSettings(LogCategory.STORAGE)).isEmpty();
    }

    @Test
    void generalDataIsReadBack() {
        assertThat(repositoryService.getGeneralData()).isNull();
        GeneralDataEntity generalData = new GeneralDataEntity();
        generalData.setId("EvmeRoData");
        generalData.setMigrationVersion(74);
        generalData.setPassword("hash");
        repositoryService.saveGeneralData(generalData);

        assertThat(repositoryService.getGeneralData()).isEqualTo(generalData);
    }

    private static SettingEntity setting(ConfigKey2 key, String value) {
        SettingEntity setting = new SettingEntity();
        setting.setName(key);
        setting.setValue(value);
        return setting;
    }
}
