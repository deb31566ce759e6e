/*
 * Handles the login form and its variants, logout and forgotten-password requests, and returns
 * Spring ModelAndView results. Each login handler first returns the blank form when no username
 * was posted. Otherwise it checks a reCAPTCHA answer if both captcha keys are set and the
 * username's stored failed-attempt count has reached the configured limit. It then authenticates
 * through the InsightFacade, moves the session attributes into a new session and loads the user's
 * media groups. Success clears the failed-attempt record and then either redirects to a local
 * return URL or runs an extra action. Failure records an attempt and re-renders the form, adding
 * the captcha key once the limit is reached.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Instance fields hold only configuration, which is view names and the facade, so per-request data
 * always comes from the request or session.
 */
public class LoginController extends BaseController 
{
    /**
     * Rendered for the blank form, with no username posted, and after logout.
     */
    protected String 		loginView;
    /**
     * Appended to the web-app context for the default post-login redirect, and also rendered
     * directly by the data-failure and clone paths.
     */
    protected String		loginSuccessView;
    protected String    	loginFailureView;
    protected String		logoutView;
    
    protected String 		forgotPasswordView;
    protected String 		forgotPasswordSuccessView;
    protected String    	forgotPasswordFailureView;
    /**
     * Default view name, kept unless setEditMediaGroupView replaces it.
     */
    protected String		editMediaGroupView = "editMediaGroupView";
    
    protected String[]		skipLoginRedirectUrls = {"/logout","/login"};  // urls never used as a post-login redirect target
    /**
     * View-name prefix that Spring treats as a client redirect rather than a rendered view.
     */
    protected String     	REDIRECT = "redirect:"; 
    
    /**
     * Injected through setInsight; every handler except handleLogout dereferences it, so it must
     * be set before requests arrive.
     */
    protected InsightFacade insight;

    protected final Log logger = LogFactory.getLog(getClass());
    
    /**
     * Plain login entry point: blank form, then captcha rule, then authentication, then redirect;
     * every failure path ends in handleLoginFailure, which records an attempt.
     */
    public ModelAndView handleLogin(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException 
    {
		// A non-null result means no username was posted, so the form is shown and nothing is
		// counted.
		ModelAndView mv = handleLoginBlankLoginForm(request, response);
		if (mv != null) return mv;
		
		ApplicationConfiguration acp = insight.getApplicationConfiguration();
		String recaptchaPublicKey = acp.getRecaptchaPublicKey();
		String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
		int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();
		
        try 
        {
    		// Captcha is enforced only when both keys are configured. Example: with 3 allowed
    		// failures, a user with 3 stored failures must answer it and one with 2 need not; with
    		// a limit of 0, every login needs it.
    		if (StringUtils.isNotEmpty(recaptchaPublicKey) && StringUtils.isNotEmpty(recaptchaPrivateKey)) {
    			FailedLoginAttempt fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
    			// No stored record counts as zero failures.
    			int numberOfFailedAttempt = fla==null?0:fla.getNumberOfFailedAttempt();
    	    	if (numberOfFailedAttempt >= numberOfFailedAttemptsAllowed) {
	    			String remoteAddr = request.getRemoteAddr();
	    	    	ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
	    	    	reCaptcha.setPrivateKey(recaptchaPrivateKey);
	    	    	String challenge = request.getParameter("recaptcha_challenge_field");
	    	    	String uresponse = request.getParameter("recaptcha_response_field");
	    	        ReCaptchaResponse reCaptchaResponse = reCaptcha.checkAnswer(remoteAddr, challenge, uresponse);
	    	        // A wrong answer is thrown as a login failure, so it is caught below and adds
	    	        // to the failed-attempt count like bad credentials.
	    	        if (!reCaptchaResponse.isValid()) {
	    	        	throw new AuthenticationFailureException("Invalid Login");
	            	}
    	    	}
    		}

    		// Throws on bad credentials, so the failed-attempt record is removed only after a
    		// successful authentication.
    		handleLoginAuthentication(request, response);
    		insight.removeFailedLoginAttempt(ParameterManager.getUsername(request));
    		return successfulLoginView(request, response); 
    }
    catch (AuthenticationFailureException afe) 
    {
    	return handleLoginFailure(request); 
    }
    catch (Exception e) 
    {
    	log.error("handleLogin(): " + e);
    	e.printStackTrace();
    	return handleLoginFailure(request); 
    }
} 

    /**
     * Redirects to the requested return URL only when it passes all three checks; otherwise it
     * redirects to the context plus loginSuccessView. Both targets go through createRedirectBase
     * with the SSL setting.
     */
    protected ModelAndView successfulLoginView(HttpServletRequest request, HttpServletResponse response) 
    {
    	String redirectBase = ParameterManager.getWebAppServletContext(request);
		String returnUrl = getReturnUrl(request);
		boolean sslEnabled = SessionManager.getAppConfig(request).isSslEnabled();
		
		// URLs in skipLoginRedirectUrls are refused so that login never sends the user back to
		// login or logout, and isLocalReturnUrl keeps the redirect on this server.
		if (returnUrl != null && !ParsingUtils.containsIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)
				&& isLocalReturnUrl(request, returnUrl)) {
			returnUrl = createRedirectBase(request, response, returnUrl, redirectBase, sslEnabled);
	    	return new ModelAndView(REDIRECT + returnUrl);
		}
		else {
			// If the context is empty, the redirect target is that context string unchanged,
			// without loginSuccessView.
			if (StringUtils.isNotEmpty(redirectBase)) {
				redirectBase = redirectBase + this.loginSuccessView;
				redirectBase = createRedirectBase(request, response, "", redirectBase, sslEnabled);
			}
			return new ModelAndView(REDIRECT + redirectBase);
		}
    }

