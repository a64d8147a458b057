package nl.allemex.pt.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import nl.allemex.pt.utils.GlobalState;

import org.junit.jupiter.api.Test;

class HealthControllerTest extends WebContextTest {

    @Test
    void healthAnswersEvenDuringLicenceSetup() throws Exception {
        GlobalState.doLicenseSetup = true;
        mvc.perform(get("/testapi/health")).andExpect(status().isOk()).andExpect(content().string("true"));
    }
}
