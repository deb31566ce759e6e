package com.talrabex.insight.client.security.iface;

/**
 * Stand-in for the legacy Insight client library's authentication failure.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
