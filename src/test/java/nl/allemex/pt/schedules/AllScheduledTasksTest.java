package nl.allemex.pt.schedules;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;

import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GlobalState;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import standin.coingecko.CoinGeckoSimplePriceStandIn;

class AllScheduledTasksTest {

    @Test
    void theFiatRateOfTheAccountCurrencyComesFromThePriceServer() throws Exception {
        CoinGeckoSimplePriceStandIn standIn = new CoinGeckoSimplePriceStandIn(0, Map.of("tether", 1.001), Map.of("usd", 1.0, "eur", 0.9));
        standIn.start();
        System.setProperty("coingecko.price_url", "http://127.0.0.1:" + standIn.getPort() + "/api/v3/simple/price?");
        try {
            AppPropertiesUtil appPropertiesUtil = mock(AppPropertiesUtil.class);
            when(appPropertiesUtil.getCurrency()).thenReturn("EUR");
            AllScheduledTasks tasks = new AllScheduledTasks();
            ReflectionTestUtils.setField(tasks, "appPropertiesUtil", appPropertiesUtil);

            tasks.updateExchangeRate();

            assertThat(GlobalState.fiatExchangeRate).isEqualTo(1.001 * 0.9);
        } finally {
            GlobalState.fiatExchangeRate = 1;
            System.clearProperty("coingecko.price_url");
            standIn.stop();
        }
    }
}
