/*
 * Establishes who the requester is on each request, and forwards to the login page when a page
 * needs a logged-in user or the session has no collections. preHandle first refreshes an already
 * authenticated Shiro subject against the facade. If the session holds no entity, it then
 * authenticates by client IP range. After that it checks the configured login-only paths, and
 * finally checks that some media collection is available. Identity state lives in the HTTP
 * session, through SessionManager, and in the Shiro subject. The instance itself keeps only a flag
 * that makes the static resource path be written once.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Manages the users session.
 */
@Component
public class AuthenicationInterceptor implements HandlerInterceptor {
	/**
	 * Set after the first IP-range lookup, so the staticResourcePath system property is written
	 * only once per interceptor instance.
	 */
	protected boolean systemIntialized = false;
	@Autowired
	protected InsightFacade insight;

	/**
	 * Each entry is matched as a substring of the request's path info, not as a prefix. Setting
	 * the property replaces the whole list.
	 */
	@Value("${authenticationInterceptor.loginRequiredUrls:/user/,/presentations/create,/myMedia/,/view/myMedia,/token}")
	protected String[] loginRequiredUrls;
	protected Log log = LogFactory.getLog(this.getClass());

	public void setLoginRequiredUrls(String[] loginRequiredUrls) {
		this.loginRequiredUrls = loginRequiredUrls;
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * The single sign-on refresh runs before the IP check, so an already logged-in user is seen as
	 * a User and is not sent to login. A false return stops the handler after login() has
	 * forwarded, from the IP check or from hasCollections.
	 */
	public boolean preHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler) throws Exception {
		SessionManager.setApplicationContext(request);
		ssoAuthentication(request);

		if (log.isDebugEnabled()) {
			printHeaders(request);
		}
		if (!authenticateByIp(request, response)) {
			return false;
		}
		hasCollections(request, response);
		// The handler runs unless a forward inside hasCollections has already committed the
		// response.
		return !response.isCommitted();
	}

	public void postHandle(HttpServletRequest request,
			HttpServletResponse response, Object handler, ModelAndView mv)
			throws Exception {

		// The login checks run in preHandle, before the handler.
		SessionManager.setApplicationContext(request);

	}

	public void afterCompletion(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex)
			throws Exception {
	}

