/*
 * Runs PublisherCollectionDistribution.main in-process with no arguments. Before the call it puts
 * the tools resource folder on the thread's context class loader and captures System.out, then
 * checks printed lines for the sample records. Both the class loader and System.out are restored
 * in finally, so later tests on the same thread are unaffected.
 */
package com.selmevia.publisher.distribution;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/**
 * The main reads records 0..4 of the sample archive LUNA~777c55~1~1.zip through the class-path resource
 * collection-distribution-test.xml (as the README runs it: src/test/resources/tools on the class path).
 */
class PublisherCollectionDistributionMainTest {

    @Test
    void mainReadsTheSampleArchive() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The new loader adds only the folder and delegates to the previous loader as its parent;
        // the trailing slash makes URLClassLoader treat the URL as a directory.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {new File("src/test/resources/tools/").toURI().toURL()}, loader));
        System.setOut(new PrintStream(printed, true));
        try {
            PublisherCollectionDistribution.main(new String[0]);
        } finally {
            System.setOut(stdout);
            thread.setContextClassLoader(loader);
        }
        String out = printed.toString();
        assertTrue(out.contains("2 obj = 200") && out.contains("Coverage Chicago, Illinois")
                && out.contains("get id ! = 777c55~1~1~100~200") && out.contains("2 obj = 204"), out);
    }
}
