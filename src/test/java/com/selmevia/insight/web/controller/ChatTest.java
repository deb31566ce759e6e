/*
 * Serves a test image from the classpath over a local HTTP server and asks the image-to-text
 * endpoint and the image chat endpoint about its URL as a signed-in user, expecting both answers
 * to mention "red". The server is stopped in finally with no delay.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/** The AI service describes an image, and answers a question about it, for a signed-in user. */
class ChatTest extends ViewerContext {

    @Test
    void imageIsDescribedAndDiscussed() throws Exception {
        // Port 0 lets the system choose a free port, which the image URL reads back from
        // getAddress.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/red.png", x -> {
            try (InputStream in = ChatTest.class.getResourceAsStream("/mymedia/red.png")) {
                // The handler sends the resource's exact byte length as the content length, writes
                // the bytes, and closes the exchange after the resource stream closes.
                byte[] png = in.readAllBytes();
                x.sendResponseHeaders(200, png.length);
                x.getResponseBody().write(png);
            }
            x.close();
        });
        images.start();
        String imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/red.png";
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            MockHttpServletResponse text = mvc.perform(u.as(page("/image-to-text")).param("imageUrl", imageUrl)).andReturn()
                    .getResponse();
            // The body is the failure message, so an error from the service is shown.
            assertEquals(200, text.getStatus(), text.getContentAsString());
            assertTrue(text.getContentAsString().toLowerCase().contains("red"), text.getContentAsString());

            // The chat endpoint takes the image URL as a header and the conversation as a JSON
            // body holding a messages list.
            MockHttpServletResponse chat = mvc.perform(u.as(post("/luna/servlet/chat/luna-image-chat").contextPath("/luna")
                    .servletPath("/servlet").contentType(MediaType.APPLICATION_JSON).header("imageUrl", imageUrl)
                    .content("{\"messages\":[{\"role\":\"user\",\"content\":\"What colour is it?\"}]}"))).andReturn().getResponse();
            assertEquals(200, chat.getStatus(), chat.getContentAsString());
            // The answer text is read from the "response" member of the JSON reply.
            assertTrue(new JSONObject(chat.getContentAsString()).getString("response").toLowerCase().contains("red"),
                    chat.getContentAsString());
        } finally {
            images.stop(0);
        }
    }
}
