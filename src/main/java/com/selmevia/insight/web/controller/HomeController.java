package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for Insight Web homepage requests.
 */
@Controller(value = "homeController")
public class HomeController {

    public static final String MEDIA_PLAYER = "mediaPlayer";

    /**
     * These values are stored in the session by selectView and compared in setCollections.
     */
    public static final int HOMEPAGE_VIEW_COLLECTION_LIST = 1;
    public static final int HOMEPAGE_VIEW_CATEGORIES = 2;

    /**
     * Upper limit on the randomized media shown on the homepage. A larger result set is cut to
     * this size after shuffling.
     */
    private int maximumNumberOfMedia = 8;

    private String homepageView = "homepageView";
    private String homepageCollectionListView = "homepageCollectionListView";
    private String homepageCategoriesView = "homepageCategoriesView";
    private String maintenanceView = "maintenanceView";

    /** The insight service facade. */
    @Autowired
    private InsightFacade insight;

    /** Logger available to subclasses. */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Set the insight facade.
     *
     * @param insight The insight facade.
     */
    @Autowired
    public void setInsight(final InsightFacade insight) {
        this.insight = insight;
    }

    public void setHomepageView(final String view) {
        this.homepageView = view;
    }

    public void setMaintenanceView(final String maintenanceView) {
        this.maintenanceView = maintenanceView;
    }

    public void setMaximumNumberOfMedia(int maximumNumberOfMedia) {
        this.maximumNumberOfMedia = maximumNumberOfMedia;
    }

