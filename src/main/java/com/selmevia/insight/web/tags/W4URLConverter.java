/*
 * Converts a W4 URL into a link for another page. The who, what, where and when lists are read
 * from the tag's url and decoded. They are joined into a slashed W4 path, followed by the
 * addition's query parameters. That output, the lists themselves, the domain, the application
 * context, the page and a collection go to constructW4UrlConverter. The result is then decoded and
 * sanitized.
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

public class W4URLConverter extends BaseURLTag {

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
		// Each list holds URL-decoded UTF-8 values from the slashed url set by setUrl.
		ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(this.url));
		ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(this.url));
		ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(this.url));
		ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(this.url));
		String params = "";
		// All of the addition's query parameters are kept, and none of the W4 names are stripped.
		if (this.addition != null) {
			params = UrlUtils.getParams(this.addition);
		}

		String collection = UrlUtils.getCollectionFromURL(this.url);
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		// A collection segment that is empty or equals a W4 name (who, what, when, where) means
		// the path holds no collection. In that case the first collection in context, if any, is used.
		if ((collection != null) && ((collection.length() == 0) || (collection.equalsIgnoreCase(MediaField.W4Type.WHO.getDisplayName())) || (collection.equalsIgnoreCase(MediaField.W4Type.WHAT.getDisplayName())) || (collection.equalsIgnoreCase(MediaField.W4Type.WHEN.getDisplayName())) || (collection.equalsIgnoreCase(MediaField.W4Type.WHERE.getDisplayName())))) {
			collections = SessionManager.getCollectionsInContext(request);
			if (!collections.isEmpty()) {
				MediaCollection mc = collections.get(0);
				collection = mc.getAbbreviatedName();
			}
		}

		String output = "";
		try {
			// If building the W4 path throws, output stays empty, so the parameters are dropped as
			// well.
			output = UrlUtils.createSlashedW4String(who, what, where, when)
					+ params;
		} catch (UnsupportedEncodingException e) {
		}

		// The decoded lists are passed separately alongside the combined output string.
		String toReturn = InsightWebUtils.constructW4UrlConverter(domain, appContext, this.page, who, what, where, when, collection, output);
		toReturn = UrlUtils.decodeAndSanitize(toReturn);
		return toReturn;
	}

	/**
	 * A value whose decoding throws UnsupportedEncodingException is left out, so the result may be
	 * shorter than the input.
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
