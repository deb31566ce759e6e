/*
 * Exercises the editor's search endpoints in one signed-in session. It lists the fields of an
 * empty collection, asks for prefix suggestions after a CSV import, and then saves, lists and
 * deletes a filter. The filter name ends in nanoTime so the list checks find only this run's
 * filter. The collection is removed in finally.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The search fields of a collection are listed; a saved filter is listed and deleted again. */
class SearchControllerTest extends EditorContext {

    @Test
    void searchFieldsAndSavedFilters() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Filters " + System.nanoTime());
            try {
                String fields = editorMvc.perform(u.as(editor(HttpMethod.GET, "/" + lcid + "/search/getSearchFields")))
                        .andReturn().getResponse().getContentAsString();
                // Title is expected among the fields even before any record is imported.
                assertTrue(fields.contains("Title"), fields);

                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\nRivet\nLake\n")));
                String suggested = editorMvc.perform(u.as(editor(HttpMethod.GET, "/" + lcid + "/search/autoSuggest")).param("findfield", "title")
                        .param("prefix", "Riv")).andReturn().getResponse().getContentAsString();
                // With the rows River, Rivet and Lake, the prefix Riv must suggest both quoted Riv
                // words and leave Lake out.
                assertTrue(suggested.contains("\"River\"") && suggested.contains("\"Rivet\"") && !suggested.contains("Lake"), suggested);

                String name = "rivers " + System.nanoTime();
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/search/saveSearch")).param("filterName", name).param("query", "title=river"));
                String filters = editorMvc.perform(u.as(editor(HttpMethod.POST, "/search/getFilters"))).andReturn().getResponse().getContentAsString();
                assertTrue(filters.contains(name), filters);
                // Pulls the filter's numeric id from the JSON text whichever order id and name
                // appear in: one alternative captures into group 1, the other into group 2, and
                // $1$2 joins them, the unmatched group adding nothing. The name is spliced into
                // the regex unquoted, which works because it holds only letters, a space and
                // digits.
                String id = filters.replaceAll(".*\"id\":(\\d+)[^}]*\"name\":\"" + name + "\".*|.*\"name\":\"" + name + "\"[^}]*\"id\":(\\d+).*", "$1$2");

                editorMvc.perform(u.as(editor(HttpMethod.POST, "/search/filter")).param("filterId", id).param("actionReq", "delete"));
                filters = editorMvc.perform(u.as(editor(HttpMethod.POST, "/search/getFilters"))).andReturn().getResponse().getContentAsString();
                // A second listing after the delete must no longer contain the name.
                assertFalse(filters.contains(name), filters);
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