    /**
     * Handle request for retrieving the media template.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @return The media template view.
     * @throws ServletException Thrown if an error occurs.
     */
    @RequestMapping(value = "/template/mediaTemplate")
    public ModelAndView handleMediaTemplate(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException {

        boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
        if (ajax) {
            return new ModelAndView(new JsonView());
        } else {
            Object viewType = request.getParameter(ParameterManager.ParamNames.viewType.toString());
            if (viewType != null && MEDIA_PLAYER.equals(viewType.toString())) {
                request.setAttribute(MEDIA_PLAYER, "true");
            }
            return new ModelAndView("comingSoonView");
        }
    }

    /**
     * Handle request for content that is not ready yet.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @return The coming soon view.
     * @throws ServletException Thrown if an error occurs.
     */
    @RequestMapping(value = "/comingSoon")
    public ModelAndView handleComingSoon(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException {
        return new ModelAndView("comingSoonView");
    }

    /**
     * Handle request for retrieving the maintenance view.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @return The maintenance view template.
     * @throws ServletException Thrown if an error occurs.
     */
    @RequestMapping(value = "/site/maintenance")
    public ModelAndView handleMaintenanceMode(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException {
        return new ModelAndView(maintenanceView);
    }

    /**
     * Handle request for retrieving the site home page.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @return The website home page view.
     * @throws ServletException Thrown if an error occurs.
     */
    // the catch-all as "/**", which Spring ranks below every other mapping ("/**/" outranked e.g. /iiif/m/**/canvas/c*)
    @RequestMapping(value = { "/**", "/servlet", "/luna/servlet" })
    public ModelAndView handleHomepage(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, DataAccessException {

        // If the URL asks for an image, exit early.
        try {
            // An image request that reached this mapping gets a null ModelAndView, so no homepage
            // is rendered. If the URL cannot be parsed or its type detected, the failure is logged
            // at info level and the homepage is built as usual.
            MimeType mimeType = MimeType.fromURI(new URI(request.getRequestURL().toString()));
            if (mimeType != null && "image".equals(mimeType.getPrimaryType())) {
                return null;
            }
        } catch (Exception e) {
            log.info("Unable to detect mime type from URL", e);
        }

        // Ajax requests get an empty JSON view, without collections or search results.
        boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
        if (ajax) {
            return new ModelAndView(new JsonView());
        } else {

            // The view must be chosen first, because selectView stores the homepage view type in
            // the session and setCollections reads it back from there.
            ModelAndView mv = selectView(request);

            // This has to run before constructHomepageView, which reads "privateCollectionList"
            // from this model to compute "privateMediaCount".
            setCollections(request, mv);

            //A normal view is returned for appropriate clients.

            constructHomepageView(request, response, mv);
            // This runs after constructHomepageView because updateCollectionsInContext sets the
            // session category id and the collections in context, and setCategoryState reads both.
            setCategoryState(request);
            return mv;
        }
    }

    /**
     * Handle requests to display a view that contains all of a users Insight collections, private and public.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @return The view containing the Insight web homepage.
     * @throws ServletException Thrown if an error occurs.
     */
    @RequestMapping(value = "/allCollections*")
    public ModelAndView handleAllCollections(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, DataAccessException {
        ModelAndView mv = selectView(request);

        setCollections(request, mv);

        updateAllCollectionsInContext(request, mv);

        constructHomepageView(request, response, mv);

        return mv;
    }

    /**
     * Handle requests to display a view that contains all of the users public Insight collections.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @return The view containing the Insight web homepage.
     * @throws ServletException Thrown if an error occurs.
     */
    @RequestMapping(value = "/publicCollections")
    public ModelAndView handlePublicCollections(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, DataAccessException {

        ModelAndView mv = selectView(request);

        setCollections(request, mv);

        updatePublicCollectionsInContext(request, mv);

        constructHomepageView(request, response, mv);

        return mv;
    }

    /**
     * Handle requests to display a view that contains all of the users private Insight collections.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @return The view containing the Insight web homepage.
     * @throws ServletException Thrown if an error occurs.
     */
    @RequestMapping(value = "/privateCollections")
    public ModelAndView handlePrivateCollections(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, DataAccessException {

        ModelAndView mv = selectView(request);

        setCollections(request, mv);

        updatePrivateCollectionsInContext(request, mv);

        constructHomepageView(request, response, mv);

        return mv;
    }

    /**
     * Construct the model for the Insight web homepage.
     * 
     * @param request The HTTP request.
     * @param response The HTTP response.
     * @param mv The homepage view.
     * @throws ServletException Thrown if an error occurs.
     */
    private void constructHomepageView(final HttpServletRequest request,
                                       final HttpServletResponse response,
                                       final ModelAndView mv) throws ServletException, DataAccessException {

        ExtendedCollectionProperties extendedCollectionProperties = null;
        List<MediaResult> previewMedia = null;
        List<MediaCollection> collectionsInContext = null;
        MediaCollection mc = null;
        MediaSearchResult sr = null;
        List<MediaResult> randomizedResult = null;

        try {

            updateCollectionsInContext(request);

            extendedCollectionProperties = getExtendedCollectionProperties(request);

            SessionManager.setExtendedCollectionProperties(request, extendedCollectionProperties);

            collectionsInContext = SessionManager.getCollectionsInContext(request);

            MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
            searchCriteria.findAllMedia(collectionsInContext);
            searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
            Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
            searchCriteria.setAuthenticable(authenticable);

            // The shuffle works on the list returned by getResults, so its order changes in place.
            // The list is then cut to the configured maximum. For example, 20 results with a
            // maximum of 8 keep the first 8 after shuffling, and 5 results keep all 5.
            sr = insight.findMediaRandomized(searchCriteria, maximumNumberOfMedia);
            if (sr != null) {
                randomizedResult = sr.getResults();
                Collections.shuffle(randomizedResult);

                randomizedResult = randomizedResult.size() > maximumNumberOfMedia ? randomizedResult.subList(0,
                                                                                                             maximumNumberOfMedia)
                        : randomizedResult.subList(0, randomizedResult.size());

                // The canonical server address is only exposed when exactly one collection is in
                // context and the first result is a Lucene result that carries one.
                if (collectionsInContext.size() == 1 && sr instanceof LuceneMediaSearchResult
                    && ((LuceneMediaSearchResult) sr).getSize() > 0
                    && ((LuceneMediaSearchResult) sr).getResults().get(0) instanceof LuceneMediaResult
                    && ((LuceneMediaResult) ((LuceneMediaSearchResult) sr).getResults().get(0)).getCanonicalServerAddress() != null) {
                    mv.addObject("canonicalServerAddress", ((LuceneMediaResult) ((LuceneMediaSearchResult) sr)
                            .getResults().get(0)).getCanonicalServerAddress());
                }
            }

            // A group id below 1 counts as unset, so the group id from the default extended
            // properties is used instead.
            int defaultGroupId = extendedCollectionProperties.getDefaultGroupId();
            if (defaultGroupId < 1 && insight.getDefaultExtendedCollectionProperties() != null) {
                defaultGroupId = insight.getDefaultExtendedCollectionProperties().getDefaultGroupId();
            }

            MediaGroup mg = insight.getMediaGroup(defaultGroupId, SessionManager.getUser(request), null);
            previewMedia = insight.findMediaByGroup(SessionManager.getAuthenticatedEntity(request), mg);

            Collections.shuffle(previewMedia);
            mv.addObject("totalMediaCount", insight.getMediaCount(SessionManager.getAuthenticatedEntity(request).getMediaCollections()));
            @SuppressWarnings("unchecked")
            ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>) mv.getModel().get("privateCollectionList");
            if (privateCollections != null) {
                mv.addObject("privateMediaCount", insight.getMediaCount(privateCollections));
            }

        } catch (InvalidSearchQuery isq) {
            log.warn("constructHomepageView(): invalid search query", isq);
        } catch (Exception e) {
            log.error("constructHomepageView()");
            e.printStackTrace();
        }

        int categoryId = SessionManager.getCategoryId(request);

        // Category ids of 0 or less mean no category, so "currentCategory" is explicitly null.
        if(categoryId > 0) {
            mv.addObject("currentCategory", insight.getCategory(categoryId));
        }
        else {
            mv.addObject("currentCategory", null);
        }

        mv.addObject("searchResults", randomizedResult);
        mv.addObject("previewMedia", previewMedia);
        mv.addObject("mediaCollection", mc);
    }

    private void setCollections(final HttpServletRequest request, final ModelAndView mv) {
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        List<MediaCollection> publicCollectionList = null;
        List<MediaCollection> privateCollectionList = null;

        publicCollectionList = new ArrayList<>();
        privateCollectionList = new ArrayList<>();

        // Each collection gets its media count set before it is sorted into the public or private
        // list.
        for (MediaCollection mediaCollection : authenticable.getMediaCollections()) {

            insight.setMediaCount(mediaCollection);

            if (mediaCollection.isPublicCollection()) {
                publicCollectionList.add(mediaCollection);
            } else {
                privateCollectionList.add(mediaCollection);
            }
        }

        if (HomeController.HOMEPAGE_VIEW_CATEGORIES == SessionManager.getHomepageView(request)) {
            ArrayList<LinkedHashMap> cats = SessionManager.getCategories(request);

            if(cats != null) {
                List<MediaCollection> categorizedCols = new ArrayList<>();

                for (LinkedHashMap topCat : cats) {
                    categorizedCols.addAll(insight.getOrderedCollectionsInCurrentCategory(authenticable, ((Integer) topCat.get("categoryId")).intValue()));
                }
            }
        }

        mv.addObject("publicCollectionList", publicCollectionList);
        mv.addObject("privateCollectionList", privateCollectionList);
    }

    @SuppressWarnings("unchecked")
    private void setCategoryState(HttpServletRequest request) {
        int catId = SessionManager.getCategoryId(request);
        String selectedCollectionId = null;

        // A "c" parameter that parses as an int overrides the session category id and is stored
        // back into the session.
        String activeCatId = request.getParameter("c");

        if(activeCatId != null && NumberUtils.isNumber(activeCatId)) {
            try {
                catId = Integer.parseInt(activeCatId);
                SessionManager.setCategoryId(request, catId);
            } catch (NumberFormatException e) {
                log.info("Ignoring category parameter that is not an int: " + activeCatId);
            }
        }

        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
        // A collection is only highlighted through its category when no "c" parameter was given,
        // exactly one collection is in context, and the category id is negative. A collection
        // chosen in the URL path sets that id to -1.
        if (activeCatId == null && mcs != null && mcs.size() == 1 && catId < 0) {
            selectedCollectionId = mcs.get(0).getId();
        }

        ArrayList<LinkedHashMap> cats = SessionManager.getCategories(request);

        if(cats != null) {
            for(LinkedHashMap topCat : cats) {
                setCategoryActive(request, topCat, catId, selectedCollectionId);
            }

            // The category maps are changed in place, and the list is then written back to the
            // session.
            SessionManager.setCategories(request, cats);
        }
    }

    /**
     * This walks the category tree and sets "active" on a category whose id matches, or whose
     * "collections" contain the selected collection id, or which has an active descendant. In
     * every other case the flag is removed. It returns whether this category ended up active. An
     * id match is checked first, so the children of a matching category are not visited.
     */
    @SuppressWarnings("unchecked")
    private boolean setCategoryActive(HttpServletRequest request, LinkedHashMap category, int selectedCatId, String selectedCollectionId) {
        if (category == null) {
            return false;
        }

        if (category.containsKey("categoryId") && selectedCatId == ((Integer)category.get("categoryId"))) {
            clearCategoryActive(category);
            category.put("active", true);
            return true;
        }
        else if(selectedCollectionId != null && category.containsKey("collections")) {
            List<LinkedHashMap> mcs = (List<LinkedHashMap>) category.get("collections");
            for (LinkedHashMap mc : mcs) {
                if (mc.containsKey("collectionId") && mc.get("collectionId").equals(selectedCollectionId)) {
                    clearCategoryActive(category);
                    category.put("active", true);
                    return true;
                }
            }
        }

        // The search stops at the first active child, so each ancestor on that path is marked
        // active as the recursion returns; the flags of the later children are cleared.
        if (category.containsKey("children")) {
            List<LinkedHashMap<String, Object>> cats = (List<LinkedHashMap<String, Object>>) category.get("children");
            boolean found = false;
            for (LinkedHashMap<String, Object> cat : cats) {
                if (found) {
                    clearCategoryActive(cat);
                } else if (setCategoryActive(request, cat, selectedCatId, selectedCollectionId)) {
                    found = true;
                }
            }
            if (found) {
                category.put("active", true);
                return true;
            }
        }
        category.remove("active");
        return false;
    }

    @SuppressWarnings("unchecked")
    private void clearCategoryActive(LinkedHashMap category) {
        category.remove("active");
        if (category.containsKey("children")) {
            for (LinkedHashMap child : (List<LinkedHashMap>) category.get("children")) {
                clearCategoryActive(child);
            }
        }
    }

    /**
     * If there is a single collection to display on the home page, retrieve any extended configuration it may have.
     * If multiple collections are being viewed, get the extended configuration for the all collections view.
     * If there isn't an extended collection properties instance, get the default one.
     * 
     * @param request The HTTP Servlet Request.
     * @return The extended collection properties for the collections being viewed.
     */
    private ExtendedCollectionProperties getExtendedCollectionProperties(final HttpServletRequest request) {

        // With one collection, that collection's own properties are used. With several, the
        // all-collections properties are used. With none, or when either lookup gives null, the
        // default properties are used.
        ExtendedCollectionProperties toReturn = null;

        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
        if (!CollectionUtils.isEmpty(mcs) && mcs.size() == 1) {

            toReturn = mcs.get(0).getExtendedCollectionProperties();

        } else if (!CollectionUtils.isEmpty(mcs) && mcs.size() > 1) {

            toReturn = insight.getAllCollectionsExtendedCollectionProperties();
        }

        if (toReturn == null) {
            toReturn = insight.getDefaultExtendedCollectionProperties();
        }

        return toReturn;
    }

    /**
     * Update collection(s) to be viewed in the session variable.
     * 
     * @param request The HTTPServletRequest.
     */
    private void updateCollectionsInContext(final HttpServletRequest request) {

        // The precedence is a collection in the URL path, then a category in the path, then the
        // category request parameter. Choosing a collection sets the category id to -1, which
        // setCategoryState relies on to highlight the category containing that collection.
        MediaCollection mc = ParameterManager.getMediaCollection(request, "/");
        LinkedHashMap categoryInfo = ParameterManager.getCategory(request, "/");
        if (mc != null) {
            SessionManager.setCollectionsInContext(request, mc);
            SessionManager.setCategoryId(request, -1);
        } else if (categoryInfo != null) {
            int categoryId = ((Integer)categoryInfo.get("categoryId")).intValue();
            SessionManager.setCategoryId(request, categoryId);
            // The context is cleared before the lookup. A category with no collections, or an id
            // of 0 or less, therefore leaves an empty context rather than the previous one.
            SessionManager.setCollectionsInContext(request, new ArrayList<MediaCollection>());
            if (categoryId > 0) {
                Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
                List<MediaCollection> mcs = insight.getCollectionsByCategory(authenticable, categoryId);
                if (mcs != null && !mcs.isEmpty()) {
                    SessionManager.setCollectionsInContext(request, mcs);
                }
            }
        } else {
            // Unlike the path-category branch, this one does not clear the context. When no
            // collections are found, the collections from earlier requests in the session stay in
            // context.
            int categoryId = ParameterManager.getCategory(request);
            SessionManager.setCategoryId(request, categoryId);
            if (categoryId > 0) {
                Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
                List<MediaCollection> mcs = insight.getCollectionsByCategory(authenticable, categoryId);
                if (mcs != null && !mcs.isEmpty()) {
                    SessionManager.setCollectionsInContext(request, mcs);
                }
            }
        }
    }

    /**
     * Update the session vairable containing the list of collections being viewed to all of user's collections.
     * 
     * @param request The HTTPServletRequest.
     * @param mv The model and view.
     */
    private void updateAllCollectionsInContext(final HttpServletRequest request, final ModelAndView mv) {
        ArrayList<MediaCollection> allCollections = new ArrayList<MediaCollection>();
        @SuppressWarnings("unchecked")
        ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>) mv.getModel().get("privateCollectionList");
        @SuppressWarnings("unchecked")
        ArrayList<MediaCollection> publicCollections = (ArrayList<MediaCollection>) mv.getModel().get("publicCollectionList");

        // Private collections come first and public ones after. add at the current size is the
        // same as appending. Both lists are expected in the model, as set by setCollections.
        for (MediaCollection mc : privateCollections) {
            allCollections.add(allCollections.size(), mc);
        }

        for (MediaCollection mc : publicCollections) {
            allCollections.add(allCollections.size(), mc);
        }

        SessionManager.setCollectionsInContext(request, allCollections);
    }

    /**
     * Update the session vairable containing the list of collections being viewed to the users public collections.
     * 
     * @param request The HTTPServletRequest.
     * @param mv The model and view.
     */
    @SuppressWarnings("unchecked")
    private void updatePublicCollectionsInContext(final HttpServletRequest request, final ModelAndView mv) {

        // The session now holds the same list object that is stored in the model.
        ArrayList<MediaCollection> collections = (ArrayList<MediaCollection>) mv.getModel().get("publicCollectionList");
        SessionManager.setCollectionsInContext(request, collections);
    }

    /**
     * Update the session vairable containing the list of collections being viewed to the users private collections.
     * 
     * @param request The HTTPServletRequest.
     * @param mv The model and view.
     */
    @SuppressWarnings("unchecked")
    private void updatePrivateCollectionsInContext(final HttpServletRequest request, final ModelAndView mv) {

        ArrayList<MediaCollection> privateCollections = (ArrayList<MediaCollection>) mv.getModel().get("privateCollectionList");
        SessionManager.setCollectionsInContext(request, privateCollections);
    }

    /**
     * Set the view to be either the category view or the collection list view
     * 
     * @param request The HTTPServletRequest.
     * @return The selected homepage view.
     */
    private ModelAndView selectView(final HttpServletRequest request) {
        ModelAndView mv = new ModelAndView(homepageCollectionListView);
        // A negative value means the request did not specify a view, so the value saved in the
        // session is used.
        int homepageViewType = ParameterManager.getHomepageView(request);
        if(homepageViewType < 0) {
            homepageViewType = SessionManager.getHomepageView(request);
        }

        if(HOMEPAGE_VIEW_COLLECTION_LIST == homepageViewType) {
            SessionManager.setHomepageView(request, HOMEPAGE_VIEW_COLLECTION_LIST);
            mv = new ModelAndView(homepageCollectionListView);
        }
        else if(HOMEPAGE_VIEW_CATEGORIES == homepageViewType) {
            SessionManager.setHomepageView(request, HOMEPAGE_VIEW_CATEGORIES);
            mv = new ModelAndView(homepageCategoriesView);
        }
        else {
            SessionManager.setHomepageView(request, HOMEPAGE_VIEW_COLLECTION_LIST);
        }

        return mv;
    }
}
