package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.publisher.common.PublisherClient;
import com.selmevia.security.LunaAuthenticationInfo;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;

/**
 * LunaSecurity client interface.
 */
public interface LunaSecurityClient extends PublisherClient
{
   /**
    * Does the authorization.
    * 
    * @param authorizationWebServiceURL
    * @param username
    * @param authUsername
    * @param authPassword
    * @return
    */
   AuthorizationInfo getLunaAuthorizationInfo(String authorizationWebServiceURL, String username, String authUsername, String authPassword);

   /**
    * Gets the user info.
    * 
    * @param userInfoWebServiceURL
    * @param username
    * @param authUsername
    * @param authPassword
    * @return
    */
   User getUserInfo(String userInfoWebServiceURL, String username, String authUsername, String authPassword);

   /**
    * Does the authentication.
    * 
    * @param authenticationWebServiceURL
    * @param token
    * @return
    * @throws AuthenticationException
    */
   LunaAuthenticationInfo getLunaAuthenticationInfo(String authenticationWebServiceURL, AuthenticationToken token)
         throws AuthenticationException;

   /**
    * post does the authentication.
    * 
    * @param authenticationWebServiceURL
    * @param username
    * @param password
    * @param ipAddress
    * @return
    */
   LunaAuthenticationInfo postLunaAuthenticationInfo(String authenticationWebServiceURL, String username, String password,
         String ipAddress);

   /**
    * Clear authentication cache.
    * 
    * @param authenticationWebServiceURL
    * @param username
    * @param authUsername
    * @param authPassword
    */
   public void clearAuthenticationCache(String authenticationWebServiceURL, String username, String authUsername, String authPassword);
}
