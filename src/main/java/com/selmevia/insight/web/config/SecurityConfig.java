/*
 * Wires Apache Shiro for the web app: one EhCache cache manager shared by the realms and the
 * security manager, and a session manager whose session id travels in a secure cross-site cookie.
 * The security manager always uses the plain server realm, and puts the Shibboleth realm before it
 * only when shib.enabled is true. A separate client realm calls remote authentication and
 * authorization services through a RestTemplate that reads text, XML and JSON. The Shiro filter
 * guards the admin and token paths, and an advisor with an auto-proxy creator enforces Shiro
 * annotations through the same security manager.
 */
package com.selmevia.insight.web.config;

import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.security.client.LunaClientHttpRequestFactory;
import com.selmevia.security.client.realm.LunaSecurityHttpClientFactory;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.server.realm.WebServiceRealm;
import com.selmevia.security.shibboleth.ShibToken;
import com.selmevia.security.shibboleth.server.realm.ShibWebServiceRealm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.filter.InvalidRequestFilter;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

/**
 * Main security / configuration class for Shiro security as well as providing support for some of the injection of dependencies.
 */
@Configuration
@PropertySource("classpath:luna.properties")
@ComponentScan(basePackages = {"com.selmevia.insight", "com.selmevia.security.server"})
public class SecurityConfig {

	// These service URLs have no defaults, unlike most keys here; webServiceClientRealm passes all
	// six to the client realm.
	@Value("${webServiceClientRealm.authenticationWebServiceURL}")
	private String authenticationWebServiceURL;
	@Value("${webServiceClientRealm.authorizationWebServiceURL}")
	private String authorizationWebServiceURL;
	@Value("${webServiceClientRealm.userInfoWebServiceURL}")
	private String userInfoWebServiceURL;
	@Value("${webServiceClientRealm.sslCheckURL}")
	private String sslCheckURL;
	@Value("${webServiceClientRealm.authorizationCacheWebServiceURL}")
	private String authorizationCacheWebServiceURL;
	@Value("${webServiceClientRealm.authenticationCacheWebServiceURL}")
	private String authenticationCacheWebServiceURL;

	// Only logged; securityManager decides by its own shibEnabledFromProp parameter, which reads
	// the same key.
	@Value("${shib.enabled:false}")
	private boolean shibEnabled;

	// Handed to the client realm as the credentials it uses on the remote services.
	@Value("${sys.username}")
	private String username;
	@Value("${sys.password}")
	private String password;

	@Value("${webServiceClientRealm.authorizationCachingEnabled:true}")
	private boolean authorizationCachingEnabled;
	// Applied in webSessionManager as Shiro's global session timeout, in milliseconds.
	@Value("${shiro.session.globalTimeout:28800000}") //default to 8 hours
	private long globalSessionTimeout;


	public SecurityConfig() {
		super();
		System.out.println(">>> SecurityConfig constructor called");
	}

	@PostConstruct
	public void init() {
		System.out.println(">>> SecurityConfig initialized " + this);
		System.out.println(">>> SecurityConfig bean created. shibEnabled = " + shibEnabled);
	}

