/*
 * Holds one text value of a search term and, on parse, normalizes it: strips whitespace, marks
 * quoted text as a phrase, optionally removes the outer quotes, escapes any quotes left inside and
 * writes the result back as the inherited value.
 */
package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.utils.ParsingUtils;

import org.apache.commons.lang.StringUtils;

public class SearchStringValue extends SearchValue {

    protected String stringValue;
    /**
     * Set by parse when the stripped text starts and ends with a double quote, or through
     * setPhrase; parse never sets it back to false.
     */
    protected boolean isPhrase;
    protected boolean isValid;

    public SearchStringValue(String value, SearchFieldValue.Condition condition) {
        super(value, condition);
    }

    public SearchStringValue(String value) {
        super(value);
    }

    @Override
    public boolean parse() {
        return parse(false);
    }

    /**
     * Fails only for a null value. Example: "big cat" in quotes becomes a phrase stored as big
     * cat; with includeQuotes true the quotes stay and each gets a backslash.
     */
    public boolean parse(boolean includeQuotes) {
        this.isValid = false;
        this.stringValue = StringUtils.strip(value);
        if (stringValue != null) {
            this.isValid = true;
            if (stringValue.startsWith("\"") && stringValue.endsWith("\"")) {
                isPhrase = true;
            }
            if (!includeQuotes) {
                stringValue = ParsingUtils.removePrefixIgnoreCaseTrim(stringValue, "\"");
                stringValue = ParsingUtils.removeSuffixIgnoreCaseTrim(stringValue, "\"");
            }

            // setValue then replaces the original text, so parsing again works on the escaped text
            // and escapes any kept quotes a second time.
            stringValue = stringValue.replace("\"", "\\\"");
            super.setValue(stringValue);
        }
        return isValid;
    }

    public boolean isPhrase() {
        return isPhrase;
    }

    public void setPhrase(boolean isPhrase) {
        this.isPhrase = isPhrase;
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchStringValue) {
            if (super.equals(o)) {
                SearchStringValue ssv = (SearchStringValue) o;
                if (isPhrase == ssv.isPhrase) {
                    return true;
                }
            }
        }
        return false;
    }
}
