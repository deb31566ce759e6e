/*
 * Starts a separate viewer context with shib.enabled forced to true. A request carrying a user
 * name in the eppn header must sign that user in and create their USERS row. A later request with
 * only the session cookie must still find the same user. inheritInitializers=false drops
 * ViewerContext's initializer; ShibOn runs it itself through super.
 */
package com.selmevia.insight.shibboleth.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.web.OwnViewerCaches;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.config.AppConfig;
import com.selmevia.insight.web.config.LunaPropertySourceInitializer;

import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Shibboleth: with shib.enabled the viewer has no login form of its own; the user name the
 * Shibboleth service in front passes in its header (shib.usernameHeader) signs that user in, making
 * an account on first sight.
 */
@ContextConfiguration(classes = AppConfig.class, initializers = ShibSignInTest.ShibOn.class, inheritInitializers = false)
@DirtiesContext
class ShibSignInTest extends ViewerContext {

    /** luna.properties with shib.enabled=true. */
    static class ShibOn extends LunaPropertySourceInitializer {
        @Override
        public void initialize(ConfigurableApplicationContext ctx) {
            // super loads the normal luna properties first. addFirst then places shib.enabled
            // ahead of them, so it wins over any value in the file. OwnViewerCaches lets this
            // context's Shiro cache manager coexist with the main context's.
            super.initialize(ctx);
            OwnViewerCaches.apply(ctx);
            Properties shib = new Properties();
            shib.setProperty("shib.enabled", "true");
            ctx.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("shibOn", shib));
        }
    }

    @Autowired
    DataSource dataSource;

    @Test
    void headerSignsTheUserIn() throws Exception {
        assertFalse(context.containsBean("loginController"));
        // The nanoTime suffix makes the name new on every run, so the first request has to create
        // the account. The finally deletes that row even when an assertion fails.
        String name = "viewc-shib-" + System.nanoTime();
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        try {
            MvcResult first = mvc.perform(page("/user/settings").header("eppn", name)).andReturn();
            assertEquals(name, ((User) first.getModelAndView().getModel().get("formBackingObject")).getUsername());
            assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM USERS WHERE username = ?", Integer.class, name));

            // the session keeps the user without the header
            Cookie session = first.getResponse().getCookie("SSOcookie");
            assertEquals(name, ((User) mvc.perform(page("/user/settings").cookie(session)).andReturn().getModelAndView()
                    .getModel().get("formBackingObject")).getUsername());
        } finally {
            jdbc.update("DELETE FROM USERS WHERE username = ?", name);
        }
    }
}
