/*
 * Drives the export controller end to end through one helper, exported. The helper makes a
 * collection and imports a record titled River, optionally linking an imported image to it. It
 * then posts an export, finds the export in the list, polls its status until complete, downloads
 * it and deletes it. Each test only inspects the downloaded bytes: the XML and CSV exports must
 * hold the title, and the image export must be a zip holding the resized photo. Polling is needed
 * because the export is still running when the POST returns.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.ExportService;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** A collection's records, or the images of their media, are exported, the export is listed, downloaded and deleted. */
class ExportControllerTest extends EditorContext {

    @Test
    void recordsExportedAndDownloaded() throws Exception {
        assertTrue(new String(exported("XML", false)).contains("River"));
    }

    /** CSV exports stage the records in an embedded HSQLDB (org.hsqldb:hsqldb). */
    @Test
    void recordsExportedAsCsv() throws Exception {
        assertTrue(new String(exported("CSV", false)).contains("River"));
    }

    /** An image export holds the derived size asked for (size 2: at most 384 pixels), which the media processor made. */
    @Test
    void imagesExportedAtTheirSize() throws Exception {
        // The image export is read as a zip, and only its first entry is checked.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(exported("IMAGE", true)))) {
            // The uploaded photo.png comes back under the name photo.jpg.
            assertEquals("photo.jpg", zip.getNextEntry().getName());
            BufferedImage image = ImageIO.read(zip);
            // The 800 by 600 upload comes back 384 wide, and the height keeps the 4:3 ratio: 600 ×
            // 384 / 800 = 288.
            assertEquals(384, image.getWidth());
            assertEquals(288, image.getHeight());
        }
    }

    /**
     * Exports the records of a new collection in the given format, or with images the images of their media at size 2;
     * returns the downloaded file, after checking list and delete.
     */
    private byte[] exported(String format, boolean images) throws Exception {
        // The rights cover creating the collection and exporting entities; the export below asks
        // for size 2.
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "create:collection", "LUNA_COLLECTIONMANAGER", "export:entity:*",
                "maxexportres_2:*")) {
            String lcid = newCollection(u, "Export " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                if (images) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
                    // The image goes in as a second import into the same collection, where it is
                    // stored as a media entity and not as a record.
                    editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "photo.png", png.toByteArray())));
                    Editor inscribe = editor.getBean("inscribe", Editor.class);
                    LunaCollectionId id = new LunaCollectionId(lcid);
                    // With one record and one media in the collection, the first id of each type
                    // is the one just imported.
                    String recordId = inscribe.getRepository().getIds(id, Template.entityType.Record).get(0);
                    Record record = inscribe.getRecord(id, recordId, u.user);
                    // Linking the media to the record and saving it is what gives the image export
                    // something to hold.
                    record.addMedia(Long.parseLong(inscribe.getRepository().getIds(id, Template.entityType.Media).get(0)));
                    inscribe.saveRecord(inscribe.getSchema(id), Template.entityType.Record, recordId, record.getDocument(), u.user, null, false,
                            false, true);
                }
                // q "*:*" selects every record of the collection, and only the title field is
                // selected; exportType switches between the records themselves and the images of
                // their media.
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/export/")).param("collectionId", lcid).param("q", "*:*")
                        .param("exportOption", "2").param("exportFormat", format).param("exportType", images ? "IMAGE" : "RECORD")
                        .param("exportSize", "2").param("selectedFields", "$record_title"));

                @SuppressWarnings("unchecked")
                List<Export> listed = (List<Export>) editorMvc.perform(u.as(editor(HttpMethod.GET, "/export/all"))).andReturn()
                        .getModelAndView().getModel().get("exportList");
                // The list may hold exports from other collections, so this collection's export is
                // picked by its collection id.
                Export export = listed.stream().filter(e -> e.getCollectionId().equals(lcid)).findFirst().get();
                // Polls up to 100 times, 100 ms apart (about ten seconds), while the status is
                // below COMPLETE; the assertion after the loop fails if the export never finishes.
                for (int i = 0; i < 100 && ExportService.getExport((int) export.getId()).getStatus() < Export.COMPLETE; i++) {
                    Thread.sleep(100);
                }
                assertEquals(Export.COMPLETE, ExportService.getExport((int) export.getId()).getStatus());

                byte[] file = editorMvc.perform(u.as(editor(HttpMethod.GET, "/export/download/" + export.getId()))).andReturn()
                        .getResponse().getContentAsByteArray();

                // A delete through the controller must also remove the export from the service, so
                // getExport has to answer null.
                editorMvc.perform(u.as(editor(HttpMethod.DELETE, "/export/" + export.getId())));
                assertNull(ExportService.getExport((int) export.getId()));
                return file;
            } finally {
                // Runs even when an assertion fails, and after the return value is taken on
                // success.
                removeCollection(lcid);
            }
        }
    }
}
