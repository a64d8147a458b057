/*
 * Holds process-wide static state and helpers for a trading bot server: the main data object
 * loaded from data/EvmeRoData.json, a per-TradingFile property cache kept by ConfigApi, and
 * numeric, symbol, URL, password and file helpers. Spring builds the Util bean, whose constructor
 * stores ConfigApi in a static field that most config methods then use. At startup loadAndMigrate
 * reads the data file, falling back to its .backup, and loadAllConfigs fills the cache. Every five
 * seconds reloadProperties reloads changed configs, saves the data file, checks heartbeats for a
 * restart and rotates backups. Config reads go through readConfigValue, which loads a missing
 * cache entry on demand.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.exchange.generic.exceptions.PTHandledException;
import com.evmero.websocket.binance.api.BinanceRequest;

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
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.application.Application;
import nl.allemex.pt.models.DCAMonitoringData;
import nl.allemex.pt.models.GainMonitoringData;
import nl.allemex.pt.models.MonitoringData;
import nl.allemex.pt.models.EvmeRoData;
import nl.allemex.pt.models.SellMonitoringData;
import nl.allemex.pt.models.StrategyData;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.enums.SessionType;
import nl.allemex.pt.utils.enums.TradingFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public final class Util {
	private static final Logger logger             = LogManager.getLogger(Util.class);

	public static final String UTC = "UTC";
	/**
	 * Precision is eight significant digits, not eight decimals, rounding half up; handed out
	 * through getMc.
	 */
	private static final MathContext mathContext          = new MathContext(8, RoundingMode.HALF_UP);
	private static final JsonParser  parser               = new JsonParser();
	private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
	/**
	 * Names the rolling backup files in backupEvmeRoData; it has minute precision, and the
	 * five-minute gate there keeps two copies from sharing a name.
	 */
	private static final DateTimeFormatter backupDateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy-HHmm");

	/**
	 * These files are never fetched through configApi: loadConfig sends them to
	 * application.properties instead, importConfigFile refuses them, and hasConfigFileChanged
	 * watches only these on disk.
	 */
	private static final TradingFile[] protectedFiles = new TradingFile[]{TradingFile.APPLICATION, TradingFile.HOTCONFIG};
	/**
	 * Shared baseline in epoch millis for hasConfigFileChanged, where zero means no baseline yet;
	 * reloadProperties also moves it to the current time when any change is detected.
	 */
	private static long lastPropertiesCheck = 0;

	/**
	 * When true, saveEvmeRoData and backupEvmeRoData return at once without touching disk;
	 * volatile so a flag set on another thread is seen by the scheduled saver.
	 */
	public static volatile boolean         saveBlocked  = false;
	/**
	 * Replaced wholesale by loadDataFile and until then a fresh default instance; saveEvmeRoData
	 * locks on whichever instance is current while serialising.
	 */
	private static EvmeRoData evmeRoData = new EvmeRoData();
	private static ConfigApi configApi;
	/**
	 * Registered below as a type key so List<TradeHistory> values go through TradeHistoryAdapter
	 * instead of default reflection.
	 */
	private static Type                    tradeHistoryListType = new TypeToken<List<TradeHistory>>(){}.getType();
	/**
	 * Used by readEvmeRoData, readJsonObject and readJsonArray; the registered adapters decide how
	 * the monitoring, trade history and balance types inside the data file are read.
	 */
	private static final Gson gson =     new GsonBuilder()
			.registerTypeAdapter(SellMonitoringData.class, SellMonitoringDataAdapter.create())
			.registerTypeAdapter(MonitoringData.class, MonitoringDataAdapter.create())
			.registerTypeAdapter(DCAMonitoringData.class, DCAMonitoringDataAdapter.create())
			.registerTypeAdapter(GainMonitoringData.class, GainMonitoringDataAdapter.create())
			.registerTypeAdapter(tradeHistoryListType, TradeHistoryAdapter.create())
			.registerTypeAdapter(CompleteBalance.class, CompleteBalanceAdapter.create())
			.create();

	/**
	 * Spring injects ConfigApi here and it is copied into the static field so static callers reach
	 * it without a bean reference. Methods that dereference configApi without a null check, such
	 * as linesToJson, saveConfigFile and selectConfig, need this constructor or setApi to have run
	 * first; loadConfig instead skips the fetch and returns null for non-protected files.
	 */
	@Autowired
	public Util(ConfigApi configApi){
		Util.configApi = configApi;
	}

	/**
	 * Reads Implementation-Version from the manifest of Application's package; that is null when
	 * the manifest lacks the entry, and then 0.0.0 is returned.
	 */
	public static String getVersion() {
		String version = Application.class.getPackage().getImplementationVersion();

		if(version == null) {
			version = "0.0.0";
		}

		return version;
	}

	/**
	 * Loads main data file and migrates if needed
	 */
	public void loadAndMigrate() {
		// Any exception escaping the inner fallback, including a failure to read the backup, lands
		// in the outer catch and ends the process with exit status 0.
		try {
			// migrateFiles runs on the object already in memory before the file is read. A null
			// result, a parse error, an illegal state or an I/O error on the main file switches to
			// data/EvmeRoData.json.backup; a missing file is not an error and keeps the current
			// object.
			try {
				// Load the data file;
				evmeRoData.migrateFiles();
				loadDataFile("data/EvmeRoData.json");
			} catch(NullPointerException | IllegalStateException | JsonParseException | IOException e1) {
				loadDataFile("data/EvmeRoData.json.backup");
			}

			// The hot config is reset to empty and the data migrated only while trading is not
			// blocked; fixFieldTypes below runs either way.
			if(!EvmeRoService.isTradingBlocked()) {
				setHotConfig("");
				evmeRoData.migrate();
			}

			evmeRoData.fixFieldTypes();

			// Clear non relevant logs
			evmeRoData.getWatchModeLogData().clear();
			evmeRoData.getBbBuyLogData().clear();
			evmeRoData.getGainLogData().clear();
			evmeRoData.getPendingLogData().clear();
			evmeRoData.getDcaLogData().clear();
		} catch (Exception ex) {
			logger.error("Both save files were damaged");
			logger.error("If you have a backup somewhere please use that or just delete EvmeRoData.json");
			System.exit(0);
		}
	}

	/**
	 * Loads every TradingFile except HOTCONFIG with initialSetup true, so a successful fetch
	 * through configApi also clears EvmeRoService's initial setup flag; APPLICATION is routed to
	 * application.properties by loadConfig.
	 */
	public void loadAllConfigs() {
		Arrays.stream(TradingFile.values()).filter(tradingFile -> !tradingFile.equals(TradingFile.HOTCONFIG)).forEach(tradingFile -> loadConfig(tradingFile, true));
	}

	/**
	 * Loads main data file
	 */
	private static void loadDataFile(String dataFileName) throws Exception {
		// Load the data file;
		File dataFile = new File(dataFileName);
		// A missing file leaves evmeRoData unchanged and raises nothing, so the backup fallback in
		// loadAndMigrate runs only on a read or parse failure.
		if(dataFile.exists()) {
			evmeRoData = readEvmeRoData(dataFile);
		}
	}

	/**
	 * Gson returns null when the input holds no JSON value, such as an empty file; that is turned
	 * into a NullPointerException so loadAndMigrate treats it like a parse failure and falls back
	 * to the backup. The platform default charset matches the one saveEvmeRoData writes with.
	 */
	static EvmeRoData readEvmeRoData(File dataFile) throws IOException {
		try(JsonReader br = new JsonReader(new InputStreamReader(new FileInputStream(dataFile), Charset.defaultCharset()))) {
			EvmeRoData data = gson.fromJson(br, EvmeRoData.class);
			if (data != null) {
				return data;
			} else {
				throw new NullPointerException("File corrupted");
			}
		}
	}

	/**
	 * Same null-to-exception rule as readEvmeRoData, but the result is the raw JsonObject tree
	 * rather than a typed object.
	 */
	public static JsonObject readJsonObject(File dataFile) throws IOException {
		try(JsonReader br = new JsonReader(new InputStreamReader(new FileInputStream(dataFile), Charset.defaultCharset()))) {
			JsonObject data = gson.fromJson(br, JsonObject.class);
			if (data != null) {
				return data;
			} else {
				throw new NullPointerException("File corrupted");
			}
		}
	}

	/**
	 * Same as readJsonObject for a top-level array; a file whose top value is an object makes the
	 * call throw instead of returning.
	 */
	public static JsonArray readJsonArray(File dataFile) throws IOException {
		try(JsonReader br = new JsonReader(new InputStreamReader(new FileInputStream(dataFile), Charset.defaultCharset()))) {
			JsonArray data = gson.fromJson(br, JsonArray.class);
			if (data != null) {
				return data;
			} else {
				throw new NullPointerException("File corrupted");
			}
		}
	}

	/**
	 * Rounds a given double to eight decimals
	 */
	public static Double roundToEightDecimals(double input) {
		// Scales by 10^8, rounds to the nearest long with halves going up and divides back:
		// 0.123456789 gives 12345678.9, rounded 12345679, so 0.12345679. Inputs above about 9.2e10
		// saturate at Long.MAX_VALUE inside Math.round.
		double value = Math.round(input * 1E08);
		return value / 1E08;
	}

	/**
	 * Keeps exact decimal digits and rounds half up, so 0.123456785 becomes 0.12345679.
	 */
	public static BigDecimal roundToEightDecimals(BigDecimal input) {
		return setScale2(input, 8);
	}

	/**
	 * Rounds half up and also pads: 2.345 at scale 2 becomes 2.35, and 2.5 at scale 8 becomes
	 * 2.50000000.
	 */
	public static BigDecimal setScale2(BigDecimal number, int scale) {
		return number.setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * Divides in double, rounds to the nearest whole count of steps and multiplies back by the
	 * exact step: 1.237 with step 0.01 gives 123.7, rounded 124, so 1.24000000. A zero step makes
	 * the quotient infinite, which Math.round turns into Long.MAX_VALUE.
	 */
	public static BigDecimal roundToStep(BigDecimal input, BigDecimal stepSize) {
		return BigDecimal.valueOf(Math.round(input.doubleValue() / stepSize.doubleValue()))
				.multiply(stepSize).setScale(8, RoundingMode.HALF_UP);
	}

	/**
	 * Starts from the rounded step count like roundToStep and steps down once if that overshoots,
	 * so the result never exceeds the input: 1.237 with step 0.01 first gives 1.24, above 1.237,
	 * so 1.23000000 is returned, while 1.232 gives 1.23 and is kept.
	 */
	public static BigDecimal floorToStep(BigDecimal input, BigDecimal stepSize) {
		BigDecimal result = BigDecimal.valueOf(Math.round(input.doubleValue() / stepSize.doubleValue())).multiply(stepSize);
		if(result.doubleValue() > input.doubleValue()) {
			result = result.subtract(stepSize);
		}
		return result.setScale(8, RoundingMode.HALF_UP);
	}



	/**
	 * Rounds a given double to four decimals
	 */
	public static Double roundToFourDecimals(double input) {
		// Same scheme as the double roundToEightDecimals with 10^4: 1.23456 gives 12345.6, rounded
		// 12346, so 1.2346.
		double value = Math.round(input * 10000.0);
		return value / 10000.0;
	}

	/**
	 * Rounds a given double to two decimals
	 */
	public static Double roundToTwoDecimals(double input) {
		// Same scheme with 10^2: 3.14159 gives 314.159, rounded 314, so 3.14.
		double value = Math.round(input * 100.0);
		return value / 100.0;
	}

	public static DateTimeFormatter getDateFormatter() {
		return dateFormatter;
	}

	public static JsonParser getParser() {
		return parser;
	}

	/**
	 * Reads the application properties and substitutes defaultValue only when the key is absent;
	 * an empty value such as key= comes back as an empty string.
	 */
	public static String getConfigValue(String name, String defaultValue) {
		String value = readConfigValue(TradingFile.APPLICATION, name);

		if(value == null) {
			value = defaultValue;
		}

		return value;
	}

	public static String getConfigValue(String name) {
		return readConfigValue(TradingFile.APPLICATION, name);
	}

	public static String getConfigValue(TradingFile tradingFile, String name) {
		return readConfigValue(tradingFile, name);
	}

	public static String getConfigValue(TradingFile tradingFile, String name, String defaultValue) {
		String value = readConfigValue(tradingFile, name);

		if(value == null) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * A missing key gives null, which parseBoolean treats as false; only a case-insensitive true
	 * yields true.
	 */
	public static boolean getConfigBoolean(TradingFile tradingFile, String name) {
		return Boolean.parseBoolean(readConfigValue(tradingFile, name));
	}

	/**
	 * NumberUtils.toInt yields 0 for a missing or unparsable value.
	 */
	public static int getConfigInt(TradingFile tradingFile, String name) {
		return NumberUtils.toInt(readConfigValue(tradingFile, name));
	}

	/**
	 * The default is used only when the key is absent; a present but unparsable value such as 5x
	 * gives 0, not the default. getConfigDouble with a default follows the same rule with 0.0.
	 */
	public static int getConfigInt(TradingFile tradingFile, String name, String defaultValue) {
		String value = readConfigValue(tradingFile, name);

		return value != null ? NumberUtils.toInt(value) : NumberUtils.toInt(defaultValue);
	}

	public static double getConfigDouble(TradingFile tradingFile, String name) {
		return NumberUtils.toDouble(readConfigValue(tradingFile, name));
	}

	public static double getConfigDouble(TradingFile tradingFile, String name, String defaultValue) {
		String value = readConfigValue(tradingFile, name);

		return value != null ? NumberUtils.toDouble(value) : NumberUtils.toDouble(defaultValue);
	}

	/**
	 * Will load correct config file and read provided property
	 */
	private static String readConfigValue(TradingFile tradingFile, String name) {
		// Lookup order is the cache, then for HOTCONFIG an empty entry created on the spot, then
		// loadConfig for anything else; a null from loadConfig, as when no config is selected,
		// makes the read return null.
		CachedConfig properties = ConfigApi.getCachedProperties().get(tradingFile);

		// HOTCONFIG is never loaded through loadConfig, so a missing entry becomes an empty config
		// and reads return null until setHotConfig fills it.
		if(properties == null && tradingFile.equals(TradingFile.HOTCONFIG)) {
			properties = new CachedConfig();
			ConfigApi.getCachedProperties().put(tradingFile, properties);
		}

		if (properties == null) {
			properties = loadConfig(tradingFile, false);
		}

		if (properties == null) {
			return null;
		}

		// Hot config values are consumed once read
		if(tradingFile.equals(TradingFile.HOTCONFIG)) {
			String value = properties.getProperty(name);
			properties.remove(name);
			return value;
		} else {
			return properties.getProperty(name);
		}
	}

	/**
	 * Protected files jump to loadApplicationProperties through the UnsupportedOperationException
	 * thrown below. Other files are fetched from configApi for the selected config and cached; a
	 * null result becomes FileNotFoundException and, like other I/O errors, is answered with the
	 * last cached entry. With no configApi, no selected config or the not-found sentinel, null is
	 * returned and the cache is left alone.
	 */
	public static CachedConfig loadConfig(TradingFile tradingFile, boolean initialSetup) {
		try {
			if(Arrays.asList(protectedFiles).contains(tradingFile)) {
				throw new UnsupportedOperationException();
			}

			if (configApi != null && ConfigApi.getSelectedConfig() != null && !ConfigApi.getSelectedConfig().equals("not-found")) {
				CachedConfig properties = configApi.getConfig(ConfigApi.getSelectedConfig(), tradingFile, false);

				if (properties != null) {
					// Only a successful fetch made with initialSetup clears EvmeRoService's
					// initial setup flag.
					if (initialSetup) {
						EvmeRoService.setInitialSetup(false);
					}

					ConfigApi.getCachedProperties().put(tradingFile, properties);
					return properties;
				}
				else {
					throw new FileNotFoundException();
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException during the fetch is logged and, like an I/O error, answered
			// with the previously cached entry, which may itself be null.
			logger.error("Unable to retrieve latest settings {}", e);
			return ConfigApi.getCachedProperties().get(tradingFile);
		} catch (IOException e) {
			return ConfigApi.getCachedProperties().get(tradingFile);
		} catch (UnsupportedOperationException e) {
			return loadApplicationProperties();
		}

		return null;
	}

	/**
	 * Reloads only PAIRS, DCA and INDICATORS, then clears the initial setup flag whether or not
	 * those fetches succeeded.
	 */
	public static void reloadTradingConfigs() {
		Util.loadConfig(TradingFile.PAIRS, false);
		Util.loadConfig(TradingFile.DCA, false);
		Util.loadConfig(TradingFile.INDICATORS, false);
		EvmeRoService.setInitialSetup(false);
	}

	/**
	 * Reads application.properties from the classpath root or else the working directory. On
	 * failure the error is logged and an empty config is returned without being cached, so the
	 * next read of that file tries again.
	 */
	private static CachedConfig loadApplicationProperties() {
		CachedConfig properties = new CachedConfig();
		try(InputStream is = Util.openResource("application.properties")) {
			properties.load(is);
			ConfigApi.getCachedProperties().put(TradingFile.APPLICATION, properties);
		} catch(Exception e) {
			logger.error(e.getMessage());
			LogHelper.logError(logger, e);
		}

		return properties;
	}

	/**
	 * The TradingFile comes from the text before the first dot and must match an enum constant
	 * exactly: PAIRS.properties gives PAIRS, while pairs.properties makes valueOf throw
	 * IllegalArgumentException. The lines are read through openResource and converted by configApi
	 * without being saved.
	 */
	public static JsonObject importConfigFile(String folder, String fileName) throws Exception {

		TradingFile tradingFile = TradingFile.valueOf(fileName.split("\\.")[0]);

		if(Arrays.asList(protectedFiles).contains(tradingFile)) {
			throw new PTHandledException(String.format("Not allowed to change file %s", tradingFile.name()));
		}

		List<String> lines = new ArrayList<>();
		Scanner scanner = new Scanner(openResource(folder+"/"+fileName), Charset.defaultCharset().name());
		while(scanner.hasNextLine()) {
			lines.add(scanner.nextLine());
		}
		scanner.close();

		if(lines.size() == 0) {
			throw new PTHandledException(String.format("Error importing file %s/%s, file is empty", folder, fileName));
		}

		return linesToJson(lines);
	}

	/**
	 * The not-found name is the sentinel for no config and is refused in any letter case. After a
	 * successful save the name is listed as available and the file is reloaded by loadConfig,
	 * which fetches from the currently selected config rather than from configName.
	 */
	public static boolean saveConfigFile(String configName, TradingFile tradingFile, List<String> lines) throws IOException {
		if(configName.equalsIgnoreCase("not-found")) {
			return false;
		}

		if(!configApi.saveConfig(configName, tradingFile, lines)) {
			return false;
		}

		if(!ConfigApi.getAvailableConfigs().contains(configName)) {
			ConfigApi.getAvailableConfigs().add(configName);
		}

		loadConfig(tradingFile, false);
		return true;
	}

	/**
	 * Parsing is done entirely by configApi, so this needs the static ConfigApi to be set.
	 */
	public static JsonObject linesToJson(List<String> lines) {
		return configApi.parseConfigLines(lines);
	}

	/**
	 * Saves application, pairs and dca in one configApi call; on success the name is registered
	 * and PAIRS, DCA and INDICATORS of the selected config are reloaded.
	 */
	public static boolean saveConfig(String configName, JsonObject application, JsonObject pairs, JsonObject dca) throws IOException {
		if(!configApi.saveConfigFiles(configName, application, pairs, dca)) {
			return false;
		}

		if(!ConfigApi.getAvailableConfigs().contains(configName)) {
			ConfigApi.getAvailableConfigs().add(configName);
		}

		reloadTradingConfigs();
		return true;
	}

	/**
	 * Unknown names are refused. The order matters: configApi switches the selection first, so the
	 * service callback and reloadTradingConfigs then work with the newly selected config.
	 */
	public static boolean selectConfig(String configName) {
		if(!ConfigApi.getAvailableConfigs().contains(configName)) {
			logger.info("Please select an existing config");
			return false;
		}

		configApi.selectConfig(configName);
		EvmeRoService.onConfigSelected();
		Util.reloadTradingConfigs();
		return true;
	}

	/**
	 * Each member value is taken with getAsString, so {"a":1} yields a="1"; any element that is
	 * not an object gives null.
	 */
	public static CachedConfig propertiesFromJson(JsonElement element) {
		if(element.isJsonObject()) {
			CachedConfig properties = new CachedConfig();
			element.getAsJsonObject().entrySet().forEach(entry -> {
				properties.put(entry.getKey(), entry.getValue().getAsString());
			});

			return properties;
		}

		return null;
	}

	/**
	 * The classpath root is tried first and the path relative to the working directory second;
	 * only the file fallback can throw FileNotFoundException.
	 */
	public static InputStream openResource(String filename) throws FileNotFoundException {
		InputStream is = Util.class.getResourceAsStream("/" + filename);
		if (is != null) {
			return is;
		}
		else {
			return new FileInputStream(new File(filename));
		}
	}

	/**
	 * For - or _ the market is the part before the first separator (ETH-LTC gives ETH), for / the
	 * part after (LTC/BTC gives BTC). Without separators the market list from EvmeRoService
	 * decides by suffix (LTCBTC gives BTC when BTC is listed); if that list is non-empty but
	 * nothing matches, the symbol itself is returned. The fixed suffixes apply only when the list
	 * is empty, and any exception, such as a null symbol, returns the symbol unchanged.
	 */
	public static String getMarket(String symbol) {
		try {
			if (symbol.contains("-") || symbol.contains("_")) {
				return symbol.split("[-_]")[0];
			} else if (symbol.contains("/")) {
				return symbol.split("/")[1];
			} else if (EvmeRoService.getAvailableMarkets().size() > 0) {
				for (String available : EvmeRoService.getAvailableMarkets()) {
					if (symbol.endsWith(available)) {
						return available;
					}
				}
				return symbol;
			} else if (symbol.endsWith("BTC")) {
				return "BTC";
			} else if (symbol.endsWith("ETH")) {
				return "ETH";
			} else if (symbol.endsWith("BNB")) {
				return "BNB";
			} else if (symbol.endsWith("PAX")) {
				return "PAX";
			} else if (symbol.endsWith("USDT")) {
				return "USDT";
			}
			return symbol;
		} catch (Exception e) {
			return symbol;
		}
	}

	/**
	 * Mirror of getMarket: after - or _ the second part (ETH-LTC gives LTC), before / the first
	 * (LTC/BTC gives LTC). Otherwise the first listed market ending the symbol is removed (LTCBTC
	 * gives LTC); with an empty list the fixed suffixes are cut by length, USDT first, so XRPUSDT
	 * gives XRP. There is no catch here, so a null symbol throws.
	 */
	public static String getCoin(String symbol) {
		if (symbol.contains("-") || symbol.contains("_")) {
			return symbol.split("[-_]")[1];
		} else if (symbol.contains("/")) {
			return symbol.split("/")[0];
		} else if (EvmeRoService.getAvailableMarkets().size() > 0) {
			for (String available : EvmeRoService.getAvailableMarkets()) {
				if (symbol.endsWith(available)) {
					return symbol.replace(available, "");
				}
			}
		} else if (symbol.endsWith("USDT")) {
			return symbol.substring(0, symbol.length() - 4);
		} else if (symbol.endsWith("BTC") || symbol.endsWith("ETH") || symbol.endsWith("BNB") || symbol.endsWith("PAX")) {
			return symbol.substring(0, symbol.length() - 3);
		} else if (symbol.endsWith("HT")) {
			return symbol.substring(0, symbol.length() - 2);
		}
		return symbol;
	}

	/**
	 * Returns the live shared instance, which loadDataFile may later replace.
	 */
	public static EvmeRoData getEvmeRoData() {
		return evmeRoData;
	}

	/**
	 * Will save the profit trailer data to file
	 */
	public static void saveEvmeRoData() {
		// A blocked save is skipped outright, with no later retry inside this call.
		if(saveBlocked) {
			return;
		}

		// Up to five attempts 200 ms apart: a failure sets retry and counts it, a later success
		// logs and clears retry, and the loop ends on success or after the fifth failure.
		boolean    retry      = false;
		int        retryCount = 0;

		do {
			try {
				// Serialisation and writing run under the data object's monitor, so code that also
				// locks this instance is held off mid-write.
				synchronized (evmeRoData) {
					try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File("data/EvmeRoData.json")), Charset.defaultCharset())) {
						String json = evmeRoData.toString();
						// A blank serialisation writes nothing into the already opened file.
						if (StringUtils.isNotBlank(json)) {
							writer.write(json);
						}
					}

					if (retry) {
						logger.info("Retry succeeded :)");
						retry = false;
					}
				}
			}
			catch (Exception ex) {
				logger.error("Error saving state {}, now retrying...", ex.getMessage());
				LogHelper.logError(logger, "Error saving state {}", ex);
				try {
					// An interrupt during the pause is swallowed and the retry goes ahead.
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException ignored) {
				}
				retry = true;
				retryCount++;
			}
		} while (retry && retryCount < 5);
	}

	/**
	 * Will backup the profit trailer data to file
	 */
	public static void backupEvmeRoData() {
		if(saveBlocked) {
			return;
		}

		// The live file is parsed first with JsonUtil's Gson; a file that fails to parse or parses
		// to null is not copied. data/EvmeRoData.json.backup is refreshed on every such call, even
		// when the timestamped copy below is skipped.
		try {
			LocalDateTime now = Util.getDateTime();
			File file = new File("data/EvmeRoData.json");
			if(file.exists()) {
				try(JsonReader br = new JsonReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
					EvmeRoData data = JsonUtil.getGson().fromJson(br, EvmeRoData.class);
					if (data != null) {
						Path path = Paths.get("data/EvmeRoData.json.backup");
						Files.copy(file.toPath(), path, StandardCopyOption.REPLACE_EXISTING);

						// Timestamped copies go to data/backup; if the folder cannot be created,
						// that copy is skipped.
						File backupFolder = new File("data/backup");
						if(!backupFolder.exists() && !backupFolder.mkdirs()) {
							return;
						}

						File[] files = backupFolder.listFiles();
						if(files != null) {
							List<File> backupFiles = Arrays.asList(files);
							backupFiles.sort(Comparator.comparing(File::lastModified));
							// If the newest backup was modified within the last five minutes,
							// compared in UTC, no new copy is made, giving at most one timestamped
							// copy per five minutes.
							if (backupFiles.size() > 0 && LocalDateTime.ofInstant(Files.getLastModifiedTime(Paths.get(backupFiles.get(backupFiles.size() - 1).toURI())).toInstant(), ZoneId.of(UTC)).isAfter(Util.getDateTime().minusMinutes(5))) {
								return;
							}

							// With more than five files the oldest are deleted down to five before
							// the new one is added: seven files lose the two oldest and end at six
							// after the copy.
							if (backupFiles.size() > 5) {
								for (File backupFile : backupFiles.subList(0, backupFiles.size() - 5)) {
									backupFile.delete();
								}
							}

							path = Paths.get(String.format("data/backup/EvmeRoData-%s.json.backup", now.format(backupDateFormatter)));
							Files.copy(file.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
			}
		} catch (Exception ex) {
			LogHelper.logError(logger, "Error backing up {}", ex);
		}
	}

	/**
	 * Instance entry point used by savePassword; the stored password files hold this hash.
	 */
	public String hashPassword(String password) throws NoSuchAlgorithmException {
		return hashWithSalt(password);
	}

	/**
	 * The salt comes from server.passwordSalt, or a built-in default when that key is absent. The
	 * salted text is digested with MD5 in the platform charset and printed as unsigned hex,
	 * left-padded to 32 digits because BigInteger drops leading zeros: a digest starting with byte
	 * 0x0a prints 31 digits and gains one 0.
	 */
	private static String hashWithSalt(String password) throws NoSuchAlgorithmException {
		String hashString = password;
		String salt = getConfigValue("server.passwordSalt", "PBSE123CRET56342");

		// No hash is generated for a null password
		if(password != null) {
			password = password + salt;
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes(Charset.defaultCharset()));

			BigInteger hashInt = new BigInteger(1, md.digest());
			StringBuilder hashedPassword = new StringBuilder(hashInt.toString(16));
			while (hashedPassword.length() < 32) {
				hashedPassword.insert(0, "0");
			}

			hashString = hashedPassword.toString();
		}

		return hashString;
	}

	/**
	 * Runs five seconds after the previous run ends. Each run reloads changed configs, records and
	 * announces a change, saves the data file, checks heartbeats for a restart, then rotates
	 * backups, in that order.
	 */
	@Scheduled(fixedDelay = 5000)
	public void reloadProperties() {
		// Reload the configs that have changed
		final boolean applicationChanged = hasConfigFileChanged(TradingFile.APPLICATION);
		// APPLICATION's disk check is made once up front so its result can be reused below; the
		// other non-hot files report no disk change and reload only when configApi.authenticate()
		// returns true, which is called again per file and once more for anyConfigChanged.
		Arrays.stream(TradingFile.values()).filter(tradingFile -> !tradingFile.equals(TradingFile.HOTCONFIG)).collect(Collectors.toList()).stream().filter(tradingFile -> (tradingFile.equals(TradingFile.APPLICATION) ? applicationChanged : hasConfigFileChanged(tradingFile)) || configApi.authenticate()).forEach(tradingFile -> {
			loadConfig(tradingFile, false);
		});

		// On any change the baseline moves to now and both configApi change flags are cleared, so
		// each change is announced once.
		boolean anyConfigChanged = applicationChanged || configApi.authenticate() || configApi.isChangedDontRead();
		if(anyConfigChanged) {
			lastPropertiesCheck = Calendar.getInstance().getTimeInMillis();
			logger.info("Detected configuration changes");
			EvmeRoService.addNotification("Detected configuration changes");
			configApi.setChanged(false);
			configApi.setChangedDontRead(false);
		}

		saveEvmeRoData();
		restartIfNotResponding();
		backupEvmeRoData();
	}

	/**
	 * Only protected files are watched, as the lowercase name plus .properties in the working
	 * directory, such as application.properties. The first call only records the modification
	 * time; later calls report true once per newer timestamp and move the shared baseline forward.
	 */
	private boolean hasConfigFileChanged(TradingFile tradingFile) {
		if(!Arrays.asList(protectedFiles).contains(tradingFile)) {
			return false;
		}

		File configFile = new File(String.format("%s.properties", tradingFile.name().toLowerCase(Locale.ROOT)));

		if (lastPropertiesCheck == 0) {
			lastPropertiesCheck = getLastModifiedMillis(configFile);
			return false;
		}

		if (getLastModifiedMillis(configFile) > lastPropertiesCheck) {
			lastPropertiesCheck = getLastModifiedMillis(configFile);
			return true;
		}

		return false;
	}

	/**
	 * Falls back to File.lastModified when the attributes cannot be read, which gives 0 for a
	 * missing file.
	 */
	private long getLastModifiedMillis(File file) {
		try {
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class).lastModifiedTime().toMillis();
		} catch (IOException ignored) {
			return file.lastModified();
		}
	}

	/**
	 * Each total sums a copy of the list taken first, so the stream does not iterate the live
	 * list.
	 */
	public static double getTotalDustCurrentValue() {
		return new ArrayList<>(getEvmeRoData().getDustLogData()).stream().mapToDouble(MonitoringData::getCurrentValue).sum();
	}

	/**
	 * Open pairs are the gain log plus the watch mode log, valued at current value here and at
	 * true cost in getTotalPairsCost.
	 */
	public static double getTotalPairsCurrentValue() {
		List<MonitoringData> gainCosts = new ArrayList<>(getEvmeRoData().getGainLogData());
		gainCosts.addAll(new ArrayList<>(getEvmeRoData().getWatchModeLogData()));

		return gainCosts.stream().mapToDouble(MonitoringData::getCurrentValue).sum();
	}

	public static double getTotalDCACurrentValue() {
		return new ArrayList<>(getEvmeRoData().getDcaLogData()).stream().mapToDouble(MonitoringData::getCurrentValue).sum();
	}

	// For pending buys the true cost is used instead of the current value
	public static double getTotalPendingCurrentValue() {
		// Entries are split on the name of their first sell strategy, so each pending entry needs
		// at least one. Example: one entry named BUY_X with true cost 10 and one named SELL_Y with
		// current value 12 give 10 + 12 = 22.
		double result = new ArrayList<>(getEvmeRoData().getPendingLogData()).stream().filter(m -> !((StrategyData) m.getSellStrategies().get(0)).getName().contains("BUY")).mapToDouble(MonitoringData::getCurrentValue).sum();
		result += new ArrayList<>(getEvmeRoData().getPendingLogData()).stream().filter(m -> ((StrategyData) m.getSellStrategies().get(0)).getName().contains("BUY")).mapToDouble(MonitoringData::getTotalTrueCost).sum();

		return result;
	}

	/**
	 * Adds pairs, DCA, pending and dust; getTotalCost uses the same four groups but true cost
	 * throughout, including for pending entries that are not buys.
	 */
	public static double getTotalCurrentValue() {
		return getTotalPairsCurrentValue() + getTotalDCACurrentValue() + getTotalPendingCurrentValue() + getTotalDustCurrentValue();
	}

	public static double getTotalPairsCost() {
		List<MonitoringData> gainCosts = new ArrayList<>(getEvmeRoData().getGainLogData());
		gainCosts.addAll(new ArrayList<>(getEvmeRoData().getWatchModeLogData()));

		return gainCosts.stream().mapToDouble(MonitoringData::getTotalTrueCost).sum();
	}

	public static double getTotalDustCost() {
		return new ArrayList<>(getEvmeRoData().getDustLogData()).stream().mapToDouble(MonitoringData::getTotalTrueCost).sum();
	}

	public static double getTotalDCACost() {
		return new ArrayList<>(getEvmeRoData().getDcaLogData()).stream().mapToDouble(MonitoringData::getTotalTrueCost).sum();
	}

	public static double getTotalPendingCost() {
		return new ArrayList<>(getEvmeRoData().getPendingLogData()).stream().mapToDouble(MonitoringData::getTotalTrueCost).sum();
	}

	public static double getTotalCost() {
		return getTotalPairsCost() + getTotalDCACost() + getTotalPendingCost() + getTotalDustCost();
	}

	/**
	 * The reboot setting is read before the early returns. While trading is blocked nothing
	 * happens; while the slowDown flag is set the heartbeat map is emptied, so old timestamps are
	 * dropped. With the setting off the check stops there. Any heartbeat older than five minutes
	 * closes and stops the Spring context, clears the map, waits ten seconds and exits with status
	 * 1, but only when the context is a ConfigurableWebApplicationContext.
	 */
	public static void restartIfNotResponding() {
		boolean enable = Boolean.valueOf(getConfigValue("server.rebootOnFailurePM2"));

		if(EvmeRoService.isTradingBlocked()) {
			return;
		}

		if(BinanceRequest.slowDown) {
			EvmeRoService.lastHeartBeatMap.clear();
			return;
		}

		if(!enable) {
			return;
		}

		boolean shouldRestart = false;

		for(Map.Entry<?, ?> entry: EvmeRoService.lastHeartBeatMap.entrySet()) {
			// Values are cast to LocalDateTime and compared with the UTC clock; one stale entry is
			// enough to trigger the restart.
			if (((LocalDateTime) entry.getValue()).plusMinutes(5).isBefore(getDateTime())) {
				shouldRestart = true;
			}
		}

		if (shouldRestart) {
			logger.error("Your bot is not responding, we are going to restart");
			if (Application.applicationContext instanceof ConfigurableWebApplicationContext) {
				((ConfigurableWebApplicationContext) Application.applicationContext).close();
				((ConfigurableWebApplicationContext) Application.applicationContext).stop();

				EvmeRoService.lastHeartBeatMap.clear();

				try {
					Thread.sleep(10000);
					System.exit(1);
				} catch (InterruptedException ignored) {}
			}
		}
	}

	/**
	 * Parses properties text into a new HOTCONFIG entry that replaces the old one; an empty string
	 * gives an empty entry. readConfigValue removes each key once read, so every value is
	 * delivered once.
	 */
	public static void setHotConfig(String hotConfig) {
		CachedConfig configs = new CachedConfig();
		try {
			configs.load(new StringReader(hotConfig));
			ConfigApi.getCachedProperties().put(TradingFile.HOTCONFIG, configs);
		} catch (IOException e) {
			logger.error("error reading hotconfig");
		}
	}

	public static boolean isMonitor(SessionType sessionType) {
		return sessionType != null && sessionType == SessionType.MONITOR;
	}

	public static boolean isAdmin(SessionType sessionType) {
		return sessionType != null && sessionType == SessionType.ADMIN;
	}

	public static boolean isPasswordDisabled() {
		return Boolean.valueOf(getConfigValue("server.disable_password"));
	}

	/**
	 * A disabled password setting overrides the file; otherwise the first line of data/ptpw must
	 * be non-blank.
	 */
	public static boolean isAdminPasswordSet() {
		return !isPasswordDisabled() && StringUtils.isNotBlank(readPassword("ptpw"));
	}

	public static boolean isMonitorPasswordSet() {
		return !isPasswordDisabled() && StringUtils.isNotBlank(readPassword("ptpw-monitor"));
	}

	public static boolean isDemo() {
		return Boolean.valueOf(getConfigValue("server.demo"));
	}

	public static String getDemoPassword() {
		return getConfigValue("server.demo_password", "");
	}

	public static boolean isDemoPasswordSet() {
		return StringUtils.isNotBlank(getDemoPassword());
	}

	/**
	 * True when passwords are not disabled and either the admin or the monitor password file holds
	 * a non-blank first line.
	 */
	public static boolean isPasswordSet() {
		return isAdminPasswordSet() || isMonitorPasswordSet();
	}

	public static boolean isServerConfigDisabled() {
		return Boolean.parseBoolean(getConfigValue("server.disable_config", "false"));
	}

	/**
	 * Shutdown counts as enabled when the key is absent.
	 */
	public static boolean isServerShutdownEnabled() {
		return Boolean.parseBoolean(getConfigValue("server.enable_shutdown", "true"));
	}

	/**
	 * The key is built from getCoin's result, stored here in a variable named market, plus DCA_
	 * for the DCA file: LTCBTC with BTC listed, DCA and BUY_VALUE gives LTC_DCA_BUY_VALUE.
	 */
	public static String getPairConfigValue(TradingFile tradingFile, String pair, String value) {
		String prefix = "";
		if(tradingFile.equals(TradingFile.DCA)) {
			prefix += "DCA_";
		}
		String market = getCoin(pair);

		return Util.getConfigValue(tradingFile, market + "_" + prefix + value);
	}

	/**
	 * Falls back to DEFAULT_ plus the same prefix, such as DEFAULT_DCA_BUY_VALUE, only when the
	 * pair key is absent.
	 */
	public static String getPairConfigValueOrDefault(TradingFile tradingFile, String pair, String value) {
		String prefix = "";
		if(tradingFile.equals(TradingFile.DCA)) {
			prefix += "DCA_";
		}
		String config = getPairConfigValue(tradingFile, pair, value);

		if(config != null) {
			return config;
		}

		return getConfigValue(tradingFile, "DEFAULT_" + prefix + value);
	}

	/**
	 * Returns the first line, or null for a missing file, an empty file or a read error.
	 */
	public static String readFirstLine(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
				return br.readLine();
			} catch (IOException ignored) { }
		}
		return null;
	}

	/**
	 * A file at the given path is one-shot: its first line is returned and the file deleted.
	 * Otherwise data/ plus fileName is read and kept.
	 */
	public static String readOfflineData(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
				String data = br.readLine();
				file.delete();
				return data;
			} catch (IOException ignored) { }
		}

		file = new File("data/" + fileName);
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
				return br.readLine();
			} catch (IOException e) {
				logger.error("Error loading offlineData {}", e);
			}
		}

		return null;
	}

	/**
	 * Returns the stored hash line from data/ plus fileName, or null when the file is absent or
	 * unreadable.
	 */
	public static String readPassword(String fileName) {
		File file = new File("data/" + fileName);
		if (file.exists()) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()))) {
				return br.readLine();
			} catch (IOException e) {
				logger.error("Error loading password {}", e);
			}
		}
		return null;
	}

	/**
	 * Overwrites the file with hashPassword's output; errors are logged, not thrown.
	 */
	public void savePassword(String password, String fileName) {
		File file = new File("data/" + fileName);
		try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))) {
			bw.write(hashPassword(password));
			bw.flush();
		} catch (IOException | NoSuchAlgorithmException e) {
			logger.error("Error setting password {}", e);
		}
	}

	/**
	 * Writes only when server.disable_online_config is true; otherwise the call does nothing.
	 */
	public static void saveOfflineData(String lines) {
		if(!Boolean.valueOf(getConfigValue("server.disable_online_config"))) {
			return;
		}

		writeFile("data/offlineData", lines);
	}

	/**
	 * Overwrites any existing file; I/O errors are only logged.
	 */
	public static void writeFile(String fileName, String data) {
		File file = new File(fileName);
		try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))) {
			bw.write(data);
			bw.flush();
		} catch (IOException e) {
			logger.error("Error saving offline Data {}", e);
		}
	}

	/**
	 * Snapshots the cached config map without APPLICATION, so a cached hot config entry is
	 * included, and writes it as JSON to data/ordersettings/ plus market, overwriting an earlier
	 * snapshot for that market.
	 */
	public static void saveOrderSettings(String market) {
		Map<TradingFile, CachedConfig> saveSettings = new HashMap<>(ConfigApi.getCachedProperties());
		saveSettings.remove(TradingFile.APPLICATION);

		File directory = new File("data/ordersettings");

		if(!directory.exists()) {
			if(!directory.mkdirs()) {
				return;
			}
		}

		File file = new File("data/ordersettings/" + market);
		Gson gson = JsonUtil.getGson();
		try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))) {
			bw.write(gson.toJson(saveSettings));
			bw.flush();
		} catch (IOException e) {
			logger.error("Error saving buysettings {}", e);
		}
	}

	/**
	 * Write-once per market: if the market's file already has a first line nothing is written,
	 * while an empty existing file is overwritten.
	 */
	public static void saveUnaccounted(String market, String accounted) {
		String line = readFirstLine("data/unaccounted/" + market);

		if(line != null) {
			return;
		}

		File directory = new File("data/unaccounted");

		if(!directory.exists()) {
			if(!directory.mkdirs()) {
				return;
			}
		}

		File file = new File("data/unaccounted/" + market);
		try(BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.defaultCharset()))) {
			bw.write(accounted);
			bw.flush();
		} catch (IOException e) {
			logger.error("Error saving buysettings {}", e);
		}
	}

	/**
	 * The selected config, matched case-insensitively, is served from the cache; other names are
	 * fetched from configApi with true as the third argument, and this method does not cache them.
	 */
	public static CachedConfig loadConfigByName(String configName, TradingFile tradingFile) throws IOException {
		if (configName.equalsIgnoreCase(ConfigApi.getSelectedConfig())) {
			return ConfigApi.getCachedProperties().get(tradingFile);
		} else {
			return configApi.getConfig(configName, tradingFile,true);
		}
	}

	/**
	 * Refuses, in any letter case, the name the data object records as selected; the refusal is
	 * logged through logThrottled.
	 */
	public static boolean deleteConfig(String configName) {
		if(configName.equalsIgnoreCase(evmeRoData.getSelectedConfig())) {
			LogHelper.logThrottled("DELETECONFIG", "You cannot delete the currently selected config", 1, logger);
			return false;
		}

		return configApi.deleteConfig(configName);
	}

	public static boolean reloadConfig(String configName) throws IOException {
		return configApi.publishConfig(configName);
	}

	public static boolean validateConfig(String clientId) {
		return configApi.deleteAllConfig(clientId);
	}

	/**
	 * A fresh jasypt encryptor is built per call with only the password set, so its default
	 * algorithm applies; decrypt must be given the same key.
	 */
	public static String encrypt(String text, String key) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(key);

		return encryptor.encrypt(text);
	}

	public static String decrypt(String text, String key) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(key);

		return encryptor.decrypt(text);
	}

	/**
	 * String.valueOf turns null into the text null. For example, my conf/é.json loses the é and
	 * then has the space and slash replaced, giving my_conf_.json.
	 */
	public static String sanitizeFileName(String value) {
		String fileName = String.valueOf(value);
		// Remove characters that are not printable
		String removeNonPrintableCharacters = StringUtils.removeAll(fileName, "[^ -~]");
		// replace every character that is not a letter, number or .- with an underscore
		return StringUtils.trim(String.valueOf(removeNonPrintableCharacters.replaceAll("[^a-zA-Z0-9\\.\\-]", "_")));
	}

	/**
	 * Only the length is checked, so any six-character value passes, such as +05:30; anything else
	 * or a missing key gives +00:00, and the notification is added only when logThrottled reports
	 * that it logged.
	 */
	public static String getTimeZoneOffset() {
		String offset = getConfigValue("server.timezone_offset");

		if(offset == null || offset.length() != 6) {
			offset = "+00:00";
			String message = "server.timezone_offset input needs to be '+hh:mm'. Using +00:00 instead";
			if(LogHelper.logThrottled("TimezoneOffset", message, 5, logger)) {
				EvmeRoService.addNotification(message);
			}
		}

		return offset;
	}

	/**
	 * True only when configApi copies and the new name was not yet listed; a copy onto an already
	 * listed name returns false.
	 */
	public static boolean copyConfig(String configName, String newName) throws IOException {
		if (configApi.copyConfig(configName, newName) && !ConfigApi.getAvailableConfigs().contains(newName)) {
			ConfigApi.getAvailableConfigs().add(newName);

			return true;
		}

		return false;
	}

	/**
	 * Prefixes server.context_path and strips trailing slashes: /pt with /settings/ gives
	 * /pt/settings.
	 */
	public static String buildUrlPath(String path) {
		return StringUtils.stripEnd(Util.getConfigValue("server.context_path", "") + path, "/");
	}

	/**
	 * Any failure while building the base URL returns url unchanged, trailing slash included.
	 */
	public static String buildUrl(HttpServletRequest request, String url) {
		try {
			return getBaseUrl(request) + StringUtils.stripEnd(url, "/");
		} catch (Exception e) {
			return url;
		}
	}

	public static String getBaseUrl(HttpServletRequest request) throws MalformedURLException {
		ServletServerHttpRequest sshr = new ServletServerHttpRequest(request);

		String scheme = UriComponentsBuilder.fromHttpRequest(sshr).build().getScheme();

		URL url = new URL(request.getRequestURL().toString());
		String port = url.getPort() == -1 ? "" : ":" + url.getPort();

		return scheme + "://" + url.getHost() + port + request.getContextPath();
	}

	/**
	 * Wall-clock time in UTC; the heartbeat and backup age checks compare against it.
	 */
	public static LocalDateTime getDateTime() {
		return LocalDateTime.now(ZoneId.of(UTC));
	}

	public static MathContext getMc() {
		return mathContext;
	}

	public static ConfigApi getApi() {
		return configApi;
	}

	public static void setApi(ConfigApi api) {
		Util.configApi = api;
	}
}
