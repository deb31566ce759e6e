package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.media.upload.UploadTicket;
import com.selmevia.insight.web.MediaUploadTicketManager;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;

public class MediaUploadController extends BaseController {

  private InsightFacade insight;

  private static String getMediaUploadTicketView = "getMediaUploadTicketView";

  private static final String manageMyMediaView = "manageMyMediaView";
  private static final String updateMediaView = "updateMediaView";
  private static final String mediaEditView = "mediaEditView";
  private static final String getUploadedMediaView = "getUploadedMediaView";
  private static final String accessErrorView = "accessErrorView";

  private static final String mediaUploadView = "mediaUploadView";
  private static final String mediaUploadNoFlashView = "mediaUploadNoFlashView";

  private final int mediaUploadDuration = 10; // in minutes

  // media processor url where we register our media upload ticket. remote media processor will
  // contact insight on the luna media detail update url and pass the ticket id.
  private String mediaProcessorUrl = "";

  // media processor will call this url separately for each uploaded media
  private String lunaMediaDetailUpdateUrl = "";

  // media manager url which is called to delete media file
  private String mediaManagerUrl = "";

  /**
   * 
   * 1. gets the logged in user 2. checks whether the user's client has media upload enabled 3. gets the supported video and
   * image formats 4. generates a media upload ticket and registers it with the upload ticket manager 5. if the generation of
   * upload ticket is successful, it provides the success code back to the applet along with the upload ticket, if user not
   * allowed to upload media or failed to generate the upload ticket, it provides the failure code back to the applet
   * 
   */
  public ModelAndView getMediaUploadTicket(HttpServletRequest request, HttpServletResponse response)
      throws ServletException {

    ModelAndView mv = new ModelAndView(getMediaUploadTicketView);
    String mediaUploadTicketId = null;
    // The response starts as FAILED. Only a non-null ticket id turns it into SUCCESS, with the
    // ticket id carried as the message. Exceptions other than DataAccessException propagate to the
    // caller.
    SimpleActionResponse theResponse =
        new SimpleActionResponse("My media upload tkt failed", ActionResponse.Status.FAILED);

    try {
      User u = (User) SessionManager.getAuthenticatedEntity(request);
      if (u != null && SessionManager.getCredentials(request).isUploadAllowed()
          && StringUtils.isNotEmpty(SessionManager.getCredentials(request).getSupportedUploadFormats())) {

        // These instance fields are overwritten on every call and read later by
        // getMediaUploadTicket and getRegisterTicketParams, so they must be assigned before the
        // ticket request is made.
        lunaMediaDetailUpdateUrl = WebMessageManager.getMessage(MessageManager.MessageKeys.MYMEDIA_LUNA_UPDATE_URL, request);

        mediaProcessorUrl =
            WebMessageManager.getMessage(MessageManager.MessageKeys.MEDIAPROCESSOR_BASE_URL, request).concat("/processMedia");

        // The user id doubles as the upload directory in the registration parameters. Formats are
        // lowercased before sending.
        mediaUploadTicketId =
            getMediaUploadTicket(String.valueOf(u.getId()), SessionManager.getCredentials(request).getSupportedUploadFormats()
                .toLowerCase());

        log.info("MediaUploadTicketId = " + mediaUploadTicketId);

        if (mediaUploadTicketId != null) {
          // 10 * 60 * 1000L = 600000 ms, the same ten minutes as mediaUploadDuration sent to the
          // processor, so the two should change together. The L suffix keeps the product a long.
          MediaUploadTicketManager.addUploadTicket(mediaUploadTicketId, u.getId(), 10 * 60 * 1000L, null);

          // success
          theResponse.setStatus(ActionResponse.Status.SUCCESS);
          theResponse.setMessage(mediaUploadTicketId);

        }

      }
    } catch (DataAccessException e) {
      log.error("getMediaUploadTicket", e);
    }

    mv.addObject("recurse", 0);
    mv.addObject("object", theResponse);

    return mv;

  }

