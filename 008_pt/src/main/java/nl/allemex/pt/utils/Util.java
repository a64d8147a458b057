/*
 * Static helpers shared across the application: decimal rounding, config lookups through a
 * per-section cache, splitting market names into base and quote currencies, reading and writing
 * files under the data folder, zipped database backups, password hashing and encryption, and time
 * and URL helpers. As a Spring component it also holds the injected repository and migration
 * services. migrate() uses them for the startup database migration chain, and the portfolio total
 * methods use them to sum position costs and values. Static state shared across calls includes a
 * Gson instance with custom adapters, the EvmeRoData last loaded from JSON, and two market-name
 * caches that are filled on first lookup and never cleared by this class.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.evmero.PublicAPIClient;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.map.generic.Exchange;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.Application;
import nl.allemex.pt.errors.PtException;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.PendingOrderHistoryEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.models.DCAMonitoringData;
import nl.allemex.pt.models.GainMonitoringData;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.EvmeRoData;
import nl.allemex.pt.models.SellMonitoringData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.DatabaseMigrationService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.enums.ConfigSection;
import nl.allemex.pt.utils.enums.LogType;
import nl.allemex.pt.utils.enums.PositionCategory;
import nl.allemex.pt.utils.enums.SessionType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

import sun.util.calendar.ZoneInfo;

/**
 * Registered as a Spring bean so the two services below get injected. The static helpers work
 * without an instance, but migrate, hashPassword and the total methods need the bean.
 */
@Component
public class Util {
    private static final Logger logger = LogManager.getLogger(Util.class);
    /**
     * Maps a market name to its base currency and is filled by getBaseCurrency. A missing entry is
     * read back as the market itself, so a result equal to the market name is treated as not
     * cached.
     */
    private static final HashMap<String, String> baseNameCache = new HashMap<>();
    /**
     * Read and written by both stripAvailableMarket and getQuoteCurrency. Whichever of the two
     * stores a market first fixes the value both of them return for that market afterwards.
     */
    private static final HashMap<String, String> quoteNameCache = new HashMap<>();
    private static final MathContext mathContext;
    private static final JsonParser jsonParser;
    private static final DateTimeFormatter dateFormatter;
    private static final DateTimeFormatter backupDateFormatter;
    private static final DateTimeFormatter noSpaceSecondsDateFormatter;
    /**
     * Replaced by loadEvmeRoJson whenever the data file it reads exists. It starts as an empty
     * instance, so getEvmeRoData has a value before any load.
     */
    private static EvmeRoData evmeRoData;
    /**
     * Injected by Spring, so it is only available through the bean's instance methods, not the
     * static helpers.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DatabaseMigrationService databaseMigrationService;

    /**
     * Full generic type of List<TradeHistory>. Gson needs the exact parameterized type to match
     * the list adapter registered below.
     */
    private static Type tradeHistoryListType = new TypeToken<List<TradeHistory>>() {}.getType();
    private static final Gson gson;

    static {
        // Eight significant digits with half-up rounding, exposed through getMc. For example
        // 1.234567891 becomes 1.2345679.
        mathContext = new MathContext(8, RoundingMode.HALF_UP);
        jsonParser = new JsonParser();
        dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
        backupDateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy-HHmm");
        noSpaceSecondsDateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy-HHmmss");
        evmeRoData = new EvmeRoData();

        // Every gson call in this class goes through these adapters, including reading EvmeRoData
        // and the plain JSON object and array files.
        gson = new GsonBuilder()
                .registerTypeAdapter(SellMonitoringData.class, SellMonitoringDataAdapter.create())
                .registerTypeAdapter(MonitoringData.class, MonitoringDataAdapter.create())
                .registerTypeAdapter(DCAMonitoringData.class, DCAMonitoringDataAdapter.create())
                .registerTypeAdapter(GainMonitoringData.class, GainMonitoringDataAdapter.create())
                .registerTypeAdapter(tradeHistoryListType, TradeHistoryListAdapter.create())
                .registerTypeAdapter(CompleteBalance.class, CompleteBalanceAdapter.create())
                .create();
    }

    /**
     * Reads Implementation-Version from the jar manifest, which is null when the classes don't
     * come from a packaged jar. "0.0.0" is then returned, which is also the value migrate's
     * version gate accepts.
     */
    public static String getVersion() {
        String version = Application.class.getPackage().getImplementationVersion();
        if (version == null) version = "0.0.0";
        return version;
    }

    public static MathContext getMc() {
        return mathContext;
    }

