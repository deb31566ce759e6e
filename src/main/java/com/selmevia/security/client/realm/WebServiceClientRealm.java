/*
 * A Shiro AuthorizingRealm that decides logins, roles and permissions by asking the remote
 * security service; it also offers user lookup, an SSL check and cache purges. Every operation
 * first takes a new LunaSecurityHttpClient from httpClientFactory, so the factory must be set
 * before the realm is used, or a NullPointerException follows. The service URLs and the
 * authUsername/authPassword service account are the shared state. The service account goes into
 * the Authc header for lookups and into the XML body for cache purges. Authentication passes the
 * remote answer to postAuthentication, which turns it into a Shiro AuthenticationInfo or throws an
 * AuthenticationException.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.client.dao.cache.AuthenticationInfoDAO;
import com.selmevia.security.realm.LunaRealm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Realm that obtains authentication/authorization information from a Luna server web service.
 */
public class WebServiceClientRealm extends AuthorizingRealm implements LunaRealm
{

   protected final Log logger = LogFactory.getLog(getClass());

   protected RestTemplate restTemplate = null;

   /**
    * The defaults point to a local server. URLs containing {user} are templates whose placeholder
    * RestTemplate fills with the username; the others are used as they are.
    */
   protected String authenticationWebServiceURL = "http://localhost:8180/luna/security/service/authc";
   protected String authorizationWebServiceURL = "http://localhost:8180/luna/security/service/authz/{user}";
   protected String authorizationCacheWebServiceURL = "http://localhost:8180/luna/security/service/cache/authz/purge";
   protected String authenticationCacheWebServiceURL = "http://localhost:8180/luna/security/service/cache/authc/{user}";
   protected String userInfoWebServiceURL = "http://localhost:8180/luna/security/service/{user}";
   protected String sslCheckURL = "http://localhost:8180/luna/security/service/checkSsl";

   protected AuthenticationInfoDAO authenticationInfoDao;

   protected LunaSecurityHttpClientFactory httpClientFactory = null;

   /**
    * The service account for calls the realm makes on its own behalf. When either value is null,
    * the client only logs an error and still sends the request.
    */
   protected String authUsername = null;
   protected String authPassword = null;

   public WebServiceClientRealm()
   {
      super();
   }

   public WebServiceClientRealm(CacheManager cacheManager)
   {
      super(cacheManager);
   }

   public WebServiceClientRealm(CredentialsMatcher matcher)
   {
      super(matcher);
   }

   public WebServiceClientRealm(CacheManager cacheManager, CredentialsMatcher matcher)
   {
      super(cacheManager, matcher);
   }

   public void setRestTemplate(RestTemplate restTemplate)
   {
      this.restTemplate = restTemplate;
   }

