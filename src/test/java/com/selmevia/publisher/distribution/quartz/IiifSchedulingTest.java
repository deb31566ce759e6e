/*
 * Tests IIIF tasks in LAS: a scheduled collection import run at once, a discovery task left in
 * progress and resumed after the context restarts, and paged and nested collections imported a
 * second time with one document no longer served. Tasks are found by name through the query
 * service and polled until their logs show a given result. importedTitleThenForget then reads the
 * imported title from the public Solr core and deletes the Solr documents, the collection's
 * database rows and the task rows, so each test leaves nothing behind. A small JDK HttpServer
 * serves in-memory documents where a test needs a source that can lose a page.
 */
package com.selmevia.publisher.distribution.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.task.IiifCollectionImport;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;
import com.talrabex.las.LasContext;
import com.talrabex.las.LocalServer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/** A scheduled IIIF collection import, and interrupted discovery tasks resumed at start-up, in LAS. */
class IiifSchedulingTest extends LasContext {

    /**
     * Schedules and deletes the IIIF tasks under test.
     */
    final IiifQuartzSchedulerService iiifSchedulerService = bean(IiifQuartzSchedulerService.class);

    /**
     * Quartz scheduler, checked for the job created by schedule.
     */
    final Scheduler scheduler = bean(Scheduler.class);

    /**
     * The task name gets a nanoTime suffix and doubles as the collection name; the weekly Monday
     * schedule matters only for tasks not run at once.
     */
    private static IiifSchedulerInfo info(String taskType, String file) {
        IiifSchedulerInfo si = new IiifSchedulerInfo();
        si.setTaskName(taskType + "-" + System.nanoTime());
        si.setTaskType(taskType);
        // The URI points at a file among the local server's IIIF test files.
        si.setUri(LocalServer.URL + "/files/las/iiif/" + file);
        si.setCollectionName(si.getTaskName());
        si.setInstitutionName("Test institution");
        si.setStatus("active");
        si.setWeekly(true);
        si.setDayOfWeek(new String[] {"MON"});
        return si;
    }

