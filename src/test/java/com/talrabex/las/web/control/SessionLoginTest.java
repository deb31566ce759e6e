/*
 * Checks the two ways into LAS. The form login gives a session id only for right credentials and
 * returns field errors for an incomplete form. The hand-off page takes that id once, from the
 * address that signed in, and stores the Login with its collection in the session. Reusing the id,
 * or presenting it from another remote address, leads to the error view.
 */
package com.talrabex.las.web.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.talrabex.las.LasContext;
import com.talrabex.las.security.Login;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** The hand-off login with a session id, and the web-form login. */
class SessionLoginTest extends LasContext {

    /**
     * The view the app forwards to when a hand-off is refused.
     */
    private static final String ERROR = "/WEB-INF/jsp/error.jsp";

    @Test
    void webFormLoginHandsOutASessionIdOnlyForRightCredentials() throws Exception {
        assertNotNull(signIn("alice", "secret"));
        // A wrong password gives no redirect, so signIn returns null.
        assertNull(signIn("alice", "wrong"));
        // Only userName and collectionId "0" are posted. The form comes back with errors on every
        // field left out and on the collection id.
        mvc.perform(form("unsupported-login.htm").param("userName", "alice").param("collectionId", "0"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/unsupported-login.jsp"))
                .andExpect(model().attributeHasFieldErrors("login", "userServerAddress", "password", "institutionId",
                        "collectionId", "vcId"));
    }

    @Test
    void handOffLoginTakesEachSessionIdOnceFromTheSameAddress() throws Exception {
        // Collection "13" is the one whose name comes back as "Prints" below.
        String sessionId = signIn("alice", "secret", "13");
        MockHttpSession session = new MockHttpSession();
        mvc.perform(page("session-login.htm").param("sessionId", sessionId).session(session))
                .andExpect(redirectedUrl("schedule.htm"));
        assertEquals("Prints", ((Login) session.getAttribute("login")).getCollectionAccess().getMedeCollection()
                .getCollectionName());
        // The same id a second time, here without a session, is refused.
        mvc.perform(page("session-login.htm").param("sessionId", sessionId)).andExpect(forwardedUrl(ERROR));

        String elsewhere = signIn("alice", "secret");
        mvc.perform(page("session-login.htm").param("sessionId", elsewhere).with(r -> {
            r.setRemoteAddr("10.1.2.3");
            return r;
        })).andExpect(forwardedUrl(ERROR));
    }
}
