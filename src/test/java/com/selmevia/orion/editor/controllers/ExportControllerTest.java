package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.service.ExportService;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Job E9: a collection's records are exported, the export is listed, downloaded and deleted. */
class ExportControllerTest extends EditorContext {

    @Test
    void recordsExportedAndDownloaded() throws Exception {
        assertTrue(exported("XML").contains("River"));
    }

    /** CSV exports stage the records in an embedded HSQLDB (org.hsqldb:hsqldb). */
    @Test
    void recordsExportedAsCsv() throws Exception {
        assertTrue(exported("CSV").contains("River"));
    }

    /** Exports the records of a new collection in the given format; returns the downloaded file, after checking list and delete. */
    private String exported(String format) throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "create:collection", "LUNA_COLLECTIONMANAGER", "export:entity:*")) {
            String lcid = newCollection(u, "E9 " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/export/")).param("collectionId", lcid).param("q", "*:*")
                        .param("exportOption", "2").param("exportFormat", format).param("exportType", "RECORD")
                        .param("selectedFields", "$record_title"));

                @SuppressWarnings("unchecked")
                List<Export> listed = (List<Export>) editorMvc.perform(u.as(editor(HttpMethod.GET, "/export/all"))).andReturn()
                        .getModelAndView().getModel().get("exportList");
                Export export = listed.stream().filter(e -> e.getCollectionId().equals(lcid)).findFirst().get();
                for (int i = 0; i < 100 && ExportService.getExport((int) export.getId()).getStatus() < Export.COMPLETE; i++) {
                    Thread.sleep(100);
                }
                assertEquals(Export.COMPLETE, ExportService.getExport((int) export.getId()).getStatus());

                String file = editorMvc.perform(u.as(editor(HttpMethod.GET, "/export/download/" + export.getId()))).andReturn()
                        .getResponse().getContentAsString();

                editorMvc.perform(u.as(editor(HttpMethod.DELETE, "/export/" + export.getId())));
                assertNull(ExportService.getExport((int) export.getId()));
                return file;
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
