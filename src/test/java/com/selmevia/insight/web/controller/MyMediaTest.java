package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job V39: a user allowed to upload gets a ticket from the media processor, uploads a picture with it,
 * sees it among My Media, and removes it.
 */
class MyMediaTest extends ViewerContext {

    @Test
    void uploadListAndRemove() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            assertEquals("accessErrorView", mvc.perform(u.as(page("/myMedia/uploadMedia"))).andReturn().getModelAndView()
                    .getViewName());
            Credentials uploader = new Credentials(u.user.getCredentials());
            uploader.setUploadAllowed(true);
            uploader.setSupportedUploadFormats("JPG;PNG");
            u.user.setCredentials(uploader);
            u.user.setMergedCredentials(uploader);
            assertEquals("mediaUploadView", mvc.perform(u.as(page("/myMedia/uploadMedia"))).andReturn().getModelAndView()
                    .getViewName());

            SimpleActionResponse ticket = (SimpleActionResponse) mvc.perform(u.as(page("/myMedia/uploadTicket"))).andReturn()
                    .getModelAndView().getModel().get("object");
            assertEquals("SUCCESS", ticket.getStatus().toString(), ticket.getMessage());
            String mediaId = upload(ticket.getMessage().trim(), "red.png");

            assertEquals(1, media(u).size());
            mvc.perform(u.as(page("/myMedia/manage")).param("actionType", "remove").param("selectedMedia", mediaId));
            assertTrue(media(u).isEmpty());
        }
    }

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
