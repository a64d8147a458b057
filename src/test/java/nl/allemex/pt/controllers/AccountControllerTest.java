package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasEntry;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

class AccountControllerTest extends WebContextTest {

    @Test
    void adminSavesAndLoadsApplicationSettings() throws Exception {
        MockHttpSession admin = adminSession();

        mvc.perform(post("/user/my-account").session(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"SITE_NAME\": \"Bot one\", \"NO_SUCH_KEY\": \"x\"}"))
                .andExpect(view().name("includes/account"))
                .andExpect(model().attribute("success", "Data saved succesfully"));
        assertThat(appPropertiesUtil.getSitename()).isEqualTo("Bot one");

        mvc.perform(get("/user/my-account").session(admin))
                .andExpect(model().attribute("settings", hasEntry("SITE_NAME", "Bot one")))
                .andExpect(content().string(containsString("value=\"Bot one\"")));
    }
}
