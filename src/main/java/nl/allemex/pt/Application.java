/*
 * Boots the bot's web server and checks its environment before and after the Spring context comes
 * up. main reads command-line flags into GlobalState and exits unless the JVM was given an -Xmx
 * option; startServer then builds a property map, prepares the SQLite database through
 * configureDatabase, reads saved settings (port, context path, timezone, SSL keystore) from it and
 * starts Spring with those properties. While that context is built, startup runs as a
 * @PostConstruct hook: it resets the HTTP clients on the server address, checks port, clock,
 * license, exchange and API keys, and sets GlobalState setup flags that send the user through
 * setup. shutdown stops the bot, syncs local configs, closes the context and shuts down the
 * executor behind the scheduler from ExecutorConfig. The static fields settings, dbName and
 * newDatabase are shared between startServer and configureDatabase, so settings must be created
 * before configureDatabase runs.
 */
package nl.allemex.pt;

import com.evmero.data.core.Exchanges;
import com.evmero.data.generic.HTTPClientManager;

import de.dentrassi.crypto.pem.PemKeyStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.allemex.pt.services.CheckSetupService;
import nl.allemex.pt.services.LocalConfigService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.DirectDatabaseMigrationService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.Speed;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;
import org.hibernate.JDBCException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

/**
 * Turns on scheduling, async methods and retry, and limits JPA repository and entity scanning to
 * the two named packages.
 */
@SpringBootApplication
@EnableJpaRepositories(basePackages = "nl.allemex.pt.repositories")
@Configuration
@EnableScheduling
@EnableAsync
@EnableRetry
@EntityScan(basePackages = "nl.allemex.pt.entities")
public class Application {

	private static final Logger logger = LogManager.getLogger(Application.class);

	// Services
	@Autowired
	private EvmeRoService evmeRoService;
	@Autowired
	private CheckSetupService checkSetupService;
	@Autowired
	private MessagingService messagingService;
	@Autowired
	private ConfigApi configApi;
	@Autowired
	private Util util;
	@Autowired
	private ApiUtil apiUtil;
	@Autowired
	private AppPropertiesUtil appPropertiesUtil;
	@Autowired
	private LocalConfigService localConfigService;

	// Vars
	private static String version = Util.getVersion();

	/**
	 * Set in startServer only after run returns, so shutdown skips syncing and closing when the
	 * context is torn down before that point.
	 */
	public static ConfigurableApplicationContext applicationContext;
	/**
	 * Kept so SpringApplicationBuilder.run in startServer receives the original command-line
	 * arguments.
	 */
	public static String[] args;
	/**
	 * Property map handed to SpringApplicationBuilder; created in startServer and extended by
	 * configureDatabase on each pass.
	 */
	private static Map<String, Object> settings;
	/**
	 * Set by configureDatabase and used as the base name for every database backup.
	 */
	private static String dbName;
	/**
	 * True when configureDatabase found no database file; startServer then skips reading saved
	 * settings and takes port and context path from AppPropertiesUtil.
	 */
	private static boolean newDatabase;

	// Silence log4j's internal status logging unless the version is 0.0.0
	static {
		if (!version.equals("0.0.0")) {
			try {
				// Turning the level off and removing every registered listener silences log4j's
				// own status messages; any exception is swallowed so it cannot stop class
				// initialisation.
				StatusLogger.getLogger().setLevel(Level.OFF);
				//noinspection ConstantConditions
				for (StatusListener listener : StatusLogger.getLogger().getListeners()) {
					StatusLogger.getLogger().removeListener(listener);
				}
			} catch (Exception ignored) {
			}
		}
		// Runs for every version, raising OkHttp's java.util.logging logger to FINE.
		java.util.logging.Logger.getLogger(OkHttpClient.class.getName()).setLevel(java.util.logging.Level.FINE);
	}

	/**
	 * The cast in shutdown expects this to be the ConcurrentTaskScheduler built by ExecutorConfig.
	 */
	@Autowired
	private TaskScheduler scheduledExecutor;

	@Autowired
    BuildProperties buildProperties;

