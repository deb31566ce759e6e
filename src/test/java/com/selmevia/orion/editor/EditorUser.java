/*
 * Creates a throwaway viewer user and signs it in to the editor so that later requests can reuse
 * its session. signIn inserts a credentials row and one permission row per argument, registers the
 * user through InsightFacade, links the user to those credentials, and posts the login form into a
 * fresh MockHttpSession. close deletes the grants, the user, the permissions and the credentials,
 * in that order.
 */
package com.selmevia.orion.editor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;

import java.net.URI;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;

/**
 * A viewer user made for one test, with credentials of its own that carry the given permissions,
 * signed in on the editor's /e/login (through the viewer's security service). Requests made through
 * {@link #as} carry its session. close() removes the user and its credentials.
 */
public final class EditorUser implements AutoCloseable {

    /**
     * Read back after the final save, so it carries the stored id and credentials id.
     */
    public final User user;
    public final String password;
    public final MockHttpSession session;
    /**
     * Kept so close can delete the credentials row and the rows that point at it.
     */
    private final int credentialsId;
    private final JdbcTemplate jdbc;

    private EditorUser(User user, String password, MockHttpSession session, int credentialsId, JdbcTemplate jdbc) {
        this.user = user;
        this.password = password;
        this.session = session;
        this.credentialsId = credentialsId;
        this.jdbc = jdbc;
    }

    public static EditorUser signIn(MockMvc editorMvc, WebApplicationContext viewer, String... permissions) throws Exception {
        InsightFacade insight = viewer.getBean("insight", InsightFacade.class);
        JdbcTemplate jdbc = new JdbcTemplate(viewer.getBean("dataSource", DataSource.class));
        // A time-based suffix in base 36 keeps usernames apart between tests in one run.
        String username = "editor-" + Long.toString(System.nanoTime(), 36);
        String password = "pw-" + username;
        jdbc.update("INSERT INTO CREDENTIALS (name, description, exportAllowed, publicContentAllowed, uploadAllowed, useAsDefault)"
                + " VALUES (?, 'editor test', 1, 1, 1, 0)", username);
        // The generated id is read back by the unique name, since update returns only a row count.
        int credentialsId = jdbc.queryForObject("SELECT id FROM CREDENTIALS WHERE name = ?", Integer.class, username);
        for (String permission : permissions) {
            jdbc.update("INSERT INTO CREDENTIALPERMISSIONS (CREDENTIALSID, PERMISSION) VALUES (?, ?)", credentialsId, permission);
        }
        User user = new User();
        user.setUsername(username);
        user.setFirstName("Editor");
        user.setLastName("Test");
        user.setEmail(username + "@example.org");
        // Only the digest is stored; the plain password is kept for the login post below.
        user.setPassword(PasswordEncryptUtils.digest(password));
        insight.registerUser(user);
        // Re-read after registering, and the credentials link is set on the stored user before
        // saving it again.
        User registered = insight.getUser(username);
        registered.setCredentialsId(credentialsId);
        insight.saveUser(registered);

        MockHttpSession session = new MockHttpSession();
        // The login response is not checked; a failed sign-in shows up only when later requests
        // are refused.
        editorMvc.perform(post(URI.create("http://editor.example/editor/e/login")).contextPath("/editor").servletPath("/e")
                .with(r -> {
                    r.setRemoteAddr("192.0.2.7");
                    return r;
                }).session(session).param("username", username).param("password", password));
        return new EditorUser(insight.getUser(username), password, session, credentialsId, jdbc);
    }

    /** The request, sent in this user's session. */
    public MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request) {
        return request.session(session);
    }

    @Override
    public void close() {
        // Grants go first and the credentials row goes last, after the user and permission rows
        // that refer to it.
        jdbc.update("DELETE FROM CREDENTIALCOLLECTIONMAP WHERE credentialId = ?", credentialsId);
        jdbc.update("DELETE FROM USERS WHERE username = ?", user.getUsername());
        jdbc.update("DELETE FROM CREDENTIALPERMISSIONS WHERE CREDENTIALSID = ?", credentialsId);
        jdbc.update("DELETE FROM CREDENTIALS WHERE id = ?", credentialsId);
    }
}
