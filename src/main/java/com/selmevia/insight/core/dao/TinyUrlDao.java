package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.TinyUrl;

public interface TinyUrlDao {

	/**
	 * Both lookups take a String, so passing a url here instead of a token still compiles.
	 */
	public TinyUrl getTinyUrl(String token);

	public TinyUrl getToken(String mappedUrl);

	public void saveTinyUrl(TinyUrl tinyUrl);

	public void deleteTinyUrl(TinyUrl tinyUrl);

	public boolean isTokenAvailable(String token);

}
