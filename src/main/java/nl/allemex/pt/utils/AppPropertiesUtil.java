/*
 * Keeps the application's user and system settings as fields of one Spring component, mirrored to
 * a settings repository under two categories: APPLICATION for plain values and STORAGE for
 * JSON-encoded collections such as SOM triggers, statistics and local configs. At startup the
 * constructor and then setup() read a legacy application.properties file if present, migrating it
 * into the repository once a per-install unique value exists; otherwise loadAll() reads the
 * repository. Setters change memory only; saveAll() writes both categories and reloads, while
 * saveStorageSettings() writes STORAGE alone. Credential fields hold text encrypted with the
 * unique value and are decrypted by their getters.
 */
package nl.allemex.pt.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.models.MessagingBot;
import nl.allemex.pt.models.SOMTrigger;
import nl.allemex.pt.models.stats.PositionHistoryData;
import nl.allemex.pt.models.stats.ProfitablePairsData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.Speed;
import nl.allemex.pt.utils.types.ProfitCalcMethod;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.LogCategory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppPropertiesUtil {

    private static final Logger logger = LogManager.getLogger(AppPropertiesUtil.class);

    /**
     * Source and sink for every setting: getSetting and getSettings read SettingEntity rows by key
     * or by category, and saveSetting and saveSettings write them. It is null while the
     * constructor runs.
     */
    @Autowired
    private RepositoryService repositoryService;

    // user
    private String apiKey;
    /**
     * The credential fields (this one, apiKey, passphrase and apiSecret) hold text produced by
     * GlobalState.encryptString with uniqueVersion. loadApplicationSettings copies the stored text
     * into them unchanged, and the public getters decrypt it on every call; a blank field is
     * returned as-is without decrypting.
     */
    private String license;
    private String passphrase;
    /**
     * Plain exchange name. setup() converts it into GlobalState.exchange once, after loading, so
     * later changes through setExchange do not reach that global from this class.
     */
    private String exchange;
    private String account;
    private String token;
    /**
     * Both loaders upper-case currency and language with Locale.ROOT, but the setters store
     * whatever text they are given.
     */
    private String currency;
    private String language;
    /**
     * Reads as 0 when the stored text is missing or not a number, because NumberUtils.toInt falls
     * back to 0.
     */
    private int port;
    /**
     * Derived, not stored: both loaders set it true exactly when a key store path is non-blank,
     * and saveApplicationSettings never writes it. A value set through setSslEnabled therefore
     * lasts only until the next loadAll, which saveAll runs.
     */
    private boolean sslEnabled;
    private boolean telegramSignalNotification;
    private boolean discordSignalNotification;
    /**
     * Raw flag; isDisplayAdvancedStats also requires ConfigApi.isFullVersion(), so with that
     * returning false the getter reports false whatever is stored here.
     */
    private boolean displayAdvancedStats;
    private boolean enableAdvancedNotifications;
    /**
     * Comma-separated text that getAllowedSignalProviders splits into a list; stored and loaded as
     * one string.
     */
    private String selectedSignalProviders;


    private boolean testNet;
    /**
     * Falls back to ProfitCalcMethod.TCV when the stored text is blank. saveApplicationSettings
     * calls name() on it, so it has to hold a value whenever a save runs.
     */
    private ProfitCalcMethod profitCalculationMethod;

    // system
    private String contextPath = "/";

    /**
     * The repository loader defaults this to "UTC" when the key is absent, while the
     * properties-file loader leaves it null when the property is missing.
     */
    private String timezone;
    private String sitename;
    private String exchangeUrl;
    private String skin;
    /**
     * Reads as 0 when missing or unparsable, through NumberUtils.toInt.
     */
    private int tradingLogHistory;
    /**
     * Bots are keyed by token followed by chat id, so two entries with the same pair collapse into
     * one. Only slots 1 and 2 are read back from the repository, and the getter hands out this
     * live map.
     */
    private Map<String, MessagingBot> discordBots = new HashMap<>();
    /**
     * Same keying and the same two-slot limit as discordBots, for Telegram bots.
     */
    private Map<String, MessagingBot> telegramBots = new HashMap<>();
    private String discordSignalNotificationChannel;
    private boolean notificationBell;
    private double startBalance;
    private int startTradingDelay;
    /**
     * Defaults differ by source: an absent TEST_MODE key in the repository reads as true, while a
     * missing property in application.properties reads as false because Boolean.parseBoolean(null)
     * is false.
     */
    private boolean testMode;
    /**
     * IOC until loaded. loadApplicationSettings parses the stored name with valueOf, which throws
     * IllegalArgumentException, out of loadAll, for text that is not a PTOrderTypeOrTime constant.
     */
    private PTOrderTypeOrTime buyOrderTypeOrTime = PTOrderTypeOrTime.IOC;
    private PTOrderTypeOrTime sellOrderTypeOrTime = PTOrderTypeOrTime.IOC;

    private String apiSecret;
    /**
     * Per-install value read from the UNIQUE_VERSION setting, which setup() creates from
     * GlobalState.getId() on first start. Every credential encrypt and decrypt passes it, so
     * setup() has to have set it before any credential setter or getter runs.
     */
    private String uniqueVersion;
    private String serverAddress;
    /**
     * The four startup and shutdown notification flags default to true in both loaders when their
     * key or property is absent.
     */
    private boolean telegramStartupNotification;
    private boolean discordStartupNotification;
    private boolean telegramShutdownNotification;
    private boolean discordShutdownNotification;

    /**
     * Key store settings are stored and loaded as plain text, unlike the encrypted credential
     * fields; only keyStore feeds the derived sslEnabled flag.
     */
    private String keyStore;
    private String keyStoreType;
    private String keyStorePassword;
    private String keyPassword;
    private String keyAlias;
    // SOM
    private boolean globalSOM;
    /**
     * The four SOM trigger maps are stored as JSON in the STORAGE category. On load each is
     * replaced wholesale when its key exists and otherwise keeps its current contents; after a
     * replacement the field holds the map Gson built rather than this initial HashMap.
     */
    private Map<String, SOMTrigger> somPriceRise = new HashMap<>();
    private Map<String, SOMTrigger> somPriceDrop = new HashMap<>();
    private Map<String, SOMTrigger> somConsecutive = new HashMap<>();
    private Map<String, SOMTrigger> somConsecutiveStop = new HashMap<>();
    /**
     * Gson needs a TypeToken to keep the generic parameters that erasure removes; without it
     * fromJson could not build SOMTrigger values inside the map. The other static Type fields
     * below serve the same purpose for their own collections.
     */
    private static Type somTriggerMapType = new TypeToken<Map<String, SOMTrigger>>() {
    }.getType();
    private static Type volumeStatsType = new TypeToken<List<PositionHistoryData>>() {
    }.getType();
    private static Type salesDistributionType = new TypeToken<Map<String, List<Integer>>>() {
    }.getType();
    private static Type profitablePairsType = new TypeToken<Map<String, Set<ProfitablePairsData>>>() {
    }.getType();
    private static Type statsDrawdownType = new TypeToken<Map<String, JsonArray>>() {
    }.getType();

    private static Type localConfigsType = new TypeToken<Map<String, JsonObject>>() {
    }.getType();
    private static Type localConfigsToSaveType = new TypeToken<Map<String, Long>>() {
    }.getType();

    /**
     * Defaults to true in both loaders when absent.
     */
    private boolean displayButtons;
    /**
     * The properties-file migration sets this to "ADVANCED", while the repository loader falls
     * back to "true" when the key is absent.
     */
    private String advancedConfigMode;
    /**
     * Epoch seconds. When missing, both loaders use the current time minus one day, which is
     * 86,400 seconds before the UTC epoch-second value of Util.getDateTime(); the same holds for
     * lastNotificationDate.
     */
    private long lastNewsFeedDate;
    private long lastNotificationDate;

    /**
     * False when the key is absent, through the explicit "false" fallback.
     */
    private boolean marginTrading;

    /**
     * Empty text when absent in either loader.
     */
    private String ptFeederLocation;

    /**
     * Null means no TOS setting is stored; saveApplicationSettings skips the key while this is
     * null. Stored text that is present but not numeric becomes 0.
     */
    private Integer termsVersion;
    /**
     * True when the BROWSER key is absent; an absent key also makes loadApplicationSettings write
     * true to the repository immediately.
     */
    private boolean autoOpenBrowser = true;
    private boolean timePassedAsHours = false;
    private boolean boughtDateOnSalesLog = false;
    /**
     * Epoch seconds of the first storage load. loadStorageSettings writes it once and
     * saveStorageSettings never writes it, so the setter changes only memory and the next loadAll
     * restores the stored value.
     */
    private long holdingtimeStrategyActivated = 0L;
    /**
     * Falls back to 8 for both a missing and an unparsable value, and an absent key is also
     * written to the repository as 8 on first load.
     */
    private int guiPrecision = 8;
    private boolean guiShowFiat = true;
    /**
     * Reads as 0 when missing or unparsable; stored through Double.toString, so 0 is written as
     * "0.0".
     */
    private double exchangeFee = 0;
    /**
     * Parsed by Speed.parseSpeed from the stored text, with "NORMAL" used when the key is absent;
     * stored back with name().
     */
    private Speed processingSpeed = Speed.NORMAL;
    /**
     * Opaque JSON text passed to and from the repository without parsing here; "{}" when absent,
     * the same for statsOrderJson.
     */
    private String tableColumnsJson = "{}";
    private String statsOrderJson = "{}";
    /**
     * Auto-config fields: when their keys are absent the strategy defaults to "DISABLED", the
     * threshold to 0, each per-trend config name to "" and each stop-before-switch flag to false.
     */
    private boolean autoConfigEnabled;
    private String autoConfigStrategyLabel;
    private String autoConfigStrategy;
    private double autoConfigThreshold;
    private String autoConfigBearConfig;
    private boolean autoConfigBearConfigStopBeforeSwitch;
    private String autoConfigBullConfig;
    private boolean autoConfigBullConfigStopBeforeSwitch;
    private String autoConfigNormalConfig;
    private boolean autoConfigNormalConfigStopBeforeSwitch;
    private String autoConfigSuperBearConfig;
    private boolean autoConfigSuperBearConfigStopBeforeSwitch;
    private String autoConfigSuperBullConfig;
    private boolean autoConfigSuperBullConfigStopBeforeSwitch;
    /**
     * Statistics collections persisted as JSON under STORAGE. The getters for volume, sales
     * distribution and drawdown return copies, while getProfitablePairsDataMap returns this live
     * map and getProfitablePairsDataMapType a copy.
     */
    private List<PositionHistoryData> volumeStatsArray = new CopyOnWriteArrayList<>();
    private Map<String, List<Integer>> salesDistributionMap = new TreeMap<>();
    private Map<String, Set<ProfitablePairsData>> profitablePairsDataMap = new TreeMap<>();
    private Map<String, JsonArray> statsDDMap = new ConcurrentHashMap<>();

    /**
     * Local configs and their save markers are JSON-encoded under STORAGE and, like the
     * statistics, replaced only when their key exists on load.
     */
    private Map<String, JsonObject> localConfigsMap = new ConcurrentHashMap<>();
    private Map<String, Long> localConfigsToSave = new ConcurrentHashMap<>();
    /**
     * Reads as 0 when LOCAL_CONFIGS_LAST_RUN is absent, since NumberUtils.toLong(null) is 0.
     */
    private long localConfigsLastRun = 0L;

    // global paused
    private boolean globalTradingEnabled = true;

    // protections
    private int protectionBalanceError = 1;
    /**
     * When absent, protectionBalanceError reads as 1 and this field as 0; stored text that is
     * present but not numeric reads as 0 for both.
     */
    private int protectionServiceUnavailable = 0;

    /**
     * Injected and exposed through its getter and setter; no other logic in this class uses it.
     */
    @Autowired
    private PermissionsUtil permissionsUtil;

    /**
     * Runs before Spring injects repositoryService, so with a legacy application.properties
     * present it reads only the file. Passing null skips credential encryption and the saveAll at
     * the end of loadFromPropertiesFile, both of which need the unique value or the repository.
     * The fields filled here are read again by setup().
     */
    public AppPropertiesUtil() {

        File old = new File("application.properties");

        if (old.exists()) {
            loadFromPropertiesFile(null);
        }
    }

    /**
     * Runs once after injection. Order matters: the unique value must exist before either loader
     * runs, because migration encrypts credentials with it and the getters decrypt with it. A
     * stored license means the repository is already populated, so the file is ignored even when
     * it is still on disk.
     */
    @PostConstruct
    public void setup() {
        SettingEntity uniqueVersionSetting = repositoryService.getSetting(ConfigKey2.UNIQUE_VERSION);
        SettingEntity licenseSetting = repositoryService.getSetting(ConfigKey2.LICENSE);
        // First start: create and persist the per-install value so later starts decrypt with the
        // same one.
        if (uniqueVersionSetting == null) {
            uniqueVersionSetting = new SettingEntity();
            uniqueVersionSetting.setType(LogCategory.APPLICATION);
            uniqueVersionSetting.setName(ConfigKey2.UNIQUE_VERSION);
            uniqueVersionSetting.setValue(GlobalState.getId());
            repositoryService.saveSetting(LogCategory.APPLICATION, uniqueVersionSetting);
        }

        this.uniqueVersion = uniqueVersionSetting.getValue();

        // Migration runs only when no license row exists and the legacy file is still there;
        // loadFromPropertiesFile then saves everything, reloads and moves the file aside.
        if (licenseSetting == null && new File("application.properties").exists()) {
            loadFromPropertiesFile(this.uniqueVersion);
        } else {
            loadAll();
        }

        // Exchanges.getEnum receives whichever exchange name the chosen loader set; this is the
        // only place in the class that assigns GlobalState.exchange.
        GlobalState.exchange = Exchanges.getEnum(exchange);

        // delete application.properties file after 7 days
        try {
            // The file is still present here only when it was not migrated above, because a
            // license was already stored, or when the migration's move did not happen. Any
            // exception, including a move onto an existing .old file, is swallowed by the catch
            // below, so this housekeeping never stops setup.
            File old = new File("application.properties");
            if (old.exists()) {
                AppPropertiesUtil.logger.info("Backup application.properties.old if you need to. It will be deleted in 7 days");

                // Stamping the current time first makes the seven-day clock start at the move; the
                // move is attempted only when the timestamp could be set.
                if (old.setLastModified(Util.getDateTimeSeconds() * 1000)) {
                    Files.move(old.toPath(), Paths.get(old.getPath() + ".old"));
                }
            }
            File oldFile = new File("application.properties.old");
            // Cutoff in milliseconds: now minus seven days as UTC epoch seconds, times 1000, to
            // match the millisecond last-modified time. A file moved eight days ago is older than
            // the cutoff and is deleted; one moved six days ago is kept.
            long sevenDaysAgo = Util.getDateTime().minusDays(7).toEpochSecond(ZoneOffset.UTC) * 1000;
            // Deletion is skipped entirely when Util.getVersion() reports "0.0.0".
            if (!Util.getVersion().equalsIgnoreCase("0.0.0") && oldFile.exists() && GlobalState.getLastModifiedMillis(oldFile) < sevenDaysAgo) {
                Files.delete(oldFile.toPath());
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Copies settings from application.properties into fields. With a non-blank unique value it
     * also encrypts the license and API credentials and, at the end, persists everything with
     * saveAll and moves the file to application.properties.old; with null it only fills fields in
     * memory. Account and passphrase are not read here.
     */
    private void loadFromPropertiesFile(String unique) {
        exchange = getProperty("trading.exchange");
        if (StringUtils.isNotBlank(unique)) {
            // A blank license property becomes "" before encryption, while the API key and secret
            // are passed on exactly as read.
            license = GlobalState.encryptString(getPropertyOrDefault("license", ""), unique);
            apiKey = GlobalState.encryptString(getProperty("default_api_key"), unique);
            apiSecret = GlobalState.encryptString(getProperty("default_api_secret"), unique);
        }
        selectedSignalProviders = getPropertyOrDefault("trading.signal_providers", "");

        // Startup and shutdown notifications default to true when the property is blank; the
        // signal-notification flags below default to false because parseBoolean gives false for
        // null or any text other than "true" in any letter case.
        telegramStartupNotification = Boolean.parseBoolean(getPropertyOrDefault("telegram.startup_notification", "true"));
        discordStartupNotification = Boolean.parseBoolean(getPropertyOrDefault("discord.startup_notification", "true"));
        telegramShutdownNotification = Boolean.parseBoolean(getPropertyOrDefault("telegram.shutdown_notification", "true"));
        discordShutdownNotification = Boolean.parseBoolean(getPropertyOrDefault("discord.shutdown_notification", "true"));
        telegramSignalNotification = Boolean.parseBoolean(getProperty("telegram.new_signal_notification"));
        discordSignalNotification = Boolean.parseBoolean(getProperty("discord.new_signal_notification"));
        discordSignalNotificationChannel = getProperty("discord.new_signal_notification_channel");
        // Null when the property is blank.
        token = getPropertyOrDefault("server.api_token", null);
        displayAdvancedStats = Boolean.parseBoolean(getPropertyOrDefault("server.display_advanced_stats", "true"));
        enableAdvancedNotifications = Boolean.parseBoolean(getProperty("server.enabled_advanced_notifications"));
        testNet = Boolean.parseBoolean(getProperty("server.use_testnet"));
        testMode = Boolean.parseBoolean(getProperty("server.test_mode"));
        // Locale.ROOT keeps upper-casing independent of the JVM's default locale, so "engb"
        // becomes "ENGB" on any system.
        this.language = getPropertyOrDefault("server.language", "ENGB").toUpperCase(Locale.ROOT);
        this.currency = getPropertyOrDefault("server.currency", "USD").toUpperCase(Locale.ROOT);
        // Gives 0 when the property is missing or not a number.
        port = NumberUtils.toInt(getProperty("server.port"));
        serverAddress = getPropertyOrDefault("server.address", "0.0.0.0");
        sslEnabled = StringUtils.isNotBlank(getProperty("server.ssl.key-store"));

        String pcMethod = getProperty("server.profit_calculation_method");
        // A blank property selects TCV; any other text goes to ProfitCalcMethod.parseMethod.
        profitCalculationMethod = StringUtils.isBlank(pcMethod) ? ProfitCalcMethod.TCV : ProfitCalcMethod.parseMethod(pcMethod);
        contextPath = getPropertyOrDefault("server.context_path", "/");
        timezone = getProperty("server.timezone");
        sitename = getProperty("server.sitename");
        exchangeUrl = getProperty("server.exchange_url");
        skin = getPropertyOrDefault("server.skin", "dark");
        tradingLogHistory = NumberUtils.toInt(getProperty("trading.log_history"));
        // A missing delay reads as "1", giving 1; unparsable text gives 0.
        startTradingDelay = NumberUtils.toInt(getPropertyOrDefault("server.start_trading_delay", "1"));
        // Only slots 1 and 2 are read, and a slot becomes a bot only when both its token and chat
        // id are non-blank; these bots carry no message settings. The maps are not cleared first,
        // but the token-plus-chat-id key means reading the same file twice, in the constructor and
        // then in setup, replaces entries instead of duplicating them.
        for (int i = 1; i <= 2; i++) {
            String discordToken = getProperty(String.format(Locale.US, "discord.bot_token_%d", i));
            String discordChatId = getProperty(String.format(Locale.US, "discord.chat_%d", i));
            String telegramToken = getProperty(String.format(Locale.US, "telegram.bot_token_%d", i));
            String telegramChatId = getProperty(String.format(Locale.US, "telegram.chat_%d", i));
            if (StringUtils.isNotBlank(discordToken) && StringUtils.isNotBlank(discordChatId)) {
                discordBots.put(discordToken + discordChatId, new MessagingBot(discordToken, discordChatId));
            }
            if (StringUtils.isNotBlank(telegramToken) && StringUtils.isNotBlank(telegramChatId)) {
                telegramBots.put(telegramToken + telegramChatId, new MessagingBot(telegramToken, telegramChatId));
            }
        }

        // Settings that the properties file has no keys for are given fixed values so the saveAll
        // below stores them.
        notificationBell = true;
        displayButtons = true;
        advancedConfigMode = "ADVANCED";
        lastNewsFeedDate = Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC);
        lastNotificationDate = Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC);
        buyOrderTypeOrTime = PTOrderTypeOrTime.IOC;
        sellOrderTypeOrTime = PTOrderTypeOrTime.IOC;
        ptFeederLocation = "";

        guiPrecision = 8;
        guiShowFiat = true;
        exchangeFee = 0;
        processingSpeed = Speed.NORMAL;

        // move old properties so it does not get run again
        if (StringUtils.isNotBlank(unique)) {
            // saveAll writes both categories and then reloads from the repository, so after this
            // call the fields hold what was stored rather than the values assigned above.
            saveAll();
            File old = new File("application.properties");
            try {
                // Same timestamp-then-move step as in setup. An IOException, including an existing
                // .old target, only logs a message and leaves the file where it is.
                if (old.setLastModified(Util.getDateTimeSeconds() * 1000)) {
                    Files.move(old.toPath(), Paths.get(old.getPath() + ".old"));
                }
                AppPropertiesUtil.logger.info("Backup application.properties.old if you need to. It will be deleted in 7 days");
            } catch (IOException e) {
                AppPropertiesUtil.logger.info("We could not backup application.properties. You may remove it manually");
            }
        }

    }

    /**
     * Reads APPLICATION then STORAGE settings from the repository into fields. Fields whose keys
     * are absent get defaults, or for the STORAGE collections keep their current values, and a few
     * missing keys are written back on first load.
     */
    public void loadAll() {
        loadApplicationSettings();
        loadStorageSettings();
    }

    /**
     * Builds a key-to-text map from every APPLICATION row and then assigns each field from it.
     * Map.getOrDefault falls back only when a key is absent, so a stored empty or null value is
     * used as-is rather than replaced by the default.
     */
    private void loadApplicationSettings() {
        List<SettingEntity> settings = repositoryService.getSettings(LogCategory.APPLICATION);
        Map<ConfigKey2, String> config = new HashMap<>();
        settings.forEach(s -> {
            try {
                // ConfigKey2.valueOf throws IllegalArgumentException for a row name that is not a
                // constant, which the catch below absorbs so one bad row does not stop the load.
                config.put(ConfigKey2.valueOf(s.getName()), s.getValue());
            } catch (Exception e) {
                // setting names that are no longer valid keys are ignored
            }
        });
        exchange = config.get(ConfigKey2.EXCHANGE);
        account = config.get(ConfigKey2.ACCOUNT);
        license = config.getOrDefault(ConfigKey2.LICENSE, "");
        // The credentials are copied still encrypted; decryption happens in their getters.
        apiKey = config.get(ConfigKey2.API_KEY);
        apiSecret = config.get(ConfigKey2.API_SECRET);
        passphrase = config.get(ConfigKey2.API_PASSPHRASE);
        telegramStartupNotification = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.TELEGRAM_STARTUP_NOTIFICATION, "true"));
        discordStartupNotification = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.DISCORD_STARTUP_NOTIFICATION, "true"));
        telegramShutdownNotification = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.TELEGRAM_SHUTDOWN_NOTIFICATION, "true"));
        discordShutdownNotification = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.DISCORD_SHUTDOWN_NOTIFICATION, "true"));
        telegramSignalNotification = Boolean.parseBoolean(config.get(ConfigKey2.TELEGRAM_SIGNAL_NOTIFICATION));
        discordSignalNotification = Boolean.parseBoolean(config.get(ConfigKey2.DISCORD_SIGNAL_NOTIFICATION));
        discordSignalNotificationChannel = config.get(ConfigKey2.DISCORD_SIGNAL_NOTIFICATION_CHANNEL);
        token = config.getOrDefault(ConfigKey2.TOKEN, null);
        displayAdvancedStats = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.DISPLAY_ADVANCED_STATS, "true"));
        enableAdvancedNotifications = Boolean.parseBoolean(config.get(ConfigKey2.ADVANCED_NOTIFICATIONS));
        testNet = Boolean.parseBoolean(config.get(ConfigKey2.TEST_NET));
        // Unlike the properties-file loader, an absent TEST_MODE key reads as true here.
        testMode = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.TEST_MODE, "true"));
        this.language = config.getOrDefault(ConfigKey2.LANGUAGE, "ENGB").toUpperCase(Locale.ROOT);
        this.currency = config.getOrDefault(ConfigKey2.CURRENCY, "USD").toUpperCase(Locale.ROOT);
        port = NumberUtils.toInt(config.get(ConfigKey2.PORT));
        serverAddress = config.getOrDefault(ConfigKey2.SERVER_ADDRESS, "0.0.0.0");
        String pcMethod = config.get(ConfigKey2.PCM);
        profitCalculationMethod = StringUtils.isBlank(pcMethod) ? ProfitCalcMethod.TCV : ProfitCalcMethod.parseMethod(pcMethod);
        contextPath = config.getOrDefault(ConfigKey2.CONTEXT_PATH, "/");
        // An absent TIMEZONE key gives "UTC".
        timezone = config.getOrDefault(ConfigKey2.TIMEZONE, "UTC");
        sitename = config.get(ConfigKey2.SITE_NAME);
        exchangeUrl = config.get(ConfigKey2.EXCHANGE_URL);
        skin = config.getOrDefault(ConfigKey2.SKIN, "dark");
        tradingLogHistory = NumberUtils.toInt(config.get(ConfigKey2.LOG_HISTORY));
        notificationBell = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.NOTIFICATION_BELL, "true"));
        startTradingDelay = NumberUtils.toInt(config.getOrDefault(ConfigKey2.START_TRADING_DELAY, "1"));
        startBalance = NumberUtils.toDouble(config.getOrDefault(ConfigKey2.START_BALANCE, ""));
        // Cleared first so bots removed from the repository do not linger from an earlier load or
        // from the properties file; the maps are rebuilt from slots 1 and 2 only.
        discordBots.clear();
        telegramBots.clear();
        // Each slot's bot settings are looked up by formatted names such as
        // "PTN_DISCORD_SELL_MESSAGE_2" for slot 2. A missing enabled flag reads as false, a blank
        // error filter is normalised to "", and the message texts may stay null.
        for (int i = 1; i <= 2; i++) {
            String discordToken = config.get(ConfigKey2.valueOf(String.format(Locale.US, "DISCORD_TOKEN_%d", i)));
            String discordChatId = config.get(ConfigKey2.valueOf(String.format(Locale.US, "DISCORD_CHAT_%d", i)));
            String telegramToken = config.get(ConfigKey2.valueOf(String.format(Locale.US, "TELEGRAM_TOKEN_%d", i)));
            String telegramChatId = config.get(ConfigKey2.valueOf(String.format(Locale.US, "TELEGRAM_CHAT_%d", i)));
            if (StringUtils.isNotBlank(discordToken) && StringUtils.isNotBlank(discordChatId)) {
                MessagingBot bot = new MessagingBot(discordToken, discordChatId);
                bot.setSellMessage(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_SELL_MESSAGE_%d", i))));
                bot.setBuyMessage(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_BUY_MESSAGE_%d", i))));
                bot.setSellMessageEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_SELL_MESSAGE_ENABLED_%d", i)))));
                bot.setBuyMessageEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_BUY_MESSAGE_ENABLED_%d", i)))));
                bot.setErrorMessagesEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_ERROR_MESSAGES_ENABLED_%d", i)))));
                bot.setCommandsEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_COMMANDS_ENABLED_%d", i)))));
                String errorMessagesFilter = config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_ERROR_MESSAGES_FILTER_%d", i)));
                bot.setErrorMessagesFilter(StringUtils.isBlank(errorMessagesFilter) ? "" : errorMessagesFilter);
                // Keyed by token plus chat id, the same key the properties loader uses, so a bot
                // is stored once per pair.
                discordBots.put(discordToken + discordChatId, bot);
            }
            if (StringUtils.isNotBlank(telegramToken) && StringUtils.isNotBlank(telegramChatId)) {
                MessagingBot bot = new MessagingBot(telegramToken, telegramChatId);
                bot.setSellMessage(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_SELL_MESSAGE_%d", i))));
                bot.setBuyMessage(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_BUY_MESSAGE_%d", i))));
                bot.setSellMessageEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_SELL_MESSAGE_ENABLED_%d", i)))));
                bot.setBuyMessageEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_BUY_MESSAGE_ENABLED_%d", i)))));
                bot.setErrorMessagesEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_ERROR_MESSAGES_ENABLED_%d", i)))));
                bot.setCommandsEnabled(Boolean.parseBoolean(config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_COMMANDS_ENABLED_%d", i)))));
                String errorMessagesFilter = config.get(ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_ERROR_MESSAGES_FILTER_%d", i)));
                bot.setErrorMessagesFilter(StringUtils.isBlank(errorMessagesFilter) ? "" : errorMessagesFilter);
                telegramBots.put(telegramToken + telegramChatId, bot);
            }
        }

        // Falls back to "IOC" only when the key is absent; any other unrecognised name makes
        // valueOf throw.
        buyOrderTypeOrTime = PTOrderTypeOrTime.valueOf(config.getOrDefault(ConfigKey2.BUY_ORDER_TYPE_OR_TIME, "IOC"));
        sellOrderTypeOrTime = PTOrderTypeOrTime.valueOf(config.getOrDefault(ConfigKey2.SELL_ORDER_TYPE_OR_TIME, "IOC"));
        // ssl
        keyStore = config.get(ConfigKey2.SSL_KEY_STORE);
        // getKeyStore() returns the value assigned just above, so SSL counts as enabled exactly
        // when a non-blank key store path is stored.
        sslEnabled = StringUtils.isNotBlank(getKeyStore());
        keyStoreType = config.get(ConfigKey2.SSL_KEY_STORE_TYPE);
        keyStorePassword = config.get(ConfigKey2.SSL_KEY_STORE_PASSWORD);
        keyPassword = config.get(ConfigKey2.SSL_KEY_PASSWORD);
        keyAlias = config.get(ConfigKey2.SSL_KEY_ALIAS);

        displayButtons = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.DISPLAY_BUTTONS, "true"));
        // Falls back to "true" when the key is absent.
        advancedConfigMode = config.getOrDefault(ConfigKey2.ADVANCED_CONFIG_MODE, "true");

        // When missing, both dates default to one day before now in UTC epoch seconds; stored text
        // that is not a number gives 0 through NumberUtils.toLong.
        lastNewsFeedDate = NumberUtils.toLong(config.getOrDefault(ConfigKey2.LAST_NEWS_FEED_DATE, "" + Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC)));
        lastNotificationDate = NumberUtils.toLong(config.getOrDefault(ConfigKey2.LAST_NOTIFICATION_DATE, "" + Util.getDateTime().minusDays(1).toEpochSecond(ZoneOffset.UTC)));
        marginTrading = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.MARGIN_TRADING, "false"));
        selectedSignalProviders = config.getOrDefault(ConfigKey2.SELECTED_SIGNAL_PROVIDERS, "");
        ptFeederLocation = config.getOrDefault(ConfigKey2.PTFEEDER, "");
        // Null when TOS is absent; present but non-numeric text gives 0 through NumberUtils.toInt.
        termsVersion = config.get(ConfigKey2.TOS) == null ? null : NumberUtils.toInt(config.get(ConfigKey2.TOS));
        // True when BROWSER is absent; otherwise the parsed flag.
        autoOpenBrowser = config.get(ConfigKey2.BROWSER) == null || Boolean.parseBoolean(config.get(ConfigKey2.BROWSER));

        // On first load the defaults for BROWSER and GUI_PRECISION are written straight to the
        // repository, so the next load finds both keys present.
        if (config.get(ConfigKey2.BROWSER) == null) {
            SettingEntity s = new SettingEntity();
            s.setType(LogCategory.APPLICATION);
            s.setName(ConfigKey2.BROWSER);
            s.setValue(Boolean.TRUE.toString());
            repositoryService.saveSetting(LogCategory.APPLICATION, s);
        }

        if (config.get(ConfigKey2.GUI_PRECISION) == null) {
            SettingEntity s = new SettingEntity();
            s.setType(LogCategory.APPLICATION);
            s.setName(ConfigKey2.GUI_PRECISION);
            s.setValue(String.valueOf(8));
            repositoryService.saveSetting(LogCategory.APPLICATION, s);
        }

        // Both display flags are false when their key is absent or holds anything other than
        // "true".
        timePassedAsHours = config.get(ConfigKey2.SHOW_TIME_PASSED_AS_HOURS) != null && Boolean.parseBoolean(config.get(ConfigKey2.SHOW_TIME_PASSED_AS_HOURS));
        boughtDateOnSalesLog = config.get(ConfigKey2.SHOW_BOUGHT_DATE_ON_SALES_LOG) != null && Boolean.parseBoolean(config.get(ConfigKey2.SHOW_BOUGHT_DATE_ON_SALES_LOG));
        // The explicit fallback of 8 covers both a missing key and unparsable text, matching the
        // value persisted on first load.
        guiPrecision = NumberUtils.toInt(config.get(ConfigKey2.GUI_PRECISION), 8);
        guiShowFiat = Boolean.parseBoolean(config.getOrDefault(ConfigKey2.GUI_SHOW_FIAT, "true"));
        // 0 when missing or unparsable.
        exchangeFee = NumberUtils.toDouble(config.get(ConfigKey2.EXCHANGE_FEE), 0);
        processingSpeed = Speed.parseSpeed(config.getOrDefault(ConfigKey2.PROCESS_SPEED,"NORMAL"));
        tableColumnsJson = config.getOrDefault(ConfigKey2.GUI_TABLE_COLUMNS, "{}");
        statsOrderJson = config.getOrDefault(ConfigKey2.GUI_STATS_ORDER, "{}");

        // False when the key is absent, since parseBoolean(null) is false.
        autoConfigEnabled = Boolean.parseBoolean(config.get(ConfigKey2.AUTO_CONFIG_ENABLED));
        autoConfigStrategyLabel = config.getOrDefault(ConfigKey2.AUTO_CONFIG_TREND_STRATEGY_LABEL, "");
        autoConfigStrategy = config.getOrDefault(ConfigKey2.AUTO_CONFIG_TREND_STRATEGY, "DISABLED");
        autoConfigThreshold = NumberUtils.toDouble(config.getOrDefault(ConfigKey2.AUTO_CONFIG_TREND_THRESHOLD, "0"));
        autoConfigBearConfig = config.getOrDefault(ConfigKey2.AUTO_CONFIG_BEAR_TREND_CONFIG, "");
        autoConfigBearConfigStopBeforeSwitch = Boolean.parseBoolean(config.get(ConfigKey2.AUTO_CONFIG_BEAR_TREND_CONFIG_STOP_BEFORE_SWITCH));
        autoConfigBullConfig = config.getOrDefault(ConfigKey2.AUTO_CONFIG_BULL_TREND_CONFIG, "");
        autoConfigBullConfigStopBeforeSwitch = Boolean.parseBoolean(config.get(ConfigKey2.AUTO_CONFIG_BULL_TREND_CONFIG_STOP_BEFORE_SWITCH));
        autoConfigNormalConfig = config.getOrDefault(ConfigKey2.AUTO_CONFIG_NORMAL_TREND_CONFIG, "");
        autoConfigNormalConfigStopBeforeSwitch = Boolean.parseBoolean(config.get(ConfigKey2.AUTO_CONFIG_NORMAL_TREND_CONFIG_STOP_BEFORE_SWITCH));
        autoConfigSuperBearConfig = config.getOrDefault(ConfigKey2.AUTO_CONFIG_SUPERBEAR_TREND_CONFIG, "");
        autoConfigSuperBearConfigStopBeforeSwitch = Boolean.parseBoolean(config.get(ConfigKey2.AUTO_CONFIG_SUPERBEAR_TREND_CONFIG_STOP_BEFORE_SWITCH));
        autoConfigSuperBullConfig = config.getOrDefault(ConfigKey2.AUTO_CONFIG_SUPERBULL_TREND_CONFIG, "");
        autoConfigSuperBullConfigStopBeforeSwitch = Boolean.parseBoolean(config.get(ConfigKey2.AUTO_CONFIG_SUPERBULL_TREND_CONFIG_STOP_BEFORE_SWITCH));

        // Absent keys read as 1 and 0 respectively; present but unparsable text reads as 0.
        protectionBalanceError = NumberUtils.toInt(config.getOrDefault(ConfigKey2.PROTECTION_BALANCE_ERROR, "1"));
        protectionServiceUnavailable = NumberUtils.toInt(config.getOrDefault(ConfigKey2.PROTECTION_SERVICE_UNAVAILABLE, "0"));
    }

    /**
     * Builds a key-to-text map from the STORAGE rows and decodes the JSON collections with Gson
     * and the static Type tokens. Each collection is replaced only when its key is present, so an
     * absent key leaves the current, initially empty, collection in place.
     */
    private void loadStorageSettings() {
        List<SettingEntity> settings = repositoryService.getSettings(LogCategory.STORAGE);
        Map<ConfigKey2, String> storage = new HashMap<>();
        settings.forEach(s -> {
            try {
                storage.put(ConfigKey2.valueOf(s.getName()), s.getValue());
            } catch (Exception e) {
                // setting names that are no longer valid keys are ignored
            }
        });
        // SOM_GLOBAL is written as Gson's JSON for a boolean, true or false without quotes, which
        // parseBoolean reads directly; an absent key means false.
        globalSOM = Boolean.parseBoolean(storage.get(ConfigKey2.SOM_GLOBAL));

        // fromJson replaces the whole map, so triggers held in memory but not stored are dropped
        // on reload.
        if (storage.containsKey(ConfigKey2.SOM_PRICE_RISE))
            somPriceRise = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.SOM_PRICE_RISE), somTriggerMapType);
        if (storage.containsKey(ConfigKey2.SOM_PRICE_DROP))
            somPriceDrop = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.SOM_PRICE_DROP), somTriggerMapType);
        if (storage.containsKey(ConfigKey2.SOM_CONSECUTIVE))
            somConsecutive = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.SOM_CONSECUTIVE), somTriggerMapType);
        if (storage.containsKey(ConfigKey2.SOM_CONSECUTIVE_STOP))
            somConsecutiveStop = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.SOM_CONSECUTIVE_STOP), somTriggerMapType);

        // First run: record the current epoch seconds as the activation time and persist it
        // immediately. saveStorageSettings never writes this key, so the stored value stays fixed
        // afterwards.
        if (!storage.containsKey(ConfigKey2.HOLDING_TIME_ACTIVATED)) {
            SettingEntity s = createSetting(LogCategory.STORAGE, ConfigKey2.HOLDING_TIME_ACTIVATED, Util.getDateTimeSeconds().longValue());
            repositoryService.saveSetting(LogCategory.STORAGE, s);
            holdingtimeStrategyActivated = Long.parseLong(s.getValue());
        } else {
            // Long.parseLong throws NumberFormatException for stored text that is not a whole
            // number, and that exception leaves loadAll.
            holdingtimeStrategyActivated = Long.parseLong(storage.get(ConfigKey2.HOLDING_TIME_ACTIVATED));
        }

        //Stats

        if (storage.containsKey(ConfigKey2.STATS_VOLUME))
            volumeStatsArray = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.STATS_VOLUME), volumeStatsType);
        // Like the volume list, the sales distribution, profitable pairs and drawdown maps are
        // decoded only when their key exists.
        if (storage.containsKey(ConfigKey2.STATS_SALES_DISTRIBUTION))
            salesDistributionMap = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.STATS_SALES_DISTRIBUTION), salesDistributionType);
        if (storage.containsKey(ConfigKey2.STATS_PROFITABLE_PAIRS))
            profitablePairsDataMap = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.STATS_PROFITABLE_PAIRS), profitablePairsType);
        if (storage.containsKey(ConfigKey2.STATS_DRAWDOWN))
            statsDDMap = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.STATS_DRAWDOWN), statsDrawdownType);

        // The local configs map and its save markers are decoded only when present; otherwise the
        // current maps stay.
        if (storage.containsKey(ConfigKey2.LOCAL_CONFIGS))
            localConfigsMap = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.LOCAL_CONFIGS), localConfigsType);
        if (storage.containsKey(ConfigKey2.LOCAL_CONFIGS_TO_SAVE))
            localConfigsToSave = GsonProvider.getGson().fromJson(storage.get(ConfigKey2.LOCAL_CONFIGS_TO_SAVE), localConfigsToSaveType);
        // 0 when the key is absent.
        localConfigsLastRun = NumberUtils.toLong(storage.get(ConfigKey2.LOCAL_CONFIGS_LAST_RUN));

        // Trading counts as enabled when the key is absent.
        globalTradingEnabled = Boolean.parseBoolean(storage.getOrDefault(ConfigKey2.GLOBAL_TRADING_ENABLED, "true"));
    }

    /**
     * Writes APPLICATION, then STORAGE, then reloads both so fields match the stored values.
     * Derived values such as sslEnabled are recomputed and bots come back in slots 1 and 2 in the
     * order saveApplicationSettings numbered them.
     */
    public void saveAll() {
        saveApplicationSettings();
        saveStorageSettings();
        loadAll();
    }

    /**
     * Collects one SettingEntity per APPLICATION field and hands the whole list to saveSettings in
     * one call. Booleans and integers go through the createSetting overloads, doubles through
     * Double.toString or String.valueOf, enums through name().
     */
    private void saveApplicationSettings() {
        List<SettingEntity> settings = new ArrayList<>();
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.API_KEY, apiKey));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.API_SECRET, apiSecret));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.API_PASSPHRASE, passphrase));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.LICENSE, license));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.EXCHANGE, exchange));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.ACCOUNT, account));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TOKEN, token));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.CURRENCY, currency));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.LANGUAGE, language));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.PORT, port));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TELEGRAM_SIGNAL_NOTIFICATION, telegramSignalNotification));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.DISCORD_SIGNAL_NOTIFICATION, discordSignalNotification));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.DISPLAY_ADVANCED_STATS, displayAdvancedStats));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.ADVANCED_NOTIFICATIONS, enableAdvancedNotifications));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TEST_NET, testNet));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.PCM, profitCalculationMethod.name()));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.CONTEXT_PATH, contextPath));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TIMEZONE, timezone));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SITE_NAME, sitename));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.EXCHANGE_URL, exchangeUrl));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SKIN, skin));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.LOG_HISTORY, tradingLogHistory));
        // Both slots for both services are listed first with empty values, so a slot that no
        // current bot occupies is stored blank instead of keeping an earlier bot; occupied slots
        // are listed again below with the bot's values.
        for (int i = 1; i <= 2; i++) {
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "DISCORD_TOKEN_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "DISCORD_CHAT_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_SELL_MESSAGE_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_BUY_MESSAGE_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_SELL_MESSAGE_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_BUY_MESSAGE_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_ERROR_MESSAGES_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_COMMANDS_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_DISCORD_ERROR_MESSAGES_FILTER_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "TELEGRAM_TOKEN_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "TELEGRAM_CHAT_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_SELL_MESSAGE_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_BUY_MESSAGE_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_SELL_MESSAGE_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_BUY_MESSAGE_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_ERROR_MESSAGES_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_COMMANDS_ENABLED_%d", i)), ""));
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.valueOf(String.format(Locale.US, "PTN_TELEGRAM_ERROR_MESSAGES_FILTER_%d", i)), ""));
        }
        // Slots are numbered from 1 in HashMap iteration order rather than insertion order, so
        // with two bots either can land in slot 1. Two Discord bots give DISCORD_TOKEN_1 and
        // DISCORD_TOKEN_2; a third would be written under index 3, which loadApplicationSettings
        // never reads.
        int index = 1;
        for (MessagingBot bot : discordBots.values()) {
            // createNamedSetting is used because these names are built as strings; it sets the
            // APPLICATION category itself.
            settings.add(createNamedSetting(String.format(Locale.US, "DISCORD_TOKEN_%d", index), bot.getToken()));
            settings.add(createNamedSetting(String.format(Locale.US, "DISCORD_CHAT_%d", index), bot.getChatId()));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_DISCORD_SELL_MESSAGE_%d", index), bot.getSellMessage()));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_DISCORD_BUY_MESSAGE_%d", index), bot.getBuyMessage()));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_DISCORD_SELL_MESSAGE_ENABLED_%d", index), Boolean.toString(bot.isSellMessageEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_DISCORD_BUY_MESSAGE_ENABLED_%d", index), Boolean.toString(bot.isBuyMessageEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_DISCORD_ERROR_MESSAGES_ENABLED_%d", index), Boolean.toString(bot.isErrorMessagesEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_DISCORD_COMMANDS_ENABLED_%d", index), Boolean.toString(bot.isCommandsEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_DISCORD_ERROR_MESSAGES_FILTER_%d", index), bot.getErrorMessagesFilter()));
            index += 1;
        }
        // Reset so Telegram bots are numbered from 1 independently of the Discord count.
        index = 1;
        for (MessagingBot bot : telegramBots.values()) {
            settings.add(createNamedSetting(String.format(Locale.US, "TELEGRAM_TOKEN_%d", index), bot.getToken()));
            settings.add(createNamedSetting(String.format(Locale.US, "TELEGRAM_CHAT_%d", index), bot.getChatId()));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_TELEGRAM_SELL_MESSAGE_%d", index), bot.getSellMessage()));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_TELEGRAM_BUY_MESSAGE_%d", index), bot.getBuyMessage()));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_TELEGRAM_SELL_MESSAGE_ENABLED_%d", index), Boolean.toString(bot.isSellMessageEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_TELEGRAM_BUY_MESSAGE_ENABLED_%d", index), Boolean.toString(bot.isBuyMessageEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_TELEGRAM_ERROR_MESSAGES_ENABLED_%d", index), Boolean.toString(bot.isErrorMessagesEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_TELEGRAM_COMMANDS_ENABLED_%d", index), Boolean.toString(bot.isCommandsEnabled())));
            settings.add(createNamedSetting(String.format(Locale.US, "PTN_TELEGRAM_ERROR_MESSAGES_FILTER_%d", index), bot.getErrorMessagesFilter()));
            index += 1;
        }
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.DISCORD_SIGNAL_NOTIFICATION_CHANNEL, discordSignalNotificationChannel));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.NOTIFICATION_BELL, notificationBell));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.START_TRADING_DELAY, startTradingDelay));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.START_BALANCE, String.valueOf(startBalance)));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TEST_MODE, testMode));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.BUY_ORDER_TYPE_OR_TIME, buyOrderTypeOrTime.name()));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SELL_ORDER_TYPE_OR_TIME, sellOrderTypeOrTime.name()));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SERVER_ADDRESS, serverAddress));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TELEGRAM_STARTUP_NOTIFICATION, telegramStartupNotification));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.DISCORD_STARTUP_NOTIFICATION, discordStartupNotification));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TELEGRAM_SHUTDOWN_NOTIFICATION, telegramShutdownNotification));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.DISCORD_SHUTDOWN_NOTIFICATION, discordShutdownNotification));

        // ssl
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SSL_KEY_STORE, keyStore));
        // SSL values are stored as given, without encryption.
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SSL_KEY_STORE_TYPE, keyStoreType));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SSL_KEY_STORE_PASSWORD, keyStorePassword));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SSL_KEY_PASSWORD, keyPassword));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SSL_KEY_ALIAS, keyAlias));

        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.DISPLAY_BUTTONS, displayButtons));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.ADVANCED_CONFIG_MODE, advancedConfigMode));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.LAST_NEWS_FEED_DATE, lastNewsFeedDate));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.LAST_NOTIFICATION_DATE, lastNotificationDate));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.MARGIN_TRADING, marginTrading));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SELECTED_SIGNAL_PROVIDERS, selectedSignalProviders));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.PTFEEDER, ptFeederLocation));
        // Null skips the TOS key entirely, so a missing terms version stays missing on the next
        // load.
        if (termsVersion != null) {
            settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.TOS, termsVersion.intValue()));
        }
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.BROWSER, autoOpenBrowser));

        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SHOW_TIME_PASSED_AS_HOURS, timePassedAsHours));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.SHOW_BOUGHT_DATE_ON_SALES_LOG, boughtDateOnSalesLog));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.GUI_PRECISION, guiPrecision));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.GUI_SHOW_FIAT, guiShowFiat));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.EXCHANGE_FEE, Double.toString(exchangeFee)));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.PROCESS_SPEED, processingSpeed.name()));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.GUI_TABLE_COLUMNS, tableColumnsJson));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.GUI_STATS_ORDER, statsOrderJson));

        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_ENABLED, autoConfigEnabled));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_TREND_STRATEGY_LABEL, autoConfigStrategyLabel));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_TREND_STRATEGY, autoConfigStrategy));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_TREND_THRESHOLD, Double.toString(autoConfigThreshold)));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_BEAR_TREND_CONFIG, autoConfigBearConfig));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_BEAR_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigBearConfigStopBeforeSwitch));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_BULL_TREND_CONFIG, autoConfigBullConfig));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_BULL_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigBullConfigStopBeforeSwitch));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_NORMAL_TREND_CONFIG, autoConfigNormalConfig));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_NORMAL_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigNormalConfigStopBeforeSwitch));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_SUPERBEAR_TREND_CONFIG, autoConfigSuperBearConfig));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_SUPERBEAR_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigSuperBearConfigStopBeforeSwitch));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_SUPERBULL_TREND_CONFIG, autoConfigSuperBullConfig));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.AUTO_CONFIG_SUPERBULL_TREND_CONFIG_STOP_BEFORE_SWITCH, autoConfigSuperBullConfigStopBeforeSwitch));

        // Both protection values are written as plain integer text.
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.PROTECTION_BALANCE_ERROR, protectionBalanceError));
        settings.add(createSetting(LogCategory.APPLICATION, ConfigKey2.PROTECTION_SERVICE_UNAVAILABLE, protectionServiceUnavailable));

        repositoryService.saveSettings(settings);
    }

    /**
     * Serialises every STORAGE collection to JSON with Gson and writes them in one saveSettings
     * call. Being public, it lets callers that change only triggers, statistics or local configs
     * persist them without rewriting APPLICATION. It does not reload, and it does not write
     * HOLDING_TIME_ACTIVATED.
     */
    public void saveStorageSettings() {
        List<SettingEntity> settings = new ArrayList<>();

        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.SOM_PRICE_RISE, GsonProvider.getGson().toJson(somPriceRise)));
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.SOM_PRICE_DROP, GsonProvider.getGson().toJson(somPriceDrop)));
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.SOM_CONSECUTIVE, GsonProvider.getGson().toJson(somConsecutive)));
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.SOM_CONSECUTIVE_STOP, GsonProvider.getGson().toJson(somConsecutiveStop)));
        // Gson writes a boolean as bare true or false, which loadStorageSettings reads back with
        // parseBoolean.
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.SOM_GLOBAL, GsonProvider.getGson().toJson(globalSOM)));

        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.STATS_VOLUME, GsonProvider.getGson().toJson(volumeStatsArray)));
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.STATS_SALES_DISTRIBUTION, GsonProvider.getGson().toJson(salesDistributionMap)));
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.STATS_PROFITABLE_PAIRS, GsonProvider.getGson().toJson(profitablePairsDataMap)));
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.STATS_DRAWDOWN, GsonProvider.getGson().toJson(statsDDMap)));

        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.LOCAL_CONFIGS, GsonProvider.getGson().toJson(localConfigsMap)));
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.LOCAL_CONFIGS_TO_SAVE, GsonProvider.getGson().toJson(localConfigsToSave)));
        // The long overload turns the timestamp into decimal text such as "0" before storing.
        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.LOCAL_CONFIGS_LAST_RUN, localConfigsLastRun));

        settings.add(createSetting(LogCategory.STORAGE, ConfigKey2.GLOBAL_TRADING_ENABLED, globalTradingEnabled));

        repositoryService.saveSettings(settings);
    }

    /**
     * Builds an APPLICATION row whose name is given as text through setNameByString, for the
     * per-slot bot keys assembled with String.format.
     */
    private SettingEntity createNamedSetting(String name, String value) {
        SettingEntity s = new SettingEntity();
        s.setType(LogCategory.APPLICATION);
        s.setNameByString(name);
        s.setValue(value);
        return s;
    }

    /**
     * The boolean, long and int overloads only convert the value to text, for example true to
     * "true" and 8 to "8", and delegate to the String version.
     */
    private SettingEntity createSetting(LogCategory type, ConfigKey2 key, boolean value) {
        return createSetting(type, key, Boolean.toString(value));
    }

    private SettingEntity createSetting(LogCategory type, ConfigKey2 key, long value) {
        return createSetting(type, key, Long.toString(value));
    }

    private SettingEntity createSetting(LogCategory type, ConfigKey2 key, int value) {
        return createSetting(type, key, Integer.toString(value));
    }

    /**
     * Core factory: a row with category, enum key and text value; the value may be null, as with
     * an unset key store.
     */
    private SettingEntity createSetting(LogCategory type, ConfigKey2 key, String value) {
        SettingEntity s = new SettingEntity();
        s.setType(type);
        s.setName(key);
        s.setValue(value);
        return s;
    }

    /**
     * Splits the comma-separated list without trimming: "a,b" gives [a, b], "a, b" gives "a" and "
     * b" with a leading space, and an empty string gives a one-element list holding "". Only null
     * yields an empty list. Arrays.asList returns a fixed-size list, so callers cannot add or
     * remove entries.
     */
    public List<String> getAllowedSignalProviders() {
        if (selectedSignalProviders == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(selectedSignalProviders.split(","));
        }
    }

    /**
     * Both the stored flag and ConfigApi.isFullVersion() must be true.
     */
    public boolean isDisplayAdvancedStats() {
        return ConfigApi.isFullVersion() && displayAdvancedStats;
    }

    /**
     * Same gating as isDisplayAdvancedStats: the stored flag counts only when
     * ConfigApi.isFullVersion() is true.
     */
    public boolean isEnableAdvancedNotifications() {
        return ConfigApi.isFullVersion() && enableAdvancedNotifications;
    }

    /**
     * Reads the property through Util.readConfigProperty and substitutes the default when the
     * result is null, empty or whitespace only; for example a skin of "  " becomes "dark".
     */
    private String getPropertyOrDefault(String name, String defaultValue) {
        name = Util.readConfigProperty(ConfigSection.APPLICATION, name);
        return StringUtils.isBlank(name) ? defaultValue : name;
    }

    /**
     * Returns the raw result, which callers treat as possibly null or blank.
     */
    private String getProperty(String name) {
        return Util.readConfigProperty(ConfigSection.APPLICATION, name);
    }

    /**
     * Uses the configured name when non-blank; otherwise "PTBOT" when the active exchange is
     * Exchanges.EMPTY, else "PT" followed by the active exchange's string form, a space and the
     * active market. An exchange that prints as X with market USDT gives "PTX USDT".
     */
    public String getSitename() {
        return StringUtils.isNotBlank(sitename) ? sitename :
                EvmeRoService.getActiveExchange().equals(Exchanges.EMPTY) ? "PTBOT" :
                        "PT" + EvmeRoService.getActiveExchange() + " " + EvmeRoService.getActiveMarket();

    }

    /**
     * Returns a blank license unchanged, otherwise decrypts it with uniqueVersion. If decryption
     * fails, the stored license and API credentials are treated as unreadable: all four fields are
     * blanked, GlobalState.doLicenseSetup is raised, the APPLICATION settings are saved, and "" is
     * returned.
     */
    public String getLicense() {
        if (StringUtil.isBlank(license)) {
            return license;
        }
        try {
            return GlobalState.decryptString(license, this.uniqueVersion);
        } catch (EncryptionOperationNotPossibleException e) {
            license = "";
            apiKey = "";
            apiSecret = "";
            passphrase = "";
            GlobalState.doLicenseSetup = true;
            // Only APPLICATION is written and no reload follows, which persists the blanked
            // credentials without running saveAll.
            saveApplicationSettings();
            AppPropertiesUtil.logger.error("Database partially corrupted, resetting license and api keys...");
        }
        return "";
    }

    /**
     * Unlike getLicense, a decryption failure here is not caught and propagates to the caller.
     */
    public String getApiKey() {
        if (StringUtil.isBlank(apiKey)) {
            return apiKey;
        }

        return GlobalState.decryptString(apiKey, this.uniqueVersion);
    }

    /**
     * Decrypts on each call; a failure propagates as in getApiKey.
     */
    public String getApiSecret() {
        if (StringUtil.isBlank(apiSecret)) {
            return apiSecret;
        }

        return GlobalState.decryptString(apiSecret, this.uniqueVersion);
    }

    /**
     * Decrypts on each call with uniqueVersion; a blank passphrase, including one never loaded, is
     * returned as-is.
     */
    public String getPassphrase() {
        if (StringUtil.isBlank(passphrase)) {
            return passphrase;
        }

        return GlobalState.decryptString(passphrase, this.uniqueVersion);
    }

    /**
     * Encrypts with the current uniqueVersion and keeps only the encrypted text; the value reaches
     * the repository only through saveAll.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = GlobalState.encryptString(apiKey, this.uniqueVersion);
    }

    /**
     * Encrypted like the other credentials; getLicense decrypts it and resets all four credentials
     * if that fails.
     */
    public void setLicense(String license) {
        this.license = GlobalState.encryptString(license, this.uniqueVersion);
    }

    /**
     * Encrypted with the current uniqueVersion; persisted by saveAll.
     */
    public void setPassphrase(String passphrase) {
        this.passphrase = GlobalState.encryptString(passphrase, this.uniqueVersion);
    }

    public String getUniqueVersion() {
        return uniqueVersion;
    }

    /**
     * Replaces only the value used for future encryption and decryption. Credentials already
     * encrypted are not re-encrypted, and the UNIQUE_VERSION setting in the repository is not
     * updated here.
     */
    public void setUniqueVersion(String uniqueVersion) {
        this.uniqueVersion = uniqueVersion;
    }

    /**
     * Encrypted with the current uniqueVersion; persisted by saveAll.
     */
    public void setApiSecret(String apiSecret) {
        this.apiSecret = GlobalState.encryptString(apiSecret, this.uniqueVersion);
    }

    /**
     * Returns a snapshot, so adding to or removing from the result does not change the stored
     * statistics.
     */
    public List<PositionHistoryData> getVolumeStatsArray() {
        return new ArrayList<>(volumeStatsArray);
    }

    /**
     * TreeMap copy, so keys come back sorted in natural String order and changes to the copy are
     * not stored; the lists inside are shared with the field.
     */
    public Map<String, List<Integer>> getSalesDistributionMap() {
        return new TreeMap<>(salesDistributionMap);
    }

    /**
     * TreeMap copy of the outer map; the sets inside are the same objects the field holds.
     */
    public Map<String, Set<ProfitablePairsData>> getProfitablePairsDataMapType() {
        return new TreeMap<>(profitablePairsDataMap);
    }

    /**
     * HashMap copy of the outer map; the JsonArray values are shared with the field.
     */
    public Map<String, JsonArray> getStatsDDMap() {
        return new HashMap<>(statsDDMap);
    }

    /**
     * Empties the four statistics collections in place and persists STORAGE at once, so the
     * cleared state survives a restart; SOM triggers and local configs are untouched.
     */
    public void clearStats() {
        volumeStatsArray.clear();
        salesDistributionMap.clear();
        profitablePairsDataMap.clear();
        statsDDMap.clear();
        saveStorageSettings();
    }

    /**
     * Empties the four trigger maps in place and persists STORAGE at once; the globalSOM flag
     * keeps its value.
     */
    public void clearSomTriggers() {
        somConsecutive.clear();
        somConsecutiveStop.clear();
        somPriceDrop.clear();
        somPriceRise.clear();
        saveStorageSettings();
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public PermissionsUtil getPermissionsUtil() {
        return permissionsUtil;
    }

    public String getExchange() {
        return exchange;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLanguage() {
        return language;
    }

    public int getPort() {
        return port;
    }

    /**
     * Reflects the last load or setSslEnabled; the next load recomputes it from the key store.
     */
    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public boolean isTelegramSignalNotification() {
        return telegramSignalNotification;
    }

    public boolean isDiscordSignalNotification() {
        return discordSignalNotification;
    }

    public String getSelectedSignalProviders() {
        return selectedSignalProviders;
    }

    public boolean isTestNet() {
        return testNet;
    }

    public ProfitCalcMethod getProfitCalculationMethod() {
        return profitCalculationMethod;
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getExchangeUrl() {
        return exchangeUrl;
    }

    public String getSkin() {
        return skin;
    }

    public int getTradingLogHistory() {
        return tradingLogHistory;
    }

    /**
     * Live map: entries added or removed through it are picked up by the next saveAll, which
     * stores at most what slots 1 and 2 can hold on reload.
     */
    public Map<String, MessagingBot> getDiscordBots() {
        return discordBots;
    }

    public Map<String, MessagingBot> getTelegramBots() {
        return telegramBots;
    }

    public String getDiscordSignalNotificationChannel() {
        return discordSignalNotificationChannel;
    }

    public boolean isNotificationBell() {
        return notificationBell;
    }

    public double getStartBalance() {
        return startBalance;
    }

    public int getStartTradingDelay() {
        return startTradingDelay;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public PTOrderTypeOrTime getBuyOrderTypeOrTime() {
        return buyOrderTypeOrTime;
    }

    public PTOrderTypeOrTime getSellOrderTypeOrTime() {
        return sellOrderTypeOrTime;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public boolean isTelegramStartupNotification() {
        return telegramStartupNotification;
    }

    public boolean isDiscordStartupNotification() {
        return discordStartupNotification;
    }

    public boolean isTelegramShutdownNotification() {
        return telegramShutdownNotification;
    }

    public boolean isDiscordShutdownNotification() {
        return discordShutdownNotification;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public boolean isGlobalSOM() {
        return globalSOM;
    }

    /**
     * The SOM getters return the live maps; changes made through them persist only when
     * saveStorageSettings or saveAll runs.
     */
    public Map<String, SOMTrigger> getSomPriceRise() {
        return somPriceRise;
    }

    public Map<String, SOMTrigger> getSomPriceDrop() {
        return somPriceDrop;
    }

    public Map<String, SOMTrigger> getSomConsecutive() {
        return somConsecutive;
    }

    public Map<String, SOMTrigger> getSomConsecutiveStop() {
        return somConsecutiveStop;
    }

    public boolean isDisplayButtons() {
        return displayButtons;
    }

    public String getAdvancedConfigMode() {
        return advancedConfigMode;
    }

    public long getLastNewsFeedDate() {
        return lastNewsFeedDate;
    }

    public long getLastNotificationDate() {
        return lastNotificationDate;
    }

    public boolean isMarginTrading() {
        return marginTrading;
    }

    public String getPTFeederLocation() {
        return ptFeederLocation;
    }

    /**
     * Null when no terms version is stored.
     */
    public Integer getTermsVersion() {
        return termsVersion;
    }

    public boolean isAutoOpenBrowser() {
        return autoOpenBrowser;
    }

    public boolean isTimePassedAsHours() {
        return timePassedAsHours;
    }

    public boolean isBoughtDateOnSalesLog() {
        return boughtDateOnSalesLog;
    }

    /**
     * Epoch seconds fixed on the first storage load.
     */
    public long getHoldingtimeStrategyActivated() {
        return holdingtimeStrategyActivated;
    }

    public int getGuiPrecision() {
        return guiPrecision;
    }

    public boolean isGuiShowFiat() {
        return guiShowFiat;
    }

    public double getExchangeFee() {
        return exchangeFee;
    }

    public Speed getProcessingSpeed() {
        return processingSpeed;
    }

    public String getTableColumnsJson() {
        return tableColumnsJson;
    }

    public String getStatsOrderJson() {
        return statsOrderJson;
    }

    public boolean isAutoConfigEnabled() {
        return autoConfigEnabled;
    }

    public String getAutoConfigStrategyLabel() {
        return autoConfigStrategyLabel;
    }

    public String getAutoConfigStrategy() {
        return autoConfigStrategy;
    }

    public double getAutoConfigThreshold() {
        return autoConfigThreshold;
    }

    public String getAutoConfigBearConfig() {
        return autoConfigBearConfig;
    }

    public boolean isAutoConfigBearConfigStopBeforeSwitch() {
        return autoConfigBearConfigStopBeforeSwitch;
    }

    public String getAutoConfigBullConfig() {
        return autoConfigBullConfig;
    }

    public boolean isAutoConfigBullConfigStopBeforeSwitch() {
        return autoConfigBullConfigStopBeforeSwitch;
    }

    public String getAutoConfigNormalConfig() {
        return autoConfigNormalConfig;
    }

    public boolean isAutoConfigNormalConfigStopBeforeSwitch() {
        return autoConfigNormalConfigStopBeforeSwitch;
    }

    public String getAutoConfigSuperBearConfig() {
        return autoConfigSuperBearConfig;
    }

    public boolean isAutoConfigSuperBearConfigStopBeforeSwitch() {
        return autoConfigSuperBearConfigStopBeforeSwitch;
    }

    public String getAutoConfigSuperBullConfig() {
        return autoConfigSuperBullConfig;
    }

    public boolean isAutoConfigSuperBullConfigStopBeforeSwitch() {
        return autoConfigSuperBullConfigStopBeforeSwitch;
    }

    /**
     * Live map, unlike getProfitablePairsDataMapType which returns a copy.
     */
    public Map<String, Set<ProfitablePairsData>> getProfitablePairsDataMap() {
        return profitablePairsDataMap;
    }

    /**
     * Live map; changes persist through saveStorageSettings.
     */
    public Map<String, JsonObject> getLocalConfigsMap() {
        return localConfigsMap;
    }

    public Map<String, Long> getLocalConfigsToSave() {
        return localConfigsToSave;
    }

    public long getLocalConfigsLastRun() {
        return localConfigsLastRun;
    }

    /**
     * Stored under STORAGE, so saveStorageSettings persists it without touching APPLICATION.
     */
    public boolean isGlobalTradingEnabled() {
        return globalTradingEnabled;
    }

    public int getProtectionBalanceError() {
        return protectionBalanceError;
    }

    public int getProtectionServiceUnavailable() {
        return protectionServiceUnavailable;
    }

    /**
     * Replaces the injected repository; later loads and saves go to the new one.
     */
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setPermissionsUtil(PermissionsUtil permissionsUtil) {
        this.permissionsUtil = permissionsUtil;
    }

    /**
     * GlobalState.exchange is not updated here; setup() set it once from the loaded value.
     */
    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Not upper-cased here, unlike in both loaders; saveAll stores and reloads the text as given.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Overwritten by the next load, which derives the flag from the key store path.
     */
    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setTelegramSignalNotification(boolean telegramSignalNotification) {
        this.telegramSignalNotification = telegramSignalNotification;
    }

    public void setDiscordSignalNotification(boolean discordSignalNotification) {
        this.discordSignalNotification = discordSignalNotification;
    }

    public void setDisplayAdvancedStats(boolean displayAdvancedStats) {
        this.displayAdvancedStats = displayAdvancedStats;
    }

    public void setEnableAdvancedNotifications(boolean enableAdvancedNotifications) {
        this.enableAdvancedNotifications = enableAdvancedNotifications;
    }

    /**
     * Kept as one comma-separated string; getAllowedSignalProviders splits it on each read.
     */
    public void setSelectedSignalProviders(String selectedSignalProviders) {
        this.selectedSignalProviders = selectedSignalProviders;
    }

    public void setTestNet(boolean testNet) {
        this.testNet = testNet;
    }

    /**
     * A null value here would make saveApplicationSettings fail when it calls name().
     */
    public void setProfitCalculationMethod(ProfitCalcMethod profitCalculationMethod) {
        this.profitCalculationMethod = profitCalculationMethod;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setSitename(String sitename) {
        this.sitename = sitename;
    }

    public void setExchangeUrl(String exchangeUrl) {
        this.exchangeUrl = exchangeUrl;
    }

    public void setSkin(String skin) {
        this.skin = skin;
    }

    public void setTradingLogHistory(int tradingLogHistory) {
        this.tradingLogHistory = tradingLogHistory;
    }

    /**
     * Replaces the map object itself; loadApplicationSettings later clears and refills whatever
     * map is set, and saveApplicationSettings numbers its entries from 1.
     */
    public void setDiscordBots(Map<String, MessagingBot> discordBots) {
        this.discordBots = discordBots;
    }

    public void setTelegramBots(Map<String, MessagingBot> telegramBots) {
        this.telegramBots = telegramBots;
    }

    public void setDiscordSignalNotificationChannel(String discordSignalNotificationChannel) {
        this.discordSignalNotificationChannel = discordSignalNotificationChannel;
    }

    public void setNotificationBell(boolean notificationBell) {
        this.notificationBell = notificationBell;
    }

    /**
     * Persisted by saveAll through String.valueOf.
     */
    public void setStartBalance(double startBalance) {
        this.startBalance = startBalance;
    }

    public void setStartTradingDelay(int startTradingDelay) {
        this.startTradingDelay = startTradingDelay;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Stored by name(), so the next load's valueOf finds the same constant.
     */
    public void setBuyOrderTypeOrTime(PTOrderTypeOrTime buyOrderTypeOrTime) {
        this.buyOrderTypeOrTime = buyOrderTypeOrTime;
    }

    public void setSellOrderTypeOrTime(PTOrderTypeOrTime sellOrderTypeOrTime) {
        this.sellOrderTypeOrTime = sellOrderTypeOrTime;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setTelegramStartupNotification(boolean telegramStartupNotification) {
        this.telegramStartupNotification = telegramStartupNotification;
    }

    public void setDiscordStartupNotification(boolean discordStartupNotification) {
        this.discordStartupNotification = discordStartupNotification;
    }

    public void setTelegramShutdownNotification(boolean telegramShutdownNotification) {
        this.telegramShutdownNotification = telegramShutdownNotification;
    }

    public void setDiscordShutdownNotification(boolean discordShutdownNotification) {
        this.discordShutdownNotification = discordShutdownNotification;
    }

    /**
     * Also decides sslEnabled at the next load: a non-blank path turns it on.
     */
    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    /**
     * Stored under STORAGE, so saveStorageSettings persists it.
     */
    public void setGlobalSOM(boolean globalSOM) {
        this.globalSOM = globalSOM;
    }

    /**
     * Replaces the whole map; clearSomTriggers later clears whichever map is set, in place.
     */
    public void setSomPriceRise(Map<String, SOMTrigger> somPriceRise) {
        this.somPriceRise = somPriceRise;
    }

    public void setSomPriceDrop(Map<String, SOMTrigger> somPriceDrop) {
        this.somPriceDrop = somPriceDrop;
    }

    public void setSomConsecutive(Map<String, SOMTrigger> somConsecutive) {
        this.somConsecutive = somConsecutive;
    }

    public void setSomConsecutiveStop(Map<String, SOMTrigger> somConsecutiveStop) {
        this.somConsecutiveStop = somConsecutiveStop;
    }

    public void setDisplayButtons(boolean displayButtons) {
        this.displayButtons = displayButtons;
    }

    public void setAdvancedConfigMode(String advancedConfigMode) {
        this.advancedConfigMode = advancedConfigMode;
    }

    /**
     * Epoch seconds; persisted only through saveAll, together with the other APPLICATION fields.
     */
    public void setLastNewsFeedDate(long lastNewsFeedDate) {
        this.lastNewsFeedDate = lastNewsFeedDate;
    }

    public void setLastNotificationDate(long lastNotificationDate) {
        this.lastNotificationDate = lastNotificationDate;
    }

    public void setMarginTrading(boolean marginTrading) {
        this.marginTrading = marginTrading;
    }

    public void setPTFeederLocation(String PTFeederLocation) {
        this.ptFeederLocation = PTFeederLocation;
    }

    /**
     * Null omits TOS from the next save.
     */
    public void setTermsVersion(Integer termsVersion) {
        this.termsVersion = termsVersion;
    }

    public void setAutoOpenBrowser(boolean autoOpenBrowser) {
        this.autoOpenBrowser = autoOpenBrowser;
    }

    public void setTimePassedAsHours(boolean timePassedAsHours) {
        this.timePassedAsHours = timePassedAsHours;
    }

    public void setBoughtDateOnSalesLog(boolean boughtDateOnSalesLog) {
        this.boughtDateOnSalesLog = boughtDateOnSalesLog;
    }

    /**
     * Memory only: saveStorageSettings never writes this value and the next loadAll restores the
     * stored one.
     */
    public void setHoldingtimeStrategyActivated(long holdingtimeStrategyActivated) {
        this.holdingtimeStrategyActivated = holdingtimeStrategyActivated;
    }

    /**
     * Any integer is accepted here; the loader falls back to 8 only for missing or unparsable
     * text.
     */
    public void setGuiPrecision(int guiPrecision) {
        this.guiPrecision = guiPrecision;
    }

    public void setGuiShowFiat(boolean guiShowFiat) {
        this.guiShowFiat = guiShowFiat;
    }

    public void setExchangeFee(double exchangeFee) {
        this.exchangeFee = exchangeFee;
    }

    public void setProcessingSpeed(Speed processingSpeed) {
        this.processingSpeed = processingSpeed;
    }

    /**
     * Stored as opaque text; nothing here checks that it is valid JSON.
     */
    public void setTableColumnsJson(String tableColumnsJson) {
        this.tableColumnsJson = tableColumnsJson;
    }

    public void setStatsOrderJson(String statsOrderJson) {
        this.statsOrderJson = statsOrderJson;
    }

    public void setAutoConfigEnabled(boolean autoConfigEnabled) {
        this.autoConfigEnabled = autoConfigEnabled;
    }

    public void setAutoConfigStrategyLabel(String autoConfigStrategyLabel) {
        this.autoConfigStrategyLabel = autoConfigStrategyLabel;
    }

    public void setAutoConfigStrategy(String autoConfigStrategy) {
        this.autoConfigStrategy = autoConfigStrategy;
    }

    public void setAutoConfigThreshold(double autoConfigThreshold) {
        this.autoConfigThreshold = autoConfigThreshold;
    }

    public void setAutoConfigBearConfig(String autoConfigBearConfig) {
        this.autoConfigBearConfig = autoConfigBearConfig;
    }

    public void setAutoConfigBearConfigStopBeforeSwitch(boolean autoConfigBearConfigStopBeforeSwitch) {
        this.autoConfigBearConfigStopBeforeSwitch = autoConfigBearConfigStopBeforeSwitch;
    }

    public void setAutoConfigBullConfig(String autoConfigBullConfig) {
        this.autoConfigBullConfig = autoConfigBullConfig;
    }

    public void setAutoConfigBullConfigStopBeforeSwitch(boolean autoConfigBullConfigStopBeforeSwitch) {
        this.autoConfigBullConfigStopBeforeSwitch = autoConfigBullConfigStopBeforeSwitch;
    }

    public void setAutoConfigNormalConfig(String autoConfigNormalConfig) {
        this.autoConfigNormalConfig = autoConfigNormalConfig;
    }

    public void setAutoConfigNormalConfigStopBeforeSwitch(boolean autoConfigNormalConfigStopBeforeSwitch) {
        this.autoConfigNormalConfigStopBeforeSwitch = autoConfigNormalConfigStopBeforeSwitch;
    }

    public void setAutoConfigSuperBearConfig(String autoConfigSuperBearConfig) {
        this.autoConfigSuperBearConfig = autoConfigSuperBearConfig;
    }

    public void setAutoConfigSuperBearConfigStopBeforeSwitch(boolean autoConfigSuperBearConfigStopBeforeSwitch) {
        this.autoConfigSuperBearConfigStopBeforeSwitch = autoConfigSuperBearConfigStopBeforeSwitch;
    }

    public void setAutoConfigSuperBullConfig(String autoConfigSuperBullConfig) {
        this.autoConfigSuperBullConfig = autoConfigSuperBullConfig;
    }

    public void setAutoConfigSuperBullConfigStopBeforeSwitch(boolean autoConfigSuperBullConfigStopBeforeSwitch) {
        this.autoConfigSuperBullConfigStopBeforeSwitch = autoConfigSuperBullConfigStopBeforeSwitch;
    }

    /**
     * The list is later copied by getVolumeStatsArray and cleared in place by clearStats.
     */
    public void setVolumeStatsArray(List<PositionHistoryData> volumeStatsArray) {
        this.volumeStatsArray = volumeStatsArray;
    }

    public void setSalesDistributionMap(Map<String, List<Integer>> salesDistributionMap) {
        this.salesDistributionMap = salesDistributionMap;
    }

    public void setProfitablePairsDataMap(Map<String, Set<ProfitablePairsData>> profitablePairsDataMap) {
        this.profitablePairsDataMap = profitablePairsDataMap;
    }

    /**
     * Serialised with Gson under STORAGE by saveStorageSettings and copied by getStatsDDMap.
     */
    public void setStatsDDMap(Map<String, JsonArray> statsDDMap) {
        this.statsDDMap = statsDDMap;
    }

    /**
     * Persisted as JSON under STORAGE; loadStorageSettings replaces it only when the key exists.
     */
    public void setLocalConfigsMap(Map<String, JsonObject> localConfigsMap) {
        this.localConfigsMap = localConfigsMap;
    }

    public void setLocalConfigsToSave(Map<String, Long> localConfigsToSave) {
        this.localConfigsToSave = localConfigsToSave;
    }

    /**
     * Persisted through the long overload of createSetting by saveStorageSettings.
     */
    public void setLocalConfigsLastRun(long localConfigsLastRun) {
        this.localConfigsLastRun = localConfigsLastRun;
    }

    /**
     * Stored under STORAGE; an absent key reads back as true.
     */
    public void setGlobalTradingEnabled(boolean globalTradingEnabled) {
        this.globalTradingEnabled = globalTradingEnabled;
    }

    /**
     * Persisted as integer text by saveAll; an absent key reads back as 1.
     */
    public void setProtectionBalanceError(int protectionBalanceError) {
        this.protectionBalanceError = protectionBalanceError;
    }

    /**
     * Persisted as integer text by saveAll; an absent key reads back as 0.
     */
    public void setProtectionServiceUnavailable(int protectionServiceUnavailable) {
        this.protectionServiceUnavailable = protectionServiceUnavailable;
    }

}
