/*
 * Checks the thumbnail grids under /view for all media, a search, a collection and a group, plus
 * an item's summary, against a two-item collection made before and removed after each test. grid()
 * takes the search result from the named view's model, checks the thumbnail URL and title of every
 * fixture item it holds, and returns just the fixture ids found, so other data in the shared
 * database cannot change the comparison.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The thumbnail grids of ThumbnailViewController at /view/... (all media, a search, a collection, a group), an item's summary. */
class ResultGridTest extends ViewerContext {

    /**
     * Recreated for each test, so no test sees another's collection.
     */
    private ViewerFixtures.Fixture river;

    @BeforeEach
    void collection() throws Exception {
        river = ViewerFixtures.collection(context, "River", 2);
    }

    @AfterEach
    void remove() {
        river.remove();
    }

    private Set<String> grid(String path, String viewName) throws Exception {
        MediaSearchResult result = (MediaSearchResult) ViewerFixtures.model(mvc.perform(page(path)), viewName).get("searchResult");
        List<? extends Result> hits = result.getResults();
        for (Result r : hits) {
            // Maps a hit back to its fixture item; -1 means the hit is other data and is skipped.
            int i = river.mediaIds.indexOf(String.valueOf(r.getIdentity()));
            if (i >= 0) { // the grid's image, as the page reads it
                // urlSize1 is read as a bean property through PropertyUtils.
                assertEquals(river.media.get(i).getFieldValue("urlSize1"), PropertyUtils.getProperty(r, "urlSize1"), path);
                assertEquals(river.media.get(i).getFieldValue(ViewerFixtures.TITLE), r.getDisplayName(), path); // once
            }
        }
        // A TreeSet makes the comparison ignore hit order and collapses repeated hits.
        return hits.stream().map(r -> String.valueOf(r.getIdentity())).filter(river.mediaIds::contains)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void gridsShowTheMatchingMedia() throws Exception {
        Set<String> both = new TreeSet<>(river.mediaIds);
        String collection = river.collection.getId();
        assertEquals(both, grid("/view/collection/" + collection, "collectionThumbnailView"));
        assertEquals(both, grid("/view/all?pgs=100", "thumbnailView"));
        // The title search, limited by lc to the fixture collection, yields just the second item,
        // whose title is River 2.
        assertEquals(Set.of(river.mediaIds.get(1)),
                grid("/view/search?q=" + "title=%22River+2%22&lc=" + collection, "searchThumbnailView"));
        MediaGroup group = river.group("River group", 0);
        // The group's grid is expected to show both items.
        assertEquals(both, grid("/view/group/" + group.getId(), "groupThumbnailView"));
    }

    /** An item's summary for the grids: its collection's summary field, for a visitor of several collections. */
    @Test
    void mediaSummary() throws Exception {
        // A second collection gives the visitor several collections; the summary must still be
        // River's.
        ViewerFixtures.Fixture lake = ViewerFixtures.collection(context, "Lake", 1);
        try {
            List<?> summary = (List<?>) mvc.perform(page("/view/mediaSummary").param("mid", river.mediaIds.get(1))).andReturn()
                    .getModelAndView().getModel().get("object");
            // The first summary entry holds the description field value of the second river item.
            assertEquals("A test image of river number 2", String.valueOf(((MediaFieldValue) summary.get(0)).getValue()));
        } finally {
            lake.remove();
        }
    }
}
