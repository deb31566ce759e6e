/*
 * Spring MVC controller for interactive sign-in and sign-out, password-reset requests, sign-in
 * combined with a media-group action, and JWT access-token issue. Each sign-in handler follows the
 * same path: with no username it renders a blank form, otherwise it runs checkRecaptcha, then
 * handleLoginAuthentication, then a success view. Failures go through handleLoginFailure, which
 * records the failed attempt. checkRecaptcha, handleLoginAuthentication and handleLoginFailure
 * share a per-username failed-attempt counter held by the facade. That counter decides when a
 * reCAPTCHA answer is required. Return URLs and origins are redirected to only after getReturnUrl
 * or isTrustedOrigin accepts them.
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
import com.selmevia.insight.web.config.ShibDisabledCondition;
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

import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;
import net.tanesha.recaptcha.http.SimpleHttpLoader;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Conditional;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The controller is registered only when ShibDisabledCondition matches.
 */
@Conditional(ShibDisabledCondition.class)
@Controller
public class LoginController extends BaseController {

	/**
	 * View names are plain fields with setters, so configuration can replace them.
	 * loginSuccessView is used both as a path suffix for redirects and as a view name.
	 */
	protected String loginView = "loginView";
	protected String loginSuccessView = "/";
	protected String loginFailureView = "loginView";
	protected String logoutView = "logoutView";
	protected String sendAccessTokenView = "sendAccessTokenView";
	protected String loginCallbackView = "loginCallbackView";
	protected String forgotPasswordView = "forgotPasswordView";
	protected String forgotPasswordSuccessView = "loginView";
	protected String forgotPasswordFailureView = "loginView";
	protected String editMediaGroupView = "editMediaGroupView";
	/**
	 * Return URLs containing one of these paths are not redirected to after sign-in, so a
	 * successful login does not land back on a login, logout or reset page.
	 */
	protected String[] skipLoginRedirectUrls = { "/logout", "/login", "/forgotPassword" };
	private static final int DAY_IN_SECONDS = 86400;
	private static final String COMMENT_POUND = "#";

	@Value("${login.base64EncodedSecret}")
	protected String base64EncodedSecret;

	@Value("${login.trusted.return.urls}")
	protected String trustedReturnUrls;
	/**
	 * Filled lazily by isTrustedOrigin through setTrustedReturnUrls the first time it finds the
	 * list empty. It also serves as the lock for that check.
	 */
	private List<String> trustedReturnUrlList = new ArrayList<String>();
	
	/**
	 * Lifetime of issued tokens. It is added to the issue time and also returned to clients as
	 * expiresIn.
	 */
	@Value("${login.tokenExpiresInSeconds}")
	protected int tokenExpiresInSeconds;

	// where reCAPTCHA v1 answers are verified; recaptcha4j itself always posts to its VERIFY_URL
	@Value("${recaptcha.v1.verifyUrl:" + ReCaptchaImpl.VERIFY_URL + "}")
	protected String recaptchaVerifyUrl;

	@Autowired
	protected InsightFacade insight;
	/**
	 * Injected through the autowired setter at the end of the class rather than the field.
	 */
	protected MessageSource messageSource;

	protected final Log logger = LogFactory.getLog(getClass());

	public LoginController() {
		logger.debug(">>> LoginController CREATED");
	}

	@RequestMapping(value = "/login")
	public ModelAndView handleLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		// Non-null only when no username was posted. In that case the page is just the blank form
		// and no authentication happens.
		ModelAndView mv = handleLoginBlankLoginForm(request, response);

		// With SSL enabled, a form served over plain HTTP gets an https URL to post to, so
		// credentials need not travel unencrypted.
		if (SessionManager.getAppConfig(request).isSslEnabled()) {
			// Add Secured Login Url
			if (!request.isSecure() && mv != null) {
				String loginUrl = ParameterManager.getWebAppServletContext(request)
						+ WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
				// force it to https
				loginUrl = UrlUtils.forceHttps(loginUrl);
				mv.addObject("secureLoginUrl", loginUrl);
			}
		}
		if (mv != null) {
			return mv;
		}

