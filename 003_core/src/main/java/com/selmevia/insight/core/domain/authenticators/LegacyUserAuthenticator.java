/*
 * Authenticates a user against the remote Insight server named by serverName and turns the
 * collections that user may open into Credentials. authenticate opens a fresh user client, checks
 * the connection and the password, and passes the returned collection list to generateCredentials.
 * That method fetches each collection's configuration and builds the authorized ids, their maximum
 * viewable sizes and the export flag.
 */
package com.selmevia.insight.core.domain.authenticators;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.cache.IntUnboundCache;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.util.ArrayList;
import java.util.Vector;

public class LegacyUserAuthenticator extends AbstractAuthenticator {
    
    protected String serverName;
    
    public String getServerName(){
        return this.serverName;
    }
    
    public void setServerName(String serverName){
        this.serverName=serverName;
    }
    
    /**
     * Returns null when the connection check fails or the username and password are rejected; only
     * a full success yields Credentials.
     */
    public Credentials authenticate(String username,String password,IntUnboundCache credentialsCache){
        
        InsightUserClient iuc = constructInsightUserClient();
        if (iuc.isConnectionGood()) {            
            boolean auth = iuc.authenticateUsernameAndPassword(username,password);    
            if (auth) {
                Vector collections = iuc.getAvailableCollections(username,password);    
                return generateCredentials(collections);
            }
        }
        return null; 
    }
    
    /**
     * maxResolutions and authCollectionIds are appended together, so index i of one belongs to
     * index i of the other. An empty collection list gives empty lists with export still allowed.
     */
    protected Credentials generateCredentials(Vector collections){
        Credentials cred = new Credentials();
        ArrayList maxResolutions = new ArrayList();
        ArrayList authCollectionIds = new ArrayList();
        boolean exportAllowed = true;
        
        // generate the maximum resolution list and authorized collection list for
        // the new credentials
        for(int i=0; i<collections.size(); i++) {
            TrinityCollectionInfo tci = (TrinityCollectionInfo)collections.get(i);
            
            // fetch configuration info for the TrinityCollectionInfo object
            InsightSmartClient isc = new InsightSmartClient(tci);
            // Sessions are started before the configuration is requested, and the returned info
            // replaces tci for the rest of this iteration.
            isc.startSessions();
            tci = isc.getConfigurationInfo(tci,null);

            String constructedCollectionId = InsightCoreUtils.constructMediaCollectionId(
                                                                    tci.getInstitutionID(),
                                                                    String.valueOf(tci.getCollectionID()),
                                                                    String.valueOf(tci.getUniqueCollectionID()));
            // A collection id seen twice keeps the maximum viewable size of its first occurrence.
            if (!authCollectionIds.contains(constructedCollectionId)) {
                authCollectionIds.add(constructedCollectionId);
                maxResolutions.add(Integer.valueOf(tci.maxViewableSize));
            }
            
            // If none of the exports are set, set exportAllowed to false
            if ((tci.exportMaxResolution <= 0) &&
                (tci.maxViewableSize <= 0) &&
                (tci.presentationExportMaxResolution <= 0) &&
                (tci.printResolution <= 0)) {
                // Reached when this collection has all four limits at 0 or below. The flag never
                // turns back on, so limits (0,0,0,0) in one collection and (1024,1024,0,0) in
                // another still give false.
                exportAllowed = false;
            }
        }
        
        cred.setName("domainAuthenticatedCredential");
        cred.setMaxResolutions(maxResolutions);
        cred.setUseAsDefault(false);
        cred.setExportAllowed(exportAllowed);
        cred.setAuthorizedCollectionIds(authCollectionIds);
        
        return cred;
    }
    
    /**
     * Protected so a subclass can supply a different client; a new one is made on every
     * authenticate call.
     */
    protected InsightUserClient constructInsightUserClient(){
        InsightUserClient iuc = new InsightUserClient(this.serverName);
        return iuc;
    }
    
    @Override
    public boolean isUniqueUsername(String username){
       return true;
    }
    
}
