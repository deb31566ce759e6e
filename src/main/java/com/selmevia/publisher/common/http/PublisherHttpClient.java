/*
 * Base for publisher clients built around one commons HttpClient: login posts credentials through
 * it, and createRestTemplate builds Spring RestTemplates that by default send requests through the
 * same client, so state it keeps, such as cookies, is shared. Message converters must be set
 * before a template is built, since each template gets the list held at that moment.
 */
package com.selmevia.publisher.common.http;

import com.selmevia.publisher.common.PublisherClient;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class PublisherHttpClient implements PublisherClient{
	protected HttpClient httpClient = null;
	protected ClientHttpRequestFactory requestFactory = null;
	protected List<HttpMessageConverter<?>> messageConverters = null;

	public PublisherHttpClient(HttpClient hc) {
		this.httpClient = hc;
	}

	@Override
	public boolean login(String loginUrl, String username, String password) {
		PublisherLogin login = new PublisherLogin(loginUrl, httpClient);
		return login.login(username, password);
	}

	/**
	 * forFileUpload wins: it picks the streaming JDK-connection factory, which ignores httpClient;
	 * otherwise httpClient is used only when requested and not null. Each call replaces
	 * requestFactory.
	 */
	public RestTemplate createRestTemplate(boolean useOwnHttpClient, boolean forFileUpload) {
		if (forFileUpload) {
			this.requestFactory = new PublisherUploaderClientHttpRequestFactory();
		} else {
			if (useOwnHttpClient && httpClient != null) {
				this.requestFactory = new PublisherClientHttpRequestFactory(httpClient);
			} else {
				this.requestFactory = new PublisherClientHttpRequestFactory();
			}
		}

		RestTemplate rt = new RestTemplate();
		rt.setRequestFactory(requestFactory);
		rt.setMessageConverters(messageConverters);

		return rt;
	}

	public RestTemplate createRestTemplate() {
		return createRestTemplate(true, false);
	}

	public RestTemplate createRestTemplateForUpload() {
		return createRestTemplate(false, true);
	}

	public List<HttpMessageConverter<?>> getMessageConverters() {
		return messageConverters;
	}

	public void setMessageConverters(List<HttpMessageConverter<?>> mc) {
		this.messageConverters = mc;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}
}
