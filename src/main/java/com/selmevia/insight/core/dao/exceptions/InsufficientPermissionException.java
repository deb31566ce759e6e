/*
 * Unchecked DataAccessException for a missing permission, taking a message and, optionally, the
 * cause.
 */
package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

public class InsufficientPermissionException extends DataAccessException {
	
	public InsufficientPermissionException(String msg) {
		super(msg);		
	}

	public InsufficientPermissionException(String msg,Throwable cause) {
		super(msg, cause);	
	}

}
