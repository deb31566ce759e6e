/*
 * Guards shared link view paths. When the path info starts with a configured prefix and the
 * request names collections in context, it checks that every named id is among the collections
 * held in the session, and it forwards to the login page if any is missing. The return URL saved
 * for that page includes the query string. Requests off these paths, or without the collections
 * parameter, pass unchanged.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class SharedLinkPasswordRequiredInterceptor implements HandlerInterceptor {

	/**
	 * The defaults have no trailing slash, so any path that begins with those characters matches,
	 * e.g. /view/group/5.
	 */
	@Value("${sharedLinkPasswordRequiredInterceptor.passwordRequiredUrls:/view/all,/view/group}")
	protected String[] passwordRequiredUrls;

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		return authenticatePassword(request, response);
	}

	/**
	 * Splits the comma separated ids into a list, removes the id of each collection found in the
	 * session, and returns true only when no listed entry is left. Any exception while splitting
	 * or reading the session list gives false, which sends the request to the login page.
	 */
	private boolean hasCollectionIncontext(HttpServletRequest request, String cic) {
		boolean hasCollections = false;
		List<String> lc = new ArrayList<>();
		try {
			String[] collectionsInContext = cic.split(",");
			for (String csic : collectionsInContext) {
				lc.add(csic);
			}
			List<MediaCollection> collections = SessionManager.getCollectionsInContext(request);
			for (MediaCollection c : collections) {
				lc.remove(c.getId());
			}
			if (lc.size() == 0) {
				hasCollections = true;
			}
		} catch (Exception ex) {

		}
		return hasCollections;
	}

	private boolean authenticatePassword(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String theUrl = "/";

		if (request.getPathInfo() != null) {
			theUrl = request.getPathInfo().toString();
		}
		String cic = null;
		if (ParsingUtils.startsWithIgnoreCaseTrim(theUrl, passwordRequiredUrls)) {

			// A null parameter skips the check, and the request passes at the final return.
			cic = ParameterManager.getCollectionsInContext(request);
			if (cic != null) {
				// check if the collections are present in the user's session
				if (!hasCollectionIncontext(request, cic)) {
					// The query string is appended, so the return URL keeps the request
					// parameters, including the collection list.
					request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(),
							InsightWebUtils.getRequestUrl(request) + "?" + request.getQueryString());
					// The target is the servlet path plus the LOGIN_URL message, not a separate
					// password page.
					String passwordRequiredUrl = request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
					request.getRequestDispatcher(passwordRequiredUrl).forward(request, response);
					// Returning false stops the handler once the forward has answered.
					return false;
				} else {
					return true;
				}
			}
		} else {
			return true;
		}
		return true;
	}

	public void setPasswordRequiredUrls(String[] passwordRequiredUrls) {
		this.passwordRequiredUrls = passwordRequiredUrls;
	}

	public String[] getPasswordRequiredUrls() {
		return passwordRequiredUrls;
	}

}
