/*
 * A Spring multi-action controller serves a media search page and two lookups that feed it.
 * handleMediaSearch builds the main view from the session's collections, their fields and all
 * facet values. handleMediaSearchFetchFields and handleMediaSearchFetchSuggestions both start from
 * getSelectedCollections, which resolves the request's collection ids against the authenticated
 * entity's collections. Those two handlers use the collection count to pick between a collection's
 * own fields and a generic W4 field list. The W4 list is built once and cached in a static field
 * shared by every instance and request.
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
     * Built lazily from the W4Type enum. Two requests arriving before it is set may both build it,
     * but each build holds the same fields.
     */
    private static volatile List<MediaField> W4MediaFields = null;

    private InsightFacade insight;

    private String mediaSearchView = "mediaSearchView";
    private String mediaSearchFieldsView = "mediaSearchFieldsView";
    private String mediaSearchSuggestionsView = "mediaSearchSuggestionsView";

    /**
     * Chooses which facade call supplies suggestions. It is true by default and has no setter
     * here, so only a subclass or package code can change it.
     */
    protected boolean isLuna7 = true;
    /**
     * When true, suggestion terms keep their original case instead of being lowercased.
     */
    protected boolean useStrFieldForExactMatch = false;

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setMediaSearchView(String mediaSearchView) {
        this.mediaSearchView = mediaSearchView;
    }

    /**
     * The authenticated entity is dereferenced without a check, so the session must already hold
     * one.
     */
    public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ModelAndView mv = new ModelAndView(this.mediaSearchView);

        List<MediaCollection> collectionsInContext = SessionManager.getCollectionsInContext(request);
        List<MediaField> mediaFields = insight.getMediaFields(collectionsInContext);
        SearchFieldValue.Operator[] operators = SearchFieldValue.Operator.values();
        MediaField.W4Type[] w4Types = MediaField.W4Type.values();
        List<String> uniqueValues = insight.getAllFacetValues();
        Authenticable auth = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> allCollections = auth.getMediaCollections();

        mv.addObject("mediaFields", mediaFields);
        mv.addObject("operators", operators);
        mv.addObject("uniqueValues", uniqueValues);
        mv.addObject("w4Types", w4Types);
        mv.addObject("collectionsInContext", collectionsInContext);
        mv.addObject("allCollections", allCollections);

        return mv;
    }


    /**
     * The order of the result follows the authenticated entity's list, not the order of the
     * request. Ids that match nothing are dropped. A collection matched by two tokens, such as its
     * id and its abbreviated name, is added twice.
     */
    public List<MediaCollection> getSelectedCollections(HttpServletRequest request) {
        String Ids = ParameterManager.getCollectionIds(request);
        // The id string is dereferenced without a check, so the parameter lookup must not return
        // null.
        String[] collectionIds = Ids.split(",");

        Authenticable auth = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> allCollections = auth.getMediaCollections();

        List<MediaCollection> collections = new ArrayList<MediaCollection>();
        for (MediaCollection collection : allCollections) {
            for (int i = 0; i < collectionIds.length; i++) {
                if (StringUtils.equalsIgnoreCase(collectionIds[i], collection.getId())
                        || StringUtils.equalsIgnoreCase(collectionIds[i], collection.getAbbreviatedName())) {
                    collections.add(collection);
                }
            }
        }
        return collections;
    }


    private List<MediaField> getW4MediaFields(HttpServletRequest request) {
        if (CollectionUtils.isEmpty(W4MediaFields)) {
            List<MediaField> fields = new ArrayList<MediaField>();
            for (MediaField.W4Type w4 : MediaField.W4Type.values()) {
                MediaField mf = new MediaField();
                mf.setDisplayName(w4.getDisplayName());
                mf.setFieldName(w4.toString());
                mf.setW4Type(w4.toString());
                fields.add(mf);
            }
            W4MediaFields = fields;
        }
        // A copy is returned because handleMediaSearchFetchFields appends the any-fields to the
        // result, and returning the cached list would let that grow the shared cache.
        return new ArrayList<MediaField>(W4MediaFields);
    }

    /**
     * Builds two pseudo-fields in a fixed order. The all-fields entry has an empty field name and
     * comes first, then the full-text entry.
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

    /**
     * Exactly one selected collection yields its own searchable fields. Zero or several yield the
     * W4 fields. In both cases the any-fields are appended last.
     */
    public ModelAndView handleMediaSearchFetchFields(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView mv = new ModelAndView(this.mediaSearchFieldsView);

        List<MediaCollection> selectedCollections = this.getSelectedCollections(request);
        List<MediaField> searchFields;
        if (selectedCollections != null && selectedCollections.size() == 1) {
            List<MediaField> fields = insight.getMediaFields(selectedCollections);
            searchFields = new ArrayList<MediaField>();
            if (CollectionUtils.isNotEmpty(fields)) {
                Iterator<MediaField> it = fields.iterator();
                MediaField metaField = null;
                while (it.hasNext()) {
                    MediaField field = it.next();
                    final String name = field.getFieldName();
                    if (field.isSearchable()) {
                        // These four metadata fields are never listed singly. All of them together
                        // produce at most one combined entry.
                        if (name.equals("MEDIA_CUSTOM") || name.equals("MEDIA_EXIF") || name.equals("MEDIA_XMP") || name.equals("MEDIA_IPTC")) {
                            //condense the media metadata fields into a single search field
                            if (metaField == null) {
                                metaField = new MediaField();
                                metaField.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_FIELD_MEDIA_METADATA_DISPLAY_NAME, request));
                                metaField.setFieldName("_luna_media_metadata");
                                // The display order comes from the first metadata field met. For
                                // example, MEDIA_EXIF at order 5 followed by MEDIA_XMP at order 9
                                // gives the combined field order 5.
                                metaField.setDisplayOrder(field.getDisplayOrder());
                            }

                        } else {
                            searchFields.add(field);
                        }
                    }
                }
                //add the combined metadata field to the search
                if (metaField != null) {
                    // The combined field goes after every ordinary field, whatever its display
                    // order.
                    searchFields.add(metaField);
                }
            }
        } else {
            searchFields = this.getW4MediaFields(request);
        }
        searchFields.addAll(this.getAnyFields(request));
        mv.addObject("object", searchFields);

        return mv;
    }

    /**
     * With several selected collections the field is looked up by name among the W4 fields.
     * Otherwise it comes from the facade. If no W4 name matches, null is passed on as the field.
     */
    public ModelAndView handleMediaSearchFetchSuggestions(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView mv = new ModelAndView(this.mediaSearchSuggestionsView);
        String term = ParameterManager.getTerm(request);
        String mediaFieldName = ParameterManager.getMediaFieldName(request);
        MediaField mediafield = null;
        List<MediaCollection> mcs = getSelectedCollections(request);
        // Zero selected collections fall through to the facade lookup along with the
        // single-collection case.
        if (CollectionUtils.isNotEmpty(mcs) && mcs.size() > 1) {

            //find the W4 media field matching the requested name
            for (MediaField mf : getW4MediaFields(request)) {
                // The name is compared ignoring case, so "title" finds a field named "TITLE".
                if (mf != null && mf.getFieldName().equalsIgnoreCase(mediaFieldName)) {
                    mediafield = mf;
                    break;
                }
            }
        } else {
            mediafield = insight.getMediaField(mcs, mediaFieldName);
        }

        if (term != null && !useStrFieldForExactMatch) {
            // For example, "Paris" becomes "paris" before the lookup unless exact matching is
            // configured.
            term = term.toLowerCase();
        }
        if (isLuna7) {
            List<String> values = insight.mediaFieldSuggestionValues(mcs, mediafield, term);
            // The sort ignores case, so "apple" and "Apple" sort next to each other.
            Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
            mv.addObject("object", values);
        } else {
            Map<String, String> suggestions = insight.getUniqueMediaFieldValues(term, mcs, mediafield);
            // Only the map's values become suggestions; its keys are discarded.
            List<String> values = new ArrayList<String>(suggestions.values());
            // This is natural String order, so uppercase letters sort before lowercase and "Zebra"
            // comes before "apple".
            Collections.sort(values);
            mv.addObject("object", values);
        }
        return mv;
    }

    public void setUseStrFieldForExactMatch(boolean useStrFieldForExactMatch) {
        this.useStrFieldForExactMatch = useStrFieldForExactMatch;
    }
}
