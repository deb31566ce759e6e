/*
 * Builds the Spring MVC models for thumbnail pages: browse-all, single collection, search (catalog
 * or annotation), media groups, the user's own media and export lists, plus a few small fragments.
 * Each handler turns request parameters and session data into a MediaSearchCriteria. It then hands
 * the criteria to constructThumbnailModelAndView or constructAnnotationView, which run the search
 * through the InsightFacade, slice results with PagedResults and fill the model. populateModelView
 * adds the shared title, collection metadata and the user's groups. checkForAlternateParentView
 * can swap any view name for an RSS or widget view. Session state (collections in context, page
 * size, annotation view choice, collapse states) links successive requests, and lunaLibraryUrl is
 * cached in the instance across requests.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.AnnotationSearchFieldValue;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationGroupResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchResult;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.ParameterManager.ParamNames;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.insight.web.utils.JwtDecoder;

import io.jsonwebtoken.Claims;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.view.RedirectView;

/**
 * One instance serves every request. Apart from lunaLibraryUrl, which handlers fill in on first
 * need, fields are written only by the setters and are only read while handling.
 */
public class ThumbnailViewController extends MultiActionController {

	protected Log log = LogFactory.getLog(getClass());
	
	/**
	 * When set, it is given to each search criteria built in handleSearchView and to the cloned
	 * catalog criteria in constructAnnotationView; when null those criteria get none.
	 */
	protected MessageSource messageSource;

	/**
	 * Logical view names returned in the ModelAndView; several can be replaced through setters,
	 * and checkForAlternateParentView may still swap them for the RSS or widget views.
	 */
	private String thumbnailView = "thumbnailView";

	private String groupThumbnailView = "groupThumbnailView";

	private String searchThumbnailView = "searchThumbnailView";

	private String collectionThumbnailView = "collectionThumbnailView";

	private String mediaSummaryView = "mediaSummaryView";

	private String mediaExportView = "mediaExportView";

	private String fetchMediaView = "fetchMediaView";

	private String myMediaThumbnailView = "myMediaThumbnailView";

	/**
	 * Stays null until a setter provides it or a group or my-media request builds it from that
	 * request; after that every request reuses the same value.
	 */
	private String lunaLibraryUrl = null;

	private String rssView = "rssView";

	private String tickerView = "tickerView";

	private String simpleView = "simpleView";

	/**
	 * Passed to the facet access check, which may return a view based on it instead of the search
	 * page.
	 */
	private String loginView = "loginView";

	/**
	 * Used when the session's annotation view is anything but 1; constructAnnotationView takes the
	 * non-marker branch for it.
	 */
	private String annotationFragmentView = "annotationFragmentView";

	/**
	 * Chosen when the session's annotation view is 1; constructAnnotationView compares the view
	 * name to this field to enter the marker branch.
	 */
	private String annotationMarkerView = "annotationMarkerView";

	/**
	 * Result count requested by the export search, which always starts at offset 0.
	 */
	private int maximumExportedMedia = 200;

	/**
	 * First argument to each PagedResults built here, together with the page size.
	 */
	private int maximumNumberOfPages = 5;

	/**
	 * Upper bound on the session page size in constructThumbnailModelAndView and
	 * constructAnnotationView; the group and my-media pages read the page size directly and do not
	 * apply it.
	 */
	private int maximumItemsPerPage = 250;

	private InsightFacade insight;
	
	/**
	 * When true, group pages load group media with mediaSearchResultByGroupAllCollections; when
	 * false with findMediaByGroupAllCollections, wrapped in a new MediaSearchResult.
	 */
	protected boolean isLuna7 = true;

	/**
	 * Passed as the last argument of findMediaByAnnotation in the single-term marker search.
	 */
	protected boolean useAnnoParentMediaDoc = false;

	/**
	 * Sort parameter value that switches the thumbnail search to findMediaRandomized, which gets
	 * the page size but no offset.
	 */
	private static final String RANDOM = "_random";

	/**
	 * Lists all media of the collections in context, narrowed by an optional query. An
	 * InvalidSearchQuery from findAllMedia is swallowed and one from parsing is only logged, so
	 * the page is still built from whatever the criteria holds at that point.
	 */
	public ModelAndView handleViewAll(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		MessageKeys errorMessageKey = null;
		String title = WebMessageManager.getMessage(MessageKeys.BROWSE_ALL_TITLE, request);
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		searchCriteria.setAuthenticable(authenticable);
		
		try {

			// Each collection in context gets its media fields loaded before findAllMedia builds
			// the criteria from the list.
			List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
			for (MediaCollection mc : mcs) {
				mc.setMediaFields(insight.getMediaFields(mc));
				logger.debug("Collection in context: " + (mc == null ? "null" : mc.getId()));
			}
			logger.debug("mcs count: " + (mcs == null ? "null" : mcs.size()));

			// If this throws, the catch below leaves the criteria as it was and the request
			// carries on.
			searchCriteria.findAllMedia(mcs);

		} catch (InvalidSearchQuery isq) {

		}

		try {
			String query = ParameterManager.getQuery(request);
			// The query is parsed against the entity's own collections; a blank query skips
			// parsing, so the criteria keeps matching all media in context.
			if (StringUtils.isNotBlank(query)) {
				searchCriteria.parse(query, authenticable.getMediaCollections(), false);
			}
			List<MediaCollection> lc = searchCriteria.getCollectionLimit();
			// With exactly one collection limit the fields are set here; a null, empty or
			// multi-collection limit falls to the null check below, which calls the same lookup
			// with the whole list.
			if (lc != null && lc.size() == 1) {
				searchCriteria.setMediaFields(insight.getMediaFields(lc));
			}

			if (searchCriteria.getMediaFields() == null) {

				List<MediaField> mediaFields = insight.getMediaFields(lc);

				searchCriteria.setMediaFields(mediaFields);
			}

			// Runs only after the field list is set and sits in the same try, so a query parse
			// failure skips it.
			searchCriteria.parseCustomFacetValues();

		} catch (InvalidSearchQuery e) {

			logger.error("Invalid search query", e);
		}

		// Facet selections from the request are added here and added again inside
		// constructThumbnailModelAndView.
		MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);

		// A non-null view from the access check replaces the whole page, for example with
		// loginView; null means the search page is built.
		if (searchCriteria.isW4FilteredSearch()) {
			ModelAndView modelAndView = InsightWebUtils.handleFacetsAccessRestriction(request, authenticable, insight, loginView, logger);
			if (modelAndView != null)
				return modelAndView;
		}

		// The one-argument overload picks annotationFragmentView for annotation searches and
		// otherwise thumbnailView or its alternate.
		ModelAndView mv = constructThumbnailModelAndView(searchCriteria, request, response);

		populateModelView(mv, title, request);

