package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.TrinityCollectionInfo;

/**
 * Opens a client and closes it again to show the collection is reachable. Does nothing if no tci
 * has been set.
 */
public class LegacyCollectionRunner implements Runnable
{
    /** collection information */
    protected TrinityCollectionInfo tci = null;

    public void run()
    {
        if (tci != null) {
            // Connect to the collection and close again to verify it is reachable
            InsightSmartClient isc = new InsightSmartClient(tci);
            if (isc != null) {
                isc.closeConnections();
            }
        }
    }

    /** set the collection to verify */
    public void setTci(TrinityCollectionInfo tci)
    {
        this.tci = tci;
    }

}
