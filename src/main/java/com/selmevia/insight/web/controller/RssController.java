/*
 * Builds an Atom feed of media for requests under /rss and hands it to SimpleContentAtomView. It
 * reads paging, query, group and category parameters, picks the collections to search, and builds
 * a MediaSearchCriteria from them. It then either loads a media group's contents or runs a paged
 * search, fetches full Media records for the non-image hits, and writes the results, counts and a
 * summary message into the model. Along the way it updates the session's category and collections
 * in context, which later requests read back.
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
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.SimpleContentAtomView;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class RssController {

	@Autowired
	protected InsightFacade insight;

	/**
	 * Serves as both the default page size and the upper clamp, so no request gets more than 250
	 * items per page.
	 */
	public static final int MAXIMUMITEMSPERPAGE = 250;
	/**
	 * Used by the default sort when the request gives no sort parameter.
	 */
	public static final String TIMESTAMP_FIELD_NAME = "_processedDateMilli";
	
	@Autowired
	private SimpleContentAtomView simpleContentAtomView;
	
	@RequestMapping( {"/rss", "/rss/**"})
	public ModelAndView dispatchRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, DataAccessException {		
	
		return handleMediaSearch(request,response);
	}
	
	/**
	 * Returns a null model, so no feed body is built, when no collections can be resolved or the
	 * query fails to parse.
	 */
	private ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv = new ModelAndView(simpleContentAtomView);

		int offset = ParameterManager.getOffset(request, 0);
		int pageSize = ParameterManager.getPageSize(request, MAXIMUMITEMSPERPAGE);
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		int totalMediaCount = -1;		
		String query = ParameterManager.getQuery(request);
		String fullTextSearch=ParameterManager.getFullTextSearch(request);
		String isFullData = request.getParameter("fullData");		
		int categoryId=ParameterManager.getCategory(request);				
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
				
		List<Media> multimedia = new ArrayList<Media>();
		// A raw map, so mgid goes in as a boxed Integer even though the values are declared as
		// String.
		HashMap meta = new HashMap<String, String>();
		meta.put("mgid", mgid);
		if(isFullData!=null)meta.put("isFullData", isFullData);

		if(pageSize > MAXIMUMITEMSPERPAGE){
			pageSize = MAXIMUMITEMSPERPAGE;
		}
		List<MediaCollection> lc = new ArrayList<MediaCollection>();

		// An explicit limitCollections parameter takes priority over the session's collections in
		// context. This path dereferences the authenticated entity, so it must be present.
		if (ParameterManager.getLimitCollections(request) != null
				&& ParameterManager.getLimitCollections(request).length() > 0) {
			lc = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(),
					ParameterManager.getLimitCollections(request));

		} else if (SessionManager.getCollectionsInContext(request).size() > 0) {
			lc = SessionManager.getCollectionsInContext(request);
		}

		if(lc.size() == 0){
			return null;
		}

		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		searchCriteria.setAuthenticable(authenticable);
	    		
		try {
			// Turns the category's collections into a comma-separated id list before adding it to
			// the query: ids 3, 7 and 9 give "3,7,9". A category with no collections passes an
			// empty limit.
			if(categoryId>0){
				SessionManager.setCategoryId(request, categoryId);				
				List<MediaCollection> collInCategory = insight.getCollectionsByCategory(authenticable, categoryId);				
				String limit = "";
		        for (MediaCollection mc : collInCategory) {
		            if(StringUtils.isNotEmpty(limit)) {
		            	limit += ",";
		            }
		            limit += mc.getId();
		        }				
		        query = InsightCoreUtils.addLimitToQuery(StringUtils.defaultString(query), limit);
			}	

			if (StringUtils.isNotEmpty(query)) {
				// A single-term full-text query is widened to match either of two fields: "cat"
				// becomes "simpleSearchField|cat OR fullTextSearchField|cat". Queries with several
				// terms are left as they are.
				if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)){
					List<String> terms = searchCriteria.parseTerms(query);					
					if(terms.size()==1){
						query = "simpleSearchField|"+query+" OR fullTextSearchField|"+query;
					}
				}				
				searchCriteria.parse(query, lc, false);
				searchCriteria.setW4FilteredSearch(false);
				// Replaces the session's collections in context, which the else-branch above reads
				// on the next request.
				SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
			}
		} catch (InvalidSearchQuery e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		

		MediaSearchResult sr = null;
		List<MediaResult> mrs               = null;
		List<MediaField>  mediaFields = new ArrayList<MediaField>();
		// A lookup failure leaves mediaFields as an empty list, so search and sort go ahead
		// without field metadata.
		try {			
			mediaFields = insight.getMediaFields(lc);
		} 
		catch (Exception e) {
			//Do nothing
		}		
		
		// When no query was parsed, or parsing set no limit, the search falls back to the resolved
		// collections. The sort-field lookup below depends on this limit being set first.
		if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
			searchCriteria.setCollectionLimit(lc);
		}

		//Set any facets	
		MediaSearchUtils.addFacetsToSeachCriteria(request, searchCriteria);	
		addSortFieldsToSeachCriteria(request, searchCriteria, mediaFields);		
		
		try {			
			// The group branch ignores offset, pageSize and the query criteria. It returns every
			// item in the group across collections, minus those in collections the user cannot
			// access.
			if(mgid>0){
				MediaGroup mediaGroup = insight.getMediaGroup(mgid, null, "");
				meta.put("groupName", mediaGroup.getDisplayName());
				List<MediaResult> results = new ArrayList<MediaResult>();
				results.addAll(insight.findMediaByGroupAllCollections(SessionManager.getAuthenticatedEntity(request),mediaGroup));
				List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(SessionManager.getAuthenticatedEntity(request), mediaGroup);

				List<MediaResult> srList = results;
				// srList and results are the same list, so each removal shrinks the list being
				// walked. The i-- keeps the index on the element that shifted into the freed slot.
				// With three items, removing index 1 moves the old index 2 into slot 1, and that
				// slot is checked next.
				for (int i = 0; i < srList.size(); i++) {
					// Only the exact ExternalMedia class skips the collection check; such items
					// are always kept.
					if (!srList.get(i).getClass().equals(ExternalMedia.class)) {
						MediaResult lmr = srList.get(i);
						MediaCollection tempColl = insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getIdentity().toString()));
						if (unallowedCollections.contains(tempColl)) {
							results.remove(lmr);
							i--;
						}
					}
				}				
				sr=new MediaSearchResult(results);
				mrs = sr.getResults();
				totalMediaCount = sr.getSize();
			}
			else{
				searchCriteria.setMediaFields(mediaFields);
				sr = insight.findMedia(searchCriteria,offset,pageSize);
				mrs = sr.getResults();																							
				// With a query, the total comes from the paged search result. Without one, it is
				// the full media count of the limited collections.
				if(StringUtils.isNotEmpty(query)){					
					PagedResults pagedResults = new PagedResults(MAXIMUMITEMSPERPAGE,pageSize);
					pagedResults.initialize(request,sr);
					totalMediaCount = pagedResults.getTotalNumberOfResults();
				}
				else{
					totalMediaCount = insight.getMediaCount(searchCriteria.getCollectionLimit());
				}
			}

			// Image hits are sent as search results only; every other hit is also loaded as a full
			// Media record with the user's credentials.
			for(MediaResult mr:mrs){
				if(!mr.isImage()){
					multimedia.add(insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mr.getIdentity().toString()));
				}
			}
		}
		catch (Exception e) {
			// Any failure while searching or loading becomes an IllegalStateException, unlike the
			// 400 returned for a bad query.
			throw new IllegalStateException("Unable to build media feed", e);
		}
		
		// The count text is added only when the total is positive. Both the -1 default and zero
		// give an empty prefix.
		String additionalMessage = totalMediaCount > 0 ? WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_MEDIA_COUNT,request)+ " " + totalMediaCount : "";
		// Offset and page size are read again here with a default of 0, so this branch reflects
		// the raw request values, not the clamped pageSize. A total of 1000 reports 250 shown, and
		// a total of 40 reports 40.
		if (ParameterManager.getOffset(request, 0) == 0 && ParameterManager.getPageSize(request, 0) == 0) {
			additionalMessage += "    " + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_SHOWING_RECENT,request) + " " + (totalMediaCount > MAXIMUMITEMSPERPAGE ? MAXIMUMITEMSPERPAGE : totalMediaCount);		
		} else {
			additionalMessage += "    " + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_START_FROM,request) + ParameterManager.getOffset(request, 0);
			additionalMessage += "    " + WebMessageManager.getMessage(MessageManager.MessageKeys.RSS_PAGE_SIZE,request) + ParameterManager.getPageSize(request, 0);	
		}

		if (mrs != null) {
			mv.addObject("objects", mrs);
		}
		else {
			mv.addObject("objects", null);
		}
		mv.addObject("meta", meta);
		mv.addObject("multimedia", multimedia);		
		mv.addObject("collections", lc);
		mv.addObject("totalMediaCount", totalMediaCount);
		mv.addObject("additionalMessage", additionalMessage);
		return mv;
	}
	
	/**
	 * Reads the sort parameter as comma-separated field names, each resolved against the
	 * criteria's collection limit. A leading "-" switches the whole criteria to descending order,
	 * not only that field: "-title,date" sorts by title then date, both descending. With no
	 * parameter, the feed sorts by processing timestamp, descending.
	 */
	private void addSortFieldsToSeachCriteria(HttpServletRequest request,MediaSearchCriteria searchCriteria,Collection<MediaField> mediaFields) {
		if(ParameterManager.getSort(request)!=null){
			String[] fieldNames = StringUtils.split(ParameterManager.getSort(request), ",");
			for(String fieldName: fieldNames){
				if(StringUtils.isNotEmpty(fieldName)){
					if(fieldName.startsWith("-")){
						fieldName = fieldName.substring(1);
						searchCriteria.setSortOrder(true);
					}
					MediaField mediaField=insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName);
					searchCriteria.addSortField(mediaField);
					// Marks the sort as request-driven once at least one non-empty field name has
					// been added.
					if(!searchCriteria.getSortByRequest()){
						searchCriteria.setSortByRequest(true);
					}
				}
			}
		}else{
			//Default sort by processing timestamp
			searchCriteria.addSortField(new MediaField(0,0,TIMESTAMP_FIELD_NAME,TIMESTAMP_FIELD_NAME,0));
			searchCriteria.setSortOrder(true);
		}
	}
}
