/*
 * Reads a media group id and password and a presentation id and password from the request
 * parameters before each handler. It checks each pair against the facade and saves valid passwords
 * in the session, keyed by id. A wrong password does not block the request. It only sets an
 * errorMessage request attribute for the view. preHandle always returns true, so the handler runs
 * either way, and the password required interceptors later read the saved passwords from the
 * session.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Checks media group and presentation passwords sent with a request and stores the valid ones in the session.
 */
@Component
public class PasswordInterceptor implements HandlerInterceptor {

	@Autowired
	protected InsightFacade insight;

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		setMediaGroupPassword(request);
		setPresentationPassword(request);

		return true;
	}

	/**
	 * Nothing happens unless the id is positive and a non-empty password was sent, so the default
	 * of -1 and empty fields store nothing.
	 */
	private void setMediaGroupPassword(HttpServletRequest request) {
		int mgId = ParameterManager.getMediaGroupId(request, -1);

		if (mgId > 0) {
			String mgPassword = ParameterManager.getMediaGroupPassword(request);

			if (StringUtils.isNotEmpty(mgPassword)) {
				// The lookup is the check itself: a non-null group means this password opens the
				// group for the session user.
				MediaGroup mg = insight.getMediaGroup(mgId, SessionManager.getUser(request), mgPassword);

				if (mg != null) {
					SessionManager.storeMediaGroupPassword(request, mgId, mgPassword);

				} else {
					// If both passwords fail, the presentation message set later in preHandle
					// replaces this one, because both use the same attribute name.
					request.setAttribute("errorMessage", WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_INVALID_PASSWORD, request));
				}
			}
		}
	}

	/**
	 * Follows the group case, but the facade takes the user first, then the id, then the password.
	 */
	private void setPresentationPassword(HttpServletRequest request) {
		int pId = ParameterManager.getPresentationId(request, -1);

		if (pId > 0) {
			String pPassword = ParameterManager.getPresentationPassword(request);

			if (StringUtils.isNotEmpty(pPassword)) {
				Presentation pres = insight.getPresentation(SessionManager.getUser(request), pId, pPassword);

				if (pres != null) {
					SessionManager.storePresentationPassword(request, pId, pPassword);

				} else {
					request.setAttribute("errorMessage", WebMessageManager.getMessage(MessageManager.MessageKeys.PRESENTATION_INVALID_PASSWORD, request));
				}
			}
		}
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
	}
}
