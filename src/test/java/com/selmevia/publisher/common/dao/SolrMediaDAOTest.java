/*
 * Runs the Solr media DAO against the viewer's test context, building media with a per-run
 * institution id so documents from different runs never meet. Each batch of writes is followed by
 * commitTransaction before the reads that must see it. Queries use the collection id
 * institution~5~6, made from the institution, collection 5 and unique collection 6 that the media
 * helper sets. A media id appends the object and media ids to that.
 */
package com.selmevia.publisher.common.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selmevia.insight.web.ViewerContext;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The viewer's Solr media store saves, finds, counts and deletes a collection's media. */
class SolrMediaDAOTest extends ViewerContext {

    @Autowired
    SolrMediaDAO solrMediaDAO;

    /**
     * Every media made here shares collection 5 and unique collection 6, so only the institution
     * and the object and media ids vary.
     */
    private static PublisherMedia media(String institution, long objectId, long mediaId) {
        PublisherMedia pm = new PublisherMedia();
        pm.setInstitutionId(institution);
        pm.setCollectionId(5L);
        pm.setUniqueCollectionId(6L);
        pm.setObjectId(objectId);
        pm.setMediaId(mediaId);
        pm.addField("title", "Store test " + mediaId);
        return pm;
    }

    @Test
    void mediaOfACollectionAreSavedFoundCountedAndDeleted() throws Exception {
        String institution = "P7T" + System.nanoTime();
        String collection = institution + "~5~6";
        assertEquals(10, solrMediaDAO.save(media(institution, 1, 11)).getStatus());
        // The list overload saves two more, bringing the collection to three: 1~11, 1~12 and 2~21.
        solrMediaDAO.save(List.of(media(institution, 1, 12), media(institution, 2, 21)));
        solrMediaDAO.commitTransaction();

        assertEquals(3, solrMediaDAO.getCountByCollectionId(collection));
        assertEquals("Store test 12", solrMediaDAO.findByMediaId(collection + "~1~12").getFieldValue("title"));
        assertEquals(3, solrMediaDAO.findByCollectionId(collection).size());

        // delete takes the media found by id; after the commit the same lookup returns null.
        solrMediaDAO.delete(solrMediaDAO.findByMediaId(collection + "~1~11"));
        solrMediaDAO.commitTransaction();
        assertNull(solrMediaDAO.findByMediaId(collection + "~1~11"));
        // This removes the remaining two media, leaving a count of zero.
        solrMediaDAO.deleteByCollectionId(collection);
        solrMediaDAO.commitTransaction();
        assertEquals(0, solrMediaDAO.getCountByCollectionId(collection));
    }

    /** A facet query of a field and a value counts the media holding that value. */
    @Test
    void facetQueryCountsItsFieldValue() throws Exception {
        String institution = "P7F" + System.nanoTime();
        solrMediaDAO.save(List.of(media(institution, 1, 11), media(institution, 2, 21)));
        solrMediaDAO.commitTransaction();
        try {
            String facet = "institutionId:" + institution;
            // Both saved media carry this institution, so the facet query over all documents
            // counts 2 for it; the result map is keyed by the facet query string itself.
            assertEquals(2, solrMediaDAO.facetsQuery("*:*", List.of(facet), null, null).getFacetQuery().get(facet));
        } finally {
            // Cleanup deletes by institution~5~6, the collection id the helper's media get, even
            // when the assertion fails.
            solrMediaDAO.deleteByCollectionId(institution + "~5~6");
            solrMediaDAO.commitTransaction();
        }
    }
}
