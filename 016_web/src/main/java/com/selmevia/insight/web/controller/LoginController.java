/*
 * Runs the web login flow and the account entry points around it. Each login handler first checks
 * for a submitted username. Without one it returns the login form; with one it authenticates
 * through Shiro, loads the user's media groups into the session and chooses where to send the
 * browser. Failed attempts are counted per username through the facade, and once the count reaches
 * the configured limit a reCAPTCHA answer is checked before authentication. Return URLs and
 * origins are checked against the request's own host and against the trusted list built in
 * setTrustedReturnUrls. handleGetToken issues a signed JWT for a principal that is already
 * authenticated.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.SimpleJsonView;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;

public class LoginController extends BaseController {

	protected String loginView;	

	protected String loginSuccessView;

	protected String loginFailureView;

	protected String logoutView;
	
	protected String sendAccessTokenView;
	
	protected String loginCallbackView;

	protected String forgotPasswordView;

	protected String forgotPasswordSuccessView;

	protected String forgotPasswordFailureView;
	
	/**
	 * View shown after a successful clone-group login; unlike the other view names it has a
	 * default, so the clone flow works without the setter.
	 */
	protected String editMediaGroupView = "editMediaGroupView";

	/**
	 * A return URL matching one of these paths is not used as the post-login redirect, so a
	 * successful login does not land back on logout, login or forgot-password. successfulLoginView
	 * tests them with containsIgnoreCaseTrim, while the clone flow uses endsWithIgnoreCaseTrim.
	 */
	protected String[] skipLoginRedirectUrls = { "/logout",
	                                              "/login",
	                                              "/forgotPassword" };

	/**
	 * Spring treats a view name with this prefix as a redirect to the rest of the string.
	 */
	protected String REDIRECT = "redirect:";
	
	/**
	 * 86400 seconds; the default token lifetime.
	 */
	private static final int DAY_IN_SECONDS = 24 * 60 * 60;
	
	/**
	 * In the trusted-URL text, a line starting with this character is skipped as a comment.
	 */
	private static final String COMMENT_POUND = "#";

	/**
	 * Base64 text of the HMAC key used to sign tokens. When blank, handleGetToken makes a new
	 * random key on each call.
	 */
	protected String base64EncodedSecret = "";
	
	protected String trustedReturnUrls = "";
	
	/**
	 * Parsed form of trustedReturnUrls, filled only by setTrustedReturnUrls. Entries are appended,
	 * so calling the setter again adds to the list rather than replacing it.
	 */
	private List<String> trustedReturnUrlList = new ArrayList<String>();

	/**
	 * Used both as the JWT expiration offset and as the expiresIn value returned to the client.
	 */
	protected int tokenExpiresInSeconds = DAY_IN_SECONDS;

	protected InsightFacade insight;

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Null from the blank-form check means a username was submitted, so the method goes on to the
	 * captcha check and then authentication. A non-null result is returned as the login page.
	 */
	public ModelAndView handleLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		ModelAndView mv = handleLoginBlankLoginForm(request, response);
		
		// When SSL is on but the form was served over plain HTTP, the model gets an HTTPS version
		// of the login URL, built from the servlet context plus the configured login path, for the
		// form to post to.
		if (mv != null && SessionManager.getAppConfig(request).isSslEnabled() && !request.isSecure()) {
			String loginUrl = ParameterManager.getWebAppServletContext(request)
					+ WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
			loginUrl = UrlUtils.forceHttps(loginUrl);
			mv.addObject("secureLoginUrl", loginUrl);
		}
		if (mv != null) {
			return mv;
		}

		// The captcha gate applies only when both reCAPTCHA keys are configured. With either key
		// empty, logins are never challenged, however many failures are recorded.
		ApplicationConfiguration acp = insight.getApplicationConfiguration();
		String recaptchaPublicKey = acp.getRecaptchaPublicKey();
		String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
		int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();
		try {
			if (StringUtils.isNotEmpty(recaptchaPublicKey)
			        && StringUtils.isNotEmpty(recaptchaPrivateKey)) {

				// check the number of failed attempts
				FailedLoginAttempt fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
				// A missing record counts as zero failures. With an allowed count of 3, the
				// attempt after the third failure (3 >= 3) must carry a valid captcha; an allowed
				// count of 0 challenges every attempt.
				int numberOfFailedAttempt = (fla == null) ? 0 : fla.getNumberOfFailedAttempt();
				if (numberOfFailedAttempt >= numberOfFailedAttemptsAllowed) {

					String remoteAddr = request.getRemoteAddr();
					ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
					reCaptcha.setPrivateKey(recaptchaPrivateKey);

					String challenge = request.getParameter("recaptcha_challenge_field");
					String uresponse = request.getParameter("recaptcha_response_field");
					// The challenge and answer are checked together with the client address. A
					// wrong answer throws the same exception as a bad password, so it is recorded
					// as another failure below.
					ReCaptchaResponse reCaptchaResponse = reCaptcha.checkAnswer(remoteAddr, challenge, uresponse);
					if (!reCaptchaResponse.isValid()) {
						throw new AuthenticationFailureException("Invalid Login");
					}
				}
			}
			// The counter is removed only after authentication succeeds, and before the success
			// view is built, so any exception from authentication leaves the count in place.
			handleLoginAuthentication(request, response);
			insight.removeFailedLoginAttempt(ParameterManager.getUsername(request));
			return successfulLoginView(request, response);
		} catch (AuthenticationFailureException afe) {
			// Authentication failures pass the response, so the failure handler can set 401 and
			// answer AJAX callers with JSON.
			return handleLoginFailure(request, response);
		} catch (Exception e) {
			log.error("handleLogin(): " + e);
			e.printStackTrace();
			// Other errors use the overload without a response, so they get the failure view with
			// no 401 status and no JSON body.
			return handleLoginFailure(request);
		}

	}

	@SuppressWarnings("unchecked")
	protected ModelAndView successfulLoginView(HttpServletRequest request, HttpServletResponse response) {
		// ajax requests get the session info as json with a 200 status code
		boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
		if (ajax && response != null) {
			Subject subject = SecurityUtils.getSubject();
			Map<String, Object> toReturn = new HashMap<String, Object>();
			Map<String, Object> session = new HashMap<String, Object>();
			WebApplicationContext wac = RequestContextUtils.getWebApplicationContext(request);
			MessageSource ms = (MessageSource) wac.getBean("messageSource");
			// The institution name is looked up with no arguments and a null locale, and is added
			// only when the lookup returns a value.
			String institutionName = ms.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);
			if(institutionName != null) {
				toReturn.put("institutionName", institutionName);
			}
			if(subject != null) {
				session.put("loggedIn", subject.isAuthenticated());
				if(subject.isAuthenticated()) {
					session.put("username", subject.getPrincipal());
				}
			}
			// Relies on the session already holding an authenticated entity at this point. A null
			// here would throw, since it is dereferenced without a check.
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			List<MediaCollection> mcs = authenticable.getMediaCollections();
			if(mcs != null) {
				List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>();
				for(MediaCollection mc : mcs) {
					Map<String, Object> col = new HashMap<String, Object>();
					// Each collection becomes its own one-entry map keyed by id, so the JSON reads
					// like [{"12":"Maps"},{"15":"Photos"}] rather than one combined object.
					col.put(mc.getId(), mc.getCollectionName());
					cols.add(col);
				}
				session.put("availableCollections", cols);
			}
			toReturn.put("session", session);
			response.setStatus(200);
			SimpleJsonView view = new SimpleJsonView();
			view.renderJson(toReturn, request, response);
			return null;
		}
		
		//success return url
		String redirectBase = ParameterManager.getWebAppServletContext(request);
		// getReturnUrl has already turned a disallowed or badly formed return URL into an empty
		// string.
		String returnUrl = getReturnUrl(request);
		//success return origin
		String origin = ParameterManager.getOrigin(request);
		ApplicationConfiguration ac = SessionManager.getAppConfig(request);
		boolean sslEnabled = ac.isSslEnabled();
		// Redirect precedence: a usable return URL first, then an origin that passes isTrustedUrl,
		// then the configured success view under the servlet context.
		if (StringUtils.isNotEmpty(returnUrl) && !ParsingUtils.containsIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)) {
			returnUrl = createRedirectBase(request, response, returnUrl, redirectBase, sslEnabled);
			return new ModelAndView(REDIRECT + returnUrl);
		} else if (isTrustedUrl(origin)) {
		 	return new ModelAndView(REDIRECT + origin);
		} else {
			// With an empty servlet context the success view name is not appended, and the
			// redirect target is left empty.
			if (StringUtils.isNotEmpty(redirectBase)) {
				redirectBase = redirectBase + loginSuccessView;
				redirectBase = createRedirectBase(request, response, "", redirectBase, sslEnabled);
			}
			return new ModelAndView(REDIRECT + redirectBase);
		}
	}

	/**
	 * Loads the user's default group and all of the user's groups and hands them to the session. A
	 * null user leaves the session untouched.
	 */
	protected void postLogin(HttpServletRequest request, User user) {
		if (user != null) {
			MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
			List<MediaGroup> mgs = insight.getMediaGroups(user);
			SessionManager.postLogin(request, user, mg, mgs);
		}
	}

	/**
	 * Builds a Shiro token carrying the client IP and logs the subject in. Every failure,
	 * including unexpected ones, becomes AuthenticationFailureException with an "error" request
	 * attribute for the view. postLogin runs only when login succeeds.
	 */
	protected User handleLoginAuthentication(HttpServletRequest request, HttpServletResponse response) {
		User user = null;

		String username = request.getParameter("username");
		String password = request.getParameter("password");

		logger.debug("username = " + username);

		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(request.getRemoteAddr());

		try {
			Subject subject = SecurityUtils.getSubject();
			subject.login(token);

			// username and password are good
			// obtain the user information that will be set in
			// sessionManager
			LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
			// The configured security manager must be a LunaWebSecurityManager. A
			// ClassCastException here falls into the generic catch below and is reported as an
			// invalid login.
			user = manager.getUser(username);

		} catch (UnknownAccountException ex) {
			// Shiro's own exception message is passed to the view, whereas unexpected errors get
			// the fixed text "Login invalid".
			request.setAttribute("error", ex.getMessage());
			throw new AuthenticationFailureException("Invalid Login");
		} catch (IncorrectCredentialsException ex) {
			request.setAttribute("error", ex.getMessage());
			throw new AuthenticationFailureException("Invalid Login");
		} catch (Exception ex) {
			request.setAttribute("error", "Login invalid");
			throw new AuthenticationFailureException("Invalid Login");
		} finally {
			// Runs on success and on every failure path, so the token's credentials are cleared
			// before the method leaves.
			token.clear();
		}

		postLogin(request, user);

		return user;
	}

	/**
	 * Returns null when a username is present, which tells the caller to authenticate. Otherwise
	 * it returns the login form, carrying only a non-empty filtered return URL, a trusted origin
	 * and any login message.
	 */
	protected ModelAndView handleLoginBlankLoginForm(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {

		ModelAndView mv = null;
		if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
			mv = new ModelAndView(loginView);
			if(StringUtils.isNotBlank(getReturnUrl(request))) {
				mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
			}
			//get origin for trusted origins redirect
			String origin = ParameterManager.getOrigin(request);
			// This is only a prefix match against the trusted list. successfulLoginView still
			// applies the stricter scheme, host and port check in isTrustedUrl before redirecting
			// to the origin.
			if (origin != null && trustedReturnUrlList != null && ParsingUtils.startsWithIgnoreCaseTrim(origin, 
								trustedReturnUrlList.toArray(new String[trustedReturnUrlList.size()]))){
				mv.addObject(ParameterManager.ParamNames.origin.toString(), origin);
			}
			if (ParameterManager.getLoginMessage(request) != null
			        && ParameterManager.getLoginMessage(request).length() > 0) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}
			
			// setting header X-Frame-Options DENY
			// for the login page in preventing Clickjacking
			response.setHeader("X-Frame-Options", "DENY");
		}

		return mv;
	}

	/**
	 * Without a response, no 401 status is set and the AJAX JSON branch is skipped, so the caller
	 * always gets a ModelAndView it can add attributes to.
	 */
	protected ModelAndView handleLoginFailure(HttpServletRequest request) {
		return handleLoginFailure(request, null);
	}
	
	/**
	 * With a response present, 401 is set for both AJAX and page callers, so the failure page
	 * itself is served with 401.
	 */
	protected ModelAndView handleLoginFailure(HttpServletRequest request, HttpServletResponse response) {

		boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
		if (response != null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
		if (ajax && response != null) {
			Map<String, Object> toReturn = new HashMap<String, Object>();
			toReturn.put("successful", false);
			SimpleJsonView view = new SimpleJsonView();
			view.renderJson(toReturn, request, response);
			return null;
		}
		
		ModelAndView mv = new ModelAndView(loginFailureView);

		ApplicationConfiguration acp = insight.getApplicationConfiguration();
		String recaptchaPublicKey = acp.getRecaptchaPublicKey();
		String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
		int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();
		// add the login fail attempt, get the number of failed attempts and
		// add model information
		FailedLoginAttempt fla = null;
		// A failure is recorded only for a non-blank username. The record is then read back so the
		// count includes this attempt.
		if (StringUtils.isNotBlank(ParameterManager.getUsername(request))) {

			insight.saveFailedLoginAttempt(ParameterManager.getUsername(request));
			fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
		}
		int numberOfFailedAttempt = (fla == null) ? 0 : fla.getNumberOfFailedAttempt();

		mv.addObject("username", ParameterManager.getUsername(request));
		mv.addObject("loginMessage", "login.authenticationFailure.message");

		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
		// Mirrors the gate in handleLogin. With a limit of 3, the third recorded failure makes the
		// count 3, so the public key goes into the model and the next submission is checked.
		if (StringUtils.isNotEmpty(recaptchaPublicKey)
		        && StringUtils.isNotEmpty(recaptchaPrivateKey)
		        && numberOfFailedAttempt >= numberOfFailedAttemptsAllowed) {
			mv.addObject("recaptchaPublicKey", recaptchaPublicKey);
		}

		return mv;
	}

	@SuppressWarnings("unchecked")
	public ModelAndView handleLogout(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		Subject subject = SecurityUtils.getSubject();
		boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
		try {
			subject.logout();
			if(ajax) {
				Map<String, Object> toReturn = new HashMap<String, Object>();
				WebApplicationContext wac = RequestContextUtils.getWebApplicationContext(request);
				MessageSource ms = (MessageSource) wac.getBean("messageSource");
				String institutionName = ms.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);
				if(institutionName != null) {
					toReturn.put("institutionName", institutionName);
				}
				Map<String, Object> sessionObj = new HashMap<String, Object>();
				if(subject != null) {
					// Read after logout, so Shiro normally reports the subject as not
					// authenticated, giving loggedIn false and no username.
					sessionObj.put("loggedIn", subject.isAuthenticated());
					if(subject.isAuthenticated()) {
						sessionObj.put("username", subject.getPrincipal());
					}
				}
				toReturn.put("session", sessionObj);
				response.setStatus(200);
				SimpleJsonView view = new SimpleJsonView();
				view.renderJson(toReturn, request, response);
				return null;
			}
		} catch (Exception e) {
			// The error is logged and the method falls through to the login redirect, even for
			// AJAX callers.
			log.error("Error in handleLogout(..)", e);
			e.printStackTrace();
		}

		return new ModelAndView("redirect:login");
	}

	/**
	 * With an email parameter, the reset is delegated to the facade along with the client address.
	 * The two known failure types map to different messages, and any other exception propagates.
	 * Without an email, the request form is shown.
	 */
	public ModelAndView handleForgotPassword(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {
		
		if (StringUtils.isNotEmpty(ParameterManager.getEmail(request))) {
			try {
				insight.processForgotPassword(ParameterManager.getEmail(request), request.getRemoteAddr());
				ModelAndView mv = new ModelAndView(forgotPasswordSuccessView);
				mv.addObject("loginMessage", "login.forgotPasswordSuccess.message");
				return mv;
			} catch (EmailFailureException efe) {

				ModelAndView mv = new ModelAndView(forgotPasswordFailureView);

				mv.addObject("loginMessage", "login.forgotPasswordFailure.message");

				return mv;
			} catch (DataAccessException dae) {

				ModelAndView mv = new ModelAndView(forgotPasswordFailureView);

				mv.addObject("loginMessage", "login.forgotPasswordEmailFailure.message");

				return mv;
			}

		}

		return new ModelAndView(forgotPasswordView);
	}

	/**
	 * Same entry pattern as handleLogin, but without the captcha check. After login, a user
	 * without a valid default group is sent to settings; otherwise the media is added to that
	 * group before the usual success redirect.
	 */
	public ModelAndView handleLoginAddMediaToDefaultGroup(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {

		ModelAndView mv = handleLoginAddMediaToDefaultGroupBlankLoginForm(request, response);
		if (mv != null) {
			return mv;
		}

		try {
			User user = handleLoginAuthentication(request, response);

			// check if current logged in returns user with default group id == -1
			// if it is the case, redirect user to the setting view -> settings\show
			if (user.getDefaultGroupId() < 0) {
				return redirectToSettingView(request);
			}

			try {
				insight.addMediaToDefaultGroup(ParameterManager.getMediaId(request), user);
			} catch (DataRetrievalFailureException dre) {
				return handleDataRetrievalFailureException(request, dre);
			}

			return successfulLoginView(request, response);
		} catch (AuthenticationFailureException afe) {
			return handleLoginAddMediaToDefaultGroupFailure(request);
		}

	}

	/**
	 * Logs the retrieval failure and renders loginSuccessView directly (not as a redirect),
	 * carrying the filtered return URL, so login still counts as successful.
	 */
	protected ModelAndView handleDataRetrievalFailureException(HttpServletRequest request, DataRetrievalFailureException dre) {
		log.error("addMediaToDefaultGroup(): " + dre);
		dre.printStackTrace();
		ModelAndView mv = new ModelAndView(loginSuccessView);
		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
		return mv;
	}

	/**
	 * Builds on the response-less failure overload, so a ModelAndView is always returned. It adds
	 * the flags that make the re-shown form repeat the add-media request.
	 */
	protected ModelAndView handleLoginAddMediaToDefaultGroupFailure(HttpServletRequest request) {
		ModelAndView mv = handleLoginFailure(request);

		mv.addObject("addMediaToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));

		return mv;
	}

	protected ModelAndView redirectToSettingView(HttpServletRequest request) {
		// Spring's default redirect handling appends simple-valued model attributes to the
		// redirect URL as query parameters, which carries mediaId and the flag to the settings
		// page.
		ModelAndView mv = new ModelAndView(REDIRECT + request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.USER_SETTINGS_URL, request));

		mv.addObject("addMediaToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));
		mv.addObject(SessionManager.SessionAttributeNames.returnUrl.toString(), SessionManager.getReturnUrl(request));
		return mv;
	}

	protected String getReturnUrl(HttpServletRequest request) {
		String returnUrl = ParameterManager.getReturnUrl(request);
		try {
			// A null parameter makes the URI constructor throw NullPointerException, which the
			// generic catch turns into an empty string.
			URI uri = new URI(returnUrl);
			if (!isAllowedReturnUrl(request, uri, returnUrl)) {
				return "";
			}
			List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
			for (NameValuePair param : params) {
				// One failing parameter empties the result. The loop keeps going, but later valid
				// parameters cannot restore it.
				if (!ParameterManager.validateParameter(param.getName(), param.getValue())) {
					returnUrl = "";
				}
			}
		} catch (URISyntaxException e) {
			returnUrl = "";
			e.printStackTrace();
		} catch (IllegalArgumentException ie) {
			logger.info("URL cannot be parsed", ie);
		} catch (Exception e) {
			returnUrl = "";
			e.printStackTrace();
		}
		return returnUrl;
	}

	/**
	 * Accepts a URL in three cases: it is relative (no scheme and no authority), it uses http or
	 * https with the same host name as the request on any port, or isTrustedUrl accepts it.
	 * "//example.com/x" has an authority, so it fails the first test and must pass one of the
	 * others.
	 */
	private boolean isAllowedReturnUrl(HttpServletRequest request, URI uri, String returnUrl) {
		if (uri.getScheme() == null && uri.getRawAuthority() == null) {
			return true;
		}
		String scheme = uri.getScheme();
		if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName())) {
			return true;
		}
		return isTrustedUrl(returnUrl);
	}

	private boolean isTrustedUrl(String url) {
		if (url == null || trustedReturnUrlList == null) {
			return false;
		}
		try {
			URI target = new URI(url.trim());
			for (String trusted : trustedReturnUrlList) {
				URI base = new URI(trusted.trim());
				if (target.getHost() != null && StringUtils.equalsIgnoreCase(target.getScheme(), base.getScheme())
						&& target.getHost().equalsIgnoreCase(base.getHost()) && target.getPort() == base.getPort()
						&& ParsingUtils.startsWithIgnoreCaseTrim(url, new String[] { trusted })) {
					return true;
				}
			}
		} catch (URISyntaxException e) {
			// A parse failure on the target or on any trusted entry ends the whole check as
			// untrusted.
			return false;
		}
		return false;
	}

	/**
	 * Same blank-form check as handleLoginBlankLoginForm, with the add-media flags added so the
	 * form posts back to the same flow. The return URL is always set here, even when empty.
	 */
	protected ModelAndView handleLoginAddMediaToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {
		ModelAndView mv = null;
		if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
			mv = new ModelAndView(loginView);
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));

			if (ParameterManager.getLoginMessage(request) != null
			        && ParameterManager.getLoginMessage(request).length() > 0) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}

			mv.addObject("addMediaToDefaultGroup", true);
			mv.addObject("mediaId", ParameterManager.getMediaId(request));

			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
		}
		return mv;
	}

	/**
	 * Same flow as the add-media login, except the facade is first asked for the media and a
	 * book-page ExternalMedia is built and saved. That saved record, not the original media, is
	 * what is added to the default group.
	 */
	public ModelAndView handleLoginAddPageToDefaultGroup(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {

		ModelAndView mv = handleLoginAddPageToDefaultGroupBlankLoginForm(request, response);
		if (mv != null) {
			return mv;
		}

		try {
			User user = handleLoginAuthentication(request, response);

			// check if current logged in returns user with default group id == -1
			// if it is the case, redirect user to the setting view -> settings\show
			if (user.getDefaultGroupId() < 0) {
				return redirectToSettingView(request);
			}

			try {

				// Reads credentials from the session, so this depends on postLogin having stored
				// the authenticated entity during handleLoginAuthentication.
				Media media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(),
				        		ParameterManager.getMediaId(request), true);
				MediaBookController bookController = new MediaBookController();
				// create external media object (subClass) to store
				// pageId
				ExternalMedia bookPageMedia = bookController.constructNewMediaForBookPage(request, media);
				insight.saveExternalObjectData(bookPageMedia);
				
				// bookPageMedia.getIdentity() will return lunaMediaId
				// and it is already saved to the database.
				insight.addMediaToDefaultGroup(bookPageMedia.getIdentity().toString(), SessionManager.getUser(request));
				// Marks the default group as modified in the session after the add.
				SessionManager.setMediaGroupModifed(request, SessionManager.getUser(request).getDefaultGroupId());
			} catch (DataRetrievalFailureException dre) {
				return handleDataRetrievalFailureException(request, dre);
			}

			return successfulLoginView(request, response);
		} catch (AuthenticationFailureException afe) {
			return handleLoginAddPageToDefaultGroupFailure(request);
		}
	}

	/**
	 * Like the add-media failure, but it also passes pageId back so the re-shown form keeps the
	 * page.
	 */
	protected ModelAndView handleLoginAddPageToDefaultGroupFailure(HttpServletRequest request) {
		ModelAndView mv = handleLoginFailure(request);

		mv.addObject("addPageToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));
		mv.addObject("pageId", request.getParameter("pageId"));

		return mv;
	}

	/**
	 * Blank-form check for the add-page flow, carrying mediaId and pageId through to the form.
	 */
	protected ModelAndView handleLoginAddPageToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		ModelAndView mv = null;
		if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
			mv = new ModelAndView(loginView);
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));

			if (ParameterManager.getLoginMessage(request) != null
			        && ParameterManager.getLoginMessage(request).length() > 0) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}

			mv.addObject("addPageToDefaultGroup", true);
			mv.addObject("mediaId", ParameterManager.getMediaId(request));
			mv.addObject("pageId", request.getParameter("pageId"));

			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
		}
		return mv;
	}

	/**
	 * After login, the edit view is shown for the group named in the request, with cloneGroup set,
	 * when the return URL does not end with a skipped path. Otherwise loginSuccessView is rendered
	 * directly. Unlike the other flows, the default group is not checked.
	 */
	public ModelAndView handleLoginCloneMediaGroup(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {

		ModelAndView mv = handleLoginCloneMediaGroupBlankLoginForm(request, response);
		if (mv != null) {
			return mv;
		}

		try {
			User user = handleLoginAuthentication(request, response);

			String returnUrl = getReturnUrl(request);
			if (returnUrl != null && !ParsingUtils.endsWithIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)) {
				// display edit media group page

				mv = new ModelAndView(editMediaGroupView);
				
				// -1 is used as the group id when the parameter is missing.
				MediaGroup mediaGroup = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
				mv.addObject("formBackingObject", mediaGroup);
				mv.addObject("cloneGroup", true); // the 'cloning' createOrEdit
				                                  // view uses this to indicate
				                                  // that it should always create
				                                  // a new group
				mv.addObject("myFolders", SessionManager.getUser(request).getFolders());

				mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), returnUrl);

				return mv;
			} else {
				return new ModelAndView(loginSuccessView);
			}
		} catch (AuthenticationFailureException afe) {
			return handleLoginCloneMediaGroupFailure(request);
		}
	}

	/**
	 * Response-less failure view plus the flags and group id needed to retry the clone after
	 * login.
	 */
	protected ModelAndView handleLoginCloneMediaGroupFailure(HttpServletRequest request) {
		ModelAndView mv = handleLoginFailure(request);

		mv.addObject("cloneMediaGroup", true);
		mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));

		return mv;
	}

	/**
	 * Blank-form check for the clone flow, passing the group id (default -1) to the form.
	 */
	protected ModelAndView handleLoginCloneMediaGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException {
		ModelAndView mv = null;
		if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
			mv = new ModelAndView(loginView);
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));

			if (ParameterManager.getLoginMessage(request) != null
			        && ParameterManager.getLoginMessage(request).length() > 0) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}

			mv.addObject("cloneMediaGroup", true);
			mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));
		}
		return mv;
	}
	
	/**
	 * The request must already carry an authenticated principal, whose name becomes the token
	 * subject. The token goes out in the Authorization header and is also delivered in the body:
	 * for a trusted origin as a redirect or a message page, otherwise as a JSON string under
	 * "object".
	 */
	public ModelAndView handleGetToken(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ModelAndView mv = new ModelAndView(new SimpleJsonView());
		SecretKey key;
		if(StringUtils.isBlank(base64EncodedSecret)) {
			// A fresh HS256 key is generated on each call and not kept, so each token from this
			// path is signed with a different key.
			key = Keys.secretKeyFor(SignatureAlgorithm.HS256);
		} else {
			byte[] encodedKey = Decoders.BASE64.decode(base64EncodedSecret);
			// jjwt rejects a decoded key shorter than 256 bits with an exception, which propagates
			// from this handler.
			key = Keys.hmacShaKeyFor(encodedKey);
		}
		if(StringUtils.isBlank(base64EncodedSecret)) {
			//no secret key configured, the token is signed with a random key
			logger.error("No Base64 encoded secret key configured; using a randomly generated secret key.");
		}
		
		Date nowDate = new Date();
		Date expireDate = null;
		
		Calendar c = Calendar.getInstance();
		c.setTime(nowDate); 
		// With the default 86400, exp falls one day after iat. A zero or negative setting gives a
		// token that is already expired.
		c.add(Calendar.SECOND, tokenExpiresInSeconds);
		expireDate = c.getTime();
		
		JwtBuilder builder = Jwts.builder()
							.setSubject(request.getUserPrincipal().getName())
							.setIssuedAt(nowDate)
							.setExpiration(expireDate)
							.signWith(key);
		String token = builder.compact();
		
		response.setHeader("Authorization", "Bearer " + token);
		response.setStatus(200);
		
		String origin = ParameterManager.getOrigin(request);
		String messageId = ParameterManager.getMessageId(request);
		JSONObject obj = new JSONObject();
		obj.put("accessToken", token);
		obj.put("expiresIn", tokenExpiresInSeconds);
		//if origin/targetOrigin matches trusted return urls
		//send back the token message for a post message
		if (isTrustedUrl(origin)) {
			try {
				URI uri = new URIBuilder(origin)
						.addParameter("t", token)
						.build();
				origin = uri.toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// Without a messageId, the token is handed over only through the redirect query
			// parameter. With one, sendAccessTokenView receives the JSON message and target origin
			// for a post-message.
			if (messageId == null) {
				return new ModelAndView(REDIRECT + origin);
			}
			obj.put("messageId", messageId);
			mv = new ModelAndView(sendAccessTokenView);
			mv.addObject("accessToken", token);
			mv.addObject("targetOrigin", origin);
			mv.addObject("tokenMessage", obj.toString());
		} else {
			obj.put("accessToken", token);
			obj.put("expiresIn", tokenExpiresInSeconds);
			mv.addObject("object", obj.toString());
		}
		return mv;
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	public void setForgotPasswordFailureView(String forgotPasswordFailureView) {
		this.forgotPasswordFailureView = forgotPasswordFailureView;
	}

	public void setForgotPasswordSuccessView(String forgotPasswordSuccessView) {
		this.forgotPasswordSuccessView = forgotPasswordSuccessView;
	}

	public void setForgotPasswordView(String forgotPasswordView) {
		this.forgotPasswordView = forgotPasswordView;
	}

	public void setLoginFailureView(String loginFailureView) {
		this.loginFailureView = loginFailureView;
	}

	public void setLoginSuccessView(String loginSuccessView) {
		this.loginSuccessView = loginSuccessView;
	}

	public void setLoginView(String loginView) {
		this.loginView = loginView;
	}

	public void setLogoutView(String logoutView) {
		this.logoutView = logoutView;
	}

	public void setEditMediaGroupView(String editMediaGroupView) {
		this.editMediaGroupView = editMediaGroupView;
	}

	public void setBase64EncodedSecret(String base64EncodedSecret) {
		this.base64EncodedSecret = base64EncodedSecret;
	}

	public void setTrustedReturnUrls(String trustedReturnUrls) {
		this.trustedReturnUrls = trustedReturnUrls;
		Scanner scanner = new Scanner(trustedReturnUrls);
		UrlValidator urlValidator = new UrlValidator(UrlValidator.ALLOW_LOCAL_URLS);
		while(scanner.hasNextLine()) {
			String line = org.apache.commons.lang.StringUtils.trim(scanner.nextLine());
			// The negated isNotBlank is true for an empty or whitespace-only line.
			if(!StringUtils.isNotBlank(line) || line.startsWith(COMMENT_POUND)) {
				continue;
			}
			
			if(urlValidator.isValid(line)) {
				trustedReturnUrlList.add(line);
			} else {
				logger.error(line + "is not a valid URL. Not added as trusted return urls.");
			}
		}
		scanner.close();
	}	
	
	public void setTokenExpiresInSeconds(int tokenExpiresInSeconds) {
		this.tokenExpiresInSeconds = tokenExpiresInSeconds;
	}

	public void setSendAccessTokenView(String sendAccessTokenView) {
		this.sendAccessTokenView = sendAccessTokenView;
	}

	public void setLoginCallbackView(String loginCallbackView) {
		this.loginCallbackView = loginCallbackView;
	}
}
