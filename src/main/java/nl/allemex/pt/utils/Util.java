/*
 * Gathers the shared helpers of the trading application in one Spring component. It rounds numbers
 * to exchange step sizes and reads sectioned configuration with coin, group and default fallbacks.
 * It splits and rebuilds currency pairs by the separator template in GlobalState, persists files
 * under data/ (unaccounted records, order settings, zipped database backups), totals portfolio
 * value and cost, and encodes times of day as ints. Most methods are static and keep state in
 * static fields and GlobalState, including three pair-splitting caches that hold their answers
 * until clearCurrencyCaches runs. The instance methods need the injected repository, migration and
 * application-property services, so they only work on the Spring-managed bean; upgradeDatabase
 * brings stored data to the current migration level and records the running version.
 */
package nl.allemex.pt.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.ExchangeInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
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
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.Application;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.PendingPositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.models.WaitUntilData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.DatabaseMigrationService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.PairCategory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class Util {
    private static final Logger logger = LogManager.getLogger(Util.class);

    /**
     * Maps a pair symbol to its base currency, filled by getBaseCurrency; keys do not include the
     * separator template, so entries outlive a template change until clearCurrencyCaches.
     */
    private static final HashMap<String, String> baseCache = new HashMap<>();
    /**
     * Maps a pair symbol to its coin part, filled by getCoinCurrency, with the same lifetime as
     * the base cache.
     */
    private static final HashMap<String, String> coinCache = new HashMap<>();
    /**
     * Maps a signal symbol to its coin name, filled by getSignalCoin.
     */
    private static final HashMap<String, String> signalCoinCache = new HashMap<>();
    /**
     * Twelve significant digits with half-up rounding, used when turning fee percentages into
     * fractions; 1 divided by 3 gives 0.333333333333.
     */
    private static final MathContext mc = new MathContext(12, RoundingMode.HALF_UP);
    /**
     * Day-first display pattern to the minute, handed out by getDateFormatter.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    /**
     * Minute pattern without spaces used in backup zip names, filled with the UTC time of the
     * backup, e.g. "trades-dd-MM-yyyy-HHmm.zip".
     */
    private static final DateTimeFormatter FORMATTER_BACKUP = DateTimeFormatter.ofPattern("dd-MM-yyyy-HHmm");
    /**
     * Same as the backup pattern with seconds added, handed out by getDateFormatterNoSpaceSeconds.
     */
    private static final DateTimeFormatter FORMATTER_BACKUP_SECONDS = DateTimeFormatter.ofPattern("dd-MM-yyyy-HHmmss");

    /**
     * Three-letter prefixes accepted by parseTimeOfDay; ALL means any day and the others become
     * ISO day numbers, 1 for MON through 7 for SUN.
     */
    private static final String[] WEEKDAYS = {"ALL","MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    /**
     * Reads Implementation-Version from the manifest of Application's package; when the classes do
     * not run from a jar carrying that attribute the call gives null and "0.0.0" is reported
     * instead.
     */
    public static String getVersion() {
        String version = Application.class.getPackage().getImplementationVersion();
        if (version == null) {
            version = "0.0.0";
        }
        return version;
    }

    public static MathContext getMc() {
        return mc;
    }

    /**
     * Injected collaborators used only by the instance methods: the repository for positions and
     * general data, the migration service for upgradeDatabase and the application properties for
     * timezone and context path.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DatabaseMigrationService databaseMigrationService;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Upgrades stored data in a fixed order: load or create the general-data record, run the
     * migration steps with their upper bounds, then stamp migration version 74 and the running
     * application version. finishMigration runs before the record is saved.
     */
    public void upgradeDatabase() {
        try {
            GeneralDataEntity generalData = repositoryService.getGeneralData();
            // With no stored general data a fresh record is created with a fixed id and a
            // "not-found" selected config, and the migration steps start from its initial version.
            if (generalData == null) {
                generalData = new GeneralDataEntity();
                generalData.setId("EvmeRoData");
                generalData.setSelectedConfig("not-found");
            } else {
                // Data at a stored migration version under 51 is not migrated at all; the process
                // ends with exit status 1 before any step runs.
                if (generalData.getMigrationVersion() < 51) {
                    logger.error("Please upgrade to latest version of 2.4 before upgrading to 2.5");
                    System.exit(1);
                }
            }
            // The order matters: regular migrations, then late migrations, then the general-data
            // migration, each given its own limit (56, 72 and 71).
            databaseMigrationService.applyMigrations(repositoryService, generalData, 56);
            databaseMigrationService.applyLateMigrations(repositoryService, generalData, 72);
            databaseMigrationService.migrateGeneralData(generalData, 71);

            // Reached only when all three steps return normally; an exception before this point
            // skips stamping and saving this record.
            generalData.setMigrationVersion(74);
            generalData.setLastVersion(getVersion());
            repositoryService.finishMigration();
            repositoryService.saveGeneralData(generalData);

            // Sets the hot config to an empty string, but only while trading is not blocked.
            if (!EvmeRoService.isTradingBlocked()) {
                ApiUtil.setHotConfig("");
            }
        } catch (Exception e) {
            // Exceptions whose message mentions "constraint" or "Batch update returned" are
            // ignored and startup continues without the version stamp; any other exception,
            // including one with a null message, is logged with its stack trace and ends the
            // process with status 0.
            if (!(e.getMessage() != null && (e.getMessage().contains("constraint") || e.getMessage().contains("Batch update returned")))) {
                logger.error(ExceptionUtils.getStackTrace(e));
                logger.error(e.getMessage());
                System.exit(0);
            }
        }
    }

    /**
     * Reads a JSON record from data/unaccounted/<name> and turns it into the caller-given class,
     * cast to ILogBuyPosition. Returns null when the file is absent, unreadable, not valid JSON or
     * of a non-matching type; showError only decides whether the absent-file case is logged with
     * its relative and absolute paths.
     */
    public static ILogBuyPosition loadUnaccountedBuyPosition(String name, Class<?> type, boolean showError) {
        try {
            String fileLocation = "data/unaccounted/" + name;
            File backupFile = new File(fileLocation);
            boolean found = backupFile.exists();

            if(!found) {
                // When the relative path is not found the absolute form is checked and kept, so
                // the log line below shows both resolved forms.
                found = backupFile.getAbsoluteFile().exists();
                backupFile = backupFile.getAbsoluteFile();
            }
            if (found) {
                JsonObject backupData = readJsonObject(backupFile);

                // The Class is passed as a Type to the floating-point Gson instance; the cast runs
                // inside the try, so a class that does not implement ILogBuyPosition lands in the
                // catch and yields null.
                return (ILogBuyPosition) GsonProvider.getGsonFloatingPoint().fromJson(backupData.toString(), (Type) type);
            } else {
                if(showError) {
                    logger.info("backup should be here {} -- {} -- {}", fileLocation, backupFile.getPath(), backupFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.info("Could not read backup file {}", name);
        }
        return null;
    }

    /**
     * Same lookup and fallback as loadUnaccountedBuyPosition, but the result is cast to
     * OrderResultData and the failure log also carries the exception message.
     */
    public static OrderResultData loadUnaccountedOrderResult(String name, Class<?> type, boolean showError) {
        try {
            String fileLocation = "data/unaccounted/" + name;
            File backupFile = new File(fileLocation);
            boolean found = backupFile.exists();

            if(!found) {
                found = backupFile.getAbsoluteFile().exists();
                backupFile = backupFile.getAbsoluteFile();
            }
            if (found) {
                JsonObject backupData = readJsonObject(backupFile);

                return (OrderResultData) GsonProvider.getGsonFloatingPoint().fromJson(backupData.toString(), (Type) type);
            } else {
                if(showError) {
                    logger.info("backup should be here {} -- {} -- {}", fileLocation, backupFile.getPath(), backupFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.info("Could not read backup file {} -- {}", name, e.getMessage());
        }
        return null;
    }

    /**
     * Same lookup as the other loaders with the type fixed to PositionEntity; read failures are
     * logged at error level instead of info.
     */
    public static PositionEntity loadUnaccountedPosition(String name, boolean showError) {
        try {
            String fileLocation = "data/unaccounted/" + name;
            File backupFile = new File(fileLocation);
            boolean found = backupFile.exists();

            if(!found) {
                found = backupFile.getAbsoluteFile().exists();
                backupFile = backupFile.getAbsoluteFile();
            }
            if (found) {
                JsonObject backupData = readJsonObject(backupFile);

                return GsonProvider.getGsonFloatingPoint().fromJson(backupData.toString(), PositionEntity.class);
            } else {
                if(showError) {
                    logger.info("backup should be here {} -- {} -- {}", fileLocation, backupFile.getPath(), backupFile.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            logger.error("Could not read backup file {}", name);
        }
        return null;
    }

    /**
     * Scales by 10^9, rounds to the nearest long and scales back: 1.23456789012 becomes
     * 1234567890.12, rounds to 1234567890 and returns 1.23456789. Being double arithmetic, the
     * result is the nearest double, not an exact decimal.
     */
    public static Double roundToNineDecimals(double price) {
        return (double) Math.round(price * 1_000_000_000) / 1_000_000_000;
    }

    /**
     * Twelve decimal places, unlike getMc which counts significant digits; 0.1234567890125 becomes
     * 0.123456789013 with half-up rounding.
     */
    public static BigDecimal roundToDefaultScale(BigDecimal price) {
        return roundToScale(price, 12);
    }

    public static BigDecimal roundToScale(BigDecimal price, int scale) {
        return price.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Rounds to the nearest multiple of stepSize in double arithmetic and returns 8 decimal
     * places. Price 0.123456 with step 0.01 gives 12.3456, rounds to 12, times 0.01 is 0.12,
     * returned as 0.12000000. A zero step instead truncates the price to a whole number, because
     * the scale used is the step's int value 0; 5.7 becomes 5.
     */
    public static BigDecimal roundToStep(BigDecimal price, BigDecimal stepSize) {
        if (stepSize.doubleValue() == 0) {
            return price.setScale(stepSize.intValue(), RoundingMode.DOWN);
        }
        return BigDecimal.valueOf(Math.round(price.doubleValue() / stepSize.doubleValue())).multiply(stepSize).setScale(8, RoundingMode.HALF_DOWN);
    }

    /**
     * Like roundToStep but never ends above the price: when the nearest multiple exceeds it, one
     * step is taken off. Price 0.127 with step 0.01 gives 12.7, rounds to 13, and 0.13 is above
     * 0.127, so 0.12 is returned as 0.12000000. A zero step truncates to a whole number as in
     * roundToStep.
     */
    public static BigDecimal roundDownToStep(BigDecimal price, BigDecimal stepSize) {
        if (stepSize.doubleValue() == 0) {
            return price.setScale(stepSize.intValue(), RoundingMode.DOWN);
        }
        BigDecimal value = BigDecimal.valueOf(Math.round(price.doubleValue() / stepSize.doubleValue())).multiply(stepSize);
        if (value.doubleValue() > price.doubleValue()) {
            value = value.subtract(stepSize);
        }
        return value.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * With exchange info the price is rounded to that info's size step. Without it the price is
     * rescaled half-up to defaultSize decimals when defaultSize is positive or the active exchange
     * is one of the seven listed; otherwise it comes back unchanged. On a listed exchange a
     * defaultSize of 0 rounds to a whole number, so 12.6 gives 13.
     */
    public static BigDecimal roundToExchangeSize(BigDecimal price, ExchangeInfo exchangeInfo, int defaultSize) {
        if (exchangeInfo != null) {
            return roundToStep(price, exchangeInfo.getSize());
        } else {
            if (defaultSize > 0 || EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI) ||
                    EvmeRoService.getActiveExchange().equals(Exchanges.HUOBIUS) ||
                    EvmeRoService.getActiveExchange().equals(Exchanges.BITMEX) ||
                    EvmeRoService.getActiveExchange().equals(Exchanges.BYBIT) ||
                    EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO) ||
                    EvmeRoService.getActiveExchange().equals(Exchanges.OANDA) ||
                    EvmeRoService.getActiveExchange().equals(Exchanges.ALRAREN)) {
                price = price.setScale(defaultSize, RoundingMode.HALF_UP);
            }
        }
        return price;
    }

    /**
     * Same computation as roundToNineDecimals.
     */
    public static Double roundToNineDecimalsPrimitive(double price) {
        return (double) Math.round(price * 1_000_000_000) / 1_000_000_000;
    }

    /**
     * Two-decimal form of the same scale, round and unscale steps: 2.346 gives 234.6, rounds to
     * 235 and returns 2.35.
     */
    public static Double roundToTwoDecimals(double price) {
        return (double) Math.round(price * 100) / 100;
    }

    public static DateTimeFormatter getDateFormatter() {
        return FORMATTER;
    }

    public static DateTimeFormatter getDateFormatterNoSpaceSeconds() {
        return FORMATTER_BACKUP_SECONDS;
    }

    /**
     * Null for a key missing from the section; a hot-config key is removed by the read, as
     * readConfigProperty shows.
     */
    public static String getConfigString(ConfigSection section, String id) {
        return readConfigProperty(section, id);
    }

    /**
     * The default only replaces a missing key; a key present with an empty value returns the empty
     * string.
     */
    public static String getConfigStringOrDefault(ConfigSection section, String id, String defaultValue) {
        String value = readConfigProperty(section, id);

        if (value == null) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * A missing key gives false; only "true" in any letter case gives true.
     */
    public static boolean getConfigBoolean(ConfigSection section, String id) {
        return Boolean.parseBoolean(readConfigProperty(section, id));
    }

    /**
     * NumberUtils.toInt gives 0 both for a missing key and for text that does not parse, such as
     * "12.5" or "abc".
     */
    public static int getConfigInt(ConfigSection section, String id) {
        String value = readConfigProperty(section, id);
        return NumberUtils.toInt(value);
    }

    /**
     * The default applies only to a missing or blank value; a present but unparseable value such
     * as "x" still gives 0, and so does an unparseable default.
     */
    public static int getConfigIntOrDefault(ConfigSection section, String id, String defaultValue) {
        String value;
        value = readConfigProperty(section, id);
        if (StringUtils.isNotBlank(value)) {
            return NumberUtils.toInt(value);
        }
        return NumberUtils.toInt(defaultValue);
    }

    /**
     * A missing or unparseable value gives 0.0.
     */
    public static double getConfigDouble(ConfigSection section, String id) {
        String value = readConfigProperty(section, id);
        return NumberUtils.toDouble(value);
    }

    /**
     * Same blank-only fallback rule as getConfigIntOrDefault, for doubles.
     */
    public static double getConfigDoubleOrDefault(ConfigSection section, String id, String defaultValue) {
        String value = readConfigProperty(section, id);

        if (StringUtils.isNotBlank(value)) {
            return NumberUtils.toDouble(value);
        }
        return NumberUtils.toDouble(defaultValue);
    }

    /**
     * Looks the section up in ConfigApi's cache. A missing HOTCONFIG section is created empty and
     * cached, so it never triggers a load; any other missing section goes through
     * ApiUtil.loadProperties, and null is returned when that also yields nothing.
     */
    static String readConfigProperty(ConfigSection section, String id) {
        CaseInsensitiveProperties properties = ConfigApi.getCachedProperties().get(section);
        if (properties == null && section.equals(ConfigSection.HOTCONFIG)) {
            properties = new CaseInsensitiveProperties();
            ConfigApi.getCachedProperties().put(section, properties);
        }
        if (properties == null) {
            properties = ApiUtil.loadProperties(section, false);
        }

        if (properties == null) {
            return null;
        }

        // hot config values are consumed once read
        if (section.equals(ConfigSection.HOTCONFIG)) {
            // A second read of the same hot-config key therefore returns null until the key is set
            // again, so a caller that needs the value twice has to keep its own copy.
            String property = properties.getProperty(id);
            properties.remove(id);
            return property;
        }
        return properties.getProperty(id);
    }

    /**
     * Copies each top-level member into case-insensitive properties by its string form, so the
     * JSON number 5 becomes "5". Null input gives null. A member whose value is a nested JSON
     * object makes getAsString throw, and nothing here catches it.
     */
    public static CaseInsensitiveProperties jsonToPropertyMap(JsonObject jsonObject) {
        if (jsonObject == null || !jsonObject.isJsonObject()) {
            return null;
        }

        CaseInsensitiveProperties properties = new CaseInsensitiveProperties();

        jsonObject.getAsJsonObject().entrySet().forEach(e -> properties.put(e.getKey(), e.getValue().getAsString()));

        return properties;
    }

    /**
     * Tries the classpath first, with a leading slash so the path counts from the classpath root,
     * then a file path relative to the working directory; when neither exists the FileInputStream
     * constructor throws FileNotFoundException.
     */
    public static InputStream openResourceStream(String path) throws FileNotFoundException {
        InputStream myFile = Util.class.getResourceAsStream("/" + path);
        return myFile != null ? myFile : new FileInputStream(new File(path));
    }

    /**
     * A null coin and a coin missing from the signal market map both give an empty string.
     */
    public static String getSignalMarket(String coin) {
        if (coin == null) {
            return "";
        }
        return EvmeRoService.getSignalAvailableMarkets().getOrDefault(coin, "");
    }

    /**
     * toReplace is used as a regular expression; the negative lookahead only matches an occurrence
     * with no later occurrence, and (?s) lets it look past line breaks. "BTCUSDTUSDT" with "USDT"
     * gives "BTCUSDT". Characters with regex meaning, such as "." or "+", act as regex syntax
     * here.
     */
    public static String replaceLast(String string, String toReplace, String replacement) {
        return string.replaceFirst("(?s)" + toReplace + "(?!.*?" + toReplace + ")", replacement);
    }

    /**
     * Strips the signal market's base from the end of a symbol: "ETHBTC" with base "BTC" gives
     * "ETH", which is cached. A cached value is only returned when it differs from the symbol;
     * otherwise the name is worked out again.
     */
    public static String getSignalCoin(String symbol) {
        String lookup = signalCoinCache.getOrDefault(symbol, symbol);
        if (!lookup.equals(symbol)) {
            return lookup;
        }

        // Without loaded signal markets an empty string is returned and nothing is cached, so the
        // name is worked out again once markets arrive.
        if (EvmeRoService.getSignalAvailableMarkets().size() == 0) {
            return "";
        }

        String base = EvmeRoService.getSignalAvailableMarkets().getOrDefault(symbol, "");

        // On this exchange the coin is followed by the base plus "USD", so the text to strip is
        // extended.
        if(EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURESCOIN)) {
            base+="USD";
        }

        // When the market map has no base for the symbol and the branch above does not apply, the
        // pattern's lookahead can never match, so the symbol itself is returned and cached.
        String coinName = replaceLast(symbol, base, "");
        signalCoinCache.put(symbol, coinName);
        return coinName;
    }

    /**
     * Splits the pair by the separator template, where %c marks the coin and %b the base. Template
     * "%c/%b" with "ETH/BTC" splits on "/" and takes index 1, "BTC"; "%b_%c" with "BTC_ETH" takes
     * index 0, "BTC". A null pair or a blank template gives an empty string.
     */
    public static String getBaseCurrency(String pairedCurrency) {
        if (pairedCurrency == null || (StringUtils.isBlank(GlobalState.separator))) {
            return "";
        }

        String lookup = baseCache.getOrDefault(pairedCurrency, pairedCurrency);
        if (!lookup.equals(pairedCurrency)) {
            return lookup;
        }

        String baseCurrency = pairedCurrency;
        try {
            switch (GlobalState.separator) {
                // Templates without one of these delimiters use the exchange's market map and
                // return at once, bypassing the cache; an unknown pair comes back unchanged.
                default:
                    return EvmeRoService.getAvailableMarkets().getOrDefault(pairedCurrency, pairedCurrency);
                case "%c/%b":
                    baseCurrency = pairedCurrency.split("/")[1];
                    break;
                case "%b/%c":
                    baseCurrency = pairedCurrency.split("/")[0];
                    break;
                case "%c_%b":
                    baseCurrency = pairedCurrency.split("_")[1];
                    break;
                case "%b_%c":
                    baseCurrency = pairedCurrency.split("_")[0];
                    break;
                case "%c-%b":
                    baseCurrency = pairedCurrency.split("-")[1];
                    break;
                case "%b-%c":
                    baseCurrency = pairedCurrency.split("-")[0];
                    break;
            }
            // A pair lacking the expected delimiter makes index 1 throw; the empty catch then
            // returns the pair unchanged and nothing is cached.
            baseCache.put(pairedCurrency, baseCurrency);
        } catch (Exception e) {
        }
        return baseCurrency;
    }

    /**
     * Mirrors getBaseCurrency for the coin side, so "%c-%b" with "ETH-BTC" gives "ETH". It also
     * handles "%c", where the whole pair is the coin.
     */
    public static String getCoinCurrency(String pairedCurrency) {
        if (StringUtils.isBlank(GlobalState.separator)) {
            return "";
        }

        String lookup = coinCache.getOrDefault(pairedCurrency, pairedCurrency);
        if (!lookup.equals(pairedCurrency)) {
            return lookup;
        }

        String coinCurrency = pairedCurrency;
        try {
            switch (GlobalState.separator) {
                default: {
                    // Until markets are loaded the pair comes back as is and is not cached.
                    if (EvmeRoService.getAvailableMarkets().size() == 0) {
                        return pairedCurrency;
                    }
                    String base = EvmeRoService.getAvailableMarkets().getOrDefault(pairedCurrency, "");
                    // Re-examines the same template: "%c%b" removes the base only at the end
                    // ("ETHBTC" with base "BTC" gives "ETH"), "%b%c" removes its first occurrence
                    // and "%bUSD_%c" removes the base followed by "USD_". The base is read as a
                    // regex in all three, and any other template leaves the pair unchanged.
                    switch (GlobalState.separator) {
                        case "%c%b":
                            coinCurrency = pairedCurrency.replaceAll(base + "$", "");
                            break;
                        case "%b%c":
                            coinCurrency = pairedCurrency.replaceFirst(base, "");
                            break;
                        case "%bUSD_%c":
                            coinCurrency = pairedCurrency.replaceFirst(base + "USD_", "");
                            break;
                    }
                    break;
                }
                case "%c/%b":
                    coinCurrency = pairedCurrency.split("/")[0];
                    break;
                case "%b/%c":
                    coinCurrency = pairedCurrency.split("/")[1];
                    break;
                case "%c_%b":
                    coinCurrency = pairedCurrency.split("_")[0];
                    break;
                case "%b_%c":
                    coinCurrency = pairedCurrency.split("_")[1];
                    break;
                case "%c-%b":
                    coinCurrency = pairedCurrency.split("-")[0];
                    break;
                case "%b-%c":
                    coinCurrency = pairedCurrency.split("-")[1];
                    break;
                case "%c":
                    coinCurrency = pairedCurrency;
                    break;
            }
            // Unlike getBaseCurrency, results from the market-map templates are cached as well,
            // including a pair left unchanged, and stay until clearCurrencyCaches.
            coinCache.put(pairedCurrency, coinCurrency);
        } catch (Exception e) {
        }
        return coinCurrency;
    }

    /**
     * Needed after the separator template or the market lists change, since the caches are keyed
     * only by pair text and would keep answers from the old setup.
     */
    public static void clearCurrencyCaches() {
        baseCache.clear();
        coinCache.clear();
        signalCoinCache.clear();
    }

    /**
     * Builds a pair string for the active exchange, checking the exchange-specific rules in order
     * before falling back to the separator template. With template "%c-%b", base "BTC" and coin
     * "ETH" the fallback gives "ETH-BTC". Either argument null gives an empty string.
     */
    public static String formatPairName(String baseCurrency, String coinCurrency) {
        if (baseCurrency == null || coinCurrency == null) {
            return "";
        }
        // On this exchange a coin that already contains "_" is taken as a full pair and returned
        // as is.
        if(EvmeRoService.getActiveExchange().equals(Exchanges.BINANCEFUTURES) && coinCurrency.contains("_")) {
            return coinCurrency;
        } else if (StringUtils.isNotBlank(baseCurrency) && (EvmeRoService.getActiveExchange().equals(Exchanges.FTXFUTURES))) {
            // A USD base is left out on this exchange, so coin "BTC" with base "usd" gives just
            // "BTC"; any other base is joined with "-".
            if(baseCurrency.equalsIgnoreCase("USD")) {
                return coinCurrency;
            }
            return coinCurrency + "-" + baseCurrency;
        } else if (StringUtils.isNotBlank(baseCurrency) && (EvmeRoService.getActiveExchange().equals(Exchanges.OANDA))) {
            // A coin already containing "_" is taken as a complete pair; otherwise coin and base
            // are joined with "_".
            if(StringUtils.containsIgnoreCase(coinCurrency, "_")) {
                return coinCurrency;
            }
            return coinCurrency + "_" + baseCurrency;
        } else if(EvmeRoService.getActiveExchange().equals(Exchanges.KUCOINFUTURES) && !EvmeRoService.isContractsExchange()) {
            // For this exchange outside contract mode the placeholders are filled the other way
            // round: the coin goes where %b stands and the base where %c stands.
            return GlobalState.separator.replace("%b", coinCurrency).replace("%c", baseCurrency);
        } else {
            return GlobalState.separator.replace("%b", baseCurrency).replace("%c", coinCurrency);
        }
    }

    /**
     * The pair written the way the active exchange writes it.
     */
    public static String getExchangePair(String currencyPair) {
        // Splits with getBaseCurrency and getCoinCurrency and rebuilds with formatPairName, so on
        // exchanges without special rules a pair already in the template's form comes back
        // unchanged.
        return formatPairName(getBaseCurrency(currencyPair), getCoinCurrency(currencyPair));
    }

    /**
     * The database name doubles as the prefix of the backup zip names.
     */
    public static void backupDatabase(String database, String backup, int maxBackups) {
        backupDatabaseTo(database, database, backup, maxBackups);
    }

    /**
     * Zips data/<database>.db and its -shm and -wal files into data/<backup>/. Nothing happens
     * when the database file is missing, the folder cannot be created or listed, or the newest
     * file there is too recent. Old files are pruned first, then the zip is written with up to
     * four attempts 500 ms apart.
     */
    public static void backupDatabaseTo(String database, String backupPrefix, String backup, int maxBackups) {
        try {
            // Taken once here, so every attempt in the retry loop writes the same file name.
            LocalDateTime now = Util.getDateTime();

            File dbFile = new File("data/" + database + ".db");
            if (!dbFile.exists()) {
                return;
            }
            File backupFolder = new File("data/" + backup);
            if (!backupFolder.exists()) {
                if (!backupFolder.mkdirs()) {
                    return;
                }
            }

            File[] backupFiles = backupFolder.listFiles();
            if (backupFiles == null) {
                return;
            }
            List<File> backups = Arrays.asList(backupFiles);
            // Oldest first by modification time, so the last element is the newest and the head
            // holds the files to prune; every file in the folder counts, not only zips of this
            // database.
            backups.sort(Comparator.comparing(File::lastModified));

            if (backups.size() > 0) {
                File recentBackup = backups.get(backups.size() - 1);

                // The file time is turned into UTC wall-clock time so it can be compared with
                // getDateTime, which also uses UTC.
                LocalDateTime localLastModified = LocalDateTime.ofInstant(Files.getLastModifiedTime(Paths
                        .get(recentBackup.toURI())).toInstant(), ZoneId.of("UTC"));

                // skip when the latest backup is less than 5 minutes old
                LocalDateTime last5min = Util.getDateTime().minusMinutes(5);
                if (localLastModified.isAfter(last5min)) {
                    return;
                }
            }

            // Deletes the oldest files until maxBackups remain, before the new zip is added: with
            // 12 files and maxBackups 10 the two oldest go and the folder ends with 11.
            if (backups.size() > maxBackups) {
                for (File backupToDelete : backups.subList(0, backups.size() - maxBackups)) {
                    if (!backupToDelete.delete()) {
                        logger.debug("Error deleting old backup file");
                    }
                }
            }

            // The counter reaches 4 on the fourth failed attempt, which is logged and ends the
            // loop; failed attempts one to three each sleep 500 ms first.
            int retryCounter = 0;
            while (true) {
                try {
                    retryCounter++;
                    // A blank prefix falls back to the database file name, whose ".db" suffix
                    // zipDatabaseFiles strips.
                    String finalBackupName = StringUtils.isNotBlank(backupPrefix) ? backupPrefix : dbFile.getName();
                    zipDatabaseFiles(dbFile.toPath().toString(), backupFolder.toPath().toString() + "/" + finalBackupName, now.format(FORMATTER_BACKUP));
                    break;
                } catch (Exception e) {
                    if (retryCounter > 3) {
                        logger.error("Error creating zip file: " + e);
                        break;
                    }
                    Thread.sleep(500);
                }
            }
        } catch (Exception e) {
            // Any other failure, including an interrupt during the sleep, is only logged through
            // the throttled debug helper.
            DisplayThrottle.debugFormatted(logger, "Error backing up {}", e);
        }
    }

    /**
     * Names the zip "<backupName without .db>-<time>.zip" and writes the database file plus
     * whichever -shm and -wal companions exist, each as an entry named by its bare file name,
     * copied in 1 KB chunks. An existing zip with that name is overwritten, and the zip path is
     * returned.
     */
    private static String zipDatabaseFiles(String database, String backupName, String now) throws IOException {
        String backup = backupName.replace(".db", "") + "-" + now + ".zip";

        String[] files = new String[]{database, database + "-shm", database + "-wal"};
        byte[] buffer = new byte[1024];

        try (FileOutputStream fos = new FileOutputStream(backup);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (String file : files) {
                File dbFile = new File(file);
                if (dbFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(dbFile)) {
                        zos.putNextEntry(new ZipEntry(dbFile.getName()));
                        int length;
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        zos.closeEntry();
                    }
                }
            }
        }
        return backup;
    }

    /**
     * Writes one zip entry per map key, holding that key's bytes, to filePath, replacing any
     * existing file; entry order follows the map's key order, and an empty map gives a zip with no
     * entries.
     */
    public static String zipFiles(String filePath, Map<String, byte[]> files) throws Exception {
        byte[] buffer = new byte[1024];

        try (FileOutputStream fos = new FileOutputStream(filePath);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            Set<String> keys = files.keySet();
            for (String name : keys) {
                InputStream in = new ByteArrayInputStream(files.get(name));
                zos.putNextEntry(new ZipEntry(name));
                int length;
                while ((length = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                in.close();
            }
        }
        return filePath;
    }

    /**
     * Delegates to the static salted MD5 helper, so blank or null input comes back unchanged
     * instead of hashed.
     */
    public String hashValue(String value) throws NoSuchAlgorithmException {
        return md5SaltedHash(value);
    }

    /**
     * Appends a fixed salt, hashes with MD5 over the platform default charset and prints the
     * 16-byte digest as lowercase hex. BigInteger drops leading zero digits, so the loop pads back
     * to 32 characters: a digest starting with byte 0x0a prints 31 digits and gets one "0" in
     * front.
     */
    private static String md5SaltedHash(String value) throws NoSuchAlgorithmException {
        String salt = "SALT_PLACEHOLDER";
        String hashtext = value;
        if (StringUtils.isNotBlank(value)) {
            String saltedpass = value + salt;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(saltedpass.getBytes(Charset.defaultCharset()));
            byte[] digest = messageDigest.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            hashtext = bigInt.toString(16);
            StringBuilder hashtextBuilder = new StringBuilder(hashtext);
            while (hashtextBuilder.length() < 32) {
                hashtextBuilder.insert(0, "0");
            }
            hashtext = hashtextBuilder.toString();
        }
        return hashtext;
    }

    /**
     * Sums each dust position's getCurrentValueTCV directly, with no fee taken off and no
     * leverage.
     */
    public double getTotalDustCurrentValue() {
        return repositoryService.getPositions(PairCategory.DUST).stream().mapToDouble(PositionEntity::getCurrentValueTCV).sum();
    }

    /**
     * Merges watch-mode positions into the set returned for PAIRS, so a position found in both
     * counts once under the set's equality. Each value loses the fee percentage: value 200 with
     * fee 0.1 gives 200 - 0.2 = 199.8. Leverage reaches calculateValue only when
     * mustComputeLeverage is true, and zero is passed otherwise.
     */
    public double getTotalPairsAndWatchmodeCurrentValue(boolean mustComputeLeverage) {
        Set<PositionEntity> positionEntities = repositoryService.getPositions(PairCategory.PAIRS);
        positionEntities.addAll(repositoryService.getPositions(PairCategory.WATCH_MODE));
        return positionEntities.stream().mapToDouble(p -> {
            double value = EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.valueOf(p.getCurrentPrice()), mustComputeLeverage ? p.getLeverage() : BigDecimal.ZERO, p.getConversionFactor()).doubleValue();
            return value - value * new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), getMc()).doubleValue();
        }).sum();
    }

    /**
     * Same per-position formula as the combined method, over pair positions only.
     */
    public double getTotalPairsCurrentValue(boolean mustComputeLeverage) {
        return repositoryService.getPositions(PairCategory.PAIRS).stream().mapToDouble(p -> {
            double value = EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.valueOf(p.getCurrentPrice()), mustComputeLeverage ? p.getLeverage() : BigDecimal.ZERO, p.getConversionFactor()).doubleValue();
            return value - value * new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), getMc()).doubleValue();
        }).sum();
    }

    /**
     * Same per-position formula, over watch-mode positions only.
     */
    public double getTotalWatchmodeCurrentValue(boolean mustComputeLeverage) {
        return repositoryService.getPositions(PairCategory.WATCH_MODE).stream().mapToDouble(p -> {
            double value = EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.valueOf(p.getCurrentPrice()), mustComputeLeverage ? p.getLeverage() : BigDecimal.ZERO, p.getConversionFactor()).doubleValue();
            return value - value * new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), getMc()).doubleValue();
        }).sum();
    }

    /**
     * As for pairs, except that the fee is also multiplied by the leverage when leverage is used
     * and positive: value 200, fee 0.1 and leverage 5 give 200 - 0.2 × 5 = 199.0.
     */
    public double getTotalDCACurrentValue(boolean mustComputeLeverage) {
        return repositoryService.getPositions(PairCategory.DCA).stream().mapToDouble(p -> {
            BigDecimal leverageTemp = mustComputeLeverage ? p.getLeverage() : BigDecimal.ZERO;
            double value = EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.valueOf(p.getCurrentPrice()), leverageTemp, p.getConversionFactor()).doubleValue();
            double fee = value * new AverageCalculator(true).getFee().divide(BigDecimal.valueOf(100), getMc()).doubleValue();

            if (leverageTemp.doubleValue() > 0) {
                fee *= leverageTemp.doubleValue();
            }

            return value - fee;
        }).sum();
    }

    /**
     * Pending positions whose first sell strategy name contains "BUY" add their total cost; those
     * with another first strategy add their current value. Positions with no sell strategies are
     * in neither sum, and the repository is queried once per sum.
     */
    public double getTotalPendingCurrentValue() {

        double notBuySum = repositoryService.getAllPendingPositions()
                .stream()
                .filter(p -> p.getSellStrategies().size() > 0 && !p.getSellStrategies().get(0).getName().contains("BUY"))
                .mapToDouble(PendingPositionEntity::getCurrentValue)
                .sum();

        return repositoryService.getAllPendingPositions()
                .stream()
                .filter(p -> p.getSellStrategies().size() > 0 && p.getSellStrategies().get(0).getName().contains("BUY"))
                .mapToDouble(PendingPositionEntity::getTotalCost)
                .sum() + notBuySum;
    }

    /**
     * Passes false, so this runs the full recompute and refreshes
     * GlobalState.totalCurrentValueCache.
     */
    public double getTotalCurrentValueExBalance(){
        return getTotalCurrentValue(false);
    }

    /**
     * A positive GlobalState.totalCurrentValueEx overrides everything. Otherwise true returns the
     * last cached total without recomputing, which is 0 before any full run, and false sums pairs
     * with watch mode, DCA, pending and dust, leverage included, and stores the result in the
     * cache.
     */
    public double getTotalCurrentValue(boolean excludeBalance) {
        if(GlobalState.totalCurrentValueEx>0) {
            return GlobalState.totalCurrentValueEx;
        }

        if (excludeBalance) {
            return GlobalState.totalCurrentValueCache;
        }

        GlobalState.totalCurrentValueCache = getTotalPairsAndWatchmodeCurrentValue(true)
                + getTotalDCACurrentValue(true)
                + getTotalPendingCurrentValue()
                + getTotalDustCurrentValue();
        return GlobalState.totalCurrentValueCache;
    }

    /**
     * Cost side of the combined value: the same merged set, but calculateValue gets zero for the
     * current price and leverage where the value methods pass the live price, and no fee is taken
     * off.
     */
    public double getTotalPairsAndWatchmodeCost() {
        Set<PositionEntity> positionEntities = repositoryService.getPositions(PairCategory.PAIRS);
        positionEntities.addAll(repositoryService.getPositions(PairCategory.WATCH_MODE));

        return positionEntities.stream().mapToDouble(p -> EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, p.getConversionFactor()).doubleValue()).sum();
    }

    /**
     * Same zero-price, zero-leverage call as the combined cost, over pair positions only.
     */
    public double getTotalPairsCost() {
        return repositoryService.getPositions(PairCategory.PAIRS).stream().mapToDouble(p -> EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, p.getConversionFactor()).doubleValue()).sum();
    }

    /**
     * Same zero-price, zero-leverage call, over watch-mode positions only.
     */
    public double getTotalWatchmodeCost() {
        return repositoryService.getPositions(PairCategory.WATCH_MODE).stream().mapToDouble(p -> EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, p.getConversionFactor()).doubleValue()).sum();
    }

    /**
     * Dust cost comes from each entity's stored total cost, not from calculateValue.
     */
    public double getTotalDustCost() {
        return repositoryService.getPositions(PairCategory.DUST).stream().mapToDouble(PositionEntity::getTotalCost).sum();
    }

    /**
     * DCA cost uses zero leverage too, so the leverage-scaled fee of the DCA value has no
     * counterpart here.
     */
    public double getTotalDCACost() {
        return repositoryService.getPositions(PairCategory.DCA).stream().mapToDouble(p -> EvmeRoService.calculateValue(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, p.getConversionFactor()).doubleValue()).sum();
    }

    public double getTotalPendingCost() {
        return repositoryService.getAllPendingPositions().stream().mapToDouble(PendingPositionEntity::getTotalCost).sum();
    }

    /**
     * Adds the four cost parts; unlike getTotalCurrentValue nothing is cached or overridden.
     */
    public double getTotalCost() {
        return getTotalPairsAndWatchmodeCost() + getTotalDCACost() + getTotalPendingCost() + getTotalDustCost();
    }

    public void placeholder() {}

    /**
     * Every key in the DCA section carries a "DCA_" prefix, so id "LIMIT" is read as "DCA_LIMIT";
     * other sections use the id unchanged.
     */
    public static String getDcaConfigString(ConfigSection section, String id) {
        String dcaPrefix = "";
        if (section.equals(ConfigSection.DCA)) {
            dcaPrefix += "DCA_";
        }
        return getConfigString(section, dcaPrefix + id);
    }

    /**
     * Resolves a per-coin setting: first "<coin>_[DCA_]<id>" for the coin part of the pair, then
     * "<group>_[DCA_]<id>" for each group listing that coin, taking the first non-null. Pair
     * "ETH/BTC" under template "%c/%b" with id "LIMIT" in the DCA section tries "ETH_DCA_LIMIT",
     * then "group3_DCA_LIMIT" if ETH is in group3. Null when neither is set.
     */
    public static String getGroupedConfigString(ConfigSection section, String coin, String id) {
        String dcaPrefix = "";
        if (section.equals(ConfigSection.DCA)) {
            dcaPrefix += "DCA_";
        }
        coin = getCoinCurrency(coin);

        String value = getConfigString(section, coin + "_" + dcaPrefix + id);
        if (value == null) {
            Set<String> groupNames = getGroupNames(section, dcaPrefix, coin);
            if (groupNames != null && groupNames.size() > 0) {
                // Group sets are filled in ascending group number and CopyOnWriteArraySet keeps
                // insertion order, so the lowest-numbered group holding a value wins when a coin
                // is in several.
                for (String name : groupNames) {
                    String groupValue = getConfigString(section, name + "_" + dcaPrefix + id);
                    if (groupValue != null) {
                        value = groupValue;
                        break;
                    }
                }

            }
        }
        return value;
    }

    /**
     * Reads only the default key, with any DCA prefix after "DEFAULT_", e.g. "DEFAULT_DCA_LIMIT".
     */
    public static String getDefaultConfigString(ConfigSection section, String id) {
        String dcaPrefix = "";
        if (section.equals(ConfigSection.DCA)) {
            dcaPrefix += "DCA_";
        }
        return getConfigString(section, "DEFAULT_" + dcaPrefix + id);
    }

    /**
     * Full fallback chain: coin key, then group keys, then the DEFAULT_ key; null only when all
     * three are missing.
     */
    public static String getConfigOrDefault(ConfigSection section, String coin, String id) {
        String dcaPrefix = "";
        if (section.equals(ConfigSection.DCA)) {
            dcaPrefix += "DCA_";
        }

        String value = getGroupedConfigString(section, coin, id);
        if (value != null) {
            return value;
        }

        return getConfigString(section, "DEFAULT_" + dcaPrefix + id);
    }

    /**
     * Null when the file is missing, empty or unreadable.
     */
    public static String readFirstLine(String fileName) {
        File inputFile = new File(fileName);
        if (inputFile.exists()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), Charset.defaultCharset()))) {
                return in.readLine();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Replaces the whole file with the string in the default charset; IO errors are logged, not
     * thrown.
     */
    public static void saveOfflineData(String fileName, String saveString) {
        File downloadFile = new File(fileName);

        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(downloadFile), Charset.defaultCharset()))) {
            out.write(saveString);
            out.flush();
        } catch (IOException e) {
            logger.error("Error saving offline Data {}", e);
        }
    }

    /**
     * Writes every cached config section except APPLICATION to data/ordersettings/<filename>, each
     * under a header of 28 "=" signs on either side of the section name. Keys starting with
     * "comment-" are written as their value alone, others as "key = value", with double quotes
     * removed and CRLF line ends. Section and key order follow map iteration, and a failed line
     * write is skipped silently.
     */
    public static void saveOrderSettings(String filename) {
        // A copy, so removing APPLICATION leaves ConfigApi's cache as it is.
        Map<ConfigSection, CaseInsensitiveProperties> propertyMap = new HashMap<>(ConfigApi.getCachedProperties());
        propertyMap.remove(ConfigSection.APPLICATION);

        File folder = new File("data/ordersettings");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return;
            }
        }

        File downloadFile = new File("data/ordersettings/" + filename);

        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(downloadFile), Charset.defaultCharset()))) {
            for (ConfigSection section : propertyMap.keySet()) {
                out.write(String.format(Locale.US, "============================%s============================", section) + "\r\n");
                propertyMap.get(section).forEach((k, v) -> {
                    String line;
                    if (k.toString().startsWith("comment-")) {
                        line = v.toString().replace("\"", "");
                    } else {

                        line = k + " = " + v.toString().replace("\"", "");
                    }
                    try {
                        out.write(line + "\r\n");
                    } catch (IOException ignored) {
                    }
                });
            }
            out.flush();
        } catch (IOException e) {
            logger.error("Error saving buysettings {}", e);
        }
    }

    /**
     * Writes only when no non-empty file of that name exists; false when one is found or the write
     * fails.
     */
    public static boolean saveUnaccountedIfAbsent(String filename, String saveString) {
        return saveUnaccountedData(filename, saveString, false);
    }

    /**
     * With overwrite false, an existing file whose first line can be read blocks the write, while
     * an existing empty file counts as absent and is replaced. Creates data/unaccounted if needed
     * and returns true only after a successful write.
     */
    public static boolean saveUnaccountedData(String filename, String saveString, boolean overwrite) {
        if (!overwrite) {
            String line = readFirstLine("data/unaccounted/" + filename);
            if (line != null) {
                return false;
            }
        }
        File folder = new File("data/unaccounted");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return false;
            }
        }

        File saveFile = new File("data/unaccounted/" + filename);

        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveFile), Charset.defaultCharset()))) {
            out.write(saveString);
            out.flush();
        } catch (IOException e) {
            logger.error("Error saving buysettings {}", e);
            return false;
        }
        return true;
    }

    /**
     * A value read with readUnaccountedData without its trailing line break.
     */
    public static String parseStoredValue(String value) {
        // Also passes null from a missing file through as null; "42\n" becomes "42".
        return StringUtils.trim(value);
    }

    /**
     * Records in data/unaccounted that the order has been fully processed, with the epoch second.
     */
    public static void markOrderProcessed(String orderNumber) {
        // Being an if-absent write, the first mark keeps its time and later calls for the same
        // order leave the file untouched.
        saveUnaccountedIfAbsent("PROCESSED-" + orderNumber, String.valueOf(getDateTimeSeconds()));
    }

    /**
     * Rebuilds the file line by line with "\n" after every line, so "a\r\nb" comes back as
     * "a\nb\n" and an empty file as "". A missing file gives null; a read error is logged and the
     * part read so far is returned.
     */
    public static String readUnaccountedData(String filename) {
        File savedFile = new File("data/unaccounted/" + filename);
        if (!savedFile.exists()) {
            return null;
        }
        StringBuilder contents = new StringBuilder();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(savedFile), Charset.defaultCharset()))) {
            String text;
            while ((text = in.readLine()) != null) {
                contents.append(text).append("\n");
            }
        } catch (Exception e) {
            logger.error("Error reading {}", filename);
        }
        return contents.toString();
    }

    /**
     * Null becomes the text "null" through concatenation. Characters outside printable ASCII,
     * space to tilde, are removed, the rest is trimmed, and any character other than letters,
     * digits, ".", "-", "+" and "=" becomes "_": "my file?.txt" gives "my_file_.txt".
     */
    public static String sanitizeFileName(String fileName) {
        return StringUtils.trim(RegExUtils.removeAll(fileName + "", "[^ -~]"))
                .replaceAll("[^a-zA-Z0-9\\.\\-+=]", "_");
    }

    /**
     * Keeps whitespace and trims after the replacement, while "+" and "=" are replaced: "héllo
     * wörld!" loses the accented letters and gives "hllo wrld_".
     */
    public static String sanitizeDisplayText(String text) {
        return StringUtils.trim(
                RegExUtils.removeAll(text + "", "[^ -~]")
                        .replaceAll("[^a-zA-Z0-9\\.\\-\\s]", "_")
        );
    }
    /**
     * Same as sanitizeFileName except that "=" is replaced too: "BTC/USDT" gives "BTC_USDT".
     */
    public static String sanitizeSymbol(String text) {
        return StringUtils.trim(RegExUtils.removeAll(text + "", "[^ -~]"))
                .replaceAll("[^a-zA-Z0-9\\.\\-+]", "_");
    }

    /**
     * The configured zone's current offset from UTC in seconds, so "+02:00" gives 7200 and a blank
     * setting 0. An unknown zone id makes ZoneId.of throw, which is reported through a throttled
     * notice and also gives 0. The offset is taken at call time, so zones with daylight saving
     * give different values across the year.
     */
    public int getTimeZoneOffset() {
        int result = 0;

        String timeZoneName = appPropertiesUtil.getTimezone();
        try {
            if (StringUtils.isNotBlank(timeZoneName)) {
                result = ZonedDateTime.now(ZoneId.of(timeZoneName)).getOffset().getTotalSeconds();
            }
        } catch (Exception e) {
            String msg = String.format(Locale.US, "server.timezone (%s) input is incorrect. ", timeZoneName);
            DisplayThrottle.tryNotifyLogged("timezone" + e.getMessage(), msg, 5, logger);
        }
        return result;
    }

    /**
     * Appends path to the configured context path and strips trailing slashes: "/app" with "/"
     * gives "/app", and "/app" with "/api/" gives "/app/api".
     */
    public String buildContextPath(String path) {
        return StringUtils.stripEnd(appPropertiesUtil.getContextPath() + path, "/");
    }

    public String buildFullUrl(HttpServletRequest request, String path) {
        try {
            path = "/".equals(path) ? path : StringUtils.stripEnd(path, "/");
            String url = getBaseUrl(request) + path;

            if (url.endsWith("//")) {
                return replaceLast(url, "//", "/");
            }
            return url;
        } catch (Exception e) {
            return path;
        }
    }

    public String getBaseUrl(HttpServletRequest request) throws MalformedURLException {
        String scheme = UriComponentsBuilder.fromHttpRequest(new ServletServerHttpRequest(request)).build().getScheme();
        URL requestUrl = new URL(request.getRequestURL().toString());
        String port = requestUrl.getPort() == -1 ? "" : ":" + requestUrl.getPort();
        return scheme + "://" + requestUrl.getHost() + port + request.getContextPath();
    }

    /**
     * UTC wall-clock time without a zone, which the backup code compares with file times also
     * converted to UTC.
     */
    public static LocalDateTime getDateTime() {
        return LocalDateTime.now(ZoneId.of("UTC"));
    }
    /**
     * Seconds since the epoch, taken from the UTC clock.
     */
    public static Long getDateTimeSeconds() {
        return LocalDateTime.now(ZoneId.of("UTC")).toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Reads the epoch seconds as UTC and shows the same instant at the given offset; 3600 at
     * +02:00 reads 03:00 on the offset clock.
     */
    public static OffsetDateTime epochSecondsToOffset(ZoneOffset offset, long epoch) {
        return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(offset);
    }

    /**
     * Parses the whole file as one JSON object with the floating-point Gson instance; the reader
     * closes afterwards and IO errors propagate.
     */
    public static JsonObject readJsonObject(File backupFile) throws IOException {
        try (JsonReader jsonReader =
                     new JsonReader(new InputStreamReader(new FileInputStream(backupFile), Charset.defaultCharset()))) {
            return GsonProvider.getGsonFloatingPoint().fromJson(jsonReader, JsonObject.class);
        }
    }

    /**
     * Same as readJsonObject for a top-level JSON array.
     */
    public static JsonArray readJsonArray(File backupFile) throws IOException {
        try (JsonReader jsonReader =
                     new JsonReader(new InputStreamReader(new FileInputStream(backupFile), Charset.defaultCharset()))) {
            return GsonProvider.getGsonFloatingPoint().fromJson(jsonReader, JsonArray.class);
        }
    }

    /**
     * Turns a day prefix plus a time into an int: colons are dropped and the day becomes its
     * digit, 1 for MON to 7 for SUN, or nothing for ALL. "MON12:30:00" gives 1123000 and
     * "ALL12:30:00" gives 123000. Invalid input returns 0 after a throttled notice.
     */
    public static int parseTimeOfDay(String timeOfDay) {
        // weekday prefix followed by 00:00:00
        String errorMessage = null;
        // Exactly 11 characters: the three-letter day directly followed by hh:mm:ss, with no space
        // between.
        if (timeOfDay.length() != 11) {
            errorMessage = "Your time of day is incorrect. Value: " + timeOfDay;
        }

        // The day check is case-sensitive, so "mon12:30:00" is rejected; when both checks fail,
        // this message replaces the length message.
        if (!ArrayUtils.contains(WEEKDAYS, StringUtils.substring(timeOfDay, 0, 3))) {
            errorMessage = "Your time of day does not contain a valid weekday. Value: " + timeOfDay;
        }

        if(StringUtils.isNotBlank(errorMessage)) {
            // The notification is only added when the throttle lets the message through, so a
            // repeated bad value does not flood notifications.
            if(DisplayThrottle.tryNotifyLogged("INVALITIMEOFDAY", errorMessage, 1, logger))  {
                EvmeRoService.addNotification(errorMessage);
            }
            return 0;
        }
        String s = timeOfDay.replace(":", "");
        switch (timeOfDay.substring(0, 3)) {
            case "ALL":
                s = s.replace("ALL", "");
                break;
            case "MON":
                s = s.replace("MON", "1");
                break;
            case "TUE":
                s = s.replace("TUE", "2");
                break;
            case "WED":
                s = s.replace("WED", "3");
                break;
            case "THU":
                s = s.replace("THU", "4");
                break;
            case "FRI":
                s = s.replace("FRI", "5");
                break;
            case "SAT":
                s = s.replace("SAT", "6");
                break;
            case "SUN":
                s = s.replace("SUN", "7");
                break;
        }
        // Text that still holds non-digits after the replacements, such as "MON1a:30:00", parses
        // to 0.
        return NumberUtils.toInt(s);
    }

    /**
     * Encodes a time the way parseTimeOfDay encodes its text, so both can be compared as ints:
     * Monday 12:30:05 gives 1123005, or 123005 with ignoreWeekDay.
     */
    public static int toTimeOfDayNumber(OffsetDateTime time, boolean ignoreWeekDay) {
        String dayPrefix = "";
        if(!ignoreWeekDay) {
            dayPrefix = String.valueOf(time.getDayOfWeek().getValue());
        }

        return NumberUtils.toInt(
                dayPrefix +
                        leadingZero(time.getHour()) +
                        leadingZero(time.getMinute()) +
                        leadingZero(time.getSecond())
        );
    }

    /**
     * Pads single digits, 5 giving "05", so hours, minutes and seconds always take two digits
     * each.
     */
    private static String leadingZero(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * On first use, or when GlobalState.readGroupsAgain is set, builds a map from upper-case coin
     * to the groups listing it by reading "<prefix>group1_pairs" through "<prefix>group100_pairs"
     * from the given section. Later calls reuse that map whatever section or prefix they pass.
     * Null for a coin in no group, and the coin lookup is case-sensitive.
     */
    public static Set<String> getGroupNames(ConfigSection section, String prefix, String coin) {
        if (GlobalState.groupsMap.isEmpty() || GlobalState.readGroupsAgain) {
            Map<String, Set<String>> groupsMap = new ConcurrentHashMap<>();
            // This entry keeps the map non-empty even with no groups configured, so it is not
            // rebuilt on every call.
            groupsMap.put("STOPTRYING", Collections.emptySet());

            for (int i = 1; i <= 100; i++) {
                String setting;
                String group = "group" + i;
                setting = getConfigString(section, prefix + group + "_pairs");
                if (setting != null) {
                    // "eth, btc" in group2_pairs maps ETH and BTC each to a set holding "group2";
                    // a coin listed in group1 and group4 gets both, in that order.
                    String[] split = setting.split(",");

                    for (String key : split) {
                        key = key.trim();
                        key = key.toUpperCase(Locale.ROOT);

                        Set<String> val = groupsMap.getOrDefault(key, new CopyOnWriteArraySet<>());
                        val.add(group);
                        groupsMap.put(key, val);
                    }
                }
            }
            // Built in a local map and stored only once complete, after which the rebuild flag is
            // cleared.
            GlobalState.groupsMap = groupsMap;
            GlobalState.readGroupsAgain = false;
        }

        return GlobalState.groupsMap.get(coin);
    }

    /**
     * Removes every entry whose key starts with prefix, so prefix "BTC" removes both "BTC_1" and
     * "BTCUSDT".
     */
    public static void removeWaitUntilByPrefix(String prefix, Map<String, WaitUntilData> defaultWaitUntils) {
        for (String key : defaultWaitUntils.keySet()) {
            if (key.startsWith(prefix)) {
                defaultWaitUntils.remove(key);
            }
        }
    }
}
