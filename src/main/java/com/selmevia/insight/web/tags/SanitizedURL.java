/*
 * Validates sort fields against the collections in the session context. value is read either as a
 * URL that carries a sort parameter or as a bare comma-separated sort list. For a URL, the decoded
 * URL is returned with the validated sort appended; for a bare sort, only the validated list is
 * returned.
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
import java.util.List;

public class SanitizedURL extends BaseURLTag {
	
	private static final long serialVersionUID = 1L;
	
	private String value = null;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	protected String constructUrl() {
		
		String url = "";
		String sort = "";
		
		try{
			if (value != null) {
				// If this is a url, split off the sort parameter; otherwise the value is the sort itself
				if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("/")) {
					// The sort parameter is split out and the remaining URL kept; each part is
					// decoded separately below.
					sort = UrlUtils.getParameter(value, ParameterManager.ParamNames.sort.toString());
					url = UrlUtils.stripParameter(value, ParameterManager.ParamNames.sort.toString());
				} else {
					sort = value;
				}
				// Empty parts skip decoding; a null value leaves both parts empty, so the result
				// is the validated form of an empty list.
				if (!url.isEmpty())
					url = URLDecoder.decode(url, "UTF-8");
				if (!sort.isEmpty())
					sort = URLDecoder.decode(sort, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());
		
		sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);
		// A bare sort value such as "a,b" returns its validated subset directly, with no URL.
		if (url.isEmpty())
			return sort;
		else
			return UrlUtils.appendParameter(url, ParameterManager.ParamNames.sort.toString(), sort);
	}

}
