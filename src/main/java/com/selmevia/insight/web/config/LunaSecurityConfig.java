/*
 * Spring configuration that reads LDAP, Shibboleth and legacy-login settings from luna.properties
 * and turns them into authenticator beans. Property values feed an LDAP search bean and a
 * credentials map, and both feed the LDAP search authenticator. authenticationDao then builds an
 * ordered list: the Shibboleth authenticator if shib.enabled, the LDAP authenticator if
 * ldap.enabled, and the legacy authenticator always last. The DAO also takes metadata beans from
 * the autowired JdbcBaseDao, and Spring calls its initialize method once it is built.
 */
package com.selmevia.insight.web.config;

import com.talrabex.insight.client.security.ldap.LDAPAuthenticationSearchImpl;
import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.domain.authenticators.Authenticator;
import com.selmevia.insight.core.domain.authenticators.LdapSearchAuthenticator;
import com.selmevia.insight.core.domain.authenticators.LegacyUserAuthenticator;
import com.selmevia.insight.core.domain.authenticators.ldap.LdapCredentialsMap;
import com.selmevia.insight.shibboleth.core.domain.authenticators.ShibAuthenticator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Every placeholder below carries a default after the colon, so a key missing from luna.properties
 * falls back to that default instead of failing startup.
 */
@Configuration
@PropertySource("classpath:luna.properties")
public class LunaSecurityConfig {

    private static final Logger LOGGER = Logger.getLogger(LunaSecurityConfig.class.getName());

    @Value("${ldap.url:ldap://ldap.directory.example}")
    private String ldapURL;

    @Value("${ldap.baseDN:dc=directory,dc=example}")
    private String baseDN;

    @Value("${ldap.user.attribute:insightUser}")
    private String ldapUserAttribute;

    @Value("${ldap.loginSSL:false}")
    private boolean loginSSL;

    @Value("${ldap.trustStorePath:}")
    private String trustStorePath;

    @Value("${ldap.activeDirectory:false}")
    private boolean activeDirectory;

    @Value("${ldap.securityPrincipal:}")
    private String ldapSecurityPrincipal;

    @Value("${ldap.securityPrincipalAttributes:}")
    private String ldapSecurityPrincipalAttributes;

    /**
     * With the empty default the split yields a one-element list holding an empty string, which
     * sanitizeList drops, so by default no principal list is set.
     */
    @Value("#{'${ldap.securityPrincipalList:}'.split(';')}")
    private List<String> ldapSecurityPrincipalList;

    @Value("${ldap.defaultCredentialsId:2}")
    private int ldapDefaultCredentialsId;

    @Value("${authenticatorSearchLDAP.serverName:}")
    private String authenticatorSearchLdapServerName;

    /**
     * The default filter has no semicolon, so it splits into a one-element list; a value such as
     * "a;b" gives two filters.
     */
    @Value("#{'${ldap.searchFilters:(sAMAccountName={0})}'.split(';')}")
    private List<String> ldapSearchFilters;

    @Value("#{'${ldap.searchAttributes:insightUser}'.split(';')}")
    private List<String> ldapSearchAttributes;

    @Value("${shib.enabled:false}")
    private boolean shibEnabled;

    @Value("${shib.defaultCredentialsId:2}")
    private int shibDefaultCredentialsId;

    @Value("${ldap.enabled:false}")
    private boolean ldapEnabled;

    @Value("${legacyUserAuthenticator.serverName:localhost}")
    private String serverName;

    /**
     * The default splits on ';' into two condition strings, while mappedValues splits on ','
     * instead, so its default "1,2" becomes ["1","2"].
     */
    @Value("#{'${ldap.conditions:distinguishedName=OU=Users;distinguishedName=OU=Administrative}'.split(';')}")
    private List<String> conditions;

    @Value("#{'${ldap.mappedValues:1,2}'.split(',')}")
    private List<String> mappedValues;

    @Autowired
    private JdbcBaseDao jdbcBaseDao;

    @PostConstruct
    public void init() {
        // FINE messages are hidden under the default java.util.logging level, so the println echo
        // keeps the message visible on stdout.
        LOGGER.fine("LunaSecurityConfig initialized");
        System.out.println(">>> LunaSecurityConfig initialized");
    }

