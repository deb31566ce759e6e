/*
 * Calls the remote security service over HTTP with Spring's RestTemplate, building one template
 * per call with createRestTemplate. It fetches authorization data, user records and the SSL
 * setting, authenticates a login and purges the server's authentication cache. Lookups send a
 * service account in an "Authc" header built by createSuperUserHeader. Logins and cache purges
 * post a hand-built lunaToken XML document whose values pass through escapeXml. The authorization,
 * user and SSL calls catch every exception: the first two return an empty or null result, and the
 * SSL check throws IllegalStateException; getLunaAuthenticationInfo and clearAuthenticationCache
 * let RestTemplate errors propagate.
 */
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.publisher.common.http.PublisherHttpClient;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;

import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.apache.shiro.codec.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP client for the Luna security web services.
 */
public class LunaSecurityHttpClient extends PublisherHttpClient implements LunaSecurityClient
{
   /**
    * Named after the runtime class, so subclasses log under their own name.
    */
   protected final Log logger = LogFactory.getLog(getClass());

   /**
    * Constructor.
    * 
    * @param hc
    */
   public LunaSecurityHttpClient(HttpClient hc)
   {
      // The HttpClient goes to the base class, which also provides the createRestTemplate used by
      // every call here.
      super(hc);
   }

   /**
    * Escapes the characters that are special in XML text content.
    * 
    * @param value
    * @return
    */
   protected static String escapeXml(String value)
   {
      // A null value is returned unchanged rather than as an empty string. For example "a<b&c"
      // becomes "a&lt;b&amp;c".
      if (value == null)
      {
         return null;
      }
      // The "&" must be replaced first, otherwise the ampersands added by the later replacements
      // would be escaped again and "<" would become "&amp;lt;" instead of "&lt;".
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
   }

   /**
    * Create super user header.
    * 
    * @param superUsername
    * @param password
    * @return
    */
   protected HttpHeaders createSuperUserHeader(final String superUsername, final String password)
   {
      // An anonymous HttpHeaders subclass sets the header in its instance initializer, so the
      // header is in place as soon as the object exists. The header name is the custom "Authc",
      // not the standard Authorization header.
      HttpHeaders headers = new HttpHeaders()
      {
         {
            String authc = superUsername + ":" + password;
            // The value is the Base64 of "user:password", e.g. "admin:secret" gives
            // "YWRtaW46c2VjcmV0". getBytes uses the platform default charset, so non-ASCII
            // credentials can encode differently from host to host.
            byte[] encodedAuth = Base64.encode(authc.getBytes());
            set("Authc", new String(encodedAuth));
         }
      };

      return headers;
   }

   /**
    * @see com.selmevia.security.client.realm.LunaSecurityClient#getLunaAuthorizationInfo(java.lang.String, java.lang.String,
    *      java.lang.String, java.lang.String)
    */
   @Override
   public AuthorizationInfo getLunaAuthorizationInfo(String authorizationWebServiceURL, String username, String authUsername,
         String authPassword)
   {
      // Missing service credentials are only logged; the request is still sent with whatever
      // header createSuperUserHeader builds.
      if (authUsername == null || authPassword == null)
      {
         logger.error("Set authUsername and authPassword.");
      }

      HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);

      RestTemplate restTemplate = createRestTemplate();

      ResponseEntity<LunaAuthorizationInfo> responseEntity = null;
      // Timing starts before the call and is logged whether or not the call succeeded.
      long starttime = System.currentTimeMillis();
      try
      {
         // The username fills the URL template variable, e.g. ".../authz/{user}" with "u1"
         // requests ".../authz/u1". Any failure, including HTTP error statuses that RestTemplate
         // raises as exceptions, is caught below and leaves responseEntity null.
         responseEntity = restTemplate.exchange(authorizationWebServiceURL, HttpMethod.GET, new HttpEntity<Object>(headers),
               LunaAuthorizationInfo.class, username);

      }
      catch (Exception e)
      {
         logger.error(e.getMessage());
         e.printStackTrace();
      }

      logger.debug("Time elapsed in getLunaAuthorizationInfo(): " + (System.currentTimeMillis() - starttime) + "ms");

