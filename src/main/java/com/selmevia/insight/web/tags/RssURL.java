package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Builds the RSS servlet URL for the current page from the w4 path, the copied request parameters,
 * a media group or the collections in context, paging values and sort handling.
 */
public class RssURL extends BaseURLTag {

    private static String[] cicParameters = { ParameterManager.ParamNames.cic.toString() };

    protected boolean includeCollectionInContext = true;
    protected boolean includePagingValues = true;
    protected boolean includeSortFields = true;
    protected String skipParams;

    @Override
    protected String constructUrl() {

        final HttpServletRequest request = getRequestAttributes().getRequest();

        String rawUrl = request.getContextPath() + "/servlet/rss";

        final String w4path = parseW4SplashedString();

        rawUrl = rawUrl + (w4path != null && w4path.length() > 0 ? "/" + w4path : "");

        List<String> skipParameters = new ArrayList<String>();
        // cic is never copied from the request; the collections in context are added back below as
        // lc, and only when includeCollectionInContext is set.
        CollectionUtils.addAll(skipParameters, cicParameters);

        if (skipParams != null) {
            CollectionUtils.addAll(skipParameters, ParsingUtils.splitIgnoreCaseTrim(skipParams, ","));
        }

        String toReturn = UrlUtils.appendParameters(rawUrl, request, skipParameters);

        // check for mgid, in the page's own URI (inside the JSP the request URI is the JSP's path)
        final String pageUri = (String) request.getAttribute("javax.servlet.forward.request_uri");
        int mgid = ParameterManager.getMediaGroupId(pageUri == null ? request : new HttpServletRequestWrapper(request) {
            @Override
            public String getRequestURI() {
                return pageUri;
            }
        }, -1);
        // A media group takes precedence over the collections in context. This writes the field
        // itself, so it stays false on this instance until resetFields restores it at the tag's end.
        if (mgid > 0) {
            toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.mgid.toString(), mgid);
            // turn off include for cic
            this.includeCollectionInContext = false;
        }

        // process media collection in context
        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
        // Abbreviated names are joined with commas, e.g. collections "A" and "B" give lc=A,B. An
        // empty list still appends lc with an empty value.
        if (this.includeCollectionInContext) {
            String cic = "";
            for (MediaCollection mc : mcs) {
                if (cic.length() != 0) {
                    cic += ",";
                }

                cic += mc.getAbbreviatedName();
            }
            toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.lc.toString(), cic);
        }

        // process paging if applicable.
        if (this.includePagingValues) {
            // Defaults are offset 0 and page size 50 when the request has no usable value.
            int os = ParameterManager.getOffset(request, 0);
            int pgs = ParameterManager.getPageSize(request, 50);
            toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.pgs.toString(), pgs);
            toReturn = UrlUtils.appendParameter(toReturn, ParameterManager.ParamNames.os.toString(), os);
        }

        // process sort
        if (this.includeSortFields) {
            String sort = "";
            sort += ParameterManager.getSort(request);

            try {
                // Sanitizing and validating against the collections happen only when sort fields
                // are included.
                toReturn = UrlUtils.sanitize(toReturn);
                if (sort != null) {
                    sort = URLDecoder.decode(sort, "UTF-8");
                }
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            toReturn = InsightWebUtils.validateParameters(mcs, toReturn);
        }
        return toReturn;
    }

    /**
     * Check to see if the request has w4 parts that need to be parsed into the rss search
     * object. If there are, then setup the parts based on who|what|where|when.
     * 
     * @return the w4 string in w4/w4/w4 format.
     */
    private String parseW4SplashedString() {
        // check to see if there are w4 params in the request
        HttpServletRequest request = getRequest();

        ArrayList<String> who = null;
        ArrayList<String> what = null;
        ArrayList<String> where = null;
        ArrayList<String> when = null;

        // The container sets this attribute only on a forward. Without it all four lists stay null
        // and are passed to createSlashedW4String as null.
        String requestPath = (String) request.getAttribute("javax.servlet.forward.request_uri");
        if (requestPath != null) {
            who = decode(UrlUtils.getWhoListFromURL(requestPath));
            what = decode(UrlUtils.getWhatListFromURL(requestPath));
            where = decode(UrlUtils.getWhereListFromURL(requestPath));
            when = decode(UrlUtils.getWhenListFromURL(requestPath));
        }

        String output = "";

        // Any failure leaves the result empty, so constructUrl adds no path segment.
        try {
            output = UrlUtils.createSlashedW4String(who, what, where, when);
        }
        catch (UnsupportedEncodingException e) {
            // do nothing
        }
        catch (Exception e) {
        }

        return output;
    }

    /**
     * Values that are not valid percent-encoding are kept exactly as given. Values failing for any
     * other reason are dropped from the result.
     */
    private ArrayList<String> decode(ArrayList<String> list) {
        ArrayList<String> returnList = new ArrayList<String>();
        for (String value : list) {
            try {
                returnList.add(URLDecoder.decode(value, "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
            }
            catch (IllegalArgumentException iae) {
                returnList.add(value);
            }
            catch (Exception e) {
            }
        }
        return returnList;
    }

    @Override
    protected void resetFields() {
        // This sets includeCollectionInContext back to its initial true. Paging and
        // sort flags are left as they were.
        this.includeCollectionInContext = true;
        this.skipParams = null;
    }

    public boolean isIncludeCollectionInContext() {
        return includeCollectionInContext;
    }

    public void setIncludeCollectionInContext(boolean includeCollectionInContext) {
        this.includeCollectionInContext = includeCollectionInContext;
    }

    public void setIncludePagingValues(boolean includePagingValues) {
        this.includePagingValues = includePagingValues;
    }

    public void setIncludeSortFields(boolean includeSortFields) {
        this.includeSortFields = includeSortFields;
    }

    public void setSkipParams(String skipParams) {
        this.skipParams = skipParams;
    }
}
