/*
 * Form authentication filter that lets a request through without sign-in when it is addressed to
 * localhost and comes from a loopback address, and otherwise falls back to the normal form check.
 * Before that test it may sign the subject in from an Authc request header. Tokens it builds carry
 * the client's remote address.
 */
package com.selmevia.security.client.filter;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;

import com.selmevia.security.IpAddressUsernamePasswordToken;

public class LocalAnonymousFilter extends FormAuthenticationFilter
{

	/** The sign-in form's token in the form the client realm sends on (it carries the caller's address). */
	@Override
	protected AuthenticationToken createToken(String username, String password, ServletRequest request, ServletResponse response) {
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password, isRememberMe(request), getHost(request));
		token.setIpAddress(request.getRemoteAddr());
		return token;
	}

	@Override
	public boolean onPreHandle(ServletRequest request,
			ServletResponse response, Object mappedValue) throws Exception {
		
		if (request instanceof HttpServletRequest)
		{
			// A call carrying its credentials in the Authc header (Base64 of name:password, as
			// LunaMediaCollectionMigrator sends them) is signed in with them.
			String authc = ((HttpServletRequest) request).getHeader("Authc");
			if (authc != null) {
				// The limit of 2 splits only at the first colon, so a password may contain colons;
				// with no colon the password is null. For example, "ann:a:b" gives the name "ann"
				// and the password "a:b".
				String[] credentials = new String(Base64.decodeBase64(authc), StandardCharsets.UTF_8).split(":", 2);
				try {
					getSubject(request, response).login(createToken(credentials[0], credentials.length > 1 ? credentials[1] : null, request, response));
				} catch (AuthenticationException e) {
					// stays anonymous
				}
			}
			String url=((HttpServletRequest) request).getRequestURL().toString();
			try {
				URL u = new URL(url);
				if(StringUtils.equals("localhost", u.getHost()) && isLoopback(request.getRemoteAddr()))
					return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		// Same rule as the parent's pre-handle: either access is allowed, or onAccessDenied
		// decides, which may process the login form or redirect to it.
		return isAccessAllowed(request, response, mappedValue) || onAccessDenied(request, response, mappedValue);
	}

	private static boolean isLoopback(String remoteAddr)
	{
		if (StringUtils.isEmpty(remoteAddr))
			return false;
		try {
			return InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
