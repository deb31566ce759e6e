/*
 * Pairs an LDAP authentication search with an LdapSearchMap through two getter and setter pairs,
 * and defines no behavior of its own.
 */
package com.selmevia.insight.core.domain.authenticators.ldap;

import com.talrabex.insight.client.security.ldap.LDAPAuthenticationSearch;

/*********************************************
 *
 * Holds an ldap authentication search and its search map.
 */
public interface LdapSearch {

     public abstract LDAPAuthenticationSearch getLdapAuthenticationSearch();

     public abstract void setLdapAuthenticationSearch(LDAPAuthenticationSearch authenticationSearch);

     /**
      * Its mapValue returns the mapped value of the first matching condition.
      */
     public abstract LdapSearchMap getLdapSearchMap();

     public abstract void setLdapSearchMap(LdapSearchMap searchMap);
}
