/*
 * Shiro username and password token that also carries the client IP address and a credentials id,
 * both set only after construction. The constructors cover each mix of char array or String
 * password, remember-me flag and host, with remember-me false and host null when left out.
 */
package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

public class IpAddressUsernamePasswordToken extends UsernamePasswordToken
{
	private static final long serialVersionUID = 8081256900307594379L;
	protected String ipAddress = null;
	protected int credentialsId=0;
	
	public IpAddressUsernamePasswordToken()
	{
		super();
	}
	
	public IpAddressUsernamePasswordToken(String username, char[] password)
	{		
		super(username, password,false,null);
	}
	
	public IpAddressUsernamePasswordToken(String username, String password)
	{
		
		// A String password is turned into a char array, and a null one stays null, so the token
		// simply holds no password instead of throwing.
		super(username, password!=null? password.toCharArray():(char[])null,false,null);
	}
	
	public IpAddressUsernamePasswordToken(String username, char[] password,String host)
	{
		super(username, password,false,host);
	}
	
	public IpAddressUsernamePasswordToken(String username, String password,String host)
	{
		
		super(username, password!=null?password.toCharArray():(char[])null,false,host);
	}
	
	
	public IpAddressUsernamePasswordToken(String username, char[] password, boolean rememberMe)
	{
		super(username, password, rememberMe,null);
	}
	
	public IpAddressUsernamePasswordToken(String username,String password, boolean rememberMe)
	{
		super(username, password!=null? password.toCharArray():(char[])null, rememberMe,null);
	}

	public IpAddressUsernamePasswordToken(String username, char[] password, boolean rememberMe, String host)
	{
		super(username, password, rememberMe, host);
	}
	
	
	public IpAddressUsernamePasswordToken(String username,String password,boolean rememberMe, String host)
	{
		super(username, password!=null? password.toCharArray():(char[])null, rememberMe, host);
	}
	
	public void setIpAddress(String ipa)
	{
		this.ipAddress=ipa;
	}
	
	public String getIpAddress()
	{
		return this.ipAddress;
	}
	
	public void clear()
	{
		// The parent wipes the name, password and host; the IP address is cleared here too, but
		// the credentials id is kept.
		super.clear();
		this.ipAddress=null;
	}
	
	
	public int getCredentialsId() {
		return credentialsId;
	}

	public void setCredentialsId(int id) {
		this.credentialsId = id;
	}

}
