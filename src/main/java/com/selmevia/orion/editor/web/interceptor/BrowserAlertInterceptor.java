package com.selmevia.orion.editor.web.interceptor;

import com.selmevia.orion.editor.web.SessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

// Tells the view whether the browser compatibility warning has already been shown

public class BrowserAlertInterceptor implements HandlerInterceptor {

	/**
	 * Never blocks; this interceptor only acts after the handler.
	 */
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		return true;
	}

	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

		// add to model attributes the flag indicating that the browser has been warned.
		// for the login view, we shouldn't warn the user.
		// redirects and oauth views are skipped as well

		if (modelAndView != null && !StringUtils.equalsIgnoreCase(modelAndView.getViewName(), "login")
				&& !StringUtils.startsWith(modelAndView.getViewName(), "redirect:") && !StringUtils.startsWith(modelAndView.getViewName(), "oauth/")) {

			// remember in the session that the warning has been shown
			boolean isWarned = SessionManager.getIsBrowserCompatibilityWarned(request);
			// The flag is read before it is set, so the view receives the state left by earlier
			// requests.
			modelAndView.addObject("bcw", isWarned);
			// Only views that passed the filter set the flag, so login, redirect and oauth
			// responses never mark the warning as shown.
			SessionManager.setIsBrowserCompatibilityWarned(request, true);

		}

	}

	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
	}

}
