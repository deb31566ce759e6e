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
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * 
 * This Class handles the fetching of the fields for media defined for a list of collections. It also handles the
 * compilation of the field name and display name for W4 specific fields
 * 
 */
public class MediaSearchController extends MultiActionController {

  private InsightFacade insight;

  private String mediaSearchView = "mediaSearchView";
  private String mediaSearchFieldsView = "mediaSearchFieldsView";

  private String mediaSearchSuggestionsView = "mediaSearchSuggestionsView";

  /**
   * holds the W4 field names and their corresponding display names
   */
  private static volatile List<MediaField> W4MediaFields = null;



  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

  public void setMediaSearchView(String mediaSearchView) {
    this.mediaSearchView = mediaSearchView;
  }


  /**
   * Handles the media search page which utilizes the single page ajax search interaction
   */
  public ModelAndView handleMediaSearch(HttpServletRequest request, HttpServletResponse response)
      throws ServletException {

    ModelAndView mv = new ModelAndView(this.mediaSearchView);

    List<MediaCollection> collectionsInContext = SessionManager.getCollectionsInContext(request);
    List<MediaField> mediaFields = insight.getMediaFields(collectionsInContext);
    SearchFieldValue.Operator[] operators = SearchFieldValue.Operator.values();
    MediaField.W4Type[] w4Types = MediaField.W4Type.values();
    List<String> uniqueValues = insight.getAllFacetValues();
    Authenticable auth = SessionManager.getAuthenticatedEntity(request);
    // auth must be non-null here. allCollections is everything the entity may use, while
    // collectionsInContext is the current session selection.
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
   * retrieves the list of selected collections, matched by id or abbreviated name
   */
  public List<MediaCollection> getSelectedCollections(HttpServletRequest request) {
    String Ids = ParameterManager.getCollectionIds(request);
    // For example, "12,abc" yields ["12", "abc"]; each part may be a collection id or an
    // abbreviated name.
    String[] collectionIds = Ids.split(",");
    Authenticable auth = SessionManager.getAuthenticatedEntity(request);
    List<MediaCollection> allCollections = auth.getMediaCollections();


    List<MediaCollection> collections = new ArrayList<MediaCollection>();
    // The outer loop runs over the user's own collections. The result therefore follows the user's
    // collection order, not the order in the request, and holds only collections the user has. One
    // collection named twice, as in "5,5" or by both id and abbreviated name, is added only once.
    for (MediaCollection collection : allCollections) {
      for (int i = 0; i < collectionIds.length; i++) {
        if (StringUtils.equalsIgnoreCase(collectionIds[i], collection.getId())
            || StringUtils.equalsIgnoreCase(collectionIds[i], collection.getAbbreviatedName())) {
          collections.add(collection);
          break;
        }
      }
    }
    return collections;
  }

  /**
   * Finds the corresponding display name for a field and returns a W4 MediaField object
   * 
   * 
   */
  private List<MediaField> getW4MediaFields(HttpServletRequest request) {
    // The W4 list is built once and kept in a static field shared by all requests and instances.
    // The "all fields" display name is therefore resolved with the message of whichever request
    // builds it first. The list is rebuilt only while it is null or empty.
    List<MediaField> w4Fields = W4MediaFields;
    if (CollectionUtils.isEmpty(w4Fields)) {


      w4Fields = new ArrayList<MediaField>();
      for (MediaField.W4Type w4 : MediaField.W4Type.values()) {
        MediaField mf = new MediaField();

        mf.setDisplayName(w4.getDisplayName());
        mf.setFieldName(w4.toString());
        mf.setW4Type(w4.toString());

        w4Fields.add(mf);
      }

      // puts in an entry for all fields
      MediaField mf = new MediaField();
      mf.setDisplayName(WebMessageManager.getMessage(
          MessageManager.MessageKeys.SEARCH_ALL_FIELDS_DISPLAY_NAME, request));
      // The empty field name marks the "all fields" entry, which always comes after every W4 type.
      mf.setFieldName("");
      w4Fields.add(mf);
      W4MediaFields = w4Fields;
    }
    // Returns a copy, so callers may append to or reorder the result without changing the cached
    // list.
    return new ArrayList<MediaField>(w4Fields);
  }


  /**
   * Builds a list of ANY field (i.e. all fields) For Collections that are not in the W4 group this populates the
   * select tag in the search results
   * 
   * 
   */
  private List<MediaField> getAnyFields(HttpServletRequest request) {
    List<MediaField> toReturnFields = new ArrayList<MediaField>();
    // puts in an entry for ALL fields
    MediaField mf = new MediaField();
    mf.setDisplayName(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_ALL_FIELDS_DISPLAY_NAME,
        request));
    mf.setFieldName("");

    toReturnFields.add(mf);
    return toReturnFields;
  }


  /**
   * Fetches the JSON object containing the fields to display and put into the select tag
   */
  public ModelAndView handleMediaSearchFetchFields(HttpServletRequest request,
      HttpServletResponse response) {
    ModelAndView mv = new ModelAndView(mediaSearchFieldsView);

    List<MediaCollection> selectedCollections = getSelectedCollections(request);

    List<MediaField> fields;

    // Exactly one match gets that collection's fields plus a trailing "all fields" entry. Zero or
    // several matches fall back to the W4 list. getSelectedCollections never returns null, so the
    // null check never triggers.
    if (selectedCollections != null && selectedCollections.size() == 1) {// Single distinct
                                                                         // collection is selected
      fields = insight.getMediaFields(selectedCollections);
      fields.addAll(getAnyFields(request));
    }

    else {// multiple collections are selected
      fields = getW4MediaFields(request);
    }


    mv.addObject("object", fields);

    return mv;
  }

  public ModelAndView handleMediaSearchFetchSuggestions(HttpServletRequest request,
      HttpServletResponse response) {
    ModelAndView mv = new ModelAndView(mediaSearchSuggestionsView);

    String term = ParameterManager.getTerm(request);
    String mediaFieldName = ParameterManager.getMediaFieldName(request);

    MediaField mediafield = null;
    List<MediaCollection> mcs = getSelectedCollections(request);

    // With several collections the field name is matched case-insensitively against the W4 names,
    // including the empty name of the "all fields" entry. If nothing matches, mediafield stays
    // null and is passed on as null.
    if (CollectionUtils.isNotEmpty(mcs) && mcs.size() > 1) {// fetch from the w4 field collection


      for (MediaField mf : getW4MediaFields(request)) {
        if (mf != null && mf.getFieldName().equalsIgnoreCase(mediaFieldName)) {
          mediafield = mf;
          break;
        }
      }
    } else {

      mediafield = insight.getMediaField(mcs, mediaFieldName);
    }


    Map<String, String> suggestions = insight.getUniqueMediaFieldValues(term, mcs, mediafield);
    List<String> values = new ArrayList<String>(suggestions.values());
    // Only the map values are kept. They sort in natural String order, which is case-sensitive, so
    // "Zoo" sorts before "apple".
    Collections.sort(values);

    mv.addObject("object", values);

    return mv;
  }



}
