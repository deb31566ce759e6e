/*
 * Drives the editor's restriction endpoints through MockMvc against a fresh collection holding one
 * imported record, then reads that record back through the inscribe Editor bean to check its
 * restricted-to list. Each test signs in a user with collection and entity-edit rights. It creates
 * a collection whose name ends in nanoTime so runs do not collide, imports a one-row CSV and takes
 * the first record id from the repository. The single action is checked at once, while batch
 * actions are polled because they finish later. The finally block removes the collection whether
 * or not an assertion failed.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** A record is restricted to given users on its own, then all records a query finds in a queued bulk action. */
class RestrictionActionControllerTest extends EditorContext {

    @Test
    void singleAndBulkRestrictions() throws Exception {
        // Try-with-resources closes the signed-in user only after the inner finally has removed
        // the collection.
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "create:collection", "LUNA_COLLECTIONMANAGER", "edit:entity:*")) {
            String lcid = newCollection(u, "Restricted " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                LunaCollectionId id = new LunaCollectionId(lcid);
                // The CSV has a header and one row, so exactly one record id is expected;
                // iterator().next() takes it and throws if the import produced none.
                String rid = inscribe.getRepository().getIds(id, Template.entityType.Record).iterator().next();

                // Option 2 with user list 99 must yield a restricted-to list of exactly [99], read
                // straight after the call with no waiting.
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/" + lcid + "/restriction/action/single")).param("recordId", rid)
                        .param("restrictionOption", "2").param("permittedUserList", "99"));
                assertEquals(List.of("99"), inscribe.getRecord(id, rid, u.user).getRestrictedTo());

                // The batch endpoint takes the collection as a parameter rather than in the path;
                // q *:* matches every record, so the one record must now be restricted to 77,
                // replacing 99.
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/restriction/action/batch")).param("collectionId", lcid).param("q", "*:*")
                        .param("restrictionSelection", "2").param("restrictionOption", "2").param("permittedUserList", "77")
                        .param("modificationName", "Restricted bulk"));
                // Polls up to 100 times at 100 ms, about ten seconds, and stops as soon as the
                // list reads [77]; the assertion below fails if the queued action has not run by
                // then.
                for (int i = 0; i < 100 && !List.of("77").equals(inscribe.getRecord(id, rid, u.user).getRestrictedTo()); i++) {
                    Thread.sleep(100);
                }
                assertEquals(List.of("77"), inscribe.getRecord(id, rid, u.user).getRestrictedTo());
                // The actionList model attribute is cast unchecked; the match looks for this
                // collection id and modification name together, because the list can also hold
                // actions from other runs.
                @SuppressWarnings("unchecked")
                List<RestrictionAction> actions = (List<RestrictionAction>) editorMvc.perform(u.as(editor(HttpMethod.GET, "/restriction/all")))
                        .andReturn().getModelAndView().getModel().get("actionList");
                assertTrue(actions.stream().anyMatch(a -> lcid.equals(a.getCollectionId()) && "Restricted bulk".equals(a.getModificationName())));
            } finally {
                removeCollection(lcid);
            }
        }
    }

    @Test
    void quickSearchBulkRestrictionKeepsTheFuzzyOperator() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, "create:collection", "LUNA_COLLECTIONMANAGER", "edit:entity:*")) {
            String lcid = newCollection(u, "Restricted " + System.nanoTime());
            try {
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.csv", "Title\nRiver\n")));
                Editor inscribe = editor.getBean("inscribe", Editor.class);
                LunaCollectionId id = new LunaCollectionId(lcid);
                String rid = inscribe.getRepository().getIds(id, Template.entityType.Record).iterator().next();

                // The fuzzy query rivr~ with search=qs must still match River; the record ends up
                // restricted to 55 only if the tilde reaches the search intact.
                editorMvc.perform(u.as(editor(HttpMethod.POST, "/restriction/action/batch")).param("collectionId", lcid).param("q", "rivr~")
                        .param("search", "qs").param("restrictionSelection", "2").param("restrictionOption", "2")
                        .param("permittedUserList", "55").param("modificationName", "Restricted quick"));
                // The same ten-second poll as the first test, this time waiting for [55].
                for (int i = 0; i < 100 && !List.of("55").equals(inscribe.getRecord(id, rid, u.user).getRestrictedTo()); i++) {
                    Thread.sleep(100);
                }
                assertEquals(List.of("55"), inscribe.getRecord(id, rid, u.user).getRestrictedTo());
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
