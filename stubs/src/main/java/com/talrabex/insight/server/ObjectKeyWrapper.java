package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's object key: names one media of one object of
 * a collection.
 */
public class ObjectKeyWrapper {

    protected int objectID;
    protected int mediaID;
    protected boolean mediaOnly;
    protected boolean external;
    protected TrinityCollectionInfo tci;

    public ObjectKeyWrapper(int objectID, int mediaID, boolean mediaOnly, boolean external, TrinityCollectionInfo tci) {
        this.objectID = objectID;
        this.mediaID = mediaID;
        this.mediaOnly = mediaOnly;
        this.external = external;
        this.tci = tci;
    }

    public int getObjectID() { return objectID; }
    public int getMediaID() { return mediaID; }
}
