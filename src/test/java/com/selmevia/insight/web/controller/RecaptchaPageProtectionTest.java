/*
 * Checks that with reCAPTCHA v3 switched on in the shared application configuration, a signed-in
 * user whose credentials are fully restricted is forwarded to the verify page, and that the token
 * posted to the validate endpoint decides whether they get through. token() fetches a token from a
 * local HTTP endpoint under a chosen User-Agent, and validate() posts it as JSON and parses the
 * JSON reply. The finally block switches the feature off again so later tests in the shared
 * context do not inherit it.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * With reCAPTCHA v3 on, a visitor whose credentials are fully restricted is sent to the
 * verification page first; a token the service scores as human lets them through, a low score does not.
 */
class RecaptchaPageProtectionTest extends ViewerContext {

    @Autowired
    InsightFacade insight;

    @Test
    void restrictedVisitorMustPassRecaptcha() throws Exception {
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        // These changes are made on the configuration object the facade returns, so they apply to
        // the requests below; the site key matches the one token() sends.
        ac.setRecaptchaV3Enabled(true);
        ac.setRecaptchaV3SiteKey("local-site-key");
        ac.setRecaptchaV3SecretKey("local-secret-key");
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // A copy of the user's credentials is marked fully restricted and set as both the
            // user's credentials and merged credentials.
            Credentials restricted = new Credentials(u.user.getCredentials());
            restricted.setFullyRestricted(true);
            u.user.setCredentials(restricted);
            u.user.setMergedCredentials(restricted);

            // (a call answered with JSON, so that the forward is the only one the response records)
            String sent = mvc.perform(u.as(page("/user/group/default"))).andReturn().getResponse().getForwardedUrl();
            // The requested path, with its /luna context and /servlet path, comes back URL-encoded
            // in redirectUrl, with each slash written as %2F.
            assertEquals("/servlet/verify?redirectUrl=%2Fluna%2Fservlet%2Fuser%2Fgroup%2Fdefault", sent);
            assertEquals("recaptchaView", mvc.perform(u.as(page("/verify")).param("redirectUrl", "/luna/servlet/user/settings"))
                    .andReturn().getModelAndView().getViewName());

            // A token fetched under a non-browser User-Agent is refused with this message.
            assertEquals("Verification failed.", validate(u, token("Java")).getString("message"));
            // A browser User-Agent yields a passing token; the reply echoes the posted
            // redirectUrl, and the same page is then served without a forward to verify.
            JSONObject passed = validate(u, token("Mozilla/5.0"));
            assertEquals("/luna/servlet/user/settings", passed.getString("redirectUrl"));
            assertNull(mvc.perform(u.as(page("/user/group/default"))).andReturn().getResponse().getForwardedUrl());
        } finally {
            ac.setRecaptchaV3Enabled(false);
        }
    }

    /**
     * The context and servlet paths are set so the controller sees the deployed URL layout; the
     * body is a JSON object of token and redirectUrl.
     */
    JSONObject validate(SignedInUser u, String token) throws Exception {
        return new JSONObject(mvc.perform(u.as(post("/luna/servlet/validate").contextPath("/luna").servletPath("/servlet"))
                .contentType(MediaType.APPLICATION_JSON).content(new JSONObject().put("token", token)
                        .put("redirectUrl", "/luna/servlet/user/settings").toString()))
                .andReturn().getResponse().getContentAsString());
    }

    /** What the page's script fetches from the reCAPTCHA stand-in; only a browser's is scored as human. */
    static String token(String userAgent) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8091/recaptcha/api/token").openConnection();
        // With output enabled, the connection sends the form-encoded site key and action as a POST
        // body.
        c.setDoOutput(true);
        c.setRequestProperty("User-Agent", userAgent);
        try (OutputStream out = c.getOutputStream()) {
            out.write("k=local-site-key&action=verify".getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
