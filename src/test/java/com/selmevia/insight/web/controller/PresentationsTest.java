/*
 * Drives the presentation pages through the mock MVC client and checks the views, models and what
 * the "insight" facade stores. Users come from SignedInUser in try-with-resources, presentationsOf
 * reads stored presentations and show demands status 200. The tests cover the lifecycle with a
 * first slide and a clone, another user's refusal, the password and visibility round trip, and
 * public search with and without locked presentations.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

class PresentationsTest extends ViewerContext {

    /**
     * Reads the stored presentations from the facade, so assertions do not depend on any page's
     * rendering.
     */
    private List<Presentation> presentationsOf(SignedInUser u) {
        return context.getBean("insight", InsightFacade.class).getPresentations(u.user);
    }

    /**
     * Fails unless the answer is 200; requests that redirect check their own status through
     * mvc.perform.
     */
    private ModelAndView show(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView();
    }

    /** Create (with its first slide), open, rename, search, list, clone and delete a presentation. */
    @Test
    void presentationLifecycle() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            InsightFacade insight = context.getBean("insight", InsightFacade.class);
            String name = u.user.getUsername();
            assertEquals("createPresentationView", show(u.as(page("/user/presentations/create"))).getViewName());
            // The aspect ratio "16:9" is stored as width 16, and a new presentation starts with
            // exactly one slide.
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Delta " + name)
                    .param("aspectRatio", "16:9")).andExpect(status().is3xxRedirection());
            Presentation p = presentationsOf(u).get(0);
            assertEquals(16, p.getWidth());
            assertEquals(1, insight.getSlides(u.user, p, false).size());
            assertEquals("openPresentationView", show(u.as(page("/user/presentations/open"))).getViewName());

            // Here the presentation id goes in the path, not as a pid parameter.
            String back = mvc.perform(u.as(page("/user/presentations/properties/submit/" + p.getId()))
                    .param("displayName", "Estuary " + name)).andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();
            assertTrue(back.startsWith("/luna/servlet/presentations"), back);
            // mySearchText searches the user's own presentations; one hit for "Estuary" shows the
            // rename was stored.
            ModelAndView search = show(u.as(page("/presentations/search")).param("mySearchText", "Estuary"));
            assertEquals("presentationView", search.getViewName());
            assertEquals(1, ((List<?>) search.getModel().get("userPresentations")).size());
            ModelAndView list = show(u.as(page("/presentations")));
            assertEquals(1, ((java.util.Collection<?>) list.getModel().get("userPresentations")).size());
            assertEquals("totalPresentationView", show(u.as(page("/presentations/all"))).getViewName());

            // The clone page only renders a form; the clone is made by the create submit with
            // clonePresentation=true and the source pid.
            assertEquals("clonePresentationView", show(u.as(page("/user/presentations/clone/" + p.getId()))).getViewName());
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("clonePresentation", "true")
                    .param("pid", "" + p.getId()).param("displayName", "Copy")).andExpect(status().isFound());
            // The copy is the presentation whose id differs from the source; it also has one
            // slide.
            Presentation copy = presentationsOf(u).stream().filter(x -> x.getId() != p.getId()).findFirst().get();
            assertEquals("Copy", copy.getDisplayName());
            assertEquals(1, insight.getSlides(u.user, copy, false).size());

            // Deleting answers 303 See Other, leaving only the copy.
            mvc.perform(u.as(page("/user/presentations/delete/submit/" + p.getId()))).andExpect(status().isSeeOther());
            assertEquals(1, presentationsOf(u).size());
            // someone else's presentation cannot be edited: the page for refusals
            try (SignedInUser other = SignedInUser.signIn(mvc, context)) {
                // Another user asking for the properties page of the copy gets accessErrorView.
                assertEquals("accessErrorView", mvc.perform(other.as(page("/user/presentations/properties/" + copy.getId())))
                        .andReturn().getModelAndView().getViewName());
            }
        }
    }

    /** The properties form sends the presentation's password back and "public" as true or false. */
    @Test
    void propertiesKeepTheLock() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // Created public and locked with the password "tide".
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Marsh").param("password", "tide")
                    .param("publiclyViewable", "true")).andExpect(status().is3xxRedirection());
            String pid = "" + presentationsOf(u).get(0).getId();
            Presentation form = (Presentation) show(u.as(page("/user/presentations/properties")).param("pid", pid))
                    .getModel().get("formBackingObject");
            assertEquals("tide", form.getPassword());
            // This submit names the presentation by the pid parameter with formSubmit=true; it
            // must turn it private and keep the password sent back from the form.
            mvc.perform(u.as(page("/user/presentations/properties/submit")).param("pid", pid).param("formSubmit", "true")
                    .param("displayName", "Marsh").param("password", form.getPassword()).param("publiclyViewable", "false"))
                    .andExpect(status().isFound());
            Presentation saved = presentationsOf(u).get(0);
            assertEquals(false, saved.isPubliclyViewable());
            assertEquals("tide", saved.getPassword());
        }
    }

    /** Anyone finds a public presentation by its words or its owner's name; a locked one only when asked for. */
    @Test
    void publicPresentationSearch() throws Exception {
        // A letters-only word from nanoTime in base 36, so that presentations from other runs are
        // unlikely to match.
        String word = "Fen" + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
        try (SignedInUser owner = SignedInUser.signIn(mvc, context); SignedInUser other = SignedInUser.signIn(mvc, context)) {
            // Two public presentations share the word, one without a password and one locked, so
            // searches count 1 without locked ones and 2 with them.
            for (String password : new String[] {"", "locked"}) {
                mvc.perform(owner.as(page("/user/presentations/create/submit")).param("displayName", word + " " + password)
                        .param("publiclyViewable", "true").param("password", password)).andExpect(status().is3xxRedirection());
            }
            // By text and by owner name, another user finds only the unlocked one.
            for (String[] search : new String[][] {{"searchText", word}, {"userSearchText", owner.user.getUsername()}}) {
                ModelAndView found = show(other.as(page("/presentations/search")).param(search[0], search[1]));
                assertEquals(1, ((List<?>) found.getModel().get("publicPresentations")).size(), search[0]);
            }
            // a visitor who is not signed in may fill in the personal search text too
            ModelAndView anonymous = show(page("/presentations/search").param("searchText", word).param("mySearchText", word));
            assertEquals(1, ((List<?>) anonymous.getModel().get("publicPresentations")).size());
            // includeLocked=on adds the locked presentation, giving 2.
            ModelAndView withLocked = show(other.as(page("/presentations/search")).param("searchText", word)
                    .param("includeLocked", "on"));
            assertEquals(2, ((List<?>) withLocked.getModel().get("publicPresentations")).size());
            // The all-presentations page with search=1 and includeLocked also finds both, under
            // the model key presentations.
            ModelAndView all = show(other.as(page("/presentations/all")).param("search", "1").param("searchText", word)
                    .param("includeLocked", "on"));
            assertEquals(2, ((List<?>) all.getModel().get("presentations")).size());
        }
    }
}
