/*
 * Shiro's simple principal collection extended with an int credentials id that defaults to 0.
 * Every constructor except the empty one passes the principals to the parent and then records the
 * id from its own argument. Copying another collection therefore copies its principals but not any
 * id it held.
 */
package com.selmevia.security;

import java.util.Collection;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

public class CredentialsPrincipalCollection extends SimplePrincipalCollection {

	private static final long serialVersionUID = -2554072376379011600L;
	protected int credentialsId=0;
	
	public CredentialsPrincipalCollection()
	{
		super();
	}
	
	public CredentialsPrincipalCollection(Object principal, String realmName,int lunaCredentialsId)
	{
		super(principal,realmName);
		this.credentialsId=lunaCredentialsId;
	}
	
	public CredentialsPrincipalCollection(Collection<Object> principals, String realmName,int lunaCredentialsId)
	{
		super(principals,realmName);
		this.credentialsId=lunaCredentialsId;
	}
	
	public CredentialsPrincipalCollection(PrincipalCollection otherPrincipals,int lunaCredentialsId)
	{
		super(otherPrincipals);
		this.credentialsId=lunaCredentialsId;
	}
	
	public int getCredentialsId()
	{
		return this.credentialsId;
	}
	
	public void setCredentialsId(int lunaCredentialsId)
	{
		this.credentialsId=lunaCredentialsId;
	}
}
