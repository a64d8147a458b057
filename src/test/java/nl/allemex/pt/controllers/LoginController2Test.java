package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class LoginController2Test extends WebContextTest {

    @Test
    void adminChangesPasswordOnlyWithTheOldOne() throws Exception {
        MockHttpSession admin = adminSession();

        mvc.perform(post("/login/changePassword").session(admin).param("saveAdmin", "true")
                        .param("passwordOld", "other-pass").param("password", "new-pass").param("passwordConfirm", "new-pass"))
                .andExpect(status().is(304)).andExpect(status().reason("Old password mismatch"));
        mvc.perform(post("/login/changePassword").session(admin).param("saveAdmin", "true")
                        .param("passwordOld", ADMIN_PASSWORD).param("password", "new-pass").param("passwordConfirm", "new-pass"))
                .andExpect(status().isNoContent());

        assertThat(repositoryService.getGeneralData().getPassword()).isEqualTo(util.hashValue("new-pass"));
    }

    @Test
    void passwordResetWithAnEmptyPasswordIsRefused() throws Exception {
        appPropertiesUtil.setLicense("ABCDE-12345-FGHIJ");
        mvc.perform(post("/login/setPassword").param("license", "ABCDE-12345-FGHIJ").param("password", "").param("passwordConfirm", ""))
                .andExpect(view().name("setup/license")).andExpect(model().attribute("error", "Set a password"));
    }
}
