/*
 * Serves both outside servers from one object: the processor routes share an in-memory map of
 * upload tickets, lost on restart, and the gateway routes share media.json, which each of them
 * loads, changes and saves under the object's lock, so the nextBatchId and nextMediaId counters
 * never hand out a number twice. An upload needs a registered ticket that has not run out and
 * stays usable for any number of uploads until then. The file is stored under files/, then posted
 * as a form to the ticket's lunaUrl; on a non-200 answer the stored file is deleted again,
 * otherwise the mediaId in the JSON answer is passed back. Every route that takes a path resolves
 * it through file(), which gives null for one that leads outside files/. The URLs that view builds
 * point back at the media route, with size 0 to 3 for the scaled JPEG copies and 4 for the file as
 * uploaded.
 */
package standins;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the two outside servers behind "My Media" (MediaUploadController, StandardInsight's
 * external media): the media processor that takes uploads, and the external-media gateway of the
 * library that keeps each user's media.
 * <p>Media processor (message keys mediaProcessor.baseUrl and myMedia.mediaManager.url point here):</p>
 * <ul>
 * <li>POST /mediaprocessor/processMedia?cmd=register (duration, userId, batchId, lunaUrl, collectionId,
 * supportedFormats; header X-Luna-Service-Token when the setting mediaProcessor.registerSecret is set):
 * the body of the answer is a new upload ticket, good for duration minutes.</li>
 * <li>POST /mediaprocessor/processMedia?cmd=upload&amp;ticketId=T&amp;fileName=F with the file as body (or as
 * the file part of a multipart form): the file is kept, its kind and size read, and it is handed with the ticket
 * id to the ticket's lunaUrl (the viewer's /service/myMediaUpload, which passes it on to the gateway's
 * myMediaUpload); the answer is {"ticketId", "mediaId", "fileName"}.</li>
 * <li>POST /mediaprocessor/mediaManager (cmd=deletemedia, deletefile0..n): deletes those files.</li>
 * <li>GET /mediaprocessor/media?mediafile=PATH&amp;size=0..4: the file, images scaled to the size's longest
 * side (96, 256, 768, 1536 pixels; 4 = as uploaded).</li>
 * </ul>
 * <p>Gateway (setting editorLibrary.baseUrl = .../gateway): /gateway/e/library/createBatch, myMediaUpload,
 * getMyMedia, getMyMediaCount, getMyMediaDetails, editMyMedia, deleteMyMedia, with the parameters and
 * JSON its callers use. Media are kept in media.json, files under files/, in the folder given.</p>
 */
class MyMedia {

    private static final int[] SIZES = { 96, 256, 768, 1536 };
    private static final String GW = "/gateway/e/library/";

    /** An upload ticket of the media processor. */
    private static class Ticket {
        String userId;
        String batchId;
        String collectionId;
        String lunaUrl;
        List<String> formats;
        long expires;
    }

    private final Properties settings;
    private final String base;
    private final File files;
    private final File store;
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();
    private final SecureRandom random = new SecureRandom();

    MyMedia(Properties settings, String base, File dir) {
        this.settings = settings;
        this.base = base;
        this.files = new File(dir, "files");
        this.store = new File(dir, "media.json");
        files.mkdirs();
    }

    void register(HttpServer server) {
        Http.route(server, "/mediaprocessor/processMedia", this::processMedia);
        Http.route(server, "/mediaprocessor/mediaManager", this::manageMedia);
        Http.route(server, "/mediaprocessor/media", this::media);
        Http.route(server, GW + "createBatch", this::createBatch);
        Http.route(server, GW + "myMediaUpload", this::myMediaUpload);
        Http.route(server, GW + "getMyMedia", r -> list(r, false));
        Http.route(server, GW + "getMyMediaDetails", r -> list(r, true));
        Http.route(server, GW + "getMyMediaCount", this::count);
        Http.route(server, GW + "editMyMedia", this::edit);
        Http.route(server, GW + "deleteMyMedia", this::delete);
    }

