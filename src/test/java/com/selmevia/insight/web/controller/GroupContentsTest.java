/*
 * Exercises the pages that fill and rearrange a signed-in user's media groups: adding to the
 * default group, adding search results, copying and moving between groups, going to another group,
 * sorting, reordering, and adding from the detail and login pages. After each action the test
 * reads the group's media id list back through InsightFacade, so order is checked as well as
 * content. The show and action helpers expect HTTP 200 and return the ModelAndView, or the status
 * of the ActionResponse stored under "object". Fixture collections are removed in finally blocks,
 * and signed-in users are closed by try-with-resources.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

class GroupContentsTest extends ViewerContext {

    /**
     * Fails the test on any status other than 200 and hands back the ModelAndView, so callers can
     * check the view name and model.
     */
    private ModelAndView show(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView();
    }

    /**
     * Takes the ActionResponse that the action pages put in the model under "object" and returns
     * only its status; if the entry is missing, the cast gives null and getStatus throws a
     * NullPointerException.
     */
    private ActionResponse.Status action(MockHttpServletRequestBuilder request) throws Exception {
        return ((ActionResponse) show(request).getModel().get("object")).getStatus();
    }

    /** Media go into the default group and from a search into a group, are copied, sorted and reordered. */
    @Test
    void organizeGroup() throws Exception {
        // The label is the nanoTime in base 36 with its digits stripped, so the search for it
        // below is unlikely to match items from other runs; a base-36 value such as 1k9z4 becomes
        // "kz", and a value made only of digits leaves just "Shoal".
        String label = "Shoal" + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, label, 2);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            InsightFacade insight = context.getBean("insight", InsightFacade.class);
            // Two groups are made, and only Default is meant to carry defaultMediaGroup; the main
            // group is then found by the user's default group id, not by its place in the list,
            // and other is whichever listed group is not main.
            for (String name : new String[] {"Default", "Other"}) {
                mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", name)
                        .param("defaultMediaGroup", name.equals("Default") ? "" : null)).andExpect(status().isFound());
            }
            List<MediaGroup> groups = insight.getMediaGroups(u.user);
            MediaGroup main = groups.stream().filter(g -> g.getId() == u.user.getDefaultGroupId()).findFirst().get();
            MediaGroup other = groups.stream().filter(g -> g != main).findFirst().get();
            String first = f.mediaIds.get(0), second = f.mediaIds.get(1);

            // Adding the second item to the default group must leave exactly that one id in it.
            assertEquals(ActionResponse.Status.SUCCESS, action(u.as(page("/user/groups/addToDefault")).param("mid", second)));
            assertEquals(Arrays.asList(second), insight.getMediaGroup(main.getId(), u.user).getMediaIds());
            // Adding the search results for the label must put both fixture items into Other.
            assertEquals(ActionResponse.Status.SUCCESS, action(u.as(page("/user/groups/result/add")).param("q", label)
                    .param("mgid", "" + other.getId())));
            assertEquals(2, insight.getMediaGroup(other.getId(), u.user).getMediaIds().size());

            // copyTo from main into Other still shows main's manage view, with its one item.
            ModelAndView manage = show(u.as(page("/user/groups/manage")).param("mgid", "" + main.getId())
                    .param("actionType", "copyTo").param("selectedMedia", second).param("targetGroup", "" + other.getId()));
            assertEquals("manageMediaGroupView", manage.getViewName());
            assertEquals(1, ((List<?>) manage.getModel().get("media")).size());

            // moveTo takes the first item out of Other and into main, where it must follow the
            // second, giving [second, first].
            mvc.perform(u.as(page("/user/groups/manage")).param("mgid", "" + other.getId()).param("actionType", "moveTo")
                    .param("selectedMedia", first).param("targetGroup", "" + main.getId())).andExpect(status().isOk());
            assertEquals(Arrays.asList(second, first), insight.getMediaGroup(main.getId(), u.user).getMediaIds());

            // "go to" another of one's groups
            String goTo = mvc.perform(u.as(page("/user/groups/organize")).param("mgid", "" + main.getId())
                    .param("actionType", "goTo").param("targetGroup", "" + other.getId())).andReturn().getResponse().getRedirectedUrl();
            // goTo answers with a redirect to the organize page of the target group instead of a
            // view.
            assertEquals("/luna/servlet/user/groups/organize?mgid=" + other.getId(), goTo);

            // With sort1=1 the organize view comes back, and main's order must become [first,
            // second], the fixture's own order.
            ModelAndView organize = show(u.as(page("/user/groups/organize")).param("mgid", "" + main.getId())
                    .param("actionType", "sort").param("sort1", "1"));
            assertEquals("organizeMediaGroupView", organize.getViewName());
            assertEquals(Arrays.asList(first, second), insight.getMediaGroup(main.getId(), u.user).getMediaIds());

            // Reordering with wmid as first and pmid as second must give [second, first] again,
            // undoing the sort.
            assertEquals(ActionResponse.Status.SUCCESS, action(u.as(page("/user/groups/organize/reorder"))
                    .param("mgid", "" + main.getId()).param("wmid", first).param("pmid", second)));
            assertEquals(Arrays.asList(second, first), insight.getMediaGroup(main.getId(), u.user).getMediaIds());
        } finally {
            f.remove();
        }
    }

    /** From other pages: the detail page adds an item to a group; signing in adds one to the default group or clones a group. */
    @Test
    void addFromOtherPages() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Spit", 2);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            InsightFacade insight = context.getBean("insight", InsightFacade.class);
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", "Default").param("defaultMediaGroup", ""))
                    .andExpect(status().isFound());
            int mgid = u.user.getDefaultGroupId();

            // The detail page's submit adds the first item to the default group, and the login
            // path adds the second while signing in with the user's username and password, so the
            // group must hold the fixture's ids in that order.
            assertEquals(ActionResponse.Status.SUCCESS, action(u.as(page("/detail/submit")).param("mgid", "" + mgid)
                    .param("mid", f.mediaIds.get(0))));
            mvc.perform(page("/login/addMediaToDefaultGroup/" + f.mediaIds.get(1)).param("username", u.user.getUsername())
                    .param("password", u.password)).andExpect(status().is3xxRedirection());
            assertEquals(f.mediaIds, insight.getMediaGroup(mgid, u.user).getMediaIds());

            // The clone page is reached through login, without the signed-in wrapper, and must
            // show the edit view with the source group as its form backing object.
            ModelAndView clone = show(page("/login/cloneMediaGroup/" + mgid).param("mgid", "" + mgid)
                    .param("username", u.user.getUsername()).param("password", u.password));
            assertEquals("editMediaGroupView", clone.getViewName());
            assertEquals(mgid, ((MediaGroup) clone.getModel().get("formBackingObject")).getId());
        } finally {
            f.remove();
        }
    }

    /** Organizing one's own group while it is still empty shows the page with no media. */
    @Test
    void organizeEmptyGroup() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", "Empty")).andExpect(status().isFound());
            // The user has a single group, so the first listed one is it; even while empty it must
            // render the organize view.
            int mgid = context.getBean("insight", InsightFacade.class).getMediaGroups(u.user).get(0).getId();
            assertEquals("organizeMediaGroupView", show(u.as(page("/user/groups/organize")).param("mgid", "" + mgid)).getViewName());
        }
    }
}