	/**
	 * Runs while Spring creates this bean inside the run call in startServer; an exception thrown
	 * here propagates out of run and reaches startServer's catch blocks.
	 */
	@PostConstruct
	public void startup() throws Exception {

		// Log some basic info
		GlobalState.guiVersion = util.hashValue(buildProperties.get("app.buildnumber"));
		if (StringUtils.isBlank(GlobalState.guiVersion)) {
			GlobalState.guiVersion = util.hashValue(Long.toString(Util.getDateTimeSeconds()));
		}

		// A null context path is logged as empty text.
		String contextPath = GlobalState.contextPath == null ? "" : GlobalState.contextPath;
		if (EvmeRoService.getActiveExchange().equals(Exchanges.EMPTY)) {
			logger.info("PT INFO - Version: {} -- Port: {} -- Path: {}", Application.version, GlobalState.port, contextPath);
		} else {
			logger.info("PT INFO - Version: {} -- Port: {} -- Exchange: {} -- Path: {}", Application.version, GlobalState.port, EvmeRoService.getActiveExchange().name(), contextPath);
		}

		String javaVersion = System.getProperty("java.version");
		logger.info("Java Version: {}", javaVersion);
		// Only versions beginning with "11." trigger the warning and notification; startup
		// continues either way.
		if (javaVersion.startsWith("11.")) {
			EvmeRoService.addNotification("Be adviced that Java 8 is required, any other version is NOT supported.");
			logger.error("Be adviced that Java 8 is required, any other version is NOT supported.");
		}

		int port = GlobalState.port;
		String serverAddress = appPropertiesUtil.getServerAddress();

		util.upgradeDatabase();
		InetAddress address = null;
		try {
			if (GlobalState.serveraddressForceOff) {
				throw new UnknownHostException();
			}
			if (StringUtils.isBlank(serverAddress)) {
				serverAddress = "0.0.0.0";
			}
			if (!StringUtils.equalsIgnoreCase(serverAddress, "0.0.0.0")) {
				address = InetAddress.getByName(serverAddress);
			}

			HTTPClientManager.resetClients(90, address);
			if(configApi.isBindError()){
				throw new UnknownHostException();
			}
		} catch (UnknownHostException e) {
			logger.error("You provided an incorrect IP address for server address. starting with global");
			HTTPClientManager.resetClients(90, InetAddress.getByName("0.0.0.0"));
			appPropertiesUtil.setServerAddress("0.0.0.0");
			appPropertiesUtil.saveAll();
		}

		// A message from the port check means the server cannot use this address and port, and the
		// process ends with exit code 0.
		Optional<String> serverCheck = GlobalState.checkPortInUse(serverAddress, port);
		if (serverCheck.isPresent()) {
			logger.error(serverCheck.get());
			System.exit(0);
		}

		// isClockSynced treats a server time of 0 as synced, so this exit happens only when a
		// nonzero server time is 300 seconds or more away from local UTC.
		if (!isClockSynced(configApi.getServerTime())) {
			logger.error("Your system clock and timezone are not correct; fix this before you can continue");
			System.exit(0);
		}

		// During initial setup a license message is ignored. Otherwise an invalid or expired
		// license flags license setup, a slot-limit message flags exchange setup and an invalid
		// account, and any other message ends the process; with no message the exchange and API
		// checks below run.
		Optional<String> licenseCheck = configApi.validateLicense(false);
		if (licenseCheck.isPresent()) {
			if (!GlobalState.isInitialSetup()) {
				if (licenseCheck.get().contains("Your license is not valid") || licenseCheck.get().contains("expired")) {
					GlobalState.doLicenseSetup = true;
				} else if (StringUtils.containsIgnoreCase(licenseCheck.get(), "Total allowed") || StringUtils.containsIgnoreCase(licenseCheck.get(), "no_more_slots")) {
					logger.error( licenseCheck.get());
					GlobalState.doExchangeSetup = true;
					GlobalState.invalidAccount = true;
				} else {
					logger.error( licenseCheck.get());
					System.exit(0);
				}
			}
		} else {
			// If getActiveExchange throws, exchange setup is flagged and the API and config checks
			// are skipped.
			try {
				EvmeRoService.getActiveExchange();
			} catch (Exception e) {
				GlobalState.doExchangeSetup = true;
			}
			if (!GlobalState.doExchangeSetup) {
				Optional<String> setupCheck = Optional.empty();
				// An exception from checkApi becomes the setup message and skips initialize and
				// validateSetup; when checkApi passes, validateSetup's result replaces the empty
				// Optional.
				try {
					apiUtil.checkApi();
				} catch (Exception e) {
					setupCheck = Optional.of(e.getMessage());
				}
				if (!setupCheck.isPresent()) {
					evmeRoService.initialize(true);

					// A blank stored passphrase is replaced by a fixed default before validation.
					String passphrase = StringUtils.isBlank(appPropertiesUtil.getPassphrase()) ? "EvmeRo" : appPropertiesUtil.getPassphrase();
					setupCheck = checkSetupService.validateSetup(Exchanges.getEnum(appPropertiesUtil.getExchange()), appPropertiesUtil.getApiKey(), appPropertiesUtil.getApiSecret(), passphrase, appPropertiesUtil.getAccount(), appPropertiesUtil.isTestNet(), appPropertiesUtil.isMarginTrading());
				}

				// Any message lacking "Looking good" counts as a failure and flags API key setup;
				// a message containing it counts as success.
				if (setupCheck.isPresent() && !setupCheck.get().contains("Looking good")) {
					logger.error("Problem: {}", setupCheck.get());
					GlobalState.doApiKeySetup = true;
				}

				// "not-found" means no config is selected, so config setup is flagged outside
				// initial setup.
				if (!GlobalState.isInitialSetup() && ConfigApi.getSelectedConfig().equalsIgnoreCase("not-found")) {
					GlobalState.doConfigSetup = true;
				}
			}
		}

		Integer termsVersion = appPropertiesUtil.getTermsVersion();
		// Terms count as accepted only when the stored version is exactly 1; null or any other
		// value, e.g. 0, gives updateTerms true and, outside initial setup, sends the notice and
		// flags a system change.
		boolean updateTerms = !(termsVersion != null && termsVersion == 1);
		if (updateTerms && !GlobalState.isInitialSetup()) {
			String actionMessage = "Navigate to your PT Dashboard. Action required for trading to start";
			logger.info(actionMessage);
			messagingService.sendNotice(NotificationChannel.ALL, actionMessage, false);
			GlobalState.doSystemChange = true;
		}

		// A stored value that differs from GlobalState.getId, ignoring case, flags a system
		// change; a null stored value skips the check.
		String uniqueVersion = appPropertiesUtil.getUniqueVersion();
		if (uniqueVersion != null) {
			if (!uniqueVersion.equalsIgnoreCase(GlobalState.getId())) {
				logger.info("Unknown system detected. Please login to your bot for trading to start");
				GlobalState.doSystemChange = true;
			}
		}

		if (GlobalState.isInitialSetup()) {
			logger.info("Please finish the setup process in your browser");
		}

		startMessaging();
	}

