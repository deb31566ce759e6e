package com.selmevia.insight.shibboleth.web.servlet;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.servlet.AuthenicationInterceptor;
import com.selmevia.security.shibboleth.ShibToken;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;

/**
 * Used instead of AuthenicationInterceptor when shib.enabled is set. The Shibboleth service in front
 * of the viewer signs the user in and passes the username in a request header (or a request
 * attribute, when it talks AJP); a request that carries it signs that user in here, unless the
 * session already holds that user. The usual IP range and session checks follow.
 */
public class ShibAuthenticationInterceptor extends AuthenicationInterceptor {

	@Value("${shib.usernameHeader:eppn}")
	protected String usernameHeader = "eppn";

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		SessionManager.setApplicationContext(request);
		shibAuthentication(request);
		return super.preHandle(request, response, handler);
	}

	protected void shibAuthentication(HttpServletRequest request) {
		String username = request.getHeader(usernameHeader);
		if (StringUtils.isBlank(username) && request.getAttribute(usernameHeader) != null) {
			username = request.getAttribute(usernameHeader).toString();
		}
		if (StringUtils.isBlank(username)) {
			return;
		}
		username = username.trim();

		Authenticable current = SessionManager.getAuthenticatedEntity(request);
		if (current instanceof User && username.equalsIgnoreCase(((User) current).getUsername())) {
			return;
		}

		ShibToken token = new ShibToken(username);
		token.setIpAddress(request.getRemoteAddr());
		try {
			Authenticable authenticable = insight.authenticate(token);
			if (authenticable instanceof User) {
				User user = (User) authenticable;
				MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
				List<MediaGroup> mgs = insight.getMediaGroups(user);
				SessionManager.postLogin(request, user, mg, mgs);
			}
		} catch (Exception e) {
			log.error("shibAuthentication: " + e.getMessage());
		}
	}

	public void setUsernameHeader(String usernameHeader) {
		this.usernameHeader = usernameHeader;
	}
}
