package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Job V5: the advanced search form, the search-field list of a collection and the type-ahead suggestions. */
class SearchFormTest extends ViewerContext {

    @Test
    @SuppressWarnings("unchecked")
    void searchFormFieldsAndSuggestions() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 2);
        try {
            String collection = river.collection.getId();
            Map<String, Object> form = ViewerFixtures.model(mvc.perform(page("/search")), "mediaSearchView");
            assertTrue(((List<MediaCollection>) form.get("allCollections")).stream().anyMatch(c -> c.getId().equals(collection)));

            List<MediaField> fields = (List<MediaField>) mvc.perform(page("/search/fields").param("collectionIds", collection))
                    .andReturn().getModelAndView().getModel().get("object");
            assertEquals(List.of("description", "subject", "title", "", "fullTextSearchField"), // by display name, then the any-field entries
                    fields.stream().map(MediaField::getFieldName).collect(Collectors.toList()));

            List<String> suggestions = (List<String>) mvc.perform(page("/search/suggestions").param("collectionIds", collection)
                    .param("mediaFieldName", "title").param("term", "Riv")).andReturn().getModelAndView().getModel().get("object");
            assertEquals(List.of("river 1", "river 2"), suggestions);
        } finally {
            river.remove();
        }
    }
}
