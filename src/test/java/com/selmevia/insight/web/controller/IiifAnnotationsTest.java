/*
 * Tests the viewer's IIIF annotation endpoints end to end through MockMvc, using the mvc, context
 * and page(...) inherited from ViewerContext. Most tests build a one-item collection with
 * ViewerFixtures and sign a user in with SignedInUser. They then post Open Annotation or W3C Web
 * Annotation JSON made by openAnnotation and webAnnotation, and read the result back through the
 * list, read, update, destroy and search URLs. Answers from the annotation index are polled by
 * searched and cleared rather than read once. Each finally block removes the fixture, and most
 * also remove the item's index documents, so no annotation outlives its test.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;
import com.selmevia.insight.web.iiif.IiifMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import javax.sql.DataSource;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Holds no state of its own, so tests share only the Spring context, the database and the
 * annotation index behind it.
 */
class IiifAnnotationsTest extends ViewerContext {

    /**
     * The base that the mock requests' host and /luna/servlet prefix give the server's IIIF URLs,
     * so the canvas and manifest ids the builders emit name this server's own item.
     */
    static final String IIIF = "http://localhost/luna/servlet/iiif/";

    /**
     * Every endpoint call in this class goes through here, so any answer other than 200 fails the
     * test at that call and the body is never parsed.
     */
    private String json(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** The answer once it holds the text: the annotation core shows new documents after its soft commit (1 s). */
    private String searched(MockHttpServletRequestBuilder request, String text) throws Exception {
        // Starts empty so the loop runs at least once, sleeping before each fetch: 50 rounds of
        // 100 ms give about 5 s before the assertion gives up.
        String found = "";
        for (int wait = 0; wait < 50 && !found.contains(text); wait++) {
            Thread.sleep(100);
            found = json(request);
        }
        // The last body fetched is the failure message, which shows what the index did return.
        assertTrue(found.contains(text), found);
        return found;
    }

    /** The answer once it no longer holds the text (the annotation core's soft commit). */
    private void cleared(MockHttpServletRequestBuilder request, String text) throws Exception {
        // Fetches once before any sleep, so an answer that is already clear returns at once;
        // otherwise up to 50 more polls 100 ms apart.
        String found = json(request);
        for (int wait = 0; wait < 50 && found.contains(text); wait++) {
            Thread.sleep(100);
            found = json(request);
        }
        assertFalse(found.contains(text), found);
    }

    /**
     * The URI carries /luna/servlet in full, and contextPath and servletPath split it so the
     * controller sees only the path after /servlet; both must be prefixes of the URI or MockMvc
     * refuses to build the request.
     */
    private static MockHttpServletRequestBuilder postJson(String path, String body) {
        return post("/luna/servlet" + path).contextPath("/luna").servletPath("/servlet").content(body)
                .contentType("application/json");
    }

    /** An Open Annotation of a region of the item's canvas, as a IIIF viewer sends it. */
    static String openAnnotation(String mid, String id, String text) {
        // A null id leaves @id out, as for a create; an update passes the annotation's URI. The
        // text is pasted in unescaped, so callers pass words without quotes. The target is canvas
        // c1 of the item's manifest, with the region x=1, y=2, w=3, h=4.
        return "{\"@context\":\"http://iiif.io/api/presentation/2/context.json\"," + (id == null ? "" : "\"@id\":\"" + id + "\",")
                + "\"@type\":\"oa:Annotation\",\"motivation\":[\"oa:commenting\"],"
                + "\"resource\":[{\"@type\":\"dctypes:Text\",\"format\":\"text/html\",\"chars\":\"" + text + "\"}],"
                + "\"on\":[{\"@type\":\"oa:SpecificResource\",\"full\":\"" + IIIF + "m/" + mid + "/canvas/c1\","
                + "\"selector\":{\"@type\":\"oa:FragmentSelector\",\"value\":\"xywh=1,2,3,4\"},"
                + "\"within\":{\"@id\":\"" + IIIF + "m/" + mid + "/manifest\",\"@type\":\"sc:Manifest\"}}]}";
    }

    /** A viewer creates, lists, reads, updates and deletes an item's annotation over IIIF. */
    @Test
    void annotationLifecycle() throws Exception {
        // A collection named Cove holding one item.
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Cove", 1);
        // try-with-resources closes the signed-in user when the block ends, before the finally
        // block runs.
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String mid = f.mediaIds.get(0);
            String created = json(u.as(postJson("/iiif/annotation/oa/create", openAnnotation(mid, null, "A gull"))));
            // The pattern expects pretty-printed JSON with " : " after the key. Group 1 is the
            // whole annotation URI and group 2 its trailing number, so ".../annotation/42" yields
            // that URI and "42".
            Matcher idOf = Pattern.compile("\"@id\" : \"([^\"]*/annotation/(\\d+))\"").matcher(created);
            assertTrue(idOf.find(), created);
            String uri = idOf.group(1), id = idOf.group(2);
            // a second annotation of the same region is answered with its own id
            Matcher otherId = Pattern.compile("/annotation/(\\d+)\"").matcher(
                    json(u.as(postJson("/iiif/annotation/oa/create", openAnnotation(mid, null, "A tern")))));
            // Both creates target the same region, so a distinct number shows each create makes a
            // new record rather than reusing one.
            assertTrue(otherId.find() && !otherId.group(1).equals(id), otherId.toString());

            // The same annotation reached three ways: in the canvas's list, as Open Annotation by
            // id, and as a Web Annotation by id.
            assertTrue(json(u.as(page("/iiif/m/" + mid + "/list/luna"))).contains("A gull"));
            assertTrue(json(u.as(page("/iiif/" + mid + "/annotation/" + id))).contains("A gull"));
            assertTrue(json(u.as(page("/iiif/" + mid + "/webannotation/" + id))).contains("A gull"));

            // The update names its target only by the @id URI inside the body.
            assertTrue(json(u.as(postJson("/iiif/annotation/oa/update", openAnnotation(mid, uri, "Two gulls"))))
                    .contains("Two gulls"));
            // The OA search is keyed by canvas URI, so it must show the updated text for canvas
            // c1.
            assertTrue(json(u.as(page("/iiif/annotation/oa/search")).param("uri", IIIF + "m/" + mid + "/canvas/c1"))
                    .contains("Two gulls"));

            // Two index queries: the item's own content search for its annotation documents, and
            // the catalogue search in mediaIdOnly mode, which should name the item's id.
            MockHttpServletRequestBuilder own = u.as(page("/iiif/services/" + mid + "/search")).param("q", "gulls");
            MockHttpServletRequestBuilder items = u.as(page("/as/catalogAnnotationSearch")).param("q", "gulls").param("mode", "mediaIdOnly");
            searched(own, "Two gulls");
            searched(items, mid);

            // Destroy is a GET carrying the annotation URI, and its body is not checked.
            json(u.as(page("/iiif/annotation/oa/destroy")).param("uri", uri));
            assertFalse(json(u.as(page("/iiif/m/" + mid + "/list/luna"))).contains("gulls"));
            // gone from the annotation index too: its own document and the item's text
            cleared(own, "Two gulls");
            cleared(items, mid);
        } finally {
            // the item's other documents in the annotation index
            context.getBean("insight", InsightFacade.class).deleteAnnotationsByMediaIdFromSolr(f.mediaIds.get(0));
            f.remove();
        }
    }

