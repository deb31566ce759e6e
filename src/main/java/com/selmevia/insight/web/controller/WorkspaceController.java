/*
 * Serves the workspace page and its JSON endpoints: browsing media groups and search results,
 * staging media to add to the workspace, and viewing and editing a user's presentations and
 * slides. Most handlers first store a FAILED SimpleActionResponse under "object" and replace it
 * with the real result only on success, so an early exit or a caught exception returns the failure
 * message. Data comes from InsightFacade, and per-user state lives in the HTTP session through
 * SessionManager: the working presentation and slides, the staged media ids with their source
 * group, and the modified-group flag. The slide editing handlers depend on handleFetchSlides
 * having stored a working presentation and its slides. Staged media moves from addImageToWorkspace
 * to fetchImagesToAdd and confirmAddedImage.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.SlideUtils;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Manages interactions between client browser and select media portion of the
 * web application
 *
 */

@Controller
public class WorkspaceController extends BaseController {

    /**
     * Parameter prefix handed to SlideUtils.constrcutSlideFromRequest by both handlers that build
     * slide images from request parameters, so the two read the same parameter names.
     */
    private static final String SLIDE_IMAGE_PREFIX = "sip";

    private static Log log = LogFactory.getLog(WorkspaceController.class);

    /**
     * The name of the primary view maintained by this controller.
     */

    private String workspaceView = "workspaceView";

    /**
     * View for handlers that answer with an ActionResponse, or with a slide or presentation list
     * after a change; the Spring setter below can replace the name.
     */
    private String actionTakeView = "actionTakeView";

    /**
     * The view used to return Presentation objects as JSON.
     */

    @Autowired
    private JsonView fetchPresentationView;

    /**
     * The view used to return MediaGroup objects as JSON.
     */

    @Autowired
    private JsonView fetchMediaGroupView;

    /**
     * The view used to return Media objects as JSON.
     */

    @Autowired
    private JsonView fetchMediaView;

    /**
     * The facade for insight operations.
     */

    @Autowired
    private InsightFacade insight;

    /**
     * The total maximum number of media objects you can search for.
     */
    @Value("${workspace.maximumSearchedMedia:20}")
    private int maximumSearchedMedia = 20;

    /**
     * The maximum number of pages used for paging.
     */
    @Value("${workspace.maximumNumberOfPages:10}")
    private int maximumNumberOfPages = 10;

    /**
     * Shared by every request and every controller instance because it is static. It is built from
     * the first request that finds it null and reused from then on, so later requests do not
     * recompute it from their own request.
     */
    private static String lunaLibraryUrl;

    /**
     * Registers description as the allowed Slide field and id and slideId as the allowed
     * SlideImage fields in the base controller. These are the types that populateObject fills from
     * request parameters in the edit, create and image delete handlers, and handleDeleteSlideImage
     * reads slideId from the object it fills.
     */
    public WorkspaceController() {
        setAllowedFields(Slide.class, "description");
        setAllowedFields(SlideImage.class, "id", "slideId");
    }

    /**
     * Spring-based mutator for the insight operations.
     *
     * @param insight
     */

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     * Spring-based mutator for the workspace view.
     *
     * @param workspaceView
     */
    public void setWorkspaceView(String workspaceView) {
        this.workspaceView = workspaceView;
    }

    /**
     * Spring-based mutator for the action taken view.
     *
     * @param actionTakeView
     */
    public void setActionTakeView(String actionTakeView) {
        this.actionTakeView = actionTakeView;
    }

    /**
     * Spring-based mutator for the maximum media returned in a search.
     *
     * @param maximumSearchedMedia
     */
    public void setMaximumSearchedMedia(int maximumSearchedMedia) {
        this.maximumSearchedMedia = maximumSearchedMedia;
    }

