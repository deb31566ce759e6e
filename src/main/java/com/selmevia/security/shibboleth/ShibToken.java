package com.selmevia.security.shibboleth;

import com.selmevia.security.IpAddressUsernamePasswordToken;

/**
 * Login token for a user whom the fronting Shibboleth service has already signed in: the username
 * comes from the request header that service sets, and the password is empty.
 */
public class ShibToken extends IpAddressUsernamePasswordToken {

	private static final long serialVersionUID = 8081256900307594381L;

	public ShibToken() {
		super();
	}

	public ShibToken(String username) {
		super(username, "");
	}

	public ShibToken(String username, String host) {
		super(username, "", host);
	}

}
