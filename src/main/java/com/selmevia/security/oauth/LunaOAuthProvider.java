/*
 * Acts as an OAuth 1.0 provider store. Consumers live per instance in a synchronized map keyed by
 * consumer key, while token accessors live in one static set shared by every instance. The
 * expected order is generateRequestToken to register an accessor under a fresh request token, then
 * markAsAuthorized to attach the user, collections and authorization time, then
 * generateAccessToken to swap the request token for an access token. getAccessor resolves an
 * incoming token back to its accessor and prunes access tokens that lack an authorization time or
 * exceed an optional age. Every touch of the static set holds the class monitor.
 */
package com.selmevia.security.oauth;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

import org.apache.commons.codec.digest.DigestUtils;

public class LunaOAuthProvider {

  public static final OAuthValidator VALIDATOR = new SimpleOAuthValidator();

  private Map<String, OAuthConsumer> all_consumers =  Collections.synchronizedMap(new HashMap<String, OAuthConsumer>(100));

  /**
   * A plain HashSet with no locking of its own, so each read and write must hold the
   * LunaOAuthProvider.class monitor.
   */
  private static final Collection<OAuthAccessor> ALL_TOKENS = new HashSet<OAuthAccessor>();

  // unpredictable input for token and secret generation
  private static final SecureRandom RANDOM = new SecureRandom();


  /**
   * Consumers with a null key are ignored, and an existing key is replaced.
   */
  public synchronized void addConsumer(OAuthConsumer c) throws IOException {

    String consumer_key = c.getConsumerKey();

    if (consumer_key != null)
      all_consumers.put(consumer_key, c);
  }

  /**
   * Entries without consumerSecret are skipped, and consumerKey is not checked. The numeric fields
   * throw NumberFormatException if they are present but not integers.
   */
  public synchronized void addConsumer(Map<String, String> c) throws IOException {

    String consumer_key = c.get("consumerKey");
    String consumer_secret = c.get("consumerSecret");


    if (consumer_secret != null)
    {
        OAuthConsumer consumer=new OAuthConsumer(c.get("callbackUrl"),
              c.get("consumerName"), c.get("consumerKey"),
              c.get("consumerSecret"), null, 
              (c.get("consumerId") == null) ? null : (new Integer(c.get("consumerId"))), 
              c.get("description"), 
              (c.get("createdTimeStamp") == null) ? null : (new Long(c.get("createdTimeStamp"))), 
              (c.get("userId") == null) ? null : (new Integer(c.get("userId"))));
        
      all_consumers.put(consumer_key, consumer);
    }
  }

  public synchronized void loadConsumers(List<Map<String, String>> consumers) throws IOException
  {

    for (Map<String, String> c : consumers)
      addConsumer(c);
  }

  /**
   * Matches keys case-insensitively, unlike the exact lookup in getConsumer, and removes only the
   * first match.
   */
  public synchronized void removeConsumer(String key)
  {

    Collection s = all_consumers.values();
    OAuthConsumer c = null;

    // Iterating a synchronizedMap view needs the map's own lock, per the
    // Collections.synchronizedMap contract.
    synchronized(all_consumers)
    {
      for (Iterator i = s.iterator(); i.hasNext();)
      {
        c = (OAuthConsumer)i.next();

        if (c.getConsumerKey().equalsIgnoreCase(key))
        {
          i.remove();
          break;
        }
      }
    }
  }

  /**
   * An unknown key ends in a token_rejected problem.
   */
  public synchronized OAuthConsumer getConsumer(OAuthMessage requestMessage) throws IOException, OAuthProblemException
  {

    OAuthConsumer consumer = null;
    String consumer_key = requestMessage.getConsumerKey();
    consumer = all_consumers.get(consumer_key);

    if (consumer == null)
    {
      OAuthProblemException problem = new OAuthProblemException("token_rejected");
      throw problem;
    }

    return consumer;
  }

  public static synchronized OAuthAccessor getAccessor(OAuthMessage requestMessage) throws IOException, OAuthProblemException
  {
      return getAccessor(requestMessage, null);
  }
  