		mv.addObject("thumbnailViewUrlKey", "link.view.all.url");
		mv.addObject("viewAll", true);
		mv.addObject("showShareIIIFLink", true);
		if (errorMessageKey != null) {
			mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
		}
		return mv;
	}

	/**
	 * Swaps the view only when the request asks for the blank template: mode=rss wins first and
	 * also sets the Atom content type, then widgetFormat simple, then ticker. Example: blank
	 * template with mode=rss and widgetFormat=simple gives rssView. Applying it again to its own
	 * result gives the same view, which matters because constructThumbnailModelAndView calls it on
	 * names that already passed through here.
	 */
	public String checkForAlternateParentView(HttpServletRequest request, final String mode, HttpServletResponse response) {

		if (ParameterManager.isBlankTemplate(request)) {
			if (request.getParameter("mode") != null && request.getParameter("mode").equals("rss")) {
				response.setContentType("application/atom+xml");
				return rssView;
			} else if (request.getParameter("widgetFormat") != null && request.getParameter("widgetFormat").equals("simple")) {
				return simpleView;
			} else if (request.getParameter("widgetFormat") != null && request.getParameter("widgetFormat").equals("ticker")) {
				return tickerView;
			}
		}

		return mode;
	}

	/**
	 * Shows all media of the requested collection. A collection that the parameter lookup cannot
	 * return raises AuthenticationFailureException at once.
	 */
	public ModelAndView handleViewCollection(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		MessageKeys errorMessageKey = null;
		MediaCollection mc = ParameterManager.getMediaCollection(request);
		if (mc == null)
			throw new AuthenticationFailureException("Error: access is denied to view this collection.");
		String title = "";
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		searchCriteria.setAuthenticable(authenticable);
		try {
			// The title and the session's collections in context change only if findAllMedia
			// succeeds; on InvalidSearchQuery the title stays empty and the context keeps its
			// previous collections.
			searchCriteria.findAllMedia(mc);

			title = mc.getCollectionName();
			SessionManager.setCollectionsInContext(request, mc);
		} catch (InvalidSearchQuery isq) {

		}

		// The view name passes through checkForAlternateParentView here and once more inside the
		// overload.
		ModelAndView mv = constructThumbnailModelAndView(checkForAlternateParentView(request, collectionThumbnailView, response), searchCriteria,
				request, response);
		populateModelView(mv, title, request);
		mv.addObject("mediaCollection", mc);
		mv.addObject("collectionName", mc.getAbbreviatedName());
		mv.addObject("thumbnailViewUrlKey", "link.view.collection.url");
		if (errorMessageKey != null) {
			mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
		}
		return mv;
	}

	/**
	 * Loads one media by the id parameter for the authenticated entity and exposes its summary
	 * field values as "object", rendered with recursion depth 4. On DataAccessException the view
	 * is returned without those objects.
	 */
	public ModelAndView handleMediaSummary(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, mediaSummaryView, response));
		try {
			String mediaId = ParameterManager.getMediaId(request);
			MediaResult mr = insight.findMedia(mediaId, SessionManager.getAuthenticatedEntity(request));
			List<MediaFieldValue> list = mr.getSummaryFieldValues();

			mv.addObject("recurse", 4);
			mv.addObject("object", list);
		} catch (DataAccessException e) {

		}
		return mv;
	}

	/**
	 * Stores a collapsible container state in the session and returns the summary view with an
	 * empty model. ccType "2" and "3" have separate session slots; any other type changes nothing.
	 * Example for type 2: stored 1 and ccState=0 stores 0, stored 1 and no ccState keeps 1.
	 */
	public ModelAndView handleSetCollapsibleContainerState(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, mediaSummaryView, response));
		String ccType = request.getParameter("ccType");
		String ccState = request.getParameter("ccState");
		if (ccType == null) {
			// A missing type is treated as the two-state type.
			ccType = "2";
		}
		if (ccType.equalsIgnoreCase("2")) {
			Object currState = SessionManager.getCollapseStateForTwoState(request);
			// no collapse state stored yet: start from state 1
			if (currState == null) {
				SessionManager.setCollapseStateForTwoState(request, 1);
			} 
			else 
			{ 
				// For the two-state type, a given ccState is stored; without one, the stored value
				// is kept.
				SessionManager.setCollapseStateForTwoState(request, Integer.parseInt(ccState != null ? ccState : currState.toString()));
			}
		} else if (ccType.equalsIgnoreCase("3")) {
			// As with the two-state type, the first call stores 1 and ignores any ccState sent
			// with it; later calls store ccState parsed as an integer.
			Object currState = SessionManager.getCollapseStateForThreeState(request);
			// no collapse state stored yet: start from state 1
			if (currState == null) {
				SessionManager.setCollapseStateForThreeState(request, 1);
			} 
			else 
			{ 
				SessionManager.setCollapseStateForThreeState(request, Integer.parseInt(ccState));
			}
		}
		
		return mv;
	}

	/**
	 * Main search entry. It builds the criteria from the query, an optional token and the
	 * search-mode checkboxes, parses it, fixes its collection limit and fields, and stores that
	 * limit as the session's collections in context. It then builds an annotation view or a
	 * thumbnail view and sets the checkbox states and titles in the model.
	 */
	public ModelAndView handleSearchView(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		MessageKeys errorMessageKey = null;
		String query = ParameterManager.getQuery(request);
		
		String fullTextSearchChecked = "";
		String dateRangeSearchChecked = "";
		String annotSearchChecked = "";
		String dateRangeStart = null;
		String dateRangeEnd = null;

		String fullTextSearch = ParameterManager.getFullTextSearch(request);
		String dateRangeSearch = ParameterManager.getDateRangeSearch(request);
		String annotSearch = ParameterManager.getAnnotationSearch(request);

		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

		searchCriteria.setAuthenticable(authenticable);

		// When a token parameter is present, its claims supply a prompt, an answer ("a") and a
		// list of media ids ("mid"); a non-empty id list restricts the search to those media. Any
		// exception while decoding or reading claims is only logged and the search continues;
		// prompt and answer read before the failure stay set.
		String jjwt = request.getParameter(ParamNames.token.toString());
		String prompt = null;
		String answer = null;
		
		  if (StringUtils.isNotEmpty(jjwt)) {
	            try {
	                Claims claims = JwtDecoder.decodeToken(jjwt);
	                System.out.println(claims);

	                prompt = (String) claims.get("prompt");
	                answer = (String) claims.get("a");
	                List mediaIdList = claims.get("mid", List.class);
	                if (!mediaIdList.isEmpty()) {
	                    searchCriteria.setSpecificMediaIds(mediaIdList);
	                }
	            } catch (Exception e) {
	                 logger.error(e);
	            }
	        }
		
		
		if (messageSource != null) { 
			searchCriteria.setMessageSource(messageSource);
			}
		
		if (query != null) {
			query = query.trim();
		}
		// Only one mode applies, checked in this order: annotation, full text, date range. Full
		// text rewrites the query only when it parses to a single term: a converted term Q becomes
		// "simpleSearchField|Q OR fullTextSearchField|Q". Date range replaces the typed query,
		// e.g. start 1900 and end 1950 give "defaultDateField=1900...1950".
		if (ParamNames.annotSearch.toString().equals(annotSearch)) {
			annotSearchChecked = "checked";
			searchCriteria.setAnnotationSearch(true);
		} else if (ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {
			fullTextSearchChecked = "checked";
			List<String> terms = searchCriteria.parseTerms(query);
			if (terms.size() == 1) {
				query = InsightCoreUtils.createCatalogDataFullTextQuery(query);
				query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;
			}
		} else if (ParamNames.dateRangeSearch.toString().equals(dateRangeSearch)) {
			dateRangeSearchChecked = "checked";
			dateRangeStart = ParameterManager.getDateRangeStart(request);
			dateRangeEnd = ParameterManager.getDateRangeEnd(request);
			query = dateRangeStart + "..." + dateRangeEnd;
			query = "defaultDateField=" + query.trim();

		}

		try {					
			searchCriteria.parse(query, authenticable.getMediaCollections(), false);  // we need the mediaCollections before we process the query
			
			if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
				searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));  // if query doesnt have col: limit search to mediacollectins in context
			}

			// With exactly one collection limit the fields are set here; any other limit is
			// handled by the null check below with the same lookup on the whole list.
			List<MediaCollection> lc = searchCriteria.getCollectionLimit();
			if (lc != null && lc.size() == 1) {
				searchCriteria.setMediaFields(insight.getMediaFields(lc));
			}

			if (searchCriteria.getMediaFields() == null) {

				List<MediaField> mediaFields = insight.getMediaFields(lc);

				searchCriteria.setMediaFields(mediaFields);

			}

			searchCriteria.parseCustomFacetValues();

			// Reached only when parsing succeeded, so a failed query leaves the previous
			// collections in context; populateModelView, the sort-field defaults and the canonical
			// address read this session value later.
			SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
		} catch (InvalidSearchQuery e) {

			// The message is chosen by whether the authenticated entity's collection list is
			// non-null, not by the parse error itself.
			if (authenticable.getMediaCollections() != null) {
				errorMessageKey = MessageKeys.NO_MEDIA_COLLECTION_ERROR;
			} else {
				errorMessageKey = MessageKeys.INVALID_QUERY_ERROR;
			}
			
		}

		MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);

		if (searchCriteria.isW4FilteredSearch()) {
			ModelAndView modelAndView = InsightWebUtils.handleFacetsAccessRestriction(request, authenticable, insight, loginView, logger);
			if (modelAndView != null)
				return modelAndView;
		}

		ModelAndView mv = null;

		// An annotView parameter of 0 or 1 is stored in the session; any other value keeps the
		// stored choice, so the marker or fragment view persists across later searches. Stored 1
		// selects markers.
		if (searchCriteria.isAnnotationSearch()) {
			int requestedView = ParameterManager.getAnnotView(request);
			if (requestedView == 0 || requestedView == 1) {
				SessionManager.setAnnotView(request, requestedView);
			}
			if (SessionManager.getAnnotView(request) == 1) {
				mv = constructAnnotationView(annotationMarkerView, searchCriteria, request, response);
			} else {
				mv = constructAnnotationView(annotationFragmentView, searchCriteria, request, response);
			}
		} else {
			// In this branch the criteria is not an annotation search, so the view is
			// searchThumbnailView or its alternate.
			mv = constructThumbnailModelAndView(searchCriteria.isAnnotationSearch() ? annotationFragmentView : checkForAlternateParentView(request,
					searchThumbnailView, response), searchCriteria, request, response);
		}

		// The description is read after the view is built, so for annotation searches it already
		// includes any catalog part appended by constructAnnotationView.
		populateModelView(mv, searchCriteria.getDescription(), request);

		mv.addObject("thumbnailViewUrlKey", "link.view.search.url");
		mv.addObject("fullTextSearchChecked", fullTextSearchChecked);
		mv.addObject("annotSearchChecked", annotSearchChecked);
		mv.addObject("dateRangeSearchChecked", dateRangeSearchChecked);
		mv.addObject("showShareIIIFLink", true);
		if (dateRangeStart != null) {
			mv.addObject("dateRangeStart", dateRangeStart);
		}
		if (dateRangeEnd != null) {
			mv.addObject("dateRangeEnd", dateRangeEnd);
		}
		if (errorMessageKey != null) {
			mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
		}
		// Both token claims must be present; the decoded, sanitized prompt then replaces the title
		// set by populateModelView, and the answer becomes the subheader.
		if (StringUtils.isNotBlank(prompt) && StringUtils.isNotBlank(answer)) {
            mv.addObject("title", UrlUtils.decodeAndSanitize(prompt));
            mv.addObject("subheader", UrlUtils.decodeAndSanitize(answer));
        }
		return mv;
	}

	/**
	 * Adds the title and shared page data. Collection metadata (meta keywords, description,
	 * thumbnail facet label, related item fields) is keyed by the id of the single collection in
	 * context and is added only when exactly one collection is there. Group data is added only
	 * when the authenticated entity is a User; other entities get none.
	 */
	public void populateModelView(ModelAndView mv, String title, HttpServletRequest request) {
		ApplicationConfiguration acp = insight.getApplicationConfiguration();
		mv.addObject("title", title);
		List<MediaCollection> collections = SessionManager.getCollectionsInContext(request);
		if (collections != null && collections.size() == 1) {
			String key = collections.get(0).getId();
			mv.addObject("metaKeywords", acp.getMetaKeywords(key));
			mv.addObject("metaDescription", acp.getMetaDescription(key));
			mv.addObject("thumbnailFacetLabel", acp.getThumbnailFacetLabel(key));
			mv.addObject("relatedItemFields", collections.get(0).getRelatedItemMediaFields());
		}
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		if (authenticable instanceof User) {
			User user = (User) authenticable;

			List<MediaGroup> myGroups = new ArrayList<MediaGroup>();

			myGroups = insight.getMediaGroups(user);
			MediaGroup defaultGroup = insight.getMediaGroup(user.getDefaultGroupId(), user);

			mv.addObject("myGroups", myGroups);
			mv.addObject("user", user);
			mv.addObject("defaultGroup", defaultGroup);
		}

	}
	
	private String formatQuery(String query){
		
		String toReturn = "";
		String[] qList = StringUtils.split(query);
		
		boolean withinQuote = false;
		
		for (int i = 0; i < qList.length; i++) {
			if (qList[i].contains("\"")) {
				withinQuote = !withinQuote;
			}
			if (!withinQuote) {
				if ((i+1) < qList.length) {
					if (qList[i+1].trim().equalsIgnoreCase("and") || qList[i].trim().equalsIgnoreCase("or")) {
						toReturn += " " + qList[i] + " ";
						continue;
					} else {
						toReturn += qList[i] + " ";
						if (!(qList[i].equalsIgnoreCase("and") || qList[i+1].trim().equalsIgnoreCase("or"))) {
							toReturn += " and ";
						}
					}
				} else {
					toReturn += " " + qList[i] + " ";
				}
			} else {
				toReturn += " " + qList[i] + " ";
			}
		}
		
		return toReturn;
	}

	/**
	 * Builds the export list for the current search. Without an authenticated entity allowed to
	 * export, the view is returned with an empty model. A query that fails to parse leaves the
	 * criteria as built so far; if it is then empty, no lists are added.
	 */
	public ModelAndView handleExportSearchMedia(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, mediaExportView, response));

		ArrayList<Media> media = new ArrayList<Media>();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		if (authenticable == null || !authenticable.getCredentials().isExportAllowed())
			return mv;

		String query = ParameterManager.getQuery(request);
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		searchCriteria.setAuthenticable(authenticable);
		try {
			// This parse uses the two-argument form with the session's collections in context,
			// unlike the search page, which parses against the entity's own collections.
			searchCriteria.parse(query, SessionManager.getCollectionsInContext(request));
			searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
			MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);
		} catch (InvalidSearchQuery isq) {
			// Do nothing
		}
		if (!searchCriteria.isEmpty()) {
			MediaSearchResult sr = insight.findMedia(searchCriteria, 0, maximumExportedMedia);
			// Each media (with its field values, written beside it) is exported at the chosen size, at
			// most the largest its collection allows (a public collection without one allows 4); media
			// of other collections are left out.
			List<String> exportUrlList = new ArrayList<String>();
			Credentials credentials = authenticable.getCredentials();
			// A missing or non-numeric size becomes 0 through NumberUtils.toInt. Example: selected
			// 3, collection maximum 2 and five export URLs give index min(min(3, 2), 4) = 2.
			int selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
			for (Media m : insight.getMediaFromSearchResult(sr, authenticable, true)) {
				String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(String.valueOf(m.getIdentity()));
				// Authorized collection ids and their maximum export resolutions are read as
				// parallel lists, matched by index.
				int index = credentials.getAuthorizedCollectionIds().indexOf(collectionId);
				int maxAllowedResolution = index >= 0 ? NumberUtils.toInt(String.valueOf(credentials.getMaxExportResolutions().get(index)))
						: insight.isPublicCollection(collectionId) ? 4 : -1;
				Vector<String> exportUrls = insight.getExportUrls(m);
				// A media is added only together with its URL, so mediaList and exportUrlList stay
				// aligned index for index; a maximum of -1 or an empty URL list leaves the media
				// out of both.
				if (maxAllowedResolution >= 0 && !exportUrls.isEmpty()) {
					media.add(m);
					exportUrlList.add(exportUrls.get(Math.min(Math.min(selectedResolution, maxAllowedResolution), exportUrls.size() - 1)));
				}
			}
			mv.addObject("exportUrlList", exportUrlList);
			mv.addObject("mediaList", media);
			mv.addObject("displayName", "search results");
		}
		return mv;
	}

	/**
	 * Group page: the group model plus the view-all URL key, with sorting hidden because order
	 * follows the group.
	 */
	public ModelAndView handleViewGroup(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ModelAndView mv = constructGroupThumbnailModelAndView(request, response);
		mv.addObject("thumbnailViewUrlKey", "link.view.all.url");
		mv.addObject("hideSort", true);
		return mv;
	}

	/**
	 * Builds a media group page. It loads the group with any password stored in the session,
	 * gathers its catalog results and drops those from collections unavailable to this entity. It
	 * adds external media, reorders everything to the group's id order, keeps one page and
	 * computes the highest export resolution the page may offer. A missing group or empty result
	 * adds an error message and the default group title.
	 */
	private ModelAndView constructGroupThumbnailModelAndView(HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, groupThumbnailView, response));

		String title = null;
		MessageKeys errorMessageKey = null;
		
		User user = SessionManager.getUser(request);
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		// A missing group id parameter gives -1; the session may hold a password entered earlier
		// for that id, which is passed to the group lookup.
		int groupId = ParameterManager.getMediaGroupId(request, -1);
		String password = SessionManager.getStoredMediaGroupPassword(request, groupId);
		MediaGroup mediaGroup = insight.getMediaGroup(groupId, user, password);

		if (mediaGroup == null) {
			errorMessageKey = MessageKeys.GROUP_NOT_FOUND;

		} else {

			// A missing offset gives -1; any offset below one page, e.g. 30 with page size 50,
			// becomes 0.
			int offset = ParameterManager.getOffset(request, -1);
			// The page size is read straight from the "pgs" session attribute and is not capped by
			// maximumItemsPerPage.
			int pageSize = (Integer) request.getSession().getAttribute("pgs");

			// move to first page upon page size change
			if (offset < pageSize) {
				offset = 0;
			}

			// Considering that groups can have multiple collections in them we
			// will give the option to sort based on any fields in the catalog
			// and not just show the summary field
			List<MediaField> mediaFields = insight.getMediaFields(authenticable.getMediaCollections());

			// no facets for groups (multi-collection)
			Facets facets = null;
			PagedResults pagedResults = null;

			MediaSearchResult sr = null;
			
			if (isLuna7) {
				sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
			} else {

				List<MediaResult> results = new ArrayList<MediaResult>();
				if (isLuna7) {
					sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
				} else {
					results.addAll(insight.findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup));
					sr = new MediaSearchResult(results);
				}
			}
			
			// Collections in the group that this entity may not view; their media are removed
			// below and the list is also exposed to the view.
			List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable, mediaGroup);

			// srList is the list the export-resolution pass walks later; without a search result
			// it is an empty list.
			List srList = null;
			if (sr != null) {
				srList = sr.getResults();
			} else {
				srList = new ArrayList();
			}
			// remove the media items that are from collections which
			// are not allowed to view.

			if (unallowedCollections != null && !unallowedCollections.isEmpty()) {
				// The collection of each entry is looked up from its id: a LuceneMediaResult id
				// for catalog media, the object id for ExternalMedia. Matching entries are removed
				// from the result, and the index steps back by one after each removal.
				for (int m = 0; m < srList.size(); m++) {
					if (srList.get(m).getClass() != ExternalMedia.class) {
						LuceneMediaResult lmr = (LuceneMediaResult) srList.get(m);
						MediaCollection tempColl = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getId().toString()));
						if (unallowedCollections.contains(tempColl)) {
							sr.getResults().remove(lmr);
							m--;
						}
					} else if (srList.get(m).getClass() == ExternalMedia.class) {
						ExternalMedia em = (ExternalMedia) srList.get(m);
						MediaCollection tempColl = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(em.getObjectId()));
						if (unallowedCollections.contains(tempColl)) {
							sr.getResults().remove(em);
							m--;
						}
					}
				}
			}
			
			// Group ids that are not numeric and whose collection id is "DEFAULT~0~0" are gathered
			// for the external media lookup; the list stays null when there are none, which skips
			// the lookup.
			List<String> myMediaIdList = null;
			int n = mediaGroup.getMediaIds().size();
			for (int i = 0; i < n; i++) {
				String id = (String) mediaGroup.getMediaIds().get(i);
				if (!NumberUtils.isNumber(id) && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
					if (myMediaIdList == null) {
						myMediaIdList = new ArrayList<String>();
					}
					myMediaIdList.add(id);
				}
			}

			if (myMediaIdList != null) {

				// lunaLibraryUrl, when not set, is built from the first request that needs it and
				// kept in the field, so later requests reuse that value.
				if (lunaLibraryUrl == null) {
					lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
				}

				// Without a user the id 0 is passed; this lookup passes true as its last argument,
				// where handleFetchGroupImages passes false.
				List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, (user != null ? user.getId() : 0), lunaLibraryUrl,
						true);
				if (!CollectionUtils.isEmpty(myMediaList)) {
					if (sr == null) {
						sr = new MediaSearchResult(new ArrayList<MediaResult>());
					}
					for (ExternalMedia media : myMediaList) { // remove all non
																// custom fields

						Iterator<MediaFieldValue> iterMfvs = media.getFieldValues().iterator();

						while (iterMfvs.hasNext()) {
							MediaFieldValue mfv = iterMfvs.next();
							if (mfv.getField().getFieldGrp() != MediaField.fieldGroupType.MEDIA_CUSTOM) {
								iterMfvs.remove();
							}
						}
						// Each external item goes in at its position in the group's id list when
						// that is inside the current result, else it is appended. The final order
						// comes from the reordering pass below in either case.
						int mediaIndex = mediaGroup.getMediaIds().indexOf(media.getObjectId().toString());
						if (mediaIndex < sr.getSize()) {
							sr.getResults().add(mediaIndex, media);
						} else {
							sr.add(media);
						}
					}
					// The total is reset to the combined count of catalog and external items.
					sr.setTotalNumberOfResults(sr.getSize());
				}
			}

			// Results are keyed by String.valueOf of their identity, and group ids are compared
			// the same way, so numeric and text ids match as text. Results whose id is not in the
			// group are dropped, and a group id listed twice yields its result twice.
			Map<String, MediaResult> idToResultMap = new HashMap<String, MediaResult>();
			List<MediaResult> sortedResult = new ArrayList<MediaResult>();
			if (sr != null) {
				for (MediaResult mr : sr.getResults()) {
					idToResultMap.put(String.valueOf(mr.getIdentity()), mr);
				}
			}

			// sort the result list by the order mentioned in group
			for (Object id : mediaGroup.getMediaIds()) {
				if (idToResultMap.containsKey(String.valueOf(id))) {
					sortedResult.add(idToResultMap.get(String.valueOf(id)));
				}
			}

			// From here sr is always non-null, built from the group-ordered list.
			sr = new MediaSearchResult(sortedResult);

			if (sr != null && !sr.isEmpty()) {

				// PagedResults is initialized with the full ordered list before it is cut down to
				// the current page.
				pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
				pagedResults.initialize(request, sr);

				// keep only the current page
				if (sr != null) {
					List<MediaResult> results = sr.getResults();
					// For example, 120 results with offset 100 and pageSize 50 give items 100 to
					// 119. An offset past the result count takes the page the pager marks current.
					if (offset >= results.size()) {
						offset = pagedResults.getOffset();
					}
					List<MediaResult> resultSublist = results.subList(offset, Math.min(offset + pageSize, results.size()));
					sr = new MediaSearchResult(resultSublist);
				}

			} else {
				errorMessageKey = MessageKeys.GROUP_NO_MEDIA_FOUND_ERROR;
			}

			// Walks srList, not the sliced page. An external image offers its URL count minus one;
			// a catalog image offers the credential maximum for its collection, capped at its JPG
			// URL count minus one. If that is still negative and the collection is public, 4 is
			// used. Non-image entries give -1, and the highest value wins. Example: one image
			// allowed 2 and one public image with a negative credential value give 4.
			int maxAllowedResolution = -1;

			for (int m = 0; m < srList.size(); m++) {
				int currentAllowedResolution = 0;

				if (srList.get(m).getClass() == ExternalMedia.class) {
					ExternalMedia em = (ExternalMedia) srList.get(m);
					List<String> urls = em.getFullImageUrls();
					currentAllowedResolution = urls.size() - 1;
					// Image mediatype checking must be done here
					if (!em.getMediaType().equalsIgnoreCase("IMAGE")) {
						currentAllowedResolution = -1;
					}
				} else {
					Vector<String> imageExportUrls = insight.getJpgExportUrlsFromLucene((LuceneMediaResult) srList.get(m));
					Credentials cred = SessionManager.getAuthenticatedEntity(request).getCredentials();
					currentAllowedResolution = cred.retrieveMaxExportResolution(InsightCoreUtils.getCollectionIdFromLunaMediaId((String) ((LuceneMediaResult) srList
							.get(m)).getIdentity()));
					if (imageExportUrls.size() - 1 < currentAllowedResolution) {
						currentAllowedResolution = imageExportUrls.size() - 1;
					}

					String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((LuceneMediaResult) srList.get(m)).getId().toString());
					if (currentAllowedResolution < 0 && insight.isPublicCollection(collectionId)) {
						currentAllowedResolution = 4;
					}

					// Image mediatype checking done here
					if (!((LuceneMediaResult) srList.get(m)).getMediaType().equalsIgnoreCase("IMAGE")) {
						currentAllowedResolution = -1;
					}
				}
				// keep the highest allowed export resolution of the group
				if (maxAllowedResolution < currentAllowedResolution) {
					maxAllowedResolution = currentAllowedResolution;
				}
			}

			// Whatever the entries allow, the page never offers more than resolution 4.
			if (maxAllowedResolution > 4) {
				maxAllowedResolution = 4;
			}

			title = WebMessageManager.getMessage(MessageKeys.GROUPS_TITLE, mediaGroup.getDisplayName(), request);
			String embed = ParameterManager.getEmbedded(request);

			mv.addObject("searchResult", sr);
			mv.addObject("facets", facets);
			mv.addObject("mediaFields", mediaFields);
			populateModelView(mv, title, request);

			mv.addObject("pagedResults", pagedResults);
			mv.addObject("group", mediaGroup);
			mv.addObject("embedded", embed);
			mv.addObject("unavailableCollections", unallowedCollections);
			mv.addObject("maxExportResolution", maxAllowedResolution);
			// Relative path of the group's IIIF manifest, built from the requested group id.
			mv.addObject("mediaIIIFManifestUrl", "collection/g/" + groupId);
			mv.addObject("showShareIIIFLink", true);
		}
		// On either error the default groups title replaces any group title and the shared data is
		// added again; for an empty group the group objects stay in the model.
		if (errorMessageKey != null) {
			title = WebMessageManager.getMessage(MessageKeys.GROUPS_DEFAULT_TITLE, request);
			populateModelView(mv, title, request);
			mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
		}
		// Called on both the success and error paths before returning.
		SessionManager.setEncodedRequestUri(request);
		return mv;
	}

	/**
	 * Returns a logged-in user's group media as a flat list in "object", rendered with recursion
	 * depth 2, without paging or facets. A group id below 1 falls back to the user's default
	 * group, and a group that cannot be loaded gives an empty list. Without a user the list is
	 * also empty and nothing is stored in the session.
	 */
	public ModelAndView handleFetchGroupImages(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, fetchMediaView, response));
		ArrayList<MediaResult> mediaresults = new ArrayList<MediaResult>();
		User user = SessionManager.getUser(request);
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		if (user != null) {
			int mgid = ParameterManager.getMediaGroupId(request, -1);
			if (mgid < 1) {
				mgid = user.getDefaultGroupId();
			}
			MediaGroup mediaGroup = insight.getMediaGroup(mgid, user);
			if (mediaGroup == null) {
				mv.addObject("recurse", 2);
				mv.addObject("object", mediaresults);
				return mv;
			}
			MediaSearchResult msr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
			if (msr != null) {
				mediaresults.addAll(msr.getResults());
			}

			List<String> myMediaIdList = null;
			int n = mediaGroup.getMediaIds().size();

			for (int i = 0; i < n; i++) {
				String id = (String) mediaGroup.getMediaIds().get(i);
				if (!NumberUtils.isNumber(id) && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
					if (myMediaIdList == null) {
						myMediaIdList = new ArrayList<String>();
					}
					myMediaIdList.add(id);
				}
			}

			// Same selection of external ids as the group page, but their details are requested
			// with false as the last flag.
			if (myMediaIdList != null) {

				if (lunaLibraryUrl == null) {
					lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
				}
				List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user.getId(), lunaLibraryUrl, false);
				if (myMediaList != null) {
					for (ExternalMedia media : myMediaList) {
						int mediaIndex = mediaGroup.getMediaIds().indexOf(media.getObjectId().toString());
						// Example: group ids [10, u1, 11] with u1 external and two catalog results
						// puts u1 at index 1, between them; an index at or past the list size
						// appends it.
						if (mediaIndex < mediaresults.size()) {
							((ArrayList) mediaresults).add(mediaIndex, media);
						} else {
							((ArrayList) mediaresults).add(media);
						}
					}
				}
			}

			List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable, mediaGroup);

			// need to remove the media items that are from collections, which
			// is not allowed to view.
			List<MediaResult> srList = mediaresults;
			for (int i = 0; i < srList.size(); i++) {
				// Only catalog entries are checked against unavailable collections; external media
				// always stay.
				if (!(srList.get(i).getClass() == ExternalMedia.class)) {
					MediaResult lmr = srList.get(i);
					MediaCollection tempColl = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getIdentity().toString()));
					if (unallowedCollections.contains(tempColl)) {
						mediaresults.remove(lmr);
						i--;
					}
				}
			}

			// Records the resolved group id, which is the default group when the parameter was
			// below 1.
			SessionManager.setTrackMediaGroupForModification(request, mgid);
		}
		mv.addObject("recurse", 2);
		mv.addObject("object", mediaresults);
		return mv;
	}

	/**
	 * Picks annotationFragmentView for annotation searches and otherwise thumbnailView or its
	 * alternate, then delegates.
	 */
	private ModelAndView constructThumbnailModelAndView(MediaSearchCriteria searchCriteria, HttpServletRequest request, HttpServletResponse response) {
		return constructThumbnailModelAndView(searchCriteria.isAnnotationSearch() ? annotationFragmentView : checkForAlternateParentView(request,
				thumbnailView, response), searchCriteria, request, response);
	}

	/**
	 * Runs the thumbnail search for a prepared criteria and fills the model. It can instead return
	 * a redirect to the first result's detail page. An empty criteria skips the search and leaves
	 * results, facets and paging null without an error message. A search with no hits sets the
	 * no-media message.
	 */
	private ModelAndView constructThumbnailModelAndView(String view, MediaSearchCriteria searchCriteria, HttpServletRequest request, HttpServletResponse response) {
		int offset = ParameterManager.getOffset(request, 0);
		int pageSize = SessionManager.getPageSize(request);
		String sort = ParameterManager.getSort(request);

		if (offset < pageSize) { // move to first page upon page
									// size change
			offset = 0;
		}

		// The first-page reset above compares against the uncapped size. Example: session size 500
		// with a 250 cap and offset 300 gives offset 0 and page size 250.
		if (pageSize > maximumItemsPerPage) {
			pageSize = maximumItemsPerPage;
		}

		// These fields, for the criteria's collection limit, replace any field list the handler
		// set, but only when the criteria is not empty.
		List<MediaField> mediaFields = insight.getMediaFields(searchCriteria.getCollectionLimit());

		MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);
		addSortFieldsToSeachCriteria(request, searchCriteria, mediaFields);

		MediaSearchResult sr = null;
		Facets facets = null;
		List<Pair> cFacetList = null;
		PagedResults pagedResults = null;
		MessageKeys errorMessageKey = null;

		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			searchCriteria.setMediaFields(mediaFields);
			// The random branch ignores the offset; the other two branches make the same findMedia
			// call.
			if (StringUtils.equals(sort, RANDOM)) {
                sr = insight.findMediaRandomized(searchCriteria, pageSize);
            } 
			else if (searchCriteria.isAnnotationSearch()) {
				sr = insight.findMedia(searchCriteria, offset, pageSize);
			} else {
				sr = insight.findMedia(searchCriteria, offset, pageSize);
			}
			
			// With showFirstDetail and at least one hit, the page is replaced by a redirect to the
			// first result's detail URL. The domain is the part of the request URL before the
			// request URI, i.e. scheme, host and port, followed by the context and servlet paths,
			// the detail URL message, the id and the display name.
			if (ParameterManager.showFirstDetail(request) && sr != null && !sr.isEmpty()) {
					MediaResult mediaResult = sr.getResults().get(0);
					mediaResult.getIdentity();
					String domain = request.getRequestURL().substring(0, request.getRequestURL().indexOf(request.getRequestURI()));
					String url=InsightWebUtils.constructDetailUrl(domain, request.getContextPath()+ request.getServletPath(), 
							WebMessageManager.getMessage(MessageKeys.VIEW_DETAIL_URL, request),
							mediaResult.getIdentity().toString(), mediaResult.getDisplayName(), "");
					return new ModelAndView(new RedirectView(url, false));
			}
			
			if (sr != null && !sr.isEmpty()) {

				// Facet building is timed for the debug log; an exception there is logged and
				// facets stay null, so the page still renders.
				long startTime = System.currentTimeMillis();
				
				try {
					facets = insight.getMediaFacets(sr, "count");
				}
				catch (Exception e) {
					logger.error("Could not generate facets", e);
				}
				
				
				logger.debug("getMediaFacets(..) time: " + (System.currentTimeMillis() - startTime));
				if (facets != null && facets instanceof W4Facets) {
					for (MediaField.W4Type type : MediaField.W4Type.values()) {
						if (ParameterManager.isShowAll(request, type)) {
							// Sorts the w4facets in asc order display them alphabetically
							// in the list when show all is clicked
							((W4Facets) facets).sort(FacetComparator.Sort.BY_VALUE, FacetComparator.SortOrder.ASC, type);
						}

					}
				}

				// Paging is built only when there are results.
				pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
				pagedResults.initialize(request, sr);

				// Custom facets are computed only when the criteria limits to exactly one
				// collection. The collection's own facet fields are used only when the criteria
				// has no field list; otherwise the criteria's fields flagged as facet fields
				// replace them. No facet fields means no custom facets.
				List<MediaCollection> mcs = searchCriteria.getCollectionLimit();

				if (mcs != null && mcs.size() == 1) {
					MediaCollection mc = mcs.get(0);
					List<MediaField> fmfs = mc.getFacetMediaFields();
					if (fmfs == null || searchCriteria.getMediaFields() != null) {

						fmfs = new ArrayList<MediaField>();
						for (MediaField mf : searchCriteria.getMediaFields()) {
							if (mf.isFacetField()) {
								fmfs.add(mf);
							}
						}
					}
					if (fmfs.size() > 0) {
						cFacetList = insight.getCustomFacets(sr, "count", -1, fmfs);
					}
				}
			} else {
				errorMessageKey = MessageKeys.NO_MEDIA_FOUND_ERROR;
			}
		}

		String embed = ParameterManager.getEmbedded(request);
		logger.debug("constructThumbnailModelAndView(..): view = " + view);
		ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, view, response));
		mv.addObject("searchResult", sr);
		mv.addObject("facets", facets);
		mv.addObject("pagedResults", pagedResults);
		mv.addObject("mediaFields", mediaFields); // needed for generating
												  // facets
		mv.addObject("embedded", embed);
		// Counted over the criteria's collection limit regardless of the search result.
		mv.addObject("totalMediaCount", insight.getMediaCount(searchCriteria.getCollectionLimit()));
		if (searchCriteria.getCfFieldValues() != null) {
			mv.addObject("customFacetsInUse", searchCriteria.getCfFieldValues());
		}

		if (cFacetList != null) {

			// When custom facet values are in use, facets on those fields are moved to the front,
			// each group keeping its original order. Example: facets A, B, C with B in use give B,
			// A, C.
			if (searchCriteria.getCfFieldValues() != null && searchCriteria.getCfFieldValues().size() > 0) {

				List<Pair> removeList = new ArrayList<Pair>();
				List<Pair> availableList = new ArrayList<Pair>();
				for (Pair cf : cFacetList) {
					for (SearchFieldValue sfv : searchCriteria.getCfFieldValues()) {
						if (StringUtils.equals(sfv.getField(), ((MediaField) cf.getKey()).getFieldName())) {
							removeList.add(cf);
						}
					}
					if (!removeList.contains(cf)) {
						availableList.add(cf);
					}
				}

				List<Pair> newFacetList = new ArrayList<Pair>();
				newFacetList.addAll(removeList);
				newFacetList.addAll(availableList);

				mv.addObject("customFacets", newFacetList);
			} else {
				mv.addObject("customFacets", cFacetList);
			}
		}

		// Uses the session's collections in context, not the criteria limit: exactly one
		// collection and a Lucene result whose first item carries a canonical server address.
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		if (mcs != null && mcs.size() == 1 && sr != null && sr instanceof LuceneMediaSearchResult && ((LuceneMediaSearchResult) sr).getSize() > 0
				&& ((LuceneMediaSearchResult) sr).getResults().get(0) instanceof LuceneMediaResult
				&& ((LuceneMediaResult) ((LuceneMediaSearchResult) sr).getResults().get(0)).getCanonicalServerAddress() != null) {
			mv.addObject("canonicalServerAddress", ((LuceneMediaResult) ((LuceneMediaSearchResult) sr).getResults().get(0)).getCanonicalServerAddress());
		}

		if (errorMessageKey != null) {
			mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
		}
		SessionManager.setEncodedRequestUri(request);
		return mv;
	}

	/**
	 * Runs an annotation search, optionally narrowed by a catalog search. Catalog field values are
	 * run first on a clone of the criteria, and up to 2000 matching ids then restrict the
	 * annotation search. The original criteria is left with only annotation values. Marker and
	 * fragment views each split into a single-term path with paging and a multi-term path that
	 * returns media ids.
	 */
	private ModelAndView constructAnnotationView(String view, MediaSearchCriteria searchCriteria, HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv = new ModelAndView(checkForAlternateParentView(request, view, response));
		// Captured before the criteria is stripped and narrowed below, so it shows the query as
		// parsed.
		mv.addObject("parsedQuery", searchCriteria.toString());
		MessageKeys errorMessageKey = null;

		int offset = ParameterManager.getOffset(request, 0);
		int pageSize = SessionManager.getPageSize(request);
		ParameterManager.getSort(request);
		if (offset < pageSize) { // move to first page upon page
									// size change
			offset = 0;
		}

		if (pageSize > maximumItemsPerPage) {
			pageSize = maximumItemsPerPage;
		}

		AnnotationSearchResult asr = null;
		List<Annotation> annotList = null;
		List<Object> specificMediaIds = new ArrayList<Object>();

		// search by media id + search by annotation term
		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			PagedResults pagedResults = null;
			List<SearchFieldValue> searchFieldValues = searchCriteria.getSearchFieldValues();
			List<SearchFieldValue> catalogSearchFvs = new ArrayList<SearchFieldValue>();
			List<SearchFieldValue> annotationSearchFvs = new ArrayList<SearchFieldValue>();
			String searchFieldName = "";

			// Values with a field name that are not annotation values go to the catalog search;
			// annotation values and values with a blank field go to the annotation search.
			for (SearchFieldValue fv : searchFieldValues) {
				if (!(fv instanceof AnnotationSearchFieldValue) && !StringUtils.isBlank(fv.getField())) {
					catalogSearchFvs.add(fv);
				} else {
					annotationSearchFvs.add(fv);
				}
			}

			// Every annotation value is split on whitespace into terms, and searchFieldName ends
			// up as the field of the last annotation value. Example: values "red boat" and "sail"
			// give three terms, which takes the multi-term path.
			List<String> annoSearchTerms = new ArrayList<String>();
			if (annotationSearchFvs.size() > 0) { // more query terms + annot
												  // query term

				for (SearchFieldValue annotFv : annotationSearchFvs) {
					List<SearchValue> svs = annotFv.getSearchValues();
					searchFieldName = annotFv.getField();

					for (SearchValue sv : svs) {
						annoSearchTerms.addAll(Arrays.asList(StringUtils.split(sv.getValue())));
					}

				}
			}

			String catalogSearchDescription = null;
			boolean doAnnotationSearch = true;
			boolean incompleteResultSet = false;
			if (catalogSearchFvs.size() > 0) { // do the catalog search, getting
											   // ids that satisfy catalog query
											   // search with lucene search

				MediaSearchCriteria catalogSearchCriteria = (MediaSearchCriteria) SerializationUtils.clone(searchCriteria);
				if (messageSource != null) {
					catalogSearchCriteria.setMessageSource(messageSource);
				}
				catalogSearchCriteria.setAnnotationSearch(false);

				Iterator<SearchFieldValue> csfvIter = catalogSearchCriteria.getSearchFieldValues().iterator();
				while (csfvIter.hasNext()) {
					Object csfv = csfvIter.next();
					if (csfv instanceof AnnotationSearchFieldValue) {
						csfvIter.remove();
					}
				}

				List<MediaField> mediaFields = insight.getMediaFields(catalogSearchCriteria.getCollectionLimit());
				addSortFieldsToSeachCriteria(request, catalogSearchCriteria, mediaFields);
				catalogSearchCriteria.setMediaFields(mediaFields);

				// Only the first 2000 catalog hits feed the annotation search. Example: 3500 hits
				// give 2000 ids and set incompleteResultSet, which later suppresses paging and the
				// no-result message.
				int CATALOG_SEARCH_PAGE_SIZE = 2000;
				int catalogSearchOffset = 0;

				MediaSearchResult catalogSearchResult = insight.findMedia(catalogSearchCriteria, catalogSearchOffset, CATALOG_SEARCH_PAGE_SIZE, false);
				mv.addObject("completeResultSetCount", catalogSearchResult.getTotalNumberOfResults());
				mv.addObject("catalogSearchPageSize", CATALOG_SEARCH_PAGE_SIZE);
				mv.addObject("catalogSearchOffset", catalogSearchOffset);

				if (catalogSearchResult.getTotalNumberOfResults() > CATALOG_SEARCH_PAGE_SIZE) {
					incompleteResultSet = true;
					mv.addObject("incompleteResultSet", true);
				}

				if (catalogSearchResult.getResults() != null && catalogSearchResult.getResults().size() > 0) {
					for (MediaResult mr : catalogSearchResult.getResults()) {
						specificMediaIds.add(mr.getIdentity());
					}
				} else {
					// No catalog hits skips the annotation search entirely, and no error message
					// is set for it.
					doAnnotationSearch = false;
				}

				// The original criteria keeps only annotation values; the catalog part survives as
				// the description appended at the end.
				Iterator<SearchFieldValue> annotFvIter = searchCriteria.getSearchFieldValues().iterator();
				while (annotFvIter.hasNext()) {
					SearchFieldValue fv = annotFvIter.next();
					if (!(fv instanceof AnnotationSearchFieldValue)) { // remove
																	   // all
																	   // fvs
																	   // that
																	   // are
																	   // not
																	   // annot
																	   // search
																	   // fvs
						annotFvIter.remove();
					}
				}

				catalogSearchDescription = catalogSearchCriteria.getDescription(false);
			}

			// With catalog hits, the annotation search is limited to exactly those media ids.
			if (specificMediaIds.size() > 0) {
				searchCriteria.setSpecificMediaIds(specificMediaIds);
			}

			if (doAnnotationSearch) {

				if (StringUtils.equals(view, annotationMarkerView)) { // if markers
																// then need to
																// set the media
																// id search
																// criteria based
																// on
																// annotations...

					if (annoSearchTerms.size() == 1) { // no fields or one
													   // field and a single
													   // annotation query term
													   // here

						MediaSearchResult sr = insight.findMediaByAnnotation(searchCriteria, offset, pageSize, useAnnoParentMediaDoc);

						// The Lucene hits' ids turn the criteria into a search for those specific
						// media within the collection limit, and their annotations are then
						// fetched in one call.
						if (sr != null && sr.getResults() != null) { // search by
																	  // media id
																	  // and
																	  // annotations

							List<String> specificIds = new ArrayList<String>();
							for (Result result : sr.getResults()) {
								if (result instanceof LuceneMediaResult) {
									LuceneMediaResult lmr = (LuceneMediaResult) result;
									specificIds.add((String) lmr.getId());
								}
							}

							try {
								searchCriteria.findSpecificMedia(specificIds, searchCriteria.getCollectionLimit());
							} catch (InvalidSearchQuery e) {
								logger.error("Error in findSpecificMedia(..)", e);
							}
							// large limit so that all annotations for marking are fetched
							annotList = insight.getAnnotationsByCriteria(searchCriteria, 0, pageSize * 100000);

							// Annotations are grouped per media id in the order returned, so the
							// view can mark each media's annotations.
							Map<String, List<Annotation>> mediaIdAnnotMap = new HashMap<String, List<Annotation>>();
							for (Annotation a : annotList) {
								if (!mediaIdAnnotMap.containsKey(a.getMediaId())) {
									mediaIdAnnotMap.put(a.getMediaId(), new ArrayList<Annotation>());
								}
								List<Annotation> thisList = mediaIdAnnotMap.get(a.getMediaId());
								thisList.add(a);
								mediaIdAnnotMap.put(a.getMediaId(), thisList);
							}

							mv.addObject("mediaIdAnnotations", mediaIdAnnotMap);
							mv.addObject("searchResult", sr);

							// Paging is built only when the catalog set was complete; otherwise
							// the view relies on the catalog counts added above.
							if (!incompleteResultSet) {
								pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
								pagedResults.initialize(request, sr);
								mv.addObject("pagedResults", pagedResults);
							}
						} else {
							if (!incompleteResultSet) {
								errorMessageKey = MessageKeys.NO_MEDIA_FOUND_ERROR;
							}
						}

						// The single term is escaped for JavaScript and trimmed before the view
						// embeds it.
						mv.addObject("terms", StringUtils.trim(StringEscapeUtils.escapeJavaScript(annoSearchTerms.get(0))));

					} else { // more than one annotation search term

						// Terms are joined with leading spaces, e.g. red and boat give " red
						// boat", trimmed to "red boat" when added. This path sets only "mediaIds",
						// with no searchResult or paging.
						StringBuilder builder = new StringBuilder();
						for (String t : annoSearchTerms) {
							builder.append(" " + t);
						}

						String text = builder.toString();
						List<String> mediaIds = insight.findMediaIdsByAnnotations(annoSearchTerms, offset, pageSize, searchCriteria);

						if (mediaIds != null && !mediaIds.isEmpty()) {
							mv.addObject("mediaIds", mediaIds);
						} else {
							if (!incompleteResultSet) {
								errorMessageKey = MessageKeys.NO_MEDIA_FOUND_ERROR;
							}
						}

						mv.addObject("terms", StringUtils.trim(StringEscapeUtils.escapeJavaScript(text)));
						mv.addObject("isMultiTerm", true);

					}
					if (StringUtils.isNotBlank(searchFieldName)) {
						mv.addObject("searchFieldName", searchFieldName);
					}

				} else { // Not annotation markers..

					// Fragment view with a single term: annotation results are paged unless the
					// catalog set was incomplete, and a first result of the grouped type marks the
					// result as multi-term.
					if (annoSearchTerms.size() == 1) {

						asr = insight.findAnnotations(searchCriteria, offset, pageSize);

						if (asr != null && !asr.isEmpty()) {

							if (!incompleteResultSet) {
								pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
								pagedResults.initialize(request, asr);

								mv.addObject("pagedResults", pagedResults);
							}
							mv.addObject("searchResult", asr);

						} else {

							if (!incompleteResultSet) {
								errorMessageKey = MessageKeys.NO_MEDIA_FOUND_ERROR;
							}
						}

						if (asr != null && asr.getResults() != null && asr.getResults().size() > 0 && asr.getResults().get(0) instanceof LuceneAnnotationGroupResult) {
							mv.addObject("isMultiTerm", true);
						}

						mv.addObject("terms", StringUtils.trim(StringEscapeUtils.escapeJavaScript(annoSearchTerms.get(0))));

					} else {

						// Same multi-term handling as the marker branch: joined terms and matching
						// media ids, without paging.
						StringBuilder builder = new StringBuilder();
						for (String t : annoSearchTerms) {
							builder.append(" " + t);
						}

						String text = builder.toString();
						List<String> mediaIds = insight.findMediaIdsByAnnotations(annoSearchTerms, offset, pageSize, searchCriteria);

						if (mediaIds != null && !mediaIds.isEmpty()) {
							mv.addObject("mediaIds", mediaIds);
						} else {
							if (!incompleteResultSet) {
								errorMessageKey = MessageKeys.NO_MEDIA_FOUND_ERROR;
							}
						}

						mv.addObject("terms", StringUtils.trim(StringEscapeUtils.escapeJavaScript(text)));
						mv.addObject("isMultiTerm", true);
					}

					if (StringUtils.isNotBlank(searchFieldName)) {
						mv.addObject("searchFieldName", searchFieldName);
					}
				}
			}

			// Example: annotation description D and catalog description "title=river" give "D AND
			// title=river", which handleSearchView then uses as the page title.
			if (StringUtils.isNotBlank(catalogSearchDescription)) {
				searchCriteria.setDescription(searchCriteria.getDescription() + " AND " + catalogSearchDescription);
			}

		}

		// Runs on every path, including an empty criteria.
		SessionManager.setEncodedRequestUri(request);

		if (errorMessageKey != null) {
			mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
		}
		return mv;
	}

	/**
	 * Reads the comma-separated sort parameter. A leading "-" is stripped and sets the criteria's
	 * sort order flag to true; the flag belongs to the whole criteria, not to each field. Example:
	 * "-date,title" adds date and title and sets the flag. Each name is resolved against the
	 * criteria's collection limit, and the "_random" value also passes through here as a name.
	 * Without a sort parameter, a single collection in context supplies its default sort fields.
	 */
	private void addSortFieldsToSeachCriteria(HttpServletRequest request, MediaSearchCriteria searchCriteria, Collection<MediaField> mediaFields) {
		if (ParameterManager.getSort(request) != null) {
			String[] fieldNames = StringUtils.split(ParameterManager.getSort(request), ",");
			for (String fieldName : fieldNames) {
				if (StringUtils.isNotEmpty(fieldName)) {
					if (fieldName.startsWith("-")) {
						fieldName = fieldName.substring(1);
						searchCriteria.setSortOrder(true);
					}
					searchCriteria.addSortField(insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));
					if (!searchCriteria.getSortByRequest()) {
						searchCriteria.setSortByRequest(true);
					}

				}
			}
		} else if (SessionManager.getCollectionsInContext(request).size() == 1 && SessionManager.getCollectionsInContext(request).get(0) != null) {
			searchCriteria.addSortField(SessionManager.getCollectionsInContext(request).get(0).getDefaultCollectionSortFields());
		}

	}

	/**
	 * Shows the logged-in user's own uploaded media, one page at a time. Users without upload
	 * rights, or no user at all, get the access error view.
	 */
	public ModelAndView handleMyMediaView(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		ModelAndView mv = null;
		String title = null;
		MessageKeys errorMessageKey = null;
		User user = SessionManager.getUser(request);

		if (user == null || !SessionManager.getCredentials(request).isUploadAllowed()) {
			mv = new ModelAndView("accessErrorView");
			mv.addObject("error", WebMessageManager.getMessage(MessageKeys.MYMEDIA_ACCESS_ERROR, request));
		} else {
			mv = new ModelAndView(myMediaThumbnailView);
			// A missing offset gives -1, and the page size comes straight from the "pgs" session
			// attribute without the item cap.
			int offset = ParameterManager.getOffset(request, -1);
			int pageSize = (Integer) request.getSession().getAttribute("pgs");
			PagedResults pagedResults = null;
			List<MediaResult> results = new ArrayList<MediaResult>();
			if (lunaLibraryUrl == null) {
				lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
			}
			int mediaCount = insight.getExternalMediaCountByUser(user.getId(), lunaLibraryUrl);
			if (mediaCount > 0) {
				// if offset is > media count, reset to 0
				if (offset >= mediaCount) {
					offset = 0;
				}
				results.addAll(insight.getExternalMediaByUser(user.getId(), lunaLibraryUrl, pageSize, offset));
			}

			MediaSearchResult sr = new MediaSearchResult(results);
			// The total is the user's full media count, so paging spans every item although only
			// one page was fetched.
			sr.setTotalNumberOfResults(mediaCount);

			if (sr != null && !sr.isEmpty()) {
				pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
				pagedResults.initialize(request, sr);

				results = sr.getResults();
				sr = new MediaSearchResult(results);
			} else {
				errorMessageKey = MessageKeys.MYMEDIA_NO_MEDIA_FOUND_ERROR;
			}

			title = WebMessageManager.getMessage(MessageKeys.MYMEDIA_TITLE, request);
			mv.addObject("searchResult", sr);
			populateModelView(mv, title, request);
			mv.addObject("pagedResults", pagedResults);
			mv.addObject("thumbnailViewUrlKey", "link.view.all.url");
			mv.addObject("hideThumbnailLink", true);
			mv.addObject("hideShareThisLink", true);
			mv.addObject("hideSort", true);
			if (errorMessageKey != null) {
				mv.addObject("errorMessage", WebMessageManager.getMessage(errorMessageKey, request));
			}
		}

		SessionManager.setEncodedRequestUri(request);
		return mv;
	}

	/**
	 * Facade used by every handler that searches or loads media.
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	public void setThumbnailView(String view) {
		thumbnailView = view;
	}

	public void setMaximumNumberOfPages(int maximumNumberOfPages) {
		this.maximumNumberOfPages = maximumNumberOfPages;
	}

	public void setGroupThumbnailView(String groupThumbnailView) {
		this.groupThumbnailView = groupThumbnailView;
	}

	public void setSearchThumbnailView(String searchThumbnailView) {
		this.searchThumbnailView = searchThumbnailView;
	}

	public void setCollectionThumbnailView(String collectionThumbnailView) {
		this.collectionThumbnailView = collectionThumbnailView;
	}

	public void setMediaExportView(String mediaExportView) {
		this.mediaExportView = mediaExportView;
	}

	public void setMaximumExportedMedia(int maximumExportedMedia) {
		this.maximumExportedMedia = maximumExportedMedia;
	}

	public void setMaximumItemsPerPage(int maximumItemsPerPage) {
		this.maximumItemsPerPage = maximumItemsPerPage;
	}

	public String getFetchMediaView() {
		return fetchMediaView;
	}

	public void setFetchMediaView(String fetchMediaView) {
		this.fetchMediaView = fetchMediaView;
	}

	public void setUseAnnoParentMediaDoc(boolean useAnnoParentMediaDoc) {
		this.useAnnoParentMediaDoc = useAnnoParentMediaDoc;
	}
	
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * A preset value keeps the handlers from building the library URL from a request.
	 */
	public void setLunaLibraryUrl(String lunaLibraryUrl) {
		this.lunaLibraryUrl = lunaLibraryUrl;
	}

}