    // ------------------------------------------------------------------ media processor

    private void processMedia(Http r) throws Exception {
        String cmd = r.param("cmd");
        if ("register".equals(cmd)) {
            String secret = settings.getProperty("mediaProcessor.registerSecret", "");
            if (!secret.isEmpty() && !secret.equals(r.header("X-Luna-Service-Token"))) {
                r.text(403, "service token not accepted");
                return;
            }
            Ticket t = new Ticket();
            t.userId = r.param("userId");
            t.batchId = r.param("batchId");
            t.collectionId = r.param("collectionId");
            t.lunaUrl = r.param("lunaUrl");
            t.formats = Arrays.asList(String.valueOf(r.param("supportedFormats")).toLowerCase().split("[;,]"));
            t.expires = System.currentTimeMillis() + 60000L * r.intParam("duration", 10);
            if (t.userId == null || t.batchId == null || t.lunaUrl == null) {
                r.text(400, "userId, batchId and lunaUrl needed");
                return;
            }
            String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
            tickets.put(id, t);
            r.text(200, id);
        } else if ("upload".equals(cmd)) {
            upload(r);
        } else {
            r.text(400, "cmd must be register or upload");
        }
    }

    private void upload(Http r) throws Exception {
        Ticket t = tickets.get(String.valueOf(r.param("ticketId")));
        if (t == null || t.expires < System.currentTimeMillis()) {
            r.text(403, "no such ticket, or it has run out");
            return;
        }
        String fileName = r.param("fileName");
        byte[] content = r.body();
        String type = r.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Object[] part = filePart(content, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            if (part == null) {
                r.text(400, "no file in the form");
                return;
            }
            fileName = fileName == null ? (String) part[0] : fileName;
            content = (byte[]) part[1];
        }
        fileName = fileName == null ? "" : new File(fileName.replace('\\', '/')).getName();
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
        if (fileName.isEmpty() || content.length == 0 || !t.formats.contains(ext)) {
            r.text(415, "file missing, empty or of a format the ticket does not allow: " + fileName);
            return;
        }
        String relative = t.userId.replaceAll("[^0-9A-Za-z]", "") + "/" + System.currentTimeMillis() + "_"
                + fileName.replaceAll("[^0-9A-Za-z._-]", "_");
        File f = new File(files, relative);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        BufferedImage img = null;
        try {
            img = ImageIO.read(new ByteArrayInputStream(content));
        } catch (Exception e) {
            // not an image the JDK reads
        }
        String kind = img != null ? "1" : ext.matches("mp3|wav|aac|ogg") ? "2" : ext.matches("mp4|mov|avi|webm") ? "3" : "5";
        String form = "ticketId=" + Http.enc(r.param("ticketId")) + "&userId=" + Http.enc(t.userId) + "&batchId=" + Http.enc(t.batchId) + "&collectionId="
                + Http.enc(t.collectionId) + "&fileName=" + Http.enc(fileName) + "&mediafile=" + Http.enc(relative)
                + "&type=" + kind + (img == null ? "" : "&width=" + img.getWidth() + "&height=" + img.getHeight());
        HttpURLConnection c = (HttpURLConnection) new URL(t.lunaUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            f.delete();
            r.text(502, "the library refused the media: HTTP " + c.getResponseCode());
            return;
        }
        Map<String, Object> added;
        try (InputStream in = c.getInputStream()) {
            added = Http.JSON.readValue(in, new TypeReference<Map<String, Object>>() { });
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("ticketId", r.param("ticketId"));
        answer.put("mediaId", added.get("mediaId"));
        answer.put("fileName", fileName);
        r.json(200, answer);
    }

    /** Name and bytes of the first part of a multipart body that carries a file name. */
    private static Object[] filePart(byte[] body, String boundary) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, marker, start + marker.length);
            if (headerEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int fn = headers.indexOf("filename=\"");
            if (fn >= 0) {
                String name = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                return new Object[] { name, Arrays.copyOfRange(body, headerEnd + 4, next - 2) };
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private File file(String relative) throws IOException {
        File f = new File(files, relative == null ? "" : relative);
        return f.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator) ? f : null;
    }

    private void manageMedia(Http r) throws IOException {
        if (!"deletemedia".equals(r.param("cmd"))) {
            r.text(400, "cmd must be deletemedia");
            return;
        }
        int deleted = 0;
        for (int i = 0; r.param("deletefile" + i) != null; i++) {
            File f = file(r.param("deletefile" + i));
            if (f != null && f.isFile() && f.delete()) {
                deleted++;
            }
        }
        r.text(200, "deleted " + deleted);
    }

    private void media(Http r) throws IOException {
        File f = file(r.param("mediafile"));
        if (f == null || !f.isFile()) {
            r.text(404, "no such media file");
            return;
        }
        int size = r.intParam("size", 4);
        String type = Files.probeContentType(f.toPath());
        BufferedImage img = size < SIZES.length ? ImageIO.read(f) : null;
        if (img == null) {
            r.send(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(scaled(img, SIZES[Math.max(0, size)]), "jpg", bytes);
        r.send(200, "image/jpeg", bytes.toByteArray());
    }

    /** The image scaled to at most this many pixels on its longer side (never enlarged), in RGB. */
    static BufferedImage scaled(BufferedImage img, int longest) {
        double scale = Math.min(1.0, longest / (double) Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * scale));
        int h = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        return out;
    }

    // ------------------------------------------------------------------ gateway

    private Map<String, Object> load() throws IOException {
        if (!store.exists()) {
            Map<String, Object> s = new LinkedHashMap<String, Object>();
            s.put("nextBatchId", 1);
            s.put("nextMediaId", 1);
            s.put("media", new ArrayList<Object>());
            return s;
        }
        return Http.JSON.readValue(store, new TypeReference<Map<String, Object>>() { });
    }

    private void save(Map<String, Object> s) throws IOException {
        Http.JSON.writerWithDefaultPrettyPrinter().writeValue(store, s);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> media(Map<String, Object> s) {
        return (List<Map<String, Object>>) s.get("media");
    }

    private static int next(Map<String, Object> s, String counter) {
        int n = ((Number) s.get(counter)).intValue();
        s.put(counter, n + 1);
        return n;
    }

    private synchronized void createBatch(Http r) throws IOException {
        if (r.param("userId") == null) {
            r.text(400, "userId needed");
            return;
        }
        Map<String, Object> s = load();
        Map<String, String> batch = new LinkedHashMap<String, String>();
        batch.put("batchId", String.valueOf(next(s, "nextBatchId")));
        batch.put("collectionId", settings.getProperty("mymedia.collectionId", "mymedia"));
        save(s);
        r.json(200, batch);
    }

    private synchronized void myMediaUpload(Http r) throws IOException {
        if (r.param("userId") == null || r.param("fileName") == null || r.param("mediafile") == null) {
            r.text(400, "userId, fileName and mediafile needed");
            return;
        }
        Map<String, Object> s = load();
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("mediaId", String.valueOf(next(s, "nextMediaId")));
        for (String p : new String[] { "userId", "batchId", "collectionId", "fileName", "mediafile", "type", "width", "height" }) {
            m.put(p, r.param(p));
        }
        media(s).add(m);
        save(s);
        r.json(200, m);
    }

    /** A stored media as the gateway's callers read it; with details, its fields too. */
    private Map<String, Object> view(Map<String, Object> m, boolean details) {
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("mediaId", m.get("mediaId"));
        v.put("fileName", m.get("fileName"));
        v.put("status", "1");
        v.put("type", Integer.parseInt(String.valueOf(m.get("type") == null ? "5" : m.get("type"))));
        for (String p : new String[] { "title", "description", "copyright" }) {
            if (m.get(p) != null) {
                v.put(p, m.get(p));
            }
        }
        // the stored path holds only [0-9A-Za-z._/-], so it goes unencoded, as the viewer cuts it out of the URL
        String url = base + "/mediaprocessor/media?mediafile=" + m.get("mediafile");
        for (int i = 0; i <= SIZES.length; i++) {
            v.put("urlSize" + i, url + "&size=" + i);
        }
        v.put("urlSource", url);
        if (details) {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            Map<String, Object> custom = new LinkedHashMap<String, Object>();
            if (m.get("tag") != null) {
                custom.put("tag", Arrays.asList(String.valueOf(m.get("tag")).split("\\s*[,;]\\s*")));
            }
            custom.put("batch", String.valueOf(m.get("batchId")));
            fields.put("custom", custom);
            if (m.get("width") != null) {
                Map<String, Object> exif = new LinkedHashMap<String, Object>();
                exif.put("ImageWidth", String.valueOf(m.get("width")));
                exif.put("ImageLength", String.valueOf(m.get("height")));
                fields.put("exif", exif);
            }
            v.put("fields", fields);
        }
        return v;
    }

    private synchronized void list(Http r, boolean details) throws IOException {
        String user = r.param("userId");
        List<String> ids = r.params("mediaId");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : media(load())) {
            if ((user == null ? details : user.equals(m.get("userId")))
                    && (ids.isEmpty() ? !details : ids.contains(m.get("mediaId")))) {
                found.add(view(m, details));
            }
        }
        int offset = Math.min(Math.max(0, r.intParam("os", 0)), found.size());
        int pageSize = r.intParam("pageSize", -1);
        r.json(200, found.subList(offset, pageSize < 0 ? found.size() : Math.min(found.size(), offset + pageSize)));
    }

    private synchronized void count(Http r) throws IOException {
        int n = 0;
        for (Map<String, Object> m : media(load())) {
            if (String.valueOf(r.param("userId")).equals(m.get("userId"))) {
                n++;
            }
        }
        r.json(200, java.util.Collections.singletonMap("total", String.valueOf(n)));
    }

    /** The user's media of these ids; null (after a 403 or 400) when one is missing or someone else's. */
    private List<Map<String, Object>> owned(Http r, Map<String, Object> s, List<String> ids) throws IOException {
        List<Map<String, Object>> owned = new ArrayList<Map<String, Object>>();
        for (String id : ids) {
            Map<String, Object> hit = null;
            for (Map<String, Object> m : media(s)) {
                if (id.equals(m.get("mediaId"))) {
                    hit = m;
                }
            }
            if (hit == null) {
                r.text(400, "no media " + id);
                return null;
            }
            if (!String.valueOf(r.param("userId")).equals(hit.get("userId"))) {
                r.text(403, "media " + id + " belongs to another user");
                return null;
            }
            owned.add(hit);
        }
        return owned;
    }

    private synchronized void edit(Http r) throws IOException {
        Map<String, Object> s = load();
        int count = r.intParam("mediaCount", -1);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            ids.add(String.valueOf(r.param("mediaId" + i)));
        }
        if (count < 0 || !r.method().equals("POST")) {
            r.text(400, "POST with mediaCount needed");
            return;
        }
        List<Map<String, Object>> owned = owned(r, s, ids);
        if (owned == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            for (String p : new String[] { "title", "description", "copyright", "tag" }) {
                String value = r.param(p + i);
                owned.get(i).put(p, value == null || value.isEmpty() ? null : value);
            }
        }
        save(s);
        r.text(200, "updated " + count);
    }

    private synchronized void delete(Http r) throws IOException {
        Map<String, Object> s = load();
        List<Map<String, Object>> owned = r.method().equals("POST") ? owned(r, s, r.params("mediaId")) : null;
        if (owned == null) {
            if (!r.method().equals("POST")) {
                r.text(400, "POST needed");
            }
            return;
        }
        for (Map<String, Object> m : owned) {
            File f = file((String) m.get("mediafile"));
            if (f != null) {
                f.delete();
            }
        }
        media(s).removeAll(owned);
        save(s);
        r.text(200, "deleted " + owned.size());
    }
}
