package com.selmevia.insight.core.domain.authenticators;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.dao.legacy.LegacyCollectionRunner;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <p>  A simple {@link com.selmevia.insight.core.domain.authenticators.Authenticator} that uses
 * the legacy insight servlet engine to authenticate and obtain associated collections.
 *
 *
 */
public class LegacyUserAuthenticator extends AbstractAuthenticator {


    /**
     * <p>
     * Host name of the server to use when authenticating
     */
    protected String serverName;

    /**
     * @return Host name of the server components.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName
     *            Host name of the legacy component to use.
     *
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * <p>
     * This method authenticates against the legacy insight. In the process of doing so, it  intelligently
     * obtains associated collectionIds along with credential information.
     */
    @Override
    public Credentials authenticate(String username, String password, IntUnboundCache credentialsCache) {
        // Returns null when the connection is not good or the username and password are rejected.
        // Credentials are built only when both checks pass.
        Credentials cred = null;
        InsightUserClient iuc = constructInsightUserClient();
        if (iuc.isConnectionGood()) {
            boolean auth = iuc.authenticateUsernameAndPassword(username, password);
            if (auth) {
                Vector collections = iuc.getAvailableCollections(username, password);
                cred = this.generateCredentials(collections);
            }
        }
        return cred;
    }


    /**
     * <p>
     * This method authenticates against the legacy insight. In the process of doing so, it  intelligently
     * obtains associated collectionIds along with credential information.
     *
     * @params  token IpAddressUsernamePasswordToken
     */
    public Credentials authenticate(IpAddressUsernamePasswordToken token, IntUnboundCache credentialsCache,
            List<MediaCollection> mediaCollections) {
        // A null password stays null and is not turned into a string.
        String pwd = (token.getPassword() != null) ? new String(token.getPassword()) : null;
        return authenticate(token.getUsername(), pwd, credentialsCache, mediaCollections);
    }

    /**
     * <p>
     * This method authenticates against the legacy insight. In the process of doing so, it  intellegently
     * obtains associated collectionIds along with credential information.
     */
    public Credentials authenticate(String username, String password, IntUnboundCache credentialsCache,
            List<MediaCollection> mediaCollections) {

    	long startTime4 = System.currentTimeMillis();
    	Credentials cred = null;
        // Every call builds a new client for serverName. No client is kept between
        // authentications.
        InsightUserClient iuc = constructInsightUserClient();
        System.out.println("*********************************************************************");
        System.out.println("Duration in LegacyUserAuthenticator constructInsightUserClient(): " + (System.currentTimeMillis() - startTime4) + "ms");
        System.out.println("*********************************************************************");

        if (iuc.isConnectionGood()) {
        	long startTime1 = System.currentTimeMillis();
            boolean auth = iuc.authenticateUsernameAndPassword(username, password);
            System.out.println("*********************************************************************");
            System.out.println("Duration in LegacyUserAuthenticator authenticateUsernameAndPassword(..): " + (System.currentTimeMillis() - startTime1) + "ms");
            System.out.println("*********************************************************************");
            if (auth) {
            	long startTime2 = System.currentTimeMillis();
                Vector collections = iuc.getAvailableCollections(username, password);
                System.out.println("*********************************************************************");
            	System.out.println("Duration in LegacyUserAuthenticator getAvailableCollections(..): " + (System.currentTimeMillis() - startTime2) + "ms");
            	System.out.println("*********************************************************************");
                long startTime3 = System.currentTimeMillis();
                // This receives the caller's mediaCollections list and the Vector the server
                // returned, and runs before credentials are built from that same Vector.
                MediaCollectionUtils.removeNonExistingInsightCollections(mediaCollections, collections);
                System.out.println("*********************************************************************");
            	System.out.println("Duration in LegacyUserAuthenticator MediaCollectionUtils.removeNonExistingInsightCollections(..): " + (System.currentTimeMillis() - startTime3) + "ms");
            	System.out.println("*********************************************************************");
                return generateCredentials(collections);
            }
        }
        // This point is reached only on a bad connection or a failed login, so the result is null.
        return cred;
    }

