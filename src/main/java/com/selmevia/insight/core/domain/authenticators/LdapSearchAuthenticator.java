/*
 * authenticate first checks the password through the injected LDAPAuthenticationSearch. On success
 * it copies that search's connection settings onto the LdapSearchMap and asks the map for a value
 * for the user. It reads that value as an integer key into the credentials cache and falls back to
 * the inherited defaultCredentials when no entry is found. Both collaborators must be injected
 * before authenticate is called.
 */
package com.selmevia.insight.core.domain.authenticators;

import com.talrabex.insight.client.security.ldap.LDAPAuthenticationSearch;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.authenticators.ldap.LdapSearch;
import com.selmevia.insight.core.domain.authenticators.ldap.LdapSearchMap;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authenticates users through LDAP using LDAPAuthenticationSearch, and maps the
 * authenticated user to cached Credentials through an LdapSearchMap.
 */
public class LdapSearchAuthenticator extends AbstractAuthenticator implements LdapSearch {

	public final Log logger = LogFactory.getLog(this.getClass());
	
	protected LDAPAuthenticationSearch ldapAuthenticationSearch = null;
	
	protected LdapSearchMap ldapSearchMap = null;

	/**
	 * Host name of the directory server, when the settings name one apart from the LDAP url.
	 */
	protected String serverName;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public void setLdapAuthenticationSearch(LDAPAuthenticationSearch ldapAuthSearch) {
		this.ldapAuthenticationSearch = ldapAuthSearch;
	}
		
	public LDAPAuthenticationSearch getLdapAuthenticationSearch() {
		return this.ldapAuthenticationSearch;
	}
	
	/**
	 * Looks up the credentials mapped to the user, or null if there is no usable mapping.
	 */
    protected Credentials credentialsWithSearchMap(String username,String password,IntUnboundCache credentialsCache) {
    	
    	Credentials c = null;
    	// The map is reconfigured from the search on every call, so changed search settings reach
    	// the next lookup.
    	ldapSearchMap.setLdapUserAttribute(this.ldapAuthenticationSearch.getLdapUserAttribute());
    	ldapSearchMap.setLdapURL(this.ldapAuthenticationSearch.getLdapURL());
    	ldapSearchMap.setBaseDN(this.ldapAuthenticationSearch.getBaseDN());
    	ldapSearchMap.setLoginSSL(this.ldapAuthenticationSearch.getLoginSSL());
    	ldapSearchMap.setTrustStorePath(this.ldapAuthenticationSearch.getTrustStorePath());
    	ldapSearchMap.setActiveDirectory(this.ldapAuthenticationSearch.getActiveDirectory());
    	
    	Object obj = ldapSearchMap.mapValue(username, password, null);
    	
    	logger.debug("credentialsWithSearchMap(..) mapValue = " + obj);
    	
    	// A mapped value such as "42" with a Credentials entry under key 42 yields that entry. A
    	// cache miss, a value that isn't an integer, or an entry that isn't Credentials leaves c
    	// null, because the exception is swallowed.
    	if (obj != null) {
    		try {
    			int key = Integer.parseInt(obj.toString());
    			Object keyObj = credentialsCache.get(key);
    			if (keyObj != null) {
    				c = (Credentials)keyObj;
    			}
    		} catch (Exception e) {
    		}
    	} 
    	return c; 
    }
    
    public Credentials authenticate(String username, String password,IntUnboundCache credentialsCache)
    {
    	Credentials c = null;
 
    	
    	try {
    		
    		// Exceptions from the search or the mapping are printed and end in a null return, the
    		// same as a rejected password.
    		boolean authenticated = ldapAuthenticationSearch.authenticate(username, password);
    		
    		logger.info("authenticate(..): authenticated = " + authenticated);
    		if (authenticated) {
    			
    			c = credentialsWithSearchMap(username,password,credentialsCache); 

    			if ( c == null ){
    				// The inherited defaultCredentials is used whenever the mapping gives no
    				// cached entry.
    				c = this.defaultCredentials;
    			}
    			
    			logger.info("authenticate(..): returning Credentials with id: " + c.getId());
    			
    		} else {
    			logger.error("authenticate(..): authentication failed");
    		}
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		return c;

    }
    
    public LdapSearchMap getLdapSearchMap() {
    	return this.ldapSearchMap;
    }
    
    public void setLdapSearchMap(LdapSearchMap ldapSearchMap) {
    	this.ldapSearchMap = ldapSearchMap;
    }
	
}
