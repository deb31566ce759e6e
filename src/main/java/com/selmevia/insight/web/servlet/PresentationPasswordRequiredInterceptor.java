/*
 * Guards presentation playback paths. When the path info starts with a configured prefix, it looks
 * up the presentation with the session's authenticated entity and the password the session stored
 * for that presentation id. It forwards to the presentation password page when the lookup returns
 * null. The same check runs from preHandle, where false stops the handler, and again from
 * postHandle, where the result is ignored. Unlike the media group interceptor, it passes the
 * authenticated entity, not the session user, to the facade.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Presentation;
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
 * Forwards requests for password protected presentations to the password required page when the session holds no
 * valid password for the requested presentation.
 */
@Component
public class PresentationPasswordRequiredInterceptor implements HandlerInterceptor {
	protected Log log = LogFactory.getLog(this.getClass());

	public static final String PARAMETER_RESOLUTION_SIZE = "res";
	public static final String PARAMETER_PAGE_SIZE = "pgs";

	/**
	 * The default prefix is /playback/presentation/, and the property may hold a comma separated
	 * list.
	 */
	@Value("${presentationPasswordRequiredInterceptor.presentationPasswordRequiredUrls:/playback/presentation/}")
	protected String[] presentationPasswordRequiredUrls;

	boolean systemIntialized = false;

	@Autowired
	protected MessageSource messageSource;

	@Autowired
	private InsightFacade insight;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws ServletException, IOException {

		return authenticatePassword(request, response);
	}

	private boolean authenticatePassword(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String theUrl = "/";

		// Without path info the URL stays "/", which does not start with the default prefix, so
		// the request passes.
		if (request.getPathInfo() != null) {
			theUrl = request.getPathInfo().toString();
		}

		if (ParsingUtils.startsWithIgnoreCaseTrim(theUrl, presentationPasswordRequiredUrls)) {
			// The presentation id defaults to -1 when none can be read from the request.
			int pid = ParameterManager.getPresentationId(request, -1);
			// Whatever authenticated entity the session holds is handed to the facade as is.
			Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

			String password = SessionManager.getStoredPresentationPassword(request, pid);

			// A null presentation means this entity and the stored password do not grant access,
			// and the forward below follows.
			Presentation presentation = insight.getPresentation(authenticable, pid, password);

			if (presentation == null) {
				// A forward reuses this request object, so the password page posts back to the page asked for.
				request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), InsightWebUtils.getRequestUrl(request));

				// The forward target is the servlet path plus the page path stored under
				// PRESENTATION_PASSWORD_REQUIRED_URL in the message bundle.
				String passwordRequiredUrl = request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.PRESENTATION_PASSWORD_REQUIRED_URL, request);

				// The id is saved in the session before the forward, so it is already set when the
				// password page runs.
				SessionManager.setPresentationId(request, pid);
				request.getRequestDispatcher(passwordRequiredUrl).forward(request, response);

				// Returning false keeps Spring from calling the handler after the forward has
				// answered.
				return false;
			}
		}

		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
		// Runs the check again after the handler, and whatever it returns is dropped.
		authenticatePassword(request, response);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

	}

	public void setPresentationPasswordRequiredUrls(String[] presentationPasswordRequiredUrls) {
		this.presentationPasswordRequiredUrls = presentationPasswordRequiredUrls;
	}

	/**
	 * The setter accepts only the reloadable bundle implementation, while the field holds any
	 * MessageSource.
	 */
	public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

}
