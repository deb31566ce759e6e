package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job V4: the thumbnail grids of ThumbnailViewController at /view/... (all media, a search, a collection, a group). */
class ResultGridTest extends ViewerContext {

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
        return hits.stream().map(r -> String.valueOf(r.getIdentity())).filter(river.mediaIds::contains)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void gridsShowTheMatchingMedia() throws Exception {
        Set<String> both = new TreeSet<>(river.mediaIds);
        String collection = river.collection.getId();
        assertEquals(both, grid("/view/collection/" + collection, "collectionThumbnailView"));
        assertEquals(both, grid("/view/all?pgs=100", "thumbnailView"));
        assertEquals(Set.of(river.mediaIds.get(1)),
                grid("/view/search?q=" + "title=%22River+2%22&lc=" + collection, "searchThumbnailView"));
        MediaGroup group = river.group("River group", 0);
        assertEquals(both, grid("/view/group/" + group.getId(), "groupThumbnailView"));
    }
}
