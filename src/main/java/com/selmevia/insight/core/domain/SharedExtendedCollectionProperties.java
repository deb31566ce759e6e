/*
 * Extends the collection properties with a URI, the highest object and media ids, and crawl and
 * processing timestamps. The two timestamps carry @XmlTransient and @JsonIgnore on both field and
 * getter, so JAXB and Jackson leave them out of XML and JSON output, while their setters still
 * accept values.
 */
package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlTransient;

public class SharedExtendedCollectionProperties extends ExtendedCollectionProperties {

  private static final long serialVersionUID = -6620083065744650177L;

  protected String uri;

  /**
   * Both counters stay 0 until set.
   */
  protected int maxObjectId;
  protected int maxMediaId;

  @XmlTransient  @JsonIgnore
  protected Timestamp lastCrawl;
  @XmlTransient  @JsonIgnore
  protected Timestamp lastProcessed;

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public int getMaxObjectId() {
    return maxObjectId;
  }

  public void setMaxObjectId(int maxObjectId) {
    this.maxObjectId = maxObjectId;
  }

  public int getMaxMediaId() {
    return maxMediaId;
  }

  public void setMaxMediaId(int maxMediaId) {
    this.maxMediaId = maxMediaId;
  }
  
	@XmlTransient  
	@JsonIgnore
	public Timestamp getLastCrawl() {
		return lastCrawl;
	}

	public void setLastCrawl(Timestamp lastCrawl) {
		this.lastCrawl = lastCrawl;
	}

	@XmlTransient 
	@JsonIgnore
	public Timestamp getLastProcessed() {
		return lastProcessed;
	}

	public void setLastProcessed(Timestamp lastProcessed) {
		this.lastProcessed = lastProcessed;
	}
}
