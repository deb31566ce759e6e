/*
 * Runs before each request of the Apache HttpClient 4 client it is added to: it reads the target
 * host, credentials provider and target auth state from the request context, and when no scheme is
 * chosen yet it fills the state with a Basic scheme and that host's credentials.
 */
package com.selmevia.publisher.common.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

/**
 * Sends Basic credentials with the first request to a host instead of waiting for its 401, using
 * the credentials the client's provider holds for that host.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

	@Override
	public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
		HttpClientContext clientContext = HttpClientContext.adapt(context);
		AuthState authState = clientContext.getTargetAuthState();
		// A scheme already in the state, from a challenge or an earlier request, is left in place.
		if (authState == null || authState.getAuthScheme() != null) {
			return;
		}
		CredentialsProvider provider = clientContext.getCredentialsProvider();
		HttpHost host = clientContext.getTargetHost();
		if (provider == null || host == null) {
			return;
		}
		Credentials credentials = provider.getCredentials(new AuthScope(host.getHostName(), host.getPort()));
		// Without credentials for this host and port, the state stays empty and the request goes
		// out unauthenticated.
		if (credentials != null) {
			authState.update(new BasicScheme(), credentials);
		}
	}
}
