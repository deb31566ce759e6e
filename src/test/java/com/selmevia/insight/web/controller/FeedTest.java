/*
 * Requests the /rss endpoint three ways, by search query, by group and by category, and checks the
 * returned feed XML for the expected titles and for the absence of others. Each test builds its
 * own fixture collections and removes them in a finally block. The category test also inserts its
 * rows into CATEGORIES and CATEGORYCOLLECTIONMAP directly through JDBC and deletes them again.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

/** A search as an Atom feed (RssController, SimpleContentAtomView). */
class FeedTest extends ViewerContext {

    @Test
    void searchAsAtomFeed() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 2);
        try {
            // The query names only "River 2", so the feed must contain it and must not contain
            // "River 1"; lc carries the fixture collection's id.
            MockHttpServletResponse feed = mvc.perform(page("/rss").param("q", "title=\"River 2\"")
                    .param("lc", river.collection.getId())).andReturn().getResponse();
            assertEquals(200, feed.getStatus());
            String xml = feed.getContentAsString();
            assertTrue(xml.contains("<feed") && xml.contains("River 2") && !xml.contains("River 1"), xml);
        } finally {
            river.remove();
        }
    }

    /** A group's feed (rss?mgid=) lists the group's items. */
    @Test
    void groupAsAtomFeed() throws Exception {
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 2);
        try {
            // The group is made with user id 0, and its feed must name the group and both fixture
            // items.
            MediaGroup group = river.group("River feed", 0);
            MockHttpServletResponse feed = mvc.perform(page("/rss").param("mgid", String.valueOf(group.getId()))
                    .param("lc", river.collection.getId())).andReturn().getResponse();
            String xml = feed.getContentAsString();
            assertTrue(xml.contains("River feed") && xml.contains("River 1") && xml.contains("River 2"), xml);
        } finally {
            river.remove();
        }
    }

    /** The grid's feed of a category (rss?cat=N, no query) lists the media of the category's collections only. */
    @Test
    void categoryAsAtomFeed() throws Exception {
        // Two collections are made so the feed can be shown to leave one out: only River gets
        // mapped to the new category, so Lake 1 must not appear.
        ViewerFixtures.Fixture river = ViewerFixtures.collection(context, "River", 1), lake = ViewerFixtures.collection(context, "Lake", 1);
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        jdbc.update("INSERT INTO CATEGORIES (category) VALUES ('Rivers')");
        // MAX(id) read right after the insert is taken as the new category's id; this holds only
        // if no other row is added to CATEGORIES in between.
        Integer cat = jdbc.queryForObject("SELECT MAX(id) FROM CATEGORIES", Integer.class);
        try {
            jdbc.update("INSERT INTO CATEGORYCOLLECTIONMAP (categoryId, collectionId, collectionSequence) VALUES (?, ?, 0)", cat,
                    river.collection.getId());
            // No q is sent, so the feed is chosen by cat alone; pgs and os are passed as 50 and 0.
            MockHttpServletResponse feed = mvc.perform(page("/rss").param("cat", "" + cat).param("pgs", "50").param("os", "0"))
                    .andReturn().getResponse();
            assertEquals(200, feed.getStatus());
            String xml = feed.getContentAsString();
            assertTrue(xml.contains("River 1") && !xml.contains("Lake 1"), xml);
        } finally {
            // The mapping rows are deleted before the category row they refer to, then both
            // fixtures; this runs even when the request or an assertion fails.
            jdbc.update("DELETE FROM CATEGORYCOLLECTIONMAP WHERE categoryId = ?", cat);
            jdbc.update("DELETE FROM CATEGORIES WHERE id = ?", cat);
            river.remove();
            lake.remove();
        }
    }
}
