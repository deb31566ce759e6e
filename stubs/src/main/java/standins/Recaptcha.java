package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google reCAPTCHA: the scripts a page loads, and the verification the viewer asks for.
 * Key pairs come from the settings recaptcha.key.SITEKEY=SECRET (v3 site/secret key, or v1
 * public/private key). A token or challenge is only good once, for two minutes, and only with the
 * secret paired with the key it was issued for.
 * <ul>
 * <li>v3 (RecaptchaPageProtectionController): GET /recaptcha/api.js?render=SITEKEY defines
 * grecaptcha.ready and grecaptcha.execute(siteKey, {action}), which fetches a token from
 * POST /recaptcha/api/token; POST /recaptcha/api/siteverify (secret, response) answers
 * {"success", "score", "action", "challenge_ts", "hostname"} or {"success": false, "error-codes"}.
 * The score is 0.9 for tokens a browser fetched and 0.1 for tokens fetched without one.</li>
 * <li>v1 (LoginController, recaptcha4j): GET /recaptcha/api/challenge?k=PUBLICKEY writes a widget showing
 * two words and the fields recaptcha_challenge_field and recaptcha_response_field; GET /recaptcha/api/noscript?k=
 * is a page (for an iframe) showing two words, and once they are typed in, a code to paste into
 * recaptcha_challenge_field, with recaptcha_response_field "manual_challenge". POST /recaptcha/api/verify
 * (privatekey, remoteip, challenge, response) answers "true\nsuccess" when the words were typed (or the
 * code pasted), else "false\nERROR".</li>
 * </ul>
 */
class Recaptcha {

    private static final long LIFETIME_MILLIS = 120000;
    private static final String[] WORDS = { "amber", "basin", "cedar", "delta", "ember", "fjord", "grove", "harbor",
            "island", "juniper", "kettle", "lantern", "meadow", "nectar", "orchid", "pebble", "quarry", "river",
            "summit", "timber", "upland", "valley", "willow", "yonder", "zephyr" };

    /** A token or a challenge, as issued. */
    private static class Issued {
        String key;
        String action;
        double score;
        String hostname;
        String words;
        boolean solved;
        long time = System.currentTimeMillis();
    }

    private final Properties settings;
    private final String base;
    private final Map<String, Issued> issued = new ConcurrentHashMap<String, Issued>();
    private final SecureRandom random = new SecureRandom();

    Recaptcha(Properties settings, String base) {
        this.settings = settings;
        this.base = base;
    }

    void register(HttpServer server) {
        Http.route(server, "/recaptcha/api.js", this::script);
        Http.route(server, "/recaptcha/api/token", this::token);
        Http.route(server, "/recaptcha/api/siteverify", this::siteverify);
        Http.route(server, "/recaptcha/api/challenge", this::challenge);
        Http.route(server, "/recaptcha/api/noscript", this::noscript);
        Http.route(server, "/recaptcha/api/verify", this::verify);
    }

    private String secretOf(String key) {
        return key == null ? null : settings.getProperty("recaptcha.key." + key);
    }

