/*
 * Boots the Spring application and gates startup on a chain of checks before the trading service
 * starts. main builds a fixed property map and launches the context. While the context is built,
 * the two bean methods create the task scheduler and the Jetty container factory and keep the
 * executor and factory in fields, which shutdown later stops. startup then checks the exchange
 * setting, the config, the port, the clock and the setup status in that order, exiting the process
 * on most failures, and then starts the exchange service. After the context is running, run sends
 * optional startup notifications and registers shutdown-notification hooks.
 */
package nl.allemex.pt.application;

import com.evmero.data.map.generic.Exchange;
import com.evmero.exchange.generic.HTTPClientManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import nl.allemex.pt.controllers.AppErrorController;
import nl.allemex.pt.services.CheckSetupService;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.jetty.JettyEmbeddedServletContainerFactory;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@SpringBootApplication @Configuration @EnableScheduling @EnableAsync @ComponentScan(basePackages = { "nl.allemex.pt" }) public class Application implements CommandLineRunner {

    private static final Logger logger = LogManager.getLogger(Application.class);

    private String bindAddress = Util.getConfigValue("server.address", "0.0.0.0");
    // Read once when the bean is built; NumberUtils.toInt yields 0 for text that is not a number,
    // so a malformed server.threads or server.port becomes 0 rather than an error.
    private int threadCount = NumberUtils.toInt(Util.getConfigValue("server.threads", "8"));
    private int port = NumberUtils.toInt(Util.getConfigValue("server.port", "8081"));

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private CheckSetupService checkSetupService;
    @Autowired
    private TelegramService telegramService;
    @Autowired
    private DiscordService discordService;
    @Autowired
    private ConfigApi configApi;
    @Autowired
    private Util util;

    private String version = Util.getVersion();

    // Static so code outside Spring beans can reach them; args is set before the context starts,
    // applicationContext only once run returns.
    public static ApplicationContext applicationContext;
    public static String[] args;

    private static Map<String, Object> overrideProperties;

    // Assigned by the taskScheduler and servletContainer bean methods during context creation and
    // read by shutdown.
    private ScheduledExecutorService scheduledExecutor;

    private TrackingJettyContainerFactory containerFactory;

    @PostConstruct
    public void startup() {
        logger.info("PT Version: {}", this.version);

        String javaVersion = System.getProperty("java.version");
        logger.info("Java Version: {}", javaVersion);

        try {
            // valueOf throws for any name that is not an Exchange constant; any exception here
            // logs the valid names and exits.
            Exchange.valueOf(Util.getConfigValue("trading.exchange"));
        } catch (Exception e) {
            String exchanges = Arrays.stream(Exchange.values()).map(Enum::name).collect(Collectors.joining(","));
            logger.error("Please use one of the following values in trading.exchange (application.properties). {}", exchanges);
            System.exit(0);
        }

        util.loadAndMigrate();

        InetAddress inetAddress = null;

        try {
            // With the wildcard address inetAddress stays null. An address that cannot be resolved
            // throws before resetClients, so the clients are not reset and startup continues after
            // the error is logged.
            if (!StringUtils.equalsIgnoreCase(bindAddress, "0.0.0.0")) {
                inetAddress = InetAddress.getByName(bindAddress);
            }

            // reset the http clients with the configured timeout and local address
            HTTPClientManager.resetClients(NumberUtils.toInt(Util.getConfigValue("connection.timeout", "90")), inetAddress);
        } catch (UnknownHostException uhe) {
            logger.error("You provided an incorrect IP address for server.address");
        }

        // validateConfig returns a message only when the config is invalid; that message is logged
        // and the process exits.
        Optional<String> validationError = configApi.validateConfig(false);
        if (validationError.isPresent()) {
            logger.error(validationError.get());
            System.exit(0);
        }

        if (!isPortFree(bindAddress, port)) {
            logger.error("Port {} is in use, close the program using this port or try setting server.port (application.properties) to a different port.", port);
            System.exit(0);
        }

        // The timestamp is read as epoch seconds by isTimeInSync; a value of 0 skips the check.
        if (!isTimeInSync(configApi.getTimestamp())) {
            logger.error("Your system clock and timezone are not correct; fix this before you can continue");
            System.exit(0);
        }

        util.loadAllConfigs();

        evmeRoService.start(true, inetAddress);

        // Every setup entry must contain "Looking good"; the first entry that does not is logged
        // with its key and problem text, and the process exits.
        checkSetupService.getSetupStatus().forEach((k, v) -> {
            if (!v.contains("Looking good")) {
                logger.error("Please fix your {}", k);
                logger.error("Problem: {}", v);

                System.exit(0);
            }

        });

        // "not-found" marks that no config is selected yet; startup continues so the browser setup
        // can finish.
        if(ConfigApi.getSelectedConfig().equalsIgnoreCase("not-found")) {
            logger.info("Please finish the setup process in your browser");
        }
    }

    @PreDestroy
    public void shutdown() throws InterruptedException {

        logger.info("trying to shutdown...");

        // currentContainer is null until the factory has built a container.
        if (containerFactory.currentContainer() != null) {
            logger.info("trying to shutdown servletContainer...");
            containerFactory.currentContainer().stop();
        }

        // shutdown() stops new tasks from being accepted without waiting for running ones; the
        // loop issues it again every 500 ms until isShutdown reports true.
        if (scheduledExecutor != null) {
            do {
                logger.info("trying to shutdown scheduledExecutor...");
                scheduledExecutor.shutdown();
                Thread.sleep(500);
            } while (!scheduledExecutor.isShutdown());
        }

    }

    public static void main(String[] args) {

        // SpringApplicationBuilder.properties registers these as default properties, so other
        // property sources such as application.properties take precedence over them.
        overrideProperties = new HashMap<>();
        overrideProperties.put("server.port", Util.getConfigValue("server.port", "8081"));
        // The cookie name carries the port, for example "8081" gives JSESSIONID-PT_8081, so
        // instances on different ports of one host keep separate session cookies.
        overrideProperties.put("server.session.cookie.name", String.format("JSESSIONID-PT_%s", Util.getConfigValue("server.port", "8081")));
        overrideProperties.put("server.session.cookie.http-only", true);
        // Seven days is 604800 seconds, used for both the cookie max age and the session timeout.
        overrideProperties.put("server.session.cookie.max-age", TimeUnit.DAYS.toSeconds(7));
        overrideProperties.put("server.session.timeout", TimeUnit.DAYS.toSeconds(7));
        overrideProperties.put("server.session.persistent", true);
        overrideProperties.put("server.jetty.max-threads", 2);
        overrideProperties.put("spring.config.location", "classpath:application.properties");
        overrideProperties.put("spring.profiles.active", "live");
        overrideProperties.put("spring.freemarker.prefer-file-system-access", true);
        // The ./ext-resources file locations come first, so files there are found before the
        // classpath copies.
        overrideProperties.put("spring.freemarker.template-loader-path", "file:./ext-resources/templates/, classpath:/templates");
        overrideProperties.put("spring.resources.static-locations", "file:./ext-resources/static/, classpath:/META-INF/resources/,classpath:/resources/,classpath:/static/,classpath:/public/");
        overrideProperties.put("server.compression.enabled", true);
        overrideProperties.put("server.compression.mime-types", "application/json,application/xml,text/html,text/xml,text/plain");
        overrideProperties.put("server.contextPath", Util.getConfigValue("server.context_path", ""));

        Application.args = args;

        try {
            applicationContext = new SpringApplicationBuilder().sources(Application.class).properties(overrideProperties).logStartupInfo(false).run(args);
        } catch (Throwable e) {
            // Walks the cause chain and keeps the deepest non-null message; for example a wrapper
            // caused by "Address already in use", whose own cause has no message, logs "Address
            // already in use". The process then exits with status 0.
            Throwable rootThrowable = e;
            String errorMessage = rootThrowable.getMessage();
            while (rootThrowable.getCause() != null) {
                rootThrowable = rootThrowable.getCause();
                if (rootThrowable.getMessage() != null) {
                    errorMessage = rootThrowable.getMessage();
                }
            }

            logger.error(errorMessage);
            System.exit(0);
        }
    }

    @Bean
    public TaskScheduler taskScheduler() {
        // The pool size comes from server.threads, default 8; the executor is kept so shutdown can
        // stop it.
        scheduledExecutor = Executors.newScheduledThreadPool(threadCount);
        return new ConcurrentTaskScheduler(scheduledExecutor);
    }

    @Bean
    public EmbeddedServletContainerFactory servletContainer() {
        containerFactory = new TrackingJettyContainerFactory();
        // Runs against the Jetty Server when the container is built: 10 to 100 worker threads with
        // a 5000 ms idle timeout, and a maxFormContentSize of -1, which Jetty treats as no limit
        // on form body size.
        containerFactory.addServerCustomizers(server -> {
            QueuedThreadPool threadPool = server.getBean(QueuedThreadPool.class);
            threadPool.setMinThreads(10);
            threadPool.setMaxThreads(100);
            threadPool.setIdleTimeout(5000);

            server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", "-1");
        });

        try {
            // If the address cannot be resolved, the error is logged and the factory is returned
            // without an address.
            containerFactory.setAddress(InetAddress.getByName(bindAddress));
        } catch (UnknownHostException uhe) {
            logger.error("Incorrect address provided");
        }

        return containerFactory;
    }

    // A successful connection means something already accepts on that address and port, so the
    // port counts as taken; any IOException, including a refused connection, counts as free.
    // try-with-resources closes the probe socket.
    private static boolean isPortFree(String serverAddress, int port) {
        try (Socket ignored = new Socket(InetAddress.getByName(serverAddress), port)) {
            return false;
        } catch (IOException ignored) {
            return true;
        }
    }

    @Bean
    public AppErrorController appErrorController() {
        return new AppErrorController();
    }

    @Override
    public void run(String... args) {
        if (Boolean.parseBoolean(Util.getConfigValue("telegram.startup_notification"))) {
            telegramService.sendMessage(String.format("EvmeRo Bot v%s started!", version));
        }

        if (Boolean.parseBoolean(Util.getConfigValue("discord.startup_notification"))) {
            discordService.sendMessage(String.format("EvmeRo Bot v%s started!", version));
        }

        // Each hook runs in its own thread when the JVM exits, and the JVM fixes no order among
        // hooks.
        if (Boolean.parseBoolean(Util.getConfigValue("telegram.shutdown_notification"))) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> telegramService.sendMessage("EvmeRo Bot shutting down!")));
        }

        if (Boolean.parseBoolean(Util.getConfigValue("discord.shutdown_notification"))) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> discordService.sendMessage(String.format("EvmeRo Bot v%s shutting down!", version))));
        }
    }

    // Remembers the last container it created so shutdown can stop it.
    private static class TrackingJettyContainerFactory extends JettyEmbeddedServletContainerFactory {
        private EmbeddedServletContainer container;

        @Override
        public EmbeddedServletContainer getEmbeddedServletContainer(ServletContextInitializer... initializers) {
            container = super.getEmbeddedServletContainer(initializers);
            return container;
        }

        public EmbeddedServletContainer currentContainer() {
            return container;
        }
    }

    // Example: an internet time of 1000 and a local time of 1250 differ by 250 s, which passes; at
    // 1300 the difference is 300 s and fails. A timestamp of 0 or any exception counts as in sync.
    private static boolean isTimeInSync(long timestamp) {
        try {
            if (timestamp == 0) {
                return true;
            }

            LocalDateTime internetTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.of("UTC"));
            LocalDateTime localTime = LocalDateTime.now(ZoneId.of("UTC"));

            long difference = Math.abs(Duration.between(internetTime, localTime).getSeconds());

            boolean valid = difference < 300L;

            if (!valid) {
                logger.info("Internet Time: {}, Your time {}", internetTime, localTime);
            }
            return valid;

        } catch (Exception ex) {
            return true;
        }
    }
}
