/*
 * Serves Ajax requests that return media search results and related-item facet counts as a model
 * for a configurable view. handleMediaSearch takes results from one of three sources: a query or
 * collection-scoped search, a media group, or the user's own external media. It then trims or
 * enriches each result according to the view and the fullData parameter, and may attach IIIF
 * manifest links. Each entry point resolves the collection scope the same way: an explicit
 * limit-collections parameter, else the collections stored in the session, else every collection
 * of the authenticated entity. A query search writes its collection limit back into the session,
 * so later requests and relatedItemQueryParser inherit that scope.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * MultiActionController dispatches each request to a public method with the (request, response)
 * signature, such as handleMediaSearch or handleRelatedItemFacets.
 */
public class AjaxServicesController extends MultiActionController {

	/**
	 * Every lookup, search and manifest save goes through this facade, so setInsight must run
	 * before any handler is called.
	 */
	protected InsightFacade insight;
	/**
	 * Default view name; while fetchedContentView still equals it, results are trimmed to their
	 * shallow form and the request's sort is used as given.
	 */
	protected final String FETCHED_CONTENT_VIEW = "fetchedContentView";
	protected String fetchedContentView = FETCHED_CONTENT_VIEW;
	/**
	 * StringUtils.split treats this argument as a set of separator characters, so either ']' or
	 * '|' splits a field list, and adjacent separators count as one.
	 */
	protected final String SEPARATOR = "]|";
	/**
	 * Selects whether group lookups go through the paged group search or load every group item via
	 * findMediaByGroupAllCollections.
	 */
	protected boolean isLuna7=true;
	/**
	 * Built from the first request that needs it and then reused by every later request handled by
	 * this controller instance.
	 */
	private String lunaLibraryUrl = null;
	
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * Any view other than FETCHED_CONTENT_VIEW switches to full results for small pages and a
	 * newest-first default sort.
	 */
	public void setView(String view) {
		this.fetchedContentView = view;
	}
	
	/**
	 * A non-empty query or collection scope, with no group id and myMedia unset, runs a criteria
	 * search; a positive group id loads that group; myMedia lists the user's external media; any
	 * other combination returns an empty list.
	 */
	public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView(this.fetchedContentView);
		List<MediaResult> toReturn = new ArrayList<MediaResult>();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		// Information about the transaction (copy to be returned)
		HashMap<String, String> meta = new HashMap<String, String>();

		String query = ParameterManager.getQuery(request);
		// -1 means no group; a group id of 0 matches neither the search branch nor the group
		// branch.
		int groupId = ParameterManager.getMediaGroupId(request, -1);
		int offset = ParameterManager.getOffset(request, 0);
		int pageSize = ParameterManager.getBatchSize(request, 10);
		// parseBoolean yields false for a missing parameter or any value other than "true" in any
		// case.
		boolean random = Boolean.parseBoolean(request.getParameter("random"));

		// Written before searching so the meta map still carries the paging values when
		// InvalidSearchQuery is thrown or a branch adds nothing.
		meta.put("offset", Integer.toString(offset));
		meta.put("pageSize", Integer.toString(pageSize));
		meta.put("random", Boolean.toString(random));

		List<MediaCollection> lc = authenticable.getMediaCollections();
		// Scope precedence: explicit limit parameter, then session context, then every collection
		// of the entity.
		if ((ParameterManager.getLimitCollections(request)!=null) && (ParameterManager.getLimitCollections(request).length()>0)) {
				lc = this.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
		} else if (SessionManager.getCollectionsInContext(request).size()>0) {
				lc = SessionManager.getCollectionsInContext(request);
		} 
		boolean isMyMedia = Boolean.valueOf(request.getParameter("myMedia"));
		
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		String fullTextSearch = ParameterManager.getFullTextSearch(request);
		String mid = ParameterManager.getMediaId(request);
		
