/*
 * Debugging helpers that query the installed LunaWebSecurityManager and its LunaRealm realms
 * directly, rather than going through the subject's own checks. getAllRolesAndPermissions merges
 * the authorization data of every LunaRealm into two sets, and dumpRolePermissions prints that
 * result to standard output. The user lookups print and swallow every exception and return null
 * instead. Each method casts the global security manager, so a LunaWebSecurityManager must be
 * installed first or the cast throws ClassCastException.
 */
package com.selmevia.security.util;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.realm.LunaRealm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;

public class DebugTool {

	public static void dumpRolePermissions(Subject subject) {
		
		List<Collection<String>> allRolesPermissions = getAllRolesAndPermissions(subject);
		
		// Index 0 holds roles and index 1 holds permissions, the order getAllRolesAndPermissions
		// adds them in; hash sets print in no fixed order.
		Collection<String> allRoles = allRolesPermissions.get(0);
		Collection<String> allPermissions = allRolesPermissions.get(1);
		
		for (String r : allRoles) {
			System.out.println("role: " + r);			
		}
		
		for (String p : allPermissions) {
			System.out.println("permission: " + p);			
		}
	}

	/**
	 * Returns the authorization info of the first LunaRealm in the manager's realm collection and
	 * ignores any later ones, or null when no realm is a LunaRealm.
	 */
	public static CredentialsAuthorizationInfo getCredentialsAuthorizationInfo(Subject subject) {
		
		LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
		CredentialsAuthorizationInfo authzInfo = null;
		
		Collection<Realm> realms = manager.getRealms();
		
		for (Realm r : realms) {
			if (r instanceof LunaRealm) {
				
				LunaRealm lr = (LunaRealm) r;
				authzInfo = (CredentialsAuthorizationInfo) lr.getAuthorizationInfo(subject.getPrincipals());	
				break;
			}
		}
		
		return authzInfo;
	}
	
	public static List<Collection<String>> getAllRolesAndPermissions(Subject subject) {
		
		// Hash sets collapse duplicates, so a role granted by two realms appears once.
		Collection<String> allRoles = new HashSet<String>();
		Collection<String> allPermissions = new HashSet<String>();
		List<Collection<String>> allRolesPermissions = new ArrayList<Collection<String>>();
		allRolesPermissions.add(allRoles);
		allRolesPermissions.add(allPermissions);
		
		LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
				
		Collection<Realm> realms = manager.getRealms();
		AuthorizationInfo authzInfo = null;
		
		// Only LunaRealm realms are consulted; other realm types contribute nothing, and a realm
		// that returns null info or empty collections adds nothing.
		for (Realm r : realms) {
			if (r instanceof LunaRealm) {
				
				LunaRealm lr = (LunaRealm) r;				
				authzInfo = lr.getAuthorizationInfo(subject.getPrincipals());
				
				if (authzInfo != null) {
					Collection<String> roles = authzInfo.getRoles();
					Collection<String> permissions = authzInfo.getStringPermissions();
					
					if (roles != null && roles.size() > 0) {
						allRoles.addAll(roles);					
					} 
					
					if (permissions != null && permissions.size() > 0) {
						allPermissions.addAll(permissions);
					} 	
				}
			}
		}
		
		return allRolesPermissions;
	}
	
	/**
	 * Authenticates the username and password with the client IP attached to the token and returns
	 * the resulting User; any failure, such as an unknown account or a wrong password, is printed
	 * and yields null.
	 */
	public static User getLunaUser(String ipAddress, String username, String password) {
		
		User user = null;
		
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(ipAddress);

		try {
			LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
			CredentialsAuthenticationInfo authc = manager.getCredentialsAuthenticationInfo(token);
			
			Authenticable authenticable = authc.getAauthenticable();
			
			if (authenticable != null && authenticable instanceof Authenticable) {
				user = (User) authenticable;
			}
		} catch (UnknownAccountException ex) {
			ex.printStackTrace();
		} catch (IncorrectCredentialsException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return user;
	}

	/**
	 * Looks the user up through the manager without any password check; exceptions are printed and
	 * the method returns null.
	 */
	public static User getUser(String username) {
		User user = null;
		
		try {
			LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
			user = manager.getUser(username);		
		} catch (UnknownAccountException ex) {
			ex.printStackTrace();
		} catch (IncorrectCredentialsException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return user;	
	}
	
}
