/*
 * Serves HTTP requests that read, count, create, edit and delete image annotations, and that
 * maintain the annotation search index. Handlers read request parameters through ParameterManager
 * and the session user through SessionManager, and pass the work to the injected InsightFacade.
 * Every write path runs validateAnnotationForEditing before saving. Creates and edits save twice:
 * the first save yields the id, and the second stores the IIIF URIs built from that id. The IIIF
 * cache is then purged. Some handlers put their result in a model under the key object for the
 * fetched content view; others render JSON straight into the response and return null.
 */
package com.selmevia.insight.web.controller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.selmevia.inscribe.domain.AnnotationObj;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.annotation.AnnotationImporter;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.iiif.IiifService;
import com.selmevia.insight.web.servlet.view.SimpleJsonView;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.permission.PermissionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds the injected collaborators and configurable view names; the handlers share no per-request
 * state except through the injected annotationImporter.
 */
public class AnnotationsController extends BaseController {
  /**
   * Created per instance from the runtime class, so a subclass logs under its own name.
   */
  protected final Log logger = LogFactory.getLog(getClass());
  
  private final static String ANNOTATION_VIEW = "annotationView";
  private static final String CREATE_ANNOTATION_VIEW = "createAnnotationView";
  private static final String EDIT_ANNOTATION_VIEW = "editAnnotationView";
  private String powerpointAnnotationExportView = "powerpointAnnotationExportView";
  private String keynoteAnnotationExportView = "keynoteAnnotationExportView";
  private String annotationPasswordRequiredView = "annotationPasswordRequiredView";
  private String actionTakeView = "actionTakeView";

  private InsightFacade insight;
  private int annotationSampleSize;
  private String annotationView = ANNOTATION_VIEW;
  private String createAnnotationView = CREATE_ANNOTATION_VIEW;
  private String editAnnotationView = EDIT_ANNOTATION_VIEW;
  private String cloneAnnotationView = "cloneAnnotationView";
  private String openAnnotationView = "openAnnotationView";
  protected String fetchedContentView = "fetchedContentView";

  private String editAnnotationSuccessView = "editAnnotationSuccessView";
  private String submitCreateAnnotationSuccess = "submitCreateAnnotationSuccess";
  private String cloneAnnotationSuccessView = "cloneAnnotationSuccessView";
  private String totalAnnotationView = "totalAnnotationView";
  
  private Map mapAnnotationAspectRatios;
  private String defaultAnnotationAspectRatio;
  
  /**
   * Spring MVC treats a view name that starts with this prefix as a redirect instead of a view to
   * render.
   */
  private String REDIRECT = "redirect:";

  // IIIF Cache Manager
  private IiifService iiifService;
  
  // Annotation importer
  private AnnotationImporter annotationImporter;

  //setters
  public void setEditAnnotationSuccessView (String editAnnotationSuccessView){
    this.editAnnotationSuccessView = editAnnotationSuccessView;
  }
  public void setEditAnnotationView (String editAnnotationView) {
    this.editAnnotationView = editAnnotationView;
  }
  /**
   * Nearly every handler and helper calls this facade, so it must be injected before any request
   * is served.
   */
  public void setInsight (InsightFacade insight) {
    this.insight = insight;
  }
  public void setAnnotationsView (String view) {
    this.annotationView = view;
  }
  public void setCreateAnnotationView(String createAnnotationView) {
    this.createAnnotationView = createAnnotationView;
  }
  public void setAnnotationSampleSize(int annotationSampleSize) {
    this.annotationSampleSize = annotationSampleSize;
  }

  public void setTotalAnnotationView (String totalAnnotationView) {
    this.totalAnnotationView = totalAnnotationView;
  }
  public void setMapAnnotationAspectRatios(Map mapAnnotationAspectRatios) {
    this.mapAnnotationAspectRatios = mapAnnotationAspectRatios;
  }
  public void setDefaultAnnotationAspectRatio (String defaultAnnotationAspectRatio) {
    this.defaultAnnotationAspectRatio = defaultAnnotationAspectRatio;
  }

