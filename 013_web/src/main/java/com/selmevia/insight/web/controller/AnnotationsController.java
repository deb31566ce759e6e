/*
 * Exposes annotation actions for AJAX calls. Each handler reads media id, group id, annotation id
 * and position data through ParameterManager, takes the user from SessionManager, delegates to
 * InsightFacade, and returns the result as "object" in fetchedContentView. Create, edit and remove
 * first pass validateAnnotationForEditing, which checks ownership and, for annotations not tied to
 * a group, the user's per-collection annotation rights. Creating or editing with a group id also
 * adds the media to that group, after checking that the user owns the group. Any refusal surfaces
 * as AuthenticationFailureException.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles fetching, counting, creating, editing and removing annotations.
 */
public class AnnotationsController extends BaseController {

    /**
     * Logger for this class and subclasses
     */
    protected final Log logger = LogFactory.getLog(getClass());

    private static final String ANNOTATION_VIEW = "annotationView";

    private static final String CREATE_ANNOTATION_VIEW = "createAnnotationView";

    private static final String EDIT_ANNOTATION_VIEW = "editAnnotationView";

    private String powerpointAnnotationExportView = "powerpointAnnotationExportView";

    private String keynoteAnnotationExportView = "keynoteAnnotationExportView";

    private String annotationPasswordRequiredView = "annotationPasswordRequiredView";

    private String actionTakeView = "actionTakeView";

    private InsightFacade insight;
    
    private int annotationSampleSize;

    private String annotationView = "annotationView";

    private String createAnnotationView = "createAnnotationView";

    private String editAnnotationView = "editAnnotationView";

    private String cloneAnnotationView = "cloneAnnotationView";

    private String openAnnotationView = "openAnnotationView";
    
    protected String fetchedContentView = "fetchedContentView";

    private String editAnnotationSuccessView = "editAnnotationSuccessView";

    private String submitCreateAnnotationSuccess = "submitCreateAnnotationSuccess";

    private String cloneAnnotationSuccessView = "cloneAnnotationSuccessView";

    private String totalAnnotationView = "totalAnnotationView";

    private Map mapAnnotationAspectRatios;

    private String defaultAnnotationAspectRatio;
    
    private String REDIRECT = "redirect:";

    public void setEditAnnotationSuccessView(String editAnnotationSuccessView) {
        this.editAnnotationSuccessView = editAnnotationSuccessView;
    }

