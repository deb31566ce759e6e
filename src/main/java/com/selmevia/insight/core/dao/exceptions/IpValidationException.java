/*
 * Unchecked DataAccessException for a failed IP validation. It is built from a message alone or
 * from a message with its cause, and callers need not declare it.
 */
package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

/**
 *************************************************************************** 
 * IP Validation Failure Exception
 *
 */
public class IpValidationException extends DataAccessException {
	/** Constructor */
	public IpValidationException(String errorMessage) {
		super(errorMessage);
	}

	/** Constructor */
	public IpValidationException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

}
