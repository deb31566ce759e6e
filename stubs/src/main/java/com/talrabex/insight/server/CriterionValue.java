package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's search criterion value: a value as shown in a
 * pick list and as it is searched.
 */
public class CriterionValue {

    protected String displayValue;
    protected String searchValue;

    public CriterionValue(String displayValue, String searchValue) {
        this.displayValue = displayValue;
        this.searchValue = searchValue;
    }

    public String getDisplayValue() { return displayValue; }
    public String getSearchValue() { return searchValue; }
}
