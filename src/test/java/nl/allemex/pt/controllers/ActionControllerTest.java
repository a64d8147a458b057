package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;

import java.math.BigDecimal;
import java.util.Map;

import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.types.ConfigSection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ActionControllerTest extends WebContextTest {

    @Autowired
    private EvmeRoService evmeRoService;

    @Test
    void manualBuyIsFilledOnTheExchange() throws Exception {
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
        String pair = EvmeRoService.getAvailableMarkets().entrySet().stream()
                .filter(m -> m.getValue().equals("USDT") && m.getKey().startsWith("ETH")).findFirst().orElseThrow().getKey();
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

    @AfterEach
    void noExchange() {
        evmeRoService.resetExchange();
        appPropertiesUtil.setExchange("");
        appPropertiesUtil.saveAll();
        ConfigApi.getCachedProperties().remove(ConfigSection.PAIRS);
    }
}
