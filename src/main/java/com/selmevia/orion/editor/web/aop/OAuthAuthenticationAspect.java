/*
 * Runs before each ApiController method whose first two arguments are a request and a response,
 * and turns a signed OAuth request into session state. It parses the OAuth message, builds an
 * accessor through the provider with the token lifetime, and validates the message against that
 * accessor. The first path segment containing "~" is taken as the collection id, which must be
 * among the collection ids granted by the token unless the path ends with "/ping". On success the
 * accessor, the user named by the token and the granted collection ids go into the session; any
 * failure instead records an error message in the session, and the controller method still runs.
 */
package com.selmevia.orion.editor.web.aop;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.oauth.LunaOAuthProvider;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;
import net.oauth.server.OAuthServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;

@Aspect
public class OAuthAuthenticationAspect implements Ordered {

	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Returned by getOrder so Spring can rank this advice against the other aspects; lower values
	 * take precedence.
	 */
	protected int order = 0;
	/**
	 * Default token lifetime of 24 * 60 = 1440 minutes, passed to the provider each time an
	 * accessor is built.
	 */
	protected long tokenExpireInMinutes = 24 * 60L;

	private LunaOAuthProvider	lunaOAuthProvider	= null;
	private UserService 		userService			= null;


	@Before(value = "com.selmevia.orion.editor.web.aop.OAuthPointcutsAspect.inControlHandleLayer()")
	public void oAuthAuthenticationHandle(JoinPoint jp) throws Exception {
		// Join points whose first two arguments are not a request and a response are left
		// untouched.
		if (jp.getArgs() == null || jp.getArgs().length < 2
				|| !(jp.getArgs()[0] instanceof HttpServletRequest)
				|| !(jp.getArgs()[1] instanceof HttpServletResponse)) {
			return;
		}
		HttpServletRequest request = (HttpServletRequest) jp.getArgs()[0];
		HttpServletResponse response = (HttpServletResponse) jp.getArgs()[1];

		// Every exception from parsing, validation, the collection check or the user lookup is
		// handled by the catch below.
		try {
			// Parse and validate OAuth request.
			OAuthMessage requestMessage = OAuthServlet.getMessage(request, null);

			// Construct OAuth Accessor
			OAuthAccessor accessor = lunaOAuthProvider.getAccessor(requestMessage,Long.valueOf(tokenExpireInMinutes));

			// Validate OAuth Message and Accessor.
			lunaOAuthProvider.VALIDATOR.validateMessage(requestMessage, accessor);

			SessionManager.setOAuthAccessor(request, accessor);

			// Check collections through access token
			@SuppressWarnings("unchecked")
			List<String> authorizedCollectionIds = (List<String>) accessor.getProperty("collections");

			// Get collection from resource URL
			String path 	= request.getPathInfo();
			// For "/items/inst~coll~7/list" the parts are "", "items", "inst~coll~7" and "list",
			// so cid becomes "inst~coll~7"; with no "~" segment cid stays null.
			String[] part	= path.split("/");
			String cid 		= null;
			for (int i=0; i < part.length; i++) {
				if (part[i].contains("~")) {
					cid = part[i];
					break;
				}
			}

			// the ping resource does not have a collection so it is allowed through
			if (!path.endsWith("/ping") && !authorizedCollectionIds.contains(cid)) {
				// Thrown only to reach the catch below, which turns it into the session error
				// flag.
				throw new Exception("Resource owner not authorized to access this collection!");
			}

			// The username property comes from the accessor built for this token.
			User user = userService.getUser((String)accessor.getProperty("username"));

			SessionManager.setAuthenticatedEntity(request, user);
			SessionManager.setCollectionIdsInContext(request, authorizedCollectionIds);

		}
		catch (Exception e) {
			// Invalid request - Unauthorized; flag the error in the session
			SessionManager.setOAuthError(request, "Authorization failed!");
		}
	}


	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Autowired
	public void setLunaOAuthProvider(LunaOAuthProvider lunaOAuthProvider) {
		this.lunaOAuthProvider = lunaOAuthProvider;
	}

	@Autowired
	public void setUserService(UserService userService) {
		this.userService = userService;
	}


	public long getTokenExpireInMinutes() {
		return tokenExpireInMinutes;
	}

	public void setTokenExpireInMinutes(long tokenExpireInMinutes) {
		this.tokenExpireInMinutes = tokenExpireInMinutes;
	}

}
