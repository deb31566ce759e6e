package com.talrabex.las.util;

import com.talrabex.las.LASException;

import java.util.Properties;

/**
 * Turns LAS error codes (the "error.*" keys of LASException) into exceptions and messages. The
 * texts come from the error properties that RefreshListener hands over at start-up; a code
 * without a text stands for itself.
 */
public class ExceptionUtil {

	protected static Properties errorProperties = null;

	public static void setErrorProperties(Properties p) {
		errorProperties = p;
	}

	public static Properties getErrorProperties() {
		return errorProperties;
	}

	/**
	 * The text for an error code, or the code itself when no text is known.
	 */
	public static String getMessage(String errorCode) {
		String message = null;
		if (errorProperties != null && errorCode != null) {
			message = errorProperties.getProperty(errorCode);
		}
		return message != null ? message : errorCode;
	}

	/**
	 * Throws a LASException carrying the code and its text as message.
	 */
	public static void throwLASException(String errorCode) throws LASException {
		throwLASException(errorCode, null);
	}

	/**
	 * Throws a LASException carrying the code; the detail (e.g. a file name) follows the text.
	 */
	public static void throwLASException(String errorCode, String detail) throws LASException {
		String message = getMessage(errorCode);
		if (detail != null && detail.length() > 0) {
			message = message + ": " + detail;
		}
		LASException le = new LASException(message);
		le.setErrorCode(errorCode);
		throw le;
	}
}
