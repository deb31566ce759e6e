/*
 * Returns the print-friendly URL that InsightWebUtils builds from the current servlet request,
 * which comes from the base tag's request attributes.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.ServletRequestAttributes;

public class PrintFriendlyURL extends BaseURLTag {
	protected String url;

	public void setValue(String value) {
		this.url = value;
	}

	@Override
	protected String constructUrl() {
		ServletRequestAttributes sra = this.getRequestAttributes();
		HttpServletRequest request = sra.getRequest();

		return InsightWebUtils.constructPrintFriendlyUrl(request);
	}

}
