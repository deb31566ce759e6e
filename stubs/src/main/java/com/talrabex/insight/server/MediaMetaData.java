package com.talrabex.insight.server;

import java.util.Vector;

/**
 * Stand-in for the legacy Insight server library's media information: the MediaField entries of
 * one media file.
 */
public class MediaMetaData {

    protected long mediaID;
    protected Vector<MediaField> mediaFields = new Vector<MediaField>();

    public MediaMetaData(long mediaID) {
        this.mediaID = mediaID;
    }

    public Vector getMediaFields() { return mediaFields; }
}
