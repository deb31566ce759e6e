package com.talrabex.insight.server;

/**
 * Stand-in for the legacy Insight server library's callback for the progress of a result load.
 */
public interface ResultsProgressListener {

    /** The group whose results are loaded; null for the client's own collection. */
    GroupInformation getGroupInfo();

    void serverContacted(boolean successful);

    void findingPage();

    void setResultCounts(int totalHitCount, int actualCount);

    void setResultProgress(int progress);

    void resultLoadComplete();

    void resultLoadFailed();
}
