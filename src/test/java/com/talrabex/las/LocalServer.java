/*
 * Runs a real HTTP server on an ephemeral localhost port for the whole JVM. A single handler
 * counts each request path in HITS, then picks a route by prefix. /las/, /luna/servlet/ and
 * /editor/e/ go to whichever MockMvc a test has set. /files/ serves test resources with the
 * placeholder host rewritten. Anything else gets an empty 200. When forwarding, the client's
 * cookies are turned into servlet cookies. Sessions the app creates are kept in SESSIONS under
 * their id and handed back as a JSESSIONID cookie, so later requests from the same client reuse
 * the same MockHttpSession.
 */
package com.talrabex.las;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * An HTTP server on this machine for the tests: GET /files/... serves src/test/resources/... (with
 * http://local.test replaced by its own address),
 * every path's hits are counted, and /las/..., /luna/servlet/... or /editor/e/... go to the web app's MockMvc
 * (set by the test), with the client's cookies and its sessions kept under a JSESSIONID cookie.
 */
public final class LocalServer {

    /**
     * Set once in the static block from the port the server actually bound.
     */
    public static final String URL;
    /**
     * Keyed by request path without the query, e.g. "/maintenance".
     */
    public static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    /**
     * While one of these three is null, requests under its prefix are not forwarded and get the
     * plain 200 or 404 handling.
     */
    public static volatile MockMvc las;
    public static volatile MockMvc luna;
    public static volatile MockMvc editor;
    /**
     * Sessions the forwarded apps created, keyed by session id; entries are only ever added.
     */
    private static final Map<String, MockHttpSession> SESSIONS = new ConcurrentHashMap<>();

    static {
        try {
            // Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", LocalServer::handle);
            server.start();
            URL = "http://localhost:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private LocalServer() {
    }

    public static int hits(String path) {
        AtomicInteger n = HITS.get(path);
        // A path never requested counts 0.
        return n == null ? 0 : n.get();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Counting comes before routing, so forwarded requests, 404s and 500s are all counted.
        HITS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        byte[] body = new byte[0];
        int status = 200;
        try {
            if (path.startsWith("/las/") && las != null) {
                // For .htm pages the servlet path is the path without "/las": /las/login.htm gives
                // /login.htm. Any other /las/ path, such as /las/publisher/media/record, goes to
                // servlet path /publisher.
                forward(ex, las, "/las", path.endsWith(".htm") ? path.substring(4) : "/publisher");
                return;
            } else if (path.startsWith("/luna/servlet/") && luna != null) {
                forward(ex, luna, "/luna", "/servlet");
                return;
            } else if (path.startsWith("/editor/e/") && editor != null) {
                forward(ex, editor, "/editor", "/e");
                return;
            } else if (path.startsWith("/files/")) {
                // For example, /files/a/b.json is read from src/test/resources/a/b.json.
                File f = new File("src/test/resources", path.substring("/files/".length()));
                if (f.isFile()) {
                    // Rewriting the placeholder host makes links inside the served JSON point back
                    // at this server.
                    body = Files.readString(f.toPath()).replace("http://local.test", URL).getBytes("UTF-8");
                    ex.getResponseHeaders().set("Content-Type", "application/json");
                } else {
                    status = 404;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        // Unmatched paths such as /maintenance end here with status 200 and no body. A length of
        // -1 tells HttpServer that no body follows.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void forward(HttpExchange ex, MockMvc mvc, String contextPath, String servletPath) throws Exception {
        // Built from the full request URI, so the query string reaches the mock request as
        // parameters.
        URI uri = URI.create(ex.getRequestURI().toString());
        MockHttpServletRequestBuilder rb = request(HttpMethod.valueOf(ex.getRequestMethod()), uri)
                .contextPath(contextPath).servletPath(servletPath).content(ex.getRequestBody().readAllBytes());
        MockHttpSession session = null;
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            for (String v : h.getValue()) {
                rb.header(h.getKey(), v);
                // Only Cookie headers are split into name=value pairs. Pairs without "=" and names
                // starting with "$" are not passed on as cookies.
                for (String c : h.getKey().equalsIgnoreCase("Cookie") ? v.split(";") : new String[0]) {
                    String[] nv = c.trim().split("=", 2);
                    if (nv[0].equals("JSESSIONID")) {
                        // An unknown JSESSIONID gives null here, so the app starts a fresh
                        // session, as it would for an expired one.
                        session = SESSIONS.get(nv[1]);
                    } else if (nv.length == 2 && !nv[0].startsWith("$")) {
                        rb.cookie(new Cookie(nv[0], nv[1]));
                    }
                }
            }
        }
        if (session != null) {
            rb.session(session);
        }
        MvcResult result = mvc.perform(rb).andReturn();
        HttpSession created = result.getRequest().getSession(false);
        // Only a session created during this request, with none sent, is stored and announced. The
        // cookie's Path is the context path, so a client sends it back only under that app.
        if (created != null && session == null) {
            SESSIONS.put(created.getId(), (MockHttpSession) created);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + created.getId() + "; Path=" + contextPath);
        }
        MockHttpServletResponse response = result.getResponse();
        for (String name : response.getHeaderNames()) {
            for (String value : response.getHeaders(name)) {
                // the viewer's session cookie is Secure; this server speaks plain http
                ex.getResponseHeaders().add(name, name.equalsIgnoreCase("Set-Cookie") ? value.replace("; Secure", "") : value);
            }
        }
        byte[] body = response.getContentAsByteArray();
        // The mock response's status and body are passed through unchanged.
        ex.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
