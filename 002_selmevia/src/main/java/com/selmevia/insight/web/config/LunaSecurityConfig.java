/*
 * Builds the login chain from luna.properties: the LDAP connection and search settings feed an
 * LDAP search bean and a credentials map, and those two feed an LDAP search authenticator. A JDBC
 * authentication DAO then receives an ordered list of authenticators, chosen by the shib.enabled
 * and ldap.enabled flags. Every @Value here has a default, so the beans are built even when a key
 * is missing from the file. Spring creates the DAO after the beans it takes as parameters, then
 * calls its initialize method.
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:luna.properties")
public class LunaSecurityConfig {

	/**
	 * These connection settings go onto the LDAP search bean in ldapAuthenticationSearch; the
	 * search, condition and value lists go into the credentials map.
	 */
	@Value("${ldap.url:ldap://directory.example}")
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
	/**
	 * The SpEL split turns a ';'-separated property into a list, so the default gives a
	 * one-element list holding "(sAMAccountName={0})".
	 */
	@Value("#{'${ldap.searchFilters:(sAMAccountName={0})}'.split(';')}")
	private List<String> ldapSearchFilters;
	@Value("#{'${ldap.searchAttributes:insightUser}'.split(';')}")
	private List<String> ldapSearchAttributes;
	@Value("${shib.enabled:false}")
	private boolean shibEnabled;
	@Value("${ldap.enabled:false}")
	private boolean ldapEnabled;
	@Value("${legacyUserAuthenticator.serverName:localhost}")
	private String serverName;
	/**
	 * Split on ';', so the default gives two entries, "distinguishedName=OU=Users" and
	 * "distinguishedName=OU=Administrative".
	 */
	@Value("#{'${ldap.conditions:distinguishedName=OU=Users;distinguishedName=OU=Administrative}'.split(';')}")
	private List<String> conditions;
	/**
	 * Split on ',' rather than ';', so the default gives the list ["1", "2"].
	 */
	@Value("#{'${ldap.mappedValues:1,2}'.split(',')}")
	private List<String> mappedValues;

	/**
	 * Supplies the metadata beans that authenticationDao copies onto the new DAO.
	 */
	@Autowired
	private JdbcBaseDao jdbcBaseDao;

	@PostConstruct
	public void init() {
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

		return bean;
	}

	@Bean
	public LdapCredentialsMap ldapCredentialsMap() {
		LdapCredentialsMap map = new LdapCredentialsMap();
		map.setLdapSearchFilters(ldapSearchFilters);
		map.setLdapSearchAttributes(ldapSearchAttributes);
		map.setConditions(conditions);
		map.setMappedValues(mappedValues);

		return map;
	}

	/**
	 * This bean is created whatever ldap.enabled says; authenticationDao only puts it into the
	 * chain when LDAP is on.
	 */
	@Bean
	public LdapSearchAuthenticator authenticatorSearchLDAP(LDAPAuthenticationSearchImpl ldapAuthenticationSearch, LdapCredentialsMap ldapCredentialsMap ) {
		LdapSearchAuthenticator bean = new LdapSearchAuthenticator();
		bean.setDefaultCredentialsId(2);
		bean.setLdapAuthenticationSearch(ldapAuthenticationSearch);
		bean.setLdapSearchMap(ldapCredentialsMap);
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
		return new ShibAuthenticator();
	}

	/**
	 * Spring calls the DAO's initialize method after this method returns, so the metadata beans
	 * and authenticators must be set here first.
	 */
	@Bean(initMethod = "initialize")
	public JdbcAuthenticationDao authenticationDao(LDAPAuthenticationSearchImpl ldapAuthenticationSearch,
	                                               LdapCredentialsMap ldapCredentialsMap,
			ShibAuthenticator authenticatorShib,
			LegacyUserAuthenticator authenticatorLegacyUser) {
		JdbcAuthenticationDao dao = new JdbcAuthenticationDao();
		dao.setMetadataBeans(jdbcBaseDao.getMetadataBeans());

		// The order is Shibboleth, then LDAP, then the legacy authenticator, which is always added
		// last; with both flags off the list holds only the legacy one.
		List<Authenticator> authenticators = new ArrayList<>();
		if (shibEnabled) {
			authenticators.add(authenticatorShib);
		}
		if (ldapEnabled) {
			// In a @Configuration class, calling a @Bean method directly returns the container's
			// singleton, so this is the same instance as the authenticatorSearchLDAP bean.
			authenticators.add(authenticatorSearchLDAP(ldapAuthenticationSearch, ldapCredentialsMap));
		}
		authenticators.add(authenticatorLegacyUser);

		// Logs the chosen chain to standard out at startup, one class name per authenticator, in
		// chain order.
		for (Authenticator auth : authenticators) {
			System.out.println(">>> authenticator: " + auth.getClass().getName());
		}

		dao.setAuthenticators(authenticators);

		dao.setDefaultThumbnailSize(1);
		dao.setDefaultPageSize(50);
		return dao;
	}

}