      // A failed call and an empty body both give null here, which leaves roleNames and
      // permissions null and skips the credentials id.
      LunaAuthorizationInfo lunaAuthz = responseEntity != null ? responseEntity.getBody() : null;

      logger.debug("doGetAuthorizationInfo(..): trying to get authz for user = " + username);

      Set<String> roleNames = null;
      Set<String> permissions = null;
      boolean superAdmin = false;

      if (lunaAuthz != null)
      {
         roleNames = lunaAuthz.getRoles();
         permissions = lunaAuthz.getPermissions();
         superAdmin = lunaAuthz.isSuperAdmin();

         // The guard keeps the loops from running when debug logging is off.
         if (logger.isDebugEnabled())
         {
            logger.debug("Roles: ");
            if (roleNames != null)
            {
               for (String role : roleNames)
               {
                  logger.debug(role);
               }
            }

            logger.debug("Permissions: ");
            if (permissions != null)
            {
               for (String perm : permissions)
               {
                  logger.debug(perm);
               }
            }

            logger.debug("Is Super Admin? " + superAdmin);
         }
      }

      // The info is built even when nothing came back, so callers always get a non-null result.
      CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo(roleNames);
      info.setStringPermissions(permissions);
      if (lunaAuthz != null)
      {
         info.setCredentialsId(lunaAuthz.getCredentialsId());
      }

      // AllPermission implies every permission in Shiro, so a super admin passes any permission
      // check, on top of the listed string permissions.
      if (superAdmin)
      {
         info.addObjectPermission(new AllPermission());
      }

