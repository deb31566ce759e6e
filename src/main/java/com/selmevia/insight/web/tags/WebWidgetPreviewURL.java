/*
 * Builds a URL for the web widget preview servlet from the current page: who, what, where and when
 * values parsed from the page path become comma-joined parameters, followed by the request's q,
 * sort and offset, a media group id taken from the path, resolution and page size, the collections
 * in context when the group id is negative, and a fixed CSS style. The result is validated against
 * the media collections, optionally JavaScript-encoded, and always has its single quotes escaped.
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
        // Same page-context handling as the widget URL: text up to /widget is dropped, keeping the
        // following slash.
        if (pageContext.indexOf("/widget/") > -1) {
            requestUrl += pageContext.substring(pageContext.indexOf("/widget/") + 7);
        }
        else {
            requestUrl += pageContext;
        }
        // Spaces are encoded before the who, what, where and when lists are parsed from the URL.
        requestUrl = StringUtils.replace(requestUrl, " ", "%20");

        ArrayList<String> whoList = UrlUtils.getWhoListFromURL(requestUrl);
        ArrayList<String> whatList = UrlUtils.getWhatListFromURL(requestUrl);
        ArrayList<String> whereList = UrlUtils.getWhereListFromURL(requestUrl);
        ArrayList<String> whenList = UrlUtils.getWhenListFromURL(requestUrl);

        // A fixed absolute path, not built from the servlet context.
        String returnUrl = "/luna/servlet/webwidget/preview";

        // Who
        if (!whoList.isEmpty()) {
            // Each list is joined with commas, e.g. who values A and B give who=A,B; an empty list
            // adds nothing.
            returnUrl = UrlUtils.appendParameter(returnUrl, "who", StringUtils.join(whoList, ','));
        }

        // What
        if (!whatList.isEmpty()) {
            returnUrl = UrlUtils.appendParameter(returnUrl, "what", StringUtils.join(whatList, ','));
        }

        // Where
        if (!whereList.isEmpty()) {
            returnUrl = UrlUtils.appendParameter(returnUrl, "where", StringUtils.join(whereList, ','));
        }

        // When
        if (!whenList.isEmpty()) {
            returnUrl = UrlUtils.appendParameter(returnUrl, "when", StringUtils.join(whenList, ','));
        }

        // Query
        String q = getRequest().getParameter("q");
        if (q != null) {
            // Hex-encoded queries are turned back into text, then percent-encoded with UTF-8,
            // where the widget URL sanitizes q instead.
            if (InsightWebUtils.hasHex(q))
                q = InsightWebUtils.convertHexToString(q);

            try {
                q = URLEncoder.encode(q,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            returnUrl = UrlUtils.appendParameter(returnUrl, "q", q);
        }

        // Sort
        returnUrl = UrlUtils.appendParameter(returnUrl, "sort", getRequest().getParameter("sort"));

        // Offset
        returnUrl = UrlUtils.appendParameter(returnUrl, "os", getRequest().getParameter("os"));

        // Check to see if it's a groupID
        int groupId = InsightWebUtils.getGroupIdFromUrl(requestUrl);
        // A positive group id from the page path adds mgid.
        if (groupId > 0) {
            returnUrl = UrlUtils.appendParameter(returnUrl, "mgid", groupId);
        }

        // check for overrided resolution and page size
        String resValue = ParameterManager.getResolutionSize(getRequest()) != null ? ParameterManager.getResolutionSize(getRequest())
                : SessionManager.getResolutionSize(getRequest()).toString();
        // Unlike the widget URL, res and pgs are added for every preview; a request resolution
        // wins over the session's, and a request page size counts only when positive.
        String pgsValue = ParameterManager.getPageSize(getRequest(), -1) > 0 ? String.valueOf(ParameterManager.getPageSize(getRequest(), -1))
                : SessionManager.getPageSize(getRequest()).toString();

        returnUrl = UrlUtils.appendParameter(returnUrl, "res", resValue);
        returnUrl = UrlUtils.appendParameter(returnUrl, "pgs", pgsValue);

        // add CIC(or LC)
        List<MediaCollection> lc = SessionManager.getAuthenticatedEntity(getRequest()).getMediaCollections();
        // cic is added only when the group id is negative and the session has collections in
        // context; lc then becomes that list and also drives the final validation.
        if (groupId < 0 && SessionManager.getCollectionsInContext(getRequest()).size() > 0) {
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

        String toReturn = returnUrl;

        try{
            // The style is joined on with a plain '&' rather than appendParameter, and URL-encoded
            // so its ':', ';' and '#' stay inside one parameter value.
            toReturn = toReturn + "&wgtCss=" + URLEncoder.encode("width:100%;height:100%;background-color:#fff", StandardCharsets.UTF_8.toString());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        toReturn = InsightWebUtils.validateParameters(lc, toReturn);

        if (encodeForJs) {
            toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
        }
        // Single quotes are escaped on every call, after any JavaScript encoding.
        toReturn = toReturn.replace("'", "\\'");

        return toReturn;
    }

    public void setEncodeForJs(boolean encodeForJs) {
        this.encodeForJs = encodeForJs;
    }

}
