package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Base of the url tags: writes the url the subclass builds in constructUrl() to the page, and
 * offers the request and the pieces of the web app's address (domain, application context).
 */
public abstract class BaseURLTag extends TagSupport {

    private static final long serialVersionUID = 1L;

    protected abstract String constructUrl();

    /**
     * Clears the attributes of a tag instance after it has been written, before the container
     * reuses it.
     */
    protected void resetFields() {
    }

    @Override
    public int doStartTag() throws JspException {
        try {
            String url = constructUrl();
            pageContext.getOut().print(url == null ? "" : url);
        } catch (IOException e) {
            throw new JspException(e);
        }
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        resetFields();
        return EVAL_PAGE;
    }

    protected String getMessage(MessageManager.MessageKeys messageKey) {
        return WebMessageManager.getMessage(messageKey, getRequest());
    }

    protected HttpServletRequest getRequest() {
        if (pageContext != null) {
            return (HttpServletRequest) pageContext.getRequest();
        }
        return getRequestAttributes().getRequest();
    }

    protected ServletRequestAttributes getRequestAttributes() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return (ServletRequestAttributes) attributes;
        }
        return new ServletRequestAttributes((HttpServletRequest) pageContext.getRequest());
    }

    /**
     * The application context path the links are built on (message "app.url.context").
     */
    protected String getApplicationContext() {
        return SessionManager.getApplicationContext(getRequest());
    }

    /**
     * Domain and application context of the current request, e.g. http://host:8080/luna/servlet.
     */
    protected String getServletContext() {
        return ParameterManager.getWebAppServletContext(getRequest());
    }

    /**
     * Scheme, host and port of the current request.
     */
    protected String getDomain() {
        return ParameterManager.getWebAppDomain(getRequest());
    }

    /**
     * The current domain on plain http.
     */
    protected String getNonSecureDomain() {
        return UrlUtils.forceHttp(getDomain());
    }

    protected String getSchemeAndDomain(HttpServletRequest request) {
        StringBuilder domain = new StringBuilder(request.getScheme()).append("://").append(request.getServerName());
        int port = request.getServerPort();
        if (port > 0 && !(port == 80 && "http".equals(request.getScheme())) && !(port == 443 && "https".equals(request.getScheme()))) {
            domain.append(':').append(port);
        }
        return domain.toString();
    }
}
