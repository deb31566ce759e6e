/*
 * Builds the URL of the page that renders one media item with a template, choosing a file
 * extension for it first. The extension depends on the media's class and type, then its source URL
 * or "file=" parameter, then fallback lookups. A "restricted" override comes next, and anything
 * still empty becomes "default". The base is either scheme and domain or the application context
 * plus a message-defined page path. Template directory, view, extension and group id follow as
 * query parameters, then optional view and viewer types. Without a template directory a
 * placeholder string is returned.
 */
package com.selmevia.insight.web.tags;

import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class MediaTemplateTag extends BaseURLTag {

  static final long serialVersionUID = 1282339093939012121L;
  /**
   * Acts both as the final fallback extension and as the value the lookups return when nothing
   * specific matched; lookups that return it are reset to empty so later checks still run.
   */
  protected static final String DEFAULT_FILE_EXTENSION = "default";
  protected static final String HTML_FILE_EXTENSION = "html";
  protected Media media;
  protected String templateDirectory;
  /**
   * Passed to each extension lookup as the value to return when no supported extension matches;
   * resetFields restores it to "default".
   */
  protected String defaultFileExtension = DEFAULT_FILE_EXTENSION;
  protected String view;
  /**
   * List of extensions the lookups may return; when it is empty, both generic fallback lookups are
   * skipped.
   */
  protected String supportedFileExtensions;
  protected String sourceMediaGroupId;
  protected String viewType;
  protected String viewerType;
  /**
   * When true, the URL starts at the application context instead of scheme and domain; it is set
   * only through setSkipDomain.
   */
  protected boolean skipDomain = false;

  /**
   * Named after the runtime class, so subclasses log under their own name.
   */
  protected Log log = LogFactory.getLog(this.getClass());

  @Override
  protected String constructUrl() {
    String toReturn = "";
    // Viewer type chosen by the code itself; it is used only when no viewerType attribute was
    // given.
    String viewerType_ = null;
    if (StringUtils.isNotEmpty(templateDirectory)) {
      String extension = "";

      if (media instanceof LunaMedia) {
        log.debug("url:" + ((LunaMedia) media).getLargestUrlAvailable());

        // Books get a fixed extension: "book", or "archiveBook" when the archive book manager
        // recognises the source URL.
        if (media.getMediaType().equalsIgnoreCase("BOOK")) {
          log.debug(FileUtils.getFileExtension(((LunaMedia) media).getUrlSource()));
          @SuppressWarnings("unused")
          String supportedFileExtensions[] = {"book"};

          if (!ArchiveBookManager.isArchiveMedia(((LunaMedia) media).getUrlSource())) {
            extension = "book";
          } else {

            extension = "archiveBook";
          }

        } else if (StringUtils.isNotEmpty(((LunaMedia) media).getUrlSource())) {

          // Other Luna media take the extension of their source URL, limited to the supported
          // list.
          extension = FileUtils.getMediaFileExtensionFromUrl(((LunaMedia) media).getUrlSource(),
              supportedFileExtensions, defaultFileExtension);
          log.debug("* extension:" + extension);
          if (extension == DEFAULT_FILE_EXTENSION) {
            extension = "";
          }
        }

      } else if (media instanceof ExternalMedia) {
        if ("Archive".equals(((ExternalMedia) media).getMediaSource()) && media.isImage()) {
          String url = media.getLargestUrlAvailable();

          int startOfFileParam = url.indexOf("file=") + 5;
          int endOfFileParam = url.indexOf("&", startOfFileParam);
          if (endOfFileParam > -1) {
            // file param is not last
            extension = FileUtils.getMediaFileExtensionFromUrl(
                url.substring(startOfFileParam, endOfFileParam), supportedFileExtensions,
                defaultFileExtension);
          } else {
            // file param is last
            extension = FileUtils.getMediaFileExtensionFromUrl(url.substring(startOfFileParam),
                supportedFileExtensions, defaultFileExtension);
          }

        } else if ("Luna".equals(((ExternalMedia) media).getMediaSource()) && media.isImage()) {
          // Luna images from an external source take the JPEG 2000 extension without any URL
          // lookup.
          extension = "jp2";
        }


        // Each external media item gets this viewer type, whichever branch above ran.
        viewerType_ = "default";
      }

      // First fallback: read the extension from the largest available URL.
      if (media != null && StringUtils.isEmpty(extension)
          && StringUtils.isNotEmpty(supportedFileExtensions)) {

        extension = FileUtils.getMediaFileExtensionFromUrl(media.getLargestUrlAvailable(),
            supportedFileExtensions, defaultFileExtension);
        log.debug("** extension:" + extension);
        if (extension == DEFAULT_FILE_EXTENSION) {
          extension = "";
        }
      }

      // Second fallback: FileUtils inspects the media object itself, and its result is kept even
      // when it equals the default.
      if (media != null && StringUtils.isEmpty(extension)
          && StringUtils.isNotEmpty(supportedFileExtensions)) {

        extension = FileUtils.getMediaFileExtensionFromUrl(media, supportedFileExtensions,
            defaultFileExtension);
        log.debug("*** extension:" + extension);
      }


      // A restricted-thumbnail URL, or a shared-collection item with no largest URL, forces the
      // "restricted" template and overrides any extension found above.
      if ((media != null && media.getLargestUrlAvailable() != null
          && media.getLargestUrlAvailable()
              .endsWith("/luna/images/luna-media-icons/restricted-thumbnail.gif"))
          || !isPermittedByIiifSource()) {
        extension = "restricted";
      }

      // Whatever is still empty, including every case with null media, ends as "default".
      if (StringUtils.isEmpty(extension)) {
        extension = DEFAULT_FILE_EXTENSION;
      }

      String appContext = getApplicationContext();
      HttpServletRequest request = getRequest();
      // If no RequestContext is stored under "rc", this line throws a NullPointerException.
      RequestContext rc = (RequestContext) request.getAttribute("rc");
      WebApplicationContext wac = rc.getWebApplicationContext();
      MessageSource ms = (MessageSource) wac.getBean("messageSource");
      if (skipDomain == false) {

        String domain = getSchemeAndDomain(request);
        toReturn = InsightWebUtils.constructMediaTemplateUrl(domain, appContext, ms);
      } else {
        // The page path comes from the MEDIA_TEMPLATE_URL message with no arguments and a null
        // locale, and it is appended directly to the application context.
        String page = ms.getMessage(MessageManager.MessageKeys.MEDIA_TEMPLATE_URL.getValue(), null, null);

        toReturn = appContext + page;
      }

      // The mediaTemplate flag always opens the query string, so each later parameter can start
      // with "&".
      toReturn += "?" + ParameterManager.ParamNames.mediaTemplate + "=1";

      toReturn += "&" + ParameterManager.ParamNames.tpath + "=" + templateDirectory;
      toReturn += "&" + ParameterManager.ParamNames.view + "=" + view;
      toReturn += "&" + ParameterManager.ParamNames.ext + "=" + extension;
      // A null view or group id is written as the text "null" by string concatenation.
      toReturn += "&" + ParameterManager.ParamNames.mgid + "=" + sourceMediaGroupId;



      if (viewType != null) {
        toReturn += "&" + ParameterManager.ParamNames.viewType + "=" + viewType;
      }

      // Viewer type precedence: the viewerType attribute, then the one set for external media,
      // then "mirador" for images in a shared collection.
      if (StringUtils.isNotEmpty(viewerType)) {
        toReturn += "&" + ParameterManager.ParamNames.viewerType + "=" + viewerType;
      } else if (StringUtils.isNotEmpty(viewerType_)) {
        toReturn += "&" + ParameterManager.ParamNames.viewerType + "=" + viewerType_;

      } else if (media != null && ((media.isImage()
          && (media.getCollection() instanceof SharedMediaCollection)
          || StringUtils.equalsIgnoreCase(viewerType, "mirador")))) {
        toReturn += "&" + ParameterManager.ParamNames.viewerType + "=mirador";
      }

    } else {
      // Returned in place of a URL when no template directory is set; no parameters are added.
      toReturn = "???Missing Values for template url???";
    }
    return toReturn;
  }

  @Override
  protected String getMessage(MessageManager.MessageKeys messageKey) {
    // Messages are resolved for the current request through WebMessageManager.
    return WebMessageManager.getMessage(messageKey, getRequest());
  }

  @Override
  protected HttpServletRequest getRequest() {
    // The request is taken from the JSP page context.
    return (HttpServletRequest) pageContext.getRequest();
  }

  @Override
  protected void resetFields() {
    // Restores media, template directory, default extension, view and supported extensions;
    // sourceMediaGroupId, viewType, viewerType and skipDomain keep their values.
    media = null;
    templateDirectory = null;
    defaultFileExtension = DEFAULT_FILE_EXTENSION;
    view = null;
    supportedFileExtensions = null;
  }

  /**
   * Returns false only for media in a shared collection that has no largest URL; null media or a
   * null collection count as permitted.
   */
  private boolean isPermittedByIiifSource() {
    if (media != null) {
      MediaCollection mc = media.getCollection();
      if (mc != null && mc instanceof SharedMediaCollection) {
        return StringUtils.isNotEmpty(media.getLargestUrlAvailable());
      }
    }
    return true;
  }


  /************************************************************************************
   * Get the value of media.
   * 
   * @return the value of media
   ***********************************************************************************/

  public Media getMedia() {
    return media;
  }

  /************************************************************************************
   * Set the value of media.
   * 
   * @param v Value to assign to media.
   ***********************************************************************************/

  public void setMedia(Media v) {
    this.media = v;
  }

  /************************************************************************************
   * Get the value of templateDirectory.
   * 
   * @return the value of templateDirectory
   ***********************************************************************************/

  public String getTemplateDirectory() {
    return templateDirectory;
  }

  /************************************************************************************
   * Set the value of templateDirectory.
   * 
   * @param v Value to assign to templateDirectory.
   ***********************************************************************************/

  public void setTemplateDirectory(String v) {
    this.templateDirectory = v;
  }

  /************************************************************************************
   * Get the value of supportedFileExtensions.
   * 
   * @return the value of supportedFileExtensions
   ***********************************************************************************/

  public String getSupportedFileExtensions() {
    return supportedFileExtensions;
  }

  /************************************************************************************
   * Set the value of supportedFileExtensions.
   * 
   * @param v Value to assign to supportedFileExtensions.
   ***********************************************************************************/

  public void setSupportedFileExtensions(String v) {
    this.supportedFileExtensions = v;
  }

  /************************************************************************************
   * Get the value of defaultFileExtension.
   * 
   * @return the value of defaultFileExtension
   ***********************************************************************************/

  public String getDefaultFileExtension() {
    return defaultFileExtension;
  }

  /************************************************************************************
   * Set the value of defaultFileExtension.
   * 
   * @param v Value to assign to defaultFileExtension.
   ***********************************************************************************/

  public void setDefaultFileExtension(String v) {
    this.defaultFileExtension = v;
  }

  public String getSourceMediaGroupId() {
    return this.sourceMediaGroupId;
  }

  public void setSourceMediaGroupId(String mgid) {
    this.sourceMediaGroupId = mgid;
  }

  public String getView() {
    return this.view;
  }

  public void setView(String v) {
    this.view = v;
  }

  public String getViewType() {
    return this.viewType;
  }

  public void setViewType(String v) {
    this.viewType = v;
  }

  public void setSkipDomain(String value_) {
    // Only the exact lowercase "true" enables it, so "TRUE" or "yes" disable it, and a null
    // argument throws a NullPointerException.
    if (value_.equals("true")) {
      skipDomain = true;
    } else {
      skipDomain = false;
    }
  }

  /************************************************************************************
   * Set the value of viewerType.
   * 
   * @param v Value to assign to viewerType.
   ***********************************************************************************/

  public void setViewerType(String v) {
    this.viewerType = v;
  }

}
