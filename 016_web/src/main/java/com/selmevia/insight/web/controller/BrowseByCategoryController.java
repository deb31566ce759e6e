/*
 * Serves two browse pages over the media collections in the session context. Both handlers build a
 * MediaSearchCriteria for the authenticated entity and return early with any view that
 * handleFacetsAccessRestriction produces. They then run one findMedia query and take its "index"
 * facets. handleBrowseByCategory pages each of the four facet groups (who, what, where, when) on
 * its own. handleBrowseByTitle merges the groups into one list, keeps only values under a starting
 * letter or "Other", sorts them by value, splits them into pages of titlePartitionSize and labels
 * each page with a letter range built by namePages and deriveLinkTitles; a missing title, or one
 * longer than one character other than "Other", falls back to the category page.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.search.facet.FacetPagedResults;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.util.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

public class BrowseByCategoryController extends BaseController {

    private InsightFacade insight;

    private String browseByCategoryView = "browseByCategoryView";

    private String browseByTitleView = "browseByTitleView";

    private String loginView = "loginView";

    /**
     * Number of merged facets per title page; it is passed to FacetPagedResults and is also used
     * by namePages to find each page's first and last facet, so both work from the same value.
     */
    private int titlePartitionSize = 20;

    /**
     * Fixed offset and page size for findMedia; pageSize also sets how many facets each category
     * group shows per page.
     */
    private int offset = 1;

    private int pageSize = 50;

    protected final Log logger = LogFactory.getLog(getClass());


    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setBrowseByCategoryView(String browseByCategoryView) {
        this.browseByCategoryView = browseByCategoryView;
    }

    public void setBrowseByTitleView(String browseByTitleView) { this.browseByTitleView = browseByTitleView; }

    /**
     * The value arrives as a String and is parsed here, so a non-numeric setting throws
     * NumberFormatException when the controller is configured.
     */
    public void setTitlePartitionSize(String titlePartitionSize) {this.titlePartitionSize = Integer.valueOf(titlePartitionSize); }

    public ModelAndView handleBrowseByCategory(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException {

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        searchCriteria.setAuthenticable(authenticable);


        // A non-null view from the access check ends the request before any search runs.
        ModelAndView modelAndView = InsightWebUtils.handleFacetsAccessRestriction(request, authenticable, insight, loginView, logger);

        if (modelAndView != null) {
            return modelAndView;
        }


        MediaSearchResult sr = null;
        W4Facets facets = null;

        PagedResults pagedResults1 = null;
        PagedResults pagedResults2 = null;
        PagedResults pagedResults3 = null;
        PagedResults pagedResults4 = null;

        try {

            // An InvalidSearchQuery while building the criteria is ignored; the emptiness check
            // below then decides whether any search runs.
            searchCriteria.findAllMedia(SessionManager.getCollectionsInContext(request));
            searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));

        } catch (InvalidSearchQuery query) {
        }


        if (searchCriteria != null && !searchCriteria.isEmpty()) {

            sr = insight.findMedia(searchCriteria, offset, pageSize);
            if (sr != null && !sr.isEmpty()) {
                facets = (W4Facets) insight.getMediaFacets(sr, "index");
                // Page count is size / pageSize + 1; for example 120 who facets with pageSize 50
                // give 2 + 1 = 3 pages, and 100 facets also give 3.
                int maxWhoPages = (facets.getWho().size() / pageSize) + 1;
                int maxWhatPages = (facets.getWhat().size() / pageSize) + 1;
                int maxWherePages = (facets.getWhere().size() / pageSize) + 1;
                int maxWhenPages = (facets.getWhen().size() / pageSize) + 1;

                pagedResults1 = new PagedResults(maxWhoPages, pageSize);
                // Each group gets a distinct parameter name, os1 to os4, before initialize reads
                // the request, so the four lists are not paged under one shared name.
                pagedResults1.setParameterName("os1");
                pagedResults1.initialize(request, facets.getWho().size());
                pagedResults2 = new PagedResults(maxWhatPages, pageSize);
                pagedResults2.setParameterName("os2");
                pagedResults2.initialize(request, facets.getWhat().size());
                pagedResults3 = new PagedResults(maxWherePages, pageSize);
                pagedResults3.setParameterName("os3");
                pagedResults3.initialize(request, facets.getWhere().size());
                pagedResults4 = new PagedResults(maxWhenPages, pageSize);
                pagedResults4.setParameterName("os4");
                pagedResults4.initialize(request, facets.getWhen().size());

            }
        }

        // When the search is skipped or finds nothing, the result, the facets and all four paged
        // results go into the model as null.
        ModelAndView mv = new ModelAndView(browseByCategoryView);
        mv.addObject("searchResult", sr);
        mv.addObject("facets", facets);
        mv.addObject("pagedResults1", pagedResults1);
        mv.addObject("pagedResults2", pagedResults2);
        mv.addObject("pagedResults3", pagedResults3);
        mv.addObject("pagedResults4", pagedResults4);

        return mv;
    }


    public ModelAndView handleBrowseByTitle(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException {


        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        searchCriteria.setAuthenticable(authenticable);
        ModelAndView modelAndView = InsightWebUtils.handleFacetsAccessRestriction(request, authenticable, insight, loginView, logger);

        if (modelAndView != null) {
            return modelAndView;
        }


        MediaSearchResult sr = null;
        FacetPagedResults facetPagedResults = null;
        W4Facets facets = null;
        Facets sortedFacets = null;
        String title = null;
        title = ParameterManager.getTitle(request);

        // Without a single-character or "Other" title, fall back to browsing by category
        if (title == null || (!title.equalsIgnoreCase("Other") && title.length() > 1)) {
            return handleBrowseByCategory(request, response);
        }

        try {

            // As in the category handler, an InvalidSearchQuery is ignored and the emptiness check
            // decides whether to search.
            searchCriteria.findAllMedia(SessionManager.getCollectionsInContext(request));
            searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));

        } catch (InvalidSearchQuery query) {
        }


        if (searchCriteria != null && !searchCriteria.isEmpty()) {

            sr = insight.findMedia(searchCriteria, offset, pageSize);

            if (sr != null && !sr.isEmpty()) {
                facets = (W4Facets) insight.getMediaFacets(sr, "index");   
                sortedFacets = sortTotalFacets(facets, title);

                // namePages reads the page list and the totals from facetPagedResults, so it runs
                // only after initialize.
                facetPagedResults = new FacetPagedResults(sortedFacets, titlePartitionSize);
                facetPagedResults.setDisplayAllPages(true);
                facetPagedResults.initialize(request, sortedFacets.getSize());
                namePages(sortedFacets, facetPagedResults);
            }
        }

        ModelAndView mv = new ModelAndView(browseByTitleView);
        String addition = "1";
        // With results, the returned title becomes the current page's label from namePages (for
        // example "Am-Ap") instead of the letter from the request.
        if (facetPagedResults != null && facetPagedResults.getTotalNumberOfResults() > 0) {
            // We need to alter title and addition if User selects a relevant page to display
            title = ((FacetPagedResults.FacetPage) facetPagedResults.getPages().get(facetPagedResults.getCurrentPage())).getDisplayName();
            if (((FacetPagedResults.FacetPage) facetPagedResults.getPages().get(facetPagedResults.getCurrentPage())).equals(facetPagedResults.getPages().get(0))) {
                addition = "0";  // If First page do not display addition
            }
        }
        mv.addObject("title", title);
        mv.addObject("sortedFacets", sortedFacets);
        // The same partition size is exposed under two model keys, facetsToDisplay and
        // titlePartitionSize.
        mv.addObject("facetsToDisplay", titlePartitionSize);
        mv.addObject("facetPagedResults", facetPagedResults);
        mv.addObject("titlePartitionSize", titlePartitionSize);

        mv.addObject("addition", addition);

        return mv;
    }


    /**
     * Walks the what, who, where and when groups in that order and keeps a facet when the title is
     * "Other" and isOtherValue accepts its value, or when the value starts with the title ignoring
     * case. For example, with title "b", "Berlin" and "bridge" are kept and "Amsterdam" is
     * dropped. The merged list is then sorted by value in ascending order, so page ranges in
     * namePages follow alphabetical order.
     */
    private Facets sortTotalFacets(W4Facets facets, String title) {
        Facets totalFacet = new Facets();

        Iterator<Facet> fIterWhat = facets.getWhat().iterator();
        Iterator<Facet> fIterWho = facets.getWho().iterator();
        Iterator<Facet> fIterWhere = facets.getWhere().iterator();
        Iterator<Facet> fIterWhen = facets.getWhen().iterator();

        Facet temp = null;
        for (int i = 0; i < facets.getWhat().size(); i++) {
            temp = fIterWhat.next();
            if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue())) {
                totalFacet.add(temp);
            } else {
                if (org.apache.shiro.util.StringUtils.startsWithIgnoreCase(temp.getValue(), title)) {
                    totalFacet.add(temp);
                }
            }
        }

        for (int i = 0; i < facets.getWho().size(); i++) {
            temp = fIterWho.next();
            if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue())) {
                totalFacet.add(temp);
            } else {
                if (org.apache.shiro.util.StringUtils.startsWithIgnoreCase(temp.getValue(), title)) {
                    totalFacet.add(temp);
                }
            }
        }
        for (int i = 0; i < facets.getWhere().size(); i++) {
            temp = fIterWhere.next();
            if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue())) {
                totalFacet.add(temp);
            } else {
                if (org.apache.shiro.util.StringUtils.startsWithIgnoreCase(temp.getValue(), title)){
                    totalFacet.add(temp);
                }
            }
        }
        for (int i = 0; i < facets.getWhen().size(); i++) {
            temp = fIterWhen.next();
            if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue())) {
                totalFacet.add(temp);
            } else {
                if (org.apache.shiro.util.StringUtils.startsWithIgnoreCase(temp.getValue(), title)){
                    totalFacet.add(temp);
                }

            }
        }

        totalFacet.sort(FacetComparator.Sort.BY_VALUE, FacetComparator.SortOrder.ASC);

        return totalFacet;
    }


    /**
     * The title argument is not read; only the first character of value decides the result.
     */
    private boolean isOtherValue(String title, String value) {

        // Character types 1 and 2 are upper and lower case letters
        int x = Character.getType(value.charAt(0));

        // Character.getType gives 1 for uppercase and 2 for lowercase letters; getNumericValue
        // gives a negative number when a character has no non-negative integer value. So "#tag" or
        // "(1990)" counts as Other, while "7th" and "apple" do not.
        if (1 != x && 2 != x) {

            // Neither a letter nor a character with a numeric value, so it belongs under "Other"
            if (Character.getNumericValue(value.charAt(0)) < 0) {

                return true;
            } else {

                return false;
            }
        } else {

            return false;
        }
    }

    /**
     * Labels every page "start-end" by the facets at its edges. With titlePartitionSize 20 and 45
     * facets on 3 pages, page 0 uses indices 0 and 20, page 1 uses 21 and 40, and page 2 uses 41
     * and, being the last page, totalResults - 1 = 44. The end prefix length comes from
     * deriveLinkTitles(start, end). The start prefix of a page after the first reuses the previous
     * page's end length, so consecutive labels line up. Both lengths are cut to their string
     * lengths before substring.
     */
    private void namePages(Facets facets, FacetPagedResults pages) {

        int specificity = 1;
        int firstWordSpecificity = 1;
        String startRange = "";
        String endRange = "";
        List<FacetPagedResults.FacetPage> fPage = pages.getPages();

        for (int i = 0; i < pages.getTotalNumberOfPages(); i++) {
            int addition = 0;
            if (i > 0) {
                addition = 1;
            }
            int index = i * titlePartitionSize + addition;
            // Clamping keeps both indices inside the facet list when the last page is short.
            index = Math.min(index, facets.getFacets().size() - 1);
            int endIndex = (i * titlePartitionSize + titlePartitionSize);
            endIndex = Math.min(endIndex, facets.getFacets().size() - 1);
            logger.debug("namePages(..) index = " + index + ", endIndex = " + endIndex);
            // With an empty facet list both indices become -1, so naming stops and the pages keep
            // whatever display name they had.
            if (index < 0 || endIndex < 0) {
                logger.debug("namePages(..) skips maming the page since index = " + index + ", endIndex = " + endIndex);
                break;
            }
            startRange = ((Facet) facets.getFacets().get(index)).getValue();
            if (i == pages.getTotalNumberOfPages() - 1) {
                // The last page ends on the last counted result rather than the clamped endIndex.
                endRange = ((Facet) facets.getFacets().get(pages.getTotalNumberOfResults() - 1)).getValue();
            } else {
                endRange = ((Facet) facets.getFacets().get(endIndex)).getValue();
            }

            if (i > 0) {
                firstWordSpecificity = specificity;
            }

            specificity = deriveLinkTitles(startRange, endRange);
            if (i == 0) {
                firstWordSpecificity = specificity;
            }

            firstWordSpecificity = Math.min(startRange.length(), firstWordSpecificity);
            specificity = Math.min(endRange.length(), specificity);
            startRange = startRange.substring(0, firstWordSpecificity);
            endRange = endRange.substring(0, specificity);
            fPage.get(i).setDisplayName(startRange + "-" + endRange);
        }

    }

    //Derives how many letters the title should have to be specific
    // e.g. Amer - Apple will be derived to specificity = 2
    private int deriveLinkTitles(String first, String last) {

        int toReturn = 1;
        // Compares only up to the shorter length and returns the 1-based position of the first
        // differing character. If one string is a prefix of the other it returns the shorter
        // length, and if either string is empty it returns 1; for example "Bern" and "Berne" give
        // 4.
        int i = first.length() > last.length() ? last.length() : first.length();

        for (int j = 0; j < i; j++) {
            toReturn = j + 1;
            if (first.charAt(j) != last.charAt(j)) {
                break;
            }
        }

        return toReturn;
    }

}