    /**
     * Deletes the session's working presentation and answers with the user's remaining
     * presentations. It needs both a logged-in user and a working presentation. Without either, or
     * if the delete or the reload throws, the preset failure response is returned. The working
     * presentation is not removed from the session here.
     */
    @RequestMapping("/workspace/deletePresentation")
    public ModelAndView handleDeletePresentaiton(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ModelAndView mv = new ModelAndView(actionTakeView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.SAVE_SLIDE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        User user = SessionManager.getUser(request);
        Presentation p = SessionManager.getWorkingPresentation(request);
        if (p != null && user != null) {
            try {
                insight.deletePresentation(p);
                List<Presentation> presentations = insight.getPresentations(user);
                mv.addObject("object", presentations);
            } catch (Exception e) {
            }
        }
        return mv;
    }

    /**
     * Copies the working presentation, its slides and their images into a new presentation owned
     * by the current user. The copy's display name is the localized clone prefix, a space and the
     * old name, and the handler answers with the user's presentations. Any exception stops the
     * copy where it is and leaves the preset failure response.
     */
    @RequestMapping("/workspace/clonePresentation")
    public ModelAndView handleClonePresentaiton(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ModelAndView mv = new ModelAndView(actionTakeView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.SAVE_SLIDE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        User user = SessionManager.getUser(request);
        Presentation p = SessionManager.getWorkingPresentation(request);
        if (p != null && user != null) {
            try {
                Presentation presentationClone = (Presentation) BeanUtils.cloneBean(p);
                // The copy drops the source id by taking -1 and takes the caller as owner before
                // it is saved; the slides below read whatever id the save leaves on the copy.
                presentationClone.setId(-1);
                presentationClone.setUserId(user.getId());
                presentationClone.setDisplayName(
                        WebMessageManager.getMessage(MessageKeys.PRESENTATION_CLONE_DISPLAY_NAME_PREFIX, request) + " "
                                + presentationClone.getDisplayName());
                insight.savePresentation(presentationClone);
                // Source slides are read through the facade for the original presentation rather
                // than from the session's working slides, so slide changes held only in the
                // session are not copied.
                List<Slide> sourceSlides = insight.getSlides(user, p, false);

                Slide slideClone = null;
                SlideImage imageClone = null;
                for (Slide slide : sourceSlides) {
                    slideClone = (Slide) BeanUtils.cloneBean(slide);
                    slideClone.setId(-1);
                    slideClone.setPresentationId(presentationClone.getId());
                    // Each slide copy is saved before its images are attached, so the image copies
                    // can take its id as their slideId. The images are then written with one
                    // saveSlideImages call per slide.
                    insight.saveSlide(slideClone);

                    List<SlideMedia> sourceImages = slide.getSlideImages();
                    for (SlideMedia image : sourceImages) {
                        imageClone = (SlideImage) BeanUtils.cloneBean(image);
                        imageClone.setSlideId(slideClone.getId());
                        imageClone.setId(-1);
                        slideClone.add(imageClone);
                    }

                    insight.saveSlideImages(slideClone);
                }

                List<Presentation> presentations = insight.getPresentations(user);
                mv.addObject("object", presentations);
            } catch (Exception e) {
            }
        }
        return mv;
    }

    /**
     * Handles "workspace/search/fetchMediaGroups" request
     *
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return The ModelAndView for the request.
     */
    @RequestMapping("/workspace/search/fetchMediaGroups")
    public ModelAndView handleFetchMediaGroups(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        // Returns the user's media groups as JSON, or the preset failure response when nobody is
        // logged in.
        ModelAndView mv = new ModelAndView(fetchMediaGroupView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        User user = SessionManager.getUser(request);
        if (user != null) {
            List<MediaGroup> mediaGroups = insight.getMediaGroups(user);
            mv.addObject("object", mediaGroups);
        }
        return mv;
    }

    /**
     * Loads the workspace page with the user's media groups.
     */
    @RequestMapping("/workspace")
    public ModelAndView handleWorkspace(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        // Renders the workspace page. With no logged-in user the groups list is empty rather than
        // null, so the view always receives a list, and the embedded value from the request is
        // passed through as is.
        ModelAndView mv = new ModelAndView(workspaceView);
        List<MediaGroup> groups = new ArrayList<>();

        // Available media groups.
        User user = SessionManager.getUser(request);
        if (user != null) {
            groups.addAll(insight.getMediaGroups(user));
        }

        String embed = ParameterManager.getEmbedded(request);

        mv.addObject("groups", groups);
        mv.addObject("embedded", embed);
        return mv;
    }

    /**
     * Looks up one media item by id for JSON output. A logged-in entity is tried first, and a
     * DataAccessException there counts as not found. If nothing was found and the id is all
     * digits, external media is queried with the entity's id, or 0 when nobody is logged in. A
     * null id becomes the text "null" through String.valueOf, fails the digit test and yields a
     * null object.
     */
    @RequestMapping("/workspace/fetchImage")
    public ModelAndView handleFetchImage(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        ModelAndView mv = new ModelAndView(fetchMediaView);
        Media media = null;

        String mid = ParameterManager.getMediaId(request);
        Authenticable au = SessionManager.getAuthenticatedEntity(request);
        try {

            if (au != null) {
                media = insight.getMedia(au.getCredentials(), mid, false, true);
            }

        } catch (DataAccessException e) {
            // Media not found in luna
        }

        if (media == null && NumberUtils.isDigits(String.valueOf(mid))) {
            // Try finding media in external media projects
            String lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
            List<String> myMediaIdList = new ArrayList<String>();
            myMediaIdList.add(mid);
            List<ExternalMedia> myMediaList = this.insight.getExternalMediaDetails(myMediaIdList,
                    au != null ? au.getId() : 0, lunaLibraryUrl, false);
            if (!myMediaList.isEmpty()) {
                media = myMediaList.get(0);
            }
        }

        mv.addObject("recurse", 2);
        mv.addObject("object", media);
        return mv;
    }

    /**
     * Handles "fetchImages" request
     *
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return The ModelAndView for the request.
     */
    @RequestMapping("/workspace/group/fetchImages")
    public ModelAndView handleFetchGroupImages(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        // Builds the media list for one media group in four steps. It takes indexed results from
        // all collections, drops those in collections unavailable to the caller, inserts external
        // media at their positions in the group, and then keeps only image, audio and video.
        // Without a user the list is empty.
        ModelAndView mv = new ModelAndView(fetchMediaView);

        ArrayList<MediaResult> mediaresults = new ArrayList<>();
        User user = SessionManager.getUser(request);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        if (user != null) {

            // Example: with no group parameter the value is -1, which is below 1, so the user's
            // default group id is used; 0 is treated the same way.
            int mgid = ParameterManager.getMediaGroupId(request, -1);
            if (mgid < 1) {
                mgid = user.getDefaultGroupId();
            }

            MediaGroup mediaGroup = insight.getMediaGroup(mgid, user);
            MediaSearchResult msr = insight
                    .mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mediaGroup);
            if (msr != null) {
                mediaresults.addAll(msr.getResults());
            }

            List<MediaCollection> unallowedCollections = insight.getUnavailableCollectionsForGroup(authenticable,
                    mediaGroup);
            List srList = mediaresults;
            // srList is the same list object as mediaresults, so removing through mediaresults
            // shrinks the list being indexed, and i-- keeps the element that shifts into slot i
            // from being skipped. Example: with three results where index 1 is unallowed, the old
            // index 2 moves to 1 and is checked next. Entries that are not ExternalMedia are cast
            // to LuceneMediaResult, and their collection is derived from their media id.
            for (int i = 0; i < srList.size(); i++) {
                if (srList.get(i).getClass() != ExternalMedia.class) {
                    LuceneMediaResult lmr = (LuceneMediaResult) srList.get(i);
                    MediaCollection tempColl = insight
                            .getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getId().toString()));
                    if (unallowedCollections.contains(tempColl)) {
                        mediaresults.remove(lmr);
                        i--;
                    }
                }
            }

            List<String> myMediaIdList = null;
            // Collects the group's media ids that are not plain numbers and whose collection part
            // is DEFAULT~0~0, and hands them to the external media lookup. The list stays null
            // when there are none, which skips that lookup.
            int n = mediaGroup.getMediaIds().size();
            for (int i = 0; i < n; i++) {
                String id = (String) mediaGroup.getMediaIds().get(i);
                if (!NumberUtils.isNumber(id)) {
                    if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                        if (myMediaIdList == null) {
                            myMediaIdList = new ArrayList<String>();
                        }
                        myMediaIdList.add(id);
                    }
                }
            }

            if (myMediaIdList != null) {
                // Fills the shared static library URL only on first use.
                if (lunaLibraryUrl == null) {
                    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
                }
                List<ExternalMedia> myMediaList = this.insight.getExternalMediaDetails(myMediaIdList,
                        user != null ? user.getId() : 0, lunaLibraryUrl, true);
                if (!CollectionUtils.isEmpty(myMediaList)) {
                    for (ExternalMedia media : myMediaList) {
                        // Each external item goes back near its position in the group's id list.
                        // If that index lies inside the current results, the item is inserted
                        // there and later items shift right; otherwise it is appended. Example:
                        // ids [a, b, x], with x external and two results present, give index 2,
                        // which equals the size, so x is appended.
                        int mediaIndex = mediaGroup.getMediaIds().indexOf(media.getObjectId().toString());
                        if (mediaIndex < mediaresults.size()) {
                            ((ArrayList) mediaresults).add(mediaIndex, media);
                        } else {
                            ((ArrayList) mediaresults).add(media);
                        }
                    }
                }
            }
            // Drops results that are not image, audio or video; null entries are left in the list.
            Iterator<MediaResult> it = mediaresults.iterator();
            while (it.hasNext()) {
                MediaResult m = it.next();
                if (m != null) {
                    if (!m.isImage() && !m.isAudio() && !m.isVideo()) {
                        it.remove();
                    }
                }
            }
            // Marks this group in the session as the one tracked for modification; the
            // modified-group handler later asks SessionManager whether a given group changed.
            SessionManager.setTrackMediaGroupForModification(request, mgid);
        }

