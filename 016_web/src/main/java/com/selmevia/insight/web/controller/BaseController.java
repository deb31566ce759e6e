package com.selmevia.insight.web.controller;

import com.selmevia.insight.web.validator.BaseValidator;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Base for multi-action controllers: copies request parameters onto a form object, runs the
 * configured validators and picks a success or failure view from the result.
 */
public class BaseController extends MultiActionController {

    protected Log log = LogFactory.getLog(getClass());

    private Validator[] validationList;

    private Map<Class, String[]> allowedFields = new HashMap<Class, String[]>();

    /**
     * The object is populated before validation, so it keeps the submitted values even when
     * validation fails. On failure the model holds "errors" (all errors) and "formBackingObject".
     */
    protected ModelAndView handleSubmit(Object object, javax.servlet.http.HttpServletRequest request, String successView, String failureView) throws Exception {
        populateObject(object, request);

        Errors errors = validateObject(object, request, successView, failureView);

        ModelAndView mv = null;

        if (errors.hasErrors()) {
            mv = new ModelAndView(failureView);
            mv.addObject("errors", errors.getAllErrors());
            mv.addObject("formBackingObject", object);

        } else {
            mv = new ModelAndView(successView);
        }
        return mv;

    }//handleSubmit


    /**
     * Only objectCopy is populated and validated first. object is touched only when validation
     * passes, so a failed submit leaves it as it was.
     */
    protected ModelAndView handleSubmit(Object object, Object objectCopy, javax.servlet.http.HttpServletRequest request, String successView, String failureView) throws Exception {
        populateObject(objectCopy, request);

        Errors errors = validateObject(objectCopy, request, successView, failureView);

        ModelAndView mv = null;

        if (errors.hasErrors()) {
            mv = new ModelAndView(failureView);
            mv.addObject("errors", errors.getAllErrors());
            mv.addObject("formBackingObject", objectCopy);

        } else {
            // Same request, same parameters, so object receives exactly the values that passed
            // validation on the copy.
            populateObject(object, request);
            mv = new ModelAndView(successView);
        }

        return mv;
    }// handleSubmit

    /**
     * @param object  Object instance to be populated with form backing object
     * @param request
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws java.lang.NoSuchMethodException
     */
    protected void populateObject(Object object, javax.servlet.http.HttpServletRequest request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        populateObject(object, null, request);
    }


    /**
     * @param object       Object instance to be populated with form backing object
     * @param requestData  optional -  map used instead of the request parameters to populate the object
     * @param request
     * @throws java.lang.IllegalAccessException
     * @throws java.lang.reflect.InvocationTargetException
     * @throws java.lang.NoSuchMethodException
     */
    protected void populateObject(Object object, Map requestData, javax.servlet.http.HttpServletRequest request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        // The servlet parameter map holds String arrays as values; a caller-supplied map may hold
        // converted values instead (see populateMultiValue).
        if (requestData == null) {
            requestData = request.getParameterMap();
        }

        Map properties = new HashMap();
        for (Object item : requestData.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            // Null keys and any path with a "class" segment are dropped, so paths like
            // "class.classLoader" or "a.Class[0]" never reach BeanUtils.
            if (entry.getKey() != null && !refersToClassProperty(String.valueOf(entry.getKey()))) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }

        BeanUtils.populate(object, allowedData(object, properties));

    }//populateObject


