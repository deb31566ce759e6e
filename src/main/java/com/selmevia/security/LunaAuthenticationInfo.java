/*
 * Serializable result of an authentication check that JAXB writes as an authentication element,
 * holding the user name, whether authentication succeeded, a message and the resolved User. Every
 * field starts as null or false, so an instance reads as unauthenticated until
 * setAuthenticated(true) is called.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.User;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="authentication")
public class LunaAuthenticationInfo implements Serializable
{
	private static final long serialVersionUID = 700L;
	protected String username=null;
	protected boolean authenticated=false;
	protected String message=null;
	protected User user=null;
	
	@XmlElement(name="username")
	public String getUsername() 
	{
		return username;
	}
	
	public void setUsername(String u) 
	{
		this.username = u;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public void setAuthenticated(boolean b)
	{
		this.authenticated=b;
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String s)
	{
		this.message=s;
	}
	
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User u)
	{
		this.user=u;
	}
}
