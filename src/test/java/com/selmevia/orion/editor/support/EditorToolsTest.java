/*
 * Runs three command-line tools on sample files copied into a JUnit temporary directory and checks
 * what they produce. XmlDiff and MarcXMLMapper read fixed relative paths, so runIn launches each
 * in a child JVM whose working directory is the temp directory. InsightXMLMapper takes the
 * directory as an argument and runs in-process, with System.out captured and restored in finally.
 */
package com.selmevia.orion.editor.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XmlDiff, InsightXMLMapper, MarcXMLMapper: each main run as the README runs it, on the samples in tools/. */
class EditorToolsTest {

    /**
     * This path is relative to the working directory of the test JVM, so the samples are found
     * only when it runs from the project root.
     */
    private static final Path SAMPLES = Paths.get("src/test/resources/tools");

    /** Runs a tool's main in a child JVM working in dir (the tool reads fixed relative names); returns what it printed. */
    static String runIn(Path dir, Class<?> tool) throws Exception {
        // The child uses the same java executable and class path as the test JVM;
        // redirectErrorStream merges stderr into the stream read below, so a failure's stack trace
        // lands in the assertion message.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), tool.getName()).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void xmlDiffPrintsTheChangedElement(@TempDir Path dir) throws Exception {
        // Where backslash is not a path separator, at + name is one file name inside dir, matching
        // the fixed relative name the tool opens.
        String at = "\\\\fileserver.example\\data1.officeshare.Users\\sampleuser\\inscribe-editor\\repository\\Public~0~NA\\Media\\100240\\";
        for (String name : new String[] {"record.xml", "record_uncommited.xml"}) {
            Files.copy(SAMPLES.resolve("xmldiff/" + name), dir.resolve(at + name));
        }
        // The expected line is a tab, the element name, then *** before the changed title's value.
        assertTrue(runIn(dir, XmlDiff.class).contains("\ttitle***Map of Chicago and its suburbs"));
    }

    @Test
    void insightXmlMapperWritesOneImportFile(@TempDir Path dir) throws Exception {
        for (String name : new String[] {"map-1.xml", "map-2.xml"}) {
            Files.copy(SAMPLES.resolve("insight-xml/" + name), dir.resolve(name));
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so printed holds everything written before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            InsightXMLMapper.main(new String[] {dir.toString(), "Map"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Processing: map-1.xml"), printed.toString());
        String output = Files.readString(dir.resolve("output/output.xml"));
        // Splitting on an opening record tag followed by a space or > counts record elements
        // without matching longer tag names; limit -1 keeps trailing pieces, and pieces minus one
        // is the match count, here one per input file.
        assertEquals(2, output.split("<record[ >]", -1).length - 1, output);
        assertTrue(output.contains("Media_Info"), output);
    }

    @Test
    void marcXmlMapperConvertsTheMarcFolder(@TempDir Path dir) throws Exception {
        // As in the XmlDiff test, the backslashed path is a single file name inside dir where
        // backslash is not a separator.
        Files.copy(SAMPLES.resolve("marc/collection-template.xml"), dir.resolve(
                "C:\\projects\\LUNA\\repository\\LUNALIBRARY~105~105\\Schema\\LUNALIBRARY~105~105-collection-template.xml"));
        // This makes one directory literally named C:\Marc, and the forward slash below puts
        // sample.mrc inside it.
        Files.createDirectory(dir.resolve("C:\\Marc"));
        // the title's " : " becomes " & " (same length, so the record's directory still fits): escaped once in the XML
        Files.writeString(dir.resolve("C:\\Marc/sample.mrc"), Files.readString(SAMPLES.resolve("marc/sample.mrc"),
                StandardCharsets.ISO_8859_1).replace("Chicago :", "Chicago &"), StandardCharsets.ISO_8859_1);
        runIn(dir, MarcXMLMapper.class);
        String output = Files.readString(dir.resolve("C:\\Marc\\sample.xml"));
        // &amp; shows the ampersand was escaped exactly once; 1893 is a second value expected from
        // the record.
        assertTrue(output.contains("Map of Chicago &amp; with the suburbs") && output.contains("1893"), output);
    }
}
