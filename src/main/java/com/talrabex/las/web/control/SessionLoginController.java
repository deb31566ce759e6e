package com.talrabex.las.web.control;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.QueryService;

import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 *	Title:        LAS
 *	Description:  A controller to control the session login.
 */

public class SessionLoginController implements Controller
{
	protected final Log logger = LogFactory.getLog(getClass());

	protected AuthenticationService authenticationService = null;
	protected QueryService queryService = null;

	// This controller handles a list of custom views to redirect to.
    protected List<String> redirectViews = null;

    /**
     * Validates the sessionId parameter against the caller's address, stores the login in the HTTP
     * session and redirects. redirectViews needs at least one entry, and a second one once a task
     * exists for the login.
     */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		String sessionId = request.getParameter("sessionId");

		logger.debug("sessionId " + sessionId);

		// The first view is the default redirect; the second one is used
		// when a task already exists for this login.
		String redirectView = redirectViews.get(0);

		Login login = null;

		try
		{
			// This runs before the session is written, so a failed validation leaves any earlier
			// "login" attribute in place.
			login = authenticationService.validate(sessionId, request.getRemoteAddr());

			request.getSession(true).setAttribute("login", login);

			// A null result keeps the default view. A non-null one switches to the second view,
			// with the task name as a query parameter.
			SchedulerInformation latestSchedulerInformation = queryService.getLatestTaskSchedulerInformation(login.getInstitutionId(),
					login.getCollectionId(), login.getVcId());

			if (latestSchedulerInformation != null)
			{
				String taskName = latestSchedulerInformation.getTaskName();

				// Encoding keeps names with spaces or '&' intact in the query string; for example,
				// "a b" becomes "a+b".
				redirectView = redirectViews.get(1) + "?taskName=" + URLEncoder.encode(taskName, "UTF-8");

				logger.debug("Task " + taskName + " exists. Redirects to the reschedule page.");
			}

        // If validation fails, fall back to a login already stored in the session.
        } catch (LASException le) {

			// Reached when validation or the task lookup throws LASException. With a login already
			// in the session, the redirect goes to the first view even if a task exists.
			// getSession() creates a session when none exists, so a new visitor reaches the null
			// check below.
			Object obj = request.getSession().getAttribute("login");

			// The user is not yet in session, so rethrow the error.
			if (obj == null)
			{
				throw le;
			}

			login = (Login)obj;
        }

		// Now select the view.
		return new ModelAndView(new RedirectView(redirectView));
	}


    /* Primary Setters and Getters */
    public void setAuthenticationService(AuthenticationService theAuthenticationService)
    {
        authenticationService = theAuthenticationService;
    }

    public AuthenticationService getAuthenticationService()
    {
        return authenticationService;
   	}

	/**
	 * The specified redirect views.
	 */
    public List getRedirectViews()
    {
		return redirectViews;
    }

    public void setRedirectViews(List<String> v)
    {
        this.redirectViews = v;
    }

	/**
	 * The specified query service.
	 */
	public QueryService getQueryService()
	{
		return queryService;
	}

	/**
	 * The specified query service.
	 */
	public void setQueryService(QueryService queryService)
	{
		this.queryService = queryService;
	}
}
