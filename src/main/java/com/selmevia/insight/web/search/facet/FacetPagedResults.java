package com.selmevia.insight.web.search.facet;

import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.web.PagedResults;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Pages over a flat list of facet values; each page carries a display name the controller sets
 * to the range of values it covers.
 */
public class FacetPagedResults extends PagedResults {

    protected Facets facets;

    public FacetPagedResults(Facets facets, int pageSize) {
        super(0, pageSize);
        this.facets = facets;
    }

    @Override
    protected Page constructPage(int index, HttpServletRequest request) {
        return new FacetPage(super.constructPage(index, request));
    }

    /**
     * The pages, all built by constructPage as FacetPages.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<FacetPage> getPages() {
        return (List<FacetPage>) (List<?>) pages;
    }

    public Facets getFacets() {
        return facets;
    }

    public static class FacetPage extends Page {
        public FacetPage(Page page) {
            super(page.getPageNumber(), page.getDisplayName(), page.getDescription(), page.getBaseUrl(),
                    page.getParameterName(), page.getPageOffset(), page.isCurrentPage());
        }
    }
}
