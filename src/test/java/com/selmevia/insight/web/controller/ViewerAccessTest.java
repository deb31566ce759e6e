/*
 * Checks access rules and error answers against a one-item collection made before and removed
 * after each test. One test removes the collection from credential 1's grants, then expects the
 * item to be absent from the all-media grid, its detail page to redirect to login, and its IIIF
 * image to fail with the insufficient-privilege error. The others expect an anonymous export to
 * give no URL list and a 404, and bad OAI and IIIF requests to return their error codes.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.dao.exceptions.IIIFException;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.util.NestedServletException;

/** The rules the viewing jobs rest on: what the visitor's credentials grant, and the answers to bad requests. */
class ViewerAccessTest extends ViewerContext {

    private ViewerFixtures.Fixture river;

    @BeforeEach
    void collection() throws Exception {
        river = ViewerFixtures.collection(context, "River", 1);
    }

    @AfterEach
    void remove() {
        river.remove();
    }

    @Test
    void collectionNotGrantedToVisitorsStaysHidden() throws Exception {
        // Deletes the grant row for credential 1, then clears the fixture's caches so the change
        // takes effect.
        new JdbcTemplate(context.getBean(javax.sql.DataSource.class)).update(
                "DELETE FROM CREDENTIALCOLLECTIONMAP WHERE credentialId = 1 AND collectionId = ?", river.collection.getId());
        river.resetCaches();
        String id = river.mediaIds.get(0);
        MediaSearchResult all = (MediaSearchResult) ViewerFixtures.model(mvc.perform(page("/view/all?pgs=100")), "thumbnailView")
                .get("searchResult");
        // A null result, when nothing is shown, passes as well as a result without the item.
        assertTrue(all == null || all.getResults().stream().noneMatch(r -> id.equals(String.valueOf(r.getIdentity()))));
        String login = mvc.perform(page("/detail/" + id)).andReturn().getResponse().getRedirectedUrl();
        // The detail page redirects to login instead of showing the item.
        assertTrue(login.startsWith("/luna/servlet/login?returnUrl="), login);
        assertIiifError("/iiif/" + id + "/full/full/0/default.jpg", IIIFException.IIIF_ERROR_INSUFFICIENT_PRIVELEGE);
    }

    /** IIIF errors leave the controller as IIIFException (with the IIIFError request attribute set). */
    private void assertIiifError(String path, String message) {
        // MockMvc wraps the controller's exception in NestedServletException, so the IIIFException
        // is its cause and carries the error constant as its message.
        NestedServletException e = assertThrows(NestedServletException.class, () -> mvc.perform(page(path)));
        assertEquals(message, e.getCause().getMessage());
    }

    @Test
    void visitorsMayNotExport() throws Exception {
        MvcResult export = mvc.perform(page("/detail/export").param("mid", river.mediaIds.get(0)).param("xres", "2")).andReturn();
        // The model has no export URL list for an anonymous visitor.
        assertFalse(export.getModelAndView().getModel().containsKey("exportUrlList"));
        assertEquals(404, export.getResponse().getStatus()); // no zip
    }

    @Test
    void badRequestsGetTheirErrors() throws Exception {
        // An unknown verb is answered with a badVerb error element in the body.
        String verb = mvc.perform(page("/oai").param("verb", "Nonsense")).andReturn().getResponse().getContentAsString();
        assertTrue(verb.contains("<error code=\"badVerb\">"), verb);
        // ListRecords in marc21 for the collection's set gets cannotDisseminateFormat.
        String format = mvc.perform(page("/oai").param("verb", "ListRecords").param("metadataPrefix", "marc21")
                .param("set", river.collection.getId())).andReturn().getResponse().getContentAsString();
        assertTrue(format.contains("<error code=\"cannotDisseminateFormat\">"), format);
        // The collection id with ~9~9 appended is rejected as an invalid identifier.
        assertIiifError("/iiif/" + river.collection.getId() + "~9~9/info.json", IIIFException.IIIF_ERROR_IDENTIFIER_INVALID);
    }
}
