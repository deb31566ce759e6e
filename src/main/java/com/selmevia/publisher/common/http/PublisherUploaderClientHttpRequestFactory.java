/*
 * JDK-connection request factory that streams request bodies rather than buffering them in memory,
 * for uploads.
 */
package com.selmevia.publisher.common.http;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class PublisherUploaderClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

	public PublisherUploaderClientHttpRequestFactory() {
		setBufferRequestBody(false);// stream the request body
	}

}
