/*
 * Unchecked DataAccessException for failed authentication. It is built from a message alone, or
 * from a message plus the underlying cause, so callers need not declare it.
 */
package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

/**
 * Custom Exception for the Authentication Failure
 *
 */
public class AuthenticationFailureException extends DataAccessException {
	/** Constructor */
	public AuthenticationFailureException(String errorMessage) {
		super(errorMessage);
	}

	/** Constructor */
	public AuthenticationFailureException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

}
