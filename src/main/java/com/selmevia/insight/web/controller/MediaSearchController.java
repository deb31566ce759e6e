/*
 * Backs the advanced media search page and two JSON endpoints that list search fields and suggest
 * field values. The selected collections come from a comma-separated id parameter matched against
 * the authenticated entity's collections. That selection drives both endpoints: a single
 * collection uses its own fields from the InsightFacade, while other counts fall back to the
 * generic w4 fields. The w4 fields are built once into a static list shared by all instances and
 * handed out as copies.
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
import com.selmevia.insight.web.servlet.view.JsonView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MediaSearchController {
	
	/**
	 * Filled lazily under the class lock in getW4MediaFields and shared by every instance; callers
	 * only ever receive copies of it.
	 */
	private static List<MediaField> W4MediaFields = null;
	
	@Autowired
	private InsightFacade insight;
	
	private String mediaSearchView = "mediaSearchView";
	@Autowired
	private JsonView mediaSearchFieldsView;
	@Autowired
	private JsonView mediaSearchSuggestionsView;
	
	/**
	 * When true, suggestions come from mediaFieldSuggestionValues and are sorted
	 * case-insensitively; otherwise they come from the values of getUniqueMediaFieldValues, sorted
	 * in natural order.
	 */
	protected boolean isLuna7 = true;

	/**
	 * Injection from the property replaces the initializer; when true, suggestion terms keep their
	 * case instead of being lowercased.
	 */
	@Value("${mediaSearch.useStrFieldForExactMatch}")
	protected boolean useStrFieldForExactMatch = false;
	
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}
	
	public void setMediaSearchView(String mediaSearchView) {
		this.mediaSearchView = mediaSearchView;
	}

	/**
	 * The advanced search page: the search fields of the collections in context, the operators,
	 * the w4 types and the facet values to choose from.
	 */
	@RequestMapping("/search")
	public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv = new ModelAndView(this.mediaSearchView);

		List<MediaCollection> collectionsInContext = SessionManager.getCollectionsInContext(request);
		Authenticable auth = SessionManager.getAuthenticatedEntity(request);

		mv.addObject("mediaFields", insight.getMediaFields(collectionsInContext));
		mv.addObject("operators", SearchFieldValue.Operator.values());
		mv.addObject("uniqueValues", insight.getAllFacetValues());
		mv.addObject("w4Types", MediaField.W4Type.values());
		mv.addObject("collectionsInContext", collectionsInContext);
		// allCollections lists every collection of the authenticated entity, so the page can offer
		// collections beyond those in context.
		mv.addObject("allCollections", auth.getMediaCollections());

		return mv;
	}

	/**
	 * Ids are comma separated and matched case-insensitively against the id or the abbreviated
	 * name. The result keeps the order of the user's collections, and a collection matched by two
	 * ids is added only once.
	 */
	public List<MediaCollection> getSelectedCollections(HttpServletRequest request){
		String Ids = ParameterManager.getCollectionIds(request);
		// With "a1,B2", a collection whose id is A1 and one whose abbreviated name is b2 are both
		// selected; ids are not trimmed, so " B2" with a leading space matches neither.
		String[] collectionIds = Ids.split(",");
		Authenticable auth = SessionManager.getAuthenticatedEntity(request);
		List<MediaCollection> allCollections = auth.getMediaCollections();
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		for (MediaCollection collection : allCollections) {
			for(int i =0; i < collectionIds.length; i++) {
				if (StringUtils.equalsIgnoreCase(collectionIds[i], collection.getId()) || StringUtils.equalsIgnoreCase(collectionIds[i], collection.getAbbreviatedName())) {
					collections.add(collection);
					// Breaking at the first matching id is what keeps a collection from being
					// added twice.
					break;
				}
			}
		}

		return collections;
	}

	private List<MediaField> getW4MediaFields(HttpServletRequest request) {
		synchronized (MediaSearchController.class) {
			// The check and the fill share one lock, so two concurrent first calls cannot both add
			// entries; both null and empty trigger the build.
			if (CollectionUtils.isEmpty(W4MediaFields)) {
				W4MediaFields = new ArrayList<MediaField>();
				for (MediaField.W4Type w4 : MediaField.W4Type.values()) {
					MediaField mf = new MediaField();
					mf.setDisplayName(w4.getDisplayName());
					mf.setFieldName(w4.toString());
					mf.setW4Type(w4.toString());
					W4MediaFields.add(mf);
				}
			}
			
			// A copy is returned because callers append to it, as handleMediaSearchFetchFields
			// does with the any-fields, and that must not grow the shared list.
			return new ArrayList<MediaField>(W4MediaFields);
		}
	}
	
	/**
	 * Builds the two entries appended to every field list: one searching all fields and one named
	 * fullTextSearchField for full-text search, both labelled from localized messages for the
	 * request.
	 */
	private List<MediaField> getAnyFields(HttpServletRequest request) {
		List<MediaField> toReturnFields = new ArrayList<MediaField>();
		MediaField mf = new MediaField();
		mf.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_ALL_FIELDS_DISPLAY_NAME, request));
		mf.setFieldName("");
		
		MediaField mfd = new MediaField();
		mfd.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_TEXT_SEARCH_DISPLAY_NAME, request));
		mfd.setFieldName("fullTextSearchField");
		
		toReturnFields.add(mf);
		toReturnFields.add(mfd);
		
		return toReturnFields;
	}
	
	@RequestMapping("/search/fields")
	public ModelAndView handleMediaSearchFetchFields(
			HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView mv = new ModelAndView(mediaSearchFieldsView);
		
		List<MediaField> searchFields;
		List<MediaCollection> selectedCollections = getSelectedCollections(request);
		// Only a single selected collection gets its own fields, while none or several fall back
		// to the w4 fields. For example, searchable fields Title, MEDIA_EXIF and MEDIA_XMP yield
		// Title, one grouped metadata field, then the two any-fields.
		if (selectedCollections != null && selectedCollections.size() == 1) {
			List<MediaField> fields = insight.getMediaFields(selectedCollections);
			searchFields = new ArrayList<MediaField>();
			
			if (CollectionUtils.isNotEmpty(fields)) {
				Iterator<MediaField> it = fields.iterator();
				MediaField metaField = null;
				while (it.hasNext()) {
					MediaField field = it.next();
					
					String name = field.getFieldName();
					// Fields not marked searchable are dropped entirely, metadata fields included.
					if(field.isSearchable()){ 
						// Group all media metadata fields
						if (name.equals("MEDIA_CUSTOM") || name.equals("MEDIA_EXIF") ||
								name.equals("MEDIA_XMP") || name.equals("MEDIA_IPTC")) {
							if (metaField == null) {
								metaField = new MediaField();
								metaField.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_FIELD_MEDIA_METADATA_DISPLAY_NAME, request));
								metaField.setFieldName("_luna_media_metadata");
								// the grouped field takes the display order of the first metadata field found
								metaField.setDisplayOrder(field.getDisplayOrder());
							}
						} else {
							searchFields.add(field);
						}
					}
				}
				if (metaField != null) {
					// The grouped field goes after all other collection fields in the list,
					// whatever display order it carries.
					searchFields.add(metaField);
				}
			}


		} else {
			searchFields = getW4MediaFields(request);
		}
		searchFields.addAll(getAnyFields(request));
		mv.addObject("object", searchFields);
		
		return mv;
	}
	
	@RequestMapping("/search/suggestions")
	public ModelAndView handleMediaSearchFetchSuggestions(
			HttpServletRequest request,
			HttpServletResponse response) {
		ModelAndView mv = new ModelAndView(mediaSearchSuggestionsView);
		
		String term = ParameterManager.getTerm(request);
		String mediaFieldName = ParameterManager.getMediaFieldName(request);
		MediaField mediafield = null;
		List<MediaCollection> mcs = getSelectedCollections(request);
		// With more than one collection, the field is looked up by case-insensitive name among the
		// w4 fields and stays null if none matches; with one collection or none, the facade
		// resolves it from the selection.
		if (CollectionUtils.isNotEmpty(mcs) && mcs.size() > 1) {
			List<MediaField>w4 = getW4MediaFields(request);
			for (MediaField mf : w4) {
				if (mf != null && mf.getFieldName().equalsIgnoreCase(mediaFieldName)) {
					mediafield = mf;
					break;
				}
			}
		} else {
			mediafield = insight.getMediaField(mcs, mediaFieldName);
		}
		
		// A null term is passed unchanged to either lookup.
		if(term != null) {
			if (!useStrFieldForExactMatch) {
				term = term.toLowerCase();
			}
		}

		if (isLuna7) {
			List<String> values = insight.mediaFieldSuggestionValues(mcs, mediafield, term);
			Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
			mv.addObject("object", values);
		} else {
			Map<String, String> suggestions = insight.getUniqueMediaFieldValues(term, mcs, mediafield);
			List<String> values = new ArrayList<String>(suggestions.values());
			Collections.sort(values);
			mv.addObject("object", values);
		}
		
		return mv;
	}

	public void setUseStrFieldForExactMatch(boolean useStrFieldForExactMatch) {
		this.useStrFieldForExactMatch = useStrFieldForExactMatch;
	}
}