    private boolean isLocalReturnUrl(HttpServletRequest request, String returnUrl)
    {
    	String url = returnUrl.trim();
    	if (url.startsWith("/")) {
    		// A leading "//" or "/\" is rejected because browsers can read either one as a host
    		// name instead of a path.
    		return !(url.startsWith("//") || url.startsWith("/\\"));
    	}
    	try {
    		URI uri = new URI(url);
    		String scheme = uri.getScheme();
    		if (scheme == null) {
    			// With no scheme, a URL is local only if it also has no authority part.
    			return uri.getRawAuthority() == null;
    		}
    		String host = uri.getHost();
    		// Only http and https with a matching host pass; other schemes such as mailto fail
    		// here.
    		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
    				&& host != null && host.equalsIgnoreCase(request.getServerName());
    	}
    	catch (URISyntaxException use) {
    		// Anything java.net.URI cannot parse is refused.
    		return false;
    	}
    }

    /**
     * Applies the same captcha rule as handleLogin. An invalid answer throws
     * AuthenticationFailureException so it is handled like bad credentials.
     */
    private void verifyRecaptcha(HttpServletRequest request)
    {
    	ApplicationConfiguration acp = insight.getApplicationConfiguration();
    	String recaptchaPublicKey = acp.getRecaptchaPublicKey();
    	String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
    	// The add-media, add-page and clone handlers call this before authenticating. The
    	// exception it throws is unchecked, so it reaches their catch blocks without a throws
    	// clause.
    	if (StringUtils.isNotEmpty(recaptchaPublicKey) && StringUtils.isNotEmpty(recaptchaPrivateKey)) {
    		FailedLoginAttempt fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
    		int numberOfFailedAttempt = fla==null?0:fla.getNumberOfFailedAttempt();
    		if (numberOfFailedAttempt >= acp.getRecaptchaAllowedFailedAttempts()) {
    			ReCaptchaImpl reCaptcha = new ReCaptchaImpl();
    			reCaptcha.setPrivateKey(recaptchaPrivateKey);
    			ReCaptchaResponse reCaptchaResponse = reCaptcha.checkAnswer(request.getRemoteAddr(),
    					request.getParameter("recaptcha_challenge_field"), request.getParameter("recaptcha_response_field"));
    			if (!reCaptchaResponse.isValid()) {
    				throw new AuthenticationFailureException("Invalid Login");
    			}
    		}
    	}
    }