	protected void ssoAuthentication(HttpServletRequest request) {
		try {
			Subject subject = SecurityUtils.getSubject();
			Authenticable authenticable = SessionManager
					.getAuthenticatedEntity(request);
			// An IP-range entity records its credentials id in the Shiro session under
			// IPRANGE_DEFAULT_CREDENTIAL_ID, whether or not the subject is authenticated.
			if (authenticable instanceof IpRange) {
				// store IPRANGE_DEFAULT_CREDENTIAL_ID in the session
				Session s = subject.getSession();
				IpRange ip = (IpRange) authenticable;
				s.setAttribute("IPRANGE_DEFAULT_CREDENTIAL_ID",
						ip.getCredentialsId());
			}

			log.debug("(authenticable instanceof User) =  "
					+ (authenticable instanceof User));
			log.debug("subject.isAuthenticated()? " + subject.isAuthenticated());

			if (subject.isAuthenticated()) {
				/*
				 * check if the authorized collection chosen has removed from the
				 * subject
				 */
				boolean isDiff = false;
				if (authenticable instanceof User) {
					User u = (User) authenticable;
					// Loads the user again by username so the cached User's authorized collection
					// ids can be compared with the current ones.
					User latestUserObj = insight
							.getUser(u.getUsername());
					List<String> authorizedIds = u.getCredentials()
							.getAuthorizedCollectionIds();
					List<String> currentAuthorizedIds = latestUserObj
							.getCredentials().getAuthorizedCollectionIds();
					// subtract is applied in both directions so that both additions and removals
					// count. For example, cached [a, b] and current [a] leave [b] from the first
					// subtraction, so isDiff becomes true. Identical lists leave both results
					// empty.
					if ((ListUtils.subtract(authorizedIds,
							currentAuthorizedIds).size() != 0
							|| 
							(ListUtils.subtract(
									currentAuthorizedIds, authorizedIds).size() != 0)))
										isDiff = true;					
				}

				// When nothing changed, the cached User stays in the session and only its
				// collections are replaced by fresh loads by id. A null collection list is left as
				// it is.
				if ((authenticable instanceof User) && !isDiff) {
					// refresh the user's media collections
					if (authenticable instanceof User) {
						User user = (User) authenticable;
						List<MediaCollection> oldList = user
								.getMediaCollections();
						ArrayList<MediaCollection> newList = new ArrayList<MediaCollection>();
						if (oldList != null) {
							for (MediaCollection mc : oldList) {
								newList.add(insight
										.getMediaCollection(mc.getId()));
							}
							user.setMediaCollections(newList);
						}
					}
				} else {
					// reload the authenticated entity and log it in again
					LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils
							.getSecurityManager();
					IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(
							subject.getPrincipal().toString(),
							request.getRemoteAddr());

					CredentialsAuthenticationInfo authc = manager
							.getCredentialsAuthenticationInfo(token);
					authenticable = authc.getAauthenticable();

					log.debug("authenticable user = "
							+ (authenticable instanceof User));
					if (authenticable instanceof User) {
						User user = (User) authenticable;
						if (user != null) {
							MediaGroup mg = insight.getMediaGroup(
									user.getDefaultGroupId(), user);
							List<MediaGroup> mgs = insight.getMediaGroups(user);
							SessionManager.postLogin(request, user, mg, mgs);
						}
					}
				}
			} // end if user is authenticated
		} catch (UnknownAccountException ex) {// unable to find user
			// An unknown account is only logged, and the session and subject are left unchanged.
			log.debug(ex.getMessage());
		} catch (IncorrectCredentialsException ex) {
			ex.printStackTrace();
			log.debug(ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			log.debug(ex.getMessage());
			// the refresh failed, so drop the session's entity, rights and collections
			HttpSession httpSession = request.getSession(false);
			if (httpSession != null) {
				httpSession.invalidate();
			}
			// Logging out the Shiro subject as well means the next request starts unauthenticated
			// on both the servlet side and the Shiro side.
			SecurityUtils.getSubject().logout();
		}
	}

	protected void authenticateIpRange(HttpServletRequest request) {
		log.debug("authenticated entity = "
				+ SessionManager.getAuthenticatedEntity(request));
		log.debug("new session = " + request.getSession().isNew());

		// Looks up the IP range only when the session has no entity or is new, so a User already
		// in an existing session is not replaced, nor one signed in (by token or header) in the
		// request that opened the session. A null lookup leaves the session unauthenticated.
		if (SessionManager.getAuthenticatedEntity(request) == null
				|| (request.getSession().isNew() && !(SessionManager.getAuthenticatedEntity(request) instanceof User))) {
			// The static resource path is the servlet context's real path for "/", taken from the
			// first request that reaches an IP lookup.
			if (!systemIntialized) {
				System.setProperty("staticResourcePath", request.getSession()
						.getServletContext().getRealPath("/"));
				systemIntialized = true;
			}
			IpRange ipRange = (IpRange) insight.authenticate(request
					.getRemoteAddr());
			if (ipRange != null) {
				SessionManager.setAuthenticatedEntity(request, ipRange);
			}
		}
	}

	protected boolean authenticateByIp(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String currentUrl;

		// IP authentication runs first so that the User check below sees any IP-range entity it
		// just stored.
		authenticateIpRange(request);
		SessionManager.getCollectionsInContext(request);
		/* redirect to login if this is an authenticated url */
		if (loginRequiredUrls != null
				&& !(SessionManager.getAuthenticatedEntity(request) instanceof User)) {
			// A null path info is treated as "/", which contains none of the default entries.
			// Example: "/presentations/create/42" contains "/presentations/create", so a visitor
			// without a User is forwarded to login and false is returned.
			currentUrl = "/";
			if (request.getPathInfo() != null) {
				currentUrl = request.getPathInfo().toString();
			}

			for (String url : loginRequiredUrls) {
				if (currentUrl.contains(url)) {
					log.debug("login = " + url);
					login(request, response);
					return false;
				}
			}
		}
		return true;
	}

	protected boolean hasCollections(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String currentUrl = "/";
		if (request.getPathInfo() != null) {
			currentUrl = request.getPathInfo().toString();
		}
		
		log.warn("currentUrl: "+currentUrl);

		/* redirect to login if authenticated and no authorized collections */
		if (!(currentUrl.contains("/login") || currentUrl.contains("/register"))) {
			// This is reached only outside paths containing /login or /register. That exemption
			// keeps the forward below from looping on the login page itself.
			Authenticable authenticable = SessionManager
					.getAuthenticatedEntity(request);
			List<MediaCollection> mcs = SessionManager
					.getCollectionsInContext(request);
			// An empty collection list always returns false. Only a non-User entity, such as an IP
			// range, is forwarded to login, and only when the running class is exactly this one
			// and not a subclass. A User, or no entity at all, gets false with no forward, and
			// preHandle then still lets the handler run.
			if (mcs.size() == 0) {
				if (authenticable != null && this.getClass().equals(AuthenicationInterceptor.class)
						&& !(authenticable instanceof User)) {
					login(request, response);
				}
				return false;
			}
		}
		return true;
	}

	protected void login(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The current URL is stored under the returnUrl parameter name before forwarding, so the
		// login page can send the user back.
		request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(),
				InsightWebUtils.getRequestUrl(request));
		// The login path comes from the LOGIN_URL message and is prefixed with the servlet path so
		// the dispatcher resolves it within this servlet.
		String loginUrl = request.getServletPath()
				+ WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
		log.debug("login(..) loginUrl = " + loginUrl);
		request.getRequestDispatcher(loginUrl).forward(request, response);
	}

	/**
	 * Writes every header and request attribute at warn level. preHandle calls it only when debug
	 * logging is enabled.
	 */
	private void printHeaders(HttpServletRequest request) {
		Enumeration headers = request.getHeaderNames();
		while (headers.hasMoreElements()) {
			String header = (String) headers.nextElement();
			log.warn("auth HEADER: " + header + " - "
					+ request.getHeader(header));
		}
		Enumeration attrs = request.getAttributeNames();
		while (attrs.hasMoreElements()) {
			String attr = (String) attrs.nextElement();
			log.warn("auth ATTRIBUTE: " + attr + " - "
					+ request.getAttribute(attr));
		}
	}
}
