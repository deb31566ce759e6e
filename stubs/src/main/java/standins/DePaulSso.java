package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for DePaul's single sign-on, as DePaulAuthenticationInterceptor and DePaulWebServiceRealm
 * use it. Users come from the settings depaul.user.NAME=PASSWORD|FULL NAME|EMPLID|ROLE,ROLE...
 * <ul>
 * <li>GET /depaul/LunaLogin?dp_original_request=URL: the sign-in form (or, with a live sign-in cookie,
 * straight on); POST checks the user and sends the browser back to URL with depaul_token=TOKEN added.</li>
 * <li>GET /depaul/validate.ashx?depaul_token=TOKEN: XML with status (0 signed in, 502 signed in but
 * without roles, 1 unknown token), message, EmplID, FullName and one Role element per role.</li>
 * <li>GET /depaul/cas/logout?url=URL: ends the sign-in and its tokens, then sends the browser to URL.</li>
 * </ul>
 */
class DePaulSso {

    private static final String COOKIE = "DPSSO";
    private static final String ORIGINAL = "dp_original_request";

    private final Properties settings;
    /** sign-in cookie -> user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    /** token -> sign-in cookie */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();

    DePaulSso(Properties settings) {
        this.settings = settings;
    }

    void register(HttpServer server) {
        Http.route(server, "/depaul/LunaLogin", this::login);
        Http.route(server, "/depaul/validate.ashx", this::validate);
        Http.route(server, "/depaul/cas/logout", this::logout);
    }

    /** PASSWORD, FULL NAME, EMPLID, ROLES of a user, or null. */
    private String[] user(String name) {
        String v = name == null ? null : settings.getProperty("depaul.user." + name);
        return v == null ? null : (v + "|||").split("\\|", -1);
    }

    private String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /**
     * The interceptor appends the original URL unencoded, query string and all, so everything after
     * the parameter name is the URL.
     */
    private static String original(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        int i = rawQuery.indexOf(ORIGINAL + "=");
        if (i < 0) {
            return null;
        }
        String url = rawQuery.substring(i + ORIGINAL.length() + 1);
        return url.matches("(?i)https?%3A.*") ? Http.decode(url) : url;
    }

    private void login(Http r) throws IOException {
        String original = r.method().equals("POST") ? r.param(ORIGINAL) : original(r.ex.getRequestURI().getRawQuery());
        String session = r.cookie(COOKIE);
        String error = "";
        if (r.method().equals("POST")) {
            String name = r.param("username");
            String[] u = user(name);
            if (u != null && u[0].equals(r.param("password"))) {
                session = newId();
                sessions.put(session, name);
                r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/depaul; HttpOnly");
            } else {
                error = "<p style=\"color:red\">Unknown user name or wrong password.</p>";
                session = null;
            }
        }
        if (session != null && sessions.containsKey(session) && original != null && !original.isEmpty()) {
            String token = newId();
            tokens.put(token, session);
            r.redirect(original + (original.contains("?") ? "&" : "?") + "depaul_token=" + token);
            return;
        }
        r.html(200, "<html><head><title>Sign in</title></head><body><h1>Sign in</h1>" + error
                + "<form method=\"post\" action=\"LunaLogin\">"
                + "<input type=\"hidden\" name=\"" + ORIGINAL + "\" value=\"" + Http.esc(original) + "\"/>"
                + "<p><label>User name <input name=\"username\"/></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"/></label></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>");
    }

    private void validate(Http r) throws IOException {
        String session = tokens.get(String.valueOf(r.param("depaul_token")));
        String name = session == null ? null : sessions.get(session);
        String[] u = user(name);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<auth>");
        if (u == null) {
            xml.append("<status>1</status><message>Invalid or expired token</message>");
        } else {
            String[] roles = u[3].trim().isEmpty() ? new String[0] : u[3].split(",");
            xml.append("<status>").append(roles.length == 0 ? 502 : 0).append("</status><message>")
                    .append(roles.length == 0 ? "Not authorized" : "OK").append("</message><EmplID>").append(Http.esc(u[2]))
                    .append("</EmplID><FullName>").append(Http.esc(u[1])).append("</FullName><Roles>");
            for (String role : roles) {
                xml.append("<Role>").append(Http.esc(role.trim())).append("</Role>");
            }
            xml.append("</Roles>");
        }
        r.send(200, "text/xml; charset=UTF-8", xml.append("</auth>\n").toString().getBytes("UTF-8"));
    }

    private void logout(Http r) throws IOException {
        String session = r.cookie(COOKIE);
        if (session != null) {
            sessions.remove(session);
            tokens.values().removeIf(session::equals);
        }
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/depaul; Max-Age=0");
        String url = r.param("url");
        if (url != null && !url.isEmpty()) {
            r.redirect(url);
        } else {
            r.html(200, "<html><body><p>You are signed out.</p></body></html>");
        }
    }
}
