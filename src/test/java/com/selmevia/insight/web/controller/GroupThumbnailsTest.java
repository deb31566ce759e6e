/*
 * Checks the public group thumbnail page in two cases: a password-locked group that a visitor
 * opens after giving its password, and a request whose os lies past the end of a shrunken group.
 * In both, a signed-in owner makes the group through the properties form and fills it with two
 * fixture items through InsightFacade. The locked case follows one visitor across requests by
 * sending back the SSOcookie from the first response, so the accepted password carries over to
 * later requests.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.servlet.ModelAndView;

class GroupThumbnailsTest extends ViewerContext {

    /** A locked group's items show only after its password was given, which the session keeps. */
    @Test
    void lockedGroupOpensWithItsPassword() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Reef", 2);
        try (SignedInUser owner = SignedInUser.signIn(mvc, context)) {
            InsightFacade insight = context.getBean("insight", InsightFacade.class);
            mvc.perform(owner.as(page("/user/groups/properties/submit")).param("displayName", "Locked")
                    .param("publiclyViewable", "true").param("password", "secret")).andExpect(status().isFound());
            // The owner has only this group, so the first listed one is it; items are added
            // through the facade, not through a page.
            MediaGroup group = insight.getMediaGroups(owner.user).get(0);
            insight.addMediaToGroup(f.mediaIds, group.getId(), owner.user);
            String path = "/view/group/" + group.getId();

            // Without a password the request is forwarded to the password page with no view model;
            // the cookie set on this response ties the following requests to the same visitor.
            MvcResult locked = mvc.perform(page(path)).andExpect(forwardedUrl("/servlet/groups/passwordRequest")).andReturn();
            assertNull(locked.getModelAndView());
            Cookie visitor = locked.getResponse().getCookie("SSOcookie");
            // A wrong password must forward to the same password page again.
            mvc.perform(page(path).cookie(visitor).param("mediaGroupPassword", "wrong"))
                    .andExpect(forwardedUrl("/servlet/groups/passwordRequest"));

            // Once the right password has been given, a plain request with the same cookie must
            // show both items without sending the password again.
            mvc.perform(page(path).cookie(visitor).param("mediaGroupPassword", "secret")).andExpect(status().isOk());
            ModelAndView view = mvc.perform(page(path).cookie(visitor)).andExpect(status().isOk()).andReturn().getModelAndView();
            assertEquals("groupThumbnailView", view.getViewName());
            assertEquals(2, ((MediaSearchResult) view.getModel().get("searchResult")).getResults().size());
            // the owner's page fetches the group's items over Ajax
            Object items = mvc.perform(owner.as(page("/view/fetchGroupImages")).param("mgid", "" + group.getId()))
                    .andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("object");
            // The Ajax answer holds the group's items as a list under "object", and both fixture
            // items must be in it.
            assertEquals(2, ((java.util.List<?>) items).size());
        } finally {
            f.remove();
        }
    }

    /** A group page past the group's end (the group shrank since the link was made) shows its last page. */
    @Test
    void pagePastTheEndShowsTheLastPage() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Lagoon", 2);
        try (SignedInUser owner = SignedInUser.signIn(mvc, context)) {
            InsightFacade insight = context.getBean("insight", InsightFacade.class);
            mvc.perform(owner.as(page("/user/groups/properties/submit")).param("displayName", "Shrunk")
                    .param("publiclyViewable", "true")).andExpect(status().isFound());
            MediaGroup group = insight.getMediaGroups(owner.user).get(0);
            insight.addMediaToGroup(f.mediaIds, group.getId(), owner.user);

            // The request sends os=50 while the group holds two items; the page must fall back to
            // offset 0, show both results and mark the first page as current.
            ModelAndView view = mvc.perform(owner.as(page("/view/group/" + group.getId())).param("os", "50"))
                    .andExpect(status().isOk()).andReturn().getModelAndView();
            assertEquals(2, ((MediaSearchResult) view.getModel().get("searchResult")).getResults().size());
            PagedResults paged = (PagedResults) view.getModel().get("pagedResults");
            assertEquals(0, paged.getOffset());
            // get(0) throws if the page list is empty, so this also requires at least one page.
            assertTrue(paged.getPages().get(0).isCurrentPage());
        } finally {
            f.remove();
        }
    }
}
