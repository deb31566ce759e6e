/*
 * Imports two records, River and Mountain, and opens the media landing page. A quick search for
 * "river" must find one of the collection's records, and an offset beyond the results must give
 * the same result. A saved search must then appear among the filters on the manage page, and it is
 * deleted through the filter endpoint afterwards. The collection is removed in finally.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * The media page the editor lands on: a collection's records found by a word of their title, with their media; the
 * saved filters managed on their own page.
 */
class MediaControllerTest extends EditorContext {

    @Test
    void mediaPageFindsRecordsAndListsSavedFilters() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Media " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\nMountain\n")));
                // Without a collection in the path, the page opens on the view media/media.
                assertEquals("media/media", editorMvc.perform(u.as(editor(HttpMethod.GET, "/media/get"))).andReturn().getModelAndView().getViewName());

                // Lower-case "river" is expected to match the title River, and "qs" chooses the
                // quick search.
                ModelAndView found = editorMvc.perform(u.as(editor(HttpMethod.GET, "/" + lcid + "/media/get")).param("q", "river")
                        .param("search", "qs")).andReturn().getModelAndView();
                List<String> ids = editor.getBean("inscribe", Editor.class).getRepository().getIds(new LunaCollectionId(lcid), Template.entityType.Record);
                Map<?, ?> records = (Map<?, ?>) found.getModel().get("records");
                // Only River matches, so Mountain must not be among the records.
                assertEquals(1, records.size());
                // The records map is keyed by record id, so its one key must be an id of this
                // collection.
                assertTrue(ids.contains(records.keySet().iterator().next()));
                // an offset past the last page (not a multiple of the page size) shows the last page, not an empty one
                Map<?, ?> past = (Map<?, ?>) editorMvc.perform(u.as(editor(HttpMethod.GET, "/" + lcid + "/media/get")).param("q", "river")
                        .param("search", "qs").param("os", "31")).andReturn().getModelAndView().getModel().get("records");
                // With one hit, offset 31 is past the only page, and the same record must still be
                // shown.
                assertEquals(records.keySet(), past.keySet());

                // nanoTime lets this filter be picked out from filters saved by other runs.
                String name = "rivers " + System.nanoTime();
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/search/saveSearch")).param("filterName", name).param("query", "river"));
                List<?> filters = (List<?>) editorMvc.perform(u.as(editor(HttpMethod.GET, "/media/manageFilters"))).andReturn()
                        .getModelAndView().getModel().get("filters");
                // orElseThrow fails the test if the saved search is not listed.
                Filter saved = filters.stream().map(f -> (Filter) f).filter(f -> f.getName().equals(name)).findFirst().orElseThrow();
                // actionReq "delete" removes the filter by its id.
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/search/filter")).param("filterId", String.valueOf(saved.getId()))
                        .param("actionReq", "delete"));
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
