package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selmevia.insight.web.ViewerContext;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

/** Job V41: the widget creator (for a search or for one item's detail page) and the web-widget preview. */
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
}
