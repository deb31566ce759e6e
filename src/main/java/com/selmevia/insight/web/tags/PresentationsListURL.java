/*
 * Builds the presentations list URL through InsightWebUtils.constructPresentationsUrl from the
 * non-secure domain, the application context and the "messageSource" bean of the Spring context
 * held by the request's "rc" attribute.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class PresentationsListURL extends BaseURLTag {

	public PresentationsListURL(){
		super();
	}

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = this.getNonSecureDomain();
		// Without a RequestContext under "rc", rc is null and the lookup below throws.
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		return InsightWebUtils.constructPresentationsUrl(domain, appContext, ms);
	}

}
