/*
 * Builds the URL of a media item's detail view from tag attributes. constructUrl collects the
 * web-app domain, the application context and the "messageSource" bean, then hands them with id,
 * title, sort and fullTextSearch to InsightWebUtils.constructDetailUrl.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * <p>Creates the URL to the detail view of a media.</p>
 *
 */
public class DetailURL extends BaseURLTag
{
    // variables

    private String id;

    /**
     * Like id, sort and fullTextSearch, this is passed unchanged to constructDetailUrl and stays
     * null if its setter is never called.
     */
    private String title;

    private String sort;

    private String fullTextSearch;

    // sub-methods

    protected String constructUrl()
    {
        String appContext = getApplicationContext();
        HttpServletRequest request = getRequest();
        String domain = ParameterManager.getWebAppDomain(request);
        // Requires a RequestContext under the "rc" request attribute; without one rc is null and
        // the next line throws NullPointerException.
        RequestContext rc = (RequestContext) request.getAttribute("rc");
        WebApplicationContext wac = rc.getWebApplicationContext();
        // The bean is looked up by name on every call.
        MessageSource ms = (MessageSource) wac.getBean("messageSource");

        return InsightWebUtils.constructDetailUrl(domain, appContext, ms, id, title, sort, fullTextSearch);
    }

    // setters

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSort()
    {
        return sort;
    }

    public void setSort(String sort)
    {
        this.sort = sort;
    }

    public String getFullTextSearch()
    {
        return fullTextSearch;
    }

    public void setFullTextSearch(String fullText)
    {
        this.fullTextSearch = fullText;
    }
}
