/*
 * Declares factories that build a PublisherHttpClient subtype around a new or supplied commons
 * HttpClient, configured with message converters and a connection timeout.
 */
package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.converter.HttpMessageConverter;

public interface HttpClientFactory<T extends PublisherHttpClient> {
	public T newInstance();

	public T newInstance(HttpClient hc);

	public void setMessageConverters(List<HttpMessageConverter<?>> mc);

	public void setConnectionManagerTimeout(long t);
}
