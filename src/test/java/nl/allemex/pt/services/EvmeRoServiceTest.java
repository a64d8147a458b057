package nl.allemex.pt.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.allemex.pt.bot.strategy.helper.StrategyReader;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.types.ActionType;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.SellMode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The hub against the simulated exchange of the stand-in library, each test on a fresh account
 * (USDT 1000, BTC 0.05).
 */
class EvmeRoServiceTest {

    private static final String PAIR = "ETHUSDT";

    private final RepositoryService repositoryService = mock(RepositoryService.class);
    private final AppPropertiesUtil appPropertiesUtil = mock(AppPropertiesUtil.class);
    private final EvmeRoService evmeRoService = new EvmeRoService();

    @BeforeEach
    void setUp() {
        String key = "hub-" + UUID.randomUUID();
        System.setProperty("exchange.sim.accounts", System.getProperty("exchange.sim.accounts", "demo-key:demo-secret") + "," + key + ":hub-secret");
        GlobalState.exchange = Exchanges.BINANCE;
        CaseInsensitiveProperties pairs = new CaseInsensitiveProperties();
        pairs.put("MARKET", "USDT");
        ConfigApi.getCachedProperties().put(ConfigSection.PAIRS, pairs);
        when(appPropertiesUtil.getApiKey()).thenReturn(key);
        when(appPropertiesUtil.getApiSecret()).thenReturn("hub-secret");
        when(appPropertiesUtil.getStartBalance()).thenReturn(500D);
        ReflectionTestUtils.setField(evmeRoService, "repositoryService", repositoryService);
        ReflectionTestUtils.setField(evmeRoService, "appPropertiesUtil", appPropertiesUtil);
        ReflectionTestUtils.setField(evmeRoService, "strategyReader", mock(StrategyReader.class));
        ReflectionTestUtils.setField(evmeRoService, "messagingService", mock(MessagingService.class));
    }

    @AfterEach
    void tearDown() {
        EvmeRoService.setTestMode(false);
    }

    @Test
    void readsTickersAndBalancesOfTheExchange() {
        evmeRoService.initialize(true);

        Ticker ticker = evmeRoService.getTickers().get(PAIR);
        assertThat(ticker.getLowestAsk()).isGreaterThan(ticker.getHighestBid());
        assertThat(ticker.getHighestBid()).isPositive();
        assertThat(evmeRoService.getAllCurrencyPairs()).contains(PAIR, "ETHBTC");
        assertThat(GlobalState.separator).isEqualTo("%c%b");

        Map<String, CompleteBalance> balances = evmeRoService.getCompleteBalances();
        assertThat(balances.get("USDT").getAvailable()).isEqualByComparingTo("1000");
        assertThat(balances.get("ETH").getAvailable()).isZero();
        assertThat(evmeRoService.getBalanceForActiveMarket()).isEqualTo(1000D);
        assertThat(EvmeRoService.getBalancesProcessed()).isTrue();
    }

    @Test
    void aBuyAndASellShowInTheBalances() {
        evmeRoService.initialize(true);
        Ticker ticker = evmeRoService.getTickers().get(PAIR);
        BigDecimal amount = EvmeRoService.calculateAmount(PAIR, 100, ticker.getLowestAsk(), BigDecimal.ZERO, ticker);

        OrderResult buy = evmeRoService.placeBuyOrder(new NewPossiblePositionEntity(), PAIR, ticker.getLowestAsk(), amount, 0, PTOrderTypeOrTime.MARKET);

        assertThat(buy.getOrderNumber()).isNotEqualTo("0");
        TradeHistory bought = buy.getResultingTrades().get(0);
        verify(repositoryService).saveOrderHistory(buy, ActionType.BUYPROCESSING, PAIR, false, PTOrderTypeOrTime.MARKET);
        evmeRoService.refreshCurrency(PAIR);
        Map<String, CompleteBalance> afterBuy = evmeRoService.getCompleteBalances();
        assertThat(afterBuy.get("ETH").getAvailable()).isEqualByComparingTo(bought.getAmount());
        assertThat(afterBuy.get("USDT").getAvailable().doubleValue())
                .isCloseTo(1000 - bought.getTotal().doubleValue() - bought.getFee().doubleValue(), within(1e-6));

        PositionEntity position = new PositionEntity();
        position.setCurrencyPair(PAIR);
        Ticker now = evmeRoService.getTickerScheduled().get(PAIR);
        OrderResult sell = evmeRoService.placeSellOrder(position, bought.getRate(), now.getHighestBid(), bought.getAmount(), false, BigDecimal.ZERO, SellMode.NORMAL, PTOrderTypeOrTime.MARKET, "");

        TradeHistory sold = sell.getResultingTrades().get(0);
        evmeRoService.refreshCurrency(PAIR);
        Map<String, CompleteBalance> afterSell = evmeRoService.getCompleteBalances();
        assertThat(afterSell.get("ETH").getAvailable()).isZero();
        assertThat(afterSell.get("USDT").getAvailable().doubleValue())
                .isCloseTo(afterBuy.get("USDT").getAvailable().doubleValue() + sold.getTotal().doubleValue() - sold.getFee().doubleValue(), within(1e-6));
    }

