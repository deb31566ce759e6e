/*
 * Starts the viewer with a Spring context of its own, whose initializer runs an in-memory LDAP
 * directory holding one person and switches LDAP sign-in on, pointing at that directory. The test
 * signs that person in through the login form and checks that the USERS row created for him names
 * the LDAP authenticator and credentials 2. A wrong password is then refused while the right one
 * still works, and the row is deleted afterwards. @DirtiesContext discards this context after the
 * class, and closing it stops the directory through the listener.
 */
package com.selmevia.insight.core.domain.authenticators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.web.OwnViewerCaches;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.config.AppConfig;
import com.selmevia.insight.web.config.LunaPropertySourceInitializer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * LDAP: with ldap.enabled the viewer signs in a directory user (here an in-memory LDAP server)
 * who has no account yet, keeps him as a domain user, and refuses a wrong password.
 */
@ContextConfiguration(classes = AppConfig.class, initializers = LdapSignInTest.LdapOn.class, inheritInitializers = false)
@DirtiesContext
class LdapSignInTest extends ViewerContext {

    /**
     * Unique per JVM; it serves both as the directory's account name and as the login username.
     */
    static final String NAME = "viewc-ldap-" + System.nanoTime();

    /** luna.properties with LDAP switched on and pointed at a directory started here. */
    static class LdapOn extends LunaPropertySourceInitializer {
        @Override
        public void initialize(ConfigurableApplicationContext ctx) {
            // Loads the usual properties first, so the source added at the end can override them.
            super.initialize(ctx);
            OwnViewerCaches.apply(ctx);
            try {
                InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=directory,dc=example");
                // A null schema turns off schema checks, so a person entry carrying sAMAccountName
                // is accepted.
                config.setSchema(null);
                // Port 0 lets the system pick a free port, which getListenPort reads back below.
                config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
                InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
                directory.add("dn: dc=directory,dc=example", "objectClass: domain", "dc: directory");
                directory.add("dn: ou=Users,dc=directory,dc=example", "objectClass: organizationalUnit", "ou: Users");
                directory.add("dn: cn=Lee Dapper,ou=Users,dc=directory,dc=example", "objectClass: person", "cn: Lee Dapper",
                        "sn: Dapper", "sAMAccountName: " + NAME, "userPassword: dir-secret");
                directory.startListening();
                // Stops the directory when the context closes; true also drops open connections.
                ctx.addApplicationListener(e -> {
                    if (e instanceof ContextClosedEvent) {
                        directory.shutDown(true);
                    }
                });
                Properties ldap = new Properties();
                ldap.setProperty("ldap.enabled", "true");
                ldap.setProperty("ldap.url", "ldap://127.0.0.1:" + directory.getListenPort());
                // addFirst gives these two settings precedence over every other property source.
                ctx.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("ldapOn", ldap));
            } catch (Exception e) {
                // Wraps the directory's checked exceptions so a setup failure stops the context
                // from starting.
                throw new IllegalStateException(e);
            }
        }
    }

    @Autowired
    DataSource dataSource;

    MockHttpServletRequestBuilder login(String password) {
        return post("/luna/servlet/login").contextPath("/luna").servletPath("/servlet").param("username", NAME)
                .param("password", password);
    }

    @Test
    void directoryUserSignsIn() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        try {
            // The first sign-in creates the account, since none exists before it.
            mvc.perform(login("dir-secret")).andExpect(status().isFound());
            Map<String, Object> row = jdbc.queryForMap("SELECT authenticatorType, credentialsId FROM USERS WHERE username = ?", NAME);
            assertTrue(row.get("authenticatorType").toString().endsWith(LdapSearchAuthenticator.class.getName()), row.toString());
            assertEquals(2, row.get("credentialsId"));

            mvc.perform(login("wrong")).andExpect(status().isUnauthorized());
            // The right password still works after a refusal.
            mvc.perform(login("dir-secret")).andExpect(status().isFound());
        } finally {
            // Removes the account even when an assertion fails, so the next run starts without it.
            jdbc.update("DELETE FROM USERS WHERE username = ?", NAME);
        }
    }
}
