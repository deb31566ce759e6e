/*
 * Drives the login controller through MockMvc at /login, /login.htm, /token, /logout and
 * /login/addMediaToDefaultGroup. Failed-attempt counts, stored users and the application
 * configuration are read through the InsightFacade bean. Users come from SignedInUser, and
 * password(u) gives the password each one signs in with. Tests that change
 * ApplicationConfiguration keep the old values and restore them in finally, because that object
 * belongs to the shared context. The reCAPTCHA test fetches a challenge from a local server on
 * port 8091 and fills in its no-script form over plain HTTP to get a code the login accepts.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Signing in and out, the JWT access token, and the sign-in rules they rest on, at /login and at the
 * publisher clients' /login.htm: a wrong password is refused and counted, after too many failures only a solved
 * reCAPTCHA lets one in, and a signed-in user becomes another only with that one's password.
 */
class LoginTest extends ViewerContext {

    @Autowired
    InsightFacade insight;

    /**
     * The base64 text of the HMAC key the token must be signed with, read from configuration.
     */
    @Value("${login.base64EncodedSecret}")
    String secret;

    /**
     * As in the IIIF tests, contextPath and servletPath split the full URI so the controller sees
     * /login.
     */
    static MockHttpServletRequestBuilder login(SignedInUser u, String password) {
        return post("/luna/servlet/login").contextPath("/luna").servletPath("/servlet")
                .param("username", u.user.getUsername()).param("password", password);
    }

    /** The publisher clients' sign-in (200 or 401). */
    static MockHttpServletRequestBuilder publisherLogin(SignedInUser u, String password) {
        return post("/luna/servlet/login.htm").contextPath("/luna").servletPath("/servlet")
                .param("username", u.user.getUsername()).param("password", password);
    }

    /**
     * The password a SignedInUser signs in with: "pw-" followed by the user name.
     */
    static String password(SignedInUser u) {
        return "pw-" + u.user.getUsername();
    }

    /** A refused sign-in shows the login form again and leads nowhere. */
    static void assertRefused(MvcResult result) {
        // Refused means the login view is rendered again and no redirect is set.
        assertEquals("loginView", result.getModelAndView().getViewName());
        assertNull(result.getResponse().getRedirectedUrl());
    }

    @Test
    void signInThenOut() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // Even a signed-in user gets the login form at GET /login.
            assertEquals("loginView", mvc.perform(page("/login")).andReturn().getModelAndView().getViewName());
            mvc.perform(u.as(page("/token"))).andExpect(status().isOk());
            // The trailing * lets the redirect carry extra query parameters after the return URL.
            mvc.perform(login(u, password(u)).param("returnUrl", "http://localhost/luna/servlet/view/all"))
                    .andExpect(redirectedUrlPattern("http://localhost/luna/servlet/view/all*"));
            // without a return url, a sign-in from a trusted origin goes back there
            mvc.perform(login(u, password(u)).param("origin", "http://localhost:8080/app"))
                    .andExpect(redirectedUrlPattern("http://localhost:8080/app?*"));
            // the user name is matched ignoring case
            mvc.perform(post("/luna/servlet/login").contextPath("/luna").servletPath("/servlet")
                    .param("username", u.user.getUsername().toUpperCase()).param("password", password(u))).andExpect(status().isFound());

