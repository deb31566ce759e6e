/*
 * Tag that prints the current UTC time as ISO-8601 text, which ends in "Z" because the offset is
 * UTC. Any failure while writing is rethrown wrapped in an Error.
 */
package com.selmevia.insight.web.tags;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class CurrentTime extends TagSupport {

  private static final long serialVersionUID = -6151933724421415857L;

  @Override
  public int doStartTag() {
    try {
      JspWriter out = pageContext.getOut();
      out.print(renderText());
      return TagSupport.SKIP_BODY;
    } catch (Exception ex) {
      throw new Error(ex.fillInStackTrace());
    }
  }

  /**
   * Protected, so a subclass can override it to change the printed text.
   */
  protected String renderText() {
    OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
    return now.toString();
  }

  @Override
  public int doEndTag() {
    return 0;
  }
}
