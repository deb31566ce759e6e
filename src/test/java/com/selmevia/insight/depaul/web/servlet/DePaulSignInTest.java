/*
 * Starts a viewer context with DePaulSiteConfig added and walks through a full sign-in. An
 * anonymous request for /groups redirects to the external sign-in. signInAtDePaul then posts that
 * form as a browser would and gets back a redirect carrying a token. The token request signs the
 * user in under credentials 2. After that, the session cookie alone serves /groups, and /logout
 * redirects to the CAS logout.
 */
package com.selmevia.insight.depaul.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.web.OwnViewerCaches;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.security.depaul.DePaulSiteConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;

/**
 * A viewer with the DePaul plug-in (DePaulSiteConfig after AppConfig, as its web.xml would list
 * them) sends visitors to DePaul's sign-in, takes them back with a token, signs them in with the
 * credentials their SSO role maps to, and logs them out through CAS.
 */
@ContextConfiguration(classes = DePaulSiteConfig.class, initializers = DePaulSignInTest.OwnCaches.class)
@DirtiesContext
class DePaulSignInTest extends ViewerContext {

    /**
     * Runs OwnViewerCaches on this context so its Shiro cache manager gets an ehcache name of its
     * own. This lets it run beside the shared viewer context in the same JVM.
     */
    static class OwnCaches implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext ctx) {
            OwnViewerCaches.apply(ctx);
        }
    }

    static final String EMPL_ID = "1000001"; // jdoe of the DePaul sign-on stand-in, roles faculty and student

    @Autowired
    DataSource dataSource;

    /** The browser at DePaul's sign-in form: it signs in as jdoe and is sent back with a token. */
    static String signInAtDePaul(String loginUrl) throws Exception {
        // Takes everything after dp_original_request= as the return address. It posts that back,
        // URL-encoded, with the account's form fields, to the login URL stripped of its query.
        // Redirects are not followed, so the 302 and the Location header carrying the token can be
        // read.
        String original = loginUrl.substring(loginUrl.indexOf("dp_original_request=") + "dp_original_request=".length());
        HttpURLConnection c = (HttpURLConnection) new URL(loginUrl.substring(0, loginUrl.indexOf('?'))).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=jdoe&password=jdoe&dp_original_request=" + URLEncoder.encode(original, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    void tokenSignInAndCasLogout() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Records whether the user row existed beforehand, so the finally deletes it only if this
        // test created it. The faculty role added for credentials 2 is removed in every case.
        boolean existed = jdbc.queryForObject("SELECT COUNT(*) FROM USERS WHERE username = ?", Integer.class, EMPL_ID) > 0;
        jdbc.update("INSERT INTO CREDENTIALROLES (CREDENTIALSID, ROLENAME) VALUES (2, 'faculty')");
        try {
            String login = mvc.perform(page("/groups")).andReturn().getResponse().getRedirectedUrl();
            assertEquals("http://127.0.0.1:8091/depaul/LunaLogin?dp_original_request=http://localhost/luna/servlet/groups", login);

            String back = signInAtDePaul(login);
            assertTrue(back.startsWith("http://localhost/luna/servlet/groups?depaul_token="), back);
            // The token is everything after the first '='. The startsWith check above guarantees
            // that this '=' is the one ending depaul_token.
            MockHttpServletResponse signedIn = mvc.perform(page("/groups").queryParam("depaul_token",
                    back.substring(back.indexOf('=') + 1))).andReturn().getResponse();
            assertEquals(200, signedIn.getStatus());
            // Signing in must have given the user credentials id 2, the id the faculty role was
            // attached to above.
            assertEquals(2, jdbc.queryForObject("SELECT credentialsId FROM USERS WHERE username = ?", Integer.class, EMPL_ID));

            Cookie session = signedIn.getCookie("SSOcookie");
            assertEquals(200, mvc.perform(page("/groups").cookie(session)).andReturn().getResponse().getStatus());
            assertEquals("http://127.0.0.1:8091/depaul/cas/logout?url=http://127.0.0.1:8080/luna/",
                    mvc.perform(page("/logout").cookie(session)).andReturn().getResponse().getRedirectedUrl());
        } finally {
            jdbc.update("DELETE FROM CREDENTIALROLES WHERE CREDENTIALSID = 2 AND ROLENAME = 'faculty'");
            if (!existed) {
                jdbc.update("DELETE FROM USERS WHERE username = ?", EMPL_ID);
            }
        }
    }
}
