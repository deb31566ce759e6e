/*
 * Builds a shareable link for the current request. The request URL is stripped of its parameters,
 * then the request's parameters are re-added minus a skip list. Optional paging and collection
 * values come from the session or request, and media ids are carried over from a message token.
 * The token is decoded only to recover those ids, and its own parameter is always skipped.
 * Collections in context feed both the cic value and the final validation, and the link is
 * JavaScript-encoded by default.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.insight.web.utils.JwtDecoder;

import io.jsonwebtoken.Claims;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class ShareThisURL extends BaseURLTag {

	public static final String SHARE_THIS_URL = "SHARE_THIS_URL";
	/**
	 * Paging names (pgs, res), the cic name and the message token name are always dropped when
	 * request parameters are copied; paging and cic may be added back from their own sources
	 * below.
	 */
	private static String[] pagingParameters = { ParameterManager.ParamNames.pgs.toString(), ParameterManager.ParamNames.res.toString() };
	private static String[] cicParameters = { ParameterManager.ParamNames.cic.toString() };
	private static String[] jwtParameters = { ParameterManager.ParamNames.message_token.toString() };

	protected boolean includeCollectionInContext;

	protected boolean includePagingValues;

	protected String skipParams;

	/**
	 * Defaults to true, unlike the false default in the other two tags.
	 */
	protected boolean encodeForJs = true;

	@Override
	protected String constructUrl() {
		HttpServletRequest request = getRequestAttributes().getRequest();
			
		HttpSession session = request.getSession();

		String rawUrl = "/";
		List mediaIdList = null;
		// This block's closing brace comes after the token decoding. So when the request URL is
		// null, the link base stays "/" and no token is read.
		if (request.getRequestURL() != null) {
			Object obj = InsightWebUtils.getRequestUrl(request);
			if(obj != null)
					rawUrl = obj.toString();

		rawUrl = UrlUtils.sanitize(rawUrl);
		rawUrl = UrlUtils.stripAllParameters(rawUrl);

		String jwt = ParameterManager.getMessageToken(request);
		String prompt = null;
		String answer = null;
		if (StringUtils.isNotEmpty(jwt)) {
			try {
				// Any failure while decoding or reading the claims is only logged, leaving
				// mediaIdList null so no mid parameter is added.
				Claims claims = JwtDecoder.decodeToken(jwt);
				prompt = (String) claims.get("prompt");
				answer = (String) claims.get("a");
				mediaIdList = claims.get("mid", List.class);

			} catch (Exception e) {
				System.out.println("Error in decoding token in ShareThisURL.constructUrl()");

			}
		}
	}

		List<String> skipParameters = new ArrayList<String>();
		CollectionUtils.addAll(skipParameters, pagingParameters);
		CollectionUtils.addAll(skipParameters, cicParameters);
		CollectionUtils.addAll(skipParameters, jwtParameters);

		if (skipParams != null) {
			// Caller-supplied names are split on commas and trimmed, then joined to the fixed skip
			// list.
			CollectionUtils.addAll(skipParameters, ParsingUtils.splitIgnoreCaseTrim(skipParams, ","));
		}

		String toReturn = UrlUtils.appendParameters(rawUrl, request, skipParameters);

		if (includePagingValues) {
			for (String param : pagingParameters) {
				// Check if the parameter is in the session.
				Object value = session.getAttribute(param);

				// If it is not in the session, check if it's in the request.
				if (value == null) {
					value = request.getParameter(param);
				}

				// If it(res|pgs) wasn't found in either the session or the request, don't add it to the URL.
				if (value != null) {
					toReturn = UrlUtils.appendParameter(toReturn, param, value.toString());
				}
			}
		}

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		if (includeCollectionInContext) {
			// When the flag is set but there are no collections in context, cic is passed as an
			// empty string.
			String cic = "";

			for (MediaCollection mc : mcs) {
				if (cic.length() != 0) {
					cic += ",";
				}

				cic += mc.getAbbreviatedName();
			}
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.cic.toString(), cic);
		}
		
		if (mediaIdList != null && !mediaIdList.isEmpty()) {
			// The token's media ids are joined with commas into one mid value, so ids 12 and 40
			// give "12,40".
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.mid.toString(), String.join(",", mediaIdList));						
		}

		String sort = UrlUtils.getParameter(toReturn, ParameterManager.ParamNames.sort.toString());
		try {
			if (sort != null) {
				sort = URLDecoder.decode(sort, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		// Validation uses the collections in context, whether or not they were appended as cic.
		toReturn = InsightWebUtils.validateParameters(mcs, toReturn);

		if (encodeForJs) {
			toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
		}
		return toReturn;
	}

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

	public void setEncodeForJs(boolean encodeForJs) {
		this.encodeForJs = encodeForJs;
	}

}
