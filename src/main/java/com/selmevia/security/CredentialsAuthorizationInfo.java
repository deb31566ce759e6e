/*
 * Shiro's simple authorization info plus a credentials id, which stays 0 unless setCredentialsId
 * is called; neither constructor sets it.
 */
package com.selmevia.security;

import java.util.Set;

import org.apache.shiro.authz.SimpleAuthorizationInfo;

public class CredentialsAuthorizationInfo extends SimpleAuthorizationInfo {
	
	protected int credentialsId=0;
	
	private static final long serialVersionUID = 9187096047061870759L;

	
	public CredentialsAuthorizationInfo()
	{
		super();
	}
	
	public CredentialsAuthorizationInfo(Set<String> roles)
	{
		super(roles);
	}
	
	public void setCredentialsId(int id)
	{
		this.credentialsId=id;
	}
	
	public int getCredentialsId()
	{
		return credentialsId;
	}

}
