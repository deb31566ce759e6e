/*
 * Turns a MessageKeys entry into text in the locale of one HTTP request; the two shorter overloads
 * pack their arguments into an array and delegate to the three-argument form, which does the
 * lookup.
 */
package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Resolves the editor's message keys in the request's locale through the dispatcher servlet's
 * application context (its message source).
 */
public class WebMessageManager extends MessageManager
{
    public static String getMessage(MessageKeys messageKey, Object[] values, HttpServletRequest request)
    {
        ApplicationContext applicationContext = RequestContextUtils.findWebApplicationContext(request);
        // A request with no web application context has no message source, so callers get null.
        if (applicationContext == null)
        {
            return null;
        }
        // The key string is also the default message, so a key with no translation returns the key
        // itself.
        return applicationContext.getMessage(messageKey.getValue(), values, messageKey.getValue(), RequestContextUtils.getLocale(request));
    }

    public static String getMessage(MessageKeys messageKey, HttpServletRequest request)
    {
        return getMessage(messageKey, new Object[0], request);
    }

    public static String getMessage(MessageKeys messageKey, Object value, HttpServletRequest request)
    {
        return getMessage(messageKey, new Object[] {value}, request);
    }
}
