package com.talrabex.insight.client.security.ldap;

/**
 * Stand-in for the legacy Insight client library's LDAP authentication search: signs a user in
 * against an LDAP directory (see LDAPAuthenticationSearchImpl) and holds the directory settings.
 */
public interface LDAPAuthenticationSearch {

    /** True when the directory accepts the user's name and password. */
    boolean authenticate(String username, String password);

    String getLdapURL();

    void setLdapURL(String ldapURL);

    String getBaseDN();

    void setBaseDN(String baseDN);

    String getLdapUserAttribute();

    void setLdapUserAttribute(String ldapUserAttribute);

    boolean getLoginSSL();

    void setLoginSSL(boolean loginSSL);

    String getTrustStorePath();

    void setTrustStorePath(String trustStorePath);

    boolean getActiveDirectory();

    void setActiveDirectory(boolean activeDirectory);
}
