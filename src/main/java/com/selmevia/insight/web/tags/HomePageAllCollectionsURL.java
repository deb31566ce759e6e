/*
 * Builds the absolute URL of the page listing all collections from the request's scheme and
 * domain, the application context and the messageSource bean, reached through the RequestContext
 * in request attribute "rc". An optional view type is passed on as a query parameter.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class HomePageAllCollectionsURL extends BaseURLTag {

  /**
   * -1 means no view type was set; only the values 1 and 2 are sent.
   */
  int viewType = -1;


  @Override
  protected String constructUrl() {
    String appContext = getApplicationContext();

    HttpServletRequest request = getRequest();
    String domain = getSchemeAndDomain(request);

    RequestContext rc = (RequestContext) request.getAttribute("rc");
    WebApplicationContext wac = rc.getWebApplicationContext();
    MessageSource ms = (MessageSource) wac.getBean("messageSource");

    // For example, viewType 2 appends "?", the homepageView parameter name and "=2"; any other
    // value, including the default -1, gives the bare URL.
    if (viewType == 2 || viewType == 1) {
      return InsightWebUtils.constructHomePageAllCollectionsUrl(domain, appContext, ms) + "?"
          + ParameterManager.ParamNames.homepageView + "=" + viewType;
    } else {
      return InsightWebUtils.constructHomePageAllCollectionsUrl(domain, appContext, ms);
    }
  }



  public void setViewType(int viewType) {
    this.viewType = viewType;
  }


}
