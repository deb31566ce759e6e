/*
 * Tests the analytics DAO's sitemap writing. The first test calls it directly with one media item
 * and two facets and counts a URL in the gzipped sitemap. The second saves a public media group,
 * generates through the facade, then checks the index, the group's URL and that a new ping line
 * was recorded. Both point the shared DAO bean at a JUnit temp directory and set it back to
 * "sitemap" in a finally block.
 */
package com.selmevia.insight.core.dao.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The viewer writes its sitemap files (an index and gzipped sitemaps of its pages) and tells
 * the sitemap providers (here the stand-in, which records each ping).
 */
class SiteMapTest extends ViewerContext {

    /**
     * A line is added here per ping; the second test compares the line count before and after
     * generating.
     */
    static final File PINGS = new File("/tmp/luna/standins/recorded/sitemap-pings.jsonl");

    @Autowired
    InsightFacade insight;
    @Autowired
    LuceneAnalyticsGeneratorDao analyticsDao;

    /**
     * JUnit supplies a fresh empty directory for each test and removes it afterwards.
     */
    @TempDir
    File dir;

    @Test
    void fewFacetsGiveEachPairOnce() throws Exception {
        LunaMedia media = new LunaMedia();
        media.setId("VIEWTEST~1~1~1~1");
        W4Facets facets = new W4Facets();
        facets.add(new Facet(MediaField.W4Type.WHO, "Smith", 2));
        facets.add(new Facet(MediaField.W4Type.WHAT, "River", 1));
        analyticsDao.setSiteMapDirectory(dir.getPath());
        try {
            // Empty lists stand for the other inputs, so only the media item and the facets feed
            // the sitemap.
            analyticsDao.generateSiteMap(List.of(), new MediaSearchResult(List.of(media)), facets, context, List.of(), List.of());
        } finally {
            analyticsDao.setSiteMapDirectory("sitemap");
        }
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "sitemap1.xml.gz")))) {
            String sitemap = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Split with limit -1 keeps trailing pieces, so k occurrences give k+1 parts; 2 parts
            // means the who/what pair URL appears exactly once.
            assertEquals(2, sitemap.split("/who/Smith/what/River</loc>", -1).length, sitemap);
        }
    }

    @Test
    void sitemapIsWrittenAndAnnounced() throws Exception {
        // Baseline count of pings, or 0 when nothing has been recorded yet.
        int pings = PINGS.exists() ? Files.readAllLines(PINGS.toPath()).size() : 0;
        analyticsDao.setSiteMapDirectory(dir.getPath());
        MediaGroup shared = new MediaGroup();
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            shared.setDisplayName("viewc shared group");
            shared.setUserId(u.user.getId());
            shared.setPubliclyViewable(true);
            insight.saveMediaGroup(shared);
            // Generated while still signed in; the group saved just before must appear in the
            // output.
            insight.generateSiteMap(context);
        } finally {
            analyticsDao.setSiteMapDirectory("sitemap");
        }
        String index = Files.readString(new File(dir, "sitemap_index.xml").toPath());
        assertTrue(index.contains("sitemap1.xml.gz</loc>"), index);
        String sitemap;
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "sitemap1.xml.gz")))) {
            sitemap = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(sitemap.contains("<loc>http://localhost:8181/luna/servlet/"), sitemap);
        assertTrue(sitemap.contains("<loc>http://localhost:8181/luna/servlet/view/group/" + shared.getId() + "</loc>"), sitemap);

        List<String> recorded = Files.readAllLines(PINGS.toPath());
        // Requires at least one new line, with the latest naming the sitemap index URL.
        assertTrue(recorded.size() > pings && recorded.get(recorded.size() - 1)
                .contains("http://localhost:8181/luna/sitemap/sitemap_index.xml"), "no ping recorded");
    }
}
