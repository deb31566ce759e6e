/*
 * Zips fixture XML files into a LAS archive, reads it back through the zip reader and its two XML
 * parsers, and checks what reaches a recording exporter. Both parsers feed one Exporter, which
 * passes the collection, each media and the commit on to the recorder in order. The first archive
 * holds a template and one record. Its collection, media field ids, search values and the final
 * commit are checked. An archive with only the template must fail with a specific error code.
 */
package com.talrabex.las.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.LunaMediaCollectionExporter;
import com.talrabex.las.LASException;
import com.talrabex.las.export.Exporter;
import com.talrabex.las.util.xml.LASTemplateXMLParser;
import com.talrabex.las.util.xml.LASXMLParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A LAS archive (template, then records) is zipped and read back into a collection and its media. */
public class LASZipTest {

    /**
     * Keeps everything the exporter receives in arrival order; the test reads it back by position.
     */
    final List<Object> exported = new ArrayList<>();

    /**
     * Stands in for the Luna export: login always succeeds, and each export or commit only records
     * its argument, with the commit recorded as the string "commit".
     */
    final LunaMediaCollectionExporter recorder = new LunaMediaCollectionExporter() {
        public boolean login() { return true; }
        public void export(MediaCollection mc) { exported.add(mc); }
        public void export(List<PublisherMedia> pms) { exported.addAll(pms); }
        public void commit() { exported.add("commit"); }
    };

    /** The archive dir/archive.zip of the entries of src/test/resources/las/archive. */
    public static File zip(File dir, String... entries) throws Exception {
        File file = new File(dir, "archive.zip");
        LASZipWriter writer = new LASZipWriter();
        writer.setResource(file);
        writer.init();
        for (String entry : entries) {
            writer.write(Files.readString(new File("src/test/resources/las/archive", entry).toPath()), entry);
        }
        writer.close();
        // The writer reports whether its final rename succeeded; a false value means archive.zip
        // may not hold the entries just written.
        assertTrue(writer.isLastRenameSuccessful());
        return file;
    }

    /**
     * The template parser comes before the record parser in the list. Both share one Exporter, so
     * the collection built from the template is what the record's media are exported for.
     */
    private void read(File archive) throws LASException {
        Exporter exporter = new Exporter();
        exporter.setMediaCollectionExporter(recorder);
        LASTemplateXMLParser templateParser = new LASTemplateXMLParser();
        templateParser.setExporter(exporter);
        LASXMLParser recordParser = new LASXMLParser();
        recordParser.setExporter(exporter);
        LASZipReader reader = new LASZipReader();
        reader.setXmlParsers(List.of(templateParser, recordParser));
        reader.setResource(archive);
        reader.init();
        try {
            reader.read();
        } finally {
            // Closing in finally releases the archive even when read throws, as it does for the
            // template-only archive below.
            reader.close();
        }
    }

    @Test
    void archiveIsReadIntoACollectionAndItsMedia(@TempDir File dir) throws Exception {
        read(zip(dir, "template.xml", "r1.xml"));
        // One record gives three entries: the collection, its one media and the commit. The list
        // is the failure message.
        assertEquals(3, exported.size(), exported.toString());
        MediaCollection mc = (MediaCollection) exported.get(0);
        assertEquals("INST~12~7", mc.getId());
        assertEquals(List.of("Title", "Creator"), mc.getMediaFields().stream().map(f -> f.getFieldName()).toList());
        assertEquals("maps", mc.getStandardName());
        MediaField creator = mc.getMediaFields().get(1);
        // The collection id "INST~12~7" splits into institution "INST", collection 12 and unique
        // collection 7, and each field carries those same parts.
        assertEquals(List.of("INST", 12, 7), List.of(creator.getInstitutionId(), creator.getCollectionId(), creator.getUniqueCollectionId()));
        PublisherMedia pm = (PublisherMedia) exported.get(1);
        // A media id is the collection id followed by two more parts, here 55 and 901.
        assertEquals("INST~12~7~55~901", pm.getFieldValue("id"));
        assertEquals("Map of Rome", pm.getFieldValue("Title"));
        // what the viewer's search and its who browsing read
        assertEquals(List.of("Map of Rome", "Nolli"), pm.getFieldValueList(PublisherMedia.SIMPLE_SEARCH_FIELD));
        assertEquals(List.of("Nolli"), pm.getFieldValueList("_luna_who"));
        assertEquals("commit", exported.get(2));

        // With no record entry the reader throws a LASException, and the assertion checks its
        // error code.
        LASException e = assertThrows(LASException.class, () -> read(zip(dir, "template.xml")));
        assertEquals("error.no-entity-record-in-archive-file", e.getErrorCode());
    }
}
