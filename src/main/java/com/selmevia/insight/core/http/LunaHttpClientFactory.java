/*
 * Supplies LunaHttpClient instances to the generic PublisherHttpClientFactory by wrapping a given
 * HttpClient.
 */
package com.selmevia.insight.core.http;

import com.selmevia.publisher.common.http.PublisherHttpClientFactory;

import org.apache.commons.httpclient.HttpClient;

/**
 * Factory to create a LunaHttpClient.
 *
 */
public class LunaHttpClientFactory extends PublisherHttpClientFactory<LunaHttpClient> {
    @Override
    public LunaHttpClient createClient(HttpClient hc) {
        // Builds a new client on each call and passes the HttpClient on to its superclass
        // constructor.
        return new LunaHttpClient(hc);
    }
}
