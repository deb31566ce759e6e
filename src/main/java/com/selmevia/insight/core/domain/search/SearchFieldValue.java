/*
 * Turns one search term such as field=value into a field name, a match operator, a list of values
 * and a condition that links it to other terms, and can render that back as readable text. parse
 * cuts a trailing OR/AND to set the condition, picks the operator from the first token it finds,
 * and splits the field from the value text. It then passes the value text to parseValues, which
 * tries each piece as a date range before falling back to a quoted phrase or to single words via
 * parseWords. Parsing writes into the same fields the constructors and setters fill, and isValid
 * records whether the last parse succeeded.
 */
package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.utils.ParsingUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

public class SearchFieldValue implements Serializable {

    public static final Log log = LogFactory.getLog(SearchFieldValue.class);

    /**
     * Fallbacks: the no-argument constructor starts with EQUALS, and the three-argument
     * constructor and parse use OR when no condition is given.
     */
    public static final Operator DEFAULT_OPERATION = Operator.EQUALS;
    public static final Condition DEFAULT_CONDITION = Condition.OR;

    /**
     * Each operator carries a UI label, a phrase used by getDescription, and the one-character
     * token findOperator looks for; declaration order decides which operator wins when several
     * tokens appear.
     */
    public enum Operator {
        EQUALS("Equals", "equal to", "="), CONTAINS("SimilarTo", "similar to", "|"), STARTS_WITH("StartsWith",
                "starting with", "^");

        Operator(String displayName, String titleName, String token) {
            this.displayName = displayName;
            this.titleName = titleName;
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getTitleName() {
            return titleName;
        }

        String displayName;
        String titleName;
        String token;
    }

    /**
     * The display name is the lowercase word getDescription puts between values; the constant name
     * itself (OR, AND) is the word matched at the end of terms, ignoring case.
     */
    public enum Condition {
        OR("or"), AND("and");

        String displayName;

