/*
 * Builds the link to the widget preview servlet for the page being shown, carrying that page's
 * search state into the link. It rebuilds the page path under the servlet context and reads the
 * who, what, where and when lists out of it. It then appends query, sort, group, resolution, page
 * size and collection parameters taken from the request and session. The collection list chosen
 * along the way is reused for the final validation, and the result is optionally
 * JavaScript-encoded before single quotes are escaped.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.owasp.esapi.ESAPI;

public class WebWidgetPreviewURL extends BaseURLTag {

  private static final long serialVersionUID = -2846968239283685186L;
  protected boolean encodeForJs = false;

  @Override
  protected String constructUrl() {
	return constructWidgePreviewtUrl();
  }
  
  private String constructWidgePreviewtUrl() {
    String requestUrl = getServletContext();
    String pageContext = ParameterManager.getPageContext(getRequest());
    if (pageContext.indexOf("/widget/") > -1) {
      // The offset of 7 keeps the slash that ends "/widget/", so "/ctx/widget/search" yields
      // "/search" rather than "search" and joins cleanly onto the servlet context.
      requestUrl += pageContext.substring(pageContext.indexOf("/widget/") + 7);
    } else {
      requestUrl += pageContext;
    }
    
    // Spaces are percent-encoded before the URL is handed to the list parsers below.
    requestUrl = StringUtils.replace(requestUrl, " ", "%20");

    ArrayList<String> whoList = UrlUtils.getWhoListFromURL(requestUrl);
    ArrayList<String> whatList = UrlUtils.getWhatListFromURL(requestUrl);
    ArrayList<String> whereList = UrlUtils.getWhereListFromURL(requestUrl);
    ArrayList<String> whenList = UrlUtils.getWhenListFromURL(requestUrl);

    String returnUrl = "/luna/servlet/webwidget/preview";

    // Each list goes in as one comma-joined value, and an empty list adds no parameter at all.
    if (!whoList.isEmpty()) returnUrl = UrlUtils.appendParameter(returnUrl, "who", StringUtils.join(whoList, ',')); 
    if (!whatList.isEmpty()) returnUrl = UrlUtils.appendParameter(returnUrl, "what", StringUtils.join(whatList, ','));
    if (!whereList.isEmpty()) returnUrl = UrlUtils.appendParameter(returnUrl, "where", StringUtils.join(whereList, ','));
    if (!whenList.isEmpty()) returnUrl = UrlUtils.appendParameter(returnUrl, "when", StringUtils.join(whenList, ','));
    
    String q = getRequest().getParameter("q");
    if(q != null) {
    	// A query holding hex sequences is converted back to text first, so the URL encoding below
    	// applies to the readable form.
    	if (InsightWebUtils.hasHex(q)) {
    	    q = InsightWebUtils.convertHexToString(q);
    	}
    	
   	 try {
         q = URLEncoder.encode(q, "UTF-8");
       } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
       }
 
       returnUrl = UrlUtils.appendParameter(returnUrl, "q", q);
    }
    returnUrl = UrlUtils.appendParameter(returnUrl, "sort", getRequest().getParameter("sort"));

    returnUrl = UrlUtils.appendParameter(returnUrl, "os", getRequest().getParameter("os"));
    
    int groupId = InsightWebUtils.getGroupIdFromUrl(requestUrl);
    // Only a positive group id is sent as mgid; a negative one instead enables the
    // collection-in-context block further down, and zero does neither.
    if (groupId > 0) {
      returnUrl = UrlUtils.appendParameter(returnUrl, "mgid", groupId);
    }
    
    // Resolution prefers the request value and falls back to the session. Page size comes from the
    // request only when it is above zero, with -1 as the default meaning absent; otherwise it
    // comes from the session, and it stays null when neither has one.
    String resValue = ParameterManager.getResolutionSize(getRequest()) != null ? ParameterManager.getResolutionSize(getRequest()) : SessionManager.getResolutionSize(getRequest()).toString();
    String pgsValue = ParameterManager.getPageSize(getRequest(), -1) > 0 ? String.valueOf(ParameterManager.getPageSize(getRequest(), -1)) : SessionManager.getPageSize(getRequest()) == null ? null : SessionManager.getPageSize(getRequest()).toString();
    
    returnUrl = UrlUtils.appendParameter(returnUrl, "res", resValue);
    returnUrl = UrlUtils.appendParameter(returnUrl, "pgs", pgsValue);

    
    // lc starts as the signed-in entity's collections. It is swapped for the collections in
    // context only when the group id is negative and that list is non-empty, and whichever list
    // results is also used for the validation before returning.
    List<MediaCollection> lc = SessionManager.getAuthenticatedEntity(getRequest()).getMediaCollections();

    if (groupId < 0) {
      if (SessionManager.getCollectionsInContext(getRequest()).size() > 0) {
        // Validate CIC
        lc = SessionManager.getCollectionsInContext(getRequest());
        returnUrl = InsightWebUtils.validateParameters(lc, returnUrl);
        String cic = "";
        // Builds the cic value as abbreviated names joined by commas, so collections A and B give
        // "A,B".
        for (MediaCollection mc : lc) {
          if (cic.length() != 0) {
            cic += ",";
          }
          cic += mc.getAbbreviatedName();
        }
        returnUrl = UrlUtils.appendParameter(returnUrl, ParameterManager.ParamNames.cic.toString(), cic);
      }
    }
    String toReturn = returnUrl;

    try {
      // The widget style is added with a literal "&" rather than through appendParameter, and its
      // value is URL-encoded as UTF-8.
      toReturn = toReturn + "&wgtCss=" + URLEncoder.encode("width:100%;height:100%;background-color:#fff", StandardCharsets.UTF_8.toString());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    toReturn = InsightWebUtils.validateParameters(lc, toReturn);

    // encodeForJs is false unless the tag sets it; single quotes are escaped afterwards in every
    // case, so the value can sit inside a single-quoted string.
    if (encodeForJs) {
      toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
    }
    toReturn = toReturn.replace("\'", "\\'");
    return toReturn;
  }
  
  public void setEncodeForJs(boolean encodeForJs) {
    this.encodeForJs = encodeForJs;
  }

}
