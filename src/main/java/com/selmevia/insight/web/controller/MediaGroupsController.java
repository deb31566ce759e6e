/*
 * Serves the web pages and JSON actions for media groups. It lists and searches public and
 * personal groups, organizes and manages the items of a group the user owns, creates, edits,
 * clones and deletes groups, adds media to groups, and exports a group's items as a list of
 * download URLs or through a PowerPoint view. Each handler reads request parameters and session
 * state through ParameterManager and SessionManager, loads or saves data through the
 * InsightFacade, and returns a ModelAndView named by one of the configurable view fields. Editing
 * actions go through getGroupForEditing, which throws unless the session user owns the group;
 * viewing and export go through getGroupForViewing, which also passes any group password stored in
 * the session. Several handlers share one merge step: group item ids whose collection part is
 * "DEFAULT~0~0" are fetched separately as ExternalMedia and inserted into the result list at their
 * position in the group's id list.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.comparator.LunaMediaComparator;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.servlet.view.MediaExportPowerPointView;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.insight.web.validator.MediaGroupValidator;
import com.techempower.ReflectiveComparator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class MediaGroupsController extends BaseController {

    // Views.
    private String mediaGroupsView = "mediaGroupsView";
    private String createMediaGroupView = "createMediaGroupView";
    private String editMediaGroupView = "editMediaGroupView";
    private String cloneMediaGroupView = "cloneMediaGroupView";
    /**
     * The three success targets are URL paths, not view names: handleEditMediaGroupSubmit wraps
     * them in RedirectView on every submit, with context-relative paths for edit and clone.
     */
    private String cloneMediaGroupSuccessView = "/servlet/groups";
    private String createMediaGroupSuccessView = "/servlet/groups";
    private String editMediaGroupSuccessView = "/servlet/groups";
    /**
     * The redirect: prefix makes Spring send a redirect. The goTo action appends ?mgid=<target> to
     * this value.
     */
    private String manageMediaGroupRedirectView = "redirect:/servlet/user/groups/manage";
    private String organizeMediaGroupRedirectView = "redirect:/servlet/user/groups/organize";
    private String manageMediaGroupView = "manageMediaGroupView";
    private String organizeMediaGroupView = "organizeMediaGroupView";
    /**
     * Rendered unconditionally by handleGroupPasswordRequest.
     */
    private String passwordRequiredView = "passwordRequiredView";
    private String actionTakeView = "actionTakeView";
    private String mediaExportView = "mediaExportView";
    private String totalMediaGroupsView = "totalMediaGroupsView";
    private String accessErrorView = "accessErrorView";

    /**
     * A View instance rather than a view name, used directly by handleExportPowerPointMediaGroup.
     */
    @Autowired
    private MediaExportPowerPointView mediaExportPowerPointView;

    /**
     * JSON view for the reorder endpoint; the handler stores its ActionResponse under the model
     * key object.
     */
    @Autowired
    private JsonView reorderMediaGroupView;

    // Variable to indicated total number of all public Groups to display
    // on the page
    @Value("${mediaGroups.allGroupsCount:50}")
    private int allGroupsCount;

    /**
     * Every data lookup and save in this controller goes through this facade; it is autowired and
     * can also be replaced through setInsight.
     */
    @Autowired
    private InsightFacade insight;

    /**
     * Chooses how a group's items are loaded: when true, mediaSearchResultByGroupAllCollections,
     * which returns a MediaSearchResult; when false, findMediaByGroupAllCollections, which returns
     * a list. Nothing in this class changes the value.
     */
    protected boolean isLuna7 = true;

    /**
     * Null until the first request that needs it, which builds it from that request with
     * InsightWebUtils.constructLibraryUrl. As an instance field on the controller, it is then
     * reused for every later request.
     */
    private String lunaLibraryUrl;

    /**
     * Upper bound on the session page size in handleAddSearchResultToGroup; for example, a stored
     * page size of 5000 is reduced to 1000.
     */
    private int maximumItemsPerPage = 1000;

    /**
     * Hands the group validator and the per-class lists of bindable field names to BaseController.
     * MediaGroup's id and userId are not in the list; the submit handler sets them in code.
     */
    @Autowired
    public MediaGroupsController(@Qualifier("mediaGroupValidatorBean") MediaGroupValidator mediaGroupValidator) {
        setValidationList(new Validator[] { mediaGroupValidator });
        setAllowedFields(MediaGroup.class, "displayName", "description", "folderId", "password", "publiclyViewable");
        setAllowedFields(SearchCriteria.class, "searchText", "userSearchText", "includeLocked");
    }

    /**
     * Landing page for groups: builds the default list model in the standard list view.
     */
    @RequestMapping("/groups")
    public ModelAndView handleMediaGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return constructMediaGroups(request, response, this.mediaGroupsView);
    }

    /**
     * Builds the model for the group list page: up to allGroupsCount public groups sorted by
     * display name and the total group count. For a signed-in user it also adds their own groups
     * and folders; for anyone else both are null.
     */
    private ModelAndView constructMediaGroups(HttpServletRequest request, HttpServletResponse response, String view) {

        // Reads three times the display count so that enough public groups remain after the others
        // are skipped. With the default of 50, 150 groups are read; if fewer than 50 of them are
        // public, the list is just shorter.
        List<MediaGroup> allMediaGroups = this.insight.getMediaGroups(this.allGroupsCount * 3);

        // We want to grab n groups where n = allGroupsCount, and automatically skip non-visible
        // groups.
        ArrayList<MediaGroup> publicMediaGroups = new ArrayList<>();
        for (MediaGroup mg : allMediaGroups) {
            if (mg.isPubliclyViewable()) {
                publicMediaGroups.add(mg);
            }
            // Tested after each add, so the loop stops once exactly allGroupsCount public groups
            // are held and does not read the remaining groups.
            if (publicMediaGroups.size() == this.allGroupsCount) {
                break;
            }
        }
        // all public groups should be sorted by display name now
        Collections.sort(publicMediaGroups, new ReflectiveComparator("getDisplayName", 2));
        // Comes from a separate facade call, independent of the filtered and truncated list above.
        int totalGroupCount = this.insight.getTotalMediaGroup();

        List<MediaGroup> myMediaGroups = null;
        List<Folder> myFolders = null;
        // If the user is authenticated, display the user related Media Groups.
        User user = SessionManager.getUser(request);
        ModelAndView mv = new ModelAndView(view);

        // Without a session user, myMediaGroups and myFolders stay null and reach the view as
        // null.
        if (user != null) {
            myMediaGroups = this.insight.getMediaGroups(user);
            myFolders = user.getFolders();
        }

        mv.addObject("publicMediaGroups", publicMediaGroups);
        // The size is added as its own attribute next to the list.
        mv.addObject("publicMediaGroupsSize", publicMediaGroups.size());
        mv.addObject("myMediaGroups", myMediaGroups);
        mv.addObject("myFolders", myFolders);
        mv.addObject("totalGroupCount", totalGroupCount);

        return mv;
    }

    /**
     * Serves two searches on one page: the public search (searchText, userSearchText,
     * includeLocked) and the personal search (mySearchText, myIncludeLocked). Each one falls back
     * to the unfiltered listing when its text is blank.
     */
    @RequestMapping("/groups/search")
    public ModelAndView handleSearchMediaGroups(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {

        String mySearchText = request.getParameter("mySearchText");
        String myIncludeLocked = request.getParameter("myIncludeLocked");

        String searchText = request.getParameter("searchText");
        String userSearchText = request.getParameter("userSearchText");
        String includeLocked = request.getParameter("includeLocked");
        SearchCriteria groupSearchCriteria = new SearchCriteria();
        SearchCriteria myGroupSearchCriteria = new SearchCriteria();
        groupSearchCriteria.setSearchText(searchText);
        groupSearchCriteria.setUserSearchText(userSearchText);
        // includeLocked works like a checkbox: any value, even an empty one, turns it on, and only
        // an absent parameter leaves it off.
        boolean PIL = includeLocked != null;
        groupSearchCriteria.setIncludeLocked(PIL);
        // The page counts as a public search when either text field contains non-whitespace
        // characters.
        boolean pubSearch = (!StringUtils.isBlank(searchText) || !StringUtils.isBlank(userSearchText)) ? true : false;
        // Passes both criteria objects to BaseController.handleSubmit with the list view for both
        // outcomes, and keeps building on the ModelAndView it returns.
        ModelAndView mv =
                        handleSubmit(groupSearchCriteria, myGroupSearchCriteria, request, this.mediaGroupsView,
                                        this.mediaGroupsView);

        // Only useful to pre-populate
        boolean MIL = myIncludeLocked != null;
        // These values are set after the handleSubmit call. myIncludeLocked, like includeLocked,
        // counts as on whenever the parameter is present.
        myGroupSearchCriteria.setIncludeLocked(MIL);
        myGroupSearchCriteria.setSearchText(mySearchText);

        mv.addObject("publicSearch", pubSearch);

        List<MediaGroup> publicMediaGroups = null;
        List<MediaGroup> myMediaGroups = null;
        List<Folder> myFolders = null;

        // The personal search runs only for a signed-in user with non-blank text. Its user filter
        // is set to that user's own username, so the results are limited to groups matched by that
        // name.
        if (!StringUtils.isBlank(mySearchText) && SessionManager.getUser(request) != null) {
            User user = SessionManager.getUser(request);
            myGroupSearchCriteria.setUserSearchText(user.getUsername());
            myMediaGroups = this.insight.getMediaGroups(myGroupSearchCriteria, true);
            mv.addObject("mySearch", true);

            if (user != null) {
                myFolders = user.getFolders();
            }

        } else {
            // With no personal search text, a signed-in user gets all of their own groups without
            // filtering.
            User user = SessionManager.getUser(request);
            if (user != null) {
                myMediaGroups = this.insight.getMediaGroups(user);
                myFolders = user.getFolders();
            }
        }

        // With no public search text, this uses the same selection as constructMediaGroups: the
        // first allGroupsCount public groups, sorted by name. Otherwise the list is whatever
        // getMediaGroups returns for the criteria, with no extra filtering or sorting here.
        if (StringUtils.isBlank(searchText) && StringUtils.isBlank(userSearchText)) {

            List<MediaGroup> allMediaGroups = this.insight.getMediaGroups(this.allGroupsCount * 3);

            // We want to grab n groups where n = allGroupsCount, and automatically skip non-visible
            // groups.
            publicMediaGroups = new ArrayList<>();
            for (MediaGroup mg : allMediaGroups) {
                if (mg.isPubliclyViewable()) {
                    publicMediaGroups.add(mg);
                }
                if (publicMediaGroups.size() == this.allGroupsCount) {
                    break;
                }
            }

            // all public groups should be sorted by display name now
            Collections.sort(publicMediaGroups, new ReflectiveComparator("getDisplayName", 2));
        } else {

            publicMediaGroups = this.insight.getMediaGroups(groupSearchCriteria, false);

        }

        int totalGroupCount = this.insight.getTotalMediaGroup();

        // Both criteria objects are returned as form backing objects, so each search form shows
        // the values that were entered.
        mv.addObject("formBackingObject", groupSearchCriteria);
        mv.addObject("myFormBackingObject", myGroupSearchCriteria);
        mv.addObject("publicMediaGroupsSize", publicMediaGroups.size());
        mv.addObject("publicMediaGroups", publicMediaGroups);
        mv.addObject("myMediaGroups", myMediaGroups);
        mv.addObject("myFolders", myFolders);
        mv.addObject("totalGroupCount", totalGroupCount);

        return mv;
    }

    /*
     * Handle moving of a media item on organize
     */
    @RequestMapping("/user/groups/organize/reorder")
    public ModelAndView handleReorderMediaGroup(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {

        // Replies in JSON. The response starts as FAILED and becomes SUCCESS only after the moved
        // order has been saved, so any exception in between leaves the failure message in place.
        ModelAndView mv = new ModelAndView(this.reorderMediaGroupView);
        ActionResponse theResponse;
        theResponse =
                        new SimpleActionResponse(
                                        WebMessageManager.getMessage(MessageManager.MessageKeys.GROUPS_MOVE_MEDIA_FAILED, request),
                                        ActionResponse.Status.FAILED);

        User user = SessionManager.getUser(request);
        // Locks on the User object returned for the session. Requests that get the same object
        // therefore run their load, move and save steps one at a time; otherwise two moves could
        // both start from the old order, and the later save would discard the earlier move.
        synchronized (user) {
            MediaGroup group = this.insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
            // Runs outside the try block, so a user who does not own the group gets an
            // AuthenticationFailureException, which propagates instead of becoming a JSON failure.
            this.validateUserGroupForEditing(user, group);
            try {
                // get the media id from what was dropped
                group.moveMedia(request.getParameter("wmid"), request.getParameter("pmid"));
                this.insight.saveMediaGroup(group);
                theResponse =
                                new SimpleActionResponse(
                                                WebMessageManager.getMessage(MessageManager.MessageKeys.GROUPS_MOVE_MEDIA_SUCCESS, request),
                                                ActionResponse.Status.SUCCESS);
            } catch (Exception e) {
                // The error is only logged; the client still receives the preset failure response.
                this.log.error(e);
            }
        }
        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Organize page for a group the user owns. It can jump to another group or re-sort this group
     * by up to ten fields, and then lists the group's items with external media merged in at their
     * stored positions.
     */
    @RequestMapping("/user/groups/organize")
    public ModelAndView handleOrganizeMediaGroup(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        ModelAndView mv = new ModelAndView(this.organizeMediaGroupView);
        User user = SessionManager.getUser(request);
        // Throws unless a session user exists and owns the requested group, so the code below may
        // dereference both user and group.
        MediaGroup group = this.getGroupForEditing(request);
        String actionType = request.getParameter("actionType");

        // The "goTo" action redirects the user to another Media Group
        // they are authorized to edit.

        if (actionType != null && actionType.equals("goTo")) {
            // this would break out of the current request...
            return new ModelAndView(organizeMediaGroupRedirectView + "?mgid="
                            + ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1));
        }

        // The "sort" action takes the sort fields from the query string
        // and reorders the group accordingly.
        if (actionType != null && actionType.equals("sort")) {
            // Sort field ids are read from sort1 to sort10 in order, stopping at the first missing
            // one; unused slots stay 0 and non-numeric values become -1. For sort1=5&sort2=7 the
            // array is [5, 7, 0, 0, 0, 0, 0, 0, 0, 0], and sort4 is not read even if it is
            // present.
            int[] sortFieldIds = new int[10];
            for (int i = 1; i < 11; i++) {
                if (request.getParameter("sort" + i) != null) {
                    sortFieldIds[i - 1] = NumberUtils.toInt(request.getParameter("sort" + i), -1);
                    // Each field that was read is passed back to the view under its own parameter
                    // name, such as sort1.
                    mv.addObject("sort" + i, sortFieldIds[i - 1]);
                } else {
                    break;
                }
            }

            // with their field values: the comparator sorts on them
            List<Media> allMedia = this.insight.getMediaForGroup(user, group, true);
            // Sorts by the field ids in array order through LunaMediaComparator; how the 0 and -1
            // entries are treated depends on that comparator.
            Collections.sort(allMedia, new LunaMediaComparator(sortFieldIds));

            // persist the sorted order
            ArrayList mediaIds = new ArrayList();

            // The sorted identities replace the group's stored order, and the save makes the new
            // order persistent.
            for (Media m : allMedia) {
                mediaIds.add(m.getIdentity());
            }

            group.setSortedMediaIds(mediaIds);
            this.insight.saveMediaGroup(group);
        }

        mv.addObject("formBackingObject", group);
        // Offers the fields of all the user's collections as sort options, and the user's groups
        // as goTo targets.
        mv.addObject("mediaFields", this.insight.getMediaFields(user.getMediaCollections()));
        mv.addObject("myMediaGroups", this.insight.getMediaGroups(user));

        List<MediaResult> results = new ArrayList<>();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        // With isLuna7 set, a null search result leaves results as an empty list; the other branch
        // takes the list returned by the facade.
        if (this.isLuna7) {
            MediaSearchResult sr = this.insight.mediaSearchResultByGroupAllCollections(authenticable, group);
            if (group != null && sr != null) {
                results = sr.getResults();
            }
        } else {
            results = this.insight.findMediaByGroupAllCollections(authenticable, group);
        }

        List<String> myMediaIdList = null;
        // Collects the group ids that are not numbers and whose collection part equals
        // "DEFAULT~0~0"; these are fetched separately below. The list stays null when there are
        // none, which skips the external lookup.
        int n = group.getMediaIds().size();
        for (int i = 0; i < n; i++) {
            String id = (String) group.getMediaIds().get(i);
            if (!NumberUtils.isNumber(id)
                            && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                if (myMediaIdList == null) {
                    myMediaIdList = new ArrayList();
                }
                myMediaIdList.add(id);
            }
        }

        if (myMediaIdList != null) {
            if (this.lunaLibraryUrl == null) {
                // Built on first use and then kept for later requests.
                this.lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
            }
            List<ExternalMedia> myMediaList =
                            this.insight.getExternalMediaDetails(myMediaIdList, user.getId(), this.lunaLibraryUrl, false);
            if (myMediaList != null) {
                for (ExternalMedia media : myMediaList) {
                    // Inserts each external item at the index its id has in the group's id list,
                    // so the merged list follows the group's order. For example, ids [a, x, b]
                    // with results [a, b] put x at index 1 and give [a, x, b]. An index at or past
                    // the end appends instead. The raw List cast lets ExternalMedia be added to
                    // the List<MediaResult>.
                    int mediaIndex = group.getMediaIds().indexOf(media.getObjectId().toString());
                    if (mediaIndex < results.size()) {
                        ((List) results).add(mediaIndex, media);
                    } else {
                        ((List) results).add(media);
                    }
                }
            }
        }

        mv.addObject("media", results);
        return mv;

    }

    /**
     * Manage page for a group the user owns: applies copyTo, moveTo or remove to the selected
     * media, then lists the group the same way as the organize page.
     */
    @RequestMapping("/user/groups/manage")
    public ModelAndView handleManageMediaGroup(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        ModelAndView mv = new ModelAndView(this.manageMediaGroupView);
        // Built before any action, because the copy and move branches need it and run before the
        // listing part.
        if (this.lunaLibraryUrl == null) {
            this.lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        }
        User user = SessionManager.getUser(request);

        MediaGroup group = this.getGroupForEditing(request);
        String actionType = request.getParameter("actionType");

        // Redirects to the manage page of the targetGroup parameter, with -1 as the id when the
        // parameter is absent.
        if (actionType != null && actionType.equals("goTo")) {
            return new ModelAndView(this.manageMediaGroupRedirectView + "?mgid="
                            + ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1));
        }

        // Copy, move or remove the selected media. This needs:
        // 1.) A list of the selected media to do stuff to.
        // 2.) An action.
        // 3.) A target group.

        if ((actionType != null) && !actionType.equals("goTo")) {

            // The selected media ids as strings.

            ArrayList<String> selectedMediaIds = new ArrayList<>();
            // With no selectedMedia values, the list stays empty and each action below receives an
            // empty list.
            if (request.getParameterValues("selectedMedia") != null) {

                selectedMediaIds = new ArrayList<>(Arrays.asList(request.getParameterValues("selectedMedia")));

            }

            // Picks out the selected ids that name external media: ids that are not numbers and
            // whose collection part is "DEFAULT~0~0".
            List<String> myMediaIdList = new ArrayList();
            int n = selectedMediaIds.size();
            for (int i = 0; i < n; i++) {
                String id = selectedMediaIds.get(i);
                if (!NumberUtils.isNumber(id)
                                && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                    myMediaIdList.add(id);
                }
            }

            // Missing target defaults to -1; the value is also returned to the view.
            int targetGroup = ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1);
            mv.addObject("targetGroup", targetGroup);

            if (actionType.equals("copyTo")) {

                // Every selected id goes to the plain addMediaToGroup. The external subset is then
                // also passed to the overload that takes the library URL, and only when the subset
                // is not empty.
                this.insight.addMediaToGroup(selectedMediaIds, targetGroup, user);
                if (myMediaIdList.size() > 0) {
                    this.insight.addMediaToGroup(myMediaIdList, targetGroup, user, this.lunaLibraryUrl);
                }

                mv.addObject("alert", "mediaGroups.manage.copyToAlert");

            } else if (actionType.equals("moveTo")) {

                this.insight.addMediaToGroup(selectedMediaIds, targetGroup, user);
                if (myMediaIdList.size() > 0) {
                    this.insight.addMediaToGroup(myMediaIdList, targetGroup, user, this.lunaLibraryUrl);
                }
                // A move is a copy followed by removal from the current group, so if an add
                // throws, nothing is removed from the source.
                this.insight.removeMediaFromGroup(group, selectedMediaIds, user);

                mv.addObject("alert", "mediaGroups.manage.moveToAlert");

            } else if (actionType.equals("remove")) {
                // remove media from group

                this.insight.removeMediaFromGroup(group, selectedMediaIds, user);
                // Only the remove branch marks the group as modified in the session.
                SessionManager.setMediaGroupModifed(request, group.getId());

            }

        }

        mv.addObject("formBackingObject", group);
        mv.addObject("myMediaGroups", this.insight.getMediaGroups(user));

        // Loads and merges the group's items in the same way as handleOrganizeMediaGroup, except
        // that an empty external result is skipped through CollectionUtils.isEmpty.
        List<MediaResult> results = new ArrayList<>();
        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

        if (this.isLuna7) {
            MediaSearchResult sr = this.insight.mediaSearchResultByGroupAllCollections(authenticable, group);
            if (group != null && sr != null) {
                results = sr.getResults();
            }

        } else {
            results = this.insight.findMediaByGroupAllCollections(authenticable, group);
        }

        List<String> myMediaIdList = null;
        int n = group.getMediaIds().size();
        for (int i = 0; i < n; i++) {
            String id = (String) group.getMediaIds().get(i);
            if (!NumberUtils.isNumber(id)
                            && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                if (myMediaIdList == null) {
                    myMediaIdList = new ArrayList();
                }
                myMediaIdList.add(id);
            }
        }

        if (myMediaIdList != null) {
            List<ExternalMedia> myMediaList =
                            this.insight.getExternalMediaDetails(myMediaIdList, user.getId(), this.lunaLibraryUrl, false);
            if (!CollectionUtils.isEmpty(myMediaList)) {
                for (ExternalMedia media : myMediaList) {
                    int mediaIndex = group.getMediaIds().indexOf(media.getObjectId().toString());
                    if (mediaIndex < results.size()) {
                        ((List) results).add(mediaIndex, media);
                    } else {
                        ((List) results).add(media);
                    }
                }
            }

        }

        mv.addObject("media", results);
        return mv;

    }


    /* The Clone group page */
    @RequestMapping("/user/groups/clone")
    public ModelAndView handleCloneMediaGroup(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {

        // Cloning reuses the edit view; the cloneGroup flag tells the view which mode it is in.
        ModelAndView mv = new ModelAndView(this.editMediaGroupView);
        // Loads any group the user may view, ownership not required; a password stored in the
        // session for the group is used.
        MediaGroup group = this.getGroupForViewing(request);
        if (group == null) {
            throw new AuthenticationFailureException("Error: access is denied to clone this group.");
        }
        mv.addObject("formBackingObject", group);
        mv.addObject("cloneGroup", true); // for the reactionary JSP
        mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
        // The return URL is passed to the view unchecked; only the create path of the submit
        // handler validates one.
        mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
        return mv;
    }

    /**
     * Edit form for a group the user owns. It also tells the view whether the group is the user's
     * current default group.
     */
    @RequestMapping("/user/groups/properties")
    public ModelAndView handleEditMediaGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(this.editMediaGroupView);
        MediaGroup group = this.getGroupForEditing(request);
        // Cast to User so its default group id can be read; the user's folders are taken from
        // SessionManager.getUser below.
        User user = (User) SessionManager.getAuthenticatedEntity(request);
        mv.addObject("formBackingObject", group);
        mv.addObject("user", user);
        mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
        mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));

        /**
         * Whether this group is the user's default group
         */
        Boolean isDefault = user.getDefaultGroupId() == group.getId();
        mv.addObject("isDefaultGroup", isDefault);
        mv.addObject("editGroup", true); // for the reactionary JSP

        return mv;
    }

    /**
     * Empty create form. A folderId of 0 or more preselects that folder, while a negative or
     * missing one preselects none. On create, isDefaultGroup is always true.
     */
    @RequestMapping("/user/groups/create")
    public ModelAndView
                    handleCreateMediaGroup(HttpServletRequest request, HttpServletResponse response)
                                    throws Exception {
        ModelAndView mv = new ModelAndView(this.createMediaGroupView);
        mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
        int folderId = ParameterManager.getFolderId(request, -1);
        if (folderId >= 0) {
            mv.addObject("defaultFolderId", folderId);
        }
        mv.addObject("isDefaultGroup", true);
        mv.addObject("createGroup", true);
        mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
        return mv;
    }

    /**
     * One submit endpoint for create, clone and edit, chosen by the group id and the cloneGroup
     * parameter. BaseController.handleSubmit produces the ModelAndView. When its model has no
     * errors entry, the group is saved and the user's default group is updated.
     */
    @RequestMapping("/user/groups/properties/submit")
    public ModelAndView handleEditMediaGroupSubmit(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {

        // Views (the success paths lie below the web app's context, /luna)
        RedirectView submitEditMediaGroupSuccessView = new RedirectView(this.editMediaGroupSuccessView, true);
        String submitEditMediaGroupFailureView = this.editMediaGroupView;
        // The create success target can be a caller-supplied return URL, but only one that
        // getLocalReturnUrl accepts. The redirect is context-relative only when the default path
        // is used, because an accepted return URL is used as given. For example, a returnUrl equal
        // to /servlet/groups stays context-relative, while an accepted absolute URL on the same
        // host does not.
        String createReturnUrl = this.getLocalReturnUrl(request, this.createMediaGroupSuccessView);
        RedirectView submitCreateMediaGroupSuccessView =
                        new RedirectView(createReturnUrl, StringUtils.equals(createReturnUrl, this.createMediaGroupSuccessView));
        String submitCreateMediaGroupFailureView = this.createMediaGroupView;
        RedirectView submitCloneMediaGroupSuccessView = new RedirectView(this.cloneMediaGroupSuccessView, true);
        String submitCloneMediaGroupFailureView = this.cloneMediaGroupView;
        ModelAndView mv = null;

        MediaGroup group;
        int groupId = ParameterManager.getMediaGroupId(request, -1);
        // An id of 0 or less, including the default of -1 when the parameter is missing, means a
        // new group owned by the session user.
        if (groupId <= 0) {
            group = new MediaGroup();
            group.setUserId(SessionManager.getUser(request).getId());

            mv = this.handleSubmit(
                            group,
                            request,
                            submitCreateMediaGroupSuccessView,
                            submitCreateMediaGroupFailureView);
        } else if (request.getParameter("cloneGroup") != null) { // is this an override from a
                                                                 // clone action ?
            MediaGroup sourceGroup = this.getGroupForViewing(request);
            // getGroupForViewing throws on denial; this check covers a null result as well.
            if (sourceGroup == null) {
                throw new AuthenticationFailureException("Error: access is denied to clone this group.");
            }

            // Copies the readable source group with BeanUtils.cloneBean, then sets the id to -1
            // and the session user as owner, so the copy keeps neither the source id nor the
            // source owner.
            group = (MediaGroup) BeanUtils.cloneBean(sourceGroup);
            group.setId(-1);
            group.setUserId(SessionManager.getUser(request).getId());

            mv = this.handleSubmit(group, request, submitCloneMediaGroupSuccessView, submitCloneMediaGroupFailureView);

            // Added after handleSubmit, so the view keeps clone mode on both success and failure.
            mv.addObject("cloneGroup", true); // for the reactionary JSP
        } else {
            // Editing requires ownership. A bean copy of the group, taken before binding, is
            // passed to handleSubmit as an extra argument.
            group = this.getGroupForEditing(request);

            mv =
                            this.handleSubmit(
                                            group,
                                            BeanUtils.cloneBean(group),
                                            request,
                                            submitEditMediaGroupSuccessView,
                                            submitEditMediaGroupFailureView);
        }
        // Nothing is saved if handleSubmit put an errors entry into the model; on that path the
        // form is shown again with the user's folders.
        if (mv.getModelMap().get("errors") == null) {
            // Saved first, so the default-group step below reads group.getId() after the save.
            this.insight.saveMediaGroup(group);
            User user = SessionManager.getUser(request);
            group.setUserId(user.getId());
            user.getDefaultGroupId();
            // defaultMediaGroup has three cases. If it is absent, the default is cleared when it
            // pointed to this group. If it is empty, this group becomes the default. Any other
            // value is parsed as the new default group id; for example, an empty value with a
            // saved group id of 42 sets the default to 42.
            String defaultGroupId = request.getParameter("defaultMediaGroup");

            // When we create a new media group, default media group in properties page
            // is empty
            if ("".equals(defaultGroupId)) {
                defaultGroupId = String.valueOf(group.getId());
            }

            if (defaultGroupId != null) {
                user.setDefaultGroupId(Integer.parseInt(defaultGroupId));
                SessionManager.setDefaultMediaGroupName(request, group.getDisplayName());
            } else if (defaultGroupId == null && user.getDefaultGroupId() == group.getId()) {
                user.setDefaultGroupId(-1);
            }

            // The user is saved on every successful submit, whether or not the default changed.
            this.insight.saveUser(user);
        } else {
            mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
        }
        // update session for media groups
        User user = SessionManager.getUser(request);
        // Runs on success and failure alike, replacing the session's group list with a fresh one
        // from the facade.
        SessionManager.setMediaGroups(request, this.insight.getMediaGroups(user));

        return mv;
    }

    /**
     * Adds one media item to the user's default group and replies through actionTakeView with an
     * ActionResponse that starts as FAILED.
     */
    @RequestMapping("/user/groups/addToDefault")
    public ModelAndView handleAddMediaToDefaultGroup(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView mv = new ModelAndView(this.actionTakeView);
        SimpleActionResponse theResponse =
                        new SimpleActionResponse(
                                        WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request),
                                        ActionResponse.Status.FAILED);
        User user = SessionManager.getUser(request);
        String mid = ParameterManager.getMediaId(request);
        Media media = null;
        try {
            // External ids (collection part "DEFAULT~0~0") are looked up through the library by
            // their media id part; all other ids go to the facade with the user's credentials.
            if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mid))) {
                if (this.lunaLibraryUrl == null) {
                    this.lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
                }
                media =
                                this.insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mid)),
                                                SessionManager.getUser(request).getId(),
                                                this.lunaLibraryUrl,
                                                false);
            } else {
                media = this.insight.getMedia(user.getCredentials(), mid);
            }
        } catch (DataAccessException ex) {

        }
        // A DataAccessException during the lookup leaves media null, which produces the
        // image-not-found response here.
        if (media != null) {
            try {
                this.insight.addMediaToDefaultGroup(media, user);
                // Marks the user's default group as modified in the session, so session views of
                // that group can react.
                SessionManager.setMediaGroupModifed(request, user.getDefaultGroupId());
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(
                                MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY,
                                request));
            } catch (DataRetrievalFailureException e) {
                // A DataRetrievalFailureException from the add is reported with the
                // no-default-group message.
                theResponse.setStatus(ActionResponse.Status.FAILED);
                theResponse.setMessage(WebMessageManager.getMessage(
                                MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NO_DEFAULT_GROUP,
                                request));
            } catch (Exception e) {
                // Any other exception is only logged; the response keeps FAILED and its initial
                // message.
                this.log.error(e);
            }
        } else {
            theResponse.setStatus(ActionResponse.Status.FAILED);
            theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.IMAGE_NOT_FOUND, request));
        }
        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Re-runs the current search described by the request (query, category, facets in searchUrl,
     * sort, offset and session page size) and adds that page of results to group mgid.
     */
    @RequestMapping("/user/groups/result/add")
    public ModelAndView handleAddSearchResultToGroup(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView mv = new ModelAndView(this.actionTakeView);
        SimpleActionResponse theResponse =
                        new SimpleActionResponse(
                                        WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request),
                                        ActionResponse.Status.FAILED);

        Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
        MessageManager.MessageKeys errorMessageKey = null;
        // Results need to be re-execute based on current search.
        MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
        searchCriteria.setAuthenticable(authenticable);
        User user = SessionManager.getUser(request);

        String query = ParameterManager.getQuery(request);
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        String searchUrl = ParameterManager.getSearchUrl(request);
        int offset = ParameterManager.getOffset(request, 0);
        Integer pgsValue = SessionManager.getPageSize(request);
        // Defaults to 50 when the session has no page size, then is capped at maximumItemsPerPage.
        int pageSize = (pgsValue == null) ? 50 : pgsValue;
        String sort = ParameterManager.getSort(request);
        int categoryId = ParameterManager.getCategory(request);

        if (pageSize > this.maximumItemsPerPage) {
            pageSize = this.maximumItemsPerPage;
        }

        // Full text handling for a one-keyword search: the query is rewritten
        // to search both the simple and the full text search fields.

        String fullTextSearch = ParameterManager.getFullTextSearch(request);
        String fullTextSearchChecked = "";
        // Trimmed before the category limit and full-text handling work on it.
        if (query != null) {
            query = query.trim();
        }

        // A positive category is stored in the session, and the ids of that category's
        // collections, joined by commas, are passed to addLimitToQuery. For example, collections 3
        // and 7 give the limit 3,7.
        if (categoryId > 0) {
            SessionManager.setCategoryId(request, categoryId);
            List<MediaCollection> collInCategory =
                            this.insight.getCollectionsByCategory(authenticable, categoryId);
            String limit = "";
            for (MediaCollection mc : collInCategory) {
                // A comma is written only before the second and later ids, so the limit has no
                // leading or trailing comma.
                if (StringUtils.isNotEmpty(limit)) {
                    limit += ",";
                }
                limit += mc.getId();
            }
            query = InsightCoreUtils.addLimitToQuery(query, limit);
        }

        // When the full-text option matches and the query parses to a single term, the query is
        // converted by createCatalogDataFullTextQuery and searched in both fields: a converted
        // query q becomes simpleSearchField|q OR fullTextSearchField|q. Queries with several terms
        // are left unchanged.
        if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {
            // An dirty trick to modify input for full text search
            fullTextSearchChecked = "checked";
            List<String> terms = searchCriteria.parseTerms(query);
            if (terms.size() == 1) { // final construct query
                query = InsightCoreUtils.createCatalogDataFullTextQuery(query);
                query = "simpleSearchField|" + query + " OR fullTextSearchField|" + query;
            }
        }

        // parse the query to a MediaSearchCriteria object
        try {

            // Parses against the user's collections. If the query sets no collection limit, the
            // collections already in the session context are used, and the limit is written back
            // to the session.
            searchCriteria.parse(query, authenticable.getMediaCollections(), false);
            if (CollectionUtils.isEmpty(searchCriteria.getCollectionLimit())) {
                searchCriteria.setCollectionLimit(SessionManager.getCollectionsInContext(request));
            }
            SessionManager.setCollectionsInContext(request, searchCriteria.getCollectionLimit());
        } catch (InvalidSearchQuery e) {

            // An invalid query ends the request with a FAILED response; the message key depends
            // only on whether the entity has any collections.
            if (authenticable.getMediaCollections() != null) {
                errorMessageKey = MessageManager.MessageKeys.NO_MEDIA_COLLECTION_ERROR;
            } else {
                errorMessageKey = MessageManager.MessageKeys.INVALID_QUERY_ERROR;
            }
            theResponse.setStatus(ActionResponse.Status.FAILED);
            theResponse.setMessage(WebMessageManager.getMessage(errorMessageKey, request));
            mv.addObject("object", theResponse);
            return mv;
        }

        // Fields are those of the collections in the limit; they resolve the sort names and are
        // attached to the criteria before the search.
        List<MediaField> mediaFields = this.insight.getMediaFields(searchCriteria.getCollectionLimit());
        // add any facets hanging on the searchUrl.
        if (!StringUtils.isBlank(searchUrl)) {
            MediaSearchUtils.addFacetsToSeachCriteria(searchUrl, searchCriteria);
        }

        // set order for sorting the media.
        this.addSortFieldsToSeachCriteria(request, sort, searchCriteria, mediaFields);

        MediaSearchResult sr = null;

        // Only non-empty criteria run the search; empty ones report image not found. Only the
        // requested page from offset, at most pageSize items, is added, not every hit.
        if ((searchCriteria != null) && !searchCriteria.isEmpty()) {
            searchCriteria.setMediaFields(mediaFields);
            sr = this.insight.findMedia(searchCriteria, offset, pageSize);

            List<String> mediaIds = new ArrayList<>();

            for (MediaResult mr : sr.getResults()) {
                // Identities are cast to String to match the id list that addMediaToGroup takes.
                mediaIds.add((String) mr.getIdentity());
            }

            try {
                // mgid is passed unchanged with the user; a missing id arrives as -1, and any
                // ownership check is left to the facade.
                this.insight.addMediaToGroup(mediaIds, mgid, user);
                SessionManager.setMediaGroupModifed(request, mgid);
                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(
                                MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY,
                                request));
            } catch (DataRetrievalFailureException e) {
                theResponse.setStatus(ActionResponse.Status.FAILED);
                theResponse.setMessage(WebMessageManager.getMessage(
                                MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NO_DEFAULT_GROUP,
                                request));
            } catch (Exception e) {
                this.log.error(e);
            }

        } else {
            theResponse.setStatus(ActionResponse.Status.FAILED);
            theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.IMAGE_NOT_FOUND, request));
        }
        mv.addObject("object", theResponse);
        return mv;
    }



    /* The Export Media Group page */
    @RequestMapping("/groups/export")
    public ModelAndView handleExportMediaGroup(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        // Export page. After the access, permission and optional request checks, it lists the
        // group's items and picks one download URL for each at the requested resolution, limited
        // by each collection's maximum from the user's credentials.
        ModelAndView mv = new ModelAndView(this.mediaExportView);

        boolean validateRequest = false;

        // Get information on how to handle export
        ApplicationConfiguration acp = this.insight.getApplicationConfiguration();
        // The application configuration decides whether the session and referer checks below are
        // applied.
        validateRequest = acp.isValidateRequestBeforeExport();

        // This will throw an exception if they cannot view the group.
        MediaGroup mg = this.getGroupForViewing(request);
        // Null cannot pass getGroupForViewing; this check keeps the same denial message in any
        // case.
        if (mg == null) {
            throw new AuthenticationFailureException("Error: access is denied to export this group.");
        }

        // The user's credentials decide whether export is allowed.
        if (!SessionManager.getCredentials(request).isExportAllowed()) {
            // exit early if export is not allowed
            return mv;
        }

        // User-Agent is read only to exempt MSIE from the referer requirement below.
        String ua = request.getHeader("User-Agent");
        boolean isMSIE = (ua != null && ua.indexOf("MSIE") != -1);

        // The request must have a valid session and, unless the browser is MSIE,
        // a referrer header from this web application.
        if (validateRequest) {
            // Rejects the request when the requested session id is not valid or, for browsers
            // other than MSIE, when the referer is missing or does not contain the web app context
            // path. For example, with context /ctx, a referer ending in /ctx/servlet/groups
            // passes.
            if (!request.isRequestedSessionIdValid()
                            || !(isMSIE || ((request.getHeader("referer") != null) && request.getHeader("referer")
                                            .contains(ParameterManager.getWebAppServletContext(request))))) {

                // First, write to log for debugging purposes
                this.log.info("Not a valid export request!");
                this.log.info("Session is valid: " + request.isRequestedSessionIdValid());
                this.log.info("Referrer: " + request.getHeader("referer"));
                this.log.info("User-agent: " + ua);
                // It might be useful to keep track of who
                // is trying to download images to the library.
                this.log.info("Requester's IP address: " + request.getRemoteAddr());

                // Logs the URI with the query string; a request with no query string is logged
                // with the text null after the question mark.
                this.log.info("Requested URL: " + request.getRequestURI().toString() + "?"
                                + request.getQueryString());

                // Rejected requests get the access error view with the export validation message
                // instead of the export page.
                mv = new ModelAndView(this.accessErrorView);
                mv.addObject(
                                "error",
                                WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_VALIDATION_FAILED, request));
                return mv;
            }
        }

        // Get a list of all of the items in the group minus the items that should not be
        // exported (such as a book).
        User user = SessionManager.getUser(request);
        MediaSearchResult sr = null;

        // Both branches produce a MediaSearchResult. The second one copies the facade list into a
        // new ArrayList before wrapping it, so items can be inserted.
        if (this.isLuna7) {
            sr = this.insight.mediaSearchResultByGroupAllCollections(SessionManager.getAuthenticatedEntity(request), mg);
        } else {
            List<MediaResult> results = new ArrayList<>();
            results.addAll(this.insight.findMediaByGroupAllCollections(
                            SessionManager.getAuthenticatedEntity(request),
                            mg));
            sr = new MediaSearchResult(results);
        }

        // Collections the entity may not use for this group; hits from them are dropped below.
        List<MediaCollection> unallowedCollections =
                        this.insight.getUnavailableCollectionsForGroup(
                                        SessionManager.getAuthenticatedEntity(request),
                                        mg);

        // srList is taken from sr.getResults(). External items are inserted into it, and it
        // reaches the view as mediaList.
        List srList = sr.getResults();
        List<String> myMediaIdList = null;
        int n = mg.getMediaIds().size();
        for (int i = 0; i < n; i++) {
            String id = (String) mg.getMediaIds().get(i);
            if (!NumberUtils.isNumber(id)
                            && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                if (myMediaIdList == null) {
                    myMediaIdList = new ArrayList();
                }
                myMediaIdList.add(id);
            }
        }

        if (myMediaIdList != null) {
            if (this.lunaLibraryUrl == null) {
                this.lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
            }
            List<ExternalMedia> myMediaList =
                            this.insight.getExternalMediaDetails(myMediaIdList, user.getId(), this.lunaLibraryUrl, true);
            if (!CollectionUtils.isEmpty(myMediaList)) {
                for (ExternalMedia media : myMediaList) {
                    int mediaIndex = mg.getMediaIds().indexOf(media.getObjectId().toString());
                    if (mediaIndex < srList.size()) {
                        // insert the ExternalMedia object
                        srList.add(mediaIndex, media);
                    } else {
                        srList.add(media);
                    }
                }
            }
        }

        // Drops search hits whose collection is in unallowedCollections and leaves ExternalMedia
        // entries alone. After a removal, m is decremented so the element that moved into slot m
        // is checked next instead of skipped.
        for (int m = 0; m < srList.size(); m++) {
            if (srList.get(m).getClass() != ExternalMedia.class) {
                LuceneMediaResult lmr = (LuceneMediaResult) srList.get(m);
                MediaCollection tempColl =
                                this.insight.getMediaCollection(InsightWebUtils.getCollectionIdFromLunaMediaId(lmr.getId()
                                                .toString()));
                if (unallowedCollections.contains(tempColl)) {
                    sr.getResults().remove(lmr);
                    m--;
                }
            }
        }

        // A new list is required to collection all the Urls.
        List<String> exportUrlList = new ArrayList<>();

        // Parallel lists: the maximum export resolution of a collection is at the same index in
        // maxRes as its id in authorizedCollections.
        ArrayList maxRes = SessionManager.getCredentials(request).getMaxExportResolutions();
        ArrayList<String> authorizedCollections = SessionManager.getCredentials(request).getAuthorizedCollectionIds();

        // Get the selected resolution.
        int selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
        if (selectedResolution > 4) {
            selectedResolution = 4; // if resolution is greater than 4, set it to 4.
        }

        // Collect all the Export Urls.
        for (int m = 0; m < srList.size(); m++) {
            if (srList.get(m) instanceof ExternalMedia) {
                ExternalMedia em = (ExternalMedia) srList.get(m);
                Vector<String> exportUrls = null;

                // External items whose identity starts with "DEFAULT~0~0" use their own full image
                // URLs; other external items get their URLs from the facade.
                if (em.getIdentity().toString().startsWith("DEFAULT~0~0")) {
                    exportUrls = new Vector<>(em.getFullImageUrls());
                } else {
                    exportUrls = this.insight.getExportUrls(em);
                }
                // Takes the URL at the selected index, or the last one when there are fewer; for
                // example, selected 3 with two URLs takes index 1.
                exportUrlList.add(exportUrls.get(selectedResolution > exportUrls.size() - 1 ? exportUrls.size() - 1
                                : selectedResolution));

            } else {
                LuceneMediaResult lm = (LuceneMediaResult) srList.get(m);

                // Books are not exportable.
                if (!lm.getMediaType().equalsIgnoreCase("BOOK")) {
                    // Items of type BOOK get no URL at all, so exportUrlList can be shorter than
                    // mediaList and the two do not line up index by index.
                    String collectionId =
                                    InsightCoreUtils.getCollectionIdFromLunaMediaId(lm.getIdentity().toString());
                    int maxAllowedResolution;
                    try {
                        // When the collection id is not in authorizedCollections, indexOf returns
                        // -1 and get throws, which goes to the catch. Public collections then get
                        // 4; other collections are logged and skipped without a URL.
                        maxAllowedResolution = Integer.valueOf(maxRes.get(authorizedCollections.indexOf(collectionId)).toString());
                    } catch (Exception e) {
                        // if collection is a public one then export resolution is 4
                        if (this.insight.isPublicCollection(collectionId)) {
                            maxAllowedResolution = 4;
                        } else {

                            this.log.error("Unable to retrieve max export resolution for collection: " + collectionId);
                            this.log.error("skipping media: " + lm.getId());
                            continue;
                        }
                    }

                    Vector<String> exportUrls = new Vector<>();
                    // IMAGE items get JPG URLs built from the search result; other types ask the
                    // facade.
                    if ((((LuceneMediaResult) srList.get(m)).getMediaType()).equalsIgnoreCase("IMAGE")) {
                        exportUrls = this.insight.getJpgExportUrlsFromLucene((LuceneMediaResult) srList.get(m));
                    } else {
                        exportUrls = this.insight.getExportUrls(lm);
                    }
                    // If the selected level is beyond the available URLs, the last URL is used.
                    // Otherwise the selected level is used when it is within the allowed maximum,
                    // and when it is not, the maximum is used, or the last URL if the maximum is
                    // also beyond the list. Example: with 5 URLs, selected 3 and maximum 2, index
                    // 2 is used.
                    if (exportUrls.size() - 1 < selectedResolution) {
                        exportUrlList.add(exportUrls.get(exportUrls.size() - 1));

                    } else {
                        if (selectedResolution <= maxAllowedResolution) {
                            exportUrlList.add(exportUrls.get(selectedResolution));
                        } else {
                            if (exportUrls.size() - 1 < maxAllowedResolution) {
                                exportUrlList.add(exportUrls.get(exportUrls.size() - 1));
                            } else {
                                exportUrlList.add(exportUrls.get(maxAllowedResolution));
                            }
                        }
                    }
                }
            }
        }

        // The URL list and the media list go to the view separately.
        mv.addObject("exportUrlList", exportUrlList);
        mv.addObject("mediaList", srList);
        mv.addObject("displayName", mg.getDisplayName());
        return mv;
    }

    /* The Export PowerPoint Media Group page */
    @RequestMapping("/groups/export/powerpoint")
    public ModelAndView handleExportPowerPointMediaGroup(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        // Applies the same access and permission checks as the URL export but no request
        // validation, then hands the group's media, minus books and with external items merged in,
        // to the PowerPoint view.
        ModelAndView mv = new ModelAndView(this.mediaExportPowerPointView);

        // This will throw an exception if they cannot view the group.
        MediaGroup mg = this.getGroupForViewing(request);
        if (mg == null) {
            throw new AuthenticationFailureException("Error: access is denied to export this group.");
        }

        // An user credential to know if user is allowed to export images.
        if (!SessionManager.getCredentials(request).isExportAllowed()) {
            // exit early if export is not allowed
            return mv;
        }

        // get a list of all of the items in the group minus the items that should not be exported
        // such as a book. Books are currently not exportable.
        List<Media> mediaList =
                        this.insight.getMediaForGroup(SessionManager.getAuthenticatedEntity(request), mg, true);

        // Books are collected first and removed afterwards, because removing them from mediaList
        // inside the for-each loop would throw ConcurrentModificationException.
        List<Media> removedList = new ArrayList<>();
        for (Media m : mediaList) {
            if (m.getMediaType().equalsIgnoreCase("BOOK")) {
                removedList.add(m);
            }
        }

        // remove the books from any PPT export
        mediaList.removeAll(removedList);

        // Same external-id collection as in the listing pages, over the group's stored ids.
        List<String> myMediaIdList = null;
        int n = mg.getMediaIds().size();
        for (int i = 0; i < n; i++) {
            String id = (String) mg.getMediaIds().get(i);
            if (!NumberUtils.isNumber(id)
                            && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(id))) {
                if (myMediaIdList == null) {
                    myMediaIdList = new ArrayList();
                }
                myMediaIdList.add(id);
            }
        }

        if (myMediaIdList != null) {
            if (this.lunaLibraryUrl == null) {
                this.lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
            }
            List<ExternalMedia> myMediaList =
                            this.insight.getExternalMediaDetails(myMediaIdList,
                                            SessionManager.getUser(request).getId(),
                                            this.lunaLibraryUrl,
                                            true);
            if (myMediaList != null) {
                for (ExternalMedia media : myMediaList) {
                    int mediaIndex = mg.getMediaIds().indexOf(media.getObjectId().toString());
                    // Inserted at the position in the group's id list, or appended when that
                    // position is at or past the end of mediaList.
                    if (mediaIndex < mediaList.size()) {
                        // insert the ExternalMedia object
                        mediaList.add(mediaIndex, media);
                    } else {
                        mediaList.add(media);
                    }
                }
            }

        }

        mv.addObject("mediaList", mediaList);
        mv.addObject("displayName", mg.getDisplayName());
        return mv;
    }

    /**
     * Deletes a group the user owns, clears the user's default group id if it pointed to that
     * group, refreshes the session group list and redirects to the groups page.
     */
    @RequestMapping("/user/groups/delete/submit")
    public ModelAndView handleDeleteMediaGroupSubmit(HttpServletRequest request, HttpServletResponse response) {
        MediaGroup mg = this.getGroupForEditing(request);
        this.insight.deleteMediaGroup(mg);
        ActionResponse theResponse =
                        new SimpleActionResponse(
                                        "delete group",
                                        ActionResponse.Status.SUCCESS);

        if (theResponse.getStatusCode() == ActionResponse.Status.SUCCESS.getCode()) {
            // clear the user's default group if it was the deleted group

            User user = SessionManager.getUser(request);

            if (user.getDefaultGroupId() == mg.getId()) {
                // -1 is the same value the submit handler stores when it clears a default group.
                user.setDefaultGroupId(-1);
            }
        }
        // update the groups list in the session
        User user = SessionManager.getUser(request);
        // The session group list is reloaded after the delete, so it no longer contains the
        // deleted group.
        SessionManager.setMediaGroups(request, this.insight.getMediaGroups(user));
        this.log.info(" deleted group ");
        return new ModelAndView(new NewRedirectView("/luna/servlet/groups"));
    }

    /**
     * Renders the password prompt only; no group is loaded here.
     */
    @RequestMapping("/groups/passwordRequest")
    public ModelAndView handleGroupPasswordRequest(HttpServletRequest request, HttpServletResponse response) {
        return new ModelAndView(this.passwordRequiredView);
    }


    /**
     * Full list of public groups sorted by display name. When the search parameter and some search
     * text are present, it lists the facade's search results; otherwise it lists every group.
     * Groups that are not public are dropped in both cases.
     */
    @RequestMapping("/groups/all")
    public ModelAndView handleTotalMediaGroups(HttpServletRequest request, HttpServletResponse response)
                    throws Exception {
        String searchText = request.getParameter("searchText");
        String userSearchText = request.getParameter("userSearchText");
        String includeLocked = request.getParameter("includeLocked");
        String search = request.getParameter("search");
        String reset = request.getParameter("reset");
        boolean pubSearch = false;

        SearchCriteria searchCriteria = new SearchCriteria();
        List<MediaGroup> allMediaGroups = new ArrayList();
        ArrayList<MediaGroup> mediaGroups = new ArrayList();

        searchCriteria.setSearchText(searchText);
        searchCriteria.setUserSearchText(userSearchText);
        boolean PIL = includeLocked != null;
        searchCriteria.setIncludeLocked(PIL);

        // publicSearch is true when searchText has content, or when userSearchText has content and
        // reset is blank; for example, userSearchText=bob with reset=1 gives false.
        pubSearch =
                        (!StringUtils.isBlank(searchText) || (!StringUtils.isBlank(userSearchText) && StringUtils.isBlank(reset))) ? true
                                        : false;

        // Validating the search parameters
        handleSubmit(searchCriteria, request, this.mediaGroupsView, this.mediaGroupsView);

        // A search needs the search parameter as well as some text. Otherwise every group is
        // loaded and the criteria are set to null, so the view gets no backing object.
        if (StringUtils.isNotBlank(search)
                        && (!StringUtils.isBlank(searchText) || !StringUtils.isBlank(userSearchText))) {
            allMediaGroups = this.insight.getMediaGroups(searchCriteria, false);
        } else {
            allMediaGroups = this.insight.getAllMediaGroups();
            searchCriteria = null;
        }

        // Only consider the public groups
        for (MediaGroup mg : allMediaGroups) {
            if (mg.isPubliclyViewable()) {
                mediaGroups.add(mg);
            }
        }

        // all public groups should be sorted by display name now
        Collections.sort(mediaGroups, new ReflectiveComparator("getDisplayName", 2));

        ModelAndView mv = new ModelAndView(this.totalMediaGroupsView);
        mv.addObject("allMediaGroups", mediaGroups);
        mv.addObject("publicSearch", pubSearch);
        mv.addObject("formBackingObject", searchCriteria);

        return mv;
    }

    /**
     * Loads the group for the session user, which may be null, together with any password stored
     * in the session for that id, and throws AuthenticationFailureException when the facade
     * returns null, so callers never get null.
     */
    private MediaGroup getGroupForViewing(HttpServletRequest request) throws AuthenticationFailureException {
        // can view
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        User user = SessionManager.getUser(request);
        String password = SessionManager.getStoredMediaGroupPassword(request, mgid);
        MediaGroup group = this.insight.getMediaGroup(mgid, user, password);
        if (group == null) {
            throw new AuthenticationFailureException("Error: access is denied to view this group.");
        }
        return group;
    }

    /* Returns the requested group only if the current user owns it. */
    private MediaGroup getGroupForEditing(HttpServletRequest request) throws AuthenticationFailureException {
        // can edit
        User user = SessionManager.getUser(request);
        // The group is fetched first. The test below then rejects a missing user, a missing group,
        // and a group whose userId differs from the user's id.
        MediaGroup group =
                        this.insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
        if (user == null || group == null || group.getUserId() != user.getId()) {
            throw new AuthenticationFailureException("Error: access is denied to edit this group.");
        }
        return group;
    }

    /* Returns the requested return url if it points to this site, otherwise the given default. */
    private String getLocalReturnUrl(HttpServletRequest request, String defaultUrl) {
        // Accepts relative URLs (no scheme and no authority) and http or https URLs whose host
        // equals the request's server name, ignoring case. Anything else, including unparsable
        // strings, //host forms without a scheme and other schemes, yields defaultUrl. For
        // example, /servlet/groups is kept, while an https URL naming a different host is
        // replaced.
        String returnUrl = ParameterManager.getReturnUrl(request, defaultUrl);
        if (returnUrl == null) {
            return defaultUrl;
        }
        try {
            URI uri = new URI(returnUrl);
            String scheme = uri.getScheme();
            if (scheme == null && uri.getRawAuthority() == null) {
                return returnUrl;
            }
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null
                            && uri.getHost().equalsIgnoreCase(request.getServerName())) {
                return returnUrl;
            }
        } catch (URISyntaxException e) {
            // fall through to the default view
        }
        return defaultUrl;
    }

    /**
     * Same ownership test as getGroupForEditing, for a group that is already loaded; returns the
     * group unchanged.
     */
    private MediaGroup validateUserGroupForEditing(User user, MediaGroup group) throws AuthenticationFailureException {

        // can edit
        if (user == null || group == null || group.getUserId() != user.getId()) {
            throw new AuthenticationFailureException("Error: access is denied to edit this group.");
        }
        return group;
    }

    /**
     * Turns the sort parameter into sort fields, each resolved against the collection limit. A
     * leading minus on any name sets the criteria's sort order flag to true, and that flag then
     * applies to the whole criteria, not to one field. For example, title,-subject adds title and
     * subject and sets the flag.
     */
    private void addSortFieldsToSeachCriteria(HttpServletRequest request, String sortString,
                    MediaSearchCriteria searchCriteria, Collection<MediaField> mediaFields) {

        // set the order for sorting the media.
        if (sortString != null) {

            // StringUtils.split drops empty tokens, so a,,b gives two names.
            String[] fieldNames = StringUtils.split(sortString, ","); // get all the sort string
                                                                      // like "title,-subject"
            for (String fieldName : fieldNames) {
                if (StringUtils.isNotEmpty(fieldName)) {
                    if (fieldName.startsWith("-")) { // if the sort is descending.
                        fieldName = fieldName.substring(1); // remove the "-" character
                        searchCriteria.setSortOrder(true);
                    }
                    searchCriteria.addSortField(this.insight.getMediaField(searchCriteria.getCollectionLimit(), fieldName));
                    if (!searchCriteria.getSortByRequest()) {
                        searchCriteria.setSortByRequest(true);
                    }
                }
            }
        } else { // if sort is not present and collections is only one.
            // With no sort parameter, the default sort fields are used only when exactly one
            // non-null collection is in the session context.
            if ((SessionManager.getCollectionsInContext(request).size() == 1) &&
                            SessionManager.getCollectionsInContext(request).get(0) != null) {
                searchCriteria.addSortField(SessionManager.getCollectionsInContext(request).get(0)
                                .getDefaultCollectionSortFields());
            }
        }
    }

    // Setters - to be wired.
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setMediaGroupsView(String mediaGroupsView) {
        this.mediaGroupsView = mediaGroupsView;
    }

    public void setAllGroupsCount(int allGroupsCount) {
        // Read on every listing request, so a new value applies from the next request and also
        // sets the fetch size to three times the value.
        this.allGroupsCount = allGroupsCount;
    }

    public void setCreateMediaGroupView(String createMediaGroupView) {
        this.createMediaGroupView = createMediaGroupView;
    }

    public void setEditMediaGroupView(String editMediaGroupView) {
        this.editMediaGroupView = editMediaGroupView;
    }

    public void setActionTakeView(String actionTakeView) {
        this.actionTakeView = actionTakeView;
    }

    public void setManageMediaGroupView(String manageMediaGroupView) {
        this.manageMediaGroupView = manageMediaGroupView;
    }

    public void setOrganizeMediaGroupView(String organizeMediaGroupView) {
        this.organizeMediaGroupView = organizeMediaGroupView;
    }

    public void setPasswordRequiredView(String passwordRequiredView) {
        this.passwordRequiredView = passwordRequiredView;
    }

    public void setMediaExportView(String mediaExportView) {
        this.mediaExportView = mediaExportView;
    }

    public void setTotalMediaGroupsView(String totalMediaGroupsView) {
        this.totalMediaGroupsView = totalMediaGroupsView;
    }

    public void setCloneMediaGroupSuccessView(String cloneMediaGroupSuccessView) {
        // The success paths are wrapped in a RedirectView at each submit, so a new value applies
        // from the next submit.
        this.cloneMediaGroupSuccessView = cloneMediaGroupSuccessView;
    }

    public void setCreateMediaGroupSuccessView(String createMediaGroupSuccessView) {
        this.createMediaGroupSuccessView = createMediaGroupSuccessView;
    }

    public void setEditMediaGroupSuccessView(String editMediaGroupSuccessView) {
        this.editMediaGroupSuccessView = editMediaGroupSuccessView;
    }

    public void setCloneMediaGroupView(String cloneMediaGroupView) {
        this.cloneMediaGroupView = cloneMediaGroupView;
    }

    public void setManageMediaGroupRedirectView(String manageMediaGroupRedirectView) {
        // The goTo action appends ?mgid= to this value, so the value must not already contain a
        // query string.
        this.manageMediaGroupRedirectView = manageMediaGroupRedirectView;
    }

    public void setOrganizeMediaGroupRedirectView(String organizeMediaGroupRedirectView) {
        this.organizeMediaGroupRedirectView = organizeMediaGroupRedirectView;
    }
}
