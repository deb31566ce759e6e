/*
 * Unchecked DataAccessException for email failures, built from a message and a cause.
 */
package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

public class EmailFailureException extends DataAccessException {
	/**
	 * An argument whose static type is Exception picks this overload, and both overloads pass the
	 * cause on the same way.
	 */
	public EmailFailureException(String errorMessage, Exception e) {
		super(errorMessage, e);
	}

	public EmailFailureException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}
}
