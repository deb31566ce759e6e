package com.selmevia.insight.web.servlet;

import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Redirects a page to the URL chosen for the configured site preference. Nothing happens without a
 * lunaversalPath, for pages that are not compatible, or for URLs containing a skip part.
 */
public class SiteRedirectInterceptor implements HandlerInterceptor {

    private String sitePreference;
    private String lunaversalPath;
    protected String[] skipUrlParts;

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    private boolean isSkipped(String currentUrl) {
        // A null or empty skip list, or a blank URL, never skips.
        if (skipUrlParts != null && skipUrlParts.length > 0 && StringUtils.isNotBlank(currentUrl)) {
            for (String part : skipUrlParts) {
                if (currentUrl.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        WebApplicationContext wac = RequestContextUtils.findWebApplicationContext(request);
        MessageSource ms = (MessageSource) wac.getBean("messageSource");

        String currentUrl = getFullURL(request);
        if (lunaversalPath != null && InsightWebUtils.isLunaLiteCompatiblePage(currentUrl, ms) && !isSkipped(currentUrl)) {
            String url = "";
            int sitePref = 0;
            // A missing or non-numeric sitePreference falls back to 0.
            try {
                if (StringUtils.isNotBlank(sitePreference)) {
                    sitePref = Integer.valueOf(sitePreference);
                }
            } catch (NumberFormatException e) {
            }
            url = InsightWebUtils.getUrlBySitePreference(request, currentUrl, lunaversalPath, sitePref);
            // Redirecting only on a different URL keeps a page that already matches from
            // redirecting to itself in a loop.
            if(!url.equals(currentUrl)) {
                response.sendRedirect(url);
                return false;
            }
        }
        return true;
    }

    public void setSitePreference(String sitePreference) {
        this.sitePreference = sitePreference;
    }

    public void setLunaversalPath(String lunaversalPath) {
        this.lunaversalPath = lunaversalPath;
    }

    private static String getFullURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();

        if (queryString == null) {
            return requestURL.toString();
        } else {
            return requestURL.append('?').append(queryString).toString();
        }
    }

    public void setSkipUrlParts(String[] skipUrlParts) {
        this.skipUrlParts = skipUrlParts;
    }
}
