package nl.allemex.pt.strategyrunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.Mockito.when;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import nl.allemex.pt.bot.strategy.helper.StrategyCalculations;
import nl.allemex.pt.bot.strategy.helper.StrategyReader;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.schedules.TradingScheduledTasks;
import nl.allemex.pt.services.ActionService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TradingProcessorService;
import nl.allemex.pt.services.data.DatabaseMigrationService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The trading loop on the simulated exchange of the stand-in library, with the real services on a
 * new SQLite database: the buy runner, the order processor and the sell runner.
 */
@DataJpaTest(properties = "spring.main.allow-circular-references=true")
@AutoConfigureTestDatabase(replace = AutoConfigureTestDatabase.Replace.NONE)
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class TradingCycleTest {

    private static final String PAIR = "ETHUSDT";
    private static final String DCA_PAIR = "LTCUSDT";
    private static final String TEST_PAIR = "LINKUSDT";
    private static final Path DATABASE = createDatabaseFile();

    static {
        // The services read the exchange when they are created.
        GlobalState.exchange = Exchanges.BINANCE;
    }

    @SpringBootConfiguration
    @EntityScan("nl.allemex.pt.entities")
    @EnableJpaRepositories("nl.allemex.pt.repositories")
    @Import({RepositoryService.class, EvmeRoService.class, StrategyReader.class, StrategyCalculations.class, StrategyRunnerHelper.class,
        TrailingHelper.class, StrategiesLoopRunner.class, NormalStrategyRunner.class, GainStrategyRunner.class, DCAStrategyRunner.class,
        TradingProcessorService.class, ActionService.class, Util.class})
    static class Trading {
    }

    @MockBean
    private AppPropertiesUtil appPropertiesUtil;
    @MockBean
    private MessagingService messagingService;
    @MockBean
    private DatabaseMigrationService databaseMigrationService;

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private NormalStrategyRunner normalStrategyRunner;
    @Autowired
    private GainStrategyRunner gainStrategyRunner;
    @Autowired
    private DCAStrategyRunner dcaStrategyRunner;
    @Autowired
    private TradingProcessorService tradingProcessorService;

    @DynamicPropertySource
    static void sqlite(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + DATABASE);
        registry.add("spring.datasource.driver-class-name", () -> "org.sqlite.JDBC");
        registry.add("spring.jpa.properties.hibernate.dialect", () -> "nl.allemex.pt.d.a");
        registry.add("spring.jpa.hibernate.ddl-auto", () -> "create");
    }

    @BeforeEach
    void setUp() {
        String key = "trading-" + UUID.randomUUID();
        System.setProperty("exchange.sim.accounts", System.getProperty("exchange.sim.accounts", "demo-key:demo-secret") + "," + key + ":trading-secret");
        when(appPropertiesUtil.getApiKey()).thenReturn(key);
        when(appPropertiesUtil.getApiSecret()).thenReturn("trading-secret");
        when(appPropertiesUtil.isGlobalTradingEnabled()).thenReturn(true);
        when(appPropertiesUtil.getBuyOrderTypeOrTime()).thenReturn(PTOrderTypeOrTime.MARKET);
        when(appPropertiesUtil.getSellOrderTypeOrTime()).thenReturn(PTOrderTypeOrTime.MARKET);
        settings(ConfigSection.PAIRS, Map.of("MARKET", "USDT", "ETH_TRADING_ENABLED", "true",
            "DEFAULT_INITIAL_COST", "50", "DEFAULT_A_BUY_STRATEGY", "FIXEDPRICE", "DEFAULT_A_BUY_VALUE", "0",
            "DEFAULT_A_SELL_STRATEGY", "GAIN", "DEFAULT_A_SELL_VALUE", "-100"));
        settings(ConfigSection.DCA, Map.of());
        settings(ConfigSection.INDICATORS, Map.of("FIXEDPRICE_source", "ASK"));
        // Blocks the other test left on its pairs (five seconds after each processed order).
        StrategyRunnerHelper.clearBlockedCurrencies();
        evmeRoService.initialize(true);
    }

    @Test
    void aTriggeredBuyStrategyOpensAPositionThatASellRuleClosesWithItsProfit() {
        normalStrategyRunner.checkBuyStrategy();
        tradingProcessorService.processPendingOrders();

        List<PositionHistoryEntity> buys = repositoryService.getHistory(HistoryType.BUY_HISTORY, PAIR);
        assertThat(buys).hasSize(1);
        assertThat(evmeRoService.getCompleteBalances().get("ETH").getAvailable()).isPositive();

        // The processed buy blocks the pair for five seconds; the next sell pass comes after it.
        StrategyRunnerHelper.clearBlockedCurrencies();
        // The trading task stores the exchange trades of a pair before its position can be priced.
        evmeRoService.retrieveTradeHistory(PAIR, true, false);
        // The runners pass only the pairs of the active market: ETHBTC, priced on the ETH held, would
        // wait in the trade-history queue for fills that never come.
        dcaStrategyRunner.runDcaStrategies();
        assertThat(TradingScheduledTasks.getTradeHistoryToRetrieve()).allMatch(pair -> pair.endsWith("USDT"));
        gainStrategyRunner.runGainStrategies();
        tradingProcessorService.processPendingOrders();

        List<PositionHistoryEntity> sells = repositoryService.getHistory(HistoryType.SELL_HISTORY, PAIR);
        assertThat(sells).hasSize(1);
        PositionHistoryEntity sold = sells.get(0);
        // The profit of the sell decision is kept while it is within 0.1 of the profit at the fill
        // price.
        double atFill = StrategyRunnerHelper.calculateProfitPercent(sold.getAvgPrice(), sold.getCurrentPrice(), sold.getFee(), 1);
        assertThat(sold.getProfit()).isNotZero().isCloseTo(atFill, within(0.1));
        assertThat(evmeRoService.getCompleteBalances().get("ETH").getAvailable()).isZero();
    }

    @Test
    void inTestModeTheCycleTradesOnTheTestBalanceAndLeavesTheAccountAlone() {
        when(appPropertiesUtil.isTestMode()).thenReturn(true);
        when(appPropertiesUtil.getStartBalance()).thenReturn(500D);
        settings(ConfigSection.PAIRS, Map.of("MARKET", "USDT", "LINK_TRADING_ENABLED", "true",
            "DEFAULT_INITIAL_COST", "50", "DEFAULT_A_BUY_STRATEGY", "FIXEDPRICE", "DEFAULT_A_BUY_VALUE", "0",
            "DEFAULT_A_SELL_STRATEGY", "GAIN", "DEFAULT_A_SELL_VALUE", "-100"));
        evmeRoService.initialize(true);
        try {
            normalStrategyRunner.checkBuyStrategy();
            tradingProcessorService.processPendingOrders();
            assertThat(evmeRoService.getCompleteBalances().get("LINK").getAvailable()).isPositive();
            assertThat(evmeRoService.getCompleteBalances().get("USDT").getAvailable().doubleValue()).isCloseTo(450, within(0.2));

            StrategyRunnerHelper.clearBlockedCurrencies();
            gainStrategyRunner.runGainStrategies();
            tradingProcessorService.processPendingOrders();

            // Besides the fills the history holds the empty marker trade of a new test-mode position.
            assertThat(repositoryService.getTestModeTradeHistory(TEST_PAIR)).filteredOn(t -> t.getAmount() > 0)
                .extracting(t -> t.getType()).containsExactlyInAnyOrder("buy", "sell");
            assertThat(repositoryService.getHistory(HistoryType.SELL_HISTORY, TEST_PAIR)).hasSize(1);
            assertThat(evmeRoService.getCompleteBalances().get("LINK").getAvailable()).isZero();
        } finally {
            EvmeRoService.setTestMode(false);
        }
        // The exchange account itself never traded.
        when(appPropertiesUtil.isTestMode()).thenReturn(false);
        evmeRoService.initialize(true);
        assertThat(evmeRoService.getCompleteBalances().get("USDT").getAvailable()).isEqualByComparingTo("1000");
    }

    @Test
    void theDcaRunnerBuysMoreOnceThePriceFellBelowTheAverage() throws InterruptedException {
        settings(ConfigSection.PAIRS, Map.of("MARKET", "USDT", "LTC_TRADING_ENABLED", "true", "LTC_DCA_ENABLED", "true",
            "DEFAULT_INITIAL_COST", "50", "DEFAULT_A_BUY_STRATEGY", "FIXEDPRICE", "DEFAULT_A_BUY_VALUE", "0"));
        // A DCA buy once the ask is 0.05 % below the average price.
        settings(ConfigSection.DCA, Map.of("DEFAULT_DCA_MAX_BUY_TIMES", "2", "DEFAULT_DCA_BUY_PERCENTAGE", "100",
            "DEFAULT_DCA_A_BUY_STRATEGY", "PROFITPERCENTAGE", "DEFAULT_DCA_A_BUY_VALUE", "-0.05"));
        // Another pair than the first test, so no state the other test left on its pair applies.
        normalStrategyRunner.checkBuyStrategy();
        tradingProcessorService.processPendingOrders();
        StrategyRunnerHelper.clearBlockedCurrencies();
        evmeRoService.retrieveTradeHistory(DCA_PAIR, true, false);

        // The 15 seconds of double-buy protection after the first buy pass without a read, so the price
        // stays near the first buy's; then the simulated price walks on every read, and the runner
        // passes until it has fallen far enough.
        Thread.sleep(15_000);
        List<PositionHistoryEntity> dcaBuys = List.of();
        long deadline = System.currentTimeMillis() + 90_000;
        while (dcaBuys.isEmpty() && System.currentTimeMillis() < deadline) {
            // Ticker refresh of the scheduled task.
            evmeRoService.getTickerScheduled();
            dcaStrategyRunner.runDcaStrategies();
            tradingProcessorService.processPendingOrders();
            dcaBuys = repositoryService.getHistory(HistoryType.BUY_HISTORY, DCA_PAIR).stream()
                .filter(buy -> "DCA".equals(buy.getType())).collect(Collectors.toList());
        }

        assertThat(dcaBuys).hasSize(1);
        // The rule compares the profit with the fees taken into account, so the price itself may
        // be a little above the first buy's; the profit the rule saw is below -0.05 %.
        assertThat(dcaBuys.get(0).getBuyStrategies()).filteredOn(s -> s.getName().contains("PROFITPERCENTAGE"))
            .isNotEmpty().allMatch(s -> s.getCurrentValue() <= -0.05);
        assertThat(dcaBuys.get(0).getBoughtTimes()).isEqualTo(1);
    }

    private static void settings(ConfigSection section, Map<String, String> values) {
        CaseInsensitiveProperties properties = new CaseInsensitiveProperties();
        values.forEach(properties::put);
        ConfigApi.getCachedProperties().put(section, properties);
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
}


