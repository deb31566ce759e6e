/*
 * Drives one OAuth 1.0 consumer through the provider from loading to expiry. A consumer is loaded
 * from a map of settings and looked up by key; a request token is issued on an accessor and found
 * again by that token. After authorization for one collection, an access token is issued, and a
 * request signed with it is located and validated. The same accessor then rejects a forged
 * signature and, once its authorize time is moved back, its expiry. The accessor from getAccessor
 * is reused to the end, so the expiry step acts on the state the earlier steps built.
 */
package com.selmevia.security.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;

import org.junit.jupiter.api.Test;

/**
 * The OAuth 1.0 provider's state: a stored consumer gets a request token, the resource owner
 * authorizes it for his collections, it becomes an access token that validates signed requests until
 * it expires; unknown consumers and tampered requests are refused.
 */
class LunaOAuthProviderTest {

    /**
     * Every message in the test uses this URL. The signature is checked against the URL the
     * message carries, so the signing and validating calls see the same value.
     */
    static final String URL = "http://localhost/editor/e/library/INST~1~1/media";

    @Test
    void tokenLifeCycle() throws Exception {
        LunaOAuthProvider provider = new LunaOAuthProvider();
        // The nanoTime suffix gives a consumer key that no other consumer loaded in the same JVM
        // can already have.
        String key = "viewc-consumer-" + System.nanoTime();
        provider.loadConsumers(List.of(Map.of("consumerKey", key, "consumerSecret", "s3cret", "consumerName", "Viewc app",
                "consumerId", "7", "userId", "42")));
        OAuthConsumer consumer = provider.getConsumer(new OAuthMessage("GET", URL, OAuth.newList(OAuth.OAUTH_CONSUMER_KEY, key)));
        // The "userId" entry is the string "42" and comes back as the int 42.
        assertEquals(42, consumer.getUserId());
        assertThrows(OAuthProblemException.class,
                () -> provider.getConsumer(new OAuthMessage("GET", URL, OAuth.newList(OAuth.OAUTH_CONSUMER_KEY, "unknown"))));

        OAuthAccessor accessor = new OAuthAccessor(consumer);
        // This fills accessor.requestToken; the static getAccessor then finds this very instance
        // by that token, which is why assertSame holds.
        provider.generateRequestToken(accessor);
        assertSame(accessor, LunaOAuthProvider.getAccessor(
                new OAuthMessage("GET", URL, OAuth.newList(OAuth.OAUTH_TOKEN, accessor.requestToken))));
        provider.markAsAuthorized(accessor, "owner", List.of("INST~1~1"));
        provider.generateAccessToken(accessor);

        // the consumer's signed request, as its OAuth library sends it
        OAuthAccessor client = new OAuthAccessor(consumer);
        client.accessToken = accessor.accessToken;
        client.tokenSecret = accessor.tokenSecret;
        OAuthMessage signed = client.newRequestMessage("GET", URL, OAuth.newList());
        // The 60L is the token lifetime in minutes, the same limit the expiry step below relies
        // on.
        OAuthAccessor found = LunaOAuthProvider.getAccessor(signed, 60L);
        LunaOAuthProvider.VALIDATOR.validateMessage(signed, found);
        assertEquals(List.of("INST~1~1"), found.getProperty("collections"));

        // This message has every OAuth parameter right, including a live token, a current
        // timestamp and a fresh nonce, so only the signature can make validation fail.
        OAuthMessage forged = new OAuthMessage("GET", URL, OAuth.newList(OAuth.OAUTH_CONSUMER_KEY, key, OAuth.OAUTH_TOKEN,
                accessor.accessToken, OAuth.OAUTH_SIGNATURE_METHOD, "HMAC-SHA1", OAuth.OAUTH_TIMESTAMP,
                String.valueOf(System.currentTimeMillis() / 1000), OAuth.OAUTH_NONCE, "n" + System.nanoTime(),
                OAuth.OAUTH_SIGNATURE, "forged"));
        assertThrows(OAuthProblemException.class, () -> LunaOAuthProvider.VALIDATOR.validateMessage(forged, found));

        // an access token authorized two hours ago has expired after 60 minutes
        found.setProperty("authorizeTime", System.currentTimeMillis() - 2 * 60 * 60000L);
        // Two hours is 7,200,000 ms against a limit of 3,600,000 ms, so getAccessor itself refuses
        // the token before any signature check.
        assertThrows(OAuthProblemException.class, () -> LunaOAuthProvider.getAccessor(signed, 60L));
    }
}
