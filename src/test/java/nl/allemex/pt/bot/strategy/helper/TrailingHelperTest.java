package nl.allemex.pt.bot.strategy.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;

import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigSection;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class TrailingHelperTest {

    private static final String PAIR = "TRAILUSDT";

    @Test
    void aBuyIsSignalledOnceTheAskReboundsFromItsLowByTheTrailingValue() {
        StrategyReader strategyReader = mock(StrategyReader.class);
        when(strategyReader.isTrailingBuyArmed(any(), anyString(), anyInt())).thenReturn(true);
        when(strategyReader.isTrailingBuyEnabled(any(), anyString(), anyInt())).thenReturn(true);
        when(strategyReader.getTrailingBuy(any(), anyString(), anyInt())).thenReturn(0.5);
        when(strategyReader.getTrailingBuyReboundCount(any(), anyString(), anyInt())).thenReturn("0");
        TrailingHelper trailingHelper = new TrailingHelper();
        ReflectionTestUtils.setField(trailingHelper, "strategyReader", strategyReader);
        NewPossiblePositionEntity position = new NewPossiblePositionEntity();

        // The signal opens the window at an ask of 100; the ask then falls 3 % and rebounds.
        assertThat(trailingHelper.checkBuyTrailing(ConfigSection.PAIRS, PAIR, ticker(100), position, 0, true, null)).isFalse();
        assertThat(position.getLastTrailTime()).isAfter(Util.getDateTime());
        assertThat(trailingHelper.checkBuyTrailing(ConfigSection.PAIRS, PAIR, ticker(98), position, 0, false, null)).isFalse();
        assertThat(trailingHelper.checkBuyTrailing(ConfigSection.PAIRS, PAIR, ticker(97), position, 0, false, null)).isFalse();
        // From the low of -3 % a rebound to -2.6 % is 0.4, less than the trailing value.
        assertThat(trailingHelper.checkBuyTrailing(ConfigSection.PAIRS, PAIR, ticker(97.4), position, 0, false, null)).isFalse();
        assertThat(trailingHelper.checkBuyTrailing(ConfigSection.PAIRS, PAIR, ticker(97.6), position, 0, false, null)).isTrue();
    }

    private static Ticker ticker(double ask) {
        BigDecimal price = BigDecimal.valueOf(ask);
        return new Ticker(PAIR, price, price, price, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ONE, null);
    }
}
