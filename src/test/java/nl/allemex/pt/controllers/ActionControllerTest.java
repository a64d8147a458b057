package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.social.PtnService;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.PairCategory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ActionControllerTest extends WebContextTest {

    @Autowired
    private EvmeRoService evmeRoService;
    @Autowired
    private PtnService ptnService;

    @Test
    void manualBuyIsFilledOnTheExchange() throws Exception {
        String pair = ethPairOnTheStandInExchange();
        BigDecimal usdtBefore = evmeRoService.getCompleteBalancesScheduled().get("USDT").getAvailable();

        // A market order: the simulated price moves between the read and the order, so an IOC at the
        // ask that was read (the default) can expire unfilled.
        mvc.perform(post("/action/buy").session(adminSession()).param("currencyPair", pair).param("cost", "100")
                        .param("executionType", "MARKET"))
                .andExpect(status().isNoContent());

        // The order goes out on a thread of its own after the answer.
        Map<String, CompleteBalance> balances = evmeRoService.getCompleteBalancesScheduled();
        for (int i = 0; i < 50 && balances.get("ETH").getAvailable().signum() <= 0; i++) {
            Thread.sleep(200);
            balances = evmeRoService.getCompleteBalancesScheduled();
        }
        assertThat(balances.get("ETH").getAvailable()).isPositive();
        assertThat(usdtBefore.subtract(balances.get("USDT").getAvailable()).doubleValue()).isBetween(99.0, 101.0);
    }

    @Test
    void manualRecordsAreStoredAndLastListsTheNewestSaleFirst() throws Exception {
        String pair = ethPairOnTheStandInExchange();
        mvc.perform(post("/action/logBuy").session(adminSession()).param("currencyPair", pair).param("boughtPrice", "100")
                .param("boughtAmount", "1").param("type", "Initial")).andExpect(status().isNoContent());
        // A sale at a loss, then one at a profit.
        for (String soldPrice : List.of("50", "150")) {
            mvc.perform(post("/action/logSell").session(adminSession()).param("currencyPair", pair).param("boughtPrice", "100")
                    .param("soldPrice", soldPrice).param("soldAmount", "1")).andExpect(status().isNoContent());
        }

        assertThat(repositoryService.getHistory(HistoryType.BUY_HISTORY, pair).get(0).getFlatBuyStrategies()).isEqualTo("MANUAL RECORD");
        String[] last = ptnService.handleCommand("/last", PtnService.Platform.TELEGRAM, null).split("\n");
        assertThat(last[0]).startsWith(pair).doesNotContain("[-");
        assertThat(last[1]).startsWith(pair).contains("[-");
    }

    @Test
    void aManualSellIsRefusedWhileAnotherSellOfThePairRuns() throws Exception {
        String pair = ethPairOnTheStandInExchange();
        // The lock that a running manual sell holds.
        StrategyRunnerHelper.blockCurrency(new BlockedCurrency(pair + "-sellaction", 15));
        try {
            mvc.perform(post("/action/sell").session(adminSession()).param("currencyPair", pair))
                    .andExpect(status().isNotModified());
        } finally {
            StrategyRunnerHelper.blockCurrency(new BlockedCurrency(pair + "-sellaction", 0));
        }
    }

    @Test
    void aNegativeReleaseLeavesTheReservedPositionAsItIs() throws Exception {
        String pair = ethPairOnTheStandInExchange();
        PositionEntity reserved = new PositionEntity();
        reserved.setCurrencyPair(pair);
        reserved.setAverageCalculator(AverageCalculator.generate(100, 2, 0));
        repositoryService.savePosition(PairCategory.RESERVED, reserved);
        try {
            mvc.perform(post("/api/v2/balance/release").session(adminSession()).param("currencyPair", pair).param("amount", "-1"))
                    .andExpect(status().isNotModified());

            assertThat(repositoryService.getPosition(PairCategory.RESERVED, pair).getTotalAmount()).isEqualTo(2.0);
        } finally {
            repositoryService.removePosition(PairCategory.RESERVED, pair);
        }
    }

    private String ethPairOnTheStandInExchange() {
        // The exchange step's result (keys of the stand-in exchange) and a loaded config with its market.
        appPropertiesUtil.setExchange(Exchanges.BINANCE.name());
        appPropertiesUtil.setApiKey("demo-key");
        appPropertiesUtil.setApiSecret("demo-secret");
        appPropertiesUtil.setTestMode(false);
        appPropertiesUtil.saveAll();
        GlobalState.exchange = Exchanges.BINANCE;
        CaseInsensitiveProperties pairs = new CaseInsensitiveProperties();
        pairs.put("MARKET", "USDT");
        ConfigApi.getCachedProperties().put(ConfigSection.PAIRS, pairs);
        evmeRoService.initialize(false);
        return EvmeRoService.getAvailableMarkets().entrySet().stream()
                .filter(m -> m.getValue().equals("USDT") && m.getKey().startsWith("ETH")).findFirst().orElseThrow().getKey();
    }

    @AfterEach
    void noExchange() {
        evmeRoService.resetExchange();
        appPropertiesUtil.setExchange("");
        appPropertiesUtil.saveAll();
        ConfigApi.getCachedProperties().remove(ConfigSection.PAIRS);
    }
}
