package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import nl.allemex.pt.utils.GlobalState;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class SetupControllerTest extends WebContextTest {

    @Test
    void withoutLicenceEveryPageLeadsToLicenceSetupAndTheLicenceIsRefused() throws Exception {
        // What the start's licence check leaves when no licence is stored.
        GlobalState.doLicenseSetup = true;
        mvc.perform(get("/")).andExpect(redirectedUrlPattern("**/setup/license"));
        mvc.perform(get("/setup/license")).andExpect(status().isOk()).andExpect(view().name("setup/license"));

        mvc.perform(post("/setup/license").param("license", "ABCDE-12345-FGHIJ").param("password", "secret").param("passwordConfirm", "secret"))
                .andExpect(view().name("setup/license"))
                .andExpect(model().attribute("error", "We can't reach the EvmeRo license server. Check your connection"));
        assertThat(GlobalState.doLicenseSetup).isTrue();
    }

    @Test
    void pendingConfigStepIsForcedOnTheOtherPages() throws Exception {
        GlobalState.doConfigSetup = true;
        MockHttpSession admin = adminSession();
        mvc.perform(get("/monitoring").session(admin)).andExpect(redirectedUrlPattern("**/setup/config"));
    }
}
