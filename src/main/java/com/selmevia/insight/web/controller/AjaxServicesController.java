package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.AnnotationResult;
import com.selmevia.insight.core.domain.search.AnnotationSearchFieldValue;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.W4SearchFieldValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.SimpleJsonView;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Multi-action controller for the Ajax search services. Handlers that return a ModelAndView render
 * through fetchedContentView; the rest write JSON to the response themselves and return void or
 * null, so no view is rendered for them.
 */
public class AjaxServicesController extends MultiActionController {
    /**
     * Insight business logic facade. This is set by IoC.
     */
    protected InsightFacade insight = null;

    /**
     * Handlers compare fetchedContentView against this constant to tell whether the default view
     * is in use.
     */
    protected final String FETCHED_CONTENT_VIEW = "fetchedContentView";

    protected String fetchedContentView = FETCHED_CONTENT_VIEW;

    /**
     * Separates multiple field names and prefixes in handleRelatedItemFacets.
     */
    protected final String SEPARATOR = "]|";

    /**
     * Selects the Luna 7 group-search calls; false uses the Luna 6 calls.
     */
    protected boolean isLuna7 = true;

    /**
     * Instance of logger for this class (and subclasses).
     */
    protected final Log logger = LogFactory.getLog(getClass());

    // cached luna library url
    private String lunaLibraryUrl = null;

    /**
     * Set the {@link InsightFacade}.
     */
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     * Set the view that can render fetched content. This is typically used for returning MediaResults to JSP view.
     */
    public void setView(String view) {
        this.fetchedContentView = view;
    }

    /**
     * Media Search
     */
    public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException {
        final ModelAndView mv = new ModelAndView(this.fetchedContentView);
        List<MediaResult> toReturn = new ArrayList<MediaResult>();
        HashMap<String, String> meta = new HashMap<String, String>();

        toReturn = doMediaSearch(request, meta, mv, false, false, null);

        // For the default view, field values and attributes are removed from every result except
        // ExternalMedia, unless fullData is "true" (any case) or "1". Because && binds tighter
        // than ||, a missing fullData always trims.
        if (fetchedContentView.equals(FETCHED_CONTENT_VIEW) && (request.getParameter("fullData") == null
                || !request.getParameter("fullData").equalsIgnoreCase("true")
                && !request.getParameter("fullData").equals("1"))) {
            for (MediaResult mr : toReturn) {
                if (!(mr instanceof ExternalMedia)) {
                    mr.removeFieldValues();
                    mr.trimAttributes();
                }
            }
        } else if (toReturn.size() <= 5) { // empirical choice
            // If the number of results is small, go into the database to return urlSize3 and urlSize4,
            // which are usually not stored in the INDEX
            for (int i = 0; i < toReturn.size(); i++) {
                // At most five getMedia calls are made, one per result.
                MediaResult mr = toReturn.get(i);
                Media media =
                        insight.getMedia(SessionManager.getCredentials(request), mr.getIdentity(), true);
                mr.setUrlSize3(media.getUrlSize3());
                mr.setUrlSize4(media.getUrlSize4());
            }
        }

        if (ParameterManager.isIncludeIiifManifest(request)) {
            String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
            for (MediaResult mr : toReturn) {
                // The manifest URL has the form <context>/iiif/m/<identity>/manifest, for example
                // <context>/iiif/m/42/manifest.
                mr.setIiifManifestUrl(iiifBaseUrl + "m/" + mr.getIdentity() + "/manifest");
            }
        }

        // pass the flag to JSP drill down
        mv.addObject("recurse", new Integer(1));

        mv.addObject("object", toReturn);
        mv.addObject("meta", meta);

        return mv;
    }

    /**
     * Media Search for the Viewer API
     */
    public ModelAndView handleViewerApiSearch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException {
        final ModelAndView mv = new ModelAndView(this.fetchedContentView);
        List<MediaResult> toReturn = new ArrayList<MediaResult>();
        HashMap<String, String> meta = new HashMap<String, String>();
        Facets facets = null;
        HashMap<String, Object> data = new HashMap<String, Object>();

        toReturn = doMediaSearch(request, meta, mv, true, true, data);

        // if search did not return any data, then no point in getting facets
        MediaSearchResult sr = (MediaSearchResult) data.get("mediaResult");
        boolean skipFacets = ParameterManager.isExcludeFacets(request);

        // Facets are computed only from a non-empty search result, and only when the request does
        // not exclude them.
        if (!skipFacets && sr != null && !sr.isEmpty()) {
            facets = insight.getMediaFacets(sr, "count", 10);

            // sort facets
            if (facets != null && facets instanceof W4Facets) {
                // Every W4 type whose showAll flag is set is re-sorted ascending by value; the
                // others keep the order the facade returned.
                for (final MediaField.W4Type type : MediaField.W4Type.values()) {
                    boolean showAll = ParameterManager.isShowAll(request, type);
                    if (showAll) {
                        ((W4Facets) facets).sort(FacetComparator.Sort.BY_VALUE, FacetComparator.SortOrder.ASC, type);
                    } // end result
                } // end for
            } // end if w4Facets
        } // end facets sorting

        // Always include IIIF Manifest data for each media
        String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
        for (MediaResult mr : toReturn) {
            // use the media's own uri when present
            mr.setIiifManifestUrl(
                    mr.getUri() == null ? (iiifBaseUrl + "m/" + mr.getIdentity() + "/manifest") : mr.getUri());
            
            // sort fieldValues by display order
            if (mr != null && mr.getFieldValues() != null) {
                // Sorts the list returned by getFieldValues in place, so the reordering is what
                // the view renders.
                Collections.sort(mr.getFieldValues(), fieldValueDisplayOrderComparator);
            }
        }

        // Build relay button links
        Map<String, Map<String, String>> relayMapList = new HashMap<>();
        for (MediaResult msr : toReturn) {
            final ApplicationConfiguration acp = insight.getApplicationConfiguration();
            final String mediaId = String.valueOf(msr.getIdentity());
            Map<String, String> relayButtonMap = InsightWebUtils.constructRelayButton(acp, msr, insight,
                    SessionManager.getAuthenticatedEntity(request).getCredentials());
            // Only media that produced a relay map get an entry keyed by their identity. The model
            // attribute is added only when at least one entry exists.
            if (relayButtonMap != null)
                relayMapList.put(mediaId, relayButtonMap);
        }
        if(!relayMapList.isEmpty())
            mv.addObject("relayButtonMap", relayMapList);

        // pass the flag to JSP drill down
        mv.addObject("recurse", new Integer(0));

        mv.addObject("object", toReturn);
        mv.addObject("meta", meta);
        mv.addObject("facets", facets);

        mv.addObject("version", 1);

        return mv;
    }

