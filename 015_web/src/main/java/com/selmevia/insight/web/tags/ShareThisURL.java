/*
 * Builds a sharable link to the current page. It starts from the request URL, decoded and
 * sanitized for HTML, and copies the request parameters except the paging names, cic and any
 * skipParams. Depending on the flags, it re-adds the paging values and the cic of the collections
 * in context. Last, it reads the sort from the URL built so far and replaces it with a validated
 * one. Both flags start false, and resetFields sets them back to false.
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
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;

public class ShareThisURL extends BaseURLTag {
	
	public static final String SHARE_THIS_URL = "SHARE_THIS_URL";

	/**
	 * These names are removed when request parameters are copied and, with includePagingValues,
	 * added back from the session or the request.
	 */
	private static String[] pagingParameters = { ParameterManager.ParamNames.pgs.toString(), ParameterManager.ParamNames.res.toString() };
	private static String[] cicParameters = { ParameterManager.ParamNames.cic.toString() };

	protected boolean includeCollectionInContext;
	
	protected boolean includePagingValues;
	
	protected String skipParams;
	
	protected String constructUrl() {
		HttpServletRequest request = getRequestAttributes().getRequest();
		HttpSession session = request.getSession();
		
		String rawUrl = "/";
		// Stays "/" when getRequestUrl returns null.
		if (request.getRequestURL() != null) {
			Object obj = InsightWebUtils.getRequestUrl(request);
			if (obj != null) {
				rawUrl = obj.toString();
			}
			String unsafe = rawUrl;
			rawUrl = UrlUtils.decodeSanitizeForHtml(unsafe);
		}
		
		// Remove the unwanted parameters from URL
		List<String> skipParameters = new ArrayList<String>();
        CollectionUtils.addAll(skipParameters, pagingParameters);
		CollectionUtils.addAll(skipParameters, cicParameters);
		if (skipParams != null) {
			CollectionUtils.addAll(skipParameters, ParsingUtils.splitIgnoreCaseTrim(skipParams, ","));
		}
		String toReturn = UrlUtils.appendParameters(rawUrl, request, skipParameters);

		if (includePagingValues) {
			// A session attribute of the same name takes precedence over the request parameter; a
			// name with neither is left out.
			for (String param : pagingParameters) {
				Object value = session.getAttribute(param);
				if (value == null) {
					value = request.getParameter(param);
				}
				if (value != null) {
					toReturn = UrlUtils.appendParameter(toReturn, param, value.toString());
				}
			}
		}
		
		// We need to explicitly construct the cic from context
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		
		// chosen collection
		if (includeCollectionInContext) {
			// Abbreviated names are joined with commas, so collections A and B give cic=A,B.
			String cic = "";
			for (MediaCollection mc : mcs) {
				if (cic.length() != 0) cic += ",";
				cic += mc.getAbbreviatedName();
			}
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.cic.toString(), cic);
		}
		
		//get the sort fields from the url built so far
		String sort = null;
		// The sort is read from the URL built so far, so it comes from the copied request
		// parameters unless skipParams removed it.
		sort = UrlUtils.getParameter(toReturn, ParameterManager.ParamNames.sort.toString());
		
		try {
			if(sort != null){
				sort = URLDecoder.decode(sort, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
		// Fields that fail validation against the collections are dropped; if none remain the
		// parameter is stripped, otherwise the validated list is appended.
		sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);

		if (sort.isEmpty())
			toReturn = UrlUtils.stripParameter(toReturn, ParameterManager.ParamNames.sort.toString());
		else
			toReturn = UrlUtils.appendParameter(toReturn,
					ParameterManager.ParamNames.sort.toString(), sort);
		
		return toReturn;
	}

	/**
	 * Restores both flags and skipParams to their defaults before the tag is used again.
	 */
	@Override
	protected void resetFields() {
		includeCollectionInContext = false;
		includePagingValues = false;
		skipParams = null;
	}


	public boolean isIncludeCollectionInContext() {
		return includeCollectionInContext;
	}

	public void setIncludeCollectionInContext(boolean includeCollectionInContext) {
		this.includeCollectionInContext = includeCollectionInContext;
	}

	public boolean isIncludePagingValues() {
		return includePagingValues;
	}

	public void setIncludePagingValues(boolean includePagingValues) {
		this.includePagingValues = includePagingValues;
	}

	public void setSkipParams(String skipParams) {
		this.skipParams = skipParams;
	}

}
