/*
 * Walks through the editor's sign-in flow with MockMvc. An anonymous request is redirected to the
 * login page, and a user with only a media-view permission signs in but is turned away from
 * collection creation. A wrong password leaves a fresh session unauthenticated and renders the
 * login view with Shiro's failure attribute set. Logout redirects to the editor root, and a user
 * with the full RIGHTS reaches the collection form.
 */
package com.selmevia.orion.editor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selmevia.orion.editor.EditorContext;
import com.selmevia.orion.editor.EditorUser;

import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Users sign in on the editor through the viewer's security service, which also gives their
 * permissions; the permission filter turns away those without the right one.
 */
class SignInTest extends EditorContext {

    /**
     * Shiro stores this session attribute once a subject has authenticated, so its presence tells
     * a signed-in session from an anonymous one.
     */
    static final String AUTHENTICATED = DefaultSubjectContext.AUTHENTICATED_SESSION_KEY;

    @Test
    void signInAndPermissionsThroughTheViewersSecurityService() throws Exception {
        // No session is attached, so the request is redirected to the login URL.
        assertEquals("/editor/e/login", editorMvc.perform(editor(HttpMethod.GET, "/collection/collections")).andReturn().getResponse()
                .getRedirectedUrl());
        // a first visit comes to the sign-in page with its session id in the path
        assertEquals(200, editorMvc.perform(editor(HttpMethod.GET, "/login;jsessionid=node0c19")).andReturn().getResponse().getStatus());

        try (EditorUser reader = EditorUser.signIn(editorMvc, context, "view:media:*")) {
            assertNotNull(reader.session.getAttribute(AUTHENTICATED));
            // Without a creation permission the reader is redirected to the media page instead of
            // being served.
            assertEquals("/editor/e/media/get", editorMvc.perform(reader.as(editor(HttpMethod.POST, "/collection/new/creation")))
                    .andReturn().getResponse().getRedirectedUrl());

            // A new empty session keeps the failed attempt apart from the reader's signed-in
            // session.
            MockHttpSession wrong = new MockHttpSession();
            MvcResult failed = editorMvc.perform(editor(HttpMethod.POST, "/login").session(wrong).param("username", reader.user.getUsername())
                    .param("password", "not-the-password")).andReturn();
            assertNull(wrong.getAttribute(AUTHENTICATED));
            assertEquals("login", failed.getModelAndView().getViewName());
            // shiroLoginFailure is the request attribute that Shiro's form authentication filter
            // sets when a login fails.
            assertNotNull(failed.getRequest().getAttribute("shiroLoginFailure"));

            assertEquals("/editor/e/", editorMvc.perform(reader.as(editor(HttpMethod.GET, "/logout"))).andReturn().getResponse()
                    .getRedirectedUrl());
        }
        try (EditorUser manager = EditorUser.signIn(editorMvc, context, RIGHTS)) {
            // With RIGHTS the request goes through and the schema/collection view is rendered.
            assertEquals("schema/collection", editorMvc.perform(manager.as(editor(HttpMethod.GET, "/collection/form"))).andReturn()
                    .getModelAndView().getViewName());
        }
    }
}
