/*
 * Runs AnnotationMapper's main with no arguments, capturing System.out into a buffer and restoring
 * the real stream in a finally block, then checks that the printed annotation holds the sample's
 * media id, collection id and xywh region.
 */
package com.selmevia.insight.web.iiif;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The web AnnotationMapper's main prints the PublisherAnnotation made from its sample IIIF annotation. */
class AnnotationMapperMainTest {

    @Test
    void printsThePublisherAnnotationOfTheSample() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AnnotationMapper.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String out = printed.toString();
        assertTrue(out.contains("mediaId=[luna715~18~18~2~100012703]") && out.contains("mediaCollectionId=[luna715~18~18]")
                && out.contains("xywh=77,43,135,152"), out);
    }
}
