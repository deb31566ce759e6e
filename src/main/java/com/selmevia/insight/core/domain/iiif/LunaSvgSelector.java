package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.digitalcollections.iiif.model.interfaces.Selector;
import de.digitalcollections.iiif.model.sharedcanvas.Resource;

public class LunaSvgSelector extends Resource<Selector> implements Selector {

    public static final String TYPE = "oa:SvgSelector";

    private String value;

    public LunaSvgSelector(String svg) {
        this.value = svg;
    }

    @JsonProperty("@type")
    @Override
    public String getType() {
        return TYPE;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The SVG on one line: line breaks and the white space between tags (as a rendered document
     * has them) taken out.
     */
    @JsonIgnore
    public String getCleanValue() {
        return value == null ? null : value.replaceAll(">\\s+<", "><").replaceAll("[\\r\\n\\t]+", " ").trim();
    }
}
