package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's group information: a group (a set of
 * records opened together, here a whole collection) and the collection it belongs to.
 */
public class GroupInformation {

    protected int groupID;
    protected String groupName;
    protected TrinityCollectionInfo tci;

    public GroupInformation(int groupID, String groupName, TrinityCollectionInfo tci) {
        this.groupID = groupID;
        this.groupName = groupName;
        this.tci = tci;
    }

    public TrinityCollectionInfo getTci() { return tci; }
    public void setTci(TrinityCollectionInfo tci) { this.tci = tci; }
}
