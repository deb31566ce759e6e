/*
 * JAXB-bound authorization answer, written as an authorization element, holding the authenticated
 * flag, role and permission names, a credentials id and a super-admin flag. Unlike the
 * authentication info it is not Serializable.
 */
package com.selmevia.security;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="authorization")
public class LunaAuthorizationInfo
{
	protected boolean authenticated=false;
	/**
	 * Null rather than empty until setRoles is called; the setters keep the given set object
	 * itself, so later changes to that set show up here.
	 */
	protected Set<String> roles=null;
	protected Set<String> permissions=null;
	protected int credentialsId=0;
	protected boolean superAdmin = false;
	
	@XmlElement(name="authenticated")
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	public void setAuthenticated(boolean b)
	{
		this.authenticated = b;
	}

	@XmlElement(name="roles")
	public Set<String> getRoles()
	{
		return roles;
	}
	
	public void setRoles(Set<String> rs) 
	{
		this.roles = rs;
	}

	@XmlElement(name="permissions")
	public Set<String> getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(Set<String> pms)
	{
		this.permissions = pms;
	}
	
	public void setCredentialsId(int id) {
		this.credentialsId=id;	
	}
	
	public int getCredentialsId()
	{
		return credentialsId;
	}
	
	
	@XmlElement(name="superadmin")
	public boolean isSuperAdmin() {
		return superAdmin;
	}

	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}
}
