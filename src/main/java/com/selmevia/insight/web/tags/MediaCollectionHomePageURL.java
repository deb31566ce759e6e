/*
 * Builds the home page URL of the media collection given as the tag value, from the non-secure
 * domain, the application context and the message source. The message source is the
 * "messageSource" bean from the web application context of the request's "rc" RequestContext.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class MediaCollectionHomePageURL extends BaseURLTag {

	protected Object value;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	protected String constructUrl() {
		HttpServletRequest request = getRequest();
		String domain = this.getNonSecureDomain();
		// A page that never set "rc" leaves rc null, and the next line throws.
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		return InsightWebUtils.constructMediaCollectionHomePageUrl(domain, getApplicationContext(), value, ms);
	}

}