    /**
     * A null user is ignored. Otherwise the default group and the full group list are loaded and
     * handed to SessionManager together.
     */
    protected void postLogin(HttpServletRequest request, User user) 
    {
    	if (user != null) {
    		MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
			List<MediaGroup> mgs = insight.getMediaGroups(user);
			SessionManager.postLogin(request, user, mg, mgs);
		}
    }

    /**
     * The facade returns an Object that is null on failure and a User on success; the cast below
     * relies on that.
     */
    protected User handleLoginAuthentication(HttpServletRequest request,  HttpServletResponse response) 
    {
    	Object obj = insight.authenticate(request.getRemoteAddr(), ParameterManager.getUsername(request), ParameterManager.getPassword(request));
    	if (obj == null) {
     		throw new AuthenticationFailureException("Invalid Login");
    	}
		// copy the attributes into a fresh session so the session id changes on login
		HttpSession session = request.getSession();
		// Attributes are copied out first because invalidate discards them along with the old
		// session.
		Map<String,Object> values = new HashMap<String,Object>();
		Enumeration e = session.getAttributeNames();
		while (e.hasMoreElements()) 
		{
			String name = (String) e.nextElement();
			values.put(name,  session.getAttribute(name));
		}
		// The old session must be invalidated first, or getSession(true) would return it again
		// instead of creating a new one.
		session.invalidate();
		HttpSession newSession = request.getSession(true); 
		// The servlet API takes seconds, so 60000 is about 16.7 hours of allowed inactivity.
		newSession.setMaxInactiveInterval(60000);
		Iterator it = values.entrySet().iterator();
		while (it.hasNext()) {
	        Map.Entry pairs = (Map.Entry)it.next();
	        newSession.setAttribute((String) pairs.getKey(), pairs.getValue());
	    }

    	User user = (User) obj;
    	// Runs after the swap, so request.getSession() at this point returns the new session.
    	postLogin(request, user);

		return user;
    }
    
