/*
 * Switches Shiro's SSL filter per request: autoLogin=true skips it, and otherwise the security
 * manager's SSL setting decides.
 */
package com.selmevia.security.client.filter;

import com.selmevia.security.mgt.LunaWebSecurityManager;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.filter.authz.SslFilter;

public class ConditionalSslFilter extends SslFilter
{

	private volatile boolean initialized =false;
	private boolean sslEnabled=false;
	public boolean isEnabled(ServletRequest request, ServletResponse response)
	{
		String autoLogin= request.getParameter("autoLogin");
		if (autoLogin!=null && autoLogin.equalsIgnoreCase("true"))
		{
			return false;
		}
		
		// The setting is read once and cached, so later manager changes go unseen; the manager
		// must be a LunaWebSecurityManager or the cast fails.
		if (!initialized)
		{
			LunaWebSecurityManager manager = (LunaWebSecurityManager)SecurityUtils.getSecurityManager();
			sslEnabled=manager.isSslEnabled();
			initialized=true;
		}
		
		return  sslEnabled;
	}
}
