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
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.propertyeditors.CustomCollectionEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class BaseController {
	protected Log log = LogFactory.getLog(getClass());

	private Validator[] validationList;

	private Map<Class, String[]> allowedFields = new HashMap<Class, String[]>();
	
	/**
	 * This method is to be called on the form submit. Pass in the classes
	 * to get the work done.
	 * 
	 * @throws Exception 
	 */
	protected ModelAndView handleSubmit(Object object, HttpServletRequest request, Object successView, Object failureView) throws Exception {

		populateObject(object, request);
		
		Errors errors = validateObject(object, request);

		// Determine which view to forward the page to.
		ModelAndView mv = null;
		
		if (errors.hasErrors()) {
			if (failureView instanceof String) {
		    	mv = new ModelAndView((String)failureView);
		    } else if (failureView instanceof RedirectView) {
		    	mv = new ModelAndView((RedirectView)failureView);
		    }
			mv.addObject("errors", errors.getAllErrors());
			mv.addObject("formBackingObject", object);
		} else {
			if (successView instanceof String) {
				mv = new ModelAndView((String)successView);
			} else if (successView instanceof RedirectView) {
				mv = new ModelAndView((RedirectView)successView);
			}
		}
		return mv;
	}
	
	protected ModelAndView handleSubmit(Object object, Object objectCopy, HttpServletRequest request, Object successView, Object failureView) throws Exception {
		
		populateObject(objectCopy, request);		
		
		Errors errors = validateObject(objectCopy, request);
		
		// Determine which view to forward the page to.
		ModelAndView mv = null;
		
		if (errors.hasErrors()) {
			if (failureView instanceof String) {
		    	mv = new ModelAndView((String)failureView);
		    } else if (failureView instanceof RedirectView) {
		    	mv = new ModelAndView((RedirectView)failureView);
		    }
			mv.addObject("errors", errors.getAllErrors());
			mv.addObject("formBackingObject", objectCopy);
		} else {
			populateObject(object, request);
			
			if (successView instanceof String) {
				mv = new ModelAndView((String)successView);
			} else if (successView instanceof RedirectView) {
				mv = new ModelAndView((RedirectView)successView);
			}
		}
		return mv;
	}

	
	protected void populateObject(Object object, HttpServletRequest request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {	
		populateObject(object, null, request);
	}
  	
	
	protected void populateObject(Object object, Map requestData, HttpServletRequest request) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {	
		if (requestData == null) requestData = request.getParameterMap();
		
		try {
			BeanUtils.populate(object, allowedData(object, requestData));
		} catch (IllegalAccessException e) {
			throw e;
		} catch (InvocationTargetException e) {
			throw e;
		}
	}
 	
	private synchronized Errors validateObject(Object object, HttpServletRequest request) throws Exception {
		Errors errors = null;

		WebDataBinder binder = new WebDataBinder(object);
		binder.registerCustomEditor(ArrayList.class, new CustomCollectionEditor(ArrayList.class));
		
		binder.bind(new MutablePropertyValues(allowedData(object, request.getParameterMap())));

		errors = new BindException(binder.getBindingResult());
		
		if (validationList != null) {
			for (Validator validator : validationList) {
				if (validator.supports(object.getClass())) {
					if (validator instanceof BaseValidator) {
						((BaseValidator)validator).validate(object, errors, request);
					} else {
						validator.validate(object, errors);
					}
				}	
			}
		}
		return errors;
	}
	
	
	protected void populateMultiValueInteger(String fieldName, HashMap requestData) {
		ArrayList values = new ArrayList();
		if (requestData.get(fieldName) != null) {
			for (String s : (String[])requestData.get(fieldName)) {
				values.add(new Integer(s));
			}
		}
		requestData.put(fieldName, values);
	}
	
	protected void populateMultiValue(String fieldName, HashMap requestData) {
		ArrayList values = new ArrayList();
		if (requestData.get(fieldName) != null) {
			for (String s : (String[])requestData.get(fieldName)) {
				values.add(s);
			}
		}
		requestData.put(fieldName, values);
	}

	protected List getValidationErrors(ModelAndView mv) {
		if (mv != null){
			return (List)mv.getModelMap().get("errors");
		}
		return null;
	}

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
					if (requestData.containsKey(field)) allowedData.put(field, requestData.get(field));
				}
				break;
			}
		}
		return allowedData;
	}
	protected String createRedirectBase(HttpServletRequest request, HttpServletResponse response, String returnUrl, String redirectBase, boolean sslEnabled) {
		// Based on the current request connection and the
		// sslEnabled flag modify the return URL
		// appropriately
		if (StringUtils.isNotEmpty(returnUrl)) {
			String[] first = returnUrl.split(":");
			// setting the first segment of the returnUrl to https if
			// request is on https or sslenabled flag is on, else
			// set it to http e.g.for a return
			// url https://mybrowse/insightc/search/... if the current
			// request is initiated on http & sslEnabled flag is
			// also set to false, the return url will be
			// http://mybrowse/insightc/search/...
			first[0] = ((!request.isSecure()) && (!sslEnabled)) ? "http"
					: "https";
			returnUrl = returnUrl.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*") ? StringUtils.join(first, ':') : returnUrl;
		} else if (StringUtils.isNotEmpty(redirectBase)) {
			String[] first = redirectBase.split(":");
			// setting the first segment of the returnUrl to https if
			// request is on https or sslenabled flag is on, else
			// set it to http e.g.for a return
			// url https://mybrowse/insightc/search/... if the current
			// request is initiated on http & sslEnabled flag is
			// also set to false, the return url will be
			// http://mybrowse/insightc/search/...
			first[0] = ((!request.isSecure()) && (!sslEnabled)) ? "http"
					: "https";
			returnUrl = redirectBase.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*") ? StringUtils.join(first, ':') : redirectBase;
		}
		// Jessionid and url management
		URI uri;
		if (sslEnabled) {
			uri = null;
			try {
				uri = new URIBuilder(returnUrl).build();
				returnUrl = uri.toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			if (uri != null && uri.getScheme() != null && !uri.getScheme().equals(request.getScheme())) {
				request.getCookies();
				Cookie cookie = new Cookie("JSESSIONID", request.getSession()
						.getId());
				cookie.setPath(request.getContextPath()); // use the session
															// cookie path
				response.addCookie(cookie);
			}
		}
		return returnUrl;
	}
	
}
