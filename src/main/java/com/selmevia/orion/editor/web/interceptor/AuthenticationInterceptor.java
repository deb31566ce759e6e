/*
 * Before each controller runs, refreshes the session's list of collection ids that the current
 * Shiro subject may view. preHandle hands the request to ssoAuthentication, which reads the
 * subject and the session's authenticated entity. If the subject is authenticated and the entity
 * is a User, it filters the editor's collection cache by permission and writes the result back
 * through SessionManager. The editor set through setInscribe supplies that cache; if it is unset,
 * the resulting exception is caught and logged.
 */
package com.selmevia.orion.editor.web.interceptor;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class AuthenticationInterceptor implements HandlerInterceptor {

	protected boolean systemIntialized = false;

	protected Editor inscribe;
	protected String[] loginRequiredUrls;

	protected Log log = LogFactory.getLog(this.getClass());

	public void setLoginRequiredUrls(String[] loginRequiredUrls) {
		this.loginRequiredUrls = loginRequiredUrls;
	}

	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		// preHandle returns true after this call in every case, so a failure or an unauthenticated
		// subject never blocks the request; it only leaves the session list as it was.
		ssoAuthentication(request);

		return true;

	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView mv) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

	}

	protected void ssoAuthentication(HttpServletRequest request) {
		try {

			// two types of within the subject. Check if there is an authenticated user
			Subject subject = SecurityUtils.getSubject();

			// check if there is an authenticated entity
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

			log.debug("(authenticable instanceof User) =  " + (authenticable instanceof User));

			// check if the subject is already been authenticated
			if (subject.isAuthenticated()) {
				boolean isDiff = false;

				if (authenticable instanceof User) {
					User u = (User) authenticable;

					// acquire collections that are within context
					List<Collection> collectionList = inscribe.getCollectionCache();
					// A null or empty cache leaves the previous session list in place rather than
					// clearing it.
					if (collectionList != null && !collectionList.isEmpty()) {
						List<String> collectionIdsInContext = new ArrayList<String>();
						for (Collection coll : collectionList) {
							// Each id is checked as a permission string; for example, with cached
							// collections A and B and only "view:media:A" granted, the session
							// receives ["A"].
							if (SecurityUtils.getSubject().isPermitted("view:media:" + coll.getCollectionIdString()))
								collectionIdsInContext.add(coll.getCollectionIdString());
						}
						// When nothing is permitted, the session list is replaced with an empty one.
						SessionManager.setCollectionIdsInContext(request, collectionIdsInContext);
					}
				}
			}

		} catch (UnknownAccountException ex) {
			log.debug(ex.getMessage());
		} catch (IncorrectCredentialsException ex) {
			ex.printStackTrace();
			log.debug(ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			log.debug(ex.getMessage());
		}

	}

}
