/*
 * Builds the absolute URL of a category's home page from the request's scheme and domain, the
 * application context and a slug made from the numeric value and the name. It gets the
 * messageSource bean through the Spring RequestContext, which must be stored under the request
 * attribute "rc".
 */
package com.selmevia.insight.web.tags;

import com.github.slugify.Slugify;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CategoryHomePageURL extends BaseURLTag {

  private static final long serialVersionUID = 547503240699651101L;

  protected int value;
  protected String name;


  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }

  @Override
  protected String constructUrl() {
    HttpServletRequest request = getRequest();
    String domain = getSchemeAndDomain(request);
    RequestContext rc = (RequestContext) request.getAttribute("rc");
    WebApplicationContext wac = rc.getWebApplicationContext();
    MessageSource ms = (MessageSource) wac.getBean("messageSource");
    Slugify slg = new Slugify();
    // Value and name are joined with a space before slugifying, so value 12 and name "Old Maps"
    // become a single slug such as "12-old-maps".
    String result = slg.slugify(value + " " + name);
    return InsightWebUtils.constructCategoryHomePageUrl(domain, getApplicationContext(), result, ms);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


}
