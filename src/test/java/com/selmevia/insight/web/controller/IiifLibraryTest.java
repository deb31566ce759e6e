/*
 * Tests IIIF services whose data comes from a library server at a fixed local address, or from an
 * HttpServer started inside the test. changeDiscoveryAndSchema first feeds the library server over
 * java.net.http (login, one publish activity, a schema), then reads the collection's activity
 * stream and schema through MockMvc. The order matters: the stream answers Gone until the
 * collection is marked shared, saved and the caches reset. jsonProxy serves a fixed manifest from
 * a local server and checks that /iiif/json relays it byte for byte with an open CORS header.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.dao.jdbc.JdbcCollectionDao;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** The IIIF services that reach the library server (its stand-in on 127.0.0.1:8091) or another server. */
class IiifLibraryTest extends ViewerContext {

    /**
     * Base URL of the library server that the posts below go to directly, outside MockMvc.
     */
    private static final String LIBRARY = "http://127.0.0.1:8091/library";

    /**
     * Sends a real HTTP POST and fails on any status of 300 or more, with the body as the message.
     */
    private static void post(HttpClient library, String url, String contentType, String body) throws Exception {
        HttpResponse<String> answer = library.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(answer.statusCode() < 300, answer.body());
    }

    /**
     * Unlike post above, this goes through MockMvc to the viewer and requires exactly 200.
     */
    private String get(String path) throws Exception {
        return mvc.perform(page(path)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** A shared collection's publish activities and its schema, as the library server has them. */
    @Test
    void changeDiscoveryAndSchema() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Fjord", 1);
        String cid = f.collection.getId();
        try {
            // The CookieManager keeps the cookies the login answer sets, so the later posts carry
            // that session.
            HttpClient library = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            String form = "application/x-www-form-urlencoded";
            post(library, LIBRARY + "/login", form, "username=luna&password=luna");
            // One activity with action U for the collection's only item; it becomes the "Update"
            // found later.
            post(library, LIBRARY + "/activities", form, "collectionId=" + cid + "&ids=" + f.mediaIds.get(0) + "&action=U");
            // The schema body holds a single title field; the collection id goes in the query
            // string.
            post(library, LIBRARY + "/schema?collectionId=" + cid, "application/xml", "<schema><field name=\"title\"/></schema>");

            // Before the collection is shared, its activity stream answers 410 Gone.
            mvc.perform(page("/iiif/activitystreams/" + cid)).andExpect(status().isGone());
            f.collection.setShared(true);
            context.getBean("mediaCollectionDao", JdbcCollectionDao.class).saveMediaCollection(f.collection);
            // Without the cache reset the controller could still see the unshared collection.
            f.resetCaches();

            String stream = get("/iiif/activitystreams/" + cid);
            // One posted activity gives totalItems 1 and a first page numbered 0.
            assertTrue(stream.contains("\"totalItems\" : 1"), stream);
            assertTrue(stream.contains("activitystream/collection/" + cid + "/page/0"), stream);
            String changes = get("/iiif/activitystream/collection/" + cid + "/page/0");
            assertTrue(changes.contains("/luna/servlet/iiif/m/" + f.mediaIds.get(0) + "/manifest"), changes);
            assertTrue(changes.contains("\"Update\""), changes);
            // one activity on pages of one: the last page is the first
            String paged = get("/iiif/activitystreams/" + cid + "?pgs=1");
            assertTrue(paged.contains("/page/0") && !paged.contains("/page/1"), paged);
            String lastPage = get("/iiif/activitystream/collection/" + cid + "/page/0?pgs=1");
            assertTrue(!lastPage.contains("\"next\""), lastPage);

            // Performed without a status check so the content type can be read; the XML holds the
            // posted field plus an institution element the viewer adds.
            MockHttpServletResponse schema = mvc.perform(page("/iiif/schema/" + cid)).andReturn().getResponse();
            assertTrue(schema.getContentType().startsWith("application/xml"), schema.getContentType());
            String xml = schema.getContentAsString();
            assertTrue(xml.contains("<field name=\"title\"/>") && xml.contains("<institution>Image Library</institution>"), xml);
            // The same schema as JSON when json=1 is given.
            String json = get("/iiif/schema/" + cid + "?json=1");
            assertTrue(json.contains("\"institution\":\"Image Library\""), json);
        } finally {
            // Deletes the schema file kept for this collection so a later run with the same id
            // starts without it.
            Files.deleteIfExists(Paths.get("/tmp/luna/standins/schema/" + cid + ".xml"));
            f.remove();
        }
    }

    /** /iiif/json hands on another server's IIIF JSON with an open CORS header. */
    @Test
    void jsonProxy() throws Exception {
        // A fixed manifest, whose byte length is sent ahead as the Content-Length.
        byte[] manifest = "{\"@id\":\"http://example.org/m/1/manifest\",\"@type\":\"sc:Manifest\"}".getBytes(StandardCharsets.UTF_8);
        HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, manifest.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(manifest);
            }
        });
        remote.start();
        // a site without any collection sends its visitors to the sign-in page
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Proxy", 1);
        try {
            String url = "http://127.0.0.1:" + remote.getAddress().getPort() + "/m/1/manifest";
            // The remote URL goes in the uri parameter, and the answer must be 200.
            MockHttpServletResponse proxied = mvc.perform(page("/iiif/json").param("uri", url)).andExpect(status().isOk())
                    .andReturn().getResponse();
            assertEquals("*", proxied.getHeader("Access-Control-Allow-Origin"));
            // The body arrives unchanged, compared as a UTF-8 string.
            assertEquals(new String(manifest, StandardCharsets.UTF_8), proxied.getContentAsString());
        } finally {
            // The fixture is removed before the remote server stops.
            f.remove();
            remote.stop(0);
        }
    }
}
