/*
 * Inserts two publish-log rows with text times under a per-run collection id and runs the tool's
 * main with its context file. It then checks that each row's timestamp column holds the same
 * instant as its text, and deletes the rows afterwards.
 */
package com.selmevia.inscribe.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** PublishLogService's main fills LL_PUBLISHLOG.MODIFIEDTIMESTAMP from the text column MODIFIEDTIME. */
class PublishLogServiceMainTest {

    @Test
    void fillsTheModifiedTimestamps() {
        JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/luna", "luna", "luna"));
        // nanoTime makes the collection id unique to this run, so the select and the delete touch
        // only these rows.
        String collection = "TOOLSTEST~" + System.nanoTime() + "~1";
        String insert = "INSERT INTO LL_PUBLISHLOG (USERID, ENTITYID, LUNACOLLECTIONID, CREATIONTIME, STATUS, ACTION, TOTALRETRY,"
                + " MODIFIEDTIME) VALUES (1, ?, ?, ?, 'PROCESSED', 'UPDATE', 1, ?)";
        jdbc.update(insert, "101", collection, "Tue Jun 27 16:30:00 -0700 2017", "Tue Jun 27 16:39:40 -0700 2017");
        jdbc.update(insert, "102", collection, "Wed Jun 28 09:00:00 -0700 2017", "Wed Jun 28 09:05:12 -0700 2017");
        try {
            PublishLogService.main(new String[] {"tools/publishlog-context.xml"});
            List<Instant> stamps = jdbc.query("SELECT MODIFIEDTIMESTAMP FROM LL_PUBLISHLOG WHERE LUNACOLLECTIONID = ? ORDER BY ENTITYID",
                    (rs, i) -> rs.getTimestamp(1).toInstant(), collection);
            // The -0700 offset adds seven hours, so 16:39:40 becomes 23:39:40 UTC and 09:05:12
            // becomes 16:05:12. ORDER BY ENTITYID puts row 101 first.
            assertEquals(List.of(Instant.parse("2017-06-27T23:39:40Z"), Instant.parse("2017-06-28T16:05:12Z")), stamps);
        } finally {
            // Runs even when the assertion fails, so no test rows stay behind.
            jdbc.update("DELETE FROM LL_PUBLISHLOG WHERE LUNACOLLECTIONID = ?", collection);
        }
    }
}
