/*
 * Builds the absolute URL of the private collections home page from the request's scheme and
 * domain, the application context and the messageSource bean. It reaches that bean through the
 * Spring RequestContext, which must be stored under the request attribute "rc".
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class HomePagePrivateCollectionsURL extends BaseURLTag {

  @Override
  protected String constructUrl() {
    String appContext = getApplicationContext();

    HttpServletRequest request = getRequest();
    String domain = getSchemeAndDomain(request);

    RequestContext rc = (RequestContext) request.getAttribute("rc");
    WebApplicationContext wac = rc.getWebApplicationContext();
    MessageSource ms = (MessageSource) wac.getBean("messageSource");
    return InsightWebUtils.constructHomePagePrivateCollectionsUrl(domain, appContext, ms);
  }

}
