package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;

public class ShareThisURL extends BaseURLTag {

	// static portions within url
	private static String[] pagingParameters = { ParameterManager.ParamNames.pgs.toString(),
			ParameterManager.ParamNames.res.toString() };
	private static String[] cicParameters = { ParameterManager.ParamNames.cic.toString() };

	protected boolean includeCollectionInContext; // include the abbreviated names of the collections in context,
													// adding a cic param to url
	protected boolean includePagingValues; // include any current paging values
	protected String skipParams; // these params will be skipped when copied from the
									// request.

	public ShareThisURL() {
		super();
	}

	@Override
	protected String constructUrl() {
		HttpServletRequest request = getRequestAttributes().getRequest();
		HttpSession session = request.getSession();

		String rawUrl = "/";
		if (request.getRequestURL() != null) {
			rawUrl = request.getRequestURL().toString();
		}

		// all param names have been stripped so that explicit values can be set
		List<String> skipParameters = new ArrayList<String>();
		// these values are always excluded since new values will be either explicitly copied or constructed anew
		CollectionUtils.addAll(skipParameters, ShareThisURL.pagingParameters);
		CollectionUtils.addAll(skipParameters, ShareThisURL.cicParameters);

		// add any client skip params
		if (skipParams != null) {
			CollectionUtils.addAll(skipParameters, ParsingUtils.splitIgnoreCaseTrim(skipParams, ","));
		}

		String toReturn = UrlUtils.appendParameters(rawUrl, request, skipParameters);

		// this must be built using session values if they exist.
		// session values take precedence over request values
		if (includePagingValues) {
			for (String param : pagingParameters) {
				// do we have value in session?
				Object value = session.getAttribute(param);
				if (value == null) {
					value = request.getParameter(param);
				}
				if (value != null) {
					toReturn = UrlUtils.appendParameter(toReturn, param, value.toString());
				}
			}
		}

		// is collection context object needed?
		if (includeCollectionInContext) {
			List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
			String cic = "";
			for (MediaCollection mc : mcs) {
				if (cic.length() != 0) {
					cic += ",";
				}
				cic += mc.getAbbreviatedName();
			}
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.cic.toString(), cic);
		}
		return toReturn;
	}

	@Override
	protected void resetFields() {
		this.includeCollectionInContext = false;
		this.includePagingValues = false;
		this.skipParams = null;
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
