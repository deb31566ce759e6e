package com.selmevia.publisher.distribution.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.publisher.distribution.IiifSchedulerInfo;
import com.selmevia.publisher.distribution.task.IiifTask;
import com.selmevia.publisher.distribution.task.IiifTaskLog;
import com.talrabex.las.LasContext;
import com.talrabex.las.LocalServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

/** Jobs P1 (scheduled IIIF collection import) and P2 (interrupted discovery tasks resumed at start-up), in LAS. */
class IiifSchedulingTest extends LasContext {

    final IiifQuartzSchedulerService iiifSchedulerService = bean(IiifQuartzSchedulerService.class);

    final Scheduler scheduler = bean(Scheduler.class);

    private static IiifSchedulerInfo info(String taskType, String file) {
        IiifSchedulerInfo si = new IiifSchedulerInfo();
        si.setTaskName(taskType + "-" + System.nanoTime());
        si.setTaskType(taskType);
        si.setUri(LocalServer.URL + "/files/las/iiif/" + file);
        si.setCollectionName(si.getTaskName());
        si.setInstitutionName("Test institution");
        si.setStatus("active");
        si.setWeekly(true);
        si.setDayOfWeek(new String[] {"MON"});
        return si;
    }

    private IiifTask task(String name) {
        for (IiifTask t : bean(IiifQuartzQueryService.class).getScheduledTaskByStatus(null, null, null, true)) {
            if (name.equals(t.getName())) {
                return t;
            }
        }
        return null;
    }

    /** The results of the task's runs, once a run has ended (within 60 s). */
    private List<String> results(String name, String last) throws Exception {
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
        HttpSolrServer publicCore = new HttpSolrServer("http://127.0.0.1:8983/las/solr4/public");
        String title = null;
        try (Connection db = db()) {
            PreparedStatement find = db.prepareStatement("select collectionId from SHAREDEXTENDEDCOLLECTIONPROPS where uri = ?");
            find.setString(1, si.getUri());
            ResultSet rs = find.executeQuery();
            while (rs.next()) {
                String id = rs.getString(1);
                String q = "mediaCollectionId_sortable:" + id.replace("~", "\\~");
                SolrDocumentList docs = publicCore.query(new SolrQuery(q)).getResults();
                title = docs.isEmpty() ? null : (String) docs.get(0).getFieldValue("displayTitle_sortable");
                publicCore.deleteByQuery(q);
                String[] ids = id.split("~");
                update(db, "delete from SHAREDMEDIAFIELDS where institutionId = ? and collectionId = ? and uniqueCollectionId = ?", ids);
                for (String sql : new String[] {"delete from URIMEDIAMAP where collectionid = ?",
                        "delete from URIOBJECTMAP where collectionid = ?",
                        "delete from SHAREDEXTENDEDCOLLECTIONPROPS where collectionId = ?",
                        "delete from SHAREDMEDIACOLLECTIONS where ID = ?"}) {
                    update(db, sql, id);
                }
            }
            update(db, "delete from IIIFTASKLOG where TASKID in (select ID from IIIFTASK where NAME = ?)", si.getTaskName());
            update(db, "delete from IIIFTASK where NAME = ?", si.getTaskName());
        }
        publicCore.commit();
        return title;
    }

    private static Connection db() throws Exception {
        Properties settings = new Properties();
        settings.load(IiifSchedulingTest.class.getResourceAsStream("/luna.properties"));
        return DriverManager.getConnection(settings.getProperty("datasource.url"),
                settings.getProperty("datasource.username"), settings.getProperty("datasource.password"));
    }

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
        si.setRunScheduledTaskImmediately(true);
        String name = iiifSchedulerService.schedule(si);
        assertTrue(scheduler.checkExists(new JobKey(name, name)));
        List<String> results = results(name, IiifTaskLog.RUN_IMMEDIATELY_COMPLETED);
        assertTrue(results.containsAll(List.of(IiifTaskLog.SCHEDULED, IiifTaskLog.RUN_IMMEDIATELY_COMPLETED)),
                results.toString());
        iiifSchedulerService.deleteSchedule(si);
        assertEquals("Old mill", importedTitleThenForget(si));
    }

    @Test
    void interruptedDiscoveryTaskIsRunAgainAtStartUp() throws Exception {
        IiifSchedulerInfo si = info("resource-discovery", "stream.json");
        String name = iiifSchedulerService.schedule(si);
        try (Connection db = db()) {
            update(db, "update IIIFTASK set STATUS = 'in-progress' where NAME = ?", name);
        }
        context.close(); // LAS stops mid-run and starts again: its TaskResumer resumes the task
        List<String> results = results(name, IiifTaskLog.RUN_IMMEDIATELY_COMPLETED);
        assertTrue(results.contains(IiifTaskLog.RUN_IMMEDIATELY_COMPLETED), results.toString());
        assertEquals("active", task(name).getStatus());
        bean(IiifQuartzSchedulerService.class).deleteSchedule(si);
        assertEquals("Old mill", importedTitleThenForget(si));
    }
}
