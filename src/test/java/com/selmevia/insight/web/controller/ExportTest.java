/*
 * Exports fixture media through the viewer's export endpoints and checks the files that come back:
 * zip archives for one item, a group and a search, and a PowerPoint deck for a group. Each test
 * runs with a two-item collection and a signed-in user made before it and closed and removed after
 * it. The zip checks read entry names through zipEntries and count those ending in .jpg. The
 * PowerPoint check opens the bytes with Apache POI and counts the slides that hold a picture.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** Zip export of an item, a group and search results, and a group as a PowerPoint file, for a user allowed to export. */
class ExportTest extends ViewerContext {

    private ViewerFixtures.Fixture river;
    private SignedInUser exporter;

    @BeforeEach
    void collectionAndUser() throws Exception {
        river = ViewerFixtures.collection(context, "River", 2);
        InsightFacade insight = context.getBean("insight", InsightFacade.class);
        // signIn takes a callback that edits the user before any test runs; the credentials id is
        // saved through the facade first and the caches reset after, so the export requests see
        // the new credentials rather than the cached ones.
        exporter = SignedInUser.signIn(mvc, context, user -> {
            user.setCredentialsId(2); // the signed-in default credentials, which allow exports
            insight.saveUser(user);
            river.resetCaches(); // the users' credentials are cached
        });
    }

    /**
     * The signed-in user is closed before the collection is removed; both run after every test, a
     * failed one included.
     */
    @AfterEach
    void remove() {
        exporter.close();
        river.remove();
    }

    /**
     * Reads the whole response body as a zip archive and returns the entry names in the order
     * read; only names are kept, and entry contents are skipped.
     */
    private static List<String> zipEntries(MockHttpServletResponse response) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void itemAndGroupExportAsZip() throws Exception {
        // Every zip export here passes xres as 2; for the single item it is enough that at least
        // one .jpg entry exists, and the list of names becomes the failure message.
        MockHttpServletResponse item = mvc.perform(exporter.as(page("/detail/export").param("mid", river.mediaIds.get(0))
                .param("xres", "2"))).andReturn().getResponse();
        assertEquals(200, item.getStatus());
        List<String> entries = zipEntries(item);
        assertTrue(entries.stream().anyMatch(n -> n.endsWith(".jpg")), String.valueOf(entries));

        // river.group makes a group for the exporter's user id; the assertion expects exactly two
        // .jpg entries, one for each fixture item.
        MediaGroup group = river.group("River group", exporter.user.getId());
        MockHttpServletResponse zip = mvc.perform(exporter.as(page("/groups/export").param("mgid", String.valueOf(group.getId()))
                .param("xres", "2"))).andReturn().getResponse();
        assertEquals(2, zipEntries(zip).stream().filter(n -> n.endsWith(".jpg")).count(), String.valueOf(zipEntries(zip)));
    }

    @Test
    void searchResultsExportAsZip() throws Exception {
        // The query names the title "River 2" together with the fixture's collection id, and
        // exactly one .jpg entry is expected, matching that one title.
        MockHttpServletResponse zip = mvc.perform(exporter.as(page("/view/search/export")
                .param("q", "title=\"River 2\" LIMIT:" + river.collection.getId()).param("xres", "2"))).andReturn().getResponse();
        assertEquals(200, zip.getStatus());
        assertEquals(1, zipEntries(zip).stream().filter(n -> n.endsWith(".jpg")).count(), String.valueOf(zipEntries(zip)));
    }

    @Test
    void groupExportsAsPowerPoint() throws Exception {
        MediaGroup group = river.group("River slides", exporter.user.getId());
        MockHttpServletResponse ppt = mvc.perform(exporter.as(page("/groups/export/powerpoint")
                .param("mgid", String.valueOf(group.getId())))).andReturn().getResponse();
        assertEquals(200, ppt.getStatus());
        // The response bytes are parsed as a slide show; only slides with at least one picture
        // shape are counted, so other slides don't change the expected 2, and the total slide
        // count goes into the failure message.
        try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(ppt.getContentAsByteArray()))) {
            long withImage = show.getSlides().stream()
                    .filter(slide -> slide.getShapes().stream().anyMatch(shape -> shape instanceof XSLFPictureShape)).count();
            assertEquals(2, withImage, "slides with the group's images, of " + show.getSlides().size());
        }
    }
}
