/*
 * Supplies WebAdminHttpClient instances to the generic PublisherHttpClientFactory by wrapping a
 * given HttpClient.
 */
package com.selmevia.insight.core.http;

import com.selmevia.publisher.common.http.PublisherHttpClientFactory;

import org.apache.commons.httpclient.HttpClient;

/**
 * Factory to create a WebAdminHttpClient.
 *
 */
public class WebAdminHttpClientFactory extends PublisherHttpClientFactory<WebAdminHttpClient> {
    @Override
    public WebAdminHttpClient createClient(HttpClient hc) {
        // Builds a new client on each call and passes the HttpClient on to its superclass
        // constructor.
        return new WebAdminHttpClient(hc);
    }
}
