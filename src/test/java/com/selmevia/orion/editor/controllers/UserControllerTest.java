/*
 * Saves a sort preference for a fresh collection through the settings endpoint and reads the
 * settings JSON back in the same session. It checks that the chosen field comes back in
 * selectedSort alongside the fields to choose from, which include Title.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** A user's choice of sort fields is kept for the session and given back with the fields to choose from. */
class UserControllerTest extends EditorContext {

    @Test
    void viewPreferencesAreKept() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Sort fields " + System.nanoTime());
            try {
                // target=sort with the single field sortField_1=date is expected to come back as
                // the one-element array ["date"].
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/" + lcid + "/settings/savePref")).param("target", "sort")
                        .param("sortField_1", "date"));
                String prefs = editorMvc.perform(u.as(editor(HttpMethod.GET, "/" + lcid + "/settings/get"))).andReturn().getResponse()
                        .getContentAsString();
                assertTrue(prefs.contains("\"selectedSort\":[\"date\"]"), prefs);
                assertTrue(prefs.contains("Title"), prefs);
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
