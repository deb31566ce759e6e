/*
 * Wraps the HTTP session, and for one value the servlet context, behind static getters and setters
 * that each key an attribute by the name of a SessionAttributeNames constant. Most pairs store and
 * read a single attribute, but several add rules on top. The working presentation and slides are
 * handed back only while they belong to the logged-in user. Setting the collections in context
 * also derives default sort-field and date-field attributes when exactly one collection is given.
 * A tracked media-group id pairs with a changed flag, and postLogin seeds the entity, sizes,
 * collections and group name that getters like getUser and getWorkingPresentation later depend on.
 */
package com.selmevia.insight.web;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.util.CollectionUtils;

/**
 * <h2>Overview:</h2>
 * Centralized point for access to all values and state pertaining to this user's HTTPSession.
 */
public class SessionManager {

    /**
     * Each constant's toString() is its declared name, and that exact string, mixed case included,
     * is the session attribute key, so renaming a constant changes the key under which values are
     * stored and read.
     */
    public enum SessionAttributeNames {
        AUTHENTICATED_ENTITY,
        WORKING_MEDIA_COLLECTIONS,
        WORKSPACE_IMAGES_TO_ADD,
        WORKSPACE_IMAGES_SRC_GROUP_ID,
        WORKSPACE_PRESENTATION_TO_ADD,
        WORKING_PRESENTATION,
        WORKING_SLIDES,
        EXTENDED_COLLECTION_PROPERTIES,
        LUNA_COLLECTIONS_IN_CONTEXT,
        DEFAULT_COLLECTION_SORT_FIELDS,
        DEFAULT_COLLECTION_SORT_FIELD_LIST,
        appUrlContext,
        appConfig,
        pgs,
        res,
        layout,
        groupId,
        presentationId,
        mediaGroupPasswords,
        defaultMediaGroupName,
        presentationPasswords,
        TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION,
        TARGET_MEDIA_GROUP_CHANGED,
        COLLAPSE_STATE_FOR_TWO_STATE,
        COLLAPSE_STATE_FOR_THREE_STATE,
        displayHelpfulTips,
        mediaGroups,
        returnUrl,
        LAST_HIGH_RES_DOWNLOAD_TIME,
        ENCODED_REQUEST_URI,
        THUMBNAIL_DISPLAY,
        HAS_DATE_FIELDS,
        HAS_DEFAULT_DATE_FIELD,
        theme,
        CURRENT_CATEGORY_ID,
        CATEGORIES,
        HOMEPAGE_VIEW,
        CATEGORIZED_COLLECTIONS_COUNT,
        COLLECTION_LEVEL_ANNOTATION_EDIT_MODE,
        ANNOTATION_VIEW,
        IS_VERIFIED, 
        SCORE
    }

    /**
     * Returns null both when nobody is authenticated and when the stored entity is an
     * Authenticable other than a User.
     */
    public static User getUser(HttpServletRequest request){
        Authenticable entity = getAuthenticatedEntity(request);

        if(entity instanceof User) {
            return (User)entity;
        }
        return null;
    }

    /**
     * A User's merged credentials win when present; otherwise the entity's own credentials are
     * returned, and null comes back when no entity is stored.
     */
    public static Credentials getCredentials(HttpServletRequest request) {
        Credentials toReturn = null;
        Authenticable entity = getAuthenticatedEntity(request);



        if(entity == null) return null;

        if(entity instanceof User && ((User) entity).getMergedCredentials() != null) {
            toReturn = ((User)entity).getMergedCredentials();
        }
        else {
            toReturn = entity.getCredentials();
        }

        return toReturn;
    }

    /**
     * Any exception while reading or casting the attribute, for instance a stored object that is
     * not an Authenticable, is printed and swallowed, so callers see null rather than an error.
     */
    public static Authenticable getAuthenticatedEntity(HttpServletRequest request){
        Authenticable au = null;
        try {
            Object obj  = request.getSession().getAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString());
            au = obj!=null ? (Authenticable)(obj) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return au;
    }

