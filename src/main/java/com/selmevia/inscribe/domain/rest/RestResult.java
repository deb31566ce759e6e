/*
 * Marshals a success status and message as a restResult XML element; the no-argument constructor
 * lets JAXB create it.
 */
package com.selmevia.inscribe.domain.rest;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A successful REST response.
 */
@XmlRootElement(name = "restResult")
public class RestResult extends RestResponse {

  public RestResult(int status, String message) {
    super(status, message);
  }

  public RestResult() {
    super();
  }
}
