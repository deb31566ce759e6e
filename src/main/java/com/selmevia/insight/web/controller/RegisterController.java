/*
 * Serves the registration form at /register and turns a filled-in submission into a stored,
 * logged-in user. Each request first checks that registration is enabled, then checks the hidden
 * "comment" token that the form was rendered with. Only a non-empty form submission with a VALID
 * token goes on to validation and binding through the inherited handleSubmit. The user is then
 * saved with a digested password and given a default media group, and is authenticated with the
 * clear-text password. The application configuration, the page sizes and the authenticated entity
 * are kept in the session through SessionManager.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.validator.NewUserValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.validation.ObjectError;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class RegisterController extends BaseController {

	/**
	 * Result of checking the "comment" token: only VALID lets a submission proceed, EXPIRED
	 * re-renders the form with an error, and TOO_FAST or INVALID re-render it silently.
	 */
	private enum HumanSubmissionValidation { VALID, TOO_FAST, EXPIRED, INVALID };

	private String registerView = "registerView";
	/**
	 * The success view is appended to the servlet context URL, so "/" redirects to the application
	 * root.
	 */
	private String registerSuccessView = "/";
	private String registerFailureView = "registerView";

	@Value("${register.minimalClientSideDefault}")
	private boolean minimalClientSideDefault;

	@Autowired
	private InsightFacade insight;

	/**
	 * Installs NewUserValidator as the only validator and names the User properties that
	 * handleSubmit may bind from the request.
	 */
	@Autowired
	public RegisterController(@Qualifier("newUserValidatorBean") NewUserValidator newUserValidatorBean) {
		setValidationList(new Validator[] { newUserValidatorBean });
		setAllowedFields(User.class, "username", "password", "firstName", "lastName", "email", "defaultPageSize", "defaultThumbnailSize");
	}

	@RequestMapping("/register")
	public ModelAndView handleRegistration(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		// sendError has already written a 403, so returning null tells Spring not to render a
		// view.
		if(!isRegistrationEnabled(request)) {
			log.warn("Rejecting registration request because registration is disabled. RemoteAddr=" + request.getRemoteAddr());
			rejectRegistrationRequest(response);
			return null;
		}

		String username = ParameterManager.getUsername(request);
		String password = ParameterManager.getPassword(request);
		String passwordConfirm = ParameterManager.getPasswordConfirm(request);
		String firstName = ParameterManager.getFirstName(request);
		String lastName = ParameterManager.getLastName(request);
		String email = ParameterManager.getEmail(request);
		String defaultPageSize=request.getParameter("defaultPageSize");
		String defaultThumbnailSize=request.getParameter("defaultThumbnailSize");
		String comment = request.getParameter("comment");
		
		// True only when all six fields are empty, as on a first visit, so such a request is
		// treated as a fresh form and not as a failed submission.
		boolean emptyCredentials =  emptyOrNull(username) && emptyOrNull(password) && emptyOrNull(passwordConfirm) && emptyOrNull(firstName) && emptyOrNull(lastName) && emptyOrNull(email);
		// A missing token counts as INVALID without any decryption attempt.
		HumanSubmissionValidation submissionValidation = emptyOrNull(comment) ? HumanSubmissionValidation.INVALID : validateHumanSubmission(comment);

		if(!emptyCredentials && ParameterManager.isFormSubmit(request) && (submissionValidation == HumanSubmissionValidation.VALID)) {
			
			ModelAndView mv = null;

			try {

				User newUser = new User();

				String[] first = ParameterManager.getWebAppServletContext(request).split(":");
				first[0] = request.getScheme();
				String successUrl = StringUtils.join(first,':') + registerSuccessView;
				mv = handleSubmit(newUser, request, new RedirectView(successUrl), registerFailureView);

				// Errors in the model mean validation failed; the entered values except the
				// passwords are echoed back and the failure view is returned without registering
				// anything.
				if (mv.getModelMap().get("errors") != null) {
					mv.addObject("firstName", firstName);
					mv.addObject("username", username);
					mv.addObject("lastName", lastName);
					mv.addObject("email", email);
					mv.addObject("defaultPageSize", defaultPageSize);
					mv.addObject("defaultThumbnailSize", defaultThumbnailSize);
					mv.addObject("comment", PasswordEncryptUtils.digest());
					return mv;
				}

				// The clear-text password is kept because loginUser authenticates with it after
				// the stored password has been replaced by its digest.
				String clearTextPassword = newUser.getPassword();
				String encrptedPassword = PasswordEncryptUtils.digest(newUser.getPassword());
				newUser.setPassword(encrptedPassword);

				// at this point, we have a good registration request object to work with
				log.info("User Validated. Now registering..");
				insight.registerUser(newUser);

				// A positive id means registerUser stored the user; the default group is created
				// only then, and the user is saved again only if the group also received an id.
				if (newUser.getId() > 0) {

					MediaGroup defaultGroup = new MediaGroup();
					defaultGroup.setDisplayName( WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_DEFAULT_NAME, request) );
					defaultGroup.setUserId( newUser.getId() );

					insight.saveMediaGroup(defaultGroup);

					if (defaultGroup.getId() > 0) {
						newUser.setDefaultGroupId( defaultGroup.getId() );
						insight.saveUser( newUser);
						SessionManager.setDefaultMediaGroupName(request, defaultGroup.getDisplayName());
					}
				}

				// Puts the clear-text password back before logging in. The redirect from
				// handleSubmit is returned even if the login fails.
				newUser.setPassword(clearTextPassword);
				log.info("User Registered. Now Logging in " + newUser.getUsername() + "...");
				loginUser(newUser, request);

			} catch (Exception e) {
				// Any failure in registration, group creation or login is logged and wrapped, so
				// the caller sees a single ServletException.
				log.error(e.getMessage(), e);
				throw new ServletException("Registration could not be completed", e);
			}
			
			return mv;			
		
		} else {
			// Reached on a first visit, on a non-submit request, or when the token is not VALID;
			// each time a new token is issued.
			ModelAndView mv = new ModelAndView(registerView);

			mv.addObject("minimalClientSideDefault", minimalClientSideDefault);
			// The token is the current time in milliseconds, encrypted; validateHumanSubmission
			// decrypts it later to measure how long the form was open.
			mv.addObject("comment", PasswordEncryptUtils.encrypt(String.valueOf(System.currentTimeMillis()), null, null));
			if(ParameterManager.isFormSubmit(request) && !emptyCredentials) {
				mv.addObject("firstName", firstName);
				mv.addObject("username", username);
				mv.addObject("lastName", lastName);
				mv.addObject("email", email);
				mv.addObject("defaultPageSize", defaultPageSize);
				mv.addObject("defaultThumbnailSize", defaultThumbnailSize);
			}

			if(submissionValidation == HumanSubmissionValidation.EXPIRED) {
				List<ObjectError> errors = new ArrayList<ObjectError>();
				String expiredMessage = WebMessageManager.getApplicationContext(request).getMessage("register.securitykey.expired", null, request.getLocale());
				errors.add(new ObjectError("registerForm", expiredMessage));
				mv.addObject("errors", errors);
			}

			return mv;
		}
	}

	/**
	 * Prefers the facade's current configuration and caches it in the session; if the facade
	 * returns null, the session copy decides, and with neither, registration counts as disabled.
	 */
	private boolean isRegistrationEnabled(HttpServletRequest request) {

		ApplicationConfiguration latestConfig = insight.getApplicationConfiguration();

		if(latestConfig != null) {
			SessionManager.setAppConfig(request, latestConfig);
			return latestConfig.isRegistrationEnabled();

		} else {
			ApplicationConfiguration sessionConfig = SessionManager.getAppConfig(request);
			return sessionConfig != null && sessionConfig.isRegistrationEnabled();

		}
	}

	private void rejectRegistrationRequest(HttpServletResponse response) throws ServletException {
		try {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "New user registration is not available at this time.");
		} catch(IOException e) {
			throw new ServletException("Could not send registration-disabled response", e);
		}
	}

	boolean emptyOrNull(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Authenticates with the remote address and clear-text password; on success copies the user's
	 * default page and thumbnail sizes into the session, and on failure only logs.
	 */
	private void loginUser(User newUser, HttpServletRequest request) {

		User loggedInUser = (User) insight.authenticate( request.getRemoteAddr(), newUser.getUsername(), newUser.getPassword());

		if (loggedInUser != null ) {
			log.info("User logged in.");
			SessionManager.setPageSize(request, loggedInUser.getDefaultPageSize() );
			SessionManager.setResolutionSize(request, loggedInUser.getDefaultThumbnailSize());
			SessionManager.setAuthenticatedEntity(request, loggedInUser);
		} else {
			log.error("Couldn't log in user after registration");
		}
	}

	/**
	 * A value accepted by PasswordEncryptUtils.matches is VALID at once; otherwise it is decrypted
	 * to a timestamp. Example: issued at t, a submission at t+5000 is TOO_FAST, at t+30000 VALID
	 * and at t+700000 EXPIRED. Exactly 10000 ms is still TOO_FAST and exactly 600000 ms still
	 * VALID. A decrypt or parse failure gives INVALID.
	 */
	private HumanSubmissionValidation validateHumanSubmission(String validationValue) {

		try {
			if(PasswordEncryptUtils.matches(validationValue)) {
				return HumanSubmissionValidation.VALID;
			}
		} catch (Exception e) {
			// must not be a hard-coded key, lets check encryption
		}

		try {
			String timeSubmit = PasswordEncryptUtils.decrypt(validationValue, null, null);

			long timeElapsedMilli = System.currentTimeMillis() - Long.parseLong(timeSubmit);

			// 10 minutes
			if(timeElapsedMilli > 10*60*1000) {
				return HumanSubmissionValidation.EXPIRED;
			}

			// more than 10 seconds
			if(timeElapsedMilli > 10000) {
				return HumanSubmissionValidation.VALID;
			}

		} catch(Exception e) {
			log.error("Could not validate submission by time. Are you human?");
			e.printStackTrace();
			return HumanSubmissionValidation.INVALID;
		}
		
		return HumanSubmissionValidation.TOO_FAST;
	}

	/**
	 * The setters replace the injected facade, view names and client-side default.
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	public void setRegisterFailureView(String registerFailureView) {
		this.registerFailureView = registerFailureView;
	}

	public void setRegisterSuccessView(String registerSuccessView) {
		this.registerSuccessView = registerSuccessView;
	}

	public void setRegisterView(String registerView) {
		this.registerView = registerView;
	}

	public void setMinimalClientSideDefault(boolean minimalClientSideDefault) {
		this.minimalClientSideDefault = minimalClientSideDefault;
	}
}