    public static void setAuthenticatedEntity(HttpServletRequest request, Authenticable entity) {
        request.getSession().setAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString(), entity);
    }

    /**
     * Same pattern as getAuthenticatedEntity: a missing attribute or a failed cast both yield
     * null, with the exception only printed.
     */
    public static ApplicationConfiguration getAppConfig(HttpServletRequest request){
        ApplicationConfiguration ac = null;
        try {
            Object obj = request.getSession().getAttribute(SessionAttributeNames.appConfig.toString());
            ac = obj!=null ? (ApplicationConfiguration)(obj) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ac;
    }


    public static void setAppConfig(HttpServletRequest request, ApplicationConfiguration appConfig){
        request.getSession().setAttribute(SessionAttributeNames.appConfig.toString(), appConfig);
    }

    /**
     * Unlike the other setters this writes to the ServletContext, so the value is shared by every
     * session of the application rather than held per user.
     */
    public static void setApplicationContext(HttpServletRequest request) {
        request.getSession().getServletContext().setAttribute(SessionAttributeNames.appUrlContext.toString(),
                WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request));
    }

    /**
     * Reads the message directly each time instead of the attribute stored by
     * setApplicationContext, so it works even if that setter never ran.
     */
    public static String getApplicationContext(HttpServletRequest request){
        return WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request);
    }

    /**
     * Cuts the request URI off the end of the full request URL; for a 30-character URL whose URI
     * part is 10 characters, the first 20 characters, scheme, host and port, are returned.
     */
    public static String getDomain(HttpServletRequest request) {
        return request.getRequestURL().substring(0, request.getRequestURL().length() - request.getRequestURI().length());
    }

    public static String getReturnUrl(HttpServletRequest request) {
        Object obj = request.getSession().getAttribute(SessionAttributeNames.returnUrl.toString());
        return obj != null ? (String) (obj) : null;
    }

    public static void setReturnUrl(HttpServletRequest request, String url) {
        request.getSession().setAttribute(SessionAttributeNames.returnUrl.toString(), url);
    }

    public static void setPageSize(HttpServletRequest request, Integer pageSize) {
        request.getSession().setAttribute(SessionAttributeNames.pgs.toString(), pageSize);
    }

    public static void setLayout(HttpServletRequest request, Integer layout) {
        request.getSession().setAttribute(SessionAttributeNames.layout.toString(), layout);
    }

    public static void setMediaGroups(HttpServletRequest request, List groups) {
        request.getSession().setAttribute(SessionAttributeNames.mediaGroups.toString(), groups);
    }

    /**
     * Returns null when no page size was stored; the same holds for getResolutionSize and
     * getLayout below.
     */
    public static Integer getPageSize(HttpServletRequest request) {
        return (Integer) request.getSession().getAttribute(SessionAttributeNames.pgs.toString());
    }

    public static void setResolutionSize(HttpServletRequest request, Integer resolutionSize) {
        request.getSession().setAttribute(SessionAttributeNames.res.toString(), resolutionSize);
    }

    public static Integer getResolutionSize(HttpServletRequest request) {
        return (Integer) request.getSession().getAttribute(SessionAttributeNames.res.toString());
    }

    public static Integer getLayout(HttpServletRequest request) {
        return (Integer) request.getSession().getAttribute(SessionAttributeNames.layout.toString());
    }

    /**
     * The unchecked cast does not inspect element types, so the list is whatever
     * setImagesToAddToWorkpsace last stored, or null.
     */
    public static List<String> getImagesToAddToWorkpsace(HttpServletRequest request){
        return (List<String>)request.getSession().getAttribute(SessionAttributeNames.WORKSPACE_IMAGES_TO_ADD.toString());
    }

    /**
     * The cast unboxes the stored Integer, so setWorkspaceImagesSrcGroupId must have run earlier
     * in this session before this is called.
     */
    public static int getWorkspaceImagesSrcGroupId(HttpServletRequest request){
        return (int)request.getSession().getAttribute(SessionAttributeNames.WORKSPACE_IMAGES_SRC_GROUP_ID.toString());
    }

    public static void setImagesToAddToWorkpsace(HttpServletRequest request, List<String> imagesToAdd){
        request.getSession().setAttribute(SessionAttributeNames.WORKSPACE_IMAGES_TO_ADD.toString(), imagesToAdd);
    }

    public static void setWorkspaceImagesSrcGroupId(HttpServletRequest request, int mgid){
        request.getSession().setAttribute(SessionAttributeNames.WORKSPACE_IMAGES_SRC_GROUP_ID.toString(), mgid);
    }

    public static void setPresentationToAddToWorkspace(HttpServletRequest request, Presentation p){
        request.getSession().setAttribute(SessionAttributeNames.WORKSPACE_PRESENTATION_TO_ADD.toString(), p);
    }

    public static Presentation getPresentationToAddToWorkspace(HttpServletRequest request){
        return (Presentation)request.getSession().getAttribute(SessionAttributeNames.WORKSPACE_PRESENTATION_TO_ADD.toString());
    }

    /**
     * Stores the presentation only if a User is logged in and the presentation's user id equals
     * that user's id; otherwise, including a null presentation, the call does nothing and any
     * earlier working presentation stays in place.
     */
    public static void setWorkingPresentation(HttpServletRequest request, Presentation p){
        User user = getUser(request);
        if(user != null &&
                p!=null &&
                p.getUserId() == user.getId()) {
            request.getSession().setAttribute(SessionAttributeNames.WORKING_PRESENTATION.toString(), p);
        }
    }

    /**
     * Applies the same ownership check on read, so a presentation stored before a different user
     * logged in on this session is not returned.
     */
    public static Presentation getWorkingPresentation(HttpServletRequest request){
        User user = getUser(request);
        Presentation p = (Presentation)request.getSession().getAttribute(SessionAttributeNames.WORKING_PRESENTATION.toString());

        if(user != null && p!= null && p.getUserId() == user.getId()) {
            return p;
        }
        return null;
    }

    /**
     * Slides are tied to the working presentation; an empty or missing list, or no working
     * presentation, gives null.
     */
    public static List<Slide> getWorkingSlides(HttpServletRequest request){
        List<Slide> slides = (List<Slide>)request.getSession().getAttribute(SessionAttributeNames.WORKING_SLIDES.toString());
        Presentation p = getWorkingPresentation(request);

        // Only the first slide's presentation id is compared, so the whole list is taken as
        // belonging to the presentation of its first element.
        if(p!= null && !CollectionUtils.isEmpty(slides) && slides.get(0).getPresentationId() == p.getId()) {
            return slides;
        }
        return null;
    }

    /**
     * Linear search through getWorkingSlides for the first non-null slide with the given id;
     * returns null if the slides fail their ownership check or no id matches.
     */
    public static Slide getWorkingSlide(HttpServletRequest request, int slideId) {
        Slide toReturn = null;
        List<Slide> slides = getWorkingSlides(request);

        if(slides != null) {
            for(Slide s : slides) {
                if(s != null && s.getId() == slideId) {
                    toReturn = s;
                    break;
                }
            }
        }

        return toReturn;
    }

    /**
     * No ownership check happens here; getWorkingSlides applies it when the list is read back.
     */
    public static void setWorkingSlides(HttpServletRequest request, List<Slide> slides){
        request.getSession().setAttribute(SessionAttributeNames.WORKING_SLIDES.toString(), slides);
    }

    /**
     * Keeps one map of group id to password per session, created on first use; storing again for
     * the same group id replaces the earlier password.
     */
    public static void storeMediaGroupPassword(HttpServletRequest request, int groupId, String password) {
        HashMap<Integer, String> hashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.mediaGroupPasswords.toString());
        if(hashMap == null) {
            hashMap =  new HashMap<Integer, String>();
        }

        hashMap.put(groupId, password);
        // Writing the map back is what puts a newly created map into the session; on later calls
        // the same map object is stored again.
        request.getSession().setAttribute(SessionAttributeNames.mediaGroupPasswords.toString(), hashMap);
    }

    /**
     * Returns null when no map exists yet or the group id has no entry.
     */
    public static String getStoredMediaGroupPassword(HttpServletRequest request, int groupId) {
        String password = null;
        HashMap<Integer, String> groupHashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.mediaGroupPasswords.toString());
        if(groupHashMap != null) {
            password = groupHashMap.get(groupId);
        }

        return password;
    }


    /**
     * Presentation passwords live in their own map, separate from media-group passwords, so the
     * same numeric id can hold different passwords in each.
     */
    public static void storePresentationPassword(HttpServletRequest request, int presentationId, String password) {
        HashMap<Integer, String> presentationHashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.presentationPasswords.toString());
        if(presentationHashMap == null) {
            presentationHashMap =  new HashMap<Integer, String>();
        }

        presentationHashMap.put(presentationId, password);

        request.getSession().setAttribute(SessionAttributeNames.presentationPasswords.toString(), presentationHashMap);
    }

    public static String getStoredPresentationPassword(HttpServletRequest request, int presentationId) {
        String password = null;
        @SuppressWarnings("unchecked")
        HashMap<Integer, String> hashMap = (HashMap<Integer, String>) request.getSession().getAttribute(SessionAttributeNames.presentationPasswords.toString());
        if(hashMap != null) {
            password = hashMap.get(presentationId);
        }

        return password;
    }

    /**
     * Returns the raw attribute, an Integer when set through setMediaGroupId and null when never
     * set; getPresentationId behaves the same way.
     */
    public static Object getMediaGroupId(HttpServletRequest request) {
        return request.getSession().getAttribute(SessionAttributeNames.groupId.toString());
    }

    public static Object getPresentationId(HttpServletRequest request) {
        return request.getSession().getAttribute(SessionAttributeNames.presentationId.toString());
    }

    public static void setMediaGroupId(HttpServletRequest request, int id) {
        request.getSession().setAttribute(SessionAttributeNames.groupId.toString(), id);
    }

    public static void setPresentationId(HttpServletRequest request, int id) {
        request.getSession().setAttribute(SessionAttributeNames.presentationId.toString(), id);
    }

    /**
     * Returns the collections stored in the session.  If none are stored and no category is selected,
     * the authenticated entity's collections are used and stored in the session.
     * @param request Servlet Request
     * @return List of working media collections
     */
    public static List<MediaCollection> getCollectionsInContext(HttpServletRequest request) {
        // Anything other than a List under this key is ignored and treated like an empty list.
        Object collectionsInContextObj = request.getSession().getAttribute(SessionAttributeNames.LUNA_COLLECTIONS_IN_CONTEXT.toString());
        List<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();

        if (collectionsInContextObj instanceof List<?>) {
            mediaCollections = (List) request.getSession().getAttribute(SessionAttributeNames.LUNA_COLLECTIONS_IN_CONTEXT.toString());
        }

        // Falls back to the authenticated entity's collections only when nothing is in context and
        // no category is selected, since getCategoryId gives -1 when unset; with a category
        // selected an empty result is returned as is.
        if (CollectionUtils.isEmpty(mediaCollections) && getCategoryId(request) < 0) {
            Authenticable authenticable = getAuthenticatedEntity(request);
            if (authenticable != null) {
                mediaCollections  = authenticable.getMediaCollections();
                // Storing the fallback also derives the sort and date attributes; if the entity's
                // list is empty the setter removes the attribute and the lookup repeats on the
                // next call.
                SessionManager.setCollectionsInContext(request, mediaCollections);
            }
        } else if (!CollectionUtils.isEmpty(mediaCollections)) {
            // remove duplicate entries
            mediaCollections = new ArrayList<MediaCollection>(new HashSet<MediaCollection>(mediaCollections));
        }
        // In the non-empty branch the returned list is a fresh copy built through a HashSet, so
        // duplicates are dropped by MediaCollection equality, order is not kept, and the list held
        // in the session is left unchanged.
        return mediaCollections;
    }

    /**
     * A non-empty list is stored, and the four derived sort and date attributes are recomputed for
     * one collection or cleared for several; a null or empty list only removes the collections
     * attribute and leaves the derived attributes as they were.
     */
    public static void setCollectionsInContext(HttpServletRequest request, List<MediaCollection> mediaCollections) {
        if (!CollectionUtils.isEmpty(mediaCollections)) {


            request.getSession().setAttribute(SessionAttributeNames.LUNA_COLLECTIONS_IN_CONTEXT.toString(), mediaCollections);

            // if we have only one collection, add sortFieldNames to session
            if (mediaCollections.size() == 1) {
                // The single collection is the only source for the default sort fields and date
                // flags.
                MediaCollection c = mediaCollections.get(0);
                // The argument 4 is passed straight to the collection; what it limits is decided
                // there.
                List<MediaField> sortFields = c.getDefaultCollectionSortFields(4); // retrieve default sort fields
                List<MediaField> dateFields = c.getDateFields();


                // Both sort attributes are cleared first so that a collection without sort fields
                // does not inherit the previous collection's values.
                request.getSession().removeAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELDS.toString());
                request.getSession().removeAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELD_LIST.toString());

                if (sortFields != null) {
                    String sortFieldListValue = null;
                    String sortFieldsValue = null;
                    // Joins the field names with commas; for fields named title and date this
                    // builds "title,date".
                    for (MediaField f : sortFields) {
                        if (sortFieldListValue == null)
                            sortFieldListValue = f.getFieldName();
                        else
                            sortFieldListValue += "," + f.getFieldName();
                    }

                    // With no sort fields, both sort attributes stay removed.
                    if (sortFieldListValue != null) {
                        // The URL-encoded form goes under DEFAULT_COLLECTION_SORT_FIELDS and the
                        // plain form under DEFAULT_COLLECTION_SORT_FIELD_LIST, so "title,date" is
                        // stored encoded as "title%2Cdate"; if encoding threw, the encoded
                        // attribute would be stored as null while the plain one is still set.
                        try {
                            sortFieldsValue = URLEncoder.encode(sortFieldListValue, "UTF-8");
                        } catch (Exception e) { }

                        request.getSession().setAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELDS.toString(), sortFieldsValue);
                        request.getSession().setAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELD_LIST.toString(), sortFieldListValue);
                    }
                }

                // HAS_DATE_FIELDS is set whenever any date field exists, and
                // HAS_DEFAULT_DATE_FIELD starts false and turns true at the first field marked as
                // the default date field.
                if (dateFields != null && dateFields.size() > 0) {
                    request.getSession().setAttribute(SessionAttributeNames.HAS_DATE_FIELDS.toString(), true);
                    request.getSession().setAttribute(SessionAttributeNames.HAS_DEFAULT_DATE_FIELD.toString(), false);
                    for (int i = 0; i < dateFields.size(); i++) {
                        if (dateFields.get(i).isDefaultDateField()) {
                            request.getSession().setAttribute(SessionAttributeNames.HAS_DEFAULT_DATE_FIELD.toString(), true);
                            break;
                        }
                    }
                } else {
                    request.getSession().removeAttribute(SessionAttributeNames.HAS_DATE_FIELDS.toString());
                    request.getSession().removeAttribute(SessionAttributeNames.HAS_DEFAULT_DATE_FIELD.toString());
                }
            } else {

                // With more than one collection no single default applies, so all four derived
                // attributes are removed.
                request.getSession().removeAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELDS.toString());
                request.getSession().removeAttribute(SessionAttributeNames.DEFAULT_COLLECTION_SORT_FIELD_LIST.toString());

                request.getSession().removeAttribute(SessionAttributeNames.HAS_DATE_FIELDS.toString());
                request.getSession().removeAttribute(SessionAttributeNames.HAS_DEFAULT_DATE_FIELD.toString());
            }
        } else {
            // Only the collections key is removed here; the sort and date attributes from an
            // earlier single collection remain in the session.
            request.getSession().removeAttribute(SessionAttributeNames.LUNA_COLLECTIONS_IN_CONTEXT.toString());
        }
    }

    /**
     * Wraps one collection in a list so the single-collection branch above derives its sort and
     * date attributes; a null collection leaves the session untouched.
     */
    public static void setCollectionsInContext(HttpServletRequest request, MediaCollection mc) {
        if (mc != null) {
            List<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();
            mediaCollections.add(mc);
            setCollectionsInContext(request, mediaCollections);
        }
    }


    public static void setExtendedCollectionProperties(HttpServletRequest request, ExtendedCollectionProperties ecp) {
        request.getSession().setAttribute(SessionAttributeNames.EXTENDED_COLLECTION_PROPERTIES.toString(), ecp);
    }

    public static ExtendedCollectionProperties getExtendedCollectionProperties(HttpServletRequest request) {
        return (ExtendedCollectionProperties) request.getSession().getAttribute(SessionAttributeNames.EXTENDED_COLLECTION_PROPERTIES.toString());
    }

    /**
     * Sets the state of the Collapsible two-state control
     * @param request
     * @param state 0 = collapsed, 1 = open
     */
    public static void setCollapseStateForTwoState(HttpServletRequest request, int state) {
        // The stored value is the opposite of the argument: 0 is stored as "1", 1 as "0", and any
        // other number as "1".
        switch (state) {
            case 0:
                state = 1;
                break;
            case 1:
                state = 0;
                break;
            default:
                state = 1;
                break;
        }
        // The state is kept as a String, so readers of getCollapseStateForTwoState get "0" or "1",
        // not an Integer.
        request.getSession().setAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_TWO_STATE.toString(), String.valueOf(state));
    }

    public static Object getCollapseStateForTwoState(HttpServletRequest request) {
        return request.getSession().getAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_TWO_STATE.toString());
    }

    /**
     * Sets the state of the Collapsible three-state control
     * @param request
     * @param state 0 = collapsed, 1 = open
     */
    public static void setCollapseStateForThreeState(HttpServletRequest request, int state) {
        // Unlike the two-state setter, the value is stored unchanged, as its String form, so 2 is
        // stored as "2".
        request.getSession().setAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_THREE_STATE.toString(), String.valueOf(state));
    }

    public static Object getCollapseStateForThreeState(HttpServletRequest request) {
        return request.getSession().getAttribute(SessionAttributeNames.COLLAPSE_STATE_FOR_THREE_STATE.toString());
    }

    public static Object getDefaultMediaGroupName(HttpServletRequest request) {
        return request.getSession().getAttribute(SessionAttributeNames.defaultMediaGroupName.toString());
    }

    public static void setDefaultMediaGroupName(HttpServletRequest request, String name) {
        request.getSession().setAttribute(SessionAttributeNames.defaultMediaGroupName.toString(), name);
    }

    /**
     * Starting to track a group always clears the changed flag, and an id of zero or less stops
     * tracking altogether.
     */
    public static void setTrackMediaGroupForModification(HttpServletRequest request, int mediaGroupId) {
        clearMediaGroupModifed(request);

        if (mediaGroupId > 0) {
            request.getSession().setAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString(), mediaGroupId);
        } else {
            request.getSession().removeAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString());
        }

    }

    /**
     * Returns -1 when no group is tracked; the attribute is expected to be the Integer written by
     * setTrackMediaGroupForModification.
     */
    public static int getTrackedMediaGroupForModification(HttpServletRequest request) {
        int toReturn = -1;

        if(request.getSession().getAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString()) != null) {
            toReturn = ((Integer) request.getSession().getAttribute(SessionAttributeNames.TRACK_TARGET_MEDIA_GROUP_FOR_MODIFICATION.toString())).intValue();
        }

        return toReturn;
    }

    /**
     * Marks a change only for the tracked group: with group 12 tracked, modifying 12 sets the flag
     * and modifying 7 does nothing.
     */
    public static void setMediaGroupModifed(HttpServletRequest request, int mediaGroupId) {
        if(SessionManager.getTrackedMediaGroupForModification(request) == mediaGroupId ) {
            request.getSession().setAttribute(SessionAttributeNames.TARGET_MEDIA_GROUP_CHANGED.toString(), Boolean.valueOf(true));
        }
    }

    public static void clearMediaGroupModifed(HttpServletRequest request) {
        request.getSession().removeAttribute(SessionAttributeNames.TARGET_MEDIA_GROUP_CHANGED.toString());
    }

    /**
     * True only when the given id is the tracked one and the flag is set; continuing the example,
     * hasMediaGroupChanged(12) is true, hasMediaGroupChanged(7) is false, and tracking 12 again
     * resets it to false.
     */
    public static boolean hasMediaGroupChanged(HttpServletRequest request, int mediaGroupId) {
        boolean toReturn = false;
        if(SessionManager.getTrackedMediaGroupForModification(request) == mediaGroupId ) {
            Boolean modified = (Boolean) request.getSession().getAttribute(SessionAttributeNames.TARGET_MEDIA_GROUP_CHANGED.toString());
            if(modified != null && modified.booleanValue()) toReturn = true;
        }

        return toReturn;
    }


    public static String getDisplayHelpfulTips(HttpServletRequest request) {
        return (String) request.getSession().getAttribute(SessionAttributeNames.displayHelpfulTips.toString());
    }

    public static void setDisplayHelpfulTips(HttpServletRequest request, String displayHelpfulTips) {
        request.getSession().setAttribute(SessionAttributeNames.displayHelpfulTips.toString(), displayHelpfulTips);
    }

    /**
     * Rebuilds the whole tips string through ParsingUtils with one index changed and stores the
     * result, so each call replaces the entire attribute.
     */
    public static void setDisplayHelpfulTip(HttpServletRequest request, boolean value, int index) {
        String newHelpfulTips = ParsingUtils.setStringIndex(getDisplayHelpfulTips(request), value, index);
        setDisplayHelpfulTips(request, newHelpfulTips);
    }

    /**
     * A session without a tips string reports false for every index without consulting
     * ParsingUtils.
     */
    public static boolean getDisplayHelpfulTip(HttpServletRequest request, int index) {
        return getDisplayHelpfulTips(request) != null &&
                ParsingUtils.isStringIndex(getDisplayHelpfulTips(request), index);
    }

    /**
     * The time is kept as a String and parsed back to a long, giving -1 when no download time has
     * been recorded.
     */
    public static long getLastHighResDownloadTime(HttpServletRequest request) {
        long toReturn = -1;
        if(request.getSession().getAttribute(SessionAttributeNames.LAST_HIGH_RES_DOWNLOAD_TIME.toString()) != null) {
            toReturn = Long.parseLong((String)request.getSession().getAttribute(SessionAttributeNames.LAST_HIGH_RES_DOWNLOAD_TIME.toString()));
        }
        return toReturn;
    }

    /**
     * Stored through String.valueOf so that getLastHighResDownloadTime can parse it with
     * Long.parseLong.
     */
    public static void setLastHighResDownloadTime(HttpServletRequest request, long lastTime){
        request.getSession().setAttribute(SessionAttributeNames.LAST_HIGH_RES_DOWNLOAD_TIME.toString(), String.valueOf(lastTime));
    }

    public static String getThumbnailDisplay(HttpServletRequest request) {
        Object display = request.getSession().getAttribute(SessionAttributeNames.THUMBNAIL_DISPLAY.toString());
        // A per-session choice overrides the application configuration's thumbnail display, which
        // is read only when none is set, so the app config must be in the session by then.
        if(display == null) display = SessionManager.getAppConfig(request).getThumbnailDisplay();
        return (String)display;
    }

    public static void setThumbnailDisplay(HttpServletRequest request, String displayType){
        request.getSession().setAttribute(SessionAttributeNames.THUMBNAIL_DISPLAY.toString(), displayType);
    }

    /**
     * Set common values on login
     * @param request HttpServletRequest
     * @param user User
     * @param mg MediaGroup
     * @param mgs List<MediaGroup>
     */
    public static void postLogin(HttpServletRequest request, User user, MediaGroup mg, List<MediaGroup> mgs) {
        // Nothing is set for a null user; otherwise sizes come from the user's defaults before the
        // user becomes the authenticated entity, which getUser and getWorkingPresentation then
        // rely on.
        if (user != null) {
            SessionManager.setPageSize(request, user.getDefaultPageSize());
            SessionManager.setResolutionSize(request, user.getDefaultThumbnailSize());

            SessionManager.setAuthenticatedEntity(request, user);

            // The user's default collections are preferred, and all of the user's collections are
            // used only when the default list is empty or null.
            if (!CollectionUtils.isEmpty(user.getDefaultMediaCollections())) {
                SessionManager.setCollectionsInContext(request, user.getDefaultMediaCollections());
            }
            else {
                SessionManager.setCollectionsInContext(request, user.getMediaCollections());
            }

            // The media group list is stored only alongside a non-null default group, so a null
            // group leaves both the name and the list unset.
            if (mg != null) {
                SessionManager.setDefaultMediaGroupName(request, mg.getDisplayName());
                SessionManager.setMediaGroups(request, mgs);
            }

            if (mg != null) {
                SessionManager.setDefaultMediaGroupName(request, mg.getDisplayName());
            }
        }
    }

    /**
     * Returns the encoded request URI.
     *
     * @param request request
     * @return encoded URI from the request
     */
    public static String getEncodedRequestUri(HttpServletRequest request) {
        return (String) request.getSession().getAttribute(SessionAttributeNames.ENCODED_REQUEST_URI.toString());
    }


    /**
     * Encodes and stores the request URI.
     *
     * @param request request
     */
    public static void setEncodedRequestUri(HttpServletRequest request) {
        try {

            String url = request.getRequestURI();

            // Drops the ";JSESSIONID" path parameter so the session id is not part of the saved
            // URI. The match ignores case.
            if (url != null) {
                // Splitting with a limit of 2 keeps everything before the first match, so
                // "/app/view;jsessionid=AB12" becomes "/app/view".
                url = url.split("(?i);jsessionid", 2)[0];
            }

            // A blank query string is not appended, so no lone "?" is added.
            if (StringUtils.isNotBlank(request.getQueryString())) {
                url = url + "?" + request.getQueryString();
            }

            // The whole path and query are form-encoded, so "/app/view?id=5" is stored as
            // "%2Fapp%2Fview%3Fid%3D5" and must be decoded before use as a link.
            url = URLEncoder.encode(url,"UTF-8");
            request.getSession().setAttribute(SessionAttributeNames.ENCODED_REQUEST_URI.toString(), url);

        } catch (UnsupportedEncodingException e) {
            // this should never happen
        }
    }
    
    /**
     * Gets the selected theme
     *
     * @param request request
     * @return selected theme
     */
    public static String getTheme(HttpServletRequest request){
        Object obj = request.getSession().getAttribute(SessionAttributeNames.theme.toString());
        return obj != null ? (String)(obj) : null;
    }

    /**
     * Sets the selected theme
     *
     * @param request request
     */
    public static void setTheme(HttpServletRequest request, String theme){
        request.getSession().setAttribute(SessionAttributeNames.theme.toString(), theme);
    }

    /**
     * Gets the current category Id
     *
     * @param request request
     * @return (int) categoryId for the current category being browsed. returns -1 if empty
     */
    public static int getCategoryId(HttpServletRequest request){
        // The cast unboxes the stored Integer; -1 means no category is selected, which
        // getCollectionsInContext uses to decide on its fallback.
        Object obj = request.getSession().getAttribute(SessionAttributeNames.CURRENT_CATEGORY_ID.toString());
        return obj != null ? (int)(obj) : -1;
    }

    /**
     * Sets the current category Id
     *
     * @param request request
     * @param categoryId The id for the current category
     */
    public static void setCategoryId(HttpServletRequest request, int categoryId){
        request.getSession().setAttribute(SessionAttributeNames.CURRENT_CATEGORY_ID.toString(), categoryId);
    }

    /**
     * Gets list of categories
     * @param request request
     * @return an ArrayList containing all top level category maps, null if empty
     */
    public static ArrayList<LinkedHashMap> getCategories(HttpServletRequest request){
        Object obj = request.getSession().getAttribute(SessionAttributeNames.CATEGORIES.toString());
        return obj != null ? (ArrayList<LinkedHashMap>)(obj) : null;
    }

    /**
     * Sets the category list
     *
     * @param request request
     * @param categories ArrayList of maps - each containing category data
     */
    public static void setCategories(HttpServletRequest request, ArrayList<LinkedHashMap> categories){
        request.getSession().setAttribute(SessionAttributeNames.CATEGORIES.toString(), categories);
    }

    /**
     * Gets the view type for the homepage
     *
     * @param request request
     * @return (int) viewType, -1 if empty value in session
     */
    public static int getHomepageView(HttpServletRequest request){
        Object obj = request.getSession().getAttribute(SessionAttributeNames.HOMEPAGE_VIEW.toString());
        // Same -1 convention as getCategoryId, with the attribute expected to be an Integer
        // written by setHomepageView.
        return obj != null ? (int)(obj) : -1;
    }

    /**
     * Sets the view type for the homepage
     *
     * @param request request
     * @param viewType view type for the homepage
     */
    public static void setHomepageView(HttpServletRequest request, int viewType){
        request.getSession().setAttribute(SessionAttributeNames.HOMEPAGE_VIEW.toString(),viewType);
    }

    /**
     * Returns the number of categorized collections to show in the carousel
     *
     * @param request
     * @return (int) count, -1 if empty value in session
     */
    public static int getCategorizedCollectionCount(HttpServletRequest request){
        Object obj = request.getSession().getAttribute(SessionAttributeNames.CATEGORIZED_COLLECTIONS_COUNT.toString());
        // The -1 default lets callers tell an unset count apart from an explicit zero.
        return obj != null ? (int)(obj) : -1;
    }

    /**
     * Sets the number of categorized collections to show in the carousel
     *
     * @param request
     * @param count
     */
    public static void setCategorizedCollectionCount(HttpServletRequest request, int count){
        request.getSession().setAttribute(SessionAttributeNames.CATEGORIZED_COLLECTIONS_COUNT.toString(), count);
    }

    /**
     * Set the edit mode for annotations - whether annotations can be added to a collection or to multiple images at a time
     *
     * @param request request
     * @param isCollectionLevel true for collection level, false for multi-edit
     */
    public static void setCollectionLevelAnnotEdit(HttpServletRequest request, boolean isCollectionLevel){
        request.getSession().setAttribute(SessionAttributeNames.COLLECTION_LEVEL_ANNOTATION_EDIT_MODE.toString(), isCollectionLevel);
    }

    /**
     * Checks whether the edit mode has been set to collection level for this session
     * and the subject is permitted to annotate the collection
     *
     * @param  request request
     * @return true for collection level edit mode, false for multiple edit mode; if not set, whether the subject is permitted
     */
    public static boolean isCollectionLevelAnnotEdit(HttpServletRequest request, String collectionId){
        // The Shiro subject bound to the current thread is checked for the permission
        // "collectionannotation:" followed by the collection id.
        Object isCollectionAnnot = request.getSession().getAttribute(SessionAttributeNames.COLLECTION_LEVEL_ANNOTATION_EDIT_MODE.toString());
        Subject subject = SecurityUtils.getSubject();
        if(isCollectionAnnot != null){
            // A stored false always wins and returns false; a stored true still requires the
            // permission, and with no stored mode the permission alone decides.
            return (boolean)isCollectionAnnot && subject.isPermitted("collectionannotation:" + collectionId);
        } else
            return subject.isPermitted("collectionannotation:" + collectionId);
    }

    /**
     * Gets the view type for the annotation viewer
     *
     * @param request request
     * @return (int) viewType - 1 for expanded, 0 for condensed, -1 if empty value in session
     */
    public static int getAnnotView(HttpServletRequest request){
        Object obj = request.getSession().getAttribute(SessionAttributeNames.ANNOTATION_VIEW.toString());
        // Returns 1 for expanded or 0 for condensed as stored by setAnnotView, and -1 when the
        // viewer view was never set.
        return obj != null ? (int)(obj) : -1;
    }

    /**
     * Sets the view type for the annotation viewer
     *
     * @param request request
     * @param viewType expanded =1, condensed=0
     */
    public static void setAnnotView(HttpServletRequest request, int viewType){
        request.getSession().setAttribute(SessionAttributeNames.ANNOTATION_VIEW.toString(),viewType);
    }
    
    /**
     * A missing attribute counts as not verified, so only an explicit setVerified(true) makes this
     * return true.
     */
    public static boolean isVerified(HttpServletRequest request) {
        boolean toReturn = false;

        Boolean verified = (Boolean) request.getSession().getAttribute(SessionAttributeNames.IS_VERIFIED.toString());
        if (verified != null && verified.booleanValue()) toReturn = true;

        return toReturn;
    }

    public static void setVerified(HttpServletRequest request, boolean isVerified) {
        request.getSession().setAttribute(SessionAttributeNames.IS_VERIFIED.toString(), isVerified);
    }
    /**
     * The value is turned into a String and parsed, which accepts the Double stored by setScore;
     * -1.0 is returned when no score is stored.
     */
    public static double getScore(HttpServletRequest request){
        Object obj = request.getSession().getAttribute(SessionAttributeNames.SCORE.toString());
        return (obj != null) ? Double.parseDouble(String.valueOf(obj)) : -1.0;
    }
    
    public static void setScore(HttpServletRequest request, double score){
        request.getSession().setAttribute(SessionAttributeNames.SCORE.toString(), score);
    }

}
