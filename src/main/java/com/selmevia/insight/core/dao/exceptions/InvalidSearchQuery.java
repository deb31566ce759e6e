/*
 * Checked exception, unlike the DataAccessException subclasses beside it, so callers must catch or
 * declare it. It offers the four usual Exception constructors.
 */
package com.selmevia.insight.core.dao.exceptions;

public class InvalidSearchQuery extends Exception {

	public InvalidSearchQuery() {
		super();
	}

	public InvalidSearchQuery(String message) {
		super(message);
	}

	public InvalidSearchQuery(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidSearchQuery(Throwable cause) {
		super(cause);
	}

}
