package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.core.PositionSide;
import com.evmero.data.core.TradingAPIClient;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.IncomeInfo;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.StrategyDataEntity;
import nl.allemex.pt.entities.TestModeTradeHistoryEntity;
import nl.allemex.pt.schedules.AllScheduledTasks;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TradingProcessorService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.strategyrunner.GainStrategyRunner;
import nl.allemex.pt.strategyrunner.NormalStrategyRunner;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SellMode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The futures jobs on a fresh BINANCEFUTURES account of the simulated exchange (futures and spot wallet USDT 1000
 * each), through the hub, the routes and the scheduled tasks.
 */
class FuturesJobsTest extends WebContextTest {

    private static final String PAIR = "ETHUSDT";

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private AllScheduledTasks allScheduledTasks;
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private MessagingService messagingService;
    @Autowired
    private TradingProcessorService tradingProcessorService;
    @Autowired
    private GainStrategyRunner gainStrategyRunner;
    @Autowired
    private NormalStrategyRunner normalStrategyRunner;

    private final CaseInsensitiveProperties pairs = new CaseInsensitiveProperties();
    private String key;

    @BeforeEach
    void futuresAccount() {
        key = "futures-" + UUID.randomUUID();
        System.setProperty("exchange.sim.accounts", System.getProperty("exchange.sim.accounts", "demo-key:demo-secret") + "," + key + ":futures-secret");
        appPropertiesUtil.setExchange(Exchanges.BINANCEFUTURES.name());
        appPropertiesUtil.setApiKey(key);
        appPropertiesUtil.setApiSecret("futures-secret");
        appPropertiesUtil.setTestMode(false);
        appPropertiesUtil.saveAll();
        GlobalState.exchange = Exchanges.BINANCEFUTURES;
        pairs.put("MARKET", "USDT");
        ConfigApi.getCachedProperties().put(ConfigSection.PAIRS, pairs);
        evmeRoService.initialize(false);
    }

    @AfterEach
    void noExchange() {
        evmeRoService.resetExchange();
        appPropertiesUtil.setExchange("");
        appPropertiesUtil.setBuyOrderTypeOrTime(PTOrderTypeOrTime.IOC);
        appPropertiesUtil.saveAll();
        ConfigApi.getCachedProperties().remove(ConfigSection.PAIRS);
        ConfigApi.getCachedProperties().remove(ConfigSection.INDICATORS);
    }

    @Test
    void aLeveragedLongTakesItsNotionalOverTheLeverageAsMargin() {
        OrderResult buy = open(5, false);

        TradeHistory fill = buy.getResultingTrades().get(0);
        double margin = fill.getTotal().doubleValue() / 5;
        Map<String, CompleteBalance> balances = balances();
        assertThat(balances.get("USDT").getAvailable().doubleValue()).isCloseTo(1000 - margin - fill.getFee().doubleValue(), within(1e-9));
        assertThat(balances.get("ETH").getAvailable()).isEqualByComparingTo(fill.getAmount());
        assertThat(balances.get("ETH").getPTPositionSide()).isEqualTo(PositionSide.LONG);
        assertThat(fill.getType()).isEqualTo("buy");
        assertThat(fill.getLeverage()).isEqualByComparingTo("5");
        assertThat(evmeRoService.getMarginUsed()).isCloseTo(margin, within(1e-9));
        assertThat(evmeRoService.getMarginAvailable()).isEqualTo(balances.get("USDT").getAvailable().doubleValue());
        assertThat(GlobalState.bracketsMap.get(PAIR).getMaxLeverage()).isEqualTo(125);
        assertThat(GlobalState.accountMarket).isEqualTo("USDT");
        assertThat(GlobalState.accountId).isNotBlank();
    }

    @Test
    void aShortOpensWithASellAndClosesWithABuyThatBooksWhatThePriceFell() {
        pairs.put("SHORTING", "true");
        OrderResult open = open(2, true);
        TradeHistory sold = open.getResultingTrades().get(0);
        assertThat(sold.getType()).isEqualTo("sell");
        assertThat(balances().get("ETH").getPTPositionSide()).isEqualTo(PositionSide.SHORT);

        PositionEntity position = new PositionEntity();
        position.setCurrencyPair(PAIR);
        Ticker now = evmeRoService.getTickerScheduled().get(PAIR);
        OrderResult close = evmeRoService.placeSellOrder(position, sold.getRate(), now.getLowestAsk(), sold.getAmount(), true, BigDecimal.valueOf(2),
                SellMode.NORMAL, PTOrderTypeOrTime.MARKET, "");

        TradeHistory bought = close.getResultingTrades().get(0);
        assertThat(bought.getType()).isEqualTo("buy");
        double fell = sold.getRate().subtract(bought.getRate()).multiply(sold.getAmount()).doubleValue();
        assertThat(balances().get("USDT").getAvailable().doubleValue())
                .isCloseTo(1000 + fell - sold.getFee().doubleValue() - bought.getFee().doubleValue(), within(1e-9));
        assertThat(balances().get("ETH").getAvailable()).isZero();
    }

