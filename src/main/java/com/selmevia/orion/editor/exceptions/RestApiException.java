/*
 * Runtime exception for REST calls whose message can come from an HTTP status code. The int
 * constructors map 304, 400, 401, 403 and 404 to the fixed texts below and any other code to a
 * generic text, or put the code in front of a caller's own text.
 */
package com.selmevia.orion.editor.exceptions;

public class RestApiException extends RuntimeException {

	private static final long serialVersionUID = 4538071236666072108L;

	public static final String ERROR_NOT_MODIFIED = "There was no new data to return.";
	
	public static final String ERROR_BAD_REQUEST = "The request was invalid.";
	
	public static final String ERROR_NOT_AUTHENTICATED = "Invalid credentials.";
	
	public static final String ERROR_UNAUTHORIZED = "Access to the requested resources is denied.";
	
	public static final String ERROR_NOT_FOUND = "Record(s) not found.";
	
	protected int statusCode;
	
	/**
	 * Any code without a case falls to the default, so 500 yields "Failed with status code: 500";
	 * the result is never null.
	 */
	private static String getMessage(int code) {
				    
	    String message = null;

	    switch (code) {
	        case 304: 
	        	message = ERROR_NOT_MODIFIED;
	        	break;
	        case 400: 
	        	message = ERROR_BAD_REQUEST;
            break;
	        case 401: 
	        	message = ERROR_NOT_AUTHENTICATED;
	        	break;
	        case 403: 
	        	message = ERROR_UNAUTHORIZED;
            break;
	        case 404: 
	        	message = ERROR_NOT_FOUND;
            break;
	    
	        default: 
	        		message = "Failed with status code: " + code;
	        	break;
	    }
	    
	    return message;
	}
	
	public RestApiException() {}

	public RestApiException(String message) {
		super(message);
	}

	public RestApiException(Throwable cause) {
		super(cause);
	}

	public RestApiException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public RestApiException(int statusCode) {
	    this(getMessage(statusCode));
	}
	
	/**
	 * Status and text are joined by a colon with no space, so 404 with "No user" gives "404:No
	 * user".
	 */
	public RestApiException(int statusCode, String customMessage) {
	    this(statusCode + ":" + customMessage);
	}
	
}
