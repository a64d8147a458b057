package nl.allemex.pt.schedules;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evmero.data.core.Exchanges;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipFile;

import nl.allemex.pt.Application;
import nl.allemex.pt.bot.strategy.helper.StrategyReader;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.types.ConfigSection;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class BackupScheduledTasksTest {

    @Test
    void theBackupTaskZipsTheDatabaseFilesIntoTheBackupFolder() throws Exception {
        startTrading();
        String database = "backuptest";
        Object previousName = ReflectionTestUtils.getField(Application.class, "dbName");
        ReflectionTestUtils.setField(Application.class, "dbName", database);
        Path data = Path.of("data");
        Files.createDirectories(data);
        Files.writeString(data.resolve(database + ".db"), "tables");
        Files.writeString(data.resolve(database + ".db-wal"), "log");
        // A backup from the last five minutes would make the task wait.
        FileUtils.deleteDirectory(data.resolve("backup").toFile());
        try {
            new BackupScheduledTasks().fetchData();

            File[] backups = data.resolve("backup").toFile().listFiles();
            assertThat(backups).hasSize(1);
            try (ZipFile zip = new ZipFile(backups[0])) {
                assertThat(zip.stream().map(entry -> entry.getName())).containsExactlyInAnyOrder(database + ".db", database + ".db-wal");
            }
        } finally {
            ReflectionTestUtils.setField(Application.class, "dbName", previousName);
            Files.delete(data.resolve(database + ".db"));
            Files.delete(data.resolve(database + ".db-wal"));
        }
    }

    /**
     * The task backs up only while trading runs: an exchange connection of the simulated exchange.
     */
    private static void startTrading() {
        String key = "backup-" + UUID.randomUUID();
        System.setProperty("exchange.sim.accounts", System.getProperty("exchange.sim.accounts", "demo-key:demo-secret") + "," + key + ":backup-secret");
        GlobalState.exchange = Exchanges.BINANCE;
        CaseInsensitiveProperties pairs = new CaseInsensitiveProperties();
        pairs.put("MARKET", "USDT");
        ConfigApi.getCachedProperties().put(ConfigSection.PAIRS, pairs);
        AppPropertiesUtil appPropertiesUtil = mock(AppPropertiesUtil.class);
        when(appPropertiesUtil.getApiKey()).thenReturn(key);
        when(appPropertiesUtil.getApiSecret()).thenReturn("backup-secret");
        EvmeRoService evmeRoService = new EvmeRoService();
        ReflectionTestUtils.setField(evmeRoService, "repositoryService", mock(RepositoryService.class));
        ReflectionTestUtils.setField(evmeRoService, "appPropertiesUtil", appPropertiesUtil);
        ReflectionTestUtils.setField(evmeRoService, "strategyReader", mock(StrategyReader.class));
        ReflectionTestUtils.setField(evmeRoService, "messagingService", mock(MessagingService.class));
        evmeRoService.initialize(true);
    }
}