    public void handleAnnotationSearch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, InvalidSearchQuery {
        List<Object> toReturn = new ArrayList<Object>();

        String query = ParameterManager.getQuery(request);
        final int offset = ParameterManager.getOffset(request, 0);
        final int batchSize = ParameterManager.getBatchSize(request, 50);

        final String mediaIds = request.getParameter(ParameterManager.ParamNames.mediaId.toString());

        // create mediaids array for later use
        final String mids[] = StringUtils.split(mediaIds, ",");

        final Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        // Start media search begin part
        final MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        searchCriteria.setAuthenticable(authenticable);
        searchCriteria.setAnnotationSearch(true);

        if (query != null) {
            query = query.trim();
            // An InvalidSearchQuery from parse() propagates out of this handler.
            searchCriteria.parse(query, authenticable.getMediaCollections(), false);

            // create the m:n collection->mediaFields dictionary
            if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
                searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
            }
            // at this point we can pass through a list of annotation only fields
            List<MediaField> mediaFields = insight.getMediaFields(searchCriteria.getCollectionLimit());
            searchCriteria.setMediaFields(mediaFields);
        }
        // end media search begin part

        // now it is time to execute annotation search
        final List<String> terms = new ArrayList<String>();
        final List<SearchFieldValue> searchFieldValues = searchCriteria.getSearchFieldValues();

        if (searchFieldValues != null) {
            for (final SearchFieldValue annotFv : searchFieldValues) {
                final List<SearchValue> svs = annotFv.getSearchValues();
                for (final SearchValue sv : svs) {
                    // Values are split on whitespace, so "red car" counts as two terms and goes to
                    // the group search below.
                    terms.addAll(Arrays.asList(StringUtils.split(sv.getValue())));
                } // end for
            }
        }

        if (terms != null && mids != null) {
            AnnotationSearchResult asr = null;
            // Exactly one term uses the plain annotation search; zero or several terms use
            // findAnnotationGroupInMedia.
            if (terms.size() == 1) {
                // simple case. do a basic annotation search
                // limit to mids
                searchCriteria.findSpecificMedia(Arrays.asList(mids), authenticable.getMediaCollections());

                asr = insight.findAnnotations(searchCriteria, offset, batchSize);
            } else {
                asr = insight.findAnnotationGroupInMedia(terms, Arrays.asList(mids), offset, batchSize, searchCriteria);
            }

            if (asr != null) {
                toReturn = this.getJsonListFromAnnotationResult(asr, request);
            }
        }

        final SimpleJsonView view = new SimpleJsonView();

