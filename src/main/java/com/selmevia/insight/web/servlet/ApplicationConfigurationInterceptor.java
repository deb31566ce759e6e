/*
 * Before each handler runs, records the request URL and puts the application configuration into
 * the session context through SessionManager. The configuration is fetched from the facade on the
 * first request and kept in a field. Later requests reuse that same object without asking the
 * facade again.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class ApplicationConfigurationInterceptor implements HandlerInterceptor {
	protected Log log = LogFactory.getLog(this.getClass());
	protected ApplicationConfiguration appConfig = null;
	
	@Autowired
	private InsightFacade insight;

	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws ServletException, IOException {
		InsightWebUtils.setRequestUrl(request);
		setAppConfig(request);

		// Always returns true, so this interceptor never stops a request.
		return true;
	}

	private void setAppConfig(HttpServletRequest request) {
		// The field is shared by every request this component instance handles, and once set it is
		// never reloaded.
		if (appConfig == null) {
			appConfig = insight.getApplicationConfiguration();
		}
		SessionManager.setAppConfig(request, appConfig);
	}
	
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
	}

	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
	}
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}
}
