/*
 * Builds the models for slideshows of media drawn from four sources: a media group, a search
 * query, a collection and a presentation. The group, search and collection handlers each check the
 * batch parameter first, and when it is positive they hand the request to their batch handler,
 * which loads only a slice chosen by offset and batch size. The first page of a group or search
 * slideshow loads the whole result list, filters it by media type and keeps the first batch. It
 * then runs that list through getAndFilterMedia, which drops media from collections unavailable to
 * the caller and external media that are not images. The ids in the full list go into the model,
 * and the batch handlers page through an idList parameter of comma-separated ids. The facade and
 * the view names are set through setters and are shared by all requests; no per-request state is
 * kept in fields.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Insight Web Controller for the display of SlideShows
 */

public class SlideShowController extends MultiActionController {

	/**
	 * Default batch size for every paging handler when the request gives none.
	 */
	private static final int MEDIA_GROUP_BATCH_SIZE = 20;

	/**
	 * Upper limit on hits asked of findMedia for the first page of search and collection
	 * slideshows, so maxNumMedia and the id list never count more than this.
	 */
	private static final int MAX_SEARCH_RESULTS = 2000;

	/**
	 * Business facade used by every handler; it must be set through setInsight before any request
	 * is handled.
	 */
	private InsightFacade insight;

	/**
	 * View for the first page of group, search and collection slideshows; the view names below
	 * keep these defaults unless their setters are called.
	 */
	private String slideShowView = "slideShowView";

	private String presentationSlideShowView = "presentationSlideShowView";

	/**
	 * View returned by all three batch handlers.
	 */
	private String slideShowBatchView = "slideShowBatchView";

	/**
	 * View for handleFetchSlidesForSlideShow.
	 */
	private String fetchPresentationView = "fetchPresentationView";

	/**
	 * Set the Insight Business Facade.
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * Set the slideShowView for the group, search and collection SlideShows
	 */
	public void setSlideShowView(String slideShowView) {
		this.slideShowView = slideShowView;
	}

	/**
	 * Set the presentationSlideShowView for the Presentation SlideShow View
	 */
	public void setPresentationSlideShowView(String presentationSlideShowView) {
		this.presentationSlideShowView = presentationSlideShowView;
	}

	/**
	 * Set the fetchPresentationView for the Fetch Presentation Returnables
	 */
	public void setFetchPresentationView(String fetchPresentationView) {
		this.fetchPresentationView = fetchPresentationView;
	}

