/*
 * Checks the session validation endpoint, which a separate signed-in asker calls with a session id
 * and which answers with a small JSON body: a live session is valid, while an unknown id, a
 * logged-out session and one idle past its timeout are not. All three users are closed by
 * try-with-resources.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.util.Date;

import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.junit.jupiter.api.Test;

/** A partner asks whether a viewer session id is (still) valid. */
class SessionValidationTest extends ViewerContext {

    String valid(SignedInUser asker, String sessionId) throws Exception {
        return mvc.perform(asker.as(page("/session/validate")).param("sessionId", sessionId)).andReturn().getResponse()
                .getContentAsString();
    }

    @Test
    void sessionIsValidUntilLogout() throws Exception {
        try (SignedInUser asker = SignedInUser.signIn(mvc, context); SignedInUser u = SignedInUser.signIn(mvc, context);
                SignedInUser idle = SignedInUser.signIn(mvc, context)) {
            // The session id is the value of the user's session cookie.
            String sessionId = u.cookie.getValue();
            assertEquals("{\"valid\":true}", valid(asker, sessionId));
            assertEquals("{\"valid\":false}", valid(asker, "no-such-session"));
            mvc.perform(u.as(page("/logout")));
            assertEquals("{\"valid\":false}", valid(asker, sessionId));
            // a session unused for longer than its timeout is no longer valid, though the store keeps it until its purge
            ((SimpleSession) context.getBean("webSessionManager", DefaultWebSessionManager.class).getSessionDAO()
                    .readSession(idle.cookie.getValue())).setLastAccessTime(new Date(0));
            // The idle session is still in the session DAO, but with its last access moved back to
            // the epoch it counts as timed out.
            assertEquals("{\"valid\":false}", valid(asker, idle.cookie.getValue()));
        }
    }
}
