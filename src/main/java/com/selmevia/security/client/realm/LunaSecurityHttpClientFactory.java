/*
 * createClient wraps the given HttpClient in a new LunaSecurityHttpClient for the generic base
 * factory, and WebServiceClientRealm calls newInstance on this factory before each remote call.
 */
package com.selmevia.security.client.realm;

import com.selmevia.publisher.common.http.PublisherHttpClientFactory;

import org.apache.commons.httpclient.HttpClient;

public class LunaSecurityHttpClientFactory extends PublisherHttpClientFactory<LunaSecurityHttpClient>
{

   /**
    * Constructor.
    */
   public LunaSecurityHttpClientFactory()
   {
      super();

   }

   /**
    * Creates a new instance of LunaSecurityHttpClient.
    * 
    * @param hc
    * @return
    */
   @Override
   public LunaSecurityHttpClient createClient(HttpClient hc)
   {
      return new LunaSecurityHttpClient(hc);

   }

}
