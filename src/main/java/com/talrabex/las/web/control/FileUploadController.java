/*
 * Handles an upload request by first checking that the caller has a valid session with
 * user-management permission, then passing the request to the upload service, and finally
 * rendering a completion page. validate authenticates the sessionId parameter against the caller's
 * remote address and stores the resulting login in the HTTP session. If that fails, it falls back
 * to a login already kept there. The upload service is driven in the fixed order init,
 * write(request), finalize, and a failure at any stage sets an HTTP status and is rethrown as a
 * ServletException.
 */
package com.talrabex.las.web.control;

import com.talrabex.las.LASException;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.FileUploadService;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.InsightReader;
import com.talrabex.las.util.io.InsightWriter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class FileUploadController implements Controller {

	protected final Log logger = LogFactory.getLog(getClass());

	protected InsightReader zipStreamReader = null;

	protected InsightWriter dirFileWriter = null;

	protected FileUploadService fileUploadService = null;

	protected AuthenticationService authenticationService = null;


	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException, IOException {

		// Captured before any work, so the completion page shows when the request arrived rather
		// than when the upload ended.
		String now = (new Date()).toString();

		// Validate session
		try {

			validate(request);
		}
		catch(Exception e) {

			// Authentication or permission failures map to 401, and the upload is never started;
			// the exception is wrapped so the servlet container sees it.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			e.printStackTrace();
			throw new ServletException(e);
		}

		try {

			// init must run before write, which is handed the request; a failure in either gives
			// 500.
			fileUploadService.init();
			fileUploadService.write(request);
		}
		catch(Exception e) {

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
			throw new ServletException(e);
		}

		try {

			// Runs in its own try so that a failure while finishing is also reported as 500, but
			// only after write has succeeded.
			fileUploadService.finalize();
		}
		catch(Exception e) {

			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
			throw new ServletException(e);
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("now", now);

		// The view receives one model entry, "map", holding only the "now" timestamp string.
		return new ModelAndView("file-upload-complete", "map", map);
	}

	protected void validate(HttpServletRequest request) throws LASException {

		String sessionId = request.getParameter("sessionId");

		logger.debug("sessionId " + sessionId);

		Login login = null;

		try {

			// A fresh validation replaces the session's login, and the session is created if
			// needed so that later requests can fall back to it.
			login = authenticationService.
			validate(sessionId, request.getRemoteAddr());
			request.getSession(true).setAttribute("login", login);
		}
		catch(LASException e) {

			// If the sessionId no longer validates, an earlier login stored in the session is
			// accepted instead; when there is none, the original error propagates.
			Object obj = request.getSession().getAttribute("login");
			if (obj == null) {

				throw e;
			}
			login = (Login) obj;
		}

		boolean userCanManageUsers = false;

		if (login != null) {

			CollectionAccess cAccess =  login.getCollectionAccess();

			userCanManageUsers = cAccess.userCanManageUsers();
		}
		else {

			ExceptionUtil.throwLASException("error.invalid-login");
		}

		// Only users whose collection access allows managing users may upload; a null login is
		// reported first, with the invalid-login key.
		if (!userCanManageUsers) {

			ExceptionUtil.throwLASException(
					"error.need-user-account-manage-permission");
		}

		logger.debug("validate(..): the user can manage users = " + userCanManageUsers);
	}


	public FileUploadService getFileUploadService() {

		return this.fileUploadService;
	}

	public void setFileUploadService(FileUploadService theFileUploadService) {

		this.fileUploadService = theFileUploadService;
	}

	public AuthenticationService getAuthenticationService() {

		return this.authenticationService;
	}

	public void setAuthenticationService(AuthenticationService service) {

		this.authenticationService = service;
	}
}
