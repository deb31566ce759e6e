/*
 * Serves three request handlers for a single media item: the detail page, adding the item to a
 * user's group, and the export page. Each handler builds a ModelAndView whose view name comes from
 * one of the fields below. handleDetailView picks the view, marks the active search tab and hands
 * the model to populateModelAndView. That method loads the media, rewrites book reader URLs, works
 * out the maximum export resolution and adds the remaining model entries; a DataAccessException
 * escaping it becomes a redirect to login. handleExportDetailView can throttle large exports by
 * IP, user or session, then chooses one export URL bounded by the caller's collection limit. The
 * insight facade is shared by all handlers, and lunaLibraryUrl is filled by populateModelAndView
 * and later read by the export handler.
 */
package com.selmevia.insight.web.controller;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SharedLunaMedia;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.StructuredData;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.UserActivity;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationGroupResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.BookInfoManager;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriUtils;

/**
 * Multi Action controller for Media Detail View page.
 * 
 */

public class DetailViewController extends MultiActionController {

	/**
	 * Some code paths log through the inherited logger field of Spring's controller base class
	 * instead; both are commons-logging logs.
	 */
	protected Log log = LogFactory.getLog(getClass());
	/**
	 * Data and business facade used by every handler; it must be injected through setInsight
	 * before any request is served.
	 */
	private InsightFacade insight;
    /**
     * View names default to these literals and can be replaced through the setters;
     * accessErrorView is used whenever an export is refused or fails.
     */
    private String detailView = "detailView";
    private String detailViewSubmit = "detailViewSubmit";
	private String mediaExportView  = "mediaExportView";
	private String simpleView = "simpleView";
	private String fancyView  = "fancyView";
	private String accessErrorView  = "accessErrorView";
	/**
	 * Stays null until the first request reaches populateModelAndView, which builds it from that
	 * request and keeps it for every later request; the export handler passes it to
	 * getExternalMediaDetails.
	 */
	private String lunaLibraryUrl;
	
    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     *  Configure view name for Detail View.
     */
    public void setDetailView(String view) {
        this.detailView = view;
    }

    /**
     *  Configure view name for Detail View Submit request.
     */
    public void setDetailViewSubmit(String view) {
        this.detailViewSubmit = view;
    }

    /**
     * Configure view name for Media Export request.
     * @param mediaExportView
     */
	public void setMediaExportView(String mediaExportView) {
		this.mediaExportView = mediaExportView;
	}

