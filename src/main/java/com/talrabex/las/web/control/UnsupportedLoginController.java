package com.talrabex.las.web.control;

import com.talrabex.las.LASException;
import com.talrabex.las.security.LASLogin;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;
import org.springframework.web.servlet.view.RedirectView;

/**
 *	Title:        LAS
 *	Description:  A controller that validates an Unsupported Login.
  */

public class UnsupportedLoginController extends SimpleFormController
{
	protected final Log logger = LogFactory.getLog(getClass());

	protected AuthenticationService authenticationService = null;

    // Our custom view to display.
    protected String redirectView = null;


	/**
	* Creates a new LASLogin as the form's model.
	*/
	protected Object formBackingObject(HttpServletRequest request)
		throws Exception
	{
		// Each call returns a new, empty LASLogin, so values from an earlier submission are not
		// carried over.
		Object command = new LASLogin();

		return command;
	}


    /**
     * Performs validation of the login and redirects with the resulting session id.
     */
    public ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
    	throws Exception
    {
		LASLogin login = (LASLogin)command;

		// The caller's address is set before validation, so the authentication service sees where
		// the request came from.
		login.setUserAddress(request.getRemoteAddr());

		// This stays null only if validate throws, and in that case the method exits by
		// rethrowing.
		String sessionId = null;

		try
		{
			// Both catch branches log and rethrow, so a failed validation never reaches the
			// redirect below.
			sessionId = validate(login);

		// Print out the detailed exception information for what went wrong if it was a LAS exception.
		} catch (LASException le) {

			logger.error("handle(..) le: " + le.getErrorCode() + " " + le.getMessage());

			le.printStackTrace();

			throw le;

		} catch (Exception e) {

			logger.error("handle(..) e: " + e.getMessage());

			e.printStackTrace();

			throw e;
		}

        //Now select the view.
        return new ModelAndView(new RedirectView(redirectView + "?sessionId=" + sessionId));
	}


    /** Validates a given login and returns its session id.
     */
    public String validate(Login login)
    	throws LASException
    {
        // Validates the session by calling on the validate method of the authentication service.
        return authenticationService.validate(login);
	}


    /* Primary Setters and Getters */
    public void setAuthenticationService(AuthenticationService service)
    {
        authenticationService = service;
    }

    public AuthenticationService getAuthenticationService()
    {
        return authenticationService;
    }

	public void setRedirectView(String v)
    {
        redirectView = v;
    }

    public String getRedirectView()
    {
        return redirectView;
    }
}
