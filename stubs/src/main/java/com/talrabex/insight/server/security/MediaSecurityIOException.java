package com.talrabex.insight.server.security;

import java.io.IOException;

/**
 * Stand-in for the legacy Insight server library's error of a secured media transfer (e.g. an
 * upload of media files that failed).
 */
public class MediaSecurityIOException extends IOException {

    private static final long serialVersionUID = 1L;

    public MediaSecurityIOException(String message) {
        super(message);
    }
}
