/*
 * Builds a context-relative RSS servlet URL that mirrors the current request. The path holds who,
 * what, where and when segments taken from the forwarded request URI. The request's parameters
 * follow, minus cic and any skipParams names. The flags then decide whether mgid or lc, paging
 * values and a validated sort are added. constructUrl can turn includeCollectionInContext off, and
 * only resetFields turns it back on.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

public class RssURL extends BaseURLTag {
	
	/**
	 * These parameter names are removed every time the request parameters are copied.
	 */
	private static String[] cicParameters = { ParameterManager.ParamNames.cic.toString() };

	protected boolean includeCollectionInContext = true;
	
	protected boolean includePagingValues = true;
	
	protected boolean includeSortFields = true;
	
	protected String skipParams;
	
	protected String constructUrl() {
		
		HttpServletRequest request = getRequestAttributes().getRequest();
		
		// With context path "/app" this gives "/app/servlet/rss", and a segment path "a/b" extends
		// it to "/app/servlet/rss/a/b".
		String rawUrl = request.getContextPath() + "/servlet/" + "rss";

		String w4path = parseW4SplashedString();
		rawUrl = rawUrl + ((w4path != null && w4path.length() > 0) ? "/"+w4path : "");

		// Remove the unwanted parameters from URL
		List<String> skipParameters = new ArrayList<String>();
		CollectionUtils.addAll(skipParameters, cicParameters);
		if (skipParams != null) {
			// skipParams is a comma-separated list of names, split and trimmed before it is added
			// to the exclusions.
			CollectionUtils.addAll(skipParameters, ParsingUtils.splitIgnoreCaseTrim(skipParams, ","));
		}
		String toReturn = UrlUtils.appendParameters(rawUrl, request, skipParameters);

		// A positive mgid is appended and turns off the lc parameter for this use and for later
		// uses until resetFields runs.
		int mgid = ParameterManager.getMediaGroupId(request, -1);
		if (mgid > 0) {
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.mgid.toString(), mgid);
			includeCollectionInContext = false;
		}
		
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		
		// chosen collection
		if (includeCollectionInContext) {
			// Abbreviated names are joined with commas, so collections A and B give lc=A,B; an
			// empty list gives an empty lc value.
			String cic = "";
			for (MediaCollection mc : mcs) {
				if (cic.length() != 0) cic += ",";
				cic += mc.getAbbreviatedName();
			}
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.lc.toString(), cic);
		}
		
		if (includePagingValues) {
			// Offset defaults to 0 and page size to 50 when the request lacks them; pgs is
			// appended before os.
			int os =  ParameterManager.getOffset(request, 0);
			int pgs = ParameterManager.getPageSize(request, 50);
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.pgs.toString(), pgs);
			toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.os.toString(), os);
		}
		
		if (includeSortFields) {
			String sort = "";
			sort = sort + ParameterManager.getSort(request);
			
			try {
				// The URL is decoded and sanitized only when sort fields are included, and this
				// happens before the sort is added or stripped.
				toReturn = UrlUtils.decodeAndSanitize(toReturn);
				if(sort != null){
					sort = URLDecoder.decode(sort, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
			// Requested fields are filtered against the collections in context; if none remain,
			// any sort parameter copied from the request is stripped.
			sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);

			if (sort.isEmpty())
				toReturn = UrlUtils.stripParameter(toReturn, ParameterManager.ParamNames.sort.toString());
			else
				toReturn = UrlUtils.appendParameter(toReturn,
						ParameterManager.ParamNames.sort.toString(), sort);
		}

		return toReturn;
	}
	
	private String parseW4SplashedString() {
		HttpServletRequest request = getRequest();

		ArrayList<String> who  = null;
		ArrayList<String> what = null;
		ArrayList<String> where = null;
		ArrayList<String> when = null;
		// A servlet container sets this attribute on a forward; when it is absent, all four lists
		// stay null and are passed as null.
		String requestPath = (String)request.getAttribute("javax.servlet.forward.request_uri");
		
		if (requestPath != null) {
			who = decode(UrlUtils.getWhoListFromURL(requestPath));
			what = decode(UrlUtils.getWhatListFromURL(requestPath));
			where = decode(UrlUtils.getWhereListFromURL(requestPath));
			when = decode(UrlUtils.getWhenListFromURL(requestPath));
		}
		
		String output = "";
		// Any exception while building the string leaves an empty path, and constructUrl then adds
		// no segment.
		try {
			output = UrlUtils.createSlashedW4String(who, what, where, when);
		} catch (UnsupportedEncodingException e) {
			//do nothing
		} catch (Exception e) {
			//do nothing
		}
		
		return output;
	}

	/**
	 * UTF-8 decodes each value into a new list; values that throw are left out.
	 */
	private ArrayList<String> decode(ArrayList<String> list) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (String value : list) {
			try {
				returnList.add(URLDecoder.decode(value,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				
			} catch (Exception e) {
			}
		}
		return returnList;
	}
	
	/**
	 * includeCollectionInContext returns to its initial true after reset;
	 * includePagingValues and includeSortFields are not reset.
	 */
	@Override
	protected void resetFields() {
		includeCollectionInContext = true;
		skipParams = null;
	}

	public boolean isIncludeCollectionInContext() {
		return includeCollectionInContext;
	}

	public void setIncludeCollectionInContext(boolean includeCollectionInContext) {
		this.includeCollectionInContext = includeCollectionInContext;
	}
	
	public void setIncludePagingValues(boolean includePagingValues) {
		this.includePagingValues = includePagingValues;
	}
	
	public void setIncludeSortFields(boolean includeSortFields) {
		this.includeSortFields = includeSortFields;
	}
	
	public void setSkipParams(String skipParams) {
		this.skipParams = skipParams;
	}
	

}
