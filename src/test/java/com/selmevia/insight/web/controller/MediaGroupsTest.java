/*
 * Drives the media-group pages through the mock MVC client as signed-in users, and checks each
 * result both in the returned view and model and directly through the "insight" facade bean. Each
 * test opens its users with SignedInUser in try-with-resources, so they are closed when the block
 * ends. groupsOf reads back what was stored after each form submission, and show performs a
 * request that must answer 200 and returns its ModelAndView. The tests cover creating, renaming,
 * cloning, deleting and searching groups, refusals to another user, the password and visibility
 * round trip, reordering items and the "Go" jump between groups.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

class MediaGroupsTest extends ViewerContext {

    /**
     * Reads the user's groups straight from the facade rather than from a page, so assertions see
     * what was stored, whatever a view would render.
     */
    private List<MediaGroup> groupsOf(SignedInUser u) {
        return context.getBean("insight", InsightFacade.class).getMediaGroups(u.user);
    }

    /**
     * Fails the test unless the status is 200, so a 302 or 303 answer fails here; submissions that
     * redirect call mvc.perform with their own status check instead.
     */
    private ModelAndView show(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView();
    }

    /** A signed-in user creates, renames, clones and deletes groups; lists and searches find them. */
    @Test
    void groupLifecycle() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String name = u.user.getUsername();
            // The create page only renders the form; nothing is stored until the submit that
            // follows.
            assertEquals("createMediaGroupView", show(u.as(page("/user/groups/create"))).getViewName());
            // Without an mgid, the properties submit creates a new group, and success answers with
            // a 302 redirect.
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", "Rivers " + name)
                    .param("publiclyViewable", "true")).andExpect(status().isFound());
            // The user is new and owns only this group, so index 0 is the one just created.
            MediaGroup group = groupsOf(u).get(0);
            assertEquals("Rivers " + name, group.getDisplayName());

            // With an mgid, the same submit URL updates the existing group instead of making
            // another; only the start of the redirect target is checked, since its query part is
            // not fixed here.
            String back = mvc.perform(u.as(page("/user/groups/properties/submit")).param("mgid", "" + group.getId())
                    .param("displayName", "Lakes " + name)).andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();
            assertTrue(back.startsWith("/luna/servlet/groups"), back);
            // mySearchText searches the signed-in user's own groups; exactly one hit for "Lakes"
            // proves the rename was stored.
            ModelAndView search = show(u.as(page("/groups/search")).param("mySearchText", "Lakes"));
            assertEquals("mediaGroupsView", search.getViewName());
            assertEquals(1, ((List<?>) search.getModel().get("myMediaGroups")).size());
            ModelAndView all = show(u.as(page("/groups")));
            assertEquals("mediaGroupsView", all.getViewName());
            // Only the presence of the public-groups key is checked, not its contents.
            assertTrue(all.getModel().containsKey("publicMediaGroups"));

            // cloneGroup=true with an mgid makes a new group named "Copy" from the given one and
            // leaves the source in place, so the user then has two groups.
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("mgid", "" + group.getId())
                    .param("cloneGroup", "true").param("displayName", "Copy")).andExpect(status().isFound());
            assertEquals(2, groupsOf(u).size());

            // Deleting answers 303 See Other, unlike the 302 of the properties submit.
            mvc.perform(u.as(page("/user/groups/delete/submit")).param("mgid", "" + group.getId()))
                    .andExpect(status().isSeeOther());
            assertEquals(1, groupsOf(u).size());
            // The group left is the clone, so the delete removed only the group its mgid named.
            assertEquals("Copy", groupsOf(u).get(0).getDisplayName());

            // a group without a name goes back to the form with the errors
            ModelAndView refused = show(u.as(page("/user/groups/properties/submit")).param("displayName", ""));
            // show demands 200, so a refused submit renders the create form again instead of
            // redirecting, and its errors list must hold at least one entry.
            assertEquals("createMediaGroupView", refused.getViewName());
            assertTrue(!((List<?>) refused.getModel().get("errors")).isEmpty());
        }
    }

    /** Another user may clone a public group but neither change nor delete it, and never sees a private one. */
    @Test
    void othersGroups() throws Exception {
        // Two separate users: the owner makes one public and one private group, and the other user
        // tries to act on them.
        try (SignedInUser owner = SignedInUser.signIn(mvc, context); SignedInUser other = SignedInUser.signIn(mvc, context)) {
            for (String[] group : new String[][] {{"Public", "true"}, {"Private", "false"}}) {
                mvc.perform(owner.as(page("/user/groups/properties/submit")).param("displayName", group[0])
                        .param("publiclyViewable", group[1])).andExpect(status().isFound());
            }
            // Zero marks "not found yet"; the loop keeps the last public and the last private id,
            // and since the owner has exactly one of each, each variable ends with that group's
            // id.
            int open = 0, closed = 0;
            for (MediaGroup g : groupsOf(owner)) {
                if (g.isPubliclyViewable()) {
                    open = g.getId();
                } else {
                    closed = g.getId();
                }
            }
            String publicId = "" + open;
            // each refusal shows the page for refusals
            assertEquals("accessErrorView", show(other.as(page("/user/groups/delete/submit")).param("mgid", publicId)).getViewName());
            assertEquals("accessErrorView", show(other.as(page("/user/groups/properties/submit"))
                    .param("mgid", publicId).param("displayName", "Taken")).getViewName());
            // The owner still has both groups, so the refused delete and rename changed nothing.
            assertEquals(2, groupsOf(owner).size());

            // Cloning a public group is allowed to another user, and the copy is theirs: it is the
            // only group they own, so it sits at index 0.
            mvc.perform(other.as(page("/user/groups/properties/submit")).param("mgid", publicId).param("cloneGroup", "true")
                    .param("displayName", "Mine now")).andExpect(status().isFound());
            assertEquals("Mine now", groupsOf(other).get(0).getDisplayName());
            // The private group's page forwards a non-owner to the password request, while its
            // owner gets the thumbnail view of the same id.
            mvc.perform(other.as(page("/view/group/" + closed))).andExpect(forwardedUrl("/servlet/groups/passwordRequest"));
            assertEquals("groupThumbnailView", show(owner.as(page("/view/group/" + closed))).getViewName());
        }
    }

    /**
     * The properties form sends the group's password back and "public" as true or false; organizing
     * moves an item first when no item is given to follow, and "Go" opens another group's page.
     */
    @Test
    void propertiesAndOrganize() throws Exception {
        // A collection of three "Reed" media is made first and removed in finally, even when
        // sign-in or an assertion fails.
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Reed", 3);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // Two password-protected public groups; "Other" is only the target of the "Go" action
            // below.
            for (String name : new String[] {"Locked", "Other"}) {
                mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", name).param("password", "tide")
                        .param("publiclyViewable", "true")).andExpect(status().isFound());
            }
            // The group is picked by name, so the order of the facade's list does not matter.
            MediaGroup group = groupsOf(u).stream().filter(g -> g.getDisplayName().equals("Locked")).findFirst().get();
            String mgid = "" + group.getId();
            // The properties page puts the group in the model as formBackingObject, password
            // included, so the form can send it back unchanged.
            MediaGroup form = (MediaGroup) show(u.as(page("/user/groups/properties").param("mgid", mgid))).getModel().get("formBackingObject");
            assertEquals("tide", form.getPassword());
            // Resubmitting with the same password and publiclyViewable=false must make the group
            // private and keep the password "tide".
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("mgid", mgid).param("displayName", "Locked")
                    .param("password", form.getPassword()).param("publiclyViewable", "false")).andExpect(status().isFound());
            MediaGroup saved = context.getBean("insight", InsightFacade.class).getMediaGroup(group.getId(), u.user);
            assertEquals(false, saved.isPubliclyViewable());
            assertEquals("tide", saved.getPassword());

            // The three media are added through the facade in fixture order; reordering with wmid
            // set to the third and no item to follow moves it first, e.g. [m0, m1, m2] becomes
            // [m2, ...].
            context.getBean("insight", InsightFacade.class).addMediaToGroup(f.mediaIds, group.getId(), u.user);
            mvc.perform(u.as(page("/user/groups/organize/reorder")).param("mgid", mgid).param("wmid", f.mediaIds.get(2)))
                    .andExpect(status().isOk());
            assertEquals(f.mediaIds.get(2), context.getBean("insight", InsightFacade.class).getMediaGroup(group.getId(), u.user)
                    .getMediaIds().get(0));
            // The id of the group that is not "Locked", which is "Other".
            int other = groupsOf(u).stream().filter(g -> g.getId() != group.getId()).findFirst().get().getId();
            // On both the organize and the manage page, actionType goTo redirects to the same page
            // for targetGroup, not for the mgid sent.
            for (String page : new String[] {"organize", "manage"}) {
                assertEquals("/luna/servlet/user/groups/" + page + "?mgid=" + other, mvc.perform(u.as(page("/user/groups/" + page))
                        .param("mgid", mgid).param("actionType", "goTo").param("targetGroup", "" + other))
                        .andReturn().getResponse().getRedirectedUrl());
            }
        } finally {
            f.remove();
        }
    }

    /** Anyone finds a public group by its words or its owner's name, on the search and the all-groups pages. */
    @Test
    void publicGroupSearch() throws Exception {
        // nanoTime in base 36 with its digits removed leaves only letters, giving a word that
        // groups made by other runs are unlikely to share.
        String word = "Delta" + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
        try (SignedInUser owner = SignedInUser.signIn(mvc, context); SignedInUser other = SignedInUser.signIn(mvc, context)) {
            mvc.perform(owner.as(page("/user/groups/properties/submit")).param("displayName", word + " maps")
                    .param("publiclyViewable", "true")).andExpect(status().isFound());
            // One public group is searched for by another user, once by its text and once by its
            // owner's username; each search must find exactly one, and the parameter name is the
            // assertion message that tells which failed.
            for (String[] search : new String[][] {{"searchText", word}, {"userSearchText", owner.user.getUsername()}}) {
                ModelAndView found = show(other.as(page("/groups/search")).param(search[0], search[1]));
                assertEquals(1, ((List<?>) found.getModel().get("publicMediaGroups")).size(), search[0]);
            }
            // The all-groups page filters its list by the text only when search=1 is sent.
            ModelAndView all = show(other.as(page("/groups/all")).param("search", "1").param("searchText", word));
            assertEquals("totalMediaGroupsView", all.getViewName());
            assertEquals(1, ((List<?>) all.getModel().get("allMediaGroups")).size());
        }
    }
}
