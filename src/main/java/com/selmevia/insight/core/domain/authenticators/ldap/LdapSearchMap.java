package com.selmevia.insight.core.domain.authenticators.ldap;

import com.talrabex.insight.client.security.ldap.LDAPAuthenticationSearch;

import java.util.List;

/**
 * <pre>
 * Map LdapCredentials conditions to strings listed in mappedValues.
 * Assume all the conditions are for attribute values of the last ldap search.
 *
 * Example:
 *
 * samAccountName=smith ==> Analyst
 * samAccountName=brown ==> Administrator
 * samAccountName=wilson ==> Viewer
 * ...
 */
public interface LdapSearchMap extends LDAPAuthenticationSearch {

	/**
	 * @return retrieve conditions strings
	 */
	public abstract List<String> getConditions();

	/**
	 * @return retrieve mappedValues strings
	 */
	public abstract List<String> getMappedValues();

	/**
	 * @param conditions
	 */
	public abstract void setConditions(List<String> conditions);

	/**
	 * @param values
	 */
	public abstract void setMappedValues(List<String> values);

	/**
	 * <pre>
	 *  Map conditions to mappedValues string.
	 * @param username
	 * @param password
	 * @param dn distinguished name to use for the search, may be empty
	 * @return   the mapped value of the first matching condition.
	 */
	public abstract Object mapValue(String username, String password, String dn);

}