    /**
     * Runs at startup in a fixed order. First comes a two-call legacy migration: a call with the
     * doMigration flag snapshots every table into DatabaseStatus and throws PtException, and a
     * later call with migrationInProgress writes the snapshot back. Next, a DB with no general
     * data is imported from the JSON file. Then the numbered steps run, and the version is set to
     * 29 and saved. After that the password reset file is applied, history is migrated and the
     * cache refreshed. Any exception other than PtException exits, unless its message names a
     * constraint or batch update.
     */
    public void migrate() throws Exception {
        try {
            // Phase one of the legacy migration: it loads the old database into memory and stops.
            if (DatabaseStatus.isDoMigration()) {
                GeneralDataEntity generalDataEntity = (GeneralDataEntity)this.repositoryService.getGeneralData();
                // Without general data the old DB can't be checked, so the process exits with
                // status 0.
                if (generalDataEntity == null) {
                    logger.error("Something is wrong with this old DB file");
                    System.exit(0);
                }
                // Only DBs last written by an unpackaged build ("0.0.0") or a 2.2.12 or 2.2.13
                // version pass. For example a stored "2.2.10" makes the process exit with status
                // 0.
                if (!generalDataEntity.getLastVersion().equals("0.0.0") && !generalDataEntity.getLastVersion().startsWith("2.2.12") && !generalDataEntity.getLastVersion().startsWith("2.2.13")) {
                    logger.error("You need to upgrade to 2.2.12 before upgrading to this version");
                    System.exit(0);
                }
                // Set before loading so that the next call takes the restore branch below.
                DatabaseStatus.setMigrationInProgress(true);
                DatabaseStatus.setCachedTradeHistoryEntities(repositoryService.getAllCachedTradeHistory());
                DatabaseStatus.setGeneralDataEntity(repositoryService.getGeneralData());
                DatabaseStatus.setPossiblePositionEntities(repositoryService.getAllPossiblePositions());
                DatabaseStatus.setOrderHistoryEntities(repositoryService.getAllOrderHistoryDataNoCache());
                DatabaseStatus.setPendingOrderHistoryEntities(repositoryService.getAllPendingHistoryData());
                DatabaseStatus.setPendingPositionEntities(repositoryService.getAllPendingPositions());
                // Only positions of type DCABACKUP are snapshotted as positions.
                DatabaseStatus.setPositionEntities(repositoryService.getPositionsByType(LogType.DCABACKUP));
                DatabaseStatus.setPositionHistoryEntities(repositoryService.getAllPositionHistories());
                DatabaseStatus.setSettingEntities(repositoryService.getAllSettings());
                DatabaseStatus.setTestModeBalanceEntities(repositoryService.getAllTestModeBalanceEntities());
                DatabaseStatus.setTestModeTradeHistoryEntities(repositoryService.getAllTestModeTradeHistory());
                DatabaseStatus.setTestModeOpenOrderEntities(repositoryService.getAllTestModeOpenOrders());
                // Clearing doMigration and throwing PtException ends this call early. The outer
                // catch rethrows PtException, so nothing further runs until migrate is called
                // again.
                DatabaseStatus.setDoMigration(false);
                throw new PtException();
            }
            // Phase two restores the snapshot. The flag is cleared first, so the restore runs at
            // most once.
            if (DatabaseStatus.isMigrationInProgress()) {
                try {
                    DatabaseStatus.setMigrationInProgress(false);
                    repositoryService.saveTradeHistory(DatabaseStatus.getCachedTradeHistoryEntities(), false);
                    repositoryService.saveGeneralData(DatabaseStatus.getGeneralDataEntity());
                    repositoryService.saveOrderHistory(DatabaseStatus.getOrderHistoryEntities());
                    List<PendingOrderHistoryEntity> pendingOrderHistoryEntities = DatabaseStatus.getPendingOrderHistoryEntities();
                    // Entries are saved one at a time, so a single failing entry is dropped
                    // without stopping the rest.
                    for (PendingOrderHistoryEntity pendingOrderHistoryEntity : pendingOrderHistoryEntities) {
                        try {
                            repositoryService.savePendingOrderHistory(Collections.singletonList(pendingOrderHistoryEntity));
                        } catch (Exception e) {
                            // entries that fail to save are skipped
                        }
                    }
                    // Each position is saved on its own. A NaN current value on any buy or sell
                    // strategy is set to 0.0 first. A failing position is logged at debug level
                    // and skipped.
                    List<PositionEntity> positionEntities = DatabaseStatus.getPositionEntities();
                    for (PositionEntity positionEntity : positionEntities) {
                        try {
                            positionEntity.getBuyStrategies().forEach((strategyDataEntity) -> {
                                if (Double.isNaN(strategyDataEntity.getCurrentValue())) {
                                    strategyDataEntity.setCurrentValue(0.0);
                                }
                            });
                            positionEntity.getSellStrategies().forEach((strategyDataEntity) -> {
                                if (Double.isNaN(strategyDataEntity.getCurrentValue())) {
                                    strategyDataEntity.setCurrentValue(0.0);
                                }
                            });
                            repositoryService.savePositions(Collections.singletonList(positionEntity));
                        } catch (Exception e) {
                            logger.debug(e);
                        }
                    }

                    repositoryService.savePositionHistories(DatabaseStatus.getPositionHistoryEntities());

                    repositoryService.saveSettings(DatabaseStatus.getSettingEntities());

                    repositoryService.saveTestModeBalances(DatabaseStatus.getTestModeBalanceEntities());

                    repositoryService.saveTestModeTradeHistory(DatabaseStatus.getTestModeTradeHistoryEntities());

                    repositoryService.saveTestModeOpenOrders(DatabaseStatus.getTestModeOpenOrderEntities());

                    logger.info("Migration complete");
                } catch (Exception ex) {
                    logger.info("Migration incomplete, an unexpected error occured");
                    logger.error(ex);
                    System.exit(0);
                }

            }

            // A DB with no general data, outside a pending legacy migration, is filled from the
            // EvmeRoData JSON file.
            if (repositoryService.getGeneralData() == null && !DatabaseStatus.isDoMigration()) {
                JsonObject rawData = null;

                try {
                    // A NullPointerException or IllegalStateException from migrateFiles or the
                    // main file load switches to the .backup file. readEvmeRoData throws
                    // NullPointerException when the file parses to null. A failure on the backup
                    // file goes to the outer catch.
                    evmeRoData.migrateFiles();

                    rawData = loadEvmeRoJson("data/EvmeRoData.json");
                } catch (NullPointerException | IllegalStateException e) {
                    // fall back to the backup file
                    rawData = loadEvmeRoJson("data/EvmeRoData.json.backup");
                }

                // These two files in the data folder are read (null when absent), handed to
                // migrateToDB, and then deleted.
                String password = readPasswordFile("ptpw");
                String monitorpassword = readPasswordFile("ptpw-monitor");

                evmeRoData.migrateToDB(repositoryService, password, monitorpassword, rawData);

                deleteDataFile("ptpw");
                deleteDataFile("ptpw-monitor");
            }

            GeneralDataEntity generalDataEntity = (GeneralDataEntity)this.repositoryService.getGeneralData();
            // The version-1 step runs only when no migration version is stored or the stored one
            // is below 1.
            if (generalDataEntity.getMigrationVersion() == null || generalDataEntity.getMigrationVersion() < 1) {
                this.evmeRoData.migrateVersion1(this.repositoryService);
                generalDataEntity.setMigrationVersion(1);
            }

            // Each step receives the shared generalDataEntity and its own version number. The
            // calls run in ascending order (6, 7, 10, 11, 13, 14, 15, 19, 20, 22, 29), and new
            // steps must keep that order.
            this.databaseMigrationService.migrateStoredAverages(this.repositoryService, generalDataEntity, 6);

            this.databaseMigrationService.migratePendingHistory(this.repositoryService, generalDataEntity, 7);

            this.databaseMigrationService.migrateCachedTradeOrderNumbers(this.repositoryService, generalDataEntity, 10);

            this.databaseMigrationService.removeInvalidTestModeTrades(this.repositoryService, generalDataEntity, 11);

            // Before step 13 the JSON file is read again to refresh the static EvmeRoData. Any
            // failure while reading it is ignored.
            if (generalDataEntity.getMigrationVersion() < 13) {
                try {
                    loadEvmeRoJson("data/EvmeRoData.json");
                } catch (Exception e) { /* a missing or unreadable file is ignored */ }
                if (this.evmeRoData != null) {
                    this.evmeRoData.migrateVersion13(this.repositoryService, generalDataEntity, 13);
                }
            }

            this.databaseMigrationService.migrateKucoinCurrencyPairs(this.repositoryService, generalDataEntity, 14);

            this.databaseMigrationService.assignPendingSellStrategies(this.repositoryService, generalDataEntity, 15);

            this.databaseMigrationService.clearUnknownSellStrategies(this.repositoryService, generalDataEntity, 19);

            this.databaseMigrationService.removeDuplicateSellHistory(this.repositoryService, generalDataEntity, 20);

            this.databaseMigrationService.runRepositoryCleanup(this.repositoryService, generalDataEntity, 22);

            this.databaseMigrationService.deleteCorruptedHistory(this.repositoryService, generalDataEntity, 29);

            // Set to 29, the highest step number, after all steps have been called.
            generalDataEntity.setMigrationVersion(29);

            // Recorded so the next legacy migration's version gate sees the version that last
            // wrote this DB.
            generalDataEntity.setLastVersion(getVersion());

            // If data/reset-pw exists, the admin password is cleared. When the file can't be
            // deleted the user is notified, and the password is cleared again on every start until
            // the file is removed.
            File resetPasswordFile = new File("data/reset-pw");
            if (resetPasswordFile.exists()) {
                generalDataEntity.setPassword("");
                if (!resetPasswordFile.delete()) {
                    String message = "Reset Password file could not be deleted. Please delete it manually.";
                    logger.info(message);
                    EvmeRoService.addNotification(message);
                }
            }

            // One save persists the migration version, the last version and any cleared password
            // together.
            this.repositoryService.saveGeneralData(generalDataEntity);

            // Unless trading is blocked, the hot config is set to an empty string.
            if (!EvmeRoService.isTradingBlocked()) {
                ApiUtil.setHotConfig("");
            }

            this.databaseMigrationService.migrateSellAndBuyHistory(this.repositoryService);

            // Runs after all writes so that later cached reads see the migrated data.
            this.repositoryService.refreshCache();

            // If data/reset-data exists, resetData is called. The file is not deleted here.
            File resetFile = new File("data/reset-data");
            if (resetFile.exists())
                EvmeRoService.resetData(repositoryService);

        } catch (Exception ex) {
            // PtException from the legacy snapshot phase is passed to the caller unchanged.
            if (ex instanceof PtException) {
                throw ex;
            }

            ex.printStackTrace();

            // Messages containing "constraint" or "Batch update returned" are only printed, and
            // startup continues. A null message or any other message is logged and the process
            // exits with status 0.
            if (ex.getMessage() == null || !ex.getMessage().contains("constraint") && !ex.getMessage().contains("Batch update returned")) {
                logger.error(ex.getMessage());
                System.exit(0);
            }
        }
    }

