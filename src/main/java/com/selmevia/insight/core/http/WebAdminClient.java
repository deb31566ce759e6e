/*
 * Declares web admin operations: login, setting up and purging permissions for a media collection,
 * and looking up users by a name prefix, each taking the endpoint URL first.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;

public interface WebAdminClient {

    public boolean login(String webServiceURL, String username, String password);
    public boolean postForPermissionSetup(String webServiceURL, MediaCollection mc, String username);
    public void purgePermissions(String webServiceURL, MediaCollection mc);
    public String findUsers(String webServiceURL, String prefix);

}
