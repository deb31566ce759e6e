package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.UrlUtils;

public class AppendParamsTag extends BaseURLTag {

	private String url;
	
	/**
	 * These request parameters are never copied onto the built URL.
	 */
	private String[] excludeParams = { "mediaGroupPassword", "presentationPassword", "returnUrl" };
	
	protected String constructUrl() {
		if (!url.startsWith("http://")) {
			url = getServletContext() + url;
		}
		String toReturn = UrlUtils.appendParameters(url, getRequest(), excludeParams);
		toReturn = UrlUtils.decodeSanitizeForHtml(toReturn);
		return toReturn;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