            // Logout redirects to the relative "login", and after it /token sends the request to
            // the login page, so the session no longer counts as signed in.
            mvc.perform(u.as(page("/logout"))).andExpect(redirectedUrl("login"));
            mvc.perform(u.as(page("/token"))).andExpect(redirectedUrl("/luna/servlet/login"));
        }
    }

    @Test
    void tokenIsSignedForTheUser() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            MockHttpServletResponse response = mvc.perform(u.as(page("/token"))).andExpect(status().isOk()).andReturn()
                    .getResponse();
            // The token comes in the JSON body and again as a Bearer value in the Authorization
            // header.
            String token = new JSONObject(response.getContentAsString()).getString("accessToken");
            assertEquals("Bearer " + token, response.getHeader("Authorization"));
            // Decodes the secret from base64 into an HMAC key, checks the signature and reads the
            // subject, which must be the user name.
            assertEquals(u.user.getUsername(), Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(Decoders.BASE64.decode(secret)))
                    .build().parseClaimsJws(token).getBody().getSubject());

            // a trusted origin gets the token in its address; any other origin never does
            mvc.perform(u.as(page("/token")).param("origin", "http://localhost:8080/app"))
                    .andExpect(redirectedUrlPattern("http://localhost:8080/app?t=*"));
            // This origin only starts like the trusted one, with more host name after the port, so
            // it gets a plain 200 and no redirect.
            assertEquals(200, mvc.perform(u.as(page("/token")).param("origin", "http://localhost:8080.evil.example"))
                    .andReturn().getResponse().getStatus());
        }
    }

    @Test
    void freshViewerKeepsATrustedOriginOnTheForm() throws Exception {
        // Sets the controller's trusted list to empty by reflection; the form must still hand the
        // origin to its model.
        ReflectionTestUtils.setField(context.getBean(LoginController.class), "trustedReturnUrlList", new ArrayList<String>());
        assertEquals("http://localhost:8080/app", mvc.perform(page("/login").param("origin", "http://localhost:8080/app"))
                .andReturn().getModelAndView().getModel().get("origin"));
    }

    @Test
    void wrongPasswordIsRefusedAndCounted() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // 401 plus the login view, with a message key rather than text in the model.
            MvcResult failed = mvc.perform(login(u, "wrong")).andExpect(status().isUnauthorized()).andReturn();
            assertRefused(failed);
            assertEquals("login.authenticationFailure.message", failed.getModelAndView().getModel().get("loginMessage"));
            mvc.perform(login(u, "wrong"));
            // Two wrong tries with /login give a count of 2.
            assertEquals(2, insight.getFailedLoginAttempt(u.user.getUsername()).getNumberOfFailedAttempt());

            // The publisher sign-in adds to the same count, making it 3.
            mvc.perform(publisherLogin(u, "wrong")).andExpect(status().isUnauthorized());
            assertEquals(3, insight.getFailedLoginAttempt(u.user.getUsername()).getNumberOfFailedAttempt());

            mvc.perform(login(u, password(u))).andExpect(status().isFound());
            // A successful sign-in deletes the record, so it reads back as null rather than zero.
            assertNull(insight.getFailedLoginAttempt(u.user.getUsername()));
        }
    }

    /** Signing in on the way to adding a media to the default group clears the failures as /login does. */
    @Test
    void signInOnTheWayToTheDefaultGroupClearsFailures() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            mvc.perform(login(u, "wrong"));
            // One failure first, so there is a record for the other path to clear.
            assertEquals(1, insight.getFailedLoginAttempt(u.user.getUsername()).getNumberOfFailedAttempt());
            mvc.perform(post("/luna/servlet/login/addMediaToDefaultGroup/1").contextPath("/luna").servletPath("/servlet")
                    .param("username", u.user.getUsername()).param("password", password(u))).andExpect(status().is3xxRedirection());
            assertNull(insight.getFailedLoginAttempt(u.user.getUsername()));
        }
    }

    @Test
    void signedInUserPostingAnotherNameNeedsItsPassword() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context); SignedInUser other = SignedInUser.signIn(mvc, context)) {
            // Being signed in as u does not help: a wrong password for the other name is refused
            // at both sign-ins.
            assertRefused(mvc.perform(u.as(login(other, "wrong"))).andExpect(status().isUnauthorized()).andReturn());
            mvc.perform(u.as(publisherLogin(other, "wrong"))).andExpect(status().isUnauthorized());
            mvc.perform(u.as(login(other, password(other)))).andExpect(status().isFound());
        }
    }

    /** The digest the program stores for a password does not sign in in its place. */
    @Test
    void storedDigestIsNoPassword() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // getPassword returns the stored digest; posting it as the password is refused.
            assertRefused(mvc.perform(login(u, insight.getUser(u.user.getUsername()).getPassword())).andReturn());
            mvc.perform(login(u, password(u))).andExpect(status().isFound());
        }
    }

    /** With SSL on, the address a sign-in leads back to carries no session id. */
    @Test
    void sslSignInLeavesTheSessionIdOutOfTheAddress() throws Exception {
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        // The current setting is kept so finally can put it back.
        boolean ssl = ac.isSslEnabled();
        ac.setSslEnabled(true);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String to = mvc.perform(login(u, password(u)).param("returnUrl", "http://localhost/luna/servlet/view/all"))
                    .andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();
            // The redirect after an SSL sign-in must not carry the session id.
            assertFalse(to.contains("JSESSIONID"), to);
        } finally {
            ac.setSslEnabled(ssl);
        }
    }

    @Test
    void recaptchaIsAskedAfterTooManyFailures() throws Exception {
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        int allowed = ac.getRecaptchaAllowedFailedAttempts();
        ac.setRecaptchaPublicKey("local-v1-public-key");
        ac.setRecaptchaPrivateKey("local-v1-private-key");
        // With a threshold of 2, the second failure is the one that brings in the reCAPTCHA.
        ac.setRecaptchaAllowedFailedAttempts(2);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // After one failure the form still carries no public key.
            assertNull(mvc.perform(login(u, "wrong")).andReturn().getModelAndView().getModel().get("recaptchaPublicKey"));
            // The second failure reaches the threshold, so the form now carries the public key.
            assertEquals("local-v1-public-key",
                    mvc.perform(login(u, "wrong")).andReturn().getModelAndView().getModel().get("recaptchaPublicKey"));

            // now the right password alone is not enough, nor with a wrong answer
            assertRefused(mvc.perform(login(u, password(u))).andReturn());
            // Past the threshold, all three sign-in paths refuse the right password when no
            // reCAPTCHA is solved.
            mvc.perform(publisherLogin(u, password(u))).andExpect(status().isUnauthorized());
            assertRefused(mvc.perform(post("/luna/servlet/login/addMediaToDefaultGroup/1").contextPath("/luna").servletPath("/servlet")
                    .param("username", u.user.getUsername()).param("password", password(u))).andReturn());
            // A real challenge id, answered here with words that do not match it.
            String[] challenge = challenge();
            assertRefused(mvc.perform(login(u, password(u)).param("recaptcha_challenge_field", challenge[0])
                    .param("recaptcha_response_field", "not these")).andReturn());
            // The code from the no-script frame goes in as the challenge, with "manual_challenge"
            // as the response, as a pasted code is sent; this sign-in succeeds.
            mvc.perform(login(u, password(u)).param("recaptcha_challenge_field", pastedCode())
                    .param("recaptcha_response_field", "manual_challenge")).andExpect(status().isFound());
            // The successful sign-in clears the failed-attempt record.
            assertNull(insight.getFailedLoginAttempt(u.user.getUsername()));
        } finally {
            ac.setRecaptchaPublicKey(null);
            ac.setRecaptchaPrivateKey(null);
            // Keys set back to null and the old threshold restored, whatever the outcome.
            ac.setRecaptchaAllowedFailedAttempts(allowed);
        }
    }

    /** A v1 challenge from the reCAPTCHA stand-in: its id and the two words it shows. */
    static String[] challenge() throws Exception {
        // The challenge comes back as JavaScript: the two words follow a serif-styled tag, and the
        // id sits in an escaped hidden-field value.
        try (InputStream in = new URL("http://127.0.0.1:8091/recaptcha/api/challenge?k=local-v1-public-key").openStream()) {
            String js = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher words = Pattern.compile("serif[^>]*>([a-z]+ [a-z]+)<").matcher(js);
            Matcher id = Pattern.compile("recaptcha_challenge_field\\\\\" value=\\\\\"([0-9a-f]+)").matcher(js);
            assertTrue(words.find() && id.find(), js);
            // Returns the id first and the words second.
            return new String[] { id.group(1), words.group(1) };
        }
    }

    /**
     * What a user pastes into the login page's form: the code its frame (the address the setting
     * recaptcha.server.url gives, /api/noscript) shows once the two words it asks for are typed in.
     */
    String pastedCode() throws Exception {
        // The frame address is built from the recaptcha.server.url message plus /api/noscript.
        String frame = context.getMessage("recaptcha.server.url", null, null) + "/api/noscript";
        String shown;
        try (InputStream in = new URL(frame + "?k=local-v1-public-key").openStream()) {
            shown = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Here the two words are captured separately, so they can be joined with + in the form
        // below.
        Matcher words = Pattern.compile("serif[^>]*>([a-z]+) ([a-z]+)<").matcher(shown);
        // c is the challenge token hidden in the frame's form, sent back with the answer.
        Matcher c = Pattern.compile("name=\"c\" value=\"([0-9a-f]+)\"").matcher(shown);
        assertTrue(words.find() && c.find(), shown);
        HttpURLConnection typed = (HttpURLConnection) new URL(frame).openConnection();
        typed.setDoOutput(true);
        try (OutputStream out = typed.getOutputStream()) {
            // A form-encoded POST with the key, the token and the two words joined by +, which
            // form decoding reads as a space.
            out.write(("k=local-v1-public-key&c=" + c.group(1) + "&answer=" + words.group(1) + "+" + words.group(2)).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = typed.getInputStream()) {
            // The answer page shows the code in a read-only field, and that value is returned as
            // the code to paste.
            Matcher code = Pattern.compile("readonly>([0-9a-f]+)<").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(code.find());
            return code.group(1);
        }
    }
}
