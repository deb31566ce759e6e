/*
 * Serves a media feed. It reads paging, group, category, collection and query parameters from the
 * request and resolves which media collections the caller may search. It then runs either a
 * media-group lookup or a criteria search through the InsightFacade, and hands the results, the
 * loaded non-image media and a count message to a view. When a query is given, the chosen
 * collection scope is written back into the session. handleMediaSearch does all the work and calls
 * addSortFieldsToSeachCriteria only after the collection limit is set, because sort fields are
 * looked up within those collections.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class RssController extends MultiActionController {

    /**
     * Facade behind every collection, field, group and media lookup in this class; it is supplied
     * through setInsight.
     */
    protected InsightFacade insight;

    /**
     * View rendered with the model; the default can be replaced through setViewName.
     */
    protected String viewName = "simpleContentAtomView";

    /**
     * Upper bound on pageSize, also its default and the largest count named in the "showing
     * recent" message.
     */
    public static final int MAXIMUMITEMSPERPAGE = 250;

    /**
     * Index field used as the sort key when the request gives no sort parameter.
     */
    public static final String TIMESTAMP_FIELD_NAME = "_processedDateMilli";

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     * Request entry point; it passes straight to handleMediaSearch, whose null return (no
     * collections, or an invalid query) leaves Spring with no view to render.
     */
    public ModelAndView dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            DataAccessException {
        return handleMediaSearch(request, response);
    }

    /**
     * Search media.
     *
     * @param request
     *            the request
     * @param response
     *            the response
     * @return the model and view
     */
    private ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response) {

        ModelAndView mv = new ModelAndView(viewName);
        // Defaults are offset 0, pageSize 250 and mgid -1 (no group); totalMediaCount stays -1
        // until a search branch sets it.
        int offset = ParameterManager.getOffset(request, 0);
        int pageSize = ParameterManager.getPageSize(request, MAXIMUMITEMSPERPAGE);
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        int totalMediaCount = -1;
        String query = ParameterManager.getQuery(request);
        String fullTextSearch = ParameterManager.getFullTextSearch(request);
        String isFullData = request.getParameter("fullData");

        int categoryId = ParameterManager.getCategory(request);

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        List<Media> multimedia = new ArrayList<Media>();
        // meta goes to the view as built; isFullData is only added when the fullData parameter is
        // present.
        HashMap meta = new HashMap();
        meta.put("mgid", mgid);
        if (isFullData != null) {
            meta.put("isFullData", isFullData);
        }

        // A request for 1000 items is cut to 250, while smaller sizes pass through unchanged.
        if (pageSize > MAXIMUMITEMSPERPAGE) {
            pageSize = MAXIMUMITEMSPERPAGE;
        }

        List<MediaCollection> lc = new ArrayList<MediaCollection>();
        // An explicit limitCollections parameter wins over the session's collections in context,
        // and it is resolved against the authenticated entity's own collections.
        if (ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0) {

            lc = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(),
                    ParameterManager.getLimitCollections(request));

        } else if (SessionManager.getCollectionsInContext(request).size() > 0) {

            lc = SessionManager.getCollectionsInContext(request);

        }

        // With no collection to search there is nothing to feed, so no model is built.
        if (lc.size() == 0) {
            return null;
        }

        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        searchCriteria.setAuthenticable(authenticable);

        try {
            // A positive category narrows the query to that category's collections: their ids are
            // joined with commas, e.g. collections 3 and 7 give the limit "3,7", which
            // addLimitToQuery merges into the query. The category is also remembered in the
            // session.
            if (categoryId > 0) {
                SessionManager.setCategoryId(request, categoryId);
                List<MediaCollection> collInCategory = insight.getCollectionsByCategory(authenticable, categoryId);
                String limit = "";
                for (MediaCollection mc : collInCategory) {
                    if (StringUtils.isNotEmpty(limit)) {
                        limit += ",";
                    }
                    limit += mc.getId();
                }
                query = InsightCoreUtils.addLimitToQuery(query, limit);
            }

            if (StringUtils.isNotEmpty(query)) {
                // Full-text mode applies only when the parameter equals the enum's name and the
                // query parses to a single term; then "river" becomes "simpleSearchField|river OR
                // fullTextSearchField|river" so both fields are searched. Multi-term queries are
                // left as written.
                if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {
                    List<String> terms = searchCriteria.parseTerms(query);
                    if (terms.size() == 1) {
                        query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;
                    }
                }
                // Parsing may throw InvalidSearchQuery, answered below with status 400 and no
                // view. After parsing, the collection limit is set to lc and stored in the session
                // as the collections in context for later requests.
                searchCriteria.parse(query, lc, false);

                if (CollectionUtils.isNotEmpty(lc)) {
                    searchCriteria.setCollectionLimit(lc);
                }

                searchCriteria.setW4FilteredSearch(false);
                SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
            }
        } catch (InvalidSearchQuery invalidQuery) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        MediaSearchResult sr = null;
        List<MediaResult> mrs = null;
        List<MediaField> mediaFields = new ArrayList<MediaField>();
        try {
            // If the field lookup fails the empty list is kept, and the search goes on without
            // field definitions.
            mediaFields = insight.getMediaFields(lc);
        } catch (Exception e) {
        }

        // Without a query nothing has set the collection limit yet, so it falls back to lc; this
        // must come before the sort step, which looks fields up within that limit.
        if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
            searchCriteria.setCollectionLimit(lc);
        }

        MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);

        addSortFieldsToSeachCriteria(request, searchCriteria, mediaFields);

        try {
            // Group branch: fetches every item of the group across collections, ignoring offset
            // and pageSize, and reports the group's display name in meta.
            if (mgid > 0) {
                MediaGroup mediaGroup = insight.getMediaGroup(mgid, null, "");
                meta.put("groupName", mediaGroup.getDisplayName());

                List<MediaResult> results = new ArrayList<MediaResult>();
                results.addAll(insight
                        .findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup));
                List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(
                        SessionManager.getAuthenticatedEntity(request), mediaGroup);
                List<MediaResult> srList = results;
                // Drops results whose collection is unavailable to the caller, while ExternalMedia
                // entries skip the check and are kept. srList and results are the same list, so
                // after a removal i-- makes the next pass look at the element that moved into slot
                // i.
                for (int i = 0; i < srList.size(); i++) {
                    if (srList.get(i).getClass() != ExternalMedia.class) {
                        LuceneMediaResult lmr = (LuceneMediaResult) srList.get(i);
                        MediaCollection tempColl = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr
                                .getId().toString()));
                        if (unallowedCollections.contains(tempColl)) {
                            results.remove(lmr);
                            i--;
                        }
                    }
                }

                sr = new MediaSearchResult(results);
                mrs = sr.getResults();
                totalMediaCount = sr.getSize();
            } else {
                // Search branch: fetches one page starting at offset. The total comes from
                // PagedResults when a query narrowed the search, otherwise from the plain media
                // count of the limited collections.
                searchCriteria.setMediaFields(mediaFields);
                sr = insight.findMedia(searchCriteria, offset, pageSize);
                mrs = sr.getResults();

                if (StringUtils.isNotEmpty(query)) {
                    PagedResults pagedResults = new PagedResults(MAXIMUMITEMSPERPAGE, pageSize);
                    pagedResults.initialize(request, sr);
                    totalMediaCount = pagedResults.getTotalNumberOfResults();
                } else {
                    totalMediaCount = insight.getMediaCount(searchCriteria.getCollectionLimit());
                }
            }

            // Each non-image result is loaded as a full Media with the caller's credentials and
            // collected for the view's multimedia list.
            for (MediaResult mr : mrs) {
                if (!mr.isImage()) {
                    multimedia.add(insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mr
                            .getIdentity().toString()));
                }
            }
        } catch (Exception e) {
            // Any failure in the lookups above aborts the request with an IllegalStateException
            // that keeps the cause.
            throw new IllegalStateException("Unable to build media feed", e);
        }

        String additionalMessage = WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_MEDIA_COUNT, request) + " "
                + totalMediaCount;
        // Offset and page size are re-read with a default of 0, so this branch runs when neither
        // is given or both are 0. The count shown is capped: 1000 results show 250, and 40 show
        // 40. Otherwise the requested offset and page size are echoed as given, before the 250
        // cap.
        if (ParameterManager.getOffset(request, 0) == 0 && ParameterManager.getPageSize(request, 0) == 0) {
            additionalMessage += "    "
                    + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_SHOWING_RECENT, request)
                    + " "
                    + ((totalMediaCount > MAXIMUMITEMSPERPAGE) ? MAXIMUMITEMSPERPAGE : totalMediaCount);
        } else {
            additionalMessage += "    "
                    + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_START_FROM, request)
                    + ParameterManager.getOffset(request, 0);
            additionalMessage += "    "
                    + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_PAGE_SIZE, request)
                    + ParameterManager.getPageSize(request, 0);
        }

        if (mrs != null) {
            mv.addObject("objects", mrs);
        } else {
            // objects is null when the search gave no result list.
            mv.addObject("objects", null);
        }
        mv.addObject("meta", meta);
        mv.addObject("multimedia", multimedia);
        // collections is the resolved scope lc; a category only changed the query text, not this
        // list.
        mv.addObject("collections", lc);
        mv.addObject("totalMediaCount", totalMediaCount);
        mv.addObject("additionalMessage", additionalMessage);
        return mv;
    }

    /**
     * Adds the sort fields to seach criteria.
     *
     * @param request
     *            the request
     * @param searchCriteria
     *            the search criteria
     * @param mediaFields
     *            the media fields
     */
    private void addSortFieldsToSeachCriteria(HttpServletRequest request, MediaSearchCriteria searchCriteria,
            Collection<MediaField> mediaFields) {
        // Each comma-separated name becomes a sort field looked up within the criteria's
        // collection limit. A leading minus, as in "-title", is stripped and calls
        // setSortOrder(true) on the criteria as a whole.
        if (ParameterManager.getSort(request) != null) {
            String[] fieldNames = StringUtils.split(ParameterManager.getSort(request), ",");

            for (String fieldName : fieldNames) {
                if (StringUtils.isNotEmpty(fieldName)) {
                    if (fieldName.startsWith("-")) {
                        fieldName = fieldName.substring(1);
                        searchCriteria.setSortOrder(true);
                    }

                    searchCriteria.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));

                    // sortByRequest records that the order came from the request; it turns true
                    // once any field is added.
                    if (searchCriteria.getSortByRequest() == false) {
                        searchCriteria.setSortByRequest(true);
                    }
                }
            }
        } else {
            // Without a sort parameter, results are ordered by the processing timestamp, with the
            // same setSortOrder(true) that a leading minus would trigger.
            searchCriteria.addSortField(new MediaField(0, 0, RssController.TIMESTAMP_FIELD_NAME,
                    RssController.TIMESTAMP_FIELD_NAME, 0));
            searchCriteria.setSortOrder(true);
        }
    }
}
