/*
 * Starts the LAS web application inside the test JVM for the subclasses. A static block first sets
 * the system properties the configuration reads: the user-server store, three folders under a
 * temporary directory, and LocalServer addresses for the maintenance command and the publisher.
 * One static context is created on first demand and reused until it is closed. Before each test a
 * new MockMvc is built on it and handed to LocalServer, so HTTP calls to /las/ come back into the
 * app. Helpers build GET and POST requests with the right context and servlet paths, and sign
 * users in through the login form.
 */
package com.talrabex.las;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * LAS as its web.xml starts it: the DispatcherServlet "las" with its context from
 * /WEB-INF/las-servlet.xml (one context for all tests, until one closes it). Its settings
 * point at a user server kept in src/test/resources/las/store, at folders of its own and at
 * LocalServer (maintenance command, publisher endpoints).
 */
public abstract class LasContext {

    /**
     * One temporary directory per JVM. The archive, index and collection-index folders all live
     * under it, and subclasses read them back through it.
     */
    protected static final File DIR;

    static {
        // The static block runs when the class initializes, before start() can be called, so every
        // property below is in place before the context reads its configuration.
        try {
            DIR = Files.createTempDirectory("las").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("insight.server.store", new File("src/test/resources/las/store").getAbsolutePath());
        System.setProperty("las.archiveDirectory", new File(DIR, "archives").getPath());
        System.setProperty("las.indexDirectory", new File(DIR, "index").getPath());
        System.setProperty("las.collectionIndexDirectory", new File(DIR, "collections").getPath());
        // Reading LocalServer.URL initializes LocalServer, which starts its HTTP server. The
        // maintenance command and the publisher URLs therefore point at a port that is already
        // listening.
        System.setProperty("las.maintenanceCommand", LocalServer.URL + "/maintenance");
        System.setProperty("las.publisher.loginURL", LocalServer.URL + "/las/login.htm");
        System.setProperty("las.publisher.templateURL", LocalServer.URL + "/las/publisher/media/template");
        System.setProperty("las.publisher.mediaRecordURL", LocalServer.URL + "/las/publisher/media/record");
        System.setProperty("las.publisher.username", "alice");
        System.setProperty("las.publisher.password", "secret");
    }

    /**
     * Static, so every test class shares one running context.
     */
    protected static XmlWebApplicationContext context;

    protected MockMvc mvc;

    /** LAS's context, started when it is not running. */
    public static synchronized XmlWebApplicationContext start() {
        // A closed context is no longer active, so the next caller gets a newly refreshed one. The
        // method is synchronized so that two callers cannot create two contexts at once.
        if (context == null || !context.isActive()) {
            context = new XmlWebApplicationContext();
            // The servlet context's base is src/main/webapp-las, so /WEB-INF/... resources load
            // from that folder on disk through the file-system loader.
            context.setServletContext(new MockServletContext("src/main/webapp-las", new FileSystemResourceLoader()));
            // With namespace "las-servlet", XmlWebApplicationContext's default configuration
            // location becomes /WEB-INF/las-servlet.xml, as the DispatcherServlet "las" would use.
            context.setNamespace("las-servlet");
            context.refresh();
        }
        return context;
    }

    protected static <T> T bean(Class<T> type) {
        // Goes through start(), so a bean can be fetched before any test method runs, for example
        // in a field initializer.
        return start().getBean(type);
    }

    @BeforeEach
    void las() {
        start();
        // A new MockMvc is built for each test, and LocalServer is given it so its /las/ requests
        // reach this context.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        LocalServer.las = mvc;
    }

    /** A GET of a LAS page (/las/name.htm). */
    protected static MockHttpServletRequestBuilder page(String name) {
        // For example, page("schedule.htm") is GET /las/schedule.htm with context path /las and
        // servlet path /schedule.htm, the paths a servlet container would give.
        return get("/las/" + name).contextPath("/las").servletPath("/" + name);
    }

    protected static MockHttpServletRequestBuilder form(String name) {
        return post("/las/" + name).contextPath("/las").servletPath("/" + name);
    }

    /** Signs a user in through the web form; returns the hand-off session id. */
    protected String signIn(String user, String password) throws Exception {
        // Signs in for collection "12".
        return signIn(user, password, "12");
    }

    protected String signIn(String user, String password, String collectionId) throws Exception {
        // A successful login answers with a redirect whose URL carries sessionId=... . A rejected
        // one has no redirect, so null is returned.
        String redirect = mvc.perform(form("unsupported-login.htm").param("userServerAddress", "localhost")
                .param("userName", user).param("password", password).param("institutionId", "INST")
                .param("collectionId", collectionId).param("vcId", "1")).andReturn().getResponse().getRedirectedUrl();
        // "sessionId=" is 10 characters, so a redirect ending in "?sessionId=abc" gives "abc".
        return redirect == null ? null : redirect.substring(redirect.indexOf("sessionId=") + 10);
    }
}
