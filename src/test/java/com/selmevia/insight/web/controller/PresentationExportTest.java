/*
 * Builds a presentation with one slide and one placed image through the workspace endpoints,
 * exports it in both formats, and opens each file with Apache POI. For each, it checks the
 * download name, one slide, one picture and the theme name of the first slide master. The user is
 * signed in with a hook that grants export rights, and the fixture collection is removed in
 * finally.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class PresentationExportTest extends ViewerContext {

    /** A presentation is exported as a PowerPoint and as a Keynote (.pptx) file with its slides and their images. */
    @Test
    void exportsSlides() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Tides", 1);
        // The sign-in hook clones the credentials with BeanUtils and allows export; the checked
        // exceptions of cloneBean are rethrown as IllegalStateException, since the lambda cannot
        // throw them.
        try (SignedInUser u = SignedInUser.signIn(mvc, context, user -> {
            try {
                Credentials exporting = (Credentials) BeanUtils.cloneBean(user.getCredentials());
                exporting.setExportAllowed(true);
                user.setCredentials(exporting);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })) {
            mvc.perform(u.as(page("/user/presentations/create/submit")).param("displayName", "Tides"))
                    .andExpect(status().is3xxRedirection());
            // The user is new, so index 0 is the presentation just created, and its first slide is
            // read back through fetchSlides.
            Presentation p = context.getBean("insight", InsightFacade.class).getPresentations(u.user).get(0);
            Slide slide = (Slide) ((List<?>) mvc.perform(u.as(page("/workspace/fetchSlides")).param("pid", "" + p.getId()))
                    .andReturn().getModelAndView().getModel().get("object")).get(0);
            // A comma-separated placement: slide id, media id, then ten numbers, sent as the
            // parameter sip0.
            String placed = slide.getId() + "," + f.mediaIds.get(0) + ",10,20,160,120,640,480,80,60,16,12";
            mvc.perform(u.as(page("/workspace/updateSlideImage")).param("sip0", placed)).andExpect(status().isOk());
            // The slide is saved after its image is placed and before either export is requested.
            mvc.perform(u.as(page("/workspace/saveSlide")).param("sid", "" + slide.getId())).andExpect(status().isOk());

            // the Keynote file is built on the template luna.properties names (its theme "Keynote")
            for (String[] format : new String[][] {{"powerpoint", "Office Theme"}, {"keynote", "Keynote"}}) {
                MockHttpServletResponse file = mvc.perform(u.as(page("/presentations/export/" + p.getId()))
                        .param("format", format[0])).andExpect(status().isOk()).andReturn().getResponse();
                // Both formats download under the same name, built from the display name with a
                // .pptx ending.
                assertEquals("attachment; filename=Tides.pptx", file.getHeader("Content-Disposition"));
                try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(file.getContentAsByteArray()))) {
                    assertEquals(1, show.getSlides().size());
                    // the slide's image, fetched from the image server and placed on the slide
                    assertEquals(1, show.getPictureData().size());
                    // Only the theme name of the first slide master tells the two templates apart.
                    assertEquals(format[1], show.getSlideMasters().get(0).getTheme().getName());
                }
            }
        } finally {
            f.remove();
        }
    }
}
