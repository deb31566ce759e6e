/*
 * Checks the home page models: the collection list served at both / and /allCollections, the
 * category home view, and the placeholder views. A two-item collection is made before each test
 * and removed after it, so the list and count checks have known content. Each request is checked
 * through ViewerFixtures.model with the view name the test expects.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

/** The home page and collection overview, and the coming-soon, maintenance and media-template pages. */
class HomePageTest extends ViewerContext {

    private ViewerFixtures.Fixture river;

    @BeforeEach
    void collection() throws Exception {
        river = ViewerFixtures.collection(context, "River", 2);
    }

    @AfterEach
    void remove() {
        river.remove();
    }

    @Test
    @SuppressWarnings("unchecked")
    void homePageListsTheVisitorsCollections() throws Exception {
        // Both paths must forward to the shared page layout and give the same view, the fixture
        // collection must appear in privateCollectionList, and totalMediaCount must be at least
        // its 2 items, because other collections may count too.
        for (String path : new String[] {"/", "/allCollections"}) {
            Map<String, Object> model = ViewerFixtures.model(mvc.perform(page(path))
                    .andExpect(forwardedUrl("/WEB-INF/jsp/layout/page.jsp")), "homepageCollectionListView");
            List<MediaCollection> collections = (List<MediaCollection>) model.get("privateCollectionList");
            assertTrue(collections.stream().anyMatch(c -> c.getId().equals(river.collection.getId())), path);
            assertTrue((Integer) model.get("totalMediaCount") >= 2, path);
        }
    }

    /** The home page by category shows a list of media (the page iterates it as a list). */
    @Test
    void categoryHomePageListsMedia() throws Exception {
        // homepageView=2 must give the categories view; an empty searchResults list fails before
        // getProperty is reached, and the first entry must have a displayName that PropertyUtils
        // can read by name.
        Map<String, Object> model = ViewerFixtures.model(mvc.perform(page("/").param("homepageView", "2")), "homepageCategoriesView");
        List<?> media = (List<?>) model.get("searchResults");
        assertTrue(!media.isEmpty() && PropertyUtils.getProperty(media.get(0), "displayName") != null, String.valueOf(media));
    }

    @Test
    void placeholderPages() throws Exception {
        ViewerFixtures.model(mvc.perform(page("/comingSoon")), "comingSoonView");
        ViewerFixtures.model(mvc.perform(page("/site/maintenance")), "maintenanceView");
        // The media template request with viewType mediaPlayer renders comingSoonView and must set
        // the request attribute mediaPlayer to the string "true".
        ResultActions template = mvc.perform(page("/template/mediaTemplate").param("viewType", "mediaPlayer"));
        ViewerFixtures.model(template, "comingSoonView");
        assertEquals("true", template.andReturn().getRequest().getAttribute("mediaPlayer"));
    }
}
