/*
 * Integration tests that run the inscribe services against the database named in luna.properties.
 * One test round-trips a collection, a media item with two resolutions, and a batch holding that
 * item, reading each back and then deleting them. Another checks media deletes against a
 * one-connection pool, and a third checks label permissions. All three share the collection id
 * built in dataSource and the CollectionDao singleton's data source, which the pool test swaps out
 * and then restores.
 */
package com.selmevia.inscribe.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.dao.CollectionDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.Sps;

import java.io.InputStream;
import java.util.BitSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.zaxxer.hikari.HikariDataSource;

/**
 * The inscribe services write collections, media, batches and labels to MariaDB and read
 * them back.
 */
class InscribeServicesTest {

    /**
     * Chosen once per class run and shared by every test, so rows from earlier runs are unlikely
     * to collide.
     */
    private static LunaCollectionId lcid;
    private static Properties settings = new Properties();

    @BeforeAll
    static void dataSource() throws Exception {
        // getResourceAsStream gives null when the file is missing, so load then fails and no test
        // runs.
        try (InputStream in = InscribeServicesTest.class.getResourceAsStream("/luna.properties")) {
            settings.load(in);
        }
        DriverManagerDataSource dataSource = new DriverManagerDataSource(settings.getProperty("datasource.url"),
                settings.getProperty("datasource.username"), settings.getProperty("datasource.password"));
        // Set on the singleton for the whole JVM; later tests use this source unless they replace
        // it.
        CollectionDao.getInstance().setDataSource(dataSource);
        CcMediaBatchDao.getInstance().setMediaBatchTable("LL_MEDIABATCHES");
        // For a positive nanoTime, unique lies in 100000..899999. For example, nanoTime 5000123
        // gives 5000123 % 800000 = 200123, and unique = 300123.
        int unique = 100000 + (int) (System.nanoTime() % 800000);
        // The second part is the last three digits, "123" in that example; the full number is the
        // third argument.
        lcid = new LunaCollectionId("TESTINST", String.valueOf(unique % 1000), unique);
    }

    @Test
    void collectionMediaAndBatchRoundTrip() throws Exception {
        Collection collection = new Collection(lcid, "Round trip", "/tmp/inscribe-test");
        collection.addSps(new Sps(0, 1, "JPEG", "http://localhost/media/?size=0&", 1));
        collection.addSps(new Sps(3, 1, "JPEG", "http://localhost/media/?size=3&", 1));
        CollectionService.createNewCollection(collection);

        Collection stored = CollectionDao.getInstance().getCollectionByLunaCollectionId(lcid.toString());
        assertEquals("Round trip", stored.getCollectionName());
        // creating a collection adds the book product built from its JPEG size-0 product
        assertEquals("http://localhost/media/?mediafile=BOOK", stored.getSpsUrl(1, "BOOK", 7, 3));

        Media media = new Media(lcid, 0, 1, new Lps("lps1"), "photo.jpg");
        media.addImageResolution(1, "photo_0.jpg", 0, "JPEG", 96, 64);
        media.addImageResolution(1, "photo_3.jpg", 3, "JPEG", 768, 512);
        MediaService mediaService = new MediaService();
        long mediaId = mediaService.createMedia(media);
        assertTrue(mediaId > 0);

        Media read = mediaService.getMediaById(lcid, mediaId);
        assertEquals("photo.jpg", read.getFileName());
        assertEquals(2, read.getImageFiles().size());
        // Index 1 is the second resolution added, size 3, so the read keeps the order of
        // insertion.
        ImageResFile large = read.getImageFiles().get(1);
        assertEquals("photo_3.jpg", large.getResFileName());
        // The file's URL matches the URL of the collection's size-3 product, not anything given to
        // the media itself.
        assertEquals("http://localhost/media/?size=3&", large.getSpsUrl());

        MediaBatch batch = new MediaBatch(stored, 7L, "batch one", 1, new Lps("lps1"), "/tmp/inscribe-test/b1");
        MediaBatchElement element = new MediaBatchElement("/upload", "photo.jpg");
        // Links the element to the stored media so the batch records that media's id, checked
        // below.
        element.setMedia(read);
        batch.addBatchElement(element);
        MediaBatchService batchService = new MediaBatchService();
        long batchId = batchService.createMediaBatch(batch);

        MediaBatch readBatch = batchService.getMediaBatchByBatchId(batchId, stored);
        assertEquals("batch one", readBatch.getBatchName());
        assertEquals(1, readBatch.getBatchElements().size());
        assertEquals(mediaId, readBatch.getBatchElements().get(0).getMediaId());
        List<Media> batchMedia = mediaService.getMediaByBatch(lcid, batchId);
        assertEquals(mediaId, batchMedia.get(0).getMediaId());

        assertTrue(batchService.deleteMediaBatch(batchId, stored));
        // Deleting the batch also removed its media, so reading the media by id now gives null.
        assertNull(mediaService.getMediaById(lcid, mediaId));
        CollectionService.deleteCollection(stored);
        assertNull(CollectionDao.getInstance().getCollectionByLunaCollectionId(lcid.toString()));
    }

    /** The editor's pool holds a few connections; media deletes must give theirs back. */
    @Test
    void mediaDeletesGiveTheirConnectionsBack() throws Exception {
        HikariDataSource pool = new HikariDataSource();
        pool.setJdbcUrl(settings.getProperty("datasource.url"));
        pool.setUsername(settings.getProperty("datasource.username"));
        pool.setPassword(settings.getProperty("datasource.password"));
        // With one connection and a one-second wait, any call that kept its connection would make
        // the next call time out and fail the test.
        pool.setMaximumPoolSize(1);
        pool.setConnectionTimeout(1000);
        CollectionDao.getInstance().setDataSource(pool);
        try {
            MediaService mediaService = new MediaService();
            long mediaId = mediaService.createMedia(new Media(lcid, 0, 1, new Lps("lps1"), "gone.jpg"));
            mediaService.deleteMediaResolutions(mediaId, lcid);
            mediaService.deleteMediaById(mediaId, lcid);
            assertNull(mediaService.getMediaById(lcid, mediaId));
        } finally {
            pool.close();
            // Replaces the closed pool with a plain source so later tests do not inherit it.
            CollectionDao.getInstance().setDataSource(new DriverManagerDataSource(settings.getProperty("datasource.url"),
                    settings.getProperty("datasource.username"), settings.getProperty("datasource.password")));
        }
    }

    @Test
    void labelSharedWithViewPermissionDoesNotGrantEdit() throws Exception {
        MediaLabelService labels = new MediaLabelService();
        // The name carries lcid so each run's label is distinct.
        Label label = new Label(0, "favourites " + lcid, "test", 41);
        label.addMediaId(lcid.toString(), "record1", "5");
        BitSet view = new BitSet();
        // User 42 gets only the VIEW bit.
        view.set(Label.PERMISSION.VIEW.getIndex());
        label.addUser("42", view);
        int id = labels.createLabel(label);

        Label read = labels.getLabelById(id, null);
        assertEquals(1, read.getMedias().size());
        assertTrue(read.checkPermission(42, Label.PERMISSION.VIEW));
        assertTrue(!read.checkPermission(42, Label.PERMISSION.EDIT));
        // User 42, who shares the label, finds it through media "5"; user 43, who does not, finds
        // none.
        assertEquals(1, labels.getLabelsByMedia(42, lcid, "5").size());
        assertEquals(0, labels.getLabelsByMedia(43, lcid, "5").size());

        assertTrue(labels.deleteLabelById(id));
        assertNull(labels.getLabelById(id, null));
        assertNotNull(labels.getLabelsForUser(41));
    }
}
