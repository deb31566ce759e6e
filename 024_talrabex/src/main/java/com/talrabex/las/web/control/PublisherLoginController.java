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
		LASLogin login = new LASLogin(request.getParameter("username"), request.getParameter("password"));
		login.setUserServerAddress(userServerAddress);
		login.setUserAddress(request.getRemoteAddr());
		CollectionAccess cAccess = new CollectionAccess();
		cAccess.setInsightUsername(login.getUserName());
		cAccess.setInsightPassword(login.getPassword());
		cAccess.setUserServerAddress(userServerAddress);
		try {
			cAccess.authenticateUser();
			login.setCollectionAccess(cAccess);
			request.getSession(true).setAttribute(PublisherMediaController.PUBLISHER_LOGIN, login);
		} catch (Exception e) {
			logger.info("handleRequest(..): " + login.getUserName() + " not signed in: " + e.getMessage());
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return null;
	}

	public void setUserServerAddress(String address) {
		this.userServerAddress = address;
	}
}