    private IiifTask task(String name) {
        // Scans every task returned by getScheduledTaskByStatus with these arguments and returns
        // the first with the given name, or null.
        for (IiifTask t : bean(IiifQuartzQueryService.class).getScheduledTaskByStatus(null, null, null, true)) {
            if (name.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    /** The results of the task's runs, once a run has ended (within 60 s). */
    private List<String> results(String name, String last) throws Exception {
        // Polls every 500 ms, at most 120 times, until the expected result appears; the list is
        // rebuilt on each poll, so after a timeout it holds the latest results for the caller's
        // assertion message.
        List<String> results = new ArrayList<>();
        for (int i = 0; i < 120 && !results.contains(last); i++) {
            Thread.sleep(500);
            results.clear();
            for (IiifTaskLog log : task(name).getTaskLogs()) {
                results.add(log.getResult());
            }
        }
        return results;
    }

    /** The title of the media imported from the source, in the public core; then the source's rows, media and tasks are removed. */
    private static String importedTitleThenForget(IiifSchedulerInfo si) throws Exception {
        // Client for the public core of the local Solr server.
        HttpSolrServer publicCore = new HttpSolrServer("http://127.0.0.1:8983/las/solr4/public");
        String title = null;
        try (Connection db = db()) {
            // Several collections may share the source URI; each is cleaned up in turn.
            PreparedStatement find = db.prepareStatement("select collectionId from SHAREDEXTENDEDCOLLECTIONPROPS where uri = ?");
            find.setString(1, si.getUri());
            ResultSet rs = find.executeQuery();
            while (rs.next()) {
                String id = rs.getString(1);
                // "~" is escaped because Solr's query syntax treats it as an operator: "INST~12~7"
                // becomes "INST\~12\~7".
                String q = "mediaCollectionId_sortable:" + id.replace("~", "\\~");
                SolrDocumentList docs = publicCore.query(new SolrQuery(q)).getResults();
                // Takes the first document's title, or null when nothing was imported; with
                // several collections the last one's title is returned.
                title = docs.isEmpty() ? null : (String) docs.get(0).getFieldValue("displayTitle_sortable");
                publicCore.deleteByQuery(q);
                // The id's three parts bind the institution, collection and unique collection
                // columns of SHAREDMEDIAFIELDS.
                String[] ids = id.split("~");
                update(db, "delete from SHAREDMEDIAFIELDS where institutionId = ? and collectionId = ? and uniqueCollectionId = ?", ids);
                for (String sql : new String[] {"delete from URIMEDIAMAP where collectionid = ?",
                        "delete from URIOBJECTMAP where collectionid = ?",
                        "delete from SHAREDEXTENDEDCOLLECTIONPROPS where collectionId = ?",
                        "delete from SHAREDMEDIACOLLECTIONS where ID = ?"}) {
                    update(db, sql, id);
                }
            }
            // Log rows are deleted first, since their delete finds the task ids through the
            // IIIFTASK rows removed next.
            update(db, "delete from IIIFTASKLOG where TASKID in (select ID from IIIFTASK where NAME = ?)", si.getTaskName());
            update(db, "delete from IIIFTASK where NAME = ?", si.getTaskName());
        }
        // The Solr deletes become visible only after commit.
        publicCore.commit();
        return title;
    }

    /**
     * Opens a plain JDBC connection from the datasource settings in luna.properties, independent
     * of the Spring context, so it works even after that context is closed.
     */
    private static Connection db() throws Exception {
        Properties settings = new Properties();
        settings.load(IiifSchedulingTest.class.getResourceAsStream("/luna.properties"));
        return DriverManager.getConnection(settings.getProperty("datasource.url"),
                settings.getProperty("datasource.username"), settings.getProperty("datasource.password"));
    }

    /**
     * Binds every value as a string parameter in order, then runs the update.
     */
    private static void update(Connection db, String sql, String... values) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    void scheduledCollectionImportRunsAndImportsTheManifests() throws Exception {
        IiifSchedulerInfo si = info("iiif-collection-import", "collection.json");
        // Running at once avoids waiting for the Monday schedule.
        si.setRunScheduledTaskImmediately(true);
        String name = iiifSchedulerService.schedule(si);
        // The job is keyed by the task name as both its name and its group.
        assertTrue(scheduler.checkExists(new JobKey(name, name)));
        List<String> results = results(name, IiifTaskLog.RUN_IMMEDIATELY_COMPLETED);
        // Both the scheduling log and the completed immediate run must be recorded.
        assertTrue(results.containsAll(List.of(IiifTaskLog.SCHEDULED, IiifTaskLog.RUN_IMMEDIATELY_COMPLETED)),
                results.toString());
        // The schedule is removed before the rows it wrote are deleted.
        iiifSchedulerService.deleteSchedule(si);
        assertEquals("Old mill", importedTitleThenForget(si));
    }

    @Test
    void interruptedDiscoveryTaskIsRunAgainAtStartUp() throws Exception {
        IiifSchedulerInfo si = info("resource-discovery", "stream.json");
        String name = iiifSchedulerService.schedule(si);
        try (Connection db = db()) {
            // Marks the task in-progress directly in the database, as if a run had been under way.
            update(db, "update IIIFTASK set STATUS = 'in-progress' where NAME = ?", name);
        }
        context.close(); // LAS stops mid-run and starts again: its TaskResumer resumes the task
        List<String> results = results(name, IiifTaskLog.RUN_IMMEDIATELY_COMPLETED);
        assertTrue(results.contains(IiifTaskLog.RUN_IMMEDIATELY_COMPLETED), results.toString());
        // A resumed run leaves the task active again.
        assertEquals("active", task(name).getStatus());
        bean(IiifQuartzSchedulerService.class).deleteSchedule(si);
        assertEquals("Old mill", importedTitleThenForget(si));
    }

    /** A source serving the documents of the map by path (404 for the others), as a collection's server does. */
    private static HttpServer source(Map<String, String> files) throws Exception {
        // Port 0 binds any free port, read back later from getAddress.
        HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", ex -> {
            String body = files.get(ex.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing path answers 404 with length -1, meaning no body; a known path answers 200
            // with the body's byte length.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        source.start();
        return source;
    }

    /** The collection at the source is imported twice, the second time with the document at outOfReach missing. */
    private static void importTwice(IiifSchedulerInfo si, Map<String, String> files, String outOfReach) {
        // The same task object runs twice on the test thread, bypassing the scheduler; between
        // runs the document is removed from the map the server reads.
        IiifCollectionImport task = new IiifCollectionImport();
        task.setUri(si.getUri());
        task.setCollectionName(si.getCollectionName());
        task.setInstitutionName(si.getInstitutionName());
        task.execute();
        files.remove(outOfReach);
        task.execute();
    }

    @Test
    void pageOutOfReachKeepsTheImportedManifests() throws Exception {
        Map<String, String> files = new ConcurrentHashMap<>();
        HttpServer source = source(files);
        String base = "http://localhost:" + source.getAddress().getPort();
        String context = "\"@context\":\"http://iiif.io/api/presentation/2/context.json\",";
        // A presentation 2 collection whose manifests sit on a separate first page; the page lists
        // one manifest served by the local server.
        files.put("/paged.json", "{" + context + "\"@id\":\"" + base + "/paged.json\",\"@type\":\"sc:Collection\","
                + "\"label\":\"Paged mills\",\"total\":1,\"first\":{\"@id\":\"" + base + "/page1.json\",\"@type\":\"sc:Collection\"}}");
        files.put("/page1.json", "{" + context + "\"@id\":\"" + base + "/page1.json\",\"@type\":\"sc:Collection\",\"startIndex\":0,"
                + "\"manifests\":[{\"@id\":\"" + LocalServer.URL + "/files/las/iiif/manifest.json\",\"@type\":\"sc:Manifest\",\"label\":\"Old mill\"}]}");
        // The placeholder file is replaced at once by the local source's URI.
        IiifSchedulerInfo si = info("iiif-collection-import", "none");
        si.setUri(base + "/paged.json");
        try {
            importTwice(si, files, "/page1.json");
        } finally {
            // Stopped in finally so the port is released even when an import throws.
            source.stop(0);
        }
        // The manifest imported in the first run must still be found after the second run missed
        // its page.
        assertEquals("Old mill", importedTitleThenForget(si));
    }

    @Test
    void subCollectionOutOfReachKeepsTheImportedManifests() throws Exception {
        Map<String, String> files = new ConcurrentHashMap<>();
        HttpServer source = source(files);
        String base = "http://localhost:" + source.getAddress().getPort();
        String context = "\"@context\":\"http://iiif.io/api/presentation/3/context.json\",";
        // A presentation 3 collection nesting a sub-collection, which holds the single manifest;
        // the sub-collection is the document removed before the second run.
        files.put("/mills.json", "{" + context + "\"id\":\"" + base + "/mills.json\",\"type\":\"Collection\",\"label\":{\"en\":[\"Mills\"]},"
                + "\"items\":[{\"id\":\"" + base + "/water.json\",\"type\":\"Collection\",\"label\":{\"en\":[\"Water mills\"]}}]}");
        files.put("/water.json", "{" + context + "\"id\":\"" + base + "/water.json\",\"type\":\"Collection\",\"label\":{\"en\":[\"Water mills\"]},"
                + "\"items\":[{\"id\":\"" + base + "/mill.json\",\"type\":\"Manifest\",\"label\":{\"en\":[\"Old mill\"]}}]}");
        files.put("/mill.json", "{" + context + "\"id\":\"" + base + "/mill.json\",\"type\":\"Manifest\",\"label\":{\"en\":[\"Old mill\"]},\"items\":[]}");
        IiifSchedulerInfo si = info("iiif-collection-import", "none");
        si.setUri(base + "/mills.json");
        try {
            importTwice(si, files, "/water.json");
        } finally {
            source.stop(0);
        }
        assertEquals("Old mill", importedTitleThenForget(si));
    }
}
