/*
 * Checks that an item's detail page puts the item, its IIIF manifest path and the AI host into the
 * detailView model, that the manifest path serves a manifest, and that the item's title and AI
 * summary come back among its field values. A one-item fixture collection is made first and
 * removed in a finally block, so a failing assertion still cleans it up.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** An item's detail page, with its field values and the AI summary field (AI stand-in on 127.0.0.1:8091). */
class DetailPageTest extends ViewerContext {

    @Test
    void detailPageShowsFieldsAndAiSummary() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 1);
        try {
            String id = river.mediaIds.get(0);
            // ViewerFixtures.model is given the response and the view name detailView; the test
            // then reads media, mediaIIIFManifestUrl and lunaAiHostAddress from the map it
            // returns.
            Map<String, Object> model = ViewerFixtures.model(mvc.perform(page("/detail/" + id)), "detailView");
            LunaMedia media = (LunaMedia) model.get("media");
            assertEquals(id, media.getId());
            assertEquals("m/" + id + "/manifest", model.get("mediaIIIFManifestUrl"));
            // the page links it below the IIIF path
            String manifest = mvc.perform(page("/iiif/" + model.get("mediaIIIFManifestUrl"))).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString();
            assertTrue(manifest.contains("sc:Manifest"), manifest);
            assertEquals("http://127.0.0.1:8091", model.get("lunaAiHostAddress"));
            // Both stay null if the item has no field of that name, so the asserts below fail
            // rather than throw; String.valueOf turns a null field value into the text "null".
            String title = null, summary = null;
            for (MediaFieldValue value : media.getFieldValues()) {
                if ("title".equals(value.getField().getFieldName())) {
                    title = String.valueOf(value.getValue());
                } else if ("ai_generated_summary".equals(value.getField().getFieldName())) {
                    summary = String.valueOf(value.getValue());
                }
            }
            assertEquals("River 1", title);
            assertTrue(summary != null && summary.contains("A test image of river number 1"), summary);
        } finally {
            river.remove();
        }
    }
}
