/*
 * Looks up localized message text for a request by finding a Spring application context among the
 * servlet context's attributes and asking it to resolve a message key in the request's locale. The
 * single-value and no-value getMessage overloads wrap their arguments into an array and delegate
 * to the array form, which calls getApplicationContext each time. No context is cached between
 * calls, so every message lookup rescans the servlet context's attribute names.
 */
package com.selmevia.insight.web;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;

public class WebMessageManager extends MessageManager
{
    /*
    Resolves the message for the given key and arguments in the request's locale, using the
    Spring application context registered in the servlet context. Returns null when no such
    context is found.
     */
    public static String getMessage(MessageKeys messageKey, Object[] values, HttpServletRequest request)
    {
        ApplicationContext applicationContext = getApplicationContext(request);

        if (applicationContext != null)
        {
            return applicationContext.getMessage(messageKey.getValue(), values, request.getLocale());
        }

        return null;
    }

    public static String getMessage(MessageKeys messageKey, HttpServletRequest request)
    {
        // An empty array means the message is resolved with no placeholder values.
        return getMessage(messageKey, new Object[0], request);
    }

    public static String getMessage(MessageKeys messageKey, Object value, HttpServletRequest request)
    {
        return getMessage(messageKey, new Object[] {value}, request);
    }

    public static ApplicationContext getApplicationContext(HttpServletRequest request)
    {
        // getSession() without arguments creates a session when the request has none, so a message
        // lookup can start one.
        ServletContext servletContext = request.getSession().getServletContext();
        Enumeration<String> e = servletContext.getAttributeNames();

        while (e.hasMoreElements())
        {
            String attributeName = e.nextElement();
            // Only attributes whose names ParsingUtils matches against the FrameworkServlet
            // context prefix are checked, and the first one holding an ApplicationContext is
            // returned, in whatever order the enumeration yields names.
            if (attributeName != null && ParsingUtils.startsWithIgnoreCaseTrim(attributeName, "org.springframework.web.servlet.FrameworkServlet.CONTEXT.luna"))
            {
                Object attribute = servletContext.getAttribute(attributeName);

                if (attribute instanceof ApplicationContext)
                {
                    return (ApplicationContext) attribute;
                }
            }
        }

        // Null here makes getMessage return null instead of message text.
        return null;
    }
}