    /**
     * Returns an empty JsonObject when the file is missing, and then leaves the static EvmeRoData
     * untouched. When the file exists it is parsed twice. The typed parse replaces evmeRoData, and
     * its exceptions propagate, which is what the backup fallback in migrate relies on. The raw
     * JsonObject parse swallows its own failures and leaves the empty object.
     */
    private static JsonObject loadEvmeRoJson(String path) throws Exception {
        File dataFile = new File(path);
        JsonObject rawData = new JsonObject();
        if (dataFile.exists()) {
            evmeRoData = readEvmeRoData(dataFile);
            try {
                rawData = readJsonObject(dataFile);
            } catch (Exception e) {
                // no action needed
            }
        }
        return rawData;
    }

    /**
     * Parses with the adapter-equipped Gson, using the platform default charset. A null result is
     * turned into a NullPointerException marked "File corrupted", so callers can treat it like a
     * broken file.
     */
    static EvmeRoData readEvmeRoData(File file) throws IOException {
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
            EvmeRoData data = gson.fromJson(jsonReader, EvmeRoData.class);
            if (data == null) {
                throw new NullPointerException("File corrupted");
            }
            return data;
        }
    }

    /**
     * Same null-to-NullPointerException rule as readEvmeRoData, but yields an untyped JSON object.
     */
    public static JsonObject readJsonObject(File file) throws IOException {
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
            JsonObject output = gson.fromJson(jsonReader, JsonObject.class);
            if (output == null) {
                throw new NullPointerException("File corrupted");
            }
            return output;
        }
    }

    /**
     * Same rule again, for a file whose root is a JSON array.
     */
    public static JsonArray readJsonArray(File file) throws IOException {
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
            JsonArray output = gson.fromJson(jsonReader, JsonArray.class);
            if (output == null) {
                throw new NullPointerException("File corrupted");
            }
            return output;
        }
    }

    /**
     * Multiplies by 10^8, rounds to a long and divides back. For example 0.123456789 becomes
     * 12345678.9, then 12345679, then 0.12345679. Magnitudes above about 9.2e10 exceed the long
     * range and saturate in Math.round.
     */
    public static Double roundToEightDecimals(double value) {
        return (double) (Math.round(value * 100000000)) / 100000000;
    }

    /**
     * Sets scale 8 with HALF_UP, so 1.234567895 becomes 1.23456790.
     */
    public static BigDecimal roundToScaleEight(BigDecimal value) {
        return setScaleOf(value, 8);
    }

    /**
     * Keeps the unscaled digits and rounds half up when the scale shrinks. A null value throws
     * NullPointerException.
     */
    public static BigDecimal setScaleOf(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Divides in double, rounds to the nearest whole count of multiples, multiplies back and sets
     * scale 8. For example 0.0347 with 0.01 gives 3.47, then 3, then 0.03000000. With a zero
     * multiple the quotient is infinite or NaN, which Math.round turns into Long.MAX_VALUE or 0.
     */
    public static BigDecimal roundToMultiple(BigDecimal value, BigDecimal multiple) {
        return BigDecimal.valueOf(Math.round(value.doubleValue() / multiple.doubleValue()))
                .multiply(multiple)
                .setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Rounds to the nearest multiple first, then steps down one multiple if that overshot, so the
     * result never exceeds value in double terms. For example 0.0377 with 0.01 gives 3.77, then 4,
     * then 0.04; that is above 0.0377, so the result is 0.03000000.
     */
    public static BigDecimal floorToMultiple(BigDecimal value, BigDecimal multiple) {
        BigDecimal roundedToMultiple = BigDecimal.valueOf(Math.round(value.doubleValue() / multiple.doubleValue()))
                .multiply(multiple);
        if (roundedToMultiple.doubleValue() > value.doubleValue()) {
            roundedToMultiple = roundedToMultiple.subtract(multiple);
        }
        return roundedToMultiple.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Same method as the eight-decimal version with a factor of 10^4. For example 2.34567 becomes
     * 23456.7, then 23457, then 2.3457.
     */
    public static Double roundToFourDecimals(double value) {
        return (double) (Math.round(value * 10000)) / 10000;
    }

    /**
     * Factor of 100. For example 1.006 becomes 100.6, then 101, then 1.01.
     */
    public static Double roundToTwoDecimals(double value) {
        return (double) (Math.round(value * 100)) / 100;
    }

    public static DateTimeFormatter getDateFormatter() {
        return dateFormatter;
    }

    public static DateTimeFormatter getDateFormatterNoSpaceSeconds() {
        return noSpaceSecondsDateFormatter;
    }

    /**
     * One parser instance shared by all callers.
     */
    public static JsonParser getParser() {
        return jsonParser;
    }

    /**
     * Find a key from the application data (server.x)
     *
     * @param key The setting key to find
     * @param defaultValue The default value to fallback to when not found or blank
     * @return A config value
     */
    public static String getApplicationValueOrDefault(String key, String defaultValue) {
        // Falls back when the value is null, empty or only whitespace. getConfigValueOrDefault
        // falls back only on null.
        String value = getConfigProperty(ConfigSection.APPLICATION, key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Find a key from the application data (server.x)
     *
     * @param key The setting key to find
     * @return A config value
     */
    public static String getApplicationValue(String key) {
        return getConfigProperty(ConfigSection.APPLICATION, key);
    }

    /**
     * Find a key from the config files
     *
     * @param section The config section (file) key to find
     * @param key The setting key to find
     * @return A config value
     */
    public static String getConfigValue(ConfigSection section, String key) {
        return getConfigProperty(section, key);
    }

    /**
     * Find a key from the config files
     *
     * @param section The config section (file) key to find
     * @param key The setting key to find
     * @param defaultValue The default fallback value
     * @return A config value
     */
    public static String getConfigValueOrDefault(ConfigSection section, String key, String defaultValue) {
        // Only a missing (null) value takes the default. An empty string stored in config is
        // returned as it is.
        String configValue = getConfigProperty(section, key);
        if (configValue == null) {
            return defaultValue;
        }
        return configValue;
    }

    /**
     * Find a key from the config files
     *
     * @param section The config section (file) key to find
     * @param key The setting key to find
     * @return The boolean value of this key
     */
    public static boolean getConfigBoolean(ConfigSection section, String key) {
        // parseBoolean gives true only for "true" in any letter case, so a missing key gives
        // false.
        return Boolean.parseBoolean(getConfigProperty(section, key));
    }

    /**
     * Find a key from the config files
     *
     * @param section The config section (file) key to find
     * @param key The setting key to find
     * @return The int value of this config key
     */
    public static int getConfigInt(ConfigSection section, String key) {
        // NumberUtils.toInt yields 0 for a missing or unparsable value, for example "12.5" gives
        // 0.
        return NumberUtils.toInt(getConfigProperty(section, key));
    }

    /**
     * Find a key from the config files
     *
     * @param section The config section (file) key to find
     * @param key The setting key to find
     * @param defaultValue The string fallback value
     * @return The int value of this config key
     */
    public static int getConfigIntOrDefault(ConfigSection section, String key, String defaultValue) {
        // The default is used only for a blank value. A non-blank value that fails to parse, such
        // as "abc", gives 0, not the default.
        String intString = getConfigProperty(section, key);
        if (StringUtils.isNotBlank(intString)) {
            return NumberUtils.toInt(intString);
        }
        return NumberUtils.toInt(defaultValue);
    }

    /**
     * Find a key from the config files
     *
     * @param section The config section (file) key to find
     * @param key The setting key to find
     * @return The double value of this key
     */
    public static double getConfigDouble(ConfigSection section, String key) {
        // Missing or unparsable values give 0.0.
        return NumberUtils.toDouble(getConfigProperty(section, key));
    }

    /**
     * Find a key from the config files
     *
     * @param section The config section (file) key to find
     * @param key The setting key to find
     * @param defaultValue The string fallback value
     * @return The double value of this config key
     */
    public static double getConfigDoubleOrDefault(ConfigSection section, String key, String defaultValue) {
        // Same rule as getConfigIntOrDefault: a blank value uses the default, and a non-blank but
        // unparsable value gives 0.0.
        String intString = getConfigProperty(section, key);
        if (StringUtils.isNotBlank(intString)) {
            return NumberUtils.toDouble(intString);
        }
        return NumberUtils.toDouble(defaultValue);
    }

    /**
     * Checks the cached section first. HOTCONFIG is never loaded from a source; an empty
     * CachedConfig is registered for it instead. Other uncached sections go to ApiUtil.loadConfig
     * with false, and a null result from it makes every lookup return null.
     */
    private static String getConfigProperty(ConfigSection section, String key) {
        CachedConfig configProperties = ConfigApi.getCachedProperties().get(section);
        if (configProperties == null && section.equals(ConfigSection.HOTCONFIG)) {
            configProperties = new CachedConfig();
            ConfigApi.getCachedProperties().put(section, configProperties);
        }
        if (configProperties == null) {
            configProperties = ApiUtil.loadConfig(section, false);
        }
        if (configProperties == null) {
            return null;
        }
        // Reading a hot config key also removes it. A second read of the same key returns null
        // until it is put again.
        if (section.equals(ConfigSection.HOTCONFIG)) {
            // hot config values are consumed once read
            String response = configProperties.getProperty(key);
            configProperties.remove(key);
            return response;
        }
        return configProperties.getProperty(key);
    }

    /**
     * Copies each member of a JSON object into a new CachedConfig using getAsString. A member that
     * is not a JSON primitive can make getAsString throw, which aborts the whole conversion. Input
     * that is not an object returns null.
     */
    public static CachedConfig toConfigProperties(JsonElement preProperties) {
        if (preProperties.isJsonObject()) {
            JsonObject preSettingsObject = preProperties.getAsJsonObject();
            CachedConfig configProperties = new CachedConfig();
            preSettingsObject.entrySet().forEach(preSetting -> {
                configProperties.put(preSetting.getKey(), preSetting.getValue().getAsString());
            });
            return configProperties;
        }
        return null;
    }

    /**
     * Looks at the classpath root first (hence the leading "/"). Otherwise it opens the name as a
     * file relative to the working directory, which throws FileNotFoundException when it is
     * absent.
     */
    public static InputStream openConfigStream(String resourceFileName) throws FileNotFoundException {
        InputStream fileResource = Util.class.getResourceAsStream("/" + resourceFileName);
        if (fileResource != null) {
            return fileResource;
        }
        return new FileInputStream(new File(resourceFileName));
    }

    /**
     * Returns "" for a null market or one missing from the signal market map.
     */
    public static String getSignalMarketName(String market) {
        if (market == null) {
            return "";
        }

        return EvmeRoService.getSignalAvailableMarkets().getOrDefault(market, "");
    }

    /**
     * The negative lookahead matches only an occurrence with no later occurrence after it, and
     * (?s) lets the dot cross newlines. For example "ABAB" with "AB" gives "AB". subString is used
     * as a regex and replace as a replacement string, so callers must pass text without regex or
     * "$" syntax for a literal match. An empty subString never matches, so s comes back unchanged.
     */
    public static String replaceLastOccurrence(String s, String subString, String replace) {
        return s.replaceFirst("(?s)" + subString + "(?!.*?" + subString + ")", replace);
    }

    /**
     * Returns a cached value when there is one. An empty signal market map returns "" without
     * caching anything. Otherwise the last occurrence of the market's mapped signal name is
     * removed; for example a map entry "XYZABC" to "ABC" gives "XYZ", which is cached. An unknown
     * market maps to "", so it comes back unchanged.
     */
    public static String stripAvailableMarket(String market) {
        String precashedQuote = quoteNameCache.getOrDefault(market, market);
        if (!precashedQuote.equals(market)) {
            return precashedQuote;
        }
        if (EvmeRoService.getSignalAvailableMarkets().size() == 0) {
            return "";
        } else {
            precashedQuote = replaceLastOccurrence(market, EvmeRoService.getSignalAvailableMarkets().getOrDefault(market, ""), "");
        }
        quoteNameCache.put(market, precashedQuote);
        return precashedQuote;
    }

    /**
     * The slash form takes the second part. The underscore and dash forms take the second part for
     * KUCOIN and ALRAREN and the first part otherwise, which mirrors formatPair. A market without
     * a separator is looked up in the available market map and not cached. A split that is too
     * short, such as "X/", throws inside the try; the market itself is returned and nothing is
     * cached.
     */
    public static String getBaseCurrency(String market) {
        if (market == null) {
            return "";
        }
        String precashedBase = baseNameCache.getOrDefault(market, market);
        if (!precashedBase.equals(market)) {
            return precashedBase;
        }
        try {
            if (market.contains("/")) {
                precashedBase = market.split("/")[1];
            } else if (market.contains("_")) {
                String[] splitMarket = market.split("_");
                // KuCoin and Alraren put the base currency second
                if (EvmeRoService.getActiveExchange().equals(Exchange.KUCOIN) || EvmeRoService.getActiveExchange().equals(Exchange.ALRAREN)) {
                    precashedBase = splitMarket[1];
                } else {
                    precashedBase = splitMarket[0];
                }
            } else if (market.contains("-")) {
                String[] splitMarket = market.split("-");
                // KuCoin and Alraren put the base currency second
                if (EvmeRoService.getActiveExchange().equals(Exchange.KUCOIN) || EvmeRoService.getActiveExchange().equals(Exchange.ALRAREN)) {

                    precashedBase = splitMarket[1];
                } else {
                    precashedBase = splitMarket[0];
                }
            } else {
                return EvmeRoService.getAvailableMarkets().getOrDefault(market, market);
            }
            baseNameCache.put(market, precashedBase);
        } catch (Exception ignored) {
        }
        return precashedBase;
    }

    /**
     * The mirror of getBaseCurrency: the slash form takes the first part, and the separator forms
     * take the first part only for KUCOIN and ALRAREN. For example "AAA-BBB" on another exchange
     * gives quote "BBB".
     */
    public static String getQuoteCurrency(String market) {
        String precashedQuote = quoteNameCache.getOrDefault(market, market);
        if (!precashedQuote.equals(market)) {
            return precashedQuote;
        }
        try {
            if (market.contains("/")) {
                precashedQuote = market.split("/")[0];
            } else if (market.contains("_")) {
                String[] splitMarket = market.split("[_]");
                // KuCoin and Alraren put the quote currency before the _ and the base currency after it
                if (EvmeRoService.getActiveExchange().equals(Exchange.KUCOIN) || EvmeRoService.getActiveExchange().equals(Exchange.ALRAREN)) {

                    precashedQuote = splitMarket[0];
                } else {
                    precashedQuote = splitMarket[1];
                }
            } else if (market.contains("-")) {
                String[] splitMarket = market.split("[-]");
                // KuCoin and Alraren put the quote currency before the - and the base currency after it
                if (EvmeRoService.getActiveExchange().equals(Exchange.KUCOIN) || EvmeRoService.getActiveExchange().equals(Exchange.ALRAREN)) {
                    precashedQuote = splitMarket[0];
                } else {
                    precashedQuote = splitMarket[1];
                }
            } else {

                // Without separators, the mapped string is stripped from the end of the market.
                // For example "ABCXYZ" mapped to "XYZ" gives "ABC", while getBaseCurrency returns
                // "XYZ" for the same market. The mapped value is used as a regex. An unknown
                // market maps to "", which removes nothing.
                if (EvmeRoService.getAvailableMarkets().size() == 0) {
                    return market;
                }
                String quoteString = EvmeRoService.getAvailableMarkets().getOrDefault(market, "");
                precashedQuote = market.replaceAll(quoteString + "$", "");
            }
            quoteNameCache.put(market, precashedQuote);
        } catch (Exception ignored) {
        }
        return precashedQuote;
    }

    /**
     * Builds the exchange-specific market name that the split helpers parse back. With base "B"
     * and quote "Q", BITTREX gives "B-Q", KUCOIN gives "Q-B", BITMEX gives "Q/B", and BINANCE
     * gives "QB". An exchange not listed gives "".
     */
    public static String formatPair(String base, String quote) {
        Exchange exchange = EvmeRoService.getActiveExchange();
        switch (exchange) {
        case BITTREX:
            return String.format("%s-%s", base, quote);
        case POLONIEX:
            return String.format("%s_%s", base, quote);
        case ALRAREN:
            return String.format("%s_%s", quote, base);
        case BINANCE:
        case HUOBI:
            return String.format("%s%s", quote, base);
        case HUOBIUS:
            return String.format("%s%s", quote, base);
        case KUCOIN:
            return String.format("%s-%s", quote, base);
        case BITMEX:
            return String.format("%s/%s", quote, base);
        default:
            return "";
        }
    }

    public static EvmeRoData getEvmeRoData() {
        return evmeRoData;
    }

    /**
     * Zips data/<db>.db into data/<backupDir>. It does nothing when the database is missing, the
     * folder can't be created, or the newest existing backup (sorted by last-modified time,
     * compared in UTC) is less than 5 minutes old.
     */
    public static void backupDatabase(String db, String backupDir) {
        try {
            LocalDateTime now = getDateTime();
            File file = new File("data/" + db + ".db");
            if (!file.exists()) return;

            File backupFolder = new File("data/" + backupDir);
            if (!backupFolder.exists()) {
                if (!backupFolder.mkdirs()) return;
            }
            File[] files = backupFolder.listFiles();
            if (files == null) return;
            List<File> fileList = Arrays.asList(files);
            fileList.sort(Comparator.comparing(File::lastModified));
            if (fileList.size() > 0 && LocalDateTime.ofInstant(Files.getLastModifiedTime(Paths.get(fileList.get(fileList.size() - 1).toURI())).toInstant(), ZoneId.of("UTC"))
                    .isAfter(getDateTime().minusMinutes(5))) {
                return;
            }
            // Deletes the oldest files until 20 remain, before adding the new zip. For example 23
            // files lose the 3 oldest and end at 21.
            if (fileList.size() > 20) {
                List<File> toDelete = fileList.subList(0, fileList.size() - 20);
                for (File deleteFile : toDelete) {
                    if (!deleteFile.delete()) logger.debug("Error deleting old backup file");
                }

            }
            // Up to four attempts, 500 ms apart. The fourth failure is logged and the method
            // returns without throwing.
            int retry = 0;
            while (true) {
                try {
                    retry++;
                    zipDatabaseFiles(file.toPath().toString(), backupFolder.toPath().toString() + "/" + file.getName(), now.format(backupDateFormatter));
                    return;
                } catch (Exception e) {
                    // retry couple times
                    if (retry > 3) {
                        logger.error("Error creating zip file: " + e);
                        return;
                    }
                }
                Thread.sleep(500);
            }
        } catch (Exception e) {
            LogHelper.logError(logger, "Error backing up {}", e);
        }
    }

    /**
     * The output name drops every ".db" from the prefix and appends the date and ".zip". With the
     * prefix "data/backups/pt.db" the file is "data/backups/pt-<date>.zip", where the date uses
     * the dd-MM-yyyy-HHmm pattern. The main file and its -shm and -wal companions are added when
     * present, each under its bare file name and copied in 1 KB chunks.
     */
    private static String zipDatabaseFiles(String input, String outputPrefix, String date) throws IOException {
        String outputFile = outputPrefix.replace(".db", "") + "-" + date + ".zip";
        String[] files = new String[3];
        files[0] = input;
        files[1] = input + "-shm";
        files[2] = input + "-wal";

        byte[] buffer = new byte[1024];

        try (FileOutputStream fos = new FileOutputStream(outputFile);
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (String file : files) {
                File f = new File(file);
                if (f.exists()) {
                    try (FileInputStream fis = new FileInputStream(f)) {
                        ZipEntry ze = new ZipEntry(f.getName());
                        zos.putNextEntry(ze);
                        int len;
                        while ((len = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        zos.closeEntry();
                    }
                }
            }
        }
        return outputFile;
    }

    /**
     * The same password and salt always give the same 32-character hex string, so stored values
     * can be compared directly.
     */
    public String hashPassword(String password) throws NoSuchAlgorithmException {
        return md5WithSalt(password);
    }

    /**
     * Appends the server.passwordSalt setting (or its default when blank) and digests the
     * default-charset bytes with MD5. The digest is read as an unsigned BigInteger and written in
     * hex, and the zero padding restores leading zeros that toString(16) drops. A null input is
     * returned as null.
     */
    @SuppressWarnings("squid:S4790")
    private static String md5WithSalt(String input) throws NoSuchAlgorithmException {
        String result = input;
        String salt = getApplicationValueOrDefault("server.passwordSalt", "PASSWORD_SALT_PLACEHOLDER");
        if (input != null) {
            String saltedInput = input + salt;
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(saltedInput.getBytes(Charset.defaultCharset()));
            BigInteger digest = new BigInteger(1, md.digest());
            StringBuilder hashtext = new StringBuilder(digest.toString(16));
            // zero pad to the full 32 chars
            while (hashtext.length() < 32) {
                hashtext.insert(0, "0");
            }
            result = hashtext.toString();
        }
        return result;
    }

    /**
     * Sums current value over all positions in the DUST category.
     */
    public double getTotalDustCurrentValue() {
        return repositoryService.getPositionsByCategory(PositionCategory.DUST).stream().mapToDouble(PositionEntity::getCurrentValue).sum();
    }

    /**
     * PAIRS and WATCH_MODE positions are merged into one Set before summing, so an entity equal to
     * one already present is added only once.
     */
    public double getTotalPairsCurrentValue() {
        Set<PositionEntity> positions = repositoryService.getPositionsByCategory(PositionCategory.PAIRS);
        positions.addAll(repositoryService.getPositionsByCategory(PositionCategory.WATCH_MODE));
        return positions.stream().mapToDouble(PositionEntity::getCurrentValue).sum();
    }

    public double getTotalDCACurrentValue() {
        return repositoryService.getPositionsByCategory(PositionCategory.DCA).stream().mapToDouble(PositionEntity::getCurrentValue).sum();
    }

    /**
     * A pending position whose first sell strategy name contains "BUY" counts at its total cost.
     * Other positions with at least one sell strategy count at their current value. Positions with
     * no sell strategies add nothing.
     */
    public double getTotalPendingCurrentValue() {
        double zeroSellStrategies = repositoryService.getAllPendingPositions().stream().filter(p -> {
            return p.getSellStrategies().size() > 0 && !p.getSellStrategies().get(0).getName().contains("BUY");
        }).mapToDouble(PendingPositionEntity::getCurrentValue).sum();

        return repositoryService.getAllPendingPositions().stream().filter(p -> {
            return p.getSellStrategies().size() > 0 && p.getSellStrategies().get(0).getName().contains("BUY");
        }).mapToDouble(PendingPositionEntity::getTotalCost).sum() + zeroSellStrategies;
    }

    /**
     * Adds the four category values. Each part queries the repository again.
     */
    public double getTotalCurrentValue() {
        return getTotalPairsCurrentValue() + getTotalDCACurrentValue() + getTotalPendingCurrentValue() + getTotalDustCurrentValue();
    }

    /**
     * Merges WATCH_MODE into PAIRS the same way as getTotalPairsCurrentValue before summing cost.
     */
    public double getTotalPairsCost() {
        Set<PositionEntity> positions = repositoryService.getPositionsByCategory(PositionCategory.PAIRS);
        positions.addAll(repositoryService.getPositionsByCategory(PositionCategory.WATCH_MODE));

        return positions.stream().mapToDouble(PositionEntity::getTotalCost).sum();
    }

    public double getTotalDustCost() {
        return repositoryService.getPositionsByCategory(PositionCategory.DUST).stream().mapToDouble(PositionEntity::getTotalCost).sum();
    }

    public double getTotalDCACost() {
        return repositoryService.getPositionsByCategory(PositionCategory.DCA).stream().mapToDouble(PositionEntity::getTotalCost).sum();
    }

    /**
     * Unlike getTotalPendingCurrentValue, this counts every pending position, including those
     * without sell strategies.
     */
    public double getTotalPendingCost() {
        return repositoryService.getAllPendingPositions().stream().mapToDouble(PendingPositionEntity::getTotalCost).sum();
    }

    /**
     * Adds the four category costs, the counterpart of getTotalCurrentValue.
     */
    public double getTotalCost() {
        return getTotalPairsCost() + getTotalDCACost() + getTotalPendingCost() + getTotalDustCost();
    }

    /**
     * Checks run in this order: blocked trading returns at once; an active slowdown clears all
     * heartbeats and returns; a disabled server.rebootOnFailurePM2 returns. Clearing the map means
     * heartbeats recorded before or during a slowdown can't trigger a restart later.
     */
    public static void restartIfNotResponding() {
        boolean restartNeeded = false;
        boolean rebootOnFailure = Boolean.valueOf(getApplicationValue("server.rebootOnFailurePM2"));

        if (EvmeRoService.isTradingBlocked())
            return;

        if (PublicAPIClient.slowDown) {
            EvmeRoService.lastHeartBeatMap.clear();
            return;
        }
        if (!rebootOnFailure)
            return;
        // Any heartbeat older than 5 minutes triggers a restart. For example one last seen 6
        // minutes ago qualifies.
        for (Map.Entry<?, LocalDateTime> entry : EvmeRoService.lastHeartBeatMap.entrySet()) {
            if (entry.getValue().plusMinutes(5).isBefore(getDateTime())) {
                restartNeeded = true;
            }
        }
        if (restartNeeded) {
            logger.error("Your bot is not responding, we are going to restart");
            // The process exits with status 1 only when the application context is a
            // ConfigurableWebApplicationContext. Otherwise only the error is logged.
            if (Application.applicationContext instanceof ConfigurableWebApplicationContext) {
                EvmeRoService.lastHeartBeatMap.clear();
                System.exit(1);
            }
        }
    }

    public static boolean isMonitorSession(SessionType sessionType) {
        return sessionType == SessionType.MONITOR;
    }

    public static boolean isAdminSession(SessionType sessionType) {
        return sessionType == SessionType.ADMIN;
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, so a missing key leaves passwords
     * enabled.
     */
    public static boolean isPasswordDisabled() {
        return Boolean.valueOf(getApplicationValue("server.disable_password"));
    }

    /**
     * The disable flag wins over a stored password. A blank stored password also counts as none.
     */
    public static boolean hasPassword(GeneralDataEntity generalData) {
        return !isPasswordDisabled() && StringUtils.isNotBlank(generalData.getPassword());
    }

    public static boolean hasMonitorPassword(GeneralDataEntity generalData) {
        return !isPasswordDisabled() && StringUtils.isNotBlank(generalData.getMonitorPassword());
    }

    public static boolean isDemo() {
        return Boolean.valueOf(getApplicationValue("server.demo"));
    }

    public static String getDemoPassword() {
        return getApplicationValueOrDefault("server.demo_password", "");
    }

    /**
     * A blank or missing demo password counts as not set.
     */
    public static boolean isDemoPasswordSet() {
        return StringUtils.isNotBlank(getDemoPassword());
    }

    public static boolean hasAnyPassword(GeneralDataEntity generalData) {
        return hasPassword(generalData) || hasMonitorPassword(generalData);
    }

    public static boolean isServerConfigDisabled() {
        // Defaults to false, so server config stays enabled unless the setting says otherwise.
        return Boolean.parseBoolean(getApplicationValueOrDefault("server.disable_config", "false"));
    }

    public static boolean isServerShutdownEnabled() {
        // Defaults to true, so shutdown stays allowed unless the setting says otherwise.
        return Boolean.parseBoolean(getApplicationValueOrDefault("server.enable_shutdown", "true"));
    }

    /**
     * Builds the key from the market's quote currency, with "DCA_" inserted for the DCA section.
     * For example quote "Q", section DCA and key "X" give "Q_DCA_X".
     */
    public static String getPairConfigValue(ConfigSection configSection, String marketName, String key) {
        String prefix = "";
        if (configSection.equals(ConfigSection.DCA))
            prefix += "DCA_";
        String quoteCurrency = Util.getQuoteCurrency(marketName);
        return Util.getConfigValue(configSection, quoteCurrency + "_" + prefix + key);
    }

    /**
     * Falls back to "DEFAULT_" plus the same prefix and key only when the pair-specific value is
     * null. An empty pair value is returned as it is.
     */
    public static String getPairConfigValueOrDefault(ConfigSection configSection, String marketName, String key) {
        String prefix = "";
        if (configSection.equals(ConfigSection.DCA))
            prefix += "DCA_";
        String quotedSettingValue = getPairConfigValue(configSection, marketName, key);
        if (quotedSettingValue != null) {
            return quotedSettingValue;
        }
        return Util.getConfigValue(configSection, "DEFAULT_" + prefix + key);
    }

    /**
     * Returns null when the file is missing, empty or unreadable.
     */
    public static String readFirstLine(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
                return fileReader.readLine();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * A file at the given path is read once and then deleted. Failing that, data/<fileName> is
     * read without deleting it. An IOException on the first path falls through to the second.
     */
    public static String readOfflineData(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
                String response = fileReader.readLine();
                file.delete();
                return response;
            } catch (IOException ignored) {
            }
        }
        file = new File("data/" + fileName);
        if (file.exists()) {
            try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
                return fileReader.readLine();
            } catch (IOException e) {
                logger.error("Error loading offlineData {}", e);
            }
        }

        return null;
    }

    @Deprecated // DO NOT USE, only needed for migration
    public static String readPasswordFile(String fileName) {
        // Looks only inside the data folder and returns null when the file is missing or can't be
        // read.
        File file = new File("data/" + fileName);
        if (file.exists()) {
            try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
                return fileReader.readLine();
            } catch (IOException e) {
                logger.error("Error loading password {}", e);
            }
        }
        return null;
    }

    /**
     * Always returns null. The result of the delete is not checked.
     */
    public static String deleteDataFile(String fileName) {
        File file = new File("data/" + fileName);
        if (file.exists()) {
            file.delete();
        }
        return null;
    }

    /**
     * Writes only when server.disable_online_config is true. readOfflineData with the name
     * "offlineData" finds this file through its data-folder branch.
     */
    public static void saveOfflineConfig(String json) {
        if (!Boolean.valueOf(getApplicationValue("server.disable_online_config")))
            return;
        writeFile("data/offlineData", json);
    }

    /**
     * Overwrites the file in the default charset. Failures, including a missing parent folder, are
     * logged, not thrown.
     */
    public static void writeFile(String fileName, String content) {
        File file = new File(fileName);
        try (BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))){
            fileWriter.write(content);
            fileWriter.flush();
        } catch (IOException e) {
            logger.error("Error saving offline Data {}", e);
        }
    }

    public static void saveOrderSettings(String fileName) {
        // Works on a shallow copy, so removing the APPLICATION section leaves the shared cache
        // intact. Sections follow HashMap order, so their order in the file is not fixed.
        Map<ConfigSection, CachedConfig> configs = new HashMap<>(ConfigApi.getCachedProperties());
        configs.remove(ConfigSection.APPLICATION);
        File folder = new File("data/ordersettings");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return;
            }
        }
        File file = new File("data/ordersettings/" + fileName);
        try (BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))) {
            Set<ConfigSection> keys = configs.keySet();
            for (ConfigSection key : keys) {
                fileWriter.write(String.format("============================%s============================", key) + "\r\n");
                configs.get(key).forEach((propertyKey, propertyValue) -> {
                    String line;
                    // Keys starting with "comment-" write only their value. Every line has its
                    // double quotes removed and ends with CRLF. A failed line write is skipped
                    // silently.
                    if (propertyKey.toString().startsWith("comment-")) {
                        line = propertyValue.toString().replace("\"", "");
                    } else {
                        line = propertyKey + " = " + propertyValue.toString().replace("\"", "");
                    }
                    try {
                        fileWriter.write(line + "\r\n");
                    } catch (IOException ignored) {
                    }
                });
            }
            fileWriter.flush();
        } catch (IOException e) {
            logger.error("Error saving buysettings {}", e);
        }
    }

    public static void saveUnaccountedData(String fileName, String content) {
        // Writes at most once per file name: an existing file with a first line is kept. An
        // existing empty file is overwritten.
        if (readFirstLine("data/unaccounted/" + fileName) != null) {
            return;
        }
        File folder = new File("data/unaccounted");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return;
            }
        }
        File file = new File("data/unaccounted/" + fileName);
        try (BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))) {
            fileWriter.write(content);
            fileWriter.flush();
        } catch (IOException e) {
            logger.error("Error saving buysettings {}", e);
        }
    }

    /**
     * Creates a fresh encryptor per call with the library's default settings. Only decryptValue
     * with the same password can read the result.
     */
    public static String encryptValue(String input, String password) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(password);
        return encryptor.encrypt(input);
    }

    /**
     * A wrong password or altered input makes the library throw instead of returning text.
     */
    public static String decryptValue(String input, String password) {
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(password);
        return encryptor.decrypt(input);
    }

    /**
     * A null name becomes "null". Characters outside printable ASCII are removed, then anything
     * but letters, digits, dots and dashes becomes "_". For example "my file (1).db" becomes
     * "my_file__1_.db".
     */
    public static String sanitizeFileName(String fileName) {
        fileName = String.valueOf(fileName);
        fileName = StringUtils.removeAll(fileName, "[^ -~]");
        fileName = StringUtils.trim(fileName.replaceAll("[^a-zA-Z0-9\\.\\-]", "_"));
        return fileName;
    }

    public static int getTimeZoneOffset() {
        String timeZoneSetting = getApplicationValue("server.timezone_offset");
        String timeZone = getApplicationValue("server.timezone");


        // The offset must be exactly six characters, such as "+05:30" (19800 seconds). Any other
        // length falls back to "+00:00", and the user is warned only when no timezone name is set.
        // A six-character value that is not a valid offset makes ZoneOffset.of throw.
        if (timeZoneSetting == null || timeZoneSetting.length() != 6) {
            timeZoneSetting = "+00:00";
            if (StringUtils.isBlank(timeZone)) {
                String message = "server.timezone_offset input needs to be '+hh:mm'. Using +00:00 instead";
                if (LogHelper.logThrottled("TimezoneOffset", message, 5, logger)) {
                    EvmeRoService.addNotification(message);
                }
            }
        }

        ZoneOffset zoneOffset = ZoneOffset.of(timeZoneSetting);
        int offset = zoneOffset.getTotalSeconds();

        // A recognized server.timezone overrides the offset with that zone's offset at this
        // moment, so a daylight-saving change shows up on later calls. An unknown name keeps the
        // offset and sends a throttled notification.
        if (StringUtils.isNotBlank(timeZone)) {
            TimeZone tz = ZoneInfo.getTimeZone(timeZone);
            if (tz == null) {
                String message = String.format("server.timezone (%s) input is incorrect. Check the wiki for valid options.", timeZone);
                if (LogHelper.logThrottled("timezone", message, 5, logger)) {
                    EvmeRoService.addNotification(message);
                }
            } else {
                ZoneId zoneId = ZoneId.of(tz.getID());
                ZonedDateTime nowTime = ZonedDateTime.now(zoneId);
                ZoneOffset zo = nowTime.getOffset();
                offset = zo.getTotalSeconds();
            }
        }

        return offset;
    }

    public static String withContextPath(String baseUrl) {
        // Every trailing slash is stripped after the context path is added. For example context
        // "/pt" and "/" give "/pt", and an empty context with "/" gives "".
        return StringUtils.stripEnd(getApplicationValueOrDefault("server.context_path", "") + baseUrl, "/");
    }

    /**
     * If the base URL can't be built, baseUrl is returned unchanged, including any trailing slash.
     */
    public static String buildUrl(HttpServletRequest request, String baseUrl) {
        try {
            return getBaseUrl(request) + StringUtils.stripEnd(baseUrl, "/");
        } catch (Exception e) {
            // fallback in case we could not extract the url
            return baseUrl;
        }
    }

    public static String getBaseUrl(HttpServletRequest request) throws MalformedURLException {
        String scheme = UriComponentsBuilder.fromHttpRequest(new ServletServerHttpRequest(request)).build().getScheme();
        URL url = new URL(request.getRequestURL().toString());
        String port = (url.getPort() == -1) ? "" : (":" + url.getPort());
        return scheme + "://" + url.getHost() + port + request.getContextPath();
    }

    /**
     * Current UTC wall-clock time without a zone attached. It must only be compared with other
     * UTC-based values, as the backup age and heartbeat checks do.
     */
    public static LocalDateTime getDateTime() {
        return LocalDateTime.now(ZoneId.of("UTC"));
    }

    /**
     * Treats the UTC wall-clock time as UTC, giving seconds since the Unix epoch.
     */
    public static Long getDateTimeSeconds() {
        return getDateTime().toEpochSecond(ZoneOffset.UTC);
    }
}
