/*
 * A User that is also Authenticable and adds two plain properties: whether domain authentication
 * is required and an authenticator type string.
 */
package com.selmevia.insight.core.domain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainUser extends User implements Authenticable {

	/**
	 * Built from getClass, so a subclass logs under its own class name; the field is per instance,
	 * not static.
	 */
	protected Log log = LogFactory.getLog(this.getClass());
	
    protected boolean domainAuthenticationRequired;
    protected String authenticatorType;

	public String getAuthenticatorType() {
		return authenticatorType;
	}

	public void setAuthenticatorType(String authenticatorType) {
		this.authenticatorType = authenticatorType;
	}

	public boolean isDomainAuthenticationRequired() {
		return domainAuthenticationRequired;
	}

	public void setDomainAuthenticationRequired(boolean domainAuthenticationRequired) {
		this.domainAuthenticationRequired = domainAuthenticationRequired;
	}
}
