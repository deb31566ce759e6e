/*
 * Publishes a two-entry archive through the LAS loader job, then checks through the collection
 * DAO, the MEDIAFIELDS table and the media collection exporter that the collection and its media
 * arrived. It then deletes them through the exporter and checks that both are gone. Finally it
 * checks that a wrong exporter password makes login fail and that an unauthenticated request to
 * the records endpoint is refused.
 */
package com.selmevia.publisher.distribution.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.jdbc.JdbcCollectionDao;
import com.talrabex.las.LasContext;
import com.talrabex.las.LocalServer;
import com.talrabex.las.export.Exporter;
import com.talrabex.las.quartz.LASQuartzJob;
import com.talrabex.las.util.io.LASZipWriter;

import java.io.File;
import java.nio.file.Files;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * LAS's loader publishes an archive's collection and media to the viewer through
 * LunaMediaCollectionExporter and LAS's publisher endpoints (issue 11 item 4), served on this machine.
 */
class LunaMediaCollectionExporterTest extends LasContext {

    /**
     * Used only to read the data map of the scheduled loader job, so the job can be run directly
     * on the test thread.
     */
    final Scheduler scheduler = bean(Scheduler.class);

    final Exporter lasExporter = bean(Exporter.class);

    final MediaCollectionDao mediaCollectionDao = bean(MediaCollectionDao.class);

    @Test
    void loaderPublishesTheArchiveToTheViewer() throws Exception {
        // mkdirs is ignored when the directory already exists, so reruns in the same DIR still
        // work.
        File archives = new File(DIR, "archives");
        archives.mkdirs();
        LASZipWriter writer = new LASZipWriter();
        writer.setResource(new File(archives, "maps.zip"));
        // The writer must be initialised before any write and closed afterwards, so the zip is
        // complete on disk before the loader job runs.
        writer.init();
        for (String entry : new String[] {"template.xml", "r1.xml"}) {
            // Each resource is stored under its own file name as a zip entry, read as text from
            // the test archive directory.
            writer.write(Files.readString(new File("src/test/resources/las/archive", entry).toPath()), entry);
        }
        writer.close();

        // Executes the loader job synchronously with the data map of the job keyed "loader" in
        // group "loader", instead of waiting for the scheduler to fire it.
        new LASQuartzJob().execute(scheduler.getJobDetail(new JobKey("loader", "loader")).getJobDataMap(), "completed", true);

        // The exporter's record queries are pointed at the in-process server so queryMediaCount is
        // answered by the local publisher endpoint.
        MediaCollectionExporter exporter = lasExporter.getMediaCollectionExporter();
        ((LunaMediaCollectionExporter) exporter).setMediaCollectionRecordsURL(LocalServer.URL + "/las/publisher/media/collection/records");
        ((JdbcCollectionDao) mediaCollectionDao).startMaintenance();
        ((JdbcCollectionDao) mediaCollectionDao).endMaintenance();
        // The id joins institution, collection id and unique collection id with "~": "INST", 12
        // and 7 give "INST~12~7", the same values bound in the MEDIAFIELDS query below.
        assertEquals("Maps", mediaCollectionDao.getMediaCollection("INST~12~7").getCollectionName());
        assertEquals("maps", mediaCollectionDao.getMediaCollection("INST~12~7").getStandardName());
        assertEquals(2, new JdbcTemplate(bean(DataSource.class)).queryForObject("SELECT COUNT(*) FROM MEDIAFIELDS WHERE "
                + "institutionId = ? AND collectionId = ? AND uniqueCollectionId = ?", Integer.class, "INST", 12, 7));
        // The template defines two fields, while only one media record is expected for the
        // collection.
        assertEquals(1, exporter.queryMediaCount("INST~12~7"));

        // Records and template are both removed and committed before the counts are checked again,
        // and the DAO then finds no collection.
        exporter.deleteRecordsByCollection("INST~12~7");
        exporter.deleteTemplate("INST~12~7");
        exporter.commit();
        assertEquals(0, exporter.queryMediaCount("INST~12~7"));
        assertNull(mediaCollectionDao.getMediaCollection("INST~12~7"));

        ((LunaMediaCollectionExporter) exporter).setAuthPassword("wrong");
        // A wrong password must make login return false rather than throw.
        assertFalse(exporter.login());
        ((LunaMediaCollectionExporter) exporter).setAuthPassword("secret");
        // The request carries no credentials, so the records endpoint answers 401 even after the
        // exporter's password is restored.
        mvc.perform(get("/las/publisher/media/collection/records/INST~12~7").contextPath("/las").servletPath("/publisher"))
                .andExpect(status().isUnauthorized());
    }
}