	@PreDestroy
	public void shutdown() throws InterruptedException {
		// The stopping flag is set before the null check, so it is raised even when nothing else
		// runs.
		EvmeRoService.setStoppingBot(true);
		if (applicationContext == null) {
			return;
		}
		localConfigService.syncLocalConfigs("Syncing saved configs before shutdown");
		// Gives the config sync five seconds before the context is closed.
		Thread.sleep(5000);

		logger.info("trying to shutdown...");
		applicationContext.close();

		if (scheduledExecutor != null) {
			// The task scheduler wraps the executor of ExecutorConfig.
			ScheduledExecutorService executor = (ScheduledExecutorService) ((ConcurrentTaskScheduler) scheduledExecutor).getConcurrentExecutor();
			// ExecutorService.shutdown stops new tasks without waiting for running ones; the loop
			// retries every 500 ms until isShutdown reports true.
			do {
				logger.info("trying to shutdown scheduledExecutor...");
				executor.shutdown();
				Thread.sleep(500);
			} while (!executor.isShutdown());
		}
	}

	/**
	 * Flags are matched by substring and the value is the text after the first '=' up to any
	 * second one. Example: "--server.port.assign=8090" gives port 8090; without "=value" the port
	 * is 0, meaning no forced port, and a non-numeric value makes parseInt throw out of main.
	 */
	public static void main(String[] args) {


		String serverPortArg = Arrays.stream(args).filter(arg -> arg.contains("--server.port.assign")).findFirst().orElse("");
		int port = serverPortArg.split("=").length > 1 ? Integer.parseInt(serverPortArg.split("=")[1]) : 0;

		String managerTokenArg = Arrays.stream(args).filter(arg -> arg.contains("--server.manager.token")).findFirst().orElse("");
		GlobalState.managerToken = managerTokenArg.split("=").length > 1 ? managerTokenArg.split("=")[1] : "";

		String managerContextArg = Arrays.stream(args).filter(arg -> arg.contains("--server.manager.context")).findFirst().orElse("");
		String managerContext = managerContextArg.split("=").length > 1 ? managerContextArg.split("=")[1] : "";

		boolean forceSslOff = Arrays.stream(args).anyMatch(arg -> arg.contains("--server.ssl.forceoff"));
		boolean forceNewPort = Arrays.stream(args).anyMatch(arg -> arg.contains("--server.port.forcenew"));
		// Marker files in the working directory set the speed, with "normal" winning over "slow";
		// with neither file it stays null so startServer can take it from saved settings or
		// default to NORMAL.
		GlobalState.processSpeed = new File("slow").exists() ? Speed.SLOW : null;
		GlobalState.processSpeed = new File("normal").exists() ? Speed.NORMAL : GlobalState.processSpeed;
		GlobalState.serveraddressForceOff = Arrays.stream(args).anyMatch(arg -> arg.contains("--server.address.forceoff"));
		// Start server
		Application.args = args;
		// Registered before startServer so KeyStore.getInstance can resolve the keystore types
		// this provider adds when the SSL keystore is checked.
		Security.addProvider(new PemKeyStoreProvider());


		// Without an -Xmx option among the JVM arguments, launch instructions are logged and the
		// process exits with code 0 before any server starts.
		List<String> jvmProperties = ManagementFactory.getRuntimeMXBean().getInputArguments();
		if (jvmProperties.stream().noneMatch(s -> s.contains("Xmx"))) {
			logger.error("Windows: Please copy Run-EvmeRo.cmd from the zip file too");
			logger.error("Linux/Mac: Please copy pm2-EvmeRo.json from the zip and update your pm2 script");
			logger.error("Other: Please start the bot by specifying at least an -Xmx and -Xms value");
			System.exit(0);
		}

		startServer(forceSslOff, forceNewPort, port, managerContext);
	}