      return info;
   }

   /**
    * @see com.selmevia.security.client.realm.LunaSecurityClient#getLunaAuthenticationInfo(java.lang.String,
    *      org.apache.shiro.authc.AuthenticationToken)
    */
   @Override
   public LunaAuthenticationInfo getLunaAuthenticationInfo(String authenticationWebServiceURL, AuthenticationToken token)
         throws AuthenticationException
   {
      // The cast requires an IpAddressUsernamePasswordToken; any other token type raises
      // ClassCastException. The password char array becomes a String so it can be embedded in the
      // XML.
      IpAddressUsernamePasswordToken upToken = (IpAddressUsernamePasswordToken) token;

      String ipAddress = upToken.getIpAddress();
      String username = upToken.getUsername();
      String password = new String(upToken.getPassword());

      // A null username is rejected before any request is made, using Shiro's AccountException.
      if (username == null)
      {
         throw new AccountException("Null usernames are not allowed by this realm.");
      }

      // Each value is XML-escaped so characters such as "<" or "&" in a password cannot break the
      // document structure. The element order is password, username, ipAddress.
      HttpEntity<String> entity = new HttpEntity<String>(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + escapeXml(password)
                  + "</password><username>" + escapeXml(username) + "</username><ipAddress>" + escapeXml(ipAddress)
                  + "</ipAddress></lunaToken>");

      RestTemplate restTemplate = createRestTemplate();

      // There is no catch here, so RestTemplate errors reach the caller as runtime exceptions.
      ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authenticationWebServiceURL, entity,
            LunaAuthenticationInfo.class);
      LunaAuthenticationInfo lunaAuthc = response.getBody();

      logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
      return lunaAuthc;
   }

   /**
    * Clear authentication cache.
    * 
    * @see com.selmevia.security.client.realm.LunaSecurityClient#clearAuthenticationCache(java.lang.String, java.lang.String,
    *      java.lang.String, java.lang.String)
    */
   @Override
   public void clearAuthenticationCache(String authenticationCacheWebServiceURL, String username, String authUsername,
         String authPassword)
   {
      // The body carries the service account, not the user whose cache is purged; that user only
      // fills the URL template variable.
      HttpEntity<String> entity = new HttpEntity<String>(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + escapeXml(authPassword)
                  + "</password><username>" + escapeXml(authUsername) + "</username><ipAddress></ipAddress></lunaToken>");

      RestTemplate restTemplate = createRestTemplate();

      // Errors propagate. The body is read only so that its authenticated flag can be logged.
      ResponseEntity<LunaAuthenticationInfo> response = restTemplate.postForEntity(authenticationCacheWebServiceURL, entity,
            LunaAuthenticationInfo.class, username);
      LunaAuthenticationInfo lunaAuthc = response.getBody();

      logger.debug("lunaAuth = " + lunaAuthc.isAuthenticated());
   }

   /**
    * @see com.selmevia.security.client.realm.LunaSecurityClient#getUserInfo(java.lang.String, java.lang.String, java.lang.String,
    *      java.lang.String)
    */
   @Override
   public User getUserInfo(String userInfoWebServiceURL, String username, String authUsername, String authPassword)
   {
      // As in the authorization lookup, missing service credentials are only logged.
      if (authUsername == null || authPassword == null)
      {
         logger.error("Set authUsername and authPassword.");
      }

      HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
      RestTemplate restTemplate = createRestTemplate();

      ResponseEntity<User> responseEntity = null;

      logger.debug("username: " + username + " authUsername: " + authUsername);
      try
      {
         // Failures are caught and logged, so the method returns null instead of throwing when the
         // service answers with an error status or cannot be reached.
         responseEntity = restTemplate.exchange(userInfoWebServiceURL, HttpMethod.GET, new HttpEntity<Object>(headers), User.class,
               username);
      }
      catch (Exception e)
      {
         logger.error(e.getMessage());
         e.printStackTrace();
      }

      logger.debug("responseEntity is null? " + (responseEntity == null ? "yes" : "no"));

      return responseEntity != null ? responseEntity.getBody() : null;
   }

   /**
    * Asks the security service whether SSL is enabled.
    * 
    * @param checkSslURL
    * @param authUsername
    * @param authPassword
    * @return
    */
   public boolean isSslEnabled(String checkSslURL, String authUsername, String authPassword)
   {
      if (authUsername == null || authPassword == null)
      {
         logger.error("Set authUsername and authPassword.");
      }

      HttpHeaders headers = createSuperUserHeader(authUsername, authPassword);
      RestTemplate restTemplate = createRestTemplate();

      ResponseEntity<Boolean> responseEntity = null;

      try
      {
         responseEntity = restTemplate.exchange(checkSslURL, HttpMethod.GET, new HttpEntity<Object>(headers), Boolean.class);
      }
      catch (Exception e)
      {
         logger.error(e.getMessage());
         e.printStackTrace();
      }

      // A failed call and an empty body both end up as null here, which becomes an
      // IllegalStateException, so callers never receive a guessed default. The null check also
      // keeps the unboxing at the return from throwing NullPointerException.
      Boolean isSslEnabled = responseEntity != null ? responseEntity.getBody() : null;
      if (isSslEnabled == null)
      {
         throw new IllegalStateException("Could not read the SSL setting from " + checkSslURL);
      }
      return isSslEnabled;
   }

   /**
    * post does the authentication.
    * 
    * @see com.selmevia.security.client.realm.LunaSecurityClient#postLunaAuthenticationInfo(java.lang.String, java.lang.String,
    *      java.lang.String, java.lang.String)
    */
   @Override
   public LunaAuthenticationInfo postLunaAuthenticationInfo(String authenticationWebServiceURL, String username, String password,
         String ipAddress)
   {
      // This is the same lunaToken document as in getLunaAuthenticationInfo, but built from plain
      // arguments and with no null check on the username.
      HttpEntity<String> entity = new HttpEntity<String>(
            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><lunaToken><password>" + escapeXml(password)
                  + "</password><username>" + escapeXml(username) + "</username><ipAddress>" + escapeXml(ipAddress)
                  + "</ipAddress></lunaToken>");

      RestTemplate restTemplate = createRestTemplate();

      ResponseEntity<LunaAuthenticationInfo> response = null;

      logger.debug("doGetAuthenticationInfo(..) login started. username = " + username);

      try
      {
         // Unlike getLunaAuthenticationInfo, errors are swallowed here: the stack trace goes to
         // standard error, nothing reaches the logger, and null is returned.
         response = restTemplate.postForEntity(authenticationWebServiceURL, entity, LunaAuthenticationInfo.class);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return response != null ? response.getBody() : null;
   }
}
