/*
 * Guards media group pages by path. When the request path info starts with one of the configured
 * prefixes, it asks the facade for the group, passing the session user and the password the
 * session holds for that group id, and it forwards to the password required page if no group comes
 * back. preHandle and postHandle run the same check, so it happens before the handler and again
 * after it. Valid group passwords are put into the session by PasswordInterceptor in this package,
 * through SessionManager.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Forwards requests for password protected media groups to the password required page when the session holds no valid
 * password for the requested group.
 */
@Component
public class MediaGroupPasswordRequiredInterceptor implements HandlerInterceptor {
	protected Log log = LogFactory.getLog(this.getClass());

	public static final String PARAMETER_RESOLUTION_SIZE = "res";
	public static final String PARAMETER_PAGE_SIZE = "pgs";

	@Autowired
	protected MessageSource messageSource;

	/**
	 * Comma separated prefixes from the property, defaulting to the slideshow and view group
	 * paths, matched against the start of the path info.
	 */
	@Value("${mediaGroupPasswordRequiredInterceptor.passwordRequiredUrls:/slideshow/group/,/view/group/}")
	protected String[] passwordRequiredUrls;

	boolean systemIntialized = false;

	@Autowired
	private InsightFacade insight;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws ServletException, IOException {
		return authenticatePassword(request, response);
	}

	private boolean authenticatePassword(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request with no path info is checked as "/", which starts with neither default prefix,
		// so it passes.
		String theUrl = "/";

		if (request.getPathInfo() != null) {
			theUrl = request.getPathInfo().toString();
		}

		if (ParsingUtils.startsWithIgnoreCaseTrim(theUrl, passwordRequiredUrls)) {

			// The group id falls back to -1 when none can be read from the request.
			int mgid = ParameterManager.getMediaGroupId(request, -1);
			User user = SessionManager.getUser(request);
			String password = SessionManager.getStoredMediaGroupPassword(request, mgid);
			// A null group is treated as access denied for this user and stored password, whatever
			// the reason.
			MediaGroup group = insight.getMediaGroup(mgid, user, password);

			if (group == null) {
				// The forward reuses this request object, so the password page can read this URL
				// and return to the page asked for.
				request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), InsightWebUtils.getRequestUrl(request));

				// The target is the servlet path joined with the page path from the message
				// bundle, e.g. servlet path /app and a bundle value of /password give
				// /app/password.
				String passwordRequiredUrl = request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.PASSWORD_REQUIRED_URL, request);
				// The group id is saved in the session before forwarding, so it is already set
				// when the password page runs.
				SessionManager.setMediaGroupId(request, mgid);

				request.getRequestDispatcher(passwordRequiredUrl).forward(request, response);

				// Returning false keeps Spring from calling the handler, since the forward has
				// already produced the response.
				return false;
			}
		}

		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
		// Repeats the check after the handler has run, and the boolean result is dropped.
		authenticatePassword(request, response);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

	}

	public void setPasswordRequiredUrls(String[] passwordRequiredUrls) {
		this.passwordRequiredUrls = passwordRequiredUrls;
	}

	public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}
}
