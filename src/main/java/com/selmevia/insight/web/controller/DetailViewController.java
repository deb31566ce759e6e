/*
 * Spring MVC controller that shows one media item's detail page, adds a media item to a user's
 * group, and serves export downloads of a chosen resolution. handleDetailView picks the page view
 * from template and widget parameters, then populateModelAndView loads the media, rewrites book
 * URLs, and fills the model with export limits, annotations, canonical address, groups, tracking
 * data and viewer type. handleExportDetailView can check session validity and a per-IP, per-user
 * or per-session rate limit, then picks one export URL capped at the resolution the credentials
 * allow. The lunaLibraryUrl field is shared state: populateModelAndView sets it on its first call
 * and every later request reuses it, including external-media exports.
 */
package com.selmevia.insight.web.controller;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.dao.http.AIServiceDAO;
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
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.servlet.view.MediaExportView;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriUtils;

/**
 * Spring keeps one instance of this controller for all requests, so lunaLibraryUrl is the only
 * field that request handling writes.
 */
@Controller
public class DetailViewController
{
   protected Log             log                      = LogFactory.getLog(getClass());
   
   // The Insight facade is our point of contact with the business logic.
   // Spring will detect the @Autowired tag at runtime and insert this
   // for us.
   @Autowired
   private InsightFacade     insight;


   // We use spring to decide which view will ultimately present the
   // report.  I have set it up here so you can define this in the
   // controller config file.

   private String            detailView               = "detailView";
   /**
    * JSON view for the add-to-group action; it serializes the SimpleActionResponse stored under
    * the model key "object".
    */
   @Autowired
   private JsonView detailViewSubmit;
   /**
    * Renders export downloads from the model keys exportUrlList, mediaList, media and displayName.
    */
   @Autowired
   private MediaExportView mediaExportView;
   private String simpleView = "simpleView";
   private String fancyView = "fancyView";
   /**
    * View used for every export refusal or failure, with the localized reason under the model key
    * "error".
    */
   private String accessErrorView = "accessErrorView";
   /**
    * Login view name passed to access verification for fully restricted credentials.
    */
   private String loginView = "loginView";
   /**
    * Built from the first detail request that finds it null, then reused by all later requests to
    * look up external media.
    */
   private String lunaLibraryUrl;
   
   //set up the A.I. DAO
   @Autowired
   private AIServiceDAO aiServiceDAO;


   public DetailViewController()
   {
   }


   /**
    * Lets the facade be set directly, without field autowiring.
    */
   public void setInsight(InsightFacade insight)
   {
      this.insight = insight;
   }


   /**
    * Replaces the default full-page view name used when no widget format picks another view.
    */
   public void setDetailView(String view)
   {
      this.detailView = view;
   }


   @RequestMapping("/detail/*")
   public ModelAndView handleDetailView(HttpServletRequest request,
         HttpServletResponse response) throws ServletException, IOException
   {
      // Default full-page view; the simple or fancy widget view can replace it below.
      ModelAndView mv = new ModelAndView(detailView);
      Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
      String fullTextSearchChecked = "";
      String dateRangeSearchChecked = "";
      String annotSearchChecked = "";
      String fullTextSearch = ParameterManager.getFullTextSearch(request);
      String dateRangeSearch = ParameterManager.getDateRangeSearch(request);
      String annotSearch = ParameterManager.getAnnotationSearch(request);
      // handle access verification for collections requires public or email
      // login
      // to simple view
      if (authenticable.getCredentials().isFullyRestricted())
      {
          ModelAndView modelAndView = InsightWebUtils.handleAccessVerification(request, authenticable, insight, loginView, log); 
          if(modelAndView != null)
          {
              return modelAndView;
          }
      }
       
         // The three flags exclude each other: annotation search wins over full text, and full
         // text wins over date range.
         if (ParameterManager.ParamNames.annotSearch.toString().equals(annotSearch))
         {
            annotSearchChecked = "checked";
         }
         else if (ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch))
         {
            fullTextSearchChecked = "checked";
         }
         else if (ParameterManager.ParamNames.dateRangeSearch.toString().equals(dateRangeSearch))
         {
            dateRangeSearchChecked = "checked";
         }
      
      // Widget views apply only with a blank template. widgetFormat "simple" picks simpleView and
      // "fancy" picks fancyView, so at most one of the two checks can match.
      if (ParameterManager.isBlankTemplate(request) && request.getParameter("widgetFormat") !=null && request.getParameter("widgetFormat").equals("simple"))
      {
         mv = new ModelAndView(simpleView);
      }
      