	/**
	 * Points settings at data/ptdb.db. When the file is absent it creates the data folder if
	 * needed, switches ddl-auto to create so Hibernate builds the schema, and sets newDatabase. An
	 * existing file that fails the health check ends the process, and a backup is taken on every
	 * call.
	 */
	private static void configureDatabase() {
		// Configure Database for Hibernate
		File database = new File("data/ptdb.db");
		dbName = "ptdb";
		// URL options select a shared cache, WAL journaling, a 60000 ms busy timeout and auto
		// vacuum.
		settings.put("spring.datasource.url", "jdbc:sqlite:file:./data/ptdb.db?cache=shared&journal_mode=WAL&busy_timeout=60000&auto_vacuum=1");
		settings.put("spring.datasource.username", "");
		settings.put("spring.datasource.password", "");
		settings.put("spring.datasource.driver-class-name", "org.sqlite.JDBC");
		settings.put("spring.jpa.show-sql", "false");
		settings.put("spring.jpa.hibernate.ddl-auto", "none");


		if (!database.exists()) {
			if (!new File("data").exists()) {
				boolean creation = new File("data").mkdir();
				if (!creation) {
					// A failed mkdir only logs; the datasource still points into data.
					logger.error("data folder could not be created. Please create it manually");
				}
			}
			// Hibernate should add the database and create all tables
			settings.put("spring.jpa.hibernate.ddl-auto", "create");
			newDatabase = true;
		}


		// Hibernate settings for SQLite
		settings.put("spring.datasource.tomcat.max-wait", "1");
		settings.put("spring.jpa.properties.hibernate.dialect", "nl.allemex.pt.d.a");

		// Nothing above creates the file, so for a new database this stays false and the health
		// check runs only on an existing file.
		boolean databaseExist = false;
		if (database.exists()) {
			databaseExist = true;
		}

		if (databaseExist && !DirectDatabaseMigrationService.isDatabaseHealthy()) {
			System.exit(0);
		}

		Util.backupDatabase(Application.dbName, "backup", 20);

	}

