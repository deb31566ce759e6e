package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for two outside receivers that only take note of what they are sent:
 * the search engines' sitemap ping (GET /ping?sitemap=URL, as LuceneAnalyticsGeneratorDao sends it)
 * and Google Analytics' measurement protocol (/collect and /batch, as TrackingFilter's
 * google-analytics-java client sends page hits). Pings and hits are appended, one JSON object a
 * line, to sitemap-pings.jsonl and analytics-hits.jsonl in the folder given.
 */
class Recorders {

    private static final byte[] GIF = java.util.Base64.getDecoder()
            .decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    private static final Pattern ENTRY = Pattern.compile("<(sitemap|url)>");

    private final File dir;

    Recorders(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    void register(HttpServer server) {
        Http.route(server, "/ping", this::ping);
        Http.route(server, "/collect", r -> {
            Map<String, Object> hit = hit(r.method().equals("POST") ? r.bodyText() : r.ex.getRequestURI().getRawQuery());
            // A hit without v, tid, t and either cid or uid gets a 400 in this stub, unlike Google
            // Analytics, whose measurement protocol answers with a 2xx status even when a hit is
            // malformed.
            if (hit == null) {
                r.text(400, "a hit needs v=1, tid, cid or uid, and t");
                return;
            }
            append("analytics-hits.jsonl", hit);
            r.send(200, "image/gif", GIF);
        });
        Http.route(server, "/batch", r -> {
            int n = 0;
            for (String line : r.bodyText().split("\r?\n")) {
                Map<String, Object> hit = hit(line);
                if (hit != null) {
                    append("analytics-hits.jsonl", hit);
                    n++;
                }
            }
            r.text(200, n + " hits recorded");
        });
    }

    /** The sitemap is fetched as a search engine would, and what it holds is noted beside the ping. */
    private void ping(Http r) throws IOException {
        String sitemap = r.param("sitemap");
        if (sitemap == null || sitemap.trim().isEmpty()) {
            r.text(400, "sitemap parameter missing");
            return;
        }
        Map<String, Object> ping = new LinkedHashMap<String, Object>();
        ping.put("time", OffsetDateTime.now().toString());
        ping.put("sitemap", sitemap);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(sitemap).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            ping.put("status", c.getResponseCode());
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = c.getInputStream()) {
                    Matcher m = ENTRY.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    int entries = 0;
                    while (m.find()) {
                        entries++;
                    }
                    ping.put("entries", entries);
                }
            }
        } catch (Exception e) {
            ping.put("error", e.toString());
        }
        append("sitemap-pings.jsonl", ping);
        r.html(200, "<html><body>Sitemap Notification Received for " + Http.esc(sitemap) + "</body></html>");
    }

    private static Map<String, Object> hit(String raw) {
        Map<String, List<String>> p = Http.parse(raw);
        if (!p.containsKey("v") || !p.containsKey("tid") || !p.containsKey("t")
                || !(p.containsKey("cid") || p.containsKey("uid"))) {
            return null;
        }
        Map<String, Object> hit = new LinkedHashMap<String, Object>();
        hit.put("time", OffsetDateTime.now().toString());
        for (Map.Entry<String, List<String>> e : p.entrySet()) {
            hit.put(e.getKey(), e.getValue().get(0));
        }
        return hit;
    }

    private synchronized void append(String file, Map<String, Object> line) throws IOException {
        try (Writer w = new FileWriter(new File(dir, file), StandardCharsets.UTF_8, true)) {
            w.write(Http.JSON.writeValueAsString(line));
            w.write('\n');
        }
    }
}
