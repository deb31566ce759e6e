/*
 * Authenticates a user against the server named by serverName and, on success, turns the
 * collections that server reports for the user into a Credentials object. authenticate builds a
 * new client, checks the connection, verifies the username and password, then fetches the
 * collections and passes them to generateCredentials. For each collection, that method keeps a
 * unique collection id and a capped resolution in parallel lists, and it sets an export flag.
 * authenticate reads serverName, so set it before calling.
 */
package com.selmevia.insight.core.domain.authenticators;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.Vector;

public class UserManagerAuthenticator extends AbstractAuthenticator {

    protected static LogUtils log = new LogUtils(UserManagerAuthenticator.class);

    protected String serverName;


    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }




    @Override
    public Credentials authenticate(String username, String password, IntUnboundCache credentialsCache) {
        InsightUserClient iuc = constructInsightUserClient();
        if (iuc.isConnectionGood()) {
            boolean auth = iuc.authenticateUsernameAndPassword(username, password);
            if (auth) {
                Vector collections = iuc.getAvailableCollections(username, password);
                return generateCredentials(collections);
            }
        }

        return null;
    }


    /**
     * An empty vector yields empty id and resolution lists, with export still allowed.
     */
    protected Credentials generateCredentials(Vector collections) {
        Credentials cred = new Credentials();
        ArrayList maxResolutions = new ArrayList();
        ArrayList authCollectionIds = new ArrayList();
        boolean exportAllowed = true;
        TrinityCollectionInfo tci;
        for (int i = 0; i < collections.size(); i++) {
            tci = (TrinityCollectionInfo) collections.get(i);
            InsightSmartClient isc = new InsightSmartClient(tci);
            // The info returned by getConfigurationInfo replaces tci, so the ids and resolutions
            // read below come from it.
            isc.startSessions();
            tci = isc.getConfigurationInfo(tci, null);
            log.info("tci.sessionResults: " + tci.sessionResults);
            if (tci.sessionResults != null) {
                log.info("tci.sessionResults.profileID: " + tci.sessionResults.profileID);
            }

            String constructedCollectionId = InsightCoreUtils.constructMediaCollectionId(tci.getInstitutionID(), String.valueOf(tci.getCollectionID()), String.valueOf(tci.getUniqueCollectionID()));
            // Duplicate ids are skipped so that the two lists stay aligned by index. For example,
            // a maxViewableSize of 8 is stored as 5, and 3 is stored as 3.
            if (!authCollectionIds.contains(constructedCollectionId)) {
                authCollectionIds.add(constructedCollectionId);
                maxResolutions.add(Integer.valueOf(Math.min(5, tci.maxViewableSize)));
            }

            // export is disallowed when the collection grants no resolution of any kind
            if (tci.exportMaxResolution <= 0 && (tci.maxViewableSize <= 0) && (tci.presentationExportMaxResolution <= 0) && (tci.printResolution <= 0)) exportAllowed = false;
        }

        cred.setName("domainAuthenticatedCredential");
        cred.setMaxResolutions(maxResolutions);
        cred.setUseAsDefault(false);
        // This is false if even one collection granted no resolution of any kind.
        cred.setExportAllowed(exportAllowed);
        cred.setAuthorizedCollectionIds(authCollectionIds);
        log.info("authCollectionIds: " + authCollectionIds);
        log.info("maxResolutions: " + maxResolutions);
        return cred;
    }

    /**
     * Each call binds a new client to the current serverName.
     */
    protected InsightUserClient constructInsightUserClient() {
        return new InsightUserClient(serverName);
    }


    @Override
    public boolean isUniqueUsername(String username) {
        // Every username is reported as unique, without asking the server.
        return true;
    }
}
