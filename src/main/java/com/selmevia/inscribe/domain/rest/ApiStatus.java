/*
 * Constants for outcome codes, -1 on failure and 1 on success, plus one shared error message text.
 */
package com.selmevia.inscribe.domain.rest;

public class ApiStatus {

  public static final int CODE_FAILURE = -1;
  public static final int CODE_SUCCESS = 1;

  public static final String MSG_ERROR_PRCOESSING_RECORD = "Error in processing record.";
}
