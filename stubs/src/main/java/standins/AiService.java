/*
 * Routes each path to a handler on one HttpServer. Every handler answers by fixed rules: from a
 * Solr record or the keyword for summaries, and from the image's size and average colour for the
 * other three. Handlers answer 400, 401 or 502 as text when input, token or image fails.
 */
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the AI service that AIServiceDAO and ChatController call. It writes its answers
 * from what it is given, without a language model:
 * <ul>
 * <li>GET {ai.path}/media-summaries?json=true&amp;keyword=K, or &amp;collectionId=C&amp;mediaId=N: a JSON
 * array of {"summary": ...}; the summary is made from the media's record in Solr (setting ai.solrUrl)
 * when there is one, else from the keyword itself.</li>
 * <li>POST /openai-cataloger-chat?imageUrl=U, body {"jsonData": template}: the template's fields
 * filled from the image (size, shape, colour, file name), returned as {"json": "&lt;object as text&gt;"}.</li>
 * <li>GET /image-to-text?imageUrl=U: a sentence describing the image.</li>
 * <li>POST /openai-image-chat (header imageUrl, X-Internal-Secret): an answer to the last message about
 * the image; the secret, an HS256 token, must be signed with jwt.secret and carry chat.password when
 * these settings are given.</li>
 * </ul>
 */
class AiService {

    private static final String[] SYSTEM_FIELDS = { "id", "collectionId", "uniqueCollectionId", "objectId", "mediaId", "institutionId",
            "urlSource", "mediaCollectionId", "mediaType", "canonicalServerAddress", "referenceMediaId", "uri" };

    private final Properties settings;

    AiService(Properties settings) {
        this.settings = settings;
    }

    void register(HttpServer server) {
        String path = settings.getProperty("ai.path", "/lunaai").replaceFirst("/+$", "");
        Http.route(server, path + "/media-summaries", this::summaries);
        Http.route(server, "/openai-cataloger-chat", this::catalogerChat);
        Http.route(server, "/image-to-text", r -> {
            String imageUrl = r.param("imageUrl");
            Picture p = Picture.read(imageUrl);
            if (p == null) {
                r.text(502, "could not read an image at " + imageUrl);
                return;
            }
            r.text(200, p.describe());
        });
        Http.route(server, "/openai-image-chat", this::imageChat);
    }

    // ------------------------------------------------------------------ summaries

    private void summaries(Http r) throws IOException {
        String keyword = r.param("keyword");
        String collectionId = r.param("collectionId");
        String mediaId = r.param("mediaId");
        String query;
        if (keyword != null) {
            query = "id_sortable:\"" + keyword.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        } else if (collectionId != null && mediaId != null && mediaId.matches("\\d+")) {
            query = "mediaCollectionId_sortable:\"" + collectionId.replace("\"", "\\\"") + "\" AND mediaId:" + mediaId;
            keyword = collectionId + "~" + mediaId;
        } else {
            r.text(400, "keyword, or collectionId and a numeric mediaId, needed");
            return;
        }
        Map<String, Object> record = solrRecord(query);
        String summary = record != null ? summarizeRecord(record) : summarizeKeyword(keyword);
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (!summary.isEmpty()) {
            list.add(Collections.singletonMap("summary", summary));
        }
        r.json(200, list);
    }