  /**
   * 
   * 1. generates a ticket id thru a remote call 2. on successful generation, the handler will register it 3. if the
   * generation of the ticket is successful, the ticket id is returned, otherwise returns null
   * 
   */
  private String getMediaUploadTicket(String userId, String supportedUploadFormats) {

    String ticketId = null;

    try {

      String ticketParams =
          getRegisterTicketParams(mediaUploadDuration, lunaMediaDetailUpdateUrl, userId, supportedUploadFormats);

      // The same parameter string goes into the query string here and into the request body at the
      // write below.
      String finalUrl = mediaProcessorUrl + "?cmd=register&" + ticketParams;

      log.debug("final media processor getTicketurl = --" + finalUrl + "--");
      System.out.println("final media processor getTicketurl = --" + finalUrl + "--");

      URL destUrl = new URL(finalUrl);
      URLConnection theUrlConnection = destUrl.openConnection();
      // Asking for the output stream with doOutput set makes an HTTP connection send a POST
      // instead of a GET.
      theUrlConnection.setDoOutput(true);
      theUrlConnection.setDoInput(true);
      theUrlConnection.setUseCaches(false);
      theUrlConnection.setRequestProperty("Content-Language", "en-US");
      DataOutputStream wr = new DataOutputStream(theUrlConnection.getOutputStream());
      wr.writeBytes(ticketParams);
      wr.flush();
      wr.close();

      InputStream is = theUrlConnection.getInputStream();
      try {
      // The response must be one serialized String. Any other class named in the stream is
      // rejected before it is resolved, and the InvalidClassException is caught below, so the
      // ticket id becomes null.
      ObjectInputStream outputFromServlet = new ObjectInputStream(is) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          if (!String.class.getName().equals(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Unexpected class in ticket response");
          }
          return super.resolveClass(desc);
        }
      };
      ticketId = (String) outputFromServlet.readObject();
      System.out.println("result: " + ticketId);
      outputFromServlet.close();
      } finally {
        is.close();
      }

    } catch (Exception exc) {
      exc.printStackTrace();
      log.error("getMediaUploadTicket", exc);
      ticketId = null;
    }