        Condition(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    protected String field;
    /**
     * Never null: it starts empty and setSearchValues ignores null.
     */
    protected List<SearchValue> searchValues = new ArrayList<SearchValue>();
    protected Operator operator;
    protected Condition condition;
    /**
     * Raw text last passed to parse, before any condition word is cut off; toString returns it, so
     * it is null until parse runs.
     */
    protected String term;
    /**
     * Reset to false at the start of each parse and set to true only when parsing completes.
     */
    protected boolean isValid;

    /**
     * Calls the overridable setters, so a subclass's setField override runs here too; a null list
     * keeps the initial empty list.
     */
    public SearchFieldValue(String field, List<SearchValue> searchValues, Operator operator, Condition condition) {
        setField(field);
        setSearchValues(searchValues);
        setOperator(operator);
        setCondition(condition);
    }

    public SearchFieldValue(String field, List<SearchValue> searchValues, Operator operator) {
        this(field, searchValues, operator, DEFAULT_CONDITION);
    }

    public SearchFieldValue() {
        this("", null, DEFAULT_OPERATION);
    }

    public boolean parse(String term) {
        return parse(term, DEFAULT_CONDITION);
    }

    /**
     * For a null or empty term, returns false and leaves field, values, operator and condition
     * untouched.
     */
    public boolean parse(String term, Condition defaultCondition) {
        this.term = term;
        isValid = false;
        if (StringUtils.isNotEmpty(term)) {
            Condition condition = defaultCondition;

            if (condition == null) {
                condition = DEFAULT_CONDITION;
            }

            Operator op = null;
            String field = "";
            List<SearchValue> values = new ArrayList<SearchValue>();

            // A trailing OR/AND after a space overrides defaultCondition and is cut off before the
            // operator search, e.g. 'title=cat or' gives condition OR and text 'title=cat'.
            if (endsWithConditionWord(term, Condition.OR)) {
                condition = Condition.OR;
                term = ParsingUtils.removeSuffixIgnoreCase(term, " " + Condition.OR.name());
            } else if (endsWithConditionWord(term, Condition.AND)) {
                condition = Condition.AND;
                term = ParsingUtils.removeSuffixIgnoreCase(term, " " + Condition.AND.name());
            }
            op = findOperator(term);
            if (op != null) {
                // StringUtils.split drops empty pieces, so '=cat' yields one piece (a value with
                // no field), 'title=cat' yields field 'title' and value text 'cat', and 'a=b=c'
                // yields three pieces, leaving no field and no values.
                String[] split = StringUtils.split(term, op.token);
                if (split.length == 2) {
                    field = split[0];
                    values = parseValues(split[1]);

                } else if (split.length == 1) {
                    // A bare CONTAINS value such as '|cat' gets a trailing * and becomes 'cat*'.
                    if (op.equals(Operator.CONTAINS)) {
                        values = parseValues(split[0] + "*");
                    } else {
                        values = parseValues(split[0]);
                    }
                }
            } else {
                // No operator token: the whole term is searched in all fields with CONTAINS.
                op = Operator.CONTAINS;
                field = "";

                values = parseValues(term);
            }
            if (op == null || field == null || values == null) {
                isValid = false;
                if (log.isInfoEnabled()) {
                    log.info("Unable to parse Term: [" + term + "]. op:[" + op + "]field:[" + field + "]values:["
                            + ArrayUtils.toString(values) + "]");
                }
            } else {
                isValid = true;
                // Assigned through the setters, so a subclass's setField override also handles the
                // parsed field name.
                setField(field);
                setSearchValues(values);
                setOperator(op);
                setCondition(condition);

            }

        }
        return isValid;
    }

    /**
     * Each piece of the value text becomes a date range when SearchDateRangeValue accepts it, one
     * value when it is a quoted phrase, or otherwise the words produced by parseWords.
     */
    protected List<SearchValue> parseValues(String values) {
        List<SearchValue> toReturn = new ArrayList<SearchValue>();
        List<String> split = ParsingUtils.unalteredSplit(" OR | AND ", values);
        for (String s : split) {
            if (s != null) {

                s = StringUtils.strip(s);
                SearchValue sv = new SearchDateRangeValue(s);
                if (sv.parse()) {
                    toReturn.add(sv);
                } else {
                    // The piece's own trailing OR/AND becomes the value's condition, defaulting to
                    // OR, and is cut off before the phrase check.
                    Condition condition = findCondition(s, Condition.OR);
                    sv = new SearchStringValue(ParsingUtils.removeSuffixIgnoreCase(s, " " + condition.name()).trim(),
                            condition);
                    if (sv.parse()) {
                        if (((SearchStringValue) sv).isPhrase()) {
                            toReturn.add(sv);
                        } else {
                            // The piece is passed with its condition word still attached, since
                            // parseWords reads it again, this time defaulting to AND.
                            toReturn.addAll(parseWords(s));
                        }
                    }
                }
            }
        }

        return toReturn;
    }

    /**
     * Each separated piece keeps its trailing condition (default AND); a piece with inner spaces
     * is broken into words that are all joined by AND, e.g. 'red car' gives 'red' AND and 'car'
     * AND.
     */
    protected List<SearchStringValue> parseWords(String s) {
        List<SearchStringValue> toReturn = new ArrayList<SearchStringValue>();
        if (StringUtils.isNotEmpty(s)) {
            List<String> words = ParsingUtils.unalteredSplit(" OR | AND ", s);
            SearchStringValue ssv = null;
            for (String word : words) {
                // Assigns the instance's condition field, not a local; parse sets that field again
                // afterwards from its own local condition.
                condition = findCondition(word, Condition.AND);
                word = ParsingUtils.removeSuffixIgnoreCase(word, " " + condition.name()).trim();
                if (StringUtils.isNotEmpty(word)) {
                    // After trim, an index above 0 means a space inside the word; runs of spaces
                    // give empty sub-words, which the check below skips.
                    if (word.indexOf(" ") > 0) {
                        String[] subWords = word.split(" ");
                        for (String subWord : subWords) {
                            if (StringUtils.isNotEmpty(subWord)) {
                                ssv = new SearchStringValue(subWord, Condition.AND);
                                if (ssv.parse()) {
                                    toReturn.add(ssv);
                                }
                            }
                        }

                    } else {
                        ssv = new SearchStringValue(word, condition);
                        if (ssv.parse()) {
                            toReturn.add(ssv);
                        }

                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Checks OR before AND and returns the first whose word ends the term, or defaultValue when
     * neither does.
     */
    protected Condition findCondition(String term, Condition defaultValue) {
        Condition toReturn = null;
        for (Condition c : Condition.values()) {
            if (endsWithConditionWord(term, c)) {
                toReturn = c;
                break;
            }
        }
        if (toReturn == null) {
            toReturn = defaultValue;
        }
        return toReturn;
    }

    /**
     * Needs a space before the word, so 'color' does not match OR while 'red or' does; a term
     * shorter than the suffix gives a negative offset, which regionMatches answers with false, and
     * null gives false.
     */
    private static boolean endsWithConditionWord(String term, Condition c) {
        String t = StringUtils.trim(term);
        String suffix = " " + c.name();
        return t != null && t.regionMatches(true, t.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * Plain substring search in declaration order, so 'title=a|b' yields EQUALS; returns null when
     * no token occurs.
     */
    protected Operator findOperator(String term) {
        Operator toReturn = null;
        for (Operator operator : Operator.values()) {
            if (StringUtils.contains(term, operator.token)) {
                toReturn = operator;
                break;
            }
        }

        return toReturn;
    }

    /**
     * Null is ignored; appends to whatever list setSearchValues stored, which may be a list the
     * caller passed in.
     */
    public void add(SearchValue searchValue) {
        if (searchValue != null) {
            searchValues.add(searchValue);
        }
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public List<SearchValue> getSearchValues() {
        return searchValues;
    }

    /**
     * Stores the given list itself, not a copy; null is ignored.
     */
    public void setSearchValues(List<SearchValue> searchValues) {
        if (searchValues != null) {
            this.searchValues = searchValues;
        }
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * Example: field 'title', CONTAINS, values cat (OR) and dog (AND) give "Title similar to 'Cat
     * or Dog'"; an empty field reads 'All Fields', and the last value's condition is not printed.
     */
    public String getDescription() {
        StringBuilder description = new StringBuilder();
        if (StringUtils.isNotEmpty(getField())) {
            description.append(StringUtils.capitalize(getField()));
        } else {
            description.append("All Fields");
        }
        description.append(" " + getOperator().getTitleName());

        if (!CollectionUtils.isEmpty(searchValues)) {
            description.append(" '");

            for (int i = 0; i < searchValues.size(); i++) {
                SearchValue value = searchValues.get(i);
                // Null entries are skipped but still count in the index checks that place spaces
                // and condition words.
                if (value == null) {
                    continue;
                } else {
                    if (i != 0) {
                        description.append(" ");
                    }
                    description.append(StringUtils.capitalize(value.getValue()));
                    if (i != searchValues.size() - 1) {
                        description.append(" " + value.getCondition().getDisplayName());
                    }
                }
            }

            description.append("'");
        }

        return description.toString();
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public String toString() {
        return term;
    }

    @Override
    public boolean equals(Object o) {
        // Condition and operator must match, the field is compared ignoring case, and every value
        // of o must be in this list, while extra values in this list are allowed.
        if (o instanceof SearchFieldValue) {
            SearchFieldValue sfv = (SearchFieldValue) o;
            if (this.condition == sfv.condition && StringUtils.equalsIgnoreCase(this.field, sfv.field)
                    && this.operator == sfv.operator && this.searchValues.containsAll(sfv.searchValues)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only condition and operator, the parts equals compares exactly, so equal objects
        // hash alike.
        int result = condition == null ? 0 : condition.hashCode();
        result = 31 * result + (operator == null ? 0 : operator.hashCode());
        return result;
    }
}