	// Static, so Spring can register this post-processor early without first creating this
	// configuration class and its @Value fields; it runs the init and destroy callbacks of Shiro
	// beans.
	@Bean
	public static LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
		return new LifecycleBeanPostProcessor();
	}

	// A single instance: the other bean methods call ssoCacheManager() directly and the config
	// proxy returns this same bean, so the realms and the security manager share one cache.
	@Bean
	public EhCacheManager ssoCacheManager() {
		EhCacheManager eh = new EhCacheManager();
		eh.setCacheManagerConfigFile("classpath:ehcache.xml");
		return eh;
	}

	@Bean
	public EnterpriseCacheSessionDAO sessionDAO() {
		return new EnterpriseCacheSessionDAO();
	}

	@Bean
	public SimpleCookie simpleCookie() {
		// The cookie is named SSOcookie; webSessionManager uses it to carry the session id.
		SimpleCookie cookie = new SimpleCookie("SSOcookie");
		//if SSO then the path must be just the root to force the cookie to be sent to all Servlets/Filters
		cookie.setPath("/");
		// Browsers only accept SameSite=None on a Secure cookie, so this line and the next must
		// stay together; the cookie is also sent over HTTPS only.
		cookie.setSecure(true);
		//ensure our cookies will be sent cross domain
		cookie.setComment(";SameSite=NONE");
		return cookie;
	}

	// Combines the session DAO, the session id cookie and the timeout; securityManager installs
	// it.
	@Bean
	public DefaultWebSessionManager webSessionManager() {
		DefaultWebSessionManager mgr = new DefaultWebSessionManager();
		mgr.setSessionDAO(sessionDAO());
		mgr.setSessionIdCookie(simpleCookie());
		mgr.setGlobalSessionTimeout(globalSessionTimeout);
		return mgr;
	}



	/********************************************************************************************************
	 *  Security Manager configuration
	 *******************************************************************************************************/
	@Bean
	public LunaWebSecurityManager securityManager(WebServiceRealm lunaServerRealm,
	                                              ShibWebServiceRealm shibServerRealm,
	                                              @org.springframework.beans.factory.annotation.Value("${shib.enabled:false}") boolean shibEnabledFromProp ) {

		LunaWebSecurityManager mgr = new LunaWebSecurityManager();

		System.out.println(">>> SecurityConfig shibEnabled? " + shibEnabled);
		System.out.println(">>> SecurityConfig shibEnabledFromProp? " + shibEnabledFromProp);
		// The realm set is a LinkedHashSet, so Shiro consults the Shibboleth realm before the
		// plain one; each realm only handles the token classes it supports.
		if (shibEnabledFromProp) {
			//when shib is enabled we need to set both realms
			Collection<Realm> realms = new LinkedHashSet<>();
			realms.add(shibServerRealm);
			realms.add(lunaServerRealm);
			mgr.setRealms(realms);
		} else {
			// With Shibboleth off only the plain realm is installed, even though the Shibboleth
			// realm bean is still created as a parameter.
			mgr.setRealm(lunaServerRealm);
		}

		// Uses the same cache manager as both server realms.
		mgr.setCacheManager(ssoCacheManager());
		mgr.setSessionManager(webSessionManager());
		return mgr;
	}



	/********************************************************************************************************
	 * Realm configuration.  We have two different impls.  One that works against the Shibboleth authentication.
	 * The other works when the client doesn't use Shib
	 *******************************************************************************************************/
	@Bean
	public ShibWebServiceRealm shibServerRealm(DataSource dataSource, @Qualifier("insightBase") InsightFacade insightBase) {
		// Authentication results are cached in the shared cache manager, and because the token
		// class is ShibToken, this realm only takes Shibboleth tokens.
		ShibWebServiceRealm realm = new ShibWebServiceRealm();
		realm.setDataSource(dataSource);
		realm.setCacheManager(ssoCacheManager());
		realm.setInsight(insightBase);
		realm.setAuthenticationCachingEnabled(true);

		realm.setAuthenticationTokenClass(ShibToken.class);

		return realm;
	}

	@Bean
	public WebServiceRealm lunaServerRealm(DataSource dataSource, @Qualifier("insightBase") InsightFacade insightBase) {
		// No token class is set, so Shiro's default for authenticating realms,
		// UsernamePasswordToken, applies.
		WebServiceRealm realm = new WebServiceRealm();
		realm.setDataSource(dataSource);
		realm.setCacheManager(ssoCacheManager());
		realm.setInsight(insightBase);
		return realm;
	}

	@Bean
	public WebServiceClientRealm webServiceClientRealm(RestTemplate restTemplate, EhCacheManager ssoCacheManager) {
		// Unlike the server realms, this one gets its RestTemplate and cache manager by injection
		// rather than direct bean calls.
		WebServiceClientRealm realm = new WebServiceClientRealm();
		realm.setRestTemplate(restTemplate);
		// The realm's calls go through clients from this factory, which read the service's XML with
		// the rest template's converters.
		LunaSecurityHttpClientFactory httpClientFactory = new LunaSecurityHttpClientFactory();
		httpClientFactory.setMessageConverters(restTemplate.getMessageConverters());
		realm.setHttpClientFactory(httpClientFactory);
		realm.setCacheManager(ssoCacheManager);
		realm.setAuthenticationWebServiceURL(authenticationWebServiceURL);
		realm.setAuthorizationWebServiceURL(authorizationWebServiceURL);
		realm.setUserInfoWebServiceURL(userInfoWebServiceURL);
		realm.setSslCheckURL(sslCheckURL);
		realm.setAuthorizationCacheWebServiceURL(authorizationCacheWebServiceURL);
		realm.setAuthenticationCacheWebServiceURL(authenticationCacheWebServiceURL);
		realm.setAuthUsername(username);
		realm.setAuthPassword(password);
		realm.setAuthorizationCachingEnabled(authorizationCachingEnabled);
		return realm;
	}


	/********************************************************************************************************
	 * Filter Shiro configuration.
	 *******************************************************************************************************/
	@Bean(name = "shiroFilter")
	public ShiroFilterFactoryBean shiroFilter(LunaWebSecurityManager securityManager) {

		ShiroFilterFactoryBean bean = new ShiroFilterFactoryBean();
		// Unauthenticated requests to an authc path are redirected to the login URL set below.
		bean.setSecurityManager(securityManager);
		// Shiro matches the path with its servlet prefix, and the dispatcher serves /servlet/* (web.xml).
		bean.setLoginUrl("/servlet/login");
		// once a request, as Shiro before 1.10: a forward to a page must not start a new subject (and session)
		bean.getShiroFilterConfiguration().setFilterOncePerRequest(true);

		Map<String, Filter> filters = new HashMap<>();
		// Registered under Shiro's default name, so it replaces the default invalidRequest filter;
		// semicolons and non-ASCII characters in a path are no longer rejected.
		InvalidRequestFilter invalid = new InvalidRequestFilter();
		invalid.setBlockSemicolon(false);
		invalid.setBlockNonAscii(false);
		filters.put("invalidRequest", invalid);
		bean.setFilters(filters);


		// Shiro uses the first pattern that matches, so the LinkedHashMap keeps this order; admin
		// paths need login plus the "secure" permission, the token path needs login only, and
		// other paths get no chain.
		Map<String, String> chains = new LinkedHashMap<>();
		chains.put("/servlet/admin/**", "authc, perms[secure]");
		chains.put("/servlet/token", "authc");
		bean.setFilterChainDefinitionMap(chains);

		return bean;
	}



	/********************************************************************************************************
	 * Rest Template that is used by our webservice Shiro Realm to make calls over to the server to validate authentication
	 * tokens, etc.
	 *******************************************************************************************************/
	@Bean
	public RestTemplate restTemplate(@Qualifier("marshallingConverter") MarshallingHttpMessageConverter marshallingConverter) {
		RestTemplate rt = new RestTemplate();
		rt.setRequestFactory(hcClientHttpRequestFactory());

		// RestTemplate takes the first converter in this list that can handle the type and media
		// type: plain strings, then XML via JAXB, then JSON.
		rt.setMessageConverters(Arrays.asList( stringHttpMessageConverter(), marshallingConverter, jsonConverter()));

		return rt;
	}

	@Bean
	public LunaClientHttpRequestFactory hcClientHttpRequestFactory() {
		LunaClientHttpRequestFactory factory = new LunaClientHttpRequestFactory();
		// 180000 ms (3 minutes) read timeout: this rest template also serves the AI service calls.
		factory.getHttpClient().getParams().setSoTimeout(180000);
		return factory;
	}

	@Bean
	public StringHttpMessageConverter stringHttpMessageConverter() {
		return new StringHttpMessageConverter();
	}

	// This is the XML converter that restTemplate and the client realm's HTTP clients use.
	@Bean
	public MarshallingHttpMessageConverter marshallingConverter(@Qualifier("securityMarshaller") Jaxb2Marshaller securityMarshaller) {
		// WebConfig's securityMarshaller binds the security service's classes; its jaxbMarshaller
		// binds only the library Collection.
		return new MarshallingHttpMessageConverter(securityMarshaller);
	}

	@Bean
	public MappingJackson2HttpMessageConverter jsonConverter() {
		MappingJackson2HttpMessageConverter c = new MappingJackson2HttpMessageConverter();
		// Limited to application/json, so it does not claim responses that the earlier converters
		// should read.
		c.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
		return c;
	}



	/********************************************************************************************************
	 * Shiro Annotations have to be enabled through the use of a DefaultAdvisorAutoProxyCreator
	 * along with a AuthorizationAttributeSourceAdvisor bean
	 *******************************************************************************************************/
	@Bean
	public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
		// Creates proxies for beans that an advisor matches, which lets the Shiro advisor below
		// wrap annotated methods.
		return new DefaultAdvisorAutoProxyCreator();
	}

	@Bean
	public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor(LunaWebSecurityManager securityManager) {
		// Checks Shiro annotations such as @RequiresPermissions against the security manager built
		// above.
		AuthorizationAttributeSourceAdvisor advisor = new AuthorizationAttributeSourceAdvisor();
		advisor.setSecurityManager(securityManager);

		return advisor;
	}

}
