/*
 * Unchecked exception that can carry an optional string error code beside the message and cause;
 * no constructor sets it, so it stays null until setErrorCode is called, and the two constants are
 * ready-made code values.
 */
package com.selmevia.publisher.distribution;

public class IiifException extends RuntimeException
{

  private static final long serialVersionUID = -1360725161527151418L;

  protected String errorCode = null;

  public static final String ERROR_DB_AT_TASK_EXECUTION = "error.db-at-task-execution";


  public static final String ERROR_TASK_EXECUTION = "error.task-execution";




  public IiifException() {
    super();
  }

  public IiifException(String message) {
    super(message);
  }

  public IiifException(Throwable cause) {
    super(cause);
  }

  public IiifException(String message, Throwable cause) {
    super(message, cause);
  }

  public void setErrorCode(String theErrorCode) {
    errorCode = theErrorCode;
  }

  public String getErrorCode() {
    return errorCode;
  }

}
