/*
 * Checks that the image player page turns parallel request parameters, one value for each
 * resolution, into a LunaMedia in the model of mediaPlayerView.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import org.junit.jupiter.api.Test;

/** The media player page builds its media from the image files named in the request. */
class MediaPlayerTest extends ViewerContext {

    @Test
    void playerShowsTheNamedImageFiles() throws Exception {
        // The i-th value of every parameter describes the i-th file, so index 0 gives urlSize0 and
        // index 1 gives urlSize1; the expected max width 640 is the width sent with the second
        // file.
        LunaMedia media = (LunaMedia) ViewerFixtures.model(mvc.perform(page("/media/player/image")
                .param("resFileName", "http://img.example.org/a0.jpg", "http://img.example.org/a1.jpg")
                .param("resolutionSize", "0", "1").param("format", "jpeg", "jpeg").param("mediaType", "1", "1")
                .param("width", "96", "640").param("height", "72", "480").param("spsUrl", "", "")), "mediaPlayerView")
                .get("media");
        assertEquals("http://img.example.org/a0.jpg", media.getUrlSize0());
        assertEquals("http://img.example.org/a1.jpg", media.getUrlSize1());
        assertEquals(640, media.getMaxWidth());
    }
}
