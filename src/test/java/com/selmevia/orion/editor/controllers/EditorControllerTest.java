/*
 * Opens both editor pages against a real collection. A one-row CSV is imported to create a record,
 * and the record's id is read back from the repository so the record editor can be asked for it.
 * The authority editor is then asked for a new creator. The collection is removed in a finally
 * block, so a failed assertion still cleans up.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.ModelAndView;

/** The record editor and the authority editor pages open on a record of the collection. */
class EditorControllerTest extends EditorContext {

    @Test
    void recordAndAuthorityEditorPages() throws Exception {
        // The rights cover creating the collection, importing into it, and editing and viewing;
        // the user is closed when the block ends.
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "create:collection", "LUNA_COLLECTIONMANAGER", "edit:*", "view:*")) {
            // nanoTime keeps the collection name distinct across runs.
            String lcid = newCollection(u, "Record editor " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                // The import holds one row, River, so the collection has one record and the first
                // id is that record.
                String id = editor.getBean("inscribe", Editor.class).getRepository()
                        .getIds(new LunaCollectionId(lcid), Template.entityType.Record).iterator().next();

                // Only the record id goes in the path; the collection id is a request parameter.
                ModelAndView record = editorMvc.perform(u.as(editor(HttpMethod.GET, "/edit/" + id)).param("lunaCollectionId", lcid))
                        .andReturn().getModelAndView();
                assertEquals("recordEditorView", record.getViewName());
                assertNotNull(record.getModel().get("recordJson"));

                // "new" in place of an id opens an empty creator authority, whose display name
                // must be "Creator".
                ModelAndView authority = editorMvc.perform(u.as(editor(HttpMethod.GET, "/edit/creator/new")).param("lunaCollectionId", lcid))
                        .andReturn().getModelAndView();
                assertEquals("authorityEditorView", authority.getViewName());
                assertEquals("Creator", authority.getModel().get("authorityDisplayName"));
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
