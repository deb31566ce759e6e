/*
 * Checks the user settings page and its form post for a signed-in user, reading the results
 * directly from the database with JdbcTemplate. settings() builds the post with context and
 * servlet path, a page size of 25 and a return URL; differing passwords bring the settings view
 * back with errors, while empty ones save and redirect to the return URL. The first test also
 * saves a default collection and a default group and deletes its map rows in finally, and the
 * second checks that a user name sent with the form is not stored.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

/** A user's settings page, saving settings (a default collection among them), and choosing the default group. */
class UserSettingsTest extends ViewerContext {

    @Autowired
    InsightFacade insight;
    @Autowired
    DataSource dataSource;

    /**
     * The tests pass two empty strings to save the other fields, or two different values to be
     * refused.
     */
    static MockHttpServletRequestBuilder settings(String password, String confirm) {
        return post("/luna/servlet/user/settings").contextPath("/luna").servletPath("/servlet").param("formSubmit", "true")
                .param("defaultPageSize", "25").param("password", password).param("passwordConfirm", confirm)
                .param("returnUrl", "http://localhost/luna/servlet/groups");
    }

    @Test
    void settingsAreShownSavedAndDefaultGroupChosen() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Settings", 1);
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // A group owned by the user, to be chosen as the default group later.
            MediaGroup group = new MediaGroup();
            group.setDisplayName("viewc settings group");
            group.setUserId(u.user.getId());
            insight.saveMediaGroup(group);

            Map<String, Object> model = mvc.perform(u.as(page("/user/settings"))).andReturn().getModelAndView().getModel();
            // The form is backed by the signed-in user, checked by user name.
            assertEquals(u.user.getUsername(), ((com.selmevia.insight.core.domain.User) model.get("formBackingObject")).getUsername());
            assertNotNull(model.get("tipsMessages"));

            // passwords that differ are refused: the settings page comes back with its errors, and nothing is saved
            ModelAndView refused = mvc.perform(u.as(settings("new-pass", "other-pass"))).andReturn().getModelAndView();
            assertEquals("userSettingsView", refused.getViewName());
            assertNotNull(refused.getModel().get("errors"));
            // The ?* pattern lets the redirect carry a query string after the return URL.
            mvc.perform(u.as(settings("", "")).param("defaultCollectionIds", f.collection.getId()))
                    .andExpect(redirectedUrlPattern("http://localhost/luna/servlet/groups?*"));
            // The page size of 25 from settings() lands in USERS, and the chosen collection
            // becomes the user's single USERDEFAULTCOLLECTIONMAP row.
            assertEquals(25, jdbc.queryForObject("SELECT defaultPageSize FROM USERS WHERE id = ?", Integer.class, u.user.getId()));
            assertEquals(List.of(f.collection.getId()), jdbc.queryForList("SELECT collectionId FROM USERDEFAULTCOLLECTIONMAP WHERE userId = ?",
                    String.class, u.user.getId()));

            // Choosing the default group answers with a SimpleActionResponse under object, and
            // USERS.defaultGroupId takes the group's id.
            SimpleActionResponse changed = (SimpleActionResponse) mvc.perform(u.as(page("/user/group/default"))
                    .param("mgid", String.valueOf(group.getId()))).andReturn().getModelAndView().getModel().get("object");
            assertEquals("SUCCESS", changed.getStatus().toString());
            assertEquals(group.getId(), jdbc.queryForObject("SELECT defaultGroupId FROM USERS WHERE id = ?", Integer.class, u.user.getId()));
        } finally {
            // The map rows are deleted by collection id before the collection fixture is removed.
            jdbc.update("DELETE FROM USERDEFAULTCOLLECTIONMAP WHERE collectionId = ?", f.collection.getId());
            f.remove();
        }
    }

    /** Saving settings sets only the form's fields: a user name sent along is not taken. */
    @Test
    void settingsKeepTheUserName() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String name = u.user.getUsername();
            // The extra username parameter goes with an otherwise successful save; the stored name
            // must not change.
            mvc.perform(u.as(settings("", "")).param("username", name + "-renamed"))
                    .andExpect(redirectedUrlPattern("http://localhost/luna/servlet/groups?*"));
            assertEquals(name, new JdbcTemplate(dataSource).queryForObject("SELECT username FROM USERS WHERE id = ?", String.class,
                    u.user.getId()));
        }
    }
}
