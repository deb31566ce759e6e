/*
 * Imports two works as XML, each with a nested creator entity, which gives the collection two
 * creator authority records, Adams and Weston. The creator listing must return both of them, and a
 * query for Weston must return one. A find on record titles is then posted with one active id at a
 * time, and only Record-1 may answer with River.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.ModelAndView;

/** The authority records that imported records carry are listed and found by a query. */
class FindRecordsControllerTest extends EditorContext {

    @Test
    void authorityRecordsBrowsedAndFound() throws Exception {
        try (EditorUser u = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            String lcid = newCollection(u, "Authorities " + System.nanoTime());
            try {
                // Each entityList is one record; the creator entity nested in the work is what
                // becomes an authority record.
                String works = "<recordList>"
                        + "<entityList><entity name=\"work\"><field name=\"title\"><value>River</value></field>"
                        + "<entity name=\"creator\"><field name=\"name\"><value>Adams</value></field></entity></entity></entityList>"
                        + "<entityList><entity name=\"work\"><field name=\"title\"><value>Lake</value></field>"
                        + "<entity name=\"creator\"><field name=\"name\"><value>Weston</value></field></entity></entity></entityList>"
                        + "</recordList>";
                editorMvc.perform(u.as(upload(editor(HttpMethod.POST, "/import/" + lcid), "works.xml", works)));

                ModelAndView all = editorMvc.perform(u.as(editor(HttpMethod.GET, "/find/creator/all")).param("lunaCollectionId", lcid))
                        .andReturn().getModelAndView();
                // The model is the failure message, so a wrong count shows what the page held.
                assertEquals(2, ((Map<?, ?>) all.getModel().get("recordIdFieldValueMap")).size(), all.getModel().toString());
                assertTrue(all.getModel().get("batchList") != null);

                // The list path with q searches rather than listing all, and Weston matches only
                // the second creator.
                ModelAndView found = editorMvc.perform(u.as(editor(HttpMethod.GET, "/find/creator/list")).param("lunaCollectionId", lcid)
                        .param("q", "Weston")).andReturn().getModelAndView();
                Map<?, ?> hits = (Map<?, ?>) found.getModel().get("recordIdFieldValueMap");
                assertEquals(1, hits.size(), found.getModel().toString());
                assertTrue(hits.toString().contains("Weston"), hits.toString());

                // a find posted to find/records answers the records among the active ids whose field holds the value
                for (String active : new String[] {"Record-1", "Record-2"}) {
                    String answer = editorMvc.perform(u.as(editor(HttpMethod.POST, "/find/records")).param("lunaCollectionId", lcid)
                            .param("findField", "$record_title").param("findValue", "River").param("activeIds", active))
                            .andReturn().getResponse().getContentAsString();
                    // The expected value is true only for Record-1, so its answer must contain
                    // River and Record-2's must not.
                    assertEquals(active.equals("Record-1"), answer.contains("River"), answer);
                }
            } finally {
                removeCollection(lcid);
            }
        }
    }
}