		//searching with query
		if ((StringUtils.isNotEmpty(query) || CollectionUtils.isNotEmpty(lc)) && groupId<0 && !isMyMedia) {
			try {
					if (StringUtils.isNotEmpty(query)) {
					// The single-word rewrite below applies only when the fullTextSearch parameter
					// equals that enum constant's name.
					if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {	
						List<String> terms = searchCriteria.parseTerms(query);
						if (terms.size() == 1) {
							//only one word in the query string; search both the simple search fields and the full text
							query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;
						}			
					}
					// The query is parsed against all of the entity's collections, then narrowed
					// to the resolved scope when that scope is non-empty.
					searchCriteria.parse(query, authenticable.getMediaCollections(), false);
					if(CollectionUtils.isNotEmpty(lc)){
						searchCriteria.setCollectionLimit(lc);
					}
					searchCriteria.setW4FilteredSearch(false); //for non web 4, do not add the is_accessible_by tag to the query
					// Later requests with no limit parameter reuse this limit through
					// getCollectionsInContext.
					SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
				
				} 
				//if searching for one item
				else if (mid != null && mid.length() > 0) {
					ArrayList<String> mids = new ArrayList<String>();
					// Only the part before the first colon is kept, so "123:4" becomes "123".
					if (mid.indexOf(":") != -1) {
						mid = mid.substring(0, mid.indexOf(":"));
					}
					mids.add(mid);
					searchCriteria.findSpecificMedia(mids, lc);
				}
				//searching entire library
				else {
					searchCriteria.findAllMedia(lc);
				}
				// Facets, sort fields and media fields are applied the same way for query,
				// single-item and whole-library searches.
				searchCriteria = this.handleCommonSearchSetup(request, searchCriteria);
				
				// In random mode this first call always starts at offset 0 and is used mainly to
				// learn the total hit count.
				MediaSearchResult sr = insight.findMedia(searchCriteria, (random) ? 0 : offset, pageSize);
				
				long totalNumberOfResults = sr.getTotalNumberOfResults();
				meta.put("totalNumberOfResults", Long.toString(totalNumberOfResults));
				meta.put("searchDescription", searchCriteria.getDescription());

				meta.put("offset", Integer.toString(offset));
				meta.put("pageSize", Integer.toString(pageSize));
				meta.put("random", Boolean.toString(random));

				if (random) {
					int randomizedOffset = 0;
					Random randomGenerator = new Random();
					if (totalNumberOfResults > 0) {
						// nextInt takes an int, so the total is clamped; nextInt(250) gives an
						// offset from 0 to 249, and a page starting near the end may hold fewer
						// than pageSize items before it is shuffled.
						if (totalNumberOfResults > Integer.MAX_VALUE) {
							totalNumberOfResults = Integer.MAX_VALUE;
						}
						randomizedOffset = randomGenerator.nextInt((int) totalNumberOfResults);
					}
					sr = insight.findMedia(searchCriteria, randomizedOffset, pageSize);
					if (sr != null) {
						toReturn = sr.getResults();
						Collections.shuffle(toReturn);
					}
				} else {
					Iterator<MediaResult> it = sr.getResults().iterator();
					while (it.hasNext()) {
						MediaResult m = (MediaResult) it.next();
						toReturn.add(m);
					}
					// A manifest link is built only for ordered pages, not for random ones.
					mv.addObject("iiifUrl", this.buildManifestUrl(request));
				}	
			} catch (InvalidSearchQuery e) {}
			}
			else if(groupId>0) {
				User user = SessionManager.getUser(request);
				// The group password stored in the session for this id is passed so protected
				// groups can be opened.
				String password = SessionManager.getStoredMediaGroupPassword(request, groupId);
				MediaGroup mediaGroup = insight.getMediaGroup(groupId, user, password);
				// An unknown or inaccessible group adds no group keys to meta and leaves the
				// results empty.
				if (mediaGroup != null) {
					meta.put("groupId", Integer.toString(groupId));
					meta.put("groupName", mediaGroup.getDisplayName());
					meta.put("groupDescription", mediaGroup.getDescription());
					List<MediaResult> results = null;
					MediaSearchResult sr = null;
					
					//get random
					if (random) {
						if(isLuna7){
							sr = insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
							results = sr.getResults();
						}else{
							results = new ArrayList<MediaResult>();
							results.addAll(insight.findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup));
						}
						// Indexes are drawn with replacement from 0 to n-1, so with pageSize 10
						// and 3 items the page holds 10 entries taken from those 3, some repeated.
						int totalNumberOfResults = sr.getResults().size();
						for (int i = 0; i < pageSize && totalNumberOfResults > 0; i++) {
							int num = (int) Math.floor(Math.random() * totalNumberOfResults);
							toReturn.add(sr.getResults().get(num));
						}
					}
					//get based on pagination offset and page size
					else {
						//make sure doing this does not go out of bounds
						if (offset < mediaGroup.getMediaIds().size()) {
							// The slice is capped at the list size: with 25 ids, offset 20 and
							// pageSize 10 it covers ids 20 to 24, five in all.
							List<String> idList = mediaGroup.getMediaIds().subList(offset, Math.min(offset+pageSize, mediaGroup.getMediaIds().size()));
							
							if(isLuna7){
								sr = insight.mediaSearchByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup, offset, pageSize);
							}else{
								results = new ArrayList<MediaResult>();
								results.addAll(insight.findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup));
								sr = new MediaSearchResult(results);
							}
							
							List<String> myMediaIdList = null;
							for (int i = 0, n = idList.size(); i < n; i++) {
								String id = idList.get(i);
								// Non-numeric ids whose collection id is the literal DEFAULT~0~0
								// are gathered for a separate external-media lookup.
								if (!NumberUtils.isNumber(id) && 
										"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
									if (myMediaIdList == null) {
										myMediaIdList = new ArrayList<String>();
									}
									myMediaIdList.add(id);
								}
							}
							if (myMediaIdList != null) {
								// The library URL is built once and cached in the field for later
								// requests.
								if (this.lunaLibraryUrl == null) {
									this.lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
								}
								if (sr == null) {
									sr = new MediaSearchResult();
								}
								// A user id of 0 is passed when no user is in the session.
								List<ExternalMedia> myMediaList = insight.getExternalMediaDetails(myMediaIdList, user != null ? user.getId() : 0, lunaLibraryUrl, false);
								if (myMediaList != null) {
									for (ExternalMedia media : myMediaList) {
										// Each external item is inserted at its position within
										// this page's id list when that index lies inside the
										// current results, so group order is kept; otherwise it is
										// appended.
										int mediaIndex = idList.indexOf(media.getObjectId().toString());
										if (mediaIndex < sr.getResults().size()) {
											sr.getResults().add(mediaIndex, media);
										}
										else {
											//otherwise just add to the end
											sr.getResults().add(media);
										}
									}
								}
							}
							
							// toReturn now refers to the search result's own list, so the trimming
							// below modifies that list directly.
							toReturn = sr.getResults();
						}
					}
					mv.addObject("iiifUrl", this.buildManifestUrl(request));
				}
			}
			//for showing entire MyMedia
			else if (isMyMedia) {
				User user = SessionManager.getUser(request);
				// Arguments go as page size then offset, the reverse of the search calls above.
				List<ExternalMedia> results = insight.getExternalMediaByUser(user.getId(), InsightWebUtils.constructLibraryUrl(request), pageSize, offset);
				toReturn.addAll(results);
			} 
		

		// only return the fields in the shallow version (this would be used when
		// we have a list of results and need the img and a brief description
		if (this.fetchedContentView.equals(FETCHED_CONTENT_VIEW)
			&& (request.getParameter("fullData") == null
				|| (!request.getParameter("fullData").equalsIgnoreCase("true") && !request.getParameter("fullData").equals(
							"1")))) {

			// Shallow mode applies unless fullData is "true" in any case or exactly "1";
			// ExternalMedia entries are left untouched.
			Iterator<MediaResult> it = toReturn.iterator();
			while (it.hasNext()) {
				MediaResult mr = it.next();
				if (!(mr instanceof ExternalMedia)) {
					mr.removeFieldValues();
					mr.trimAttributes();
				}
			}
		}
		// if viewing a small number of results, the url_size3 and urlSize4 fields are needed as part of the xml
		else {
			// Only pages of five or fewer results get the extra lookups, at one getMedia call per
			// result, to fill url sizes 3 and 4.
			if (toReturn.size() <= 5) {
				for (int i = 0; i < toReturn.size(); i++) {
					MediaResult mr = (MediaResult) toReturn.get(i);
					Media media = insight.getMedia(SessionManager.getCredentials(request), mr.getIdentity(), true);
					mr.setUrlSize3(media.getUrlSize3());
					mr.setUrlSize4(media.getUrlSize4());
				}
			}
		}

		// add the IIIF url property
		if (ParameterManager.isIncludeIiifManifest(request)) {
			// With context "/app" and identity "X", the manifest URL becomes
			// "/app/iiif/m/X/manifest".
			String iiifBaseUrl = ParameterManager.getWebAppServletContext(request)+"/iiif/";
			Iterator<MediaResult> it = toReturn.iterator();
			while (it.hasNext()) {
				MediaResult mr = it.next();
				mr.setIiifManifestUrl(iiifBaseUrl + "m/" + mr.getIdentity()+"/manifest");
			}
		}
		
		// The resolved scope is returned here, not the limit that a query search may have written
		// to the session.
		mv.addObject("collections", lc);
		//is recursive called is false since we only care about direct children of the UL
		mv.addObject("recurse", 0);
		mv.addObject("object", toReturn);
		mv.addObject("meta", meta);

		return mv;
	}
	
	/**
	 * this method takes all the mediaCollections from the authenticable and reduces the list to the ones that match the identities passed in as a comma separated string
	 * @param mcs
	 * @param identities
	 * @return
	 */
	protected List<MediaCollection> getSelectedCollections(List<MediaCollection> mcs, String identities) {
		List<MediaCollection> toReturn=new ArrayList<MediaCollection>();
		if ((mcs != null) && (identities != null)) {
			String[] ids = ParsingUtils.splitIgnoreCaseTrim(identities,",");
			for (MediaCollection mc : mcs) {
				for (int i = 0; i < ids.length; i++) {
					if (StringUtils.equalsIgnoreCase(ids[i], mc.getId()) || StringUtils.equalsIgnoreCase(ids[i], mc.getAbbreviatedName())) {
						toReturn.add(mc);
					}
				}
			}
		}
		return toReturn;
	}


	/**
	 * A plain field name returns the matching facet values of the first collection in scope; a
	 * SEPARATOR-joined field list returns one synthetic facet holding the hit count of an OR
	 * search.
	 */
	public ModelAndView handleRelatedItemFacets(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView(this.fetchedContentView);
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		// Information about the transaction (copy to be returned)
		HashMap<String, String> meta = new HashMap<String, String>();
		List<Facet> toReturn = new ArrayList<Facet>();

		String field = ParameterManager.getMediaFieldName(request);
		String prefix = ParameterManager.getPrefix(request);
		List<MediaCollection> lc = authenticable.getMediaCollections();
		if ((ParameterManager.getLimitCollections(request)!=null) && (ParameterManager.getLimitCollections(request).length()>0)) {
				lc = this.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
		} else if (SessionManager.getCollectionsInContext(request).size()>0) {
				lc = SessionManager.getCollectionsInContext(request);
		} 

		if ((lc != null) && (lc.size()>0)) {
			if (!field.contains(SEPARATOR)) {	
				// only the first collection in the list is used for the facet lookup
				Facets facets = insight.getRelatedItemFacets(lc.get(0), field, prefix);
				//filter facets by what they are matching
				List<Facet> fs = facets.getFacets();
				for (Facet f: fs) {
					// Only facets whose value equals the prefix, ignoring case, are kept, yet the
					// count below is the size of the full facet set.
					if (prefix.equalsIgnoreCase(f.getValue())) {
						toReturn.add(f);
					}
				}
				meta.put("count", String.valueOf(facets.getSize()));
			} else {
				// The search asks for a single row because only getTotalNumberOfResults is used; a
				// null criteria, from mismatched lists or a bad query, leaves the results and
				// count empty.
				MediaSearchCriteria msc = this.relatedItemQueryParser(field, prefix, request);
				if (msc != null) {
					MediaSearchResult sr = insight.findMedia(msc, 0, 1);
					meta.put("count", String.valueOf(sr.getTotalNumberOfResults()));
					toReturn.add(new Facet(null, prefix, (int) sr.getTotalNumberOfResults()));
				}
			}
		}

		//is recursive called is false since we only care about direct children of the UL
		mv.addObject("recurse", 0);
		mv.addObject("object", toReturn);
		mv.addObject("meta", meta);
		return mv;
	}


	/**
	 * Handles a number or common setup operations across search paths
	 * 
	 * @param request
	 * @param msc
	 * @return
	 */
	private MediaSearchCriteria handleCommonSearchSetup(HttpServletRequest request, MediaSearchCriteria msc) {
		// Fields are loaded for the criteria's collection limit, so the limit must be set before
		// this call.
		List<MediaField> mediaFields = insight.getMediaFields(msc.getCollectionLimit());

		// map selected facets into the search criteria
		MediaSearchUtils.addFacetsToSeachCriteria(request, msc);

		// A non-default view with no sort parameter sorts by _processedDateMilli with
		// setSortOrder(true); every other case uses the request's sort as given.
		if(!fetchedContentView.equals(FETCHED_CONTENT_VIEW)&&(ParameterManager.getSort(request)==null || ParameterManager.getSort(request).equals(""))){
			msc.setSortOrder(true);
			MediaSearchUtils.addSortFieldsToSeachCriteria("_processedDateMilli", msc, mediaFields);
		}else{
			MediaSearchUtils.addSortFieldsToSeachCriteria(ParameterManager.getSort(request), msc, mediaFields);
		}

		msc.setSortByRequest(true);
		msc.setMediaFields(mediaFields); // needed to validate facets on the way back (always return)

		return msc;
	}
	
	/**
	 * 
	 * @param paramField - expecting Strings separated by SEPARATOR
	 * @param paramValue - expecting Strings separated by SEPARATOR
	 * @param request
	 * @return MediaSearchCriteria
	 */
	private MediaSearchCriteria relatedItemQueryParser(String paramField, String paramValue, HttpServletRequest request) {
		// Pairs fields with values into an OR query, so field "a]|b" with value "1]|2" becomes
		// "a=1 OR b=2"; differing counts or a parse failure return null.
		MediaSearchCriteria msc = new MediaSearchCriteria();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		String[] fieldNames = StringUtils.split(paramField, SEPARATOR);
		String[] searchValues = StringUtils.split(paramValue, SEPARATOR);
		if(fieldNames!=null && searchValues!=null && fieldNames.length==searchValues.length){
			String q = "";
			for (int i=0 ; i< fieldNames.length; i++) {
				if(q.length()>0) {
					q+= " OR ";
				}
				q += fieldNames[i] + "="+searchValues[i];
			}
			try{
				msc.parse(q, authenticable.getMediaCollections(), false);
			}catch(InvalidSearchQuery e) {
				e.printStackTrace();
				return null;
			}
			// The limit comes from the session context alone, ignoring any limit-collections
			// parameter.
			msc.setCollectionLimit(SessionManager.getCollectionsInContext(request));
			msc.setMediaFields(insight.getMediaFields(msc.getCollectionLimit()));
			msc.setW4FilteredSearch(false);
		}else{
			return null;
		}
		return msc;
	}
	
	/**
	 * A positive group id returns a fixed collection URL without saving anything; otherwise the
	 * current view URL and the query are saved as a manifest, and its URL is returned.
	 */
	private String buildManifestUrl(HttpServletRequest request){
		String baseUrl = ParameterManager.getWebAppServletContext(request);
		String iiifBaseUrl = baseUrl+"/iiif/";
		StringBuilder queryStr = null;
		
		int offset = ParameterManager.getOffset(request,0);
		int batchSize = ParameterManager.getBatchSize(request,10);
		String query = ParameterManager.getQuery(request);
		String sort = ParameterManager.getSort(request);
		int groupId = ParameterManager.getMediaGroupId(request, -1);
		
		if(groupId > 0 ){
			return iiifBaseUrl+"collection/g/"+groupId;
		}
		
		// The path ends in "all" for an empty query and "search" otherwise.
		String sourceUrl = baseUrl+"/view/";
		sourceUrl += (StringUtils.isEmpty(query) ? "all" : "search");
		sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.os.toString(), offset);
		sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.pgs.toString(), batchSize);
		sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.q.toString(), query);
		sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.sort.toString(), sort);
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		List<MediaCollection> mcs = authenticable.getMediaCollections();
		if ((ParameterManager.getLimitCollections(request)!=null) && (ParameterManager.getLimitCollections(request).length()>0)) {
			mcs = this.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
		} else if (SessionManager.getCollectionsInContext(request).size()>0) {
			mcs = SessionManager.getCollectionsInContext(request);
		} 
		String cic="";
		// Joins abbreviated names, so collections A and B give "A,B".
		Iterator<MediaCollection> it = mcs.iterator();
		while(it.hasNext()){
			MediaCollection mc = it.next();
			if(cic.length()!=0) cic+=",";
			cic+=mc.getAbbreviatedName();
		}
		sourceUrl = UrlUtils.appendParameter(sourceUrl, ParameterManager.ParamNames.cic.toString(), cic);
		// With query "cat" and collections A and B, the stored query becomes "cat LIMIT:A,B"; with
		// no query it becomes " LIMIT:A,B".
		if(query!=null) {
			queryStr = new StringBuilder(query.trim());
		}else{
			queryStr = new StringBuilder();
		}
		if(StringUtils.isNotEmpty(cic)) {
			queryStr.append(" LIMIT:").append(cic);
		}

		MediaManifest manifest = this.insight.saveManifest(iiifBaseUrl, sourceUrl, authenticable.getId(), queryStr.toString());
		// Returns null when saveManifest gives back no manifest, and that null is what goes into
		// the model as iiifUrl.
		return (manifest == null) ? null : manifest.getManifestUrl();
	}
}
