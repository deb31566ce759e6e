/*
 * Serves HTTP endpoints that fetch, count, create, edit and remove annotations on media, plus
 * super-admin endpoints that rebuild, reindex, import or rewrite source values in the annotation
 * index. Handlers read parameters through ParameterManager and the session user through
 * SessionManager, and hand persistence to the InsightFacade. Results come back either through the
 * injected JSON view under the model key "object", or as JSON written directly with
 * SimpleJsonView, in which case the handler returns null. Create and edit share one sequence:
 * build or load an Annotation, check edit rights with validateAnnotationForEditing, optionally add
 * the media to the user's media group, save once to get an id, set IIIF URIs that embed that id,
 * save again, then purge the IIIF caches. Role and permission checks use the Shiro subject bound
 * to the current thread, next to the session User.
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
import com.selmevia.insight.web.servlet.view.JsonView;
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
import javax.xml.stream.XMLInputFactory;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AnnotationsController extends BaseController {

	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	
	private static final String ANNOTATION_VIEW = "annotationView";
	private static final String CREATE_ANNOTATION_VIEW = "createAnnotationView";
	private static final String EDIT_ANNOTATION_VIEW = "editAnnotationView";
	private String powerpointAnnotationExportView = "powerpointAnnotationExportView";
	private String keynoteAnnotationExportView = "keynoteAnnotationExportView";
	private String annotationPasswordRequiredView = "annotationPasswordRequiredView";
	private String actionTakeView = "actionTakeView";
	
	@Autowired
	private InsightFacade insight;
	
	private int annotationSampleSize;
	
	private String annotationView = "annotationView";
	private String createAnnotationView = "createAnnotationView";
	private String editAnnotationView = "editAnnotationView";
	private String cloneAnnotationView = "cloneAnnotationView";
	private String openAnnotationView = "openAnnotationView";
	
	/**
	 * Shared JSON view for the fetch, edit and remove handlers; each puts its payload under the
	 * model key "object".
	 */
	@Autowired
	private JsonView fetchedContentView;
	
	private String editAnnotationSuccessView = "editAnnotationSuccessView";
	private String submitCreateAnnotationSuccess = "submitCreateAnnotationSuccess"; 
	private String cloneAnnotationSuccessView = "cloneAnnotationSuccessView";
	private String totalAnnotationView = "totalAnnotationView";
	private Map mapAnnotationAspectRatios;
	private String defaultAnnotationAspectRatio;
	
	@Autowired
	private IiifService iiifService;
	@Autowired
	private AnnotationImporter annotationImporter;
	
	public void setEditAnnotationSuccessView(String editAnnotationSuccessView) {
		this.editAnnotationSuccessView = editAnnotationSuccessView;
	}

	public void setEditAnnotationView(String editAnnotationView) {
		this.editAnnotationView = editAnnotationView;
	}


	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * The bean property is annotationsView although it fills annotationView, so configuration must
	 * use the plural name.
	 */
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

	/**
	 * @param defaultAnnotationAspectRatio
	 *            the defaultAnnotationAspectRatio to set
	 */
	public void setDefaultAnnotationAspectRatio(
			String defaultAnnotationAspectRatio) {
		this.defaultAnnotationAspectRatio = defaultAnnotationAspectRatio;
	}


	
	/**
	 * Returns the annotations of the requested media.
	 * 
	 * @param request http request
	 * @param response http response
	 * 
	 * @return modelandview modelandview
	 * @throws ServletException servletexception
	 * @throws DataAccessException dataaccessexception
	 * @throws SQLException sqlexception
	 */
	@RequestMapping(value={"/annotation/fetchAnnotations/**"})
	public ModelAndView handleAnnotations(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		User user = null;
        ModelAndView mv = new ModelAndView(fetchedContentView);
        logger.debug("handleAnnotations(..)");
        // Reads the media id and the group id, which defaults to -1 when absent, and queries as
        // the session user; see getAnnotations.
        List<Annotation> annotations = getAnnotations(request);
        logger.debug("handleAnnotations(..) annotation size: " + annotations.size());
        mv.addObject("object", annotations);
        
        return mv;
	}
	
	/**
	 * Returns the annotation count of the requested media.
	 * 
	 * @param request http request
	 * @param response http response
	 * 
	 * @return modelandview modelandviw
	 * @throws ServletException servletexception
	 * @throws DataAccessException dataaccess exception
	 * @throws SQLException sqlexception
	 */
	@RequestMapping(value={"/annotation/fetchCount/**"})
	public ModelAndView handleAnnotationCount(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		User user = null;
        ModelAndView mv = new ModelAndView(fetchedContentView);
        // The count travels as the message text of a SUCCESS response; for example, 12 annotations
        // give the message "12".
        int lunaCount = getAnnotationCount(request);
        SimpleActionResponse theResponse = new SimpleActionResponse(Integer.toString(lunaCount), ActionResponse.Status.SUCCESS);
        mv.addObject("object", theResponse);
        
        return mv;
	}
	
	
	/**
	 * Reads from the legacy store by media id alone; unlike handleAnnotations, no group id or user
	 * is passed.
	 */
	@RequestMapping(value={"/annotation/insight/fetchAnnotations/**"})
	public ModelAndView handleLegacyAnnotations(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
		User user = null;
        ModelAndView mv = new ModelAndView(fetchedContentView);
        List<Annotation> annotations = getLegacyAnnotations(request);
        mv.addObject("object", annotations);
        
        return mv;
	}
	
	
	/**
	 * Whatever insight.getAnnotation returns for the request's annotation id and the session user
	 * goes into the model unchanged.
	 */
	@RequestMapping(value={"/annotation/fetchAnnotation/**"})
	public ModelAndView handleAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		User user = null;
        ModelAndView mv = new ModelAndView(fetchedContentView);
        Annotation annotation = getAnnotation(request);
        mv.addObject("object", annotation);
        
		return mv;
	}
	
	/**
	 * Combined create-or-update endpoint that decides from the annotation id parameter.
	 */
	@RequestMapping(value={"/annotation/editAnnotation/**"})
	public ModelAndView handleEditAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		ModelAndView mv = new ModelAndView(fetchedContentView);
		int annotationId = ParameterManager.getAnnotationId(request);
		Annotation newAnnot = null;
		// A negative id such as -1 creates a new annotation; 0 or more is treated as an existing
		// one to update.
		if(annotationId < 0) {
			newAnnot = addAnnotation(request);
			if(newAnnot != null) {
				mv.addObject("object", newAnnot);
			}
		} else {
			saveAnnotation(request);
	        // Reloads after saving so the response shows the stored values, including the IIIF
	        // URIs that saveAnnotation sets.
	        Annotation editedAnnot = getAnnotation(request);
	        mv.addObject("object", editedAnnot);
		}
		return mv;
	}
	
	/**
	 * Creates the annotation but adds nothing to the model, so the response carries no created
	 * object.
	 */
	@RequestMapping(value={"/annotation/addAnnotation/**"})
	public ModelAndView handleAddAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		ModelAndView mv = new ModelAndView(fetchedContentView);
		addAnnotation(request);
		
		return mv;
	}
	
	
	/**
	 * Creates an annotation from an XML body, optionally running as another user; it writes its
	 * own JSON response and returns null.
	 */
	@RequestMapping(value={"/annotation/library/add"})
	public ModelAndView handleAddAnnotationViaLibrary(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		ModelAndView mv = new ModelAndView(fetchedContentView);
		String username = ParameterManager.getUsername(request);
		AnnotationObj annot = null;
		Annotation toReturn = null;
		try{
			String annotXml = IOUtils.toString(request.getReader());
			System.out.println(annotXml);
			
			XmlMapper xmlMapper = new XmlMapper();
			// With DTD support and external entities turned off on the underlying StAX factory,
			// the parser does not expand entity declarations or load resources that the body
			// refers to.
			xmlMapper.getFactory().getXMLInputFactory().setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlMapper.getFactory().getXMLInputFactory().setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Elements that AnnotationObj does not map are ignored instead of failing the whole
			// request.
			xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			annot = xmlMapper.readValue(annotXml, AnnotationObj.class);
		}catch(IOException ioe) {
			ioe.printStackTrace();
			// Jackson parse errors are IOExceptions, so a body that cannot be read or parsed gets
			// 400 and no content.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}catch(Exception e) {
			// Any other failure leaves annot null; creation below is skipped, but the request
			// still answers 200 with a null payload.
			logger.error("Unable to unmarshal annotation", e);
		}
		//Determine run as identity
				Subject subject = SecurityUtils.getSubject();
				//this is going to try to automatically run the request as the user specified
				if(annot != null &&subject.isAuthenticated() && StringUtils.isNotBlank(username) && subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
					// Reached only for an authenticated super admin who sent a username and
					// parseable XML; the named user's credentials id builds the principal
					// collection the subject then runs as.
					User runAsUser = insight.getUser(username);
					CredentialsPrincipalCollection credentialsPrincipalCollection = new CredentialsPrincipalCollection( username, username, runAsUser.getCredentialsId());
					// runAs takes on the named identity; releaseRunAs in the finally block drops
					// it again, even when creation throws.
					subject.runAs(credentialsPrincipalCollection);
					try {
					logger.debug("IsRunAs: "+subject.isRunAs());
					if(subject.isRunAs()) {
						String iiifBaseUrl = ParameterManager.getWebAppServletContext(request)+ "/iiif/";
						// Position, image and frame sizes, text, color and group id come from the
						// XML. Selector, coordinates and score are passed as absent (null, null,
						// -1), and group membership is still judged from the request parameters.
						toReturn = addAnnotation(annot.getMediaId(), annot.getxPos(), annot.getyPos(), annot.getImgWidth(), annot.getImgHeight(), annot.getfWidth(), annot.getfHeight(), 
								annot.getAnnotation(), annot.getColor(), annot.getMgid(), isMediaInGroup(request), null, null, -1, iiifBaseUrl, runAsUser);
					} else {
						// If run-as did not take effect, the annotation is built from the request
						// parameters as the session user.
						toReturn = addAnnotation(request);
					}
					} finally {
						subject.releaseRunAs();
					}
				}
				
					
					
					// The status is 200 whether or not anything was created; toReturn stays null
					// for non-admins, blank usernames or unparsed bodies.
					response.setStatus(HttpServletResponse.SC_OK);
					SimpleJsonView view = new SimpleJsonView();
					view.renderJson(toReturn, request, response);
					
		return null;
	}
	
	
	
	@RequestMapping(value={"/annotation/removeAnnotation/**"})
	public ModelAndView handleRemoveAnnotation(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		ModelAndView mv = new ModelAndView(fetchedContentView);
		// An annotation that is not found is skipped; a user without edit rights raises
		// AuthenticationFailureException before the SUCCESS reply is built.
		removeAnnotation(request);
		SimpleActionResponse theResponse = new SimpleActionResponse("", ActionResponse.Status.SUCCESS);
        mv.addObject("object", theResponse);
        
		return mv;
	}

	@RequestMapping({"/annotation/rebuild"})
	public ModelAndView handleRebuildAnnotIndex(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		Subject subject = SecurityUtils.getSubject();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		int processedCount = 0;

		//only super admins can call this method
		if(subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
			String param = request.getParameter("rebuildAll");
			// rebuildAll is true when the parameter is absent or exactly "1"; any other value, for
			// example "0" or "true", gives false.
			boolean rebuildAll = param == null || StringUtils.equals(param, "1");

			// without lc the whole index is rebuilt (the else below; an empty list here made it unreachable)
			List<MediaCollection> collections =  null;
			if(ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0) {
				// A non-empty collection parameter limits the rebuild to the matching collections
				// the authenticated entity holds, and the per-collection counts are summed.
				collections = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
			}
			if (collections != null) {
				for (MediaCollection mc: collections) {
					processedCount += insight.rebuildAnnotationIndex(mc.getId(), rebuildAll);
				}
			} else {
				// Rebuilds the whole annotation index and takes its count.
				processedCount =  insight.rebuildAnnotationIndex(rebuildAll);
			}
		}

		// Callers without the super-admin role also get this reply, reporting 0 processed.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("Number of annotations processed", String.valueOf(processedCount));
		SimpleJsonView view = new SimpleJsonView();
		view.renderJson(data, request, response);
		return null;
	}

	//Allow super admin to do it
	@RequestMapping({"/annotation/parent/doc/rebuild"})
	public ModelAndView handleRebuildParentDocs(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException, SQLException {
		Subject subject = SecurityUtils.getSubject();

		//only super admins can call this method
		if(subject.hasRole(PermissionManager.getRoleSuperAdmin()) && annotationImporter != null) {
            annotationImporter.rebuildParentDocs();
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("Finished", "Finished");
		SimpleJsonView view = new SimpleJsonView();
		view.renderJson(data, request, response);
		return null;
	}



	@RequestMapping({"/annotation/source/update"})
	public ModelAndView updateAnnotationFieldInSolr(HttpServletRequest request, HttpServletResponse response) throws Exception {
		 ModelAndView mv = new ModelAndView(new SimpleJsonView());
		 Subject subject = SecurityUtils.getSubject();
		 User user  = SessionManager.getUser(request);
		 JSONObject jsonObj = new JSONObject();
			if(user == null) {
				// A missing session user raises an exception, while an authenticated non-admin
				// gets an error payload instead.
				throw new AuthenticationFailureException("Error: access is denied to update annotation field.");
			}
			
			if(!subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
				jsonObj.put("Error", "Not authorized");
				// The JSON object goes into the model as its string form.
				mv.addObject("object", jsonObj.toString() );
				return mv;
			}
			int total = 0;
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			String source = ParameterManager.getSource(request);
			String sourceToDelete = ParameterManager.getSourceToDelete(request);
			
			// Starts empty, so without a collection parameter nothing is updated and the total
			// stays 0.
			List<MediaCollection> collections =  new ArrayList<MediaCollection>();
			if(ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0) {
				collections = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
			}
			// Guards against getSelectedCollections returning null.
			if(collections != null) {
				for(MediaCollection mc : collections) {
					total += insight.replaceSourceValuesInAnnotationIndex(mc.getId(),sourceToDelete, source);
				}
			}
			jsonObj.put("Number of annotations indexed", total);
			mv.addObject("object", jsonObj.toString() );
			return mv;
	}
	

	@RequestMapping("/annotation/import")
	public ModelAndView importAnnotations(HttpServletRequest request, HttpServletResponse response) throws Exception {
		 ModelAndView mv = new ModelAndView(new SimpleJsonView());
		 Subject subject = SecurityUtils.getSubject();
		 User user  = SessionManager.getUser(request);
		 JSONObject jsonObj = new JSONObject();
			if(user == null) {
				throw new AuthenticationFailureException("Error: access is denied to import annotations.");
			}
			
			if(!subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
				jsonObj.put("Error", "Not authorized");
				mv.addObject("object", jsonObj.toString() );
				return mv;
			}
			int total = 0;
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			// mode must be "add" or "replace", compared without case, so "ADD" is accepted and
			// "merge" is rejected.
			String mode = ParameterManager.getMode(request);
			String source = ParameterManager.getSource(request);
			String sourceToDelete = ParameterManager.getSourceToDelete(request);
			if(! StringUtils.equalsIgnoreCase(mode, "add") && ! StringUtils.equalsIgnoreCase(mode, "replace")) {
				jsonObj.put("Error", "Invalid parameters");
				mv.addObject("object", jsonObj.toString() );
				return mv;
			}

			//TODO: Support multiple collections?
			List<MediaCollection> collections =  new ArrayList<MediaCollection>();
			// Without a collection parameter the empty list is passed to the importer.
			if(ParameterManager.getLimitCollections(request) != null && ParameterManager.getLimitCollections(request).length() > 0) {
				collections = MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(), ParameterManager.getLimitCollections(request));
			}
			// The importer bean is configured through setters just before importAnnotations runs,
			// so these settings apply to this call. Without an importer the reply reports 0.
			if(annotationImporter != null) {
				annotationImporter.setLc(collections);
				annotationImporter.setSource(source);
				annotationImporter.setUser(user);
				if(StringUtils.equalsIgnoreCase(mode, "add")) {
					annotationImporter.setReplace(false);
				} else {
					annotationImporter.setReplace(true);
				}
				// A blank value is passed as null; for example, "  " becomes null.
				annotationImporter.setSourceToDelete(StringUtils.isNotBlank(sourceToDelete) ? sourceToDelete : null);
				total = annotationImporter.importAnnotations();
				// Purged after the import so IIIF reads do not serve annotation data cached before
				// it.
				iiifService.purgeCaches();
			}

			jsonObj.put("Number of annotations indexed", total);
			mv.addObject("object", jsonObj.toString() );
			return mv;
	}
	
	
	@RequestMapping({"/annotation/reindex"})
	public ModelAndView reindexAnnotations(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mv = new ModelAndView(new SimpleJsonView());
		String mediaId = ParameterManager.getMediaId(request);
		
		JSONObject jsonObj = new JSONObject();
		Media media = null;
		//media of the DEFAULT collection is not loaded
		if(!"DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
			try { 
				media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
			} catch (org.springframework.dao.DataAccessException de) {
				// A data-access failure is logged and treated like missing media.
				logger.error("Unable to load media", de);
			}
		}
		
		if(media== null) {
			jsonObj.put("Error", "Unable to find media");
			mv.addObject("object", jsonObj.toString());
			return mv;
		}
		// The user check comes after the media check, so an unknown media id gets the error JSON
		// even without a session user.
		User user = SessionManager.getUser(request);
		if(user == null) {
			throw new AuthenticationFailureException("Error: access is denied to reindex annotations.");
		}
		// Order matters: the media's entries are removed from Solr and the caches purged before
		// the annotations are reread and saved one by one, so the reported count equals the number
		// saved again.
		insight.deleteAnnotationsByMediaIdFromSolr(mediaId);
		iiifService.purgeCaches();
		// Passes group id -1, the default the fetch endpoints use when no group is given, with the
		// range 0 to 1000000, so one call returns the media's annotations.
		List<Annotation> annotations = insight.getAnnotations(mediaId, -1, user, 0, 1000000);
		
		int count = 0;
		if(annotations != null) {
			for(Annotation annot:annotations) {
				insight.saveAnnotation(annot, user, false, false);
				count ++;
			}
		}
		// The parent document is refreshed once, after all saves.
		insight.updateAnnotationParentDoc(mediaId);
		jsonObj.put("Number of annotations indexed", count);
		mv.addObject("object", jsonObj.toString());
		return mv;
	}

	/**
	 * @param actionTakeView the actionTakeView to set
	 */
	public void setActionTakeView(String actionTakeView) {
		this.actionTakeView = actionTakeView;
	}


	//sets the mode user wants annotations to be viewed/edited with
	@RequestMapping(value={"/annotation/mode"})
	public ModelAndView handleSetAnnotationEditMode(HttpServletRequest request, HttpServletResponse response){
		// Stores the requested flag in the session, then reports the setting the session gives
		// back for the collection rather than the raw request value.
		boolean isCollectionLevel = ParameterManager.getCollectionLevelAnnotEdit(request);
		String collectionId = ParameterManager.getLimitCollections(request);
		SessionManager.setCollectionLevelAnnotEdit(request, isCollectionLevel);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("isCollectionLevelAnnotEdit", String.valueOf(SessionManager.isCollectionLevelAnnotEdit(request, collectionId)));
		String altTag = WebMessageManager.getMessage(MessageManager.MessageKeys.PRIVATE_ANNOTATION_EDIT, request);
		// The title switches from the private-edit message to the collection-level message only
		// when the effective setting is collection level.
		if(SessionManager.isCollectionLevelAnnotEdit(request, collectionId)) {
			altTag = WebMessageManager.getMessage(MessageManager.MessageKeys.COLLECTION_LEVEL_ANNOTATION_EDIT, request);
		}
		data.put("title", altTag);
		SimpleJsonView view = new SimpleJsonView();
		view.renderJson(data, request, response);
		return null;
	}
	
	//////////////////Private Methods
	private List<Annotation> getAnnotations(HttpServletRequest request) throws AuthenticationFailureException {
		//TODO: fix this to use the IIIF service isntead
		String mid = ParameterManager.getMediaId(request);
		// The group id defaults to -1 when the request has none.
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		User user = SessionManager.getUser(request);
		log.debug("getAnnotations(..): mid = " + mid + ", mgid = " + mgid);
		return insight.getAnnotations(mid, mgid,user);
	}

	private int getAnnotationCount(HttpServletRequest request) {
		//TODO: fix this to use the IIIF service isntead
		String mid = ParameterManager.getMediaId(request);
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		User user = SessionManager.getUser(request);
		return insight.getAnnotationCount(mid, mgid,user);
	}
	
	private List<Annotation> getLegacyAnnotations(HttpServletRequest request) throws AuthenticationFailureException {
		//TODO: fix this to use the IIIF service isntead
		String mid = ParameterManager.getMediaId(request);
		return insight.getLegacyAnnotations(mid);
	}
	
	
	private int getLegacyAnnotationCount(HttpServletRequest request) throws AuthenticationFailureException {
		//TODO: fix this to use the IIIF service isntead
		String mid = ParameterManager.getMediaId(request);
		// Counts by loading the full legacy list and taking its size.
		List<Annotation> annotations = insight.getLegacyAnnotations(mid);
		return annotations.size();
	}
	
	private Annotation getAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
		int annotationId = ParameterManager.getAnnotationId(request);
		// Looks up the request's annotation id as the session user.
		User user = SessionManager.getUser(request);
		return insight.getAnnotation(annotationId, user);
	}
	
	//TODO: fix this method to not use session
	private void saveAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
		 Subject subject = SecurityUtils.getSubject();
		String mid = ParameterManager.getMediaId(request);
		int annotationId = ParameterManager.getAnnotationId(request);
		int xpos = ParameterManager.getXPos(request);
		int ypos = ParameterManager.getYPos(request);
		int imgWidth = ParameterManager.getImgWidth(request);
		int imgHeight = ParameterManager.getImgHeight(request);
		String annotation = ParameterManager.getAnnotation(request);
		String color = ParameterManager.getColor(request);
		// The group id defaults to 0 here, not -1 as on the fetch path, and 0 marks a
		// collection-level annotation in the checks below.
		int mgid = ParameterManager.getMediaGroupId(request, 0);
		User user = SessionManager.getUser(request);
		
		//First pull the annotation
		Annotation existing = insight.getAnnotation(annotationId, user);
		// A missing user and a missing annotation fail alike as access denied, so a bad id looks
		// the same as missing rights.
		if(user == null || existing == null) {
			throw new AuthenticationFailureException("Error: access is denied to edit this annotation.");
		}
		
		//media id can change
		if(mid != null) {
			existing.setMediaId(mid);
		}

		//an unowned annotation is claimed by the user; a super admin always takes it over
		if((user != null && existing.getUserId() <= 0) || subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
			existing.setUserId(user.getId());
		}

		//only the owner can change the text, unless it is a collection level annotation
		if(existing.getUserId() == user.getId() || mgid == 0) {
			existing.setAnnotation(annotation);
		}
		// Position, size, group and color apply whatever the owner. For example, user 7 editing a
		// group 5 annotation owned by user 9 keeps the old text but gets the new region and color,
		// subject to the validation below.
		existing.setImgHeight(imgHeight);
		existing.setImgWidth(imgWidth);
		existing.setxPos(xpos);
		existing.setyPos(ypos);
		existing.setMgid(mgid);
		existing.setColor(color);

		// Validation runs after the fields change, so its group and collection checks see the new
		// group id and media id.
		existing = validateAnnotationForEditing(user, existing);
		
		//TO DO: TEST CASE: PROVIDE MG BUT NOT CONTAINER GROUPID
		if(mgid > 0 && !isMediaInGroup(request)) {
			//TODO: create user group if not present?
			MediaGroup group = insight.getMediaGroup(mgid, user);
			//make sure the group is validate that the user can add items to the group
			group = validateUserGroupForEditing(user, group);
			// Only the group's owner passes validateUserGroupForEditing, so a group owned by
			// someone else throws before anything is saved.
			insight.addMediaToGroup(group.getId(), mid, user);
		}
		//saves the annotation
		int aid = insight.saveAnnotation(existing, user);
		// The first save returns the id that the IIIF URIs below embed.
		existing.setId(aid);
		
		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request)+ "/iiif/";
		// For a context value "X", media "M1" and id 42, the annotation URI is
		// "X/iiif/M1/annotation/42" and the canvas URI is "X/iiif/m/M1/canvas/c1".
		existing.setAnnotationUri(iiifBaseUrl + existing.getMediaId()+"/annotation/"+ aid);
		if(mgid > 0) {
			existing.setCollectionUri(iiifBaseUrl +"collection/g/" + mgid);
		}
		existing.setCanvasUri(iiifBaseUrl+ "m/" + existing.getMediaId() + "/canvas/c1");
		
		//Slim annotation update
		insight.saveAnnotation(existing, user);
		// Purged after the second save so later IIIF reads do not serve annotation data cached
		// before this edit.
		iiifService.purgeCaches();
	}

	/**
	 * Reads the same parameters as saveAnnotation, with the group id defaulting to 0, and passes 0
	 * frame sizes, null selector and coordinates, and score -1, which the core method leaves
	 * unset.
	 */
	private Annotation addAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
		//TODO: fix this to only use a pointer to the session id instead of the actual id
		String mid = ParameterManager.getMediaId(request);
		int xpos = ParameterManager.getXPos(request);
		int ypos = ParameterManager.getYPos(request);
		int imgWidth = ParameterManager.getImgWidth(request);
		int imgHeight = ParameterManager.getImgHeight(request);
		String annotation = ParameterManager.getAnnotation(request);
		String color = ParameterManager.getColor(request);
		int mgid = ParameterManager.getMediaGroupId(request, 0);
		User user = SessionManager.getUser(request);
		String iiifBaseUrl = ParameterManager.getWebAppServletContext(request)+ "/iiif/";
		return addAnnotation(mid, xpos, ypos, imgWidth, imgHeight, 0, 0, annotation, color, mgid, isMediaInGroup(request), null, null, -1, iiifBaseUrl, user);
	}
	
	/**
	 * Builds, validates, saves, adds URIs and saves again. Both the request path and the XML
	 * run-as path end here.
	 */
	private Annotation addAnnotation(String mid, int xpos, int ypos, int imgWidth, int imgHeight, int fWidth, int fHeight,  String annotation, String color,
									 int mgid, boolean mediaInGroup, String selector, String geoCoord, double score, String iiifBaseUrl, User user ) throws AuthenticationFailureException {
		Annotation created = new Annotation();
		if(mid != null) {
			created.setMediaId(mid);
		}
		if(user != null) {
			created.setUserId(user.getId());
		}
		created.setImgHeight(imgHeight);
		created.setImgWidth(imgWidth);
		created.setxPos(xpos);
		created.setyPos(ypos);
		created.setAnnotation(annotation);
						
		created.setMgid(mgid);
		
		created.setColor(color);
		// Frame sizes of zero or less, such as the 0 passed by addAnnotation(request), leave the
		// Annotation's own values.
		if(fWidth > 0) {
			created.setfWidth(fWidth);
		}
		if(fHeight > 0) {
			created.setfHeight(fHeight);
		}
		if(selector != null) {
			created.setSelector(selector);
		}
		
		if(geoCoord != null) {
			created.setCoordinates(geoCoord);
		}
		
		// -1 means no score; 0 is a real score and is stored.
		if(score >= 0) {
			created.setScore(score);
		}
		 
		// A null user fails validation here, so requests without a session user cannot create
		// annotations.
		created = validateAnnotationForEditing(user, created);
		
		// With a positive group id and media not yet in the group, the media is added to the
		// user's own group before saving.
		if(mgid > 0 && !mediaInGroup) {
			//TODO: create user group if not present?
			MediaGroup group = insight.getMediaGroup(mgid, user);
			//make sure the group is validate that the user can add items to the group
			group = validateUserGroupForEditing(user, group);
			insight.addMediaToGroup(group.getId(), mid, user);
		}
		//saves the annotation
		int aid = insight.saveAnnotation(created, user);
		// The id from the first save is needed for the annotation URI below.
		created.setId(aid);
		
		created.setAnnotationUri(iiifBaseUrl + created.getMediaId()+"/annotation/"+ aid);
		if(mgid > 0) {
			created.setCollectionUri(iiifBaseUrl +"collection/g/" + mgid);
		}
		created.setCanvasUri(iiifBaseUrl+ "m/" + mid + "/canvas/c1");
		
		//Slim annotation update
		insight.saveAnnotation(created, user);
		iiifService.purgeCaches();
		return created;
	}
	
	/**
	 * Deletes the request's annotation after checking edit rights. When it is not found nothing is
	 * deleted, but the caches are still purged.
	 */
	private void removeAnnotation(HttpServletRequest request) throws AuthenticationFailureException {
		User user = SessionManager.getUser(request);
		
		Annotation toRemove = getAnnotation(request);
		if(toRemove != null) {
			// The return value is not needed: validation either returns the same annotation or
			// throws, which stops the delete.
			validateAnnotationForEditing(user, toRemove);
			insight.deleteAnnotation(toRemove);
		}
		iiifService.purgeCaches();
		
	}
	
	/**
	 * True only when the group found for the request's group id (default -1) lists the request's
	 * media id; a missing group or an empty or null list gives false.
	 */
	private boolean isMediaInGroup(HttpServletRequest request) throws AuthenticationFailureException {
		User user = SessionManager.getUser(request);
		MediaGroup group = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
		if(group == null) {
			return false;
		}
		String mid = ParameterManager.getMediaId(request);
		List mediaIds = group.getMediaIds();
		if(mediaIds != null && mediaIds.size() > 0 && mediaIds.contains(mid)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the group's owner passes; for example, a group with user id 9 rejects user 7, and a
	 * null user or group is rejected too.
	 */
	private MediaGroup validateUserGroupForEditing(User user, MediaGroup group) throws AuthenticationFailureException {
		if(user == null || group == null || group.getUserId() != user.getId()) {
			throw new AuthenticationFailureException("Error: access is denied to edit this group.");
		}
		return group;
	}
	
	
	/**
	 * Checks edit rights against the Shiro subject bound to the current thread, so it must run on
	 * the request thread. Checks run in order: null inputs fail, a super admin passes, then
	 * ownership, collection permission and per-collection enablement.
	 */
	public static Annotation validateAnnotationForEditing(User user, Annotation annot ) throws AuthenticationFailureException {
		 Subject subject = SecurityUtils.getSubject();
			
		if(user == null || annot == null) {
			throw new AuthenticationFailureException("Error: access is denied to edit this annotation.");
		}
		// Check to see if we are an admin first
		try{
			System.out.println("isAuthenticated? "+subject.isAuthenticated());
			if(subject.hasRole(PermissionManager.getRoleSuperAdmin())) {
				return annot;
			}
		}
		catch(Exception e) {
			// A failing role lookup is printed and treated as not super admin, so the checks below
			// still run.
			e.printStackTrace();
		}
		
		// Someone else's annotation is rejected only when its group id is -1; group and
		// collection-level annotations go on to the later checks.
		if((user != null &&  annot !=null)  && annot.getUserId() > 0 && annot.getUserId() != user.getId() && annot.getMgid() == -1) {
			throw new AuthenticationFailureException("Error: access is denied to edit this annotation.");
		}
		// Holding the "collectionannotation:" permission for the media's collection lets
		// collection-level annotations (group id 0) through at once.
		if(subject.isPermitted("collectionannotation:"+InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId())) && annot.getMgid() == 0) {
			return annot;
		}
		
		//Check if annotations are enabled for the collection
		if(annot !=null && annot.getMgid() == 0) {
			ArrayList<Boolean> annotationEnabled =  user.getCredentials().getAnnotationEnabled();
			
			ArrayList<String> authorizedCollectionIds = user.getCredentials().getAuthorizedCollectionIds();
			String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId());
			// annotationEnabled is read as a list parallel to authorizedCollectionIds, indexed by
			// the collection's position.
			int collectionIndex = authorizedCollectionIds != null ? authorizedCollectionIds.indexOf(collectionId) : -1;
			// For example, with authorized ["A","B"] and enabled [true,false], a media in B hits
			// index 1 and is denied, and one in C gives index -1 and is denied. If either list is
			// null, the check is skipped and the annotation passes.
			if(annotationEnabled != null && authorizedCollectionIds != null && collectionId != null && (collectionIndex < 0 || ! annotationEnabled.get(collectionIndex))  ) {
				throw new AuthenticationFailureException("Error: access is denied to edit this collection annotation.");
			}
		}
		return annot;
	}

	/**
	 * @param iiifService the iiifService to set
	 */
	public void setIiifService(IiifService iiifService) {
		this.iiifService = iiifService;
	}

	/**
	 * @param annotationImporter the annotationImporter to set
	 */
	public void setAnnotationImporter(AnnotationImporter annotationImporter) {
		this.annotationImporter = annotationImporter;
	}
}
