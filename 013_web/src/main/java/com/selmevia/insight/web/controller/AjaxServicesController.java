/*
 * Serves an AJAX media listing. It reads paging, query, group and collection-limit parameters,
 * then takes results from one of three sources: a media group, the session user's external media,
 * or a criteria search through InsightFacade. It returns one page of MediaResult objects plus a
 * meta map for fetchedContentView. The collections in scope come from an explicit limit parameter,
 * else from collections stored in the session, else from the authenticated entity. A query search
 * writes its collection limit back into the session, so later requests without a limit parameter
 * reuse it.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class AjaxServicesController extends MultiActionController {

	protected InsightFacade insight;
	protected String fetchedContentView = "fetchedContentView";

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * Offset defaults to 0 and page size to 10. In random mode the offset is ignored and pageSize
	 * draws are made with replacement, so a page can repeat an item.
	 */
	public ModelAndView handleMediaSearch(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			DataAccessException {
		ModelAndView mv = new ModelAndView(fetchedContentView);

		List<MediaResult> toReturn = new ArrayList<MediaResult>();

		// get the user/group ids if authenticated
		Authenticable authenticable = SessionManager
				.getAuthenticatedEntity(request);
		HashMap<String, String> meta = new HashMap<String, String>();

		String query = ParameterManager.getQuery(request);
		int groupId = ParameterManager.getMediaGroupId(request, -1);

		int offset = ParameterManager.getOffset(request, 0);
		int pageSize = ParameterManager.getBatchSize(request, 10);
		boolean random = Boolean.parseBoolean(request.getParameter("random"));

		meta.put("offset", Integer.toString(offset));
		meta.put("pageSize", Integer.toString(pageSize));
		meta.put("random", Boolean.toString(random));

		// get parameters for search limits/filters
		List<MediaCollection> lc = authenticable.getMediaCollections();
		// An explicit limitCollections parameter wins over the session, but it can only select
		// collections the authenticated entity already has, since getSelectedCollections matches
		// against that list.
		if (ParameterManager.getLimitCollections(request) != null
				&& ParameterManager.getLimitCollections(request).length() > 0) {
			// recompute lc from the limit collections parameter
			lc = getSelectedCollections(authenticable.getMediaCollections(),
					ParameterManager.getLimitCollections(request));
		} else if (SessionManager.getCollectionsInContext(request).size() > 0) {
			lc = SessionManager.getCollectionsInContext(request);
		}

		boolean isMyMedia = Boolean.valueOf(request.getParameter("myMedia"));

		// create the search criteria object to perform the search
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

		String mid = ParameterManager.getMediaId(request);

		/*
		 * - If group: get the group results
		 * - Else if my media: get current user external records
		 * - Else run a media search
		 */
		if ((!StringUtils.isNotEmpty(query) && !CollectionUtils.isNotEmpty(lc))
				|| groupId >= 0 || isMyMedia) {
			if (groupId > 0) {
				// get session user and the media group password (if it exists)
				User user = SessionManager.getUser(request);
				String password = SessionManager.getStoredMediaGroupPassword(request, groupId);

				MediaGroup mediaGroup = insight.getMediaGroup(groupId, user, password);
				// A null group leaves the result list empty and puts no total into meta.
				if (mediaGroup != null) {
					List<MediaResult> results = new ArrayList<MediaResult>();

					// search across all collections
					results.addAll(insight.findMediaByGroupAllCollections(
							SessionManager.getAuthenticatedEntity(request),
							mediaGroup));
					MediaSearchResult sr = new MediaSearchResult(results);
					results = sr.getResults();

					// The total counts every matching id, not just the page; for example, 42 ids
					// with pageSize 10 gives 42.
					int totalNumberOfResults = sr.getResultIds() != null ? sr
							.getResultIds().length : sr.getResults().size();

					meta.put("totalNumberOfResults",
							Integer.toString(totalNumberOfResults));

					List<String> mids = new ArrayList<String>();
					if (random) {
						for (int i = 0; i < pageSize && !sr.getResults().isEmpty(); i++) {
							int num = (int) (Math.floor(Math.random()
									* (sr.getResults().size())));
							toReturn.add(sr.getResults().get(num));
						}
					} else {
						// sublist the results
						toReturn.addAll(results.subList(Math.min(offset, results.size()), Math.min(
								offset + pageSize, results.size())));
					}
				}
			}
			else if(isMyMedia){
				User user = SessionManager.getUser(request);
				// External media are listed by the session user's id as a string and paged the
				// same way; this branch puts no total into meta.
				List<ExternalMedia> results = insight.getExternalMediaByUser(String.valueOf(user.getId()));
				toReturn.addAll(results.subList(Math.min(offset, results.size()), Math.min(
						offset + pageSize, results.size())));

			}

		}

		// perform actions depending on context and query issued
		else {
			try {

				if (StringUtils.isNotEmpty(query)) {
					// parse the query against the user's collections
					searchCriteria.parse(query,
							authenticable.getMediaCollections(), false);
					// set collection limit
					if (CollectionUtils.isNotEmpty(lc)) {
						searchCriteria.setCollectionLimit(lc);
					}

					searchCriteria.setW4FilteredSearch(false);

					//set session image collection
					SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());

				} else if (mid != null && mid.length() > 0) {
					ArrayList<String> mids = new ArrayList<String>();
					// Keeps only the part before the first colon, so "12:3" becomes "12".
					if (mid.indexOf(":") != -1) {
						mid = mid.substring(0, mid.indexOf(":"));
					}
					mids.add(mid);
					searchCriteria.findSpecificMedia(mids, lc);
				} else {
					searchCriteria.findAllMedia(lc);
				}

				List<MediaField> mediaFields = insight.getMediaFields(searchCriteria.getCollectionLimit());
				MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);
				MediaSearchUtils.addSortFieldsToSeachCriteria(ParameterManager.getSort(request), searchCriteria, mediaFields);
				searchCriteria.setSortByRequest(true);
				searchCriteria.setMediaFields(mediaFields);

				MediaSearchResult sr = insight.findMedia(searchCriteria, offset, pageSize);
				int totalNumberOfResults = sr.getResultIds() != null ? sr
						.getResultIds().length : sr.getResults().size();

				meta.put("totalNumberOfResults",
						Integer.toString(totalNumberOfResults));
				meta.put("searchDescription",
						searchCriteria.getDescription());

				List<String> mids = new ArrayList<String>();
				// Draws pageSize indices over all matching ids, possibly repeated; for example, 42
				// ids and pageSize 10 gives ten indices in 0..41. It then runs a second search for
				// just those ids with the same facets and sort, starting at 0. Meta still reports
				// the first search's total.
				if (random && sr.getResultIds() != null && sr.getResultIds().length > 0) {
					MediaSearchCriteria msc = new MediaSearchCriteria();
					for (int i = 0; i < pageSize; i++) {
						int num = (int) (Math.floor(Math.random()
								* (totalNumberOfResults)));

						int id = sr.getResultIds()[num];

						mids.add(Integer.toString(id));
					}
					msc.findInternalMedia(mids, lc);
					MediaSearchUtils.addFacetsToSeachCriteria(request, msc);
					MediaSearchUtils.addSortFieldsToSeachCriteria(ParameterManager
							.getSort(request), msc,mediaFields);
					msc.setSortByRequest(true);
					msc.setMediaFields(mediaFields);
					sr = insight.findMedia(msc, 0, pageSize);
					logger.info("results:" + sr.getResults().size());

				}
				meta.put("totalNumberOfResults",
						Integer.toString(totalNumberOfResults));
				meta.put("offset", Integer.toString(offset));
				meta.put("pageSize", Integer.toString(pageSize));
				meta.put("random", Boolean.toString(random));
				meta.put("searchDescription", searchCriteria.getDescription());
				// Results are copied only after every search call succeeds, so an
				// InvalidSearchQuery leaves the list empty while the meta entries set so far
				// remain.
				Iterator it = sr.getResults().iterator();
				while (it.hasNext()) {
					MediaResult m = (MediaResult) it.next();

					toReturn.add(m);
				}
			} catch (InvalidSearchQuery isq) {

			}
		}

		// fullData is on for "true" in any case, or for "1". With five or fewer results, each is
		// loaded as full Media to copy its size-3 and size-4 URLs. With more, the results go out
		// neither enriched nor trimmed.
		if (request.getParameter("fullData") != null
				&& (request.getParameter("fullData").equalsIgnoreCase("true") || request
						.getParameter("fullData").equals("1"))) {
			if (toReturn.size() <= 5) {
				for (MediaResult mr : toReturn) {
					Media media = insight.getMedia(SessionManager
							.getCredentials(request), mr.getIdentity());
					mr.setUrlSize3(media.getUrlSize3());
					mr.setUrlSize4(media.getUrlSize4());
				}
			}
		}

        else
        {
            // Without fullData, field values and extra attributes are stripped from every result
            // except ExternalMedia entries.
            for(MediaResult mr:toReturn)
            {
            	if(!(mr instanceof ExternalMedia ))//external media results don't have .removeFieldValue possibility
            	{
                mr.removeFieldValues();
                mr.trimAttributes();
            	}
            }
        }

		mv.addObject("collections", lc);
		mv.addObject("recurse", 0);
		mv.addObject("object", toReturn);
		mv.addObject("meta", meta);
		return mv;

	}

	/**
	 * Returns the collections in mcs whose id or abbreviated name equals, ignoring case, one of
	 * the comma-separated identities. Order follows mcs, a collection matching two entries is
	 * added twice, and a null argument gives an empty list.
	 */
	protected List<MediaCollection> getSelectedCollections(
			List<MediaCollection> mcs, String identities) {

		List<MediaCollection> toReturn = new ArrayList();
		if (mcs != null && identities != null) {
			String[] ids = ParsingUtils.splitIgnoreCaseTrim(identities, ",");

			for (MediaCollection mc : mcs) {
				for (int i = 0; i < ids.length; i++) {
					if (StringUtils.equalsIgnoreCase(ids[i], mc.getId())
							|| StringUtils.equalsIgnoreCase(ids[i], mc
									.getAbbreviatedName())) {
						toReturn.add(mc);
					}
				}
			}
		}
		return toReturn;

	}
}
