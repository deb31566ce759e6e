/*
 * Creates an OAuth consumer with a unique key and takes it through request token, authorization
 * and access token on the editor's LunaOAuthProvider, authorized as a freshly signed-in user. It
 * then signs a GET of the ping URL and sends the signature parameters as plain request parameters.
 * The ping body must equal the username, and the same path without parameters must give 401. The
 * finally block deletes the consumer and asserts that the delete succeeded.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.inscribe.service.OAuthConsumerService;
import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;
import com.selmevia.security.oauth.LunaOAuthProvider;

import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The OAuth API through the editor: a request signed with a consumer of LL_OAUTHCONSUMERS and an access token of
 * LunaOAuthProvider reaches the API's ping as the user who authorized the token; an unsigned one is refused.
 */
class ApiControllerTest extends EditorContext {

    /**
     * Must be exactly the URL that editor() builds for /api/ping, because the OAuth signature
     * covers the URL.
     */
    static final String PING = "http://editor.example/editor/e/api/ping";

    @Test
    void signedRequestReachesPing() throws Exception {
        OAuthConsumerService consumers = new OAuthConsumerService();
        String key = "api-" + System.nanoTime();
        consumers.createOAuthConsumer(new OAuthConsumer(null, "API test", key, "s3cret", null, null, null, System.currentTimeMillis(), 0));
        // Signed in with no permissions at all.
        try (EditorUser u = EditorUser.signIn(editorMvc, context)) {
            OAuthAccessor accessor = new OAuthAccessor(consumers.getOAuthConsumer(key));
            LunaOAuthProvider provider = editor.getBean(LunaOAuthProvider.class);
            // The order matters: an access token is generated only for a request token that has
            // been marked as authorized.
            provider.generateRequestToken(accessor);
            provider.markAsAuthorized(accessor, u.user.getUsername(), List.of());
            provider.generateAccessToken(accessor);

            // With an empty list, the message carries only the OAuth parameters and the signature
            // over them.
            OAuthMessage signed = accessor.newRequestMessage("GET", PING, OAuth.newList());
            MockHttpServletRequestBuilder request = editor(HttpMethod.GET, "/api/ping");
            // Sent as request parameters rather than in an Authorization header.
            for (Map.Entry<String, String> p : signed.getParameters()) {
                request.param(p.getKey(), p.getValue());
            }
            MockHttpServletResponse answer = editorMvc.perform(request).andReturn().getResponse();
            assertEquals(u.user.getUsername(), answer.getContentAsString());

            // Same path without any OAuth parameters.
            assertEquals(401, editorMvc.perform(editor(HttpMethod.GET, "/api/ping")).andReturn().getResponse().getStatus());
        } finally {
            assertTrue(consumers.deleteConsumer(key));
        }
    }
}