    @Test
    void thePositionSyncKeepsWhatTheExchangeReportsOfEachPosition() {
        OrderResult buy = open(10, false);

        evmeRoService.syncExchangePositions();

        CachedTradeHistoryEntity record = repositoryService.getCachedTradeHistory(PAIR).get(0);
        TradeHistory fill = buy.getResultingTrades().get(0);
        assertThat(record.getOrderNumber()).isEqualTo("calculatedPOSITION-" + PAIR);
        assertThat(record.getAmount()).isEqualByComparingTo(fill.getAmount());
        assertThat(record.getRate()).isEqualByComparingTo(fill.getRate());
        assertThat(record.getLeverage()).isEqualByComparingTo("10");
        assertThat(record.isCrossMargin()).isFalse();
        // Isolated at 10x: the margin is a tenth of the entry value, less the maintenance margin of 0.4 %.
        assertThat(record.getLiqPrice().doubleValue()).isCloseTo(fill.getRate().doubleValue() * 0.9 / 0.996, within(fill.getRate().doubleValue() * 1e-4));

        PositionEntity position = new PositionEntity();
        position.setCurrencyPair(PAIR);
        evmeRoService.placeSellOrder(position, fill.getRate(), evmeRoService.getTickerScheduled().get(PAIR).getHighestBid(), fill.getAmount(), false,
                BigDecimal.TEN, SellMode.NORMAL, PTOrderTypeOrTime.MARKET, "");
        evmeRoService.syncExchangePositions();

        assertThat(repositoryService.getCachedTradeHistory(PAIR)).noneMatch(t -> t.getOrderNumber().startsWith("calculatedPOSITION"));
    }

    @Test
    void aLiquidationIsRecordedAsALiquidationSell() throws Exception {
        // In hedge mode a long and a short at the highest leverage: the first price move of about 0.4 % either way
        // liquidates one of them.
        evmeRoService.setHedging(true);
        OrderResult longBuy = open(125, false);
        pairs.put("SHORTING", "true");
        OrderResult shortSell = open(125, false);
        TradingAPIClient market = new TradingAPIClient(Exchanges.BINANCEFUTURES, key, "futures-secret", "", "", false, false, false);
        List<TradeHistory> liquidations = List.of();
        for (int i = 0; i < 200_000 && liquidations.isEmpty(); i++) {
            market.returnOrderBook(PAIR);
            liquidations = evmeRoService.getLiquidations(PAIR).get(PAIR);
        }
        TradeHistory liquidation = liquidations.get(0);
        boolean shortLiquidated = liquidation.getType().equals("buy");
        pairs.put("SHORTING", String.valueOf(shortLiquidated));
        NewPossiblePositionEntity bought = new NewPossiblePositionEntity();
        bought.setCurrencyPair(PAIR);
        OrderResult opened = shortLiquidated ? shortSell : longBuy;
        NormalStrategyRunner.recordInitialBuy(PAIR, opened.getResultingTrades().get(0).getRate(), bought, opened, runnerHelper, messagingService);

        allScheduledTasks.registerLiquidations();

        PositionHistoryEntity sold = repositoryService.getHistory(HistoryType.SELL_HISTORY, PAIR).get(0);
        assertThat(sold.getSoldOrderNumber()).isEqualTo(liquidation.getOrderNumber());
        assertThat(sold.getSellStrategies().get(0).getName()).isEqualTo("LIQUIDATION");
        assertThat(sold.getCurrentPrice()).isEqualTo(liquidation.getLiqPrice().doubleValue());
        mvc.perform(get("/private/returnLiquidations").session(adminSession()))
                .andExpect(jsonPath("$.ETHUSDT[0].orderNumber").value(liquidation.getOrderNumber()));
    }

