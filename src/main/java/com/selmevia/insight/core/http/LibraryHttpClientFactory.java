/*
 * Factory hook for PublisherHttpClientFactory that wraps each HttpClient it is given in a new
 * LibraryHttpClient.
 */
package com.selmevia.insight.core.http;

import com.selmevia.publisher.common.http.PublisherHttpClientFactory;

import org.apache.commons.httpclient.HttpClient;

public class LibraryHttpClientFactory extends PublisherHttpClientFactory<LibraryHttpClient>{



	@Override
	public LibraryHttpClient createClient(HttpClient hc) {
		return new LibraryHttpClient(hc);
	}

}
