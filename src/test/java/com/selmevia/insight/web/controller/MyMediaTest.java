/*
 * Runs the upload path end to end against a separate media processor on a fixed local port, plus a
 * small HttpServer that replays the processor's calls into the mock MVC client.
 * uploadListAndRemove first sees upload refused, then grants upload rights on the user object,
 * takes a ticket, uploads with upload, and checks the ticket's uploads, My Media, the detail page
 * and removal. servedViewer has to be started before the ticket request, because its port goes
 * into that request's URL; it is stopped in finally.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A user allowed to upload gets a ticket from the media processor, uploads a picture with it (the
 * processor hands it to the viewer, which registers it with the library), sees it among the ticket's uploads
 * and My Media, and removes it.
 */
class MyMediaTest extends ViewerContext {

    @Test
    void uploadListAndRemove() throws Exception {
        HttpServer viewer = servedViewer();
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // Without upload rights, the upload page refuses with accessErrorView.
            assertEquals("accessErrorView", mvc.perform(u.as(page("/myMedia/uploadMedia"))).andReturn().getModelAndView()
                    .getViewName());
            // A copy of the credentials is given upload rights for JPG and PNG, then set as both
            // the user's credentials and merged credentials before the next request.
            Credentials uploader = new Credentials(u.user.getCredentials());
            uploader.setUploadAllowed(true);
            uploader.setSupportedUploadFormats("JPG;PNG");
            u.user.setCredentials(uploader);
            u.user.setMergedCredentials(uploader);
            assertEquals("mediaUploadView", mvc.perform(u.as(page("/myMedia/uploadMedia"))).andReturn().getModelAndView()
                    .getViewName());
            // flash=0 selects the upload page without Flash.
            assertEquals("mediaUploadNoFlashView", mvc.perform(u.as(page("/myMedia/uploadMedia")).param("flash", "0")).andReturn()
                    .getModelAndView().getViewName());

            // The ticket request's URL carries the served viewer's host and port, so the
            // processor's calls reach the HttpServer. The ticket id arrives in the message, which
            // is also shown when the status is not SUCCESS.
            SimpleActionResponse ticket = (SimpleActionResponse) mvc.perform(u.as(get("http://127.0.0.1:"
                    + viewer.getAddress().getPort() + "/luna/servlet/myMedia/uploadTicket").contextPath("/luna").servletPath("/servlet")))
                    .andReturn().getModelAndView().getModel().get("object");
            assertEquals("SUCCESS", ticket.getStatus().toString(), ticket.getMessage());
            // The message is trimmed before use as a ticket id, so surrounding whitespace does not
            // end up in the query.
            String mediaId = upload(ticket.getMessage().trim(), "red.png");

            // The ticket's upload list must be exactly the one media id the processor returned.
            assertEquals(List.of(mediaId), mvc.perform(u.as(page("/myMedia/getUploadedMediaList")).param("ticketId",
                    ticket.getMessage().trim())).andReturn().getModelAndView().getModel().get("object"));
            assertEquals(1, ((MediaSearchResult) mvc.perform(u.as(page("/view/myMedia"))).andReturn().getModelAndView().getModel()
                    .get("searchResult")).getTotalNumberOfResults());
            assertEquals(1, media(u).size());
            // its detail page reads it from the library server (the gateway that link.full.luna.library.url names)
            assertEquals("red.png", ((Media) ViewerFixtures.model(mvc.perform(u.as(page(
                    "/detail/DEFAULT~0~0~~" + mediaId))), "detailView").get("media")).getDisplayTitle());
            // The remove action sends no status check; success is judged only by the manage list
            // being empty afterwards.
            mvc.perform(u.as(page("/myMedia/manage")).param("actionType", "remove").param("selectedMedia", mediaId));
            assertTrue(media(u).isEmpty());
        } finally {
            viewer.stop(0);
        }
    }

    /** The viewer at 127.0.0.1, for the media processor's calls (what the viewer's own address answers, passed to it). */
    HttpServer servedViewer() throws IOException {
        // Port 0 lets the system choose a free port, read later with getAddress().getPort(); a
        // backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /luna/servlet/ is replayed as a form POST with the same URI, context
        // path and servlet path, and its status and body are copied back. A length of 0 sends a
        // body of any length, -1 sends none, and the exchange is closed either way.
        server.createContext("/luna/servlet/", exchange -> {
            try {
                MockHttpServletResponse answer = mvc.perform(post(exchange.getRequestURI().toString()).contextPath("/luna")
                        .servletPath("/servlet").contentType(MediaType.APPLICATION_FORM_URLENCODED)
                        .content(exchange.getRequestBody().readAllBytes())).andReturn().getResponse();
                exchange.sendResponseHeaders(answer.getStatus(), 0);
                exchange.getResponseBody().write(answer.getContentAsByteArray());
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The media that the manage page lists for this user.
     */
    List<?> media(SignedInUser u) throws Exception {
        return (List<?>) mvc.perform(u.as(page("/myMedia/manage"))).andReturn().getModelAndView().getModel().get("media");
    }

    /** The browser's part: the file goes straight to the media processor with the ticket. */
    static String upload(String ticket, String file) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8091/mediaprocessor/processMedia?cmd=upload&ticketId="
                + ticket + "&fileName=" + file).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (InputStream in = MyMediaTest.class.getResourceAsStream("/mymedia/" + file); OutputStream out = c.getOutputStream()) {
            in.transferTo(out);
        }
        try (InputStream answer = c.getInputStream()) {
            return new JSONObject(new String(answer.readAllBytes(), StandardCharsets.UTF_8)).get("mediaId").toString();
        }
    }
}
