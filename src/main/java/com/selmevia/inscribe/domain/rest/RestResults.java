/*
 * Splits a mixed list of responses into successful results and errors for XML output under
 * restResults, with each list written as repeated restResult or restError elements and a count
 * beside them.
 */
package com.selmevia.inscribe.domain.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restResults")
public class RestResults {

  private int count;
  private List<RestResult> restResults;
  private List<RestError> restErrors;

  /**
   * Leaves both lists and the count unset, since XML binding needs a no-argument constructor and
   * fills fields through the setters.
   */
  public RestResults() {}

  public RestResults(List<RestResponse> restResponses) {
    this.restResults = new ArrayList<RestResult>();
    this.restErrors = new ArrayList<RestError>();
    // Responses that are neither RestResult nor RestError are dropped without a trace.
    for (RestResponse resp : restResponses) {
      if (resp instanceof RestResult) {
        this.restResults.add((RestResult) resp);
      } else if (resp instanceof RestError) {
        this.restErrors.add((RestError) resp);
      }
    }
    // Counts successes only: three responses made of two results and one error give a count of 2.
    count = this.restResults.size();
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  @XmlElement(name = "restResult")
  public List<RestResult> getRestResults() {
    return restResults;
  }

  @XmlElement(name = "restError")
  public List<RestError> getRestErrors() {
    return restErrors;
  }

  public void setRestResults(List<RestResult> restResults) {
    this.restResults = restResults;
  }

  public void setRestErrors(List<RestError> restErrors) {
    this.restErrors = restErrors;
  }
}