		try {

			// Runs before authentication, so once the counter has reached the limit a wrong or
			// missing captcha is refused before the password is checked.
			checkRecaptcha(request);

			// handleLoginAuthentication clears the failure counter only after authentication
			// succeeds. A failure leaves through the catch with the counter still raised.
			handleLoginAuthentication(request, response);

			// Reached only when authentication succeeded, which means the failed-attempt counter
			// has already been cleared.
			return successfulLoginView(request, response);

		}
		catch (AuthenticationFailureException afe) {
			// Passing the response sets status 401 and lets AJAX callers receive a JSON failure
			// body.
			return handleLoginFailure(request, response);
		}
		catch (Exception e) {
			log.error("handleLogin(): " + e);
			e.printStackTrace();
			// Any other exception goes to the single-argument overload. That overload passes a
			// null response, so no status is set and the caller always gets the HTML failure view.
			return handleLoginFailure(request);
		}
	}

	// By default, try only the request parameter "returnUrl".
	// Otherwise we might send back "login.html"
	/**
	 * The sign-in of the publisher's clients (PublisherLogin posts username and password, e.g.
	 * AnnotationExporter): 200 once signed in, 401 otherwise. It counts failed attempts and asks for
	 * the reCAPTCHA as /login does.
	 */
	@RequestMapping(value = "/login.htm", method = RequestMethod.POST)
	public void handlePublisherLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Any exception here, whether from the captcha, the credentials or anything else, ends in
		// the same 401. The view returned by handleLoginFailure is discarded.
		try {
			checkRecaptcha(request);
			handleLoginAuthentication(request, response);
		} catch (Exception e) {
			handleLoginFailure(request); // records the failed attempt
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	/**
	 * Once the username has failed as often as allowed, the sign-in must carry a solved reCAPTCHA
	 * (AuthenticationFailureException otherwise).
	 */
	protected void checkRecaptcha(HttpServletRequest request) {
		// reCAPTCHA is enforced only when both the public and the private key are configured. If
		// either is empty, this method never throws.
		ApplicationConfiguration acp = insight.getApplicationConfiguration();
		String recaptchaPublicKey = acp.getRecaptchaPublicKey();
		String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
		int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();

		if (StringUtils.isNotEmpty(recaptchaPublicKey) && StringUtils.isNotEmpty(recaptchaPrivateKey)) {

			FailedLoginAttempt fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
			// A username with no stored record counts as zero failures. Worked example: with 3
			// allowed, a stored count of 2 passes without a captcha, while a count of 3 satisfies
			// 3 >= 3 and the answer fields become mandatory.
			int numberOfFailedAttempt = (fla == null) ? 0 : fla.getNumberOfFailedAttempt();
			if (numberOfFailedAttempt >= numberOfFailedAttemptsAllowed) {
				String remoteAddr = request.getRemoteAddr();
				ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
				reCaptcha.setPrivateKey(recaptchaPrivateKey);
				// The loader ignores the URL the library passes in and always posts to
				// recaptchaVerifyUrl. This makes the verification endpoint configurable.
				reCaptcha.setHttpLoader(new SimpleHttpLoader() {
					@Override
					public String httpPost(String url, String postdata) {
						return super.httpPost(recaptchaVerifyUrl, postdata);
					}
				});

				String challenge = request.getParameter("recaptcha_challenge_field");
				String uresponse = request.getParameter("recaptcha_response_field");
				// A sign-in without the answer fields is refused like a wrong answer.
				ReCaptchaResponse reCaptchaResponse = (challenge == null || uresponse == null) ? null
						: reCaptcha.checkAnswer(remoteAddr, challenge, uresponse);

				if (reCaptchaResponse == null || !reCaptchaResponse.isValid()) {
					throw new AuthenticationFailureException("Invalid Login");
				}
			}
		}
	}

	protected ModelAndView successfulLoginView(HttpServletRequest request, HttpServletResponse response) {
		
		// Not sure if the request header is X-Requested-With or X-REQUESTED-WITH
		// depending on the request
		boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
		
		// An AJAX sign-in gets a JSON summary written straight to the response. The method then
		// returns null, so Spring renders no further view.
		if(ajax && response != null) {
			Subject subject = SecurityUtils.getSubject();
			Map<String, Object> toReturn = new HashMap<String, Object>();
			Map<String, Object> session = new HashMap<String, Object>();
			
			// The code is looked up with null arguments and a null locale.
			String institutionName = messageSource.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);
			if (institutionName != null) {
				toReturn.put("institutionName", institutionName);
			}
			
			if(subject != null) {
				session.put("loggedIn", subject.isAuthenticated());
				if(subject.isAuthenticated()) {
					session.put("username", subject.getPrincipal());
				}
			}
			
			// The authenticated entity is read from the session that postLogin filled during
			// handleLoginAuthentication, so this branch relies on that call having run first.
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
			List<MediaCollection> mcs = authenticable.getMediaCollections();
			if(mcs != null) {
				List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>();
				for(MediaCollection mc : mcs) {
					Map<String, Object> col = new HashMap<String, Object>();
					// Each collection becomes its own one-entry map from id to name. The JSON list
					// therefore holds objects like {id: name} rather than a single map.
					col.put(mc.getId(), mc.getCollectionName());
					cols.add(col);
				}
				
				session.put("availableCollections", cols);
			}
			
			toReturn.put("session", session);
			
			response.setStatus(HttpServletResponse.SC_OK);
			SimpleJsonView view = new SimpleJsonView();
			view.renderJson(toReturn, request, response);
			return null;
		}
		
		String redirectBase = ParameterManager.getWebAppServletContext(request);
		// Already validated: getReturnUrl blanks any return URL whose query parameters fail
		// validation.
		String returnUrl = getReturnUrl(request);

		// The origin is used only if isTrustedOrigin accepts it. Otherwise it is ignored.
		String origin = ParameterManager.getOrigin(request);

		// Is sslEnabled??
		ApplicationConfiguration ac = SessionManager.getAppConfig(request);
		boolean sslEnabled = ac.isSslEnabled();
		
		// Redirect priority is the validated return URL first, then a trusted origin, then the
		// application root plus loginSuccessView.
		if (StringUtils.isNotEmpty(returnUrl) && !ParsingUtils.containsIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)) {
			returnUrl = createRedirectBase(request, response, returnUrl, redirectBase, sslEnabled);
			return new ModelAndView(new RedirectView(returnUrl));
		} else if (isTrustedOrigin(origin)) {
			return new ModelAndView(new RedirectView(origin));
		}
		else {
			// When the servlet context is empty, the redirect target stays empty instead of being
			// built from loginSuccessView.
			if (StringUtils.isNotEmpty(redirectBase)) {
				redirectBase = redirectBase + loginSuccessView;
				redirectBase = createRedirectBase(request, response, "", redirectBase, sslEnabled);
			}
			return new ModelAndView(new RedirectView(redirectBase));
		}

	}

	/**
	 * Loads the user's default group and the full list of groups, then hands both to the session.
	 * A null user leaves the session untouched.
	 */
	protected void postLogin(HttpServletRequest request, User user) {
		if (user != null) {
			MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
			List<MediaGroup> mgs = insight.getMediaGroups(user);
			SessionManager.postLogin(request, user, mg, mgs);
		}
	}

	/**
	 * Reads the raw username and password parameters. On success it returns the user and has
	 * filled the session; on any failure it throws AuthenticationFailureException.
	 */
	protected User handleLoginAuthentication(HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		String username = request.getParameter("username");
		String password = request.getParameter("password");

		logger.debug("username = " + username);
		// The token carries the client IP so the security manager can see where the attempt came
		// from.
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(request.getRemoteAddr());
		try {
			Subject subject = SecurityUtils.getSubject();

			// Throws if the credentials are rejected. Every exception from here on, including an
			// unexpected security-manager type on the cast below, is turned into
			// AuthenticationFailureException with an "error" request attribute for the view.
			subject.login(token);

			// The manager is looked up inside the try block so that any failure
			// here is reported as an invalid login.
			LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();

			// The cast assumes the installed security manager is a LunaWebSecurityManager.
			user = manager.getUser(username);
		}
		catch (UnknownAccountException ex) {
			// most likely invalid login
			request.setAttribute("error", ex.getMessage());
			throw new AuthenticationFailureException("Invalid Login");
		}
		catch (IncorrectCredentialsException ex) {
			// Most likely incorrect password   		 
			request.setAttribute("error", ex.getMessage());
			throw new AuthenticationFailureException("Invalid Login");
		}
		catch (Exception ex) {
			request.setAttribute("error", "Login invalid");
			throw new AuthenticationFailureException("Invalid Login");
		}
		finally {
			// Clears the credentials held by the token whether or not the login succeeded.
			token.clear();
		}   

		// Runs only after a successful login, because every catch block above rethrows.
		postLogin(request, user);

		// Password got authenticated clear out any failed attempts for
		// this username
		insight.removeFailedLoginAttempt(ParameterManager.getUsername(request));

		// May be null if the manager finds no user. Callers that read getDefaultGroupId depend on
		// a user being found.
		return user;
	}

	/**
	 * This will generate a blank login form with returnUrl.
	 * If the username parameter exists, 
	 * the method will return null which causes the calling method to continue
	 * <p/>
	 * Properties to take into account:
	 * 	return_url : The return url to redirect to for later use.
	 */
	protected ModelAndView  handleLoginBlankLoginForm(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// Null tells the caller a username was posted and authentication should proceed.
		ModelAndView mv = null;

		// The form is shown only when the username parameter is missing or empty. Any non-empty
		// value, even whitespace, goes on to authentication.
		if ((ParameterManager.getUsername(request) == null) || (ParameterManager.getUsername(request).length() <= 0)) {


			mv = new ModelAndView(loginView);

			// The return URL is carried into the form only if it survived validation and is not
			// blank, so the post-back can redirect after sign-in.
			if(StringUtils.isNotBlank(getReturnUrl(request))) {
				mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
			}
			
			// An untrusted origin is dropped, so it never reaches the form or the later redirect.
			String origin = ParameterManager.getOrigin(request);
			if (isTrustedOrigin(origin)) {
				mv.addObject(ParameterManager.ParamNames.origin.toString(), origin);
			}			

			if ((ParameterManager.getLoginMessage(request) != null) && (ParameterManager.getLoginMessage(request).length() > 0)) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}

			// prevent clickjacking from login page.
			response.setHeader("X-Frame-Options", "DENY");
		}

		return mv;
	}

	/**
	 * Convenience overload for callers without a response. It never sets a status and never
	 * renders JSON.
	 */
	protected ModelAndView handleLoginFailure(HttpServletRequest request) {
		return handleLoginFailure(request, null);
	}

	protected ModelAndView handleLoginFailure(HttpServletRequest request, HttpServletResponse response) {
		boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
		// The 401 is set before the AJAX check, so HTML failure pages are also sent with that
		// status when a response is available.
		if (response != null) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
		
		if(ajax && response != null) {
			Map<String, Object> toReturn = new HashMap<String, Object>();
			toReturn.put("successful", false);
			SimpleJsonView view = new SimpleJsonView();
			view.renderJson(toReturn, request, response);
			return null;
		}
		ModelAndView mv = new ModelAndView(loginFailureView);

		// Only usernames that are not blank are counted. An attempt without a username leaves the
		// count at zero, so it never shows the captcha.
		ApplicationConfiguration acp = insight.getApplicationConfiguration();
		String recaptchaPublicKey = acp.getRecaptchaPublicKey();
		String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
		int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();
		FailedLoginAttempt fla = null;
		if (StringUtils.isNotBlank(ParameterManager.getUsername(request))) {
			// The attempt is saved first and then re-read, so the count compared below already
			// includes this failure.
			insight.saveFailedLoginAttempt(ParameterManager.getUsername(request));
			fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
		}

		// The view gets the recaptchaPublicKey widget key only when both keys exist and the count
		// has reached the limit. This mirrors the test in checkRecaptcha, so the widget appears on
		// exactly the attempts that will require it.
		int numberOfFailedAttempt = (fla == null) ? 0 : fla.getNumberOfFailedAttempt();
		mv.addObject("username", ParameterManager.getUsername(request));
		// This is a message code, resolved by the view, not display text.
		mv.addObject("loginMessage", "login.authenticationFailure.message");
		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
		if (StringUtils.isNotEmpty(recaptchaPublicKey) && StringUtils.isNotEmpty(recaptchaPrivateKey)) {
			if (numberOfFailedAttempt >= numberOfFailedAttemptsAllowed) {
				mv.addObject("recaptchaPublicKey", recaptchaPublicKey);
			}
		}

		return mv;
	}

	@RequestMapping(value = "/logout")
	public ModelAndView handleLogout(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// The subject is taken before logout and then reused. After logout it normally reports
		// loggedIn false with no username.
		Subject subject = SecurityUtils.getSubject();
		boolean ajax = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
		
		try {
			subject.logout();
			// AJAX callers get a JSON session summary. Everyone else, and anyone whose logout
			// threw, is redirected to the relative path "login".
			if(ajax) {
				Map<String, Object> toReturn = new HashMap<String, Object>();
				String institutionName = messageSource.getMessage(MessageManager.MessageKeys.INSTITUTION_NAME.getValue(), null, null);
				if (institutionName != null) {
					toReturn.put("institutionName", institutionName);
				}
				
				Map<String, Object> sessionObj = new HashMap<String, Object>();
				if(subject != null) {
					sessionObj.put("loggedIn", subject.isAuthenticated());
					if(subject.isAuthenticated()) {
						sessionObj.put("username", subject.getPrincipal());
					}
				}
				toReturn.put("session", sessionObj);
				response.setStatus(HttpServletResponse.SC_OK);
				SimpleJsonView view = new SimpleJsonView();
				view.renderJson(toReturn, request, response);
				return null;
			}
		} catch (Exception e) {
			log.error("Error in handleLogout(..)", e);
			e.printStackTrace();
		}
		return new ModelAndView(new RedirectView("login"));

	}

	@RequestMapping(value = "/forgotPassword")
	public ModelAndView handleForgotPassword(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// An email parameter triggers processing. Without one, the blank reset form is returned.
		if (StringUtils.isNotEmpty(ParameterManager.getEmail(request))) {
			try {

				// The client IP is passed along with the email.
				insight.processForgotPassword(ParameterManager.getEmail(request), request.getRemoteAddr());

				ModelAndView mv = new ModelAndView(forgotPasswordSuccessView);
				mv.addObject("loginMessage", "login.forgotPasswordSuccess.message");
				return mv;
			}
			catch (EmailFailureException efe) {
				ModelAndView mv = new ModelAndView(forgotPasswordFailureView);
				mv.addObject("loginMessage", "login.forgotPasswordFailure.message");

				return mv;
			}
			catch (DataAccessException dae) {
				ModelAndView mv = new ModelAndView(forgotPasswordFailureView);
				mv.addObject("loginMessage", "login.forgotPasswordEmailFailure.message");

				return mv;
			}
		}

		// Other exceptions from processForgotPassword are not caught here and propagate to Spring.
		return new ModelAndView(forgotPasswordView);
	}

	// Handles login combined with adding a media to the user's default group
	@RequestMapping(value = "/login/addMediaToDefaultGroup/*")
	public ModelAndView handleLoginAddMediaToDefaultGroup(HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		// The media-specific form keeps addMediaToDefaultGroup and mediaId in the model, so the
		// post-back returns to this handler with the same media.
		ModelAndView mv = handleLoginAddMediaToDefaultGroupBlankLoginForm(request, response);
		if (mv != null) {
			return mv;
		}

		try {
			checkRecaptcha(request);
			User user = handleLoginAuthentication(request, response);
			// A negative default group id means the user has no default group. The user is sent to
			// settings instead, and the sign-in itself stays successful.
			if (user.getDefaultGroupId() < 0) {
				return redirectToSettingView(request);
			}
			try {
				insight.addMediaToDefaultGroup(ParameterManager.getMediaId(request), user);
			}
			catch (DataRetrievalFailureException dre) {
				// A media lookup failure still leaves the user signed in. Only the group action is
				// dropped.
				return handleDataRetrievalFailureException(request, dre);
			}

			return successfulLoginView(request, response);
		}
		catch (AuthenticationFailureException afe) {
			// Only AuthenticationFailureException is caught. Other exceptions propagate without
			// recording a failed attempt.
			return handleLoginAddMediaToDefaultGroupFailure(request);
		}

	}

	protected ModelAndView handleDataRetrievalFailureException(HttpServletRequest request, DataRetrievalFailureException dre) {
		log.error("addMediaToDefaultGroup(): " + dre);
		dre.printStackTrace();

		// loginSuccessView is used here as a view name, not a redirect, and the validated return
		// URL is added to the model.
		ModelAndView mv = new ModelAndView(loginSuccessView);
		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));

		return mv;
	}

	protected ModelAndView handleLoginAddMediaToDefaultGroupFailure(HttpServletRequest request) {
		ModelAndView mv = handleLoginFailure(request);

		// The failure view keeps the media flags so the next attempt still targets the same media.
		mv.addObject("addMediaToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));

		return mv;
	}

	protected ModelAndView redirectToSettingView(HttpServletRequest request) {
		// Spring's RedirectView appends simple model attributes as query parameters by default.
		// The flag, media id and session return URL therefore reach the settings page through the
		// URL.
		ModelAndView mv = new ModelAndView(new RedirectView(request.getServletPath()
				+ WebMessageManager.getMessage(MessageManager.MessageKeys.USER_SETTINGS_URL, request)));
		mv.addObject("addMediaToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));
		mv.addObject(SessionManager.SessionAttributeNames.returnUrl.toString(), SessionManager.getReturnUrl(request));
		return mv;
	}

	// Validate return url
	protected String getReturnUrl(HttpServletRequest request) {
		// Returns the parameter unchanged if every query parameter passes
		// ParameterManager.validateParameter, and "" otherwise. A null parameter makes the URI
		// constructor throw NullPointerException, which the last catch turns into "".
		String returnUrl = ParameterManager.getReturnUrl(request);
		try {
			List<NameValuePair> params = URLEncodedUtils.parse(new URI(returnUrl), "UTF-8");
			for (NameValuePair param : params) {
				// One failing parameter is enough to blank the URL. The loop keeps going, but the
				// result stays "".
				if (!ParameterManager.validateParameter(param.getName(), param.getValue())) {
					returnUrl = "";
				}

			}

		}
		catch (URISyntaxException e) {
			returnUrl = "";
			e.printStackTrace();
		}
		catch (IllegalArgumentException ie) {
			// Unlike the other failures, an IllegalArgumentException keeps the unvalidated URL.
			logger.info("URL cannot be parsed", ie);
		}
		catch (Exception e) {
			returnUrl = "";
			e.printStackTrace();
		}

		return returnUrl;
	}

	// An origin matches a configured return url when it is that url or lies below it
	private boolean isTrustedOrigin(String origin) {
		// A null origin is never trusted.
		if (origin == null || trustedReturnUrlList == null) {
			return false;
		}
		//initialize the trusted return url list the first time it's requested. 
		synchronized (trustedReturnUrlList) {
			// The list is re-parsed while it is empty. If every configured entry was invalid, this
			// parse repeats on each call.
			if(trustedReturnUrlList.isEmpty()) {
				setTrustedReturnUrls(this.trustedReturnUrls);
			}
		}
		String candidate = StringUtils.trim(origin);
		for (String trusted : trustedReturnUrlList) {
			// Matching is a case-insensitive prefix test on the trimmed origin. Blank entries are
			// skipped.
			if (StringUtils.isBlank(trusted) || !StringUtils.startsWithIgnoreCase(candidate, trusted)) {
				continue;
			}
			// An exact match is accepted, and so is any origin under a trusted entry that ends in
			// "/".
			if (candidate.length() == trusted.length() || trusted.endsWith("/")) {
				return true;
			}
			// Otherwise the next character must start a path, query or fragment. Worked example:
			// for an entry of 20 characters, an origin with "/x" appended passes because character
			// 20 is '/', while one with "evil" appended fails because character 20 is 'e'.
			char next = candidate.charAt(trusted.length());
			if (next == '/' || next == '?' || next == '#') {
				return true;
			}
		}
		return false;
	}

	protected ModelAndView handleLoginAddMediaToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		ModelAndView mv = null;

		// Same blank-form rule as handleLoginBlankLoginForm, but it always adds the return URL
		// (possibly "") and omits the origin.
		if ((ParameterManager.getUsername(request) == null) || (ParameterManager.getUsername(request).length() <= 0)) {
			mv = new ModelAndView(loginView);
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));

			if ((ParameterManager.getLoginMessage(request) != null) && (ParameterManager.getLoginMessage(request).length() > 0)) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}

			mv.addObject("addMediaToDefaultGroup", true);
			mv.addObject("mediaId", ParameterManager.getMediaId(request));
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
		}

		return mv;
	}

	// Handles login combined with adding a book page to the user's default group
	@RequestMapping(value = "/login/addPageToDefaultGroup/*")
	public ModelAndView handleLoginAddPageToDefaultGroup(HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		// The form carries mediaId and pageId so the post-back can rebuild the same book page.
		ModelAndView mv = handleLoginAddPageToDefaultGroupBlankLoginForm(request, response);
		if (mv != null) {
			return mv;
		}

		try {

			checkRecaptcha(request);
			User user = handleLoginAuthentication(request, response);
			// As with single media, a user without a default group is sent to settings after
			// signing in.
			if (user.getDefaultGroupId() < 0) {
				return redirectToSettingView(request);
			}

			try {

				// The parent media is loaded with the signed-in entity's credentials, which
				// handleLoginAuthentication placed in the session just before.
				Media media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), ParameterManager.getMediaId(request), true);
				// Created with new, so it is not a Spring-managed bean and only receives what
				// constructNewMediaForBookPage reads from the request and media.
				MediaBookController bookController = new MediaBookController();
				ExternalMedia bookPageMedia = bookController.constructNewMediaForBookPage(request, media);
				// The page media must be saved before it is added to the group, because the group
				// entry uses the identity it carries after saving.
				insight.saveExternalObjectData(bookPageMedia);

				insight.addMediaToDefaultGroup(bookPageMedia.getIdentity().toString(), SessionManager.getUser(request));
				// Marks the default group as changed in the session after the page has been added
				// to it.
				SessionManager.setMediaGroupModifed(request, SessionManager.getUser(request).getDefaultGroupId());
			}
			catch (DataRetrievalFailureException dre) {
				return handleDataRetrievalFailureException(request, dre);
			}

			return successfulLoginView(request, response);
		}
		catch (AuthenticationFailureException afe) {
			return handleLoginAddPageToDefaultGroupFailure(request);
		}

	}

	protected ModelAndView handleLoginAddPageToDefaultGroupFailure(HttpServletRequest request) {
		ModelAndView mv = handleLoginFailure(request);

		// Keeps the page flags and ids on the failure view so the retry targets the same page.
		mv.addObject("addPageToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));
		mv.addObject("pageId", request.getParameter("pageId"));

		return mv;
	}

	protected ModelAndView handleLoginAddPageToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		ModelAndView mv = null;

		if ((ParameterManager.getUsername(request) == null) || (ParameterManager.getUsername(request).length() <= 0)) {
			mv = new ModelAndView(loginView);
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));

			if ((ParameterManager.getLoginMessage(request) != null) && (ParameterManager.getLoginMessage(request).length() > 0)) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}

			mv.addObject("addPageToDefaultGroup", true);
			mv.addObject("mediaId", ParameterManager.getMediaId(request));
			mv.addObject("pageId", request.getParameter("pageId"));
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
		}

		return mv;
	}

	// Handles login combined with cloning a media group
	@RequestMapping(value = "/login/cloneMediaGroup/*")
	public ModelAndView handleLoginCloneMediaGroup(HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		ModelAndView mv = handleLoginCloneMediaGroupBlankLoginForm(request, response);
		if (mv != null) {
			return mv;
		}

		try {

			checkRecaptcha(request);
			User user = handleLoginAuthentication(request, response);

			// Validated by getReturnUrl, which turns a missing parameter into "" rather than null.
			String returnUrl = getReturnUrl(request);

			// A return URL that does not end with one of the skip paths opens the group editor in
			// clone mode. Otherwise the plain success view is shown. This test uses endsWith,
			// whereas successfulLoginView uses contains.
			if ((returnUrl != null) && !ParsingUtils.endsWithIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)) {

				mv = new ModelAndView(editMediaGroupView);
				// The id defaults to -1 when the parameter is absent.
				MediaGroup mediaGroup = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
				mv.addObject("formBackingObject", mediaGroup);
				mv.addObject("cloneGroup", true);
				mv.addObject("myFolders", SessionManager.getUser(request).getFolders());

				mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), returnUrl);

				return mv;
			}
			else {
				// Rendered as a view name, not a redirect.
				return new ModelAndView(loginSuccessView);
			}
		}
		catch (AuthenticationFailureException afe) {
			return handleLoginCloneMediaGroupFailure(request);
		}

	}

	protected ModelAndView handleLoginCloneMediaGroupFailure(HttpServletRequest request) {
		ModelAndView mv = handleLoginFailure(request);

		mv.addObject("cloneMediaGroup", true);
		mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));

		return mv;
	}

	protected ModelAndView handleLoginCloneMediaGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response)
	throws ServletException {
		ModelAndView mv = null;

		// Same blank-form rule, carrying the cloneMediaGroup flag and the group id for the
		// post-back.
		if ((ParameterManager.getUsername(request) == null) || (ParameterManager.getUsername(request).length() <= 0)) {
			mv = new ModelAndView(loginView);
			mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));

			if ((ParameterManager.getLoginMessage(request) != null) && (ParameterManager.getLoginMessage(request).length() > 0)) {
				mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
			}

			mv.addObject("cloneMediaGroup", true);
			mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));
		}

		return mv;
	}
	
	// Issues a signed JWT access token for the current user principal
	@RequestMapping(value = "/token")
	public ModelAndView handleGetToken(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		// The default view writes the token JSON for callers that are not on a trusted origin.
		ModelAndView mv = new ModelAndView(new SimpleJsonView());
		
		//For correctness, check and create key with closest algorithm to the minimum key requirements in the RFC
		SecretKey key = StringUtils.isBlank(base64EncodedSecret) ? Keys.secretKeyFor(SignatureAlgorithm.HS256) : Keys.hmacShaKeyFor(Decoders.BASE64.decode(base64EncodedSecret));
		
		// Keys.hmacShaKeyFor rejects decoded secrets shorter than 256 bits. With no secret, a new
		// random key is generated on every call, so tokens from different requests are signed with
		// different keys.
		if(StringUtils.isBlank(base64EncodedSecret)) {
			logger.error("No Base64 encoded secret key configured; using a randomly generated key.");
		}

		Date nowDate = new Date();
		Date expireDate = null;
		Calendar c = Calendar.getInstance();
		c.setTime(nowDate);
		// Worked example: with tokenExpiresInSeconds at 3600, the expiration is exactly one hour
		// after the issue time.
		c.add(Calendar.SECOND, tokenExpiresInSeconds);
		expireDate = c.getTime();
		// Requires an authenticated principal on the request. Its name becomes the token subject.
		JwtBuilder builder = Jwts.builder().setSubject(request.getUserPrincipal().getName())
		.setIssuedAt(nowDate)
		.setExpiration(expireDate)
		.signWith(key);		
		
		String token = builder.compact();
		// The token is sent both as a bearer Authorization header and in the JSON body.
		response.setHeader("Authorization", "Bearer " + token);
		response.setStatus(HttpServletResponse.SC_OK);
		String origin = ParameterManager.getOrigin(request);
		String messageId = ParameterManager.getMessageId(request);
		JSONObject obj = new JSONObject();
		obj.put("accessToken", token);
		obj.put("expiresIn", tokenExpiresInSeconds);

		// A trusted origin receives the token as a "t" query parameter added to the origin URL. An
		// untrusted origin receives only the JSON body.
		if(isTrustedOrigin(origin)) {
			try {
				// If the origin cannot be parsed, it is used unchanged and the token is not
				// appended.
				URI uri = new URIBuilder(origin).addParameter("t", token).build();
				origin = uri.toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// Without a messageId, the token travels only in the redirect URL.
			if(messageId == null) {
				//There is no requestMessage to use for sending back the response. Do a simple redirect using the GET request
				return new ModelAndView(new RedirectView(origin));
			}
			else {
				
				obj.put("messageId", messageId);
				
				// With a messageId, the sendAccessTokenView page gets the target origin and the
				// JSON message, including messageId, to hand the token back to the requesting
				// page.
				mv = new ModelAndView(sendAccessTokenView);
				mv.addObject("accessToken", token);
				mv.addObject("targetOrigin", origin);
				mv.addObject("tokenMessage", obj.toString());
			}
		}
		else {
			obj.put("accessToken", token);
			obj.put("expiresIn", tokenExpiresInSeconds);
			// The JSON text goes under "object" for SimpleJsonView to write.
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

	/**
	 * Splits the comma-separated list, trims each entry, and skips blank entries and entries
	 * starting with COMMENT_POUND. Only entries that pass UrlValidator are appended. Entries are
	 * added, not replaced, so calling this twice keeps the earlier ones.
	 */
	public void setTrustedReturnUrls(String trustedReturnUrls) {
		this.trustedReturnUrls = trustedReturnUrls;
		String[] urls = StringUtils.split(trustedReturnUrls, ',');
		// local URLs such as localhost are accepted as trusted return urls
		UrlValidator urlValidator = new UrlValidator(UrlValidator.ALLOW_LOCAL_URLS);
		int i = 0;
		for( ; i < urls.length; i++) {
			String line = StringUtils.trim(urls[i]);
			if(StringUtils.isNotBlank(line) && !line.startsWith(COMMENT_POUND)) {
				if(urlValidator.isValid(line)) {
					trustedReturnUrlList.add(line);
				}
				else {
					// A rejected entry is logged and skipped, which leaves the remaining entries
					// in effect.
					logger.error(line + "is not a valid URL. Not added as trusted return urls.");
				}
			}
		}		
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
	
	/**
	 * Injected by Spring. Both the AJAX sign-in and logout replies use it to resolve the
	 * institution name.
	 */
	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
}
