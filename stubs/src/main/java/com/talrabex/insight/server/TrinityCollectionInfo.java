package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's collection descriptor: which collection of
 * which institution on which server a client works with, and the rights the server grants on it
 * (filled in by InsightSmartClient.getConfigurationInfo from the local store, see
 * InsightServerStore).
 */
public class TrinityCollectionInfo {

    /** Result of starting a session on the collection. */
    public static class SessionResults {
        public int profileID;

        public SessionResults(int profileID) {
            this.profileID = profileID;
        }

        public String toString() {
            return "SessionResults[profileID=" + profileID + "]";
        }
    }

    protected int userID;
    protected String userName;
    protected String institutionID;
    protected String collectionID;
    protected int serverID;
    protected String collectionName;
    protected String serverAddress;
    protected int serverPort;
    protected String groupName;
    protected String groupKeyCode;
    protected int groupProfileID;

    protected int userCollection;
    protected int profileID;
    protected int uniqueCollectionID;
    protected String sessionCodeKey;
    protected String sessionGroupName;
    protected String standardName;
    protected int initialGroupOpen;

    public int maxViewableSize;
    public int exportMaxResolution;
    public int presentationExportMaxResolution;
    public int printResolution;
    public SessionResults sessionResults;

    public TrinityCollectionInfo() {
    }

    public TrinityCollectionInfo(int userID, String userName, String institutionID, String collectionID,
            int serverID, String collectionName, String serverAddress, int serverPort, String groupName,
            String groupKeyCode, int groupProfileID) {
        this.userID = userID;
        this.userName = userName;
        this.institutionID = institutionID;
        this.collectionID = collectionID;
        this.serverID = serverID;
        this.collectionName = collectionName;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.groupName = groupName;
        this.groupKeyCode = groupKeyCode;
        this.groupProfileID = groupProfileID;
    }

    public String getInstitutionID() { return institutionID; }
    public void setInstitutionID(String institutionID) { this.institutionID = institutionID; }
    public String getCollectionID() { return collectionID; }
    public void setCollectionID(String collectionID) { this.collectionID = collectionID; }
    public String getCollectionName() { return collectionName; }
    public void setCollectionName(String collectionName) { this.collectionName = collectionName; }
    public String getServerAddress() { return serverAddress; }
    public void setServerAddress(String serverAddress) { this.serverAddress = serverAddress; }
    public void setUserCollection(int userCollection) { this.userCollection = userCollection; }
    public int getProfileID() { return profileID; }
    public void setProfileID(int profileID) { this.profileID = profileID; }
    public int getUniqueCollectionID() { return uniqueCollectionID; }
    public void setUniqueCollectionID(int uniqueCollectionID) { this.uniqueCollectionID = uniqueCollectionID; }
    public void setSessionCodeKey(String sessionCodeKey) { this.sessionCodeKey = sessionCodeKey; }
    public String getSessionGroupName() { return sessionGroupName; }
    public void setSessionGroupName(String sessionGroupName) { this.sessionGroupName = sessionGroupName; }
    public String getStandardName() { return standardName; }
    public void setStandardName(String standardName) { this.standardName = standardName; }
    public int getInitialGroupOpen() { return initialGroupOpen; }
    public void setInitialGroupOpen(int initialGroupOpen) { this.initialGroupOpen = initialGroupOpen; }

    public String toString() {
        return "TrinityCollectionInfo[" + institutionID + "~" + collectionID + "~" + uniqueCollectionID
                + ", server=" + serverAddress + "]";
    }
}
