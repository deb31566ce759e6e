/*
 * Spring request factory on commons HttpClient; the no-argument constructor leaves the client to
 * the parent, the other reuses the given one.
 */
package com.selmevia.publisher.common.http;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.client.CommonsClientHttpRequestFactory;

public class PublisherClientHttpRequestFactory extends CommonsClientHttpRequestFactory {

	public PublisherClientHttpRequestFactory() {
	}

	public PublisherClientHttpRequestFactory(HttpClient httpClient) {
		super(httpClient);
	}

}