    /**
     * True when any dot-separated segment, cut at its first '[' or '(' and trimmed, equals "class"
     * ignoring case. "x.CLASS(1)" gives true; "classes" and "myClass" give false; an empty segment
     * as in "a..b" gives false.
     */
    private static boolean refersToClassProperty(String propertyPath) {
        for (String part : propertyPath.split("\\.")) {
            int end = part.length();
            int bracket = part.indexOf('[');
            int paren = part.indexOf('(');
            if (bracket >= 0) {
                end = Math.min(end, bracket);
            }
            if (paren >= 0) {
                end = Math.min(end, paren);
            }
            if ("class".equalsIgnoreCase(part.substring(0, end).trim())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Synchronized on the controller, so concurrent requests to one controller validate one at a
     * time. With no validators the returned errors are empty and the submit counts as a success.
     */
    private synchronized Errors validateObject(Object object, HttpServletRequest request, String goodView, String badView) throws Exception {

        // this part depends on spring implementation
        ServletRequestDataBinder binder = createBinder(request, object);
        // The binder serves only to get a BindingResult for the object; nothing is bound here.
        BindException errors = new BindException(binder.getBindingResult());

        if (validationList != null) {

            for (Validator v: validationList) {
                // we do this check only to avoid unnecessary invocation of the method
                if (v.supports(object.getClass())) {
                    // A BaseValidator also gets the request; any other Validator sees only the
                    // object and errors.
                    if (v instanceof BaseValidator) {
                        ((BaseValidator) v).validate(object, errors, request);    
                    } else {
                        v.validate(object, errors);
                    }

                }
            }
        }    

       return errors;

    }//validateObject


    /**
     * Replaces the String[] under fieldName with a list of Integers, or an empty list when the key
     * is absent. A non-numeric entry throws NumberFormatException; a value that is not a String[]
     * throws ClassCastException.
     */
    protected void populateMultiValueInteger(String fieldName, HashMap requestData) {
        ArrayList values = new ArrayList();

        if (requestData.get(fieldName) != null) {
            for (String s : (String[]) requestData.get(fieldName)) {
                values.add(new Integer(s));
            }
        }
        requestData.put(fieldName, values);
    }//populateMultiValueInteger


    /**
     * Same as populateMultiValueInteger but keeps the Strings. An absent key still ends up mapped
     * to an empty list.
     */
    protected void populateMultiValue(String fieldName, HashMap requestData) {
        ArrayList values = new ArrayList();

        if (requestData.get(fieldName) != null) {
            for (String s: (String[]) requestData.get(fieldName)) {
                values.add(s);
            }
        }
        requestData.put(fieldName, values);
    }

    /**
     * Null when mv is null or when it is a success view, because only the failure branch of
     * handleSubmit adds "errors".
     */
    protected List getValidationErrors(ModelAndView mv){
         if (mv != null) {
             return (List) mv.getModelMap().get("errors");
         }
        return null;
    }

    /**
     * Leaving this unset (null) makes every validation pass.
     */
    public void setValidationList(Validator[] validationList) {
        this.validationList = validationList;
    }

    /**
     * Names the request parameters a form may set on an object of the given class (or a subclass);
     * no other parameter is bound to such an object, and nothing to an object of a class not named.
     */
    protected void setAllowedFields(Class type, String... fields) {
        allowedFields.put(type, fields);
    }

    private Map allowedData(Object object, Map requestData) {
        Map allowedData = new HashMap();
        for (Class type = object.getClass(); type != null; type = type.getSuperclass()) {
            if (allowedFields.containsKey(type)) {
                for (String field : allowedFields.get(type)) {
                    if (requestData.containsKey(field)) {
                        allowedData.put(field, requestData.get(field));
                    }
                }
                break;
            }
        }
        return allowedData;
    }

    /**
     * Add jsessionid cookie to response if http / https differs
     * to allow secure / plain switching
     *
     * @param request
     * @param response
     * @param returnUrl
     */
    protected String createRedirectBase(HttpServletRequest request,
                                      HttpServletResponse response,
                                      String returnUrl,
                                      String redirectBase,
                                      boolean sslEnabled) {
        // A non-empty returnUrl takes precedence over redirectBase. If both are empty, returnUrl
        // is passed through unchanged.
        if (StringUtils.isNotEmpty(returnUrl)) {
            String[] first = returnUrl.split(":");
            if (returnUrl.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*")) {
                first[0] = (!request.isSecure() && !sslEnabled) ? "http" : "https";
            }
            String joined = StringUtils.join(first, ':');
            returnUrl = joined;
        } else if (StringUtils.isNotEmpty(redirectBase)) {
            String[] first = redirectBase.split(":");
            first[0] = (!request.isSecure() && !sslEnabled) ? "http" : "https";
            String joined = StringUtils.join(first, ':');
            returnUrl = joined;
        }

        // The session id travels only in the JSESSIONID cookie below, never in the URL.
        // getSession() creates a session if none exists yet.
        if (sslEnabled) {

            URI uri = null;
            try {
                uri = new URIBuilder(returnUrl).build();
                returnUrl = uri.toString();
            } catch (URISyntaxException e) {
                // On a malformed URL the stack trace is printed and returnUrl is kept as it is.
                // uri stays null, so no cookie is set.
                e.printStackTrace();
            }

            if (uri != null && uri.getScheme() != null && !uri.getScheme().equals(request.getScheme())) {
                Cookie cookies[] = request.getCookies();
                // The cookie carries the current session id and is scoped to the context path.
                Cookie uRLSessionCookie = new Cookie( "JSESSIONID", request.getSession().getId());
                uRLSessionCookie.setPath(request.getContextPath());
                response.addCookie(uRLSessionCookie);
            }
        }
        return returnUrl;
    }

}//BaseController
