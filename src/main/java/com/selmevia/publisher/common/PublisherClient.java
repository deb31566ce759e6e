/*
 * Declares a single operation that logs in with a login URL and credentials.
 */
package com.selmevia.publisher.common;

public interface PublisherClient {
    public boolean login(String loginUrl, String username, String password);
}
