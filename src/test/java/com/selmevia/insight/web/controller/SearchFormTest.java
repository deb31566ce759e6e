/*
 * Exercises the advanced search form, a collection's search-field list, type-ahead suggestions and
 * the full-text, annotation and date-range search modes against collection fixtures each test
 * creates and removes in a finally block. The last test writes a small Lucene index to a temporary
 * directory, points the LuceneConnectorFactory bean at it, starts and ends maintenance through the
 * maintenance GUID on the front page so the facet cache is rebuilt, then polls for suggestions
 * until the background build has finished. Its finally block puts the factory's original
 * directories back.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.lucene.LuceneConnectorFactory;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** The advanced search form, the search-field list of a collection and the type-ahead suggestions. */
class SearchFormTest extends ViewerContext {

    @Test
    @SuppressWarnings("unchecked")
    void searchFormFieldsAndSuggestions() throws Exception {
        // Two collections exist so River has to be found among others and its fields counted apart
        // from Lake's.
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 2), lake = ViewerFixtures.collection(context, "Lake", 1);
        try {
            String collection = river.collection.getId();
            Map<String, Object> form = ViewerFixtures.model(mvc.perform(page("/search")), "mediaSearchView");
            assertTrue(((List<MediaCollection>) form.get("allCollections")).stream().anyMatch(c -> c.getId().equals(collection)));
            // Fields are matched to River by unique collection id.
            assertEquals(1, ((List<MediaField>) form.get("mediaFields")).stream() // River's title, once
                    .filter(f -> f.getUniqueCollectionId() == river.collection.getUniqueCollectionId()).count());

            List<MediaField> fields = (List<MediaField>) mvc.perform(page("/search/fields").param("collectionIds", collection))
                    .andReturn().getModelAndView().getModel().get("object");
            // Field names are ordered by display name, followed by an empty name and
            // fullTextSearchField for searching any field.
            assertEquals(List.of("description", "subject", "title", "", "fullTextSearchField"), // by display name, then the any-field entries
                    fields.stream().map(MediaField::getFieldName).collect(Collectors.toList()));

            List<String> suggestions = (List<String>) mvc.perform(page("/search/suggestions").param("collectionIds", collection)
                    .param("mediaFieldName", "title").param("term", "Riv")).andReturn().getModelAndView().getModel().get("object");
            // The prefix Riv matches the titles regardless of case, and suggestions come back in
            // lower case.
            assertEquals(List.of("river 1", "river 2"), suggestions);
        } finally {
            river.remove();
            lake.remove();
        }
    }

    /** The form's boxes send the values the search takes: full text, annotations, a date range. */
    @Test
    void searchModes() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 2);
        try {
            // lc limits every search to the fixture collection, so the counts do not depend on
            // other data.
            String lc = "&lc=" + river.collection.getId();
            Map<String, Object> fullText = ViewerFixtures.model(mvc.perform(page("/view/search?q=River&fullTextSearch=fullTextSearch" + lc)),
                    "searchThumbnailView");
            // The full-text box comes back checked, and both fixture items match River.
            assertEquals("checked", fullText.get("fullTextSearchChecked"));
            assertEquals(2, ((MediaSearchResult) fullText.get("searchResult")).getResults().size());
            // An annotation search is rendered by annotationFragmentView, not by a thumbnail view.
            ViewerFixtures.model(mvc.perform(page("/view/search?q=River&annotSearch=annotSearch" + lc)), "annotationFragmentView");
            Map<String, Object> dates = ViewerFixtures.model(mvc.perform(page("/view/search?dateRangeSearch=dateRangeSearch"
                    + "&dateRangeStart=1900&dateRangeEnd=1950" + lc)), "searchThumbnailView");
            // Only the checked state of the date-range box is asserted, not which items fall
            // between 1900 and 1950.
            assertEquals("checked", dates.get("dateRangeSearchChecked"));
        } finally {
            river.remove();
        }
    }

    /**
     * Type-ahead over several collections offers the values of a W4 field from the facet cache, which the viewer
     * builds of its search index when maintenance ends (as after LAS's index upload).
     */
    @Test
    @SuppressWarnings("unchecked")
    void suggestionsOverSeveralCollections() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 1), lake = ViewerFixtures.collection(context, "Lake", 1);
        LuceneConnectorFactory lucene = context.getBean(LuceneConnectorFactory.class);
        // The current directories are kept so the finally block can restore them on the shared
        // factory bean.
        String index = lucene.getIndexPhysicalDirectory(), cache = lucene.getFacetCacheDirectory();
        File dir = Files.createTempDirectory("viewer-index").toFile();
        try {
            // The true argument creates a new index at this path.
            IndexWriter writer = new IndexWriter(dir.getPath() + "/index", new StandardAnalyzer(), true);
            // For each collection, its subject field gets w4Type WHAT in the database, and one
            // document with the first item's id and subject is indexed.
            for (ViewerFixtures.Fixture f : List.of(river, lake)) {
                // the subject field is the collection's "what"
                new JdbcTemplate(context.getBean(DataSource.class)).update("UPDATE MEDIAFIELDS SET w4Type = 'WHAT' WHERE fieldName = ?"
                        + " AND institutionId = ? AND uniqueCollectionId = ?", ViewerFixtures.SUBJECT, ViewerFixtures.INSTITUTION,
                        f.collection.getUniqueCollectionId());
                Document doc = new Document();
                // The id is stored unanalysed as one exact term, while the subject is analysed
                // into searchable terms.
                doc.add(new Field("id", f.mediaIds.get(0), Field.Store.YES, Field.Index.NOT_ANALYZED));
                doc.add(new Field(ViewerFixtures.SUBJECT, f.media.get(0).getFieldValue(ViewerFixtures.SUBJECT), Field.Store.YES,
                        Field.Index.ANALYZED));
                writer.addDocument(doc);
            }
            // Closing the writer commits the documents before the factory reads them.
            writer.close();
            lucene.setIndexPhysicalDirectory(dir.getPath() + "/index");
            // The facet cache goes in the temporary directory too, so deleting that directory
            // removes it.
            lucene.setFacetCacheDirectory(dir.getPath());
            String guid = context.getBean("insight", InsightFacade.class).getApplicationConfiguration().getMaintenanceGuid();
            // Both requests are needed: the cache is built only when maintenance ends.
            mvc.perform(page("/").param("smguid", guid)).andExpect(status().isOk()); // maintenance starts
            mvc.perform(page("/").param("smguid", guid)).andExpect(status().isOk()); // and ends

            List<String> suggestions = List.of();
            // Polls up to 50 times at 100 ms, about five seconds, and stops at the first non-empty
            // answer.
            for (int wait = 0; wait < 50 && suggestions.isEmpty(); wait++) {
                Thread.sleep(100); // the cache is built in a thread of its own
                // The field is named by its W4 type, WHAT, and the two collection ids are joined
                // by a comma.
                suggestions = (List<String>) mvc.perform(page("/search/suggestions").param("collectionIds", river.collection.getId()
                        + "," + lake.collection.getId()).param("mediaFieldName", "WHAT").param("term", "Tes")).andReturn()
                        .getModelAndView().getModel().get("object");
            }
            // The expected answer is the single value Testing, matched by the prefix Tes.
            assertEquals(List.of("Testing"), suggestions);
        } finally {
            lucene.setIndexPhysicalDirectory(index);
            lucene.setFacetCacheDirectory(cache);
            // The temporary index and cache are deleted once the factory no longer points at them.
            FileUtils.deleteDirectory(dir);
            river.remove();
            lake.remove();
        }
    }
}
