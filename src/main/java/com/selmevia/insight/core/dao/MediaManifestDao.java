/*
 * Declares lookup and storage of media manifests by token, a lookup from a source URL to its
 * manifest, and a check of whether a token is available.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaManifest;

public interface MediaManifestDao {

	public MediaManifest getManifestByToken(String token);
	public void saveMediaManifest(MediaManifest mediaManifest);
	public MediaManifest getToken(String sourceUrl) ;
	public boolean isTokenAvailable(String token);
	
}
