package standins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request and response helpers shared by the stand-in services (part of the local stand-ins for
 * outside servers, see StandInServer): query and form parameters, cookies, bodies, replies.
 */
final class Http {

    static final ObjectMapper JSON = new ObjectMapper();

    interface Handler {
        void handle(Http r) throws Exception;
    }

    final HttpExchange ex;
    private final Map<String, List<String>> query;
    private Map<String, List<String>> form;
    private byte[] body;

    private Http(HttpExchange ex) {
        this.ex = ex;
        this.query = parse(ex.getRequestURI().getRawQuery());
    }

    /** Serves the handler at exactly this path; any other path under it is 404. */
    static void route(HttpServer server, String path, Handler handler) {
        server.createContext(path, wrap(path, handler));
    }

    private static HttpHandler wrap(String path, Handler handler) {
        return ex -> {
            try {
                Http r = new Http(ex);
                // HttpServer contexts match by path prefix, so this check limits a route to its
                // exact path.
                if (!ex.getRequestURI().getPath().equals(path)) {
                    r.text(404, "no such path: " + ex.getRequestURI().getPath());
                } else {
                    handler.handle(r);
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
                try {
                    byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(500, b.length);
                    ex.getResponseBody().write(b);
                } catch (IOException ignored) {
                    // the reply was already under way
                }
            } finally {
                ex.close();
            }
        };
    }

    static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    String method() {
        return ex.getRequestMethod();
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    String cookie(String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String h : headers) {
                for (String c : h.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0 && c.substring(0, eq).trim().equals(name)) {
                        return c.substring(eq + 1).trim();
                    }
                }
            }
        }
        return null;
    }

    byte[] body() throws IOException {
        if (body == null) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            body = out.toByteArray();
        }
        return body;
    }

    String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    private Map<String, List<String>> form() throws IOException {
        if (form == null) {
            String type = header("Content-Type");
            form = type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")
                    ? parse(bodyText()) : Collections.<String, List<String>>emptyMap();
        }
        return form;
    }

    /** All values of a parameter, from the query string and then from a form body. */
    List<String> params(String name) throws IOException {
        List<String> all = new ArrayList<String>();
        if (query.containsKey(name)) {
            all.addAll(query.get(name));
        }
        if (form().containsKey(name)) {
            all.addAll(form().get(name));
        }
        return all;
    }

    String param(String name) throws IOException {
        List<String> all = params(name);
        return all.isEmpty() ? null : all.get(0);
    }

    int intParam(String name, int dflt) throws IOException {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    void send(int status, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(content);
        }
    }

    void text(int status, String text) throws IOException {
        send(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void html(int status, String html) throws IOException {
        send(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(value));
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
