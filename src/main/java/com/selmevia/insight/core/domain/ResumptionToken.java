/*
 * Holds the request state for resuming a paged OAI listing: verb, set, metadata prefix, date
 * range, offset and a reserved next token. The verb is kept twice, as the text given and as an
 * OaiVerb enum, and setOaiVerb keeps the two in step while the getters rebuild whichever side is
 * missing.
 */
package com.selmevia.insight.core.domain;

public class ResumptionToken {

  protected String resumptionToken;
  protected OaiVerb verb;
  protected String oaiVerb; // oai verb which aligns with specifications (e.g.,
                            // listidentifiers)
  protected String metadataPrefix;
  protected String set;
  protected String from;
  protected String until;
  protected int offset;
  protected String reservedNextToken;

  public static enum OaiVerb {
    LISTSETS, LISTIDENTIFIERS, LISTRECORDS
  };

  // sets both the verb string and the matching enum; unknown verbs clear both
  public void setOaiVerb(String oaiVerb) {
    // The enum is cleared first, so a null argument leaves both fields null instead of keeping an
    // older verb.
    this.verb = null;
    this.oaiVerb = oaiVerb;
    try {
      // Matching ignores case, e.g. "ListRecords" yields LISTRECORDS while oaiVerb keeps
      // "ListRecords".
      if (oaiVerb != null)
        this.verb = OaiVerb.valueOf(oaiVerb.toUpperCase());
    } catch (IllegalArgumentException e) {
      this.verb = null;
      this.oaiVerb = null;
    }
  }

  public void setVerb(String verb) {
    setOaiVerb(verb);
  }

  public String getOaiVerb() {
    // Rebuilding from the enum gives its upper-case name, such as "LISTSETS".
    if (oaiVerb == null && verb != null)
      setOaiVerb(verb.toString());
    return oaiVerb;
  }

  public OaiVerb getVerb() {
    // Re-parses the stored text; if it names no verb, both fields end up null.
    if (verb == null && oaiVerb != null)
      setOaiVerb(oaiVerb);
    return verb;
  }

  public String getResumptionToken() {
    return resumptionToken;
  }

  public void setResumptionToken(String resumptionToken) {
    this.resumptionToken = resumptionToken;
  }

  public String getMetadataPrefix() {
    return metadataPrefix;
  }

  public void setMetadataPrefix(String metadataPrefix) {
    this.metadataPrefix = metadataPrefix;
  }

  public String getSet() {
    return set;
  }

  public void setSet(String set) {
    this.set = set;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public String getUntil() {
    return until;
  }

  public void setUntil(String until) {
    this.until = until;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }
  
  public String getReservedNextToken()
  {
    return this.reservedNextToken;
  }
  
  public void setReservedNextToken(String ReservedNextToken)
  {
    this.reservedNextToken = ReservedNextToken;
  }

  public String toString() {
    return "ResumptionToken [" + resumptionToken + "] for: " + "(verb: " + this.verb + " set: " + this.set
        + " metadataPrefix: " + metadataPrefix + " from: " + from + " until: " + until;
  }


}
