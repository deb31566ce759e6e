/*
 * Serves search data for the collections of the authenticated entity: the search page itself, the
 * searchable fields for a chosen set of collections, and sorted value suggestions for one field.
 * Both fetch handlers resolve the chosen collections through getSelectedCollections. When exactly
 * one collection is chosen, fields come from the facade, and metadata subfields are merged into
 * one parent entry. Otherwise a fixed field list built from the W4Type enum is used, cached in a
 * static field shared by all instances. The facade must be injected through setInsight before any
 * handler runs.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class MediaSearchController extends MultiActionController {
	
	/**
	 * The cache is shared by all instances and threads, and volatile makes a list built in one
	 * request visible to others. Concurrent first calls may each build it, and the last assignment
	 * wins; each build produces the same fields from the enum values.
	 */
	private static volatile List<MediaField> W4MediaFields = null;

	private InsightFacade insight;

	private String mediaSearchView = "mediaSearchView" ;
	private String mediaSearchFieldsView = "mediaSearchFieldsView" ;
	private String mediaSearchSuggestionsView = "mediaSearchSuggestionsView" ;
	
	/**
	 * Selects which facade call supplies suggestions. It is true by default, and because it is
	 * protected, only subclasses or same-package code can change it.
	 */
	protected boolean isLuna7 = true;
	
	public MediaSearchController(){}
	
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	public void setMediaSearchView(String mediaSearchView) {
		this.mediaSearchView = mediaSearchView;
	}
	
	/**
	 * Fills the page model with the fields of the in-context collections, every operator and W4
	 * type, all facet values, and both the in-context and all of the entity's collections. An
	 * authenticated entity must be in the session, because its collections are read directly.
	 */
	public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response) throws ServletException{
		ModelAndView mv = new ModelAndView(mediaSearchView);

		List<MediaCollection> collectionsInContext = SessionManager.getCollectionsInContext(request);
		List<MediaField> mediaFields = insight.getMediaFields(collectionsInContext);
		SearchFieldValue.Operator[] operators = SearchFieldValue.Operator.values();
		MediaField.W4Type[] w4Types = MediaField.W4Type.values();
		List<String> uniqueValues = insight.getAllFacetValues();
		
		Authenticable auth = SessionManager.getAuthenticatedEntity(request);
		List<MediaCollection> allCollections = auth.getMediaCollections();

		mv.addObject("mediaFields", mediaFields);
		mv.addObject("operators", operators);
		mv.addObject("uniqueValues",uniqueValues);
		mv.addObject("w4Types", w4Types);
		mv.addObject("collectionsInContext", collectionsInContext);
		mv.addObject("allCollections",allCollections);
		
		return mv;
	}
		
	/**
	 * Each requested token is compared, ignoring case, with both the collection id and its
	 * abbreviated name. Results follow the entity's collection order, not the parameter order. A
	 * collection matched by two tokens is added twice; for example, "abc,ABC" against abbreviated
	 * name "abc" yields it twice.
	 */
	public List<MediaCollection> getSelectedCollections(HttpServletRequest request){
		String Ids = ParameterManager.getCollectionIds(request);

		String[] collectionIds = Ids.split(",");

		Authenticable auth = SessionManager.getAuthenticatedEntity(request);
		List<MediaCollection> allCollections = auth.getMediaCollections();

		List<MediaCollection> collections = new ArrayList<MediaCollection>();

		for (MediaCollection collection : allCollections) {
			for (int i = 0; i < collectionIds.length; i++) {
				if (StringUtils.equalsIgnoreCase(collectionIds[i],
						collection.getId())
						|| StringUtils.equalsIgnoreCase(collectionIds[i],
								collection.getAbbreviatedName())) {
					collections.add(collection);
				}
			}
		}
		return collections;
	}

	/**
	 * Returns a fresh copy each time, so callers can append to the list without altering the
	 * cache. An empty cache counts as unbuilt and is rebuilt.
	 */
	private List<MediaField> getW4MediaFields(HttpServletRequest request) {
		List<MediaField> cached = W4MediaFields;
		if (CollectionUtils.isEmpty(cached)) {
			cached = new ArrayList<MediaField>();
			for (MediaField.W4Type w4 : MediaField.W4Type.values()) {
				// get the w4 fields
				MediaField mf = new MediaField();;
				mf.setDisplayName(w4.getDisplayName());
				mf.setFieldName(w4.toString());
				mf.setW4Type(w4.toString());
				cached.add(mf);
			}
			W4MediaFields = cached;
		}
		return new ArrayList<MediaField>(cached);
	}
	
	/**
	 * Creates two pseudo-fields with localized names, which are appended after the real fields. An
	 * empty field name stands for a search over all fields, and fullTextSearchField stands for
	 * text search.
	 */
	private List<MediaField> getAnyFields(HttpServletRequest request) {
		List<MediaField> toReturnFields = new ArrayList<MediaField>();
		MediaField mf = new MediaField();
		mf.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_ALL_FIELDS_DISPLAY_NAME,request));
		mf.setFieldName("");
		MediaField mfd = new MediaField();
		mfd.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_TEXT_SEARCH_DISPLAY_NAME,request));
		mfd.setFieldName("fullTextSearchField");
		toReturnFields.add(mf);
		toReturnFields.add(mfd);
		return toReturnFields;
	}


	public ModelAndView handleMediaSearchFetchFields(HttpServletRequest request, HttpServletResponse response){
		ModelAndView mv = new ModelAndView(mediaSearchFieldsView);
		 
		List<MediaCollection> selectedCollections = getSelectedCollections(request);
		List<MediaField> searchFields;
		
		// Only a single selected collection gets its own field schema. Zero or several collections
		// fall back to the W4 list.
		if (selectedCollections != null && selectedCollections.size() == 1) {
		
			// get the MediaFields
			List<MediaField> fields = this.insight.getMediaFields(selectedCollections);
	
			// Note that it's not as trivial as it may first appear. MEDIA_METADATA is bundled with other child nodes: MEDIA_EXIF, MEDIA_CUSTOM, MEDIA_IPTC and MEDIA_XMP.
			// If one of these fields are returned, then they need to be bundled together under a parent, but with no value.
			// But a complication is that there could be multiple non-empty fields belonging under the same parent and there could also be an empty parent
			searchFields = new ArrayList<MediaField>();
			if(CollectionUtils.isNotEmpty(fields)){
				Iterator<MediaField> it = fields.iterator();

				MediaField metaField = null;

				while(it.hasNext()){

					MediaField field = it.next();
					String name = field.getFieldName();

					// Non-searchable fields are dropped, including the metadata subfields.
					if(field.isSearchable()){
						if(name.equals("MEDIA_CUSTOM") ||
								name.equals("MEDIA_EXIF") ||
								name.equals("MEDIA_XMP") ||
								name.equals("MEDIA_IPTC")){

							// Only the first searchable metadata subfield creates the parent entry
							// and sets its display order; later ones only confirm that it exists.
							if(metaField==null){
								metaField = new MediaField();
								metaField.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_FIELD_MEDIA_METADATA_DISPLAY_NAME,request));
								metaField.setFieldName("_luna_media_metadata");
								metaField.setDisplayOrder(field.getDisplayOrder());
							}
						}
						else {
							searchFields.add(field);
						}
					}
				}
				
				// add the field last
				if(metaField!=null){
					searchFields.add(metaField);
				}
			}
		} else {
			// got here because there is an aggregated listing and since W4 spec is known in advance, we can easily make appropriate decisions
			// get the w4 fields
			searchFields = getW4MediaFields(request);
		}
		// add default non-field searches
		searchFields.addAll(getAnyFields(request));
		// The fields list ends with the metadata parent, if one was created, followed by the two
		// pseudo-fields.
		mv.addObject("object", searchFields);
		
		return mv;
	}
		
	
	public ModelAndView handleMediaSearchFetchSuggestions(HttpServletRequest request, HttpServletResponse response){
		ModelAndView mv = new ModelAndView(mediaSearchSuggestionsView);

		String term = ParameterManager.getTerm(request);
		String mediaFieldName = ParameterManager.getMediaFieldName(request);

		MediaField mediafield = null;
		List<MediaCollection> mcs = getSelectedCollections(request);
		
		// With several collections, the field is looked up in the W4 list by name, ignoring case.
		// If nothing matches, mediafield stays null and is passed on unchanged. With zero or one
		// collection, the facade resolves the field instead.
		if (CollectionUtils.isNotEmpty(mcs) && mcs.size()>1){
			Iterator<MediaField> i = getW4MediaFields(request).iterator();
			MediaField mf;
			while(i.hasNext()){
				mf = i.next();
				if (mf!=null && mf.getFieldName().equalsIgnoreCase(mediaFieldName)){
					mediafield = mf;
					break;
				}
			}
		} else {
			mediafield = this.insight.getMediaField(mcs,mediaFieldName);
		}
		
		// Both branches sort the suggestions in natural String order. Collections.sort sorts the
		// facade's list in place, so that list must be modifiable. The other branch keeps only the
		// map's values and drops its keys.
		if(this.isLuna7) {
			
			List<String> values = insight.mediaFieldSuggestionValues(mcs, mediafield, term);
			Collections.sort(values);
			mv.addObject("object", values);
			
		} else {
			Map<String, String> suggestions = insight.getUniqueMediaFieldValues(term, mcs, mediafield);
			List<String> values = new ArrayList<String>(suggestions.values());
			Collections.sort(values);
			mv.addObject("object", values);
		}

		return mv;
	}


}
