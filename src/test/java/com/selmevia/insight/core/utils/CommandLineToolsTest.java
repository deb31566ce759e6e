/*
 * Runs PolygonUtils.main with no arguments and captures what it writes to standard output. The
 * test then checks how many lines were printed and the centre that was reported.
 */
package com.selmevia.insight.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** PolygonUtils: its main, which takes no arguments, and what it prints. */
class CommandLineToolsTest {

    /**
     * Points System.out at an in-memory stream while main runs. The finally restores the previous
     * stream even if main throws, so later tests print to the console normally.
     */
    private static String printedBy(Runnable main) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return printed.toString();
    }

    @Test
    void polygonUtilsPrintsThePointsAndTheCentreAcrossTheDateLine() {
        String out = printedBy(() -> PolygonUtils.main(new String[0]));
        assertEquals(11, out.trim().split("\n").length, out);
        assertTrue(out.contains("center: (1.49226293823108") && out.contains(", -178.2117140611495"), out);
    }
}
