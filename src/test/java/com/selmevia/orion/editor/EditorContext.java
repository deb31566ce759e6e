/*
 * Builds the editor web context once per JVM, on the first test that runs. It then gives each test
 * a fresh MockMvc over that context with the Shiro filter in front. A loopback HTTP server stands
 * between the editor's security realm and the viewer: it replays each incoming call into the
 * viewer's MockMvc and copies the answer back. Its port is put into the realm's URL properties
 * before the context refreshes. Helper methods build editor requests and hand-made multipart
 * uploads, create a collection through the form, read settings, and delete a collection's rows and
 * index entries after a test.
 */
package com.selmevia.orion.editor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.support.SearchDAO;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The editor as its web.xml starts it: editor-servlet.xml as the context of the DispatcherServlet
 * `editor` on /editor/e, Shiro's shiroFilter in front. Its realm signs users in through the viewer's
 * security service, reached over HTTP: a small server on a free port hands each call to the viewer
 * (the real AppConfig context of ViewerContext). Repository, watch folder and graphics go to a
 * temporary folder. One editor context serves every test class.
 */
public abstract class EditorContext extends ViewerContext {

    /**
     * Static so it outlives test instances; it stays null until startEditor assigns it after a
     * successful refresh.
     */
    protected static XmlWebApplicationContext editor;
    /**
     * Root of the temporary tree that holds the repository, watch, log, media and graphics
     * folders; tests check files under it directly.
     */
    protected static File dataDir;
    /**
     * Started together with the editor context; the port it is given fixes the realm URLs for the
     * whole run.
     */
    private static HttpServer viewerBridge;

    /**
     * Built again before every test, over the shared editor context; subclasses send all editor
     * requests through it.
     */
    public MockMvc editorMvc;

    /**
     * Runs before each test: the null check makes the context, bridge and properties happen once,
     * while filter init and the MockMvc build repeat every time.
     */
    @BeforeEach
    void startEditor() throws Exception {
        if (editor == null) {
            // The handler lambda keeps this reference, so every later bridged call goes to the
            // MockMvc of the test that started the bridge.
            MockMvc viewer = mvc;
            // Port 0 lets the operating system pick a free port, and a backlog of 0 means the
            // system default.
            viewerBridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            viewerBridge.createContext("/", exchange -> {
                try {
                    // Rebuilds the incoming call as a viewer request under context path /luna and
                    // servlet path /servlet, keeping its method, URI and body.
                    MockHttpServletRequestBuilder call = request(HttpMethod.valueOf(exchange.getRequestMethod()),
                            exchange.getRequestURI()).contextPath("/luna").servletPath("/servlet")
                            .content(exchange.getRequestBody().readAllBytes());
                    // Every value of every header is copied, so repeated headers keep all their
                    // values.
                    exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> call.header(name, v)));
                    // The viewer call runs to completion and its response is fully buffered before
                    // anything is sent back.
                    MockHttpServletResponse answer = viewer.perform(call).andReturn().getResponse();
                    byte[] body = answer.getContentAsByteArray();
                    answer.getHeaderNames().forEach(h -> answer.getHeaders(h).forEach(v -> exchange.getResponseHeaders().add(h, v)));
                    // A length of -1 tells HttpServer there is no body; otherwise the declared
                    // length matches the bytes written next.
                    exchange.sendResponseHeaders(answer.getStatus(), body.length == 0 ? -1 : body.length);
                    exchange.getResponseBody().write(body);
                } catch (Exception e) {
                    // Any failure while forwarding becomes a 500 response with no body.
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    // Closing the exchange ends the response on both the success and the failure
                    // path.
                    exchange.close();
                }
            });
            // No executor is set, so calls are handled on the server's own thread.
            viewerBridge.start();
            String service = "http://127.0.0.1:" + viewerBridge.getAddress().getPort() + "/luna/servlet/service/";
            // These are set before context.refresh below, so they are in place when the editor's
            // beans are created.
            System.setProperty("webServiceClientRealm.authenticationWebServiceURL", service + "authc");
            System.setProperty("webServiceClientRealm.authorizationWebServiceURL", service + "authz/{user}");
            System.setProperty("webServiceClientRealm.userInfoWebServiceURL", service + "{user}");
            System.setProperty("webServiceClientRealm.sslCheckURL", service + "checkSsl");
            System.setProperty("webServiceClientRealm.authorizationCacheWebServiceURL", service + "cache/authz/purge");
            System.setProperty("webServiceClientRealm.authenticationCacheWebServiceURL", service + "cache/authc/{user}");