    /** The first document the query finds in the Solr core of the setting ai.solrUrl, or null. */
    private Map<String, Object> solrRecord(String query) {
        String solr = settings.getProperty("ai.solrUrl", "");
        if (solr.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(solr.replaceFirst("/+$", "") + "/select?wt=json&rows=1&q="
                    + Http.enc(query)).openConnection();
            String user = settings.getProperty("ai.solrUser", "");
            if (!user.isEmpty()) {
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (user + ":" + settings.getProperty("ai.solrPassword", "")).getBytes(StandardCharsets.UTF_8)));
            }
            c.setConnectTimeout(2000);
            c.setReadTimeout(3000);
            try (InputStream in = c.getInputStream()) {
                JsonNode docs = Http.JSON.readTree(in).path("response").path("docs");
                if (docs.size() == 0) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> doc = Http.JSON.convertValue(docs.get(0), LinkedHashMap.class);
                return doc;
            }
        } catch (Exception e) {
            System.err.println("ai: Solr lookup failed: " + e);
            return null;
        }
    }

    /** Title first, then the other catalogue fields as "name: value" sentences, cut at about 600 characters. */
    static String summarizeRecord(Map<String, Object> doc) {
        StringBuilder sb = new StringBuilder();
        Object title = doc.get("displayTitle");
        if (title != null) {
            sb.append(text(title)).append(". ");
        }
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            String name = e.getKey();
            if (isSystemField(name) || name.equals("displayTitle")) {
                continue;
            }
            String value = text(e.getValue()).trim();
            if (value.isEmpty()) {
                continue;
            }
            sb.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1).replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ').toLowerCase())
                    .append(": ").append(value).append(value.endsWith(".") ? " " : ". ");
            if (sb.length() > 600) {
                break;
            }
        }
        String s = sb.toString().trim();
        return s.length() > 600 ? s.substring(0, 597).replaceFirst("\\s+\\S*$", "") + "..." : s;
    }

    private static boolean isSystemField(String name) {
        if (name.startsWith("_") || name.endsWith("_sortable") || name.endsWith("_s") || name.endsWith("_dt") || name.startsWith("urlSize")
                || name.startsWith("refUrlSize") || name.startsWith("ln_")) {
            return true;
        }
        for (String s : SYSTEM_FIELDS) {
            if (s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object value) {
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) value) {
                sb.append(sb.length() > 0 ? "; " : "").append(o);
            }
            return sb.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Without a record: a media id "INST~COLL~UCID~MEDIA(~IMAGE)" is read back into its parts;
     * other keywords are listed as the subjects of the summary.
     */
    static String summarizeKeyword(String keyword) {
        String k = keyword.trim();
        if (k.isEmpty()) {
            return "";
        }
        String[] parts = k.split("~");
        if (parts.length == 4 || parts.length == 5) {
            return "Media item " + parts[3] + (parts.length == 5 ? " (image " + parts[4] + ")" : "") + " of collection "
                    + parts[1] + " at institution " + parts[0] + "; no catalogue record was found to summarise.";
        }
        String[] words = k.split("[\\s,;+]+");
        StringBuilder sb = new StringBuilder("Items about ");
        for (int i = 0; i < words.length; i++) {
            sb.append(i == 0 ? "" : i == words.length - 1 ? " and " : ", ").append(words[i]);
        }
        return sb.append('.').toString();
    }

    // ------------------------------------------------------------------ cataloger chat

    private void catalogerChat(Http r) throws IOException {
        String imageUrl = r.param("imageUrl");
        JsonNode body = Http.JSON.readTree(r.body());
        String template = body.path("jsonData").asText("");
        JsonNode fields = template.isEmpty() ? Http.JSON.createObjectNode() : Http.JSON.readTree(template);
        if (!fields.isObject()) {
            r.text(400, "jsonData must hold a JSON object");
            return;
        }
        Picture p = Picture.read(imageUrl);
        if (p == null) {
            r.text(502, "could not read an image at " + imageUrl);
            return;
        }
        ObjectNode filled = Http.JSON.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String value = p.field(e.getKey());
            if (value != null) {
                filled.put(e.getKey(), value);
            } else {
                filled.set(e.getKey(), e.getValue());
            }
        }
        String reply = "```json\n" + Http.JSON.writeValueAsString(Collections.singletonMap("json",
                Http.JSON.writeValueAsString(filled))) + "\n```";
        r.send(200, "text/plain; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ image chat

    private void imageChat(Http r) throws Exception {
        if (!secretAccepted(r.header("X-Internal-Secret"))) {
            r.text(401, "X-Internal-Secret not accepted");
            return;
        }
        String imageUrl = r.header("imageUrl");
        JsonNode body = Http.JSON.readTree(r.body());
        String question = lastMessage(body);
        Picture p = Picture.read(imageUrl);
        if (p == null) {
            r.text(502, "could not read an image at " + imageUrl);
            return;
        }
        String answer = p.answer(question);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("role", "assistant");
        reply.put("response", answer);
        reply.put("imageUrl", imageUrl);
        r.json(200, reply);
    }

    private static String lastMessage(JsonNode body) {
        if (body.isTextual()) {
            return body.asText();
        }
        JsonNode messages = body.path("messages");
        if (messages.isArray() && messages.size() > 0) {
            return messages.get(messages.size() - 1).path("content").asText("");
        }
        for (String name : new String[] { "message", "prompt", "question", "content", "text" }) {
            if (body.hasNonNull(name)) {
                return body.get(name).asText();
            }
        }
        return "";
    }

    /** With jwt.secret and chat.password set, the token must be signed with the one and carry the other. */
    private boolean secretAccepted(String token) throws Exception {
        String secret = settings.getProperty("jwt.secret", "");
        String password = settings.getProperty("chat.password", "");
        if (secret.isEmpty() || password.isEmpty()) {
            return true;
        }
        if (token == null || token.split("\\.").length != 3) {
            return false;
        }
        String[] part = token.split("\\.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)),
                "HmacSHA256"));
        String sig = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal((part[0] + "." + part[1]).getBytes(StandardCharsets.US_ASCII)));
        if (!MessageDigest.isEqual(sig.getBytes(StandardCharsets.US_ASCII), part[2].getBytes(StandardCharsets.US_ASCII))) {
            return false;
        }
        JsonNode claims = Http.JSON.readTree(Base64.getUrlDecoder().decode(part[1]));
        return password.equals(claims.path("secret").asText())
                && (!claims.has("exp") || claims.get("exp").asLong() * 1000 > System.currentTimeMillis());
    }

    // ------------------------------------------------------------------ what an image shows

    /** Size, shape and main colour of an image read from a URL. */
    static class Picture {
        final String url;
        final int width;
        final int height;
        final String colour;
        final String brightness;

        private Picture(String url, BufferedImage img) {
            this.url = url;
            this.width = img.getWidth();
            this.height = img.getHeight();
            long r = 0, g = 0, b = 0, n = 0;
            int step = Math.max(1, Math.max(width, height) / 200);
            for (int y = 0; y < height; y += step) {
                for (int x = 0; x < width; x += step) {
                    int rgb = img.getRGB(x, y);
                    r += (rgb >> 16) & 0xff;
                    g += (rgb >> 8) & 0xff;
                    b += rgb & 0xff;
                    n++;
                }
            }
            int ar = (int) (r / n), ag = (int) (g / n), ab = (int) (b / n);
            int lum = (299 * ar + 587 * ag + 114 * ab) / 1000;
            this.brightness = lum < 70 ? "dark" : lum > 185 ? "light" : "mid-toned";
            int max = Math.max(ar, Math.max(ag, ab)), min = Math.min(ar, Math.min(ag, ab));
            if (max - min < 25) {
                this.colour = lum < 70 ? "black" : lum > 185 ? "white" : "grey";
            } else if (max == ar) {
                this.colour = ag > ab + 40 ? (ag > ar - 40 ? "yellow" : "orange") : ab > ag + 40 ? "magenta" : "red";
            } else if (max == ag) {
                this.colour = ab > ar + 40 ? "teal" : ar > ab + 40 ? "olive" : "green";
            } else {
                this.colour = ar > ag + 40 ? "violet" : ag > ar + 40 ? "cyan" : "blue";
            }
        }

        static Picture read(String url) {
            if (url == null || url.isEmpty()) {
                return null;
            }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(20000);
                try (InputStream in = c.getInputStream()) {
                    BufferedImage img = ImageIO.read(in);
                    return img == null ? null : new Picture(url, img);
                }
            } catch (Exception e) {
                System.err.println("ai: image not read from " + url + ": " + e);
                return null;
            }
        }

        String orientation() {
            return width > height * 11 / 10 ? "landscape" : height > width * 11 / 10 ? "portrait" : "square";
        }

        String name() {
            // the last path step of the URL, query included (media URLs name their file there)
            String path = Http.decode(url.replaceFirst("#.*$", ""));
            String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("&.*$", "").replaceFirst("\\.[A-Za-z0-9]+$", "");
            return name.replaceAll("[_+-]+", " ").replaceFirst("^\\d{6,} ", "").trim();
        }

        String describe() {
            return "A " + orientation() + " " + brightness + " image, " + width + " by " + height
                    + " pixels, mostly " + colour + ".";
        }

        /** The value for a catalogue field, chosen by the field's name; null for names it cannot fill. */
        String field(String key) {
            String k = key.toLowerCase();
            if (k.contains("title") || k.equals("name")) {
                return name().isEmpty() ? "Untitled image" : name();
            }
            if (k.contains("desc") || k.contains("summary") || k.contains("caption")) {
                return describe();
            }
            if (k.contains("subject") || k.contains("keyword") || k.contains("tag")) {
                return colour + "; " + brightness + "; " + orientation();
            }
            if (k.contains("dimension") || k.contains("extent") || k.equals("size")) {
                return width + " x " + height + " px";
            }
            if (k.contains("width")) {
                return String.valueOf(width);
            }
            if (k.contains("height")) {
                return String.valueOf(height);
            }
            if (k.contains("colo")) {
                return colour;
            }
            if (k.contains("orientation")) {
                return orientation();
            }
            if (k.contains("type") || k.contains("format")) {
                return "Image";
            }
            if (k.contains("source") || k.contains("url") || k.contains("identifier")) {
                return url;
            }
            return null;
        }

        /** Answers questions about colour, size, shape or light; any other question gets the description. */
        String answer(String question) {
            String q = question == null ? "" : question.toLowerCase();
            if (q.contains("colo")) {
                return "The image is mostly " + colour + ".";
            }
            if (q.contains("size") || q.contains("big") || q.contains("large") || q.contains("dimension") || q.contains("pixel")) {
                return "The image is " + width + " by " + height + " pixels.";
            }
            if (q.contains("orientation") || q.contains("shape") || q.contains("portrait") || q.contains("landscape")) {
                return "The image is " + orientation() + ".";
            }
            if (q.contains("dark") || q.contains("light") || q.contains("bright")) {
                return "The image is " + brightness + ".";
            }
            if (q.contains("title") || q.contains("name") || q.contains("called")) {
                return name().isEmpty() ? "The image carries no name." : "The image is named \"" + name() + "\".";
            }
            return describe();
        }
    }
}
