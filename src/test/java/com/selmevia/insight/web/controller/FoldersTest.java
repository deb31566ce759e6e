/*
 * Drives the folder pages as a signed-in user and checks the user's folders and groups after each
 * step. One test creates, renames and deletes a folder; the other deletes a folder that holds a
 * sub folder and a group. Results are read from the user object and from the facade, not from
 * rendered pages, and the signed-in user is closed by try-with-resources at the end of each test.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.util.List;

import org.junit.jupiter.api.Test;

class FoldersTest extends ViewerContext {

    /** A user makes a folder from the groups page, renames it and deletes it. */
    @Test
    void folderLifecycle() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // The create form is opened with a groups page as returnUrl, and the model's type must
            // come out as "groups".
            assertEquals("groups", mvc.perform(u.as(page("/user/folders/create")).param("returnUrl", "http://localhost/luna/servlet/groups"))
                    .andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("type"));
            // Submitting the form must redirect back to the groups page; the user then has exactly
            // one folder, the one just made.
            String to = mvc.perform(u.as(page("/user/folders/create/submit")).param("type", "groups")
                    .param("displayName", "Maps")).andReturn().getResponse().getRedirectedUrl();
            assertTrue(to.startsWith("/luna/servlet/groups"), to);
            assertEquals(1, u.user.getFolders().size());
            Folder folder = u.user.getFolders().get(0);

            // With formSubmit=true the request must answer with a redirect, and afterwards the
            // user's first folder must be named Charts.
            mvc.perform(u.as(page("/user/folders/properties/" + folder.getId())).param("formSubmit", "true")
                    .param("displayName", "Charts").param("returnUrl", "http://localhost/luna/servlet/groups"))
                    .andExpect(status().is3xxRedirection());
            assertEquals("Charts", u.user.getFolders().get(0).getDisplayName());

            mvc.perform(u.as(page("/user/folders/delete/submit")).param("fid", "" + folder.getId()))
                    .andExpect(status().isOk());
            assertEquals(0, u.user.getFolders().size());
        }
    }

    /** Deleting a folder deletes what it holds: its groups and its sub folders; groups outside stay. */
    @Test
    void deletingAFolderDeletesItsContents() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            mvc.perform(u.as(page("/user/folders/create/submit")).param("type", "groups").param("displayName", "Maps"));
            // The first folder's id is taken as Maps because it is the only folder so far; Old is
            // then made inside it through parentFolderId.
            int maps = u.user.getFolders().get(0).getId();
            mvc.perform(u.as(page("/user/folders/create/submit")).param("type", "groups").param("displayName", "Old")
                    .param("parentFolderId", "" + maps));
            // Each pair is a group name and a folderId: Inside goes into Maps, and Outside gets
            // folderId 0; each submit must answer 302 Found.
            for (String[] group : new String[][] {{"Inside", "" + maps}, {"Outside", "0"}}) {
                mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", group[0])
                        .param("folderId", group[1])).andExpect(status().isFound());
            }
            // Two folders now exist: Maps, and Old inside it.
            assertEquals(2, u.user.getFolders().size());

            // Deleting Maps must take Old with it, leaving no folders, and must leave only the
            // Outside group.
            mvc.perform(u.as(page("/user/folders/delete/submit")).param("fid", "" + maps)).andExpect(status().isOk());
            assertEquals(0, u.user.getFolders().size());
            List<MediaGroup> left = context.getBean("insight", InsightFacade.class).getMediaGroups(u.user);
            assertEquals(1, left.size());
            assertEquals("Outside", left.get(0).getDisplayName());
        }
    }
}
