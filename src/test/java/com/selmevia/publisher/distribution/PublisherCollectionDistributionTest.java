/*
 * Round-trips a collection through PublisherCollectionDistribution, using helpers that build an
 * instance and media for the same three ids. One instance, with the same temp directory for input
 * and output, calls initOutput, writes a collection, a template and two media records, and calls
 * close to finish the zip. A second instance calls initInput, checks inputInitialized and reads
 * the items back by ids and by index. The other test shows that initInput on an empty directory
 * leaves input uninitialised and creates no file.
 */
package com.selmevia.publisher.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/** A collection and its media records are written into a distribution zip and read back. */
class PublisherCollectionDistributionTest {

    private static PublisherCollectionDistribution distribution(File dir) throws Exception {
        // One Jaxb2Marshaller bound to both written types serves as marshaller and unmarshaller;
        // outside a Spring container afterPropertiesSet has to be called by hand to build its JAXB
        // context before use.
        Jaxb2Marshaller jaxb = new Jaxb2Marshaller();
        jaxb.setClassesToBeBound(PublisherMedia.class, MediaCollection.class);
        jaxb.afterPropertiesSet();
        PublisherCollectionDistribution cd = new PublisherCollectionDistribution();
        cd.setInputDir(dir.getPath());
        cd.setOutputDir(dir.getPath());
        cd.setMarshaller(jaxb);
        cd.setUnmarshaller(jaxb);
        // Institution 888, collection 22 and unique collection 23 make up the archive name checked
        // after close.
        cd.setInstitutionId("888");
        cd.setCollectionId(22);
        cd.setUniqueCollectionId(23);
        return cd;
    }

    /**
     * Sets the same three ids as the distribution, so the records belong to its collection.
     */
    private static PublisherMedia media(long objectId, long mediaId, String title) {
        PublisherMedia pm = new PublisherMedia();
        pm.setInstitutionId("888");
        pm.setCollectionId(22L);
        pm.setUniqueCollectionId(23L);
        pm.setObjectId(objectId);
        pm.setMediaId(mediaId);
        pm.addField("title", title);
        return pm;
    }

    @Test
    void collectionAndRecordsComeBackFromTheZip(@TempDir File dir) throws Exception {
        MediaCollection mc = new MediaCollection();
        mc.setInstitutionId("888");
        mc.setCollectionId("22");
        mc.setUniqueCollectionId(23);
        mc.setCollectionName("Maps");
        PublisherCollectionDistribution out = distribution(dir);
        out.initOutput();
        out.writeMediaCollection(mc);
        out.writeXml("<template/>", mc);
        out.writeMediaRecord(media(1234, 89, "Rome"));
        out.writeMediaRecord(media(1235, 90, "Paris"));
        // Closing finishes the zip, and only after that is it checked and opened for reading.
        out.close();
        assertTrue(new File(dir, "LUNA~888~22~23.zip").isFile());

        PublisherCollectionDistribution in = distribution(dir);
        in.initInput();
        assertTrue(in.inputInitialized());
        assertEquals("Maps", in.readMediaCollection().getCollectionName());
        assertEquals("Rome", in.readMediaRecord(1234, 89).getFieldValue("title"));
        // Four entries are expected for the four writes: the collection, the template and two
        // media records.
        assertEquals(4, in.entryNames().size());
        // Index reads follow write order, 0 for Rome and 1 for Paris; index 2 is past the last
        // record and yields null.
        assertEquals("Rome", in.readMediaRecord(0).getFieldValue("title"));
        assertEquals("Paris", in.readMediaRecord(1).getFieldValue("title"));
        assertNull(in.readMediaRecord(2));
    }

    @Test
    void missingZipIsNotOpened(@TempDir File dir) throws Exception {
        PublisherCollectionDistribution in = distribution(dir);
        in.initInput();
        assertFalse(in.inputInitialized());
        // The directory stays empty, so initInput does not create the zip it failed to find.
        assertEquals(0, dir.list().length);
    }
}
