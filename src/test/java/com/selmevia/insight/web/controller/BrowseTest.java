/*
 * Builds a two-item "River" collection and checks that category browse returns at least those two
 * results (other indexed collections may add more), and that the R page of title browse lists the
 * title "River 1"; the fixture is removed in finally.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Browse by category (the collections' media and facets) and by title (A-Z pages of title facets). */
class BrowseTest extends ViewerContext {

    @Test
    void browseByCategoryAndByTitle() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 2);
        try {
            Map<String, Object> model = ViewerFixtures.model(mvc.perform(page("/browseByCategory")), "browseByCategoryView");
            assertTrue(((MediaSearchResult) model.get("searchResult")).getTotalNumberOfResults() >= 2);

            model = ViewerFixtures.model(mvc.perform(page("/browseByTitle/R")), "browseByTitleView");
            Facets titles = (Facets) model.get("sortedFacets");
            // The facet list is the failure message, so a missing title shows what was listed
            // instead.
            assertTrue(titles.getFacets().stream().anyMatch(f -> f.getValue().equals("River 1")), String.valueOf(titles.getFacets()));
        } finally {
            river.remove();
        }
    }
}
