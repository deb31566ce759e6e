package com.selmevia.security.client;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.client.CommonsClientHttpRequestFactory;

/**
 * Request factory of the security RestTemplate: requests go through commons-httpclient, like those
 * of the security client's own LunaSecurityHttpClient. With the no-argument constructor the parent
 * creates its own multi-threaded HttpClient.
 */
public class LunaClientHttpRequestFactory extends CommonsClientHttpRequestFactory {

	public LunaClientHttpRequestFactory() {
	}

	public LunaClientHttpRequestFactory(HttpClient httpClient) {
		super(httpClient);
	}

}
