/*
 * Produces widget links in three modes chosen by the tag attributes. Destination "creator" yields
 * a /widget link rebuilt from the current page context with a validated sort. A filtered widget
 * type only echoes a known type name. Otherwise the link carries the widget type, the search,
 * sort, size, collection and format parameters. The widget type is found by checking whether a URL
 * contains the localized message text of any key listed in WidgetableUrls.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WidgetURL extends BaseURLTag {

	protected String format;
	protected String destination;
	protected String filteredWidgetType;

	/**
	 * getWidgetType scans constants in declaration order and keys in listed order, and the first
	 * message found in the URL wins. So thumbnail is chosen before the others whenever the texts
	 * overlap.
	 */
	private enum WidgetableUrls {
		thumbnail(MessageManager.MessageKeys.VIEW_ALL_URL, MessageManager.MessageKeys.VIEW_GROUP_URL, MessageManager.MessageKeys.VIEW_SEARCH_URL, MessageManager.MessageKeys.VIEW_MEDIA_COLLECTION_URL),
		detail(MessageManager.MessageKeys.VIEW_DETAIL_URL),
		slideshow(MessageManager.MessageKeys.VIEW_SLIDESHOW_GROUP_URL, MessageManager.MessageKeys.VIEW_SLIDESHOW_SEARCH_URL, MessageManager.MessageKeys.VIEW_SLIDESHOW_COLLECTION_URL),
		presentation(MessageManager.MessageKeys.VIEW_PRESENTATION_URL),
		workspace(MessageManager.MessageKeys.WORKSPACE_URL),
		bookView(MessageManager.MessageKeys.BOOK_FULLVIEW_URL);

		private List<MessageManager.MessageKeys> widgetableUrls;

		private WidgetableUrls(MessageManager.MessageKeys... urls) {
			widgetableUrls = Arrays.asList(urls);
		}
		
		public List<MessageManager.MessageKeys> getUrls() {
			return widgetableUrls;
		}
	}

	@Override
	protected String constructUrl() {
		// Creator mode takes precedence. Any non-null filteredWidgetType, even an empty one,
		// selects the type mode.
		if(destination != null && destination.equals("creator")) {
			return constructWidgetCreatorUrl();
		}
		else if(filteredWidgetType != null) {
			return constructWidgetType();
		}
		else {
			return constructWidgetUrl();
		}
    
	}

	/**
	 * Returns the requested type exactly as given, for example "SlideShow" for slideshow, when it
	 * matches a constant name ignoring case. Otherwise it returns an empty string.
	 */
	private String constructWidgetType() {
		if(StringUtils.isNotEmpty(filteredWidgetType)) {
			for(WidgetableUrls w : WidgetableUrls.values()) {
				if(filteredWidgetType.equalsIgnoreCase(w.name())) {
					return filteredWidgetType;
				}
			}
		}
    
		return "";
	}

	private String constructWidgetCreatorUrl() {

		String returnUrl = ParameterManager.getPageContext(getRequest());
    
		String params = UrlUtils.getParams(returnUrl);
		List<String> paramList = ParsingUtils.splitToArrayList(params, "&");
    
		for(String param : paramList) {
			param = ParsingUtils.removePrefixIgnoreCase(param, "?");
			param = decode(param);
			param = UrlUtils.sanitize(param);
		}

		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());
		// Sort is read from the undecoded page context and decoded separately. It is then
		// validated against the collections in context.
		String sort = UrlUtils.getParameter(returnUrl, ParameterManager.ParamNames.sort.toString());
    
		returnUrl = decode(returnUrl);
		returnUrl = UrlUtils.sanitize(returnUrl);

		if(sort != null) {
			sort = decode(sort);
		}

		List<String> paramList2 = ParsingUtils.splitToArrayList(sort, ",");
		sort = InsightCoreUtils.getValidatedSortFields(paramList2, mcs);
	
		if(sort.isEmpty()) {
			returnUrl = UrlUtils.stripParameter(returnUrl, ParameterManager.ParamNames.sort.toString());
		}
		else {
			returnUrl = UrlUtils.appendParameter(returnUrl, ParameterManager.ParamNames.sort.toString(), sort);
		}
    
		// The type is null when the URL contains /widget/ or matches no message, and in that case
		// an empty string is returned.
		String widgetType = getWidgetType(returnUrl);
    
		if(widgetType != null) {
			returnUrl = UrlUtils.appendParameter(returnUrl, "widgetType", widgetType);
			// The servlet context and /widget are placed before the page path, and the request's q
			// and embedded=true are then added.
			returnUrl = getServletContext() +"/widget" + returnUrl;
        
			//enforce the global search
			returnUrl = UrlUtils.appendParameter(returnUrl, "q", getRequest().getParameter("q"));
			returnUrl = UrlUtils.appendParameter(returnUrl, "embedded", "true");
			return returnUrl;
		}
		else {
			return "";
		}

	}

	private String constructWidgetUrl() {

		String returnUrl = getServletContext();
    
		String pageContext = ParameterManager.getPageContext(getRequest());
		// Adding 7, the length of "/widget", keeps the slash that follows it: "/x/widget/view?a=1"
		// becomes "/view?a=1".
		if(pageContext.indexOf("/widget/") > -1) {
			returnUrl += pageContext.substring(pageContext.indexOf("/widget/") + 7); 
		}
		else {
			returnUrl += pageContext;
		}

		if(destination != null && destination.equals("external")) {
			returnUrl = UrlUtils.stripParameters(returnUrl, new String[]{"fromWidgetCreator"});
		}
    
		String widgetType = getWidgetType(returnUrl);
    
		// The URL is decoded before widgetType is added. widgetType may be null here.
		returnUrl = UrlUtils.appendParameter(decode(returnUrl), "widgetType", widgetType);
    

		//enforce the global search
		returnUrl = UrlUtils.appendParameter(returnUrl, "q", getRequest().getParameter("q"));
   
		//carry over the sort option 
		returnUrl = UrlUtils.appendParameter(returnUrl, "sort", getRequest().getParameter("sort"));
		returnUrl = UrlUtils.appendParameter(returnUrl, "os", getRequest().getParameter("os"));

		// For thumbnails, a res value from the request wins over the session one. A page size from
		// the request is used only when it is positive, since -1 is returned when it is absent;
		// otherwise the session page size is used.
		if("thumbnail".equals(widgetType)) {
			String resValue = ParameterManager.getResolutionSize(getRequest()) != null ? ParameterManager.getResolutionSize(getRequest()) : SessionManager.getResolutionSize(getRequest()).toString();
			String pgsValue = ParameterManager.getPageSize(getRequest(), -1) > 0 ? String.valueOf(ParameterManager.getPageSize(getRequest(), -1)) : SessionManager.getPageSize(getRequest()).toString();
			returnUrl = UrlUtils.appendParameter(returnUrl, "res",  resValue);
			returnUrl = UrlUtils.appendParameter(returnUrl, "pgs",  pgsValue);
		}

		List<MediaCollection> lc = SessionManager.getAuthenticatedEntity(getRequest()).getMediaCollections();
    
		// When collections are in context, their abbreviated names are comma-joined into cic, for
		// example "a,b". With none, no cic parameter is added.
		if(SessionManager.getCollectionsInContext(getRequest()).size() > 0) {
			lc = SessionManager.getCollectionsInContext(getRequest());
			String cic = "";
        
			for(MediaCollection mc : lc) {
				if(cic.length() != 0)
					cic+=",";
            
				cic += mc.getAbbreviatedName();
			}
        
			returnUrl = UrlUtils.appendParameter(returnUrl, ParameterManager.ParamNames.cic.toString(), cic);
		} 
		
		String toReturn = "";
		
		// Only javascript, forum and wiki are accepted, ignoring case. Any other value, including
		// null, gets the default format message.
		if(format != null && (format.equalsIgnoreCase("javascript") || format.equalsIgnoreCase("forum") || format.equalsIgnoreCase("wiki"))) {
				toReturn = UrlUtils.appendParameter(returnUrl, "widgetFormat", format);
		}
		else {
			toReturn = UrlUtils.appendParameter(returnUrl, "widgetFormat", WebMessageManager.getMessage(MessageManager.MessageKeys.WIDGET_DEFAULT_OUTPUT_FORMAT, getRequest()));
		}

		toReturn = UrlUtils.decodeSanitizeForHtml(toReturn);
		
		return toReturn;

	}

	private String getWidgetType(String url) {
		for(WidgetableUrls w : WidgetableUrls.values()) {
			for(MessageManager.MessageKeys m : w.getUrls()) {
				if(!url.contains("/widget/") && url.contains(WebMessageManager.getMessage(m, getRequest()))) {
					return w.name();
				}
			}
		}
		return null;
	}

	@Override
	protected void resetFields() {
		this.format = null;
		this.destination = null;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setFilteredWidgetType(String filteredWidgetType) {
		this.filteredWidgetType = filteredWidgetType;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Null becomes an empty string. If decoding throws UnsupportedEncodingException, the input is
	 * returned unchanged.
	 */
	private String decode(String s) {
    
		if(s == null) {
			return "";
		}

		try {
			s = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
    
		return s;
	}


}
