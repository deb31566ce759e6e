/*
 * Unchecked DataAccessException for IIIF request errors, carrying a message and an optional cause,
 * with string constants naming the kinds of failure.
 */
package com.selmevia.insight.core.dao.exceptions;

import org.springframework.dao.DataAccessException;

public class IIIFException extends DataAccessException {
	
	/**
	 * Fixed id for Java serialization. Changing it stops previously serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = -8861873736099069919L;
	
	/**
	 * These labels are plain strings, and the constructors accept any message text, so nothing
	 * limits messages to these constants.
	 */
	public static final String IIIF_ERROR_IDENTIFIER_INVALID = "Invalid Identifier";
	public static final String IIIF_ERROR_IDENTIFIER_UNENCODED = "Un encoded Identifier";
	public static final String IIIF_ERROR_INVALID_REGION = "Invalid Region";
	public static final String IIIF_ERROR_INVALID_SIZE = "Invalid Size";
	public static final String IIIF_ERROR_INVALID_ROTATION = "Invalid Rotation";
	public static final String IIIF_ERROR_INVALID_QUALITY = "Invalid Quality";
	public static final String IIIF_ERROR_INVALID_FORMAT = "Invalid Format";
	public static final String IIIF_ERROR_UNKNOWN = "Unknown Error";
	public static final String IIIF_ERROR_INVALID_URL = "Invalid Url";
	public static final String IIIF_ERROR_INVALID_BOOK = "Invalid BOOK";
	public static final String IIIF_ERROR_INVALID_MEDIA = "Invalid Media";
	public static final String IIIF_ERROR_INSUFFICIENT_PRIVELEGE = "Permission Issue";
	public static final String IIIF_ERROR = "IIIFError";

	public IIIFException(String errorMessage, Throwable cause) {
		super(errorMessage, cause);
	}

	public IIIFException(String errorMessage) {
		super(errorMessage);
	}

}
