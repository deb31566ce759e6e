package com.selmevia.insight.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;

import java.util.function.Consumer;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.WebApplicationContext;

/**
 * A user registered for one test (the program's registerUser, password stored as its digest, as the
 * registration page does) and signed in through the viewer's own /login. Requests made through
 * {@link #as} carry its session cookie (SSOcookie). close() removes the USERS row and the
 * groups, presentations (with slides), folders and annotations (rows and index documents) the user owns.
 *
 * <pre>
 * try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
 *     mvc.perform(u.as(page("/user/groups/create")))...;
 * }
 * </pre>
 */
public final class SignedInUser implements AutoCloseable {

    public final User user;
    /** its password in plain text, for pages that sign in themselves */
    public final String password;
    public final Cookie cookie;
    private final JdbcTemplate jdbc;
    private final InsightFacade insight;

    private SignedInUser(User user, String password, Cookie cookie, JdbcTemplate jdbc, InsightFacade insight) {
        this.user = user;
        this.password = password;
        this.cookie = cookie;
        this.jdbc = jdbc;
        this.insight = insight;
    }

    public static SignedInUser signIn(MockMvc mvc, WebApplicationContext context) throws Exception {
        return signIn(mvc, context, user -> { });
    }

    /**
     * As {@link #signIn(MockMvc, WebApplicationContext)}; {@code before} may change the registered user (e.g. give
     * it credentials of its own) before it signs in.
     */
    public static SignedInUser signIn(MockMvc mvc, WebApplicationContext context, Consumer<User> before)
            throws Exception {
        InsightFacade insight = context.getBean("insight", InsightFacade.class);
        String username = "test-" + Long.toString(System.nanoTime(), 36);
        String password = "pw-" + username;
        User user = new User();
        user.setUsername(username);
        user.setFirstName("Test");
        user.setLastName("User");
        user.setEmail(username + "@example.org");
        user.setPassword(PasswordEncryptUtils.digest(password));
        insight.registerUser(user);
        before.accept(user);

        Cookie cookie = mvc.perform(post("/luna/servlet/login").contextPath("/luna").servletPath("/servlet")
                .param("username", username).param("password", password)).andReturn().getResponse()
                .getCookie("SSOcookie");
        if (cookie == null || insight.getUser(username) == null) {
            throw new IllegalStateException("sign-in of " + username + " gave no session");
        }
        return new SignedInUser(insight.getUser(username), password, cookie,
                new JdbcTemplate(context.getBean("dataSource", DataSource.class)), insight);
    }

    /**
     * New credentials named {@code name} with the SuperAdmin role; returns their id. The caller deletes their
     * CREDENTIALROLES and CREDENTIALS rows.
     */
    public static int superAdminCredentials(JdbcTemplate jdbc, String name) {
        jdbc.update("INSERT INTO CREDENTIALS (name) VALUES (?)", name);
        int credentialsId = jdbc.queryForObject("SELECT id FROM CREDENTIALS WHERE name = ?", Integer.class, name);
        jdbc.update("INSERT INTO CREDENTIALROLES (CREDENTIALSID, ROLENAME) VALUES (?, 'SuperAdmin')", credentialsId);
        return credentialsId;
    }

    /** For {@link #signIn(MockMvc, WebApplicationContext, Consumer)}: the user takes the credentials of that id. */
    public static Consumer<User> withCredentials(int credentialsId) {
        return user -> {
            try {
                Credentials own = (Credentials) BeanUtils.cloneBean(user.getCredentials());
                own.setId(credentialsId);
                user.setCredentials(own);
                user.setCredentialsId(credentialsId);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** The request, sent in this user's session. */
    public MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request) {
        return request.cookie(cookie);
    }

    @Override
    public void close() {
        int id = user.getId();
        for (String mediaId : jdbc.queryForList("SELECT DISTINCT mediaId FROM ANNOTATIONS WHERE userId = ?", String.class, id)) {
            insight.deleteAnnotationsByMediaIdFromSolr(mediaId);
        }
        jdbc.update("DELETE FROM ANNOTATIONHISTORY WHERE userId = ? OR annotationId IN (SELECT id FROM ANNOTATIONS WHERE userId = ?)",
                id, id);
        jdbc.update("DELETE FROM ANNOTATIONS WHERE userId = ?", id);
        jdbc.update("DELETE FROM MEDIAGROUPMEDIAMAP WHERE mediaGroupId IN (SELECT id FROM MEDIAGROUPS WHERE userId = ?)", id);
        jdbc.update("DELETE FROM MEDIAGROUPS WHERE userId = ?", id);
        String slides = "SELECT s.id FROM SLIDES s JOIN PRESENTATIONS p ON s.presentationId = p.id WHERE p.userId = ?";
        jdbc.update("DELETE FROM SLIDEIMAGES WHERE slideId IN (SELECT id FROM (" + slides + ") x)", id);
        jdbc.update("DELETE FROM SLIDES WHERE presentationId IN (SELECT id FROM PRESENTATIONS WHERE userId = ?)", id);
        jdbc.update("DELETE FROM PRESENTATIONS WHERE userId = ?", id);
        jdbc.update("DELETE FROM FOLDERS WHERE userId = ?", id);
        jdbc.update("DELETE FROM USERS WHERE id = ?", id);
    }
}
