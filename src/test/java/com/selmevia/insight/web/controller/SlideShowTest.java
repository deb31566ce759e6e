/*
 * Runs the slide-show endpoints against a three-item collection whose label gets a suffix of
 * letters that varies per run, so searching that label finds these items. A signed-in user creates
 * a public group holding the items and a password-protected presentation. The test then checks the
 * group, search and collection shows and their batches, the password form's return URL, and slide
 * fetching in the visitor session that posted the right password.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

class SlideShowTest extends ViewerContext {

    /**
     * Requires status 200 before returning the model and view.
     */
    private ModelAndView show(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView();
    }

    /** Slide shows of a group (in batches), a search and a collection; a presentation plays behind its password. */
    @Test
    void slideShowsAndPlayback() throws Exception {
        // The nano time in base 36 with its digits stripped leaves a suffix of letters that varies
        // from run to run.
        String label = "Lagoon" + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, label, 3);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            InsightFacade insight = context.getBean("insight", InsightFacade.class);
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", "Show")
                    .param("publiclyViewable", "true")).andExpect(status().isFound());
            // Takes the first of the user's groups as the group just created.
            MediaGroup group = insight.getMediaGroups(u.user).get(0);
            insight.addMediaToGroup(f.mediaIds, group.getId(), u.user);

            // With bs=2 the model lists all three ids in completeIdList but holds only two results
            // in sr.
            ModelAndView groupShow = show(page("/slideshow/group/" + group.getId()).param("bs", "2"));
            assertEquals("slideShowView", groupShow.getViewName());
            assertEquals(f.mediaIds, groupShow.getModel().get("completeIdList"));
            assertEquals(2, ((MediaSearchResult) groupShow.getModel().get("sr")).getResults().size());
            // Offset 2 with batch size 2 over three items leaves one.
            ModelAndView batch = show(page("/slideshow/group/batch/" + group.getId()).param("idList", String.join(",", f.mediaIds))
                    .param("os", "2").param("bs", "2"));
            assertEquals(1, ((MediaSearchResult) batch.getModel().get("sr")).getResults().size());

            ModelAndView search = show(page("/slideshow/search").param("q", label));
            // maxNumMedia counts the search hits: the label matches the three items.
            assertEquals(3, search.getModel().get("maxNumMedia"));
            // a search slide show without a query is an empty show
            assertEquals(0, show(page("/slideshow/search")).getModel().get("maxNumMedia"));
            ModelAndView collection = show(page("/slideshow/collection/" + f.collection.getId()));
            assertEquals(3, ((List<?>) collection.getModel().get("media")).size());
            // The collection batch at offset 2 of size 2 likewise holds one item, under object.
            ModelAndView collectionBatch = show(page("/slideshow/collection/" + f.collection.getId()).param("batch", "1")
                    .param("os", "2").param("bs", "2"));
            assertEquals(1, ((List<?>) collectionBatch.getModel().get("object")).size());

            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Played")
                    .param("password", "tide").param("publiclyViewable", "true")).andExpect(status().is3xxRedirection());
            Presentation p = insight.getPresentations(u.user).get(0);
            // the password form posts back to the presentation asked for
            String playbackUrl = "http://localhost/luna/servlet/playback/presentation/" + p.getId();
            // An anonymous request is forwarded to the password form, with returnUrl set to the
            // absolute presentation URL.
            assertEquals(playbackUrl, mvc.perform(page("/playback/presentation/" + p.getId()))
                    .andExpect(forwardedUrl("/servlet/presentation/passwordRequest")).andReturn().getRequest().getAttribute("returnUrl"));
            // Posting pid and the right password to that URL renders the presentation slide show.
            MvcResult playback = mvc.perform(post(playbackUrl).contextPath("/luna").servletPath("/servlet")
                    .param("pid", "" + p.getId()).param("presentationPassword", "tide"))
                    .andExpect(status().isOk()).andReturn();
            assertEquals("presentationSlideShowView", playback.getModelAndView().getViewName());
            // the visitor's player fetches the slides in the session that holds the password
            Cookie visitor = playback.getResponse().getCookie("SSOcookie");
            // The fetch sends only the visitor cookie, with no sign-in.
            String slides = mvc.perform(page("/slideshow/fetchSlides").cookie(visitor).param("pid", "" + p.getId()))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            // The JSON reply must carry the presentation id.
            assertTrue(slides.contains("\"presentationId\":" + p.getId()), slides);
        } finally {
            f.remove();
        }
    }
}
