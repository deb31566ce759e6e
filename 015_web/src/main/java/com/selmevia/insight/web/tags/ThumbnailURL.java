/*
 * Builds a thumbnail-view link for a JSP tag. The tag's value URL gets the domain and the
 * request's res and pgs parameters, and is turned into a thumbnail URL using the tag's resolution
 * and page size. Its sort parameter is then checked against the collections in context. If no sort
 * field is valid, the sort parameter is removed and the URL is HTML-escaped; otherwise the
 * validated sort is appended. Setting isUnescapeHtml undoes HTML escaping as the last step.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ThumbnailURL extends BaseURLTag {

	protected String url;
	protected String resolution;
	protected String pageSize;
	protected boolean isUnescapeHtml;
	
	public void setValue(String url) {
		this.url = url;
	}

	public void setRes(String res) {
		this.resolution = res;
	}

	public void setPgs(String pgs) {
		this.pageSize = pgs;
	}
	
	public void setIsUnescapeHtml(boolean isUnescapeHtml) {
		this.isUnescapeHtml = isUnescapeHtml;
	}
	
	@Override
	protected String constructUrl() {
		// This overwrites the url field, so afterwards it holds the domain-prefixed value with res
		// and pgs added.
		url = getDomain() + UrlUtils.appendParameters(url, getRequest(), new String[] {"res", "pgs"});
		String toReturn = InsightWebUtils.constructThumbnailUrl(url, resolution, pageSize, getRequest());
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());
		// Sort is read from the built URL before that URL is decoded and sanitized, and is then
		// decoded on its own.
		String sort = UrlUtils.getParameter(toReturn, ParameterManager.ParamNames.sort.toString());

		try {
			toReturn = UrlUtils.decodeSanitizeForHtml(toReturn);
			
			if(sort != null) {
				sort = URLDecoder.decode(sort, "UTF-8");
			}
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
	
		sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);
	
		if(sort.isEmpty()) {
			toReturn = UrlUtils.stripParameter(toReturn, ParameterManager.ParamNames.sort.toString());
			toReturn = StringEscapeUtils.escapeHtml(toReturn);
		}
		else {
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.sort.toString(), sort);
		}
		
		if (this.isUnescapeHtml) {
			toReturn = StringEscapeUtils.unescapeHtml(toReturn);
		}
	
		return toReturn;
	}

	@Override
	protected void resetFields() {
		url = null;
		resolution = null;
		pageSize = null;
	}
}
