/*
 * Checks the IIIF Image API, an item's manifest and canvas, and IIIF collections built from a
 * group and from a shared search. Each test gets a fresh two-item River collection in @BeforeEach
 * and loses it in @AfterEach, with id set to the first item. get requires a 200 answer and names
 * the path on failure, and json parses that answer as a JSONObject.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The IIIF Image API (info.json and images), an item's manifest and canvas, and IIIF collections of a
 * group and of a shared search.
 */
class IiifTest extends ViewerContext {

    /**
     * Set anew before each test and removed after it.
     */
    private ViewerFixtures.Fixture river;
    private String id;

    @BeforeEach
    void collection() throws Exception {
        river = ViewerFixtures.collection(context, "River", 2);
        id = river.mediaIds.get(0);
    }

    @AfterEach
    void remove() {
        river.remove();
    }

    private MockHttpServletResponse get(String path) throws Exception {
        MockHttpServletResponse response = mvc.perform(page(path)).andReturn().getResponse();
        assertEquals(200, response.getStatus(), path);
        return response;
    }

    private JSONObject json(String path) throws Exception {
        return new JSONObject(get(path).getContentAsString());
    }

    @Test
    void imageApi() throws Exception {
        // The info.json @id is the IIIF base plus the item id, and the item's image measures 16 by
        // 12.
        JSONObject info = json("/iiif/" + id + "/info.json");
        assertEquals("http://localhost/luna/servlet/iiif/" + id, info.getString("@id"));
        assertEquals(16, info.getInt("width"));
        assertEquals(12, info.getInt("height"));

        BufferedImage full = ImageIO.read(new ByteArrayInputStream(get("/iiif/" + id + "/full/full/0/default.jpg")
                .getContentAsByteArray()));
        assertEquals(16, full.getWidth());
        // a region in gray: the region goes to the image server with the request, the gray conversion is done here
        BufferedImage gray = ImageIO.read(new ByteArrayInputStream(get("/iiif/" + id + "/8,0,8,12/full/0/gray.jpg")
                .getContentAsByteArray()));
        // The last request sent to the image server must carry the region's x, y and width.
        String relayed = ViewerFixtures.lastImageRequest();
        assertTrue(relayed.contains("x=8") && relayed.contains("y=0") && relayed.contains("width=8"), relayed);
        int rgb = gray.getRGB(12, 6);
        // Gray if the image has a single color component, or if the pixel's red byte (bits 16 to
        // 23) equals its blue byte (bits 0 to 7).
        assertTrue(gray.getColorModel().getNumColorComponents() == 1 || ((rgb >> 16 & 0xff) == (rgb & 0xff)),
                Integer.toHexString(rgb));
    }

    @Test
    void manifestAndCanvas() throws Exception {
        JSONObject manifest = json("/iiif/m/" + id + "/manifest");
        assertEquals("River 1", manifest.getString("label"));
        // The first canvas of the first sequence; its width matches the image's 16.
        JSONObject canvas = manifest.getJSONArray("sequences").getJSONObject(0).getJSONArray("canvases").getJSONObject(0);
        assertEquals(16, canvas.getInt("width"));
        // The image service id must be this server's IIIF URL for the item.
        String image = canvas.getJSONArray("images").getJSONObject(0).getJSONObject("resource").getJSONObject("service")
                .getString("@id");
        assertEquals("http://localhost/luna/servlet/iiif/" + id, image);

        // Canvas c1 fetched alone carries the same @id as inside the manifest.
        JSONObject single = json("/iiif/m/" + id + "/canvas/c1");
        assertEquals(canvas.getString("@id"), single.getString("@id"));
    }

    @Test
    void collectionsOfGroupAndSharedSearch() throws Exception {
        MediaGroup group = river.group("River group", 0);
        // The group's IIIF collection lists both items' manifests, the first item's first.
        JSONArray manifests = json("/iiif/collection/g/" + group.getId()).getJSONArray("manifests");
        assertEquals(2, manifests.length());
        assertTrue(manifests.getJSONObject(0).getString("@id").endsWith("/iiif/m/" + id + "/manifest"), manifests.toString());

        // shareManifest puts a SimpleActionResponse under "object" in its model, and its message
        // is the shared collection's URL. The query matches only the title River 2, and mappedUrl
        // is sent URL-encoded.
        SimpleActionResponse shared = (SimpleActionResponse) mvc.perform(page("/iiif/search/shareManifest")
                .param("q", "title=\"River 2\"").param("lc", river.collection.getId()).param("label", "Second river")
                .param("mappedUrl", URLEncoder.encode("http://localhost/luna/servlet/view/search?q=River+2&lc=" + river.collection.getId(),
                        "UTF-8"))).andReturn().getModelAndView()
                .getModel().get("object");
        String url = shared.getMessage();
        // Only the part from /iiif/ on is kept, because page(...) adds the host and prefix itself.
        JSONObject collection = json(url.substring(url.indexOf("/iiif/")));
        assertEquals("Second river", collection.getString("label"));
        JSONArray found = collection.getJSONArray("manifests");
        // The shared search finds one manifest, that of the second item.
        assertEquals(1, found.length(), found.toString());
        assertTrue(found.getJSONObject(0).getString("@id").contains(river.mediaIds.get(1)), found.toString());
        // the shared manifest by its token leads to the same collection
        String token = url.substring(url.lastIndexOf('/') + 1);
        String redirect = mvc.perform(page("/iiif/" + token + "/manifest.json")).andReturn().getResponse().getRedirectedUrl();
        assertTrue(redirect.startsWith(url), redirect);
    }
}
