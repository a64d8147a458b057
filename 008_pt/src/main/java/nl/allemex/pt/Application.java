/*
 * Boots a Spring Boot web application. main checks for an Xmx JVM argument, builds the property
 * overrides and picks the database in configureDatabase, then starts the context. It boots again
 * when the root cause of a failure is a PtException. After injection, startup checks the exchange
 * setting, authentication, port, clock and setup status, calling System.exit(0) when a check
 * fails, and then starts the bot service. run sends the startup notices and registers the shutdown
 * ones. shutdown2 sets the stopping flag and stops the Jetty container kept by the tracking
 * factory, then the scheduler; configOverrides and dbName are static state shared by main,
 * configureDatabase and getDbName.
 */
package nl.allemex.pt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.generic.HTTPClientManager;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.allemex.pt.errors.PtException;
import nl.allemex.pt.controllers.AppErrorController;
import nl.allemex.pt.services.CheckSetupService;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.services.data.DirectDatabaseMigrationService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.DatabaseStatus;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.juli.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.status.StatusListener;
import org.apache.logging.log4j.status.StatusLogger;
import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.hibernate.JDBCException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.jetty.JettyEmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableJpaRepositories(basePackages = "nl.allemex.pt.repositories")
@Configuration
@EnableScheduling
@EnableAsync
@EnableRetry
@ComponentScan(basePackages = {"nl.allemex.pt"})
@EntityScan(basePackages = "nl.allemex.pt.entities")
public class Application implements CommandLineRunner
{
	private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(Application.class);

	private String serverAddress = Util.getApplicationValueOrDefault("server.address", "0.0.0.0");
	// A missing server.port defaults to 8081, as in main. NumberUtils.toInt returns 0 when the
	// value is not a number, so the port check then tests port 0.
	private int serverPort = NumberUtils.toInt(Util.getApplicationValueOrDefault("server.port", "8081"));

	@Autowired
	private EvmeRoService	evmeRoService;
	@Autowired
	private CheckSetupService		checkSetupService;
	@Autowired
	private TelegramService			telegramService;
    @Autowired
    private DiscordService			discordService;

	@Autowired
	private ConfigApi	configApi;
	@Autowired
	private Util	util;
	@Autowired
	private ApiUtil	apiUtil;

	// Compared with 0.0.0 in the static block; any other value turns off log4j's status logger
	// output.
	private static String	version = Util.getVersion();

	// Set when SpringApplicationBuilder.run returns in main; stays null while booting or after a
	// failed boot.
	public static ApplicationContext	applicationContext;
	public static String[]				args;

	// Created in main and extended by configureDatabase before every boot attempt. The whole map
	// is passed to Spring as properties, so its entries decide the datasource and server settings.
	private static Map<String, Object> configOverrides;
	// Set by configureDatabase to ptdb or ptdb.mv; the .mv suffix is what later checks use to tell
	// the H2 path from SQLite.
	private static String dbName;

	// Cast to ScheduledExecutorService in shutdown2, so the injected scheduler has to implement
	// that interface.
	@Autowired
	private TaskScheduler scheduledExecutor;

	// Assigned by the servletContainer bean method; shutdown2 reads it to reach the running
	// container.
	private TrackingJettyContainerFactory servletContainerFactory;