	private void startMessaging() {
		if (Util.getVersion().equals("0.0.0")) {
			return;
		}
		// The shutdown hook sends the shutdown notice on all channels when the JVM exits.
		messagingService.sendStartupNotice(NotificationChannel.ALL);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> messagingService.sendShutdownNotice(NotificationChannel.ALL)));
	}

	/**
	 * Compares server and local time in UTC and accepts a gap under 300 seconds in either
	 * direction. Example: server 1000 and local 1290 gives 290, synced; local 1300 gives 300, not
	 * synced. A zero input or any exception counts as synced.
	 */
	private static boolean isClockSynced(long seconds) {
		if (seconds == 0) {
			return true;
		}
		try {
			LocalDateTime serverTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.of("UTC"));
			LocalDateTime localTime = LocalDateTime.now(ZoneId.of("UTC"));

			boolean result = Math.abs(Duration.between(serverTime, localTime).getSeconds()) < 300;
			if (!result) {
				logger.info("Internet Time: {}, Your time {}", serverTime, localTime);
			}
			return result;
		} catch (Exception e) {
			logger.info(e);
			return true;
		}
	}

	/**
	 * Null until configureDatabase has run.
	 */
	public static String getDbName() {
		return dbName;
	}

	private static void startServer(boolean forceSslOff, boolean forceNewPort, int port, String managerContext) {
		EvmeRoService.setStoppingBot(false);
		// Disk folders under ext-resources come first, then beta-resources on the classpath, then
		// the standard locations, so files on disk take precedence over packaged ones.
		String templateLocations = "file:./ext-resources/templates/"
				+ ", classpath:/beta-resources/templates/"
				+ ", classpath:/templates";

		String staticLocations = "file:./ext-resources/static/"
				+ ", classpath:/beta-resources/static/"
				+ ", classpath:/META-INF/resources/"
				+ ",classpath:/resources/"
				+ ",classpath:/static/"
				+ ",classpath:/public/";
		settings = new HashMap<>();
		settings.put("server.servlet.session.cookie.http-only", true);
		// Session cookie and timeout both last seven days, 604800 seconds, and sessions are not
		// persisted across restarts.
		settings.put("server.servlet.session.cookie.max-age", TimeUnit.DAYS.toSeconds(7));
		settings.put("server.servlet.session.timeout", TimeUnit.DAYS.toSeconds(7));
		settings.put("server.servlet.session.persistent", false);
		settings.put("server.jetty.max-threads", 2);
		settings.put("spring.config.location","optional:classpath:application.properties");
		settings.put("spring.profiles.active","live");
		settings.put("spring.freemarker.prefer-file-system-access", true);
		settings.put("server.compression.enabled", true);
		settings.put("server.compression.mime-types", "text/html,text/xml,text/plain,text/css,text/javascript,application/javascript,application/json,application/xml");
		settings.put("spring.jpa.properties.hibernate.query.in_clause_parameter_padding","true");
		settings.put("spring.main.banner-mode","off");
		settings.put("server.jetty.max-http-post-size", "6000000");

		boolean restart = true;

		while (restart) {
			// Nothing below sets restart again, so the body runs once.
			restart = false;
			configureDatabase();
			if (!newDatabase) {
				// Check if version so we can also see if we allow an update here.
				String botVersion = DirectDatabaseMigrationService.getBotVersion();
				// A stored version that differs from this one triggers a named backup first; e.g.
				// "2.4.1" gives the name "ptdb-2-4-1".
				if (StringUtils.isNotBlank(botVersion) && !botVersion.equalsIgnoreCase(Application.version)) {
					Util.backupDatabaseTo(Application.dbName, Application.dbName + "-" + botVersion.replace(".", "-"), "upgrade-backup", 5);
				}
				// Compares this version's first three characters with the stored version's start;
				// a stored version containing "2.4" also passes. Example: version "2.5.3" with
				// stored "2.5.0" passes on "2.5", stored "2.3.9" fails and startServer returns
				// without starting Spring.
				if (StringUtils.isNotBlank(botVersion) && !version.equals("0.0.0") && !(botVersion.startsWith(version.substring(0, 3)) || botVersion.contains("2.4"))) {
					logger.info("You need to upgrade to the latest release of 2.4 before using this version");
					return;
				}
				// Settings are read only after migrate, from the migrated database.
				DirectDatabaseMigrationService.migrate();
				Map<ConfigKey2, String> settingEntities = DirectDatabaseMigrationService.getSettingEntities();
				// Without a LICENSE entry, port and context path are taken from AppPropertiesUtil,
				// overwriting any stored values.
				if (!settingEntities.containsKey(ConfigKey2.LICENSE)) {
					AppPropertiesUtil propertiesUtil = new AppPropertiesUtil();
					settingEntities.put(ConfigKey2.PORT, String.valueOf(propertiesUtil.getPort()));
					settingEntities.put(ConfigKey2.CONTEXT_PATH, propertiesUtil.getContextPath());
				}

				if (settingEntities.containsKey(ConfigKey2.PORT)) {
					// NumberUtils.toInt yields 0 for a null or non-numeric value, and a port of 0
					// later starts the search from 8081.
					GlobalState.port = NumberUtils.toInt(settingEntities.get(ConfigKey2.PORT));
				}
				if (settingEntities.containsKey(ConfigKey2.CONTEXT_PATH)) {
					GlobalState.contextPath = settingEntities.get(ConfigKey2.CONTEXT_PATH);
				}
				// A speed set by a marker file in main takes precedence over the stored one.
				if (GlobalState.processSpeed == null && settingEntities.containsKey(ConfigKey2.PROCESS_SPEED)) {
					GlobalState.processSpeed = Speed.parseSpeed(settingEntities.get(ConfigKey2.PROCESS_SPEED));
				}

				try {
					// Defaults the "timezone" property to GMT-0 and replaces it with a stored,
					// non-null timezone; any failure is ignored.
					System.setProperty("timezone", "GMT-0");
					if (settingEntities.containsKey(ConfigKey2.TIMEZONE) && settingEntities.get(ConfigKey2.TIMEZONE) != null) {
						System.setProperty("timezone", settingEntities.get(ConfigKey2.TIMEZONE));
					}
				} catch (Exception ignored) {
				}

				if (forceSslOff) {
					logger.info("Forcing SSL to be off");
				}

				if (!forceSslOff && settingEntities.containsKey(ConfigKey2.SSL_KEY_STORE) && StringUtils.isNotBlank(settingEntities.get(ConfigKey2.SSL_KEY_STORE))) {
					boolean keyStoreLoaded = false;
					try {
						String keyStorePath = settingEntities.get(ConfigKey2.SSL_KEY_STORE);
						String keyStoreType = settingEntities.get(ConfigKey2.SSL_KEY_STORE_TYPE);

						// PEM keystores are accepted only when defined through a .properties path.
						if (StringUtils.containsIgnoreCase(keyStoreType, "PEM") && !StringUtils.endsWithIgnoreCase(keyStorePath, ".properties")) {
							throw new Exception("When using PEM you must define it in a .properties file");
						}

						try (FileInputStream keyStoreFile = new FileInputStream(keyStorePath)) {
							KeyStore keyStore = KeyStore.getInstance(keyStoreType);
							// The keystore is loaded only as a check. Any failure here, including a
							// PEM type without a .properties path or a missing password, leaves
							// the SSL settings unset, so the server starts without SSL.
							String storePassword = settingEntities.get(ConfigKey2.SSL_KEY_STORE_PASSWORD);
							// The key password stands in when no keystore password is stored.
							String loadPassword = storePassword != null ? storePassword : settingEntities.get(ConfigKey2.SSL_KEY_PASSWORD);
							keyStore.load(keyStoreFile, loadPassword.toCharArray());
						}
						keyStoreLoaded = true;
					} catch (Exception e) {
						logger.error(e.getMessage());
						logger.error("Error loading ssl keystore. We will start without ssl");
					}
					// After a successful trial load, each stored SSL value present is copied into
					// Spring's server.ssl properties; absent entries are left to Spring's
					// defaults.
					if (keyStoreLoaded) {
						settings.put("server.ssl.key-store", settingEntities.get(ConfigKey2.SSL_KEY_STORE));
						if (settingEntities.containsKey(ConfigKey2.SSL_KEY_ALIAS)) {
							settings.put("server.ssl.key-alias", settingEntities.get(ConfigKey2.SSL_KEY_ALIAS));
						}
						if (settingEntities.containsKey(ConfigKey2.SSL_KEY_PASSWORD)) {
							settings.put("server.ssl.key-password", settingEntities.get(ConfigKey2.SSL_KEY_PASSWORD));
						}
						if (settingEntities.containsKey(ConfigKey2.SSL_KEY_STORE_PASSWORD)) {
							settings.put("server.ssl.key-store-password", settingEntities.get(ConfigKey2.SSL_KEY_STORE_PASSWORD));
						}
						if (settingEntities.containsKey(ConfigKey2.SSL_KEY_STORE_TYPE)) {
							settings.put("server.ssl.key-store-type", settingEntities.get(ConfigKey2.SSL_KEY_STORE_TYPE));
						}
					}
				}
			} else {
				// Default ports and paths because we don't have settings saved yet
				AppPropertiesUtil propertiesUtil = new AppPropertiesUtil();
				GlobalState.port = propertiesUtil.getPort();
				GlobalState.contextPath = propertiesUtil.getContextPath();
			}

			if (GlobalState.processSpeed == null) {
				// Applies when neither a marker file nor a stored setting gave a speed.
				GlobalState.processSpeed = Speed.NORMAL;
			}

			// The manager context is used only when the stored path is blank or "/".
			if ((StringUtils.isBlank(GlobalState.contextPath) || GlobalState.contextPath.equals("/")) && StringUtils.isNotBlank(managerContext)) {
				GlobalState.contextPath = managerContext;
			}

			Optional<String> contextError = GlobalState.validateContextPath(GlobalState.contextPath);
			if (contextError.isPresent()) {
				logger.error(contextError.get() + "");
				// An invalid context path falls back to "/".
				GlobalState.contextPath = "/";
			}

			// A positive value from --server.port.assign overrides any stored or default port and
			// marks it as forced.
			if (port > 0) {
				GlobalState.port = port;
				GlobalState.forcePort = true;
			}
			try {
				boolean newPortFound = false;
				// With forcenew, a current port that is free is kept; otherwise, or when the port
				// is 0, ports from 8081 are scanned, 100 candidates with forcenew and 20 without,
				// taking the first free one. Example: 8081 busy and 8082 free gives 8082; if none
				// is free the port stays unchanged.
				if (GlobalState.port > 0 && forceNewPort) {
					Optional portCheck = GlobalState.checkPortInUse("0.0.0.0", GlobalState.port);
					if (!portCheck.isPresent()) {
						newPortFound = true;
					}
				}

				if (GlobalState.port == 0 || (!newPortFound && forceNewPort)) {
					int portRange = 0;
					if (forceNewPort) {
						portRange = 100;
					} else {
						portRange = 20;
					}
					for (int i = 0; i < portRange; i++) {
						Optional portCheck = GlobalState.checkPortInUse("0.0.0.0", 8081 + i);
						if (!portCheck.isPresent()) {
							GlobalState.port = 8081 + i;
							break;
						}
					}
				}
				settings.put("spring.freemarker.template-loader-path", templateLocations);
				settings.put("spring.web.resources.static-locations", staticLocations);
				settings.put("server.port", GlobalState.port);
				settings.put("server.servlet.context-path", GlobalState.contextPath);
				// Browsers share cookies across ports on one host, so putting the port in the
				// name, e.g. JSESSIONID-PT_8081, keeps sessions of instances on different ports
				// apart.
				settings.put("server.servlet.session.cookie.name", String.format(Locale.US, "JSESSIONID-PT_%s", GlobalState.port));

				// run returns once the context has been refreshed, which includes startup;
				// allowCircularReferences lets beans with cyclic dependencies be created.
				applicationContext = new SpringApplicationBuilder().sources(Application.class).properties(settings).logStartupInfo(false).allowCircularReferences(true).run(args);

			} catch (JDBCException e) {
				// A JDBCException is only logged; startServer then returns without calling
				// System.exit.
				logger.error(e.getMessage());
			} catch (Throwable t) {
				// Walks to the deepest cause and keeps the last non-null message along the chain,
				// so a root error wrapped in Spring exceptions is logged by its own message before
				// the trace is printed and the process exits with code 0.
				Throwable exception = t;
				String message = exception.getMessage();
				while (exception.getCause() != null) {
					exception = exception.getCause();
					if (exception.getMessage() != null) {
						message = exception.getMessage();
					}
				}

				logger.error(message);

				t.printStackTrace();
				if (logger.isDebugEnabled()) {
					t.printStackTrace();
				}

				System.exit(0);
			}
		}
	}

}
