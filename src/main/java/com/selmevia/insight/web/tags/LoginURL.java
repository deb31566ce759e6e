/*
 * Prints a login URL from a JSP tag, built by InsightWebUtils from the application context, the
 * message source and the optional media, media group and page values set as tag attributes. With
 * ssl on, the URL starts from the web app domain and is passed through generateSecureUrl.
 * Otherwise it uses the non-secure domain and is returned as built. In both cases
 * isReturnToCurrentPage adds a returnUrl parameter pointing back to the current page on plain
 * http.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class LoginURL extends SecureBaseURLTag {

  protected boolean ssl = false;
  protected boolean isReturnToCurrentPage = false;
  protected String addMediaToDefaultGroup = null;
  protected String cloneMediaGroup = null;
  protected String addPageToDefaultGroup = null;
  /**
   * The three ids are passed to the URL builders as they were set, and are null when their
   * attribute is absent.
   */
  protected Object mediaGroupId = null;
  protected Object mediaId = null;
  protected Object pageId = null;

  /**
   * The attribute is named value but controls ssl. Only a case-insensitive "true" turns it on. Any
   * other value, including null, turns it off.
   */
  public void setValue(Object ssl) {
    this.ssl = ssl != null && StringUtils.equalsIgnoreCase(ssl.toString(), "true");
  }

  @Override
  protected String constructUrl() {
    String appContext = getApplicationContext();

    HttpServletRequest request = getRequest();
    // Overwritten in both branches below.
    String domain = "";

    // The request must carry a RequestContext under "rc", or the next line throws
    // NullPointerException. The message source is then looked up in its web application context as
    // the bean "messageSource".
    RequestContext rc = (RequestContext) request.getAttribute("rc");
    WebApplicationContext wac = rc.getWebApplicationContext();
    MessageSource ms = (MessageSource) wac.getBean("messageSource");
    if (ssl) {
      // Unlike the other branch, this domain is taken as the request gives it and is not forced to
      // http.
      domain = ParameterManager.getWebAppDomain(request);
      String url = InsightWebUtils.constructSslLoginUrl(domain, appContext, ms, addMediaToDefaultGroup, cloneMediaGroup,
          addPageToDefaultGroup, mediaId, mediaGroupId, pageId);
      if (isReturnToCurrentPage) {
        // The page to return to always uses the non-secure domain, even on the ssl branch.
        String returnUrl = getNonSecureDomain() + rc.getRequestUri();
        // Decoded and sanitized before it is added as the returnUrl parameter.
        returnUrl = UrlUtils.decodeAndSanitize(returnUrl);
        // The returnUrl is appended first, so generateSecureUrl sees the complete URL including
        // that parameter.
        return generateSecureUrl(
            UrlUtils.appendParameter(url, ParameterManager.ParamNames.returnUrl.toString(), returnUrl));
      } else {
        return generateSecureUrl(url);
      }

    } else {
      domain = getNonSecureDomain();
      String url = InsightWebUtils.constructLoginUrl(domain, appContext, ms, addMediaToDefaultGroup, cloneMediaGroup,
          addPageToDefaultGroup, mediaId, mediaGroupId, pageId);
      if (isReturnToCurrentPage) {
        String returnUrl = getNonSecureDomain() + rc.getRequestUri();
        returnUrl = UrlUtils.decodeAndSanitize(returnUrl);
        return UrlUtils.appendParameter(url, ParameterManager.ParamNames.returnUrl.toString(), returnUrl);
      } else {
        return url;
      }
    }
  }

  public void setAddMediaToDefaultGroup(String addMediaToDefaultGroup) {
    this.addMediaToDefaultGroup = addMediaToDefaultGroup;
  }

  public void setCloneMediaGroup(String cloneMediaGroup) {
    this.cloneMediaGroup = cloneMediaGroup;
  }

  public void setMediaGroupId(Object mediaGroupId) {
    this.mediaGroupId = mediaGroupId;
  }

  public void setMediaId(Object mediaId) {
    this.mediaId = mediaId;
  }

  public void setAddPageToDefaultGroup(String addPageToDefaultGroup) {
    this.addPageToDefaultGroup = addPageToDefaultGroup;
  }

  /**
   * Takes a String although the field, like mediaId and mediaGroupId, is typed Object.
   */
  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  public void setIsReturnToCurrentPage(boolean isReturnToCurrentPage) {
    this.isReturnToCurrentPage = isReturnToCurrentPage;
  }
}
