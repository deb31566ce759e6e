/*
 * Checks that a page hit carrying an encrypted t parameter ends up as a line in the analytics
 * collector's hit file. trackingFilterOfWebXml reads WEB-INF/web.xml, finds the filter named
 * trackingFilter, copies its init-params into a MockFilterConfig, creates its filter-class by
 * reflection and calls init. The test chains it after the cookie and Shiro filters, sends one
 * tracked and one untracked hit, and polls the file until a line with the hit's unique title
 * appears or ten seconds pass.
 */
package com.selmevia.insight.web.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.ViewerContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.Filter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A page hit carrying the encrypted tracking parameter t (as the detail page's logo link makes
 * it) reaches the analytics collector; the filter is set up as web.xml declares it.
 */
class TrackingFilterTest extends ViewerContext {

    /**
     * The file the collector appends hits to, one JSON document per line; the test reads it, it
     * never writes it.
     */
    static final File HITS = new File("/tmp/luna/standins/recorded/analytics-hits.jsonl");

    /** The tracking filter with the init-params web.xml gives it. */
    Filter trackingFilterOfWebXml() throws Exception {
        MockFilterConfig config = new MockFilterConfig(context.getServletContext(), "trackingFilter");
        // Every filter element is scanned; only the one whose filter-name is trackingFilter is
        // used, and if none matches an AssertionError is thrown.
        NodeList filters = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            if (filter.getElementsByTagName("filter-name").item(0).getTextContent().equals("trackingFilter")) {
                NodeList params = filter.getElementsByTagName("init-param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element p = (Element) params.item(j);
                    config.addInitParameter(p.getElementsByTagName("param-name").item(0).getTextContent(),
                            p.getElementsByTagName("param-value").item(0).getTextContent());
                }
                // The filter class named in web.xml is created through its no-argument constructor
                // and must be initialised with the copied parameters before use.
                Filter tracking = (Filter) Class.forName(filter.getElementsByTagName("filter-class").item(0).getTextContent())
                        .getDeclaredConstructor().newInstance();
                tracking.init(config);
                return tracking;
            }
        }
        throw new AssertionError("no trackingFilter in web.xml");
    }

    @Test
    void trackedHitIsSentToAnalytics() throws Exception {
        // Filters run in the order given, matching web.xml: the cookie wrapper inherited from
        // ViewerContext, then Shiro, then tracking.
        MockMvc tracked = MockMvcBuilders.webAppContextSetup(context)
                .addFilters(cookieComments, context.getBean("shiroFilter", Filter.class), trackingFilterOfWebXml()).build(); // web.xml's order
        // nanoTime makes the title unique, so lines left in the file by earlier runs never match
        // it.
        String title = "viewc page " + System.nanoTime();
        // The t value is the comma-separated hit (time, client address, media id, detail URL,
        // title) encrypted with PasswordEncryptUtils, as the detail page's logo link makes it.
        String t = PasswordEncryptUtils.encrypt(System.currentTimeMillis() + ",10.1.2.3,DEFAULT~0~0~1~1,"
                + "http://localhost/luna/servlet/detail/DEFAULT~0~0~1~1," + title, null, null);
        tracked.perform(page("/view/all").param("t", t));
        // The same t on a page that is not tracked must add no line, which the exactly-one count
        // below checks.
        tracked.perform(page("/about").param("t", t)); // not a tracked address

        // Polls every 200 ms for up to 10 seconds, since the line may appear after perform
        // returns; hits keeps its last value while the file is absent.
        long until = System.currentTimeMillis() + 10000;
        List<String> hits = List.of();
        while (System.currentTimeMillis() < until
                && (hits = HITS.exists() ? Files.readAllLines(HITS.toPath()) : hits).stream().noneMatch(h -> h.contains(title))) {
            Thread.sleep(200);
        }
        // Exactly one line with the title shows the /view/all hit was recorded and the /about hit
        // was not; the next check ties the line to the client address sent in t.
        assertTrue(hits.stream().filter(h -> h.contains(title)).count() == 1, "hit not recorded in " + HITS);
        assertTrue(hits.stream().anyMatch(h -> h.contains(title) && h.contains("10.1.2.3")));
    }
}
