/*
 * Runs an access check after each handler. Unless the check is disabled or the path info starts
 * with a bypass path, it takes the session's authenticated entity, and when that entity's
 * credentials are fully restricted it asks InsightWebUtils.handleAccessVerification what to do. A
 * redirect view that comes back is turned into a server-side forward to the same path, with the
 * context path removed. preHandle always lets the request through, so the handler runs before any
 * of this.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Interceptor to enable ReCaptchas on all requests (if enabled).
 * 
 * 
 */
@Component
public class ReCaptchaInterceptor implements HandlerInterceptor {
	protected InsightFacade insight;

	/**
	 * Starts true and changes only through setEnabled.
	 */
	protected boolean enabled = true;

	/**
	 * Null until set, which means no path is bypassed.
	 */
	protected String[] recaptchaBypassPaths;

	protected Log log = LogFactory.getLog(this.getClass());

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView mv) throws Exception {
		handleRecaptcha(request, response);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

	}

	protected void handleRecaptcha(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if (!enabled) {
			return;
		}

		// Null path info is treated as "/", so a bypass entry of "/" matches every request.
		String path = (request.getPathInfo() != null) ? request.getPathInfo() : "/";

		// Check for bypass conditions
		if (recaptchaBypassPaths != null) {
			for (String url : recaptchaBypassPaths) {
				// startsWith already covers equality, so any entry that is a prefix of the path
				// bypasses the check, e.g. /public bypasses /public/x and also /publicity.
				if (path.equals(url) || path.startsWith(url)) {
					log.debug("Bypassing reCaptcha for allowed URL: " + path);
					return;
				}
			}
		}

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

		// The login URL is built before the restriction test, from the servlet path plus the
		// LOGIN_URL message.
		String loginUrl = request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);

		// Only a session entity with fully restricted credentials goes on to verification.
		// Requests without an entity, or with unrestricted credentials, return without any action.
		if (authenticable != null && authenticable.getCredentials().isFullyRestricted()) {
			ModelAndView modelAndView = InsightWebUtils.handleAccessVerification(request, authenticable, insight, "loginView", log);

			if (modelAndView != null) {
				if (modelAndView.getView() instanceof RedirectView) {
					RedirectView redirectView = (RedirectView) modelAndView.getView();
					String redirectUrl = redirectView.getUrl();
					String prefix = request.getContextPath();

					// Redirect URLs carry the context path, while dispatcher paths are relative to
					// the context, e.g. /ctx/login under context /ctx becomes /login.
					if (redirectUrl.startsWith(prefix)) {
						redirectUrl = StringUtils.removeStart(redirectUrl, prefix);
					}

					// Uses a forward, not a redirect, so the browser URL stays the same and this
					// same request is served by the target.
					request.getRequestDispatcher(redirectUrl).forward(request, response);
				} else if (modelAndView.getView() instanceof ModelAndView) {
					request.getRequestDispatcher(loginUrl).forward(request, response);
				}
			}
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setRecaptchaBypassPaths(String[] recaptchaBypassPaths) {
		this.recaptchaBypassPaths = recaptchaBypassPaths;
	}
}
