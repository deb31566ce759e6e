package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.digitalcollections.iiif.model.interfaces.Selector;
import de.digitalcollections.iiif.model.sharedcanvas.Resource;

public class FragmentSelector extends Resource<Selector> implements Selector {
    
    public static final String TYPE = "oa:FragmentSelector";
    
    private String value; // set as xywh in the constructor

    /**
     * the format of the fragment selector will be xywh=x,y,w,h
     * x and y are representing the top left corner of the bounding box to the left and top coordinates of the original image
     * w and h represent the width and height of the bounding box.
     * this fragment selector is for bounding box ie /full/!180,120
     * for cropping ie /0,0,300,200/full/0 the https://www.w3.org/TR/media-frags/ might be a better choice
     *
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public FragmentSelector(int x, int y, int w, int h) {
        // For example, (10, 20, 300, 200) gives "xywh=10,20,300,200". Values are not
        // range-checked, so negatives pass through unchanged.
        this.value = "xywh=" + x + "," + y + "," + w + "," + h;  //the format of xywh= x,y,w,h
    }

    @JsonProperty("@type")
    @Override
    public String getType() {
        return TYPE;
    }

    public String getValue() {
        return value;
    }

    /**
     * Replaces the whole string without checking the xywh form.
     */
    public void setValue(String value) {
        this.value = value;
    }
    
}
