/*
 * Tag that writes its value as text usable in a CSS class name: each character other than an ASCII
 * letter, digit, underscore or dash becomes an underscore, so "my.class name" prints
 * "my_class_name".
 */
package com.selmevia.insight.web.tags;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.taglibs.standard.tag.common.core.OutSupport;

public class CleanClassName extends OutSupport {

  protected Object value;

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public int doStartTag() {
    // A null value writes nothing, and a write failure is swallowed, which also leaves the output
    // empty.
    if (value != null) {
      try {
        String output = value.toString();
        // Allowed chars for class names are a-zA-Z, but also allowing 0-9, dash and lowdash.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9_-]");
        output = pattern.matcher(output).replaceAll("_");
        // Passing false turns off XML escaping; the replacement above leaves no characters that
        // would need it.
        out(pageContext, false, output);
      } catch (IOException e) {
        // Ignore
      }
    }
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() {
    return 0;
  }

}