    @Test
    void aNewShortHasItsFillPriceAsAverageFromTheFirstRunnerPassAfterItsOrder() {
        Map.of("SHORTING", "true", "DEFAULT_BUY_LEVERAGE", "5", "XRP_TRADING_ENABLED", "true", "DEFAULT_INITIAL_COST", "10",
                "DEFAULT_A_BUY_STRATEGY", "FIXEDPRICE", "DEFAULT_A_BUY_VALUE", "0").forEach(pairs::put);
        CaseInsensitiveProperties indicators = new CaseInsensitiveProperties();
        indicators.put("FIXEDPRICE_source", "BID");
        ConfigApi.getCachedProperties().put(ConfigSection.INDICATORS, indicators);
        // An IOC short is placed at the ask, above the bid it would sell to.
        appPropertiesUtil.setBuyOrderTypeOrTime(PTOrderTypeOrTime.MARKET);
        StrategyRunnerHelper.clearBlockedCurrencies();

        normalStrategyRunner.checkBuyStrategy();
        tradingProcessorService.processBuyOrders();
        // The processed buy blocks the pair for five seconds (and its buys for 15, so another pair than the other tests'); the
        // next pass comes after it.
        StrategyRunnerHelper.clearBlockedCurrencies();
        balances();
        gainStrategyRunner.runGainStrategies();

        String order = repositoryService.getHistory(HistoryType.BUY_HISTORY, "XRPUSDT").get(0).getLastBuyOrderNumber();
        TradeHistory sold = evmeRoService.getOrder("XRPUSDT", order, GenericOrderType.BID, false, false, 0).getResultingTrades().get(0);
        assertThat(sold.getType()).isEqualTo("sell");
        assertThat(repositoryService.getPosition(PairCategory.PAIRS, "XRPUSDT").getAvgPrice()).isEqualTo(sold.getRate().doubleValue());
    }

    @Test
    void aTestModePositionPastItsLiquidationPriceIsSoldAsLiquidation() throws Exception {
        appPropertiesUtil.setTestMode(true);
        appPropertiesUtil.setStartBalance(1000);
        evmeRoService.initialize(false);
        try {
            pairs.put("ETH_TRADING_ENABLED", "true");
            OrderResult bought = open(125, false);
            // The position was opened at twice the price: the mark price is far below where its margin runs out.
            TestModeTradeHistoryEntity trade = repositoryService.getTestModeTradeHistory(PAIR).get(0);
            trade.setRate(trade.getRate() * 2);
            repositoryService.saveTestModeTradeHistory(List.of(trade));
            evmeRoService.getOrder(PAIR, bought.getOrderNumber(), GenericOrderType.BID, true, true, 0);
            // The four earlier hits that isLiquidated counts before it confirms a liquidation.
            GlobalState.liquidationMap.put(PAIR, new ArrayList<>(Collections.nCopies(4, Util.getDateTimeSeconds())));
            StrategyRunnerHelper.clearBlockedCurrencies();

            // The runners wait for the balance refresh of the scheduled task.
            balances();
            // The first pass keeps the position, from which the next one prices its liquidation.
            gainStrategyRunner.runGainStrategies();
            gainStrategyRunner.runGainStrategies();
            tradingProcessorService.processSellOrders();

            String sale = repositoryService.getTestModeTradeHistory(PAIR).stream().filter(t -> t.getType().equals("sell")).findFirst().orElseThrow().getOrderNumber();
            PositionHistoryEntity sold = repositoryService.getHistory(HistoryType.SELL_HISTORY, PAIR).stream().filter(h -> sale.equals(h.getSoldOrderNumber())).findFirst().orElseThrow();
            assertThat(sold.getSellStrategies()).extracting(StrategyDataEntity::getName).containsExactly("LIQUIDATION");
        } finally {
            GlobalState.liquidationMap.remove(PAIR);
            EvmeRoService.resetTestData(repositoryService, appPropertiesUtil);
            appPropertiesUtil.setTestMode(false);
            EvmeRoService.setTestMode(false);
        }
    }

    @Test
    void aTestModeIsolatedPositionIsPricedWithItsBracketsMaintenanceRate() {
        appPropertiesUtil.setTestMode(true);
        appPropertiesUtil.setStartBalance(1000);
        evmeRoService.initialize(false);
        try {
            pairs.put("ETH_TRADING_ENABLED", "true");
            OrderResult bought = open(10, false);
            TradeHistory fill = bought.getResultingTrades().get(0);
            evmeRoService.getOrder(PAIR, bought.getOrderNumber(), GenericOrderType.BID, true, true, 0);
            StrategyRunnerHelper.clearBlockedCurrencies();
            balances();
            // The first pass keeps the position, from which the trade history prices its liquidation.
            gainStrategyRunner.runGainStrategies();

            // As the exchange prices it: a tenth of the entry value, less the maintenance margin of 0.4 % of the first bracket.
            assertThat(evmeRoService.getTradeHistory(PAIR).get(0).getLiqPrice().doubleValue())
                    .isCloseTo(fill.getRate().doubleValue() * 0.9 / 0.996, within(fill.getRate().doubleValue() * 1e-4));
        } finally {
            EvmeRoService.resetTestData(repositoryService, appPropertiesUtil);
            appPropertiesUtil.setTestMode(false);
            EvmeRoService.setTestMode(false);
        }
    }