        mv.addObject("recurse", 2);
        mv.addObject("object", mediaresults);
        return mv;
    }

    /**
     * Handles "fetchModifiedMediaGroupImages" request
     *
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return The ModelAndView for the request.
     */
    @RequestMapping("/workspace/fetchModifiedMediaGroupImages")
    public ModelAndView handleFetchModifiedMediaGroupImages(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        // Returns a group's media only when the session says that group changed, then clears the
        // change flag, so a repeat call returns an empty list until the next change. A missing or
        // non-positive group id, or no user, also yields an empty list.
        ModelAndView mv = new ModelAndView(fetchMediaView);

        ArrayList media = new ArrayList();
        User user = SessionManager.getUser(request);
        if (user != null) {

            int mgid = ParameterManager.getMediaGroupId(request, -1);
            if (mgid > 0 && SessionManager.hasMediaGroupChanged(request, mgid)) {
                MediaGroup mediaGroup = insight.getMediaGroup(mgid, user);
                media.addAll(insight.getMediaForGroup(user, mediaGroup, true));
                SessionManager.clearMediaGroupModifed(request);
            }
        }
        mv.addObject("recurse", 2);
        mv.addObject("object", media);
        return mv;
    }

    /**
     * Handles "workspace/search/fetchImages" request
     *
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return The ModelAndView for the request.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping("/workspace/search/fetchImages")
    public ModelAndView handleFetchSearchImages(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        // Runs the search in the query parameter for the logged-in entity and returns only the
        // first page of results. The query is parsed against the session's collections in context,
        // and the media fields are loaded for the collection limit the parse produced. An invalid
        // query or empty criteria gives an empty list.
        ModelAndView mv = new ModelAndView(fetchMediaView);

        List<MediaResult> results = new ArrayList<MediaResult>();
        List media = new ArrayList();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        if (authenticable != null) {

            String query = ParameterManager.getQuery(request);

            MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
            searchCriteria.setAuthenticable(authenticable);
            try {
                searchCriteria.parse(query, SessionManager.getCollectionsInContext(request));
                searchCriteria.setMediaFields(insight.getMediaFields(searchCriteria.getCollectionLimit()));
                if (!searchCriteria.isEmpty()) {

                    // The page size is unboxed directly from the session attribute pgs, so that
                    // attribute must already hold an Integer.
                    int pageSize = (Integer) request.getSession().getAttribute("pgs");

                    MediaSearchResult sr = insight.findMedia(searchCriteria, 0, pageSize);
                    if (!sr.isEmpty()) {

                        // PagedResults receives the page limit, the page size, the request and the
                        // full result before the result list is trimmed below.
                        PagedResults pagedResults = new PagedResults(maximumNumberOfPages, pageSize);
                        pagedResults.initialize(request, sr);
                        results = sr.getResults();
                        // offset is fixed at 0, so only the first page is returned. Example: 37
                        // results with page size 20 give subList(0, 20), while 5 results give
                        // subList(0, 5) because the end is capped at the size.
                        int offset = 0;
                        List<MediaResult> resultSublist = results.subList(offset,
                                Math.min(offset + pageSize, results.size()));
                        sr = new MediaSearchResult(resultSublist);
                        media.addAll(sr.getResults());
                    }
                }
            } catch (InvalidSearchQuery e) {
                // invalid query: no media returned
            }
        }

        mv.addObject("recurse", 2);
        mv.addObject("object", media);
        return mv;
    }

    /**
     * Hands the presentation staged in the session for the workspace to the client once. It is
     * cleared from the session after being returned, so the next call gets the failure response.
     */
    @RequestMapping("/workspace/fetchAddPresentationToWorkspace")
    public ModelAndView handleFetchAddPresentationToWorkspace(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        ModelAndView mv = new ModelAndView(fetchPresentationView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        Presentation p = SessionManager.getPresentationToAddToWorkspace(request);
        if (p != null) {
            mv.addObject("object", p);
            SessionManager.setPresentationToAddToWorkspace(request, null);
        }

        return mv;
    }

    /**
     * Stages one media id in the session for later addition to the workspace, after checking that
     * the media exists and is image, video or audio. A staged list is created when the session has
     * none, and the id is appended without a duplicate check, so adding the same id twice stages
     * it twice. The request's group id replaces any earlier source group.
     */
    @RequestMapping("/workspace/addImageToWorkspace")
    public ModelAndView handleAddImageToWorkspace(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        ModelAndView mv = new ModelAndView(actionTakeView);
        if (lunaLibraryUrl == null) {
            lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        }
        SimpleActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<String> imagesToAdd = SessionManager.getImagesToAddToWorkpsace(request);
        if (imagesToAdd == null) {
            imagesToAdd = new ArrayList<String>();
        }

        String mid = ParameterManager.getMediaId(request);
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        // Without a media id nothing is looked up, and the failure response is returned.
        if (mid != null) {
            Media media = null;
            try {
                // Ids whose collection part is DEFAULT~0~0 are resolved as external media by their
                // numeric media id and the session user's id. All other ids are resolved with the
                // authenticated entity's credentials. The external path needs a user in the
                // session and the other path needs an authenticated entity, since each is
                // dereferenced directly.
                if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid))) {
                    media = this.insight.getExternalMediaDetails(
                            String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mid)),
                            SessionManager.getUser(request).getId(), lunaLibraryUrl, true);
                } else {
                    media = insight.getMedia(authenticable.getCredentials(), mid, false);
                }
                if (media != null) {
                    // Luna media is staged only if it has a source URL or a largest available URL.
                    // Otherwise the answer is the insufficient privilege message and nothing is
                    // staged.
                    if ((media.isImage() || media.isVideo() || media.isAudio()) && media instanceof LunaMedia) {
                        if (StringUtils.isNotEmpty(((LunaMedia) media).getUrlSource())
                                || StringUtils.isNotEmpty(((LunaMedia) media).getLargestUrlAvailable())) {
                            imagesToAdd.add(mid);
                            SessionManager.setImagesToAddToWorkpsace(request, imagesToAdd);
                            SessionManager.setWorkspaceImagesSrcGroupId(request, mgid);
                            theResponse.setStatus(ActionResponse.Status.SUCCESS);
                            theResponse.setMessage(
                                    WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
                        } else {
                            theResponse.setMessage(
                                    WebMessageManager.getMessage(MessageKeys.IMAGE_INSUFFICIENT_PRIVILEGE, request));
                        }
                    } else if ((media.isImage() || media.isVideo() || media.isAudio())
                            && media instanceof ExternalMedia) {
                        // External media of a supported type is staged without any URL check.
                        imagesToAdd.add(mid);
                        SessionManager.setImagesToAddToWorkpsace(request, imagesToAdd);
                        SessionManager.setWorkspaceImagesSrcGroupId(request, mgid);
                        theResponse.setStatus(ActionResponse.Status.SUCCESS);
                        theResponse.setMessage(
                                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
                    } else {
                        // Media of any other type gets the format not supported message and is not
                        // staged; this includes LunaMedia or ExternalMedia that is not image,
                        // video or audio.
                        theResponse.setMessage(
                                WebMessageManager.getMessage(MessageKeys.IMAGE_FORMAT_NOT_SUPPORTED, request));
                    }
                } else {
                    theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.IMAGE_NOT_FOUND, request));
                }

            } catch (DataAccessException e) {
                // A data access error is logged and the preset failure response is returned.
                log.error("Error occured while adding image to workspace ", e);
            }
        }
        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Resolves each staged media id into a media object tagged with the staged source group. It
     * then empties the staged list and resets the stored group id to -1, so each staged id is
     * delivered by one call only. If one id fails, the failure is logged at info level and that id
     * is skipped, but it is still cleared.
     */
    @RequestMapping("/workspace/fetchImagesToAdd")
    public ModelAndView handleFetchAddImageToWorkspace(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        ModelAndView mv = new ModelAndView(fetchMediaView);

        if (lunaLibraryUrl == null) {
            lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        }
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        List<String> imagesToAdd = SessionManager.getImagesToAddToWorkpsace(request);
        // Stays -1 when the session lookup throws, and the media are then tagged with -1.
        int mgid = -1;
        try {
            mgid = SessionManager.getWorkspaceImagesSrcGroupId(request);
        } catch (Exception e) {

        }
        List<Media> mediaList = new ArrayList<Media>();
        if (!CollectionUtils.isEmpty(imagesToAdd)) {
            for (String mid : imagesToAdd) {
                try {
                    Media media;
                    if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid))) {
                        media = this.insight.getExternalMediaDetails(
                                String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mid)),
                                SessionManager.getUser(request).getId(), lunaLibraryUrl, true);
                    } else {
                        media = insight.getMedia(authenticable.getCredentials(), mid, false);
                    }
                    if (media != null) {
                        media.setSourceMediaGroupId(mgid);
                        mediaList.add(media);
                    }
                } catch (Exception e) {
                    log.info("Unable to get Image for workspace: " + mid, e);
                }
            }
        }

        // The list is cleared in place and then stored again; a null list from the session is
        // stored back as null.
        if (imagesToAdd != null) {
            imagesToAdd.clear();
        }

        SessionManager.setImagesToAddToWorkpsace(request, imagesToAdd);
        SessionManager.setWorkspaceImagesSrcGroupId(request, -1);

        mv.addObject("recurse", 2);
        mv.addObject("object", mediaList);
        return mv;
    }

    /**
     * Removes one occurrence of the request's media id from the staged list and reports success
     * only if the id was there. A missing id or an empty list returns the failure response. An id
     * staged twice needs two confirmations to leave the list.
     */
    @RequestMapping("/workspace/confirmAddedImage")
    public ModelAndView handleConfirmAddedImage(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {

        ModelAndView mv = new ModelAndView(actionTakeView);
        SimpleActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);

        List<String> imagesToAdd = SessionManager.getImagesToAddToWorkpsace(request);
        if (!CollectionUtils.isEmpty(imagesToAdd)) {
            String mid = ParameterManager.getMediaId(request);
            if (imagesToAdd.remove(mid)) {
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));
            }
            SessionManager.setImagesToAddToWorkpsace(request, imagesToAdd);
        }
        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Returns the user's presentations, or an empty list when nobody is logged in, so the preset
     * failure response is always replaced.
     */
    @RequestMapping("/workspace/fetchPresentations")
    public ModelAndView handleFetchPresentations(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ModelAndView mv = new ModelAndView(fetchPresentationView);

        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        User user = SessionManager.getUser(request);
        if (user != null) {
            List<Presentation> presentations = insight.getPresentations(user);
            mv.addObject("object", presentations);
        } else {
            mv.addObject("object", new ArrayList<Presentation>());
        }

        return mv;
    }

    /**
     * Loads a presentation by the presentationId parameter, passing any password stored in the
     * session for that id. If the lookup returns null, it falls back to the session's working
     * presentation. The slides are sorted by display order and stored, together with the
     * presentation, as the session's working slides and working presentation, which every slide
     * editing handler below reads.
     */
    @RequestMapping("/workspace/fetchSlides")
    public ModelAndView handleFetchSlides(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(fetchPresentationView);
        if (lunaLibraryUrl == null) {
            lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        }
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        int presentationId = ParameterManager.getPresentationId(request, -1);
        String password = SessionManager.getStoredPresentationPassword(request, presentationId);
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        Presentation p = insight.getPresentation(authenticable, presentationId, password);
        if (p == null) {
            p = SessionManager.getWorkingPresentation(request);
        }

        if (p != null) {
            List<Slide> slides = insight.getSlides(authenticable, p, false, lunaLibraryUrl);
            Collections.sort(slides, new ReflectiveComparator("getDisplayOrder", 2));
            for (Slide slide : slides) {
                List<SlideMedia> slideMedias = slide.getSlideImages();
                for (SlideMedia mediaFile : slideMedias) {
                    // The collection is removed from each LunaMedia before output. The same slide
                    // objects are stored in the session, so neither the JSON nor the session copy
                    // carries it.
                    if (mediaFile.getMedia() instanceof LunaMedia) {
                        ((LunaMedia) mediaFile.getMedia()).setCollection(null);
                    }
                }
            }
            SessionManager.setWorkingSlides(request, slides);
            SessionManager.setWorkingPresentation(request, p);
            mv.addObject("recurse", 3);
            mv.addObject("object", slides);
        }

        return mv;
    }

    /**
     * Returns the field values recorded for the media id parameter; without an id the preset
     * failure response is returned.
     */
    @RequestMapping("/workspace/fetchMediaImageInfo")
    public ModelAndView handleFetchMediaImageInfo(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ModelAndView mv = new ModelAndView(fetchPresentationView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        String mediaId = ParameterManager.getMediaId(request);
        if (mediaId != null) {
            List<MediaFieldValue> mediaFieldValues = insight.getMediaFieldValues(mediaId);
            mv.addObject("recurse", 3);
            mv.addObject("object", mediaFieldValues);
        }

        return mv;
    }

    /**
     * Updates a working slide from request parameters and saves it. The slide is found by the id
     * parameter, read with NumberUtils.toInt, so a missing or non-numeric value becomes -1. The
     * response is the session's working slides list as it stands, not a reload from the database.
     */
    @RequestMapping("/workspace/editSlide")
    public ModelAndView handleEditSlide(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(actionTakeView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        Presentation p = SessionManager.getWorkingPresentation(request);

        if (p != null) {
            try {
                int id = NumberUtils.toInt(request.getParameter("id"), -1);
                Slide slide = SessionManager.getWorkingSlide(request, id);
                if (slide != null) {
                    populateObject(slide, request);
                    insight.saveSlide(slide);
                    List<Slide> slides = SessionManager.getWorkingSlides(request);
                    mv.addObject("recurse", 2);
                    mv.addObject("object", slides);
                }
            } catch (DataAccessException e) {
                log.error(e);
            }
        }

        return mv;
    }

    /**
     * Copies a working slide and its images into the working presentation and appends the copy to
     * the session's working slides. The copy's display order is the slide count plus one, so with
     * four slides it gets 5; the other slides are not renumbered by this handler.
     */
    @RequestMapping("/workspace/cloneSlide")
    public ModelAndView handleCloneSlide(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(actionTakeView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        Presentation p = SessionManager.getWorkingPresentation(request);

        if (p != null) {
            try {

                int id = ParameterManager.getSlideId(request, -1);

                Slide slide = SessionManager.getWorkingSlide(request, id);
                if (slide != null) {
                    List<Slide> slides = SessionManager.getWorkingSlides(request);
                    Slide clone = (Slide) BeanUtils.cloneBean(slide);
                    clone.setPresentationId(p.getId());
                    clone.setId(-1);
                    clone.setDisplayOrder(slides.size() + 1);
                    // saved first: the cloned images take the clone's new id
                    insight.saveSlide(clone);

                    List<SlideMedia> sourceImages = slide.getSlideImages();
                    for (SlideMedia image : sourceImages) {
                        SlideImage imageClone = (SlideImage) BeanUtils.cloneBean(image);
                        imageClone.setSlideId(clone.getId());
                        imageClone.setId(-1);
                        clone.add(imageClone);
                    }
                    insight.saveSlideImages(clone);
                    slides.add(clone);
                    SessionManager.setWorkingSlides(request, slides);
                    mv.addObject("recurse", 2);
                    mv.addObject("object", slides);
                }

            } catch (DataAccessException e) {
                log.error(e);
            }
        }

        return mv;
    }

    /**
     * Deletes a working slide, reloads the presentation's slides through the facade, sorts them by
     * display order and makes them the new working slides. This handler does not itself renumber
     * the remaining slides.
     */
    @RequestMapping("/workspace/deleteSlide")
    public ModelAndView handleDeleteSlide(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(actionTakeView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        User user = SessionManager.getUser(request);
        Presentation p = SessionManager.getWorkingPresentation(request);

        if (p != null && user != null) {

            try {

                int id = ParameterManager.getSlideId(request, -1);

                Slide slide = SessionManager.getWorkingSlide(request, id);
                if (slide != null) {
                    insight.deleteSlide(slide);
                    List<Slide> slides = insight.getSlides(user, p, false);
                    Collections.sort(slides, new ReflectiveComparator("getDisplayOrder", 2));
                    SessionManager.setWorkingSlides(request, slides);
                    mv.addObject("recurse", 2);
                    mv.addObject("object", slides);
                }
            } catch (DataAccessException e) {
                log.error(e);
            }
        }

        return mv;
    }

    /**
     * Creates a new slide inserted after the specified position.
     *
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return The ModelAndView for the request.
     * @throws Exception
     */
    @RequestMapping("/workspace/createSlide")
    public ModelAndView handleCreateSlide(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The new slide is filled from request parameters before any check, and it is then
        // inserted into a copy of the sorted working slides.
        ModelAndView mv = new ModelAndView(actionTakeView);
        ActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        String index = request.getParameter("index");
        log.info("index after which the slide needs to be created is " + index);
        Slide slide = new Slide();
        populateObject(slide, request);

        Presentation p = SessionManager.getWorkingPresentation(request);
        List<Slide> workingSlides = SessionManager.getWorkingSlides(request);
        User user = SessionManager.getUser(request);

        if (p != null) {
            try {
                // displayOrder is the list position for the new slide. A numeric index parameter
                // means after that index, so index 2 gives 3. Without an index the slide is
                // appended at the working slide count, and with no working slides it gets 0.
                int displayOrder = 0;

                if (StringUtils.isNumeric(index)) {
                    displayOrder = Integer.parseInt(index) + 1;
                } else if (!CollectionUtils.isEmpty(workingSlides)) {
                    displayOrder = workingSlides.size();
                }

                slide.setPresentationId(p.getId());
                slide.setDisplayOrder(displayOrder);
                ReflectiveComparator rc = new ReflectiveComparator("getDisplayOrder", 2);
                Collections.sort(workingSlides, rc);
                List<Slide> tempWorkingSlides = new ArrayList<Slide>(workingSlides);
                // add throws IndexOutOfBoundsException when displayOrder exceeds the list size;
                // for example, index 5 with three slides gives 6. The broad catch below logs it,
                // and the failure response stays.
                tempWorkingSlides.add(displayOrder, slide);

                // Renumbers all slides from 0 in list order. Example: with slides at 0, 1, 2 and
                // index 0, displayOrder is 1, so the new slide lands at position 1 and the others
                // become 0, 2 and 3. All of them, the new one included, are saved together and
                // then reloaded.
                for (int i = 0; i < tempWorkingSlides.size(); i++) {
                    slide = tempWorkingSlides.get(i);
                    slide.setDisplayOrder(i);
                }

                insight.saveSlides(tempWorkingSlides);
                List<Slide> slides = insight.getSlides(user, p, false);
                SessionManager.setWorkingSlides(request, slides);
                mv.addObject("recurse", 2);
                mv.addObject("object", slides);
            } catch (DataAccessException e) {
                log.error(e);
            } catch (Exception e) {
                log.error("Error while creating the slide", e);
            }
        }

        return mv;
    }

    /**
     * Saves a working slide and its images.
     *
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return The ModelAndView for the request.
     * @throws Exception
     */

    @RequestMapping("/workspace/saveSlide")
    public ModelAndView handleSaveSlide(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Persists the session's copy of a working slide and then its images. This is the step
        // that stores image changes made by handleUpdateSlideImage, which alters only the session
        // slide.
        ModelAndView mv = new ModelAndView(actionTakeView);
        SimpleActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.SAVE_SLIDE_FAILED, request), ActionResponse.Status.FAILED);
        int slideId = ParameterManager.getSlideId(request, -1);
        Slide slide = SessionManager.getWorkingSlide(request, slideId);
        if (slide != null) {
            try {
                insight.saveSlide(slide);
                insight.saveSlideImages(slide);
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.SAVE_SLIDE_SUCCESS, request));
            } catch (DataAccessException e) {
                log.error(e);
            }
        }
        mv.addObject("object", theResponse);
        return mv;
    }

    @RequestMapping("/workspace/fetchSlideFromRequest")
    public ModelAndView handleFetchSlideFromRequestUrl(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ModelAndView mv = new ModelAndView(actionTakeView);
        if (lunaLibraryUrl == null) {
            lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        }
        Slide slide = new Slide();

        // Builds slide media from the sip-prefixed request parameters. Any media that SlideUtils
        // leaves unset is fetched with the session credentials, and an item that is not found
        // keeps a null media. The slide is only returned, not stored in the session or saved.
        List<SlideMedia> slideImages = SlideUtils.constrcutSlideFromRequest(request, SLIDE_IMAGE_PREFIX, lunaLibraryUrl,
                insight, SessionManager.getAuthenticatedEntity(request));
        Credentials credential = SessionManager.getCredentials(request);
        for (SlideMedia sm : slideImages) {
            try {
                if (sm.getMedia() == null) {
                    sm.setMedia(insight.getMedia(credential, sm.getMediaId(), true));
                }
            } catch (DataAccessException e) {
                // Media not found
            }
        }
        slide.addAll(slideImages);

        mv.addObject("recurse", 3);
        mv.addObject("object", slide);
        return mv;
    }

    /**
     * Replaces all images of a working slide in the session with the images built from the
     * request. The slide is chosen by the slide id of the first built image, so all images are
     * expected to belong to that slide. Nothing is saved here; handleSaveSlide persists the
     * change.
     */
    @RequestMapping("/workspace/updateSlideImage")
    public ModelAndView handleUpdateSlideImage(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ModelAndView mv = new ModelAndView(actionTakeView);
        if (lunaLibraryUrl == null) {
            lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        }
        SimpleActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.SAVE_SLIDE_FAILED, request), ActionResponse.Status.FAILED);
        mv.addObject("object", theResponse);

        boolean doUpdate = true;
        Presentation workingPresentation = SessionManager.getWorkingPresentation(request);
        // Without a working presentation the response carries the no working presentation message,
        // and the slide is left unchanged even though the images are still built.
        if (workingPresentation == null) {
            theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.NO_WORKING_PRESENTATION_SET, request));
            doUpdate = false;
        }

        List<SlideMedia> slideImages = SlideUtils.constrcutSlideFromRequest(request, SLIDE_IMAGE_PREFIX, lunaLibraryUrl,
                insight, SessionManager.getAuthenticatedEntity(request));
        if (!CollectionUtils.isEmpty(slideImages)) {
            Slide slide = SessionManager.getWorkingSlide(request, slideImages.get(0).getSlideId());
            if (doUpdate && slide != null) {
                slide.getSlideImages().clear();
                slide.addAll(slideImages);
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.UPDATE_SLIDE_IMAGE, request));
            }
        }
        return mv;
    }

    /**
     * Removes one image through the facade. The image is described by a new SlideImage filled from
     * request parameters, and its slideId selects the working slide. A missing working
     * presentation or slide, or a DataAccessException, leaves the failure response.
     */
    @RequestMapping("/workspace/deleteSlideImage")
    public ModelAndView handleDeleteSlideImage(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        ModelAndView mv = new ModelAndView(actionTakeView);
        SimpleActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.SAVE_SLIDE_FAILED, request), ActionResponse.Status.FAILED);
        boolean doUpdate = true;
        Presentation workingPresentation = SessionManager.getWorkingPresentation(request);
        if (workingPresentation == null) {
            theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.NO_WORKING_PRESENTATION_SET, request));
            doUpdate = false;
        }

        SlideMedia sm = new SlideImage();
        populateObject(sm, request);

        Slide slide = SessionManager.getWorkingSlide(request, sm.getSlideId());
        if (doUpdate && slide != null) {
            try {
                insight.deleteSlideImage(slide, sm);
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.UPDATE_SLIDE_IMAGE, request));
            } catch (DataAccessException e) {
            }
        }
        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Moves a slide to a new position and renumbers the slides.
     *
     * @param request
     *            The servlet request.
     * @param response
     *            The servlet response.
     * @return The ModelAndView for the request.
     * @throws Exception
     */
    @RequestMapping("/workspace/slideReorder")
    public ModelAndView handleSlideReorder(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Moves a working slide to a new position among the session's slides, renumbers all of
        // them from 0 and saves them together.
        ModelAndView mv = new ModelAndView(actionTakeView);
        SimpleActionResponse theResponse = new SimpleActionResponse(
                WebMessageManager.getMessage(MessageKeys.SAVE_SLIDE_FAILED, request), ActionResponse.Status.FAILED);
        Presentation workingPresentation = SessionManager.getWorkingPresentation(request);
        if (workingPresentation == null) {
            theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.NO_WORKING_PRESENTATION_SET, request));
        } else {
            int slideId = ParameterManager.getSlideId(request, -1);
            List<Slide> slides = SessionManager.getWorkingSlides(request);
            Slide slide = SessionManager.getWorkingSlide(request, slideId);
            // The new index defaults to the slide count and is then clamped to the range 0 through
            // count minus one. Example: with five slides and no index parameter it is 5, clamped
            // to 4, so the slide moves to the end; -3 becomes 0.
            int newIndex = ParameterManager.getNewIndexPosition(request, slides.size());
            if (slide != null) {
                ReflectiveComparator rc = new ReflectiveComparator("getDisplayOrder", 2);
                newIndex = Math.min(newIndex, slides.size() - 1);
                newIndex = Math.max(newIndex, 0);
                log.info("Reorder slide " + slide.getId() + " index: " + newIndex);
                // Sorting first makes list positions match display order, so the remove and insert
                // act on display positions before the renumbering.
                Collections.sort(slides, rc);
                slides.remove(slide);
                slides.add(newIndex, slide);
                for (int i = 0; i < slides.size(); i++) {
                    slide = slides.get(i);
                    slide.setDisplayOrder(i);
                }
                insight.saveSlides(slides);
                theResponse.setMessage("");
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
            }
        }
        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Renders the media player view for the lunaMediaId parameter; a missing or empty id renders
     * it with null media. External ids, whose collection part is DEFAULT~0~0, need a user in the
     * session. Other ids need an authenticated entity, since each is dereferenced directly.
     */
    @RequestMapping("/workspace/handleMediaPlayer")
    public ModelAndView handleMediaPlayer(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView("mediaPlayerView");
        String lunaMediaId = request.getParameter("lunaMediaId");
        Media media = null;
        if (StringUtils.isNotEmpty(lunaMediaId)) {
            if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(lunaMediaId))) {
                if (lunaLibraryUrl == null) {
                    lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
                }
                media = this.insight.getExternalMediaDetails(
                        String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(lunaMediaId)),
                        SessionManager.getUser(request).getId(), lunaLibraryUrl, true);
            } else {
                media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), lunaMediaId,
                        true);
            }
        }
        mv.addObject("media", media);
        return mv;
    }
}
