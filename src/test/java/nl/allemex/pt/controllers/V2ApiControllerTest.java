package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class V2ApiControllerTest extends WebContextTest {

    @Test
    void positionCountsAnswerOnlyToTheApiToken() throws Exception {
        appPropertiesUtil.setToken("api-token-1");

        mvc.perform(get("/api/v2/data/position/count")).andExpect(status().isServiceUnavailable());
        mvc.perform(get("/api/v2/data/position/count").param("token", "api-token-2")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/v2/data/position/count").param("token", "api-token-1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].name").value("PBL"))
                .andExpect(jsonPath("$[1].name").value("PAIRS"))
                .andExpect(jsonPath("$[1].count").value(0));
    }

    @Test
    void aSettingsSaveWithABlankTestModeBalanceKeepsTheOtherSettings() throws Exception {
        appPropertiesUtil.setToken("api-token-1");

        mvc.perform(post("/api/v2/account/settings").param("token", "api-token-1")
                        .content("{\"SHOW_BOUGHT_DATE_ON_SALES_LOG\": \"true\", \"TEST_MODE_BALANCE\": \"\"}"))
                .andExpect(status().isNoContent());

        assertThat(appPropertiesUtil.isBoughtDateOnSalesLog()).isTrue();
    }
}
