/*
 * Error variant of RestResponse, bound to XML under the root name restError; both constructors
 * only pass their arguments through to the parent.
 */
package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restError")
public class RestError extends RestResponse {

  public RestError(int status, String message) {
    super(status, message);
  }

  public RestError() {
    super();
  }
}
