/*
 * Produces widget links or widget type names for the page being shown, choosing one of three paths
 * from tag attributes. A "creator" destination rewrites the current page URL under the servlet
 * context's "/widget" path and adds widget type, query and an embedded flag. A filtered type
 * returns that type name if it matches a known widget kind. Otherwise the page URL is rebuilt with
 * query, sort, paging, collection and output format parameters. Widget kinds are recognized by
 * finding configured URL fragments, fetched per request through the message manager, inside the
 * URL. Both URL-building paths end in collection validation.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class WidgetURL extends BaseURLTag {

  private static final long serialVersionUID = 6616143149194675211L;

  protected String format;

  protected String destination;

  protected String filteredWidgetType;

  protected boolean encodeForJs = false;

  protected boolean escapeQuotes = false;
  
  protected String currentPageUrl = null;

  /**
   * Stands in for every ';' in the creator URL after decoding.
   */
  public static final String SEMICOLON_REPLACEMENT = "$3B$";

  /**
   * Maps each widget kind to the message keys whose configured text marks a page of that kind.
   * Declaration order decides which kind wins in getWidgetType, so thumbnail is tried first.
   */
  private enum WidgetableUrls {
  	  thumbnail(new MessageManager.MessageKeys[]{MessageManager.MessageKeys.VIEW_ALL_URL, MessageManager.MessageKeys.VIEW_GROUP_URL, MessageManager.MessageKeys.VIEW_SEARCH_URL, MessageManager.MessageKeys.VIEW_MEDIA_COLLECTION_URL}),
      detail(new MessageManager.MessageKeys[]{MessageManager.MessageKeys.VIEW_DETAIL_URL}),
      slideshow(new MessageManager.MessageKeys[]{MessageManager.MessageKeys.VIEW_SLIDESHOW_GROUP_URL, MessageManager.MessageKeys.VIEW_SLIDESHOW_SEARCH_URL, MessageManager.MessageKeys.VIEW_SLIDESHOW_COLLECTION_URL}),
      presentation(new MessageManager.MessageKeys[]{MessageManager.MessageKeys.VIEW_PRESENTATION_URL}),
      workspace(new MessageManager.MessageKeys[]{MessageManager.MessageKeys.WORKSPACE_URL}),
      bookView(new MessageManager.MessageKeys[]{MessageManager.MessageKeys.BOOK_FULLVIEW_URL});

      private List<MessageManager.MessageKeys> widgetableUrls;

      WidgetableUrls(MessageManager.MessageKeys[] urls) {
          widgetableUrls = Arrays.asList(urls);
      }

      public List<MessageManager.MessageKeys> getUrls() {
        return widgetableUrls;
      }  
  }

  @Override
  protected String constructUrl() {
  	
  	// The creator destination takes precedence over a filtered widget type; with neither set, the
  	// general widget URL is built.
  	if (destination!= null && destination.equals("creator")) {
  		return constructWidgetCreatorUrl(); 
  	}
  	
  	if (filteredWidgetType != null) {
  		return constructWidgetType();
  	}
    return constructWidgetUrl();
  }
  
  private String constructWidgetType() {
	  // Returns the caller's own spelling when it matches a kind name ignoring case, so
	  // "SlideShow" yields "SlideShow"; unknown or empty input gives an empty string.
	  if (StringUtils.isNotEmpty(filteredWidgetType)) {
		  for (WidgetableUrls w :WidgetableUrls.values()) {
			  if (filteredWidgetType.equalsIgnoreCase(w.name())) {
	        	  return filteredWidgetType;
	          }
	      }
	  }
	  return ""; 
  }


  private String constructWidgetCreatorUrl() {
    String returnUrl = ParameterManager.getPageContext(getRequest());
		// A non-blank currentPageUrl replaces the page context as the URL to convert.
		if(StringUtils.isNotBlank(currentPageUrl)) { 
			returnUrl = currentPageUrl; 
		}
    
    
    String params = UrlUtils.getParams(returnUrl);
    List<String> paramList = ParsingUtils.splitToArrayList(params, "&");

    for (String param : paramList) {
      param = ParsingUtils.removePrefixIgnoreCase(param, "?");
      param = decode(param);
      param = UrlUtils.sanitize(param);
    }
    List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());
    String sort = UrlUtils.getParameter(returnUrl, ParameterManager.ParamNames.sort.toString());
    
    returnUrl = UrlUtils.decodeAndSanitize(returnUrl);
    
    // Replace ';' with a placeholder string
    returnUrl = StringUtils.replace(returnUrl, ";", SEMICOLON_REPLACEMENT);
    if (sort != null) {
      sort = decode(sort);
    }
    returnUrl = InsightWebUtils.validateParameters(mcs, returnUrl);
    String widgetType = getWidgetType(returnUrl);

    // A page that matches no widget kind produces an empty string instead of a link.
    if (widgetType != null)  {
      returnUrl = UrlUtils.appendParameter(returnUrl, "widgetType", widgetType);
      // The servlet context prefix is removed before "/widget" is inserted, so it does not appear
      // twice. With context "/app", "/app/search?x=1" becomes "/app/widget/search?x=1" followed by
      // the widgetType parameter already appended.
      if (returnUrl.startsWith(getServletContext())) {
        returnUrl = StringUtils.removeStart(returnUrl, getServletContext());
      }
      returnUrl = getServletContext() + "/widget" + returnUrl;
      returnUrl = UrlUtils.appendParameter(returnUrl, "q", getRequest().getParameter("q"));
      returnUrl = UrlUtils.appendParameter(returnUrl, "embedded", "true");
      return returnUrl;    	  
    }
    
    return "";
  }

  private String constructWidgetUrl() {

    String returnUrl  = getServletContext();
    String pageContext = ParameterManager.getPageContext(getRequest());

    if ((pageContext.indexOf("/widget/")) > -1) {
      // Adding 7 keeps the slash that ends "/widget/", so a widget page maps back to its ordinary
      // path under the servlet context.
      returnUrl += pageContext.substring((pageContext.indexOf("/widget/"))+7);
    } else {
      returnUrl += pageContext;
    }

    if (destination != null && destination.equals("external")) {
      // External links drop the fromWidgetCreator parameter.
      returnUrl = UrlUtils.stripParameters(returnUrl, new String[] {"fromWidgetCreator"});
    }
    // The type is detected on the URL before URL-decoding, and it is null when nothing matches.
    String widgetType = getWidgetType(returnUrl);
    returnUrl = decode(returnUrl);
    // Append the widgetType parameter to the url
    returnUrl = UrlUtils.appendParameter(returnUrl, "widgetType", widgetType);

    String q = getRequest().getParameter("q");

    if(q!=null) {

    	// Hex sequences in the query are converted to text, then sanitized rather than URL-encoded
    	// before being appended.
    	if (InsightWebUtils.hasHex(q)) {
    	    q = InsightWebUtils.convertHexToString(q);
    	}
    	q = UrlUtils.sanitize(q);
      	returnUrl = UrlUtils.appendParameter(returnUrl, "q", q);
    }

    returnUrl = UrlUtils.appendParameter(returnUrl, "sort", getRequest().getParameter("sort"));
    returnUrl = UrlUtils.appendParameter(returnUrl, "os", getRequest().getParameter("os"));

    // Resolution and page size are added only for thumbnail pages or pages of no known kind. Page
    // size is null when there is neither a positive request value nor a session value.
    if (widgetType == null || widgetType.equals("thumbnail")) {
    	// Add resolution & page size
	    String resValue = ParameterManager.getResolutionSize(getRequest()) != null ? ParameterManager.getResolutionSize(getRequest()) : SessionManager.getResolutionSize(getRequest()).toString();
	    String pgsValue = ParameterManager.getPageSize(getRequest(), -1) > 0 ? String.valueOf(ParameterManager.getPageSize(getRequest(), -1)) : SessionManager.getPageSize(getRequest()) == null ? null : SessionManager.getPageSize(getRequest()).toString();

	    returnUrl = UrlUtils.appendParameter(returnUrl, "res", resValue);
	    returnUrl = UrlUtils.appendParameter(returnUrl, "pgs", pgsValue);
    }

      //Validate CICs and append params
    List<MediaCollection> lc = SessionManager.getAuthenticatedEntity(getRequest()).getMediaCollections();

    // lc defaults to the signed-in entity's collections and is replaced by the collections in
    // context whenever those are non-empty; there is no group check here. The chosen list also
    // drives the final validation.
    if (SessionManager.getCollectionsInContext(getRequest()).size() > 0) {
      lc = SessionManager.getCollectionsInContext(getRequest());
      returnUrl = InsightWebUtils.validateParameters(lc, returnUrl);
      String cic = "";
      for (MediaCollection mc : lc) {
        if (cic.length() != 0) {
          cic += ",";
        }
        cic += mc.getAbbreviatedName();
      }
      returnUrl = UrlUtils.appendParameter(returnUrl, ParameterManager.ParamNames.cic.toString(), cic);
    }

    String toReturn = "";
    //Change output format
    if (format != null && (format.equalsIgnoreCase("javascript") ||
                           format.equalsIgnoreCase("forum") ||
                           format.equalsIgnoreCase("wiki") ||
                           format.equalsIgnoreCase("js"))) {
      // Only javascript, js, forum and wiki, in any letter case, are passed through; anything
      // else, including null, gets the configured default.
      toReturn = UrlUtils.appendParameter(returnUrl, "widgetFormat", format);
    } else {
      // Fall back to the configured default output format.
      toReturn = UrlUtils.appendParameter(returnUrl, "widgetFormat", WebMessageManager.getMessage(MessageManager.MessageKeys.WIDGET_DEFAULT_OUTPUT_FORMAT, getRequest()));
    }

    // The whole URL is decoded and sanitized for HTML before the last validation and the optional
    // encodings.
    toReturn = UrlUtils.decodeSanitizeForHtml(toReturn);
    toReturn = InsightWebUtils.validateParameters(lc, toReturn);

    if (encodeForJs) {
      toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
    }

    // Quote escaping is opt-in here and runs after any JavaScript encoding.
    if (escapeQuotes) {
      toReturn = toReturn.replace("\'", "\\'");
    }
    return toReturn;
  }

  private String getWidgetType(String url) {
    for (WidgetableUrls w : WidgetableUrls.values()) {
      for (MessageManager.MessageKeys m: w.getUrls()) {
        // A URL already under "/widget/" or marked as an annotation search matches no kind.
        // Otherwise the first kind with any configured fragment contained in the URL wins.
        if (!url.contains("/widget/") && !url.contains("annotSearch=annotSearch") && url.contains(WebMessageManager.getMessage(m, getRequest()))) {
      	  return w.name();
        }
      }
    }
    return null;
  }

  @Override
  protected void resetFields() {
    format = null;
    destination = null;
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

  public void setEncodeForJs(boolean encodeForJs) {
    this.encodeForJs = encodeForJs;
  }

  private String decode(String s) {
    // Null becomes an empty string, and text with a malformed escape such as "%zz" is returned
    // undecoded. "a%20b" becomes "a b", and a "+" also decodes to a space.
    if (s == null) return "";
    try {
     s = URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      // keep the undecoded value
    }
    return s;
  }

  public void setEscapeQuotes(boolean escapeQuotes) {
    this.escapeQuotes = escapeQuotes;
  }
  
  public void setCurrentPageUrl(String currentPageUrl) { 
	  this.currentPageUrl = currentPageUrl;
  }
  
}
