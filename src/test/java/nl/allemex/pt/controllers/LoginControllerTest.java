package nl.allemex.pt.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import nl.allemex.pt.utils.types.UserRole;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class LoginControllerTest extends WebContextTest {

    @Test
    void adminLogsInAndOut() throws Exception {
        mvc.perform(get("/monitoring")).andExpect(redirectedUrlPattern("**/login"));
        mvc.perform(post("/login").param("password", "wrong-pass"))
                .andExpect(view().name("login")).andExpect(model().attribute("error", "Incorrect password"));

        MockHttpSession session = (MockHttpSession) mvc.perform(post("/login").param("password", ADMIN_PASSWORD))
                .andExpect(redirectedUrlPattern("**/")).andReturn().getRequest().getSession(false);
        assertThat(session.getAttribute("sessionType")).isEqualTo(UserRole.ADMIN);
        mvc.perform(get("/monitoring").session(session)).andExpect(status().isOk()).andExpect(view().name("index"));

        mvc.perform(get("/logout").session(session)).andExpect(redirectedUrlPattern("**/"));
        assertThat(session.isInvalid()).isTrue();
    }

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
