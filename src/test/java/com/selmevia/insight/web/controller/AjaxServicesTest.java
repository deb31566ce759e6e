/*
 * Calls the widget services under /as/ through MockMvc against collection fixtures in the search
 * index. show and json both require 200 OK; one returns the ModelAndView and the other the raw
 * body, so view answers and JSONP answers are checked through the same request builders. Each test
 * builds a fixture, signs a user in with try-with-resources and removes the fixture in finally, so
 * indexed media do not carry over into other tests.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;
import com.selmevia.publisher.common.dao.SolrMediaDAO;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

class AjaxServicesTest extends ViewerContext {

    private ModelAndView show(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getModelAndView();
    }

    private String json(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** Widgets search the media (plain and viewer API), count related items and list public groups as JSON. */
    @Test
    void searchServices() throws Exception {
        // Uses base-36 nanoTime with its digits removed, leaving a letters-only token that is
        // unique per run and stays apart from the " 1"/" 2" suffixes used in the titles; for
        // example "3kq9z1" gives "Kelpkqz".
        String label = "Kelp" + Long.toString(System.nanoTime(), 36).replaceAll("[0-9]", "");
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, label, 2);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // The plain search for the label finds both fixture items.
            ModelAndView found = show(page("/as/fetchMediaSearch").param("q", label));
            assertEquals(2, ((List<?>) found.getModel().get("object")).size());
            // The query label plus " 2" must rank the second item first, so its identity is
            // compared with mediaIds.get(1).
            ModelAndView api = show(page("/as/search").param("q", label + " 2"));
            List<?> hits = (List<?>) api.getModel().get("object");
            assertEquals(f.mediaIds.get(1), ((MediaResult) hits.get(0)).getIdentity());

            // the media as a publisher indexes a related-item field (_luna_ri_<field>)
            SolrMediaDAO solr = context.getBean("solrMediaDAO", SolrMediaDAO.class);
            // The related-item field is set on the fixture's own media documents, which are saved
            // back; the commit makes them visible before the facet request.
            f.media.forEach(pm -> pm.setField("_luna_ri_subject", "Testing"));
            solr.save(f.media);
            solr.getSolrServerAdapter().commit();
            ModelAndView related = show(page("/as/fetchRelatedItemFacets").param("mediaFieldName", "subject")
                    .param("prefix", "Testing").param("lc", f.collection.getId()));
            // The first facet for the prefix "Testing" must count both items.
            Facet testing = (Facet) ((List<?>) related.getModel().get("object")).get(0);
            assertEquals(2, testing.getCount());
            // JSONP: the answer is one object, its "data" member last, the search's facets beside its "meta"
            String jsonp = json(page("/as/fetchRelatedItemFacets").param("mediaFieldName", "subject").param("prefix", "Testing")
                    .param("lc", f.collection.getId()).param("callback", "cb"));
            // Checks the exact JSONP framing: callback name, a newline, an object opening with its
            // "data" array, and the closing "}]});".
            assertTrue(jsonp.startsWith("cb(\n{\"data\":[{") && jsonp.endsWith("}]});"), jsonp);
            String apiJsonp = json(page("/as/search").param("q", label).param("callback", "cb"));
            // substringBetween returns null when either marker is missing, so the null check fails
            // the assertion with the body instead of throwing a NullPointerException.
            String facets = StringUtils.substringBetween(apiJsonp, "\"facets\":{", ", \"data\":");
            assertTrue(apiJsonp.startsWith("cb(\n{\"meta\":{") && facets != null && facets.contains(label + " 1"), apiJsonp);

            // The group form (302) creates a publicly viewable group named "Open " plus the label,
            // which the group search must then list by that name.
            mvc.perform(u.as(page("/user/groups/properties/submit")).param("displayName", "Open " + label)
                    .param("publiclyViewable", "true")).andExpect(status().isFound());
            assertTrue(json(u.as(page("/as/fetchMediaGroupSearch"))).contains("\"name\":\"Open " + label + "\""));
        } finally {
            f.remove();
        }
    }

    /** Annotation search over JSON: the annotations of items, items with their annotations, matching items. */
    @Test
    void annotationSearch() throws Exception {
        ViewerFixtures.Fixture f = ViewerFixtures.collection(context, "Reed", 1);
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            String mid = f.mediaIds.get(0);
            // Posts an open annotation for the item, built by IiifAnnotationsTest.openAnnotation,
            // to the IIIF create endpoint.
            mvc.perform(u.as(post("/luna/servlet/iiif/annotation/oa/create").contextPath("/luna").servletPath("/servlet")
                    .content(IiifAnnotationsTest.openAnnotation(mid, null, "A bittern")))).andExpect(status().isOk());
            String found = "";
            // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as the answer
            // mentions "bittern"; the assertion after the loop reports the last body.
            for (int wait = 0; wait < 50 && !found.contains("bittern"); wait++) {
                Thread.sleep(100); // the annotation core's soft commit
                found = json(u.as(page("/as/annotationSearch")).param("q", "bittern").param("mediaId", mid));
            }
            assertTrue(found.contains("A bittern"), found);
            // mediaAnnotationSearch returns the item under its identity together with the
            // annotation text.
            String withMedia = json(u.as(page("/as/mediaAnnotationSearch")).param("q", "bittern").param("mediaId", mid));
            assertTrue(withMedia.contains("\"identity\":\"" + mid + "\"") && withMedia.contains("A bittern"), withMedia);
            // In mediaIdOnly mode only the item's id needs to appear.
            String ids = json(u.as(page("/as/catalogAnnotationSearch")).param("q", "bittern").param("mode", "mediaIdOnly"));
            assertTrue(ids.contains(mid), ids);
        } finally {
            f.remove();
        }
    }
}