    private String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE)
                + Long.toHexString(System.nanoTime());
    }

    /** The issued token or challenge, removed so that it cannot be used again; null when unknown or too old. */
    private Issued take(String id) {
        Issued i = id == null ? null : issued.remove(id);
        issued.values().removeIf(x -> x.time + LIFETIME_MILLIS < System.currentTimeMillis());
        return i == null || i.time + LIFETIME_MILLIS < System.currentTimeMillis() ? null : i;
    }

    // ------------------------------------------------------------------ v3

    private void script(Http r) throws IOException {
        String js = "(function () {\n"
                + "  var base = " + Http.JSON.writeValueAsString(base) + ";\n"
                + "  window.grecaptcha = {\n"
                + "    ready: function (cb) {\n"
                + "      if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', cb); else cb();\n"
                + "    },\n"
                + "    execute: function (siteKey, options) {\n"
                + "      var body = 'k=' + encodeURIComponent(siteKey) + '&action=' + encodeURIComponent((options && options.action) || '');\n"
                + "      return fetch(base + '/recaptcha/api/token', { method: 'POST', body: body,\n"
                + "          headers: { 'Content-Type': 'application/x-www-form-urlencoded' } })\n"
                + "        .then(function (res) { if (!res.ok) throw new Error('reCAPTCHA: ' + res.status); return res.text(); });\n"
                + "    }\n"
                + "  };\n"
                + "})();\n";
        r.send(200, "application/javascript; charset=UTF-8", js.getBytes("UTF-8"));
    }

    private void token(Http r) throws IOException {
        String key = r.param("k");
        if (!r.method().equals("POST") || secretOf(key) == null) {
            r.text(400, "unknown site key");
            return;
        }
        Issued t = new Issued();
        t.key = key;
        t.action = r.param("action") == null ? "" : r.param("action");
        String agent = r.header("User-Agent");
        t.score = agent != null && agent.startsWith("Mozilla/") ? 0.9 : 0.1;
        String origin = r.header("Origin") != null ? r.header("Origin") : r.header("Referer");
        t.hostname = origin == null ? "" : origin.replaceFirst("^[a-z]+://", "").replaceFirst("[:/].*$", "");
        String id = newId();
        issued.put(id, t);
        r.text(200, id);
    }

    private void siteverify(Http r) throws IOException {
        String secret = r.param("secret");
        String response = r.param("response");
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        List<String> errors = new ArrayList<String>();
        if (secret == null || secret.isEmpty()) {
            errors.add("missing-input-secret");
        }
        if (response == null || response.isEmpty()) {
            errors.add("missing-input-response");
        }
        Issued t = errors.isEmpty() ? take(response) : null;
        if (errors.isEmpty() && (t == null || t.words != null)) { // v1 challenges are no v3 tokens
            errors.add("timeout-or-duplicate");
        } else if (t != null && !secret.equals(secretOf(t.key))) {
            errors.add("invalid-input-secret");
        }
        answer.put("success", errors.isEmpty());
        if (errors.isEmpty()) {
            answer.put("score", t.score);
            answer.put("action", t.action);
            answer.put("challenge_ts", Instant.ofEpochMilli(t.time).toString());
            answer.put("hostname", t.hostname);
        } else {
            answer.put("error-codes", errors);
        }
        r.json(200, answer);
    }

    // ------------------------------------------------------------------ v1

    /** A new challenge for the key, or null (after a 400) when the key is unknown. */
    private String newChallenge(Http r, Issued c) throws IOException {
        c.key = r.param("k");
        if (secretOf(c.key) == null) {
            r.text(400, "unknown public key");
            return null;
        }
        c.words = WORDS[random.nextInt(WORDS.length)] + " " + WORDS[random.nextInt(WORDS.length)];
        String id = newId();
        issued.put(id, c);
        return id;
    }

    private static String words(String words) {
        return "<div style=\"font:italic bold 20px serif;letter-spacing:3px;background:#eee;padding:4px\">" + words + "</div>";
    }

    private void challenge(Http r) throws IOException {
        Issued c = new Issued();
        String id = newChallenge(r, c);
        if (id == null) {
            return;
        }
        String widget = "<div id=\"recaptcha_widget\" style=\"border:1px solid #999;padding:6px;display:inline-block\">"
                + words(c.words) + "<input type=\"hidden\" name=\"recaptcha_challenge_field\" value=\"" + id + "\"/>"
                + "<label>Type the two words: <input type=\"text\" name=\"recaptcha_response_field\" autocomplete=\"off\"/></label></div>";
        r.send(200, "application/javascript; charset=UTF-8",
                ("document.write(" + Http.JSON.writeValueAsString(widget) + ");\n").getBytes("UTF-8"));
    }

    /** The page shows two words; typed in right, it gives a code for the form's challenge field. */
    private void noscript(Http r) throws IOException {
        Issued asked = r.method().equals("POST") ? take(r.param("c")) : null;
        String answer = r.param("answer") == null ? "" : r.param("answer").trim().replaceAll("\\s+", " ");
        if (asked != null && asked.words != null && !asked.solved && answer.equalsIgnoreCase(asked.words)) {
            Issued code = new Issued();
            code.key = asked.key;
            code.words = asked.words;
            code.solved = true;
            String id = newId();
            issued.put(id, code);
            r.html(200, "<html><body><p>Copy this code into the form:</p><textarea rows=\"2\" cols=\"50\" readonly>" + id
                    + "</textarea></body></html>");
            return;
        }
        Issued c = new Issued();
        String id = newChallenge(r, c);
        if (id == null) {
            return;
        }
        r.html(200, "<html><body>" + (r.method().equals("POST") ? "<p>Wrong words, try these.</p>" : "")
                + "<form method=\"post\" action=\"noscript\">" + words(c.words)
                + "<input type=\"hidden\" name=\"k\" value=\"" + Http.esc(c.key) + "\"/><input type=\"hidden\" name=\"c\" value=\"" + id + "\"/>"
                + "<label>Type the two words: <input name=\"answer\" autocomplete=\"off\"/></label> <button>Check</button></form></body></html>");
    }

    private void verify(Http r) throws IOException {
        String privateKey = r.param("privatekey");
        Issued c = take(r.param("challenge"));
        String response = r.param("response") == null ? "" : r.param("response").trim().replaceAll("\\s+", " ");
        String result;
        if (c == null || c.words == null) {
            result = "false\nincorrect-captcha-sol";
        } else if (privateKey == null || !privateKey.equals(secretOf(c.key))) {
            result = "false\ninvalid-site-private-key";
        } else if (c.solved ? !response.equals("manual_challenge") : !response.equalsIgnoreCase(c.words)) {
            result = "false\nincorrect-captcha-sol";
        } else {
            result = "true\nsuccess";
        }
        r.text(200, result);
    }
}
