/*
 * Writes a text value into the page as HTML. A value that starts with an anchor, div or paragraph
 * tag is escaped whole and shown as text. Any other value is split into words: each valid http,
 * https or ftp URL becomes a link, a word longer than maxWordLength is split by spaces, and every
 * other word is escaped. doStartTag writes all output and skips the body, then doEndTag clears the
 * value and suffix.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.ParsingUtils;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.UrlValidator;

public class RenderComplexText extends TagSupport {
	protected static final long serialVersionUID = 8263930289308387494L;
	/**
	 * Appended to link text that was cut short in renderAsAnchor.
	 */
	protected static final String DEFAULT_SUFFIX = "&#133;";
	protected static final String FORCE_BREAK_DELIMETER = " ";
	/**
	 * Passed to ParsingUtils.startsWithIgnoreCaseTrim in isHTML to decide whether the whole value
	 * is treated as HTML.
	 */
	protected static final String[] HTML_ELEMENT_PREFIXES = { "<a ", "<div ", "<p " };
	protected static final UrlValidator URL_VALIDATOR = new UrlValidator(new String[] { "http", "https", "ftp" });

	protected String value;
	protected int maxWordLength = 20;
	protected String suffix = DEFAULT_SUFFIX;

	@Override
	public int doStartTag() {
		try {
			pageContext.getOut().print(renderText());
		}
		catch (Exception e) {
			// Any failure, including an IOException from the page writer, is rethrown wrapped in
			// an Error.
			throw new Error(e.fillInStackTrace());
		}
		return SKIP_BODY;// skip Body
	}

	@Override
	public int doEndTag() {
		resetFields();
		return SKIP_BODY;
	}

	protected String renderText() {
		StringBuilder toReturn = new StringBuilder();
		if (value != null) {
			if (isHTML(value)) {
				// consider html content pre-fitted; it is shown as text
				toReturn.append(StringEscapeUtils.escapeHtml(value));
			}
			else {
				// With no separator given, StringUtils.split splits on whitespace, so runs of
				// spaces or newlines collapse and each plain word is written back with one
				// trailing space.
				String[] words = StringUtils.split(value);
				for (String word : words) {
					if (word != null) {
						if (isUri(word)) {
							toReturn.append(renderAsAnchor(word, word));
						}
						else if (word.length() > maxWordLength) {
							// The added space lets the last block end with a separator; with max
							// 20, a 25-character word becomes 26 characters and splits as 20
							// characters, a space, then the last 5 plus the space.
							toReturn.append(StringEscapeUtils.escapeHtml(forceWordBreaks(word + " ")));// include a space for breaks
						}
						else {
							toReturn.append(StringEscapeUtils.escapeHtml(word) + " ");
						}
					}
				}
			}
		}
		return toReturn.toString();
	}

	/**
	 * starting from the first char we build blocks no larger than max length. Each block will have the delimeter
	 * appended. If the remainder of characters is less than blockmax, just append them and return.
	 */
	protected String forceWordBreaks(String word) {
		StringBuilder toReturn = new StringBuilder();
		int index = 0;
		// Full blocks are taken only while more than maxWordLength characters remain, so with max
		// 20 a 40-character word yields one 20-character block, a space, and a final 20-character
		// block without a delimiter.
		for (; index + maxWordLength < word.length(); index += maxWordLength) {
			toReturn.append(word.substring(index, index + maxWordLength));
			toReturn.append(FORCE_BREAK_DELIMETER);
		}
		// last block with remainder
		if (index < word.length()) {
			toReturn.append(word.substring(index));
		}
		return toReturn.toString();
	}

	protected String renderAsAnchor(String href, String displayText) {
		StringBuilder toReturn = new StringBuilder();
		if (href != null) {
			toReturn.append("<a target=\"_blank\""); // optional always open in new window
			toReturn.append(" href=\"");
			toReturn.append(StringEscapeUtils.escapeHtml(StringUtils.trim(href)));
			toReturn.append("\"");
			// Longer display text is cut to maxWordLength - 1 characters plus the suffix, with the
			// full text kept in the title; with max 20, a 30-character URL shows 19 characters and
			// the suffix.
			if (displayText.length() > maxWordLength) {
				toReturn.append(" title=\"");
				toReturn.append(StringEscapeUtils.escapeHtml(displayText));
				toReturn.append("\">");
				toReturn.append(StringEscapeUtils.escapeHtml(displayText.substring(0, (maxWordLength - 1))));
				toReturn.append(suffix);
			}
			else {
				toReturn.append(">");
				toReturn.append(StringEscapeUtils.escapeHtml(displayText));
			}
			toReturn.append("</a>");
		}
		return toReturn.toString();
	}

	protected boolean isUri(String value) {
		if (value != null && URL_VALIDATOR.isValid(value)) {
			return true;
		}
		return false;
	}

	protected boolean isHTML(String value) {
		if (value != null && ParsingUtils.startsWithIgnoreCaseTrim(value, HTML_ELEMENT_PREFIXES)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs from doEndTag so the next use of this tag instance starts with no value and the default
	 * suffix.
	 */
	protected void resetFields() {
		value = null;
		suffix = DEFAULT_SUFFIX;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setMaxWordLength(int maxWordLength) {
		this.maxWordLength = maxWordLength;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