  //----------------------------------------------------------------------------
  // Request handling
  //----------------------------------------------------------------------------
  public ModelAndView handleAnnotations(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
    User user = null;
    // Looks up every annotation visible to the session user for the requested media and group (no
    // group defaults to -1), and places the list under the model key object.
    ModelAndView mv = new ModelAndView("fetchedContentView");
    
    logger.debug("handleAnnotations(..)");
    List<Annotation> annotations = getAnnotations(request);
    logger.debug("handleAnnotations(..) annotation size: " + annotations.size());
    mv.addObject("object", annotations);
    return mv;
  }
  
  public ModelAndView handleAnnotationCount(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
      User user = null;
      ModelAndView mv = new ModelAndView("fetchedContentView");
      // The count is wrapped as the message text of a success response, so 7 annotations give the
      // message "7".
      int lunaCount = getAnnotationCount(request);
      ActionResponse theResponse = new SimpleActionResponse(Integer.toString(lunaCount),ActionResponse.Status.SUCCESS);
      mv.addObject("object", theResponse);
      return mv;
  }

  public ModelAndView handleLegacyAnnotations(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, DataAccessException {
    User user = null;
    ModelAndView mv = new ModelAndView("fetchedContentView");
    // Legacy lookup uses only the media id; the group and session user play no part.
    List<Annotation> annotations = getLegacyAnnotations(request);
    mv.addObject("object", annotations);
    return mv;
  }
  
  public ModelAndView handleAnnotation(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
    User user = null;
    ModelAndView mv = new ModelAndView("fetchedContentView");
    // Also resolves through getAnnotations, so the model holds the list for the media and group
    // rather than one annotation chosen by id.
    List<Annotation> annotations = getAnnotations(request);
    mv.addObject("object", annotations);
    return mv;
  }

  public ModelAndView handleEditAnnotation(HttpServletRequest request,
    HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
    ModelAndView mv = new ModelAndView("fetchedContentView");
    // A negative annotation id means the request creates a new annotation; for example -1 creates
    // one, while 12 edits annotation 12.
    int anttid = ParameterManager.getAnnotationId(request);
    Annotation newAnnot = null;
    if(anttid < 0 ) {
      newAnnot = addAnnotation(request);
      if(newAnnot != null)
        mv.addObject("object", newAnnot);
    } else {
      // The edit is saved first and then read back, so the model carries the stored state rather
      // than the raw request values.
      saveAnnotation(request);
      Annotation editedAnnot = getAnnotation(request);
      mv.addObject("object", editedAnnot);
    }

    return mv;
  }

  public ModelAndView handleAddAnnotation(HttpServletRequest request,
      HttpServletResponse response) throws ServletException,
      DataAccessException, SQLException {
  
    ModelAndView mv = new ModelAndView("fetchedContentView");
    // The created annotation is not added to the model; only the save itself happens.
    addAnnotation(request);
    return mv;
  }
  
  public ModelAndView handleAddAnnotationViaLibrary(HttpServletRequest request,
      HttpServletResponse response) throws ServletException,
      DataAccessException, SQLException {
  
    ModelAndView mv = new ModelAndView("fetchedContentView");
    // Names the user on whose behalf the posted annotation is stored, not the caller.
    String username = ParameterManager.getUsername(request);
    AnnotationObj annot = null;
    Annotation toReturn=null;
    try {
     //get the annotation(xml) and deserialize it into an AnnotationObj
     String annotXml = IOUtils.toString(request.getReader());
     System.out.println(annotXml);
     XmlMapper xmlMapper = new XmlMapper();
     // Unknown XML elements are skipped rather than failing, so extra fields in the posted
     // document do not block the import.
     xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
     annot = xmlMapper.readValue(annotXml, AnnotationObj.class);
   } catch (IOException e) {
      e.printStackTrace();
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      return null;
   }catch(Exception e) {
     logger.error("Unable to unmarshal annotation",e);
   }
    Subject subject = SecurityUtils.getSubject();
    // The save runs only when the body parsed, the caller is authenticated, a username was given
    // and the caller holds the super admin role; in every other case toReturn stays null.
    if(annot != null &&  subject.isAuthenticated()  && StringUtils.isNotBlank(username)
        && subject.hasRole(PermissionManager.getRoleSuperAdmin())){
      //identify user/ credentials
       User runAsUser = insight.getUser(username);
       // The run-as principal is built from the target user's name, used twice, and that user's
       // credentials id.
       CredentialsPrincipalCollection credentialsPrincipalCollection = new CredentialsPrincipalCollection(username, username,runAsUser.getCredentialsId());
       subject.runAs(credentialsPrincipalCollection);
       try {
       logger.debug("IsRunAs: " + subject.isRunAs());
       // When run-as took effect, the XML's frame size is passed through. Selector and coordinates
       // are null and the score is -1, so none of them is set. Group membership is still judged
       // from the request's media and group parameters.
       if(subject.isRunAs()) {
         //save the annotation
         String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
         toReturn = addAnnotation(annot.getMediaId(), annot.getxPos(), annot.getyPos(), annot.getImgWidth(), annot.getImgHeight(),
            annot.getfWidth(),annot.getfHeight(), annot.getAnnotation(), annot.getColor(), annot.getMgid(), isMediaInGroup(request), null, null, -1d, 
             iiifBaseUrl, runAsUser);
       }else{
         //fall back to the annotation given in the request parameters
         toReturn = addAnnotation(request);
       }
       } finally {
         // Releasing in finally restores the caller's own identity even when the save throws.
         subject.releaseRunAs();
       }
    }
    // Status 200 is sent whenever parsing did not fail with an IOException, including when nothing
    // was saved.
    response.setStatus(HttpServletResponse.SC_OK);
    
    SimpleJsonView view = new SimpleJsonView();
    view.renderJson(toReturn, request, response);  
    
    // Returning null tells Spring the response is already written.
    return null;
  }

 

  public ModelAndView handleRemoveAnnotation(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, DataAccessException, SQLException {
    ModelAndView mv = new ModelAndView("fetchedContentView");
    removeAnnotation(request);
    // Success is reported whenever removeAnnotation returns without throwing, including when no
    // annotation matched the id.
    ActionResponse theResponse = new SimpleActionResponse("",ActionResponse.Status.SUCCESS);
    mv.addObject("object", theResponse);
    return mv;
  }
  
  public ModelAndView handleRebuildAnnotIndex(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, DataAccessException, SQLException {
    Subject subject = SecurityUtils.getSubject();
    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
    // Callers without the super admin role skip the rebuild and receive a count of 0.
    int processedCount = 0;

      if(subject.hasRole(PermissionManager.getRoleSuperAdmin())){
        String param = request.getParameter("rebuildAll");
        // The rebuildAll flag is true when the parameter is absent or equals "1"; for example "0"
        // gives false.
        boolean rebuildAll = param == null || StringUtils.equals(param, "1") ? true : false;
        // null means no collections were limited, so the whole index is rebuilt
        List<MediaCollection> lc = null;
        // The comma-free check only asks whether a limit string was sent; the selection itself is
        // matched against the collections of the authenticated entity.
        if( ParameterManager.getLimitCollections(request) != null
                && ParameterManager.getLimitCollections(request).length() > 0){
                  lc = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
         }
        if(lc != null){
          for(MediaCollection mc : lc){
            // Counts from each selected collection are summed; for example 3 and 5 give 8.
            processedCount +=  insight.rebuildAnnotationIndex(mc.getId(), rebuildAll);
          }
        } else{
          processedCount =  insight.rebuildAnnotationIndex(rebuildAll);  
        }
      }
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("Number of annotations processed", String.valueOf(processedCount));
    SimpleJsonView view = new SimpleJsonView();
    view.renderJson(data, request, response);
    return null;
  }
  
  public ModelAndView handleRebuildParentDocs(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, DataAccessException, SQLException {
    Subject subject = SecurityUtils.getSubject();
    
    // The import rebuild runs only for super admins and only when an importer was injected; the
    // reply says Finished either way.
    if(subject.hasRole(PermissionManager.getRoleSuperAdmin()) && annotationImporter != null) {
      annotationImporter.rebuildParentDocs();
    }
    
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("Finished", "Finished");
    SimpleJsonView view = new SimpleJsonView();
    view.renderJson(data, request, response);
    return null;
  }
  
  public ModelAndView updateAnnotationFieldInSolr(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
    ModelAndView mv = new ModelAndView(new SimpleJsonView());
    Subject subject = SecurityUtils.getSubject();
    User user = SessionManager.getUser(request);
    JSONObject jsonObj = new JSONObject();
    // A request with no session user raises an exception, while a signed-in user without the super
    // admin role gets a JSON error instead.
    if(user == null) {
      throw new AuthenticationFailureException("Error: access is denied to update annotation field.");
    }

    if(!subject.hasRole(PermissionManager.getRoleSuperAdmin())){
      jsonObj.put("Error", "Not authorized");
      mv.addObject("object", jsonObj.toString());
      return mv;
    }
    
    int total = 0;
    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
    
    //get annotation field being updated, old value and new value
    String source = ParameterManager.getSource(request);
    String sourceToDelete = ParameterManager.getSourceToDelete(request);
    // Starts empty so that, without a limit parameter, no collection is touched and the reply
    // reports 0.
    List<MediaCollection> lc = new ArrayList<MediaCollection>();
    if( ParameterManager.getLimitCollections(request) != null
       && ParameterManager.getLimitCollections(request).length() > 0) {
      lc = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
    }
    // The null check covers the selection helper returning null.
    if(lc != null && lc.size() > 0){
      for(MediaCollection mc : lc){
        // Within each collection, index entries carrying sourceToDelete get source in its place,
        // and the per-collection counts are summed.
        total += insight.replaceSourceValuesInAnnotationIndex(mc.getId(), sourceToDelete, source);
      }
    }
    jsonObj.put("Number of annotations indexed", total);
    mv.addObject("object", jsonObj.toString());
    return mv;
  }
  
  public ModelAndView importAnnotations(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
    ModelAndView mv = new ModelAndView(new SimpleJsonView());
    Subject subject = SecurityUtils.getSubject();
    User user = SessionManager.getUser(request);
    JSONObject jsonObj = new JSONObject();
    
    if(user == null) {
      throw new AuthenticationFailureException("Error: access is denied to import annotations.");
    }

    if(!subject.hasRole(PermissionManager.getRoleSuperAdmin())){
      jsonObj.put("Error", "Not authorized");
      mv.addObject("object", jsonObj.toString());
      return mv;
    }
    
    int total = 0;
    Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
    
    //get import mode, source and source to delete
    String mode = ParameterManager.getMode(request);
    String source = ParameterManager.getSource(request);
    String sourceToDelete = ParameterManager.getSourceToDelete(request);
    
    //basic validation
    if(!StringUtils.equalsIgnoreCase(mode, "add") && !StringUtils.equalsIgnoreCase(mode, "replace")) {
      jsonObj.put("Error", "Invalid parameters");
      mv.addObject("object", jsonObj.toString());
      return mv;
    }
    
    
    // With no limit parameter an empty list is handed to the importer.
    List<MediaCollection> lc = new ArrayList<MediaCollection>();
    if( ParameterManager.getLimitCollections(request) != null
       && ParameterManager.getLimitCollections(request).length() > 0) {
      lc = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
    }
    
    // Settings are written onto the shared importer just before the run, so each value must be set
    // on every call.
    if(annotationImporter != null) {
      annotationImporter.setLc(lc);
      annotationImporter.setSource(source);
      annotationImporter.setUser(user);
      if(StringUtils.equalsIgnoreCase(mode, "add")) {
        annotationImporter.setReplace(false);
      } else {
        annotationImporter.setReplace(true);
      }
      // A blank value is reset to null so that a value from an earlier import does not carry over
      // into this one.
      if(StringUtils.isNotBlank(sourceToDelete)) {
        annotationImporter.setSourceToDelete(sourceToDelete);
      } else {
        annotationImporter.setSourceToDelete(null);
      }
     
      total = annotationImporter.importAnnotations();
      // The IIIF cache is purged only when an import actually ran.
      iiifService.purgeCaches(); //clear IIIF cache
    }
    
    jsonObj.put("Number of annotations indexed", total);
    mv.addObject("object", jsonObj.toString());
    return mv;
  }
  
  public ModelAndView reindexAnnotations(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
    ModelAndView mv = new ModelAndView(new SimpleJsonView());
    String mediaId = ParameterManager.getMediaId(request);
    JSONObject jsonObj = new JSONObject();
    Media media = null;
    
    // Only super admins may reindex; others get a JSON error and nothing is deleted.
    if(!SecurityUtils.getSubject().hasRole(PermissionManager.getRoleSuperAdmin())){
      jsonObj.put("Error", "Not authorized");
      mv.addObject("object", jsonObj.toString());
      return mv;
    }
    
    // Media whose derived collection id equals the fixed value compared here are never loaded, so
    // they end in the Unable to find media reply.
    if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))){
      try {
        media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
      } catch (DataAccessException e) {
        logger.error("Unable to load media", e);
      }
    }
    
    if(media == null) {
      jsonObj.put("Error", "Unable to find media");
      mv.addObject("object", jsonObj.toString());
      return mv;
    }
    
    User user = SessionManager.getUser(request);
    
    //delete annotations
    insight.deleteAnnotationsByMediaIdFromSolr(mediaId);
    iiifService.purgeCaches(); //clear IIIF cache
    //index from db
    List<Annotation> annotations = insight.getAnnotations(mediaId, -1, user, 0, 1000000);
    int count = 0;
    if(annotations != null) {
      for(Annotation annot : annotations) {
        // Each stored annotation is saved again to put it back into the index, and the count
        // tracks how many were processed.
        insight.saveAnnotation(annot, user, false, false);
        count++;
      }
    }
    // The parent document is updated once, after all annotations are indexed again.
    insight.updateAnnotationParentDoc(mediaId);
    jsonObj.put("Number of annotations indexed", count);
    mv.addObject("object", jsonObj.toString());
    return mv;
  }
  
  public void setActionTakeView(String actionTakeView) {
    this.actionTakeView = actionTakeView;
  }
  
  public ModelAndView handleSetAnnotationEditMode(HttpServletRequest request, HttpServletResponse response) {
    boolean isCollectionLevel = ParameterManager.getCollectionLevelAnnotEdit(request);
    String collectionId = ParameterManager.getLimitCollections(request);
    // Stores the requested mode in the session; the value reported back is read again for the
    // given collection id, so it may differ from the request.
    SessionManager.setCollectionLevelAnnotEdit(request, isCollectionLevel);
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("isCollectionLevelAnnotEdit", String.valueOf(SessionManager.isCollectionLevelAnnotEdit(request, collectionId)));
    
    // Defaults to the private-edit label and switches to the collection-level label only when that
    // mode is in effect for the collection.
    String altTag = WebMessageManager.getMessage(MessageManager.MessageKeys.PRIVATE_ANNOTATION_EDIT, request);
    
    if(SessionManager.isCollectionLevelAnnotEdit(request, collectionId))
      altTag = WebMessageManager.getMessage(MessageManager.MessageKeys.COLLECTION_LEVEL_ANNOTATION_EDIT, request);
    
    data.put("title", altTag);
    
    SimpleJsonView view = new SimpleJsonView();
    view.renderJson(data, request, response);
    return null;
  }

  //----------------------------------------------------------------------------
  // Implementation
  //----------------------------------------------------------------------------
  private List<Annotation> getAnnotations(HttpServletRequest request) 
    throws AuthenticationFailureException {
    String mid = ParameterManager.getMediaId(request);
    // No group parameter gives -1 here, while the write helpers default to 0.
    int mgid = ParameterManager.getMediaGroupId(request, -1);
    User user = SessionManager.getUser(request);

    log.debug("getAnnotations(..): mid = " +mid +", mgid = " + mgid);
    List<Annotation> annotations = insight.getAnnotations(mid, mgid, user);
    return annotations;
  }
  
  /**
   * 
   * Counts the number of annotations to be returned for the given mediaid and mediagroupid
   * @param request
   * @return
   */
  private int getAnnotationCount(HttpServletRequest request) {
      String mid = ParameterManager.getMediaId(request);
      int mgid = ParameterManager.getMediaGroupId(request, -1);
      User user = SessionManager.getUser(request);
      // Counting uses the same media, group and user inputs as getAnnotations, so the count
      // matches that list's scope.
      int  toReturn =insight.getAnnotationCount(mid,mgid,user);
      return toReturn;
    }
  
  private List<Annotation> getLegacyAnnotations(HttpServletRequest request) 
    throws AuthenticationFailureException {
    String mid = ParameterManager.getMediaId(request);
    List<Annotation> annotations = insight.getLegacyAnnotations(mid);
    return annotations;  
  }
  
  private int getLegacyAnnotationCount(HttpServletRequest request) 
      throws AuthenticationFailureException {
      String mid = ParameterManager.getMediaId(request);
      List<Annotation> annotations = insight.getLegacyAnnotations(mid);
      // Counts by loading the full legacy list and taking its size.
      int  toReturn = annotations.size();
      return toReturn;  
    }

  
  
  private Annotation getAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
    int anttid = ParameterManager.getAnnotationId(request);
    User user = SessionManager.getUser(request);
    // The lookup is by annotation id for the session user; the media parameter is not consulted.
    Annotation annotation = insight.getAnnotation(anttid, user);
    return annotation;
  }

