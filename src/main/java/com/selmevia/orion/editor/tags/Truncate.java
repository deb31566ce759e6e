/*
 * Writes a value's text into a JSP page, cutting it to a maximum length and appending a suffix
 * when it is cut; the tag takes no body. The setters receive the tag attributes before doStartTag
 * runs, and a null value writes nothing.
 */
package com.selmevia.orion.editor.tags;

import java.io.IOException;

import org.apache.taglibs.standard.tag.common.core.OutSupport;

public class Truncate extends OutSupport {
	protected static final String DEFAULT_SUFFIX = "&#133;";

	protected Object value;
	protected String suffix;
	protected int maxLength;

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getSuffix() {
		// A null suffix falls back to the default on first read, and that default is stored.
		if(suffix == null) {
			this.suffix = DEFAULT_SUFFIX;
		}
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int doStartTag() {
		if(value != null) {
			try {
				String output = value.toString();
				String tail = "";
				// A maxLength of zero or below turns truncation off.
				if(maxLength > 0 && output.length() > maxLength) {
					String suffix = getSuffix();
					// The suffix's raw character count is taken out of maxLength, and at least one
					// character is kept. For example, maxLength 10 with the 6-character default
					// suffix cuts a 20-character value to 4 characters; maxLength 3 keeps 1.
					int end = Math.max(1, maxLength - suffix.length());
					output = output.substring(0, end);
					tail = suffix;
				}
				
				// The text is escaped; the suffix is written unescaped so its entity renders.
				out(pageContext, true, output);
				out(pageContext, false, tail);
			} catch (IOException e) {
				pageContext.getServletContext().log("Truncate tag could not write its output", e);
			}
		}
		return SKIP_BODY;
	}

	public int doEndTag() {
		return 0;
	}
}
