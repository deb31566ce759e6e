/*
 * Turns either the tag's value URL or the current request URL into a thumbnail-view URL through
 * InsightWebUtils.constructThumbnailUrl, using the resolution, page size, theme and layout
 * attributes, then sanitizes it and checks its parameters against the session's collections in
 * context, with optional JavaScript encoding at the end.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.List;

import org.owasp.esapi.ESAPI;

public class ThumbnailURL extends BaseURLTag {

    /**
     * URL to decorate to thumbnail URL format. This field can be null.
     */
    protected String url;

    protected String resolution;
    protected String pageSize;
    protected String theme;
    protected String layout;

    protected boolean encodeForJs = false;

    public void setValue(String value) {
        // The value is cleaned up when set, and the result is cleaned again in constructUrl after
        // the domain and request parameters are added.
        value = UrlUtils.cleanupUrl(value);
        this.url = value;
    }

    public void setRes(String resolution) {
        this.resolution = resolution;
    }

    public void setPgs(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setEncodeForJs(boolean encodeForJs) {
        this.encodeForJs = encodeForJs;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    @Override
    protected String constructUrl() {
        if (url != null) {
            // Rewrites the url field itself, which is why resetFields clears it; the domain is
            // prefixed and the request's parameters are appended, with res, pgs, theme and layout
            // passed as the names not to copy, since the tag's own attributes supply them.
            url = getDomain() + UrlUtils.appendParameters(url, getRequest(), new String[] { "res", "pgs", "theme", "layout" });
        }

        String baseUrl = url != null ? url : InsightWebUtils.getRequestUrl(getRequest());
        baseUrl = UrlUtils.cleanupUrl(baseUrl);
        String toReturn = InsightWebUtils.constructThumbnailUrl(baseUrl, resolution, pageSize, theme, layout, getRequest());

        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(getRequest());

        toReturn = UrlUtils.sanitize(toReturn);
        toReturn = InsightWebUtils.validateParameters(mcs, toReturn);

        if (encodeForJs) {
            toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
        }

        return toReturn;
    }

    /**
     * Clears every attribute, including encodeForJs, so one use of the tag does not carry into the
     * next.
     */
    @Override
    protected void resetFields() {
        encodeForJs = false;
        url = null;
        resolution = null;
        pageSize = null;
        theme = null;
        layout = null;
    }

}
