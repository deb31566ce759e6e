/*
 * Builds the print-friendly form of the current page URL through InsightWebUtils. It then replaces
 * the sort parameter of that URL with a list validated against the collections in the session
 * context.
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

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.ServletRequestAttributes;

public class PrintFriendlyURL extends BaseURLTag {

	protected String url;

	public void setValue(String value) {
		this.url = value;
	}

	protected String constructUrl() {

		ServletRequestAttributes sra = getRequestAttributes();
		HttpServletRequest request = sra.getRequest();

		String toReturn = InsightWebUtils.constructPrintFriendlyUrl(request);

		List<MediaCollection> mcs = SessionManager
				.getCollectionsInContext(request);

		// The sort is taken from the still-encoded URL and decoded on its own, so commas encoded
		// in it do not disturb the parameter lookup; the whole URL is decoded and sanitized
		// separately.
		String sort = UrlUtils.getParameter(toReturn,
				ParameterManager.ParamNames.sort.toString());
		try {
			toReturn = URLDecoder.decode(toReturn, "UTF-8");
			toReturn = UrlUtils.sanitize(toReturn);
			if (sort != null)
				sort = URLDecoder.decode(sort, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If decoding fails, the URL and sort keep whatever form they had reached.
			e.printStackTrace();
		} 

		// Splits the sort on commas and filters it; an empty result strips sort from the URL,
		// otherwise the validated list is appended.
		List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
		sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);

		if (sort.isEmpty())
			toReturn = UrlUtils.stripParameter(toReturn,
					ParameterManager.ParamNames.sort.toString());
		else
			toReturn = UrlUtils.appendParameter(toReturn,
					ParameterManager.ParamNames.sort.toString(), sort);

		return toReturn;
	}

}
