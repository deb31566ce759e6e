/*
 * Creates a tiny URL for a search page and checks that its token redirects back there. It also
 * checks that an unknown token, and the token after removal, both redirect to the servlet root.
 */
package com.selmevia.insight.web;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.SimpleActionResponse;

import org.junit.jupiter.api.Test;

/** A tiny URL is made for a page of the viewer, leads back to it, and is removed. */
class TinyUrlTest extends ViewerContext {

    @Test
    void tinyUrlLeadsBackToItsPage() throws Exception {
        String target = "http://luna.example.org/luna/servlet/view/search?q=river";
        SimpleActionResponse added = (SimpleActionResponse) mvc.perform(page("/s/addTinyUrl/").param("mappedUrl", target))
                .andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("object");
        // The new tiny URL's token comes back as the message of the SimpleActionResponse in the
        // model.
        String token = added.getMessage();

        String redirect = mvc.perform(page("/s/" + token)).andExpect(status().isFound()).andReturn().getResponse()
                .getRedirectedUrl();
        // The target already has a query, so extra parameters are appended after '&' rather than
        // replacing it.
        assertTrue(redirect.startsWith(target + "&"), redirect);
        mvc.perform(page("/s/unknown-token")).andExpect(redirectedUrlPattern("/luna/servlet?*"));

        mvc.perform(page("/s/removeTinyUrl").param("token", token)).andExpect(status().isOk());
        mvc.perform(page("/s/" + token)).andExpect(redirectedUrlPattern("/luna/servlet?*"));
    }
}