	/**
	 * Handle the display of a group slideshow.
	 */
	public ModelAndView handleGroupSlideShow(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			DataAccessException, JSONException {
		// Get the authenticated entity.
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);

		// is this just fetching a batch? if so, go to batch slide show.
		int batch = ParameterManager.getBatch(request, -1);
		// The default of -1 stands for a missing parameter; both -1 and 0 fall through to the full
		// first page.
		if (batch > 0)
			return handleGroupSlideShowBatch(request, response);

		// Create the M-V.
		ModelAndView mv = new ModelAndView(slideShowView);

		// Get the Group and the user.
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		User user = SessionManager.getUser(request);
		String password = SessionManager.getStoredMediaGroupPassword(request,
				mgid);
		// The group is looked up with the session user and any group password stored in the
		// session; when this gives null, the model holds only the view name.
		MediaGroup group = insight.getMediaGroup(mgid, user, password);

		if (group != null) {
			List<MediaResult> results = new ArrayList<MediaResult>();
			// Collects the group's media across all its collections, then keeps only the media
			// types that filterForMediaType allows.
			results = insight
					.findMediaByGroupAllCollections(authenticable, group);

			// filter the results by media type.
			results = insight.filterForMediaType(results);
			int offset = 0;
			int batchSize = ParameterManager.getBatchSize(request,
					MEDIA_GROUP_BATCH_SIZE);
			// The first page holds min(results, batchSize) entries: with 45 results and a batch
			// size of 20 it holds 20, and with 7 results it holds 7.
			int num = results.size() <= batchSize ? results.size() : batchSize;

			List<MediaResult> reducedResults = new ArrayList<MediaResult>();
			MediaSearchResult sr = new MediaSearchResult(results);

			// Filters the whole list as well; the "sr" in this model is read back further down to
			// build the complete id list.
			ModelAndView allMv = getAndFilterMedia(request, user, sr, group,
					slideShowView);

			if (results.size() > 0) {
				// Copies the first num entries by position, starting at offset 0; the later
				// getAndFilterMedia call may still drop some of them, so a page can hold fewer
				// than num.
				for (int i = offset; i < offset + num; i++) {
					reducedResults.add(i, results.get(i));
				}
			}
			sr = new MediaSearchResult(reducedResults);

			mv = getAndFilterMedia(request, user, sr, group, slideShowView);

			String embed = ParameterManager.getEmbedded(request);
			mv.addObject("embedded", embed);

			// add returnUrl
			String appContext = SessionManager.getApplicationContext(request);
			String domain = request
					.getRequestURL()
					.substring(
							0,
							request.getRequestURL().indexOf(
									request.getRequestURI()));
			// A returnUrl parameter is used only when getLocalReturnUrl accepts it; otherwise the
			// groups page URL is built from the message text.
			String retUrl = getLocalReturnUrl(request, domain);
			if (retUrl == null)
				retUrl = InsightWebUtils
					.constructMediaGroupsUrl(domain, appContext,
							WebMessageManager.getMessage(
									MessageManager.MessageKeys.GROUPS_PAGE, null, request));
			mv.addObject("returnUrl", retUrl);
			// Also stored as a request attribute under the returnUrl parameter name, so anything
			// reading request attributes sees the same value.
			request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), retUrl);

