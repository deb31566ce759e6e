/*
 * Harvests the viewer's OAI-PMH endpoint through the mock MVC client, using fixture collections as
 * sets, and checks the XML by substring. oai builds each request from name-value pairs and demands
 * status 200, so OAI errors such as idDoesNotExist are read from a 200 body. Each test removes its
 * fixture in finally.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;

import org.junit.jupiter.api.Test;

/** OAI-PMH harvesting at /oai: a collection is a set, its media are oai_dc records. */
class OaiPmhTest extends ViewerContext {

    /**
     * Arguments come in pairs, so ("verb", "GetRecord", "identifier", "x") sends verb=GetRecord
     * and identifier=x; an odd count throws at the last name.
     */
    private String oai(String... params) throws Exception {
        var request = page("/oai");
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        var response = mvc.perform(request).andReturn().getResponse();
        assertEquals(200, response.getStatus());
        return response.getContentAsString();
    }

    @Test
    void harvestSetsAndRecords() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 2);
        try {
            String set = river.collection.getId();
            assertTrue(oai("verb", "Identify").contains("<Identify>"));
            assertTrue(oai("verb", "ListSets").contains("<setSpec>" + set + "</setSpec>"));

            // Every fixture media id must appear as a record identifier in the set's listing.
            String records = oai("verb", "ListRecords", "metadataPrefix", "oai_dc", "set", set);
            for (String id : river.mediaIds) {
                assertTrue(records.contains("<identifier>" + id + "</identifier>"), records);
            }
            // Fixture titles are numbered from 1, so a collection of two holds "River 2", and the
            // first media's description says number 1.
            assertTrue(records.contains("<dc:title>River 2</dc:title>"), records);

            String record = oai("verb", "GetRecord", "metadataPrefix", "oai_dc", "identifier", river.mediaIds.get(0));
            assertTrue(record.contains("<dc:description>A test image of river number 1</dc:description>"), record);
            // The set id followed by "~1~1" names no record, so the answer holds the
            // idDoesNotExist error.
            assertTrue(oai("verb", "GetRecord", "metadataPrefix", "oai_dc", "identifier", set + "~1~1")
                    .contains("idDoesNotExist"));
        } finally {
            river.remove();
        }
    }

    /** A record's values are written as XML text once, whatever characters they hold. */
    @Test
    void recordValuesKeepTheirCharacters() throws Exception {
        // The ampersand must appear escaped once as &amp; while the accented letter stays as it
        // is; escaping twice would give &amp;amp;.
        ViewerFixtures.Fixture cafe = ViewerFixtures.collection(context, "Caf\u00e9 & Bar", 1);
        try {
            String record = oai("verb", "GetRecord", "metadataPrefix", "oai_dc", "identifier", cafe.mediaIds.get(0));
            assertTrue(record.contains("<dc:title>Caf\u00e9 &amp; Bar 1</dc:title>"), record);
        } finally {
            cafe.remove();
        }
    }

    /** A collection has no field relations to a standard the viewer does not know. */
    @Test
    void noRelationsToAnUnknownStandard() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 1);
        try {
            // With a standard name the viewer does not know, the facade returns an empty list
            // rather than failing.
            assertTrue(context.getBean("insight", InsightFacade.class)
                    .getMediaFieldRelations(List.of(river.collection), "NO SUCH STANDARD").isEmpty());
        } finally {
            river.remove();
        }
    }
}
