package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.domain.MediaField;

import java.io.Serializable;

/**
 * Generic entry for a facet value and its respective metadata field
 * 
 * 
 */
public class FacetEntry implements Serializable
{
    /** Version of this class */
    private static final long serialVersionUID = 3L;

    /** value of the facet */
    protected String value;

    /** Type of the facet from the media field */
    protected MediaField.W4Type type;

    /**
     * Constuctor to setup
     * 
     * @param value Value of the facet
     * @param type Type of the facet
     */
    public FacetEntry(String value, MediaField.W4Type type)
    {
        setValue(value);
        setType(type);
    }

    /**
     * Constuctor to setup without a value
     * 
     * @param type Type of the facet
     */
    public FacetEntry(MediaField.W4Type type)
    {
        // The value stays null, so equals matches only entries with a null value and the same
        // type.
        this(null, type);
    }    

    /**
     * @return the type
     */
    public MediaField.W4Type getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(MediaField.W4Type type)
    {
        this.type = type;
    }

    /**
     * @return the facet value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the facet value to set
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /** Base equals method with type and value check */
    public boolean equals(Object obj)
    {
        // Two entries are equal when both value and type match, with null matching only null.
        // uniqueValues.contains and indexOf rely on this.
        if (obj instanceof FacetEntry) {
            FacetEntry fe = (FacetEntry) obj;
            if ((((this.value == null) && (fe.value == null)) || ((this.value != null) && this.value.equals(fe.value)))
                    && (((this.type == null) && (fe.type == null)) || ((this.type != null) && this.type.equals(fe.type)))) {
                return true;
            }
        }

        return false;
    }

    /** Hash code consistent with equals on type and value */
    public int hashCode()
    {
        int result = (value == null) ? 0 : value.hashCode();
        return 31 * result + ((type == null) ? 0 : type.hashCode());
    }
}