			ArrayList<Object> idList = new ArrayList<Object>();
			// Uses the fully filtered list, not the first page.
			sr = (MediaSearchResult) allMv.getModel().get("sr");
			results = sr.getResults();
			for (int i = 0; i < results.size(); i++) {
				Object identity = null;
				// String identities in the Luna media id format are kept as they are and any other
				// identity goes in through toString, so every entry is the identity's string form.
				if (results.get(i).getIdentity() instanceof String
						&& InsightWebUtils
								.isValidLunaMediaIdFormat((String) results
										.get(i).getIdentity())) {
					identity = results.get(i).getIdentity();
				} else
					identity = results.get(i).getIdentity().toString();
				idList.add(i, identity);
			}
			// The batch handlers read a comma-separated idList parameter and page through those
			// ids; maxNumMedia is the number of ids listed here.
			mv.addObject("completeIdList", idList);
			mv.addObject("maxNumMedia", results.size());
		}
		return mv;
	}

	/**
	 * Removes disallowed entries in place from the list held by sr and builds the model with the
	 * given view; group is null for search slideshows.
	 */
	private ModelAndView getAndFilterMedia(HttpServletRequest request, User user, MediaSearchResult sr,
			MediaGroup group, String view) {
		MediaCollection tempColl;
		MediaResult lmr;
		ExternalMedia media;
		ModelAndView mv = new ModelAndView(view);
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);
		// Collections the authenticated entity may not see for this group; a null group is passed
		// through as it is.
		List<MediaCollection> unallowedCollections = insight
				.getUnavailableCollectionsForGroup(authenticable, group);
		// remove media from restricted collections and external media that
		// are not images
		List srList = sr.getResults();
		// The class is compared exactly, so anything that is not exactly ExternalMedia is treated
		// as a Luna media result (a LuceneMediaResult or a LunaMedia), including any subclass of ExternalMedia.
		for (int m = 0; m < srList.size(); m++) {
			if (srList.get(m).getClass() != ExternalMedia.class) {
				lmr = (MediaResult) srList.get(m);
				// The collection is taken from the Luna media id, so each result must carry
				// an id in that format.
				tempColl = insight.getMediaCollection(InsightWebUtils
						.getCollectionIdFromLunaMediaId(lmr.getIdentity().toString()));
				// Stepping m back keeps the loop on the element that moved into the removed slot:
				// removing index 3 of 10 moves the old index 4 to index 3.
				if (unallowedCollections.contains(tempColl)) {
					sr.getResults().remove(lmr);
					m--;
				}
			} else { // is ExternalMedia
				media = (ExternalMedia) srList.get(m);
				// External media survive only when their type equals "Image", ignoring case.
				if (!media.getMediaType().equalsIgnoreCase("Image")) {
					sr.getResults().remove(media);
					m--;
				}
			}
		}
		// Search slideshows pass no group, so their model gets no title or group.
		if (group != null) {
			mv.addObject("title", group.getDisplayName());
			mv.addObject("group", group);
		}
		// The same result goes under both "sr" and "object"; handleGroupSlideShow reads "sr" back.
		mv.addObject("sr", sr);
		mv.addObject("object", sr);
		mv.addObject("recurse", 3);
		mv.addObject("unavailableCollections", unallowedCollections);

		return mv;
	}

	/**
	 * Handle the display of a group slideshow when fetching next batch.
	 */
	public ModelAndView handleGroupSlideShowBatch(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			DataAccessException {
		// Get the authenticated entity.
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);

		int mgid = ParameterManager.getMediaGroupId(request, -1);
		User user = SessionManager.getUser(request);
		String password = SessionManager.getStoredMediaGroupPassword(request,
				mgid);
		// The group serves only getAndFilterMedia's title and unavailable collections; the media
		// themselves come from the id list.
		MediaGroup group = insight.getMediaGroup(mgid, user, password);

		// Get the offset and batch size.
		int offset = ParameterManager.getOffset(request, 0);
		int num = ParameterManager.getBatchSize(request,
				MEDIA_GROUP_BATCH_SIZE);

		// A missing idList parameter makes the split below throw a NullPointerException.
		String ids = request.getParameter("idList");

		ArrayList<String> idList = new ArrayList<String>();

		// Each comma-separated token becomes one id; an empty parameter gives one empty id.
		for (String s : ids.split(",")) {
			idList.add(s);
		}

		// An unsaved group that only carries the ids, so the facade can load media for them with
		// the given offset and count.
		MediaGroup temp = new MediaGroup();
		temp.setMediaIds(idList);

		List<MediaResult> results = new ArrayList<MediaResult>();
		results = insight.findMediaByGroupAllCollections(authenticable, temp,
				offset, num);

		MediaSearchResult sr = new MediaSearchResult(results);

		return getAndFilterMedia(request, user, sr, group,
				slideShowBatchView);
	}

	/**
	 * Handle the display of Media From a Search Slide Shows
	 */
	public ModelAndView handleSearchSlideShow(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			DataAccessException, JSONException {

		// is this just fetching a batch? if so, go to batch slide show.
		int batch = ParameterManager.getBatch(request, -1);
		if (batch > 0)
			return handleSearchSlideShowBatch(request, response);

		// Create the M-V.
		ModelAndView mv = new ModelAndView(slideShowView);

		String query = ParameterManager.getQuery(request);
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

		// When parsing throws InvalidSearchQuery, the steps after the failing call are skipped and
		// the criteria keep whatever was set before; the isEmpty check below then decides whether
		// a search runs.
		try {
			searchCriteria.parse(query, SessionManager
					.getCollectionsInContext(request));
			searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria
					.getCollectionLimit()));
			MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);

		} catch (InvalidSearchQuery ignore) {
		}

		// Sort fields are added even when parsing failed, using whatever media fields the criteria
		// hold.
		addSortFieldsToSeachCriteria(request, searchCriteria, searchCriteria
				.getMediaFields());

		MediaSearchResult sr = null;

		// Empty criteria skip the search, so the slideshow gets an empty result rather than every
		// media item.
		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			sr = insight.findMedia(searchCriteria, 0, MAX_SEARCH_RESULTS);
		}

		if (sr == null)
			sr = new MediaSearchResult(new ArrayList<MediaResult>());

		int batchSize = ParameterManager.getBatchSize(request,
				MEDIA_GROUP_BATCH_SIZE);

		User user = SessionManager.getUser(request);
		List<MediaResult> reducedResults = new ArrayList<MediaResult>();
		List<MediaResult> results = sr.getResults();

		// filter the results by media type.
		results = insight.filterForMediaType(sr);

		// The first page is the first batchSize filtered hits: with 2000 hits and a batch size of
		// 20 it holds indexes 0 to 19.
		for (int i = 0; i < batchSize && i < results.size(); i++) {
			reducedResults.add(i, results.get(i));
		}
		sr = new MediaSearchResult(reducedResults);

		// No group is given, so unavailable collections are looked up with a null group and no
		// title is set.
		mv = getAndFilterMedia(request, user, sr, null, slideShowView);

		// add returnUrl
		String appContext = SessionManager.getApplicationContext(request);
		String domain = request.getRequestURL().substring(0,
				request.getRequestURL().indexOf(request.getRequestURI()));
		String retUrl = getLocalReturnUrl(request, domain);
		// The default return target for a search is the browse-all page.
		if (retUrl == null)
			retUrl = InsightWebUtils
				.constructBrowseAllUrl(domain, appContext, WebMessageManager
						.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL, null, request));
		mv.addObject("returnUrl", retUrl);
		request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), retUrl);

		ArrayList<Object> idList = new ArrayList<Object>();

		for (int i = 0; i < results.size(); i++) {
			// Every entry left after filterForMediaType must be a LuceneMediaResult, or this cast
			// throws ClassCastException.
			LuceneMediaResult lmr = (LuceneMediaResult) results.get(i);
			idList.add(i, lmr.getIdentity());
		}
		// Ids come from the type-filtered hits before the collection check, so the list may hold
		// ids that getAndFilterMedia leaves out of a page.
		mv.addObject("completeIdList", idList);
		mv.addObject("maxNumMedia", results.size());

		return mv;
	}

	/**
	 * Handle the display of Media From a Search Slide Shows when fetching next
	 * batch
	 */
	public ModelAndView handleSearchSlideShowBatch(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			DataAccessException {
		// Get the authenticated entity.
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);
		User user = SessionManager.getUser(request);

		// Get the offset and batch size.
		int offset = ParameterManager.getOffset(request, 0);
		int num = ParameterManager.getBatchSize(request,
				MEDIA_GROUP_BATCH_SIZE);

		// Same id parsing as the group batch, with the same failure on a missing parameter.
		String ids = request.getParameter("idList");

		ArrayList<String> idList = new ArrayList<String>();

		for (String s : ids.split(",")) {
			idList.add(s);
		}

		MediaGroup temp = new MediaGroup();
		temp.setMediaIds(idList);

		List<MediaResult> results = new ArrayList<MediaResult>();
		results = insight.findMediaByGroupAllCollections(authenticable, temp,
				offset, num);

		MediaSearchResult sr = new MediaSearchResult(results);

		// No group is passed, matching the first search page.
		return getAndFilterMedia(request, user, sr, null,
				slideShowBatchView);
	}

	/**
	 * Handle the display of Media From a Collection SlideShows
	 */
	public ModelAndView handleCollectionSlideShow(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			DataAccessException, JSONException {

		// is this just fetching a batch? if so, go to batch slide show.
		int batch = ParameterManager.getBatch(request, -1);
		if (batch > 0)
			return handleCollectionSlideShowBatch(request, response);

		// Create the M-V.
		ModelAndView mv = new ModelAndView(slideShowView);
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);

		// The title below reads the collection name, so the request must name a collection.
		MediaCollection mc = ParameterManager.getMediaCollection(request);

		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

		try {
			// Sets the criteria to match every media item in the collection.
			searchCriteria.findAllMedia(mc);
			searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria
					.getCollectionLimit()));

		} catch (InvalidSearchQuery ignore) {
		}

		MediaSearchResult sr = null;

		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			// from the first hit, as the search slide show (offset 1 left the first media out)
			sr = insight.findMedia(searchCriteria, 0, MAX_SEARCH_RESULTS);
		}
		if (sr == null)
			sr = new MediaSearchResult(new ArrayList<MediaResult>());

		int batchSize = ParameterManager.getBatchSize(request,
				MEDIA_GROUP_BATCH_SIZE);
		// Turns the first batchSize hits into media for the caller; unlike group and search, these
		// do not pass through getAndFilterMedia and no id list is built.
		List<Media> media = insight.getMediaFromSearchResult(sr, authenticable,
				batchSize, false);

		mv.addObject("mediaCollection", mc);
		mv.addObject("title", mc.getCollectionName());
		mv.addObject("media", media);
		// The total is the hit count, capped by MAX_SEARCH_RESULTS.
		mv.addObject("maxNumMedia", sr.getResults().size());
		return mv;
	}

	/**
	 * Handle the display of Media From a Collection SlideShows when fetching
	 * next batch
	 */
	public ModelAndView handleCollectionSlideShowBatch(
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, DataAccessException {
		// Create the M-V.
		ModelAndView mv = new ModelAndView(slideShowBatchView);
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);

		MediaCollection mc = ParameterManager.getMediaCollection(request);
		List<Media> media = null;

		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

		try {
			searchCriteria.findAllMedia(mc);
			searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria
					.getCollectionLimit()));

		} catch (InvalidSearchQuery ignore) {
		}

		MediaSearchResult sr = null;

		// Collection batches run the search again, this time from the requested offset for num
		// hits.
		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			// Get the offset and batch size.
			int offset = ParameterManager.getOffset(request, 0);
			int num = ParameterManager.getBatchSize(request,
					MEDIA_GROUP_BATCH_SIZE);

			sr = insight.findMedia(searchCriteria, offset, num);
		}

		// When the criteria are empty, sr is still null here and goes to the facade as null.
		media = insight.getMediaFromSearchResult(sr, authenticable);

		mv.addObject("object", media);
		return mv;
	}

	/**
	 * Sets the view used by the batch handlers.
	 */
	public void setSlideShowBatchView(String slideShowBatchView) {
		this.slideShowBatchView = slideShowBatchView;
	}

	/**
	 * Handle the display of Media From a Presentation SlideShow
	 */
	public ModelAndView handlePresentationSlideShow(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			DataAccessException, JSONException {
		// Create the M-V.
		ModelAndView mv = new ModelAndView(presentationSlideShowView);
		// A missing id defaults to -1; any presentation password stored in the session for that id
		// is passed to the lookup.
		int pid = ParameterManager.getPresentationId(request, -1);
		String password = SessionManager.getStoredPresentationPassword(request,
				pid);

		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);
		Presentation presentation = insight.getPresentation(authenticable, pid,
				password);

		// When the presentation is not found or not allowed, the view is returned with no model
		// entries.
		if (presentation != null) {
			List<MediaCollection> unallowedCollections = insight
					.getUnavailableCollectionsForPresentation(authenticable,
							presentation);

			String embed = ParameterManager.getEmbedded(request);
			mv.addObject("title", presentation.getDisplayName());
			mv.addObject("presentation", presentation);
			// The presentation goes under both "presentation" and "media", and "slides" is left
			// null; handleFetchSlidesForSlideShow returns the slides.
			mv.addObject("media", presentation);
			mv.addObject("slides", null);
			mv.addObject("embedded", embed);
			mv.addObject("unavailableCollections", unallowedCollections);

			// add returnUrl
			String appContext = SessionManager.getApplicationContext(request);
			String domain = request.getRequestURL().substring(
					0,
					request.getRequestURL().indexOf(request.getRequestURI()));
			String retUrl = getLocalReturnUrl(request, domain);
			if (retUrl == null)
				retUrl = InsightWebUtils
					.constructPresentationsUrl(domain, appContext,
							WebMessageManager
									.getMessage(
											MessageManager.MessageKeys.PRESENTATIONS_PAGE,
											null, request));
			mv.addObject("returnUrl", retUrl);
			request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), retUrl);
		}
		return mv;
	}

	/**
	 * Fetch the slides for the presentation
	 */
	public ModelAndView handleFetchSlidesForSlideShow(
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Create the M-V.
		ModelAndView mv = new ModelAndView(fetchPresentationView);

		// create the failure message here.
		ActionResponse theResponse = new SimpleActionResponse(
				WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED,
						request), ActionResponse.Status.FAILED);
		// The failure response is the default result and stays in the model unless a presentation
		// is found, when the slides replace it.
		mv.addObject("object", theResponse);

		int presentationId = ParameterManager
				.getPresentationId(request, -1);
		String password = SessionManager.getStoredPresentationPassword(request,
				presentationId);
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);

		Presentation p = insight.getPresentation(authenticable, presentationId,
				password);

		// When the lookup gives null, the working presentation kept in the session is used
		// instead.
		if (p == null)
			p = SessionManager.getWorkingPresentation(request);
		if (p != null) {

			List<Slide> slides = insight.getSlides(authenticable, p, false);
			// Orders the slides by the value of getDisplayOrder, read by reflection.
			Collections.sort(slides, new ReflectiveComparator(
					"getDisplayOrder", 2));
			mv.addObject("recurse", 2);
			mv.addObject("object", slides);
		}
		return mv;
	}

	/**
	 * Returns the returnUrl parameter if it is a path on this site or an
	 * absolute URL on the requested domain, otherwise null.
	 */
	private String getLocalReturnUrl(HttpServletRequest request, String domain) {
		// Accepts only a site-relative path or an absolute URL on the domain derived from the
		// current request.
		String returnUrl = ParameterManager.getReturnUrl(request);
		if (StringUtils.isBlank(returnUrl))
			return null;
		// Any space, control character or backslash rejects the whole value.
		for (int i = 0; i < returnUrl.length(); i++) {
			if (returnUrl.charAt(i) <= ' ' || returnUrl.charAt(i) == '\\')
				return null;
		}
		// A single leading slash is a path on this site; a leading "//" is refused because it
		// names another host.
		if (returnUrl.startsWith("/") && !returnUrl.startsWith("//"))
			return returnUrl;
		// Requiring a slash after the domain rejects look-alikes: with domain D, the value D
		// followed by ".other" fails, while D followed by "/x" passes.
		if (returnUrl.equals(domain) || returnUrl.startsWith(domain + "/"))
			return returnUrl;
		return null;
	}

	/**
	 * Utility method to parse sort-related parameters from the request and add
	 * them to the search criteria.
	 */
	private void addSortFieldsToSeachCriteria(HttpServletRequest request,
			MediaSearchCriteria searchCriteria, Collection<MediaField> mediaFields) {
		if (ParameterManager.getSort(request) != null) {
			// Sort names are comma-separated; each name is resolved against the criteria's
			// collection limit and added in the order given.
			String[] fieldNames = StringUtils.split(ParameterManager.getSort(request), ",");

			for (String fieldName : fieldNames) {
				if (StringUtils.isNotEmpty(fieldName)) {
					searchCriteria.addSortField(insight.getMediaField(
							searchCriteria.getCollectionLimit(), fieldName));
				}
			}
		}
	}

}
