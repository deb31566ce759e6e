/*
 * Builds a canonical link to a media collection's home page. The domain and application context
 * come from the canonical server address when one is set, and from the current request otherwise.
 * These, the tag's value and the message source from the request's "rc" RequestContext go to
 * InsightWebUtils.constructMediaCollectionHomePageUrl.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CanonicalHomePageURL extends BaseURLTag {

  /**
   * Passed through unchanged, as an Object, to the home page URL builder.
   */
  protected Object value;
  protected String canonicalServerAddress;

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public void setCanonicalServerAddress(String address) {
    this.canonicalServerAddress = address.replaceFirst("http://", "").replaceFirst("https://", ""); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.selmevia.insight.web.tags.BaseURLTag#constructUrl()
   */
  @Override
  protected String constructUrl() {
    String domain = "";
    String appContext = "";

    // With no canonical address, the link uses the running application's context and its
    // non-secure domain.
    if ((canonicalServerAddress == null) || (canonicalServerAddress.length() == 0)) {
      appContext = getApplicationContext();
      domain = getNonSecureDomain();
    } else {
      if ((canonicalServerAddress.length() > 0) && (canonicalServerAddress.indexOf("/") < 0)) {
        domain = "http://" + canonicalServerAddress; //$NON-NLS-1$
        appContext = "";
      } else {
        domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/")); //$NON-NLS-1$
        appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/")); //$NON-NLS-1$
      }
    }

    HttpServletRequest request = getRequest();
    // The request must carry a Spring RequestContext under "rc" for the message source lookup.
    RequestContext rc = (RequestContext) request.getAttribute("rc");
    WebApplicationContext wac = rc.getWebApplicationContext();
    MessageSource ms = (MessageSource) wac.getBean("messageSource");

    return InsightWebUtils.constructMediaCollectionHomePageUrl(domain, appContext, value, ms);
  }
}
