/*
 * Runs DePaulAuthBuilder.main on a saved token-validation answer. Because main returns nothing,
 * the test judges it by the DEBUG lines it logs, which a log4j appender on its class logger
 * captures.
 */
package com.selmevia.insight.depaul.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

/** DePaulAuthBuilder's main parses a token-validation answer; its result is its DEBUG log. */
class DePaulAuthBuilderMainTest {

    @Test
    void logsTheParsedAnswer() throws Exception {
        Logger log = Logger.getLogger(DePaulAuthBuilder.class);
        StringWriter logged = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
        // The level must be DEBUG or the parsed answer is never logged. The finally detaches the
        // appender so later logging does not land in this buffer.
        log.setLevel(Level.DEBUG);
        log.addAppender(appender);
        try {
            DePaulAuthBuilder.main(new String[] {"src/test/resources/tools/depaul-auth.xml"});
        } finally {
            log.removeAppender(appender);
        }
        String out = logged.toString();
        assertTrue(out.contains("1234567") && out.contains("Pat Sample") && out.contains("Student") && out.contains("Faculty"), out);
    }
}