  private void saveAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
    Subject subject = SecurityUtils.getSubject();
    String mid = ParameterManager.getMediaId(request);
    int anttid = ParameterManager.getAnnotationId(request);
    int xpos = ParameterManager.getXPos(request);
    int ypos = ParameterManager.getYPos(request);
    int imgWidth = ParameterManager.getImgWidth(request);
    int imgHeight = ParameterManager.getImgHeight(request);
    String annotation = ParameterManager.getAnnotation(request);
    String color = ParameterManager.getColor(request);
    // A missing group parameter means 0 here.
    int mgid = ParameterManager.getMediaGroupId(request, 0);
    User user = SessionManager.getUser(request);
    Annotation annot = null;

  
   //get this particular annotation
    annot = insight.getAnnotation(anttid, user);
    annot = validateAnnotationForEditing(user, annot);
    
    if (mid != null) {
      annot.setMediaId(mid);
    }
    
   
    
    // An annotation with no owner (id 0 or less) is taken over by the editing user.
    if (user != null && annot.getUserId() <= 0){
      annot.setUserId(user.getId());
    }
    // The user is non-null here because validation throws for a null user. The text changes only
    // for the owner, a group id of 0 or a super admin; position, size, group and color are updated
    // in any case.
    if(annot.getUserId() == user.getId() || mgid ==0 || subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
        annot.setAnnotation(annotation);
    }
    
