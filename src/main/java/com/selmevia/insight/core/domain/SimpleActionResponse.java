/*
 * Carries the outcome of an action: a message and status, plus Solr document, resource name,
 * collection name and PublisherMedia slots that start as null. The constructors chain down to the
 * two-argument one, so a response built with no arguments has an empty message and status UNKNOW.
 */
package com.selmevia.insight.core.domain;

import com.selmevia.publisher.common.domain.PublisherMedia;

import org.apache.solr.common.SolrInputDocument;

/**
 * A simple implementation for an action response
 */
public class SimpleActionResponse implements ActionResponse {
  protected String message;
  protected Status status = Status.UNKNOW;
  protected SolrInputDocument solrInputDocument = null;
  protected String resourceName = null;
  protected String collectionName = null;
  protected PublisherMedia publisherMedia = null;

  public SimpleActionResponse(String message, Status status) {
    this.setMessage(message);
    this.setStatus(status);
  }

  public SimpleActionResponse(String message) {
    this(message, Status.UNKNOW);
  }

  public PublisherMedia getPublisherMedia() {
    return publisherMedia;
  }

  public void setPublisherMedia(PublisherMedia m) {
    publisherMedia = m;
  }

  public SimpleActionResponse() {
    this("");
  }

  public String getMessage() {
    return message;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }

  public String getResourceName() {
    return resourceName;
  }
  
  public void setResourceName(String s) {
      resourceName = s;
  }
  
  public String getCollectionName() {
    return collectionName;
  }
  
  public void setCollectionName(String s) {
      collectionName = s;
  }
  
  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }
  
  public int getStatusCode() {
    // A null status reports the UNKNOW code instead of failing.
    if (status != null)
      return status.getCode();
    else
      return Status.UNKNOW.getCode();
  }

  public boolean succeeded() {
    // Only SUCCESS counts; null or any other status gives false.
    if (this.getStatus() == null)
      return false;
    if (status == Status.SUCCESS)
      return true;
    else
      return false;
  }

  public String toString() {
    return "SimpleActionResponse[" + this.getStatus() + "]: " + this.getMessage();
  }
}
