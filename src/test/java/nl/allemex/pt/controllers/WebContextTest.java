package nl.allemex.pt.controllers;

import com.evmero.data.core.Exchanges;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.time.LocalDateTime;

import nl.allemex.pt.Application;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.UserRole;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Every component of the program (controllers, interceptors, services, repositories) on a SQLite
 * file of its own, with the settings Application.main gives them. Application itself stays out:
 * its start checks and its scheduled tasks are not the jobs under test, and its stop marks the
 * shared state as stopping. The licence server address is a closed local port, so every licence
 * call fails as it does without the server. Each test starts behind the licence check: no setup
 * step pending, an admin password stored and the terms accepted, as the program's own state
 * holders leave it.
 */
@SpringBootTest(classes = WebContextTest.Web.class, properties = {
        "spring.datasource.url=jdbc:sqlite:file:./data/web-test.db?cache=shared&journal_mode=WAL&busy_timeout=60000",
        "spring.datasource.driver-class-name=org.sqlite.JDBC",
        "spring.jpa.properties.hibernate.dialect=nl.allemex.pt.d.a",
        "spring.jpa.hibernate.ddl-auto=create",
        "spring.main.allow-circular-references=true",
        "server.config_base_url=http://127.0.0.1:9/azurewebsites.net"})
@AutoConfigureMockMvc
abstract class WebContextTest {

    protected static final String ADMIN_PASSWORD = "admin-pass";
    // The context sets the shared exchange from its settings; the other tests get it back as found.
    private static final Exchanges EXCHANGE_BEFORE = GlobalState.exchange;

    // What Application.main sets before it starts the context: the data folder and a free port.
    static {
        new File("data").mkdirs();
        try (ServerSocket socket = new ServerSocket(0)) {
            GlobalState.port = socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GlobalState.contextPath = "/";
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @ComponentScan(basePackages = "nl.allemex.pt", excludeFilters = {
            @ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
            @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = Application.class)})
    @EnableJpaRepositories(basePackages = "nl.allemex.pt.repositories")
    @EntityScan(basePackages = "nl.allemex.pt.entities")
    @EnableAsync
    @EnableRetry
    static class Web {
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected AppPropertiesUtil appPropertiesUtil;
    @Autowired
    protected RepositoryService repositoryService;
    @Autowired
    protected Util util;

    @BeforeEach
    void behindLicenceCheck() throws Exception {
        if (repositoryService.getGeneralData() == null) {
            util.upgradeDatabase();
        }
        GlobalState.exchange = Exchanges.getEnum(appPropertiesUtil.getExchange());
        GlobalState.licenseInfo = new LicenseInfo();
        appPropertiesUtil.setTermsVersion(1);
        appPropertiesUtil.saveAll();
        GeneralDataEntity generalData = repositoryService.getGeneralData();
        generalData.setPassword(util.hashValue(ADMIN_PASSWORD));
        repositoryService.saveGeneralData(generalData);
    }

    @AfterEach
    void clearSessionState() {
        GlobalState.doLicenseSetup = false;
        GlobalState.doConfigSetup = false;
        GlobalState.licenseInfo = null;
        GlobalState.failedAttempts = 0;
        GlobalState.timeout = LocalDateTime.MIN;
        GlobalState.exchange = EXCHANGE_BEFORE;
    }

    protected static MockHttpSession adminSession() {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("sessionType", UserRole.ADMIN);
        return session;
    }
}