        // getJsonListFromAnnotationResult returns null when nothing matched, so an empty JSON
        // array is written instead.
        view.renderJson(toReturn == null ? new ArrayList<>() : toReturn, request, response);

    }

    /**
     * Same as {@link #handleAnnotationSearch} but will return media objects with image info.
     */
    public void handleMediaAnnotationSearch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException {

        // Keyed by media identity; only media with at least one annotation hit are added.
        Map<String, Object> mediaResultMap = new HashMap<String, Object>();

        String query = ParameterManager.getQuery(request);
        final int offset = ParameterManager.getOffset(request, 0);
        final int batchSize = ParameterManager.getBatchSize(request, 50);

        final String mediaIds = request.getParameter(ParameterManager.ParamNames.mediaId.toString());

        // create mediaids array for later use
        final String mids[] = StringUtils.split(mediaIds, ",");

        final Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        if (StringUtils.isNotBlank(query) && mids != null) {
            MediaSearchResult sr = insight.mediaSearchByIds(authenticable, Arrays.asList(mids));

            if (sr != null && sr.getResults().size() > 0) {
                for (MediaResult mr : sr.getResults()) {
                    // Only LuceneMediaResult entries are reported; other result types are skipped.
                    if (mr instanceof LuceneMediaResult) {
                        LuceneMediaResult lmr = (LuceneMediaResult) mr;

                        List<Object> mediaResultJson = new ArrayList<Object>();
                        Map<String, Object> mediaItem = new HashMap<String, Object>();
                        mediaItem.put("displayName", String.valueOf(lmr.getDisplayName()));
                        mediaItem.put("identity", String.valueOf(lmr.getIdentity()));
                        mediaItem.put("imageId", InsightCoreUtils.getMediaIdFromLunaMediaId(
                                (String) lmr.getIdentity()));
                        mediaItem.put("urlSize0", String.valueOf(lmr.getUrlSize0()));
                        mediaItem.put("urlSize1", String.valueOf(lmr.getUrlSize1()));
                        mediaItem.put("urlSize2", String.valueOf(lmr.getUrlSize2()));
                        mediaItem.put("urlSize3", String.valueOf(lmr.getUrlSize3()));
                        mediaItem.put("urlSize4", String.valueOf(lmr.getUrlSize4()));
                        mediaItem.put("_luna_media_height_0", String.valueOf(lmr.getAttributes().get("_luna_media_height_0")));
                        mediaItem.put("_luna_media_height_1", String.valueOf(lmr.getAttributes().get("_luna_media_height_1")));
                        mediaItem.put("_luna_media_height_2", String.valueOf(lmr.getAttributes().get("_luna_media_height_2")));
                        mediaItem.put("_luna_media_height_3", String.valueOf(lmr.getAttributes().get("_luna_media_height_3")));
                        mediaItem.put("_luna_media_height_4", String.valueOf(lmr.getAttributes().get("_luna_media_height_4")));
                        mediaItem.put("_luna_media_width_0", String.valueOf(lmr.getAttributes().get("_luna_media_width_0")));
                        mediaItem.put("_luna_media_width_1", String.valueOf(lmr.getAttributes().get("_luna_media_width_1")));
                        mediaItem.put("_luna_media_width_2", String.valueOf(lmr.getAttributes().get("_luna_media_width_2")));
                        mediaItem.put("_luna_media_width_3", String.valueOf(lmr.getAttributes().get("_luna_media_width_3")));
                        mediaItem.put("_luna_media_width_4", String.valueOf(lmr.getAttributes().get("_luna_media_width_4")));

                        final String domain = request.getRequestURL().substring(0,
                                request.getRequestURL().indexOf(request.getRequestURI()));
                        final String detailUrl =
                                InsightWebUtils.constructDetailUrl(domain, request.getContextPath() + request.getServletPath(),
                                        WebMessageManager.getMessage(MessageManager.MessageKeys.VIEW_DETAIL_URL,request),
                                        String.valueOf(lmr.getIdentity()), lmr.getDisplayName(), "");
                        mediaItem.put("detailUrl", detailUrl);

                        mediaResultJson.add(mediaItem);

                        // do annotation search here: create a new criteria object + limit it to mid
                        final MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
                        searchCriteria.setAuthenticable(authenticable);
                        searchCriteria.setAnnotationSearch(true);

                        if (query != null) {
                            query = query.trim();
                            try {
                                // A parse failure is printed and ignored for this media item.
                                searchCriteria.parse(query, authenticable.getMediaCollections(), false);
                            } catch (InvalidSearchQuery e) {
                                e.printStackTrace();
                            }

                            // create the m:n collection->mediaFields dictionary
                            if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
                                searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
                            }
                            // at this point we can pass through a list of annotation only fields
                            List<MediaField> mediaFields = insight.getMediaFields(searchCriteria.getCollectionLimit());
                            searchCriteria.setMediaFields(mediaFields);
                        }
                        // end media search begin part

                        // now it is time to execute annotation search
                        // limit to specific media
                        searchCriteria.setSpecificMediaIds(
                                Arrays.asList(new String[] {String.valueOf(lmr.getIdentity())}));

                        List<SearchFieldValue> searchFieldValues = searchCriteria.getSearchFieldValues();
                        if (CollectionUtils.isEmpty(searchFieldValues)) {
                            continue;
                        }
                        SearchFieldValue fv = searchFieldValues.get(0);

                        List<String> terms = new ArrayList<String>();
                        final List<SearchValue> svs = fv.getSearchValues();

                        for (final SearchValue sv : svs) {
                            terms.addAll(Arrays.asList(StringUtils.split(sv.getValue())));
                        } // end for

                        AnnotationSearchResult asr = null;
                        if (terms.size() == 1) {
                            // A single term returns every annotation of this media, up to 100000.
                            // Several terms are paged by the request's offset and batchSize for
                            // each media item.
                            asr = insight.findAnnotations(searchCriteria, 0, 100000);
                        } else {
                            asr = insight.findAnnotationGroupInMedia(terms,
                                    Arrays.asList(lmr.getIdentity() + ""), offset , batchSize, searchCriteria);
                        }

                        /*** begin add the annotations to media item ***/
                        if (asr != null && asr.getResults().size() > 0) {
                            List<Object> annotResultJson = this.getJsonListFromAnnotationResult(asr, request);

                            mediaItem.put("annotations", annotResultJson);
                            mediaResultMap.put(String.valueOf(lmr.getIdentity()), mediaItem);
                        }
                        /*** end add the annotations to media item ***/

                    }
                }
            }

        }
        final SimpleJsonView view = new SimpleJsonView();
        view.renderJson(mediaResultMap, request, response);

    }

    /**
     * Retrieves annotations based on query, or only the matching media ids when mode=mediaIdOnly or when
     * more than one annotation term is searched.
     */
    public void handleCatalogAnnotationSearch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, InvalidSearchQuery {
        List<Object> toReturn = new ArrayList<Object>();

        String query = ParameterManager.getQuery(request);
        final int offset = ParameterManager.getOffset(request, 0);
        final int batchSize = ParameterManager.getBatchSize(request, 50);

        final String mediaIds = request.getParameter(ParameterManager.ParamNames.mediaId.toString());

        final String mode = ParameterManager.getMode(request);

        // if true, search should return list of media ids only
        boolean mediaIdOnly = StringUtils.equalsIgnoreCase(mode, "mediaIdOnly") ? true : false;

        final String mids[] = StringUtils.split(mediaIds, ",");

        final Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        // Start media search begin part
        final MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        searchCriteria.setAuthenticable(authenticable);
        searchCriteria.setAnnotationSearch(true);

        if (query != null) {
            query = query.trim();
            searchCriteria.parse(query, authenticable.getMediaCollections(), false);

            // create the m:n collection->mediaFields dictionary
            if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
                searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
            }
            // at this point we can pass through a list of annotation only fields
            List<MediaField> mediaFields = insight.getMediaFields(searchCriteria.getCollectionLimit());
            searchCriteria.setMediaFields(mediaFields);
        }
        // end media search begin part

        // now it is time to execute annotation search
        final List<SearchFieldValue> searchFieldValues = searchCriteria.getSearchFieldValues();
        final List<SearchFieldValue> catalogSearchFvs = new ArrayList<>();
        final List<SearchFieldValue> annotationSearchFvs = new ArrayList<>();

        String searchFieldName = "";
        for (final SearchFieldValue fv : searchFieldValues) {
            // Values with a blank field are treated as annotation terms as well.
            if (fv instanceof AnnotationSearchFieldValue || StringUtils.isBlank(fv.getField())) {
                annotationSearchFvs.add(fv);
            } else {
                catalogSearchFvs.add(fv);
            }
        }

        final List<String> annoSearchTerms = new ArrayList<String>();
        if (annotationSearchFvs.size() > 0)
            for (final SearchFieldValue annotFv : annotationSearchFvs) {
                final List<SearchValue> svs = annotFv.getSearchValues();
                searchFieldName = annotFv.getField();

                for (final SearchValue sv : svs) {
                    annoSearchTerms.addAll(Arrays.asList(StringUtils.split(sv.getValue())));
                } // end for

            }

        List<Object> specificMediaIds = new ArrayList<Object>();
        // Search catalog if any fields present in catalogSearchFvs
        if (catalogSearchFvs.size() > 0) {
            // Do this before altering annotation search field values in original searchCriteria
            // Need to deep copy catalogSearch Criteria since we don't want to alter annotation search fv values.
            // Using apache commons
            MediaSearchCriteria catalogSearchCriteria = (MediaSearchCriteria) SerializationUtils.clone(searchCriteria);
            // only catalog search without annnotation search
            catalogSearchCriteria.setAnnotationSearch(false);

            // removing  annotation fv
            final Iterator<SearchFieldValue> csfvIter = catalogSearchCriteria.getSearchFieldValues().iterator();
            while (csfvIter.hasNext()) {
                final Object csfv = csfvIter.next();
                if (csfv instanceof AnnotationSearchFieldValue) {
                    csfvIter.remove();
                }
            }

            List<MediaField> mediaFields = insight.getMediaFields(catalogSearchCriteria.getCollectionLimit());
            catalogSearchCriteria.setMediaFields(mediaFields);

            // The catalog search is paged by offset and batchSize, so only the media ids from that
            // page restrict the annotation search.
            MediaSearchResult catalogSearchResult =
                    insight.findMedia(catalogSearchCriteria, offset, batchSize, false);

            if (catalogSearchResult.getResults() != null && catalogSearchResult.getResults().size() > 0) {
                for (MediaResult mr : catalogSearchResult.getResults()) {
                    specificMediaIds.add(mr.getIdentity());
                }
            }

            // Removing rest of the irrelevant fv other than annotation search fv
            final Iterator<SearchFieldValue> annotFvIter = searchCriteria.getSearchFieldValues().iterator();
            while (annotFvIter.hasNext()) {
                final SearchFieldValue fv = annotFvIter.next();
                if (!(fv instanceof AnnotationSearchFieldValue)) {
                    annotFvIter.remove();
                }
            }

        }

        // Use mediaIds if more than 0.
        if (specificMediaIds.size() > 0) {
            searchCriteria.setSpecificMediaIds(specificMediaIds);
        }

        // If one search term, findAnnotations API
        if (annoSearchTerms.size() == 1 && !mediaIdOnly) {
            AnnotationSearchResult asr = insight.findAnnotations(searchCriteria, 0, 100000);
            if (asr != null && !asr.isEmpty()) {
                toReturn = this.getJsonListFromAnnotationResult(asr, request);
            }

        } else {
            // otherwise return only the ids of media with matching annotations
            // if no media hits from catalog search, mediaIds will be empty so the search will search the entire
            // annotation index. Otherwise, specific search will be executed

            // NOTE: annotation results are limited based on offset and batchsize.

            List<String> mediaIdResults = insight.findMediaIdsByAnnotations(annoSearchTerms, offset, batchSize, searchCriteria);

            // Copied into a List<Object> so it can share toReturn with the annotation branch.
            toReturn = new ArrayList<>(mediaIdResults);
        }

        final SimpleJsonView view = new SimpleJsonView();
        view.renderJson(toReturn, request, response);

    }

    public ModelAndView handleMediaGroupSearch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException {

        List<Object> toReturn = new ArrayList<Object>();
        final User user = SessionManager.getUser(request);
        final int allGroupsCount = 100; // number of public groups to show

        // fetch a bigger pool since groups that are not publicly viewable get filtered out
        final List<MediaGroup> allMediaGroups = insight.getMediaGroups((allGroupsCount * 3));
        final List<MediaGroup> publicMediaGroups = new ArrayList<>();
        final List<MediaGroup> privateMediaGroups = new ArrayList<>();

        for (MediaGroup mg : allMediaGroups) {
            // The user's own groups are listed as private even when they are publicly viewable.
            if (user != null && mg.getUserId() == user.getId()) {
                // this is user's personal group
                privateMediaGroups.add(mg);
            } else {
                if (mg.isPubliclyViewable()) {
                    publicMediaGroups.add(mg);
                }
            }

            // Scanning stops once 100 public groups are found, so the user's groups later in the
            // pool are not listed.
            if (publicMediaGroups.size() == allGroupsCount) {
                break;
            }
        }

        // sort each list by display name
        Collections.sort(privateMediaGroups, new ReflectiveComparator("getDisplayName", 2));
        Collections.sort(publicMediaGroups, new ReflectiveComparator("getDisplayName", 2));

        // user's groups go first
        for (MediaGroup mg : privateMediaGroups) {
            Map<String, Object> g = new HashMap<>();
            g.put("id", mg.getId());
            g.put("name", mg.getDisplayName());
            g.put("userId", mg.getUserId());
            g.put("username", mg.getUsername());
            toReturn.add(g);
        }

        for (MediaGroup mg : publicMediaGroups) {
            Map<String, Object> g = new HashMap<>();
            g.put("id", mg.getId());
            g.put("name", mg.getDisplayName());
            g.put("userId", mg.getUserId());
            g.put("username", mg.getUsername());
            toReturn.add(g);
        }

        response.setStatus(HttpServletResponse.SC_OK);
        final SimpleJsonView view = new SimpleJsonView();
        view.renderJson(toReturn, request, response);

        // Null tells Spring that the response is already written.
        return null;
    }

    /**
     * Get a list of collections from an list of collections - this is used to convert a simple id to a
     * collection object.
     * 
     * @param mcs
     * @param identities
     * @return
     */
    protected List<MediaCollection> getSelectedCollections(List<MediaCollection> mcs, String identities) {

        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
        if (mcs != null && identities != null) {
            String ids[] = ParsingUtils.splitIgnoreCaseTrim(identities, ",");
            for (MediaCollection mc : mcs) {
                for (int i = 0; i < ids.length; i++) {
                    // A collection matches on id or abbreviated name, ignoring case. Results
                    // follow the order of mcs, not of ids. A collection named twice in ids, for
                    // example once by id and once by abbreviated name, is added twice.
                    if (StringUtils.equalsIgnoreCase(ids[i], mc.getId())
                            || StringUtils.equalsIgnoreCase(ids[i], mc.getAbbreviatedName())) {
                        toReturn.add(mc);
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Related Item Facets. NOTE: that request contains the following parameters 1.) field -
     * get facets for this particular field name 2.) prefix - get all facets matching this string prefix (only one term
     * used currently) 3.) cic - only search over these collections (multi-valued)
     */
    public ModelAndView handleRelatedItemFacets(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException {

        ModelAndView mv = new ModelAndView(this.fetchedContentView);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        HashMap<String, String> meta = new HashMap<String, String>();
        List<Facet> toReturn = new ArrayList<Facet>();

        // retrieve request parameters
        String field = ParameterManager.getMediaFieldName(request);
        String prefix = ParameterManager.getPrefix(request);

        // retrieve the collections associated with the logged in user
        List<MediaCollection> lc = authenticable.getMediaCollections();
        if (ParameterManager.getLimitCollections(request) != null
                && ParameterManager.getLimitCollections(request).length() > 0) {
            lc = getSelectedCollections(authenticable.getMediaCollections(),
                    ParameterManager.getLimitCollections(request));
        } else if (SessionManager.getCollectionsInContext(request).size() > 0) {
            lc = SessionManager.getCollectionsInContext(request);
        }

        if (lc != null && lc.size() > 0) {
            // try single parameter search
            // only the first collection is used for the facets
            if (!field.contains(SEPARATOR)) {
                Facets facets = insight.getRelatedItemFacets(lc.get(0), field, prefix, authenticable);
                List<Facet> fs = facets.getFacets();
                for (Facet f : fs) {
                    // Only facets whose value equals the prefix, ignoring case, are returned. The
                    // count in meta is still the size of the whole facet set.
                    if (prefix.equalsIgnoreCase(f.getValue())) {
                        toReturn.add(f);
                    }
                }
                meta.put("count", String.valueOf(facets.getSize()));
            }
            // else try multiple parameter search
            else {
                MediaSearchCriteria msc = relatedItemQueryParser(field, prefix, request);
                if (msc != null) {
                    // A page size of 1 is enough because only the total count is used.
                    MediaSearchResult sr = insight.findMedia(msc, 0, 1);
                    meta.put("count", String.valueOf(sr.getTotalNumberOfResults()));
                    toReturn.add(new Facet(null, prefix, (int) sr.getTotalNumberOfResults()));
                }
            }
        }

        // pass the flag to JSP drill down
        mv.addObject("recurse", new Integer(0));
        mv.addObject("object", toReturn);
        mv.addObject("meta", meta);

        return mv;
    }

    /**
     * Handles the common logic for the setup of search - adding media fields, facets, conversions from facets to
     * criteria, sort fields, and options and other facet information
     * 
     * @param request
     * @param msc
     *            The MediaSearchCriteria that should contain the fields in the query that was already parsed.
     */
    private MediaSearchCriteria handleCommonSearchSetup(HttpServletRequest request, MediaSearchCriteria msc) {
        final List<MediaField> mediaFields = insight.getMediaFields(msc.getCollectionLimit());

        // extract facet data into criteria so that search can consider it
        MediaSearchUtils.addFacetsToSeachCriteria(request, msc);

        // rule: if no sorting options are explicitly given for a non-default view, then sort by processed date
        if (!fetchedContentView.equals(FETCHED_CONTENT_VIEW)
                && (ParameterManager.getSort(request) == null || ParameterManager.getSort(request).equals(""))) {
            msc.setSortOrder(true);
            MediaSearchUtils.addSortFieldsToSeachCriteria("_processedDateMilli",
                    msc, mediaFields);
        } else if ((ParameterManager.getSort(request) != null && !ParameterManager.getSort(request).equals(""))
                || ParameterManager.getLimitCollections(request) == null) {
            MediaSearchUtils.addSortFieldsToSeachCriteria(ParameterManager.getSort(request), msc, mediaFields);
        }
        // else if not sort order is specified (e.g. no: 'sort=xxx' in the URL)
        // but a collection has been limited (e.g. 'cic=xxx,yyy,zzz' in the URL)
        else {
            // retrieve the collections associated with the logged in user
            Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
            List<MediaCollection> mcs = authenticable.getMediaCollections();

            // Reaching this branch means cic is non-null, because the branch above caught the null
            // case. An empty cic falls back to the session collections.
            if (ParameterManager.getLimitCollections(request).length() > 0) {
                mcs = getSelectedCollections(authenticable.getMediaCollections(),
                        ParameterManager.getLimitCollections(request));
            } else if (SessionManager.getCollectionsInContext(request).size() > 0) {
                mcs = SessionManager.getCollectionsInContext(request);
            }

            if (!mcs.isEmpty()) {
                msc.addSortField(mcs.get(0).getDefaultCollectionSortFields());
            }
        }

        msc.setSortByRequest(true);
        msc.setMediaFields(mediaFields);

        return msc;

    }

    /**
     * Query Parser for Related Item
     * 
     * @param request
     * @param paramField
     *            - url parameters containing fields that were searched
     * @param paramValue
     *            - url parameters containing values that were searched
     */
    private MediaSearchCriteria relatedItemQueryParser(String paramField, String paramValue,
            HttpServletRequest request) {
        MediaSearchCriteria msc = new MediaSearchCriteria();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        msc.setAuthenticable(authenticable);

        // StringUtils.split treats each character of SEPARATOR as a delimiter and merges adjacent
        // ones. So "title]|creator" splits into two names, and any value containing ']' or '|' is
        // split as well. Names and values pair by position: fields "title]|creator" with values
        // "a]|b" build the query "title=a OR creator=b".
        String[] fieldNames = StringUtils.split(paramField, SEPARATOR);
        String[] searchValues = StringUtils.split(paramValue, SEPARATOR);

        // check if fields and values are same
        if (fieldNames != null && searchValues != null && fieldNames.length == searchValues.length) {
            String q = "";
            // build query with terms and value
            for (int i = 0; i < fieldNames.length; i++) {
                if (q.length() > 0) {
                    q += " OR ";
                }
                q += fieldNames[i] + "=" + searchValues[i];
            }

            try {
                // A query that fails to parse gives no criteria, so no count is reported.
                msc.parse(q, authenticable.getMediaCollections(), false);
            } catch (InvalidSearchQuery e) {
                e.printStackTrace();
                return null;
            }

            // get collections and all media fields. Set value to msc
            msc.setCollectionLimit(SessionManager.getCollectionsInContext(request));
            msc.setMediaFields(insight.getMediaFields(msc.getCollectionLimit()));
            msc.setW4FilteredSearch(false);
            return msc;
        }

        return null;
    }

    /**
     * Builds IIIF Manifest URL from query param
     * 
     * @param request
     */
    private String buildManifestUrl(HttpServletRequest request) {
        String baseUrl = ParameterManager.getWebAppServletContext(request);
        String iiifBaseUrl = baseUrl + "/iiif/";
        StringBuilder queryStr = null;

        int offset = ParameterManager.getOffset(request, 0);
        int batchSize = ParameterManager.getBatchSize(request, 10);
        String query = ParameterManager.getQuery(request);
        String sort = ParameterManager.getSort(request);

        // if groupId is requested, then return the group collection url instead of saving a manifest
        int groupId = ParameterManager.getMediaGroupId(request, -1);
        // A group request returns the group's IIIF collection URL and saves no manifest.
        if (groupId > 0) {
            return iiifBaseUrl + "collection/g/" + groupId;
        }

        // build manifest source url for search from query
        String sourceUrl = baseUrl + "/view/" + ((StringUtils.isEmpty(query)) ? "all" : "search");

        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.os.toString(), offset);
        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.pgs.toString(), batchSize);
        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.q.toString(), query);
        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.sort.toString(), sort);

        // get associated collections and use default
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> mcs = authenticable.getMediaCollections();

        if (ParameterManager.getLimitCollections(request) != null
                && ParameterManager.getLimitCollections(request).length() > 0) {
            mcs = getSelectedCollections(authenticable.getMediaCollections(),
                    ParameterManager.getLimitCollections(request));
        } else if (SessionManager.getCollectionsInContext(request).size() > 0) {
            mcs = SessionManager.getCollectionsInContext(request);
        }

        // create a cic string so that IIIF endpoint can authorize access
        String cic = "";
        for (MediaCollection mc : mcs) {
            if (cic.length() != 0) {
                cic += ",";
            }
            cic += mc.getAbbreviatedName();
        }
        // append collections as part of base url for tracking purposes
        sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.cic.toString(), cic);

        // append query string as well so that manifest does not have to query again to restore application state
        if (query != null) {
            queryStr = new StringBuilder(query.trim());
        } else {
            queryStr = new StringBuilder();
        }

        if (StringUtils.isNotEmpty(cic)) {
            // The query is stored with the collections appended. For example, dog with cic A,B is
            // stored as "dog LIMIT:A,B", and an empty query as " LIMIT:A,B".
            queryStr.append(" LIMIT:").append(cic);
        }

        // Every call that gets here saves a manifest.
        MediaManifest manifest = insight.saveManifest(iiifBaseUrl, sourceUrl, authenticable.getId(), queryStr.toString(), null);

        // Null when the facade returned no manifest.
        return manifest == null ? null : manifest.getManifestUrl();
    }

    /**
     * Utility method to get the media ids that belong to a media group and are in the allowed collections
     *
     * @param mediaGroup
     * @param offset
     * @param pageSize
     * @param authenticable
     * @return
     */
    private List<String> getMediaGroupItems(MediaGroup mediaGroup, int offset, int pageSize, Authenticable authenticable) {

        List<String> midList = mediaGroup.getMediaIds();
        List<String> toReturn = new ArrayList<>();

        List<MediaCollection> allowedCollections = authenticable.getMediaCollections();

        int thisOffset = 0;
        for (String mid : midList) {
            String cid = InsightCoreUtils.getCollectionIdFromLunaMediaId(mid);
            List<MediaCollection> mcs = MediaCollectionUtils.getSelectedCollections(allowedCollections, cid);
            if (mcs.size() == 1) {

                if (thisOffset < offset) {
                    // skip until beyond offset
                    thisOffset++;
                } else {
                    toReturn.add(mid);

                    if (toReturn.size() == pageSize) {
                        // got the required number of mids
                        break;
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Media search shared by {@link #handleMediaSearch(HttpServletRequest, HttpServletResponse)} and
     * {@link #handleViewerApiSearch(HttpServletRequest, HttpServletResponse)}
     * 
     * @param request
     * @param meta
     * @param mv
     * @return
     */
    private List<MediaResult> doMediaSearch(HttpServletRequest request, HashMap<String, String> meta, ModelAndView mv,
            boolean isW4FilteredSearch, boolean isIncludeAllSolrFields, HashMap<String, Object> data) {

        List<MediaResult> toReturn = new ArrayList<MediaResult>();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        MediaSearchResult sr = null;

        String query = ParameterManager.getQuery(request);
        int groupId = ParameterManager.getMediaGroupId(request, -1);

        int offset = ParameterManager.getOffset(request, 0);
        int pageSize = ParameterManager.getBatchSize(request, 10);
        boolean random = Boolean.parseBoolean(request.getParameter("random"));
        String res = ParameterManager.getResolutionSize(request);
        int categoryId = ParameterManager.getCategory(request);
        String whoList = ParameterManager.getWho(request);
        String whatList = ParameterManager.getWhat(request);
        String whereList = ParameterManager.getWhere(request);
        String whenList = ParameterManager.getWhen(request);

        // MSC: Check for valid resolution
        // Assumption 0 => Thumbnail / 1 => High Resolution / 2 => Full Quality
        if (res != null && Integer.valueOf(res) >= 0 && Integer.valueOf(res) <= 2) {
            SessionManager.setResolutionSize(request, Integer.valueOf(res));
        }

        meta.put("offset", Integer.toString(offset));
        meta.put("pageSize", Integer.toString(pageSize));
        meta.put("random", Boolean.toString(random));

        // retrieve the collections associated with the logged in user
        List<MediaCollection> lc = authenticable.getMediaCollections();

        // Collection precedence: the cic parameter first, then the session context (only when no
        // group is requested), otherwise every collection of the authenticated entity.
        if (ParameterManager.getLimitCollections(request) != null
                && ParameterManager.getLimitCollections(request).length() > 0) {
            lc = getSelectedCollections(authenticable.getMediaCollections(),
                    ParameterManager.getLimitCollections(request));
        } else if (SessionManager.getCollectionsInContext(request).size() > 0 && groupId < 0) {
            lc = SessionManager.getCollectionsInContext(request);
        }

        mv.addObject("collections", lc);

        boolean isMyMedia = Boolean.valueOf(request.getParameter("myMedia"));

        // Start media search begin part
        MediaSearchCriteria searchCriteria = null;

        searchCriteria = new MediaSearchCriteria();
        searchCriteria.setAuthenticable(authenticable);

        String fullTextSearch =
                ParameterManager.getFullTextSearch(request);

        String mid = ParameterManager.getMediaId(request);

        // comma separated values, commas inside double quotes are kept
        if(StringUtils.isNotBlank(whoList)) {
            // Splits only on commas followed by an even number of double quotes, that is, commas
            // outside quotes. The -1 limit keeps trailing empty entries. For example, a,"b,c"
            // gives a and "b,c", and unwrap then yields b,c. Each entry becomes its own EQUALS
            // value joined with AND.
            String whos[] = whoList.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            for(String s : whos){
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHO,
                        new SearchStringValue(org.apache.commons.lang3.StringUtils.unwrap(s, "\"")),
                        SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }

        if(StringUtils.isNotBlank(whatList)) {
            String whats[] = whatList.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            for(String s : whats){
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHAT,
                        new SearchStringValue(org.apache.commons.lang3.StringUtils.unwrap(s, "\"")),
                        SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }

        if(StringUtils.isNotBlank(whereList)) {
            String wheres[] = whereList.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            for(String s : wheres){
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHERE,
                        new SearchStringValue(org.apache.commons.lang3.StringUtils.unwrap(s, "\"")),
                        SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }

        if(StringUtils.isNotBlank(whenList)) {
            String whens[] = whenList.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            for(String s : whens){
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHEN,
                        new SearchStringValue(org.apache.commons.lang3.StringUtils.unwrap(s, "\"")),
                        SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }

        // Search by group, by user's media, or by query / collections / media id.
        // A group id of 0 or a request with nothing to search returns no results.
        if (groupId > 0) {

            final User user = SessionManager.getUser(request);

            String password = SessionManager.getStoredMediaGroupPassword(request, groupId);
            final MediaGroup mediaGroup = insight.getMediaGroup(groupId, user, password);

            if (mediaGroup != null) {

                // Copied so that the filtering below never alters the group's own id list.
                List<String> mediaIds = new ArrayList<>();
                mediaIds.addAll(mediaGroup.getMediaIds());
                this.removeUnallowedMedia(mediaIds, lc);

                meta.put("groupId", Integer.toString(groupId));
                meta.put("groupName", mediaGroup.getDisplayName());
                meta.put("groupDescription", mediaGroup.getDescription());

                List<MediaResult> results = null;
                if (random) {
                    if (isLuna7) {
                        sr = insight.mediaSearchResultByGroupAllCollections(
                                SessionManager.getAuthenticatedEntity(request), mediaGroup);
                        results = sr.getResults();
                    } else { // Luna 6
                        results = new ArrayList<MediaResult>();
                        results.addAll(insight.findMediaByGroupAllCollections(
                                SessionManager.getAuthenticatedEntity(request), mediaGroup));
                        sr = new MediaSearchResult(results);
                    }
                    long totalNumberOfResults = sr.getTotalNumberOfResults();

                    meta.put("totalNumberOfResults", Long.toString(totalNumberOfResults));
                    for (int i = 0; i < pageSize && !sr.getResults().isEmpty(); i++) {
                        // Each pick is a uniform index in [0, total), drawn independently, so one
                        // media can appear more than once in a page. For example, a total of 40
                        // gives indices 0 to 39.
                        int num = (int) Math.floor((Math.random() * totalNumberOfResults));
                        toReturn.add(sr.getResults().get(num));
                    }

                } else {

                    long total = -1;
                    // An offset at or past the group size returns an empty list, and
                    // totalNumberOfResults is not put into meta.
                    if (offset < mediaIds.size()) {

                        if (isLuna7) {
                            // Range 0, -1 loads the whole group; the loop below trims it to the
                            // current page.
                            sr = insight.mediaSearchByGroupAllCollections(
                                    SessionManager.getAuthenticatedEntity(request), mediaGroup, 0, -1);
                        } else { // Luna 6
                            results = new ArrayList<MediaResult>();
                            results.addAll(insight.findMediaByGroupAllCollections(
                                    SessionManager.getAuthenticatedEntity(request), mediaGroup));
                            sr = new MediaSearchResult(results);
                        }

                        // This runs before the page is cut, so offsets count only ids that
                        // survived the index check.
                        this.removeMediaNotInIndex(mediaIds, sr.getResults());

                        // extract only the relevant media ids for this offset
                        List<String> idList = mediaIds.subList(Math.min(offset, mediaIds.size()), Math.min((offset + pageSize), mediaIds.size()));

                        Iterator<MediaResult> ri = sr.getResults().iterator();
                        while (ri.hasNext()) {
                            MediaResult result = ri.next();
                            if (idList.contains(String.valueOf(result.getIdentity())) == false) {
                                ri.remove();
                            }
                        }

                        if (mediaGroup != null && mediaGroup.getMediaIds() != null) {
                            total = sr.getTotalNumberOfResults();
                        }

                        // collect the ids of media in the default collection
                        String id = null;
                        List<String> myMediaIdList = null;
                        for (int i = 0, n = idList.size(); i < n; i++) {
                            id = idList.get(i);

                            // Non-numeric ids in the DEFAULT~0~0 collection are collected here and
                            // fetched from the external library in one call.
                            if (NumberUtils.isNumber(id) == false
                                    && "DEFAULT~0~0".equals(
                                            InsightCoreUtils.getCollectionIdFromLunaMediaId(id)) == true) {

                                // add to special my media list to be retrieved in one db call for performance reasons
                                if (myMediaIdList == null) {
                                    myMediaIdList = new ArrayList<String>();
                                }

                                myMediaIdList.add(id);
                            }
                        }

                        if (myMediaIdList != null) {
                            // The cache lives on the controller instance, which serves every
                            // request, so the URL built by the first request is reused by all
                            // later ones.
                            if (this.lunaLibraryUrl == null) {
                                this.lunaLibraryUrl =
                                        InsightWebUtils.constructLibraryUrl(request);
                            }

                            if (sr == null) {
                                sr = new MediaSearchResult();
                            }

                            List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user != null ? user.getId() : 0,
                                    lunaLibraryUrl, true);

                            if (myMediaList != null) {
                                for (ExternalMedia media : myMediaList) {
                                    // Each external item is inserted at its position in idList, so
                                    // it keeps its group order among the index results. A position
                                    // past the current end is appended instead.
                                    int mediaIndex = idList.indexOf(media.getObjectId().toString()); // objectId is Media
                                                                                                     // ID
                                    if (mediaIndex < sr.getResults().size()) {
                                        sr.getResults().add(mediaIndex, media);
                                    } else {
                                        sr.getResults().add(media);
                                    }
                                }
                            }
                        }

                        toReturn = sr.getResults();
                        // When the index reports no positive total, the size of this page is
                        // reported instead.
                        meta.put("totalNumberOfResults",
                                total > 0 ? String.valueOf(total) : String.valueOf(toReturn.size()));

                    }
                }

                mv.addObject("iiifUrl", buildManifestUrl(request));
            }

        } else if (isMyMedia) {

            final User user = SessionManager.getUser(request);

            // single call to the external library service
            if (user != null) {
                List<ExternalMedia> results = insight.getExternalMediaByUser(user.getId(),
                        InsightWebUtils.constructLibraryUrl(request), pageSize, offset);

                toReturn.addAll(results);
            }
        } else if ((StringUtils.isNotEmpty(query) || CollectionUtils.isNotEmpty(lc)
                || (searchCriteria != null && searchCriteria.getSearchFieldValues() != null)) && groupId < 0) {
            try {
                if (StringUtils.isNotEmpty(query)) {

                    // if user is searching a category, append the collections of that category as a limit
                    // to the query. Only a single category is searched.
                    if (categoryId > 0) {
                        // store categoryId to session for view display purpose
                        SessionManager.setCategoryId(request, categoryId);

                        List<MediaCollection> collInCategory = insight.getCollectionsByCategory(authenticable, categoryId);

                        String limit = "";
                        for (MediaCollection mc : collInCategory) {
                            if (StringUtils.isNotEmpty(limit)) {
                                limit += ",";
                            }

                            limit += mc.getId();
                        }

                        // The ids of the category's collections are joined with commas and added
                        // to the query as a limit.
                        query = InsightCoreUtils.addLimitToQuery(query, limit);

                    }

                    // full text search of a single term searches both the simple and the full text search field
                    if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {
                        List<String> terms = searchCriteria.parseTerms(query);

                        if (terms.size() == 1) {
                            // A single term is widened to both fields. For example, ship becomes
                            // "simpleSearchField|ship OR fullTextSearchField|ship".
                            query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;
                        }
                    }

                    searchCriteria.parse(query, authenticable.getMediaCollections(), false);

                    if (CollectionUtils.isNotEmpty(lc)) {
                        searchCriteria.setCollectionLimit(lc);
                    } else {
                        searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
                    }
                    if (!isW4FilteredSearch) {
                        searchCriteria.setW4FilteredSearch(false); // do not filter out W4 fields
                    }

                    // sync the collection context with the session
                    SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
                } else if ((mid != null && mid.length() > 0)) { // search by mid
                    ArrayList<String> mids = new ArrayList<String>();
                    if (mid.indexOf(":") != -1) {
                        // Everything from the first ':' on is dropped, so abc:2 searches abc.
                        mid = mid.substring(0, mid.indexOf(":"));
                    }

                    mids.add(mid);

                    // check collection based on mid
                    searchCriteria.findSpecificMedia(mids, lc);
                } else {

                    // limit by collection with wildcard search
                    searchCriteria.findAllMedia(lc);
                }

                // Sorting, facets and media fields are applied only after the query, mid or
                // wildcard criteria is complete.
                searchCriteria = this.handleCommonSearchSetup(request, searchCriteria);

                // With random set, this first search only supplies the total count, and its
                // results are replaced by findMediaRandomized below.
                sr = insight.findMedia(searchCriteria, random ? 0 : offset, pageSize, isIncludeAllSolrFields);
                long totalNumberOfResults = (sr == null) ? 0 : sr.getTotalNumberOfResults();

                meta.put("totalNumberOfResults", Long.toString(totalNumberOfResults));
                meta.put("searchDescription", searchCriteria.getDescription());
                meta.put("offset", Integer.toString(offset));
                meta.put("pageSize", Integer.toString(pageSize));
                meta.put("random", Boolean.toString(random));

                if (random) {
                    sr = insight.findMediaRandomized(searchCriteria, pageSize);

                    if (sr != null) {
                        toReturn = sr.getResults();
                    }

                } else {

                    if (sr != null) {
                        Iterator<MediaResult> it = sr.getResults().iterator();
                        while (it.hasNext()) {
                            MediaResult m = it.next();
                            toReturn.add(m);
                        }
                    }

                    // IIIF Manifest - build in separate method
                    try {
                        // A manifest failure is logged and the search results are still returned.
                        mv.addObject("iiifUrl", buildManifestUrl(request));
                    } catch (Exception e) {
                        logger.error("Error in building manifest", e);
                    }
                }
            } catch (InvalidSearchQuery e) {
                // an invalid query yields no results
            }
        }

        // lets the Viewer API access the search results data directly
        if (data != null) {
            // sr is stored even when null; handleViewerApiSearch reads it to decide whether to
            // compute facets.
            data.put("mediaResult", sr);
        }

        return toReturn;

    }

    /**
     * Removes mediaIds that are not allowed based on their containing collection
     */
    private void removeUnallowedMedia(List<String> mediaIds, List<MediaCollection> mcs) {
        Iterator<String> i = mediaIds.iterator();
        while (i.hasNext()) {
            String mid = i.next();
            // Ids in the DEFAULT~0~0 collection and all-digit ids are always kept; other ids stay
            // only if their collection is among mcs.
            if (!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid))
                    && !NumberUtils.isDigits(mid) && !InsightWebUtils.isMediaInCollections(mid, mcs)) {
                i.remove();
            }
        }
    }

    private void removeMediaNotInIndex(List<String> mediaIds, List<MediaResult> results) {

        // A null list on either side leaves mediaIds unchanged.
        if(mediaIds == null || results == null)
            return;

        List<String> resultIds = new ArrayList<String>();
        Iterator<MediaResult> i = results.iterator();
        Iterator<String> j = mediaIds.iterator();
        while (i.hasNext()) {
            MediaResult r = i.next();
            resultIds.add(String.valueOf(r.getIdentity()));
        }

        while (j.hasNext()) {
            String mid = j.next();

            // default collection and numeric ids are kept even when not in the index
            if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid))
                    && !NumberUtils.isDigits(mid) &&!resultIds.contains(mid)) {
                j.remove();
            }
        }

    }

    private List<Object> getJsonListFromAnnotationResult(AnnotationSearchResult asr, HttpServletRequest request ) {
        if (asr != null && asr.getResults().size() > 0) {
            List<AnnotationResult> annotResults = asr.getResults();
            List<Object> annotResultJson = new ArrayList<Object>();
            for (final AnnotationResult r : annotResults) {
                final Map<String, String> item = new HashMap<String, String>();
                // Built again for every result, though it depends only on the request.
                final String domain = request.getRequestURL().substring(0,
                        request.getRequestURL().indexOf(request.getRequestURI()));
                            final String detailUrl =
                                    InsightWebUtils.constructDetailUrl(domain, request.getContextPath() + request.getServletPath(),
                                            WebMessageManager.getMessage(MessageManager.MessageKeys.VIEW_DETAIL_URL, request),
                                            r.getMediaId(), r.getDisplayName(), "");
                    item.put("detailUrl", detailUrl);
                item.put("title", r.getDisplayName());
                // Both title and annotation carry the display name.
                item.put("annotation", r.getDisplayName());

                // The region is x,y,width,height, for example 10,20,100,50.
                item.put("xywh", r.getxPos() + "," + r.getyPos() + "," + r.getfWidth() + "," + r.getfHeight());
                item.put("mediaId", r.getMediaId());
                item.put("xPos", String.valueOf(r.getxPos()));
                item.put("yPos", String.valueOf(r.getyPos()));
                item.put("fWidth", String.valueOf(r.getfWidth()));
                item.put("fHeight", String.valueOf(r.getfHeight()));
                item.put("imgWidth", String.valueOf(r.getImgWidth()));
                item.put("imgHeight", String.valueOf(r.getImgHeight()));
                item.put("annotId", String.valueOf(r.getIdentity()));    // annotation index CATALOG ID
                item.put("centroid", String.valueOf(r.getCentroid())); // centroid XY

                annotResultJson.add(item);

            }
            return annotResultJson;
        }
        // Null rather than an empty list when there are no results; callers check for it.
        return null;
    }

    /**
     * A Media Field value comparator.
     */
    private static Comparator fieldValueDisplayOrderComparator = new Comparator() {

        @Override
        public int compare(Object f1, Object f2) {

            final int d1 = ((MediaFieldValue) f1).getField().getDisplayOrder();
            final int d2 = ((MediaFieldValue) f2).getField().getDisplayOrder();
            // Orders ascending by display order and compares without subtraction, so extreme int
            // values cannot overflow.
            return (d1 < d2) ? -1 : ((d1 == d2) ? 0 : 1);
        } // End compare()

    }; // End fieldValueDisplayOrderComparator


}
