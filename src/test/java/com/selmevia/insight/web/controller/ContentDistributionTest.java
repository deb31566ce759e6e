package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ViewerContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpServletResponse;

/** Job V45: a known recipient downloads the public content zip with its id and password; others get nothing. */
class ContentDistributionTest extends ViewerContext {

    @Autowired
    InsightFacade insight;

    @Value("${content.distribution.directory}")
    String directory;

    @Test
    void knownRecipientDownloadsPublicContent() throws Exception {
        File zip = new File(directory, "lunaContent.zip");
        boolean made = !zip.exists();
        if (made) {
            zip.getParentFile().mkdirs();
            Files.write(zip.toPath(), new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        }
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        ac.addPublicContentRecipient("viewc-institution", "viewc-guid");
        try {
            MockHttpServletResponse sent = mvc.perform(page("/share/public").param("dcid", "viewc-institution")
                    .param("dcpw", "viewc-guid")).andReturn().getResponse();
            assertEquals(200, sent.getStatus());
            assertEquals("application/zip", sent.getContentType());
            assertArrayEquals(Files.readAllBytes(zip.toPath()), sent.getContentAsByteArray());
            assertTrue(zip.exists(), "the shared zip stays for the next download");

            assertEquals(404, mvc.perform(page("/share/public").param("dcid", "viewc-institution").param("dcpw", "wrong"))
                    .andReturn().getResponse().getStatus());
        } finally {
            ac.getPublicContentRecipients().remove("viewc-institution");
            if (made) {
                zip.delete();
            }
        }
    }
}
