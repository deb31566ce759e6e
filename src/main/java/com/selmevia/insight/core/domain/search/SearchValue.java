/*
 * Holds one search string and the condition that links it to the next value, and leaves parsing to
 * subclasses through parse(). Equality and hashing both ignore letter case, so values that differ
 * only in case count as equal and fall into the same hash bucket.
 */
package com.selmevia.insight.core.domain.search;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One search value plus the condition that joins it to the next value.
 */
public abstract class SearchValue implements Serializable {

    protected static final Log log = LogFactory.getLog(SearchValue.class);

    protected String value;
    protected SearchFieldValue.Condition condition;

    /**
     * Neither argument is checked, so the value and the condition may both be null.
     */
    public SearchValue(String value, SearchFieldValue.Condition condition) {
        this.setValue(value);
        this.setCondition(condition);
    }

    /**
     * The condition defaults to OR.
     */
    public SearchValue(String value) {
        this(value, SearchFieldValue.DEFAULT_CONDITION);
    }

    public abstract boolean parse();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    public SearchFieldValue.Condition getCondition() {
        return condition;
    }

    public void setCondition(SearchFieldValue.Condition condition) {
        this.condition = condition;
    }

    /**
     * Values match ignoring case, and conditions must be identical. A null value equals only
     * another null value.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchValue) {
            SearchValue sv = (SearchValue) o;
            // Conditions are compared by reference, while StringUtils treats two null values as
            // equal.
            if (condition == sv.condition && StringUtils.equalsIgnoreCase(value, sv.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null condition starts the hash at 0 and a null value adds nothing, so nulls never
        // throw.
        int h = condition == null ? 0 : condition.hashCode();
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                // Folding each character through upper case and then lower case keeps the hash
                // consistent with equalsIgnoreCase. For example, "Ab" and "aB" both hash like
                // "ab".
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
            }
        }
        return h;
    }
}
