package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/** The widget creator (for a search or for one item's detail page) and the web-widget preview. */
class WidgetTest extends ViewerContext {

    String view(MvcResult result) {
        assertEquals(200, result.getResponse().getStatus());
        assertNotNull(result.getResponse().getForwardedUrl(), "view not resolved");
        return result.getModelAndView().getViewName();
    }

    @Test
    void creatorAndPreviewPages() throws Exception {
        assertEquals("widgetCreatorView", view(mvc.perform(page("/widget/")).andReturn()));
        assertEquals("widgetDetailView", view(mvc.perform(page("/widget/detail/DEFAULT~0~0~1~1")).andReturn()));
        assertEquals("widgetPreviewView", view(mvc.perform(page("/webwidget/preview")).andReturn()));
    }

    /** The creator's widgets of a result list: simple (the list) and ticker; an item's fancy widget. */
    @Test
    void widgetsOfResultsAndItem() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Brook", 2);
        try {
            String results = "/view/collection/" + f.collection.getId();
            Map<String, Object> simple = ViewerFixtures.model(mvc.perform(page(results).param("widgetFormat", "simple")), "simpleView");
            assertEquals(2, ((MediaSearchResult) simple.get("searchResult")).getResults().size());
            ViewerFixtures.model(mvc.perform(page(results).param("widgetFormat", "ticker")), "tickerView");
            ViewerFixtures.model(mvc.perform(page("/detail/" + f.mediaIds.get(0)).param("widgetFormat", "fancy")), "fancyView");
        } finally {
            f.remove();
        }
    }

    /**
     * The widget pages as the first page of a session: the container forwards to the page through Shiro's filter
     * again (web.xml maps it on FORWARD too), and the page's WidgetURL tags read the session the interceptors filled.
     */
    @Test
    void firstPageOfSessionSeesItsSettings() throws Exception {
        Filter shiro = context.getBean("shiroFilter", Filter.class);
        Object[] seen = new Object[2];
        Filter forwardToPage = (request, response, chain) -> {
            chain.doFilter(request, response);
            shiro.doFilter(request, response, (page, r) -> {
                seen[0] = SessionManager.getResolutionSize((HttpServletRequest) page);
                seen[1] = SessionManager.getAuthenticatedEntity((HttpServletRequest) page);
            });
        };
        Filter cookieComments = (request, response, chain) -> chain.doFilter(request, // as in ViewerContext
                new HttpServletResponseWrapper((HttpServletResponse) response) {
                    @Override
                    public void addHeader(String name, String value) {
                        super.addHeader(name, value.replace("Comment=;", ""));
                    }
                });
        MockMvcBuilders.webAppContextSetup(context).addFilters(cookieComments, shiro, forwardToPage).build()
                .perform(page("/widget/"));
        assertNotNull(seen[0], "resolution size");
        assertNotNull(seen[1], "authenticated entity");
    }
}
