/*
 * Drives the interceptors that every page passes through, using MockMvc requests against the
 * viewer context. Maintenance is toggled by sending the configured guid as smguid, and a plain
 * request during maintenance is redirected to the maintenance page. The tests change shared beans
 * (the application configuration and the SiteRedirectInterceptor), so each restores what it
 * changed in a finally block to keep later tests on the normal settings.
 */
package com.selmevia.insight.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ViewerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The rules every page passes through: maintenance started and ended by its guid, the site
 * redirect to the lite site, rate limiting of manifests, and the helpful tips of a page.
 */
class SiteInterceptorsTest extends ViewerContext {

    /**
     * The facade holds the application configuration and the maintenance state the interceptors
     * read.
     */
    @Autowired
    InsightFacade insight;
    @Autowired
    SiteRedirectInterceptor siteRedirect;

    /**
     * The configured site preference and lite-site path, defaulting to 0 and empty, kept so the
     * redirect test can put the interceptor back.
     */
    @Value("${tinyUrl.sitePreference:0}")
    String sitePreference;
    @Value("${tinyUrl.lunaversalPath:}")
    String lunaversalPath;

    @Test
    void maintenanceIsStartedAndEndedByItsGuid() throws Exception {
        insight.getApplicationConfiguration().setMaintenanceGuid("viewc-maintenance");
        try {
            // A guid that does not match the configured one is refused with 403.
            mvc.perform(page("/groups").param("smguid", "wrong")).andExpect(status().isForbidden());
            // The right guid toggles maintenance: the first call starts it, the second ends it,
            // each answering with plain text.
            assertEquals("maintenance started", mvc.perform(page("/groups").param("smguid", "viewc-maintenance")).andReturn()
                    .getResponse().getContentAsString());
            // While maintenance runs, a request without smguid is redirected to the maintenance
            // page.
            mvc.perform(page("/groups")).andExpect(redirectedUrl("http://localhost/luna/servlet/site/maintenance"));
            assertEquals("maintenance ended", mvc.perform(page("/groups").param("smguid", "viewc-maintenance")).andReturn()
                    .getResponse().getContentAsString());
        } finally {
            // Ends maintenance if an assertion failed midway, so later tests are not redirected.
            if (insight.isMaintenanceInProgress()) {
                insight.requestEndMaintenance(insight.getApplicationConfiguration().getMaintenanceGuid());
            }
        }
        // After maintenance ends the page renders normally again.
        assertEquals(200, mvc.perform(page("/groups")).andReturn().getResponse().getStatus());
    }

    /** A fetch of public content asked for while maintenance runs leaves that maintenance on. */
    @Test
    void fetchOfPublicContentLeavesRunningMaintenanceOn() throws Exception {
        ApplicationConfiguration config = insight.getApplicationConfiguration();
        String fetchGuid = config.getFetchExternalPublicContentGuid();
        // The fetch guid and distribution URLs are saved for the finally block; an empty URL list
        // leaves the fetch with no external sources to contact.
        List<String> urls = config.getContentDistributionUrls();
        config.setMaintenanceGuid("viewc-maintenance");
        config.setFetchExternalPublicContentGuid("viewc-fetch");
        config.setContentDistributionUrls(new ArrayList<String>());
        try {
            assertEquals("maintenance started", mvc.perform(page("/groups").param("smguid", "viewc-maintenance")).andReturn()
                    .getResponse().getContentAsString());
            // The fetch is asked for on the maintenance page with its own guid, fcdguid, while
            // maintenance is on.
            mvc.perform(page("/site/maintenance").param("fcdguid", "viewc-fetch"));
            assertTrue(insight.isMaintenanceInProgress(), "maintenance still on after the fetch");
        } finally {
            if (insight.isMaintenanceInProgress()) {
                insight.requestEndMaintenance(config.getMaintenanceGuid());
            }
            config.setFetchExternalPublicContentGuid(fetchGuid);
            config.setContentDistributionUrls(urls);
        }
    }

    /**
     * Preference "1" with path "/lite/" sends the thumbnail page /view/all to the lite site with
     * the original address as startUrl, while /groups still renders with 200.
     */
    @Test
    void thumbnailPagesGoToTheLiteSiteWhenPreferred() throws Exception {
        try {
            siteRedirect.setSitePreference("1");
            siteRedirect.setLunaversalPath("/lite/");
            mvc.perform(page("/view/all")).andExpect(redirectedUrlPattern("http://localhost/lite/?startUrl=*"));
            assertEquals(200, mvc.perform(page("/groups")).andReturn().getResponse().getStatus());
        } finally {
            siteRedirect.setSitePreference(sitePreference);
            siteRedirect.setLunaversalPath(lunaversalPath);
        }
    }

    /**
     * Four manifest requests from one address must see at least two 429 answers; the address
     * varies with nanoTime so counts from earlier runs are less likely to weigh on it.
     */
    @Test
    void manifestsAreRateLimitedPerAddress() throws Exception {
        String address = "10.47." + (System.nanoTime() % 250) + ".9";
        int limited = 0;
        for (int i = 0; i < 4; i++) {
            // The post-processor sets the request's remote address, which the rate limit counts
            // by.
            int status = mvc.perform(page("/iiif/m/viewc/manifest").with(r -> {
                r.setRemoteAddr(address);
                return r;
            })).andReturn().getResponse().getStatus();
            limited += status == 429 ? 1 : 0;
        }
        assertTrue(limited >= 2, limited + " of 4 limited");
    }

    /**
     * The rendered /groups page puts its help link and the flag to show the tip into the model.
     */
    @Test
    void pageCarriesItsHelpfulTip() throws Exception {
        Map<String, Object> model = mvc.perform(page("/groups")).andReturn().getModelAndView().getModel();
        assertEquals("/luna/help/userSettingsHelp.html#groups", model.get("helpUrl"));
        assertEquals(Boolean.TRUE, model.get("showTip"));
    }
}
