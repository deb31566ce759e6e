/*
 * Restricts a search term's field to a MediaField.W4Type: the string setField maps a name onto the
 * enum constant by its upper-cased form, and the base field then holds that constant's display
 * name. The one-argument parse succeeds only when the parsed field name maps, and string values
 * attached through parse or add are flagged as phrases.
 */
package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.domain.MediaField;

import java.util.List;

public class W4SearchFieldValue extends SearchFieldValue {

    /**
     * Set only when a name or constant resolves.
     */
    protected MediaField.W4Type w4Field;

    public W4SearchFieldValue(MediaField.W4Type field, List<SearchValue> searchValues, Operator operator,
            Condition condition) {
        // The base constructor's setField("") runs the override below, where the empty name
        // matches no W4Type, so the base field stays null until a constant is set; values in the
        // given list are not flagged as phrases.
        super("", searchValues, operator, condition);
        setField(field);
    }


    public W4SearchFieldValue(MediaField.W4Type field, SearchValue searchValue, Operator operator,
            Condition condition) {
        // Starts from an empty list so the single value goes through add, which flags string
        // values as phrases.
        this(field, (List<SearchValue>)null, operator, condition);
        setField(field);
        add(searchValue);
    }

    public W4SearchFieldValue() {
        this(null, (List<SearchValue>)null, DEFAULT_OPERATION, DEFAULT_CONDITION);
    }

    /**
     * Valid only if the parsed field name maps to a W4Type. If it does not, w4Field is left null.
     */
    @Override
    public boolean parse(String term) {
        // Cleared first so a constant from an earlier parse cannot make this one valid;
        // super.parse sets it again through setField only when the name maps, and the two-argument
        // parse skips this check.
        w4Field = null;
        if (super.parse(term)) {
            this.isValid = false;
            if (w4Field != null) {
                isValid = true;
                for (SearchValue sv : searchValues) {
                    if (sv instanceof SearchStringValue) {
                        ((SearchStringValue) sv).setPhrase(true);
                    }
                }
            }
        }
        return isValid;
    }

    @Override
    public void setField(String field) {
        // Looks up the upper-cased name with valueOf; an unknown name is logged and leaves the
        // base field and w4Field unchanged, and null is ignored.
        try {
            if (field != null) {
                setField(MediaField.W4Type.valueOf(field.toUpperCase()));
            }
        } catch (IllegalArgumentException e) {
            if (log.isInfoEnabled()) {
                log.info("Unable to find W4Type from:[" + field + "]");
            }
        }
    }

    public void setField(MediaField.W4Type field) {
        if (field != null) {
            w4Field = field;
            super.setField(field.getDisplayName());
        }
    }

    public MediaField.W4Type getW4Field() {
        return w4Field;
    }

    public void setW4Field(MediaField.W4Type field) {
        this.w4Field = field;
    }

    @Override
    public void add(SearchValue searchValue) {
        if (searchValue != null) {
            if (searchValue instanceof SearchStringValue) {
                ((SearchStringValue) searchValue).setPhrase(true);
            }
            super.add(searchValue);
        }
    }
}