    /**
     * <p>
     * This method generates credentials for the user.
     *
     * @params  collections Vector
     */
    protected Credentials generateCredentials(Vector collections) {
        Credentials cred = new Credentials();
        ArrayList maxResolutions = new ArrayList();
        ArrayList maxExportResolutions = new ArrayList();
        ArrayList authCollectionIds = new ArrayList();
        boolean exportAllowed = true;

        long startTime1 = System.currentTimeMillis();
        for (int i = 0; i < collections.size(); i++) {
            TrinityCollectionInfo tci = (TrinityCollectionInfo) collections.get(i);
            // Returns null if the collection runner does not finish within the timeout. Such a
            // collection adds no id or resolutions.
            InsightSmartClient isc = getInsightSmartClient(tci);
            if (isc != null) {
                // Sessions are started before the configuration is read. tci is replaced by the
                // returned info, so ids and resolutions come from that result.
                isc.startSessions();
                tci = isc.getConfigurationInfo(tci, null);

                String constructedCollectionId =
                        InsightCoreUtils.constructMediaCollectionId(tci.getInstitutionID(), String.valueOf(tci
                                .getCollectionID()), String.valueOf(tci.getUniqueCollectionID()));
                // The duplicate check keeps the three lists aligned by index, so
                // maxResolutions.get(i) and maxExportResolutions.get(i) belong to
                // authCollectionIds.get(i). When two entries build the same id, only the first
                // one's resolutions are kept.
                if (!authCollectionIds.contains(constructedCollectionId)) {
                    authCollectionIds.add(constructedCollectionId);
                    maxResolutions.add(tci.maxViewableSize);
                    maxExportResolutions.add(tci.exportMaxResolution);
                }
                // Export counts as not allowed only when both the export and the presentation
                // export maximum resolutions are zero or below. For example, 0 and 800 leave it
                // allowed.
                if (tci.exportMaxResolution <= 0 && tci.presentationExportMaxResolution <= 0) {
                    exportAllowed = false;
                }
            }
        }

        // The name is fixed, and useAsDefault is always false for these credentials.
        cred.setName("domainAuthenticatedCredential");
        cred.setMaxResolutions(maxResolutions);
        cred.setMaxExportResolutions(maxExportResolutions);
        cred.setUseAsDefault(false);
        cred.setExportAllowed(exportAllowed);
        cred.setAuthorizedCollectionIds(authCollectionIds);
        System.out.println("*********************************************************************");
    	System.out.println("Duration in LegacyUserAuthenticator generateCredentials(..): " + (System.currentTimeMillis() - startTime1) + "ms");
    	System.out.println("*********************************************************************");
        return cred;
    }

    /**
     * <p>
     * This method generates a InsightSmartClient for the user. Calling this method has a timeout. If it doesnt
     * hear back in 10 seconds, it returns null.
     *
     * @params  key TrinityCollectionInfo
     */
    protected InsightSmartClient getInsightSmartClient(TrinityCollectionInfo key) {
        LegacyCollectionRunner lcr = new LegacyCollectionRunner();
        lcr.setTci(key);
        Thread t = new Thread(lcr);
        t.start();
        // The deadline is 10000 ms, which is 10 seconds from when the runner thread starts.
        long endTimeMillis = System.currentTimeMillis() + 10000;

        while (true) {
            // The loop returns only after the runner thread has ended or the deadline has passed.
            if (t.isAlive()) {
                if (System.currentTimeMillis() > endTimeMillis) {
                    // The thread did not stop. Finish no matter what
                    // the thread might be doing.
                    t.interrupt();
                    // On timeout the runner is interrupted and no client is built.
                    return null;
                }
            } else {
                break;
            }
        }
        // The client is created only after the runner thread has ended.
        return new InsightSmartClient(key);
    }

    /**
     * <p>
     * This method generates a InsightUserClient for the user.
     */
    protected InsightUserClient constructInsightUserClient() {
        return new InsightUserClient(this.serverName);
    }


    @Override
    public boolean isUniqueUsername(String username) {
        // This authenticator accepts every username as unique.
        return true;
    }

}
