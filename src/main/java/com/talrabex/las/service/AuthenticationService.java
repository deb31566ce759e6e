package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.security.Login;

/**
 * Signs users in to LAS: validate(login) checks the credentials and returns a session id, which
 * validate(sessionId, userAddress) exchanges once for the login.
 */
public interface AuthenticationService {

	public String validate(Login login) throws LASException;

	public Login validate(String sessionId, String userAddress) throws LASException;
}
