/*
 * JAXB-bound login request, written as a lunaToken element, carrying a user name, a plain-text
 * password and the caller's IP address, all null until set.
 */
package com.selmevia.security;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="lunaToken")
public class LunaToken
{
	
	protected String username=null;
	/**
	 * Held as an immutable String, so it cannot be wiped after use.
	 */
	protected String password=null;
	protected String ipAddress=null;
	
	@XmlElement(name="username")
	public String getUsername() 
	{
		return username;
	}

	public void setUsername(String u) {
		
		this.username = u;
	}
	@XmlElement(name="password")
	public String getPassword() {
		return password;
	}
	public void setPassword(String p) {
		this.password = p;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipa)
	{
		this.ipAddress=ipa;
	}
	
}
