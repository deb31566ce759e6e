package com.talrabex.las.web.control;

import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.LASLogin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * The sign-in of the publisher's clients (PublisherLogin: POST username, password): the user of the
 * Insight user server is kept in the HTTP session for the publisher's media calls; 200 when signed
 * in, 401 otherwise.
 */
public class PublisherLoginController implements Controller {

	protected final Log logger = LogFactory.getLog(getClass());

	protected String userServerAddress = null;

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			signIn(request, request.getParameter("username"), request.getParameter("password"), userServerAddress);
		} catch (Exception e) {
			logger.info("handleRequest(..): " + request.getParameter("username") + " not signed in: " + e.getMessage());
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return null;
	}

	/**
	 * Signs the user in on the user server and keeps the login in the HTTP session; throws when the
	 * user server refuses.
	 */
	static void signIn(HttpServletRequest request, String username, String password, String userServerAddress)
			throws Exception {
		LASLogin login = new LASLogin(username, password);
		login.setUserServerAddress(userServerAddress);
		login.setUserAddress(request.getRemoteAddr());
		CollectionAccess cAccess = new CollectionAccess();
		cAccess.setInsightUsername(login.getUserName());
		cAccess.setInsightPassword(login.getPassword());
		cAccess.setUserServerAddress(userServerAddress);
		cAccess.authenticateUser();
		login.setCollectionAccess(cAccess);
		request.getSession(true).setAttribute(PublisherMediaController.PUBLISHER_LOGIN, login);
	}

	public void setUserServerAddress(String address) {
		this.userServerAddress = address;
	}
}