    annot.setImgHeight(imgHeight);
    annot.setImgWidth(imgWidth);
    annot.setxPos(xpos);
    annot.setyPos(ypos);
    annot.setMgid(mgid);
    annot.setColor(color);

    // Validated again because the new media id and group id can change which rule applies.
    annot = validateAnnotationForEditing(user, annot);

    // if in a group, make sure media is in group
    if (mgid > 0 && !isMediaInGroup(request)) {
      MediaGroup group = insight.getMediaGroup(mgid, user);
      group = validateUserGroupForEditing(user, group);
      insight.addMediaToGroup(group.getId(), mid, user);
    }
    
    // The first save returns the id that the URIs need, so the URIs can only be built afterwards.
    int aid = insight.saveAnnotation(annot, user);
    annot.setId(aid);
    //set appropriate URIs
    String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
    // With base B, media M, id 42 and group 5, the annotation URI is B + "M/annotation/42", the
    // collection URI is B + "collection/g/5", and the canvas URI is B + "m/M/canvas/c1".
    annot.setAnnotationUri(iiifBaseUrl+annot.getMediaId()+"/annotation/"+aid);
    if(mgid>0)
      annot.setCollectionUri(iiifBaseUrl+"collection/g/"+mgid);
    annot.setCanvasUri(iiifBaseUrl+"m/"+mid+"/canvas/c1");
    // The second save stores the URIs built from the id of the first.
    insight.saveAnnotation(annot, user); //update annotation uris after being saved
    iiifService.purgeCaches(); //clear IIIF cache
  }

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
    
    // Frame width and height are passed as 0 and score as -1, so the shared builder leaves them
    // unset; selector and coordinates are null.
    String iiifBaseUrl = ParameterManager.getWebAppServletContext(request) + "/iiif/";
    return addAnnotation(mid, xpos, ypos, imgWidth, imgHeight, 0, 0, annotation, color, mgid, isMediaInGroup(request), null, null,-1d, iiifBaseUrl, user);
  }
  private Annotation addAnnotation(String mid, int xpos, int ypos, int imgWidth, int imgHeight, int fWidth, int fHeight, String annotation, String color, int mgid, boolean mediaInGroup, String selector, String geoCoord, double score, String iiifBaseUrl, User user) throws AuthenticationFailureException {
  
    // Builds a fresh annotation from the given values, validates it, saves it and returns it with
    // its id and IIIF URIs set.
    Annotation annot = new Annotation();
    if (mid != null) {
      annot.setMediaId(mid);
    }
    if (user != null) {
      annot.setUserId(user.getId());
    }
    annot.setImgHeight(imgHeight);
    annot.setImgWidth(imgWidth);
    annot.setxPos(xpos);
    annot.setyPos(ypos);
    annot.setAnnotation(annotation);
    annot.setMgid(mgid);
    annot.setColor(color);
    // Only positive frame sizes are stored, so 0 means the frame size is not given.
    if(fWidth > 0)
      annot.setfWidth(fWidth);
    if(fHeight >0)
      annot.setfHeight(fHeight);
    if(selector != null)
      annot.setSelector(selector);
    if(geoCoord != null)
      annot.setCoordinates(geoCoord);
    // A negative score means none was given; 0 is stored as a real score.
    if(score >= 0){
      annot.setScore(score);
     }
   
    // Validation runs before the group change and the save, so a rejected annotation neither
    // alters a group nor reaches the database.
    annot = validateAnnotationForEditing(user, annot);

    // if in a group, make sure media is in group
    if (mgid > 0 && !mediaInGroup) {
      MediaGroup group = insight.getMediaGroup(mgid, user);
      group = validateUserGroupForEditing(user, group);
      insight.addMediaToGroup(group.getId(), mid, user);
    }

    int aid = insight.saveAnnotation(annot, user);
    annot.setId(aid);
    
    annot.setAnnotationUri(iiifBaseUrl+annot.getMediaId()+"/annotation/"+aid);
    if(mgid>0)
      annot.setCollectionUri(iiifBaseUrl+"collection/g/"+mgid);
    annot.setCanvasUri(iiifBaseUrl+"m/"+mid+"/canvas/c1");
    // The second save stores the URIs built from the id of the first save.
    insight.saveAnnotation(annot, user); //update annotation uris after being saved
    iiifService.purgeCaches(); //clear IIIF cache
    
    return annot;
  }
  private void removeAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
    User user = SessionManager.getUser(request);
    // The annotation is looked up by the request's annotation id for the session user.
    Annotation toRemove = getAnnotation(request);
    
    // A missing annotation is skipped silently, yet the cache is still purged below.
    if(toRemove != null) {
      toRemove = validateAnnotationForEditing(user, toRemove);
      insight.deleteAnnotation(toRemove);
    }
    iiifService.purgeCaches(); //clear IIIF cache

  }
  private boolean isMediaInGroup(HttpServletRequest request) throws AuthenticationFailureException {
    User user = SessionManager.getUser(request);
    // No group parameter means -1, and a group that cannot be found counts as not containing the
    // media.
    MediaGroup group = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
    
    if (group == null) {
      return false;
    }
    String mid = ParameterManager.getMediaId(request);
    List mediaIds = group.getMediaIds();
    // True only when the group's media list contains the exact media id string.
    if (mediaIds != null && mediaIds.size() > 0 && mediaIds.contains(mid)) {
      return true;
    }
    
    return false;
  }
  
  private MediaGroup validateUserGroupForEditing(User user, MediaGroup group)
    throws AuthenticationFailureException {
    // Only the group's owner passes; a null user or null group is rejected too.
    if(user != null && group != null && group.getUserId() == user.getId()) {
      return group;
    }
    throw new AuthenticationFailureException("Error: access is denied to edit this group.");   
  }
  
  /**
   * Returns the annotation unchanged when editing is allowed and throws otherwise. A null user or
   * annotation is always rejected. Super admins always pass. An exception from the role check is
   * printed and the remaining rules apply.
   */
  public static Annotation validateAnnotationForEditing(User user, Annotation annot)
    throws AuthenticationFailureException {
    Subject subject = SecurityUtils.getSubject();
    if(user != null && annot != null) {
      try{
        System.out.println("isAuthenticated? " + subject.isAuthenticated());
        if(subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
          return annot;
        }
      }catch(Exception e){
        e.printStackTrace();
      }
      // Another user's annotation with group -1 is rejected; an unowned one (user id 0 or less)
      // falls through to the rules below.
      if(user != null && annot != null && annot.getUserId() > 0 && annot.getUserId() != user.getId() && annot.getMgid() == -1){
         throw new AuthenticationFailureException("Error: access is denied to edit this annotation.");
      }else if(subject.isPermitted("collectionannotation:" +InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()))  &&  annot.getMgid() == 0) {
          return annot;
      }else if (annot != null && annot.getMgid() == 0){
        //Checks if annotations have been enabled for the collection of the annotated media
         ArrayList<Boolean > ae = user.getCredentials().getAnnotationEnabled();  
         ArrayList<String> ac = user.getCredentials().getAuthorizedCollectionIds();
         String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
         // The enabled flags line up by index with the authorized collection ids: with ids [A, B],
         // flags [true, false] and collection B, index 1 gives false and the edit is denied.
         if(ae != null && ac != null && collectionId != null && !ae.get(ac.indexOf(collectionId))){
            throw new AuthenticationFailureException("Error: access is denied to edit this collection annotation.");
         }else{
           return annot;
         }
      }else{
         // Any other group value, such as a positive group id or an owned annotation with -1,
         // passes here.
         return annot;
      }
    } 
    throw new AuthenticationFailureException("Error: access is denied to edit this annotation.");
  }
  
  /**
   * @param iiifService the iiifService to set
   */
  public void setIiifService(IiifService iiifService) {
    // Write paths call purgeCaches on this without a null check, so it must be injected before
    // they run.
    this.iiifService = iiifService;
  }
  
  /**
   * @param annotationImporter the annotationImporter to set
   */
  public void setAnnotationImporter(AnnotationImporter annotationImporter) {
    // Optional; the handlers that use it check for null first.
    this.annotationImporter = annotationImporter;
  }
}
