/*
 * Runs exiv2's tag operations on real JPEG files in a temporary folder. One tool queues two tags,
 * is pointed at a file and writes them with update; fresh tools then read the EXIF and IPTC tags
 * back by key. Both sets are copied to a second JPEG, the IPTC tags are deleted there, and
 * separate reads show the EXIF tag kept and the caption gone.
 */
package com.talrabex.insight.server.util.metadata.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EXIF and IPTC tags are written, read, copied and deleted through exiv2 (Debian's, in /usr/bin). */
class MetadataToolTest {

    /**
     * Each call builds a new tool through the factory, with the installation directory set to
     * /usr/bin so the exiv2 found there is used.
     */
    private static MetadataTool tool() throws Exception {
        Properties props = new Properties();
        props.setProperty(MetadataToolFactory.METADATA_COMMAND_INSTALLATION_DIR, "/usr/bin");
        return MetadataToolFactory.getMetadataTool(props);
    }

    /**
     * Writes a blank 8x8 RGB JPEG so exiv2 has a real image to tag, and returns its path for the
     * tool's calls.
     */
    private static String jpeg(File dir, String name) throws Exception {
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getPath();
    }

    @Test
    void tagsAreWrittenReadCopiedAndDeleted(@TempDir File dir) throws Exception {
        String image = jpeg(dir, "a.jpg");
        MetadataTool writer = tool();
        // The middle argument is exiv2's value type for the tag. The values are only queued until
        // update runs against the file given to setFile.
        writer.set("Exif.Image.Artist", "Ascii", "Giovanni Nolli");
        writer.set("Iptc.Application2.Caption", "String", "Map of Rome");
        writer.setFile(image);
        assertTrue(writer.update());

        MetadataTool reader = tool();
        assertTrue(reader.readExifTags(image));
        assertEquals("Giovanni Nolli", reader.getValue("Exif.Image.Artist"));
        assertTrue(reader.readIptcTags(image));
        assertEquals("Map of Rome", reader.getValue("Iptc.Application2.Caption"));

        // The copy target starts as a new blank JPEG, so any tag read from it afterwards can only
        // have come from copyAllTags.
        String copy = jpeg(dir, "b.jpg");
        assertTrue(tool().copyAllTags(image, copy));
        assertTrue(tool().deleteIptcTags(copy));
        MetadataTool copied = tool();
        copied.readExifTags(copy);
        assertEquals("Giovanni Nolli", copied.getValue("Exif.Image.Artist"));
        // A separate tool reads the IPTC tags, so the earlier EXIF read cannot affect the null
        // result.
        copied = tool();
        copied.readIptcTags(copy);
        // Null means no value was read for the key: the caption went with the IPTC delete while
        // the EXIF artist stayed.
        assertNull(copied.getValue("Iptc.Application2.Caption"));
    }
}
