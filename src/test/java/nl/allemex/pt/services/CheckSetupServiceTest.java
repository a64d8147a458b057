package nl.allemex.pt.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.evmero.data.core.Exchanges;

import org.junit.jupiter.api.Test;

/**
 * The exchange setup check against the stand-in exchange, which is given the account
 * setup-key:setup-secret.
 */
class CheckSetupServiceTest {

    private final CheckSetupService checkSetupService = new CheckSetupService();

    @Test
    void goodKeysPassAndAWrongSecretGivesTheExchangeAnswer() {
        System.setProperty("exchange.sim.accounts", System.getProperty("exchange.sim.accounts", "demo-key:demo-secret") + ",setup-key:setup-secret");

        assertThat(checkSetupService.validateSetup(Exchanges.BINANCE, "setup-key", "setup-secret", null, null, false, false)).isEmpty();
        assertThat(checkSetupService.validateSetup(Exchanges.BINANCE, "setup-key", "wrong-secret", null, null, false, false))
                .hasValue("Invalid API-key, IP, or permissions for action.");
        assertThat(checkSetupService.validateSetup(Exchanges.BINANCE, "", "setup-secret", null, null, false, false))
                .hasValue("Please setup default_api_key and default_api_secret");
    }
}
