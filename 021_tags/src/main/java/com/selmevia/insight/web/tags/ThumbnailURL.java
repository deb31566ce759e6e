/*
 * Builds a thumbnail URL from the url attribute, with "res" and "pgs" named as the request
 * parameters to leave aside. The base tag's domain is prefixed, and the result is passed with the
 * tag's resolution and page size to InsightWebUtils.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

public class ThumbnailURL extends BaseURLTag {

	protected String url;
	protected String resolution;
	protected String pageSize;

	public ThumbnailURL() {
	}

	public void setValue(String value) {
		this.url = value;
	}

	public void setRes(String resolution) {
		this.resolution = resolution;
	}

	public void setPgs(String pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	protected String constructUrl() {
		// Overwrites the url field with the domain-prefixed result; resetFields clears it so the
		// next use starts from the new attribute value.
		this.url = this.getDomain() + UrlUtils.appendParameters(this.url, this.getRequest(), new String[] { "res", "pgs" });
		return InsightWebUtils.constructThumbnailUrl(this.url, resolution, pageSize, getRequest());
	}

	@Override
	protected void resetFields() {
		this.url = null;
		this.resolution = null;
		this.pageSize = null;
	}
}