    @Test
    void aFundingFeeOnAnOpenPositionIsRecorded() throws InterruptedException {
        PositionEntity position = new PositionEntity();
        position.setCurrencyPair(PAIR);
        position.setFirstBoughtDate(Util.getDateTime().minusMinutes(1));
        repositoryService.savePosition(PairCategory.PAIRS, position);
        System.setProperty("exchange.sim.funding_interval", "1");
        try {
            open(2, true);
            // A funding time passes; the next price read charges it.
            Thread.sleep(1100);
            evmeRoService.getTickerScheduled();
            System.clearProperty("exchange.sim.funding_interval");
            IncomeInfo fee = evmeRoService.getFundingFees().get(0);

            allScheduledTasks.registerFundingFee();

            assertThat(repositoryService.getHistoryPage(HistoryType.FUNDING_FEE, 10, 0))
                    .anyMatch(h -> h.getSoldOrderNumber().equals(fee.getTranId()) && h.getCurrencyPair().equals(PAIR));
        } finally {
            System.clearProperty("exchange.sim.funding_interval");
            repositoryService.removePosition(PairCategory.PAIRS, PAIR);
        }
    }

    @Test
    void aTransferMovesBetweenTheWalletsAndOneAboveTheWalletIsRefused() throws Exception {
        mvc.perform(post("/private/fs/transfer").session(adminSession()).param("symbol", "USDT").param("amount", "250")
                        .param("transferType", "FUTURES_TO_SPOT"))
                .andExpect(status().isNoContent());
        mvc.perform(post("/private/fs/transfer").session(adminSession()).param("symbol", "USDT").param("amount", "2000")
                        .param("transferType", "SPOT_TO_FUTURES"))
                .andExpect(status().isNotModified());

        mvc.perform(get("/private/fs/balance/available").session(adminSession()))
                .andExpect(jsonPath("$[?(@.asset == 'USDT')].spot").value(1250))
                .andExpect(jsonPath("$[?(@.asset == 'USDT')].futures").value(750));
        assertThat(balances().get("USDT").getAvailable()).isEqualByComparingTo("750");
    }

    @Test
    void hedgingIsToggledAndReadAndRefusedWhileAPositionIsOpen() throws Exception {
        mvc.perform(get("/private/hedging/toggle").session(adminSession()).param("toggle", "true"))
                .andExpect(content().string("hedging updated: true"));
        mvc.perform(get("/private/hedging/status").session(adminSession()))
                .andExpect(content().string("Hedging enabled: true"));

        open(2, true);

        mvc.perform(get("/private/hedging/toggle").session(adminSession()).param("toggle", "false"))
                .andExpect(status().isInternalServerError())
                .andExpect(status().reason("Position side cannot be changed if there exists position."));
    }

    @Test
    void coinsListTheirNetworksAndADepositAddressStaysTheAccountsOwn() throws Exception {
        mvc.perform(get("/private/coin/dw/list").session(adminSession()))
                .andExpect(jsonPath("$[?(@.coin == 'USDT')].networkList[*].network").value(org.hamcrest.Matchers.contains("ETH", "TRX", "BSC")))
                .andExpect(jsonPath("$[?(@.coin == 'USDT')].networkList[0].withdrawEnable").value(true));

        String usdt = mvc.perform(get("/private/deposit/address").session(adminSession()).param("coin", "USDT").param("network", "BSC"))
                .andExpect(jsonPath("$.address").value(org.hamcrest.Matchers.matchesPattern("0x[0-9a-f]{40}")))
                .andReturn().getResponse().getContentAsString();
        String eth = mvc.perform(get("/private/deposit/address").session(adminSession()).param("coin", "ETH").param("network", "BSC"))
                .andReturn().getResponse().getContentAsString();
        assertThat(eth.replace("ETH", "USDT")).isEqualTo(usdt);
        mvc.perform(get("/private/deposit/address").session(adminSession()).param("coin", "USDT").param("network", "SOL"))
                .andExpect(status().isInternalServerError());
    }

    /**
     * Opens a position of 10 USDT of margin at leverage on the side the SHORTING setting gives.
     */
    private OrderResult open(int leverage, boolean crossMargin) {
        Ticker ticker = evmeRoService.getTickerScheduled().get(PAIR);
        NewPossiblePositionEntity position = new NewPossiblePositionEntity();
        position.setCurrencyPair(PAIR);
        position.setLeverage(leverage);
        position.setCrossMargin(crossMargin);
        BigDecimal price = EvmeRoService.isShorting() ? ticker.getHighestBid() : ticker.getLowestAsk();
        OrderResult result = evmeRoService.placeBuyOrder(position, PAIR, price,
                EvmeRoService.calculateAmount(PAIR, 10, price, BigDecimal.valueOf(leverage), ticker), 0, PTOrderTypeOrTime.MARKET);
        assertThat(result.getResultingTrades()).as(result.getError()).hasSize(1);
        return result;
    }

    private Map<String, CompleteBalance> balances() {
        evmeRoService.refreshCurrency(PAIR);
        return evmeRoService.getCompleteBalances();
    }
}
