package com.talrabex.insight.server;

import java.util.Vector;

/**
 * Stand-in for the legacy Insight server library's image-in-group entry: a media id with its
 * image files (indexed by resolution, null where a resolution is missing).
 */
public class ImageInGroup {

    public Vector<ImageFile> imageFiles;
    protected long imageID;

    public ImageInGroup(long imageID, Vector<ImageFile> imageFiles) {
        this.imageID = imageID;
        this.imageFiles = imageFiles;
    }

    public long getImageID() { return imageID; }
}
