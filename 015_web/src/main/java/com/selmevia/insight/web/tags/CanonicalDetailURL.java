/*
 * Builds an absolute detail-page URL for one media item. It takes the domain and application
 * context from the base tag, or splits them from a configured canonical server address. It then
 * passes them, the request's message source and the item's identity and title to InsightWebUtils,
 * and decodes and sanitizes the result. setMedia must be called before constructUrl, and
 * setCanonicalServerAddress is optional.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CanonicalDetailURL extends BaseURLTag {
	
    private Media media;
    private String canonicalServerAddress = null;
	
	protected String constructUrl() {
        String domain = "";
        String appContext = "";
	    // With no canonical address, the base tag's application context and non-secure domain are
	    // used.
	    if (canonicalServerAddress == null || canonicalServerAddress.length() == 0) {
	        appContext = getApplicationContext();
            domain = getNonSecureDomain();
	    } else {
            if (canonicalServerAddress.length() > 0 && canonicalServerAddress.indexOf("/") < 0) {
                domain = "http://" + canonicalServerAddress;
                appContext = "";
            } else {
                domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/"));
                appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/"));
            }
	    }
		
		HttpServletRequest request = getRequest();
		// Expects a RequestContext stored under the "rc" request attribute; the "messageSource"
		// bean is looked up from its web application context.
		RequestContext rc = (RequestContext)request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		// The identity may be an Integer, which is converted to text, or a String; a null display
		// title becomes empty, and the last two arguments are passed empty.
		String toReturn = InsightWebUtils.constructDetailUrl(domain, appContext, ms,
				(media.getIdentity() instanceof Integer) ? Integer.toString((Integer)media.getIdentity()) : (String)media.getIdentity(),
				(media.getDisplayTitle()==null) ? "" : media.getDisplayTitle(), "", "");
		
		toReturn = UrlUtils.decodeAndSanitize(toReturn);
		return toReturn;
	}
	
	public void setMedia(Media media) {
		this.media = media;
	}

    public void setCanonicalServerAddress(String address) {
        canonicalServerAddress = address.replaceFirst("http://", "").replaceFirst("https://", "");
    }
}
