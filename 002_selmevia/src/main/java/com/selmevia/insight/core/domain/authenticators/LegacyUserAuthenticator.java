/*
 * Authenticates a username and password through an InsightUserClient built from the configured
 * server name, then turns the collections the server reports for that user into a Credentials
 * object. Each authenticate overload checks the connection, then the password, and returns null if
 * either fails. The overload that takes a media collection list also passes it, with the server's
 * collections, to a utility before credentials are built. generateCredentials opens a session per
 * collection to read its configuration, keeps one entry per constructed collection id, and records
 * view and export resolution limits.
 */
package com.selmevia.insight.core.domain.authenticators;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Authenticates a username and password against an Insight Trinity server.  Returns a Credentials
 * object if successful.
 */
public class LegacyUserAuthenticator extends AbstractAuthenticator {

    /**
     * Read on every authenticate call, because each call builds a new client from it.
     */
    protected String serverName;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Authenticate username and password against configured trinity node.  If authentication succeeds, the
     * collections available to the user are used to build the credentials; otherwise null is returned.
     */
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

    public Credentials authenticate(String username, String password, IntUnboundCache credentialsCache, List<MediaCollection> mediaCollections) {
        InsightUserClient iuc = constructInsightUserClient();
        if (iuc.isConnectionGood()) {
            boolean auth = iuc.authenticateUsernameAndPassword(username, password);
            if (auth) {
                Vector collections = iuc.getAvailableCollections(username, password);
                // The returned credentials are still built from the server's collections, not from
                // the caller's list.
                MediaCollectionUtils.removeNonExistingInsightCollections(mediaCollections, collections);
                return generateCredentials(collections);
            }
        }
        return null;
    }

    protected Credentials generateCredentials(Vector collections) {
        Credentials cred = new Credentials();
        ArrayList maxResolutions = new ArrayList();
        ArrayList maxExportResolutions = new ArrayList();
        ArrayList authCollectionIds = new ArrayList();
        boolean exportAllowed = true;
        for (int i = 0; i < collections.size(); i++) {
            TrinityCollectionInfo tci = (TrinityCollectionInfo) collections.get(i);
            InsightSmartClient isc = new InsightSmartClient(tci);
            isc.startSessions();
            // The configuration info replaces the original entry, so the id and resolutions below
            // come from the session's data.
            tci = isc.getConfigurationInfo(tci, null);
            String constructedCollectionId = InsightCoreUtils.constructMediaCollectionId(tci.getInstitutionID(),
                    String.valueOf(tci.getCollectionID()), String.valueOf(tci.getUniqueCollectionID()));
            // Keeps the three lists index-aligned: two collections with the same institution,
            // collection and unique id give one entry, holding the first one's resolutions.
            if (!(authCollectionIds.contains(constructedCollectionId))) {
                authCollectionIds.add(constructedCollectionId);
                maxResolutions.add(tci.maxViewableSize);
                maxExportResolutions.add(tci.exportMaxResolution);
            }
            // Checked for every collection, duplicates included: one with export 0 and
            // presentation export -1 disables export for all, while 0 and 1024 leaves it on. An
            // empty vector leaves export allowed.
            if (tci.exportMaxResolution <= 0 && tci.presentationExportMaxResolution <= 0) {
                exportAllowed = false;
            }

        }
        cred.setName("domainAuthenticatedCredential");
        cred.setMaxResolutions(maxResolutions);
        cred.setMaxExportResolutions(maxExportResolutions);
        cred.setUseAsDefault(false);
        cred.setExportAllowed(exportAllowed);
        cred.setAuthorizedCollectionIds(authCollectionIds);
        return cred;
    }

    /**
     * Protected so a subclass can return a different client.
     */
    protected InsightUserClient constructInsightUserClient() {
        InsightUserClient iuc = new InsightUserClient(serverName);
        return iuc;
    }

    @Override
    public boolean isUniqueUsername(String username) {
        // Returns true for any username.
        return true;
    }
}