    public void setEditAnnotationView(String editAnnotationView) {
        this.editAnnotationView = editAnnotationView;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setAnnotationsView(String view) {
        this.annotationView = view;
    }

    public void setCreateAnnotationView(String createAnnotationView) {
        this.createAnnotationView = createAnnotationView;
    }

    public void setAnnotationSampleSize(int annotationSampleSize) {
        this.annotationSampleSize = annotationSampleSize;
    }

    public void setTotalAnnotationView(String totalAnnotationView) {
        this.totalAnnotationView = totalAnnotationView;
    }

    public void setMapAnnotationAspectRatios(Map mapAnnotationAspectRatios) {
        this.mapAnnotationAspectRatios = mapAnnotationAspectRatios;
    }

    public void setDefaultAnnotationAspectRatio(String defaultAnnotationAspectRatio) {
        this.defaultAnnotationAspectRatio = defaultAnnotationAspectRatio;
    }

    public ModelAndView handleAnnotations(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException {

        User user = null;
        // Returns annotations for the requested media, narrowed to a media group when one is given
        // (-1 when absent), as the facade returns them for the session user.
        ModelAndView mv = new ModelAndView("fetchedContentView");

        List<Annotation> annotations = getAnnotations(request);
        mv.addObject("object", annotations);

        return mv;
    }

    
    /**
     * Reports one total as the message of a SimpleActionResponse: the facade count for media,
     * group and user, plus the size of the legacy list for the same media. For example, 3 and 2
     * give "5" with SUCCESS.
     */
    public ModelAndView handleAnnotationCount(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException 
    {

        User user = null;
        ModelAndView mv = new ModelAndView("fetchedContentView");

        int lunaCount = getAnnotationCount(request);
        int insightCount = getLegacyAnnotationCount(request);
        SimpleActionResponse theResponse = new SimpleActionResponse(
                Integer.valueOf(lunaCount+insightCount).toString(),ActionResponse.Status.SUCCESS);
        mv.addObject("object", theResponse);

        return mv;
    }
    
    /**
     * Legacy annotations are looked up by media id alone, with no user or group filter.
     */
    public ModelAndView handleLegacyAnnotations(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException 
   {

        User user = null;
        
        ModelAndView mv = new ModelAndView("fetchedContentView");

        List<Annotation> annotations = getLegacyAnnotations(request);
        mv.addObject("object", annotations);

        return mv;
    }

    /**
     * Returns the annotation whose id is in the request, as the facade gives it for the session
     * user.
     */
    public ModelAndView handleAnnotation(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException {

        User user = null;
                        
        ModelAndView mv = new ModelAndView("fetchedContentView");

        
        Annotation annotation = getAnnotation(request);
        
        mv.addObject("object", annotation);

        return mv;
    }

    public ModelAndView handleEditAnnotation(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException {

        
        ModelAndView mv = new ModelAndView("fetchedContentView");
        
        int anttid = ParameterManager.getAnnotationId(request);
        
        Annotation newAnnot = null;
        // A negative annotation id creates a new annotation and returns it. Otherwise the stored
        // annotation is updated and read back, so the response shows what was persisted rather
        // than echoing the request.
        if(anttid < 0){
        	newAnnot = addAnnotation(request);
        	if(newAnnot!= null)
        		mv.addObject("object", newAnnot);
        }else{
            saveAnnotation(request);
        	Annotation editedAnnot = getAnnotation(request);
        	mv.addObject("object", editedAnnot);
        }

        return mv;
    }

    public ModelAndView handleAddAnnotation(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException {

        ModelAndView mv = new ModelAndView("fetchedContentView");        
        // Creates the annotation but, unlike the edit handler, puts nothing into the model.
        addAnnotation(request);

        return mv;
    }

    public ModelAndView handleRemoveAnnotation(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, DataAccessException, SQLException {

        ModelAndView mv = new ModelAndView("fetchedContentView");        
        // Deletes the annotation named in the request; an id that resolves to no annotation is
        // ignored without error.
        removeAnnotation(request);

        return mv;
    }
    public void setActionTakeView(String actionTakeView) {

        this.actionTakeView = actionTakeView;
    }
    
    private List<Annotation> getAnnotations(HttpServletRequest request) throws AuthenticationFailureException {
        String mid = ParameterManager.getMediaId(request);
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        User user = SessionManager.getUser(request);

        List<Annotation> annotations = insight.getAnnotations(mid, mgid, user);
        return annotations;
    }
    
    private int getAnnotationCount(HttpServletRequest request) {
        String mid = ParameterManager.getMediaId(request);
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        User user = SessionManager.getUser(request);

        int toReturn = insight.getAnnotationCount(mid, mgid, user);
        return toReturn;
    }
        
    private List<Annotation> getLegacyAnnotations(HttpServletRequest request) throws AuthenticationFailureException {
        String mid = ParameterManager.getMediaId(request);

        List<Annotation> annotations = insight.getLegacyAnnotations(mid);
        return annotations;
    }

    /**
     * Counts legacy annotations by loading the full list for the media and taking its size.
     */
    private int getLegacyAnnotationCount(HttpServletRequest request) throws AuthenticationFailureException {
        String mid = ParameterManager.getMediaId(request);

        List<Annotation> annotations = insight.getLegacyAnnotations(mid);
        int toReturn = annotations.size();
        return toReturn;
    }

    private Annotation getAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
        int anttid = ParameterManager.getAnnotationId(request);
        User user = SessionManager.getUser(request);

        Annotation annotation = insight.getAnnotation(anttid, user);

        return annotation;
    }

    private void saveAnnotation(HttpServletRequest request) throws AuthenticationFailureException {

        String mid = ParameterManager.getMediaId(request);
        int anttid = ParameterManager.getAnnotationId(request);
        int xpos = ParameterManager.getXPos(request);
        int ypos = ParameterManager.getYPos(request);
        int imgWidth = ParameterManager.getImgWidth(request);
        int imgHeight = ParameterManager.getImgHeight(request);
        String annotation = ParameterManager.getAnnotation(request);
        String color = ParameterManager.getColor(request);
        // Defaults to 0 here, unlike the -1 used for reads. A value of 0 skips the group add below
        // and makes validateAnnotationForEditing apply its collection check.
        int mgid = ParameterManager.getMediaGroupId(request, 0);

        User user = SessionManager.getUser(request);

        Annotation a = insight.getAnnotation(anttid, user);

        // check ownership of the stored annotation before its owner is overwritten
        validateAnnotationForEditing(user, a);

        if (mid != null) {
            a.setMediaId(mid);
        }

        // The user is non-null here because the validation above throws for a null user, so the
        // annotation is reassigned to whoever edits it.
        if (user != null) {
            a.setUserId(user.getId());
        }

        // Every position, size, text, color and group value is overwritten from the request. A
        // parameter left out replaces the stored value with whatever ParameterManager returns for
        // it.
        a.setImgHeight(imgHeight);
        a.setImgWidth(imgWidth);
        a.setXPos(xpos);
        a.setYPos(ypos);
        a.setAnnotation(annotation);
        a.setMgid(mgid);
        a.setColor(color);

        // This second check runs on the updated values. Ownership now passes since the user id was
        // just set, so what decides is the collection rule against the new media id and group id.
        a = validateAnnotationForEditing(user, a);

        // add mg if passed and the media isn't already in there
        if (mgid > 0 && !isMediaInGroup(request)) {
            // The group add needs a positive group id and media not already in the group.
            // validateUserGroupForEditing throws unless the user owns the group, and because that
            // happens before saveAnnotation, a refused group leaves the annotation unsaved.
            MediaGroup group = insight.getMediaGroup(mgid, user);
            group = validateUserGroupForEditing(user, group);
            insight.addMediaToGroup(group.getId(), mid, user);
        }
        
        insight.saveAnnotation(a, user);    }

    private Annotation addAnnotation(HttpServletRequest request) throws AuthenticationFailureException {

        String mid = ParameterManager.getMediaId(request);
        int xpos = ParameterManager.getXPos(request);
        int ypos = ParameterManager.getYPos(request);
        int imgWidth = ParameterManager.getImgWidth(request);
        int imgHeight = ParameterManager.getImgHeight(request);
        String annotation = ParameterManager.getAnnotation(request);
        String color = ParameterManager.getColor(request);
        int mgid = ParameterManager.getMediaGroupId(request, 0);

        User user = SessionManager.getUser(request);

        // A new annotation takes the session user as owner, so the check below cannot fail on
        // ownership. It still rejects a missing user and, when the group id is 0, media in a
        // collection the user may not annotate.
        Annotation a = new Annotation();

        if (mid != null) {
            a.setMediaId(mid);
        }

        if (user != null) {
            a.setUserId(user.getId());
        }

        a.setImgHeight(imgHeight);
        a.setImgWidth(imgWidth);
        a.setXPos(xpos);
        a.setYPos(ypos);
        a.setAnnotation(annotation);
        a.setMgid(mgid);
        a.setColor(color);

        a = validateAnnotationForEditing(user, a);

        // add mg if passed and the media isn't already in there
        if (mgid > 0 && !isMediaInGroup(request)) {
            // Same group rule as in saveAnnotation: the media is added only to a group the user
            // owns, and only before the annotation is saved.
            MediaGroup group = insight.getMediaGroup(mgid, user);
            group = validateUserGroupForEditing(user, group);
            insight.addMediaToGroup(group.getId(), mid, user);
        }
        
        insight.saveAnnotation(a, user);
        
        // Returns the same object that was passed to saveAnnotation.
        return a;
    }
    
    private void removeAnnotation(HttpServletRequest request) throws AuthenticationFailureException {

       User user = SessionManager.getUser(request);

       Annotation toRemove = getAnnotation(request);
       // A null lookup ends here without error; otherwise the owner and collection rules are
       // enforced before deletion.
       if(toRemove != null)
       {
           validateAnnotationForEditing(user, toRemove);
           insight.deleteAnnotation(toRemove);
       }
    }
    
    private boolean isMediaInGroup(HttpServletRequest request) throws AuthenticationFailureException {

        User user = SessionManager.getUser(request);
        // Reads the group id from the request again, defaulting to -1; a group the facade does not
        // return counts as not containing the media.
        MediaGroup group = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);

        if (group == null) {
            return false;
        }

        String mid = ParameterManager.getMediaId(request);
        List mediaIds = group.getMediaIds();

        // Membership is tested by matching the request's media id string against the group's media
        // id list.
        if (mediaIds != null && mediaIds.size() > 0 && mediaIds.contains(mid)) {
            return true;
        }

        return false;
    }
    
    private MediaGroup validateUserGroupForEditing(User user, MediaGroup group) throws AuthenticationFailureException {
        // Only the group's owner may edit it; a null user or group is refused the same way.
        if (user == null || group == null || group.getUserId() != user.getId()) {
            throw new AuthenticationFailureException("Error: access is denied to edit this group.");
        }

        return group;
    }

    private Annotation validateAnnotationForEditing(User user, Annotation annot) throws AuthenticationFailureException {
        // Refuses a null user or annotation, and any annotation whose owner id is positive and
        // differs from the user's. An owner id of 0 or below counts as unowned and passes. For
        // example, owner 7 with user 7 passes, while owner 7 with user 9 throws.
        if (user == null || annot == null
                || (user != null && annot != null && annot.getUserId() > 0 && annot.getUserId() != user.getId())) {
            throw new AuthenticationFailureException("Error: access is denied to edit this annotation.");
        }
        // The collection rule applies only to annotations with group id 0; annotations tied to a
        // group skip it.
        if (annot != null && annot.getMgid() == 0) {
            // The credentials hold two parallel lists: authorized collection ids and, at the same
            // index, whether annotating is enabled for that collection.
            ArrayList<Boolean> ae = user.getCredentials().getAnnotationEnabled();
            ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();

            String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
            // If either list or the collection id taken from the media id is null, no collection
            // check is made and the edit is allowed.
            if (ae == null || ac == null || collectionId == null) {

            } else
                // invalid access
                if (!ac.contains(collectionId) || !ae.get(ac.indexOf(collectionId)).booleanValue()) {
                    // Refused when the media's collection is not authorized or its flag is false.
                    // For example, ids ["c1","c2"] with flags [true,false] refuse media in c2 and
                    // allow media in c1.
                    throw new AuthenticationFailureException("Error: access is denied to edit this collection annotation.");
                }

        }
        // Returns the annotation unchanged, which lets callers reassign their variable from the
        // result.
        return annot;
    }

}
