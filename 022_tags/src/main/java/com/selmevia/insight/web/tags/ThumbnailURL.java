package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.List;

import org.owasp.esapi.ESAPI;

/**
 * Outputs an encoded thumbnail url for this page.  The current thumbnail will be overridden by the options passed in as attributes.
 */
public class ThumbnailURL extends BaseURLTag {

    protected String url;
    protected String resolution;
    protected String pageSize;
    protected boolean encodeForJs = false;

    /**
     * The url to link to.  It is cleaned up when set.
     * @param value
     */

    public void setValue(String value) {
        value = UrlUtils.cleanupUrl(value);
        this.url = value;
    }

    /**
     * Set a new resolution (size) for the thumbnail.
     * @param resolution
     */

    public void setRes(String resolution) {
        this.resolution = resolution;
    }

    /**
     * Set the page size for the thumbnail
     * @param pageSize
     */

    public void setPgs(String pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Default is false
     * @param encodeForJs
     */
    public void setEncodeForJs(boolean encodeForJs) {
        this.encodeForJs = encodeForJs;
    }

    @Override
    protected String constructUrl() {
        // append the res and pgs request parameters to the url
        if (this.url != null) {
            this.url = this.getDomain() + UrlUtils.appendParameters(this.url,
                    this.getRequest(), new String[]{"res", "pgs"});
        }

        // now get the given url, or without one the original url for this request
        String baseUrl = this.url != null ? this.url : InsightWebUtils.getRequestUrl(this.getRequest());

        // The url gets the same cleanup that setValue applies to the tag value.
        final String baseUrl2 = UrlUtils.cleanupUrl(baseUrl);

        // check overriden values
        String toReturn = InsightWebUtils.constructThumbnailUrl(baseUrl2, resolution, pageSize, this.getRequest());

        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(this.getRequest());

        toReturn = UrlUtils.sanitize(toReturn);
        // The URL is checked against the collections in the current session context after it has
        // been sanitized.
        toReturn = InsightWebUtils.validateParameters(mcs, toReturn);

        // Encoding runs last so that sanitizing and parameter validation work on the plain URL,
        // and nothing later alters the escaped text. It is only applied when the tag asks for it,
        // because the output is not JavaScript-escaped by default.
        if(this.encodeForJs) {
            toReturn = ESAPI.encoder().encodeForJavaScript(toReturn);
        }

        return toReturn;
    }

    @Override
    protected void resetFields() {
        // Cleared so that a reused tag instance does not carry the url, res or pgs into its next
        // use.
        this.url = null;
        this.resolution = null;
        this.pageSize = null;
        this.encodeForJs = false;
    }
}
