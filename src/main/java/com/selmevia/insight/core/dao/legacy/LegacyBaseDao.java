package com.selmevia.insight.core.dao.legacy;

import com.talrabex.insight.server.GroupInformation;
import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.ObjectKeyWrapper;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.dao.SolrMediaDAO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base dao operation for a legacy jms connection
 * 
 */
public class LegacyBaseDao extends JdbcBaseDao
{

    /** log for this dao */
    protected Log log = LogFactory.getLog(getClass());

    /** Implementation of the solr dao */
    protected SolrMediaDAO solrMediaDAO = null;

    /** Setup for version of luna migrated to or if you ppmp6 connection */
    protected boolean isLuna6 = false;

    /** Return the solr media dao */
    public SolrMediaDAO getSolrMediaDAO()
    {
        return solrMediaDAO;
    }

    /** Set the solr media dao */
    public void setSolrMediaDAO(SolrMediaDAO dao)
    {
        this.solrMediaDAO = dao;
    }

    /** Get insight smart client for a collection */
    public InsightSmartClient getInsightSmartClient(MediaCollection mc)
    {
        TrinityCollectionInfo key = constructCollectionInfo(mc);
        LegacyCollectionRunner lcr = new LegacyCollectionRunner();
        lcr.setTci(key);

        // The reachability check runs on its own thread, so a hung server cannot hold this caller
        // past the deadline.
        Thread t = new Thread(lcr);
        t.start();

        // Give the connection check 10 seconds before giving up
        long endTimeMillis = System.currentTimeMillis() + 10000;
        // Polls until the check thread ends. Past the 10-second deadline it interrupts that thread
        // and returns null, so callers get null for an unreachable collection.
        while (t.isAlive()) {

            if (System.currentTimeMillis() > endTimeMillis) {
                t.interrupt();

                return null;
            }

        }

        // Only reached after the check thread has finished. A new client is built from the same
        // key.
        return new InsightSmartClient(key);
    }

    /** Get content prvision information for given collection **/
    protected GroupInformation getGroupInfo(MediaCollection mc)
    {
        TrinityCollectionInfo key = constructCollectionInfo(mc);
        InsightSmartClient isc = getInsightSmartClient(mc);
        if (isc == null) {
            return null;
        }
        GroupInformation gInfo;
        try {
            // Retrieve info about the content archive
            key = isc.getConfigurationInfo(key, mc.getStandardName());
            // Retrieve group info for initial group open for the collection
            gInfo = isc.getGroupInfo(key.getInitialGroupOpen(), key);
        } finally {
            isc.closeConnections();
        }
        // Attaches the key returned by getConfigurationInfo rather than the locally built one, so
        // later calls carry the configured collection info.
        gInfo.setTci(key);

        return gInfo;
    }

    /** Construct collection information */
    protected TrinityCollectionInfo constructCollectionInfo(MediaCollection mc)
    {
        // Each call builds a new TrinityCollectionInfo from mc. mc must be non-null.
        TrinityCollectionInfo tci = new TrinityCollectionInfo(mc.getUserId(), mc.getUserName(),
                mc.getInstitutionId(), mc.getCollectionId(), mc.getServerId(), mc.getCollectionName(),
                mc.getServerAddress(), mc.getServerPort(), mc.getGroupName(), mc.getGroupKeyCode(),
                mc.getGroupProfileId());

        tci.setUserCollection(mc.getUserCollection());
        tci.setProfileID(mc.getProfileId());
        tci.setUniqueCollectionID(mc.getUniqueCollectionId());
        tci.setSessionCodeKey(mc.getSessionCodeKey());
        tci.setSessionGroupName(mc.getSessionGroupName());

        return tci;
    }

    /** Contruct object key wrapper */
    protected ObjectKeyWrapper constrcutObjectKey(LunaMedia media)
    {
        ObjectKeyWrapper key = null;

        // Returns null when the media or its collection is missing.
        if (media != null && media.getCollection() != null) {
            TrinityCollectionInfo tci = constructCollectionInfo(media.getCollection());
            key = new ObjectKeyWrapper(media.getObjectId(), media.getMediaId(), false, false, tci);
        }
        return key;
    }

    /** is this luna 6 content or using a ppmp6 connection */
    public boolean getLuna6()
    {
        return isLuna6;
    }

    /** Set whether luna 6 or not */
    public void setLuna6(boolean b)
    {
        isLuna6 = b;
    }
}
