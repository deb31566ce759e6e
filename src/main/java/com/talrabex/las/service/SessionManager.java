package com.talrabex.las.service;

import com.talrabex.las.security.Login;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps validated logins under a new, random session id until the id is used.
 */
public class SessionManager {

	protected Map<String, Login> logins = new ConcurrentHashMap<String, Login>();

	/**
	 * Gives the login a new session id and keeps it under that id.
	 */
	public void addSessionId(Login login) {
		String sessionId = UUID.randomUUID().toString();
		login.setSessionId(sessionId);
		logins.put(sessionId, login);
	}

	/**
	 * Removes the login kept under the session id and returns it; null when there is none.
	 */
	public Login removeSessionId(String sessionId) {
		return sessionId == null ? null : logins.remove(sessionId);
	}
}
