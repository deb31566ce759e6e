/*
 * Builds the login link for a page and chooses between a secure and a plain form. The message
 * source comes from the "messageSource" bean of the Spring context held by the request's "rc"
 * RequestContext attribute. The media and group values set as tag attributes are passed unchanged
 * to the InsightWebUtils builder.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class LoginURL extends SecureBaseURLTag {

	protected boolean ssl = false;
	protected String addMediaToDefaultGroup = null;
	protected String cloneMediaGroup = null;
	protected Object mediaGroupId = null;
	protected Object mediaId = null;

	public void setValue(Object ssl) {
		// SSL is on only when the value's text is "true" in any letter case; null or any other
		// text leaves it off.
		this.ssl = ssl != null && StringUtils.equalsIgnoreCase(ssl.toString(), "true");
	}

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = "";
		// The page must provide a RequestContext under "rc"; if it does not, rc is null and the
		// next line throws.
		RequestContext rc = (RequestContext) request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		if (this.ssl) {
			domain = request.getRequestURL().substring(0, request.getRequestURL().indexOf(request.getRequestURI()));
			String url = InsightWebUtils.constructSslLoginUrl(domain, appContext, ms, addMediaToDefaultGroup, cloneMediaGroup, mediaId, mediaGroupId);
			// The SSL form is passed through generateSecureUrl before return, while the plain form
			// below is returned as built.
			return this.generateSecureUrl(url);
		} else {
			domain = this.getNonSecureDomain();
			return InsightWebUtils.constructLoginUrl(domain, appContext, ms, addMediaToDefaultGroup, cloneMediaGroup, mediaId, mediaGroupId);
		} 
	}

	public void setAddMediaToDefaultGroup(String addMediaToDefaultGroup){
		this.addMediaToDefaultGroup = addMediaToDefaultGroup;
	}

	public void setCloneMediaGroup(String cloneMediaGroup){
		this.cloneMediaGroup = cloneMediaGroup;
	}

	public void setMediaGroupId(Object mediaGroupId){
		this.mediaGroupId = mediaGroupId;
	}

	public void setMediaId(Object mediaId){
		this.mediaId = mediaId;
	}

}
