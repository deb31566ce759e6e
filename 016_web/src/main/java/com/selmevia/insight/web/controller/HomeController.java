/*
 * Serves the homepage and the all, public and private collection pages as a Spring multi-action
 * controller, plus fixed coming-soon and maintenance pages. A page request runs selectView (picks
 * the view name from a request parameter or the session), then setCollections (splits the
 * authenticated entity's collections into public and private model lists), then optionally swaps
 * the session's collections in context, then constructHomepageView (random media, preview media,
 * counts, current category). The order matters because later steps read the model lists and
 * session values that earlier steps wrote. Requests flagged as Ajax get an empty JsonView instead.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaSearchResult;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.servlet.view.JsonView;

import de.digitalcollections.core.model.api.MimeType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class HomeController extends MultiActionController {

  public static final String MEDIA_PLAYER = "mediaPlayer";

  /**
   * View type codes kept in the session by selectView; any other value is treated as the
   * collection list view.
   */
  public static final int HOMEPAGE_VIEW_COLLECTION_LIST = 1;
  public static final int HOMEPAGE_VIEW_CATEGORIES = 2;

  /**
   * Used twice: as the count asked of findMediaRandomized and as the cap when trimming the
   * returned list.
   */
  private int maximumNumberOfMedia = 8;

  private InsightFacade insight;
  
  private String homepageView = "homepageView";
  
  /**
   * The view names selectView chooses between; nothing in this class reassigns them, so these
   * defaults are what resolve.
   */
  private String homepageCollectionListView = "homepageCollectionListView";
  private String homepageCategoriesView = "homepageCategoriesView";
  private String maintenanceView = "maintenanceView";

  protected Log log = LogFactory.getLog(getClass());

  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }

  public void setHomepageView(String view) {
    this.homepageView = view;
  }

  public void setMaintenanceView(String maintenanceView) {
    this.maintenanceView = maintenanceView;
  }

  public void setMaximumNumberOfMedia(int maximumNumberOfMedia) {
    this.maximumNumberOfMedia = maximumNumberOfMedia;
  }

  public ModelAndView handleMediaTemplate(HttpServletRequest request, HttpServletResponse response)
          throws ServletException {
    // Detected from the X-Requested-With header that common JavaScript libraries send; Ajax
    // callers get a JsonView with an empty model.
    boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    if (ajax) {
      return new ModelAndView(new JsonView());
    } else {
      Object viewType = request.getParameter(ParameterManager.ParamNames.viewType.toString());
      // Both branches render comingSoonView; the only difference is the mediaPlayer request
      // attribute, set to the string "true" for the view to read.
      if (viewType != null && MEDIA_PLAYER.equals(viewType.toString()))	{
    	  request.setAttribute("mediaPlayer", "true");
      }
      return new ModelAndView("comingSoonView");
    }
  }

  public ModelAndView handleComingSoon(HttpServletRequest request, HttpServletResponse response)
          throws ServletException {
    return new ModelAndView("comingSoonView");
  }
  
  public ModelAndView handleMaintenanceMode(HttpServletRequest request, HttpServletResponse response)
          throws ServletException {
    // Configurable through setMaintenanceView, unlike the coming-soon view name, which is fixed.
    return new ModelAndView(this.maintenanceView);
  }
  
  public ModelAndView handleHomepage(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, DataAccessException {
	
	// Attempt to filter out requests that map to files, e.g. images
    try {
		// A null ModelAndView tells Spring the request needs no view rendering, so URLs whose
		// derived mime type is an image produce no page.
		MimeType mimeType = MimeType.fromURI(new URI(request.getRequestURL().toString()));
		if (mimeType != null && "image".equals(mimeType.getPrimaryType()))
		{
			// return no modelAndView for image requests
			return null;
		}
	} catch(Exception e)
	{
		// Any failure here, such as a URL that is not a valid URI, is logged at info and the
		// request continues as a normal homepage.
		logger.info("Unable to detect mime type from URL", e);
	}

	boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    if (ajax) {
      return new ModelAndView(new JsonView());
    }

    ModelAndView mv = selectView(request);// sets session properties, selects the current collection detail view.
    
    //update and set entire collection list
    setCollections(request, mv);
    
    ///this constructs the selected homepage view and supporting components.  it assumes private and public collection lists have already been update
    this.constructHomepageView(request, response, mv);
    
    // Only the homepage handler does this, and it must follow constructHomepageView so it sees the
    // category id and collections in context that updateCollectionsInContext just stored.
    this.setCategoryState(request);
    
    return mv;

  }

  public ModelAndView handleAllCollections(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, DataAccessException {
	  
	// The three collection handlers differ only in which model list they put in context;
	// constructHomepageView then replaces that list if the request names a collection, a category,
	// or a positive category id that has collections.
	ModelAndView mv = selectView(request);// sets session properties, selects the current collection detail view.
    
    //update and set entire collection list
    setCollections(request, mv);
    
    //update the collections in context
    //set to all collections
    this.updateAllCollectionsInContext(request, mv);
    
    ///this constructs the selected homepage view and supporting components.  it assumes private and public collection lists have already been update
    this.constructHomepageView(request, response, mv);
    
	  return mv;
  }
  
  public ModelAndView handlePublicCollections(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, DataAccessException {

	ModelAndView mv = selectView(request);// sets session properties, selects the current collection detail view.
    
    //update and set entire collection list
    setCollections(request, mv);
    
    //update the collections in context
    //set to public collections
    this.updatePublicCollectionsInContext(request, mv);
    
    ///this constructs the selected homepage view and supporting components.  it assumes private and public collection lists have already been update
    this.constructHomepageView(request, response, mv);
    
	return mv;
	  
  }
  
  public ModelAndView handlePrivateCollections(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, DataAccessException {

	ModelAndView mv = selectView(request);// sets session properties, selects the current collection detail view.
    
    //update and set entire collection list
    setCollections(request, mv);
    
    //update the collections in context
    //set to private collections
    this.updatePrivateCollectionsInContext(request, mv);
    
    ///this constructs the selected homepage view and supporting components.  it assumes private and public collection lists have already been update
    this.constructHomepageView(request, response, mv);
    
	return mv;

  }
  
  /**
   * Fills the model for whichever homepage view was selected; expects setCollections to have run
   * on the same ModelAndView. Failures inside the try are logged, and the page still renders with
   * whatever was set before the failure.
   */
  private void constructHomepageView(HttpServletRequest request, HttpServletResponse response, ModelAndView mv)
          throws ServletException, DataAccessException {

    // Kept null up front so that after a failure the model still gets explicit null entries; mc is
    // never assigned, so mediaCollection is always null.
    ExtendedCollectionProperties extendedCollectionProperties = null;
    List<MediaResult> previewMedia = null;
    List<MediaCollection> collectionsInContext = null;
    MediaCollection mc = null;
    MediaSearchResult sr = null;
    List<MediaResult> randomizedResult = null;
    
    try {
      // Before any sub-collections processing, set collection ids for new selections to current within SessionManager
      this.updateCollectionsInContext(request);
      extendedCollectionProperties = getExtendedCollectionProperties(request);
      SessionManager.setExtendedCollectionProperties(request,
          extendedCollectionProperties);
      
      //collectionsInContext is a list at any level of the hierarchy
      collectionsInContext = SessionManager.getCollectionsInContext(request);
      
      /**
       * Get up to maximumNumberOfMedia random media items
       */

      //set the search criteria to search all media in the collections in context
      MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
      // Criteria covering all media in the collections in context, restricted to the fields
      // insight reports for the criteria's collection limit and to what the authenticated entity
      // may see.
      searchCriteria.findAllMedia(collectionsInContext);
      searchCriteria.setMediaFields(this.insight.getMediaFields(searchCriteria
          .getCollectionLimit()));
      Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
      searchCriteria.setAuthenticable(authenticable);
      sr = this.insight.findMediaRandomized(searchCriteria, maximumNumberOfMedia);
      
      if (sr != null)
      {
        randomizedResult = sr.getResults();
        // Shuffled again locally, then trimmed: with 12 results and a cap of 8 the first 8
        // shuffled items are kept; with 5 results subList(0, 5) keeps all 5.
        Collections.shuffle(randomizedResult);
        
        randomizedResult = (randomizedResult.size() > maximumNumberOfMedia)? randomizedResult.subList(0, maximumNumberOfMedia) : randomizedResult.subList(0, randomizedResult.size());
        
        // The canonical server address is exposed only when exactly one collection is in context,
        // the result is a non-empty Lucene result, and its first item carries a non-null address.
        if (collectionsInContext.size() == 1 && sr instanceof LuceneMediaSearchResult && ((LuceneMediaSearchResult) sr).getSize() > 0)
        {
          if (((LuceneMediaSearchResult) sr).getResults().get(0) instanceof LuceneMediaResult && ((LuceneMediaResult)((LuceneMediaSearchResult) sr).getResults().get(0)).getCanonicalServerAddress() != null)
          {
            mv.addObject("canonicalServerAddress", ((LuceneMediaResult)((LuceneMediaSearchResult) sr).getResults().get(0)).getCanonicalServerAddress());
          }
        }
      }
      
      // A group id below 1 counts as unset and falls back to the default properties' group id when
      // those exist, e.g. 0 becomes the default's id.
      int defaultGroupId = extendedCollectionProperties.getDefaultGroupId();
      if (defaultGroupId < 1)
      {
        if (this.insight.getDefaultExtendedCollectionProperties() != null)
        {
          defaultGroupId = this.insight.getDefaultExtendedCollectionProperties().getDefaultGroupId();
        }
      }
      
      // retrieve the default media group for the preview media
      MediaGroup mg = this.insight.getMediaGroup(defaultGroupId, SessionManager.getUser(request), null);

      previewMedia = this.insight.findMediaByGroup(SessionManager.getAuthenticatedEntity(request), mg);
      // Randomizes the display order of the default group's preview media.
      Collections.shuffle(previewMedia);
      
      // Counts media across every collection of the authenticated entity, not just those in
      // context.
      mv.addObject("totalMediaCount", this.insight.getMediaCount(SessionManager.getAuthenticatedEntity(request).getMediaCollections()));
      
      // Reads the list setCollections stored; the cast holds because setCollections always stores
      // an ArrayList under this key.
      ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>)mv.getModel().get("privateCollectionList");
      if (privateCollections != null)
      {
        mv.addObject("privateMediaCount", this.insight.getMediaCount(privateCollections));
      }
      
    } catch (InvalidSearchQuery query) {
      // todo: handle search exception in UI
      log.error("constructHomepageView(): invalid search query", query);
    }
    catch (Exception e)
    {
      // Only the method name is logged; the stack trace goes to standard error.
      log.error("constructHomepageView()");
      e.printStackTrace();
    }
    
    //add the current category for the left nav
    int categoryId = SessionManager.getCategoryId(request);
    // Category ids of zero or below, such as the -1 stored when a single collection is selected,
    // leave currentCategory explicitly null.
    if (categoryId > 0)
    {
      Category c = this.insight.getCategory(categoryId);
      mv.addObject("currentCategory", c);
    }
    else
    {
      mv.addObject("currentCategory", null);
    }
    
    // Null when the search returned nothing or the try failed before this was assigned.
    mv.addObject("searchResults", randomizedResult);
    mv.addObject("previewMedia", previewMedia);
    mv.addObject("mediaCollection", mc);
  }
  
  /**
   * Builds the publicCollectionList and privateCollectionList model entries from the authenticated
   * entity's collections, keeping their original order.
   */
  private void setCollections(HttpServletRequest request, ModelAndView mv) {

    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
    List<MediaCollection> privateCollectionList = null;
    List<MediaCollection> publicCollectionList = null;

    if (null == publicCollectionList) {
      publicCollectionList = new ArrayList<>();
    }
    if (null == privateCollectionList) {
      privateCollectionList = new ArrayList<>();
    }

    // Each collection gets its media count set through insight before being sorted by
    // isPublicCollection, so both lists carry counts for the view.
    for (MediaCollection eacMc : authenticable.getMediaCollections()) {
      this.insight.setMediaCount(eacMc);
      if (eacMc.isPublicCollection()) {
        publicCollectionList.add(eacMc);
      } else {
        privateCollectionList.add(eacMc);
      }
    }
    
    if (HOMEPAGE_VIEW_CATEGORIES == SessionManager.getHomepageView(request))
    {
      //if categorized view, populate mapped collections
      
      ArrayList<LinkedHashMap> cats = SessionManager.getCategories(request);
      if (cats != null)
      {
        List<MediaCollection> categorizedCols = new ArrayList<>();
        for(LinkedHashMap topCat : cats)
        {
          categorizedCols.addAll(this.insight.getOrderedCollectionsInCurrentCategory(authenticable, (Integer) topCat.get("categoryId")));
        }
      }  
    }
    

    // These model keys are later read by the update*InContext methods and by
    // constructHomepageView.
    mv.addObject("publicCollectionList", publicCollectionList);
    mv.addObject("privateCollectionList", privateCollectionList);
  }
  
  private void setCategoryState(HttpServletRequest request)
  {
    // Starts from the session's category id; a numeric "c" parameter overrides it and is saved
    // back to the session.
    int catId = SessionManager.getCategoryId(request);
    String selectedCollectionId = null;
    
    //select c, collection or category, parameter if present
    String activeCatId = request.getParameter("c");
    if(activeCatId != null && NumberUtils.isNumber(activeCatId))
    {
      // isNumber also accepts forms like "1.5", which toInt cannot parse; then toInt returns the
      // session id, so catId is unchanged but still written back.
      catId = NumberUtils.toInt(activeCatId, catId);
      SessionManager.setCategoryId(request, catId);
    }
    
    //check if a single collection is in context
    List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
    // A lone collection counts as selected only without a "c" parameter and with a negative
    // category id, which updateCollectionsInContext sets to -1 when a single collection is
    // requested.
    if (activeCatId == null && mcs != null && mcs.size() == 1 && catId < 0)
    {
      //is a single media collection
      selectedCollectionId = mcs.get(0).getId();
    }
    
    ArrayList<LinkedHashMap> cats = SessionManager.getCategories(request);
    if(cats != null)
    {
      for(LinkedHashMap topCat : cats)
      {
        // Each top-level tree is walked on its own; setCategoryActive marks the path to the
        // selected node and clears flags elsewhere.
        setCategoryActive(request, topCat, catId, selectedCollectionId);
      }
      
      // Stores the mutated tree back so the left navigation sees the new active flags.
      SessionManager.setCategories(request, cats);
    }
    
  }
  
  @SuppressWarnings("unchecked")
  private boolean setCategoryActive(HttpServletRequest request, LinkedHashMap category, int selectedCatId, String selectedCollectionId)
  {
    if (category == null) return false;
    
    //active if this is the selected category
    if (category.containsKey("categoryId") && selectedCatId == (Integer) category.get("categoryId"))
    {
      clearCategoryActive(category);
      category.put("active", true);
      return true;
    }
    
    if (selectedCollectionId != null && category.containsKey("collections"))
    {
      List<LinkedHashMap> mcs = (List<LinkedHashMap>) category.get("collections");
      for(LinkedHashMap collectionMap : mcs)
      {
        // The stored collectionId is compared with equals against the String id, so it matches
        // only if it is an equal String.
        if(collectionMap.containsKey("collectionId") && collectionMap.get("collectionId").equals(selectedCollectionId))
        {
          clearCategoryActive(category);
          category.put("active", true);
          return true;
        }
      }
    }
    
    if(category.containsKey("children"))
    {
        List<LinkedHashMap<String,Object>> cats = (List<LinkedHashMap<String,Object>>) category.get("children");
        boolean found = false;
        for(LinkedHashMap<String,Object> cat : cats)
        {
          // Once a child matches, later siblings and their subtrees are cleared outright; earlier
          // siblings already removed their own flags when their recursive call returned false.
          if (found)
          {
            clearCategoryActive(cat);
          }
          else if (setCategoryActive(request, cat, selectedCatId, selectedCollectionId))
          {
            found = true;
          }
        }
        if (found)
        {
          category.put("active", true);
          return true;
        }
    }
    
    // Reached when neither this node nor any child matched; its children were already cleared by
    // the recursive calls.
    category.remove("active");
    return false;
  }

  @SuppressWarnings("unchecked")
  private void clearCategoryActive(LinkedHashMap category)
  {
    if (category == null) return;
    category.remove("active");
    if (category.containsKey("children"))
    {
      for (LinkedHashMap child : (List<LinkedHashMap>) category.get("children"))
      {
        clearCategoryActive(child);
      }
    }
  }

  /**
   * One collection in context gives its own properties; more than one gives the shared
   * all-collections properties. A null or empty context, or a null result, falls back to the
   * default properties.
   */
  private ExtendedCollectionProperties getExtendedCollectionProperties(HttpServletRequest request)
  {
    ExtendedCollectionProperties toReturn = null;
    List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
    if (!CollectionUtils.isEmpty(mcs) && mcs.size() == 1)
    {
      toReturn = mcs.get(0).getExtendedCollectionProperties();
    }
    else if (!CollectionUtils.isEmpty(mcs) && mcs.size() > 1)
    {
      toReturn = this.insight.getAllCollectionsExtendedCollectionProperties();
    }
    
    
    if (toReturn == null)
    {
      toReturn = this.insight.getDefaultExtendedCollectionProperties();
    }

    return toReturn;    
  }

  /**
   * This method updates the collections and/or category set in the context based upon the collection and category
   * parameters in the request.
   * 
   * @param request
   *          HttpServletRequest with collection and/or category parameter
   */
  
  private void updateCollectionsInContext(HttpServletRequest request)
  {
    // Both lookups read request parameters; a collection takes precedence over a category when
    // both are present.
    MediaCollection mc = ParameterManager.getMediaCollection(request, "/");
    LinkedHashMap categoryInfo = ParameterManager.getCategory(request, "/");
    
    if (mc != null)
    {
      // Case 1: A single collection is requested.
      SessionManager.setCollectionsInContext(request, mc);
      // -1 marks "single collection, no category", which setCategoryState relies on to highlight
      // that collection.
      SessionManager.setCategoryId(request, -1);
    }
    else if(categoryInfo != null)
    {
      // Case 2: Only a category is within request parameter.
      int categoryId = (Integer) categoryInfo.get("categoryId");
      SessionManager.setCategoryId(request, categoryId);
      // Context is reset to an empty list first, so a category with no collections, or a
      // non-positive id, leaves nothing in context.
      SessionManager.setCollectionsInContext(request, new ArrayList<MediaCollection>());
      if (categoryId > 0)
      {
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> mcs = this.insight.getCollectionsByCategory(authenticable, categoryId);
        if (mcs != null && !mcs.isEmpty())
        {
          SessionManager.setCollectionsInContext(request, mcs);
        }
      }
    }
    else
    {
      // Unlike Case 2, the context is left as it was unless a positive id yields collections,
      // which lets the list set by the all, public or private handlers survive.
      int categoryId = ParameterManager.getCategory(request);
      
      SessionManager.setCategoryId(request, categoryId);
      
      if (categoryId > 0)
      {
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<MediaCollection> mcs = this.insight.getCollectionsByCategory(authenticable, categoryId);
        if (mcs != null && !mcs.isEmpty())
        {
          SessionManager.setCollectionsInContext(request, mcs);
        }
      }
    }
  }

  /**
   * Puts private collections first, then public ones, into a new list as the context; add at
   * size() simply appends.
   */
  private void updateAllCollectionsInContext(HttpServletRequest request, ModelAndView mv) {
    List<MediaCollection> allCollections = new ArrayList<>();
    ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>)mv.getModel().get("privateCollectionList");
    ArrayList<MediaCollection> publicCollections = (ArrayList<MediaCollection>)mv.getModel().get("publicCollectionList");
    
    for (MediaCollection mc : privateCollections)
    {
      allCollections.add(allCollections.size(), mc);
    }
    
    for (MediaCollection mc : publicCollections)
    {
      allCollections.add(allCollections.size(), mc);
    }
    
    SessionManager.setCollectionsInContext(request, allCollections);
  }
  
  private void updatePublicCollectionsInContext(HttpServletRequest request, ModelAndView mv) {
    // The context receives the same list object stored in the model.
    ArrayList<MediaCollection> collections = (ArrayList<MediaCollection>)mv.getModel().get("publicCollectionList");
    SessionManager.setCollectionsInContext(request, collections);
  }
  
  private void updatePrivateCollectionsInContext(HttpServletRequest request, ModelAndView mv) {
    ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>)mv.getModel().get("privateCollectionList");
    SessionManager.setCollectionsInContext(request, privateCollections);
  }
  
  private ModelAndView selectView(HttpServletRequest request) {
    
    // Covers the fallback branch, which keeps the collection list view.
    ModelAndView mv = new ModelAndView(this.homepageCollectionListView);
    
    int homepageViewType = ParameterManager.getHomepageView(request);
    
    //when no view type is passed, default to session
    if (homepageViewType < 0)
    {
      // A negative parameter value means no view type was passed, so the session's last choice is
      // reused.
      homepageViewType = SessionManager.getHomepageView(request);
    }
      
    if (HOMEPAGE_VIEW_COLLECTION_LIST == homepageViewType)
    {
      //set the default view to collection list view
      SessionManager.setHomepageView(request, HOMEPAGE_VIEW_COLLECTION_LIST);
      mv = new ModelAndView(this.homepageCollectionListView);
    }
    else if (HOMEPAGE_VIEW_CATEGORIES == homepageViewType)
    {
      SessionManager.setHomepageView(request, HOMEPAGE_VIEW_CATEGORIES);
      mv = new ModelAndView(this.homepageCategoriesView);
    }
    else
    {
      // Unknown codes, e.g. 5, fall back to the collection list view and store code 1 in the
      // session.
      SessionManager.setHomepageView(request, HOMEPAGE_VIEW_COLLECTION_LIST);
    }
    
    return mv;
  }

}
