/*
 * Routes three paths onto the given HttpServer, keeps login sessions only in memory and activities
 * in a JSON file that each request reads again and sorts by id. Login has to come first, since the
 * activities and schema handlers answer 401 without its cookie. The activities handler is
 * synchronized, so reading the file, taking one more than the largest id for a new activity and
 * rewriting the file happen for one request at a time. With lastId, the page is the pageSize
 * activities just before the first whose id reaches lastId: ids 1 to 10, lastId 8 and pageSize 3
 * give 5, 6 and 7.
 */
package standins;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the library server's publish-activity and schema services that LibraryHttpDao,
 * LibraryHttpAdapter and LibraryHttpClient call (IIIF change discovery):
 * <ul>
 * <li>POST /library/login (form username, password, autoLogin): 200 and a session cookie for a user of
 * the settings library.user.NAME=PASSWORD, else 401.</li>
 * <li>GET /library/activities?collectionId=A,B&amp;status=P and pageNo&amp;pageSize, or lastId&amp;pageSize,
 * or offset&amp;pageSize: the matching publish activities, oldest first, as a JSON array of PublishEntity
 * (id, userId, collectionId, ids, statusType, actionTypeString, timestamp), with their count in the
 * header Total. POST /library/activities (form collectionId, ids, action U|D|B|P, userId, status) records
 * one, as the library does when a collection is published.</li>
 * <li>GET /library/schema?collectionId=C: the collection's schema XML from schema/C.xml; POST stores the
 * body there.</li>
 * </ul>
 * Activities are kept in activities.json in the folder given. Every service but login needs the session.
 */
class LibraryServer {

    private static final String COOKIE = "LIBRARYSESSION";

    private final Properties settings;
    private final File dir;
    private final File activitiesFile;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    LibraryServer(Properties settings, File dir) {
        this.settings = settings;
        this.dir = dir;
        this.activitiesFile = new File(dir, "activities.json");
        new File(dir, "schema").mkdirs();
    }

    void register(HttpServer server) {
        Http.route(server, "/library/login", this::login);
        Http.route(server, "/library/activities", this::activities);
        Http.route(server, "/library/schema", this::schema);
    }

    private void login(Http r) throws IOException {
        String user = r.param("username");
        String password = r.param("password");
        if (!r.method().equals("POST") || user == null || password == null
                || !password.equals(settings.getProperty("library.user." + user))) {
            r.text(401, "login failed");
            return;
        }
        String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.add(session);
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        r.text(200, "logged in: " + user);
    }

    private boolean signedIn(Http r) throws IOException {
        String session = r.cookie(COOKIE);
        if (session == null || !sessions.contains(session)) {
            r.text(401, "not logged in");
            return false;
        }
        return true;
    }

    private synchronized void activities(Http r) throws IOException {
        if (!signedIn(r)) {
            return;
        }
        List<Map<String, Object>> all = load();
        if (r.method().equals("POST")) {
            record(r, all);
            return;
        }
        List<String> cids = new ArrayList<String>();
        for (String p : r.params("collectionId")) {
            cids.addAll(Arrays.asList(p.split(",")));
        }
        String status = r.param("status");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> a : all) {
            if (cids.contains(String.valueOf(a.get("collectionId")))
                    && (status == null || status.equals(a.get("statusType")))) {
                found.add(a);
            }
        }
        int pageSize = Math.max(0, r.intParam("pageSize", 20));
        int lastId = r.intParam("lastId", -1);
        int from;
        int to;
        if (lastId >= 0) {
            to = 0;
            while (to < found.size() && ((Number) found.get(to).get("id")).intValue() < lastId) {
                to++;
            }
            from = Math.max(0, to - pageSize);
        } else {
            int offset = r.param("offset") != null ? r.intParam("offset", 0) : r.intParam("pageNo", 0) * pageSize;
            from = Math.min(Math.max(0, offset), found.size());
            to = Math.min(found.size(), from + pageSize);
        }
        r.ex.getResponseHeaders().set("Total", String.valueOf(found.size()));
        r.json(200, found.subList(from, to));
    }

    private void record(Http r, List<Map<String, Object>> all) throws IOException {
        String cid = r.param("collectionId");
        List<String> ids = new ArrayList<String>();
        for (String p : r.params("ids")) {
            ids.addAll(Arrays.asList(p.split(",")));
        }
        String action = r.param("action") == null ? "U" : r.param("action");
        if (cid == null || ids.isEmpty() || !action.matches("U|D|B|P|SD|SU")) {
            r.text(400, "collectionId, ids and an action U, D, B, P, SD or SU needed");
            return;
        }
        int id = 1;
        for (Map<String, Object> a : all) {
            id = Math.max(id, ((Number) a.get("id")).intValue() + 1);
        }
        Map<String, Object> a = new LinkedHashMap<String, Object>();
        a.put("id", id);
        a.put("userId", (long) r.intParam("userId", 0));
        a.put("collectionId", cid);
        a.put("ids", ids);
        a.put("statusType", r.param("status") == null ? "P" : r.param("status"));
        // the words PublishEntity.getMappedActionType gives each code
        a.put("actionTypeString", action.matches("U|B") ? "Update" : action.matches("D|P") ? "Delete" : "");
        a.put("timestamp", OffsetDateTime.now().withNano(0).toString());
        all.add(a);
        Http.JSON.writerWithDefaultPrettyPrinter().writeValue(activitiesFile, all);
        r.json(201, a);
    }

    private List<Map<String, Object>> load() throws IOException {
        if (!activitiesFile.exists()) {
            return new ArrayList<Map<String, Object>>();
        }
        List<Map<String, Object>> all = Http.JSON.readValue(activitiesFile, new TypeReference<List<Map<String, Object>>>() { });
        all.sort((a, b) -> Integer.compare(((Number) a.get("id")).intValue(), ((Number) b.get("id")).intValue()));
        return all;
    }

    private void schema(Http r) throws IOException {
        if (!signedIn(r)) {
            return;
        }
        String cid = r.param("collectionId");
        if (cid == null || !cid.matches("[A-Za-z0-9~._-]+")) {
            r.text(400, "collectionId missing or not a collection id");
            return;
        }
        File f = new File(dir, "schema/" + cid + ".xml");
        if (r.method().equals("POST")) {
            Files.write(f.toPath(), r.body());
            r.text(201, "stored");
        } else if (f.exists()) {
            r.send(200, "application/xml; charset=UTF-8", Files.readAllBytes(f.toPath()));
        } else {
            r.text(404, "no schema for collection " + cid);
        }
    }
}