      if (ParameterManager.isBlankTemplate(request) && request.getParameter("widgetFormat") !=null && request.getParameter("widgetFormat").equals("fancy"))
      {
         mv = new ModelAndView(fancyView);
      }
      
      log.debug(mv.getViewName());
      // populateModelAndView rethrows a DataAccessException only for an anonymous user, so this
      // catch sends only unauthenticated visitors to login.
      try
      {
         populateModelAndView(request, response, mv);
      }
      catch (DataAccessException e)
      {
         // Example: context "/app", servlet "/servlet" and a LOGIN_URL message of "/login"
         // redirect to "/app/servlet/login?returnUrl=" followed by the full current request URL.
         String loginUrl = request.getContextPath() + request.getServletPath()+WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
         return new ModelAndView(new RedirectView(loginUrl +
                         "?" + ParameterManager.ParamNames.returnUrl + "=" +  
                         request.getRequestURL()));  
      }
      // Added after population, so it is present only when no redirect happened.
      mv.addObject("fullTextSearchChecked", fullTextSearchChecked);
      return mv;
   }
   
   @RequestMapping("/detail/submit")
   public ModelAndView handleDetailViewSubmit(HttpServletRequest request,
         HttpServletResponse response) throws ServletException
   {
      ModelAndView mv = new ModelAndView(detailViewSubmit);
      // The response starts as FAILED and becomes SUCCESS only after addMediaToGroup returns
      // without throwing.
      SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED,request), 
            ActionResponse.Status.FAILED);

      // -1 marks a missing group id; a group id of 0 or more and a non-null media id are both
      // needed to attempt the add.
      int mgid = ParameterManager.getMediaGroupId(request, -1);
      String mid = ParameterManager.getMediaId(request);
      
            if(mgid > -1 && mid!=null)
            {
               try
               {
                  insight.addMediaToGroup(mgid, mid, SessionManager.getUser(request));
                  //updates session variable so the MyGroups pulldown lists will reflect the changes.
                  SessionManager.setMediaGroupModifed(request, mgid);
                  theResponse.setStatus(ActionResponse.Status.SUCCESS);
                  theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_SUCCESSFULLY,request));
               }
               // We catch a generic exception related to the database
               catch (Exception e)
               {
                  // The user can be null here, so the username is read through a null check to
                  // keep logging from throwing.
                  log.error("Unable to add Media id=" + mid + " to Group id=" + mgid +
                        " for Username=" + (SessionManager.getUser(request) == null ? null : SessionManager.getUser(request).getUsername()) + ".");
                  theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED_NOSAVE_TOGROUP,request));
                  log.error(e);
               }
            }
            else
            {
            // Missing group or media id gives the generic failure message instead of the no-save
            // one.
            theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED,request));
            }
           
      mv.addObject("object", theResponse);
      return mv;
   }
   /**
    * Exports a high-resolution image.
    */
   @RequestMapping("/detail/export")
   public ModelAndView handleExportDetailView(HttpServletRequest request,
         HttpServletResponse response) throws Exception
   {
      ModelAndView mv = new ModelAndView(mediaExportView);
      String mediaId = ParameterManager.getMediaId(request);
      // Both flags come from the application configuration. validateRequest enables the session
      // check and the rate limit; validateByIP switches the rate limit to tracking by client
      // address.
      Boolean validateRequest = false;
      Boolean validateByIP = false;
      ApplicationConfiguration acp = insight.getApplicationConfiguration();
      validateRequest = acp.isValidateRequestBeforeExport();
      validateByIP = acp.isValidateExportByIP();
      
      if (mediaId == null)
      {
         // A request without a media id is refused before any configuration check runs.
         throw new AuthenticationFailureException("Error: access is denied to export this group.");
      }

      // Validate the export request
      if(validateRequest && !request.isRequestedSessionIdValid())
      {
         // Diagnostics for a request whose session id is invalid while validation is on; it then
         // gets the access error view.
         log.info("Not a valid export request!");
         log.info("Session is valid: "+request.isRequestedSessionIdValid());
         log.info("Requester's IP address: "+request.getRemoteAddr());
         log.info("Requested URL: "+request.getRequestURI().toString()+"?"+request.getQueryString());
         mv = new ModelAndView(accessErrorView);
         mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_VALIDATION_FAILED, request));
        return mv;
      }
      
      long exportInterval = 0;
      boolean canExport = true;
      // Index into the list of export URLs; NumberUtils.toInt turns a missing or non-numeric value
      // into 0.
      int selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
      
      // check how frequently the high res image can be downloaded
      Authenticable a = SessionManager.getAuthenticatedEntity(request);
      // Only resolutions at or above the configured size are rate limited. The interval is
      // configured in seconds: 60 becomes 60000 ms, so a previous export 30 s ago is refused and
      // one 90 s ago is allowed.
      if (validateRequest && selectedResolution >= acp.getValidateExportSize())
      {
         exportInterval = acp.getValidateExportInterval()*1000;
         
         // check by the requester's IP address if configured
         if(validateByIP && request.getRemoteAddr() != null && request.getRemoteAddr().length()>0)
         {
            UserActivity userActivity = insight.getUserActivity(request.getRemoteAddr());
            
            // A last export time of 0 or less means no export was recorded yet, so the interval
            // check is skipped.
            if(userActivity != null && userActivity.getLastExportTimeMilli() > 0 && (System.currentTimeMillis()-userActivity.getLastExportTimeMilli())<exportInterval)
            {
               log.info("Export Denied: [" + mediaId + "] : by IP : "+userActivity.toString());
               canExport = false;
            }
            else
            {
                // Activity is saved only for allowed exports, so refused attempts do not restart
                // the waiting period; the user is attached when one is logged in.
                insight.saveUserActivity((a instanceof User ? (User)a : null), selectedResolution, System.currentTimeMillis(), request.getRemoteAddr());
            }
         }
         // if it is a directly logged in user
         else if(a instanceof User)
         {
             User u = (User)a;
             UserActivity userActivity = insight.getUserActivity(u.getId());
             // Same interval rule as the IP case, keyed by the logged-in user's id.
             if(userActivity != null && userActivity.getLastExportTimeMilli() > 0 && (System.currentTimeMillis()-userActivity.getLastExportTimeMilli())<exportInterval)
             {
                log.info("Export Denied: [" + mediaId + "] : by user : "+userActivity.toString());
                canExport = false;
             }
             else
             {
                 insight.saveUserActivity(u, selectedResolution, System.currentTimeMillis(), request.getRemoteAddr());
             }
         }
         // if it is an anonymous user (tracked at the session level)
         // session is enforced the acp.validateExportInterval.
         else if(SessionManager.getLastHighResDownloadTime(request)>0 && (System.currentTimeMillis()-SessionManager.getLastHighResDownloadTime(request))<exportInterval)
         {
            log.info("Export Denied: [" + mediaId + "] : by session : "+request.getRemoteAddr());
            canExport = false;
         }
         else
         {
            SessionManager.setLastHighResDownloadTime(request, System.currentTimeMillis());
         }
            
         
         // Any refusal above ends the request here with the limit-exceeded message.
         if(!canExport)
         {
            mv = new ModelAndView(accessErrorView);
            mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_LIMIT_EXCEEDED, request));
           return mv;
         }
      }
      
      // check if the current user is allowed to export
      if(SessionManager.getCredentials(request).isExportAllowed())
      {
         Media media = null;
         List<Media> mediaList = new ArrayList<Media>();
         List<String> exportUrlList = new ArrayList<String>();
         User user = SessionManager.getUser(request);
         try
         {
            // Media in the DEFAULT~0~0 collection are fetched as external media, with user id 0
            // for anonymous requests and the cached library URL.
            if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
            {
               media =
                     insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)),user == null ? 0 :
                           user.getId(), lunaLibraryUrl, true);
            }
            else
            {
               media = insight.getMedia(SessionManager.getAuthenticatedEntity(request)
               .getCredentials(), mediaId, true);
            }
            mediaList.add(media);
            // External media has no per-collection limit; the requested index is only clamped to
            // the last URL. Example: 3 URLs and a request for 5 give index 2.
            if (media instanceof ExternalMedia )
            {
               Vector<String> exportUrls = null;
               selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
               if (media.getIdentity().toString().startsWith("DEFAULT~0~0"))
               {
                  //from external source
                  exportUrls = new Vector<>(media.getFullImageUrls()); //all the resolutions
               }
               else 
               {
               exportUrls = insight.getExportUrls(media);
               }
   
               // no security needed for external media
               exportUrlList.add(exportUrls.get(selectedResolution > exportUrls.size() - 1 ? exportUrls.size() - 1
                     : selectedResolution));
            }
            else if (media.getMediaType().equalsIgnoreCase("BOOK"))
            {
                // Books export a single link taken from the book details: the download URL for
                // archive books, otherwise the "files" entry.
                Map bookDetails = BookInfoManager.getBookDetails(((LunaMedia)media).getUrlSource(),
                    WebMessageManager.getMessage(MessageManager.MessageKeys.BOOK_ARCHIVE_PROCESSING_FOLDER, request));
                if(ArchiveBookManager.isArchiveMedia(((LunaMedia)media).getUrlSource()))
                {
                    exportUrlList.add((String)bookDetails.get("downloadBookUrl"));
                }
                else
                {
                    exportUrlList.add((String)bookDetails.get("files"));
                }
            }
            else
            {
               // maxRes and the authorized collection ids are parallel lists, so a collection's
               // limit sits at the same position as its id.
               ArrayList maxRes = SessionManager.getCredentials(request).getMaxExportResolutions();
               ArrayList<String> authorizedCollections = SessionManager.getCredentials(request).getAuthorizedCollectionIds();
               String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
               int maxAllowedResolution = 0;
               try
               {
                  // An unauthorized collection gives indexOf -1, so get throws and the catch below
                  // decides the limit.
                  maxAllowedResolution = Integer.parseInt(maxRes.get(authorizedCollections.indexOf(collectionId)).toString());
               }
               catch (Exception e)
               {
                  // most probably this is a publicly accessible collection
                  if (insight.isPublicCollection(collectionId))
                  {
                     // Public collections without an explicit limit fall back to index 4; other
                     // collections keep 0, which allows only the smallest export.
                     maxAllowedResolution = 4;
                  }
                  else
                  {
                  //send no exception since exporting other not selected images is not important, 
                  // and should be skipped. 
                  log.error("Unable to retrieve max export resolution for collection: "+collectionId);
                     log.error("skipping media: "+media.getIdentity());
               }
               }
               
               selectedResolution = NumberUtils.toInt(ParameterManager.getExportResolutionSize(request));
               Vector<String> exportUrls = insight.getExportUrls(media);
               // check if we have lesser to serve
               if(exportUrls.size()-1 < selectedResolution && exportUrls.size()-1 <= maxAllowedResolution)
               {
                  exportUrlList.add(exportUrls.get(exportUrls.size()-1));
               }
               else if (selectedResolution <= maxAllowedResolution)
               {
                  exportUrlList.add(exportUrls.get(selectedResolution));
               }
               else if (exportUrls.size()-1 < maxAllowedResolution)
               {
                  exportUrlList.add(exportUrls.get(exportUrls.size()-1));
               }
               else
               {
                  exportUrlList.add(exportUrls.get(maxAllowedResolution));
               }
            }
            
         }
         // We catch a generic exception related to the database
         catch (Exception e)
         {
            // Any failure while resolving the media or its URLs replaces the export with the
            // export-failed error view.
            log.error("Unable to export Media id=" + mediaId, e);
            e.printStackTrace();
            mv = new ModelAndView(accessErrorView);
            mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.EXPORT_FAILED, request));
            return mv;
         }
         mv.addObject("exportUrlList", exportUrlList);
         mv.addObject("mediaList", mediaList);
         mv.addObject("media", media);
         // media is non-null here, because a null lookup result throws inside the try and leads to
         // the error view instead.
         mv.addObject("displayName", media.getDisplayName());
      }
      return mv;
   }


   /**
    * Populates the spring model with the detail view object values
    * from the request parameters and the current session.
    * 
    * @param request
    * @param response
    * @param mv
    * @throws DataAccessException
    */
   private void populateModelAndView(HttpServletRequest request,
         HttpServletResponse response, ModelAndView mv) throws DataAccessException
   {
      // Loads the media by id, then adds entries in several stages. Only lookup errors for
      // anonymous users leave this method; failures in the later enrichment block are logged and
      // skip the rest of that block.
      Media media = null;

      User user = SessionManager.getUser(request);
      MediaGroup defaultGroup = null;
      int maxAllowedResolution = 0;
      String mediaId = ParameterManager.getMediaId(request);
      String viewerType = ParameterManager.getViewerType(request);
      // The relative manifest path is added before lookup, so it is in the model even when loading
      // the media fails.
      mv.addObject("mediaIIIFManifestUrl", "m/"+mediaId+"/manifest");

      // Computed once from the current request and then shared across all requests.
      if(lunaLibraryUrl == null)
      {
          lunaLibraryUrl = InsightWebUtils.constructLibraryUrl(request);
      }
      
      try
      {
          if ("DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId)))
          {
             media =
                   insight.getExternalMediaDetails(String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId)),user == null ? 0 :
                         user.getId(),lunaLibraryUrl, true);
          }
          else
          {
             media = insight.getMedia(SessionManager.getAuthenticatedEntity(request)
             .getCredentials(), mediaId, true);
          }
          
         // A missing result or a media id of -1 is treated as a failed login.
         if(media == null || media.getMediaId() == -1)
         {
             media = null;
            throw new AuthenticationFailureException("Invalid Login");
         }

         //if this is a book, prepare its url for display.
         if(media != null && media instanceof LunaMedia)
         {
             if(((LunaMedia)media).getMediaType().equalsIgnoreCase("BOOK"))
             {
                 // we need to check authorization to view the book.
                 if(((LunaMedia)media).getUrlSource() == null)
                 {
                     // throw authorization exception.
                     throw new InsufficientPermissionException(WebMessageManager.getMessage(MessageManager.MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
                 }
                 
                 StringBuffer bookUrl = new StringBuffer(((LunaMedia)media).getUrlSource());
                 // we prepare the book url for load by appending the anchor.
     
                 if(bookUrl.indexOf("$$lunaThumbnail") >-1)
                 {
                     bookUrl.delete(bookUrl.indexOf("$$lunaThumbnail"), bookUrl.length());
                 }
                 
                 // set the page requested to view
                 if (request.getParameter("page") != null)
                 {
                     // Archive books get the page set through ArchiveBookManager. Other books
                     // replace the whole URL with urlSize3 plus "#page/n" and the page. In both, a
                     // non-numeric page becomes 0. Example: page=7 gives "...#page/n7".
                     if(ArchiveBookManager.isArchiveMedia(bookUrl.toString()))
                     {
                         //we have to do this to make sure the page requested is set in the url.
                         bookUrl.replace(0, bookUrl.length(), 
                             ArchiveBookManager.setPageInUrl(bookUrl.toString(), 
                              NumberUtils.toInt(request.getParameter("page"))));
                     }
                     else
                     {
                         // otherwise the page anchor is appended to the image urlSize3
                         bookUrl.replace(0, bookUrl.length(), media.getUrlSize3().concat("#page/n"+NumberUtils.toInt(request.getParameter("page"))));
                 }
                 }
                 
                 // if the initial search was a full-text search, then reintegrate the search term as anchor.
                 String fullTextSearch = ParameterManager.getFullTextSearch(request);
                 // The search term comes from the first qvq entry that starts with "q:". Example:
                 // qvq "c:1;q:river" gives "river".
                 if(StringUtils.isNotEmpty(fullTextSearch) && ParameterManager.ParamNames.fullTextSearch.toString().equals(fullTextSearch))
                 {
                     // get the search term from the query vectors passed in qvq.
                     String query = ParameterManager.getQvq(request);
                     String[] searchCriteria = StringUtils.split(query, ";");
                     String searchTerm = null;

                     // qvq form search term;
                     for(int j=0; searchTerm==null && j<searchCriteria.length; j++)
                     {
                         if(searchCriteria[j].indexOf("q:")==0)
                         {
                             searchTerm = searchCriteria[j].substring(2);
                         }
                     }
                     
                     // if the passed query is not empty
                     if(StringUtils.isNotEmpty(searchTerm))
                     {
                         //if a hash exists, then append to the anchor separated by / 
                         if(bookUrl.indexOf("#") >-1)
                         {
                             // Merges into an existing anchor. Example: "...#page/n7" becomes
                             // "...#search/river/page/n7".
                             bookUrl.insert(bookUrl.indexOf("#")+1, "search/"+searchTerm+"/");
                         }
                         // otherwise add it to the hash
                         else
                         {
                             // Without an anchor the search becomes the anchor, as in
                             // "...#search/river".
                             bookUrl.append("#search/"+searchTerm);
                         }

                     }
                 }     
                 ((LunaMedia)media).setUrlSource(bookUrl.toString());
             }
         }
      }
      catch (DataAccessException e)
      {
          // The credentials' maximum resolution for the collection decides whether a failing book
          // is still shown with its error.
          Credentials c = SessionManager.getAuthenticatedEntity(request).getCredentials();
          int maxResolution = c.retrieveMaxResolution(InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId));
          // if this is a book and maxRes is less than 5, show the error with the book
          if(media != null && media.getMediaType().equalsIgnoreCase("BOOK") && maxResolution < 5)
          {
              // A book whose maximum resolution is under 5 keeps its page and shows the error
              // message beside it.
              mv.addObject("errorMessage", e.getMessage());
      }
          else if(user == null)
          {
             // If the user is not logged in we rethrow the exception to bring
             // the user back to the login page.
             throw e;
          }
          else if (media == null)
          {
             // A logged-in user with no media gets the generic privilege message; a logged-in user
             // whose media did load gets no message.
             mv.addObject("errorMessage", WebMessageManager.getMessage(MessageManager.MessageKeys.COMMON_UNKNOW_OR_INSUFFICIENT_PRIVILEGE, request));
          }
      }

      try
      {
          // Any exception from here to the end of the block is logged and skips the remaining
          // steps, while the group, user and media entries after the block are still added.
          ApplicationConfiguration acp = insight.getApplicationConfiguration();
          
          if(media != null)
          {
             // A null map means no purchase button is shown for this media.
             Map<String, String> relayButtonMap = InsightWebUtils.constructRelayButton(acp, media, mediaId, insight);
             if(relayButtonMap != null)
             {
                 mv.addObject("buyLinkBaseUrl", relayButtonMap.get("buyLinkBaseUrl"));
                 mv.addObject("buyLinkQueryString", relayButtonMap.get("buyLinkQueryString"));
                 mv.addObject("buyButtonCustomText", relayButtonMap.get("buyButtonCustomText"));
             }
          }
         
          // populate annotation anchor id's only if the media type is image
          if (media != null && media.getMediaType().equalsIgnoreCase("IMAGE"))
      {
             
         try{
             String gfBaseUrl            = acp.getGeoreferencerBaseUrl();   // for generating a valid item URL that can be added to a list
             String gfIdField            = acp.getGeoreferencerIdField();   // field name in resource to find item's identify in georeferencer
             String gfFieldValue         = insight.getFieldValueByMedia(media, gfIdField);
             // The item URL is the base URL followed by the media's field value, and only when
             // both base URL and id field are configured.
             String gfItemUrl            = (gfBaseUrl!=null && gfIdField!=null) ? gfBaseUrl + gfFieldValue : null;
             String gfEditorUrl          = acp.getGeoreferencerEditorUrl(); //  for editing in georeferencer
             String gfIngestUrl          = acp.getGeoreferencerIngestUrl(); // for ingesting items in georeferencer
             String gfOrgShortName       = acp.getGeoreferencerOrganizationShortName(); // for ingesting items in georeferencer
             
             // Null values become empty strings so the view always receives a string.
             mv.addObject("georeferencerItemUrl", Objects.toString(gfItemUrl,""));
             mv.addObject("georeferencerCustomId", Objects.toString(gfFieldValue,"")); //used for displaying the tool     
             mv.addObject("georeferencerEditorUrl", Objects.toString(gfEditorUrl,""));
             mv.addObject("georeferencerIngestUrl", Objects.toString(gfIngestUrl,""));
             mv.addObject("georeferencerOrganizationShortName", Objects.toString(gfOrgShortName,""));

         } catch(Exception e)
	      {
	          //shouldn't need to do anything, failing to retrieve georeference item URL should not throw exception
	          log.error(e);
	      }
      
         

         // annotationId takes precedence. Otherwise annotationIds is split on commas: a single
         // numeric id such as "12" is selected alone, and a list such as "12,x,15" builds a group
         // from every numeric id that resolves.
         int annotId = ParameterManager.getAnnotationId(request, -1);
         if (annotId < 0)
         {
            String annotIds = ParameterManager.getAnnotationIds(request);
            if (null != annotIds)
            {
               String[] aIds = StringUtils.split(annotIds, ',');
               if (aIds.length == 1 && NumberUtils.isDigits(aIds[0]))
               {
                  annotId = NumberUtils.toInt(aIds[0]);
               }
               else
               {
                  LuceneAnnotationGroupResult grslt =
                        new LuceneAnnotationGroupResult();
                  for (int i = 0; i < aIds.length; i++)
                  {
                     if (NumberUtils.isDigits(aIds[i]))
                     {
                        Annotation anno =
                              insight.getAnnotation(
                                    NumberUtils.toInt(aIds[i]), user);
                        if (null != anno)
                        {
                           LuceneAnnotationResult rslt =
                                 new LuceneAnnotationResult();
                           rslt.setValues(anno);
                           grslt.addAnnotation(rslt);
                        }
                     }
                  }
                  mv.addObject("selectedAnnotationGroup", grslt);
               }
            }
         }
         if (annotId > 0)
         {
            Annotation annot = insight.getAnnotation(annotId, user);
            // Annotations without positive image dimensions are not added.
            if(annot != null && annot.getImgHeight()>0 && annot.getImgWidth()>0)
       mv.addObject("annotation", annot);
         }
      }
      
      // For external media the limit is the last index of the full image URLs, and the IIIF share
      // link is hidden.
      if (media instanceof ExternalMedia) 
      {
         List<String> urls = media.getFullImageUrls();
         maxAllowedResolution = urls.size()-1;
         mv.addObject("showShareIIIFLink", false);
      }
      else {
          // determine max export resolution allowed for the current user
         //(and see if we have lesser to serve).
            if(media != null)
            {
               try
               {
                   //get collection's or resource's max export resolution
                  Vector<String> imageExportUrls = insight.getExportUrls(media);
                  Credentials cred = SessionManager.getAuthenticatedEntity(request).getCredentials();
                  
                  // Example: credentials allow 5 but only 4 export URLs exist, so the limit
                  // becomes 3. A negative limit on a public collection becomes 4 first.
                  maxAllowedResolution = cred.retrieveMaxExportResolution(
                                             InsightCoreUtils.getCollectionIdFromLunaMediaId((String)media.getIdentity()));
                  
                  //we have a public collection where max res is not defined
                  if(insight.isPublicCollection(InsightCoreUtils.getCollectionIdFromLunaMediaId((String)media.getIdentity())) && maxAllowedResolution < 0)
                  {
                      maxAllowedResolution = 4;
                  }
                  
                  //check if we have to serve less than the mapped max resolution.
                  if(imageExportUrls.size()-1 < maxAllowedResolution)
                  {
                      maxAllowedResolution = imageExportUrls.size()-1;
                  }
                  
               }
               catch (Exception e)
               {
                  // On failure the limit stays 0 and the page still loads.
                  log.error(e);
               }
            }
         mv.addObject("showShareIIIFLink", true);
      }
      if (media != null)
      {
         // The search result's canonical address takes precedence over one taken from the media
         // URI.
         MediaResult mr = insight.findMedia(mediaId,
               SessionManager.getAuthenticatedEntity(request));
         if (mr != null && mr instanceof LuceneMediaResult
               && ((LuceneMediaResult) mr).getCanonicalServerAddress() != null)
         {
            mv.addObject("canonicalServerAddress",
                  ((LuceneMediaResult) mr).getCanonicalServerAddress());
         }
         else if (media.getUri() != null
               && StringUtils.contains(
                     media.getUri(),
                     WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request)))
         {
            // Keeps the URI up to and including the application context. Example:
            // "host/ctx/detail/7" with context "/ctx" gives "host/ctx".
            String cs =
                  StringUtils.substringBefore(
                        media.getUri(),
                        WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request))
                        + WebMessageManager.getMessage(MessageManager.MessageKeys.APPLICATION_CONTEXT, request);
            mv.addObject("canonicalServerAddress", cs);
         }
         if(media.getUri() != null)
         {
            mv.addObject("uri",media.getUri());
            media.setUri(media.getUri());
         }
      }
      //look up the search result for this media when a single collection is in context.
      Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
      List<MediaCollection> lc = authenticable.getMediaCollections();
      // A non-empty set of collections in the session context replaces the user's own collections.
      if (SessionManager.getCollectionsInContext(request).size() > 0)
      {
         lc = SessionManager.getCollectionsInContext(request);
      }
      // The search result is looked up only when exactly one collection is in scope, and only the
      // first hit (offset 0, size 1) is used.
      if (lc != null && lc.size()==1)
      {
        MediaSearchCriteria criteria = null;
        List<String> mediaIds = new ArrayList<String>();
        mediaIds.add(mediaId);
        criteria = new MediaSearchCriteria();
        criteria.findSpecificMedia(mediaIds, lc);
        criteria.setMediaFields(insight.getMediaFields(lc));
        criteria.setAuthenticable(user);  
        MediaSearchResult msr =  insight.findMedia(criteria,0,1);
        if (!msr.isEmpty())
        {
           mv.addObject("result", msr.getResults().get(0));
        }
         
      }
      }catch(Exception e)
      {
          log.error(e.getMessage(), e);
      }
      List<MediaGroup> myGroups = new ArrayList<MediaGroup>();

      // Load the user's groups
      if (user != null)
      {
         // Groups and the default group are loaded only for logged-in users; anonymous users get
         // an empty list and a null default group.
         myGroups = insight.getMediaGroups(user);
         defaultGroup = insight.getMediaGroup(user.getDefaultGroupId(), user);
      }


      String embed = ParameterManager.getEmbedded(request);

      
      String previous = request.getHeader("referer");
      if (StringUtils.isNotEmpty(previous)) 
      {
          // The referer is decoded, sanitized and checked against the collections in context
          // before it is exposed as "previous".
          previous = UrlUtils.decodeAndSanitize(previous);          
          previous = InsightWebUtils.validateParameters(SessionManager.getCollectionsInContext(request), previous);
      }
      // Still 0 when the media could not be loaded or its limit lookup failed.
      mv.addObject("maxExportResolution", maxAllowedResolution);
      mv.addObject("embedded", embed);
      mv.addObject("myGroups", myGroups);
      mv.addObject("user", user);
      mv.addObject("media", media);
      mv.addObject("isExternalMedia", media instanceof ExternalMedia);
      mv.addObject("defaultGroup", defaultGroup);
      mv.addObject("previous", previous); 
      boolean isIiif3 = false;
      if(media instanceof SharedLunaMedia){
          String logo = ((SharedLunaMedia)media).getMiscInfo("iiifLogo");
          String title = "";
          String pagePath="";
          String t="";
            title = media.getDisplayTitle()!=null ? 
                    media.getDisplayTitle() : "";
            // Commas in the title become underscores so they cannot be mistaken for separators in
            // the comma-separated token below.
            title = title.replace(",", "_");
            pagePath = request.getRequestURL().toString();
            // The token holds the current time, client address, media identity, page URL and, if
            // present, the title.
            t = System.currentTimeMillis()+","+
                       request.getRemoteAddr()  +","+
                       media.getIdentity()+","+
                       pagePath+(title.length()>0?","+title:"");

            try
            {
                     // If encryption fails, the plain token is kept and only logged; encoding
                     // below likewise keeps the previous value on failure.
                     t = PasswordEncryptUtils.encrypt(t, null, null);
            }catch (Exception e)
            { 
                    log.error(e);
            }
            try
            {
                    t = UriUtils.encodeQueryParam(t, StandardCharsets.UTF_8.toString());
            }catch (Exception e) 
            {
                   log.error(e);
            }
          if(logo != null)
          {
              //the tracking info is passed to the logo as the encrypted query parameter t
              mv.addObject("trackingLogo", logo+"?t="+t);
          }
          MediaCollection smc = ((SharedLunaMedia)media).getCollection();
          // A shared collection whose standard name is "iiif3" forces the Mirador 3 viewer below.
          if(StringUtils.equalsIgnoreCase(smc.getStandardName(),"iiif3"))
          {
              isIiif3 = true;
          }
      }
      
      /*
       * 4 possible cases: 
       * iiif1==> mirador(URL2.0) or eclipse; 
       * iiif1 + mirador3==> mirador3;
       * iiif3 + mirador (url2) ==> mirador3;
       * iiif3 (+mirador3) ==> mirador3;
       */
      if(StringUtils.equalsIgnoreCase(viewerType, "mirador") && !isIiif3)
      {
          // Any viewer type other than mirador or mirador3 leaves viewerType out of the model
          // unless the media is IIIF 3.
          mv.addObject("viewerType", "mirador");
      }
      else if(StringUtils.equalsIgnoreCase(viewerType, "mirador3") || (isIiif3))
      {
          mv.addObject("viewerType", "mirador3");
      }
     
      //Set if the user has collection level annotate permission
      
      if (media!=null && media.getCollection()!=null){
    	  // Added only when the media and its collection are known.
    	  mv.addObject("isCollectionLevelAnnotEdit",SessionManager.isCollectionLevelAnnotEdit(request, media.getCollection().getId()));
      }
      
   // Add an indicator to the MV if we have structured data for the current resource
    StructuredData structuredData = new StructuredData(media);
    // Structured data reaches the view only for image media that has a content URL.
    if (structuredData != null && structuredData.getContentUrl() != null && media.getType() == Media.MediaType.IMAGE)
    {
       mv.addObject("structuredData", structuredData);
    }
    
    //Gather A.I. parameters and save to view
    if(aiServiceDAO != null){
    	// The AI host address is added whenever the DAO is present; prioritizedMediaSummary is
    	// added only when it is true.
    	mv.addObject("lunaAiHostAddress", aiServiceDAO.getLunaAiHostAddress());
    	//Only add value if not default value of false
        if(aiServiceDAO.isPrioritizedMediaSummary())
        	mv.addObject("prioritizedMediaSummary", aiServiceDAO.isPrioritizedMediaSummary());
    }
    
    
   }
   
   /**
    * @param aiServiceDAO the aiServiceDAO to set
    */
   public void setAiServiceDAO(AIServiceDAO aiServiceDAO) {
       // Lets the AI DAO be set directly, without field autowiring.
       this.aiServiceDAO = aiServiceDAO;
   }
}