   @Override
   protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)
   {
      // Shiro's base class calls this only on a cache miss when authorization caching is on. The
      // primary principal's toString is taken as the username.
      LunaSecurityHttpClient securityClient = httpClientFactory.newInstance();

      Object principal = principals.getPrimaryPrincipal();
      String user = principal.toString();

      return securityClient.getLunaAuthorizationInfo(authorizationWebServiceURL, user, authUsername, authPassword);
   }

   @Override
   protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException
   {
      // getLunaAuthenticationInfo throws AccountException for a null username and lets
      // RestTemplate errors through, in both cases before postAuthentication runs.
      LunaSecurityHttpClient securityClient = httpClientFactory.newInstance();

      LunaAuthenticationInfo lunaAuthc = securityClient.getLunaAuthenticationInfo(authenticationWebServiceURL, token);

      // The client performs the same cast, so a token of any other type has already failed there.
      IpAddressUsernamePasswordToken upToken = (IpAddressUsernamePasswordToken) token;
      // The submitted password is stored as the credentials of the returned info.
      return postAuthentication(lunaAuthc, upToken.getUsername(), upToken.getPassword());
   }

   protected AuthenticationInfo buildAuthenticationInfo(String username, char[] password, Authenticable authenticable)
   {
      // The credentials id stays zero when the service returned no User, e.g. a null authenticable
      // or another Authenticable type.
      int lunaCredentialsId = 0;

      if (authenticable != null && authenticable instanceof User)
      {
         lunaCredentialsId = ((User) authenticable).getCredentialsId();
      }

      // getName() records this realm as the source of the principal.
      CredentialsAuthenticationInfo authenticationInfo = new CredentialsAuthenticationInfo(username, password, getName(),
            lunaCredentialsId);

      authenticationInfo.setAuthenticable(authenticable);

      return authenticationInfo;
   }

   @Override
   public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals)
   {
      // Overridden only to make it public, so the base class's cached authorization lookup can be
      // called from outside the realm.
      return super.getAuthorizationInfo(principals);
   }

   protected AuthenticationInfo doClearAuthorizationCache(AuthenticationToken token) throws AuthenticationException
   {
      // The body names the service account, not a user, and goes to the purge URL, which has no
      // template variable.
      HttpEntity<String> entity = new HttpEntity<String>(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>"
                  + LunaSecurityHttpClient.escapeXml(authPassword) + "</password><username>"
                  + LunaSecurityHttpClient.escapeXml(authUsername) + "</username><ipAddress></ipAddress></lunaToken>");

      LunaSecurityHttpClient securityClient = httpClientFactory.newInstance();

      RestTemplate restTemplate = securityClient.createRestTemplate();

      // RestTemplate errors propagate. The local Shiro authorization cache is left as it is, and
      // null is returned.
      ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authorizationCacheWebServiceURL, entity,
            LunaAuthenticationInfo.class);
      LunaAuthenticationInfo lunaAuthc = response.getBody();

      logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());

      return null;
   }

   protected AuthenticationInfo doClearAllAuthorizationCache() throws AuthenticationException
   {
      HttpEntity<String> entity = new HttpEntity<String>(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>"
                  + LunaSecurityHttpClient.escapeXml(authPassword) + "</password><username>"
                  + LunaSecurityHttpClient.escapeXml(authUsername) + "</username><ipAddress></ipAddress></lunaToken>");

      LunaSecurityHttpClient securityClient = httpClientFactory.newInstance();

      RestTemplate restTemplate = securityClient.createRestTemplate();

      // This is the same server-side purge as in doClearAuthorizationCache; if it throws, the
      // local cache below is not cleared.
      ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authorizationCacheWebServiceURL, entity,
            LunaAuthenticationInfo.class);
      LunaAuthenticationInfo lunaAuthc = response.getBody();

      logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());

      // The cache is null when authorization caching is disabled, hence the check. clear() drops
      // the entries of every user.
      Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
      if (cache != null)
      {
         cache.clear();
      }

      return null;
   }

   protected void doClearAuthenticationCache(PrincipalCollection principals) throws AuthenticationException
   {
      // Only the server's authentication cache is purged; no local Shiro cache is touched here.
      String username = principals.getPrimaryPrincipal().toString();

      LunaSecurityHttpClient securityClient = httpClientFactory.newInstance();
      securityClient.clearAuthenticationCache(authenticationCacheWebServiceURL, username, authUsername, authPassword);
   }

   @Override
   public User getUser(String username)
   {
      LunaSecurityHttpClient securityClient = httpClientFactory.newInstance();

      // Returns null when the lookup fails, because the client catches the error.
      return securityClient.getUserInfo(userInfoWebServiceURL, username, authUsername, authPassword);
   }
   
   @Override
   public boolean isSslEnabled()
   {
      LunaSecurityHttpClient securityClient = httpClientFactory.newInstance();
      // Throws IllegalStateException when the setting cannot be read; there is no default value.
      return securityClient.isSslEnabled(sslCheckURL, authUsername, authPassword);

   }

   /**
    * These public entry points call the protected purge methods; each one passes on any
    * RestTemplate error.
    */
   public void clearAuthorizationCache(AuthenticationToken token)
   {
      doClearAuthorizationCache(token);
   }

   public void clearAllAuthorizationCache()
   {
      doClearAllAuthorizationCache();
   }

   public void clearAuthenticationCache(PrincipalCollection principals)
   {
      doClearAuthenticationCache(principals);
   }

   /**
    * Builds the authentication info from the web service result, or fails if the user was not authenticated.
    * 
    * @param lunaAuthc
    * @param username
    * @param password
    * @return
    * @throws AuthenticationException
    */
   private AuthenticationInfo postAuthentication(LunaAuthenticationInfo lunaAuthc, String username, char[] password)
         throws AuthenticationException
   {
      AuthenticationInfo info = null;

      // lunaAuthc must not be null. The server's message is attached as the cause, while the
      // exception's own message stays the generic "Authentication failed.".
      if (lunaAuthc.isAuthenticated())
      {
         info = buildAuthenticationInfo(username, password, lunaAuthc.getUser());
      }
      else
      {
         throw new AuthenticationException("Authentication failed.", new Exception(lunaAuthc.getMessage()));
      }

      return info;
   }

   public void setAuthenticationWebServiceURL(String authcURL)
   {
      this.authenticationWebServiceURL = authcURL;
   }

   public void setAuthorizationWebServiceURL(String authzURL)
   {
      this.authorizationWebServiceURL = authzURL;
   }

   public String getUserInfoWebServiceURL()
   {
      return userInfoWebServiceURL;
   }

   public void setUserInfoWebServiceURL(String userURL)
   {
      this.userInfoWebServiceURL = userURL;
   }

   public void setAuthorizationCacheWebServiceURL(String authzCacheURL)
   {
      this.authorizationCacheWebServiceURL = authzCacheURL;
   }

   public void setAuthenticationInfoDao(AuthenticationInfoDAO authenticationInfoDao)
   {
      this.authenticationInfoDao = authenticationInfoDao;
   }

   public void setAuthenticationCacheWebServiceURL(String authenticationCacheWebServiceURL)
   {
      this.authenticationCacheWebServiceURL = authenticationCacheWebServiceURL;
   }

   public String getAuthUsername()
   {
      return authUsername;
   }

   public void setAuthUsername(String authUsername)
   {
      this.authUsername = authUsername;
   }

   public String getAuthPassword()
   {
      return authPassword;
   }

   public void setAuthPassword(String authPassword)
   {
      this.authPassword = authPassword;
   }

   public LunaSecurityHttpClientFactory getHttpClientFactory()
   {
      return httpClientFactory;
   }

   /**
    * Must be set before any realm method runs, since every remote call starts with
    * httpClientFactory.newInstance().
    */
   public void setHttpClientFactory(LunaSecurityHttpClientFactory httpClientFactory)
   {
      this.httpClientFactory = httpClientFactory;
   }

   public void setSslCheckURL(String sslCheckURL)
   {
      this.sslCheckURL = sslCheckURL;
   }

}