    /** An annotation with no local manifest is mapped from its canvas only when that is one of this server's IIIF urls. */
    @Test
    void annotationCanvasIsNotReadFromAnotherServer() throws Exception {
        // Counts every request that reaches the throwaway server, whatever its path.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address; backlog 0 takes the
        // default.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        try {
            Annotation annot = new Annotation();
            // The canvas sits on a host other than the IIIF base, so it is not one of this
            // server's URLs.
            annot.setCanvasUri("http://127.0.0.1:" + other.getAddress().getPort() + "/iiif/m/VIEWC~1~1~1~1/canvas/c1");
            // With no manifest and a foreign canvas the mapping gives null, and the zero count
            // shows no request was even sent to that host.
            assertNull(IiifMapper.toIiif(annot, null, IIIF, null));
            assertEquals(0, asked.get());
        } finally {
            // Stops at once, without waiting for exchanges to finish.
            other.stop(0);
        }
    }

    /** IIIF Content Search finds an item's annotations by their words (versions 1 and 2). */
    @Test
    void contentSearch() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Bay", 1);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String mid = f.mediaIds.get(0);
            // Two annotations with different words, so each search can be checked to return one
            // and not the other.
            for (String text : new String[] {"A gull", "A crab"}) {
                json(u.as(postJson("/iiif/annotation/oa/create", openAnnotation(mid, null, text))));
            }
            // Version 1 of Content Search is under /search and version 2 under /2/search; both
            // poll until the index has the text.
            String found = searched(u.as(page("/iiif/services/" + mid + "/search")).param("q", "gull"), "A gull");
            assertTrue(!found.contains("A crab"), found);
            String found2 = searched(u.as(page("/iiif/services/" + mid + "/2/search")).param("q", "crab"), "A crab");
            assertTrue(!found2.contains("A gull"), found2);
            // IIIF viewers search without signing in; the annotations are the collection's
            assertTrue(json(page("/iiif/services/" + mid + "/search").param("q", "crab")).contains("A crab"));
            assertTrue(json(page("/iiif/services/" + mid + "/2/search").param("q", "crab")).contains("A crab"));
        } finally {
            f.remove();
        }
    }

    /** In private edit mode a user's new annotation is theirs alone; a collection annotation shows to everyone. */
    @Test
    void privateAndCollectionAnnotations() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Dyke", 1);
        // Two signed-in users at once, both closed when the block ends.
        try (SignedInUser author = SignedInUser.signIn(mvc, context); SignedInUser other = SignedInUser.signIn(mvc, context)) {
            String mid = f.mediaIds.get(0), list = "/iiif/m/" + mid + "/list/luna";
            // Created before the mode switch, so it counts as a collection annotation.
            json(author.as(postJson("/iiif/annotation/oa/create", openAnnotation(mid, null, "For everyone"))));
            // Turns the author's collection-level edit mode off; the answer echoes the flag as the
            // string "false".
            assertTrue(json(author.as(page("/annotation/mode")).param("collectionLevelAnnotEdit", "false"))
                    .contains("\"isCollectionLevelAnnotEdit\":\"false\""));
            // Created after the switch, so it is the author's private annotation.
            json(author.as(postJson("/iiif/annotation/oa/create", openAnnotation(mid, null, "Just mine"))));

            String own = json(author.as(page(list)));
            assertTrue(own.contains("For everyone") && own.contains("Just mine"), own);
            String others = json(other.as(page(list)));
            assertTrue(others.contains("For everyone") && !others.contains("Just mine"), others);
            // An anonymous list sees the same as another user: collection annotations only.
            String anonymous = json(page(list));
            assertTrue(anonymous.contains("For everyone") && !anonymous.contains("Just mine"), anonymous);
        } finally {
            context.getBean("insight", InsightFacade.class).deleteAnnotationsByMediaIdFromSolr(f.mediaIds.get(0));
            f.remove();
        }
    }

    /** A W3C Web Annotation of a region of the item's canvas, as a IIIF 3 viewer sends it. */
    static String webAnnotation(String mid, String id, String text, String created) {
        // The W3C form uses "id" rather than "@id", puts the text in a TextualBody with its own
        // created stamp, and gives the region as xywh=pixel:1,2,3,4 on canvas c1.
        return "{\"@context\":\"http://www.w3.org/ns/anno.jsonld\"," + (id == null ? "" : "\"id\":\"" + id + "\",")
                + "\"type\":\"Annotation\",\"motivation\":\"commenting\","
                + "\"body\":[{\"type\":\"TextualBody\",\"value\":\"" + text + "\",\"purpose\":\"commenting\","
                + "\"created\":\"" + created + "\"}],"
                + "\"target\":{\"source\":\"" + IIIF + "m/" + mid + "/canvas/c1\","
                + "\"selector\":{\"type\":\"FragmentSelector\",\"value\":\"xywh=pixel:1,2,3,4\"}}}";
    }

    /** W3C Web Annotation: a IIIF 3 viewer creates, updates and deletes an item's annotation. */
    @Test
    void webAnnotationLifecycle() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Sound", 1);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String mid = f.mediaIds.get(0);
            // The Web Annotation create also takes the item's id as a request parameter, next to
            // the body.
            String created = json(u.as(postJson("/iiif/annotation/wa/create", webAnnotation(mid, null, "A plover",
                    "2024-01-01T10:00:00Z"))).param("mediaId", mid));
            // Same capture as the OA test but keyed on "id"; group 2, the number, is kept for
            // clearing the history rows below.
            Matcher idOf = Pattern.compile("\"id\" : \"([^\"]*/annotation/(\\d+))\"").matcher(created);
            assertTrue(idOf.find(), created);
            String uri = idOf.group(1);
            assertTrue(json(u.as(page("/iiif/m/" + mid + "/list/luna"))).contains("A plover"));

            // Identifies the annotation by the URI from the create and sends a later created
            // stamp.
            String updated = json(u.as(postJson("/iiif/annotation/wa/update", webAnnotation(mid, uri, "Two plovers",
                    "2024-01-02T10:00:00Z"))).param("mediaId", mid));
            assertTrue(updated.contains("Two plovers"), updated);
            assertTrue(json(u.as(page("/iiif/m/" + mid + "/list/luna"))).contains("Two plovers"));

            // Destroy, like the OA one, is a GET carrying the URI.
            json(u.as(page("/iiif/annotation/wa/destroy")).param("uri", uri));
            assertFalse(json(u.as(page("/iiif/m/" + mid + "/list/luna"))).contains("plover"));
            // the deleted annotation's history (its first entry has no known creator) stays behind
            new JdbcTemplate(context.getBean("dataSource", DataSource.class))
                    .update("DELETE FROM ANNOTATIONHISTORY WHERE annotationId = ?", Integer.parseInt(idOf.group(2)));
        } finally {
            // Clears the item's index documents whether or not the test passed, then removes the
            // fixture.
            context.getBean("insight", InsightFacade.class).deleteAnnotationsByMediaIdFromSolr(f.mediaIds.get(0));
            f.remove();
        }
    }
}
