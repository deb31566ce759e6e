package com.talrabex.las.security;

/**
 * The login LAS forms and controllers create: empty for the login form, or with a user name and
 * password.
 */
public class LASLogin extends Login {

	public LASLogin() {
	}

	public LASLogin(String theUserName, String thePassword) {
		this.userName = theUserName;
		this.password = thePassword;
	}
}
