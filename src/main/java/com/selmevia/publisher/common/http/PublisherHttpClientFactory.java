/*
 * Base factory: newInstance sets the timeout on the HttpClient's params, lets the subclass wrap
 * the client in createClient, then hands the new client this factory's message converters.
 */
package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;

public abstract class PublisherHttpClientFactory<T extends PublisherHttpClient> implements
		HttpClientFactory<T> {
	protected ClientHttpRequestFactory requestFactory = null;
	protected List<HttpMessageConverter<?>> messageConverters = null;

	/**
	 * Milliseconds, so 240000 is four minutes; used for both the connection-pool wait and the
	 * socket read timeout.
	 */
	protected long connectionManagerTimeout = 240000;

	public PublisherHttpClientFactory() {
	}

	public T newInstance() {
		return newInstance(new HttpClient(new MultiThreadedHttpConnectionManager()));
	}

	public T newInstance(HttpClient hc) {
		HttpClientParams params = hc.getParams();
		params.setConnectionManagerTimeout(connectionManagerTimeout);
		// The cast to int wraps for values above Integer.MAX_VALUE.
		params.setSoTimeout((int) connectionManagerTimeout);

		T lhc = createClient(hc);
		// Converters are applied after createClient returns, so they are still null while the
		// subclass builds the client.
		lhc.setMessageConverters(messageConverters);

		return lhc;
	}

	public abstract T createClient(HttpClient hc);

	public List<HttpMessageConverter<?>> getMessageConverters() {
		return messageConverters;
	}

	public void setMessageConverters(List<HttpMessageConverter<?>> mc) {
		this.messageConverters = mc;
	}

	public void setConnectionManagerTimeout(long t) {
		this.connectionManagerTimeout = t;
	}
}
