package nl.allemex.pt.bot.strategy.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evmero.data.dto.generic.ChartData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.allemex.pt.models.ExpressionResult;
import nl.allemex.pt.models.TradeStrategyHolder;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BuyDirection;
import nl.allemex.pt.utils.types.ConditionResult;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.StrategyType;
import nl.allemex.pt.utils.types.ValueKind;

import org.junit.jupiter.api.Test;

class StrategyCalculationsTest {

    private final EvmeRoService evmeRoService = mock(EvmeRoService.class);
    private final StrategyCalculations calculations = new StrategyCalculations(evmeRoService);

    @Test
    void triggerFollowsTheDirectionAndTellsWhichEndOfTheRangeFailed() {
        // DEFAULT follows the sign of the value: a negative value waits for a drop below it.
        assertThat(calculations.checkTrigger(-3, -2, 0, BuyDirection.DEFAULT, false)).isEqualTo(ConditionResult.TRUE);
        assertThat(calculations.checkTrigger(-1, -2, 0, BuyDirection.DEFAULT, false)).isEqualTo(ConditionResult.FALSE);
        assertThat(calculations.checkTrigger(3, 2, 0, BuyDirection.DEFAULT, false)).isEqualTo(ConditionResult.TRUE);
        assertThat(calculations.checkTrigger(3, 2, 4, BuyDirection.UP, false)).isEqualTo(ConditionResult.TRUE);
        assertThat(calculations.checkTrigger(5, 2, 4, BuyDirection.UP, false)).isEqualTo(ConditionResult.FALSE_LE);
        assertThat(calculations.checkTrigger(1, 2, 4, BuyDirection.UP, false)).isEqualTo(ConditionResult.FALSE_SM);
        assertThat(calculations.checkTrigger(1, 2, 4, BuyDirection.DOWN, false)).isEqualTo(ConditionResult.FALSE_LE);
        assertThat(calculations.checkTrigger(Double.NaN, 2, 4, BuyDirection.DOWN, false)).isEqualTo(ConditionResult.FALSE);
    }

    @Test
    void pivotLevelComesFromThePreviousDaysCandles() {
        // Hourly candles of yesterday and today: yesterday's high 110, low 90 and close 105.
        long today = Util.getDateTimeSeconds() / 86400 * 86400;
        List<ChartData> candles = new ArrayList<>();
        for (long open = today - 86400; open <= Util.getDateTimeSeconds(); open += 3600) {
            boolean yesterday = open < today;
            double close = open == today - 3600 ? 105 : 100;
            candles.add(new ChartData(open, yesterday && open == today - 43200 ? 110 : Math.max(100, close),
                yesterday && open == today - 43200 ? 90 : 100, 100, close, 1, 1));
        }
        when(evmeRoService.getChartData(anyString(), anyLong(), anyLong(), anyInt())).thenReturn(candles);
        setIndicators(Map.of("PP_candle_period", "3600", "PP_pivot_level", "RESISTANCE_1"));

        double r1 = calculations.calculateIndicator(new TradeStrategyHolder("PP", StrategyType.PIVOTPOINT, null, 0), "ETHUSDT", null, 0, 0, "r")
            .getCalculatedValue().doubleValue();

        // pivot (110 + 90 + 105) / 3, first resistance 2 * pivot - low.
        assertThat(r1).isCloseTo(2 * (305.0 / 3) - 90, within(1e-9));
    }

    @Test
    void formulaNamesStandForFormulasResultsAndGlobalValues() {
        GlobalState.formulaStrategyValues.put("ETHUSDT" + ConfigSection.PAIRS.name(), Map.of("TREND", "(A && GLOBAL_A > 50)"));
        Map<String, Boolean> results = new HashMap<>(Map.of("A", true, "B", false));
        GlobalState.storeStrategyValues("ETHUSDT", ConfigSection.PAIRS, "BUY", new HashMap<>(), new HashMap<>(), results, null, null, null,
            mock(nl.allemex.pt.services.data.RepositoryService.class));
        GlobalState.globalStrategyValues.put("ETHUSDT" + ConfigSection.PAIRS.name() + "GLOBAL", Map.of("GLOBAL_A", 61.5));

        assertThat(calculations.evaluateFormula("ETHUSDT", ConfigSection.PAIRS, "BUY", "TREND && !B")).isTrue();
        assertThat(calculations.evaluateFormula("ETHUSDT", ConfigSection.PAIRS, "BUY", "TREND && B")).isFalse();
        ExpressionResult value = calculations.evaluateExpression("ETHUSDT", ConfigSection.PAIRS, "BUY", "GLOBAL_A / 2");
        assertThat(value.getType()).isEqualTo(ValueKind.DOUBLE);
        assertThat((Double) value.getResult()).isEqualTo(30.75);
        assertThat(calculations.evaluateExpression("ETHUSDT", ConfigSection.PAIRS, "BUY", "UNKNOWN &&").getType()).isEqualTo(ValueKind.NOTHING);
    }

    private static void setIndicators(Map<String, String> settings) {
        CaseInsensitiveProperties properties = new CaseInsensitiveProperties();
        settings.forEach(properties::put);
        ConfigApi.getCachedProperties().put(ConfigSection.INDICATORS, properties);
    }
}