    return ticketId;
  }

  /**
   * 
   * 1. creates a string of request params that needs to be passed on to the media processor's ticket generation service 2.
   * the content string has the formats supported by the client (image and video), the duration, the media processor call
   * back url (that will be called from media processor to insight to update the media meta data) and the upload directory
   * 
   */
  private String getRegisterTicketParams(int duration, String lunaMediaUpdateUrl, String uploadDirectory,
      String supportedUploadFormats) {

    StringBuffer sb = new StringBuffer();
    try {
      // For example, formats "jpg;mp4" become "supportedFormats=jpg%3Bmp4", and duration 10
      // becomes "&duration=10".
      sb.append("supportedFormats=" + URLEncoder.encode(supportedUploadFormats, "UTF-8"));
      sb.append("&duration=" + URLEncoder.encode(String.valueOf(duration), "UTF-8"));
      sb.append("&lunaUrl=" + URLEncoder.encode(lunaMediaDetailUpdateUrl, "UTF-8"));
      sb.append("&uploadDirectory=" + URLEncoder.encode(uploadDirectory, "UTF-8"));
      log.info("registration ticket param = " + sb.toString());

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      log.error("getRegisterTicketParams:", e);
    }

    return sb.toString();

  }

  /**
   * loads the Media Uploader
   */

  public ModelAndView loadMediaUpload(HttpServletRequest request, HttpServletResponse response) throws ServletException {
    ModelAndView mv = null;
    if (SessionManager.getCredentials(request).isUploadAllowed()
        && StringUtils.isNotEmpty(SessionManager.getCredentials(request).getSupportedUploadFormats())) {
      mv = new ModelAndView(mediaUploadView);
      // Formats are separated by semicolons, for example "JPG;MP4" becomes ["jpg", "mp4"].
      // StringUtils.split drops empty tokens.
      String[] supportedMediaFormats = StringUtils.split(SessionManager.getCredentials(request)
          .getSupportedUploadFormats().toLowerCase(), ";");
      String showFlash = request.getParameter("flash");
      // Only the exact value "0" selects the no-flash view. The objects below are added after the
      // choice, so they reach either view.
      if (showFlash != null && showFlash.equals("0"))
        mv = new ModelAndView(mediaUploadNoFlashView);
      mv.addObject("hideShareThisLink", true);
      mv.addObject("supportedMediaFormats", supportedMediaFormats);
    } else {
      mv = new ModelAndView(accessErrorView);
      mv.addObject(
          "error",
          WebMessageManager
              .getMessage(MessageManager.MessageKeys.MYMEDIA_ACCESS_ERROR, request));
    }
    return mv;


  }

  public ModelAndView handleManageMyMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
    User user = SessionManager.getUser(request);
    String actionType = request.getParameter("actionType");
    String alert = null;
    ModelAndView mv = null;
    if (user != null && SessionManager.getCredentials(request).isUploadAllowed()) {

      if (actionType != null) {
        if (actionType.equals("copyTo")) {
          ArrayList<String> selectedMediaIds = null;
          if (request.getParameterValues("selectedMedia") != null)
            selectedMediaIds = new ArrayList<String>(Arrays.asList(request.getParameterValues("selectedMedia")));

          if (selectedMediaIds != null) {
            // targetGroup falls back to -1 when the parameter is missing.
            int targetGroup = ParameterManager.getIntId(request, ParameterManager.ParamNames.targetGroup, -1);
            insight.addMediaToGroup(selectedMediaIds, targetGroup, user);
          }
          // The alert key is set even when no media was selected.
          alert = "mediaGroups.manage.copyToAlert";
        } else
        if (actionType.equals("remove")) {

          // The manager URL is read from messages the first time a removal needs it, because
          // deleteUploadedMediaFiles posts to it.
          if (mediaManagerUrl == "") {
            mediaManagerUrl = WebMessageManager.getMessage(MessageManager.MessageKeys.MYMEDIA_MANAGER_URL, request);
          }
          List<String> selectedMediaIds = new ArrayList<String>();
          if (request.getParameterValues("selectedMedia") != null)
            selectedMediaIds = new ArrayList<String>(Arrays.asList(request.getParameterValues("selectedMedia")));

          if (selectedMediaIds != null) {
            // removes media files from media file disk
            List<ExternalMedia> mediaList = insight.getExternalMedias(user.getId(), selectedMediaIds);
            if (mediaList != null) {
              // The records are removed before the files. The result of the file deletion is not
              // checked.
              insight.removeExternalMedia(mediaList);
              deleteMyMediaFiles(mediaList);
            }
          }
        } else
        if (actionType.equals("edit")) {
          // Editing hands over to the edit view and skips building the list.
          return handleShowMyMediaUpdate(request, response);

        }
      } // end if(actionType != null)

      mv = new ModelAndView(manageMyMediaView);
      mv.addObject("myMediaGroups", insight.getMediaGroups(user));
      if (alert != null)
        mv.addObject("alert", alert);
      List<MediaResult> results = new ArrayList<MediaResult>();
      results.addAll(insight.getExternalMediaByUser(String.valueOf(user.getId())));
      mv.addObject("media", results);
      mv.addObject("hideShareThisLink", true);
    } else {
      mv = new ModelAndView(accessErrorView);
      mv.addObject(
          "error",
          WebMessageManager
              .getMessage(MessageManager.MessageKeys.MYMEDIA_ACCESS_ERROR, request));
    }
    return mv;
  }

  public ModelAndView handleUpdateMyMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
    ModelAndView mv = new ModelAndView(updateMediaView);
    User user = SessionManager.getUser(request);
    SimpleActionResponse theResponse =
        new SimpleActionResponse(WebMessageManager.getMessage(MessageManager.MessageKeys.MYMEDIA_UPDATED_FAILED, request), ActionResponse.Status.FAILED);

    try {
      if (user != null && SessionManager.getCredentials(request).isUploadAllowed()) {
        // A missing or non-numeric mediaCount throws NumberFormatException, which is caught below
        // and leaves the response FAILED. A value of -1 means nothing to update and also leaves it
        // FAILED.
        int totalMediaFiles = Integer.parseInt(request.getParameter("mediaCount"));

        if (totalMediaFiles != -1) {

          List<String> mediaIds = new ArrayList<String>(1);
          // The bound is inclusive, so mediaCount is the highest row index. For example,
          // mediaCount 2 reads mediaId0, mediaId1 and mediaId2.
          for (int j = 0; j <= totalMediaFiles; j++) {

            String mediaId = request.getParameter("mediaId" + j);
            // A row id of "-1" marks a row to skip.
            if (mediaId != null && !mediaId.equals("-1")) {

              // The list is reused so that each lookup carries exactly one id.
              mediaIds.clear();
              mediaIds.add(mediaId);
              List<ExternalMedia> medias = insight.getExternalMedias(user.getId(), mediaIds);

              if (!CollectionUtils.isEmpty(medias)) {
                ExternalMedia media = medias.get(0);

                media.setDisplayTitle(request.getParameter("title" + j));

                media.setDescription(request.getParameter("description" + j));
                media.setCopyright(request.getParameter("copyright" + j));
                insight.saveExternalObjectData(media);

              } // end if(!CollectionUtils.isEmpty(medias))
            } // end if(mediaId != null && !mediaId.equals("-1"))
          } // end for(int j=0;j

          // Success is reported even when some rows were skipped or their media was not found.
          theResponse.setStatus(ActionResponse.Status.SUCCESS);
          theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.MYMEDIA_UPDATED_SUCCESSFULLY, request));
        }// end if(totalMediaFiles != -1)
      }

    } catch (Exception e) {

      e.printStackTrace();
    }

    mv.addObject("recurse", 0);
    mv.addObject("object", theResponse);
    return mv;
  }

  public ModelAndView handleShowMyMediaUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
    ModelAndView mv = null;
    User user = SessionManager.getUser(request);
    if (user != null && SessionManager.getCredentials(request).isUploadAllowed()) {

      mv = new ModelAndView(mediaEditView);
      try {

        List<String> selectedMediaIds = new ArrayList<String>();
        if (request.getParameterValues("selectedMedia") != null)
          selectedMediaIds = new ArrayList<String>(Arrays.asList(request.getParameterValues("selectedMedia")));

        if (selectedMediaIds != null) {
          List<ExternalMedia> mediaList = insight.getExternalMedias(user.getId(), selectedMediaIds);
          for (ExternalMedia media : mediaList) {

            // converting "\n" to "\\n" so it can be unescaped with
            // javascript
            if (StringUtils.isNotEmpty(media.getDisplayTitle())) {
              // In the replacement string, the source literal "\\\\n" is backslash-backslash-n,
              // which replaceAll reads as a literal backslash followed by n. Each newline thus
              // becomes two characters.
              media.setDisplayTitle(media.getDisplayTitle().replaceAll("\n", "\\\\n"));
            }
            if (StringUtils.isNotEmpty(media.getCopyright())) {
              media.setCopyright(media.getCopyright().replaceAll("\n", "\\\\n"));
            }
            if (StringUtils.isNotEmpty(media.getDescription())) {
              media.setDescription(media.getDescription().replaceAll("\n", "\\\\n"));
            }

          }
          mv.addObject("media", mediaList);

          mv.addObject("recurse", 2);
        }

      } catch (Exception e) {
        e.printStackTrace();
      }

      mv.addObject("hideShareThisLink", true);
    } else {
      mv = new ModelAndView(accessErrorView);
      mv.addObject(
          "error",
          WebMessageManager
              .getMessage(MessageManager.MessageKeys.MYMEDIA_ACCESS_ERROR, request));
    }
    return mv;
  }


  /**
   * 
   * 1. after media items are uploaded, this handler is called from media uploader page as a callback method 2. it gets the
   * media upload ticket # from the request parameter 3. using that, it grabs the upload ticket and, if it belongs to the
   * current user, returns the list of uploaded media ids
   * 
   */
  public ModelAndView handleGetUploadedMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {

    ModelAndView mv = new ModelAndView(getUploadedMediaView);
    User user = SessionManager.getUser(request);

    try {
      String ticketId = request.getParameter("ticketId");

      if (ticketId != null) {

        UploadTicket uploadTicket = MediaUploadTicketManager.getUploadTicket(ticketId);

        // only return the media ids if the ticket belongs to the user
        if (uploadTicket != null && uploadTicket.getUserId() == user.getId()) {

          mv.addObject("object", uploadTicket.getMediaIds());

          mv.addObject("recurse", 1);

        } // if(uploadTicket != null)

      } // if(ticketId != null)

    } catch (Exception e) {
      e.printStackTrace();
    }


    return mv;
  }


  /**
   * deletes the user uploaded media images from media disk
   * 
   */
  private boolean deleteMyMediaFiles(List<ExternalMedia> mediaList) {
    List<String> mediaUrls = new ArrayList<String>();

    // Adds the media file urls to a list to pass to the delete function;
    for (ExternalMedia media : mediaList) {
      // All nine size URLs (0 to 8) that are not blank are collected, so one media item adds up to
      // nine entries.
      if (StringUtils.isNotBlank(media.getUrlSize0())) {
        mediaUrls.add(media.getUrlSize0());
      }
      if (StringUtils.isNotBlank(media.getUrlSize1())) {
        mediaUrls.add(media.getUrlSize1());
      }
      if (StringUtils.isNotBlank(media.getUrlSize2())) {
        mediaUrls.add(media.getUrlSize2());
      }
      if (StringUtils.isNotBlank(media.getUrlSize3())) {
        mediaUrls.add(media.getUrlSize3());
      }
      if (StringUtils.isNotBlank(media.getUrlSize4())) {
        mediaUrls.add(media.getUrlSize4());
      }
      if (StringUtils.isNotBlank(media.getUrlSize5())) {
        mediaUrls.add(media.getUrlSize5());
      }
      if (StringUtils.isNotBlank(media.getUrlSize6())) {
        mediaUrls.add(media.getUrlSize6());
      }
      if (StringUtils.isNotBlank(media.getUrlSize7())) {
        mediaUrls.add(media.getUrlSize7());
      }
      if (StringUtils.isNotBlank(media.getUrlSize8())) {
        mediaUrls.add(media.getUrlSize8());
      }

    }

    String fileUrl;
    String urlSubstring = "mediafile=";
    int substringIndex;
    String relativeUrl;

    // filters out only the relative media file path
    for (int i = 0; i < mediaUrls.size(); i++) {
      fileUrl = mediaUrls.get(i);

      if (fileUrl != null) {

        // For example, "...?mediafile=u42/a.jpg&size=2" becomes "u42/a.jpg". A URL without
        // "mediafile=" is kept whole.
        substringIndex = fileUrl.indexOf(urlSubstring);

        if (substringIndex > -1) {

          // filtered out "mediafile=" from the string
          relativeUrl = fileUrl.substring(substringIndex + urlSubstring.length());
          substringIndex = relativeUrl.indexOf("&");

          if (substringIndex > -1) {

            // filter out all the remaining non-file url characters excluding &
            // and after
            relativeUrl = relativeUrl.substring(0, substringIndex);

          }

          mediaUrls.set(i, relativeUrl);
        }

      } // end if(fileUrl != null)
    }

    // The security key is sent empty.
    return deleteUploadedMediaFiles(mediaUrls, "");
  }


  /**
   * calls the media processing handler to delete the uploaded temporary media files for the user
   * 
   */
  protected boolean deleteUploadedMediaFiles(List relativeUrls, String securityKey) {

    // An empty list counts as success without contacting the media manager.
    if (relativeUrls == null || relativeUrls.size() == 0) {
      return true;
    }

    StringBuffer streamSend = new StringBuffer("cmd=deletemedia");

    for (int i = 0; i < relativeUrls.size(); i++) {
      // This produces deletefile0, deletefile1, and so on. The one-argument encode uses the
      // platform default charset.
      streamSend.append("&deletefile" + i + "=" + URLEncoder.encode((String) relativeUrls.get(i)));
    }

    streamSend.append("&mediasecuritykey=" + URLEncoder.encode(securityKey));

    DataOutputStream postFormFile = null;
    try {
      URL destUrl = new URL(mediaManagerUrl);
      HttpURLConnection theUrlConnection = (HttpURLConnection) destUrl.openConnection();

      theUrlConnection.setDoOutput(true);
      theUrlConnection.setDoInput(true);
      theUrlConnection.setUseCaches(false);
      theUrlConnection.setRequestMethod("POST");
      theUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      log.debug("Before DataOutputStream");
      postFormFile = new DataOutputStream(theUrlConnection.getOutputStream());
      postFormFile.write(streamSend.toString().getBytes());
      log.debug("Data Stream\n" + streamSend.toString());
      postFormFile.flush();
      postFormFile.close();
      // The body is not read. Opening the stream completes the request, and an error status makes
      // HttpURLConnection throw, which ends in false.
      InputStream responseFromDestUrl = theUrlConnection.getInputStream();
      responseFromDestUrl.close();
      log.debug("After https stream close");
      return true;
    } catch (Exception e) {
      log.error("Exception in deleteUploadedMediaFiles(): \n", e);

    } finally {
      // This only has an effect when an exception came before the close above. Errors from the
      // second close are ignored.
      if (postFormFile != null) {
        try {
          postFormFile.flush();
          postFormFile.close();
        } catch (Exception e) {
        }
      }
    }

    return false;
  }


  public void setInsight(InsightFacade insight) {
    this.insight = insight;
  }
}
