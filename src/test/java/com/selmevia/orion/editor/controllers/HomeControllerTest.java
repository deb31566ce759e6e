/*
 * With one signed-in user, checks that the editor root redirects to the media page. It also checks
 * that the id endpoint draws record ids from the same counter the Editor bean uses.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The editor's home sends the user on to the media page; a record id is drawn for a collection. */
class HomeControllerTest extends EditorContext {

    @Test
    void homeRedirectAndIdGeneration() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            // This is checked before any collection exists, so the redirect does not depend on
            // one.
            assertEquals("/editor/e/media/get", editorMvc.perform(u.as(editor(HttpMethod.GET, "/"))).andReturn().getResponse().getRedirectedUrl());

            String lcid = newCollection(u, "Home " + System.nanoTime());
            try {
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                // Direct draws bracket the request: if the direct draw gives N, the controller
                // must answer N + 1 and the next direct draw N + 2. That shows one shared counter
                // that advances by one per call.
                long before = Long.parseLong(inscribe.generateId(new LunaCollectionId(lcid), Template.entityType.Record));
                String drawn = editorMvc.perform(u.as(editor(HttpMethod.GET, "/id/" + lcid))).andReturn().getResponse().getContentAsString();
                assertEquals(before + 1, Long.parseLong(drawn));
                assertEquals(before + 2, Long.parseLong(inscribe.generateId(new LunaCollectionId(lcid), Template.entityType.Record)));
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
