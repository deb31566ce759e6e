/*
 * Contract for the security manager's realms: user lookup by id, authentication and authorization
 * lookups for Shiro tokens and principals, and an SSL flag. DebugTool finds realms of this type
 * and queries them directly.
 */
package com.selmevia.security.realm;

import com.selmevia.insight.core.domain.User;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.subject.PrincipalCollection;

public interface LunaRealm {
	public boolean isSslEnabled();
	public User getUser(String id);
	public AuthenticationInfo getAuthenticationInfo(AuthenticationToken token) throws AuthenticationException;
	public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals);
}
