/*
 * Writes a users.properties file holding one user's password into a temp directory and points the
 * insight.server.store system property at it. It signs in through the login servlet: a wrong
 * password gets 401, the right one a 302, after which the USERS row names the legacy
 * authenticator. Rebuilding the authentication caches and signing in again checks that the stored
 * user still authenticates. The property and the row are restored or removed at the end.
 */
package com.selmevia.insight.core.domain.authenticators;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.web.ViewerContext;

import java.io.File;
import java.nio.file.Files;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Legacy server users: a user known only to the legacy server (its store, named by the
 * setting insight.server.store) signs in to the viewer, also after a restart; a wrong password is refused.
 */
class LegacyServerSignInTest extends ViewerContext {

    @Autowired
    DataSource dataSource;
    @Autowired
    JdbcAuthenticationDao authenticationDao;

    @TempDir
    File store;

    MockHttpServletRequestBuilder login(String name, String password) {
        return post("/luna/servlet/login").contextPath("/luna").servletPath("/servlet").param("username", name)
                .param("password", password);
    }

    @Test
    void legacyServerUserSignsIn() throws Exception {
        // nanoTime keeps the name unique, so no row from an earlier run matches it.
        String name = "viewc-legacy-" + System.nanoTime();
        // The key is the user name followed by ".password".
        Files.writeString(new File(store, "users.properties").toPath(), name + ".password=legacy-secret\n");
        // Kept so the finally block can put back whatever the property held before.
        String setting = System.getProperty("insight.server.store");
        System.setProperty("insight.server.store", store.getPath());
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        try {
            // Refused before any account row exists for the name.
            mvc.perform(login(name, "wrong")).andExpect(status().isUnauthorized());
            mvc.perform(login(name, "legacy-secret")).andExpect(status().isFound());
            String type = jdbc.queryForObject("SELECT authenticatorType FROM USERS WHERE username = ?", String.class, name);
            assertTrue(type.endsWith(LegacyUserAuthenticator.class.getName()), type);
            // Still refused once the account exists, so the stored user does not bypass the
            // password.
            mvc.perform(login(name, "wrong")).andExpect(status().isUnauthorized());
            authenticationDao.startMaintenance(); // the user cache is built anew, as at a restart
            mvc.perform(login(name, "legacy-secret")).andExpect(status().isFound());
        } finally {
            // Clears the property when it was unset before, else restores the earlier value, so
            // later tests see the original setting.
            if (setting == null) {
                System.clearProperty("insight.server.store");
            } else {
                System.setProperty("insight.server.store", setting);
            }
            jdbc.update("DELETE FROM USERS WHERE username = ?", name);
        }
    }
}
