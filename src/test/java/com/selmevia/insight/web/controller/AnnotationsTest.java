/*
 * Tests the annotation controller through the model's "object", which object() extracts after
 * requiring 200 OK. The first test creates a group and then adds, reads, counts, edits and removes
 * notes, each step relying on the server state the previous one left; anttid -1 creates a note,
 * while an existing id edits it. The second test points the legacy store system property at a
 * temporary directory holding a properties file for the item, reads the item's notes back, and
 * restores the property because it is JVM-wide.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class AnnotationsTest extends ViewerContext {

    private Object object(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("object");
    }

    /** A user adds a note to an item in a group, reads and counts it, edits and removes it. */
    @Test
    void itemAnnotations() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Marsh", 1);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String mid = f.mediaIds.get(0);
            // The group form answers 302; get(0) below is the new group only if the user had no
            // group before.
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", "Notes")).andExpect(status().isFound());
            MediaGroup group = context.getBean("insight", InsightFacade.class).getMediaGroups(u.user).get(0);
            String mgid = "" + group.getId();

            // anttid -1 creates a note; here it sits at x 3, y 4 on an 8 by 6 image.
            Annotation added = (Annotation) object(u.as(page("/annotation/editAnnotation/")).param("anttid", "-1")
                    .param("mid", mid).param("mgid", mgid).param("xpos", "3").param("ypos", "4").param("imgWidth", "8")
                    .param("imgHeight", "6").param("annotation", "a heron").param("color", "red"));
            assertTrue(added.getId() > 0);
            // The URI is built from the request's absolute base, the item id and the new
            // annotation id.
            assertEquals("http://localhost/luna/servlet/iiif/" + mid + "/annotation/" + added.getId(), added.getAnnotationUri());
            // Adding a note also puts the item into the group, which now holds exactly one media
            // id.
            assertEquals(1, context.getBean("insight", InsightFacade.class).getMediaGroup(group.getId(), u.user).getMediaIds().size());
            // a second note at the same spot is a note of its own
            Annotation second = (Annotation) object(u.as(page("/annotation/editAnnotation/")).param("anttid", "-1")
                    .param("mid", mid).param("mgid", mgid).param("xpos", "3").param("ypos", "4").param("imgWidth", "8")
                    .param("imgHeight", "6").param("annotation", "a stork").param("color", "red"));
            assertTrue(second.getId() != added.getId(), "id " + second.getId());
            // a visitor who is not signed in cannot remove it
            assertEquals("accessErrorView", mvc.perform(page("/annotation/removeAnnotation/" + added.getId())).andReturn()
                    .getModelAndView().getViewName());
            Annotation first = (Annotation) object(u.as(page("/annotation/fetchAnnotation/")).param("anttid", "" + added.getId()));
            assertEquals("a heron", first.getAnnotation());
            // The second note is removed so the list and count below see only the first.
            object(u.as(page("/annotation/removeAnnotation/" + second.getId())));

            List<?> found = (List<?>) object(u.as(page("/annotation/fetchAnnotations/")).param("mid", mid).param("mgid", mgid));
            assertEquals("a heron", ((Annotation) found.get(0)).getAnnotation());
            // The count comes back as the message string of an ActionResponse.
            assertEquals("1", ((ActionResponse) object(u.as(page("/annotation/fetchCount/")).param("mid", mid)
                    .param("mgid", mgid))).getMessage());

            // Passing the existing id edits the note in place; only xpos (3 to 5) and the text
            // change.
            Annotation edited = (Annotation) object(u.as(page("/annotation/editAnnotation/")).param("anttid", "" + added.getId())
                    .param("mid", mid).param("mgid", mgid).param("xpos", "5").param("ypos", "4").param("imgWidth", "8")
                    .param("imgHeight", "6").param("annotation", "two herons").param("color", "red"));
            assertEquals("two herons", edited.getAnnotation());
            assertEquals(5, edited.getxPos());

            object(u.as(page("/annotation/removeAnnotation/" + added.getId())));
            // Removing the last note brings the count to "0".
            assertEquals("0", ((ActionResponse) object(u.as(page("/annotation/fetchCount/")).param("mid", mid)
                    .param("mgid", mgid))).getMessage());
        } finally {
            // the item's parent document in the annotation index
            context.getBean("insight", InsightFacade.class).deleteAnnotationsByMediaIdFromSolr(f.mediaIds.get(0));
            f.remove();
        }
    }

    /** The legacy server's notes on an item that has no image file are still listed. */
    @Test
    void legacyAnnotationsOfAnItemWithoutImageFile(@TempDir File store) throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Fen", 1);
        String mid = f.mediaIds.get(0);
        // Builds the legacy store layout collections/<unique collection id>/media/<id>.properties,
        // where the id is the part of the media id after its last '~'; for example "A~1~42" gives
        // 42.properties.
        File media = new File(store, "collections/" + f.collection.getUniqueCollectionId() + "/media");
        media.mkdirs();
        // Each note is a numbered group of link.N keys giving its type, text and region.
        Files.writeString(new File(media, mid.substring(mid.lastIndexOf('~') + 1) + ".properties").toPath(),
                "link.0.type=annotation\nlink.0.text=a bittern\nlink.0.region=2500,2500,100,100\n");
        // The JVM-wide property is saved first, so finally can restore it, or clear it if it was
        // unset.
        String setting = System.getProperty("insight.server.store");
        System.setProperty("insight.server.store", store.getPath());
        try {
            // The request is made without signing in, and the one note is listed even though no
            // image file exists.
            List<?> found = (List<?>) object(page("/annotation/insight/fetchAnnotations/").param("mid", mid));
            assertEquals(1, found.size());
            assertEquals("a bittern", ((Annotation) found.get(0)).getAnnotation());
        } finally {
            if (setting == null) {
                System.clearProperty("insight.server.store");
            } else {
                System.setProperty("insight.server.store", setting);
            }
            f.remove();
        }
    }
}
