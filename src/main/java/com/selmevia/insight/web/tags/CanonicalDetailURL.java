/*
 * Builds a canonical link to one media item's detail page. The domain and application context come
 * from the canonical server address when one is set, and from the current request otherwise. The
 * message source is fetched from the request's "rc" RequestContext. The item's identity as a
 * string and its title go to InsightWebUtils.constructDetailUrl.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CanonicalDetailURL extends BaseURLTag {

  private Media media; // used to get id and title.
  private String canonicalServerAddress = null;

  /**
   * Constructs the detail link.
   */
  @Override
  protected String constructUrl() {
    String domain = "";
    String appContext = "";

    // without a canonical server address, fall back to the current application context and domain.
    if ((canonicalServerAddress == null) || (canonicalServerAddress.length() == 0)) {
      appContext = getApplicationContext();
      domain = getNonSecureDomain();
    } else {
      if ((canonicalServerAddress.length() > 0) && (canonicalServerAddress.indexOf("/") < 0)) {
        domain = "http://" + canonicalServerAddress; //$NON-NLS-1$
        appContext = ""; //$NON-NLS-1$
      } else {
        domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/")); //$NON-NLS-1$
        appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/")); //$NON-NLS-1$
      }
    }

    HttpServletRequest request = getRequest();
    RequestContext rc = (RequestContext) request.getAttribute("rc"); //$NON-NLS-1$
    WebApplicationContext wac = rc.getWebApplicationContext();
    MessageSource ms = (MessageSource) wac.getBean("messageSource"); //$NON-NLS-1$

    // An Integer identity is written as a decimal string; any other identity is cast to String; a
    // null title becomes "". The media must be set beforehand.
    return InsightWebUtils.constructDetailUrl(domain, appContext, ms,
                                              ((media.getIdentity() instanceof Integer) ? Integer.toString(((Integer) media.getIdentity()).intValue()) :
                                                                                          (String) media.getIdentity()), (media.getDisplayTitle() == null ? "" : media.getDisplayTitle()), "", //$NON-NLS-1$
                                              ""); //$NON-NLS-1$
  }

  public void setMedia(Media media) {
    this.media = media;
  }

  public void setCanonicalServerAddress(String address) {
    this.canonicalServerAddress = address.replaceFirst("http://", "").replaceFirst("https://", ""); //$NON-NLS-1$
  }
}
