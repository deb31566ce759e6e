package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class W4URLAdder extends BaseURLTag {
	private static final long serialVersionUID = 1L;
	/** The Context to be added */
	private String context = null;
	/** The Page this new URL will be going to */
	private String page = null;
	/** The URL that will be being changed */
	private String url = null;
	/** The W4 Params to be added */
	private String addition = null;
	
	/**
	 * Sets the context for which to add
	 * @param value - the context
	 */
	public void setContext(String value) {
		this.context = value;
	}
	/**
	 * Gets the context for page to add
	 * @return - context
	 */
	public String getContext() {
		return this.context;
	}
	/**
	 * Sets the page to go to
	 * @param value - page for linked string
	 */
	public void setPage(String value) {
		this.page = value;
	}
	/**
	 * Gets the page to go to
	 * @return - the page to go to
	 */
	public String getPage() {
		return this.page;
	}
	/**
	 * Sets the url to intercept
	 * @param value - the url
	 */
	public void setUrl(String value) {
		this.url = UrlUtils.getSlashedUrl(value);
	}
	/**
	 * Gets the url to be used
	 * @return the url string
	 */
	public String getUrl() {
		return this.url;
	}
	/**
	 * Sets the string for the addtion to the url
	 * @param value - the additional Who/What/Where/When
	 */
	public void setAddition(String value) {
		this.addition = value;
	}
	/**
	 * Gets the string for the additon to the url
	 * @return - the additonal string
	 */
	public String getAddition() {
		return this.addition;
	}
	
	@Override
	protected String constructUrl() {
		String appContext = getApplicationContext();
		HttpServletRequest request = getRequest();

		String domain = request.getRequestURL().substring(0, request.getRequestURL().indexOf(request.getRequestURI()));

		// Decode from UTF-8
		try {
			this.url = URLDecoder.decode(this.url, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			// Do nothing
		}
		
		// Get W4 params from existing url
		ArrayList<String> who = this.decodeEncode(UrlUtils.getWhoListFromURL(this.url));
		ArrayList<String> what = this.decodeEncode(UrlUtils.getWhatListFromURL(this.url));
		ArrayList<String> where = this.decodeEncode(UrlUtils.getWhereListFromURL(this.url));
		ArrayList<String> when = this.decodeEncode(UrlUtils.getWhenListFromURL(this.url));
		String params = "";
		//Gets params to be passed along to new url
		if (this.addition != null) {
			params = UrlUtils.stripParameter(this.addition, MediaField.W4Type.WHAT.getDisplayName().toLowerCase());
			params = UrlUtils.stripParameter(params, MediaField.W4Type.WHO.getDisplayName().toLowerCase());
			params = UrlUtils.stripParameter(params, MediaField.W4Type.WHERE.getDisplayName().toLowerCase());
			params = UrlUtils.stripParameter(params, MediaField.W4Type.WHEN.getDisplayName().toLowerCase());
			//cleanup
			params =  UrlUtils.getParams(params);
		} 
	
		// Gets addition to previous W4 params on old URL
		String fixed = UrlUtils.getSlashedUrl(this.addition);

		String collection = UrlUtils.getCollectionFromURL(this.url);
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		if(collection != null && collection.length() == 0) {
			collections = SessionManager.getCollectionsInContext(request);
			if (!collections.isEmpty()) {
				MediaCollection mc = collections.get(0);
				collection = mc.getAbbreviatedName();
			}
		}
	
		// Get addition to other W4 lists
		ArrayList<String> addwho = UrlUtils.getWhoListFromURL(fixed);
		ArrayList<String> addwhat = UrlUtils.getWhatListFromURL(fixed);
		ArrayList<String> addwhere = UrlUtils.getWhereListFromURL(fixed);
		ArrayList<String> addwhen = UrlUtils.getWhenListFromURL(fixed);
		
		// Add addtions to W4 Lists
		who.addAll(addwho);
		what.addAll(addwhat);
		where.addAll(addwhere);
		when.addAll(addwhen);
		
		// Build the new W4 string to use in url
		String output = "";
		try {
			output = UrlUtils.createSlashedW4String(who, what, where, when);
			output = URLDecoder.decode(output, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Do Nothing
		}
		
		return InsightWebUtils.constructW4UrlAdder(domain, appContext, this.page, collection, output, params);
	}
	
	/**
	 * Decodes And Encodes all terms for html ready Strings
	 * @param list - ArrayList to modify
	 * @return the resulting html ready ArrayList
	 */
	private ArrayList<String> decodeEncode(ArrayList<String> list) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (String value: list) {
			try {
				returnList.add(URLEncoder.encode(URLDecoder.decode(value, "UTF-8"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				//Do nothing
			}
		}
		
		return returnList;
	}

}
