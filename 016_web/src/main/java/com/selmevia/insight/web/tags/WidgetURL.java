/*
 * Builds one of three strings for a page tag, chosen in constructUrl: a widget-creator link that
 * moves the current page URL under the servlet context's /widget path, a widget URL that carries
 * the current query, sort, offset, resolution, page size, collections in context and output
 * format, or a checked widget type name. The widget type comes from getWidgetType, which looks for
 * the configured message URLs of each WidgetableUrls constant inside the URL. Each URL path
 * decodes and sanitizes its URL and checks it against media collections with
 * InsightWebUtils.validateParameters. The widget URL may then be JavaScript-encoded and have its
 * single quotes escaped.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager.MessageKeys;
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
     * Replaces every ';' of the creator URL, after that URL has been decoded and sanitized.
     */
    public static final String SEMICOLON_REPLACEMENT = "$3B$";

    /**
     * Widget types, each listing the message keys whose configured URL text marks a page of that
     * type; getWidgetType returns the constant's name, so these names are the widgetType values
     * written into URLs.
     */
    private enum WidgetableUrls {
        thumbnail(MessageKeys.VIEW_ALL_URL, MessageKeys.VIEW_GROUP_URL, MessageKeys.VIEW_SEARCH_URL, MessageKeys.VIEW_MEDIA_COLLECTION_URL), detail(MessageKeys.VIEW_DETAIL_URL), slideshow(MessageKeys.VIEW_SLIDESHOW_GROUP_URL,
                MessageKeys.VIEW_SLIDESHOW_SEARCH_URL, MessageKeys.VIEW_SLIDESHOW_COLLECTION_URL), presentation(
                MessageKeys.VIEW_PRESENTATION_URL), workspace(MessageKeys.WORKSPACE_URL), bookView(MessageKeys.BOOK_FULLVIEW_URL);

        private List<MessageKeys> widgetableUrls;

        WidgetableUrls(MessageKeys... urls) {
            widgetableUrls = Arrays.asList(urls);
        }

        public List<MessageKeys> getUrls() {
            return widgetableUrls;
        }
    }

    @Override
    protected String constructUrl() {
        // A destination of "creator" wins over filteredWidgetType; the full widget URL is built
        // only when neither applies.
        if(destination != null && destination.equals("creator")){
            return constructWidgetCreatorUrl();
        } else if(filteredWidgetType != null){
            return constructWidgetType();
        } else{    
            return constructWidgetUrl();
        }
    }
    
    /**
     * Returns filteredWidgetType unchanged, in its given case, when it matches a WidgetableUrls
     * name ignoring case, e.g. "Detail" returns "Detail"; an empty or unknown value returns an
     * empty string.
     */
    private String constructWidgetType() {
        if(StringUtils.isNotEmpty(filteredWidgetType)){
            for (WidgetableUrls w : WidgetableUrls.values()) {
                if (filteredWidgetType.equalsIgnoreCase(w.name())) {
                    return filteredWidgetType;
                }
            }
        }
        return "";
    }

    private String constructWidgetCreatorUrl(){
        String returnUrl = ParameterManager.getPageContext(getRequest());
        
        // prefer the explicitly supplied current page URL
        if(StringUtils.isNotBlank(currentPageUrl)){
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

        // The sort parameter is read before decodeAndSanitize rewrites the URL.
        String sort = UrlUtils.getParameter(returnUrl, ParameterManager.ParamNames.sort.toString());
        returnUrl = UrlUtils.decodeAndSanitize(returnUrl);
        returnUrl = StringUtils.replace(returnUrl, ";", SEMICOLON_REPLACEMENT);
        if (sort != null) {
            sort = decode(sort);
        }
        // Checks the URL's parameters against the session's collections in context.
        returnUrl = InsightWebUtils.validateParameters(mcs, returnUrl);

        // The type is derived from the rewritten URL; a URL containing /widget/ or
        // annotSearch=annotSearch, or matching no configured URL, gives null and so an empty
        // result.
        String widgetType = getWidgetType(returnUrl);
        if (widgetType != null) {
            returnUrl = UrlUtils.appendParameter(returnUrl, "widgetType", widgetType);

            // The servlet context is stripped before it is put back in front of /widget, so with a
            // context of /ctx the URL /ctx/search?x becomes /ctx/widget/search?x rather than
            // /ctx/widget/ctx/search?x.
            if (returnUrl.startsWith(getServletContext())) {
                returnUrl = StringUtils.removeStart(returnUrl, getServletContext());
            }
            returnUrl = getServletContext() + "/widget" + returnUrl;

            // q is copied from the live request as it is, and embedded=true is added on this path.
            returnUrl = UrlUtils.appendParameter(returnUrl, "q", getRequest().getParameter("q"));
            returnUrl = UrlUtils.appendParameter(returnUrl, "embedded", "true");
        }
        else {
            // not widgetable -- return empty
            return "";
        }

        return returnUrl;
    }

    private String constructWidgetUrl() {
        String returnUrl = getServletContext();
        String pageContext = ParameterManager.getPageContext(getRequest());
        // The +7 keeps the slash after widget, so a page context of /ctx/widget/search?q=x
        // contributes /search?q=x after the servlet context; otherwise the whole page context is
        // appended.
        if (pageContext.indexOf("/widget/") > -1) {
            returnUrl += pageContext.substring(pageContext.indexOf("/widget/") + 7);
        }
        else {
            returnUrl += pageContext;
        }
        
        // Remove fromWidgetCreator param for external links
        if (destination != null && destination.equals("external")) {
            returnUrl = UrlUtils.stripParameters(returnUrl, new String[]{ "fromWidgetCreator" });
        }

        // Widget Type
        String widgetType = getWidgetType(returnUrl);
        // The type is matched on the URL before decoding, and the URL is percent-decoded before
        // widgetType is appended.
        returnUrl = UrlUtils.appendParameter(decode(returnUrl), "widgetType", widgetType);

        // Query
        String q = getRequest().getParameter("q");
        // A hex-encoded query is converted back to text and then sanitized before it is added.
        if (q != null) {
            if(InsightWebUtils.hasHex(q))
                q = InsightWebUtils.convertHexToString(q);
            q = UrlUtils.sanitize(q);
            returnUrl = UrlUtils.appendParameter(returnUrl, "q", q);
        }

        // Sort
        returnUrl = UrlUtils.appendParameter(returnUrl, "sort", getRequest().getParameter("sort"));

        // Offset
        returnUrl = UrlUtils.appendParameter(returnUrl, "os", getRequest().getParameter("os"));

        // check for overrided resolution and page size
        if (widgetType == null || widgetType.equals("thumbnail")) {
            // Resolution and page size are added only for thumbnail widgets or when no type
            // matched; a request value wins over the session value, and a request page size counts
            // only when positive, since -1 is the default asked for when none is given.
            String resValue = ParameterManager.getResolutionSize(getRequest()) != null ? ParameterManager.getResolutionSize(getRequest())
                    : SessionManager.getResolutionSize(getRequest()).toString();
            String pgsValue = ParameterManager.getPageSize(getRequest(), -1) > 0 ? String.valueOf(ParameterManager.getPageSize(getRequest(), -1))
                    : SessionManager.getPageSize(getRequest()).toString();

            returnUrl = UrlUtils.appendParameter(returnUrl, "res", resValue);
            returnUrl = UrlUtils.appendParameter(returnUrl, "pgs", pgsValue);
        }

        // add CIC(or LC)
        List<MediaCollection> lc = SessionManager.getAuthenticatedEntity(getRequest()).getMediaCollections();
        // lc starts as the authenticated entity's collections and is replaced by the collections
        // in context when there are any; whichever list remains is also used by the final
        // validateParameters call.
        if (SessionManager.getCollectionsInContext(getRequest()).size() > 0) {
            lc = SessionManager.getCollectionsInContext(getRequest());
            returnUrl = InsightWebUtils.validateParameters(lc, returnUrl);

            String cic = "";
            // Joins abbreviated names with commas, e.g. collections A and B give cic=A,B.
            for (MediaCollection mc : lc) {
                if (cic.length() != 0) {
                    cic += ",";
                }
                cic += mc.getAbbreviatedName();
            }

            returnUrl = UrlUtils.appendParameter(returnUrl, ParameterManager.ParamNames.cic.toString(), cic);
        }

        String toReturn = "";
        // Only javascript, forum, wiki and js, in any case, are passed through; a null or other
        // format gets the configured default.
        if (format != null && (format.equalsIgnoreCase("javascript") || format.equalsIgnoreCase("forum") || format.equalsIgnoreCase("wiki") || format.equalsIgnoreCase("js"))) {
            toReturn = UrlUtils.appendParameter(returnUrl, "widgetFormat", format);
        }
        else {
            // Take the default format from the configured message
            toReturn = UrlUtils.appendParameter(returnUrl, "widgetFormat", WebMessageManager.getMessage(MessageKeys.WIDGET_DEFAULT_OUTPUT_FORMAT, getRequest()));
        }
        // Decoding and sanitizing for HTML run on the finished URL, before JavaScript encoding.
        toReturn = UrlUtils.decodeSanitizeForHtml(toReturn);
        toReturn = InsightWebUtils.validateParameters(lc, toReturn);

        if (encodeForJs) {
            toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
        }
        // Quote escaping runs after JavaScript encoding and only when escapeQuotes is set.
        if (escapeQuotes) {
            toReturn = toReturn.replace("'", "\\'");
        }

        return toReturn;
    }

    /**
     * Walks the types in declaration order and each type's keys in list order, returning the first
     * type whose configured URL occurs in url, so thumbnail wins when several match; a URL
     * containing /widget/ or annotSearch=annotSearch always gives null.
     */
    private String getWidgetType(String url) {
        // Widget Type
        for (WidgetableUrls w : WidgetableUrls.values()) {
            for (MessageKeys m : w.getUrls()) {
                if (!(url.contains("/widget/") || url.contains("annotSearch=annotSearch")) && url.contains(WebMessageManager.getMessage(m, getRequest()))) {
                    return w.name();
                }
            }
        }
        return null;
    }

    /**
     * Only format and destination are cleared; filteredWidgetType, currentPageUrl and the two
     * encoding flags keep their values.
     */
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

    /**
     * Returns an empty string for null, and the input unchanged when it is not valid
     * percent-encoding.
     */
    private String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            s = URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // do nothing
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
