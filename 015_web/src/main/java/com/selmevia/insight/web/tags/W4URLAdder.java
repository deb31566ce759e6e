/*
 * Builds a link that adds W4 values (who, what, where, when) to the current ones. Each W4 list is
 * read from the tag's url and from the addition URL, decoded, and joined url-first. The joined
 * lists become a slashed W4 path. That path, the domain, the application context, the page, a
 * collection and the addition's remaining query parameters go to constructW4UrlAdder. The result
 * is then decoded and sanitized.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class W4URLAdder extends BaseURLTag {
	private static final long serialVersionUID = 1L;
	private String context = null;
	private String page = null;
	private String url = null;
	private String addition = null;

	public void setContext(String value) {
		this.context = value;
	}

	public String getContext() {
		return this.context;
	}

	public void setPage(String value) {
		this.page = value;
	}

	public String getPage() {
		return this.page;
	}

	public void setUrl(String value) {
		this.url = UrlUtils.getSlashedUrl(value);
	}

	public String getUrl() {
		return this.url;
	}

	public void setAddition(String value) {
		this.addition = value;
	}

	public String getAddition() {
		return this.addition;
	}

	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();
		String domain = request.getRequestURL().substring(0,
				request.getRequestURL().indexOf(request.getRequestURI()));
		ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(this.url));
		ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(this.url));
		ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(this.url));
		ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(this.url));
		String params = "";
		// The four lower-cased W4 names are stripped from the addition, so its remaining query
		// string, kept by getParams, does not repeat values that are merged into the path below.
		if (this.addition != null) {
			params = UrlUtils.stripParameter(this.addition,
					MediaField.W4Type.WHAT.getDisplayName().toLowerCase());
			params = UrlUtils.stripParameter(params,
					MediaField.W4Type.WHO.getDisplayName().toLowerCase());
			params = UrlUtils.stripParameter(params,
					MediaField.W4Type.WHERE.getDisplayName().toLowerCase());
			params = UrlUtils.stripParameter(params,
					MediaField.W4Type.WHEN.getDisplayName().toLowerCase());
			params = UrlUtils.getParams(params);
		}
		String fixed = UrlUtils.getSlashedUrl(this.addition);

		String collection = UrlUtils.getCollectionFromURL(this.url);
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		
		// An empty collection segment is replaced by the abbreviated name of the first collection
		// in context. A null segment stays null.
		if ((collection != null) && (collection.length() == 0)) {
			collections = SessionManager.getCollectionsInContext(request);
			MediaCollection mc = (MediaCollection) collections.get(0);
			collection = mc.getAbbreviatedName();
		}
		
		ArrayList<String> addwho = decode(UrlUtils.getWhoListFromURL(fixed));
		ArrayList<String> addwhat = decode(UrlUtils.getWhatListFromURL(fixed));
		ArrayList<String> addwhere = decode(UrlUtils
				.getWhereListFromURL(fixed));
		ArrayList<String> addwhen = decode(UrlUtils.getWhenListFromURL(fixed));
		// In each list the addition's values follow the url's values, and duplicates are kept.
		who.addAll(addwho);
		what.addAll(addwhat);
		where.addAll(addwhere);
		when.addAll(addwhen);
		String output = "";
		// If building the W4 path throws, output stays an empty string.
		try {
			output = UrlUtils.createSlashedW4String(who, what, where, when);
		} catch (UnsupportedEncodingException e) {
		}

		String toReturn = InsightWebUtils.constructW4UrlAdder(domain, appContext, this.page, collection, output, params);
		toReturn = UrlUtils.decodeAndSanitize(toReturn);
		return toReturn;
	}

	/**
	 * URL-decodes each value as UTF-8. A value whose decoding throws UnsupportedEncodingException
	 * is left out, so the result can be shorter than the input. Malformed escapes raise
	 * IllegalArgumentException, which is not caught here.
	 */
	private ArrayList<String> decode(ArrayList<String> list) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (String value : list) {
			try {
				returnList.add(URLDecoder.decode(value,
						"UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return returnList;
	}

}
