package com.selmevia.inscribe.domain.rest;

/**
 * What a REST call answers: a status code and a message. RestResult and RestError are its two
 * kinds.
 */
public class RestResponse {

  private int status;
  private String message;

  /**
   * The no-argument constructor is required by JAXB to unmarshal the class.
   */
  public RestResponse() {}

  public RestResponse(int status, String message) {
    this.status = status;
    this.message = message;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