            // publishing to the viewer goes nowhere unless a test points the publisher client at LAS
            System.setProperty("editor.publisher.loginUrl", "http://127.0.0.1:9/las/login.htm");
            System.setProperty("editor.publisher.url", "http://127.0.0.1:9/las/publisher");

            // A new folder for each JVM; nothing in this class deletes it.
            dataDir = Files.createTempDirectory("editor-test").toFile();
            System.setProperty("editor.repositoryPath", new File(dataDir, "repository").getPath());
            System.setProperty("editor.watchDir", new File(dataDir, "watch").getPath());
            System.setProperty("editor.watchLogDir", new File(dataDir, "watch-logs").getPath());
            System.setProperty("editor.mediaDir", new File(dataDir, "media").getPath());
            // Unlike the other folders, this path is given with a trailing separator.
            System.setProperty("editor.graphicDirectoryPath", new File(dataDir, "graphics").getPath() + File.separator);

            // The base path is relative, so the tests must run from the project root for
            // /WEB-INF/editor-servlet.xml to resolve.
            MockServletContext servletContext = new MockServletContext("src/main/webapp-editor", new FileSystemResourceLoader());
            servletContext.setContextPath("/editor");
            XmlWebApplicationContext context = new XmlWebApplicationContext();
            context.setServletContext(servletContext);
            // Namespace and config location match what a DispatcherServlet named editor would use.
            context.setNamespace("editor-servlet");
            context.setConfigLocation("/WEB-INF/editor-servlet.xml");
            // If refresh throws, editor stays null, so the next test tries the whole setup again.
            context.refresh();
            // Stored under the attribute name FrameworkServlet uses for a servlet named editor, so
            // lookups of that servlet's context through the servlet context find this one.
            servletContext.setAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.editor", context);
            editor = context;
        }
        // Looked up and initialised against the editor's servlet context before each test; it is
        // the only filter, so every editorMvc request passes through Shiro first.
        Filter shiroFilter = editor.getBean("shiroFilter", Filter.class);
        shiroFilter.init(new MockFilterConfig(editor.getServletContext(), "shiroFilter"));
        editorMvc = MockMvcBuilders.webAppContextSetup(editor).addFilters(shiroFilter).build();
    }

    /** A request of an editor path below /editor/e, from a browser on another machine. */
    protected static MockHttpServletRequestBuilder editor(HttpMethod method, String path) {
        return request(method, URI.create("http://editor.example/editor/e" + path)).contextPath("/editor").servletPath("/e")
                .with(r -> {
                    r.setRemoteAddr("192.0.2.7");
                    return r;
                });
    }

    /** The rights a collection manager is given in these tests. */
    protected static final String[] RIGHTS = {"create:collection", "delete:collection", "edit:collection:*", "view:media:*",
            "LUNA_COLLECTIONMANAGER"};

    /** Creates a collection of the shipped template "basic" through the collection form; returns its id. */
    protected String newCollection(EditorUser u, String name) throws Exception {
        // Posts the creation form with the optional fields empty; on success the controller
        // redirects to the new collection's page, whose URL ends in its id.
        String location = editorMvc.perform(u.as(editor(HttpMethod.POST, "/collection/new/creation")).param("collectionName", name)
                .param("templateName", "basic").param("oaiFieldMappings", "").param("buyLinkParamName", "")
                .param("buyLinkParamSrcField", "").param("buyButtonCustomText", "")).andReturn().getResponse().getRedirectedUrl();
        // A missing redirect, or one to any other page such as the form with an error, counts as a
        // failed creation.
        if (location == null || !location.startsWith("/editor/e/collection/LIBRARY~")) {
            throw new IllegalStateException("collection not created: " + location);
        }
        // Example: /editor/e/collection/LIBRARY~1~5 yields LIBRARY~1~5.
        return location.substring("/editor/e/collection/".length());
    }

    /** The request as a browser's multipart upload of one file (parsed by the editor's multipart resolver). */
    protected static MockHttpServletRequestBuilder upload(MockHttpServletRequestBuilder request, String fileName, String content) {
        // Text content is encoded as UTF-8 bytes.
        return upload(request, fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the multipart body by hand: the part headers, the raw content, then the closing
     * boundary; the form field is always named file.
     */
    protected static MockHttpServletRequestBuilder upload(MockHttpServletRequestBuilder request, String fileName, byte[] content) {
        // The opening boundary line is the boundary e3 prefixed by two dashes, and the empty CRLF
        // line ends the part headers.
        byte[] head = ("--e3\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The closing boundary carries two trailing dashes, which end the body.
        byte[] tail = "\r\n--e3--\r\n".getBytes(StandardCharsets.UTF_8);
        // Example: with 3 content bytes the body is head.length + 3 + tail.length long, and the
        // content starts at offset head.length.
        byte[] body = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(content, 0, body, head.length, content.length);
        System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
        // The boundary named in the content type must equal the e3 written into the body, or the
        // resolver finds no parts.
        return request.contentType("multipart/form-data; boundary=e3").content(body);
    }

    /** A setting of the editor: the system property of that name, else luna.properties' value. */
    protected static String setting(String name) throws IOException {
        // luna.properties is loaded from the class path on every call, even when the system
        // property exists; a name found in neither place gives null.
        return System.getProperty(name, PropertiesLoaderUtils.loadProperties(new ClassPathResource("luna.properties")).getProperty(name));
    }

    /** Removes a collection's rows and those the tests' jobs made for it (its files stay in the temporary folder). */
    protected static void removeCollection(String lcid) {
        // A collection the test has already deleted is skipped here, and cleanup goes on with the
        // raw tables.
        Collection left = CollectionService.getCollectionByLunaCollectionId(lcid);
        if (left != null) {
            CollectionService.deleteCollection(left);
        }
        JdbcTemplate jdbc = new JdbcTemplate(editor.getBean("dataSource", DataSource.class));
        // Both of these tables key their rows by the full collection id string.
        for (String table : new String[] {"LL_RESTRICTIONACTIONS", "LL_EXPORTS"}) {
            jdbc.update("DELETE FROM " + table + " WHERE collectionId = ?", lcid);
        }
        // Splits the id into its parts, because the batch table keys rows by institution,
        // collection and unique id.
        LunaCollectionId id = new LunaCollectionId(lcid);
        // Elements go first, both those tagged with the collection id and those whose batch
        // belongs to the collection, because those batches are deleted next.
        jdbc.update("DELETE FROM LL_MEDIABATCHELEMENTS WHERE lunaCollectionId = ? OR batchId IN (SELECT batchId FROM"
                + " LL_MEDIABATCHES WHERE institutionid = ? AND collectionid = ? AND uniqueCollectionId = ?)", lcid,
                id.getInstitutionId(), id.getCollectionId(), id.getUniqueCollectionId());
        jdbc.update("DELETE FROM LL_MEDIABATCHES WHERE institutionid = ? AND collectionid = ? AND uniqueCollectionId = ?",
                id.getInstitutionId(), id.getCollectionId(), id.getUniqueCollectionId());
        jdbc.update("DELETE FROM LL_COLLECTIONENTITYMAXIDS WHERE lunaCollectionId = ?", lcid);
        // Index entries are removed through the editor's searcher and committed, so later searches
        // no longer count them.
        SearchDAO searcher = editor.getBean("inscribe", Editor.class).getSearcher();
        searcher.deleteByCollectionId(lcid);
        searcher.commit();
    }
}
