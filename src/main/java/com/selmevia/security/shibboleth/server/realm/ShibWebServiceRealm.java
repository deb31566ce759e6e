package com.selmevia.security.shibboleth.server.realm;

import com.selmevia.security.server.realm.WebServiceRealm;
import com.selmevia.security.shibboleth.ShibToken;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;

/**
 * Realm for users signed in by the fronting Shibboleth service. It answers only ShibTokens: the
 * security manager asks every realm in turn, so any other token gets null here and is left to the next
 * realm.
 */
public class ShibWebServiceRealm extends WebServiceRealm {

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		if (!(token instanceof ShibToken)) {
			return null;
		}
		return super.doGetAuthenticationInfo(token);
	}

	/**
	 * Any other token is looked up under itself, a key no cached entry has, so a Shib user's cached
	 * login never answers a password login of the same name.
	 */
	@Override
	protected Object getAuthenticationCacheKey(AuthenticationToken token) {
		return (token instanceof ShibToken) ? super.getAuthenticationCacheKey(token) : token;
	}

}
