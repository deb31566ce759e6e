package com.talrabex.insight.server.links;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Stand-in for the legacy Insight server library's link: a region drawn on a media, on the
 * 0..10000 virtual square, in a colour.
 */
public class LinkData {

    protected long imageID;
    protected Rectangle region;
    protected Color color;

    public LinkData(long imageID, Rectangle region, Color color) {
        this.imageID = imageID;
        this.region = region;
        this.color = color;
    }

    public Rectangle getRegion() { return region; }
    public Color getColor() { return color; }
}
