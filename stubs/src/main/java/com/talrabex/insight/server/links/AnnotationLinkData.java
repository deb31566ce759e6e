package com.talrabex.insight.server.links;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Stand-in for the legacy Insight server library's annotation: a link that carries a text.
 */
public class AnnotationLinkData extends LinkData {

    protected String text;

    public AnnotationLinkData(long imageID, Rectangle region, Color color, String text) {
        super(imageID, region, color);
        this.text = text;
    }

    public String getText() { return text; }
}
