package nl.allemex.pt.schedules;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.stats.StatsASEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.HistoryType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class StatsScheduledTasksTest {

    @AfterEach
    void clearStats() {
        GlobalState.statsASEntitiesMap.clear();
    }

    @Test
    void theStatsTaskFollowsTheLowestAndHighestBidOfASoldPosition() {
        GlobalState.exchange = Exchanges.BINANCE;
        PositionHistoryEntity sold = new PositionHistoryEntity();
        sold.setId(7);
        sold.setCurrencyPair("ETHUSDT");
        sold.setSoldDate(Util.getDateTime().minusHours(1));
        sold.setSoldAmount(1);
        sold.setCurrentPrice(105);
        sold.setProfit(5);
        sold.setShorting(false);
        ReflectionTestUtils.setField(sold, "avgPrice", 100D);

        RepositoryService repositoryService = mock(RepositoryService.class);
        when(repositoryService.getLatestPositionHistories(HistoryType.SELL_HISTORY, 300)).thenReturn(Set.of(sold));
        when(repositoryService.getStatsASEntitiesSince(anyLong())).thenReturn(List.of());
        EvmeRoService evmeRoService = mock(EvmeRoService.class);
        AppPropertiesUtil appPropertiesUtil = mock(AppPropertiesUtil.class);
        when(appPropertiesUtil.isDisplayAdvancedStats()).thenReturn(true);
        StatsScheduledTasks task = new StatsScheduledTasks();
        ReflectionTestUtils.setField(task, "repositoryService", repositoryService);
        ReflectionTestUtils.setField(task, "evmeRoService", evmeRoService);
        ReflectionTestUtils.setField(task, "appPropertiesUtil", appPropertiesUtil);

        when(evmeRoService.getTickers()).thenReturn(tickers(110));
        task.fetchData();
        when(evmeRoService.getTickers()).thenReturn(tickers(95));
        task.fetchData();

        StatsASEntity stats = GlobalState.statsASEntitiesMap.get(7);
        assertThat(stats.getHighestPrice()).isEqualTo(110D);
        assertThat(stats.getHighestPerc()).isCloseTo(10D, offset(1e-9));
        assertThat(stats.getLowestPrice()).isEqualTo(95D);
        assertThat(stats.getLowestPerc()).isCloseTo(-5D, offset(1e-9));
        assertThat(stats.getCurrentPerc()).isCloseTo(-5D, offset(1e-9));
    }

    private static Map<String, Ticker> tickers(double bid) {
        BigDecimal price = BigDecimal.valueOf(bid);
        return Map.of("ETHUSDT", new Ticker("ETHUSDT", price, price.add(BigDecimal.ONE), price, BigDecimal.ZERO,
                BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO));
    }
}