	 /**
     * Serve Media Detail view request.
     * @throws ServletException
     * @throws IOException
     */
    public ModelAndView handleDetailView(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException {

        // Starts on the detail view; the widget checks below may swap it for the simple or fancy
        // view before the model is populated.
        ModelAndView mv =  new ModelAndView(detailView);


        // At most one of these three becomes "checked", so the page preselects a single search
        // mode; the rest stay empty strings.
        String fullTextSearchChecked = "";
        String dateRangeSearchChecked = "";
        String annotSearchChecked = "";
        String fullTextSearch = ParameterManager.getFullTextSearch(request);
        String dateRangeSearch = ParameterManager.getDateRangeSearch(request);
        String annotSearch = ParameterManager.getAnnotationSearch(request);

        // Precedence is annotation search, then full text, then date range. Each test matches a
        // request value against the ParamNames constant's string, so a request carrying both
        // annotation and full-text markers checks only annotation.
        if(ParameterManager.ParamNames.annotSearch.toString().equals(annotSearch)) {

            annotSearchChecked = "checked";

        } else if(ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {

            fullTextSearchChecked = "checked";

        } else if(ParameterManager.ParamNames.dateRangeSearch.toString().equals(dateRangeSearch)) {

            dateRangeSearchChecked = "checked";
        }

        
        // The widget views apply only together with a blank template; any other widgetFormat
        // value, or a missing one, keeps detailView.
        if(ParameterManager.isBlankTemplate(request) && request.getParameter("widgetFormat")!=null && 
        		request.getParameter("widgetFormat").equals("simple") ) {
			mv = new ModelAndView(simpleView);
		}
		if(ParameterManager.isBlankTemplate(request) && request.getParameter("widgetFormat")!=null && 
				request.getParameter("widgetFormat").equals("fancy") ) {
		    mv = new ModelAndView(fancyView);
		}
	
		log.debug(mv.getViewName());
		
		// Model entries are added into mv in place, so the view chosen above decides which page
		// renders them.
		try {
            populateModelAndView(request,response,mv);

        } catch(DataAccessException e) {
            // Builds the login URL from the context path, servlet path and the LOGIN_URL message.
            // getRequestURL excludes the query string, so the return URL keeps the page path but
            // drops the request's parameters.
            String loginUrl = request.getContextPath() + request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
            return new ModelAndView(new RedirectView(loginUrl + "?" + ParameterManager. ParamNames.returnUrl + "=" + request.getRequestURL()));

        }

        // These flags are added only after populateModelAndView succeeds; the redirect branch
        // returns before reaching them.
        mv.addObject("fullTextSearchChecked", fullTextSearchChecked);
        mv.addObject("dateRangeSearchChecked", dateRangeSearchChecked);
        mv.addObject("annotSearchChecked", annotSearchChecked);
        
        return mv;

    }


     /**
     * Adds a media to a user group.
     * It takes two parameters:
     * 1) the media group id
     * 2) 'mid' for Media id
     *
     * @param request The servlet request
     * @param response The servlet response
     * @return ModelAndView
     * @throws ServletException
     */

    public ModelAndView handleDetailViewSubmit(HttpServletRequest request, HttpServletResponse response)
         throws ServletException {

        // Replies through the detailViewSubmit view with a status object instead of a page.
        ModelAndView mv = new ModelAndView(detailViewSubmit);

		// The response starts as a failure and only a completed add switches it to SUCCESS, so
		// every early exit reports failure.
		SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request), ActionResponse.Status.FAILED);

        // The default of -1 marks a missing group id; group id 0 passes the check below, and a
        // missing media id blocks the add.
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        String mid = ParameterManager.getMediaId(request);
		
		if( mgid > -1 &&	mid != null){
            try {

                insight.addMediaToGroup(mgid, mid, SessionManager.getUser(request));
                // Runs only after addMediaToGroup returns without throwing, so the session marks
                // group mgid as modified only when the add went through.
                SessionManager.setMediaGroupModifed(request, mgid);

				theResponse.setStatus(ActionResponse.Status.SUCCESS);
				theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY, request));

            } catch (Exception ex) {
                // Any exception from the add, including one raised for an anonymous session, is
                // logged with the username or null and answered with the no-save message.
                log.error("Unable to add Media id=" + mid + " to Group id=" + mgid + " for Username=" +
                        (SessionManager.getUser(request) == null ? null : SessionManager.getUser(request).getUsername()) + ".");
				theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NOSAVE_TOGROUP, request));
                log.error(ex);
            }
		} else {
			// Missing or invalid parameters keep the generic failure message and never call the
			// facade.
			theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED, request));
        }

		// The whole status object is exposed to the view under the key "object".
		mv.addObject("object", theResponse);

		return mv;

    }


    /**
     * Resolves a single export URL for the requested media and size and hands it to the export
     * view, or returns accessErrorView with a message when the request is refused or lookup fails.
     * When the credentials do not allow export, the export view is returned with no model entries.
     */
    public ModelAndView handleExportDetailView(HttpServletRequest request, HttpServletResponse response)
    	throws Exception{

        ModelAndView mv =  new ModelAndView(this.mediaExportView);

        String mediaId = ParameterManager.getMediaId(request);
        // Both flags come from the application configuration. validateRequest turns on both the
        // session check and the rate limit, and validateByIP makes that limit key on the remote
        // address.
        Boolean validateRequest = Boolean.FALSE;
        Boolean validateByIP = Boolean.FALSE;
        
        ApplicationConfiguration acp = insight.getApplicationConfiguration();
        validateRequest = acp.isValidateRequestBeforeExport();
        validateByIP = acp.isValidateExportByIP();

        // A missing media id is thrown out of the handler rather than rendered as an error page.
        if (mediaId == null) {
            throw new AuthenticationFailureException("Error: access is denied to export this group.");
        }

        if(validateRequest) {
            // The servlet API reports the requested session id as invalid when the client sent
            // none or it has expired, so exports without a live session are refused while
            // validation is on.
            if(!request.isRequestedSessionIdValid()){

                log.info("Not a valid export request!");
                log.info("Session is valid: " + request.isRequestedSessionIdValid());
                log.info("Requester's IP address: " + request.getRemoteAddr());
                log.info("Requested URL: " + request.getRequestURI().toString() + "?" + request.getQueryString());

                mv =  new ModelAndView(this.accessErrorView);
                mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_VALIDATION_FAILED, request));

                return mv;
            }
        }
        
        // NumberUtils.toInt gives 0 for a missing or non-numeric size, so such requests select the
        // first URL and usually fall below the throttling threshold.
        int selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
        Authenticable a = SessionManager.getAuthenticatedEntity(request);
        if (validateRequest) {
            // Only sizes at or above the configured validation size are rate limited; smaller
            // exports skip every activity check.
            if (selectedResolution >= acp.getValidateExportSize()) {
                // The configured interval is in seconds; for example, 60 becomes 60000 ms, and a
                // previous export 30000 ms ago is then refused.
                long exportInterval = acp.getValidateExportInterval() * 1000; // convert to milli seconds
                boolean canExport = true;
                // Throttling keys on the remote address when IP validation is on and an address
                // exists; otherwise on the user id for a logged-in User; otherwise on a timestamp
                // kept in the session.
                if (validateByIP && request.getRemoteAddr() != null && request.getRemoteAddr().length() > 0) {
                    UserActivity userActivity = insight.getUserActivity(request.getRemoteAddr());
                    // A denied request does not store new activity, so the waiting period is
                    // measured from the last export that was allowed.
                    if (userActivity != null && userActivity.getLastExportTimeMilli() > 0 &&
                        (System.currentTimeMillis() - userActivity.getLastExportTimeMilli() < exportInterval)) {
                        // do NOT record the user activity
                        log.info("Export Denied: [" + mediaId + "] : by IP : " + userActivity.toString());
                        canExport = false;
                    } else {
                        // store IP address into db
                        insight.saveUserActivity(a instanceof User ? (User) a : null, selectedResolution, System.currentTimeMillis(), request.getRemoteAddr());
                    }
                } else if (a instanceof User){
                    // check db first
                    User u = (User) a;
                    // Per-user check; a successful export saves both the user and the remote
                    // address with the current time.
                    UserActivity userActivity = insight.getUserActivity(u.getId());
                    if (userActivity != null && userActivity.getLastExportTimeMilli() > 0 &&
                        (System.currentTimeMillis() - userActivity.getLastExportTimeMilli() < exportInterval)) {
                        log.info("Export Denied: [" + mediaId + "] : by user : " + userActivity.toString());
                        canExport = false;
                    } else {
                        // store IP and user id into db
                        insight.saveUserActivity(u, selectedResolution, System.currentTimeMillis(), request.getRemoteAddr());
                    }
                } else {
                    // A stored time of 0 or less means no earlier large export in this session, so
                    // the first one is always allowed and sets the timestamp.
                    if (SessionManager.getLastHighResDownloadTime(request) > 0 &&
                            (System.currentTimeMillis() - SessionManager.getLastHighResDownloadTime(request) <
                             exportInterval)) {
                        log.info("Export Denied: [" + mediaId + "] : by session : " + request.getRemoteAddr());
                        canExport = false;
                    } else {
                        SessionManager.setLastHighResDownloadTime(request, System.currentTimeMillis());
                    }
                }

                // A refusal from any of the three branches ends the request with the
                // limit-exceeded message instead of the export view.
                if (!canExport) {
                    mv =  new ModelAndView(this.accessErrorView);
                    mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_LIMIT_EXCEEDED, request));
                    return mv;
                }
            }
        }

        // Exports are built only when the session credentials allow them; otherwise mv carries no
        // model entries.
        if(SessionManager.getCredentials(request).isExportAllowed()){

            Media media = null;
            List<Media> mediaList = new ArrayList<Media>();
            List<String> exportUrlList = new ArrayList<String>();
            User user = SessionManager.getUser(request);

            try{
            	
            	// A collection id of "DEFAULT~0~0" routes the lookup to external media details,
            	// using the numeric media part of the id and 0 as user id for anonymous callers.
            	// All other ids go through getMedia with the caller's credentials.
            	if ("DEFAULT~0~0".equals(
	  	    	    	InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {
	
						media = insight.getExternalMediaDetails(
							String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)), 
							user == null ? 0 : user.getId(), lunaLibraryUrl, true);
	
					} else {
	              
	                	media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);
	
					}	  
	
                // The export view always receives a one-element list here.
                mediaList.add(media);
                
                // Three export paths: external media, books, and everything else, with the last
                // path also applying the per-collection resolution limit.
                if (media instanceof ExternalMedia) {
                	 Vector<String> exportUrls = null;
                     selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));

                     // exportable full image url
                     if (media.getIdentity().toString().startsWith("DEFAULT~0~0")) {
                     	// External items whose identity starts with "DEFAULT~0~0" export from
                     	// their full image URLs; others ask the facade for export URLs.
                     	exportUrls = new Vector<String>(media.getFullImageUrls());

                     } else {
                         exportUrls = insight.getExportUrls(media);
                     }   
                     // Requests past the last URL are clamped to the last one; for example, with 3
                     // URLs and a request for 5, index 2 is exported.
                     exportUrlList.add(exportUrls.get(selectedResolution > exportUrls.size() -1 ? exportUrls.size()-1 : selectedResolution));
                	
                } else if (media.getMediaType().equalsIgnoreCase("BOOK")){
                    // Book exports give one link: the archive download URL when the source is
                    // archive media, else the "files" entry from the book details. Both require
                    // the media to be a LunaMedia.
                    Map bookDetails = BookInfoManager.getBookDetails(((LunaMedia) media).getUrlSource(), WebMessageManager.getMessage(MessageManager.MessageKeys.BOOK_ARCHIVE_PROCESSING_FOLDER, request));
                    // accommodate for archive downloading
                    if (ArchiveBookManager.isArchiveMedia(((LunaMedia) media).getUrlSource())) {
                        exportUrlList.add((String)bookDetails.get("downloadBookUrl"));
                    } else {
                        exportUrlList.add((String)bookDetails.get("files"));
                    }

                }
                else{

				    //get the max allowable export resolutions array
	                ArrayList maxRes = SessionManager.getCredentials(request).getMaxExportResolutions();
	
	                //get the authorized collection ids
	                ArrayList<String> authorizedCollections =
	                        SessionManager.getCredentials(request).getAuthorizedCollectionIds();
	
	                //get the collection id of the collection that the lucene doc being exported belongs to...
	                String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
	
	
	                //get the maximum allowable export resolution of the collection associated with this image/lucene doc
	                int maxAllowedResolution = 0;
	                // maxRes and authorizedCollections are parallel lists. An unauthorized
	                // collection has index -1, so get fails and control lands in the catch, where
	                // a public collection falls back to 4 and any other stays at 0.
	                try{
	                    //get the max resolution from the array
	                    maxAllowedResolution = Integer.valueOf(maxRes.get(authorizedCollections.indexOf(collectionId)).toString());
	
	                }catch(Exception e){
	
                        if(insight.isPublicCollection(collectionId)) {
                            // for public user
                            maxAllowedResolution = 4;
                        } else {

	                        //failed to retrieve value from datastructure, error and leave maxAllowedResolution at 0 (no export)...
	                        log.error("Unable to retrieve max export resolution for collection: " + collectionId);
	                        log.error("skipping media: " + media.getIdentity());
	
	                    }
	                }




	                selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
	                
	                Vector<String> exportUrls = insight.getExportUrls(media);
	                
	                // Branch order matters. A request past the last available size gets the last
	                // URL first when the limit allows it. Within the allowed limit, the exact size is used. Otherwise the
	                // result is capped at the lower of the limit and the last index. For example,
	                // with 5 URLs, a limit of 2 and a request for 3, index 2 is exported.
	                if(exportUrls.size() -1 < selectedResolution && exportUrls.size() - 1 <= maxAllowedResolution){
		            	// For example, with 3 URLs, a limit of 4 and a request for 6, the last URL
		            	// at index 2 is exported.
		            	exportUrlList.add(exportUrls.get(exportUrls.size() -1));
		            }else if(selectedResolution <= maxAllowedResolution){
		                exportUrlList.add(exportUrls.get(selectedResolution));
		            }else if(exportUrls.size() - 1 < maxAllowedResolution){
		            	exportUrlList.add(exportUrls.get(exportUrls.size() - 1));
		            }else{
		                exportUrlList.add(exportUrls.get(maxAllowedResolution));
		            }
                }



            }catch(Exception e){
                // Any failure while loading media or picking a URL, including an index outside the
                // URL list, ends with the export-failed error view.
                log.error("Unable to export Media id=" + mediaId,e);
                e.printStackTrace();
                mv =  new ModelAndView(this.accessErrorView);
                mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_FAILED, request));

                return mv;
            }

            // The single media and its display name are exposed alongside the one-element lists
            // for the export template.
            mv.addObject("exportUrlList",exportUrlList);
            mv.addObject("mediaList",mediaList);
            mv.addObject("media",media);
            mv.addObject("displayName",media.getDisplayName());
        }
        return mv;

    }
    
    /**
     * Fills mv with everything the detail page needs. Lookup failures that are
     * DataAccessExceptions are turned into an error message, except for anonymous visitors outside
     * the book case, where the exception is rethrown to trigger the login redirect. Failures in
     * the later enrichment steps are only logged, so the page still renders with whatever was
     * loaded.
     */
    private void populateModelAndView(HttpServletRequest request, HttpServletResponse response, ModelAndView mv)
            throws DataAccessException {

        Media media = null;
        User user = SessionManager.getUser(request);
        MediaGroup defaultGroup = null;
        int maxAllowedResolution = 0;
        String mediaId = ParameterManager.getMediaId(request);
        String viewerType = ParameterManager.getViewerType(request);
        
        // The relative manifest path is added before any lookup, so it is present even when the
        // media cannot be loaded.
        mv.addObject("mediaIIIFManifestUrl","m/"+mediaId+"/manifest");
        // Built once from the first request seen and reused afterwards, including by the export
        // handler.
        if (lunaLibraryUrl == null) lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
        
        try {
    	    // Same routing as the export handler: collection "DEFAULT~0~0" means external media
    	    // fetched by its numeric id, and anything else is loaded with the session's
    	    // credentials.
    	    if ("DEFAULT~0~0".equals(
        	    	InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))) {

				media = insight.getExternalMediaDetails(
					String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)), 
					user == null ? 0 : user.getId(), lunaLibraryUrl, true);

			} else {
            
            	media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), mediaId, true);

			}
        	
        	// A missing media or one with id -1 counts as failed access. Clearing media before
        	// throwing makes every later media != null check treat the request as having no media.
        	if (media == null || media.getMediaId() == -1) { 
        		media = null;
        		throw new AuthenticationFailureException("Invalid Login");	
        	} 
        	
            //if this is a book and the user has the necessary authorization, get + set the url source for displaying this through BookReader
            if (media != null && media instanceof LunaMedia && media.getMediaType().equalsIgnoreCase("BOOK")) {

                //check to make sure user has authorization to view this book
                if (((LunaMedia) media).getUrlSource() == null) {
                    //user doesn't have permission to view this book...
                    throw new InsufficientPermissionException(WebMessageManager.getMessage(MessageManager.MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
                }

                // Rewrites the book's source URL for the reader and writes it back into the media,
                // so the model carries the rewritten URL.
                StringBuffer bookUrl = new StringBuffer(((LunaMedia) media).getUrlSource());
                //there will be a $$lunaThumbnail appended to the end of the url that specifies location of a small thumbnail. remove that.
                if (bookUrl.indexOf("$$lunaThumbnail") > -1) {
                    bookUrl.delete(bookUrl.indexOf("$$lunaThumbnail"), bookUrl.length());
                }

                //if there is a 'page' parameter, manipulate the url to open the page
                if (request.getParameter("page") != null) {

                    // Archive books get their page set inside the URL. Other books switch to the
                    // size-3 URL with a page fragment; for example, page=12 yields "#page/n12",
                    // and a non-numeric page yields n0.
                    if (ArchiveBookManager.isArchiveMedia(bookUrl.toString())) {
                        // for archive media, jump to page from url
                        bookUrl.replace(0, bookUrl.length(),
                            ArchiveBookManager.setPageInUrl(bookUrl.toString(),
                                NumberUtils.toInt(request.getParameter("page"))));

                    } else {
                        //get the size 3 derivative of the source url and modifying the hash fragment (hash fragment is for bookreader deep linking)
                        //Note: prepending /n tells bookreader to look for that page NUMBER instead of the page NAME.  Without the /n, it looks for the
                        //page name, which is usually a number though sometimes has letters too.  For example, books that have a roman numeral name, like "ii"
                        //for the page number 2, whose page name attribute is "ii".  Anyhow, passing just the plain number will without the /n prefix
                        //will cause bookreader to open the wrong page if the book has a weird page scheme, like that in the example above.
                        bookUrl.replace(0, bookUrl.length(), media.getUrlSize3().concat("#page/n" + NumberUtils.toInt(request.getParameter("page"))));
                    }
                } 

                //if there is a search query parameter, attach it to the bookUrl as a nice little deep link
                String fullTextSearch = ParameterManager.getFullTextSearch(request);
                        
                // The search deep link is added only when the fullTextSearch parameter's value
                // equals the constant's string.
                if(StringUtils.isNotEmpty(fullTextSearch) && ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch)) {
                    
                    String query = ParameterManager.getQvq(request);
                    // The query is a ";"-separated list and the first item starting with "q:"
                    // supplies the term; for example, "q:river;x:y" gives "river".
                    String[] searchCriteria = StringUtils.split(query, ";");
                    String searchTerm = null;
                    for (int j=0; searchTerm == null && j<searchCriteria.length; j++){
                        if (searchCriteria[j].indexOf("q:") == 0) searchTerm = searchCriteria[j].substring(2);
                    }

                    // Only add to BookReader url if searchTerm is not empty
                    if (StringUtils.isNotEmpty(searchTerm)) {
                        // Inserts right after "#", so "#page/n12" becomes
                        // "#search/river/page/n12"; a URL without a fragment gets "#search/river"
                        // appended.
                        if (bookUrl.indexOf("#") > -1){
                            bookUrl.insert(bookUrl.indexOf("#") + 1, "search/" + searchTerm + "/");
                        } else {
                            bookUrl.append("#search/" + searchTerm);
                        }
                    }
    
                }

                ((LunaMedia) media).setUrlSource(bookUrl.toString());
            }

        } catch(DataAccessException e) {
        	
        	// check if a guest can view the content based on user credentials for the given media collection
        	Credentials c = SessionManager.getAuthenticatedEntity(request).getCredentials();
        	// Looks up the caller's maximum resolution for the requested collection to decide how
        	// to present the failure.
        	int maxResolution = c.retrieveMaxResolution(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId));

        	// Book failures with a maximum resolution below 5 show the exception's own message and
        	// keep rendering.
        	if (media != null && media.getMediaType().equalsIgnoreCase("BOOK") 
        		&& maxResolution < 5) {
        		mv.addObject("errorMessage", e.getMessage());
        	} else {
	            // Otherwise anonymous visitors get the exception rethrown, which handleDetailView
	            // turns into a login redirect, while logged-in users see the privilege message
	            // when no media was loaded.
	            if (user == null) throw e;
	
	            if (media == null)
	                mv.addObject("errorMessage", WebMessageManager.getMessage(MessageManager.MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
        	}	

        }

        // Each step in this block only adds model entries; any exception is logged and the
        // remaining steps in the block are skipped.
        try {
            ApplicationConfiguration acp = insight.getApplicationConfiguration();
	        if(media != null) {
	            // Purchase link entries are added only when the helper returns a map.
	            Map<String,String> relayButtonMap = InsightWebUtils.constructRelayButton(acp, media, mediaId, insight);
	
	            if(relayButtonMap != null) {
	                mv.addObject("buyLinkBaseUrl", relayButtonMap.get("buyLinkBaseUrl"));
	                mv.addObject("buyLinkQueryString", relayButtonMap.get("buyLinkQueryString"));
	                mv.addObject("buyButtonCustomText", relayButtonMap.get("buyButtonCustomText"));
	            }
	        }

            // Georeferencer
            if (media != null && media.getMediaType().equalsIgnoreCase("IMAGE")) {
                try {
                    // The georeferencer link is the base URL followed by this media's value of the
                    // configured id field; if either setting is null the entry is added as null.
                    String gfBaseUrl = acp.getGeoreferencerBaseUrl();
                    String gfIdField = acp.getGeoreferencerIdField();
                    String gfFieldValue = insight.getFieldValueByMedia(media, gfIdField);
        
                    String gfItemUrl = gfBaseUrl != null && gfIdField != null ? gfBaseUrl+gfFieldValue : null;
                    mv.addObject("georeferencerItemUrl", gfItemUrl);
                } catch (Exception e) {
                    logger.error(e);
                }
    
                //looking for "search result" annotation highlight
                int annotId = ParameterManager.getAnnotationId(request, -1);
                //If annotId is not present check if multiple annotation ids is present and the the size is one.
                if(annotId < 0) {
                    // A single numeric id in the comma list is treated like annotId. Otherwise
                    // each numeric id is loaded and grouped, and non-numeric or missing ones are
                    // skipped; for example, "12,x,15" groups annotations 12 and 15 when both
                    // exist.
                    String annotIds = ParameterManager.getAnnotationIds(request);
                    if(annotIds != null) {
                        String[] aIds = StringUtils.split(annotIds, ',');
                        if (aIds.length == 1 && NumberUtils.isDigits(aIds[0])) {
                            annotId = NumberUtils.toInt(aIds[0]);
                        } else {
                            LuceneAnnotationGroupResult grslt = new LuceneAnnotationGroupResult();
                            for (int i=0 ; i<aIds.length; i++) {
                                if(NumberUtils.isDigits(aIds[i])) {
                                    Annotation anno = insight.getAnnotation(NumberUtils.toInt(aIds[i]), user);
                                    if(anno != null) {
                                        LuceneAnnotationResult rslt = new LuceneAnnotationResult();
                                        rslt.setValues(anno);
                                        grslt.addAnnotation(rslt);
                                    }
                                }
                            }
                            mv.addObject("selectedAnnotationGroup",grslt);
                        }
                    }
                }
    			// A single annotation is highlighted only for a positive id and when it records a
    			// positive image height and width.
    			if (annotId > 0) {
    				Annotation annot = insight.getAnnotation(annotId, user);
    				if (annot != null && annot.getImgHeight() > 0 && annot.getImgWidth() > 0) {
    					mv.addObject("annotation", annot);
    					
    				}
    			}
            }
			
			if (media instanceof ExternalMedia) {
                // External media allow every available size, so the limit is the last URL index;
                // for example, 4 URLs give 3, and an empty list gives -1.
                List<String>urls = media.getFullImageUrls();
                maxAllowedResolution = urls.size()-1;
                mv.addObject("showShareIIIFLink",false);
            } else {
                if (media != null) { // for local media, consult with user preferences for allowed MAX export resolution
                    try {
                        // Local media use the credential limit for their collection. A public
                        // collection with a negative limit falls back to 4, and the result is then
                        // capped at the last export URL index; for example, a limit of 6 with 4
                        // URLs gives 3.
                        Vector<String> imageExportUrls = insight.getExportUrls(media);
                        Credentials cred = SessionManager.getAuthenticatedEntity(request).getCredentials();
                        maxAllowedResolution = cred.retrieveMaxExportResolution(InsightCoreUtils.getCollectionIdFromLunaMediaId((String) media.getIdentity()));
                        if(insight.isPublicCollection(
			    			InsightCoreUtils.getCollectionIdFromLunaMediaId(
				                (String) media.getIdentity())) && maxAllowedResolution < 0 ) {
					    		maxAllowedResolution = 4;
						} 
                        // handle urls from collections that have fewer than permitted resolutions 
                        if ( imageExportUrls.size()-1 < maxAllowedResolution ) 
                        	maxAllowedResolution = imageExportUrls.size()-1;	
                    } catch (Exception e) {
                        logger.error(e);
                    }   
                }
                // This flag is set even when media is null, because this branch covers everything
                // that is not ExternalMedia.
                mv.addObject("showShareIIIFLink",true);
            }
			
			if (media != null) {
                // The canonical address comes from the search index result when it has one;
                // otherwise from the media URI cut just after the application context. For
                // example, the URI "A/ctx/B" with context "/ctx" gives "A/ctx".
                MediaResult mr = insight.findMedia(mediaId, SessionManager.getAuthenticatedEntity(request));
                if (mr != null && mr instanceof LuceneMediaResult && 
                	((LuceneMediaResult)mr).getCanonicalServerAddress() != null) {
                	mv.addObject("canonicalServerAddress", 
                		((LuceneMediaResult)mr).getCanonicalServerAddress());
                } else if (media.getUri() != null && StringUtils.contains(media.getUri(), 
                		WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request))) {
                	String cs = StringUtils.substringBefore(media.getUri(), 
                		WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request)) + 
                		WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request);                	
                	 mv.addObject("canonicalServerAddress", cs);
                }
			    if (media.getUri() != null) {
				    mv.addObject("uri", media.getUri());
				    media.setUri(media.getUri());
			    }
			}
			

			// Collections in the session context replace the entity's own collections when there
			// are any.
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			List<MediaCollection> lc = authenticable.getMediaCollections();
			
			//context collection takes precedence if exists
			if(SessionManager.getCollectionsInContext(request).size() > 0){
				lc = SessionManager.getCollectionsInContext(request);
			}
			
			// The extra search result is looked up only when exactly one collection applies,
			// restricting the search to this media id.
			if (lc != null && lc.size() == 1) {
				MediaSearchCriteria criteria = null;
				List<String> mediaIds = new ArrayList<String>();
						
				mediaIds.add(mediaId);
				criteria = new MediaSearchCriteria();
				criteria.findSpecificMedia(mediaIds, lc);
				
				criteria.setMediaFields(insight.getMediaFields(lc));
	
				criteria.setAuthenticable(user);
				
				MediaSearchResult msr = insight.findMedia(criteria, 0,1);
				if (!msr.isEmpty()) {
					// Only the first entry of the search results is exposed, under "result".
					mv.addObject("result", msr.getResults().get(0));

				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
        }

        // Anonymous visitors get an empty group list and a null default group.
        List<MediaGroup> myGroups = new ArrayList<MediaGroup>();
        if(user != null){
            myGroups = insight.getMediaGroups(user);
            defaultGroup = insight.getMediaGroup(user.getDefaultGroupId(), user);
        }
        
        //determine whether this view is /embed/
        String embed = ParameterManager.getEmbedded(request);
        
        //determine "previous" page from the referer header
        String referer = request.getHeader("referer");
        if (StringUtils.isNotEmpty(referer)) {
            // The referer is decoded and sanitized, then checked against the context collections,
            // before being offered as the "previous" page link.
            referer = UrlUtils.decodeAndSanitize(referer);
            referer = InsightWebUtils.validateParameters(SessionManager.getCollectionsInContext(request), referer);
        }

        // maxExportResolution keeps 0 when no rule above set it, and media may be null here.
        mv.addObject("maxExportResolution", maxAllowedResolution);
        mv.addObject("embedded",embed);
        mv.addObject("myGroups", myGroups);
        mv.addObject("user", user);
        mv.addObject("media", media);
        mv.addObject("isExternalMedia", (media instanceof ExternalMedia));
        mv.addObject("defaultGroup", defaultGroup);
        mv.addObject("previous", referer);
        
        boolean isIiif3 = false;
        //tracking pixel for shared collections
        if (media instanceof SharedLunaMedia) {
        	// Shared media get a tracking pixel. The payload is a comma-separated string of time,
        	// remote address, identity, page URL and title, with commas in the title replaced by
        	// "_".
        	String logo = ((SharedLunaMedia)media).getMiscInfo("iiifLogo");
			String title = "";
			String pagePath = "";
            String t = "";
            title = media.getDisplayTitle() != null ? media.getDisplayTitle() : "";
            title = title.replace(",","_");
            
		    pagePath = request.getRequestURL().toString();

            t = System.currentTimeMillis()+","+request.getRemoteAddr()+","+media.getIdentity()+","+pagePath+(title.length() > 0 ? ","+title : "");
            try {
				// If encryption fails the plain payload is kept and still URL-encoded below; the
				// pixel is added only when the media has an iiifLogo entry.
				t = PasswordEncryptUtils.encrypt(t,null,null);
			} catch (Exception e) {

				logger.error(e);
			}
			try {
				t = UriUtils.encodeQueryParam(t,StandardCharsets.UTF_8.toString());
			} catch (Exception e) {
				logger.error(e);
			}

            if (logo != null) {
            	mv.addObject("trackingLogo",logo+"?t="+t);
            }
            
            MediaCollection smc = ((SharedLunaMedia)media).getCollection();
            // A shared collection whose standard name is "iiif3" forces the mirador3 viewer.
            if (StringUtils.equalsIgnoreCase(smc.getStandardName(),"iiif3")) {
            	isIiif3 = true;
            }
            
        }
        
		//use mirador viewer -- set viewerType parameter to mirador
        if (StringUtils.equalsIgnoreCase(viewerType, "mirador") 
        	&&  !isIiif3) {	
        	mv.addObject("viewerType","mirador");
        } else if (StringUtils.equalsIgnoreCase(viewerType, "mirador3")
        	|| isIiif3) { 
        	mv.addObject("viewerType","mirador3");
        }

		if (media != null && media.getCollection() != null) {
        	// Tells the page whether annotations can be edited at collection level for this
        	// media's collection.
        	mv.addObject("isCollectionLevelAnnotEdit", 
        		SessionManager.isCollectionLevelAnnotEdit(request, media.getCollection().getId()));
        }
        
        StructuredData structuredData = new StructuredData(media);
        // Structured data is exposed only for image media that has a content URL.
        if (structuredData != null && structuredData.getContentUrl() != null && 
        	media.getType() == Media.MediaType.IMAGE) {       	
        	mv.addObject("structuredData",structuredData);
        }
        
        
    }

}