    /**
     * Returns the login view when the username is null or empty, and null otherwise, which tells
     * the caller to go on with authentication.
     */
    protected ModelAndView handleLoginBlankLoginForm(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException 
    {
    	ModelAndView mv = null;
      	if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
    		mv = new ModelAndView(this.loginView);
    		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
    		// A login message is passed through only when one is present and non-empty.
    		if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
    			mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
    		}
    	}
    	return mv;
    }
    
    /**
     * Records the attempt and rebuilds the form with the username, a failure message key and the
     * return URL.
     */
    protected ModelAndView handleLoginFailure(HttpServletRequest request)
    {
    	ModelAndView mv = new ModelAndView(this.loginFailureView);
    	ApplicationConfiguration acp = insight.getApplicationConfiguration();
		String recaptchaPublicKey = acp.getRecaptchaPublicKey();
		String recaptchaPrivateKey = acp.getRecaptchaPrivateKey();
		int numberOfFailedAttemptsAllowed = acp.getRecaptchaAllowedFailedAttempts();
		// The attempt is saved before the count is read, so the form shows the captcha on the same
		// count that the next login attempt will test against.
		insight.saveFailedLoginAttempt(ParameterManager.getUsername(request));
		FailedLoginAttempt fla = insight.getFailedLoginAttempt(ParameterManager.getUsername(request));
		int numberOfFailedAttempt = fla==null?0:fla.getNumberOfFailedAttempt();
		mv.addObject("username", ParameterManager.getUsername(request));
		mv.addObject("loginMessage", "login.authenticationFailure.message");
		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
    	  
    	if (StringUtils.isNotEmpty(recaptchaPublicKey) && StringUtils.isNotEmpty(recaptchaPrivateKey)) {
    		// Exposing the public key is what makes the form render the captcha. Example: with a
    		// limit of 3, the third recorded failure adds it.
    		if (numberOfFailedAttempt >= numberOfFailedAttemptsAllowed) {
    			mv.addObject("recaptchaPublicKey", recaptchaPublicKey);
    		}
    	}
    	return mv;
    }
    
    /**
     * Renders the login view directly rather than redirecting, and carries a logout message.
     */
    public ModelAndView handleLogout(HttpServletRequest request, HttpServletResponse response) 
    		throws ServletException 
    {
		ModelAndView mv = new ModelAndView(this.loginView); // forward directly to logon page
	
  
	    // need to logout now from the Shiro authentication realm
		Subject subject = SecurityUtils.getSubject();
		// Ends the Shiro subject's authenticated state for the current request's subject.
		subject.logout();
		mv.addObject("loginMessage", MessageManager.MessageKeys.LOGOUT_MESSAGE.getValue());
		return mv;
	}
	
	/**
	 * A missing or empty email shows the plain form. Otherwise the reset is processed and the
	 * success or failure view is chosen by outcome; exceptions other than the two caught here
	 * propagate.
	 */
	public ModelAndView handleForgotPassword(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException 
	{
		if (StringUtils.isNotEmpty(ParameterManager.getEmail(request))) {
			try {
				insight.processForgotPassword(ParameterManager.getEmail(request), request.getRemoteAddr());
			    ModelAndView mv = new ModelAndView(this.forgotPasswordSuccessView);
				mv.addObject("loginMessage", "login.forgotPasswordSuccess.message");
				return mv;
			}
			catch (EmailFailureException efe) {
			    ModelAndView mv = new ModelAndView(this.forgotPasswordFailureView);
				mv.addObject("loginMessage", "login.forgotPasswordFailure.message");
				return mv;
			}
			catch (DataAccessException dae) {
			    ModelAndView mv = new ModelAndView(this.forgotPasswordFailureView);
				mv.addObject("loginMessage", "login.forgotPasswordEmailFailure.message");
				return mv;
			}  
		}
		else {
			return new ModelAndView(this.forgotPasswordView);
		}
	}

	/**
	 * Login followed by adding the posted media to the user's default group. Only
	 * AuthenticationFailureException is caught here, so other errors propagate, unlike in
	 * handleLogin.
	 */
	public ModelAndView handleLoginAddMediaToDefaultGroup(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException 
	{
		ModelAndView mv = handleLoginAddMediaToDefaultGroupBlankLoginForm(request, response);
		if (mv != null) return mv;
		try 
		{
	        // The captcha is checked before the credentials, so a wrong answer fails the login
	        // without authenticating.
	        verifyRecaptcha(request);
	        User user = handleLoginAuthentication(request, response);
	        insight.removeFailedLoginAttempt(ParameterManager.getUsername(request));
	        // A negative default group id means there is no target group, so the user is sent to
	        // settings and the media is not added.
	        if (user.getDefaultGroupId() < 0) {
	        	return redirectToSettingView(request);
	        }
	        try {
	        	insight.addMediaToDefaultGroup(ParameterManager.getMediaId(request), user);
	        }
	        catch (DataRetrievalFailureException dre) {
	        	return handleDataRetrievalFailureException(request, dre);
	        }
	     	return successfulLoginView(request, response);
	    }
	    catch (AuthenticationFailureException afe) 
	    {
	    	return handleLoginAddMediaToDefaultGroupFailure(request); 
	    }
	}
	
	/**
	 * Renders loginSuccessView directly, not as a redirect, so the user is logged in even though
	 * the media lookup failed.
	 */
	protected ModelAndView handleDataRetrievalFailureException(HttpServletRequest request, DataRetrievalFailureException dre) 
	{
    	log.error("addMediaToDefaultGroup(): " + dre);
    	dre.printStackTrace();
    	ModelAndView mv = new ModelAndView(loginSuccessView);
    	mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
    	return mv;
	}
	
	/**
	 * Adds the media flags to the normal failure form so that the retry posts back to this action.
	 */
	protected ModelAndView handleLoginAddMediaToDefaultGroupFailure(HttpServletRequest request)
	{
		ModelAndView mv = handleLoginFailure(request);
		mv.addObject("addMediaToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));
		return mv;
	}
	  
	/**
	 * The target is the servlet path plus the localized settings URL. The return URL comes from
	 * the session here, not from the request parameter.
	 */
	protected ModelAndView redirectToSettingView(HttpServletRequest request)
	{
		ModelAndView mv = null;
	    mv = new ModelAndView(REDIRECT+request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.USER_SETTINGS_URL,request));
      	mv.addObject("addMediaToDefaultGroup", true);
    	mv.addObject("mediaId", ParameterManager.getMediaId(request));
    	mv.addObject(SessionManager.SessionAttributeNames.returnUrl.toString(), SessionManager.getReturnUrl(request));
		return mv;
	}
	  
	/**
	 * Most handlers read the return URL through this method; redirectToSettingView reads it from
	 * the session instead.
	 */
	protected String getReturnUrl(HttpServletRequest request)
	{
	    String returnUrl = ParameterManager.getReturnUrl(request);
	    return returnUrl;
	}
    
	/**
	 * Same as handleLoginBlankLoginForm, plus the media flag and id so that the form posts back to
	 * the add-media action.
	 */
	protected ModelAndView handleLoginAddMediaToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response) 
	    		throws ServletException 
	    {
	    	ModelAndView mv = null;
	      	if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
	    		mv = new ModelAndView(this.loginView);
	    		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
	    		if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
	    			mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
	    		}
	    		mv.addObject("addMediaToDefaultGroup", true);
	    		mv.addObject("mediaId", ParameterManager.getMediaId(request));
	    		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
	    	}
	    	return mv;
	    }
	
	  
	  /**
	   * Login followed by creating a new media item for a book page and adding it to the default
	   * group. The steps after authentication use the session's user and credentials rather than
	   * the returned user.
	   */
	  public ModelAndView handleLoginAddPageToDefaultGroup(HttpServletRequest request, HttpServletResponse response) 
				throws ServletException 
		{
			ModelAndView mv = handleLoginAddPageToDefaultGroupBlankLoginForm(request, response);
			if (mv != null) return mv;
			try 
			{
		        verifyRecaptcha(request);
		        User user = handleLoginAuthentication(request, response);
		        insight.removeFailedLoginAttempt(ParameterManager.getUsername(request));
		        if (user.getDefaultGroupId() < 0) {
		        	return redirectToSettingView(request);
		        }
		        try {
		        	// The source media is loaded with the credentials of the authenticated entity
		        	// in the session.
		        	Media media = insight.getMedia(SessionManager.getAuthenticatedEntity(request).getCredentials(), ParameterManager.getMediaId(request), true);
		    		MediaBookController bookController = new MediaBookController();
		        	ExternalMedia bookPageMedia = bookController.constructNewMediaForBookPage(request, media);
		    		// The page media is saved first, then its identity string is used to add it to
		    		// the group.
		    		insight.saveExternalObjectData(bookPageMedia);
		        	insight.addMediaToDefaultGroup(bookPageMedia.getIdentity().toString(), SessionManager.getUser(request));
		        	// Marks the default group as modified in the session after the add.
		        	SessionManager.setMediaGroupModifed(request, SessionManager.getUser(request).getDefaultGroupId());
		        }
		        catch (DataRetrievalFailureException dre) {
		        	return handleDataRetrievalFailureException(request, dre);
		        }
		     	return successfulLoginView(request, response);
		    }
		    catch (AuthenticationFailureException afe) 
		    {
		    	return handleLoginAddPageToDefaultGroupFailure(request); 
		    }
		}
	  
	  /**
	   * Failure form with the page flags, media id and pageId so that the retry returns here.
	   */
	  protected ModelAndView handleLoginAddPageToDefaultGroupFailure(HttpServletRequest request)
	  {
		ModelAndView mv = handleLoginFailure(request);
		mv.addObject("addPageToDefaultGroup", true);
		mv.addObject("mediaId", ParameterManager.getMediaId(request));
		mv.addObject("pageId", request.getParameter("pageId"));
		return mv;
	  }
	  
	  /**
	   * Blank form carrying the page flags, media id and pageId for the add-page action.
	   */
	  protected ModelAndView handleLoginAddPageToDefaultGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response) 
	    		throws ServletException 
	    {
	    	ModelAndView mv = null;
	      	if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
	    		mv = new ModelAndView(this.loginView);
	    		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
	    		if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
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
	   * Login followed by opening the group editor in clone mode when a usable return URL is
	   * present. The return URL is only passed to the view here and is not redirected to.
	   */
	  public ModelAndView handleLoginCloneMediaGroup(HttpServletRequest request, HttpServletResponse response) 
				throws ServletException 
		  {
			  ModelAndView mv = handleLoginCloneMediaGroupBlankLoginForm(request, response);
			  if (mv != null) return mv;
			  try 
			  {
				  verifyRecaptcha(request);
				  User user = handleLoginAuthentication(request, response);
				  insight.removeFailedLoginAttempt(ParameterManager.getUsername(request));
				  
				  String returnUrl = getReturnUrl(request);
				  // Uses an ends-with check against skipLoginRedirectUrls and no local-URL check,
				  // unlike successfulLoginView.
				  if (returnUrl != null && !ParsingUtils.endsWithIgnoreCaseTrim(returnUrl, skipLoginRedirectUrls)) {
					  mv = new ModelAndView(this.editMediaGroupView);
					  // The group id parameter defaults to -1 when absent.
					  MediaGroup  mediaGroup = insight.getMediaGroup(ParameterManager.getMediaGroupId(request, -1), user);
					  mv.addObject("formBackingObject", mediaGroup);
					  mv.addObject("cloneGroup", true);
					  mv.addObject("myFolders", SessionManager.getUser(request).getFolders());
					  mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), returnUrl);
					  return mv;
				  }
				  else {
					  // With no usable return URL, loginSuccessView is rendered directly, not
					  // redirected to.
					  return new ModelAndView(this.loginSuccessView);
				  }
			  }
			  catch (AuthenticationFailureException afe) 
			  {
				  return handleLoginCloneMediaGroupFailure(request); 
			  }
		  }
		  
	  /**
	   * Failure form with the clone flag and group id so that the retry returns to the clone
	   * action.
	   */
	  protected ModelAndView handleLoginCloneMediaGroupFailure(HttpServletRequest request)
	  {
		  ModelAndView mv = handleLoginFailure(request);
		  mv.addObject("cloneMediaGroup", true);
		  mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));
		  return mv;
	  }
	  
	  /**
	   * Blank form carrying the clone flag and group id, defaulting to -1.
	   */
	  protected ModelAndView handleLoginCloneMediaGroupBlankLoginForm(HttpServletRequest request, HttpServletResponse response) 
	    		throws ServletException 
	   {
	    	ModelAndView mv = null;
	    	if (ParameterManager.getUsername(request) == null || ParameterManager.getUsername(request).length() <= 0) {
	    		mv = new ModelAndView(this.loginView);
	    		mv.addObject(ParameterManager.ParamNames.returnUrl.toString(), getReturnUrl(request));
	    		if (ParameterManager.getLoginMessage(request) != null && ParameterManager.getLoginMessage(request).length() > 0) {
	    			mv.addObject("loginMessage", ParameterManager.getLoginMessage(request));
	    		}
	    		mv.addObject("cloneMediaGroup", true);
	    		mv.addObject("mediaGroupId", ParameterManager.getMediaGroupId(request, -1));
	    	}
	    	return mv;
	    }
	  
	/**
	 * Supplies the facade that all login, failure and forgot-password paths call.
	 */
	public void setInsight(InsightFacade insight) 
	{
		this.insight = insight;
	}
	
	public void setForgotPasswordFailureView(String forgotPasswordFailureView) 
	{
		this.forgotPasswordFailureView = forgotPasswordFailureView;
	}

	public void setForgotPasswordSuccessView(String forgotPasswordSuccessView) 
	{
		this.forgotPasswordSuccessView = forgotPasswordSuccessView;
	}
	
	public void setForgotPasswordView(String forgotPasswordView) 
	{
		this.forgotPasswordView = forgotPasswordView;
	}
	
    public void setLoginFailureView(String loginFailureView) 
    {
        this.loginFailureView = loginFailureView;
    }
    
    public void setLoginSuccessView(String loginSuccessView) 
    {
        this.loginSuccessView = loginSuccessView;
    }


    public void setLoginView(String loginView) 
    {
        this.loginView = loginView;
    }

    public void setLogoutView(String logoutView) 
    {
        this.logoutView = logoutView;
    }
    
    /**
     * Replaces the default editMediaGroupView used by the clone handler.
     */
    public void setEditMediaGroupView(String editMediaGroupView) 
    {
        this.editMediaGroupView = editMediaGroupView;
    }
}