    @Bean
    public LDAPAuthenticationSearchImpl ldapAuthenticationSearch() {
        LDAPAuthenticationSearchImpl bean = new LDAPAuthenticationSearchImpl();
        bean.setLdapUserAttribute(ldapUserAttribute);
        bean.setLdapURL(ldapURL);
        bean.setBaseDN(baseDN);
        bean.setLoginSSL(loginSSL);
        bean.setTrustStorePath(trustStorePath);
        bean.setActiveDirectory(activeDirectory);
        // Filters and attributes are trimmed and emptied of blanks here, unlike the raw lists
        // handed to ldapCredentialsMap.
        bean.setLdapSearchFilters(sanitizeList(ldapSearchFilters));
        bean.setLdapSearchAttributes(sanitizeList(ldapSearchAttributes));

        // - If ldap.securityPrincipalList has a non-blank entry, use it and do not set
        //   the plain securityPrincipal/securityPrincipalAttributes.
        // - Otherwise, set ldapSecurityPrincipal and ldapSecurityPrincipalAttributes only
        //   when they are non-empty.
        List<String> principalList = sanitizeList(ldapSecurityPrincipalList);

        if (!principalList.isEmpty()) {
            bean.setLdapSecurityPrincipalList(principalList);
        } else {
            if (ldapSecurityPrincipal != null && !ldapSecurityPrincipal.isEmpty()) {
                bean.setLdapSecurityPrincipal(ldapSecurityPrincipal);
            }
            if (ldapSecurityPrincipalAttributes != null && !ldapSecurityPrincipalAttributes.isEmpty()) {
                bean.setLdapSecurityPrincipalAttributes(ldapSecurityPrincipalAttributes);
            }
        }
        return bean;
    }

    /**
     * Returns a new list holding the trimmed non-blank entries; for example [" a ", "", null, "b"]
     * gives ["a","b"], and a null input gives an empty list.
     */
    private List<String> sanitizeList(List<String> values) {
        List<String> out = new ArrayList<>();
        if (values == null) {
            return out;
        }
        for (String s : values) {
            if (s == null) {
                continue;
            }
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    @Bean
    public LdapCredentialsMap ldapCredentialsMap() {
        LdapCredentialsMap map = new LdapCredentialsMap();
        // These lists come straight from the split, so entries keep any surrounding spaces and an
        // empty entry stays in.
        map.setLdapSearchFilters(ldapSearchFilters);
        map.setLdapSearchAttributes(ldapSearchAttributes);
        map.setConditions(conditions);
        map.setMappedValues(mappedValues);
        return map;
    }

    @Bean
    public LdapSearchAuthenticator authenticatorSearchLDAP(LDAPAuthenticationSearchImpl ldapAuthenticationSearch, LdapCredentialsMap ldapCredentialsMap) {
        LdapSearchAuthenticator bean = new LdapSearchAuthenticator();
        bean.setDefaultCredentialsId(ldapDefaultCredentialsId);
        bean.setLdapAuthenticationSearch(ldapAuthenticationSearch);
        bean.setLdapSearchMap(ldapCredentialsMap);
        // If a dedicated LDAP authenticator server name property is provided, use it.
        if (authenticatorSearchLdapServerName != null && !authenticatorSearchLdapServerName.trim().isEmpty()) {
            bean.setServerName(authenticatorSearchLdapServerName.trim());
        }
        return bean;
    }

    @Bean
    public LegacyUserAuthenticator authenticatorLegacyUser() {
        LegacyUserAuthenticator bean = new LegacyUserAuthenticator();
        bean.setServerName(serverName);
        return bean;
    }

    @Bean
    public ShibAuthenticator authenticatorShib() {
        ShibAuthenticator bean = new ShibAuthenticator();
        // Users the Shibboleth service signs in for the first time get these credentials.
        bean.setDefaultCredentialsId(shibDefaultCredentialsId);
        return bean;
    }

    /**
     * Spring supplies the parameters from the other bean methods and runs initialize after this
     * method returns the DAO.
     */
    @Bean(initMethod = "initialize")
    public JdbcAuthenticationDao authenticationDao(
            LDAPAuthenticationSearchImpl ldapAuthenticationSearch,
            LdapCredentialsMap ldapCredentialsMap,
            ShibAuthenticator authenticatorShib,
            LegacyUserAuthenticator authenticatorLegacyUser) {

        JdbcAuthenticationDao dao = new JdbcAuthenticationDao();
        // Relies on the jdbcBaseDao field, which Spring injects into this configuration before
        // calling its bean methods.
        dao.setMetadataBeans(jdbcBaseDao.getMetadataBeans());

        List<Authenticator> authenticators = new ArrayList<>();
        if (shibEnabled) {
            authenticators.add(authenticatorShib);
        }
        if (ldapEnabled) {
            // Because @Configuration bean methods are proxied, this direct call returns the
            // container's single LDAP authenticator rather than a new one. When ldap.enabled is
            // false that bean still exists but is left out of the list.
            authenticators.add(authenticatorSearchLDAP(ldapAuthenticationSearch, ldapCredentialsMap));
        }
        // Added unconditionally and last, so the list is never empty and the legacy authenticator
        // follows any enabled Shibboleth or LDAP one.
        authenticators.add(authenticatorLegacyUser);

        // Logs each authenticator's class at FINE and echoes it to stdout, in the same order the
        // DAO receives them.
        for (Authenticator auth : authenticators) {
            LOGGER.fine("authenticator: " + auth.getClass().getName());
            System.out.println(">>> authenticator: " + auth.getClass().getName());
        }

        dao.setAuthenticators(authenticators);
        dao.setDefaultThumbnailSize(1);
        dao.setDefaultPageSize(50);
        return dao;
    }
}