    @Test
    void aBuyBelowTheMinimumOrderValueIsNotPlaced() {
        evmeRoService.initialize(true);
        Ticker ticker = evmeRoService.getTickers().get(PAIR);

        OrderResult buy = evmeRoService.placeBuyOrder(new NewPossiblePositionEntity(), PAIR, ticker.getLowestAsk(), new BigDecimal("0.0001"), 0, PTOrderTypeOrTime.MARKET);

        assertThat(buy.getOrderNumber()).isEqualTo("0");
        assertThat(buy.getError()).contains("Cannot buy ETHUSDT");
        verify(repositoryService, never()).saveOrderHistory(any(), any(), anyString(), eq(false), any());
        assertThat(evmeRoService.getCompleteBalances().get("USDT").getAvailable()).isEqualByComparingTo("1000");
    }

    @Test
    void aTestModeBuyFillsFromTheStartBalanceWithoutAnExchangeOrder() {
        when(appPropertiesUtil.isTestMode()).thenReturn(true);
        Map<String, TestModeBalanceEntity> stored = new HashMap<>();
        List<TestModeTradeHistoryEntity> trades = new ArrayList<>();
        when(repositoryService.getTestModeBalance(anyString())).thenAnswer(i -> stored.get(i.getArgument(0, String.class)));
        when(repositoryService.getAllTestModeBalances()).thenAnswer(i -> new ArrayList<>(stored.values()));
        doAnswer(i -> stored.put(i.getArgument(0, TestModeBalanceEntity.class).getCurrency(), i.getArgument(0))).when(repositoryService).saveTestModeBalance(any());
        doAnswer(i -> trades.addAll(i.getArgument(0))).when(repositoryService).saveTestModeTradeHistory(any());
        when(repositoryService.getTestModeTradeHistory(PAIR)).thenReturn(trades);
        evmeRoService.initialize(true);
        Ticker ticker = evmeRoService.getTickers().get(PAIR);

        OrderResult buy = evmeRoService.placeBuyOrder(new NewPossiblePositionEntity(), PAIR, ticker.getLowestAsk(), new BigDecimal("0.05"), 0, PTOrderTypeOrTime.IOC);

        TradeHistory bought = buy.getResultingTrades().get(0);
        assertThat(buy.getOrderNumber()).startsWith("test-");
        assertThat(trades).extracting(TestModeTradeHistoryEntity::getOrderNumber).containsExactly(buy.getOrderNumber());
        evmeRoService.refreshCurrency(PAIR);
        Map<String, CompleteBalance> balances = evmeRoService.getCompleteBalances();
        // Right after the order the runner reads the coins held before it; they arrive once the
        // order processor reads the order.
        assertThat(balances.get("ETH").getAvailable()).isZero();
        assertThat(balances.get("USDT").getAvailable().doubleValue())
                .isCloseTo(500 - bought.getTotal().doubleValue() - bought.getFee().doubleValue(), within(1e-6));
        assertThat(evmeRoService.getOrder(PAIR, buy.getOrderNumber(), null, false, false, 0).getResultingTrades()).hasSize(1);
        assertThat(evmeRoService.getCompleteBalancesScheduled().get("ETH").getAvailable()).isEqualByComparingTo("0.05");
    }

    @Test
    void valuesFollowTheDirectionAndTheLeverage() {
        BigDecimal two = BigDecimal.valueOf(2);
        // 2 bought at 100: a cost of 200, worth 220 at 110 long and 180 short.
        assertThat(EvmeRoService.calculateValue(PAIR, two, BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO, false, BigDecimal.ONE)).isEqualByComparingTo("200");
        assertThat(EvmeRoService.calculateValue(PAIR, two, BigDecimal.valueOf(100), BigDecimal.valueOf(110), BigDecimal.ZERO, false, BigDecimal.ONE)).isEqualByComparingTo("220");
        assertThat(EvmeRoService.calculateValue(PAIR, two, BigDecimal.valueOf(100), BigDecimal.valueOf(110), BigDecimal.ZERO, true, BigDecimal.ONE)).isEqualByComparingTo("180");
        // At leverage 10 the cost is a margin of 20, and the profit of 20 comes on top.
        assertThat(EvmeRoService.calculateValue(PAIR, two, BigDecimal.valueOf(100), BigDecimal.valueOf(110), BigDecimal.TEN, false, BigDecimal.ONE)).isEqualByComparingTo("40");
    }
}