	// Runs once at class load, before main, so logger levels are set before Spring starts.
	static
	{
		LogFactory.getLog(ConnectionPool.class);
		Logger.getLogger(ConnectionPool.class.getName()).setLevel(Level.OFF);

		if(!version.equals("0.0.0"))
		{
			try
			{
				// remove startup listeners of log4j
				StatusLogger.getLogger().setLevel(org.apache.logging.log4j.Level.OFF);
				for(StatusListener listener : StatusLogger.getLogger().getListeners())
				{
					StatusLogger.getLogger().removeListener(listener);
				}
			}
			catch(Exception e)
			{
				// just in case something goes wrong...
			}
		}

		Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.FINE);
	}

	// Spring calls this after injection. Checks run in a fixed order, and each failed check ends
	// the process with exit code 0, so later steps such as evmeRoService.start never run.
	@PostConstruct
	public void startup() throws Exception
	{
		logger.info("PT Version: {}", version);
		String javaVersion = System.getProperty("java.version");
		logger.info("Java Version: {}", javaVersion);

		try
		{
			// validate if trading.exchange is set correctly
			Exchange.valueOf(Util.getApplicationValue("trading.exchange"));
		}
		catch(Exception e)
		{
			// Joins every Exchange constant with commas so the error lists the accepted values.
			String exchangeList = Arrays.stream(Exchange.values()).map(Enum::name).collect(Collectors.joining(","));
			logger.error("Please use one of the following values in trading.exchange (application.properties). {}", exchangeList);
			System.exit(0);
		}

		util.migrate();

		InetAddress inetAddress = null;

		try
		{
			if(StringUtils.isBlank(serverAddress))
				serverAddress = "0.0.0.0";
			// For the wildcard address inetAddress stays null, and that null is also passed to
			// evmeRoService.start.
			if(!StringUtils.equalsIgnoreCase(serverAddress, "0.0.0.0"))
				inetAddress = InetAddress.getByName(serverAddress);

			// connection.timeout defaults to 90, and a non-numeric value becomes 0 through
			// NumberUtils.toInt. The HTTP clients get the resolved address, or null for the
			// wildcard.
			HTTPClientManager.resetClients(NumberUtils.toInt(Util.getApplicationValueOrDefault("connection.timeout", "90")), inetAddress);
		}
		catch (UnknownHostException e)
		{
			// Only logged; startup goes on with inetAddress still null.
			logger.error("You provided an incorrect IP address for server.address");
		}

		// An empty Optional means authentication passed; a present value is the message to show
		// before exiting.
		Optional<String> error = configApi.authenticate(false);
		if(error.isPresent())
		{
			logger.error(error.get());
			System.exit(0);
		}

		// isPortAvailable reports false only when a client connection to the port succeeds,
		// meaning another process already listens there.
		if(!isPortAvailable(serverAddress, serverPort))
		{
			logger.error("Port {} is in use, close the program using this port or try setting server.port (application.properties) to a different port.", serverPort);
			System.exit(0);
		}

		// A timestamp of 0 counts as accurate, so only a non-zero value from configApi can stop
		// startup here.
		if(!isClockAccurate(configApi.getTimestamp()))
		{
			logger.error("Your system clock and timezone are not correct; fix this before you can continue");
			System.exit(0);
		}

		if(EvmeRoService.getActiveExchange().equals(Exchange.BITMEX) && EvmeRoService.isTestMode())
		{
			logger.error("You cannot use test mode with Bitmex. Please use the testnet instead");
			System.exit(0);
		}

		// The header and loop run only when there is more than one product, and products whose
		// type is not SIGNAL are skipped.
		if(ConfigApi.getMyProducts().size() > 1)
		{
			logger.info("Active signal vouchers:");
			for (JsonElement jsonElement : ConfigApi.getMyProducts())
			{
				JsonObject myProduct = jsonElement.getAsJsonObject();
				if(!myProduct.get("type").getAsString().equalsIgnoreCase("SIGNAL"))
					continue;

				String name = myProduct.get("name").getAsString();
				long expirationDate = myProduct.get("expirationDate").getAsLong();

				final String signal = name;
				int forcedTimeZoneOffsetSeconds = Util.getTimeZoneOffset();
				// expirationDate is epoch seconds in UTC, shifted to the offset from
				// Util.getTimeZoneOffset. For example, 0 with offset 3600 becomes
				// 1970-01-01T01:00+01:00.
				OffsetDateTime dateTime = LocalDateTime.ofEpochSecond(expirationDate, 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(forcedTimeZoneOffsetSeconds));
				final String message = signal + " --- Expires on: " + dateTime.format(Util.getDateFormatter());

				logger.info(message);
			}
		}

		apiUtil.init();

		// Receives null for the wildcard address or for an address that failed to resolve.
		evmeRoService.start(true, inetAddress);

		// Each entry maps a setup item to a status text. The first text without Looking good, in
		// the map's iteration order, ends the process.
		checkSetupService.getSetupStatus().forEach((k,v) ->
		{
			if(!v.contains("Looking good"))
			{
				logger.error("Please fix your {}", k);
				logger.error("Problem: {}", v);
				System.exit(0);
			}
		});

		// Only informational: startup continues so the setup can be finished in the browser.
		if(ConfigApi.getSelectedConfig().equalsIgnoreCase("not-found"))
		{
			logger.info("Please finish the setup process in your browser");
		}
	}

	// Runs when the context closes. It sets the stopping flag and waits 5 seconds before stopping
	// the web container and the scheduler.
	@PreDestroy
	public void shutdown2() throws InterruptedException
	{
		logger.info("trying to shutdown...");

		EvmeRoService.setStoppingBot(true);
		Thread.sleep(5000);

		// getContainer stays null if the factory never created a container.
		if (servletContainerFactory.getContainer() != null)
		{
			logger.info("trying to shutdown servletContainer...");
			servletContainerFactory.getContainer().stop();
		}

		if (scheduledExecutor != null)
		{
			// shutdown is called again every 500 ms until isShutdown reports true.
			do
			{
				logger.info("trying to shutdown scheduledExecutor...");
				((ScheduledExecutorService) scheduledExecutor).shutdown();
				Thread.sleep(500);
			}
			while (!((ScheduledExecutorService) scheduledExecutor).isShutdown());
		}
	}

	public static void main(String[] args)
	{
		// Checks the JVM input arguments for Xmx; without one it prints start instructions and
		// exits before any Spring work.
		if(!ManagementFactory.getRuntimeMXBean().getInputArguments().stream().anyMatch(s -> s.contains("Xmx")))
		{
			logger.error("Windows: Please copy Run-EvmeRo.cmd from the zip file too");
			logger.error("Linux/Mac: Please copy pm2-EvmeRo.json from the zip and update your pm2 script");
			logger.error("Other: Please start the bot by specifying at least an -Xmx and -Xms value");
			System.exit(0);
		}

		configOverrides = new HashMap<>();
		// server.port defaults to 8081 here as well, and the same value goes into the cookie name.
		// For example, port 8081 gives JSESSIONID-PT_8081, so instances on different ports use
		// different cookie names.
		configOverrides.put("server.port", Util.getApplicationValueOrDefault("server.port", "8081"));
		configOverrides.put("server.session.cookie.name", String.format("JSESSIONID-PT_%s", Util.getApplicationValueOrDefault("server.port", "8081")));
		configOverrides.put("server.session.cookie.http-only", true);
		// Cookie max-age and session timeout are both 7 days, which is 604800 seconds.
		configOverrides.put("server.session.cookie.max-age", TimeUnit.DAYS.toSeconds(7));
		configOverrides.put("server.session.timeout", TimeUnit.DAYS.toSeconds(7));
		configOverrides.put("server.session.persistent", true);
		configOverrides.put("server.jetty.max-threads", 2);
		configOverrides.put("server.tomcat.max-threads", 2);

		configOverrides.put("spring.config.location", "classpath:application.properties");
		configOverrides.put("spring.profiles.active", "live");

		configOverrides.put("spring.freemarker.prefer-file-system-access", true);
		// The ./ext-resources folders come before the classpath locations, so files placed there
		// are found first.
		configOverrides.put("spring.freemarker.template-loader-path", "file:./ext-resources/templates/, classpath:/templates");
		configOverrides.put("spring.resources.static-locations", "file:./ext-resources/static/, classpath:/META-INF/resources/,classpath:/resources/,classpath:/static/,classpath:/public/");

		configOverrides.put("server.compression.enabled", true);
		configOverrides.put("server.compression.mime-types", "application/json,application/xml,text/html,text/xml,text/plain");

		configOverrides.put("server.contextPath", Util.getApplicationValueOrDefault("server.context_path", ""));

		// limit cached hibernate objects
		configOverrides.put("hibernate.query.plan_cache_max_size", "100");
		configOverrides.put("hibernate.query.plan_parameter_metadata_max_size", "16");
		configOverrides.put("hibernate.query.plan_cache_max_soft_references", "25");
		configOverrides.put("hibernate.query.plan_cache_max_strong_references", "500");

		Application.args = args;

		// Each pass reruns configureDatabase and the legacy migration check, so a retry sees the
		// database files as they are at that moment.
		boolean retry = true;
		while(retry)
		{
			configureDatabase();

			// configureDatabase sets the migration flag on the H2 path; when the flag is not set,
			// the legacy schema migration runs instead.
			if (!DatabaseStatus.isDoMigration())
			{
				DirectDatabaseMigrationService.migrateLegacySchema();
			}

			// Cleared before booting so that only the PtException branch loops again.
			retry = false;

			try
			{
				Application.applicationContext = new SpringApplicationBuilder()
						// Booting happens here
						.sources(Application.class)
						.properties(configOverrides)
						.logStartupInfo(false)
						.run(args);
			}
			catch(JDBCException je)
			{
				// A JDBC failure is only logged; the loop ends and main returns with
				// applicationContext still null.
				logger.error(je.getMessage());
			}
			catch(Throwable t)
			{
				// Walks to the root cause and keeps the last non-null message along the chain. For
				// example, a wrapper with message A around a cause with a null message gives msg
				// A, with ex set to that cause.
				Throwable ex = t;
				String msg = ex.getMessage();
				while (ex.getCause() != null)
				{
					ex = ex.getCause();
					if (ex.getMessage() != null)
					{
						msg = ex.getMessage();
					}
				}

				// a PtException as root cause restarts the boot
				if (ex instanceof PtException)
				{
					retry = true;
					continue;
				}

				logger.error(msg);
				if (logger.isDebugEnabled())
				{
					t.printStackTrace();
				}

				// Any other failure ends the process with exit code 0 after logging the message.
				System.exit(0);
			}
		}
	}

	// The H2 file data/ptdb.mv.db is chosen only when it exists, data/ptdb.db does not exist and
	// no migration is in progress; every other case uses SQLite. An existing database is then
	// health-checked and backed up.
	private static void configureDatabase()
	{
		File mvFile = new File("data/ptdb.mv.db");
		File mvTraceFile = new File("data/ptdb.trace.db");
		File sqliteDBFile = new File("data/ptdb.db");

		dbName = "ptdb";

		if(mvFile.exists() && !sqliteDBFile.exists() && !DatabaseStatus.isMigrationInProgress())
		{
			// On connect the H2 URL creates the EVMERO schema if it is absent.
			configOverrides.put("spring.datasource.url", "jdbc:h2:retry:./data/ptdb;INIT=CREATE SCHEMA IF NOT EXISTS EVMERO;CACHE_SIZE=10240;CACHE_TYPE=SOFT_LRU");
			configOverrides.put("spring.datasource.username", "sa");
			configOverrides.put("spring.datasource.password", "");
			configOverrides.put("spring.datasource.driver-class-name", "org.h2.Driver");
			configOverrides.put("spring.jpa.show-sql", "false");
			configOverrides.put("spring.jpa.hibernate.ddl-auto", "none");
			configOverrides.put("spring.jpa.properties.hibernate.dialect", "org.hibernate.dialect.H2Dialect");

			dbName = "ptdb.mv";

			DatabaseStatus.setDoMigration(true);
			// back up the h2 database before migrating it
			Util.backupDatabase(dbName, "migrationBackup");
		}
		else
		{
			// SQLite with a shared cache, WAL journaling, a 60000 ms busy timeout and auto vacuum.
			configOverrides.put("spring.datasource.url", "jdbc:sqlite:file:./data/ptdb.db?cache=shared&journal_mode=WAL&busy_timeout=60000&auto_vacuum=1");
			configOverrides.put("spring.datasource.username", "");
			configOverrides.put("spring.datasource.password", "");
			configOverrides.put("spring.datasource.driver-class-name", "org.sqlite.JDBC");
			configOverrides.put("spring.jpa.show-sql", "false");
			configOverrides.put("spring.jpa.hibernate.ddl-auto", "none");

			// A missing SQLite file means a new database, so Hibernate creates the schema;
			// otherwise ddl-auto stays none.
			if(!sqliteDBFile.exists())
			{
				if (!new File("data").exists())
				{
					if (!new File("data").mkdir())
					{
						logger.error("data folder could not be created. Please create it manually");
					}
				}
				configOverrides.put("spring.jpa.hibernate.ddl-auto", "create");
			}

			configOverrides.put("spring.datasource.tomcat.max-wait", "1");

			configOverrides.put("spring.jpa.properties.hibernate.dialect", "org.hibernate.dialect.SQLiteDialect");

			// On the SQLite path, leftover H2 files are deleted; a failed delete is only logged.
			if(mvFile.exists() && !mvFile.delete())
				logger.info("old DB file could not be deleted. Please delete it manually");
			if(mvTraceFile.exists() && !mvTraceFile.delete())
				logger.info("old DB trace file could not be deleted. Please delete it manually");

			// the SQLite database is loaded, either on a fresh install or after an upgrade
			DatabaseStatus.setNewDBLoaded(true);
		}

		// The health check applies only when the chosen database's file already exists:
		// data/ptdb.db for ptdb, or data/ptdb.mv.db for ptdb.mv.
		boolean databaseCopyNeeded = false;

		if(!dbName.contains(".mv") && sqliteDBFile.exists())
		{
			databaseCopyNeeded = true;
		}
		else if(dbName.contains(".mv") && mvFile.exists())
		{
			databaseCopyNeeded = true;
		}

		// Passes true to isDatabaseHealthy for the H2 path and false for SQLite.
		if (databaseCopyNeeded && !DatabaseStatus.isMigrationInProgress() && !DirectDatabaseMigrationService.isDatabaseHealthy(dbName.contains(".mv")))
		{
			// an existing database failed the check while no migration is in progress, so PT stops
			System.exit(0);
		}

		// Every path that reaches this line makes a backup labelled backup; the H2 path has
		// already made a migrationBackup as well.
		Util.backupDatabase(dbName, "backup");
	}

	// Creates the tracking factory, sets Jetty's thread pool to 10 to 30 threads with a 5000 ms
	// idle timeout, and binds to serverAddress.
	@Bean
	public EmbeddedServletContainerFactory servletContainer()
	{
		servletContainerFactory = new TrackingJettyContainerFactory();
		servletContainerFactory.addServerCustomizers((JettyServerCustomizer) server -> {

			QueuedThreadPool threadPool = server.getBean(QueuedThreadPool.class);
			threadPool.setMinThreads(10);
			threadPool.setMaxThreads(30);
			threadPool.setIdleTimeout(5000);
			threadPool.setName("Jetty-Threads");

			// Jetty treats a negative maxFormContentSize as no limit on form content size.
			server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", "-1");
		});

		try
		{
			servletContainerFactory.setAddress(InetAddress.getByName(serverAddress));
		}
		catch (UnknownHostException e)
		{
			logger.error("Incorrect address provided");
		}

		return servletContainerFactory;
	}

	// Keeps the last container it created so shutdown2 can stop it; the field is null until Spring
	// asks for a container.
	private static class TrackingJettyContainerFactory extends JettyEmbeddedServletContainerFactory {
		private EmbeddedServletContainer container;

		@Override
		public EmbeddedServletContainer getEmbeddedServletContainer(ServletContextInitializer... initializers) {
			container = super.getEmbeddedServletContainer(initializers);
			return container;
		}

		public EmbeddedServletContainer getContainer() {
			return container;
		}
	}

	// Probes by connecting as a client, so a successful connect returns false. Any IOException
	// counts as free, including an UnknownHostException for a bad host.
	private static boolean isPortAvailable(final String host, final int port)
	{
		try (final Socket s = new Socket(InetAddress.getByName(host), port))
		{
			return false;
		}
		catch (final IOException e)
		{
			return true;
		}
	}

	@Bean
	public AppErrorController appErrorController()
	{
		return new AppErrorController();
	}

	// Runs after the context is up. Each startup_notification flag, defaulting to true, sends a
	// message, and each shutdown_notification flag registers a JVM shutdown hook that sends one.
	public void run(String... args)
	{
		String startupMessage = String.format("EvmeRo Bot v%s started!", version);

		if(Boolean.parseBoolean(Util.getApplicationValueOrDefault("telegram.startup_notification", "true")))
		{
			String msg = startupMessage;
			// Adds a bold HTML line while initial setup is pending.
			if(EvmeRoService.isInitialSetup()) msg += "\n\r<b>Bot needs your attention - open the Web UI to complete setup</b>";
			telegramService.sendMessage(msg, true);
		}

		if(Boolean.parseBoolean(Util.getApplicationValueOrDefault("discord.startup_notification", "true")))
		{
			String msg = startupMessage;
			// The same notice as the Telegram message, written with double asterisks for bold.
			if(EvmeRoService.isInitialSetup()) msg += "\n\r**Bot needs your attention - open the Web UI to complete setup**";
			discordService.sendMessage(msg, true);
		}

		if(Boolean.parseBoolean(Util.getApplicationValueOrDefault("telegram.shutdown_notification", "true")))
			Runtime.getRuntime().addShutdownHook(new Thread(() -> telegramService.sendMessage("EvmeRo Bot shutting down!", true)));

		if(Boolean.parseBoolean(Util.getApplicationValueOrDefault("discord.shutdown_notification", "true")))
			Runtime.getRuntime().addShutdownHook(new Thread(() -> discordService.sendMessage(String.format("EvmeRo Bot v%s shutting down!", version), true)));
	}

	// Compares an epoch-seconds timestamp with the current UTC time and accepts a gap under 300
	// seconds, so 299 s passes and 300 s fails. A timestamp of 0 and any exception both count as
	// accurate.
	private static boolean isClockAccurate(long timestamp)
	{
		if(timestamp == 0)
			return true;

		try {
			LocalDateTime exchangeTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.of("UTC"));
			LocalDateTime localTime = LocalDateTime.now(ZoneId.of("UTC"));
			boolean timeAccurate = Math.abs(Duration.between(exchangeTime, localTime).getSeconds()) < 300;
			if(!timeAccurate) {
				logger.info("Internet Time: {}, Your time {}", exchangeTime, localTime);
			}
			return timeAccurate;
		}
		catch(Exception e) {
			logger.info(e);
		}

		return true;
	}

	// Null until configureDatabase has run.
	public static String getDbName()
	{
		return dbName;
	}
}
