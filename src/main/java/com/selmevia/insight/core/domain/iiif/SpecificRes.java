package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.digitalcollections.iiif.model.openannotation.SpecificResource;

public class SpecificRes extends SpecificResource {

    public static final String TYPE = "oa:FragmentSelector";
    
    @JsonProperty("full")
    private String stringFull;
    
    public String getStringFull() {
        return stringFull;
    }

    /**
     * Sets the fully qualified string of this resource and reset a reference to the fully qualified object.
     *
     * @param full fully qualified string representation (URL to some resource)
     */
    public void setStringFull(String full) {
        // Clears the inherited full reference, so only the string form remains set.
        this.setFull(null);
        this.stringFull = full;
    }
 
}
