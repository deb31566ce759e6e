/*
 * Integration tests of the workspace's AJAX endpoints, run through MockMvc as a signed-in user
 * whose presentations, slides, groups and queued images live in the session and the database. Each
 * test first creates a presentation through the user pages, then reads it back with
 * fetchPresentations and opens it with fetchSlides, because clonePresentation and
 * deletePresentation take no id and act on the presentation that fetchSlides last opened. Results
 * come back in the model's "object" entry, and the tests check them against the facade and, for
 * slide images, the SLIDEIMAGES table. Fixtures and changed IP ranges are removed or restored in
 * finally blocks so later tests see the starting data.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class WorkspaceTest extends ViewerContext {

    /**
     * Performs the request, fails unless the status is 200, and returns the model entry "object",
     * which holds each endpoint's answer (a list, an ActionResponse, a Presentation or null).
     */
    private Object object(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("object");
    }

    /**
     * Reads the slides through the facade rather than through the controller and sorts them by
     * display order, so list index equals position in the presentation; the subtraction comparator
     * relies on display orders being small ints.
     */
    private List<Slide> slidesOf(SignedInUser u, Presentation p) {
        List<Slide> slides = context.getBean("insight", InsightFacade.class).getSlides(u.user, p, false);
        Collections.sort(slides, (a, b) -> a.getDisplayOrder() - b.getDisplayOrder());
        return slides;
    }

    /** In the workspace a user opens a presentation, adds, places, reorders, clones and deletes slides. */
    @Test
    void editSlides() throws Exception {
        // A collection with one media item supplies a real media id for the slide image.
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Dune", 1);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // Creating a presentation answers with a redirect; the new presentation then starts
            // with exactly one slide, which is why createSlide below answers with two.
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Coast"))
                    .andExpect(status().is3xxRedirection());
            assertEquals("workspaceView", mvc.perform(u.as(page("/workspace"))).andReturn().getModelAndView().getViewName());
            List<?> presentations = (List<?>) object(u.as(page("/workspace/fetchPresentations")));
            Presentation p = (Presentation) presentations.get(0);
            // fetchSlides with pid opens the presentation in the session; the slide endpoints
            // after it work on that presentation.
            Slide first = (Slide) ((List<?>) object(u.as(page("/workspace/fetchSlides")).param("pid", "" + p.getId()))).get(0);

            // createSlide answers with the opened presentation's full slide list, now one longer.
            assertEquals(2, ((List<?>) object(u.as(page("/workspace/createSlide")).param("index", "0"))).size());
            // One slide image as the comma-separated text updateSlideImage parses: the slide id,
            // the media id, then ten numbers.
            String placed = first.getId() + "," + f.mediaIds.get(0) + ",10,20,160,120,640,480,80,60,16,12";
            assertEquals(ActionResponse.Status.SUCCESS,
                    ((ActionResponse) object(u.as(page("/workspace/updateSlideImage")).param("sip0", placed))).getStatus());
            // an image whose media is gone is left out, and the images after it are kept
            String gone = first.getId() + "," + f.collection.getId() + "~99~99,10,20,160,120,640,480,80,60,16,12";
            // Both images go in one request as sip0 and sip1; success here, with the saved slide
            // below holding the fixture's media, shows that the unusable first image did not stop
            // the second.
            assertEquals(ActionResponse.Status.SUCCESS, ((ActionResponse) object(u.as(page("/workspace/updateSlideImage"))
                    .param("sip0", gone).param("sip1", placed))).getStatus());
            // saveSlide writes the slide's images to the database; without it the facade read
            // below would not see them.
            assertEquals(ActionResponse.Status.SUCCESS, ((ActionResponse) object(u.as(page("/workspace/saveSlide"))
                    .param("sid", "" + first.getId()))).getStatus());
            // Read back through the facade, the front slide's first image carries the fixture's
            // media id.
            assertEquals(f.mediaIds.get(0), slidesOf(u, p).get(0).getSlideImages().get(0).getMediaId());

            // Moving the slide to nip 1 shifts it from the front to the second position, as the
            // sorted facade read confirms.
            object(u.as(page("/workspace/slideReorder")).param("sid", "" + first.getId()).param("nip", "1"));
            assertEquals(first.getId(), slidesOf(u, p).get(1).getId());
            // cloneSlide answers with three slides and appends the copy at the end, so index 2 is
            // the clone.
            assertEquals(3, ((List<?>) object(u.as(page("/workspace/cloneSlide")).param("sid", "" + first.getId()))).size());
            Slide clone = slidesOf(u, p).get(2);
            assertEquals(1, clone.getSlideImages().size());
            // Counting rows in SLIDEIMAGES checks that the clone's single image is stored once,
            // not only present in the facade's answer.
            assertEquals(1, new JdbcTemplate(context.getBean("dataSource", DataSource.class)).queryForObject(
                    "SELECT COUNT(*) FROM SLIDEIMAGES WHERE slideId = ?", Integer.class, clone.getId()));
            // deleteSlide answers with the two slides that remain.
            assertEquals(2, ((List<?>) object(u.as(page("/workspace/deleteSlide")).param("sid", "" + first.getId()))).size());
        } finally {
            f.remove();
        }
    }

    /** The workspace clones the open presentation with its slides and deletes it. */
    @Test
    void cloneAndDeleteOpenPresentation() throws Exception {
        // signIn gives a session-bound user; try-with-resources signs out or cleans it up when the
        // test ends.
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Coast"))
                    .andExpect(status().is3xxRedirection());
            Presentation p = (Presentation) ((List<?>) object(u.as(page("/workspace/fetchPresentations")))).get(0);
            // The answer is ignored; the call only opens p so that the clone and delete below act
            // on it.
            object(u.as(page("/workspace/fetchSlides")).param("pid", "" + p.getId()));

            // clonePresentation answers with every presentation of the user, here the original and
            // its copy.
            List<?> both = (List<?>) object(u.as(page("/workspace/clonePresentation")));
            assertEquals(2, both.size());
            // The copy is the entry whose id differs from p's; the copy keeps the slide count of
            // the original (one) and gets the display name prefixed with "Copy of ".
            Presentation copy = both.stream().map(Presentation.class::cast).filter(x -> x.getId() != p.getId()).findFirst().get();
            assertEquals("Copy of Coast", copy.getDisplayName());
            assertEquals(1, slidesOf(u, copy).size());

            // deletePresentation removes the open presentation, p, so the list left afterwards
            // starts with the copy.
            List<?> left = (List<?>) object(u.as(page("/workspace/deletePresentation")));
            assertEquals(copy.getId(), ((Presentation) left.get(0)).getId());
        }
    }

    /** A presentation whose slides were all deleted is cloned too, and the answer lists both. */
    @Test
    void clonePresentationWithoutSlides() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Bare"))
                    .andExpect(status().is3xxRedirection());
            Presentation p = (Presentation) ((List<?>) object(u.as(page("/workspace/fetchPresentations")))).get(0);
            // The single slide of the new presentation is deleted, leaving a presentation with no
            // slides to clone.
            Slide only = (Slide) ((List<?>) object(u.as(page("/workspace/fetchSlides")).param("pid", "" + p.getId()))).get(0);
            object(u.as(page("/workspace/deleteSlide")).param("sid", "" + only.getId()));
            assertEquals(2, ((List<?>) object(u.as(page("/workspace/clonePresentation")))).size());
        }
    }

    /** A visitor that no IP range takes in, where no range is the default, fetches an image: none is found. */
    @Test
    void imageForAVisitorWithoutCredentials() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
        JdbcAuthenticationDao ranges = context.getBean(JdbcAuthenticationDao.class);
        jdbc.update("UPDATE IPRANGES SET setAsDefault = 0, startIp = '10.0.0.0', endIp = '10.0.0.0' WHERE id = 1");
        try {
            // Called after each change to IPRANGES so the authentication dao works from the
            // changed rows here and from the restored ones after the test.
            ranges.startMaintenance();
            // Sent without u.as, so there are no credentials; the controller then finds no image
            // and puts null as the object.
            assertNull(object(page("/workspace/fetchImage").param("mid", "X~1~1~1~1")));
        } finally {
            // Puts row 1 back as the default range spanning every IPv4 address, which the other
            // tests depend on.
            jdbc.update("UPDATE IPRANGES SET setAsDefault = 1, startIp = '0.0.0.0', endIp = '255.255.255.255' WHERE id = 1");
            ranges.startMaintenance();
        }
    }

    /** The workspace's pickers: the new presentation, images queued from other pages, a group's and a search's images. */
    @Test
    void mediaForSlides() throws Exception {
        // A nanoTime in base 36 with its digits stripped leaves only letters, giving a title that
        // the search below matches only in this fixture; it should find exactly the two items.
        String label = "Cliff" + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, label, 2);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Rocks"))
                    .andExpect(status().is3xxRedirection());
            // The workspace hands over the presentation just created, found by its display name.
            assertEquals("Rocks", ((Presentation) object(u.as(page("/workspace/fetchAddPresentationToWorkspace")))).getDisplayName());

            assertEquals(ActionResponse.Status.SUCCESS,
                    ((ActionResponse) object(u.as(page("/workspace/addImageToWorkspace")).param("mid", f.mediaIds.get(1)))).getStatus());
            List<?> queued = (List<?>) object(u.as(page("/workspace/fetchImagesToAdd")));
            assertEquals(f.mediaIds.get(1), ((Media) queued.get(0)).getIdentity());

            // The group form answers 302; the new group is then taken from the facade as the
            // user's first group.
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", "Cliffs")).andExpect(status().isFound());
            MediaGroup group = context.getBean("insight", InsightFacade.class).getMediaGroups(u.user).get(0);
            // Both fixture items are added through the facade, so the group picker should list two
            // images.
            context.getBean("insight", InsightFacade.class).addMediaToGroup(f.mediaIds, group.getId(), u.user);
            assertEquals(2, ((List<?>) object(u.as(page("/workspace/group/fetchImages")).param("mgid", "" + group.getId()))).size());
            assertEquals(2, ((List<?>) object(u.as(page("/workspace/search/fetchImages")).param("q", label))).size());
        } finally {
            f.remove();
        }
    }
}
