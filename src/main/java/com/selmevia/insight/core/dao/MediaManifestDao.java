package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.MediaManifest;

public interface MediaManifestDao {

	public MediaManifest getManifestByToken(String id);
	public void saveMediaManifest(MediaManifest mediaManifest);
	public MediaManifest getToken(String token) ;
	/**
	 * A boolean check on a token, while getToken and getManifestByToken return the object itself.
	 */
	public boolean isTokenAvailable(String token);
	
}
