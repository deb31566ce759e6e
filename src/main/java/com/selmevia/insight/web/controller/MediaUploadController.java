/*
 * Serves the My Media pages and JSON endpoints. A signed-in user with upload rights gets an upload
 * ticket: the editor library first creates a batch, then the media processor registers the ticket,
 * and the processor calls handleMyMediaUpload for each file it receives. handleMyMediaUpload adds
 * the media id from the editor's answer to the ticket, and handleGetUploadedMedia hands that list
 * back to the ticket's owner. Listing and copying go through InsightFacade, while edits and
 * removals are form-encoded POSTs to the editor library, sent in chunks of 1000 ids. Replies from
 * these services are read either as plain UTF-8 text or as a serialized string.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager.MessageKeys;
import com.selmevia.insight.core.domain.ActionResponse.Status;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.media.upload.UploadTicket;
import com.selmevia.insight.web.MediaUploadTicketManager;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.controller.MyMediaEditorRequest.Edit;
import com.selmevia.insight.web.service.EditorLibraryUrls;
import com.selmevia.insight.web.servlet.view.JsonView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MediaUploadController extends BaseController {

	private static final String mediaEditView = "mediaEditView";
	private static final String manageMyMediaView = "manageMyMediaView";

	/**
	 * If several JsonView beans exist, Spring picks one by matching this field's name, so renaming
	 * any of these three fields can change which view is injected.
	 */
	@Autowired
    private JsonView getMediaUploadTicketView;
	
	@Autowired
    private JsonView updateMediaView;
	
	@Autowired
    private JsonView getUploadedMediaView;
	
	private static final String accessErrorView = "accessErrorView";
	
	private static final String mediaUploadView = "mediaUploadView";
	private static final String mediaUploadNoFlashView = "mediaUploadNoFlashView";
	
	@Autowired
	private InsightFacade insight;
	
	@Autowired
	private EditorLibraryUrls editorLibraryUrls;
	
	/**
	 * Sent to the media processor as the ticket's duration and also turned into milliseconds for
	 * the local ticket, so both sides expire together.
	 */
	private final int mediaUploadDuration = 10; //minutes
	
	/**
	 * Both URL fields are rewritten on every ticket request from the request's messages and
	 * servlet context, then read by getRegisterTicketParams and the private getMediaUploadTicket
	 * while the same lock is held.
	 */
	private String mediaProcessorUrl = "";
	// where the media processor hands each upload (the ticket's lunaUrl): handleMyMediaUpload
	private String lunaUploadUrl = "";
	/**
	 * The empty default means that when the property is absent or blank, the register call is sent
	 * without the service-token header.
	 */
	@Value("${mediaProcessor.registerSecret:}")
	private String mediaProcessorRegisterSecret;

	/**
	 * Starts as the literal "" and is filled from the messages on the first "remove" action;
	 * deleteUploadedMediaFiles posts to it.
	 */
	private String mediaManagerUrl = "";
	/**
	 * Upper bound on the mediaCount form field; with the inclusive loop in handleUpdateMyMedia, at
	 * most 10,001 rows are read.
	 */
	private static final int MAX_MEDIA_FORM_ROWS = 10000;
	
	/**
	 * Always answers with a JSON SimpleActionResponse. On success its status is SUCCESS and its
	 * message is the ticket id; missing rights, a null ticket or any exception leave the default
	 * FAILED response, and the exception is only logged.
	 */
	@RequestMapping("/myMedia/uploadTicket")
	public ModelAndView getMediaUploadTicket (HttpServletRequest request, HttpServletResponse response) throws ServletException {
		ModelAndView mv = new ModelAndView(getMediaUploadTicketView);
		
		String mediaUploadTicketId = null;
		
		SimpleActionResponse theResponse = new SimpleActionResponse("My media upload tkt failed", Status.FAILED);

		try{
			User u = (User) SessionManager.getAuthenticatedEntity(request);
			
			if (u != null && SessionManager.getCredentials(request).isUploadAllowed() 
					&& StringUtils.isNotEmpty(SessionManager.getCredentials(request).getSupportedUploadFormats()) ) {
				
				// The URL fields are shared by every request to this controller. Holding the lock
				// from setting them until registration ends stops another request from replacing
				// them halfway, but it also means ticket requests reach the remote services one at
				// a time.
				synchronized (this) {
					this.mediaProcessorUrl = WebMessageManager.getMessage(MessageKeys.MEDIAPROCESSOR_BASE_URL, request).concat("/processMedia");
					this.lunaUploadUrl = ParameterManager.getWebAppServletContext(request) + "/service/myMediaUpload";

					// Formats are lowercased before being sent, the same way loadMediaUpload
					// lowercases them for the page.
					mediaUploadTicketId = this.getMediaUploadTicket(u.getId(), SessionManager.getCredentials(request).getSupportedUploadFormats().toLowerCase());
				}

				
				log.info("MediaUploadTicketId = " + mediaUploadTicketId);
				if( mediaUploadTicketId != null ){
					// Registers the ticket locally so handleGetUploadedMedia can check who owns
					// it. mediaUploadDuration*60*1000L is 600,000 ms, the same ten minutes that
					// are sent to the processor.
					MediaUploadTicketManager.addUploadTicket(mediaUploadTicketId, u.getId(),
																		mediaUploadDuration*60*1000L, null);
					
					theResponse.setStatus(Status.SUCCESS);
					theResponse.setMessage(mediaUploadTicketId);
				}
			}

		}
		catch(DataAccessException e){
			log.error("getMediaUploadTicket", e);	
		}
		catch(Exception e){
			log.error("getMediaUploadTicket", e);
		}
		
		mv.addObject("recurse", 0);
		mv.addObject("object", theResponse);
		return mv;
	}
	
	/**
	 * Returns null without contacting the media processor unless createBatch's answer has both
	 * batchId and collectionId. Any exception on the way, including createBatch's own, is logged
	 * and also turned into null.
	 */
	private String getMediaUploadTicket (long userId, String supportedUploadFormats) {
		String ticketId = null;
		try {
			JSONObject batchResponse = createBatch(userId);
				if( batchResponse != null && batchResponse.has("batchId")  &&  batchResponse.has("collectionId") ) {
						String batchId = batchResponse.getString("batchId");
						String collectionId = batchResponse.getString("collectionId");
							String ticketParams = getRegisterTicketParams(mediaUploadDuration, 
										String.valueOf(userId), batchId, collectionId, supportedUploadFormats);
							
							// The same encoded parameters travel twice: in the query string after
							// cmd=register and, further down, as the request body.
							String finalUrl = mediaProcessorUrl + "?cmd=register&" + ticketParams;
							
							log.debug("final media processor getTicketurl = --" + finalUrl + "--");
							System.out.println("final media processor getTicketurl = --" + finalUrl + "--");
							
							URL destUrl = new URL (finalUrl);
							URLConnection theUrlConnection = destUrl.openConnection();
							// Once the output stream is opened with doOutput set, an HTTP
							// URLConnection sends a POST instead of a GET.
							theUrlConnection.setDoOutput(true);
							theUrlConnection.setDoInput(true);
							theUrlConnection.setUseCaches (false);
							theUrlConnection.setRequestProperty ("Content-Language", "en-US"); 
							// The token is trimmed, so surrounding whitespace in the configured
							// value is never sent.
							if (StringUtils.isNotBlank(mediaProcessorRegisterSecret)) {
								theUrlConnection.setRequestProperty ("X-Luna-Service-Token", mediaProcessorRegisterSecret.trim()); 
							}
							DataOutputStream wr = new DataOutputStream (theUrlConnection.getOutputStream ());
							
							
							try {
								wr.writeBytes(ticketParams);
								wr.flush ();
							} finally {
								wr.close ();
							}
				
							InputStream is = theUrlConnection.getInputStream();
							try {
								// The whole reply body is taken as the ticket id. An empty body
								// gives "" rather than null, so the caller registers and returns
								// an empty ticket id.
								ticketId = readUtf8OrSerializedString(is);
								System.out.println("result: " + ticketId);
							} finally {
								is.close();
							}
				}
		}
		catch(Exception exc) {
			exc.printStackTrace();
			log.error("getMediaUploadTicket",exc);
			ticketId = null;
		}
		
		return ticketId;
	}
	
	/**
	 * Every value is UTF-8 URL-encoded and every pair, including the first, starts with '&', e.g.
	 * "&duration=10&userId=42&batchId=…". lunaUrl is this servlet's "/service/myMediaUpload", which
	 * passes each upload on to the editor library's "/myMediaUpload".
	 */
	private String getRegisterTicketParams(int duration, String userId, String batchId, 
											String collectionId, String supportedUploadFormats) throws IOException {
		
		
		// If encoding fails, the pairs appended up to that point are still returned; the error is
		// only logged.
		StringBuffer sb = new StringBuffer();
		
		try {	
			sb.append("&duration=" + URLEncoder.encode(String.valueOf(duration),"UTF-8"));
			sb.append("&userId=" + URLEncoder.encode(userId,"UTF-8"));
			sb.append("&batchId=" + URLEncoder.encode(batchId,"UTF-8"));
			
			// lunaUploadUrl is the value set just before under the lock in the public
			// getMediaUploadTicket.
			sb.append("&lunaUrl=" + URLEncoder.encode(lunaUploadUrl,"UTF-8") );
			sb.append("&collectionId=" + URLEncoder.encode(collectionId,"UTF-8"));
			sb.append("&supportedFormats=" + URLEncoder.encode(supportedUploadFormats,"UTF-8")  );
							
			log.info("registration ticket param = " + sb.toString());
	
			
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			log.error("getRegisterTicketParams:",e);
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Picks the view from rights and the flash parameter. Without upload rights or with no
	 * formats, the access-error view is shown with the message; if flash is "0", the no-flash
	 * upload view is used; otherwise the standard upload view.
	 */
	@RequestMapping("/myMedia/uploadMedia")
	public ModelAndView loadMediaUpload (HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		ModelAndView mv = null;
		if ( SessionManager.getCredentials(request).isUploadAllowed() 
				&& StringUtils.isNotEmpty(SessionManager.getCredentials(request).getSupportedUploadFormats()) ) {
			
			mv = new ModelAndView(mediaUploadView);
			// StringUtils.split drops empty tokens: "JPG;;png" becomes ["jpg", "png"].
			String[] supportedMediaFormats = StringUtils.split(SessionManager.getCredentials(request).getSupportedUploadFormats().toLowerCase(), ";");
			
			
			String showFlash = request.getParameter("flash");
			if(showFlash != null && showFlash.equals("0")){
				mv = new ModelAndView(mediaUploadNoFlashView);
			}			
			
				// Added after the view is chosen, so both upload views receive the same model.
				mv.addObject("hideShareThisLink", true);
				mv.addObject("supportedMediaFormats", supportedMediaFormats);
		}
		else {
			mv = new ModelAndView(accessErrorView);
			mv.addObject("error", WebMessageManager.getMessage(MessageKeys.MYMEDIA_ACCESS_ERROR, request));
		}
		return mv;
	}
	
	/**
	 * The edit action returns the edit page straight away. After copyTo, remove or an unknown
	 * action, the manage page is rebuilt from fresh facade queries, so it shows the state after
	 * the action.
	 */
	@RequestMapping("/myMedia/manage")
	public ModelAndView handleManageMyMedia (HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = SessionManager.getUser(request);		
		
		String actionType = request.getParameter("actionType");
		        
        String alert = null;
        ModelAndView mv;
        
		if (user != null && SessionManager.getCredentials(request).isUploadAllowed()) { 
        
	        if(actionType != null) {
	        	if(actionType.equals("copyTo")) {

					ArrayList<String> selectedMediaIds = null;
					if(request.getParameterValues("selectedMedia") != null)
						selectedMediaIds = new ArrayList<String>(Arrays.asList(request.getParameterValues("selectedMedia")));

					if(selectedMediaIds != null) {
						// -1 is passed as the default group id when the parameter cannot be read.
						int targetGroup = ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1);
						insight.addMediaToGroup(selectedMediaIds, targetGroup, user, editorLibraryUrls.getCoreLibraryBaseUrl());
					}
					
					// The alert key is set even when nothing was selected and no copy took place.
					alert = "mediaGroups.manage.copyToAlert";
				
	        	} else if (actionType.equals("remove")) {
	        		// Compares against the initial literal by reference, so only the first remove
	        		// loads the URL from the messages; later removes keep that value.
	        		if (mediaManagerUrl == "") {
	        			mediaManagerUrl  = WebMessageManager.getMessage(MessageKeys.MYMEDIA_MANAGER_URL, request);
	        		}
	        		
	        		List<String> selectedMediaIds = new ArrayList<String>();
	        		if(request.getParameterValues("selectedMedia") != null){
	        			selectedMediaIds = new ArrayList<String>(Arrays.asList(request.getParameterValues("selectedMedia")));
	        		}
	        		// A failed delete, including an invalid media id, is logged by exception class
	        		// only, and the manage page still renders as if nothing happened.
	        		try {
	        			sendInscribeDeleteRequest(selectedMediaIds, user.getId());
	        		} catch (Exception e) {
	        			log.error("My Media delete failed: "
	        					+ e.getClass().getSimpleName());
	        		}
	        	} else if (actionType.equals("edit")) {
	        		return handleShowMyMediaUpdate(request, response);
	        	}
	        }
			
			mv = new ModelAndView(manageMyMediaView);
			mv.addObject("myMediaGroups", insight.getMediaGroups(user));
			
			if(alert != null)
				mv.addObject("alert", alert);
			
			List<MediaResult> results = new ArrayList<MediaResult>();
			results.addAll(insight.getExternalMediaByUser(user.getId(), editorLibraryUrls.getCoreLibraryBaseUrl(), -1, 0));			
			mv.addObject("media",results);
			mv.addObject("hideShareThisLink", true);
		} else {
			mv = new ModelAndView(accessErrorView);
			mv.addObject("error", WebMessageManager.getMessage(MessageKeys.MYMEDIA_ACCESS_ERROR, request));
		}
		return mv;
	}

	/**
	 * Reads form rows mediaId0..mediaIdN, where N is mediaCount. Rows with an empty mediaId are
	 * skipped. 400 means a bad form, 403 means no rights, and an editor failure maps to 400, 403
	 * or 502. The JSON body stays FAILED unless every chunk succeeds.
	 */
	@RequestMapping(value="/myMedia/update",method=RequestMethod.POST)
	public ModelAndView handleUpdateMyMedia (HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ModelAndView mv = new ModelAndView(updateMediaView);
		User user = SessionManager.getUser(request);
		SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(MessageKeys.MYMEDIA_UPDATED_FAILED, request), Status.FAILED);
		try{
			if (user != null
	                && SessionManager.getCredentials(request).isUploadAllowed()) {
	            int i=0;
	            // A missing or non-numeric mediaCount throws NumberFormatException, a subclass of
	            // IllegalArgumentException, so it also ends as 400.
	            int totalMediaFiles = Integer.parseInt(request.getParameter("mediaCount"));
	            if (totalMediaFiles < 0 || totalMediaFiles > MAX_MEDIA_FORM_ROWS)
	                throw new IllegalArgumentException("Invalid media count");

	            List<Edit> edits = new ArrayList<>();
	            // The bound is inclusive: mediaCount=2 reads rows 0, 1 and 2.
	            for (; i <= totalMediaFiles; i++) {
	                String mediaId = request.getParameter("mediaId"+i);
	                if (StringUtils.isNotEmpty(mediaId)) {
	                    // toEditorMediaId throws IllegalArgumentException for a malformed id,
	                    // which aborts the whole request with 400 before anything is sent.
	                    edits.add(new Edit(toEditorMediaId(mediaId),
	                            formText(request, "title" + i),
	                            formText(request, "description" + i),
	                            formText(request, "copyright" + i),
	                            formText(request, "tag" + i)));
	                } 
	            }
	            if (edits.isEmpty())
	                throw new IllegalArgumentException("No media to update");

	            // Chunks are posted in order and the first failure stops the loop, so chunks
	            // already sent stay applied even though the response reports failure.
	            for (List<Edit> chunk : MyMediaEditorRequest.chunk(edits, 1000)) {
	                sendInscribeUpdateRequest(user.getId(), chunk);
	            }
				theResponse.setStatus(Status.SUCCESS);
				theResponse.setMessage(WebMessageManager.getMessage(MessageKeys.MYMEDIA_UPDATED_SUCCESSFULLY, request));
			} else {
                // The JSON body still carries the default FAILED response.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
		}
        catch (IllegalArgumentException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            log.warn("Invalid My Media update request");
        }
        catch (EditorRequestException e) {
            // Only the editor's 403 and 400 are passed on unchanged; any other status, for example
            // 500 or 404, becomes 502.
            response.setStatus(e.statusCode == HttpServletResponse.SC_FORBIDDEN
                    ? HttpServletResponse.SC_FORBIDDEN
                    : e.statusCode == HttpServletResponse.SC_BAD_REQUEST
                    ? HttpServletResponse.SC_BAD_REQUEST
                    : HttpServletResponse.SC_BAD_GATEWAY);
            log.warn("Editor editMyMedia returned HTTP " + e.statusCode);
        }
        catch (Exception e) {
            // Covers network errors and timeouts from postEditorRequest. Only the class name is
            // logged, keeping form data and URLs out of the log.
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            log.error("My Media update failed: "
                    + e.getClass().getSimpleName());
        }
		
		mv.addObject("recurse", 0);
		mv.addObject("object", theResponse);
		return mv;
	}
	
	/**
	 * Also reached through handleManageMyMedia with actionType=edit. With no selectedMedia, the
	 * facade is given an empty id list.
	 */
	@RequestMapping("/myMedia/showEdit")
	public ModelAndView handleShowMyMediaUpdate (HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mv = null;
		User user = SessionManager.getUser(request);
	
		if (user != null && SessionManager.getCredentials(request).isUploadAllowed()) { 
			mv = new ModelAndView(mediaEditView);
			List<String> selectedMediaIds = new ArrayList<String>();
			if(request.getParameterValues("selectedMedia") != null)
				selectedMediaIds = new ArrayList<String>(Arrays.asList(request.getParameterValues("selectedMedia")));
	
			List<ExternalMedia> mediaList = insight.getExternalMediaDetails(selectedMediaIds, user.getId(), editorLibraryUrls.getCoreLibraryBaseUrl(), false);
			mv.addObject("media", mediaList);
			mv.addObject("recurse", 2);
			mv.addObject("hideShareThisLink", true);
		} else {
			mv = new ModelAndView(accessErrorView);
			mv.addObject("error", WebMessageManager.getMessage(MessageKeys.MYMEDIA_ACCESS_ERROR, request));
		}
		return mv;
	}	

	
	/**
	 * The id list is added only when the ticket exists and belongs to the session user; otherwise
	 * the view is returned without an object. Any exception is printed and also yields that empty
	 * view.
	 */
	@RequestMapping("/myMedia/getUploadedMediaList")
	public ModelAndView handleGetUploadedMedia (HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mv = new ModelAndView(getUploadedMediaView);
		
		User user = SessionManager.getUser(request);
		try {
			String ticketId = request.getParameter("ticketId");
			if(ticketId != null) {
				UploadTicket uploadTicket = MediaUploadTicketManager.getUploadTicket(ticketId);
				if( uploadTicket != null && uploadTicket.getUserId() == user.getId() ) {
					mv.addObject("object", uploadTicket.getMediaIds());
					mv.addObject("recurse", 1);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return mv;
	}

	/**
	 * The media processor's call for each file uploaded with a ticket: the upload is registered with
	 * the editor library, whose answer is passed back, and the media id it gives is added to the
	 * ticket. An unknown or expired ticket is refused with 403.
	 */
	@RequestMapping(value="/service/myMediaUpload", method=RequestMethod.POST)
	public void handleMyMediaUpload (HttpServletRequest request, HttpServletResponse response) throws Exception {
		// String.valueOf turns a missing parameter into the text "null", which is then looked up
		// like any other ticket id.
		UploadTicket uploadTicket = MediaUploadTicketManager.getUploadTicket(String.valueOf(request.getParameter("ticketId")));
		if (uploadTicket == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		StringBuilder body = new StringBuilder();
		// Every incoming parameter is re-encoded except userId, which is replaced by the ticket
		// owner's id below. The editor therefore always sees the user the ticket was issued to,
		// whatever the caller sent.
		for (String name : request.getParameterMap().keySet()) {
			if ("userId".equals(name)) {
				continue;
			}
			body.append('&').append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(formText(request, name), "UTF-8"));
		}
		body.append("&userId=").append(uploadTicket.getUserId());
		// substring(1) drops the leading '&': "&name=a&userId=42" becomes "name=a&userId=42". The
		// appended userId means the body is never empty.
		String answer = postEditorRequest("/myMediaUpload", body.substring(1));
		// The answer must be a JSON object with a mediaId. The id is stored on the ticket before
		// the answer is written back, so a later poll of getUploadedMediaList includes it.
		uploadTicket.addMediaId(new JSONObject(answer).get("mediaId").toString());
		response.setContentType("application/json");
		response.getWriter().write(answer);
	}

	/**
	 * Collects the non-blank URLs for sizes 0 to 8 and shortens each one that contains
	 * "mediafile=" to the value after it, up to the next '&'. For example,
	 * "v?mediafile=a/b.jpg&s=1" becomes "a/b.jpg". URLs without the marker are kept whole. The
	 * list is then posted with an empty security key.
	 */
	private boolean deleteMyMediaFiles(List<ExternalMedia> mediaList){
		List<String> mediaUrls = new ArrayList<String>();
		for(ExternalMedia media : mediaList ){
			if(StringUtils.isNotBlank(media.getUrlSize0())){ mediaUrls.add(media.getUrlSize0()); };
			if(StringUtils.isNotBlank(media.getUrlSize1())){ mediaUrls.add(media.getUrlSize1()); };
			if(StringUtils.isNotBlank(media.getUrlSize2())){ mediaUrls.add(media.getUrlSize2()); };
			if(StringUtils.isNotBlank(media.getUrlSize3())){ mediaUrls.add(media.getUrlSize3()); };
			if(StringUtils.isNotBlank(media.getUrlSize4())){ mediaUrls.add(media.getUrlSize4()); };
			if(StringUtils.isNotBlank(media.getUrlSize5())){ mediaUrls.add(media.getUrlSize5()); };
			if(StringUtils.isNotBlank(media.getUrlSize6())){ mediaUrls.add(media.getUrlSize6()); };
			if(StringUtils.isNotBlank(media.getUrlSize7())){ mediaUrls.add(media.getUrlSize7()); };
			if(StringUtils.isNotBlank(media.getUrlSize8())){ mediaUrls.add(media.getUrlSize8()); };		
		}
		
		
		for(int i = 0; i < mediaUrls.size(); i++){
			String fileUrl = mediaUrls.get(i);
			String urlSubstring = "mediafile=";
			if(fileUrl != null){
				int substringIndex = fileUrl.indexOf(urlSubstring);
				if(substringIndex > -1){
					String relativeUrl = fileUrl.substring(substringIndex+urlSubstring.length());
					substringIndex = relativeUrl.indexOf("&");
					if(substringIndex > -1){
						relativeUrl = relativeUrl.substring(0,substringIndex);
					}
					mediaUrls.set(i, relativeUrl);
				}
			}
		}
	
		return deleteUploadedMediaFiles(mediaUrls, "");
		
	}

	/**
	 * Sends one form POST listing every path as deletefile0, deletefile1 and so on, then
	 * mediasecuritykey. A null or empty list returns true with no request. The result is true only
	 * when the response stream opened; any exception gives false.
	 */
	@SuppressWarnings("deprecation")
	protected boolean deleteUploadedMediaFiles(List relativeUrls, String securityKey) {
		if(relativeUrls == null || relativeUrls.size() == 0) return true;
		
		StringBuffer streamSend = new StringBuffer("cmd=deletemedia");
		for (int i = 0; i < relativeUrls.size(); i++) {
			// The one-argument URLEncoder.encode uses the platform default charset, which is why
			// deprecation warnings are suppressed.
			streamSend.append("&deletefile"+i+"=" + URLEncoder.encode((String)relativeUrls.get(i)));
		}
		streamSend.append("&mediasecuritykey=" + URLEncoder.encode(securityKey));
		
			DataOutputStream postFormFile = null;
		try {	
			URL destUrl = new URL (mediaManagerUrl);
			HttpURLConnection theUrlConnection = 	(HttpURLConnection) destUrl.openConnection();
			theUrlConnection.setDoOutput(true);
			theUrlConnection.setDoInput(true);
			theUrlConnection.setUseCaches (false);
			theUrlConnection.setRequestMethod ("POST");
			
			theUrlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			log.debug("Before DataOutputStream");
			postFormFile = new DataOutputStream(theUrlConnection.getOutputStream());			
			
			// getBytes() also uses the platform default charset, matching the encoding above.
			postFormFile.write(streamSend.toString().getBytes());
			log.debug("Data Stream\n" + streamSend.toString());
			
			postFormFile.flush ();
			postFormFile.close ();
			// Opening the response stream makes the request happen, and for an HTTP error status
			// it throws, so an error status ends as false.
			InputStream responseFromDestUrl = theUrlConnection.getInputStream();
			responseFromDestUrl.close();
			log.debug("After https stream close");
			return true;
		}
		catch (Exception e)	{	
			log.error("Exception in deleteUploadedMediaFiles(): \n",e);
		}
		finally{
			// Reached after the stream is already closed on success; a second close that fails is
			// ignored.
			if(postFormFile != null){
				try{
				postFormFile.flush();
				postFormFile.close();
				}
				catch(Exception e){}
			}
		}
		
		return false;
	}
	
	/**
	 * Issues a GET to the editor's createBatch with the user id. The reply must be non-blank and
	 * start with '{' after trimming; otherwise the exception carries at most the first 120
	 * characters, so a 300-character HTML page shows only its first 120.
	 */
	private JSONObject createBatch (long userId)  throws Exception{
		JSONObject responseObject = null;
		try {
			 URL destUrl = new URL (editorLibraryUrls.getEditorLibraryUrl() + "/createBatch?userId=" + userId) ;
			 URLConnection theUrlConnection = destUrl.openConnection();
			 InputStream is = theUrlConnection.getInputStream();
			 String responseObjectStr = readUtf8OrSerializedString(is);
			 if (StringUtils.isBlank(responseObjectStr)) {
				 throw new IllegalStateException("Empty createBatch response");
			 }
			 String trimmedResponse = responseObjectStr.trim();
			 if (!trimmedResponse.startsWith("{")) {
				 String preview = trimmedResponse.substring(0, Math.min(trimmedResponse.length(), 120));
				 throw new IllegalStateException("createBatch returned non-JSON payload: " + preview);
			 }
			 responseObject = new JSONObject(trimmedResponse);
			 is.close();
		     return responseObject;
		 }
		catch(MalformedURLException exc) {
			exc.printStackTrace();
			log.error("getMediaUploadTicket",exc);
			throw exc;
		}
	}

	// Accepts either plain UTF-8 text or a Java-serialized String object
	private String readUtf8OrSerializedString(InputStream responseStream) throws IOException {
	    // The whole body is buffered in memory in reads of up to 4096 bytes before anything is
	    // decoded.
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    byte[] buffer = new byte[4096];
	    int count;
	    while ((count = responseStream.read(buffer)) != -1) {
	        output.write(buffer, 0, count);
	    }
	    byte[] bytes = output.toByteArray();
	    // 7 is the five checked header bytes plus the two-byte length that readUTF needs before it
	    // can read any text.
	    if (bytes.length >= 7
	            && (bytes[0] & 0xFF) == 0xAC
	            && (bytes[1] & 0xFF) == 0xED
	            && bytes[2] == 0x00
	            && bytes[3] == 0x05
	            && bytes[4] == 0x74) {
	        DataInputStream serializedString = new DataInputStream(new ByteArrayInputStream(bytes));
	        // readInt and readByte together skip exactly the five header bytes checked above.
	        serializedString.readInt();
	        serializedString.readByte();
	        // readUTF reads a two-byte length and then that many bytes of modified UTF-8; any
	        // bytes after the string are ignored.
	        return serializedString.readUTF();
	    }
	    // An empty stream decodes to "".
	    return new String(bytes, "UTF-8");
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * A null or empty list sends nothing. Every id is converted before the first POST, so an
	 * invalid id throws before any delete reaches the editor.
	 */
	private void sendInscribeDeleteRequest(List<String> mediaIdList,
			int userId) throws Exception {
		if (mediaIdList == null || mediaIdList.isEmpty())
		    return;
		List<String> normalizedIds = new ArrayList<>(mediaIdList.size());
		for (String mediaId : mediaIdList) {
		    normalizedIds.add(toEditorMediaId(mediaId));
		}
		for (List<String> chunk : MyMediaEditorRequest.chunk(normalizedIds, 1000)) {
		    postEditorRequest("/deleteMyMedia",
		            MyMediaEditorRequest.buildDeleteBody(userId, chunk));
		}
	}
	
	/**
	 * Every form value forwarded to the editor, in both the update and upload paths, passes
	 * through this conversion.
	 */
	private static String formText(HttpServletRequest request, String name) {
	    return MyMediaEditorRequest.containerDecodedToUtf8(
	            request.getParameter(name));
    }

	/**
	 * Ids that start with "DEFAULT~0~0" must have exactly that collection id and are replaced by
	 * their numeric media id; any other id, including null, goes to normalizeMediaId unchanged.
	 */
	private static String toEditorMediaId(String mediaId) {
	    if (mediaId != null && mediaId.startsWith("DEFAULT~0~0")) {
	        if (!"DEFAULT~0~0".equals(InsightCoreUtils
	                .getCollectionIdFromLunaMediaId(mediaId))) {
	            throw new IllegalArgumentException("Invalid Luna media ID");
	        }
	        mediaId = String.valueOf(InsightCoreUtils
	                .getMediaIdFromLunaMediaId(mediaId));
	    }
	    return MyMediaEditorRequest.normalizeMediaId(mediaId);
	}
	
	/**
	 * Each chunk from handleUpdateMyMedia becomes its own POST, so one failing chunk does not undo
	 * earlier ones.
	 */
	private void sendInscribeUpdateRequest(int userId, List<Edit> edits)
	        throws Exception {
        postEditorRequest("/editMyMedia",
                MyMediaEditorRequest.buildEditBody(userId, edits));
    }

	/**
	 * Any status other than 200 throws EditorRequestException carrying that code. Fixed-length
	 * streaming sends Content-Length from the UTF-8 byte count instead of buffering the body. The
	 * connection is disconnected on both success and failure. Returns the answer's body.
	 */
	private String postEditorRequest(String path, String body) throws IOException {
	    HttpURLConnection connection = (HttpURLConnection) new URL(
	            editorLibraryUrls.getEditorLibraryUrl() + path).openConnection();
	    try {
	        connection.setRequestMethod("POST");
	        connection.setDoOutput(true);
	        connection.setUseCaches(false);
	        // 10-second connect and 60-second read limits; exceeding either throws an IOException
	        // that callers report as 502 or log.
	        connection.setConnectTimeout(10000);
	        connection.setReadTimeout(60000);
	        connection.setRequestProperty("Content-Type",
	                "application/x-www-form-urlencoded; charset=UTF-8");
	        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
	        connection.setFixedLengthStreamingMode(bytes.length);
	        try (OutputStream output = connection.getOutputStream()) {
	            output.write(bytes);
	        }
	        // Reading the status code completes the exchange. Any non-200 status, 201 and 204
	        // included, is treated as failure.
	        int statusCode = connection.getResponseCode();
	        if (statusCode != HttpServletResponse.SC_OK) {
	            throw new EditorRequestException(statusCode);
	        }
	        return readUtf8OrSerializedString(connection.getInputStream());
	    }
	    finally {
	        connection.disconnect();
	    }
	}

	/**
	 * Extends IOException so postEditorRequest's throws clause covers it. handleUpdateMyMedia
	 * catches it before its general handler to read statusCode.
	 */
	private static final class EditorRequestException extends IOException {
	    private static final long serialVersionUID = 1L;
	    private final int statusCode;

	    private EditorRequestException(int statusCode) {
	        super("Editor returned HTTP " + statusCode);
	        this.statusCode = statusCode;
	    }
	}
}
