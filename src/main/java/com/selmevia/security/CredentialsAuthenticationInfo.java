/*
 * Extends Shiro's simple authentication info so that its principals are a
 * CredentialsPrincipalCollection holding a numeric credentials id. It can also carry the
 * Authenticable object that a realm resolved for the user.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.Authenticable;

import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.subject.PrincipalCollection;

public class CredentialsAuthenticationInfo extends SimpleAuthenticationInfo 
{
	protected Authenticable authenticable=null;
	
	private static final long serialVersionUID = -5390360453569592339L;
	
	public CredentialsAuthenticationInfo()
	{
		super();
	}
	
	public CredentialsAuthenticationInfo(Object principal, Object credentials,
			String realmName,int lunaCredentialsId)
	{
		super();
		// The inherited field is assigned directly, so the id travels with the principals; readers
		// must cast getPrincipals() to CredentialsPrincipalCollection to get it back.
		this.principals = new CredentialsPrincipalCollection(principal, realmName,lunaCredentialsId);
		this.credentials = credentials;
	}
	
	public CredentialsAuthenticationInfo(PrincipalCollection principals, Object credentials,int lunaCredentialsId)
	{
		super();
		this.principals = new CredentialsPrincipalCollection(principals,lunaCredentialsId);
		this.credentials = credentials;
	}

	public Authenticable getAauthenticable()
	{
		return authenticable;
	}
	
	/**
	 * Set the object representing this user.
	 * 
	 * @param au the user object representing this principle
	 */
	public void setAuthenticable(Authenticable au)
	{
		this.authenticable=au;
	}

}