  /**
   * Request-token accessors match with no age check, while access-token matches are aged. Stale
   * ones are removed from the set only when their own token is looked up. Accessors holding
   * neither token are skipped, and a miss throws token_expired.
   */
  public static synchronized OAuthAccessor getAccessor(OAuthMessage requestMessage, Long expireInMinutes) throws IOException, OAuthProblemException
  {

    String consumer_token = requestMessage.getToken();
    OAuthAccessor accessor = null;

    for (Iterator<OAuthAccessor> i = ALL_TOKENS.iterator(); i.hasNext();)
    {
      OAuthAccessor a = i.next();

      if (a.requestToken != null)
      {
        if (!a.requestToken.equals(consumer_token))
          continue;

        accessor = a;
        break;
      }
      else if (a.accessToken != null)
      {
          if (!a.accessToken.equals(consumer_token))
              continue;

          Long authorizeTime = (Long)a.getProperty("authorizeTime");
          if(authorizeTime == null)
          {
              i.remove();
              continue;
          }
          else
          {
              // Counts whole minutes by integer division: authorized 119 seconds ago gives 1, so
              // with expireInMinutes of 1 the token is already removed.
              long diffMinutes = (System.currentTimeMillis() - authorizeTime) / 60000;
              if(expireInMinutes != null)
              {
                  if(expireInMinutes <= diffMinutes)
                  {
                      i.remove();
                      continue;
                  }
              }
          }
          
          accessor = a;
          break;
      }
    }

    if (accessor == null)
    {
      OAuthProblemException problem = new OAuthProblemException("token_expired");
      throw problem;
    }

    return accessor;
  }

  public synchronized void markAsAuthorized(OAuthAccessor accessor, String username, List<String> authorizedCollectionIds) throws OAuthException
  {

    // Removes and re-adds under one class lock, so getAccessor never iterates while the properties
    // are half set.
    synchronized (LunaOAuthProvider.class) {
    ALL_TOKENS.remove(accessor);
    accessor.setProperty("username", username);
    accessor.setProperty("authorized", Boolean.TRUE);
    accessor.setProperty("collections", authorizedCollectionIds);
    // Stored as a boxed Long, which getAccessor casts back; it treats a missing value as expiry.
    accessor.setProperty("authorizeTime", System.currentTimeMillis());
    ALL_TOKENS.add(accessor);
    }
  }

  /**
   * The token is the MD5 hex of consumer key, nanoTime and a random long, and the secret also
   * mixes in the token. accessToken is cleared so getAccessor matches this accessor by request
   * token.
   */
  public synchronized void generateRequestToken(OAuthAccessor accessor) throws OAuthException
  {

    String consumer_key = accessor.consumer.getConsumerKey();

    String token_data = consumer_key + System.nanoTime() + RANDOM.nextLong();
    String token =  DigestUtils.md5Hex(token_data);
    String secret_data = consumer_key + System.nanoTime() + token + RANDOM.nextLong();
    String secret =  DigestUtils.md5Hex(secret_data);
    synchronized (LunaOAuthProvider.class) {
    accessor.requestToken = token;
    accessor.tokenSecret = secret;
    accessor.accessToken = null;
    ALL_TOKENS.add(accessor);
    }
  }

  public synchronized void generateAccessToken(OAuthAccessor accessor) throws OAuthException
  {

    // A missing name property concatenates as the text null. tokenSecret is kept, and dropping
    // requestToken means the old request token no longer resolves.
    String consumer_name = (String)accessor.consumer.getProperty("name");
    String token_data = consumer_name + System.nanoTime() + RANDOM.nextLong();
    
    String token =  DigestUtils.md5Hex(token_data);
    synchronized (LunaOAuthProvider.class) {
    ALL_TOKENS.remove(accessor);
    accessor.requestToken = null;
    accessor.accessToken = token;
    ALL_TOKENS.add(accessor);
    }
  }

  public void handleException(Exception e, HttpServletRequest request, HttpServletResponse response, boolean sendBody) throws IOException, ServletException
  {

    // The realm is the scheme plus the local host name, without the port.
    String realm = (request.isSecure()) ? "https://" : "http://";
    realm = realm + request.getLocalName();
    OAuthServlet.handleException(response, e, realm, sendBody);
  }
}
